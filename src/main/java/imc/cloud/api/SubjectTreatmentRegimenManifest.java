/*
 * Keeps, for one study and subject, the highest data version seen for each regimen ID, and
 * compares that map with a remote regimen-to-version map. Rows go in through addManifestRow, which
 * only ever raises a stored version, and getRegimenIDsNeedingUpdate reads the same map to list the
 * regimens whose remote copy is newer or unknown here.
 */
package imc.cloud.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class SubjectTreatmentRegimenManifest implements Serializable {
    private HashMap<String, Integer> mRegimens = new HashMap<>();

    private String mStudy;
    private String mSubjectID;

    public SubjectTreatmentRegimenManifest(String study, String subjectID) {
        mStudy = study;
        mSubjectID = subjectID;
    }

    /**
     * Keeps the maximum: adding A with version 3 and then version 2 leaves 3, and an equal version
     * changes nothing.
     */
    public void addManifestRow(String regimenID, int dataVersion) {
        if( mRegimens.containsKey(regimenID)) {
            if( mRegimens.get(regimenID) < dataVersion) {
                mRegimens.put(regimenID, dataVersion);
            }
        } else {
            mRegimens.put(regimenID, dataVersion );
        }
    }

    /**
     * Hands out the live map, so changes made by the caller change this manifest.
     */
    public HashMap<String, Integer> getRegimenList() { return mRegimens;}

    public String getStudy() {
        return mStudy;
    }
    public String getSubjectID() {
        return mSubjectID;
    }


    /**
     * Example: local {A:2} and remote {A:3, B:1} give [A, B], while remote {A:2} gives [].
     * Regimens known only locally never appear, and the list order follows HashMap iteration.
     */
    public ArrayList<String> getRegimenIDsNeedingUpdate(HashMap<String, Integer> remote) {
        ArrayList<String> ret = new ArrayList<>();
        Iterator it = remote.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry)it.next();
            String regimenID = (String) pair.getKey();
            Integer dataVersion = (Integer) pair.getValue();


            if (mRegimens.containsKey(regimenID)) {
                if (mRegimens.get(regimenID) < dataVersion) { // remote data is newer
                    ret.add(regimenID);
                }
            } else {
                ret.add(regimenID);
            }

        }
        return ret;

    }

}
