/*
 * Reads NFC tag messages delivered by the base activity, uploads each to a bound cloud service,
 * and shows the outcome on a ViewFlipper that later returns to the scan prompt. onResume starts
 * and binds IMCCloudServiceV2, and onServiceConnected stores it, registers this activity as its
 * error listener and logs in; the "IMC_CLOUD_CONNECTED" broadcast can log in again later. For each
 * tag, discoveredTagMessage shows the progress bar, then displayMessage either shows an error
 * dialog or resolves study, site and patient code and starts an upload whose results arrive in a
 * SendTagDataAndReturn callback. That callback shows the success or failure screen, and when the
 * cloud returns no subject UUID for a monitor it fetches a subject-site map and opens
 * PackageActionActivity. mPackageSending, guarded by mECMSendingLock, lets only one upload run at
 * a time, and mIMCCloudServiceLock guards login, logout and the package-action flag.
 */
package imc.certiscan.go;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.nortafen.lib.medicnfc.ErrorCode;
import com.nortafen.lib.medicnfc.MedicAppCompatActivity;
import com.nortafen.lib.medicnfc.dialog.MedicDialog;
import com.nortafen.lib.medicnfc.dialog.NfcDisabledAlert;
import com.nortafen.lib.medicnfc.dialog.TagWarningMessageDetachedListner;
import com.nortafen.lib.medicnfc.tagmessage.manifest.TagMessageManifest;

import imc.certiscan.LoginActivity;
import imc.certiscan.PackageActionActivity;
import imc.certiscan.R;
import imc.certiscan.dialog.ECMDataNotCompletedErrorDialog;
import imc.certiscan.dialog.ECMErrorDialog;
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
import imc.cloud.util.SubjectSiteMap;
import imc.database.StudySiteSubject;
import imc.database.StudySubject;
import imc.database.TagInfoRecord;
import imc.gui.util.MedicationUnitHelper;
import imc.tag.ECMMessage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

/**
 * Implements the service's ErrorListner so cloud and authorization failures come back here; only
 * the two authorization failures act, by logging out, and the other failure callbacks have empty
 * bodies.
 */
public class GoMainActivity extends MedicAppCompatActivity   implements IMCCloudServiceV2.ErrorListner {

    /**
     * Positions of the children inside the result_layout_container ViewFlipper; setDisplayedChild
     * takes a child index, so each value must match the position of the matching child view in the
     * layout.
     */
    private static final int LAYOUT_INDEX_PLEAS_SCANN               = 0 ;
    private static final int LAYOUT_INDEX_UPLOAD_SUCCESS            = 1 ;
    private static final int LAYOUT_INDEX_UPLOAD_FAULED             = 2 ;
    private static final int LAYOUT_INDEX_SCANN_FAILED              = 3 ;
    private static final int LAYOUT_INDEX_NETWORK_NOT_AVAILABLE     = 4 ;
    private static final int LAYOUT_INDEX_ECM_NOT_STARTED           = 5 ;
    private static final int LAYOUT_INDEX_ECM_NOT_SANE_ERROR        = 6 ;
    private static final int LAYOUT_INDEX_ECM_ERROR                 = 7 ;
    private static final int LAYOUT_INDEX_CLOUD_UNREACHABLE         = 8 ;


    /**
     * Milliseconds before mResetScreen returns to the scan prompt: 7000 after a successful upload,
     * 15000 after any failure, error or rejected-tag screen.
     */
    private static final int CLEAR_SUCCESS_UPLOAD_SCREN_TIMER = 1000 * 7 ;
    private static final int CLEAR_FAILED_UPLOAD_SCREN_TIMER  = 1000 * 15 ;
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected, both under
     * mIMCCloudServiceLock; it is null until binding completes, so most callers check it before
     * use.
     */
    private transient IMCCloudServiceV2 mBoundService;

    /**
     * The one NFC or tag error dialog on screen; each new dialog first dismisses the previous one
     * through mTagWarningMessageDetachedListner.
     */
    protected MedicDialog mNFCAlertIMCDialog;

    /**
     * Fair lock, so waiting threads acquire it in arrival order; it guards the service reference,
     * login and logout, and the package-action flag.
     */
    private final ReentrantLock mIMCCloudServiceLock = new ReentrantLock(true);


    private ViewFlipper mResultLayoutContainer ;
    private RelativeLayout mProgressBarContainer ;


    /**
     * On the local "IMC_CLOUD_CONNECTED" broadcast, logs in again with the service's stored
     * credentials, but only when the service is bound, not already registered or registering, and
     * auto-login is enabled.
     */
    private BroadcastReceiver mOnCloudConnectedListner = new BroadcastReceiver() {


            @Override
            public void onReceive(Context context, Intent intent) {
                mIMCCloudServiceLock.lock();
                try {
                    // The broadcast may arrive before binding completes or after a disconnect, so
                    // a null service skips the login.
                    if (mBoundService != null && !mBoundService.isRegisteredRegistering()){
                        if (mBoundService.isAutoLoginEnabled()) {
                            String email = mBoundService.getCurrentCredentialsEmail();
                            String password = mBoundService.getCurrentCredentialsPassword();


                            mBoundService.loggin(email, password);
                        }
                    }
                } finally {
                    mIMCCloudServiceLock.unlock();
                }
            }
        };


