/*
 * Realm model row linking a subject to a study and a site, with a flag marking the record as
 * exempt from automated deletion. Every argument-taking constructor ends in the (study, subject,
 * flag) form, with the site set afterwards; the no-argument one is for Realm. Getters turn an
 * empty study or subject into null, while site is returned as stored. Identity rests on subject
 * alone, and getOneCopy builds an unmanaged copy that can be used after its Realm closes.
 */
package imc.database;

import io.realm.RealmObject;

import java.io.Serializable;

public class StudySiteSubject extends RealmObject implements Serializable {
    private String subject;
    private String study;
    private String site;
    private boolean overideDelete;  // do not let automated deletion of this record

    public StudySiteSubject() {//Used by Realm
    }


    public StudySiteSubject(String study,  String site,String subject) {
        this(study,    site, subject,false);
    }
    /**
     * In the integer flag form only 1 sets overideDelete; any other value, such as 2 or -1, leaves
     * it false.
     */
    public StudySiteSubject(String study,  String site, String subject, int overideDelete) {
        this(study,    subject,  (overideDelete == 1) ? true:false);
        setSite(site);

    }
    /**
     * The chained constructor takes no site parameter, so the site is applied afterwards.
     */
    public StudySiteSubject(String study,  String site, String subject, boolean overideDelete) {
        this(study,    subject,  overideDelete);
        setSite(site);
    }
    public StudySiteSubject(String study,  String subject) {
       this(study,    subject, false);
    }

    public StudySiteSubject(String study,  String subject,boolean overideDelete) {
        this.overideDelete= overideDelete;
        this.subject = subject;
        this.study = study;
    }


    public String getSubject() {
        return this.subject==null || this.subject.isEmpty()?null:this.subject;
    }

    public String getStudy() {
        return this.study==null || this.study.isEmpty()?null:this.study;
    }

    public boolean isOverideDelete() {
        return overideDelete;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }


    public void setStudy(String study) {
        this.study = study;
    }

    public void setOverideDelete(boolean overideDelete) {
        this.overideDelete = overideDelete;
    }


    public String getSite() {
        return site;
    }

    public void setSite(String site) {
        this.site = site;
    }

    /**
     * Only subject is compared; study and site are ignored. A String, a StudySubject or a
     * StudySiteSubject with the same subject text matches, and a null subject matches only null.
     */
    @Override
    public boolean equals(Object comparing_object) {

        if(this.subject ==null)return comparing_object==null?true:false;
        if(comparing_object instanceof  String){
            return subject.contentEquals((String)comparing_object);
        }
        if(comparing_object instanceof StudySubject){
            StudySubject _ss = (StudySubject) comparing_object;
            if(_ss.getSubject() != null)
                return subject.contentEquals(_ss.getSubject());



        }
        if(comparing_object instanceof StudySiteSubject){
            StudySiteSubject _sss = (StudySiteSubject) comparing_object;
            return _sss.subject != null && subject.contentEquals(_sss.subject);
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Hashes the subject only, matching equals. Two rows for the same subject in different
        // studies or sites therefore collide and count as one in a HashSet.
        return this.subject == null ? 0 : this.subject.hashCode();
    }

    /*
     - manual copy method to get a plain copy that is not attached to a realm
     */
    public StudySiteSubject getOneCopy(){
        // Because the copy goes through the getters, an empty study or subject becomes null in the
        // copy.
        return new StudySiteSubject(getStudy(),
                getSite(),

                getSubject(),
                isOverideDelete()
                );
    }


}
