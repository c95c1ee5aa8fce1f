/*
 * Drives a step-by-step sync between local storage and a cloud service through a set of work
 * queues. Callers queue a study's sites with synchSiteStudies, then call run(). Each run() takes
 * one item from the first non-empty queue, in a fixed order, and passes it to an abstract hook
 * that a subclass implements. The cloud success callbacks compare cloud and local data on
 * AsyncTask background threads, fill the later queues, and call run() again. When every queue that
 * run() checks is empty, it calls finishedSync. run() and synchSiteStudies lock the instance, but
 * the background tasks also add to the shared queues.
 */
package imc.cloud.cloudsync;

import android.os.AsyncTask;
import android.util.Log;

import imc.cloud.api.IMCCloudAPIV2;
import imc.cloud.api.SubjectsTreatmentRegimenManifest;
import imc.cloud.api.TagManifest;
import imc.cloud.api.TreatmentRegimenManifest;
import imc.cloud.api.TreatmentRegimenRecord;
import imc.cloud.util.IDList;
import imc.cloud.util.SubjectSiteMap;
import imc.database.StudySiteSubject;
import imc.database.StudySubject;
import imc.database.TagInfoRecord;

import java.util.ArrayList;
import java.util.HashMap;

/**
 *
 * FRAMEWORK TO SYNC DATA WITH THE CLOUD!
 *
 * Call SyncCloudData.synchSiteStudies(...) to queue the sites of a study, then run() to work through the queues.
 * 1. needs to loop though all sites and add all subjects.
 * 2. getSubjectDataManifest()
 * 3. compare the local tag manifest with the cloud manifest.
 * 4.   add records to send to update
 * 5.   add records to receive
 *
 */
