/*
 * Realm model row pairing a subject with a study, plus a flag that exempts it from automated
 * deletion; the no-argument constructor is for Realm. Getters return null for empty text. equals
 * and hashCode use the subject alone, so a row can be matched against a plain subject String or
 * another StudySubject.
 */
package imc.database;

import io.realm.RealmObject;

import java.io.Serializable;

public class StudySubject extends RealmObject implements Serializable {
    private String subject;
    private String study;
    private boolean overideDelete;  // do not let automated deletion of this record

    public StudySubject() {//Used by Realm
    }


    public StudySubject(String study, String subject) {
        this(study,    subject, false);
    }
    public StudySubject(String study, String subject,boolean overideDelete) {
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

    @Override
    public boolean equals(Object comparing_object) {

        // For example, subject "A" equals the String "A" and any StudySubject with subject "A",
        // whatever its study. A StudySubject argument with an empty subject yields null from
        // getSubject and compares false.
        if(this.subject ==null)return comparing_object==null?true:false;
        if(comparing_object instanceof  String){
            return subject.contentEquals((String)comparing_object);
        }
        if(comparing_object instanceof StudySubject){
            StudySubject _ss = (StudySubject) comparing_object;
            if(_ss.getSubject() != null)
                return subject.contentEquals(_ss.getSubject());



        }

        return false;
    }

    @Override
    public int hashCode() {
        return this.subject == null ? 0 : this.subject.hashCode();
    }
}
