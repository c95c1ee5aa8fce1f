/*
 * Tracks the highest version seen for each regimen ID of one study and, given another map from ID
 * to version, lists the IDs that map holds at a higher version or that are missing here.
 */
package imc.cloud.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class TreatmentRegimenManifest implements Serializable {

    private HashMap<String,Integer> mRegimens;
    private String mStudy;

    public TreatmentRegimenManifest(String study) {
        mRegimens = new HashMap<>();
        mStudy = study;
    }
    /**
     * Keeps the larger version when an ID is added twice; an equal or lower version is ignored.
     */
    public void addManifestRow (String id, int version) {
        if (mRegimens.containsKey(id))
        {
            if (mRegimens.get(id) < version)
                mRegimens.put(id, version);
        }
        else {
            mRegimens.put(id,version);
        }
    }

    /**
     * Returns the live map, not a copy.
     */
    public HashMap<String,Integer> getRegimenList() {


        return mRegimens;
    }

    /**
     * Example: with {A:2, C:5} stored and {A:3, B:1, C:5} given, the result is [A, B], in the
     * given map's iteration order.
     */
    public ArrayList<String> getRegimenIDsNeedingUpdate(HashMap<String,Integer> previousManifest){

        ArrayList<String> list = new ArrayList<>();

        for ( HashMap.Entry<String,Integer> entry:previousManifest.entrySet()) {
            String id = entry.getKey();
            Integer version = entry.getValue();

            if (mRegimens.containsKey(id))
            {
                if (mRegimens.get(id) < version)
                {
                    list.add(id);
                }
            }
            else {
                list.add(id);
            }
        }

        return list;
    }
}