public abstract class SyncCloudData implements IMCCloudAPIV2.GetSubjectSiteMapCallback, IMCCloudAPIV2.GetSubjectDataManifestCallback,
        IMCCloudAPIV2.GetSubjectTreatmentRegimenCallback {

    private static final String LOGTAG = "medic_debug_heartbeat";

    // Map<StudyId, List<SiteId>>
    private HashMap<String, IDList> mSiteStudy = new HashMap<String, IDList>();

    /**
     * Maps each study to the subject ids waiting for a data-manifest request. SubjectGetter fills
     * it through addSubjectIfNotPriorety, and run() drains it one study at a time.
     */
    private ValueToIdListMapping mStudyToSubjectList = new ValueToIdListMapping();

    /**
     * Per-subject tag ids to fetch from the cloud. SubjectDataGetter fills it from the
     * local-needs-update list.
     */
    private SubjectToTagList mSubjectToGetTags = new SubjectToTagList();

    /**
     * Local tag records to upload. run() takes them from the end of the list, so the newest entry
     * goes first.
     */
    private ArrayList<SendTagData> mSendTags = new ArrayList<SendTagData>();

    /**
     * Regimen fetch requests. Like mSendTags, run() consumes them from the end of the list.
     */
    private ArrayList<RegimenSubjectPair> mGetTreatmentRegimen = new ArrayList<RegimenSubjectPair>();

    // Priorety tag data to send or get first.
    private PrioritySendSubjectTagData mPrioritySendTagData = null;
    /**
     * When set, addSubjectIfNotPriorety skips queuing the matching study and subject. Both
     * priority slots must be null for isNotRunning to return true.
     */
    private PriorityGetSubjectTagData mPriorityGetTagData = null;

    //Treatment stuff
    private StudyToTreatmentLoaderMap mStudyToTreatmentLoaderMap = new StudyToTreatmentLoaderMap();

    /**
     * Merges the given sites into any list already queued for the study and skips ids already
     * present. For example, if S1 holds [A,B] and the call passes [B,C], S1 ends up with [A,B,C].
     * A study not yet queued gets a new IDList built from the given list.
     */
    public synchronized void synchSiteStudies(String study_id, IDList site_id_list) {
        Log.i(LOGTAG, "--------------- synchSiteStudies(" + study_id + ") studies: " + site_id_list.toStringArray());
        if (mSiteStudy.containsKey(study_id)) {
            IDList site_study_id_list = mSiteStudy.get(study_id);
            for (String site_id : site_id_list.getList()) {
                if (!site_study_id_list.contains(site_id)) {
                    site_study_id_list.add(site_id);
                }
            }
        } else {
            mSiteStudy.put(study_id, new IDList(site_id_list));
        }
    }

    /**
     * Returns true only when both priority slots are null and the site, subject-list, get-tag and
     * send-tag queues are all empty. Unlike run(), this check is not synchronized.
     */
    public boolean isNotRunning() {
        return (mPrioritySendTagData == null) && (mPriorityGetTagData == null) && mSendTags.isEmpty() && mSubjectToGetTags.isEmpty() && mStudyToSubjectList.isEmpty() && mSiteStudy.isEmpty();
    }

    // Starting point it will fill up more stuff to go
    public synchronized void run() {
        Log.i(LOGTAG, "------------------------- SyncCloudData run");
        // The branches below run in priority order: sites, then subject lists, tags to fetch, tags
        // to send, regimens, and finally package configs. Exactly one item is handled per call,
        // and the next call comes from a completion callback.
        if (!mSiteStudy.isEmpty()) {
            Log.i(LOGTAG, "------------------------- SyncCloudData mSiteStudy");
            // Takes the first key in HashMap iteration order. That order is arbitrary, not
            // insertion order. The study is removed before the request so that a later run() does
            // not ask for it again.
            String study_id = (String) mSiteStudy.keySet().toArray()[0];
            IDList site_id_list = mSiteStudy.remove(study_id);
            getSubjectIdList(study_id, site_id_list);
        } else if (!mStudyToSubjectList.isEmpty()) {
            Log.i(LOGTAG, "------------------------- SyncCloudData mStudyToSubjectList");
            String study_id = mStudyToSubjectList.getValue(0);
            IDList subject_id_list = mStudyToSubjectList.removeIdList(study_id);
            getSubjectDataManifest(study_id, subject_id_list);
        } else if (!mSubjectToGetTags.isEmpty()) {
            Log.i(LOGTAG, "------------------------- SyncCloudData mSubjectToGetTags");
            StudySubject study_subject = mSubjectToGetTags.getFirstSubject();
            IDList tag_list = mSubjectToGetTags.removeSubjectTagList(study_subject.getStudy(), study_subject.getSubject());
            getECMData(study_subject.getStudy(), study_subject.getSubject(), tag_list);
        } else if (!mSendTags.isEmpty()) {
            Log.i(LOGTAG, "------------------------- SyncCloudData mSendTags");
            // Removes from the tail, so send items are processed last-in first-out.
            SendTagData send_data = mSendTags.remove(mSendTags.size() - 1);
            sendECMRecord(send_data.getSubjectId(), send_data.getTagInfoRecord());
        }else if (!mGetTreatmentRegimen.isEmpty()) {
            Log.i(LOGTAG, "------------------------- SyncCloudData getCloudSubjectTreatmentRegimen");
            RegimenSubjectPair regimen_subject = mGetTreatmentRegimen.remove(mGetTreatmentRegimen.size() - 1);
            getCloudSubjectTreatmentRegimen(regimen_subject.getStudyID(), regimen_subject.getSubjectID(), regimen_subject.getRegimenID());
        } else if (!mStudyToTreatmentLoaderMap.isEmpty()) {
            Log.i(LOGTAG, "------------------------- SyncCloudData getCloudPackageConfig");
            // getNext may save and drop finished regimens on its own. It returns null when nothing
            // with a package id is left.
            StudyPackageConfig study_package = mStudyToTreatmentLoaderMap.getNext();
            if (study_package != null) {
                getCloudPackageConfig(study_package.mStudyID, study_package.mPackageType);
            } else {
                // The loader map was fully drained inside getNext, so recursing lets run() reach
                // the next branch or finishedSync without waiting for a callback.
                run();
            }
        } else {
            Log.i(LOGTAG, "------------------------- SyncCloudData finishedSync");
            finishedSync();
        }
    }

    @Override
    public void getSubjectDataManifestSuccess(String study_id, IDList site_id_list, TagManifest cloud_subject_tag_manifest, TreatmentRegimenManifest cloud_regimen_manifest, SubjectsTreatmentRegimenManifest cloud_subject_regimen_manifest) {
        // The manifest comparison happens off the callback thread in SubjectDataGetter, which
        // calls run() itself when it is done.
        new SubjectDataGetter().execute(new SubjectDataManifestMetadataData(study_id,
                cloud_subject_tag_manifest,
                cloud_regimen_manifest,
                site_id_list));

    }

    /**
     * Grab the Study-site relations as a dictionary and sync all the subject/studies.
     *     then go on to the next step run()
     *
     * @param study_id Study id
     * @param site_id_list List of sites for this study
     * @param subject_site_map Mapping of subject to site
     */
    @Override
    public void getSubjectSiteMapSuccess(String study_id, IDList site_id_list, SubjectSiteMap subject_site_map) {
        Log.i(LOGTAG, "---------------- getSubjectSiteMapSuccess study_id[" + study_id + "], subject count(" + subject_site_map.size() + "), site_id_list: " + site_id_list.toStringArray() + ", subject_site_map KeySet: " + subject_site_map.getKeySet());
        // SubjectGetter compares the cloud map against local subjects in the background and then
        // continues the queue with run().
        SubjectGetter subject_getter = new SubjectGetter(study_id, site_id_list);
        subject_getter.execute(subject_site_map);
    }

    // Abstracts

    abstract protected void getSubjectIdList(String study_id, IDList site_id_list);

    /**
     * run() calls this with a study and the id list drained from mStudyToSubjectList. The response
     * is expected through getSubjectDataManifestSuccess.
     */
    abstract protected void getSubjectDataManifest(String study_id, IDList siteIDList);

    /**
     * Called by run() with one subject's full set of tag ids taken from mSubjectToGetTags.
     */
    abstract protected void getECMData(String studyID, String subjectID, IDList tag_id_list);

    /**
     * Called by run() with the most recently queued entry from mSendTags.
     */
    abstract protected void sendECMRecord(String subject_id, TagInfoRecord tag_info_record);

    /**
     * Called by run() with a study and the next package id that StudyToTreatmentLoaderMap hands
     * out.
     */
    abstract protected void getCloudPackageConfig(String study_id, String package_id);

    abstract protected void getCloudSubjectTreatmentRegimen(String study_id, String subject_id, String regimen_id);

    abstract protected TreatmentRegimenManifest getTreatmentRegimenManifest(String study_id, ArrayList<String> subject_ids);

    /**
     * Called by run() once every queue it inspects is empty.
     */
    abstract protected void finishedSync();

    abstract protected void deleteSubject(String study_id, String subject_id);

    abstract protected void saveSubject(String study_id, String site_id, String subject_id);

    abstract protected ArrayList<StudySiteSubject> getLocalSubjectManifest(String study_id, IDList site_id);

    abstract protected TagManifest getLocalTagManifest(String study_id, IDList subject_id_list);

    /**
     * A null result makes SubjectDataGetter skip that tag id.
     */
    abstract protected TagInfoRecord getECMRecord(String tag_id);

    abstract protected void deleteECMRecord(TagInfoRecord tag_info_record);

    abstract protected void sendPrioretyECMRecord(String subjectID, TagInfoRecord tag_info_record, IMCCloudAPIV2.SendTagDataCallback call_back);

    abstract protected void saveTreatmentRegimen(TreatmentRegimenRecord treatment_regimen_record);

    abstract protected void deleteTreatmentRegimen(String study_id, String regimen_id);

    abstract protected void deletePackageConfig(String study_id, String package_id);

    abstract protected void updateSubjectRegimen(String study_id, String subject_id, String regimen_id);

    abstract protected TreatmentRegimenRecord getTreatmentRegimen(String studyID, String regimen_id);

    private synchronized void addSubjectIfNotPriorety(String study_id, String site_id, String subject_id) {
        // Queue the subject unless it is the priorety subject of the same study.
        if (mPriorityGetTagData != null) {
            // The subject is skipped only when both the priority study and the priority subject
            // are non-null and equal the given ids. Any null, or any mismatch, queues it. For
            // example, with priority (S1, P7): (S1, P7) is skipped, while (S1, P8) and (S2, P7)
            // are queued.
            if ((mPriorityGetTagData.mStudyId == null) || !mPriorityGetTagData.mStudyId.contentEquals(study_id) ||
                    (mPriorityGetTagData.mSubject == null) || (subject_id == null) || !mPriorityGetTagData.mSubject.contentEquals(subject_id)) {
                mStudyToSubjectList.add(study_id, subject_id);
            }
        } else {
            mStudyToSubjectList.add(study_id, subject_id);
        }
    }

    /**
     * Study and subject pair used by addSubjectIfNotPriorety to keep one subject out of the normal
     * subject queue.
     */
    private class PriorityGetSubjectTagData {
        private String mSubject;
        private String mStudyId;

        private PriorityGetSubjectTagData(String subject_id, String study_id) {
            mSubject = subject_id;
            mStudyId = study_id;
        }
    }

    /**
     * A send item that also carries a callback. deprioretize drops the callback but keeps the
     * subject and record.
     */
    private class PrioritySendSubjectTagData extends SendTagData {
        private IMCCloudAPIV2.SendTagDataCallback mTagDataCallback = null;
        public PrioritySendSubjectTagData(SendTagData send_tag_data, IMCCloudAPIV2.SendTagDataCallback call_back) {
            super(send_tag_data.getSubjectId(), send_tag_data.getTagInfoRecord());
            mTagDataCallback = call_back;
        }
        public PrioritySendSubjectTagData(String subject_id, TagInfoRecord tag_info_record, IMCCloudAPIV2.SendTagDataCallback call_back) {
            super(subject_id, tag_info_record);
            mTagDataCallback = call_back;
        }
        public void deprioretize() {
            mTagDataCallback = null;
        }
    }

    /**
     * Two-level map from study to subject to the tag ids to fetch, plus a single priority entry.
     * Both add overloads set the priority to the subject just added, so getFirstSubject returns
     * the most recently added subject first.
     */
    class SubjectToTagList {
        class SubjectToTagListEntry {
            private String mStudyID;
            private String mSubjectID;

            SubjectToTagListEntry(String study_id, String subject_id) {
                mStudyID = study_id;
                mSubjectID = subject_id;
            }
        }
        private SubjectToTagListEntry mPriorety = null;
        private HashMap<String, ValueToIdListMapping> mSubjectToTagList = new HashMap<String, ValueToIdListMapping>();

        public synchronized void add(String study_id, String subject_id, String tag_id) {
            mPriorety = new SubjectToTagListEntry(study_id, subject_id);
            if (!mSubjectToTagList.containsKey(study_id)) {
                mSubjectToTagList.put(study_id, new ValueToIdListMapping());
            }
            mSubjectToTagList.get(study_id).add(subject_id, tag_id);
        }

        public synchronized void add(String study_id, String subject_id, IDList tag_id_list) {
            mPriorety = new SubjectToTagListEntry(study_id, subject_id);
            if (!mSubjectToTagList.containsKey(study_id)) {
                mSubjectToTagList.put(study_id, new ValueToIdListMapping());
            }
            mSubjectToTagList.get(study_id).add(subject_id, tag_id_list);
        }

        /**
         * Moves the priority only if the subject is already queued under that study. It returns
         * true in every case, so the result carries no information.
         */
        public synchronized boolean prioretize(String study_id, String subject_id) {
            if (mSubjectToTagList.containsKey(study_id) && mSubjectToTagList.get(study_id).containsValue(subject_id)) {
                mPriorety = new SubjectToTagListEntry(study_id, subject_id);
            }
            return true;
        }

        /**
         * The study must be present, because the map lookup result is used without a null check.
         * When a study's last subject is removed, the study key is dropped too, so isEmpty stays
         * accurate.
         */
        public synchronized IDList removeSubjectTagList(String study_id, String subject_id) {
            if ((mPriorety != null) && mPriorety.mStudyID.contentEquals(study_id) && mPriorety.mSubjectID.contentEquals(subject_id)) {
                mPriorety = null;
            }
            ValueToIdListMapping subject_tag_list = mSubjectToTagList.get(study_id);
            IDList tag_list = subject_tag_list.removeIdList(subject_id);
            if (subject_tag_list.isEmpty()) {
                mSubjectToTagList.remove(study_id);
            }
            return tag_list;
        }

        public synchronized StudySubject getFirstSubject() {
            // The priority entry is handed out once and then cleared. Later calls fall back to the
            // map.
            if (mPriorety != null) {
                String study = mPriorety.mStudyID;
                String subject = mPriorety.mSubjectID;
                mPriorety = null;
                return new StudySubject(study, subject);
            } else {
                // Studies with no subjects left are removed while searching. The first study key
                // comes from arbitrary HashMap order.
                while (!mSubjectToTagList.isEmpty()) {
                    String study_id = (String) mSubjectToTagList.keySet().toArray()[0];
                    ValueToIdListMapping subject_tag_list = mSubjectToTagList.get(study_id);
                    if (subject_tag_list.isEmpty()) {
                        mSubjectToTagList.remove(study_id);
                    } else {
                        String subject_id = subject_tag_list.getValue(0);
                        return new StudySubject(study_id, subject_id);
                    }
                }
            }
            // Reached only when both the priority entry and the map are empty.
            return null;
        }

        public boolean containsValue(String study_id, String subject_id) {
            if (mSubjectToTagList.containsKey(study_id)) {
                return mSubjectToTagList.get(study_id).containsValue(subject_id);
            }
            return false;
        }

        public boolean isEmpty() {
            // A remaining priority entry counts as pending work even after the map has been
            // emptied.
            return mSubjectToTagList.isEmpty() && (mPriorety == null);
        }
    }

    /**
     * A regimen record together with the package ids still to be handed out for it. A null package
     * list becomes an empty one, so isEmpty and usePackageID never see null.
     */
    class TreatmentLoader {
        private TreatmentRegimenRecord mTreatmentRegimenRecord;
        private ArrayList<String> mPackageList;
        public TreatmentLoader(TreatmentRegimenRecord treatment_regimen_record, ArrayList<String> package_list) {
            mTreatmentRegimenRecord = treatment_regimen_record;
            if (package_list != null) {
                mPackageList = package_list;
            } else {
                mPackageList = new ArrayList<String>();
            }
        }
        public boolean isEmpty() {
            return mPackageList.isEmpty();
        }
        public TreatmentRegimenRecord getTreatmentRegimenRecord() {
            return mTreatmentRegimenRecord;
        }
        /**
         * Hands out package ids from the front of the list, in order, and returns null once none
         * remain.
         */
        public String usePackageID() {
            if (!mPackageList.isEmpty())
                return mPackageList.remove(0);
            return null;
        }
    }

    /**
     * Groups TreatmentLoaders by the study id read from their regimen record.
     */
    class StudyToTreatmentLoaderMap {
        private HashMap<String, ArrayList<TreatmentLoader>> mStudyToTreatmentsLoader = new HashMap<String, ArrayList<TreatmentLoader>>();
        public void add(TreatmentRegimenRecord treatment_regimen_record, ArrayList<String> package_list) {
            String study_id = treatment_regimen_record.getStudy();
            if (!mStudyToTreatmentsLoader.containsKey(study_id)) {
                mStudyToTreatmentsLoader.put(study_id, new ArrayList<TreatmentLoader>());
            }
            mStudyToTreatmentsLoader.get(study_id).add(new TreatmentLoader(treatment_regimen_record, package_list));
        }
        public boolean isEmpty() {
            return mStudyToTreatmentsLoader.isEmpty();
        }
        /**
         * Returns the next package id of the first loader that still has one. Loaders with no ids
         * left have their regimen saved and are removed, and studies with no loaders left are
         * removed too. For example, study S with L1 [P1] and L2 []: the first call returns (S,
         * P1). The second call saves L1's record, then L2's, removes S and returns null.
         */
        public StudyPackageConfig getNext() {
            while (!mStudyToTreatmentsLoader.isEmpty()) {
                String study_id = (String) mStudyToTreatmentsLoader.keySet().toArray()[0];
                ArrayList<TreatmentLoader> treatment_loader_list = mStudyToTreatmentsLoader.get(study_id);
                while (!treatment_loader_list.isEmpty()) {
                    TreatmentLoader treatment_loader = treatment_loader_list.get(0);
                    if (!treatment_loader.isEmpty()) {
                        return new StudyPackageConfig(study_id, treatment_loader.usePackageID());
                    } else {
                        saveTreatmentRegimen(treatment_loader.getTreatmentRegimenRecord());
                        treatment_loader_list.remove(0);
                    }
                }
                mStudyToTreatmentsLoader.remove(study_id);
            }
            return null;
        }
    }

    /**
     * A regimen request for one subject. run() takes these from mGetTreatmentRegimen and passes
     * all three ids to getCloudSubjectTreatmentRegimen.
     */
    class RegimenSubjectPair extends StudyRegimen {
        private String mSubjectID;
        private RegimenSubjectPair(String study_id, String regimen_id, String subject_id) {
            super(study_id, regimen_id);
            mSubjectID = subject_id;
        }
        public String getSubjectID() { return mSubjectID; }
    }

    class StudyRegimen {
        private String mStudyID;
        private String mRegimenID;
        private StudyRegimen(String study_id, String regimen_id) {
            mStudyID = study_id;
            mRegimenID = regimen_id;
        }
        public String getRegimenID() { return mRegimenID; }
        public String getStudyID() { return mStudyID; }
        /**
         * Equal only when all four ids are non-null and non-empty and both pairs match. An object
         * with a null or empty id is never equal to anything, not even itself.
         */
        @Override
        public boolean equals(Object obj) {
            if (obj instanceof StudyRegimen) {
                StudyRegimen compare = (StudyRegimen) obj;
                if ((mStudyID != null) && !mStudyID.isEmpty() &&
                        (compare.mStudyID != null) && !compare.mStudyID.isEmpty() &&
                        (mRegimenID != null) && !mRegimenID.isEmpty() &&
                        (compare.mRegimenID != null) && !compare.mRegimenID.isEmpty()) {
                    return mStudyID.equals(compare.mStudyID) && mRegimenID.equals(compare.mRegimenID);
                }
            }
            return false;
        }
    }

    /**
     * The study and package id pair that getNext returns and run() reads directly.
     */
    class StudyPackageConfig {
        private String mStudyID;
        private String mPackageType;
        private StudyPackageConfig(String study_id, String package_type) {
            mStudyID = study_id;
            mPackageType = package_type;
        }
    }

    /**
     * This compairs the Local SSS Database to the cloud,
     *     Calls addSubjectIfNotPriorety Study, Site, Subject to be downLoaded later this is not a priorety.
     *     saveSubject(study_id, site_id, cloud_subject)
     *     deleteSubject(study_id, subject_id) for local subjects missing in the cloud that are not marked override delete.
     */
    private class SubjectGetter extends AsyncTask<SubjectSiteMap, Void, Void> {
        private String mStudyID = null;
        private IDList mSiteIdList = null;
        public SubjectGetter(String study_id, IDList site_id_list) {
            mStudyID = study_id;
            mSiteIdList = site_id_list;
        }

        @Override
        protected Void doInBackground(SubjectSiteMap... params) {
            // Only the first map passed to execute is used.
            SubjectSiteMap subect_site_map = params[0];

            ArrayList<StudySiteSubject> local_subject_manifest_list = getLocalSubjectManifest(mStudyID, mSiteIdList);
            for (StudySiteSubject local_subject : local_subject_manifest_list) {
                if (subect_site_map.containsSubject(local_subject.getSubject())) {
                    String cloud_site = subect_site_map.getSite(local_subject.getSubject());
                    // A subject in both places gets the cloud site saved when the sites differ or
                    // either one is null. A null cloud site is saved as-is.
                    if ((local_subject.getSite() == null) || (cloud_site == null) || !local_subject.getSite().contentEquals(cloud_site)) {
                        saveSubject(mStudyID, cloud_site, local_subject.getSubject());
                    }
                    addSubjectIfNotPriorety(mStudyID, local_subject.getSite(), local_subject.getSubject());
                } else { // !containsSubject
                    // A subject found only locally is kept and queued when marked override delete.
                    // Otherwise it is deleted locally.
                    if (local_subject.isOverideDelete()) {
                        addSubjectIfNotPriorety(mStudyID, local_subject.getSite(), local_subject.getSubject());
                    } else {
                        deleteSubject(mStudyID, local_subject.getSubject());
                    }
                }
            }

            for (String cloud_subject : subect_site_map.getKeySet()) {
                // containsLocalSubject scans the local list linearly for each cloud subject.
                // Cloud-only subjects are saved with their cloud site and then queued.
                if (!containsLocalSubject(local_subject_manifest_list, cloud_subject)) {
                    Log.i(LOGTAG, "------------------------- SyncCloudData mSiteStudy");
                    String site_id = subect_site_map.getSite(cloud_subject);
                    saveSubject(mStudyID, site_id, cloud_subject);
                    addSubjectIfNotPriorety(mStudyID, site_id, cloud_subject);
                }
            }
            // Continues the queue from the background thread. run() is synchronized, so this waits
            // for any run() already in progress.
            run();
            return null;
        }

        private boolean containsLocalSubject(ArrayList<StudySiteSubject> local_subject_list, String subject_id) {
            for (StudySiteSubject local_subject : local_subject_list) {
                if ((local_subject.getSubject() != null) && local_subject.getSubject().equals(subject_id)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * This compairs the Local ECM Tag Database to the cloud manifest,
     *     tags the cloud needs are added to mSendTags if the local record is marked override delete, otherwise deleted with deleteECMRecord(tag_info_record).
     *     tags the local side needs are added to mSubjectToGetTags, the list of subjects to get tag IDs for.
     *     Then compairs the treatment regimens and deletes local regimens the cloud no longer has unless marked override delete.
     */
    private class SubjectDataGetter extends AsyncTask<SubjectDataManifestMetadataData, Void, Void> {
        @Override
        protected Void doInBackground(SubjectDataManifestMetadataData... params) {
            //Info for this station.
            SubjectDataManifestMetadataData callback_data = params[0];
            IDList subject_id_list = callback_data.getmSubjectIDs();
            // The local manifest is built for the same study and the id list carried with the
            // callback data.
            TagManifest local_tag_manifest = getLocalTagManifest(callback_data.getStudyId(), subject_id_list);

            TagManifest cloud_subject_tag_manifest = callback_data.getmCloudSubjectTagManifest();
            // The two lists are computed in opposite directions. The loops below treat
            // cloud_update_list as tags held locally that the cloud needs, and local_update_list
            // as tags to fetch.
            TagManifest.SubjectTagIdsNeededList cloud_update_list = cloud_subject_tag_manifest.getSubjectTagIDsNeedingUpdate(local_tag_manifest, true);
            TagManifest.SubjectTagIdsNeededList local_update_list = local_tag_manifest.getSubjectTagIDsNeedingUpdate(cloud_subject_tag_manifest, true);

            // clould manifest needs update: send records marked override delete, delete the others locally.
            for (String subject_id : cloud_update_list.getSubjects()) {
                for (String tag_id : cloud_update_list.getTagIDListOfSubject(subject_id).getList()) {
                    TagInfoRecord tag_info_record = getECMRecord(tag_id);
                    // Tag ids with no local record are skipped without queuing or deleting
                    // anything.
                    if (tag_info_record != null) {
                        if (tag_info_record.getOverrideDelete()) {
                            mSendTags.add(new SendTagData(subject_id, tag_info_record));
                        } else {
                            deleteECMRecord(tag_info_record);
                        }
                    }
                }
            }

            // local needs update. This is the expected normal bahavor.
            // mSubjectToGetTags list of subject to get ref/tag IDs.
            for (String subject_id : local_update_list.getSubjects()) {
                // Each add also becomes the priority entry in mSubjectToGetTags, so the last
                // subject added here is fetched first.
                mSubjectToGetTags.add(callback_data.getStudyId(), subject_id, local_update_list.getTagIDListOfSubject(subject_id));
            }

            //Get Regimen data for remote objects
            Log.i("medic_debug_regimenlist", "===========================================================================");
            TreatmentRegimenManifest local_manifest = getTreatmentRegimenManifest(callback_data.getStudyId(), callback_data.getmSubjectIDs().getList());
            TreatmentRegimenManifest other_manifest = callback_data.getRegimenManifest();
            // If the cloud sent no regimen manifest, an empty manifest for the study is used so
            // the comparison can still run.
            if (other_manifest == null) {
                other_manifest = new TreatmentRegimenManifest(callback_data.getStudyId());
            }
            ArrayList<String> regimen_get_list = other_manifest.getRegimenIDsNeedingUpdate(local_manifest.getRegimenList());
            local_manifest.getRegimenIDsNeedingUpdate(other_manifest.getRegimenList());
            for (String sending_regimen_id : regimen_get_list) {
                TreatmentRegimenRecord treatment_regimen_record = getTreatmentRegimen(callback_data.getStudyId(), sending_regimen_id);
                if (treatment_regimen_record != null) {
                    // Regimens marked override delete are kept locally and only logged. The others
                    // are deleted locally.
                    if (treatment_regimen_record.getOverideDelete()) {
                        Log.i("medic_debug_regimenlist", "------- SEND REGIMEN: " + sending_regimen_id);
                    } else {
                        deleteTreatmentRegimen(callback_data.getStudyId(), sending_regimen_id);
                        Log.i("medic_debug_regimenlist", "------- DELETE REGIMEN: " + sending_regimen_id);
                    }
                }
            }
            Log.i("medic_debug_regimenlist", "===========================================================================");
            //move onto next step
            run();
            return null;
        }
    }
}