        /**
         * Parallel lists filled each time the switch-study dialog opens: the display name and the
         * study UUID share an index, and the index clicked in the dialog selects the UUID.
         */
        private List<String> mStudyList = new ArrayList<>() ;
        private List<String> mStudyUUIDList = new ArrayList<>() ;


    /**
     * Caches the flipper and progress container that every result handler changes, and registers
     * the connect receiver for the whole life of the activity, paused or not.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_go_main);


        mResultLayoutContainer = (ViewFlipper) findViewById(R.id.result_layout_container) ;
        mProgressBarContainer = (RelativeLayout) findViewById(R.id.progress_bar_container) ;




        // Paired with the unregister in onDestroy.
        LocalBroadcastManager.getInstance(getBaseContext()).registerReceiver(
                mOnCloudConnectedListner, new IntentFilter("IMC_CLOUD_CONNECTED"));


            // Each of the two text views goes through MedicationUnitHelper only if the layout
            // contains it.
            TextView placeYurPhoneHeader;
            placeYurPhoneHeader = findViewById(R.id.tv_hole_phone_near_device);
            if (placeYurPhoneHeader != null) {
                MedicationUnitHelper.replaceMedicationUnit(placeYurPhoneHeader);
            }
            placeYurPhoneHeader = findViewById(R.id.tv_try_scan_again_hold_phone_close_with_sound);
            if (placeYurPhoneHeader != null) {
                MedicationUnitHelper.replaceMedicationUnit(placeYurPhoneHeader);
            }

    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy so the receiver can no longer fire into a destroyed
        // activity.
        LocalBroadcastManager.getInstance(getBaseContext()).unregisterReceiver(mOnCloudConnectedListner);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The switch_study item is shown only for a bound service whose registration is a
        // MonitorRegistrationData listing more than one study; the service is usually not yet
        // bound on the first call, so onServiceConnected invalidates the menu to rerun this.
        getMenuInflater().inflate(R.menu.go_main, menu);
        if (mBoundService != null) {
            RegistrationData registrationData = mBoundService.getRegistrationData();
            if (registrationData != null && registrationData instanceof MonitorRegistrationData) {
                ArrayList<String> studies = registrationData.getListOfStudies();
                if (studies.size() > 1) {
                    MenuItem mi = menu.findItem(R.id.switch_study);
                    mi.setVisible(true);
                }
            }
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();


        // Opens the system NFC settings screen.
        if (id == R.id.nfc_setting) {
            Intent intent = new Intent(Settings.ACTION_NFC_SETTINGS);
            startActivity(intent);
            return true;
        }


        if (id == R.id.logout) {
            doLoggout();
            return true;
        }

        if (id == R.id.switch_study) {
            // Both lists are cleared first so entries from an earlier opening of the dialog do not
            // pile up.
            mStudyList.clear();
            mStudyUUIDList.clear();

            if (mBoundService != null) {
                RegistrationData registrationData = mBoundService.getRegistrationData();
                if (registrationData != null) {
                    String currentStudy = registrationData.getStudyID(this);
                    ArrayList<String> studies = registrationData.getListOfStudies();
                    int selectedStudy = -1;
                    // The lists are filled only when RESTAPIG2.enabled is true; otherwise they
                    // stay empty and the dialog opens with no entries.
                    if (RESTAPIG2.enabled) {
                        for (String uuid : studies) {
                            // A study with no known name is listed by its raw UUID, so the list
                            // always has one entry per UUID.
                            String name = RESTAPIG2.getNameByUUID(uuid);
                            if (name != null) {
                                mStudyList.add(name);
                            } else {
                                mStudyList.add(uuid);
                            }
                            mStudyUUIDList.add(uuid);

                            // Remembers the index of the current study; for studies A, B, C with B
                            // current, selectedStudy becomes 1 and the dialog opens with B
                            // checked.
                            if (uuid.equals(currentStudy)) {
                                selectedStudy = mStudyUUIDList.size() - 1;
                            }

                        }
                    }
                    AlertDialog.Builder builder;
                    builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.switch_study_title);
                    // With the current study found, a single-choice list marks it and the click
                    // handler dismisses the dialog; otherwise a plain item list is used, which
                    // AlertDialog closes by itself after a click.
                    if (selectedStudy != -1) {
                        builder.setSingleChoiceItems((CharSequence[]) mStudyList.toArray(new CharSequence[mStudyList.size()]), selectedStudy, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                String studyUUID = mStudyUUIDList.get(item);
                                onStudyChanged(studyUUID);
                                dialog.dismiss();
                            }
                        });
                    } else {
                        builder.setItems((CharSequence[]) mStudyList.toArray(new CharSequence[mStudyList.size()]), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                String studyUUID = mStudyUUIDList.get(item);
                                onStudyChanged(studyUUID);
                            }
                        });
                    }
                    AlertDialog alert = builder.create();
                    alert.show();

                }
            }


            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Switches the active study only for the five member types listed, casting the registration to
     * MonitorRegistrationData and storing the new study UUID; any other member type falls through
     * the switch and nothing changes.
     */
    private void onStudyChanged(String studyUUID) {
        if (mBoundService != null) {
            RegistrationData regData = mBoundService.getRegistrationData();
            new IDList(regData.getListOfSites(studyUUID));
            switch (mBoundService.getRegistrationData().getMemberType()) {
                case Admin:
                case Monitor:
                case SuperUser:
                case SuperAdmin:
                case Coordinator:
                    MonitorRegistrationData data = (MonitorRegistrationData) mBoundService.getRegistrationData();
                    data.setStudy(getBaseContext(), studyUUID);
                    break;
            }
        }
    }


