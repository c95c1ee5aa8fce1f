/*
 * Collects, per tag, the highest regimen version seen and, per subject, the first tag reported for
 * it. Rows arrive either as JSON arrays or as separate values, and both paths end in
 * addManifestRow.
 */
package imc.cloud.api;

import java.io.Serializable;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class RegimenManifest implements Serializable {
    private HashMap<String, Integer> mRegimens;
    private HashMap<String, String> mSubjectToTagHash;

    public RegimenManifest() {
        mRegimens = new HashMap<String, Integer>();
        mSubjectToTagHash = new HashMap<String, String>();
    }

    /**
     * regimenInfo must hold the tag ID at index 0 and an integer version at index 1; on a JSON
     * error the stack trace is printed and the row is dropped.
     */
    public void addManifest(String subjectID, JSONArray regimenInfo) {
        try {
            String tagID = regimenInfo.getString(0);
            int regimenVersion = regimenInfo.getInt(1);
            addManifestRow(subjectID, tagID, regimenVersion);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void addManifestRow(String subjectID, String tagID, int regimenVersion) {
        if (!mSubjectToTagHash.containsKey(subjectID)) {
            // Only the first tag seen for a subject is recorded
            mSubjectToTagHash.put(subjectID, tagID);
        }
        // Keep track of the highest regimen version
        if (mRegimens.containsKey(tagID)) {
            // For example, versions 3, then 2, then 5 for one tag leave 5 stored.
            int highest = mRegimens.get(tagID);
            if (highest < regimenVersion) {
                mRegimens.put(tagID, regimenVersion);
            }
        } else {
            mRegimens.put(tagID, regimenVersion);
        }
    }
 }
