/*
 * A Realm-stored record of one treatment regimen for a subject, holding the raw payload string,
 * its data version, flags, start/stop timestamps and time zone. Each argument-taking constructor
 * stores the fields and then calls parceJWS, which builds a non-persisted TreatmentRegimen from
 * the payload and replaces regimenID with the ID that regimen reports. When RESTAPIG2.enabled is
 * set, the payload is read as JSON text and turned into plain maps by toMap/toList. Otherwise it
 * is decoded as JWS claims. getTreatmentRegimen rebuilds the regimen on demand for instances that
 * never went through parsing.
 */
package imc.cloud.api;

import imc.compliance.treatment_regimen.TreatmentRegimen;

import io.jsonwebtoken.Claims;
import io.realm.RealmObject;
import io.realm.annotations.Ignore;
import io.realm.annotations.PrimaryKey;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubjectTreatmentRegimenRecord extends RealmObject implements Serializable {


    /**
     * Also passed to TreatmentRegimen as its database ID during parsing.
     */
    @PrimaryKey
    private String regimenDBID;
    private String subjectID;
    private long startTS;
    private long stopTS;
    private String timeZone;
    private String study;
    private String regimenID;
    private String jwsDump;
    private int dataVersion;

    private int flags;
    /**
     * Stored as a boolean; the int-taking constructors map 0 to false and any other value to true.
     */
    private boolean overideDelete;

    /**
     * Built from study, jwsDump, regimenDBID and the timestamps at parse time; the setters for
     * those fields do not refresh it.
     */
    @Ignore
    private TreatmentRegimen treatmentRegimen; // this is not saved in realm but it is persistant in the Realm Object as long as it exists


    /**
     * Leaves every field at its default and parses nothing, so treatmentRegimen stays null until
     * getTreatmentRegimen is called.
     */
    public SubjectTreatmentRegimenRecord() {
    }


    /**
     * Parsing runs inside the delegated constructor before subjectID is assigned; the regimenID
     * passed in is kept only if parsing yields no regimen.
     */
    public SubjectTreatmentRegimenRecord( String regimenDBID, String study, String subjectID, long startTS, long stopTS, String regimenID, String jsonDump, int dataVersion, int flags, boolean overideDelete, String timeZone) {
        this( regimenDBID, study, regimenID, jsonDump, dataVersion, flags, overideDelete, timeZone, startTS, stopTS);

        this.subjectID = subjectID;
    }

    public SubjectTreatmentRegimenRecord( String regimenDBID, String study, String subjectID, long startTS, long stopTS, String regimenID, String jsonDump, int dataVersion, int flags, int overidedelete, String timeZone) {
        this( regimenDBID, study, regimenID, jsonDump, dataVersion, flags, overidedelete, timeZone, startTS, stopTS);

        this.subjectID = subjectID;
    }

    public SubjectTreatmentRegimenRecord( String regimenDBID, String study, String regimenID, String jwsDump, int dataVersion, int flags, int overideDelete, String timeZone, long startTS, long stopTS) {

        this.regimenDBID = regimenDBID;
        this.study = study;
        this.regimenID = regimenID;
        this.jwsDump = jwsDump;
        this.dataVersion = dataVersion;
        this.flags = flags;
        this.overideDelete = overideDelete != 0;
        this.timeZone = timeZone;
        this.startTS = startTS;
        this.stopTS = stopTS;

        // Runs last so that every field the regimen is built from is already set; if parsing
        // fails, treatmentRegimen stays null and regimenID keeps the passed value.
        parceJWS();
    }


    public SubjectTreatmentRegimenRecord( String regimenDBID, String study, String regimenID, String jwsDump, int dataVersion, int flags, boolean overideDelete, String timeZone, long startTS, long stopTS) {

        this.regimenDBID = regimenDBID;
        this.study = study;
        this.regimenID = regimenID;
        this.jwsDump = jwsDump;
        this.dataVersion = dataVersion;
        this.flags = flags;
        this.overideDelete = overideDelete;
        this.timeZone = timeZone;
        this.startTS = startTS;
        this.stopTS = stopTS;

        parceJWS();
    }

    /**
     * Both branches change state only on success. A JSONException is printed and swallowed, and a
     * null claims result is skipped, so callers must cope with treatmentRegimen remaining null.
     */
    private void parceJWS() {
        if (RESTAPIG2.enabled) {
            try {
                // In this mode the stored string is parsed directly as JSON object text, not as a
                // signed token.
                JSONObject obj = new JSONObject(this.getJwsDump());
                Map<String, Object> decodedJwt = toMap(obj);
                TreatmentRegimen tmpRegimen = new TreatmentRegimen(getStudy(), decodedJwt, true, this.getRegimenDBID(), getStartTS(), getStopTS());
                this.setRegimenID(tmpRegimen.getRegimenID());
                this.treatmentRegimen = tmpRegimen;
            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {
            Claims claims = TreatmentRegimenRecord.decodeJWS( this.getJwsDump());
            if (claims != null) {
                TreatmentRegimen tmpRegimen = new TreatmentRegimen(getStudy(), claims, true, this.getRegimenDBID(), getStartTS(), getStopTS());
                this.setRegimenID(tmpRegimen.getRegimenID());
                this.treatmentRegimen = tmpRegimen;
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
     * Same field as getJwsDump.
     */
    public String getJsonDump() { return jwsDump;}

    public boolean getOverideDelete() {
        return overideDelete;
    }

    public int getDataVersion() {
        return dataVersion;
    }


    public void setFlags(int my_flags) {
        flags = my_flags;
    }

    public void setRegimenID(String my_regimenID) {
        regimenID = my_regimenID;
    }

    public String getJwsDump() {
        return jwsDump;
    }

    public void setJwsDump(String my_jwsDump) {
        jwsDump = my_jwsDump;
    }

    public void setDataVersion(int my_dataVersion) {
        dataVersion = my_dataVersion;
    }

    public boolean isOverideDelete() {
        return overideDelete;
    }

    public void setOverideDelete(boolean overideDelete) {
        this.overideDelete = overideDelete;
    }

    public void setStudy(String study) {this.study = study;}

    public String getTimeZone() {
        return timeZone;
    }

    /**
     * Bypasses parsing, so regimenID is not updated to match the given regimen.
     */
    public void setTreatmentRegimen(TreatmentRegimen treatmentRegimen) { this.treatmentRegimen = treatmentRegimen; }

    public TreatmentRegimen getTreatmentRegimen() {
        // If parsing fails, this returns null, and every later call tries to parse again.
        if (this.treatmentRegimen != null) {
            return this.treatmentRegimen;
        } else { // likely coming from a realm object never deserialized or conversion to a TreatmentRegimen Object
            parceJWS();
            return this.treatmentRegimen;
        }
    }

    /**
     * The JSONObject.NULL sentinel yields an empty mutable map instead of a conversion.
     */
    public static Map<String, Object> jsonToMap(JSONObject json) throws JSONException {
        Map<String, Object> retMap = new HashMap<String, Object>();

        if(json != JSONObject.NULL) {
            retMap = toMap(json);
        }
        return retMap;
    }

    /**
     * Recurses so that nested objects become Maps and arrays become Lists, while other values stay
     * as get returns them. Example: {"a":[1,{"b":2}]} becomes {a=[1, {b=2}]}.
     */
    public static Map<String, Object> toMap(JSONObject object) throws JSONException {
        Map<String, Object> map = new HashMap<String, Object>();

        Iterator keysItr = object.keys();
        while(keysItr.hasNext()) {
            String key = (String) keysItr.next();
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

    /**
     * Keeps the array order and converts nested arrays and objects the same way toMap does.
     */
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

    public String getRegimenDBID() {
        return regimenDBID;
    }

    public String getSubjectID() {
        return subjectID;
    }

    /**
     * Returns the same field as getStartTS; getRawStopTimeStamp likewise mirrors getStopTS.
     */
    public long getRawStartTimeStamp() {
        return startTS;
    }

    public long getRawStopTimeStamp() {
        return stopTS;
    }

    public void setRegimenDBID(String regimenDBID) {
        this.regimenDBID = regimenDBID;
    }

    public void setSubjectID(String subjectID) {
        this.subjectID = subjectID;
    }

    public long getStartTS() {
        return startTS;
    }

    public void setStartTS(long startTS) {
        this.startTS = startTS;
    }

    public long getStopTS() {
        return stopTS;
    }

    public void setStopTS(long stopTS) {
        this.stopTS = stopTS;
    }

    /**
     * Goes through the boolean constructor, so the copy parses the payload again and gets its own
     * TreatmentRegimen instead of sharing this one.
     */
    public SubjectTreatmentRegimenRecord getOneCopy(){
        return new SubjectTreatmentRegimenRecord(regimenDBID,getStudy(),subjectID,startTS,stopTS,getRegimenID(),getJsonDump(),getDataVersion(),getFlags(),getOverideDelete(),getTimeZone());
    }
}
