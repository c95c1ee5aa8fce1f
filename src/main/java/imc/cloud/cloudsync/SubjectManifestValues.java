/*
 * Holds one subject's manifest values: subject id, update timestamp, data digest, study id and
 * site id. They are set once by the package-level constructor, and since the class has only
 * getters, they are read-only after creation.
 */
package imc.cloud.cloudsync;

/**
 * Manifest values of a single subject: update time, data digest, study and site.
 */
class SubjectManifestValues {
    private String mSubjectId;
    /**
     * The long value is kept exactly as passed in, with no unit conversion here.
     */
    private long mUpdateUTS;
    private String mSubjectDataDigest;
    private String mStudyId;
    private String mSiteId;

    protected SubjectManifestValues(String subjectId, long updateUTS, String subjectDataDigest, String studyId, String siteId) {
        mSubjectId = subjectId;
        mUpdateUTS = updateUTS;
        mSubjectDataDigest = subjectDataDigest;
        mStudyId = studyId;
        mSiteId = siteId;
    }

    public String getSubjectId() {
        return mSubjectId;
    }

    public long getUpdateUTS() {
        return mUpdateUTS;
    }

    public String getSubjectDataDigest() {
        return mSubjectDataDigest;
    }

    public String getStudyId() {
        return mStudyId;
    }

    public String getSiteId() {
        return mSiteId;
    }
}