        /**
         * Clears the reset-account flag, logs the service out and stops it under the service lock,
         * logs out of AppAuthManager, then replaces this screen with LoginActivity; used from the
         * menu and from both authorization failure callbacks.
         */
        private void doLoggout() {
            IMCCloudServiceV2.markResetAccountNeededFlagAsFalse(GoMainActivity.this);
            mIMCCloudServiceLock.lock();
            try {
                mBoundService.loggout();
                // onResume started the service with startService, so unbinding alone would leave
                // it running; stopSelf ends it.
                mBoundService.stopSelf();
            } finally {
                mIMCCloudServiceLock.unlock();
            }


            AppAuthManager appAuthManager = AppAuthManager.getInstance(getApplicationContext());
            appAuthManager.logout(true, true, null);


            Intent intent = new Intent(GoMainActivity.this, LoginActivity.class);

            startActivity(intent);
            finish();

        }

        /**
         * True only between a successful bindService and the matching unbindService, so onPause
         * never unbinds a connection that was not bound.
         */
        private boolean mServiceBindRequested = false ;

        @Override
        public void onResume() {
            // Starting the service before binding keeps it alive across the unbind done in each
            // onPause.
            Intent intent=new Intent(this,IMCCloudServiceV2.class);
            startService(intent);
            mServiceBindRequested = bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);


            super.onResume();

