package imc.cloud.cloudsync;

/**
 * Identifies a tag of a subject by its tag id.
 */
class GetTagData {
    private String mSubjectId;
    private String mTagId;

    protected String getTagID() {
        return mTagId;
    }

    public GetTagData(String subjectId, String tagId) {
        mSubjectId = subjectId;
        mTagId = tagId;
    }

    /**
     * mSubjectId is not used for comparison.  Matches another GetTagData
     * or a String holding the same tag id.
     */
    @Override
    public boolean equals(Object o) {
        // Equal only when both tag ids are non-null with the same characters; a null tag id on
        // either side never matches, not even the same object.
        if (o instanceof GetTagData) {
            if (((GetTagData) o).getTagID() != null
                    && mTagId != null) {
                return (((GetTagData) o).getTagID().contentEquals(mTagId));
            }
        } else if (o instanceof String) {
            if (o != null && mTagId != null) {
                return(((String) o).contentEquals(mTagId));
            }
        }
        return(false);
    }
}
