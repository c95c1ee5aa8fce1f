/*
 * Tracks, per subject, a data digest and the time of its last scan, and compares this manifest
 * with another to split subject IDs into those to fetch and those to delete. Rows sit in an
 * ordered list of IDs plus a map from ID to row, and both add methods write to both.
 * getIDsNeedingUpdateFromCloud walks the other manifest's list and looks each ID up in this map,
 * comparing last-scan times where the ID is found. Its result comes back as a ManifestResult
 * holding the two lists.
 */
package imc.cloud.api;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;

public class SubjectManifest implements Serializable {
    /**
     * IDs in insertion order; a repeated ID appears twice here while the map keeps only the last
     * row.
     */
    private ArrayList<String> mManifestList;
    private HashMap<String, ManifestRow> mManifestMap;

    private static final int JSON_ARRAY_MANIFEST_ROW_ID_INDEX = 0;
    private static final int JSON_ARRAY_MANIFEST_ROW_SUBJECT_DATA_DIGEST_INDEX = 1;
    private static final int JSON_ARRAY_MANIFEST_ROW_LAST_SCAN_UTS_INDEX = 2;

    public static class ManifestRow implements Serializable
    {
        private String mSubjectId;
        private String mSubjectDataDigest;
        private long mLastScanUTS;

        public ManifestRow(String subjectID, String digest, long lastScanUTS)
        {
            mSubjectId = subjectID;
            mSubjectDataDigest = digest;
            mLastScanUTS = lastScanUTS;
        }

        public String getSubjectId()
        {
            return mSubjectId;
        }

        public String getSubjectDataDigest()
        {
            return mSubjectDataDigest;
        }

        public long getLastUpdateUTS()
        {
            return mLastScanUTS;
        }

        /**
         * The digest is ignored; only a strictly greater timestamp counts, so equal times mean no
         * update.
         */
        public boolean isDifferent(ManifestRow newRow)
        {
            // Update if last scan UTS of new row is newer then current . . .
            return (newRow.getLastUpdateUTS() > mLastScanUTS);
        }
    }

    public static class ManifestResult implements Serializable
    {
        private ArrayList<String> mNeeded;
        private ArrayList<String> mDelete;

        private ManifestResult(ArrayList<String> needed, ArrayList<String> delete)
        {
            mNeeded = needed;
            mDelete = delete;
        }

        public ArrayList<String> getDelete()
        {
            return mDelete;
        }

        public ArrayList<String> getNeeded()
        {
            return mNeeded;
        }
    }

    public SubjectManifest()
    {
        mManifestList = new ArrayList<String>();
        mManifestMap = new HashMap<String, SubjectManifest.ManifestRow>();
    }

    public void addManifestRow(ManifestRow row)
    {
        if (row != null)
        {
            mManifestList.add(row.getSubjectId());
            mManifestMap.put(row.getSubjectId(), row);
        }
    }

    /**
     * A row that is not exactly three long is skipped without notice, while an element of the
     * wrong type throws JSONException to the caller. For example, ["s1","d",1700] is added but
     * ["s1","d"] is not.
     */
    public void addManifestRow(JSONArray row) throws JSONException
    {
        if (row.length() == 3)
        {
            String subjectID = row.getString(JSON_ARRAY_MANIFEST_ROW_ID_INDEX);
            String subjectDigest = row.getString(JSON_ARRAY_MANIFEST_ROW_SUBJECT_DATA_DIGEST_INDEX);
            long subjectLastScanUTS = row.getLong(JSON_ARRAY_MANIFEST_ROW_LAST_SCAN_UTS_INDEX);
            ManifestRow manifestRow = new ManifestRow(subjectID, subjectDigest, subjectLastScanUTS);
            mManifestList.add(manifestRow.getSubjectId());
            mManifestMap.put(manifestRow.getSubjectId(), manifestRow);
        }
    }

    public int getSize()
    {
        return mManifestList.size();
    }

    public ArrayList<String> getManifestList()
    {
        return mManifestList;
    }

    public ManifestRow getManifestEntry(String subjectID)
    {
        // Null and empty IDs return null without touching the map.
        if (subjectID == null || subjectID.isEmpty())
            return null;
        return mManifestMap.get(subjectID);
    }

    public ManifestResult getIDsNeedingUpdateFromCloud(SubjectManifest syncWithManifest)
    {
        if (syncWithManifest == null)  // something is wrong
            return null;

        // We split the syncWithManifest into two lists
        // Those that need update and those we should delete
        ArrayList<String> update = new ArrayList<String>();
        // Starts from every local ID and removes each one the other manifest also lists, so what
        // remains exists only locally.
        ArrayList<String> delete = new ArrayList<String>(mManifestList);

        for (String row : syncWithManifest.getManifestList())
        {
            if (!mManifestMap.containsKey(row))
            {
                update.add(row);
                continue;
            }
            // For example, local s1@100 and s2@200 against other s1@150 and s3@50: s1 updates
            // because 150 > 100, s3 is new, and delete keeps s2.
            if (mManifestMap.get(row).isDifferent(syncWithManifest.getManifestEntry(row)))
                update.add(row);

            // If this is in our syncWithManifest, we should not remove it
            delete.remove(row);
        }

        // Create result with split sets
        ManifestResult result = new ManifestResult(update, delete);

        return result;
    }
}
