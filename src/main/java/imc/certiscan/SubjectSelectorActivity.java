/*
 * Shows a sorted list of the current study's subjects and returns the user's choice to the calling
 * activity, either as a picked subject or as a scanned tag message. onResume starts and binds the
 * cloud service, and onServiceConnected fills the list from the local database using the
 * registration data's study and sites. Pull-to-refresh and a delayed heartbeat ask the service for
 * a subject-site map. The callback writes each subject to the database off the UI thread and then
 * rebuilds the list, and a local "subject_update" broadcast rebuilds it too. mIMCCloudServiceLock
 * guards mBoundService and every list rebuild, and some service failures log the user out and open
 * LoginActivity.
 */
package imc.certiscan;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.instacart.library.truetime.TrueTime;
import com.nortafen.lib.medicnfc.ErrorCode;
import com.nortafen.lib.medicnfc.MedicAppCompatActivity;
import com.nortafen.lib.medicnfc.dialog.MedicDialog;
import com.nortafen.lib.medicnfc.dialog.TagWarningMessageDetachedListner;
import com.nortafen.lib.medicnfc.tagmessage.manifest.TagMessageManifest;

import imc.certiscan.dialog.ECMDataNotCompletedErrorDialog;
import imc.certiscan.dialog.ECMErrorDialog;
import imc.certiscan.dialog.PhoneTimeMissmatchDialog;
import imc.cloud.api.CLOUD_API_ERROR_CODE;
import imc.cloud.api.CLOUD_APP_ERROR_CODE;
import imc.cloud.api.CommandCode;
import imc.cloud.api.IMCCloudAPIV2;
import imc.cloud.api.IMCCloudServiceV2;
import imc.cloud.api.MonitorRegistrationData;
import imc.cloud.api.RESTAPIG2;
import imc.cloud.api.RegistrationData;
import imc.cloud.api.SubjectRegistrationData;
import imc.cloud.appauth.AppAuthManager;
import imc.cloud.util.IDList;
import imc.cloud.util.OffThreadRunner;
import imc.cloud.util.SubjectSiteMap;
import imc.database.StudySiteSubject;
import imc.tag.ECMMessage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

/**
 * Implements the service error listener so command failures reach this activity; it is attached in
 * onServiceConnected and detached again in onPause.
 */
public class SubjectSelectorActivity extends MedicAppCompatActivity implements IMCCloudServiceV2.ErrorListner {

    /**
     * These are delays in milliseconds for the sync heartbeat; onResume passes
     * SHALOW_DATA_SYNC_INIT, so the first sync runs one second after the activity resumes.
     */
    private static final int SHALOW_DATA_SYNC_MOBILE = 10000;
    private static final int SHALOW_DATA_SYNC_WIFI = 10000;
    private static final int SHALOW_DATA_SYNC_INIT = 1000;

    /**
     * One row of the list; rows are ordered in mSubjectList by subjectID alone, while siteID is
     * only displayed and studyID is only stored.
     */
    class SubjectInList {
        private String subjectID;
        private String siteID;
        private String studyID;

        private SubjectInList(String studyID, String site, String subjectID) {
            this.subjectID = subjectID;
            this.siteID = site;
            this.studyID = studyID;
        }

        @Override
        public boolean equals(Object o) {
            // Compared with a String, a row matches on subjectID only; any other argument falls
            // back to Object identity equality.
            if (o instanceof String) {
                String ssid = (String) o;
                return subjectID.equals(ssid);
            }
            return super.equals(o);
        }
    }

    private ListView mSubjectListView;
    private SubjectsArrayAdapter mSubjectsArrayAdapter;
    /**
     * This list is also the adapter's backing list, because it is passed to the ArrayAdapter
     * constructor, so any change must be followed by notifyDataSetChanged; insert keeps it sorted
     * by subjectID.
     */
    private ArrayList<SubjectInList> mSubjectList = new ArrayList<SubjectInList>();

