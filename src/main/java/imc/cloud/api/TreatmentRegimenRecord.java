/*
 * Stores one treatment regimen as a Realm-persisted record holding the study, regimen ID, flags,
 * data version, a delete-override flag and the raw regimen payload in jwsDump. parceJWS turns the
 * payload into a TreatmentRegimen, either as plain JSON when RESTAPIG2.enabled is set or as a
 * signed JWS checked with the class's signing key, and the parsed regimen's ID then overwrites
 * regimenID. The parsed object is marked @Ignore, so Realm does not store it and
 * getTreatmentRegimen rebuilds it from jwsDump on demand. The static toMap and toList helpers
 * convert org.json trees into plain maps and lists for the JSON path.
 */
package imc.cloud.api;

import android.util.Log;

import imc.compliance.treatment_regimen.TreatmentRegimen;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.Jws;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureException;
import io.realm.RealmObject;
import io.realm.annotations.Ignore;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TreatmentRegimenRecord extends RealmObject implements Serializable {

    private String study;
    private int flags;
    private String regimenID;
    private String jwsDump;

    private int dataVersion;

    private boolean overideDelete;

    /**
     * Not persisted; null after a load from Realm until getTreatmentRegimen or a constructor
     * parses jwsDump.
     */
    @Ignore
    private TreatmentRegimen treatmentRegimen;
    private static final String SECRET_KEY = "YOUR_JWS_SIGNING_KEY" ;


    /**
     * Checks the signature with the UTF-8 bytes of SECRET_KEY and returns the claims, or null when
     * the signature does not match; other exceptions thrown by the parser are not caught here and
     * reach the caller.
     */
    protected static Claims decodeJWS (String jws ) {

        Jws<Claims> claims;
        try {
            claims = Jwts.parser()           .setSigningKey(SECRET_KEY.getBytes("UTF-8")).parseClaimsJws(jws);
            return claims.getBody();
        } catch (SignatureException ex) {
            Log.i("medic_debug_jws", "-------- 1 don't trust the JWT!");
            return null;
        } catch (UnsupportedEncodingException ex) {
            Log.i("medic_debug_jws", "-------- 1 UnsupportedEncodingException!");
            return null;
        }
    }


    /**
     * No-argument constructor that Realm uses when it creates instances.
     */
    public TreatmentRegimenRecord() {

    }
    public TreatmentRegimenRecord(
                String study,
                String regimenID,
                String jwsDump,
                int dataVersion,
                int flags,
                int overideDeleteFlag)
    {
        this.study = study;
        this.regimenID = regimenID;
        this.jwsDump = jwsDump;
        this.dataVersion = dataVersion;
        this.flags = flags;

        // Any non-zero value means true.
        this.overideDelete = overideDeleteFlag != 0;

        // Parsing may replace the regimenID just assigned with the one inside the payload.
        this.parceJWS();
    }

    public TreatmentRegimenRecord(
            String study,
            String regimenID,
            String jwsDump,
            int dataVersion,
            int flags,
            boolean overideDelete)
    {
        this.study = study;
        this.regimenID = regimenID;
        this.jwsDump = jwsDump;
        this.dataVersion = dataVersion;
        this.flags = flags;

        this.overideDelete = overideDelete;

        this.parceJWS();
    }


    /**
     * On the JSON path a JSONException is printed and leaves treatmentRegimen and regimenID
     * unchanged; on the JWS path a null from decodeJWS does the same. RESTAPIG2.enabled is read at
     * call time, so a later rebuild in getTreatmentRegimen uses the setting current then.
     */
    private void parceJWS() {

        if (RESTAPIG2.enabled) {
            try {

                JSONObject jObject = new JSONObject(this.jwsDump);
                Map<String, Object> dump = TreatmentRegimenRecord.toMap(jObject);
                TreatmentRegimen ro = new TreatmentRegimen(this.study, dump, false, "", 0,0);
                this.regimenID = ro.getRegimenID();
                treatmentRegimen = ro;

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else {
            Claims claims = decodeJWS(this.jwsDump);
            if (claims != null) {
                TreatmentRegimen ro = new TreatmentRegimen(this.study, claims, false, "", 0, 0);

                this.regimenID = ro.getRegimenID();
                treatmentRegimen = ro;
            }
        }
    }


    public String getStudy() {
        return study;
    }

    public int getFlags() {
        return flags;
    }

    public String getRegimenID() {
        return regimenID;
    }

    /**
     * Returns the same field as getJwsDump.
     */
    public String getJsonDump() {
        return jwsDump;
    }

    public boolean getOverideDelete() {
        return overideDelete;
    }

    public int getDataVersion() {
        return dataVersion;
    }



    public void setFlags(int flags) {
        this.flags = flags;
    }

    public void setRegimenID(String regimenID) {
        this.regimenID = regimenID;
    }


    public String getJwsDump() {
        return jwsDump;
    }

    public void setJwsDump(String jwsDump) {
        this.jwsDump = jwsDump;
    }


    public void setDataVersion(int dataVersion) {
        this.dataVersion = dataVersion;
    }

    public boolean isOverideDelete() {
        return overideDelete;
    }

    public void setOverideDelete(boolean overideDelete) {
        this.overideDelete = overideDelete;
    }

    public void setStudy(String study) {
        this.study = study;
    }

    public void setTreatmentRegimen(TreatmentRegimen treatmentRegimen) {
        this.treatmentRegimen = treatmentRegimen;
    }

    /**
     * Rebuilds the regimen lazily; returns null when parsing fails, and every such call tries the
     * parse again.
     */
    public TreatmentRegimen getTreatmentRegimen() {


        if (treatmentRegimen != null)
        {
            return treatmentRegimen;
        }
        else {
            parceJWS();
            return treatmentRegimen;
        }
    }


    /**
     * Returns an empty map for JSONObject.NULL instead of iterating it.
     */
    public static Map<String, Object> jsonToMap(JSONObject json) throws JSONException {
        Map<String, Object> retMap = new HashMap<String, Object>();

        if(json != JSONObject.NULL) {
            retMap = toMap(json);
        }
        return retMap;
    }

    /**
     * Nested JSONObject and JSONArray values are converted recursively to Map and List; other
     * values, including the JSONObject.NULL marker, are kept as org.json returns them.
     */
    public static Map<String, Object> toMap(JSONObject object) throws JSONException {
        Map<String, Object> map = new HashMap<String, Object>();

        Iterator<String> keysItr = object.keys();
        while(keysItr.hasNext()) {
            String key = keysItr.next();
            Object value = object.get(key);

            if(value instanceof JSONArray) {
                value = toList((JSONArray) value);
            }
            else if(value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            map.put(key, value);
        }
        return map;
    }

    public static List<Object> toList(JSONArray array) throws JSONException {
        List<Object> list = new ArrayList<Object>();
        for(int i = 0; i < array.length(); i++) {
            Object value = array.get(i);
            if(value instanceof JSONArray) {
                value = toList((JSONArray) value);
            }

            else if(value instanceof JSONObject) {
                value = toMap((JSONObject) value);
            }
            list.add(value);
        }
        return list;
    }

    /**
     * Goes through the parsing constructor, so the copy gets its own TreatmentRegimen parsed from
     * jwsDump, and its regimenID may change to the one in the payload.
     */
    public TreatmentRegimenRecord getOneCopy() {

        return new TreatmentRegimenRecord(
                study,

                this.regimenID,

                this.jwsDump,

                this.dataVersion,
                this.flags,
                this.overideDelete
        );
    }

}
