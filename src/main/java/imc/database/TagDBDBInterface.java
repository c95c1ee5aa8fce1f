/*
 * Declares the tag database contract: treatment regimen templates and per-subject regimen records,
 * tag records and their manifests, and study-site-subject entries, plus clearing and closing the
 * store. TagDBManager returns TagDBRealmImplement as the implementation. Extending
 * KeyStoreManager.keyStoreChangedListner makes every implementation also implement that listener
 * interface.
 */
package imc.database;

import imc.cloud.api.SubjectTreatmentRegimenRecord;
import imc.cloud.api.SubjectsTreatmentRegimenManifest;
import imc.cloud.api.TagManifest;
import imc.cloud.api.TreatmentRegimenManifest;
import imc.cloud.api.TreatmentRegimenRecord;
import imc.cloud.util.IDList;
import imc.tag.security.KeyStoreManager;

import java.util.ArrayList;

public  interface TagDBDBInterface extends KeyStoreManager.keyStoreChangedListner {





    void setSubjectTreatmentRegimenTemplate(String siteID, SubjectTreatmentRegimenRecord subjectTreatmentRegimen);


    void setSubjectTreatmentRegimenTemplate(SubjectTreatmentRegimenRecord subjectTreatmentRegimen);



    SubjectTreatmentRegimenRecord getSubjectsTreatmentRegimen(String subjectID);


    /**
     * Unlike the one-argument form above, adding a site ID yields a list of records.
     */
    ArrayList<SubjectTreatmentRegimenRecord> getSubjectsTreatmentRegimen(String site_id, String subjectID);



    SubjectsTreatmentRegimenManifest getSubjectTreatmentRegimenManifest(String siteid, ArrayList<String> subject_ids);


    void setTreatmentRegimenTemplate(TreatmentRegimenRecord treatmentRegimenTemplate);


    void setTreatmentRegimenTemplate(String siteID,TreatmentRegimenRecord treatmentRegimenTemplate);



    void deleteTreatmentRegimen(String siteID,String name);


    void deleteSubjectTreatmentRegimens(String name);


    TreatmentRegimenRecord getTreatmentRegimenTemplate(String siteID, String name);


    /**
     * Given only a site ID, returns a list rather than the single named record that the (siteID,
     * name) form gives.
     */
    ArrayList<TreatmentRegimenRecord> getTreatmentRegimenTemplate(String siteID);




    TreatmentRegimenManifest getTreatmentRegimenManifest(String study);









    TagManifest getTagManifest( String study, ArrayList<String> tagIds);


    ArrayList<TagInfoRecord> getSubjectTags(String siteID,String subjectID);

    TagInfoRecord getTagData(String tagID);


    void setTagData(TagInfoRecord tag);


    void deleteTagData(TagInfoRecord tag);




    void deleteAllTagData();




    void clearAll();



    StudySubject getTagDataSubject(String tagID);




    void close();


    /**
     * Stores a subject entry with its site, study and the flag exempting it from automated
     * deletion, the same fields StudySiteSubject holds.
     */
    void setSubject(String siteid, String study,String subject, boolean override_delete);




    ArrayList<StudySiteSubject> getSubjectList( String study, IDList Putative_subject_IDs);

    StudySiteSubject getSubject(String studyid, String subjectid);

    IDList getSubjectIDs(String study,IDList avoidIDs);


    void deleteSubject( String study, String subject_id);



}