    private SwipeRefreshLayout mSubjectListPullToRefresh;
    /**
     * Holds the single tag error dialog currently on screen; each new error first closes the
     * previous one through mTagWarningMessageDetachedListner.
     */
    private MedicDialog mNFCAlertIMCDialog;
    /**
     * While this dialog is showing, displayMessage drops both tag results and tag errors.
     */
    private PhoneTimeMissmatchDialog mPhoneTimeMissmatchDialog;


    /**
     * Passed to every error dialog's show call; messageDismissed closes the dialog and clears the
     * reference only when its underlying Dialog is showing, otherwise the reference is kept.
     */
    private TagWarningMessageDetachedListner mTagWarningMessageDetachedListner = new TagWarningMessageDetachedListner() {
        @Override
        public void messageDismissed() {
            if (mNFCAlertIMCDialog != null) {
                if (mNFCAlertIMCDialog.getDialog() != null) {
                    if (mNFCAlertIMCDialog.getDialog().isShowing()) {
                        mNFCAlertIMCDialog.dismiss();
                        mNFCAlertIMCDialog = null;
                    }
                }
            }
        }

        @Override
        public void messageDestroyed() {

        }
    };

    /**
     * Requires mSubjectList to be sorted by subjectID already, otherwise binarySearch gives no
     * usable index; a null row sorts after every non-null row.
     */
    public void insert(SubjectInList item){
        int index = Collections.binarySearch(mSubjectList, item, new Comparator<SubjectInList>() {
            @Override
            public int compare(SubjectInList lhs, SubjectInList rhs) {
                if ((lhs != null) && (rhs != null)){
                    return lhs.subjectID.compareTo(rhs.subjectID);
                } else if ((lhs != null) && (rhs == null)){
                    return -1;
                } else if ((lhs == null) && (rhs != null)){
                    return 1;
                }
                return 0;
            }
        });

        // A non-negative index means that subjectID is already present, so duplicates are silently
        // skipped. Example: in [A01, A05], inserting A03 gets -2 from binarySearch, which gives
        // index 1, so the list becomes [A01, A03, A05].
        if (index < 0) {
            index = -index - 1;
            mSubjectList.add(index,item);
        }
    }


