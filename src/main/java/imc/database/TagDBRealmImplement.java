/*
 * Stores treatment regimen templates, per-subject treatment regimens, tag records and
 * study/site/subject rows in Realm, and reads them back as copies or sums them up into manifests.
 * Each public call opens its own Realm from RealmDBManager, runs a query and at most a few write
 * transactions, and closes the Realm in a finally block, so no Realm handle lives between calls.
 * Saves share one pattern: find the rows matching the record's key, delete them and copy the new
 * record in, all inside one transaction. Saving a regimen template or a subject regimen then
 * checks stored reminder notifications against the regimen's new compliance windows. Tag record
 * calls pass true to getRealmDB, while regimen and subject calls pass false.
 */
package imc.database;

import android.content.Context;

import imc.cloud.api.RESTAPIG2;
import imc.cloud.api.SubjectTreatmentRegimenRecord;
import imc.cloud.api.SubjectsTreatmentRegimenManifest;
import imc.cloud.api.TagManifest;
import imc.cloud.api.TreatmentRegimenManifest;
import imc.cloud.api.TreatmentRegimenRecord;
import imc.cloud.util.IDList;
import imc.compliance.treatment_regimen.ComplianceWindow;
import imc.notification.IMCNotificationManagerDB;
import imc.notification.RegimenNotification;
import imc.tag.ECMMessage;
import imc.tag.security.KeyStoreManager;

import io.realm.Realm;
import io.realm.RealmResults;

import java.util.ArrayList;

/**
 * Every public method except keyStoreChanged is synchronized on the instance, so calls from
 * different threads run one at a time. Methods that call one another (clearAll, getTagDataSubject,
 * getTreatmentRegimenManifest) re-enter the same monitor without blocking.
 */
public class TagDBRealmImplement implements TagDBDBInterface {

    /**
     * Application context taken in the constructor; it is the only field and is handed to each
     * getRealmDB call and to each notification manager.
     */
    private Context mContext;

    //////////////////////////////
    // Treatment Regimen
    //////////////////////////////

    @Override
    public synchronized void setTreatmentRegimenTemplate(TreatmentRegimenRecord record) {
        // A null subject makes adjustNotification check the study-wide notifications after the
        // save.
        setTreatmentRegimenTemplate(null, record);
    }

    @Override
    public synchronized void setSubjectTreatmentRegimenTemplate(SubjectTreatmentRegimenRecord record) {
        // Same null-subject path as the template setter, so notifications are checked after a
        // subject regimen save.
        setSubjectTreatmentRegimenTemplate(null, record);
    }

    @Override
    public synchronized void setTreatmentRegimenTemplate(String subjectID, TreatmentRegimenRecord record) {
        // A null record is ignored: nothing is written and notifications are left as they are.
        if (record == null) {
            return;
        }

        // Get Realm
        Realm realm = RealmDBManager.getRealmDB(mContext, false);
        try {
            // First find by template study and db regimen id
            RealmResults<TreatmentRegimenRecord> foundRecords = realm.where(TreatmentRegimenRecord.class).equalTo("study", record.getStudy()).equalTo("regimenID", record.getRegimenID()).findAll();

            // The query runs before the transaction begins; its results are used inside the
            // transaction to delete the rows found.
            realm.beginTransaction();
            // Both branches end with the record copied in. The else branch first removes every row
            // with the same study and regimenID, so leftover duplicates are cleared too. Example:
            // two old rows for study S1 and regimen R1 are both deleted and one new row is
            // written.
            if (foundRecords == null || foundRecords.size() == 0) {
                // Record not found, first save
                realm.copyToRealm(record);
            } else {
                // Remove existing records
                foundRecords.deleteAllFromRealm();

                // Update
                realm.copyToRealm(record);
            }
            realm.commitTransaction();

        } finally {
            // Closed in finally so a failing query or copy still releases the Realm; if any step
            // above throws, the notification check after it is skipped.
            realm.close();
        }

        // Process notifications based on new windows
        adjustNotification(subjectID, record);
    }

