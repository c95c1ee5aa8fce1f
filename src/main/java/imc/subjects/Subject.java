/*
 * Groups subject, study and site ids with the subject's SubjectData. All values are set in the
 * constructor and read through getters.
 */
package imc.subjects;

public class Subject {
    String mSubjectId = null;
    String mStudyId = null;
    String mSiteId = null;
    SubjectData mSubjectData = null;

    public Subject(String subjectId, String studyId, String siteId, SubjectData subjectData) {
        mSubjectId = subjectId;
        mStudyId = studyId;
        mSiteId = siteId;
        mSubjectData = subjectData;
    }

    public String getSubjectId() {
        return mSubjectId;
    }

    public String getSiteId() {
        return mSiteId;
    }

    public String getStudyId()  {
        return mStudyId;
    }

    public SubjectData getSubjectData()  {
        return mSubjectData;
    }
}
