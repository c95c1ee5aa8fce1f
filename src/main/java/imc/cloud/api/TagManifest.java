/*
 * Keeps a set of tag rows, each a tag ID with a hexadecimal age count, an optional subject ID and,
 * in the fuller format, package, kit, config and ECM labels, built from JSON arrays, string lists
 * or single rows. Each add follows one rule: rows are keyed by tag ID in one map and, when they
 * carry a non-empty subject, are also listed under that subject in a second map, and both maps are
 * updated together when a row is replaced. getSubjectTagIDsNeedingUpdate walks another manifest's
 * rows against this one and collects, per subject, the tag IDs whose age count or fields differ.
 * The DATA_LOCATION given at construction decides which field differences isTagChangedInCloud
 * reports.
 */
package imc.cloud.api;

import imc.cloud.util.IDList;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class TagManifest implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum DATA_LOCATION {
        LOCAL,
        CLOUD,
    }

    /**
     * Read by TagManifestRow.isTagChangedInCloud for rows created by this manifest, so it picks
     * which field differences count as a change.
     */
    private TagManifest.DATA_LOCATION mDataLocation;
    /**
     * Primary index with one row per tag ID; every lookup and comparison goes through this map.
     */
    private HashMap<String,TagManifestRow> mTagManifestHash;
    /**
     * Secondary index from subject ID to its rows; only rows with a non-null, non-empty subject
     * appear here, and addManifestRow keeps it in step with mTagManifestHash.
     */
    private HashMap<String, ArrayList<TagManifestRow>> mSubjectToTagHash;

    /**
     * Result type of getSubjectTagIDsNeedingUpdate: groups tag IDs by subject ID and counts how
     * many distinct subject/tag pairs were added.
     */
    public class SubjectTagIdsNeededList
    {
        private HashMap<String,IDList> mSubjectTagIdsNeeded;
        private boolean mAcceptNullSubjectIDs;
        /**
         * Number of successful adds, that is, distinct subject/tag pairs; a repeated pair is not
         * counted again.
         */
        private int mCount ;

        private SubjectTagIdsNeededList(boolean acceptNullSubjectIds)
        {
            mSubjectTagIdsNeeded = new HashMap<>();
            mAcceptNullSubjectIDs = acceptNullSubjectIds;
            mCount = 0;
        }

        //add method:
        //  if null subject IDs are not supported:
        //       1. if subject is null, do nothing and return false.
        //       2. if subject is not null, call __add and return its return value.
        //  if null subject IDs are supported:
        //       call __add and return its return value
        //return value: true if tag was added.
        private boolean add(TagManifestRow tagManifestRow)
        {
            if (! mAcceptNullSubjectIDs) {
                if (tagManifestRow.getSubjectID() == null) {
                    return false;
                } else {

                    return __add (tagManifestRow);
                }
            }
            return __add (tagManifestRow);
        }

        //private method called by add
        //creates subject key if necessary
        //return value: true if tag was added.
        private boolean __add(TagManifestRow tagManifestRow)
        {
            // A null subject ID is a legal HashMap key, so when null subjects are accepted they
            // all share one null entry.
            if (! mSubjectTagIdsNeeded.containsKey(tagManifestRow.getSubjectID())) {
                mSubjectTagIdsNeeded.put(tagManifestRow.getSubjectID(),new IDList());
            }
            // A tag ID already listed under the same subject is rejected, which keeps mCount equal
            // to the number of stored pairs.
            if (! mSubjectTagIdsNeeded.get(tagManifestRow.getSubjectID()).contains(tagManifestRow.getTagID()))
            {
                mSubjectTagIdsNeeded.get(tagManifestRow.getSubjectID()).add(tagManifestRow.getTagID());
                ++mCount;
                return true;
            }
            else {
                return false;
            }
        }


        public ArrayList<String> getSubjects()
        {
            return new ArrayList<>(mSubjectTagIdsNeeded.keySet());
        }

        /**
         * Returns the stored IDList itself, so later adds show up in it; an unknown subject gets a
         * new empty list that is not stored.
         */
        public IDList getTagIDListOfSubject(String subject)
        {
            if (mSubjectTagIdsNeeded.containsKey(subject))
            {
                return mSubjectTagIdsNeeded.get(subject);
            }
            else {
                return new IDList();
            }
        }

        public int getCount() {
            return mCount;
        }

    }

    public TagManifest(DATA_LOCATION dataLocation) {
        mDataLocation = dataLocation;
        mTagManifestHash = new HashMap<String, TagManifestRow>();
        mSubjectToTagHash = new HashMap<String, ArrayList<TagManifestRow>>();
    }

    public void addManifest(String defaultSubjectID, JSONArray jsonArray) {

        // #[[tagID, age_count, [,subjectID], [,packageID, kitID, configLabel, ecmLabel]]]

        int ver = -1;
        for (int i = 0; i < jsonArray.length(); i++) {
            String tagID, tagAgeCountString;
            String subjectID = null;
            String packageID = null;
            String kitID = null;
            String configLabel = null;
            String ecmLabel = null;
            JSONArray a;
            try {
                a = jsonArray.getJSONArray(i);

                if (a.length() >= 3) {
                    subjectID = a.isNull(2) ? null : a.getString(2);

                    if (a.length() >= 7) {

                        packageID = a.isNull(3) ? null : a.getString(3);
                        kitID = a.isNull(4) ? null :  a.getString(4);

                        configLabel = a.isNull(5) ? null :  a.getString(5);
                        ecmLabel = a.isNull(6) ? null :  a.getString(6);

                        ver = 1;
                    } else {
                        ver = 0;
                    }
                }
                // A missing, JSON-null or empty subject falls back to defaultSubjectID, so an
                // entry like ["0a","3",""] gets defaultSubjectID.
                subjectID = (subjectID != null && !subjectID.isEmpty()) ? subjectID : defaultSubjectID;

                tagID = a.getString(0);
                tagAgeCountString = a.getString(1);

            } catch (JSONException e) {
                // A JSONException on any entry ends the whole loop: rows from earlier entries stay
                // added and later entries are skipped.
                return;
            }

            TagManifestRow tagManifestRow = new TagManifestRow(tagID, tagAgeCountString, subjectID, false,
                    packageID, kitID, configLabel, ecmLabel, ver);
            addManifestRow(tagManifestRow);
        }
    }


    /**
     * Every row gets defaultSubjectID and version -1, so isTagChangedInCloud is always false for
     * rows from this overload; each inner list needs at least a tag ID and an age count, and extra
     * elements are ignored.
     */
    public void addManifest (String defaultSubjectID, List<List<String>> listOfLists) {

        for (int i = 0; i < listOfLists.size(); i++) {
            List<String> a = listOfLists.get(i);
            String tagID = a.get(0);
            String tagAgeCountString = a.get(1);
            TagManifestRow tagManifestRow = new TagManifestRow(tagID, tagAgeCountString, defaultSubjectID, false,
                    null, null, null, null, -1);
            addManifestRow(tagManifestRow);
        }
    }

    /**
     * A new list on each call, but the rows in it are the manifest's own objects.
     */
    public ArrayList<TagManifestRow> getTagManifestList() {

        return new ArrayList<>(mTagManifestHash.values());
    }

    /**
     * Returns the live map; adding or removing through it skips the subject index.
     */
    public HashMap<String,TagManifestRow> getTagManifestHash() {

        return mTagManifestHash;
    }

    /**
     * isTagNewer is true when the existing row's hex age count is smaller than the incoming one's,
     * and then the incoming row is dropped; otherwise, with an incoming count smaller or equal,
     * the incoming row replaces it. Example: existing "1a" (26) against incoming "20" (32) keeps
     * the existing row, while incoming "10" (16) or "1a" replaces it.
     */
    public void addManifestRow (TagManifestRow tagManifestRow) {

        if (mTagManifestHash.containsKey(tagManifestRow.getTagID())) {
            TagManifestRow existingRow = mTagManifestHash.get(tagManifestRow.getTagID());
            if (existingRow.isTagNewer(tagManifestRow)) {
                return;
            } else {
                mTagManifestHash.remove(existingRow.getTagID());
                // rows without a subject are not indexed by subject
                ArrayList<TagManifestRow> existingSubjectRows = mSubjectToTagHash.get(existingRow.getSubjectID());
                if (existingSubjectRows != null) {
                    // ArrayList.remove uses TagManifestRow.equals, which matches by tag ID, so
                    // this drops the first row with this tag ID from that subject's list.
                    existingSubjectRows.remove(existingRow);
                }
            }
        }

        mTagManifestHash.put(tagManifestRow.getTagID(), tagManifestRow);

        // Rows with a null or empty subject stay only in the tag-ID map.
        if (tagManifestRow.getSubjectID() != null && !tagManifestRow.getSubjectID().isEmpty()) {
            if (! mSubjectToTagHash.containsKey(tagManifestRow.getSubjectID())) {
                mSubjectToTagHash.put(tagManifestRow.getSubjectID(), new ArrayList<TagManifestRow>());
            }
            mSubjectToTagHash.get(tagManifestRow.getSubjectID()).add(tagManifestRow);
        }

    }

    /**
     * Same replacement and indexing rule as addManifestRow(TagManifestRow), but the row is built
     * with version 1, so it takes part in isTagChangedInCloud.
     */
    public void addManifestRow (String tagID, String tagAgeCountString, String subjectID, boolean subjectIDFromTag,
                                String packageID, String kitID, String configLabel, String ecmLabel) {

        TagManifestRow tagManifestRow = new TagManifestRow(tagID, tagAgeCountString, subjectID, subjectIDFromTag,
                packageID, kitID, configLabel, ecmLabel, 1);

        if (mTagManifestHash.containsKey(tagManifestRow.getTagID())) {
            TagManifestRow existingRow = mTagManifestHash.get(tagManifestRow.getTagID());
            if (existingRow.isTagNewer(tagManifestRow)) {
                return;
            }
            else {
                mTagManifestHash.remove(existingRow.getTagID());
                // rows without a subject are not indexed by subject
                ArrayList<TagManifestRow> existingSubjectRows = mSubjectToTagHash.get(existingRow.getSubjectID());
                if (existingSubjectRows != null) {
                    existingSubjectRows.remove(existingRow);
                }
            }
        }

        mTagManifestHash.put(tagManifestRow.getTagID(), tagManifestRow);

        if (tagManifestRow.getSubjectID() != null && !tagManifestRow.getSubjectID().isEmpty()) {
            if (! mSubjectToTagHash.containsKey(tagManifestRow.getSubjectID())) {
                mSubjectToTagHash.put(tagManifestRow.getSubjectID(), new ArrayList<TagManifestRow>());
            }
            mSubjectToTagHash.get(tagManifestRow.getSubjectID()).add(tagManifestRow);
        }
    }

    public boolean hasTag(String tagID) {

        if (tagID == null || tagID.isEmpty())
            return false;
        if (mTagManifestHash == null)
            return false;

        return mTagManifestHash.containsKey(tagID);
    }

    /**
     * Adds a row of previousManifest to the result when this manifest has no row with that tag ID,
     * when this manifest's row has a smaller age count, or when this manifest's row reports
     * isTagChangedInCloud against it, using the DATA_LOCATION of the manifest that created that
     * row. Returns null when previousManifest is null. With acceptNullSubjectIDs false, rows whose
     * subject is null are left out.
     */
    public SubjectTagIdsNeededList getSubjectTagIDsNeedingUpdate (TagManifest previousManifest, boolean acceptNullSubjectIDs) {

        SubjectTagIdsNeededList subjectTagIdsNeededList = new SubjectTagIdsNeededList(acceptNullSubjectIDs);

        if (previousManifest == null) {
            return null;
        }

        for (TagManifestRow newTagManifestRow : previousManifest.getTagManifestList()) {

            if (!mTagManifestHash.containsKey(newTagManifestRow.getTagID())) {
                subjectTagIdsNeededList.add(newTagManifestRow);
            } else if (mTagManifestHash.get(newTagManifestRow.getTagID()).isTagNewer(newTagManifestRow)) {
                subjectTagIdsNeededList.add(newTagManifestRow);
            } else if (mTagManifestHash.get(newTagManifestRow.getTagID()).isTagChangedInCloud( newTagManifestRow)) {
                subjectTagIdsNeededList.add(newTagManifestRow);
            }
        }

        return subjectTagIdsNeededList;

    }



    /**
     * One manifest entry; the age count stays a hex string and is parsed again on each comparison.
     * As an inner class, each row reads mDataLocation of the manifest that created it.
     */
    public class TagManifestRow implements Serializable {
        private String mTagID;
        private String mTagAgeCount;
        private String mSubjectId;
        private boolean mSubjectIdFromTag;
        private String mPackageId;
        private String mKitId;
        private String mConfigLabel;
        private String mEcmLabel;
        /**
         * Set to -1, 0 or 1 by the parsing paths; only values of 1 or more let isTagChangedInCloud
         * report a change.
         */
        private int mGetVersion;


        public TagManifestRow(String tagID, String tagAgeCount, String subjectId, boolean subjectIdFromTag,
                              String packageId, String kitId, String configLabel,
                              String ecmLabel, int getVersion) {
            mTagID = tagID;
            mTagAgeCount = tagAgeCount;
            mSubjectId = subjectId;
            mSubjectIdFromTag = subjectIdFromTag;
            mPackageId = packageId;
            mKitId = kitId;
            mConfigLabel = configLabel;
            mEcmLabel = ecmLabel;
            mGetVersion = getVersion;
        }

        public String getTagID() {

            return mTagID;
        }

        /**
         * Parses the stored string in base 16, so "ff" gives 255; a non-hex string throws
         * NumberFormatException.
         */
        public BigInteger getTagAgeCount() {
            return new BigInteger(mTagAgeCount, 16);
        }

        public String getSubjectID() {

            return mSubjectId;
        }

        /**
         * True only when this row's age count is strictly smaller than compareTag's; equal counts
         * give false, since BigInteger.compareTo returns -1, 0 or 1.
         */
        public boolean isTagNewer(TagManifestRow compareTag) {
            return this.getTagAgeCount().compareTo(compareTag.getTagAgeCount()) == -1;
        }

        /**
         * Returns false unless both rows have version 1 or more. For a LOCAL manifest it reports a
         * change when the subjects differ and this row's subject did not come from the tag, or
         * when the config labels or the ECM labels differ. For CLOUD only a subject difference
         * counts, and only when this row's subject came from the tag. A null on either side skips
         * that field.
         */
        public boolean isTagChangedInCloud(TagManifestRow cloudTag) {

            if (mGetVersion < 1 || cloudTag.mGetVersion < 1)
                return false;

            switch (mDataLocation)
            {
                case LOCAL:

                    //check whether the cloud assigns the tag to a different subject
                    if (mSubjectId != null && cloudTag.mSubjectId != null)
                    {
                        if (! mSubjectId.contentEquals(cloudTag.mSubjectId))
                        {
                            if (!mSubjectIdFromTag) {
                                return true;
                            }
                        }
                    }
                    if (mConfigLabel != null && cloudTag.mConfigLabel != null)
                    {
                        if (! mConfigLabel.contentEquals(cloudTag.mConfigLabel))
                        {
                                return true;
                        }
                    }
                    if (mEcmLabel != null && cloudTag.mEcmLabel != null)
                    {
                        if (! mEcmLabel.contentEquals(cloudTag.mEcmLabel))
                        {
                            return true;
                        }
                    }


                    break;
                case CLOUD:

                    if (mSubjectId != null && cloudTag.mSubjectId != null)
                    {
                        if (! mSubjectId.contentEquals(cloudTag.mSubjectId))
                        {
                            if (mSubjectIdFromTag) {
                                return true;
                            }
                        }
                    }

                    break;
                default:

                    break;

            }
            return false;
        }


        @Override
        public String toString() {
            // mSubjectIdFromTag is not included in the text.
            return String.format("[, TagID: %s, TagAgeCount: %s, SubjectId: %s, PackageId: %s, KitId: %s, ConfigLabel: %s, EcmLabel: %s, GetVersion: %s]",
                    mTagID,
                    mTagAgeCount,
                    mSubjectId,
                    mPackageId,
                    mKitId,
                    mConfigLabel,
                    mEcmLabel,
                    mGetVersion
            );
        }

        /**
         * Equality is by tag ID alone and also matches a plain String equal to the tag ID;
         * addManifestRow relies on this when it removes a replaced row from its subject list.
         */
        @Override
        public boolean equals(Object obj)
        {
            if (obj instanceof TagManifest.TagManifestRow)
            {
                return ((TagManifestRow)obj).getTagID().equals(this.getTagID());
            }
            else if (obj instanceof String)
            {
                return ((String) obj).equals(this.getTagID());
            }
            else {
                return false;
            }
        }
    }
}
