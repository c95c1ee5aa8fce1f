/*
 * Carries only the subject, study and site ids, with no SubjectData and no Serializable. All three
 * are set once in the constructor.
 */
package imc.subjects;

public class SubjectLightData {
    private String mSubjectId = null;
    private String mStudyId = null;
    private String mSiteId = null;

    public SubjectLightData(String subjectId, String studyId, String siteId) {
        mSubjectId = subjectId;
        mStudyId = studyId;
        mSiteId = siteId;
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
}
