/*
 * Runs an Android bound service that imitates a logged-in, registered cloud client using data
 * generated or stored on the device. DemoTagDBDBInterface is the in-memory data source: it holds
 * one study, site, subject and treatment regimen, builds two generated tag messages, and keeps
 * tags received over NFC in SharedPreferences so they survive restarts. The service fills its
 * shared DisplayData and compliance windows from that source on a background AsyncTask. It then
 * tells listeners through LocalBroadcastManager intents. Static login and logout helpers keep the
 * demo username in the same preferences file and register the regimen's alarms.
 */
package imc.certiscan.demo;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import imc.cloud.api.CommandCode;
import imc.cloud.api.IMCCloudAPIV2;
import imc.cloud.api.MemberType;
import imc.cloud.api.RegistrationData;
import imc.cloud.api.StudyOptions;
import imc.cloud.api.SubjectRegistrationData;
import imc.cloud.api.TagManifest;
import imc.cloud.api.TreatmentRegimenRecord;
import imc.cloud.util.IDList;
import imc.compliance.treatment_regimen.ComplianceWindow;
import imc.compliance.treatment_regimen.PackageConfig;
import imc.data_store.DisplayData;
import imc.database.StudySiteSubject;
import imc.database.StudySubject;
import imc.database.TagInfoRecord;
import imc.exception.FatalParsingException;
import imc.notification.IMCNotificationManagerDB;
import imc.tag.ECMMessage;
import imc.tag.ECMMessageFactory;
import imc.tag.MedicTagType;
import imc.tag.utils.AppUtils;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Clients get this instance through IMCCloudServiceBinder. Status methods return fixed values, and
 * network calls are stubs or are cancelled.
 */
public class IMCDemoService extends Service {

    // Interface for activity notifications
    private IBinder mBinder = new IMCCloudServiceBinder();


    /**
     * Name of the SharedPreferences file. It holds both the saved username and the saved tag set,
     * so the static loggout clears both together.
     */
    private static final String SAVED_DEMO_MODE_DATA_KEY = "imc_demo_mode_data_metadata";
    private static final String STORED_DEMO_USERNAME_KEY = "demo_username";
    private static final String STORED_DEMOTAG_DATA_KEY = "demo_tag_data";




    /**
     * Action strings for local broadcasts. Receivers must register for them with
     * LocalBroadcastManager, because nothing here sends global broadcasts.
     */
    public static final String IMC_DEMO_TREATMENT_REGIMEN_LOADED = "imc_demo_treatment_regimen_loaded";
    public static final String IMC_DEMO_NEW_ECM_DATA_LOADED = "imc_new_ecm_data";
    public static final String IMC_DEMO_NEW_COMPLIANCE_CALCULATED = "imc_demo_new_compliance_calculated";

    private static final String only_user_name = "tradeshow";
    private static final String DEMO_MODE_PASSWORD = "password";

    /**
     * Written on the AsyncTask thread and read by callers of getNotifications.
     * loadTreatmentRegimens swaps in a whole new list rather than changing the old one, so a
     * reader sees either the old list or the new one.
     */
    private volatile ArrayList<ComplianceWindow> mNotifications = new ArrayList<>();
    /**
     * Shared display state. Both background tasks and recievedTagFromNFC change it, and
     * getDisplayData hands out this same object.
     */
    private DisplayData mDisplayData = new DisplayData();
    private DemoTagDBDBInterface mTagDBDBInterface;

    /**
     * The data source must exist before the simulation starts, because the background task reads
     * mTagDBDBInterface right away.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        mTagDBDBInterface = new DemoTagDBDBInterface(getBaseContext());

        demoModeConnectLoginAndDataDownloadSimulation();

    }

    /**
     * Runs because onUnbind returns true. If the calendar day has changed since the data source
     * was built, it is rebuilt: fake data is generated again, saved tags are reloaded, and the
     * display is refreshed.
     */
    @Override
    public void onRebind(Intent intent) {
        if(! mTagDBDBInterface.isSameDay()) {
            mTagDBDBInterface = new DemoTagDBDBInterface(getBaseContext());
            demoModeConnectLoginAndDataDownloadSimulation();
        }
        super.onRebind(intent);
    }

    /**
     * Same day check as onRebind. On the same day the existing data and display state are reused
     * and only the binder is returned.
     */
    @Override
    public IBinder onBind(Intent intent) {
        if(! mTagDBDBInterface.isSameDay()) {
            mTagDBDBInterface = new DemoTagDBDBInterface(getBaseContext());
            demoModeConnectLoginAndDataDownloadSimulation();
        }
        return mBinder;
    }

    /**
     * Returning true asks Android to call onRebind, not onBind, when a client binds again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }


    public DemoTagDBDBInterface getDBInterface() {
        return mTagDBDBInterface;
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Fixed values so that callers treat the demo as already registered and never start a real
     * login.
     */
    public IMCCloudAPIV2.APIState getStateTest() {
        return IMCCloudAPIV2.APIState.REGISTERED;
    }

    public boolean isAutoLoginEnabled() {
        return true;
    }

    public boolean isDisconnected() {
        return false;
    }

    public boolean isConnected() {
        return false;
    }

    public boolean isRegistering() {
        return false;
    }

    public boolean isRegistered() {
        return true;
    }

    public boolean isRegisteredRegistering() {
        return true;
    }

    /**
     * Returns the live list reference. After the next regimen load it may be replaced by a new
     * list.
     */
    public ArrayList<ComplianceWindow> getNotifications() {
        return mNotifications;
    }

    public DisplayData getDisplayData() {
        return mDisplayData;
    }

    public String getCurrentCredentialsPassword() {
        return DEMO_MODE_PASSWORD;
    }

    /**
     * Returns the hard-coded subject registration built inside the data source, or null before
     * onCreate has set it up.
     */
    public RegistrationData getRegistrationData() {
        if(mTagDBDBInterface != null) {
            return mTagDBDBInterface.mSubjectRegistrationData;
        }
        return null;
    }

    /**
     * Empty stub, so the receiver callback is never called.
     */
    public void syncSubjectData(String studyID, String subjectID, TagDataReciever reciever) {

    }


    public void sendTagData(TagInfoRecord tagInfo, String mCloudRequestID, IMCCloudAPIV2.SendTagDataCallback callback) {
        // demo mode is never connected, so sending is always cancelled
        callback.cancel(CommandCode.V2_SEND_TAG_DATA);
    }