    @Override
    public synchronized void setSubjectTreatmentRegimenTemplate(String subjectID, SubjectTreatmentRegimenRecord record) {
        // A null record is ignored, with no write and no notification change.
        if (record == null) {
            return;
        }

        // Get Realm
        Realm realm = RealmDBManager.getRealmDB(mContext, false);
        try {
            // First find by db regimen id
            RealmResults<SubjectTreatmentRegimenRecord> foundRecords = realm.where(SubjectTreatmentRegimenRecord.class).equalTo("regimenDBID", record.getRegimenDBID()).findAll();

            realm.beginTransaction();
            // Matching here uses regimenDBID alone, unlike the template save, which keys on study
            // plus regimenID; every row with that id is replaced by the new record.
            if (foundRecords == null || foundRecords.size() == 0) {
                // Record not found, first save
                realm.copyToRealm(record);
            } else {
                // Remove existing records
                foundRecords.deleteAllFromRealm();

                // Update
                realm.copyToRealm(record);
            }
            realm.commitTransaction();

        } finally {
            realm.close();
        }

        // Process notifications based on new windows
        adjustNotification(subjectID, record);
    }

    /**
     * Checks stored notifications against the compliance windows generated from the new regimen. A
     * notification whose window still exists with the same timing is kept; one whose timing
     * differs or whose window is gone is removed. Nothing here adds notifications for new windows.
     */
    private void adjustNotification(String subjectID, TreatmentRegimenRecord newRegimen) {
        // Any non-null subjectID returns at once, so only the one-argument setters, which pass
        // null, reach the check, and getAllNotifications is then always called with a null
        // subject.
        if (subjectID != null) {
            return;              // No current subject enabled, only study wide
        }

        // Process notifications based on new windows
        String studyID = newRegimen.getStudy();

        // Opened per call and closed in the finally below, even if window generation or a removal
        // throws.
        IMCNotificationManagerDB notificationManagerDB = new IMCNotificationManagerDB(mContext);
        try {
            // Get existing notifications
            ArrayList<RegimenNotification> existingNotifications = notificationManagerDB.getAllNotifications(studyID, subjectID);

            // Get new compliance windows
            ArrayList<ComplianceWindow> windows = newRegimen.getTreatmentRegimen().generateComplianceWindows();

            // Example: stored notifications for windows A and B, new windows A2 (equal to A but
            // timed differently) and C. A is found but fails the timing check and is removed, B is
            // not found and is removed, and C gets no notification here.
            for (RegimenNotification existing : existingNotifications) {
                // Look for existing window
                int existingIdx = windows.indexOf(existing);

                // ArrayList.indexOf calls existing.equals on each window, so a notification is
                // found only if RegimenNotification.equals accepts a ComplianceWindow; -1 means no
                // window matched.
                if (existingIdx >= 0) {
                    // Found existing window, compare notification time
                    ComplianceWindow existingWindow = windows.get(existingIdx);
                    // The window is matched, but isMatchingComplianceWindow decides whether the
                    // stored timing still fits; if not, the entry is dropped.
                    if (!existing.isMatchingComplianceWindow(existingWindow)) {
                        // Different timing, remove and allow to add new
                        notificationManagerDB.removeNotification(existing);
                    }

                } else {
                    // Old window, remove from db
                    notificationManagerDB.removeNotification(existing);
                }
            }
        } finally {
            notificationManagerDB.close();
        }
    }

    /**
     * Same check as the template overload, with the study and windows taken from a subject regimen
     * record; the non-null subject guard applies here too.
     */
    private void adjustNotification(String subjectID, SubjectTreatmentRegimenRecord newRegimen) {
        if (subjectID != null) {
            return;              // No current subject enabled, only study wide
        }

        // Process notifications based on new windows
        String studyID = newRegimen.getStudy();

        IMCNotificationManagerDB notificationManagerDB = new IMCNotificationManagerDB(mContext);
        try {
            // Get existing notifications
            ArrayList<RegimenNotification> existingNotifications = notificationManagerDB.getAllNotifications(studyID, subjectID);

            // Get new compliance windows
            ArrayList<ComplianceWindow> windows = newRegimen.getTreatmentRegimen().generateComplianceWindows();

            for (RegimenNotification existing : existingNotifications) {
                // Look for existing window
                int existingIdx = windows.indexOf(existing);

                if (existingIdx >= 0) {
                    // Found existing window, compare notification time
                    ComplianceWindow existingWindow = windows.get(existingIdx);
                    if (!existing.isMatchingComplianceWindow(existingWindow)) {
                        // Different timing, remove and allow to add new
                        notificationManagerDB.removeNotification(existing);
                    }

                } else {
                    // Old window, remove from db
                    notificationManagerDB.removeNotification(existing);
                }
            }
        } finally {
            notificationManagerDB.close();
        }
    }