            // A result screen still shown when the activity comes back, for example after
            // PackageActionActivity returns, is reset to the scan prompt at once.
            if (mResultLayoutContainer.getDisplayedChild() != LAYOUT_INDEX_PLEAS_SCANN) {
                mResetScreenHandler.post(mResetScreen);
            }

        }

        @Override
        public void onPause() {

            // Any NFC error dialog is closed before the activity leaves the foreground.
            if (mNFCAlertIMCDialog != null) {
                mTagWarningMessageDetachedListner.messageDismissed();
            }
            if (mServiceBindRequested) {
                unbindService(mServiceConnection);
                mServiceBindRequested = false ;
            }
            super.onPause();
        }

        /**
         * Shows a plain error alert with one OK button that only closes it.
         */
        private void showErrorMessage(int resourceID ) {
            new AlertDialog.Builder(this)
                    .setTitle(R.string.error)
                    .setMessage(resourceID)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
        }

        /**
         * Keeps a second PackageActionActivity from opening while one is shown. It is cleared in
         * onActivityResult under PackageActionActivity.request_code.
         */
        private boolean isPackageActionActivityShowing = false ;
        /**
         * Opens PackageActionActivity for result with the tag record under "keyPackage" and the
         * subject-site map under "keySubjectSiteMap"; the flag is checked and set under the lock
         * so two callbacks cannot open two copies.
         */
        private void showPackageActionActivity(TagInfoRecord tagInfoRecord , SubjectSiteMap subjectSiteMap) {
            mIMCCloudServiceLock.lock();
            try {
                if (!isPackageActionActivityShowing) {
                    isPackageActionActivityShowing = true ;
                    Intent intent = new Intent(GoMainActivity.this, PackageActionActivity.class);

                    intent.putExtra("keyPackage", (Serializable) tagInfoRecord);
                    intent.putExtra("keySubjectSiteMap", subjectSiteMap);

                    startActivityForResult(intent, PackageActionActivity.request_code);
                }
            } finally {
                mIMCCloudServiceLock.unlock();
            }
        }


        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Only the package-action request clears the flag, so results for other request codes
            // leave it set.
            if (requestCode == PackageActionActivity.request_code)
            {

                isPackageActionActivityShowing = false ;
            }
            super.onActivityResult(requestCode, resultCode, data) ;
        }




    /**
     * Fair lock guarding mPackageSending and the result-screen changes made from tag callbacks and
     * upload callbacks.
     */
    private final ReentrantLock mECMSendingLock = new ReentrantLock(true);

    /**
     * Set in displayMessage when an upload starts and cleared by its success, failure or cancel;
     * while true a new tag message only shows a toast.
     */
    private boolean mPackageSending = false ;


    /**
     * Returns the flipper to the scan prompt and hides the progress bar; posted with a delay after
     * each result screen and removed when a new tag is discovered while no upload runs.
     */
    class ResetScreen implements  Runnable {

        @Override
        public void run() {
            mResultLayoutContainer.setDisplayedChild(LAYOUT_INDEX_PLEAS_SCANN);
            mProgressBarContainer.setVisibility(View.GONE);
        }
    }
    /**
     * Created while the activity is constructed, so the handler posts to the main thread's looper.
     */
    private Handler mResetScreenHandler = new Handler() ;
    private ResetScreen mResetScreen = new ResetScreen() ;



    /**
     * Callback of the upload in flight; a new upload marks the previous one canceled before
     * replacing it, so late results of the old upload are ignored.
     */
    private SendTagDataAndReturn mSendTagDataAndReturn ;

    /**
     * Receives the outcome of one sendTagData call and updates the result screens; mCanceled
     * blocks the success path and the two-argument failed path once this upload has been replaced
     * or canceled.
     */
    class SendTagDataAndReturn implements  IMCCloudAPIV2.SendTagDataCallback{
        private TagInfoRecord mTagInfoRecord ;
        private boolean mCanceled = false;

        public SendTagDataAndReturn (TagInfoRecord tagInfoRecord) {
            mTagInfoRecord = tagInfoRecord ;
        }

        /**
         * Besides marking this callback canceled, clears the sending flag and hides the progress
         * bar so the next tag can start an upload.
         */
        public void setCanceled() {
            mCanceled = true ;
            mECMSendingLock.lock();
            mPackageSending = false;
            mProgressBarContainer.setVisibility(View.GONE);
            mECMSendingLock.unlock();
        }



        /**
         * Drops the current callback, clears the sending flag, shows the upload-failed screen and
         * schedules the reset 15 seconds later.
         */
        private void processFailure () {
            mSendTagDataAndReturn = null ;
            mECMSendingLock.lock();
            mPackageSending = false;
            mProgressBarContainer.setVisibility(View.GONE);
            mResultLayoutContainer.setDisplayedChild(LAYOUT_INDEX_UPLOAD_FAULED);
            mResetScreenHandler.postDelayed(mResetScreen, CLEAR_FAILED_UPLOAD_SCREN_TIMER);
            mECMSendingLock.unlock();
        }

        @Override
        public void sendTagDataSuccess(final TagInfoRecord tagInfoRecord, String studyID, String siteID, String patientCode, String tagDataID, final String subjectUUID) {
            if (!mCanceled) {
                // Normally mSendTagDataAndReturn is this very object, so this call marks it
                // canceled, which blocks any later callback from the same upload, and also clears
                // the sending flag.
                if (mSendTagDataAndReturn != null) {
                    mSendTagDataAndReturn.setCanceled();
                }
                mSendTagDataAndReturn = null;
                mECMSendingLock.lock();
                mPackageSending = false;
                mResultLayoutContainer.setDisplayedChild(LAYOUT_INDEX_UPLOAD_SUCCESS);
                mResetScreenHandler.postDelayed(mResetScreen, CLEAR_SUCCESS_UPLOAD_SCREN_TIMER);
                mECMSendingLock.unlock();

                // Builds a new record from the study and subject UUID returned by the cloud,
                // keeping the scanned tag message, and passes it to the service.
                TagInfoRecord tagRecord = new TagInfoRecord(studyID, subjectUUID, tagInfoRecord.getTagMessage(), false);
                mBoundService.recievedTagFromNFC(tagRecord);

                // With no subject UUID returned and a monitor registration, fetches the
                // subject-site map for the active study and the sites of the returned study, then
                // opens PackageActionActivity with the original tag record.
                if (subjectUUID == null || subjectUUID.isEmpty()) {
                    RegistrationData registrationData = mBoundService.getRegistrationData();
                    if (registrationData != null && registrationData instanceof MonitorRegistrationData) {
                        MonitorRegistrationData monitorRegistrationData = (MonitorRegistrationData) registrationData;
                        String activeStudyID = monitorRegistrationData.getStudyID(getBaseContext());
                        IDList studyIDList = new IDList(monitorRegistrationData.getListOfSites(studyID));
                        mBoundService.getCloudAPI().getSubjectSiteMap(GoMainActivity.this, activeStudyID, studyIDList, new IMCCloudAPIV2.GetSubjectSiteMapCallback() {
                                    private void failed() {
                                        mProgressBarContainer.setVisibility(View.GONE);


                                        // On any failure of the fetch, falls back to the map
                                        // already cached in the service; with none cached an error
                                        // dialog is shown instead.
                                        SubjectSiteMap subjectSiteMap = mBoundService.getSubjectSiteMap();
                                        if (subjectSiteMap == null) {
                                            showErrorMessage(R.string.failed_to_get_patient_info);
                                        } else {
                                            showPackageActionActivity(tagInfoRecord, subjectSiteMap);
                                        }

                                    }

                                    @Override
                                    public void started(CommandCode commandCode) {

                                    }

                                    @Override
                                    public void getSubjectSiteMapSuccess(String studyID, IDList siteIDList, SubjectSiteMap subjectSiteMap) {
                                        mProgressBarContainer.setVisibility(View.GONE);

                                        // Caching the fetched map in the service gives later
                                        // failed fetches something to fall back on.
                                        mBoundService.setSubjectSiteMap(subjectSiteMap);
                                        showPackageActionActivity(tagInfoRecord, subjectSiteMap);
                                    }

                                    @Override
                                    public void cancel(CommandCode commandCode) {
                                        mProgressBarContainer.setVisibility(View.GONE);
                                    }

                                    @Override
                                    public void failed(CommandCode commandCode, CLOUD_API_ERROR_CODE failCode) {
                                        failed();
                                    }

                                    @Override
                                    public void invalidState(CommandCode commandCode, IMCCloudAPIV2.APIState neededState, IMCCloudAPIV2.APIState currentState) {
                                        failed();
                                    }

                                    @Override
                                    public void failed(CommandCode commandCode, CLOUD_APP_ERROR_CODE failCode) {
                                        failed();
                                    }

                                    @Override
                                    public void invalidCommand(CommandCode commandCode) {
                                        failed();
                                    }
                                }

                                , new Handler(), true);
                    }
                } else {
                    // With a subject UUID the success screen is enough; only the progress bar is
                    // hidden.
                    mProgressBarContainer.setVisibility(View.GONE);
                }


            }

        }



        @Override
        public void started(CommandCode commandCode) {

        }

        @Override
        public void failed(CommandCode commandCode, CLOUD_API_ERROR_CODE cloudApiErrorCode) {
            // Ignored once canceled; otherwise the upload is ended the same way as the other
            // failures.
            if (!mCanceled) {
                if (mSendTagDataAndReturn != null) {
                    mSendTagDataAndReturn.setCanceled();
                }
                processFailure();
            }
        }


        @Override
        public void failed(CommandCode commandCode, CLOUD_API_ERROR_CODE cloudApiErrorCode, TagInfoRecord tagInfoRecord) {
            // The failures from here on, including this one, go straight to processFailure.
            processFailure();
        }

        @Override
        public void cancel(CommandCode commandCode) {
            // Cancelling clears the sending state but leaves whatever result screen is shown.
            setCanceled();
        }

        @Override
        public void invalidState(CommandCode commandCode, IMCCloudAPIV2.APIState neededState, IMCCloudAPIV2.APIState currentState) {
            processFailure();
        }

        @Override
        public void failed(CommandCode commandCode, CLOUD_APP_ERROR_CODE cloudApiErrorCode) {
            processFailure();
        }

        @Override
        public void invalidCommand(CommandCode commandCode) {
            processFailure();
        }
    }




    /**
     * Entry point for each decoded tag message; synchronized on the activity so two messages are
     * never processed at once. An error code closes any old dialog and shows ECMErrorDialog with
     * that code, or ECMDataNotCompletedErrorDialog for TAG_COMMUNICATION_RETRY_FAILED; showing a
     * dialog fragment can throw IllegalStateException once the activity state is saved, which is
     * caught.
     */
    @Override
    public synchronized void displayMessage(ErrorCode errorCode, JSONObject jsonObject, final ECMMessage message) {
        if (errorCode != ErrorCode.NO_ERROR) {
            try {
                if (mNFCAlertIMCDialog != null) {
                    mTagWarningMessageDetachedListner.messageDismissed();
                } //dialog shall dismiss themselfs no need to reset
                if (errorCode != ErrorCode.TAG_COMMUNICATION_RETRY_FAILED) {
                    mNFCAlertIMCDialog = new ECMErrorDialog();
                    ((ECMErrorDialog) mNFCAlertIMCDialog).setErrorID(errorCode);
                    mNFCAlertIMCDialog.show(mTagWarningMessageDetachedListner, getSupportFragmentManager(), "nfc_disabled_dialog");

                } else {
                    mNFCAlertIMCDialog = new ECMDataNotCompletedErrorDialog();
                    mNFCAlertIMCDialog.show(mTagWarningMessageDetachedListner, getSupportFragmentManager(), "nfc_disabled_dialog");
                }
            } catch (IllegalStateException e) {
                // ignored: the dialog cannot be shown in the current activity state
            }
        } else {
            mECMSendingLock.lock();

            // Checks run in order: tag not sane, ECM not started, service not bound, no network;
            // the first that fails shows its screen with a 15-second reset, and only when all pass
            // does an upload start.
            if (!mPackageSending) {
                if (!message.isTagSane()) {
                    mProgressBarContainer.setVisibility(View.GONE);
                    mResultLayoutContainer.setDisplayedChild(LAYOUT_INDEX_ECM_NOT_SANE_ERROR);
                    mResetScreenHandler.postDelayed(mResetScreen, CLEAR_FAILED_UPLOAD_SCREN_TIMER);
                } else if (!message.isECMStarted()) {
                    mProgressBarContainer.setVisibility(View.GONE);
                    mResultLayoutContainer.setDisplayedChild(LAYOUT_INDEX_ECM_NOT_STARTED);
                    mResetScreenHandler.postDelayed(mResetScreen, CLEAR_FAILED_UPLOAD_SCREN_TIMER);

                } else if (mBoundService == null) {
                    mProgressBarContainer.setVisibility(View.GONE);
                    mResultLayoutContainer.setDisplayedChild(LAYOUT_INDEX_SCANN_FAILED);
                    mResetScreenHandler.postDelayed(mResetScreen, CLEAR_FAILED_UPLOAD_SCREN_TIMER);

                } else if (!mBoundService.isNetworkAvailable()) {
                    mProgressBarContainer.setVisibility(View.GONE);
                    mResultLayoutContainer.setDisplayedChild(LAYOUT_INDEX_NETWORK_NOT_AVAILABLE);
                    mResetScreenHandler.postDelayed(mResetScreen, CLEAR_FAILED_UPLOAD_SCREN_TIMER);
                } else {
                    mPackageSending = true;
                    mProgressBarContainer.setVisibility(View.VISIBLE);

                    // Looks up in the local database the subject last stored for this tag's ECM
                    // ID, used as a fallback for fields the tag lacks.
                    StudySubject tagSubject = mBoundService.getDBInterface().getTagDataSubject(message.getECMID());


                    // Patient code precedence: the tag's patient ID, then the stored subject, else
                    // an empty string; a tag without a patient ID whose stored subject is "P1"
                    // gives "P1".
                    String tmpPatientCode = "";
                    if (message.getPatientID() != null && !message.getPatientID().isEmpty()) {
                        tmpPatientCode = message.getPatientID();
                    } else if (tagSubject != null && tagSubject.getSubject() != null && !tagSubject.getSubject().isEmpty()) {
                        tmpPatientCode = tagSubject.getSubject();
                    }
                    // Study precedence: the tag's study, then the stored study, then the
                    // registration's current study.
                    String tmpStudyID = null;

                    if (message.getStudyID() != null && !message.getStudyID().isEmpty()) {
                        tmpStudyID = message.getStudyID();
                    } else if (tagSubject != null && tagSubject.getStudy() != null && !tagSubject.getStudy().isEmpty()) {
                        tmpStudyID = tagSubject.getStudy();
                    } else {
                        tmpStudyID = mBoundService.getRegistrationData().getStudyID(getBaseContext());
                    }

                    // The record is stored in the service before the upload; the returned flag
                    // later decides whether the registration's own site may be used.
                    boolean isPatientCodeSaved = mBoundService.recievedTagFromNFC(new TagInfoRecord(tmpStudyID, tmpPatientCode, message, true));


                    String tmpSiteID = "";
                    // only participant registrations send a site with the tag data
                    String siteID = null;
                    // The site is resolved only for a known study: the tag's site first, then the
                    // site of the stored subject (looked up only when a stored subject exists),
                    // then, if the record was saved, the site of the participant registration.
                    if (tmpStudyID != null && !tmpStudyID.isEmpty()) {
                        if (message.getSiteID() != null && !message.getSiteID().isEmpty()) {
                            tmpSiteID = message.getSiteID();
                        } else {
                            StudySiteSubject studySiteSubject = null;
                            if (tagSubject != null) {
                                studySiteSubject = mBoundService.getDBInterface().getSubject(tmpStudyID, tmpPatientCode);
                            }

                            if (studySiteSubject != null && studySiteSubject.getSite() != null && !studySiteSubject.getSite().isEmpty()) {
                                tmpSiteID = studySiteSubject.getSite();
                            } else if (isPatientCodeSaved) {
                                RegistrationData registrationData = mBoundService.getRegistrationData();
                                tmpSiteID = ((SubjectRegistrationData) registrationData).getSiteID();
                            }
                        }
                    }


                    Log.i("medic_debug_nfc_test", "--------------- found tag: " + tmpStudyID + ":" + tmpSiteID + ":" + tmpPatientCode + " (" + message.getECMID() + ")");


                    // A fresh record with the same study, patient code and message is the one
                    // uploaded and kept by the callback.
                    TagInfoRecord tagInfoRecord = new TagInfoRecord(tmpStudyID, tmpPatientCode, message, true);

                    RegistrationData registrationData ;
                    registrationData = mBoundService.getRegistrationData();
                    // A participant upload carries the participant UUID and the resolved site; any
                    // other registration uploads with RESTAPIG2.NoPatientID, no site, and the
                    // registration's current study, so a monitor scanning a tag from study X while
                    // study Y is active uploads under Y.
                    if (registrationData != null && registrationData instanceof SubjectRegistrationData) {
                        SubjectRegistrationData subjectRegistrationData = (SubjectRegistrationData) registrationData;
                        String currentParticipantUUID = subjectRegistrationData.getSubjectID();

                        if (currentParticipantUUID != null && tagSubject != null) {
                            currentParticipantUUID.equals(tagSubject.getSubject());
                        }
                        tagInfoRecord.setAssignedParticipantUUID(currentParticipantUUID);
                        siteID = tmpSiteID;
                    } else {
                        tagInfoRecord.setAssignedParticipantUUID(RESTAPIG2.NoPatientID);
                        tmpStudyID = mBoundService.getRegistrationData().getStudyID(getBaseContext());
                    }


                    // An older callback is canceled before the new one replaces it.
                    if (mSendTagDataAndReturn != null) {
                        mSendTagDataAndReturn.setCanceled();
                    }
                    mSendTagDataAndReturn = new SendTagDataAndReturn(tagInfoRecord);
                    mBoundService.sendTagData(tagInfoRecord, tmpStudyID, siteID, tmpPatientCode,null, mSendTagDataAndReturn);





                }
            } else {
                    // The new message is not queued; it is dropped after the toast.
                    Toast.makeText(getBaseContext(), getString(R.string.previous_msg_must_finish_upload),  Toast.LENGTH_SHORT).show();
            }
            mECMSendingLock.unlock();
        }
    }

    @Override
    public void displayManifest(ErrorCode errorCode, TagMessageManifest tagMessageManifest) {
        // The progress bar stays visible while an upload runs, since the upload callback hides it.
        mECMSendingLock.lock();

        if (!mPackageSending) {
            mProgressBarContainer.setVisibility(View.GONE); //no DialogMessage received
        }
        mECMSendingLock.unlock();
    }


    /**
     * Maps a tag read error to a screen: communication failures to scan-failed, CANCELED to the
     * scan prompt, corruption codes to the not-sane screen, anything else to the generic ECM
     * error; every case, CANCELED included, schedules the 15-second reset.
     */
    @Override
    public void messageError(ErrorCode errorCode, Exception e) {
        mECMSendingLock.lock();

        switch (errorCode) {
            case EMPTY_REPLY:
            case NO_PACKET_DATA_BYTES:
            case UNKNOWN_TAG_COMM_ERROR:
            case TAG_COMMUNICATION_RETRY_FAILED: {
                mResultLayoutContainer.setDisplayedChild(LAYOUT_INDEX_SCANN_FAILED);
                break;
            }
            case CANCELED: {
                mResultLayoutContainer.setDisplayedChild(LAYOUT_INDEX_PLEAS_SCANN);
                break;
            }
            case ECM_ID_CORRUPTED:
            case EEPROM_CORRUPTED:
            case TAG_DATA_CORRUPTED :
            case DYNAMIC_BUFFERS_CORRUPTED:
                mResultLayoutContainer.setDisplayedChild(LAYOUT_INDEX_ECM_NOT_SANE_ERROR);
                break;
            default: {
                mResultLayoutContainer.setDisplayedChild(LAYOUT_INDEX_ECM_ERROR);
                break;
            }

        }
        mResetScreenHandler.postDelayed(mResetScreen, CLEAR_FAILED_UPLOAD_SCREN_TIMER);

        if (!mPackageSending) {
            mProgressBarContainer.setVisibility(View.GONE); //no DialogMessage received
        }
        mECMSendingLock.unlock();
    }

    /**
     * Returns to the scan prompt without scheduling a reset; the progress bar is hidden only when
     * no upload runs.
     */
    @Override
    public void onMessageCommandCanceled() {
        mECMSendingLock.lock();

        mResultLayoutContainer.setDisplayedChild(LAYOUT_INDEX_PLEAS_SCANN);
        if (!mPackageSending) {
            mProgressBarContainer.setVisibility(View.GONE); //no DialogMessage received
        }
        mECMSendingLock.unlock();
    }


    /**
     * Called when a tag is seen: shows the progress bar and scan prompt, and removes a pending
     * reset only when no upload runs, so a reset scheduled during an upload still fires.
     */
    @Override
    protected void discoveredTagMessage() {
        mECMSendingLock.lock();

        if (!mPackageSending) {
            mResetScreenHandler.removeCallbacks(mResetScreen);
        }
        mProgressBarContainer.setVisibility(View.VISIBLE);
        mResultLayoutContainer.setDisplayedChild(LAYOUT_INDEX_PLEAS_SCANN);
        mECMSendingLock.unlock();
    }
    @Override
    protected void noNfcHardwareDetected() {
        // Missing NFC hardware is handled like disabled NFC, showing the NFC-disabled alert.
        onNfcHardwareEnabled(false);
    }

    @Override
    protected void onNfcHardwareEnabled(boolean enabled) {
        try {
            // Any earlier dialog is dismissed first; enabling NFC only dismisses, and only
            // disabling shows a new alert.
            if (mNFCAlertIMCDialog != null) {
                mTagWarningMessageDetachedListner.messageDismissed();
            } //dialog shall dismiss themselfs no need to reset
            if (!enabled) {
                mNFCAlertIMCDialog = new NfcDisabledAlert();
                mNFCAlertIMCDialog.show(mTagWarningMessageDetachedListner, getSupportFragmentManager(), "nfc_disabled_dialog");
            }
        } catch (IllegalStateException e) {
            // ignored: the dialog cannot be shown in the current activity state
        }

    }

    @Override
    protected void onTimeZoneChanged() {

    }

    @Override
    protected void trueTimeSetup() {

    }

    @Override
    public void failedNotAuthorized(CommandCode commandCode) {
        // Authorization failures both show a toast and then log out through doLoggout.
        Toast.makeText(getBaseContext(), getString(R.string.failed_authorized_log_out),  Toast.LENGTH_LONG).show();
        doLoggout();
    }

    @Override
    public void failedInvalidAuthentication(CommandCode commandCode) {
        Toast.makeText(getBaseContext(), getString(R.string.not_registered_logout),  Toast.LENGTH_LONG).show();
        doLoggout();
    }

    /**
     * The failure callbacks from here on have empty bodies, so those failures change no screen.
     */
    @Override
    public void failedNoMembersOrStudyChanged(CommandCode commandCode, boolean p_b_switch_llocate_members_button_required) {

    }

    @Override
    public void failed(CommandCode commandCode) {

    }

    @Override
    public void failedIntegretyError(CommandCode commandCode) {

    }


    /**
     * Binding callbacks for IMCCloudServiceV2; both take mIMCCloudServiceLock so the reference
     * never changes during a login or logout.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mIMCCloudServiceLock.lock();
            mBoundService = null ;
            mIMCCloudServiceLock.unlock();
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mIMCCloudServiceLock.lock();

            // Registering as error listener routes the service's authorization and cloud failures
            // to the callbacks above.
            mBoundService = ((IMCCloudServiceV2.IMCCloudServiceBinder)service).getService();
            mBoundService.setErrorListner(GoMainActivity.this);
            // Logs in with the stored credentials when the service is already connected and not
            // registered or registering; unlike the broadcast receiver, this path does not check
            // auto-login.
            if (mBoundService.isConnected() && !mBoundService.isRegisteredRegistering()) {
                String email = mBoundService.getCurrentCredentialsEmail();
                String password = mBoundService.getCurrentCredentialsPassword();


                mBoundService.loggin(email, password);
            }
            invalidateOptionsMenu(); // recheck if we need multi study button;

            mIMCCloudServiceLock.unlock();
        }
    };



    /**
     * Progress updates and tag withdrawal change nothing on this screen.
     */
    @Override
    public void onProgressUpdate(String message, int progress, int max, boolean p_indeterminate) {

    }

    @Override
    public void onTagWithdraw() {


    }

    /**
     * Cloud, app, unreachable and deprecated failures are ignored on this screen.
     */
    @Override
    public void failedCloudError(CommandCode commandCode) {

    }

    @Override
    public void failedAppError(CommandCode commandCode) {

    }

    @Override
    public void failedCloudCannotBeReached(CommandCode commandCode) {

    }

    @Override
    public void failedDeprecated(CommandCode commandCode) {

    }

    /**
     * Shared dismiss hook passed to every dialog shown here and also called directly before a
     * dialog is replaced.
     */
    protected TagWarningMessageDetachedListner  mTagWarningMessageDetachedListner = new TagWarningMessageDetachedListner() {
        @Override
        public void messageDismissed() {
            // Dismisses and forgets the dialog only while it has a showing Dialog; otherwise the
            // reference is kept as is.
            if (mNFCAlertIMCDialog != null && mNFCAlertIMCDialog.getDialog() != null && mNFCAlertIMCDialog.getDialog().isShowing()) {
                mNFCAlertIMCDialog.dismiss();
                mNFCAlertIMCDialog = null ;
            }
        }

        @Override
        public void messageDestroyed() {

        }
    };


}