    /**
     * Tags read over NFC are always given the single demo study and subject ID. The result of
     * setTagData is not checked, so the record is added to the display data even when the store
     * keeps an entry with a higher age count. Selection and the broadcast then run on a background
     * task.
     */
    public void recievedTagFromNFC(ECMMessage ecmMessage) {
        TagInfoRecord tagInfo = new TagInfoRecord("7357", "7357", ecmMessage,  true);
        getDBInterface().setTagData(tagInfo);
        setTagInfoRecordToDisplayData(tagInfo);
        new BackgroundRecievedTagFromNFC(getBaseContext()).execute(mDisplayData);
    }


    public synchronized void startDataSynchronizerHeartbeat() {
    }

    public void stopDataSynchronizerHeartbeat() {
    }


    /**
     * Looks up an alarm with the same key fields that were used when the alarms were added.
     * Patient-specific regimens use their database ID, and others use the treatment regimen ID.
     * Returns true only if a stored notification row matches.
     */
    public boolean hasAlarmSet(String subjectID, ComplianceWindow complianceWindow) {
        int dose_count = complianceWindow.getDoseCount();
        String medType = complianceWindow.getMedicationTypeIndicator();
        int winIndex = complianceWindow.getWindowIndex();

        String regimen_id;
        if(complianceWindow.isPatientRegimen()) {
            regimen_id = complianceWindow.getPatientRegimenDBID();
        } else {
            regimen_id = complianceWindow.getTreatmentRegimenID();
        }
        String study_id = complianceWindow.getStudyID();

        IMCNotificationManagerDB notificationManagerDB = new IMCNotificationManagerDB(getBaseContext());

        return notificationManagerDB.getNotification(study_id, subjectID, regimen_id, winIndex, medType, dose_count) != null;

    }

    /**
     * Starts the asynchronous load of the regimen and tag data. It returns at once, and listeners
     * learn that the data is ready from the broadcasts.
     */
    public void demoModeConnectLoginAndDataDownloadSimulation() {
        new BackgroundTask().execute(this);

    }


    /**
     * Runs on the AsyncTask thread. It must run before setTagData, because it stores the study and
     * subject IDs in mDisplayData, and setTagData reads them back.
     */
    private void loadTreatmentRegimens() {

        SubjectRegistrationData mSubjectRegistrationData = mTagDBDBInterface.mSubjectRegistrationData;


        String imc_subject_id = mSubjectRegistrationData.getSubjectID();
        // The study ID comes from the registration data, which needs a Context to produce it.
        String imc_study_id = mSubjectRegistrationData.getStudyID(getBaseContext());
        mDisplayData.setSubject(imc_study_id, imc_subject_id);

        TreatmentRegimenRecord treatmentRegimenRecord = getDBInterface().getSubjectsTreatmentRegimen(imc_study_id, imc_subject_id);

        if(treatmentRegimenRecord != null && treatmentRegimenRecord.getTreatmentRegimen() != null) {
            mDisplayData.addTreatmentRegimen(treatmentRegimenRecord);
            // The old windows are replaced only when a regimen is found; with no regimen the
            // earlier list stays. The broadcast below is sent in both cases.
            ArrayList<ComplianceWindow> notifications = new ArrayList<>();

            notifications.addAll(treatmentRegimenRecord.getTreatmentRegimen().generateComplianceWindows());
            mNotifications = notifications;

        }

        // Sent even when no regimen is found, so listeners always hear that loading finished.
        LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(new Intent(IMC_DEMO_TREATMENT_REGIMEN_LOADED));

    }


    /**
     * Static, so it keeps no hidden reference to the service; the service is passed in as the
     * execute argument. The two calls run in order because setTagData depends on the subject set
     * by loadTreatmentRegimens.
     */
    static private class BackgroundTask extends AsyncTask<IMCDemoService, Void, Void> {
        protected Void doInBackground(IMCDemoService... service_array) {


            IMCDemoService service = service_array[0];
            service.loadTreatmentRegimens();

            service.setTagData();
            return null;
        }

    }

    /**
     * Holds only the Context it needs to send the broadcast. It does the selection and the
     * compliance broadcast for a single newly received tag.
     */
    private static class BackgroundRecievedTagFromNFC extends AsyncTask<DisplayData, Void, Void> {

        private Context mContext;

        public BackgroundRecievedTagFromNFC(Context context) {
            mContext = context;

        }

        protected Void doInBackground(DisplayData... displayDataArray) {

            displayDataArray[0].setSelectedONUIThread();

            LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(IMC_DEMO_NEW_COMPLIANCE_CALCULATED));