    /**
     * Looks up one template by study and regimenID; if several rows match, findFirst gives only
     * the first.
     */
    @Override
    public synchronized TreatmentRegimenRecord getTreatmentRegimenTemplate(String study, String regimenID) {
        // Get Realm
        Realm realm = RealmDBManager.getRealmDB(mContext, false);
        try {
            TreatmentRegimenRecord regimenData = realm.where(TreatmentRegimenRecord.class).equalTo("study", study).equalTo("regimenID", regimenID).findFirst();

            // Null when nothing matches; otherwise the copy below is made before finally closes
            // the Realm, because a managed Realm object can't be read once its Realm is closed.
            if (regimenData == null) {
                return null;
            }

            // Return single copy
            return regimenData.getOneCopy();

        } finally {
            // Done, close
            realm.close();
        }
    }

    /**
     * All templates for a study, as copies; the list is empty, not null, when nothing matches.
     */
    @Override
    public synchronized ArrayList<TreatmentRegimenRecord> getTreatmentRegimenTemplate(String study) {
        ArrayList<TreatmentRegimenRecord> results = new ArrayList<>();

        // Get Realm
        Realm realm = RealmDBManager.getRealmDB(mContext, false);
        try {
            RealmResults<TreatmentRegimenRecord> regimens = realm.where(TreatmentRegimenRecord.class).equalTo("study", study).findAll();

            // Each row is copied while the Realm is still open, so the returned list does not
            // depend on it after close.
            for (int r = 0; r < regimens.size(); r++) {
                results.add(regimens.get(r).getOneCopy());
            }

        } finally {
            realm.close();
        }

        return results;
    }

    /**
     * All regimens for one study and subject, copied one by one; an empty list when there are
     * none.
     */
    @Override
    public synchronized ArrayList<SubjectTreatmentRegimenRecord> getSubjectsTreatmentRegimen(String study, String subjectID) {
        ArrayList<SubjectTreatmentRegimenRecord> results = new ArrayList<>();

        // Get Realm
        Realm realm = RealmDBManager.getRealmDB(mContext, false);
        try {
            RealmResults<SubjectTreatmentRegimenRecord> regimens = realm.where(SubjectTreatmentRegimenRecord.class).equalTo("study", study).equalTo("subjectID", subjectID).findAll();

            for (int r = 0; r < regimens.size(); r++) {
                results.add(regimens.get(r).getOneCopy());
            }

        } finally {
            realm.close();
        }

        return results;
    }

    /**
     * A single subject regimen by regimenDBID, or null when absent; the first match only if
     * several rows share the id.
     */
    @Override
    public synchronized SubjectTreatmentRegimenRecord getSubjectsTreatmentRegimen(String regimenDBID) {
        // Get Realm
        Realm realm = RealmDBManager.getRealmDB(mContext, false);
        try {
            SubjectTreatmentRegimenRecord regimenData = realm.where(SubjectTreatmentRegimenRecord.class).equalTo("regimenDBID", regimenDBID).findFirst();

            if (regimenData == null) {
                return null;
            }

            // Return single copy
            return regimenData.getOneCopy();

        } finally {
            // Done, close
            realm.close();
        }
    }

    /**
     * Builds the study manifest from getTreatmentRegimenTemplate(study), one row per stored
     * template with its regimenID and dataVersion. Example: templates R1 at version 3 and R2 at
     * version 1 give rows (R1, 3) and (R2, 1).
     */
    @Override
    public synchronized TreatmentRegimenManifest getTreatmentRegimenManifest(String study) {
        // Get list of regimens
        ArrayList<TreatmentRegimenRecord> regimens = getTreatmentRegimenTemplate(study);

        // Create manifest
        TreatmentRegimenManifest manifest = new TreatmentRegimenManifest(study);

        // Add to manifest
        for (int r = 0; r < regimens.size(); r++) {
            TreatmentRegimenRecord record = regimens.get(r);
            manifest.addManifestRow(record.getRegimenID(), record.getDataVersion());
        }

        return manifest;
    }

