/*
 * A serializable record that adds a last-updated value and a digest string to the subject, study
 * and site ids and the SubjectData. Because SubjectData is Serializable, serializing this record
 * also writes the contained data. All values are set in the constructor and exposed through
 * getters.
 */
package imc.subjects;

import java.io.Serializable;

public class SubjectInfoRecord implements Serializable{
    private String mSubjectId = null;
    private String mStudyId = null;
    private String mSiteId = null;
    /**
     * Boxed Long, so it can be null when no value was supplied.
     */
    private Long mLastUpdatedUts = null;
    private String mSubjectDataDigest = null;
    private SubjectData mSubjectData = null;

    public SubjectInfoRecord(String subjectId, String studyId, String siteId, Long lastUpdatedUts, String subjectDataDigest, SubjectData subjectData) {
        mSubjectId = subjectId;
        mStudyId = studyId;
        mSiteId = siteId;
        mLastUpdatedUts = lastUpdatedUts;
        mSubjectDataDigest = subjectDataDigest;
        mSubjectData = subjectData;
    }

    public String getSubjectId() {
        return mSubjectId;
    }

    public String getStudyId() {
        return mStudyId;
    }

    public String getSiteId() {
        return mSiteId;
    }

    public String getSubjectDataDigest() {
        return mSubjectDataDigest;
    }

    public SubjectData getSubjectData() {
        return mSubjectData;
    }

    public Long getLastUpdatedUts() {
        return mLastUpdatedUts;
    }

}