    /**
     * Receives the local "subject_update" broadcast registered in onCreate; when the map extra is
     * absent, updateSubjectList gets null and leaves the list unchanged.
     */
    private BroadcastReceiver mOnNewSubject = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            SubjectSiteMap subjectSiteMap = null;
            if (intent.hasExtra("updated_subjects_site_map_list")) {
                subjectSiteMap = (SubjectSiteMap) intent.getSerializableExtra("updated_subjects_site_map_list");
            }
            updateSubjectList(subjectSiteMap);
        }
    };


    /**
     * Set in onServiceConnected from the registration data and used there to query the database.
     */
    private String mStudyID = null;



    /**
     * Null until onServiceConnected runs and reset by onServiceDisconnected; most uses take
     * mIMCCloudServiceLock first.
     */
    private transient  IMCCloudServiceV2 mBoundService;
    /**
     * A fair lock, so waiting threads acquire it in arrival order; the off-thread database writer
     * and the UI-thread list rebuilds both go through it.
     */
    private final ReentrantLock mIMCCloudServiceLock = new ReentrantLock(true);


    private ServiceConnection mServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceDisconnected(ComponentName name) {

            mIMCCloudServiceLock.lock();
            try {
                mBoundService = null;
            } finally {
                mIMCCloudServiceLock.unlock();
            }
        }


        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The order matters: listeners are attached before any auto-login so its callbacks
            // reach this activity, and the list is loaded last from the service's database.
            mIMCCloudServiceLock.lock();
            try {
                IMCCloudServiceV2.IMCCloudServiceBinder binder = (IMCCloudServiceV2.IMCCloudServiceBinder) service;
                mBoundService = binder.getService();
                mBoundService.setLoginListner(mLoginListner);
                mBoundService.setErrorListner(SubjectSelectorActivity.this);

                // Logs in again with the stored credentials only when the service is connected and
                // not in the middle of registering.
                if (mBoundService.isConnected() && (mBoundService.isRegisteredRegistering() == false)) {
                    //auto-login
                    String email = mBoundService.getCurrentCredentialsEmail();
                    String password = mBoundService.getCurrentCredentialsPassword();
                    mBoundService.loggin(email, password);
                }

                RegistrationData data = mBoundService.getRegistrationData();
                mStudyID = data.getStudyID(getBaseContext());
                ArrayList<String> sitelist = data.getListOfSites(mStudyID);
                ArrayList<StudySiteSubject> subjectList = mBoundService.getDBInterface().getSubjectList(mStudyID, new IDList(sitelist));

                // The list is cleared and refilled through insert, so it ends up sorted and free
                // of duplicate subject IDs whatever order the database returns.
                mSubjectList.clear();
                for (StudySiteSubject s : subjectList) {
                    insert(new SubjectInList(s.getStudy(), s.getSite(), s.getSubject()));
                }

                mSubjectsArrayAdapter.notifyDataSetChanged();
            } finally {
                mIMCCloudServiceLock.unlock();
            }
        }
    };



    /**
     * Only the monitor login path acts; the other callbacks are left empty.
     */
    private IMCCloudServiceV2.LoginListner mLoginListner = new IMCCloudServiceV2.LoginListner() {

        @Override
        public void logginStarted() {

        }

        @Override
        public void logginSuccessful(RegistrationData data) {

        }

        @Override
        public void logginSuccessful(SubjectRegistrationData data) {

        }

        @Override
        public void selectPatient(SubjectRegistrationData data) {

        }

        @Override
        public void logginSuccessful(MonitorRegistrationData data) {
            String studyId = null;
            studyId = data.getStudyID(getBaseContext());
            // The stored study is replaced by the first listed study when it is null or not in the
            // list; for example, with studies [S1, S2] and a stored S3, S1 is picked.
            if (!data.getListOfStudies().isEmpty()
                    && ((studyId == null) || (data.getListOfStudies().contains(studyId) == false))) {
                studyId = (String) data.getListOfStudies().get(0);
            }

            // A monitor with no studies at all cannot pick a subject, so the study selection
            // screen opens and this activity closes.
            if (data.getListOfStudies().isEmpty()) {
                //we need to change study
                Intent intent = new Intent(getBaseContext(), SiteStudySelectionActivity.class);
                SubjectSelectorActivity.this.startActivity(intent);
                SubjectSelectorActivity.this.finish();
            }
        }

        @Override
        public void logginInvalidState(IMCCloudAPIV2.APIState old, IMCCloudAPIV2.APIState newState) {

        }

        @Override
        public void logginCancel() {

        }
    };




    /**
     * The running flag is read and written only under mSyncHeartbeatLoopLock, and mDoSyncHeartbeat
     * is built once by initSubjectSyncHeartbeat.
     */
    private boolean mSyncHeartbeatTimerRunning = false;
    private Handler mHandler;
    private Runnable mDoSyncHeartbeat;
    private ReentrantLock mSyncHeartbeatLoopLock = new ReentrantLock();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subject_selection);


        // A no-argument Handler binds to the calling thread's Looper, which here is the main
        // thread; it must exist before onResume posts the heartbeat.
        mHandler = new Handler();

        initSubjectSyncHeartbeat();


        TextView cancel = (TextView) findViewById(R.id.subject_selection_cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        mSubjectListView = (ListView) findViewById(R.id.subject_list);
        mSubjectsArrayAdapter = new SubjectsArrayAdapter(this);
        mSubjectListView.setAdapter(mSubjectsArrayAdapter);
        mSubjectListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The study ID is read again from the registration data at click time instead of
                // using mStudyID.
                String subjectid = mSubjectList.get(position).subjectID;

                RegistrationData data = mBoundService.getRegistrationData();
                String studyid = data.getStudyID(getBaseContext());

                // A subject that still exists in the database is returned with is_subject_id true
                // plus its study and subject IDs, and the activity finishes.
                if (mBoundService.getDBInterface().getSubject(studyid, subjectid) != null) {
                    Intent dataIntent = new Intent();

                    dataIntent.putExtra("is_subject_id", true);
                    dataIntent.putExtra("study_id", studyid);
                    dataIntent.putExtra("subject_id", subjectid);


                    setResult(RESULT_OK, dataIntent);
                    finish();
                } else {
                    // subject no longer known locally, drop it from the list
                    mSubjectList.remove(position);
                    mSubjectsArrayAdapter.notifyDataSetChanged();
                }

            }
        });

        // A manual refresh asks for the same sync as the heartbeat; GetSubjectDataManifest stops
        // the spinner through doDone on its ending paths.
        mSubjectListPullToRefresh = (SwipeRefreshLayout) findViewById(R.id.subject_list_pull_to_refresh);
        mSubjectListPullToRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mIMCCloudServiceLock.lock();
                try {
                    mBoundService.getSyncSubjects(new GetSubjectDataManifest());
                } finally {
                    mIMCCloudServiceLock.unlock();
                }
            }
        });




        //register subbject update listner
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getBaseContext());
        // Must be paired with the unregister call in onDestroy.
        localBroadcastManager.registerReceiver(mOnNewSubject, new IntentFilter("subject_update"));

    }

    @Override
    public void displayMessage(ErrorCode error_code, JSONObject tag_message_json, ECMMessage tag_message) {
        // While the phone time mismatch dialog is showing, tag results and errors are ignored.
        if ((mPhoneTimeMissmatchDialog != null) && mPhoneTimeMissmatchDialog.isShowing()){
            return;
        }


        // A successful read returns the tag message with is_subject_id false, so the caller can
        // tell it apart from a picked subject.
        if (error_code == ErrorCode.NO_ERROR) {

            Intent intent = new Intent();
            intent.putExtra("is_subject_id", false);
            intent.putExtra("tag_message", tag_message);
            setResult(RESULT_OK, intent);
            finish();

            return;
        }


        try {

            // Any previous error dialog is closed first, so only one is on screen at a time.
            if (mNFCAlertIMCDialog != null) {
                mTagWarningMessageDetachedListner.messageDismissed();
            }

            // A failed communication retry gets the data-not-completed dialog, and every other
            // code gets ECMErrorDialog with that code set. Showing a fragment dialog after the
            // state is saved throws IllegalStateException, which is caught, so the error is then
            // not shown.
            if (error_code != ErrorCode.TAG_COMMUNICATION_RETRY_FAILED) {
                mNFCAlertIMCDialog = new ECMErrorDialog();
                ((ECMErrorDialog)mNFCAlertIMCDialog).setErrorID(error_code);
                mNFCAlertIMCDialog.show(mTagWarningMessageDetachedListner, getSupportFragmentManager(), "nfc_disabled_dialog");
            } else {
                mNFCAlertIMCDialog = new ECMDataNotCompletedErrorDialog();
                mNFCAlertIMCDialog.show(mTagWarningMessageDetachedListner, getSupportFragmentManager(), "nfc_disabled_dialog");
            }
        }catch(IllegalStateException e){

        }

    }

    @Override
    public void displayManifest(ErrorCode error_code, TagMessageManifest manifest) {

    }

    @Override
    protected void onDestroy(){
        // Closes the time mismatch dialog before teardown; unregistering a receiver that is not
        // registered throws IllegalArgumentException, which is caught and printed.
        cleanCheckTime();

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getBaseContext());
        try {
            localBroadcastManager.unregisterReceiver(mOnNewSubject);
        }catch(IllegalArgumentException e){
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * A null map is ignored. Otherwise each key is a subject ID whose site comes from the map, and
     * one study ID covers the whole map. It runs both from the broadcast receiver and from
     * GetMonitorSubjects.finished.
     */
    private void updateSubjectList(SubjectSiteMap subjectSiteMap){
        if (subjectSiteMap != null) {
            mIMCCloudServiceLock.lock();
            try {
                mSubjectList.clear();

                for(String s: subjectSiteMap.getKeySet()) {
                    String siteid = subjectSiteMap.getSite(s);
                    String studyid = subjectSiteMap.getStudyId();
                    insert(new SubjectInList(studyid, siteid, s));
                }

                mSubjectsArrayAdapter.notifyDataSetChanged();
            } finally {
                mIMCCloudServiceLock.unlock();
            }
        }
    }

    @Override
    public void onResume() {
        // startService keeps the service running on its own, not only while bound, and bindService
        // then delivers it to onServiceConnected.
        Intent intent = new Intent(SubjectSelectorActivity.this, IMCCloudServiceV2.class);
        startService(intent);
        bindService(intent, mServiceConnection, BIND_AUTO_CREATE);

        checkTime();

        // cancel is true, so a sync is posted even if the running flag was still set.
        startSubjectSyncHeartbeat(true,SHALOW_DATA_SYNC_INIT);

        super.onResume();
    }


    @Override
    public void onPause(){
        // Reverses onResume: stop the heartbeat, detach the listeners under the lock, unbind, and
        // then close any open error dialog.
        stopSubjectSyncHeartbeat();

        mIMCCloudServiceLock.lock();
        try {
            if (mBoundService != null) {
                mBoundService.setLoginListner(null);
                mBoundService.setErrorListner(null);
            }
        } finally {
            mIMCCloudServiceLock.unlock();
        }

        unbindService(mServiceConnection);

        if (mNFCAlertIMCDialog != null) {
            mTagWarningMessageDetachedListner.messageDismissed();
            mNFCAlertIMCDialog = null;
        }



        super.onPause();
    }


    /**
     * Of the error callbacks, only not-authorized, app error, cloud error and deprecated log the
     * user out; the rest are ignored here.
     */
    @Override
    public void failed(CommandCode command) {

    }

    @Override
    public void failedNoMembersOrStudyChanged(CommandCode command, boolean studyChanged) {

    }

    @Override
    public void failedIntegretyError(CommandCode command) {

    }

    @Override
    public void failedNotAuthorized(CommandCode command) {
        loggout();
    }

    @Override
    public void failedInvalidAuthentication(CommandCode command) {

    }

    @Override
    public void failedAppError(CommandCode command) {
        loggout();
    }

    @Override
    public void failedCloudError(CommandCode command) {
        loggout();
    }

    /**
     * Uses the same dialog choice as displayMessage, but without the time mismatch check, so it
     * shows even while that dialog is up.
     */
    @Override
    public void messageError(ErrorCode error_code, Exception e) {

        try {

            if (mNFCAlertIMCDialog != null) {
                mTagWarningMessageDetachedListner.messageDismissed();
            }

            if (error_code != ErrorCode.TAG_COMMUNICATION_RETRY_FAILED) {
                mNFCAlertIMCDialog = new ECMErrorDialog();
                ((ECMErrorDialog)mNFCAlertIMCDialog).setErrorID(error_code);
                mNFCAlertIMCDialog.show(mTagWarningMessageDetachedListner, getSupportFragmentManager(), "nfc_disabled_dialog");
            } else {
                mNFCAlertIMCDialog = new ECMDataNotCompletedErrorDialog();
                mNFCAlertIMCDialog.show(mTagWarningMessageDetachedListner, getSupportFragmentManager(), "nfc_disabled_dialog");
            }

        }catch(IllegalStateException e2){

        }

    }

    @Override
    public void failedCloudCannotBeReached(CommandCode command) {

    }

    @Override
    public void failedDeprecated(CommandCode command) {
        loggout();
    }


    /**
     * Clears the reset-account flag, logs out and stops the service under the lock, logs out of
     * AppAuthManager, and only then opens LoginActivity and finishes.
     */
    private void loggout(){


        //we do nto have an account, logout
        IMCCloudServiceV2.markResetAccountNeededFlagAsFalse(SubjectSelectorActivity.this);

        mIMCCloudServiceLock.lock();
        try {
            mBoundService.loggout();
            mBoundService.stopSelf();
        }finally {
            mIMCCloudServiceLock.unlock();
        }

        AppAuthManager manager = AppAuthManager.getInstance(getApplicationContext());
        manager.logout(true, true, null);


        Intent intent = new Intent(SubjectSelectorActivity.this, LoginActivity.class);
        startActivity(intent);
        finish();
    }


    @Override
    public void onTagWithdraw() {

    }

    @Override
    public void onMessageCommandCanceled() {

    }


    private void onDisissTimeCheck(){
        if (mPhoneTimeMissmatchDialog != null) {
            // The reference is cleared only when the dialog is showing.
            if (mPhoneTimeMissmatchDialog.isShowing()) {
                mPhoneTimeMissmatchDialog.dismiss();
                mPhoneTimeMissmatchDialog = null;
            }
        }
    }

    /**
     * Any earlier mismatch dialog is dismissed first, so at most one exists. While TrueTime is not
     * initialized the time counts as OK, and trueTimeSetup runs the check again later.
     */
    private void checkTime(){

        // only a TrueTime that is initialized but has no reader time counts as a mismatch
        boolean timeOk = true;
        if (TrueTime.isInitialized() == true){
            if (TrueTime.getReaderTime() == null) {
                timeOk = false;
            }
        }

        onDisissTimeCheck();
        if (timeOk == false){
            mPhoneTimeMissmatchDialog = new PhoneTimeMissmatchDialog(this);
            mPhoneTimeMissmatchDialog.show();
        }
    }

    private void cleanCheckTime(){
        onDisissTimeCheck();
    }


    /**
     * This hook from the base activity re-runs the time check once TrueTime has been set up.
     */
    @Override
    protected void trueTimeSetup(){
        checkTime();
    }


    @Override
    public void onProgressUpdate(String message, int progress, int max, boolean indeterminate) {

    }


    @Override
    protected void noNfcHardwareDetected() {

    }

    @Override
    protected void onNfcHardwareEnabled(boolean state) {

    }

    @Override
    protected void discoveredTagMessage() {

    }

    @Override
    protected void onTimeZoneChanged() {

    }

    /**
     * Callback for getSyncSubjects. Success hands the map to an off-thread processor, while
     * cancel, invalid state, invalid command, app errors and API errors other than NONE stop the
     * refresh spinner.
     */
    class GetSubjectDataManifest implements IMCCloudAPIV2.GetSubjectSiteMapCallback {

        private GetSubjectDataManifest() {
        }

        @Override
        public void getSubjectSiteMapSuccess(String studyID, IDList siteList, SubjectSiteMap subjectSiteMap) {
            // The per-subject database writes run through OffThreadRunner instead of inside the
            // callback.
            OffThreadRunner offThreadRunner = new OffThreadRunner();
            offThreadRunner.execute(new GetMonitorSubjects(subjectSiteMap));
        }

        @Override
        public void cancel(CommandCode command) {
            doDone();
        }


        @Override
        public void started(CommandCode command) {

        }

        @Override
        public void failed(CommandCode command, CLOUD_API_ERROR_CODE error_code) {

            if (error_code != CLOUD_API_ERROR_CODE.NONE) {
                doDone();
            }
        }

        @Override
        public void invalidState(CommandCode command, IMCCloudAPIV2.APIState old, IMCCloudAPIV2.APIState newState) {
            doDone();
        }

        @Override
        public void failed(CommandCode command, CLOUD_APP_ERROR_CODE error_code) {
            doDone();
        }

        @Override
        public void invalidCommand(CommandCode command) {
            doDone();
        }




        /**
         * This mSubjectList is a separate IDList that hides the activity field of the same name
         * and only collects the IDs written in this run.
         */
        class GetMonitorSubjects implements OffThreadRunner.OffThreadRunnerProccessor {
            private SubjectSiteMap mSubjectSiteMap;
            private IDList mSubjectList = new IDList();

            GetMonitorSubjects(SubjectSiteMap subjectSiteMap) {
                mSubjectSiteMap = subjectSiteMap;
            }

            @Override
            public void doProccessing() {
                for(String subjectid: mSubjectSiteMap.getKeySet()) {

                    // The lock is taken once per subject, so other lock holders can run between
                    // writes instead of waiting for the whole map.
                    mIMCCloudServiceLock.lock();
                    try {
                        String siteid = mSubjectSiteMap.getSite(subjectid);
                        mBoundService.getDBInterface().setSubject(mSubjectSiteMap.getStudyId(), siteid, subjectid, false);
                    } finally {
                        mIMCCloudServiceLock.unlock();
                    }

                    mSubjectList.add(subjectid);
                }
            }

            @Override
            public void finished() {
                // The list is rebuilt from the same map that was just written, then the spinner is
                // stopped.
                updateSubjectList(mSubjectSiteMap);

                doDone();
            }

            @Override
            public void canceled() {
                doDone();
            }
        }


        private void doDone(){
            mSubjectListPullToRefresh.setRefreshing(false);
        }
    }


    /**
     * Clearing the flag under the lock and removing pending posts means a heartbeat queued before
     * onPause does nothing.
     */
    public void stopSubjectSyncHeartbeat() {

        mSyncHeartbeatLoopLock.lock();
        try {
            if (mSyncHeartbeatTimerRunning) {
                mSyncHeartbeatTimerRunning = false;
                mHandler.removeCallbacks(mDoSyncHeartbeat);
            }
        } finally {
            mSyncHeartbeatLoopLock.unlock();
        }
    }


    public void startSubjectSyncHeartbeat(boolean cancel, int synHeartbeatTime) {

        mSyncHeartbeatLoopLock.lock();
        try {
            // Posts when the heartbeat is idle, or whenever cancel is true; a time of 0 posts at
            // once, otherwise the time is a delay in milliseconds, so (true, 1000) runs one second
            // later.
            if (mSyncHeartbeatTimerRunning == false || (cancel == true && mSyncHeartbeatTimerRunning == true)) {
                mSyncHeartbeatTimerRunning = true;

                if (synHeartbeatTime == 0) {
                    mHandler.post(mDoSyncHeartbeat);
                } else {
                    mHandler.postDelayed(mDoSyncHeartbeat, synHeartbeatTime);
                }
            }
        } finally {
            mSyncHeartbeatLoopLock.unlock();
        }
    }

    private void initSubjectSyncHeartbeat(){

        // The runnable is created only once; run checks the flag under the loop lock, so a stop
        // that happens before it fires turns it into a no-op, and each run requests one subject
        // sync.
        if (mDoSyncHeartbeat == null) {
            mDoSyncHeartbeat = new Runnable() {
                @Override
                public void run() {

                    mSyncHeartbeatLoopLock.lock();
                    try {
                        if (mSyncHeartbeatTimerRunning) {
                            mBoundService.getSyncSubjects(new GetSubjectDataManifest());
                        }
                    } finally {
                        mSyncHeartbeatLoopLock.unlock();
                    }
                }
            };
        }
    }


    /**
     * Draws rows straight from mSubjectList, the same list it was constructed with.
     */
    private class SubjectsArrayAdapter extends ArrayAdapter<SubjectInList> {

        public SubjectsArrayAdapter(Context context) {
            super(context, R.layout.list_row_subject, mSubjectList);
        }


        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // A recycled row is reused as-is; a new row is inflated only when none is passed in.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) SubjectSelectorActivity.this.getBaseContext().getSystemService(LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.list_row_subject, parent, false);
            }

            String data = mSubjectList.get(position).subjectID;

            // When RESTAPIG2 is enabled, the subject and site IDs are shown as the names from
            // getNameByUUID, falling back to the raw ID when the name is null or empty.
            if (RESTAPIG2.enabled){
                String encyData = RESTAPIG2.getNameByUUID(data);
                if ((encyData != null) && (!encyData.isEmpty())){
                    data = encyData;
                }
            }

            TextView text = (TextView) convertView.findViewById(R.id.subject_id);
            text.setText(data);


            text = (TextView) convertView.findViewById(R.id.site_id);
            data = mSubjectList.get(position).siteID;

            if (RESTAPIG2.enabled){
                String encyData = RESTAPIG2.getNameByUUID(data);
                if ((encyData != null) && (!encyData.isEmpty())){
                    data = encyData;
                }
            }

            text.setText(data);

            return convertView;
        }
    };
}