    /**
     * Lists subjectID, regimenDBID and dataVersion for each subject regimen in the study whose
     * subject is in subjectIDs; a subject with several regimens adds several rows.
     */
    @Override
    public synchronized SubjectsTreatmentRegimenManifest getSubjectTreatmentRegimenManifest(String study, ArrayList<String> subjectIDs) {
        // Create manifest
        SubjectsTreatmentRegimenManifest manifest = new SubjectsTreatmentRegimenManifest(study);

        // Confirm subject IDs
        if (subjectIDs == null) {
            // A null list returns an empty manifest for the study without opening Realm.
            return manifest;
        }

        // Realm's in() takes an array, so the list is converted first.
        String[] subjectArray = subjectIDs.toArray(new String[subjectIDs.size()]);

        // Get Realm
        Realm realm = RealmDBManager.getRealmDB(mContext, false);
        try {
            RealmResults<SubjectTreatmentRegimenRecord> regimens = realm.where(SubjectTreatmentRegimenRecord.class).equalTo("study", study).in("subjectID", subjectArray).findAll();

            for (int m = 0; m < regimens.size(); m++) {
                SubjectTreatmentRegimenRecord record = regimens.get(m);
                manifest.addManifestRow(record.getSubjectID(), record.getRegimenDBID(), record.getDataVersion());
            }
        } finally {
            realm.close();
        }

        return manifest;
    }

    /**
     * Deletes every template row matching study and regimenID, with no notification changes; if
     * nothing matches, an empty transaction is committed.
     */
    @Override
    public synchronized void deleteTreatmentRegimen(String study, String regimenID) {
        // Get Realm
        Realm realm = RealmDBManager.getRealmDB(mContext, false);
        try {
            RealmResults<TreatmentRegimenRecord> foundRecords = realm.where(TreatmentRegimenRecord.class).equalTo("study", study).equalTo("regimenID", regimenID).findAll();

            realm.beginTransaction();
            // Delete from list
            for(int m=0; m<foundRecords.size(); m++) {
                TreatmentRegimenRecord record = foundRecords.get(m);
                record.deleteFromRealm();
            }
            realm.commitTransaction();

        } finally {
            realm.close();
        }
    }

    /**
     * Deletes every subject regimen row with this regimenDBID in one transaction; notifications
     * are not touched.
     */
    @Override
    public synchronized void deleteSubjectTreatmentRegimens(String regimenDBID) {
        // Get Realm
        Realm realm = RealmDBManager.getRealmDB(mContext, false);
        try {
            RealmResults<SubjectTreatmentRegimenRecord> foundRecords = realm.where(SubjectTreatmentRegimenRecord.class).equalTo("regimenDBID", regimenDBID).findAll();

            realm.beginTransaction();
            // Delete from list
            for(int m=0; m<foundRecords.size(); m++) {
                SubjectTreatmentRegimenRecord record = foundRecords.get(m);
                record.deleteFromRealm();
            }
            realm.commitTransaction();

        } finally {
            realm.close();
        }

    }

    //////////////////////////////
    // Realm Database
    //////////////////////////////

    public TagDBRealmImplement(Context context, KeyStoreManager kManager) {
        // Keeps the application context, not the one passed in, so this object does not hold a
        // caller's Activity alive.
        mContext = context.getApplicationContext();
    }

    /**
     * Nothing to release, since every method opens and closes its own Realm.
     */
    @Override
    public synchronized void close() {

    }

    ///////////////////////////////
    // Tag Manifest
    ///////////////////////////////