            return null;
        }

    }



    /**
     * If either ID is still null, for example because loadTreatmentRegimens has not run, nothing
     * is added and no broadcast is sent. Otherwise every tag in the single subject's manifest is
     * looked up by its ECM ID and added to the display.
     */
    private void setTagData() {

        String imc_subject_id = mDisplayData.getSubjectId();
        String imc_study_id = mDisplayData.getStudyId();


        if( imc_subject_id != null && imc_study_id != null) {
            ArrayList<String> subjectIDs = new ArrayList<>();
            subjectIDs.add(imc_subject_id);
            TagManifest manifest = getDBInterface().getTagManifest(imc_study_id, subjectIDs);
            ArrayList<TagManifest.TagManifestRow> manifestRows = manifest.getTagManifestList();

            for (TagManifest.TagManifestRow mRow : manifestRows) {
                TagInfoRecord tir = getDBInterface().getTagData(mRow.getTagID());
                setTagInfoRecordToDisplayData(tir);
            }
            mDisplayData.setSelectedONUIThread();

            LocalBroadcastManager mLocalBroadcastManager = LocalBroadcastManager.getInstance(getBaseContext());

            mLocalBroadcastManager.sendBroadcast(new Intent(IMC_DEMO_NEW_ECM_DATA_LOADED));
            mLocalBroadcastManager.sendBroadcast(new Intent(IMC_DEMO_NEW_COMPLIANCE_CALCULATED));
        }


    }

    /**
     * Lookups by manifest ID can return null, and null records are skipped here.
     */
    private void setTagInfoRecordToDisplayData(TagInfoRecord tagInfoRecord) {


        if(tagInfoRecord != null) {
            mDisplayData.addPackageToMessage(tagInfoRecord);
        }

    }


    /**
     * Works only for clients in the same process, because it returns the service object itself.
     */
    public class IMCCloudServiceBinder extends Binder {
        public IMCDemoService getService() {
            return IMCDemoService.this;
        }
    }

    /**
     * Callback type taken by syncSubjectData.
     */
    public interface TagDataReciever {

        public void tagDataRecieved(ArrayList<TagInfoRecord> tagInfoRecords);
    }



    public static class DemoTagDBDBInterface {
        private String only_study = "7357";
        private String only_site = "7357";
        private String only_subject = "7357";
        private String only_regimen_id = "Demo_Med-ic+eCap_Regimen";
        private String only_time_zone = "America/New_York";
        /**
         * Package-private so the outer service can read the registration directly.
         */
        SubjectRegistrationData mSubjectRegistrationData = new SubjectRegistrationData(MemberType.Subject, "demo", "demo", "demo", false, only_subject, only_study, only_site, only_time_zone, new StudyOptions(false, false));

        private HashMap<String, TreatmentRegimenRecord> mTreatmentRegimenRecords;
        private HashMap<String, TagInfoRecord> mECMStore;
        private HashMap<String, String> mRawECMData;
        private Context mContext;
        private DateTime mCurentDate;
        /**
         * Separates the raw tag ID, the tag type value and the hex payload in a saved line. None
         * of these three fields contains it, so a split gives exactly three parts.
         */
        private static final String SAVED_DEMO_TAG_DATA_DELIMITER = "@";


        /**
         * Day schedule handed to ECapDemoPayloadParser with the first generated message. Keys run
         * from day1 to day34, and each holds an array of entries with a timestamp and a type.
         */
        private String ECAP_DEMO_DATA = "{\n" +
            "    \"day1\": [ {\"timestamp\": \"11:00:00\", \"type\": \"\"}, {\"timestamp\": \"17:45:00\", \"type\": \"1\"} ],\n" +
            "    \"day2\": [ {\"timestamp\": \"07:03:00\", \"type\": \"\"}, {\"timestamp\": \"17:05:00\", \"type\": \"1\"} ],\n" +
            "    \"day3\": [ {\"timestamp\": \"07:10:00\", \"type\": \"\"}, {\"timestamp\": \"17:30:00\", \"type\": \"1\"}],\n" +
            "    \"day4\": [ {\"timestamp\": \"08:07:00\", \"type\": \"\"}, {\"timestamp\": \"17:08:00\", \"type\": \"1\"}],\n" +
            "    \"day5\": [ {\"timestamp\": \"07:10:00\", \"type\": \"\"}, {\"timestamp\": \"17:30:00\", \"type\": \"1\"}],\n" +
            "    \"day6\": [ {\"timestamp\": \"07:05:00\", \"type\": \"\"}, {\"timestamp\": \"17:59:00\", \"type\": \"1\"}],\n" +
            "    \"day7\": [ {\"timestamp\": \"07:10:00\", \"type\": \"\"}, {\"timestamp\": \"17:45:00\", \"type\": \"1\"}],\n" +
            "    \"day8\": [ {\"timestamp\": \"07:06:00\", \"type\": \"\"}, {\"timestamp\": \"17:45:00\", \"type\": \"1\"}],\n" +
            "    \"day9\": [ {\"timestamp\": \"07:04:00\", \"type\": \"\"}, {\"timestamp\": \"17:17:00\", \"type\": \"1\"}],\n" +
            "    \"day10\": [ {\"timestamp\": \"07:15:00\", \"type\": \"\"}, {\"timestamp\": \"17:11:00\", \"type\": \"1\"}],\n" +
            "    \"day11\": [ {\"timestamp\": \"07:13:00\", \"type\": \"\"}, {\"timestamp\": \"17:07:00\", \"type\": \"1\"}],\n" +
            "    \"day12\": [ {\"timestamp\": \"08:00:00\", \"type\": \"\"}, {\"timestamp\": \"16:04:00\", \"type\": \"1\"}],\n" +
            "    \"day13\": [ {\"timestamp\": \"07:45:00\", \"type\": \"\"}, {\"timestamp\": \"17:22:00\", \"type\": \"1\"}],\n" +
            "    \"day14\": [ {\"timestamp\": \"07:16:00\", \"type\": \"\"}, {\"timestamp\": \"15:14:00\", \"type\": \"1\"}],\n" +
            "    \"day15\": [ {\"timestamp\": \"07:23:00\", \"type\": \"\"}, {\"timestamp\": \"17:21:00\", \"type\": \"1\"}],\n" +
            "    \"day16\": [ {\"timestamp\": \"09:04:00\", \"type\": \"\"}, {\"timestamp\": \"17:10:00\", \"type\": \"1\"}],\n" +
            "    \"day17\": [ {\"timestamp\": \"07:45:00\", \"type\": \"\"}, {\"timestamp\": \"17:10:00\", \"type\": \"1\"}],\n" +
            "    \"day18\": [ {\"timestamp\": \"07:50:00\", \"type\": \"\"}, {\"timestamp\": \"17:02:00\", \"type\": \"1\"}],\n" +
            "    \"day19\": [ {\"timestamp\": \"08:30:00\", \"type\": \"\"}, {\"timestamp\": \"17:05:00\", \"type\": \"1\"}],\n" +
            "    \"day20\": [ {\"timestamp\": \"07:11:00\", \"type\": \"\"}, {\"timestamp\": \"17:03:00\", \"type\": \"1\"}],\n" +
            "    \"day21\": [ {\"timestamp\": \"07:01:00\", \"type\": \"\"}, {\"timestamp\": \"17:59:00\", \"type\": \"1\"}],\n" +
            "    \"day22\": [ {\"timestamp\": \"07:05:00\", \"type\": \"\"}, {\"timestamp\": \"17:12:00\", \"type\": \"1\"}],\n" +
            "    \"day23\": [ {\"timestamp\": \"07:11:00\", \"type\": \"\"}, {\"timestamp\": \"16:45:00\", \"type\": \"1\"}],\n" +
            "    \"day24\": [ {\"timestamp\": \"07:08:00\", \"type\": \"\"}, {\"timestamp\": \"17:45:00\", \"type\": \"1\"}],\n" +
            "    \"day25\": [ {\"timestamp\": \"07:11:00\", \"type\": \"\"}, {\"timestamp\": \"17:06:00\", \"type\": \"1\"}],\n" +
            "    \"day26\": [ {\"timestamp\": \"07:09:00\", \"type\": \"\"}, {\"timestamp\": \"17:04:00\", \"type\": \"1\"}],\n" +
            "    \"day27\": [ {\"timestamp\": \"07:03:00\", \"type\": \"\"}, {\"timestamp\": \"17:02:00\", \"type\": \"1\"}],\n" +
            "    \"day28\": [ {\"timestamp\": \"09:15:00\", \"type\": \"\"}, {\"timestamp\": \"17:11:00\", \"type\": \"1\"}],\n" +
            "    \"day29\": [ {\"timestamp\": \"07:02:00\", \"type\": \"\"}, {\"timestamp\": \"17:05:00\", \"type\": \"1\"}],\n" +
            "    \"day30\": [ {\"timestamp\": \"07:05:00\", \"type\": \"\"}, {\"timestamp\": \"17:59:00\", \"type\": \"1\"}],\n" +
            "    \"day31\": [ {\"timestamp\": \"08:50:00\", \"type\": \"\"}, {\"timestamp\": \"17:45:00\", \"type\": \"1\"}],\n" +
            "    \"day32\": [ {\"timestamp\": \"07:12:00\", \"type\": \"\"}, {\"timestamp\": \"16:30:00\", \"type\": \"1\"}],\n" +
            "    \"day33\": [ {\"timestamp\": \"07:06:00\", \"type\": \"\"}, {\"timestamp\": \"17:01:00\", \"type\": \"1\"}],\n" +
            "    \"day34\": [ {\"timestamp\": \"07:17:00\", \"type\": \"\"}, {\"timestamp\": \"17:13:00\", \"type\": \"1\"}]\n" +
            "}";


        /**
         * Day schedule for MedicDemoPayloadParser, with the same day1 to day34 key layout. Some
         * days have empty arrays.
         */
        private String MEDIC_DEMO_DATA = "{\n" +
            "    \"day1\": [   {\"timestamp\": \"23:00:00\", \"type\": \"22\"}, {\"timestamp\": \"23:05:00\", \"type\": \"23\"}, \n" +
            "                {\"timestamp\": \"23:08:00\", \"type\": \"20\"}, {\"timestamp\": \"23:12:00\", \"type\": \"21\"},\n" +
            "                {\"timestamp\": \"23:15:00\", \"type\": \"18\"}, {\"timestamp\": \"23:18:00\", \"type\": \"19\"},\n" +
            "                {\"timestamp\": \"23:21:00\", \"type\": \"14\"} ],\n" +
            "    \"day2\": [ ],\n" +
            "    \"day3\": [ ],\n" +
            "    \"day4\": [ ],\n" +
            "    \"day5\": [ ],\n" +
            "    \"day6\": [ ],\n" +
            "    \"day7\": [ ],\n" +
            "    \"day8\": [ {\"timestamp\": \"09:09:00\", \"type\": \"16\"}, {\"timestamp\": \"14:03:00\", \"type\": \"9\"}],\n" +
            "    \"day9\": [ {\"timestamp\": \"09:16:00\", \"type\": \"7\"}, {\"timestamp\": \"13:45:00\", \"type\": \"5\"}],\n" +
            "    \"day10\": [ {\"timestamp\": \"11:18:00\", \"type\": \"3\"}, {\"timestamp\": \"17:15:00\", \"type\": \"2\"}],\n" +
            "    \"day11\": [ {\"timestamp\": \"09:30:00\", \"type\": \"1\"}, {\"timestamp\": \"15:11:00\", \"type\": \"22\"}],\n" +
            "    \"day12\": [ {\"timestamp\": \"09:00:00\", \"type\": \"23\"}, {\"timestamp\": \"12:11:00\", \"type\": \"20\"}],\n" +
            "    \"day13\": [ {\"timestamp\": \"10:05:00\", \"type\": \"21\"}, {\"timestamp\": \"15:11:00\", \"type\": \"18\"}],\n" +
            "    \"day14\": [ {\"timestamp\": \"03:08:00\", \"type\": \"19\"}],\n" +
            "    \"day15\": [ {\"timestamp\": \"14:05:00\", \"type\": \"14\"}],\n" +
            "    \"day16\": [ {\"timestamp\": \"07:01:00\", \"type\": \"16\"}, {\"timestamp\": \"20:12:00\", \"type\": \"9\"}],\n" +
            "    \"day17\": [ {\"timestamp\": \"03:02:00\", \"type\": \"7\"}, {\"timestamp\": \"21:06:00\", \"type\": \"5\"}],\n" +
            "    \"day18\": [ {\"timestamp\": \"09:13:00\", \"type\": \"3\"}, {\"timestamp\": \"23:11:00\", \"type\": \"2\"}],\n" +
            "    \"day19\": [ {\"timestamp\": \"09:09:00\", \"type\": \"1\"} ],\n" +
            "    \"day20\": [ {\"timestamp\": \"08:06:00\", \"type\": \"22\"} ],\n" +
            "    \"day21\": [ ],\n" +
            "    \"day22\": [ {\"timestamp\": \"09:02:00\", \"type\": \"23\"}],\n" +
            "    \"day23\": [ {\"timestamp\": \"19:15:00\", \"type\": \"20\"}],\n" +
            "    \"day24\": [ ],\n" +
            "    \"day25\": [ {\"timestamp\": \"09:03:00\", \"type\": \"21\"}, {\"timestamp\": \"23:02:00\", \"type\": \"18\"}],\n" +
            "    \"day26\": [ ],\n" +
            "    \"day27\": [ ],\n" +
            "    \"day28\": [ {\"timestamp\": \"02:10:00\", \"type\": \"19\"}, {\"timestamp\": \"17:11:00\", \"type\": \"14\"}],\n" +
            "    \"day29\": [ ],\n" +
            "    \"day30\": [ ],\n" +
            "    \"day31\": [ {\"timestamp\": \"20:22:00\", \"type\": \"16\"}],\n" +
            "    \"day32\": [ {\"timestamp\": \"13:07:00\", \"type\": \"9\"}],\n" +
            "    \"day33\": [ {\"timestamp\": \"13:57:00\", \"type\": \"7\"}],\n" +
            "    \"day34\": [ {\"timestamp\": \"14:18:00\", \"type\": \"5\"}, {\"timestamp\": \"21:18:00\", \"type\": \"3\"}]\n" +
            "}\n";


        /**
         * The order matters. The regimen is registered first. Then today's start is taken, and the
         * generated tags are stored. Saved tags are loaded last, so a saved tag with the same ECM
         * ID replaces the generated one.
         */
        public DemoTagDBDBInterface(Context context) {
            mContext = context;

            mTreatmentRegimenRecords = new HashMap<>();
            mECMStore = new HashMap<>();
            mRawECMData = new HashMap<>();
            TreatmentRegimenRecord tr = new TreatmentRegimenRecord(only_study, "Demo_Med-ic_eCap_Regimen", "eyJ0eXAiOiJKV1QiLCJhbGciOiJIUzI1NiJ9.eyJ2ZXIiOiIwLjEuMCIsImlkIjoiRGVtb19NZWQtaWNfZUNhcF9SZWdpbWVuIiwiZGVzYyI6IlRyZWF0bWVudCByZWdpbWVuIGZvciBkZW1vIHdpdGggTWVkLWljIEtleS1QYWsgMTQgcGFja2FnZSBhbmQgZ2VuZXJpYyBlQ2FwLiIsImFkanVzdGFibGUiOjEsIndpbl9uYW1lcyI6eyIwIjoiTW9ybmluZyIsIjEiOiJBZnRlcm5vb24ifSwid2luX2ludHZscyI6eyIwIjozNjAsIjEiOjEwODB9LCJ3aW5fdG9scyI6eyIwIjoxODAsIjEiOjE4MH0sInJlZ2ltZW4iOnsiMCI6eyJBIjoxLCJCIjoxfSwiMSI6eyJBIjoxLCJCIjoxfX0sIm1lZF9sYWJlbHMiOnsiQSI6Ik1lZC1pYyBTYW1wbGUiLCJCIjoiZUNBUCBTYW1wbGUifSwiY29tcF9lbmFibGUiOjEsImZpeF93aW4iOjEsIndpbjBfdGltZSI6WzksMF0sInBhY2tfY29uZiI6eyJNZWQtaWMgU2FtcGxlIjp7InByb2R1Y3QiOjEsImdlbmVyaWMiOjAsImFsaWFzZXMiOlsiTWVkLWljIFNhbXBsZUAjZDE1aDIxMTFmMTAwMiIsIk1lZC1pYyBTYW1wbGVAI2QxNWgyMTExZjEwMDJAIzAiLCJEZW1vX0QxNUNTX05GQ05ERUZAI2QxNWgyMTExZjEwMDIiLCJEZW1vX0QxNUNTX05GQ05ERUZAI2QxNWgyMTExZjEwMDJAIzAiXSwiZG9zZV9jb25mIjp7ImQxNWgyMTExZjEwMDIiOnsiMSI6WzIyLCJBIiwiTW9ybmluZyIsIkRheSAxIiwiMCIsMV0sIjIiOlsyMywiQSIsIkFmdGVybm9vbiIsIkRheSAxIiwiMSIsMV0sIjMiOlsyMCwiQSIsIk1vcm5pbmciLCJEYXkgMiIsIjAiLDFdLCI0IjpbMjEsIkEiLCJBZnRlcm5vb24iLCJEYXkgMiIsIjEiLDFdLCI1IjpbMTgsIkEiLCJNb3JuaW5nIiwiRGF5IDMiLCIwIiwxXSwiNiI6WzE5LCJBIiwiQWZ0ZXJub29uIiwiRGF5IDMiLCIxIiwxXSwiNyI6WzE0LCJBIiwiTW9ybmluZyIsIkRheSA0IiwiMCIsMV0sIjgiOlsxNiwiQSIsIkFmdGVybm9vbiIsIkRheSA0IiwiMSIsMV0sIjkiOls5LCJBIiwiTW9ybmluZyIsIkRheSA1IiwiMCIsMV0sIjEwIjpbNywiQSIsIkFmdGVybm9vbiIsIkRheSA1IiwiMSIsMV0sIjExIjpbNSwiQSIsIk1vcm5pbmciLCJEYXkgNiIsIjAiLDFdLCIxMiI6WzMsIkEiLCJBZnRlcm5vb24iLCJEYXkgNiIsIjEiLDFdLCIxMyI6WzIsIkEiLCJNb3JuaW5nIiwiRGF5IDciLCIwIiwxXSwiMTQiOlsxLCJBIiwiQWZ0ZXJub29uIiwiRGF5IDciLCIxIiwxXX19LCJpbWFnZV9pZCI6IkRlbW9fRDE1Y3NfR2VuZXJpY18xNF8yeDcifSwiZUNBUCBTYW1wbGUgQklEIjp7InByb2R1Y3QiOjAsImRvc2VfY291bnQiOjYwLCJhbGlhc2VzIjpbIkdlbmVyaWMgZUNhcDwyLTEtMzA-IiwiR2VuZXJpYyBlQ2FwQCNlY2FwMzNoMTAwZjEwMC4xNC4xNDBAIzE8Mi0xLTMwPiJdLCJkb3NlX2NvbmYiOnsiZWNhcDMzaDEwMGYxMDAuMTQuMTQwIjp7IjEiOlsxLCJCIiwiLS0iLCJUd2ljZSBhIERheSIsIjAiLDFdfX0sImltYWdlX2lkIjoiMzhtbV9HZW5lcmljX2VDYXBfTkZDTkVERl9CVExFIn19fQ.75BXD5OQF_gMHdXvCGkSNc1Z3LvM7Gc6QDnc36BTB-M"
                    , 1, 0,  false);
            mTreatmentRegimenRecords.put(tr.getRegimenID(), tr);
            // The field is reset to the ID the record reports, so that later lookups use the same
            // key the map was filled with.
            only_regimen_id = tr.getRegimenID();
            mCurentDate = DateTime.now(DateTimeZone.forID(TimeZone.getDefault().getID())).withTimeAtStartOfDay();
            gererateFakeData();


            loadSavedDemoTagData();
        }


        /**
         * Compares the start of today in the device's default zone with the start of the day when
         * this object was built. Example: built at 23:50 and checked at 00:10 the next day, the
         * result is false. A null date also gives false.
         */
        protected boolean isSameDay() {
            if(mCurentDate != null) {
                return mCurentDate.equals(DateTime.now(DateTimeZone.forID(TimeZone.getDefault().getID())).withTimeAtStartOfDay());
            }
            return false;
        }

        /**
         * Both IDs must be non-empty and exactly equal to the single study and subject; otherwise
         * the result is null.
         */
        public StudySiteSubject getSubject(String study_id, String subject_id) {
            if(study_id != null && !study_id.isEmpty() && study_id.contentEquals(only_study) &&
                    subject_id != null && !subject_id.isEmpty() && subject_id.contentEquals(only_subject)) {
                return new StudySiteSubject(only_study, only_site, subject_id, false);
            }
            return null;
        }





        /**
         * Ignores both arguments and always returns a list holding only the single subject.
         */
        public IDList getSubjectIDs(String imc_study_id, IDList imc_site_ids) {
            IDList onlySubjectID = new IDList();
            onlySubjectID.add(only_subject);
            return onlySubjectID;
        }



        /**
         * Any stored ECM ID maps to the single study and subject. An unknown ID gives null.
         */
        public StudySubject getTagDataSubject(String tag_id) {

            if(mECMStore.containsKey(tag_id)) {
                return new StudySubject(only_study, only_subject, true);
            }
            return null;
        }

        /**
         * Keeps the newer reading. The record replaces the stored one when its age count is
         * greater than or equal to the stored count. Example: stored 5, new 5 is replaced and
         * returns true; new 4 is rejected and returns false, with nothing saved.
         */
        public boolean setTagData(TagInfoRecord tagRecord) {

            boolean ret = false;

            String ecm = tagRecord.getTagMessage().getECMID();
            Log.i("medic_debug_demo", "------ REAL ECM add ECMID: " + tagRecord.getTagMessage().getECMID());
            if(mECMStore.containsKey(ecm)) {
                TagInfoRecord oldTagRecord = mECMStore.get(ecm);
                BigInteger newtag_age_count = tagRecord.getTagMessage().getTagAgeCount();
                BigInteger oldtag_age_count = oldTagRecord.getTagMessage().getTagAgeCount();
                if(oldtag_age_count.compareTo(newtag_age_count) <= 0) {
                    // The serialized line is written and saved before the in-memory store is
                    // updated. Each accepted tag rewrites the whole saved set.
                    mRawECMData.put(ecm, tagRecord.getTagMessage().getTagRawID() + SAVED_DEMO_TAG_DATA_DELIMITER + tagRecord.getTagMessage().getTagType().getValue() + SAVED_DEMO_TAG_DATA_DELIMITER + AppUtils.bytesToHex(tagRecord.getTagMessage().getPayload()));
                    saveDemoTagDataToDemoDB();
                    mECMStore.put(ecm, tagRecord);
                    ret = true;
                }
            } else {
                BigInteger newtag_age_count = tagRecord.getTagMessage().getTagAgeCount();
                mRawECMData.put(ecm, tagRecord.getTagMessage().getTagRawID() + SAVED_DEMO_TAG_DATA_DELIMITER + tagRecord.getTagMessage().getTagType().getValue() + SAVED_DEMO_TAG_DATA_DELIMITER + AppUtils.bytesToHex(tagRecord.getTagMessage().getPayload()));
                saveDemoTagDataToDemoDB();
                mECMStore.put(ecm, tagRecord);
                ret = true;
            }
            return ret;
        }



        /**
         * Writes the set of all serialized lines, replacing the one stored before. When no lines
         * remain, the key is removed so that no earlier set can be reloaded. commit writes at
         * once, before the method returns.
         */
        private void saveDemoTagDataToDemoDB() {

            if(!mRawECMData.isEmpty()) {
                SharedPreferences demoprefs = mContext.getSharedPreferences(SAVED_DEMO_MODE_DATA_KEY, MODE_PRIVATE);
                SharedPreferences.Editor editor = demoprefs.edit();
                editor.putStringSet (STORED_DEMOTAG_DATA_KEY, new HashSet<>(mRawECMData.values()));
                editor.commit();
            } else {
                SharedPreferences demoprefs = mContext.getSharedPreferences(SAVED_DEMO_MODE_DATA_KEY, Context.MODE_PRIVATE);
                if(demoprefs.contains(STORED_DEMOTAG_DATA_KEY)) {
                    SharedPreferences.Editor editor = demoprefs.edit();
                    editor.remove(STORED_DEMOTAG_DATA_KEY);
                    editor.commit();
                }
            }
        }

        /**
         * Removes only the tags that came from NFC or preferences. Generated tags have no raw
         * line, so they stay in mECMStore.
         */
        private void clearSaveedDemoTagData() {
            for(String ecm : mRawECMData.keySet()) {
                mECMStore.remove(ecm);
            }
            mRawECMData.clear();

            SharedPreferences demoprefs = mContext.getSharedPreferences(SAVED_DEMO_MODE_DATA_KEY, MODE_PRIVATE);
            SharedPreferences.Editor editor = demoprefs.edit();
            editor.remove(STORED_DEMOTAG_DATA_KEY);
            editor.commit();
        }

        /**
         * Rebuilds each saved tag from its three parts. Lines with a different part count, an
         * unknown tag type or a payload that cannot be read are skipped. Number and parse failures
         * skip only that line. The line itself is stored again unchanged, so the next save writes
         * it back as it was.
         */
        private void loadSavedDemoTagData() {
            SharedPreferences demoprefs = mContext.getSharedPreferences(SAVED_DEMO_MODE_DATA_KEY, MODE_PRIVATE);
            Set<String> newSet = new HashSet<String>();
            Set<String> rawSet = demoprefs.getStringSet(STORED_DEMOTAG_DATA_KEY, newSet);

            for(String rawDataLine : rawSet) {
                try {
                    String[] dataElemets = rawDataLine.split(SAVED_DEMO_TAG_DATA_DELIMITER);
                    if(dataElemets.length == 3) {
                        long tag_id = Long.valueOf(dataElemets[0]);
                        MedicTagType tagType = ECMMessageFactory.getECMType(Integer.valueOf(dataElemets[1]));
                        String hexPayload = dataElemets[2];
                        byte[] rawPayload = AppUtils.hexStringToByteArray(hexPayload);
                        if(rawPayload != null && tagType != MedicTagType.UNKNOWN_TAG_TYPE) {
                            // Rebuilt messages get the current reader time, not the time they were
                            // first read.
                            Long read_time = AppUtils.getReaderTime();
                            ECMMessage ecmm = ECMMessageFactory.getECMMessage(rawPayload, tagType, tag_id, read_time);
                            mRawECMData.put(ecmm.getECMID(), rawDataLine);
                            mECMStore.put(ecmm.getECMID(), new TagInfoRecord(only_study, only_subject, ecmm, false));
                        }
                    }

                } catch (FatalParsingException e) {
                    continue;
                } catch (NumberFormatException e) {
                    continue;
                }
            }
        }


        /**
         * Returns the single regimen only for the exact study and subject pair, and null
         * otherwise.
         */
        public TreatmentRegimenRecord getSubjectsTreatmentRegimen(String imc_study_id, String imc_subject_id) {
            if(imc_study_id != null && imc_study_id.contentEquals(only_study) &&
                    imc_subject_id != null && imc_subject_id.contentEquals(only_subject)) {
                return mTreatmentRegimenRecords.get(only_regimen_id);
            }
            return null;
        }


        /**
         * Searches only the single regimen's package configs, and only when the regimen's study
         * equals the given study.
         */
        public PackageConfig getPackageConfigFromAllias(String alias, String imc_study_id) {
            TreatmentRegimenRecord tr = mTreatmentRegimenRecords.get(only_regimen_id);
            if(tr != null) {
                if(tr.getStudy() != null && imc_study_id != null && tr.getStudy().contentEquals(imc_study_id)) {
                    return tr.getTreatmentRegimen().getPackageConfig(alias);
                }
            }
            return null;
        }

        /**
         * Any regimen ID is accepted for the matching study. An unknown ID gives null from the
         * map.
         */
        public TreatmentRegimenRecord getTreatmentRegimen(String imc_study_id, String regimen_id) {
            if(imc_study_id != null && imc_study_id.contentEquals(only_study)) {
                return  mTreatmentRegimenRecords.get(regimen_id);
            }
            return null;
        }



        // demo data belongs to a single study and subject
        public TagManifest getTagManifest(String imc_study_id, ArrayList<String> imc_subject_ids) {
            // Returns an empty manifest unless the study matches and the subject list contains the
            // single subject.
            TagManifest mTagManifest = new TagManifest(TagManifest.DATA_LOCATION.LOCAL);

            if(only_study != null && !only_study.isEmpty() &&
                    imc_study_id != null && !imc_study_id.isEmpty() && only_study.contentEquals(imc_study_id)
                    && imc_subject_ids != null && imc_subject_ids.contains(only_subject)) {
                for(TagInfoRecord tagInfoRecord : mECMStore.values()) {
                    {

                        String patient_id = tagInfoRecord.getTagMessage().getPatientID();
                        boolean manualyEntered = false;
                        // A patient ID inside the message marks the row as manually entered.
                        // Without one, the row uses the record's subject ID and the flag stays
                        // false.
                        if(patient_id == null || patient_id.isEmpty()) {
                            patient_id = tagInfoRecord.getSubjectID();
                        } else {
                            manualyEntered = true;
                        }

                        // The age count is written as base-16 text; for example, a count of 255
                        // becomes "ff".
                        mTagManifest.addManifestRow(tagInfoRecord.getTagMessage().getECMID(),
                                tagInfoRecord.getTagMessage().getTagAgeCount().toString(16),
                                patient_id,
                                manualyEntered,
                                tagInfoRecord.getPackageID(),
                                tagInfoRecord.getKitID(),
                                tagInfoRecord.getTagMessage().getConfigLabel(),
                                tagInfoRecord.getTagMessage().getECMLabel());
                    }
                }
            }
            return mTagManifest;
        }




        /**
         * Returns null for an ECM ID that is not stored.
         */
        public TagInfoRecord getTagData(String tag_id) {
            return mECMStore.get(tag_id);
        }

        /**
         * Builds one ECapDemoMessage and one MedicDemoMessage from fixed payload bytes and the
         * JSON schedules above, and stores them by ECM ID. Each sits in its own try block, so if
         * one fails to parse, the other is still stored. A failure only logs, and that tag is
         * missing from the store.
         */
        private void gererateFakeData() {
            //GENERIC eCAP

            byte[] ecapMsg1 = new byte[] {
                    1, 0, 0, 13, 1, 1, 0, 0, 0, 4, 0, -128, 4, 0, 1, 0, 0, 4, 0, 0, 5, -9, 115, -101, -95, 101, 0,
                    0, 17, 0, 0, 0, 0, 0, 0, 4, 125, -19, 0, 0, 0, 44, 0, 4, 125, 34, 0, 0, 0, 29, 0, 0, 0, -126, -26,
                    10, -41, 72, -81, 86, -58, -99, 0, -103, -86, 5, 1, 90, 0, 0, 0, 0, 5, 1, -11, -60, 0, 0, 0, 0, 0,
                    0, 34, 0, 0, 0, 0, 2, 0, 64, 0, 0, 6, 0, 0, 0, 0, 30, 8, 0, 0, 4, 104, 13, 59, 5, 84, 0, 0, 0, 1,
                    -46, 0, 3, 0, 29, 19, 40, 24, 16, 0, 25, 32, 0, 4, 71, 0, 0, 0, 1, 127, 0, 0, 0, 0, 2, 14, -97, -1,
                    15, 4, 0, 0, 1, 0, 0, 0, 0, 25, 4, 0, 5, -26, 4, -23, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 41, 0, 0, 0,
                    56, 0, 0, 22, -1, -1, -1, 0, 0, 0, 0, 114, 21, -42, -76, 113, 60, -105, -103, 0, 0, 0, 0, 0, 0, 0,
                    0, 0, 0, 0, 0, 0, 0, 0, 1, 57, 93, 68, 65, -76, 0, 0, 5, 0, 0, 0, 0, 0, 0, 0, 5, -51, 4, -23, 0, 0,
                    0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -71, 82, -71, 82, 42, 16, -17, 0, 1, -71, 7, 62, -32, 29, 76, -89, 88,
                    34, -71, -126, -117, 1, -105, -39, 99, -14, -6, -59, 42, -119, -30, -110, 37, -34, -37, -55, -59,
                    69, -118, -122, 65, -56, -116, -15, 46, 14, 82, -101, 58, 48, -42, -58, 99, 54, -116, -88, 4, -56,
                    -113, 119, -107, 117, 51, 16, 108, 11, 1, 0, 50, -1, -90, 30, 25, 0, 68, 101, 109, 111, 32, 71, 101,
                    110, 101, 114, 105, 99, 32, 101, 67, 97, 112, 60, 50, 45, 49, 45, 50, 49, 62, -1, -87, 110, 4, 0,
                    101, 67, 97, 112, 118, 19
            };

            byte[] medicMsg1 = new byte[] {
                    1, 0, 0, 9, 1, 1, 0, 0, 1, 4, 1, -128, 5, 0, 1, 0, 23, -74, 0, 0, 0, 1, -121, -26, 35, -33, 0,
                    0, 0, 0, 0, 0, 0, 93, 16, 40, 122, 2, 0, -96, 94, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -67, -63,
                    71, 22, -54, -124, -52, -93, 0, 39, -94, 5, 1, 110, 0, 0, 0, 32, 5, 0, 47, -54, 0, 0, 0, 0, 0, 0,
                    29, 0, 0, 0, 0, 2, 0, 64, 0, 0, 10, 0, 0, 0, 0, 44, 10, 0, 0, 4, -75, 14, 43, 5, 80, 0, 0, 0, 0, 39,
                    0, 1, 0, 14, 18, 7, 24, 16, 16, 0, 1, -12, 2, -38, 22, 78, 0, 0, 63, 32, -107, 0, 0, 2, 14, -97, -1,
                    15, 4, 0, 0, 6, 0, 0, 0, 0, 39, 6, 0, 5, -110, 3, 91, 85, 68, 64, 17, 17, 84, 0, 0, 0, 0, 0, 19, 0,
                    0, 0, 56, 0, 0, 14, -1, -1, -1, 0, 0, 0, 0, 102, -103, -14, 41, 8, -10, -36, -17, 0, 0, 0, 0, 0, 0,
                    0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 93, 94, -5, -100, 0, 32, 8, 0, 0, 95, -95, 122, 0, 0, 5, -110, 3,
                    91, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -120, -112, -120, -112, 49, 14, -15, 0, 1, -64, 33, -65,
                    -10, 58, 49, -89, 35, 65, 7, 8, 58, 17, 53, 42, 103, -83, 17, 93, -124, 92, -73, -69, -78, -67, -93,
                    -67, -82, -49, 47, 62, 85, -128, 50, -20, 3, 96, 116, 91, -23, -3, 123, 79, 41, 45, -22, -98, -124,
                    -8, 18, -49, 8, -64, 63, 16, 99, -117, 6, 0, 84, 101, 115, 116, 32, 49, 11, 44, 39, 0, 77, 101, 100,
                    45, 105, 99, 95, 75, 101, 121, 45, 80, 97, 107, 95, 49, 52, 64, 35, 112, 54, 104, 109, 100, 98, 110,
                    49, 48, 48, 102, 49, 48, 48, 46, 49, 48, 64, 35, 48, -1, -8, -124, 6, 0, 77, 101, 100, 45, 105, 99,
                    86, -123
            };

            try {
                ECapDemoMessage ecapDemoMessage = new ECapDemoMessage(new ECapDemoPayloadParser(ecapMsg1, ECAP_DEMO_DATA), MedicTagType.NFC_ECAP_BTLE_TAG_TYPE.getProtocolVersion(), MedicTagType.NFC_ECAP_BTLE_TAG_TYPE.getProductVersion(), AppUtils.getReaderTime());

                TagInfoRecord tagInfoRecord = new TagInfoRecord(only_study, only_subject, ecapDemoMessage, false);
                Log.i("medic_debug_demo", "------ XXXX message getECMID: " + tagInfoRecord.getTagMessage().getECMID());
                mECMStore.put(tagInfoRecord.getTagMessage().getECMID(), tagInfoRecord);
            } catch (FatalParsingException e) {
                e.printStackTrace();
            }

            try {
                MedicDemoMessage medicDemoMessage = new MedicDemoMessage(new MedicDemoPayloadParser(medicMsg1, MEDIC_DEMO_DATA), MedicTagType.NFC_MEDIC_BTLE_TAG_TYPE.getProtocolVersion(), MedicTagType.NFC_MEDIC_BTLE_TAG_TYPE.getProductVersion(), AppUtils.getReaderTime());
                TagInfoRecord tagInfoRecord = new TagInfoRecord(only_study, only_subject, medicDemoMessage, false);
                Log.i("medic_debug_demo", "------ XXXX message getECMID: " + tagInfoRecord.getTagMessage().getECMID());
                mECMStore.put(tagInfoRecord.getTagMessage().getECMID(), tagInfoRecord);
            } catch (FatalParsingException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Signs in again with the stored username and the fixed password. If that fails, every demo
     * preference is cleared. With no stored username it returns false and leaves the preferences
     * alone.
     */
    public static boolean doDemoLogin(Context context) {

        String email = getCurrentCredentialsEmail(context);
        if (email != null) {
            if(doDemoLogin(context, email, DEMO_MODE_PASSWORD) ) {
                return true;
            }
            loggout(context);
        }
        return false;
    }

    /**
     * Builds a full data source before checking the credentials, because the regimen used for the
     * alarms lives there. On a match the username is saved, so later calls to the one-argument
     * version succeed.
     */
    public static boolean doDemoLogin(Context context, String username, String password) {

        DemoTagDBDBInterface tagdb = new DemoTagDBDBInterface(context);
        if(username != null && username.contentEquals(only_user_name) && password != null && password.contentEquals(DEMO_MODE_PASSWORD)) {
            SharedPreferences demoprefs = context.getSharedPreferences(SAVED_DEMO_MODE_DATA_KEY, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = demoprefs.edit();
            editor.putString(STORED_DEMO_USERNAME_KEY, username);
            editor.commit();
            // register the alarms of the demo regimen for the demo subject
            IMCNotificationManagerDB imcNotificationManagerDB = new IMCNotificationManagerDB(context);
            // Uses the regimen ID that the constructor reset, so this lookup matches the stored
            // record.
            TreatmentRegimenRecord treatmentRegimenRecord = tagdb.getTreatmentRegimen(tagdb.only_study, tagdb.only_regimen_id);
            ArrayList<ComplianceWindow> notifications = null;

            // If the regimen is missing, null is passed on to addAlarmsForUser.
            if(treatmentRegimenRecord != null) {
                notifications = treatmentRegimenRecord.getTreatmentRegimen().generateComplianceWindows();
            }
            imcNotificationManagerDB.addAlarmsForUser(tagdb.only_study, tagdb.only_subject, notifications);


            return true;
        }
        return false;
    }


    /**
     * Removes saved NFC tags and display state, then starts a new background load, which refills
     * the display from the generated tags. Finally it clears every preference, including the
     * username. The load runs in the background, so it may finish after the preferences are
     * cleared.
     */
    public void loggout() {

        mTagDBDBInterface.clearSaveedDemoTagData();
        mDisplayData.clearAll();
        demoModeConnectLoginAndDataDownloadSimulation();
        loggout(getBaseContext());
    }

    /**
     * editor.clear removes every key in the demo preferences file, not just the username.
     */
    private static void loggout(Context context) {
        SharedPreferences demoprefs = context.getSharedPreferences(SAVED_DEMO_MODE_DATA_KEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = demoprefs.edit();
        editor.clear();
        editor.commit();
    }

    /**
     * Returns the saved demo username, or null when nobody is logged in.
     */
    private static String getCurrentCredentialsEmail(Context context) {
        SharedPreferences pswdPref = context.getSharedPreferences(SAVED_DEMO_MODE_DATA_KEY, MODE_PRIVATE);
        return pswdPref.getString(STORED_DEMO_USERNAME_KEY, null);
    }




}