    @Override
    public synchronized TagManifest getTagManifest(String studyID, ArrayList<String> subjectIDs) {
        // The manifest is marked LOCAL; a null subject list returns it empty without a query.
        TagManifest manifest = new TagManifest(TagManifest.DATA_LOCATION.LOCAL);

        // Confirm subject IDs
        if (subjectIDs == null) {
            return manifest;
        }

        String[] subjectArray = subjectIDs.toArray(new String[subjectIDs.size()]);

        // Get Realm
        Realm realm = RealmDBManager.getRealmDB(mContext, true);
        try {
            // Pull by study and by subject
            RealmResults<TagInfoRecord> tagRecords = realm.where(TagInfoRecord.class).equalTo("studyID", studyID).in("subjectID", subjectArray).findAll();

            // One row per tag record in the study whose subject is in the list; each record's raw
            // storage is parsed first so getTagMessage reads the stored data.
            for (int t = 0; t < tagRecords.size(); t++) {
                TagInfoRecord tagRecord = tagRecords.get(t);
                tagRecord.parseTagStorageRaw();

                // Get tag data
                ECMMessage ecmData = tagRecord.getTagMessage();
                String tagUID = ecmData.getECMID();
                // Age count written in base 16, so a count of 255 becomes "ff".
                String tagAgeCount = ecmData.getTagAgeCount().toString(16);       // To hex string
                String patientIdentifier = tagRecord.getTagMessage().getPatientID();
                boolean identifierIsPatientID = true;

                // A null or empty patient ID falls back to the record's subject ID, and the flag
                // notes that the identifier is not a patient ID.
                if (patientIdentifier == null || (patientIdentifier != null && patientIdentifier.isEmpty())) {
                    // No patientID
                    patientIdentifier = tagRecord.getSubjectID();
                    identifierIsPatientID = false;
                }

                // With RESTAPIG2.enabled a real patient ID is replaced too, so in that mode every
                // row carries the subject ID and a false flag.
                if (RESTAPIG2.enabled && identifierIsPatientID) {
                    patientIdentifier = tagRecord.getSubjectID();
                    identifierIsPatientID = false;
                }

                // Row fields come partly from the record (package, kit, subject) and partly from
                // the parsed message (ECM ID, age count, labels).
                manifest.addManifestRow(tagUID, tagAgeCount, patientIdentifier, identifierIsPatientID, tagRecord.getPackageID(), tagRecord.getKitID(), ecmData.getConfigLabel(), ecmData.getECMLabel());
            }
        } finally {
            // Done, close
            realm.close();
        }

        return manifest;
    }

    ////////////////////////////////////////
    // Find a specific tag for subject
    ////////////////////////////////////////

    @Override
    public synchronized ArrayList<TagInfoRecord> getSubjectTags(String studyID, String subjectID) {
        // Copies of all tag records for a study and subject, each parsed before it is copied, as
        // getTagData does; an empty list when none match.
        ArrayList<TagInfoRecord> tagList = new ArrayList<>();

        // Get Realm
        Realm realm = RealmDBManager.getRealmDB(mContext, true);
        try {
            RealmResults<TagInfoRecord> foundRecords = realm.where(TagInfoRecord.class).equalTo("studyID", studyID).equalTo("subjectID", subjectID).findAll();

            // Process results
            for(int m=0; m<foundRecords.size(); m++) {
                TagInfoRecord foundRecord = foundRecords.get(m);
                foundRecord.parseTagStorageRaw();
                tagList.add(foundRecord.getOneCopy());
            }

        } finally {
            // Done, close
            realm.close();
        }

        return tagList;
    }

    ////////////////////////////////////////
    // CRUD on TagInfoRecord Instances
    ////////////////////////////////////////

    @Override
    public synchronized void setTagData(TagInfoRecord tagRecord) {
        // A null record is ignored and nothing is written.
        if (tagRecord == null) {
            return;
        }

        // Get Realm
        Realm realm = RealmDBManager.getRealmDB(mContext, true);
        try {
            // First find by db id
            RealmResults<TagInfoRecord> foundRecords = realm.where(TagInfoRecord.class).equalTo("tagID", tagRecord.getTagID()).findAll();

            // Existing records are removed first. The record is refreshed with updateTagInfo and
            // getTagStorageRaw before every save, including a first save.
            realm.beginTransaction();
            if (foundRecords != null && foundRecords.size() != 0) {
                // Remove existing records
                foundRecords.deleteAllFromRealm();
            }

            // Update tag fields before save
            tagRecord.updateTagInfo();

            // Generate raw data storage during save
            tagRecord.getTagStorageRaw();

            // First save, or update of the removed records
            realm.copyToRealm(tagRecord);

            realm.commitTransaction();

        } finally {
            realm.close();
        }
    }

    /**
     * Looks up a tag record by tagID using the ECM ID, parses its raw data and returns a copy, or
     * null if there is none.
     */
    @Override
    public synchronized TagInfoRecord getTagData(String ecmID) {
        // Get Realm
        Realm realm = RealmDBManager.getRealmDB(mContext, true);
        try {
            TagInfoRecord tagData = realm.where(TagInfoRecord.class).equalTo("tagID", ecmID).findFirst();

            if (tagData == null) {
                return null;
            }


            // Force parsing of raw data for later use
            tagData.parseTagStorageRaw();

            // Return single copy
            return tagData.getOneCopy();

        } finally {
            // Done, close
            realm.close();
        }
    }

    /**
     * Removes every tag record with the given record's tagID; only getTagID is read from the
     * argument.
     */
    @Override
    public synchronized void deleteTagData(TagInfoRecord record) {
        // Get Realm
        Realm realm = RealmDBManager.getRealmDB(mContext, true);
        try {
            RealmResults<TagInfoRecord> foundRecords = realm.where(TagInfoRecord.class).equalTo("tagID", record.getTagID()).findAll();

            realm.beginTransaction();
            if (foundRecords != null) {
                // Remove all
                foundRecords.deleteAllFromRealm();
            }
            realm.commitTransaction();
        } finally {
            realm.close();
        }
    }

    /**
     * Reuses getTagData and keeps only its study and subject IDs; null when the tag is unknown.
     */
    @Override
    public synchronized StudySubject getTagDataSubject(String ecmID) {
        // Determine study and subject from tag data
        TagInfoRecord tagData = getTagData(ecmID);

        if (tagData == null) {
            return null;
        }
        StudySubject record = new StudySubject(tagData.getStudyID(), tagData.getSubjectID());
        return record;
    }

    //////////////////////////////
    // Site Subject Devices
    //////////////////////////////

    @Override
    public synchronized void setSubject(String study, String site, String subjectID, boolean devices) {
        // Study and subject are required; site and devices may hold any value, and site is not
        // part of the key.
        if (study == null || subjectID == null) {
            return;
        }

        StudySiteSubject subjectRecord = new StudySiteSubject(study, site, subjectID, devices);

        // Get Realm
        Realm realm = RealmDBManager.getRealmDB(mContext, false);
        // Replaces by study plus subject, so a subject saved again under another site replaces its
        // old row rather than adding a second one.
        try {
            // First find by study and subject
            RealmResults<StudySiteSubject> foundRecords = realm.where(StudySiteSubject.class).equalTo("study", subjectRecord.getStudy()).equalTo("subject", subjectRecord.getSubject()).findAll();

            realm.beginTransaction();
            if (foundRecords == null || foundRecords.size() == 0) {
                // Record not found, first save
                realm.copyToRealm(subjectRecord);

            } else {
                // Remove existing records
                foundRecords.deleteAllFromRealm();

                // Update
                realm.copyToRealm(subjectRecord);
            }

            realm.commitTransaction();
        } finally {
            realm.close();
        }
    }

    @Override
    public synchronized StudySiteSubject getSubject(String study, String subjectID) {
        // A null study or subject returns null without opening Realm.
        if (study == null || subjectID == null) {
            return null;
        }

        // Get Realm
        Realm realm = RealmDBManager.getRealmDB(mContext, false);
        try {
            // First row for this study and subject; a copy is returned below before the Realm
            // closes.
            StudySiteSubject subjectRecord = realm.where(StudySiteSubject.class).equalTo("study", study).equalTo("subject", subjectID).findFirst();

            if (subjectRecord == null) {
                return null;
            }

            // Return single copy
            return subjectRecord.getOneCopy();

        } finally {
            // Done, close
            realm.close();
        }
    }

    /**
     * Copies of every subject in the study whose site is in the given list.
     */
    @Override
    public synchronized ArrayList<StudySiteSubject> getSubjectList(String study, IDList sites) {
        ArrayList<StudySiteSubject> result = new ArrayList<>();

        // Realm's in() takes an array, so the site list is converted first.
        ArrayList<String> sitesList = sites.getList();
        String[] sitesArray = sitesList.toArray(new String[sitesList.size()]);

        // Get Realm
        Realm realm = RealmDBManager.getRealmDB(mContext, false);

        try {
            // Find all subjects within study & site
            RealmResults<StudySiteSubject> foundRecords = realm.where(StudySiteSubject.class).equalTo("study", study).in("site", sitesArray).findAll();

            // Process results
            for(int m=0; m<foundRecords.size(); m++) {
                StudySiteSubject subject = foundRecords.get(m);
                result.add(subject.getOneCopy());
            }
        } finally {
            // Done, close
            realm.close();
        }

        return result;
    }

    /**
     * Same query as getSubjectList, but collects only subject IDs; a null site filter returns an
     * empty list without a query.
     */
    @Override
    public synchronized IDList getSubjectIDs(String study, IDList filterSites) {
        IDList result = new IDList();

        if (filterSites == null)
            return result;

        ArrayList<String> sitesList = filterSites.getList();
        String[] sitesArray = (String[]) sitesList.toArray(new String[sitesList.size()]);

        // Get Realm
        Realm realm = RealmDBManager.getRealmDB(mContext, false);
        try {
            // Find all subjects within study & site
            RealmResults<StudySiteSubject> subjects = realm.where(StudySiteSubject.class).equalTo("study", study).in("site", sitesArray).findAll();

            // Process results
            for(int m=0; m<subjects.size(); m++) {
                StudySiteSubject subject = subjects.get(m);
                result.add(subject.getSubject());
            }
        } finally {
            // Done, close
            realm.close();
        }

        return result;
    }

    /**
     * Deletes the study/subject rows only; regimens and tag records for that subject stay in
     * place. Null study or subject does nothing.
     */
    @Override
    public synchronized void deleteSubject(String study, String subjectID) {
        if (study == null || subjectID == null) {
            return;
        }

        // Get Realm
        Realm realm = RealmDBManager.getRealmDB(mContext, false);
        try {
            RealmResults<StudySiteSubject> foundRecords = realm.where(StudySiteSubject.class).equalTo("study", study).equalTo("subject", subjectID).findAll();

            realm.beginTransaction();
            if (foundRecords != null) {
                // Remove all
                foundRecords.deleteAllFromRealm();
            }

            realm.commitTransaction();
        } finally {
            realm.close();
        }
    }

    /**
     * Empty because no code in this class reads the key store.
     */
    @Override
    public void keyStoreChanged(KeyStoreManager kManager) {

    }

    /**
     * Deletes every tag record in the tag Realm in one transaction.
     */
    @Override
    public synchronized void deleteAllTagData() {
        // Get Realm
        Realm realm = RealmDBManager.getRealmDB(mContext, true);
        try {
            RealmResults<TagInfoRecord> foundRecords = realm.where(TagInfoRecord.class).findAll();

            realm.beginTransaction();
            if (foundRecords != null) {
                // Remove all
                foundRecords.deleteAllFromRealm();
            }
            realm.commitTransaction();
        } finally {
            realm.close();
        }
    }

    /**
     * Deletes tags, then subject regimens, regimen templates and subjects, each in its own
     * transaction, so a failure partway leaves earlier deletions committed. Notifications are not
     * touched.
     */
    @Override
    public synchronized void clearAll() {
        // Goes through the synchronized deleteAllTagData, re-entering this object's monitor and
        // using the Realm opened with true, apart from the one below.
        deleteAllTagData();

        // Get Realm
        Realm realm = RealmDBManager.getRealmDB(mContext, false);

        // The three deletions below share one Realm opened with false, each with its own begin and
        // commit.
        try {
            RealmResults<SubjectTreatmentRegimenRecord> subjectRegimes = realm.where(SubjectTreatmentRegimenRecord.class).findAll();
            realm.beginTransaction();
            if (subjectRegimes != null) {
                // Remove all
                subjectRegimes.deleteAllFromRealm();
            }
            realm.commitTransaction();

            RealmResults<TreatmentRegimenRecord> regimes = realm.where(TreatmentRegimenRecord.class).findAll();
            realm.beginTransaction();
            if (regimes != null) {
                // Remove all
                regimes.deleteAllFromRealm();
            }
            realm.commitTransaction();

            RealmResults<StudySiteSubject> subjects = realm.where(StudySiteSubject.class).findAll();
            realm.beginTransaction();
            if (subjects != null) {
                // Remove all
                subjects.deleteAllFromRealm();
            }
            realm.commitTransaction();

        } finally {
            realm.close();
        }
    }
}
