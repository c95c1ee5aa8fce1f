/*
 * Runs the main screen for a monitor-type user. It shows one study subject's dose events,
 * treatment regimen and medication selection in a tab fragment and a sliding panel, all built from
 * the shared model mDisplayData. On resume it starts and binds the cloud service, and the
 * connection callback either sends the user to another screen or restores the study and subject.
 * Tags read over NFC are saved locally, shown at once and uploaded, and the upload callback may
 * reassign the subject. Local broadcasts add or remove tag records, and changes to a subject
 * already on screen are merged after a short countdown. A repeating heartbeat keeps the selected
 * subject in sync while the activity is resumed.
 */
package imc.certiscan;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.instacart.library.truetime.TrueTime;
import com.nortafen.lib.medicnfc.ErrorCode;
import com.nortafen.lib.medicnfc.MedicAppCompatActivity;
import com.nortafen.lib.medicnfc.dialog.MedicDialog;
import com.nortafen.lib.medicnfc.dialog.MedicDialogBinaryChoice;
import com.nortafen.lib.medicnfc.dialog.NfcDisabledAlert;
import com.nortafen.lib.medicnfc.dialog.TagWarningMessageDetachedListner;
import com.nortafen.lib.medicnfc.tagmessage.manifest.TagMessageManifest;

import imc.certiscan.app.SubjectActivity;
import imc.certiscan.dialog.AppErrorDialog;
import imc.certiscan.dialog.CloudReturnErrorDialog;
import imc.certiscan.dialog.ECMDataNotCompletedErrorDialog;
import imc.certiscan.dialog.ECMErrorDialog;
import imc.certiscan.dialog.PhoneTimeMissmatchDialog;
import imc.certiscan.go.GoMainActivity;
import imc.certiscan.wiget.TagDataCardView;
import imc.cloud.api.CLOUD_API_ERROR_CODE;
import imc.cloud.api.CLOUD_APP_ERROR_CODE;
import imc.cloud.api.CommandCode;
import imc.cloud.api.IMCCloudAPIV2;
import imc.cloud.api.IMCCloudServiceV2;
import imc.cloud.api.MonitorRegistrationData;
import imc.cloud.api.RESTAPIG2;
import imc.cloud.api.RESTAPIV2Services;
import imc.cloud.api.RegistrationData;
import imc.cloud.api.SubjectRegistrationData;
import imc.cloud.api.SubjectTreatmentRegimenRecord;
import imc.cloud.api.TreatmentRegimenRecord;
import imc.cloud.appauth.AppAuthManager;
import imc.cloud.util.IDList;
import imc.cloud.util.SubjectSiteMap;
import imc.compliance.treatment_regimen.MedicEventStore;
import imc.compliance.treatment_regimen.PackageConfig;
import imc.compliance.treatment_regimen.TreatmentRegimen;
import imc.compliance.types.ComplianceUnitType;
import imc.data_store.DisplayData;
import imc.data_store.MedicationSelectionEntry;
import imc.database.StudySiteSubject;
import imc.database.StudySubject;
import imc.database.TagInfoRecord;
import imc.gui.cardlayout.ImcManagerSelectedInterface;
import imc.gui.cardlayout.TagCardActivityInterface;
import imc.gui.graphs.histogram_activity.compliance.ComplianceLimits;
import imc.gui.layout.SlidingPanelLoewrView;
import imc.gui.tablayout.ImcTabFragment;
import imc.notification.RegimenAlarmBroadcastReceiver;
import imc.slidinguppanel.PanelController;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import imc.tag.ECMMessage;
import imc.tag.MedicDoseEvent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.joda.time.DateTime;
import org.json.JSONObject;

/**
 * Most of the interface getters below read from mDisplayData. When it is null they return an empty
 * list, null, -1 or NOT_DEFINED, so the fragments never need their own null checks on the model.
 */
public class MainActivity extends MedicAppCompatActivity implements TagCardActivityInterface, PackageConfigurationSelectionInterface, SlidingPanelLoewrView.PanelDateSelectedInterface, ImcManagerSelectedInterface, IMCCloudServiceV2.ErrorListner {
    /**
     * Request code passed to startActivityForResult for SubjectSelectorActivity and matched again
     * in onActivityResult.
     */
    public static final int SUBJECT_SELECTION_REQUEST_CODE = 926;

    boolean isUp;
    /**
     * Set in onServiceConnected and set back to null in onServiceDisconnected, both while
     * mIMCCloudServiceLock is held. It stays null between creation and the first connection.
     */
    private transient IMCCloudServiceV2 mBoundService;
    /**
     * Single slot shared by the NFC, cloud and app error dialogs, the NFC-disabled alert and the
     * logout confirmation. Each path that shows a dialog first closes the current one through
     * mTagWarningMessageDetachedListner, so at most one of these dialogs is tracked at a time.
     */
    private MedicDialog mNFCAlertIMCDialog;
    private PackageConfigurationSelectionDialog mPackageConfigurationSelectionDialog;
    /**
     * Model of the selected study and subject: its events, treatment regimen and medication-type
     * selection. Every redraw reads from it.
     */
    private DisplayData mDisplayData = new DisplayData();
    /**
     * The true argument makes the lock fair, so waiting threads take it in arrival order. It
     * guards mBoundService and the flag that prevents PackageActionActivity from opening twice.
     */
    private final ReentrantLock mIMCCloudServiceLock = new ReentrantLock(true);
    /**
     * True only between onResume and onPause. While it is false, setFragmentToScreen records a
     * pending redraw instead of touching fragments.
     */
    private boolean isActivityVisible = false;
    private LinearLayout mTitleLayout;
    private LinearLayout mMedicationSelection;

    private TextView mAppTitle;
    private TextView mAppSubTitle;
    private ImageView mAppSubTitleIcon;
    private DrawerLayout mDrawerLayout;
    private TextView mUserEmail;
    private Spinner mStudyListSpinner;
    private ArrayAdapter mStudyAdapter;
    private SubjectHistoryListView mSubjectHistoryListView;
    private ActionBarDrawerToggle mDrawerToggle;
    private CoordinatorLayout mTagDataWidjetContainer;
    private SlidingPanelLoewrView mSlidingPanelLoewrView;
    private PanelController mSlidingUpPanel;
    private View mDataChangedNotifyer;
    private TextView mDataDisplayCountdown;
    private PhoneTimeMissmatchDialog mPhoneTimeMissmatchDialog;

    private Handler mHandler;
    /**
     * Self-rescheduling runnable created once in initSubjectSyncHeartbeat and posted on mHandler.
     */
    private Runnable mDoSyncHeartbeat;
    /**
     * Heartbeat delays in milliseconds: 1 s for the first run after resume, 10 s between runs on
     * Wi-Fi, and 60 s on any other network or when no service is bound.
     */
    private static final int SHALOW_DATA_SYNC_INIT = 1000;
    private static final int SHALOW_DATA_SYNC_WIFI = 10000;
    private static final int SHALOW_DATA_SYNC_MOBILE = 60000;
    /**
     * Non-null while a countdown is pending or running. runNewDataTimer and
     * runNewDataTimerAfterPackageDeleted check it so that only one countdown exists at a time.
     */
    private NewDataTimer mNewDataTimer;

    private RelativeLayout mProgressBarContainer;

    private BroadcastReceiver mOnCloudConnectedListner = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Holding the lock keeps mBoundService from being replaced or set to null between the
            // null check and the login call. Login is repeated with the stored credentials only
            // when the service is neither registered nor registering and auto-login is on.
            mIMCCloudServiceLock.lock();
            try {
                if (mBoundService != null) {
                    if (!mBoundService.isRegisteredRegistering() && mBoundService.isAutoLoginEnabled()) {
                        String email = mBoundService.getCurrentCredentialsEmail();
                        String password = mBoundService.getCurrentCredentialsPassword();
                        mBoundService.loggin(email,password);
                    }
                }
            } finally {
                mIMCCloudServiceLock.unlock();
            }
        }
    };

    private TagWarningMessageDetachedListner mTagWarningMessageDetachedListner = new TagWarningMessageDetachedListner() {
            @Override
            public void messageDismissed() {
                // The slot is cleared only when the dialog is actually showing. Callers that must
                // empty the slot in every case, such as onPause and the logout button, set it to
                // null themselves afterwards.
                if (mNFCAlertIMCDialog != null && mNFCAlertIMCDialog.getDialog() != null && mNFCAlertIMCDialog.getDialog().isShowing()) {
                    mNFCAlertIMCDialog.dismiss();
                    mNFCAlertIMCDialog = null;
                }
            }

            @Override
            public void messageDestroyed() {
            }
    };
    
    private BroadcastReceiver mOnNewECMData = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive before a subject is selected are dropped, because there is no
            // subject to compare their IDs against.
            if (mDisplayData == null || mDisplayData.getStudyId() == null || mDisplayData.getSubjectId() == null) {
                return;
            }
            // A broadcast carries either all three extras (study ID, subject ID and a list of tag
            // records) or none of them. Only the first kind is merged record by record.
            if(intent.hasExtra("updated_study_list") && intent.hasExtra("updated_subjects_list") && intent.hasExtra("updated_subject_tag_list")) {
                String studyID = intent.getStringExtra("updated_study_list");
                String subjectID = intent.getStringExtra("updated_subjects_list");
                ArrayList<TagInfoRecord> list = intent.getParcelableArrayListExtra("updated_subject_tag_list");
                // Records for any other study or subject, or a missing or empty list, leave the
                // screen unchanged. contentEquals compares string content, so equal IDs from
                // different String objects still match.
                if (studyID == null || !mDisplayData.getStudyId().contentEquals(studyID) || subjectID == null || !mDisplayData.getSubjectId().contentEquals(subjectID) || list == null || list.isEmpty()) {
                    return;
                }


                // When nothing is on screen yet there is nothing to disturb, so the records are
                // merged and drawn immediately without a countdown.
                if (mDisplayData.getEvents().isEmpty()) {
                    for (TagInfoRecord record : list) {
                        mDisplayData.addPackageToMessage(record);
                    }
                    setFragmentToScreen(false);
                } else {
                    for (TagInfoRecord record : list) {
                        // Queue only records whose data is not shown yet
                        if (mDisplayData.isDataMissing(record.getTagMessage())) {
                            // The queue is keyed by ECM ID. If the same record arrives twice
                            // during one countdown, the later copy replaces the earlier one, so
                            // each record is merged only once.
                            mPendingDisplayData.put(record.getTagMessage().getECMID(), record);
                        }
                    }
                    // If a countdown is already running this call does nothing. That countdown's
                    // onPostExecute still merges the records just queued, because it reads the
                    // whole queue when it finishes.
                    runNewDataTimer();
                }
            } else {
                // No tag data attached: reload the treatment regimen and refresh the screen
                loadSubjectTreatmentRegimen();
                setFragmentToScreen(false);
            }



        }
    };

    private BroadcastReceiver mOnRemovedECMData = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // As with new data, removals are ignored until a study and subject are selected.
            if(mDisplayData == null || mDisplayData.getStudyId() == null || mDisplayData.getSubjectId() == null) {
                return;
            }
            if(intent.hasExtra("imc_tag_data")) {
                TagInfoRecord record = intent.getParcelableExtra("imc_tag_data");
                if(record == null) {
                    return;
                }
                String studyID = record.getStudyID();
                String subjectID = record.getSubjectID();
                // The study and subject IDs are taken from the record itself, not from separate
                // extras, and the record must belong to the subject on screen.
                if(studyID == null || !mDisplayData.getStudyId().contentEquals(studyID) || subjectID == null || !mDisplayData.getSubjectId().contentEquals(subjectID)) {
                    return;
                }
                // The record leaves the model at once. Only the redraw is delayed, by the
                // countdown that follows.
                mDisplayData.removePackageToMessage(record.getTagMessage());
                // This starts a countdown even when the pending queue is empty, so the change
                // notifier appears and the screen redraws when the countdown ends.
                runNewDataTimerAfterPackageDeleted();
            }

        }
    };

    private BroadcastReceiver mOnNewSubject = new BroadcastReceiver() {
        // Registered in onCreate for "subject_update" and unregistered in onDestroy; receiving the
        // broadcast changes nothing here.
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    };
    private ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Empties both study lists and refreshes the adapter, so the drawer spinner shows no
            // studies while no service is connected.
            mIMCCloudServiceLock.lock();
            try {
                mStudyList.clear();
                mStudyUUIDList.clear();
                if (mStudyAdapter != null) {
                    mStudyAdapter.notifyDataSetChanged();
                }
                mBoundService = null;
            } finally {
                mIMCCloudServiceLock.unlock();
            }
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Steps after binding, in order: store the service, show the account email, attach the
            // login and error listeners, route the user by registration type, force a password
            // change if needed, log in again if connected, restore the last subject, rebuild the
            // study spinner, then call checkBackgrowndScanning.
            mIMCCloudServiceLock.lock();
            try {
                mBoundService = ((IMCCloudServiceV2.IMCCloudServiceBinder) service).getService();
                if(mUserEmail != null && mBoundService.getRegistrationData() != null) {
                    mUserEmail.setVisibility(View.VISIBLE);
                    mUserEmail.setText(mBoundService.getRegistrationData().getEmailAddress());
                }

                mBoundService.setLoginListner(mLoginListner);
                mBoundService.setErrorListner(MainActivity.this);

                RegistrationData registrationData = mBoundService.getRegistrationData();
                // Routing example: a CertiScan Go user goes to GoMainActivity, a
                // SubjectRegistrationData goes to SubjectActivity, and anything else that is not
                // MonitorRegistrationData, including null, is logged out. Each route finishes this
                // activity and returns before any study data is loaded.
                if(registrationData != null && registrationData.isCertiScanGoUser(MainActivity.this)){
                    Intent intent = new Intent(MainActivity.this, GoMainActivity.class);
                    startActivity(intent);
                    finish();
                    return;
                } else if(registrationData instanceof SubjectRegistrationData) {
                    Intent intent = new Intent(MainActivity.this, SubjectActivity.class);
                    startActivity(intent);
                    finish();
                    return;
                } else if(!(registrationData instanceof MonitorRegistrationData)) {
                    loggout();
                    return;
                }

                // A pending password change for a registered account replaces this screen with
                // UpdatePasswordActivity.
                if(mBoundService.getRegistrationData().isChangePassword() && mBoundService != null && mBoundService.isRegistered()) {
                    Intent intent = new Intent(MainActivity.this, UpdatePasswordActivity.class);
                    startActivity(intent);
                    finish();
                    return;
                }

                if (mBoundService.isConnected()) {
                    // The result of this login arrives later through mLoginListner, which may
                    // switch the study or leave this screen.
                    if (!mBoundService.isRegisteredRegistering()) {
                        String email = mBoundService.getCurrentCredentialsEmail();
                        String password = mBoundService.getCurrentCredentialsPassword();
                        mBoundService.loggin(email, password);
                    }

                }



                String studyID = mBoundService.getRegistrationData().getStudyID(getBaseContext());

                // A null site filter is passed here. The subject remembered by the history view is
                // selected again only if the database still lists it for the current study, so a
                // deleted subject is not restored.
                IDList idList = mBoundService.getDBInterface().getSubjectIDs(studyID,null);

                mSubjectHistoryListView.setStudyId(studyID);
                String currentSubject = mSubjectHistoryListView.getCurrentSubject();

                if(mSubjectHistoryListView.getSubjectListCount() > 0 && currentSubject != null && idList.getList().contains(currentSubject)) {
                    subjectSelected(studyID, currentSubject);
                }


                String currentStudyID = mBoundService.getRegistrationData().getStudyID(getBaseContext());

                // The two lists are kept parallel: mStudyList holds the label the spinner
                // displays, and mStudyUUIDList holds the ID at the same index. For example, with
                // studies [A, B], a name "Trial X" for A and no name for B, the labels are [Trial
                // X, B] and the IDs are [A, B].
                mStudyList.clear();
                mStudyUUIDList.clear();
                ArrayList<String> studies = mBoundService.getRegistrationData().getListOfStudies();
                if(RESTAPIG2.enabled) {
                    for(String study_id: studies) {
                        String study_name = RESTAPIG2.getNameByUUID(study_id);
                        if(study_name == null) {
                            mStudyList.add(study_id);
                        } else {
                            mStudyList.add(study_name);
                        }
                        mStudyUUIDList.add(study_id);
                    }
                } else {
                    mStudyList.addAll(studies);
                    mStudyUUIDList.addAll(studies);
                }

                // The spinner is selected by index from mStudyUUIDList because mStudyList may
                // contain names instead of IDs.
                if(mStudyAdapter != null) {
                    mStudyAdapter.notifyDataSetChanged();
                    if(mStudyListSpinner != null && mStudyUUIDList.contains(currentStudyID)) {
                        mStudyListSpinner.setSelection(mStudyUUIDList.indexOf(currentStudyID));
                    }
                }

                if(mBoundService.isRegistered()) {
                    RESTAPIV2Services.clearAuthenticationInfo();
                }

                checkBackgrowndScanning();
            } finally {
                mIMCCloudServiceLock.unlock();
            }
        }
    };

    /**
     * Set when a redraw is requested while the activity is hidden. onResume checks it and redraws
     * once.
     */
    private boolean mRefreshScreen = false;
    /**
     * Holds the result of bindService, so onPause calls unbindService only after a bind that
     * succeeded.
     */
    private boolean mServiceBound = false;
    /**
     * Stops a second PackageActionActivity from starting while one is open. It is set under
     * mIMCCloudServiceLock and cleared when that activity returns a result.
     */
    private boolean isPackageActionActivityShowing = false;

    /**
     * mStudyAdapter wraps this list object directly. Clearing or filling it and then calling
     * notifyDataSetChanged is enough to update the spinner.
     */
    private List<String> mStudyList = new ArrayList<>();
    private List<String> mStudyUUIDList = new ArrayList<>();
    /**
     * Receives login outcomes from the service. A subject login leaves for the subject or Go
     * screen, a plain RegistrationData logs out, and a monitor login picks a study or asks the
     * user to choose a site and study.
     */
    private IMCCloudServiceV2.LoginListner mLoginListner = new IMCCloudServiceV2.LoginListner() {
        @Override
        public void logginStarted() {
        }

        @Override
        public void logginSuccessful(SubjectRegistrationData subjectRegistrationData) {
            // Whichever branch runs, this activity finishes. A Go user goes to GoMainActivity and
            // every other subject login goes to SubjectActivity.
            if(subjectRegistrationData!= null && subjectRegistrationData.isCertiScanGoUser(MainActivity.this)){
                Intent intent = new Intent(MainActivity.this, GoMainActivity.class);
                startActivity(intent);
                finish();
            } else {
                Intent intent = new Intent(MainActivity.this, SubjectActivity.class);
                startActivity(intent);
                finish();
            }
        }

        @Override
        public void logginSuccessful(RegistrationData RegistrationData) {
            // A registration that is neither a subject nor a monitor cannot use this screen, so
            // the session is ended.
            loggout();
        }

        @Override
        public void logginSuccessful(MonitorRegistrationData monitorRegistrationData) {
            // The stored study is kept only if it is still in the account's list; otherwise the
            // first listed study is used. For example, a stored "S9" with studies [S1, S2] becomes
            // S1. With an empty list the value is left as it is, but that case goes to
            // SiteStudySelectionActivity below.
            String currentStudyID = monitorRegistrationData.getStudyID(getBaseContext());
            if((currentStudyID == null || !monitorRegistrationData.getListOfStudies().contains(currentStudyID)) && !monitorRegistrationData.getListOfStudies().isEmpty()) {
                currentStudyID = monitorRegistrationData.getListOfStudies().get(0);
            }

            // Same password-change check as on connection, run here because a fresh login may be
            // the first time the flag is seen.
            if(monitorRegistrationData.isChangePassword() && mBoundService != null && mBoundService.isRegistered()) {
                Intent intent = new Intent(MainActivity.this, UpdatePasswordActivity.class);
                startActivity(intent);
                finish();
                return;
            }

            // The study lists are rebuilt the same way as in onServiceConnected, and then
            // onStudyChanged loads the chosen study with no particular subject.
            if(!monitorRegistrationData.getListOfStudies().isEmpty()) {
                mStudyList.clear();
                mStudyUUIDList.clear();
                ArrayList<String> studies = monitorRegistrationData.getListOfStudies();
                if(RESTAPIG2.enabled) {
                    for(String study_id: studies) {
                        String name = RESTAPIG2.getNameByUUID(study_id);
                        if(name == null) {
                            mStudyList.add(study_id);
                        } else {
                            mStudyList.add(name);
                        }
                        mStudyUUIDList.add(study_id);
                    }
                } else {
                    mStudyList.addAll(studies);
                    mStudyUUIDList.addAll(studies);
                }
                if (mStudyAdapter != null) {
                    mStudyAdapter.notifyDataSetChanged();
                    if (mStudyListSpinner != null && mStudyUUIDList.contains(currentStudyID)) {
                        mStudyListSpinner.setSelection(mStudyUUIDList.indexOf(currentStudyID));
                    }
                }
                onStudyChanged(currentStudyID, null);
            } else {
                // An account with no studies cannot show any data here, so the user is sent to
                // pick a site and study and this activity finishes.
                Intent intent = new Intent(getBaseContext(), SiteStudySelectionActivity.class);
                startActivity(intent);
                finish();
            }
        }

        @Override
        public void logginInvalidState(IMCCloudAPIV2.APIState from, IMCCloudAPIV2.APIState to) {
        }

        @Override
        public void selectPatient(SubjectRegistrationData subjectRegistrationData) {
            // Delegates the patient choice to the registration data's default choice.
            subjectRegistrationData.setDefaultSelectedPatient();
        }

        @Override
        public void logginCancel() {
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The heartbeat runnable is created here, before onResume posts it. The receivers
        // registered here are unregistered in onDestroy, and the toolbar is set as the action bar
        // before setupDrawer builds its toggle.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // This Handler is created on the main thread, so the heartbeat and the delayed tag
        // deletion both run on the UI thread.
        mHandler = new Handler();


        initSubjectSyncHeartbeat();

        // LocalBroadcastManager delivers only within this process. The action strings must match
        // those used by the senders.
        LocalBroadcastManager bm = LocalBroadcastManager.getInstance(getBaseContext());
        bm.registerReceiver(mOnCloudConnectedListner, new IntentFilter("IMC_CLOUD_CONNECTED"));
        bm.registerReceiver(mOnNewECMData, new IntentFilter("imc_new_ecm_data"));
        bm.registerReceiver(mOnNewSubject, new IntentFilter("subject_update"));
        bm.registerReceiver(mOnRemovedECMData, new IntentFilter("imc_delete_ecm_data"));

        LinearLayout mDefaultInvestigatorDashboardInformation = (LinearLayout) findViewById(R.id.not_selected_investigator_information);
        mDefaultInvestigatorDashboardInformation.setVisibility(View.VISIBLE);

        mSlidingUpPanel = (PanelController) findViewById(R.id.sliding_up_panel);
        mSlidingPanelLoewrView = (SlidingPanelLoewrView) mSlidingUpPanel.findViewById(R.id.sliding_panel_lower_view);
        mProgressBarContainer = (RelativeLayout) findViewById(R.id.progress_bar_container);
        mTagDataWidjetContainer = (CoordinatorLayout) findViewById(R.id.tag_data_widjet_container);


        mDataChangedNotifyer = findViewById(R.id.data_changed_notifyer);
        // The changed-data notifier stays hidden until a countdown starts and slides it into view.
        mDataChangedNotifyer.setVisibility(View.INVISIBLE);
        isUp = true;
        mDataDisplayCountdown = (TextView) findViewById(R.id.data_display_countdown);

        mSlidingUpPanel.setPanelListener(new PanelController.PanelListener() {
            @Override
            public void initPanelState(SlidingUpPanelLayout.PanelState state) {
                // Scrolling in the lower view is unlocked only while the panel is fully expanded.
                // A drag in progress keeps the current lock state, and every other state locks
                // scrolling.
                switch (state) {
                    case EXPANDED:
                        if (mSlidingPanelLoewrView != null) {
                            mSlidingPanelLoewrView.unlockScrolls();
                        }
                        break;
                    case DRAGGING:

                        break;
                    default:
                        if (mSlidingPanelLoewrView != null) {
                            mSlidingPanelLoewrView.lockScrolls();
                        }
                        break;
                }
            }

            @Override
            public void onPanelSlide(float slideOffset) {
            }

            @Override
            public void onPanelStateChanged(SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                // Each state change is handled exactly like the initial state.
                initPanelState(newState);
            }
        });


        setPanelVisible();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_main);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        setSupportActionBar(toolbar);
        setupDrawer();

        // The toolbar's back icon is reused as a hamburger icon that opens the drawer.
        ImageView drawerOpen = (ImageView) toolbar.findViewById(R.id.app_back);
        drawerOpen.setImageResource(R.drawable.imc_hamburger_icon_white);
        drawerOpen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mDrawerLayout.openDrawer(Gravity.LEFT);
            }
        });


        mAppTitle = (TextView) toolbar.findViewById(R.id.app_title);
        mMedicationSelection = (LinearLayout) toolbar.findViewById(R.id.medication_selection);
        mAppSubTitle = (TextView) toolbar.findViewById(R.id.app_sub_title);
        mAppSubTitleIcon = (ImageView) toolbar.findViewById(R.id.app_sub_title_icon);
        mTitleLayout = (LinearLayout) toolbar.findViewById(R.id.title_layout);
        mTitleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Any open selection dialog is closed first, so tapping the title again does not
                // stack dialogs.
                if (mPackageConfigurationSelectionDialog != null && mPackageConfigurationSelectionDialog.isShowing()) {
                    mPackageConfigurationSelectionDialog.dismiss();
                }
                ArrayList<String> indicators = getMedicationTypeIndicatorsAvailable();
                // The selection dialog opens only when the current data has at least one
                // medication type indicator. Closing the dialog clears the field and recalculates
                // compliance, so the new selection is redrawn.
                if (!indicators.isEmpty()) {
                    mPackageConfigurationSelectionDialog = new PackageConfigurationSelectionDialog(MainActivity.this);
                    mPackageConfigurationSelectionDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            mPackageConfigurationSelectionDialog = null;
                            recalculateCompliance();
                        }
                    });
                    mPackageConfigurationSelectionDialog.show();

                }
            }
        });
    }

    @Override
    public void onBackPressed() {
        // The task is moved to the background instead of finishing, so the selected subject and
        // the service binding are still in place when the user comes back.
        moveTaskToBack(true);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // Syncing after onPostCreate lets the drawer toggle icon match the drawer state restored
        // by the layout.
        super.onPostCreate(savedInstanceState);

        if (mDrawerToggle != null) {
            mDrawerToggle.syncState();
        }
    }

    /**
     * Update the device configuration
     * @param newConfig - The new device configuration
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The drawer toggle needs configuration changes forwarded to it so it can adjust its icon.
        super.onConfigurationChanged(newConfig);

        if (mDrawerToggle != null) {
            mDrawerToggle.onConfigurationChanged(newConfig);
        }
    }


    @Override
    protected void onDestroy() {
        // The panel listener is removed first, so no panel callback reaches views of a destroyed
        // activity.
        mSlidingUpPanel.clearPanelListener();

        LocalBroadcastManager bm = LocalBroadcastManager.getInstance(getBaseContext());
        // Each receiver is unregistered in its own try block, so an exception from one does not
        // leave the others registered.
        try {
            bm.unregisterReceiver(mOnCloudConnectedListner);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        try {
            bm.unregisterReceiver(mOnNewECMData);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        try {
            bm.unregisterReceiver(mOnRemovedECMData);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        try {
            bm.unregisterReceiver(mOnNewSubject);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        // Closes the time-mismatch dialog so it is not left attached to a destroyed activity.
        cleanCheckTime();

        super.onDestroy();
    }




    /* NFC INTEGRATION */

    /**
     * Shows an error dialog for a tag message error.
     *
     * @param tagMessageError -  The error code.
     * @param e               -The (possible) exception thrown when the error occured.
     */
    @Override
    public void messageError(ErrorCode tagMessageError, Exception e) {
        // Tag read errors share the dialog choice used for failed scans.
        showECMErrorDialog(tagMessageError);
    }


    private void showECMErrorDialog(ErrorCode errorCode) {
        // The dialog already in the slot is closed before a new one takes its place.
        try {
            if (mNFCAlertIMCDialog != null) {
                mTagWarningMessageDetachedListner.messageDismissed();
            }

            // TAG_COMMUNICATION_RETRY_FAILED gets its own dialog for incomplete data. Every other
            // code goes to ECMErrorDialog, which is given the code to show.
            if(errorCode != ErrorCode.TAG_COMMUNICATION_RETRY_FAILED) {
                mNFCAlertIMCDialog = new ECMErrorDialog();
                ((ECMErrorDialog) mNFCAlertIMCDialog).setErrorID(errorCode);
                mNFCAlertIMCDialog.show(
                        mTagWarningMessageDetachedListner,
                        getSupportFragmentManager(),
                        "nfc_disabled_dialog");
            } else {
                mNFCAlertIMCDialog = new ECMDataNotCompletedErrorDialog();
                mNFCAlertIMCDialog.show(
                        mTagWarningMessageDetachedListner,
                        getSupportFragmentManager(),
                        "nfc_disabled_dialog");
            }
        } catch (IllegalStateException ise) {
            // The dialog cannot be shown in the current activity state
        }
    }

    private void showCloudReturnErrorDialog(CLOUD_API_ERROR_CODE errorCode) {
        // Shows the cloud API error code through the shared dialog slot. Like the other dialogs,
        // it closes whatever that slot held before.
        try {
            if (mNFCAlertIMCDialog != null) {
                mTagWarningMessageDetachedListner.messageDismissed();
            }

            mNFCAlertIMCDialog = new CloudReturnErrorDialog();
            ((CloudReturnErrorDialog) mNFCAlertIMCDialog).setErrorID(errorCode);
            mNFCAlertIMCDialog.show(
                    mTagWarningMessageDetachedListner,
                    getSupportFragmentManager(),
                    "nfc_disabled_dialog");
        } catch (IllegalStateException ise) {
            // The dialog cannot be shown in the current activity state
        }
    }

    private void showAppErrorDialog(CLOUD_APP_ERROR_CODE errorCode) {
        // Shows an app-level error code through the same slot and with the same fragment tag as
        // the other error dialogs.
        try {
            if (mNFCAlertIMCDialog != null) {
                mTagWarningMessageDetachedListner.messageDismissed();
            }

            mNFCAlertIMCDialog = new AppErrorDialog();
            ((AppErrorDialog) mNFCAlertIMCDialog).setErrorID(errorCode);
            mNFCAlertIMCDialog.show(
                    mTagWarningMessageDetachedListner,
                    getSupportFragmentManager(),
                    "nfc_disabled_dialog");
        } catch (IllegalStateException ise) {
            // The dialog cannot be shown in the current activity state
        }
    }
    /**
     * Receives the ECM message read from an NFC tag.
     *
     * @param errorCode - The error code for checking.
     * @param errorMsg - The error details.
     * @param message -  The ECM message that has been found.
     */
    @Override
    public void displayMessage(ErrorCode errorCode, JSONObject errorMsg, ECMMessage message) {
        // Only a read without errors is processed as data. Every error code shows a dialog, chosen
        // by the same rule as in showECMErrorDialog.
        if (errorCode == ErrorCode.NO_ERROR) {
            recievedTagFromNFC(message);

        } else {
            try {
                if (mNFCAlertIMCDialog != null) {
                    mTagWarningMessageDetachedListner.messageDismissed();
                }

                if(errorCode != ErrorCode.TAG_COMMUNICATION_RETRY_FAILED) {
                    mNFCAlertIMCDialog = new ECMErrorDialog();
                    ((ECMErrorDialog) mNFCAlertIMCDialog).setErrorID(errorCode);
                    mNFCAlertIMCDialog.show(
                            mTagWarningMessageDetachedListner,
                            getSupportFragmentManager(),
                            "nfc_disabled_dialog");
                } else {
                    mNFCAlertIMCDialog = new ECMDataNotCompletedErrorDialog();
                    mNFCAlertIMCDialog.show(
                            mTagWarningMessageDetachedListner,
                            getSupportFragmentManager(),
                            "nfc_disabled_dialog");
                }
            } catch (IllegalStateException ise) {
                // The dialog cannot be shown in the current activity state
            }
        }
    }

    /**
     * Receives the result of a manifest scan.
     *
     * @param errorCode - The error code.
     * @param manifest -  The manifest message.
     */
    @Override
    public void displayManifest(ErrorCode errorCode, TagMessageManifest manifest) {

    }


    @Override
    protected void discoveredTagMessage() {

    }

    @Override
    protected void noNfcHardwareDetected() {

    }

    @Override
    protected void onNfcHardwareEnabled(boolean enabled) {

        // An alert already on screen is closed in every case. A new NfcDisabledAlert is shown only
        // when NFC is off, so turning NFC on simply removes the alert.
        try {
            if (mNFCAlertIMCDialog != null) {
                mTagWarningMessageDetachedListner.messageDismissed();
            }

            if(!enabled) {
                mNFCAlertIMCDialog = new NfcDisabledAlert();
                mNFCAlertIMCDialog.show(
                        mTagWarningMessageDetachedListner,
                        getSupportFragmentManager(),
                        "nfc_disabled_dialog");
            }
        } catch (IllegalStateException ise) {
            // The dialog cannot be shown in the current activity state
        }
    }




    @Override
    public void onTagWithdraw() {
    }

    @Override
    public void onMessageCommandCanceled() {
    }

    /**
     * A way to tell the user that something is happening
     *
     * @param message - The message.
     * @param totalBlocks - The total blocks that need to write.
     * @param commitedBlocks - The amount of blocks done so far.
     * @param complted - The message completed.
     */
    @Override
    public void onProgressUpdate(String message, int totalBlocks, int commitedBlocks, boolean complted) {
    }


    public void slideUp(View view){
        // The view is moved up by its own height over 200 ms, for example from 0 to -48 px for a
        // 48 px view. setFillAfter keeps it at the end position while its visibility stays
        // VISIBLE. finishNewDataTimer uses this to hide the notifier.
        view.setVisibility(View.VISIBLE);
        TranslateAnimation animate = new TranslateAnimation(
                0,                 // fromXDelta
                0,                 // toXDelta
                0,  // fromYDelta
                -view.getHeight());                // toYDelta
        animate.setDuration(200);
        animate.setFillAfter(true);
        view.startAnimation(animate);
    }

    // slide the view from above itself down to its position
    public void slideDown(View view){
        // The mirror of slideUp: the view starts one height above its place and moves down into
        // it. NewDataTimer uses it when the countdown starts.
        view.setVisibility(View.VISIBLE);
        TranslateAnimation animate = new TranslateAnimation(
                0,                 // fromXDelta
                0,                 // toXDelta
                -view.getHeight(),  // fromYDelta
                0);                // toYDelta
        animate.setDuration(200);
        animate.setFillAfter(true);
        view.startAnimation(animate);
    }





    /**
     * Handles the results of the subject selection and package action activities.
     *
     * @param requestCode the request code
     * @param resultCode the result code
     * @param data the data
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Two request codes are handled here. From subject selection the result is either a chosen
        // subject or a tag message that is processed as if it had just been scanned. From the
        // package action screen it is either confirmed package data or a stored tag that must be
        // deleted.
        final TagInfoRecord tagInfoRecord;

        if(requestCode == SUBJECT_SELECTION_REQUEST_CODE) {
            if(resultCode == RESULT_OK && data.hasExtra("is_subject_id")) {
                // When is_subject_id is true, the study_id and subject_id extras are required;
                // when it is false, a tag_message extra is expected instead.
                if(data.getBooleanExtra("is_subject_id",false)) {
                    if(data.hasExtra("study_id") && data.hasExtra("subject_id")) {
                        String study = data.getStringExtra("study_id");
                        String subject = data.getStringExtra("subject_id");

                        subjectSelected(study,subject);
                        mDrawerLayout.closeDrawers();

                    }
                } else if(data.hasExtra("tag_message")) {
                    ECMMessage message = (ECMMessage) data.getSerializableExtra("tag_message");
                    recievedTagFromNFC(message);
                }
            }

        } else if(requestCode == PackageActionActivity.request_code) {
            // Cleared before the result is checked, so a new package action can open whatever the
            // outcome.
            isPackageActionActivityShowing = false;
            tagInfoRecord = (TagInfoRecord) data.getSerializableExtra("keyPackage");

            if(resultCode == RESULT_OK) {
                if(tagInfoRecord != null) {
                    showPackageData(data.getStringExtra("keyProjectID"), data.getStringExtra("keyPatientID"), tagInfoRecord);
                }
            } else {
                // A cancelled package action deletes the locally saved tag 200 ms later on the UI
                // thread. mBoundService is checked when the runnable runs, not when it is posted.
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(tagInfoRecord != null && mBoundService != null) {
                            mBoundService.getDBInterface().deleteTagData(tagInfoRecord);
                        }
                    }
                }, 200);

            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onResume() {
        // startService runs before bindService, so the service keeps running after onPause unbinds
        // it. The heartbeat's first sync is 1 s away, and the clock check runs on every resume.
        isActivityVisible = true;
        RegimenAlarmBroadcastReceiver.cancelAllNotifications(getBaseContext());

        Intent intent = new Intent(this, IMCCloudServiceV2.class);
        startService(intent);
        mServiceBound = bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);

        // Applies a redraw that was requested while the activity was hidden.
        if (mRefreshScreen) {
            setFragmentToScreen(false);
        }
        startSubjectSyncHeartbeat(true, SHALOW_DATA_SYNC_INIT);

        checkTime();
        super.onResume();
    }

    public void onPause() {
        // onPause undoes onResume: it stops the heartbeat, closes the shared dialog and the
        // selection dialog, and unbinds the service.
        isActivityVisible = false;
        stopSubjectSyncHeartbeat();
        if (mNFCAlertIMCDialog != null) {
            mTagWarningMessageDetachedListner.messageDismissed();
            mNFCAlertIMCDialog = null;
        }

        if (mPackageConfigurationSelectionDialog != null && mPackageConfigurationSelectionDialog.isShowing()) {
            mPackageConfigurationSelectionDialog.dismiss();
        }
        if (mServiceBound) {
            unbindService(mServiceConnection);
            mServiceBound = false;
        }

        // Passing true merges any queued broadcast records into the model now instead of dropping
        // them when the countdown is cancelled.
        cancelNewDataTimer(true);

        super.onPause();
    }

    @Override
    protected void onTimeZoneChanged() {
        // The time zone is updated in the model before the regimen is reloaded, so the regimen is
        // rebuilt for the new zone before the redraw.
        mDisplayData.updateTimeZone();
        loadSubjectTreatmentRegimen();
        setFragmentToScreen(false);
    }



    /**
     * Clears the selected date on the cards and on the lower panel, and re-evaluates whether the
     * panel is shown.
     */
    private void cancelSelectedDate() {
        setPanelVisible();
        panelDateSelected(null);
        if (mSlidingPanelLoewrView != null) {
            mSlidingPanelLoewrView.setDate(null);
        }
    }

    @Override
    public void imcManagerDateSelected(DateTime date) {
        // Keeps the lower panel's date in step with a date picked in a card.
        if (mSlidingPanelLoewrView != null) {
            mSlidingPanelLoewrView.setDate(date);
        }
    }

    @Override
    public void panelDateSelected(DateTime date) {
        // A null date clears the date selection on every card of the tab fragment. With no
        // fragment on screen the call does nothing.
        ImcTabFragment f = getMainPaneImcCardFragment();
        if (f != null) {
            f.notifyDateSelectedCards(date);
        }
    }

    @Override
    public void panelDateCanceled() {
        setPanelVisible();
        panelDateSelected(null);
    }

    private void updateTitle() {
        // The subject is added to the drawer history only if it belongs to the study that is
        // currently selected and still exists in the database.
        String studyId = null;
        if(mBoundService != null) {
            studyId = mBoundService.getRegistrationData().getStudyID(getBaseContext());
            if (mDisplayData.getSubjectId() != null && !mDisplayData.getSubjectId().isEmpty() && mDisplayData.getStudyId() != null && studyId != null && mDisplayData.getStudyId().contentEquals(studyId)) {
                StudySiteSubject subject = mBoundService.getDBInterface().getSubject(studyId, mDisplayData.getSubjectId());
                if (subject != null) {
                    mSubjectHistoryListView.addSubject(studyId, subject.getSubject());
                }
            }
        }

        // With no subject the title is the study name, or the study ID when no name is known. With
        // a subject it is the patient label formatted with the subject's name or ID.
        if (mDisplayData.getSubjectId() == null || mDisplayData.getSubjectId().isEmpty()) {
            if(RESTAPIG2.enabled) {
                String name = RESTAPIG2.getNameByUUID(studyId);
                if(name != null && !name.isEmpty()) {
                    studyId = name;
                }
            }

            mAppTitle.setText(studyId);
        } else {
            String patientId = mDisplayData.getSubjectId();


            if(RESTAPIG2.enabled) {
                String name = RESTAPIG2.getNameByUUID(patientId);
                if(name != null && !name.isEmpty()) {
                    patientId = name;
                }
            }

            mAppTitle.setText(String.format(getString(R.string.patient_name), patientId));
        }
        ArrayList<String> indicators = getMedicationTypeIndicatorsAvailable();
        // INVISIBLE, unlike GONE, keeps the selector's space in the toolbar. The subtitle shows
        // "all medications" when no single indicator is selected.
        if(indicators.isEmpty()) {
            mMedicationSelection.setVisibility(View.INVISIBLE);
        } else {
            mMedicationSelection.setVisibility(View.VISIBLE);
            if(getSelectedMedicationTypeIndicator() == null) {
                mAppSubTitle.setText(getString(R.string.all_medications));
            } else {
                mAppSubTitle.setText(getSelectedMedicationTypeLabel());
            }
        }



    }

    private ImcTabFragment getMainPaneImcCardFragment() {
        // "SINGLE_FRAGMENT" is the tag under which setFragmentToScreenMain adds the fragment.
        Fragment f = getSupportFragmentManager().findFragmentByTag("SINGLE_FRAGMENT");
        if (f instanceof ImcTabFragment) {
            return (ImcTabFragment) f;
        }
        return null;
    }

    private void setFragmentToScreen(final boolean reset_tabs) {
        // While the activity is hidden nothing is drawn. mRefreshScreen makes onResume redraw once
        // instead.
        if (!isActivityVisible) {
            mRefreshScreen = true;
            return;
        }

        // Fragment and view changes must run on the main thread. A call from another thread is
        // posted to the main looper and runs there later, while mRefreshScreen is cleared at once
        // in both cases.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            if (mSlidingUpPanel != null) {
                ImcTabFragment imcTabFragment = getMainPaneImcCardFragment();

                // The first draw creates the tab fragment; later draws update its layouts in
                // place. reset_tabs is passed through to tell the fragment whether to reset its
                // tabs.
                if (imcTabFragment == null) {
                    setTabs(setFragmentToScreenMain());
                } else {
                    imcTabFragment.updateLayouts(reset_tabs);
                    mSlidingPanelLoewrView.setData();
                    setTabs(imcTabFragment);
                }

                setPanelVisible();

                updateTitle();
            }
        } else {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    ImcTabFragment imcTabFragment = getMainPaneImcCardFragment();

                    if (imcTabFragment == null) {
                        imcTabFragment = setFragmentToScreenMain();
                        setTabs(imcTabFragment);
                    } else {
                        imcTabFragment.updateLayouts(reset_tabs);
                        mSlidingPanelLoewrView.setData();
                        setTabs(imcTabFragment);
                    }
                    setPanelVisible();
                    updateTitle();
                }
            });
        }

        mRefreshScreen = false;
    }

    private void setPanelVisible() {
        if (mSlidingUpPanel != null) {
            Log.i("medic_debug_data_show", "------------ setPanelVisible events size: " + mDisplayData.getEvents().size());
            // The panel is shown only when there are events to display; with no events it is
            // removed.
            if(mDisplayData != null && !mDisplayData.getEvents().isEmpty()) {
                mSlidingUpPanel.setPanelState(PanelController.PANEL_STATE.SHOW);
            } else {
                mSlidingUpPanel.setPanelState(PanelController.PANEL_STATE.REMOVE);
            }

        }
    }

    private void setPanelHiden() {
        Log.i("medic_debug_data_show", "------------ setPanelHiden");
        // Removes the panel regardless of the data.
        mSlidingUpPanel.setPanelState(PanelController.PANEL_STATE.REMOVE);
    }

    private ImcTabFragment setFragmentToScreenMain() {

        mAppSubTitleIcon.setVisibility(View.VISIBLE);
        FragmentTransaction fragmentManager = getSupportFragmentManager().beginTransaction();

        ImcTabFragment fragment = new ImcTabFragment();

        // The new fragment replaces whatever is in the main frame, with a card-flip animation.
        fragmentManager.setCustomAnimations(R.anim.card_flip_right_in, R.anim.card_flip_right_out);

        fragmentManager.replace(R.id.sliding_panel_main_frame, fragment, "SINGLE_FRAGMENT");
        fragmentManager.commit();
        // executePendingTransactions commits the replace now, so the caller can use the fragment
        // and findFragmentByTag can find it right after this method returns.
        getSupportFragmentManager().executePendingTransactions();

        // A new fragment starts with no selected date, and the lower panel is refilled from the
        // model.
        mSlidingPanelLoewrView.setDate(null);
        mSlidingPanelLoewrView.setData();
        return fragment;
    }

    public void setTabs(ImcTabFragment imcTabFragment) {
        if (imcTabFragment != null) {
            // Tabs are enabled only when events exist; with no data they stay disabled.
            if (mDisplayData != null && !mDisplayData.getEvents().isEmpty()) {
                imcTabFragment.enableTabs(true);
            } else {
                imcTabFragment.enableTabs(false);
            }
        }
    }

    private void removeFragmentFromScreen() {
        // Title example: with RESTAPIG2 enabled and a name known for the current study, the name
        // is shown; otherwise the raw study ID is shown.
        String study_id = mSubjectHistoryListView.getCurrentStudy();
        if(RESTAPIG2.enabled) {
            String name = RESTAPIG2.getNameByUUID(study_id);
            if(name != null && !name.isEmpty()) {
                study_id = name;
            }
        }

        mAppTitle.setText(study_id);
        mAppSubTitle.setText("");

        mAppSubTitleIcon.setVisibility(View.INVISIBLE);
        setPanelHiden();
        FragmentTransaction fragmentManager = getSupportFragmentManager().beginTransaction();
        Fragment f = getSupportFragmentManager().findFragmentByTag("SINGLE_FRAGMENT");

        if(f != null) {
            // Unlike setFragmentToScreenMain, this commit is not executed at once, so the fragment
            // may still be found by its tag until the transaction runs.
            fragmentManager.remove(f).commit();
        }
    }

    private void showErrorMessage(int resMsgID) {
        // A plain error alert; its OK button only closes it.
        new AlertDialog.Builder(MainActivity.this)
                .setTitle(R.string.error)
                .setMessage(resMsgID)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }
    private void showPackageData(final String study_id, String patient_id, final TagInfoRecord tagRecord) {
        // The date selection is cleared before the scanned card is shown. onStudyChanged then
        // selects the patient, which loads that patient's data.
        cancelSelectedDate();

        showScannWidjet(tagRecord.getTagMessage());

        onStudyChanged(study_id, patient_id);
    }




    private void showPackageActionActivity(TagInfoRecord tagInfoRecord, SubjectSiteMap subjectSiteMap) {
        // The flag is checked and set under the lock, so two callers cannot both start the package
        // action screen.
        mIMCCloudServiceLock.lock();
        try {
            if(!isPackageActionActivityShowing) {
                isPackageActionActivityShowing = true;
                Intent si = new Intent(MainActivity.this, PackageActionActivity.class);
                si.putExtra("keyPackage", (Serializable) tagInfoRecord);
                si.putExtra("keySubjectSiteMap", subjectSiteMap);
                // The result comes back to onActivityResult under
                // PackageActionActivity.request_code.
                startActivityForResult(si, PackageActionActivity.request_code);
            }
        } finally {
            mIMCCloudServiceLock.unlock();
        }



    }

    private void recievedTagFromNFC(final ECMMessage message) {
        // Scans are ignored while the phone-time mismatch dialog is showing.
        if (mPhoneTimeMissmatchDialog != null && mPhoneTimeMissmatchDialog.isShowing()) {
            return;
        }
        mIMCCloudServiceLock.lock();
        try {
            if(mBoundService != null) {
                // The database is asked for the subject already linked to this tag's ECM ID, as a
                // fallback source for the patient and study.
                StudySubject tagDataSubject = mBoundService.getDBInterface().getTagDataSubject(message.getECMID());

                String patientID;
                String study;
                String site;
                // Each ID is taken from the first non-empty source. For the patient: the message,
                // then the database, then "". For the study: the message, then the database, then
                // the registration's current study. For example, an empty patient ID in the
                // message with "P7" stored for the tag gives P7.
                if (message.getPatientID() != null && !message.getPatientID().isEmpty()) {
                    patientID = message.getPatientID();
                } else if (tagDataSubject != null && tagDataSubject.getSubject() != null && !tagDataSubject.getSubject().isEmpty()) {
                    patientID = tagDataSubject.getSubject();
                } else {
                    patientID = "";
                }

                if (message.getStudyID() != null && !message.getStudyID().isEmpty()) {
                    study = message.getStudyID();
                } else if (tagDataSubject != null && tagDataSubject.getStudy() != null && !tagDataSubject.getStudy().isEmpty()) {
                    study = tagDataSubject.getStudy();
                } else {
                    study = mBoundService.getRegistrationData().getStudyID(getBaseContext());
                }



                TagInfoRecord tagInfoRecord = new TagInfoRecord(study, patientID, message, true);

                String subjectID;
                // With RESTAPIG2 enabled the subject ID comes from the record that was just built,
                // not from the raw patient ID.
                if(RESTAPIG2.enabled) {
                    subjectID = tagInfoRecord.getSubjectID();
                } else {
                    subjectID = patientID;
                }


                // Without a study there is no site. Otherwise the site comes from the message,
                // else from the stored subject, else "".
                if (study == null || study.isEmpty()) {
                    site = "";
                } else {
                    if (message.getSiteID() != null && !message.getSiteID().isEmpty()) {
                        site = message.getSiteID();
                    } else {

                        StudySiteSubject studySiteSubject = mBoundService.getDBInterface().getSubject(study, subjectID);

                        if (studySiteSubject == null || studySiteSubject.getSite() == null || studySiteSubject.getSite().isEmpty()) {
                            site = "";
                        } else {
                            site = studySiteSubject.getSite();
                        }
                    }
                }

                //First Save tag and send to Cloud.
                mBoundService.getDBInterface().setTagData(tagInfoRecord);

                // Without a subject there is nothing to show yet. The progress overlay stays
                // visible until an upload callback hides it.
                if (subjectID == null || subjectID.isEmpty()) {
                    mProgressBarContainer.setVisibility(View.VISIBLE);
                } else {
                    boolean resetTabs = true;
                    // When setSubject reports true, the regimen and stored tags are reloaded and
                    // the tabs reset. Otherwise the record is added to the subject already loaded
                    // and the tabs are kept.
                    if (mDisplayData.setSubject(study, subjectID)) {
                        loadSubjectTreatmentRegimen();
                        createECMMessageList(mDisplayData);
                    } else {
                        resetTabs = false;
                    }
                    mDisplayData.addPackageToMessage(tagInfoRecord);
                    showScannWidjet(message);
                    cancelSelectedDate();
                    setFragmentToScreen(resetTabs);
                }

                // The previous upload's callback is marked cancelled, so only the newest upload's
                // success handling runs.
                if (mSendTagDataAndReturn != null) {
                    mSendTagDataAndReturn.setCanceled();
                }

                mSendTagDataAndReturn = new SendTagDataAndReturn(tagInfoRecord);
                // The null argument is passed as is. The result arrives in the new
                // SendTagDataAndReturn, which is also kept in mSendTagDataAndReturn.
                mBoundService.sendTagData(tagInfoRecord, study, site, patientID,null, mSendTagDataAndReturn);
            }
        } finally {
            mIMCCloudServiceLock.unlock();
        }

    }

    private void showScannWidjet(ECMMessage message) {
        // A new card replaces any earlier one, so only the latest scan is shown. A null message
        // leaves the current card in place.
        if (message != null) {
            TagDataCardView tagDataCardView = new TagDataCardView(getBaseContext());
            tagDataCardView.setTagData(message);
            mTagDataWidjetContainer.removeAllViews();
            mTagDataWidjetContainer.addView(tagDataCardView);
        }
    }


    private void subjectSelected(String study, String subject) {
        // The screen is drawn from local data first. UpdateDisplay then syncs the subject with the
        // cloud and draws again. With a null study or subject the data is cleared and the fragment
        // removed.
        if (study != null && subject != null) {
            if(mDisplayData.setSubject(study, subject)) {
                loadSubjectTreatmentRegimen();
                createECMMessageList(mDisplayData);
            }
            // The date selection is reset every time a subject is selected, even when it is the
            // same subject as before.
            mSlidingPanelLoewrView.setDate(null);
            mSlidingPanelLoewrView.setData();
            setFragmentToScreen(true);
            UpdateDisplay updateDisplayTask = new UpdateDisplay();
            updateDisplayTask.execute(new SUBJECT(study,subject));
        } else {
            //Remove fragment when no subject is selected
            mSlidingPanelLoewrView.setDate(null);
            mDisplayData.clearAll();
            removeFragmentFromScreen();
        }

    }

    /**
     * Holds the study and subject IDs passed to UpdateDisplay as one parameter.
     */
    private class SUBJECT {
        private String mSubjectID;
        private String mStudyID;

        SUBJECT(String study_id, String subject_id) {
            mSubjectID = subject_id;
            mStudyID = study_id;
        }
    }

    /**
     * Syncs the subject with the cloud off the UI thread, then reloads the regimen and stored tags
     * on the UI thread and redraws with reset tabs.
     */
    class UpdateDisplay extends AsyncTask<SUBJECT, Void, Void> {
        @Override
        protected Void doInBackground(SUBJECT... params) {
            // Only the first parameter is used; it runs on the AsyncTask worker thread.
            SUBJECT subject = params[0];

            mBoundService.syncSubjectData(subject.mStudyID, subject.mSubjectID, true);

            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            // Runs on the UI thread after the sync: the regimen and stored tags are reloaded and
            // the screen is redrawn with reset tabs.
            loadSubjectTreatmentRegimen();
            createECMMessageList(mDisplayData);
            setFragmentToScreen(true);
            super.onPostExecute(v);
        }
    }

    private void onStudyChanged(String study_id, String subject_id) {
        if(mBoundService != null) {
            // The account's sites for this study limit which subject IDs count as belonging to it
            // further down.
            IDList siteIDList = new IDList(mBoundService.getRegistrationData().getListOfSites(study_id));
            // The new study is stored on the registration data in the form its member type uses.
            // Member types not listed here leave it unchanged.
            switch (mBoundService.getRegistrationData().getMemberType()) {
                case Subject:
                    ((SubjectRegistrationData)mBoundService.getRegistrationData()).setStudy(study_id);
                    break;
                case Admin:
                case Monitor:
                case SuperUser:
                case SuperAdmin:
                case Coordinator:
                    ((MonitorRegistrationData)mBoundService.getRegistrationData()).setStudy(getBaseContext(), study_id);
                    break;
            }

            mSubjectHistoryListView.setStudyId(study_id);
            String study_name = mSubjectHistoryListView.getCurrentStudy();
            if(RESTAPIG2.enabled) {
                String name = RESTAPIG2.getNameByUUID(study_name);
                if(name != null && !name.isEmpty()) {
                    study_name = name;
                }
            }
            mAppTitle.setText(study_name);

            IDList idList = mBoundService.getDBInterface().getSubjectIDs(study_id, siteIDList);
            // The loop walks over a copy, so removeSubject can change the view's list while it
            // runs. Pruning is skipped when RESTAPIG2 is enabled.
            ArrayList<String> currentSubjects = new ArrayList<>(mSubjectHistoryListView.getSubjectList());
            for(String subject : currentSubjects) {
                if(!idList.getList().contains(subject) && !RESTAPIG2.enabled) {
                    mSubjectHistoryListView.removeSubject(study_id,subject);
                }
            }

            mSubjectHistoryListView.setStudyId(study_id);
            String currentSubject = mSubjectHistoryListView.getCurrentSubject();

            // Subject choice in order: the subject passed in, else the remembered subject if it is
            // still valid (any remembered subject when RESTAPIG2 is enabled), else none. Choosing
            // none clears the screen.
            if(subject_id != null && !subject_id.isEmpty()) {
                subjectSelected(study_id, subject_id);

            } else {
                if (mSubjectHistoryListView.getSubjectListCount() > 0 && currentSubject != null && (idList.getList().contains(currentSubject) || RESTAPIG2.enabled)) {
                    subjectSelected(study_id, currentSubject);
                } else {
                    subjectSelected(study_id, null);
                }
            }
        }

    }

    private void loadSubjectTreatmentRegimen() {
        String study = mDisplayData.getStudyId();
        String subject = mDisplayData.getSubjectId();
        // Does nothing until both a study and a subject are set.
        if(study != null && subject != null) {

            // The old regimen is cleared first, so records from the previous subject are not mixed
            // in.
            mDisplayData.clearTreatmentRegimen();
            ArrayList<SubjectTreatmentRegimenRecord> subjectTreatmentRegimenList =  mBoundService.getDBInterface().getSubjectsTreatmentRegimen(study,subject);

            // A subject with no regimen of its own falls back to the study's regimen template.
            if(subjectTreatmentRegimenList.isEmpty()) {
                List<TreatmentRegimenRecord> treatmentRegimenTemplate = mBoundService.getDBInterface().getTreatmentRegimenTemplate(study);
                for(TreatmentRegimenRecord treatmentRegimenRecord : treatmentRegimenTemplate) {
                    mDisplayData.addTreatmentRegimen(treatmentRegimenRecord);
                }
            } else {
                for(SubjectTreatmentRegimenRecord subjectTreatmentRegimenRecord : subjectTreatmentRegimenList) {
                    mDisplayData.addTreatmentRegimen(subjectTreatmentRegimenRecord);
                }
            }

        }
    }

    /*
    * Loads the data and creates a list of subject events from the tag data stored in the database
   * */
    private void createECMMessageList(DisplayData displayData) {
        // Stored tags are appended to whatever the model already holds; nothing is removed here.
        if (displayData.getSubjectId() == null || displayData.getStudyId() == null) {
            return;
        }
        List<TagInfoRecord> tagRecordList = mBoundService.getDBInterface().getSubjectTags(displayData.getStudyId(), displayData.getSubjectId());
        for (TagInfoRecord tagRecord : tagRecordList) {
            displayData.addPackageToMessage(tagRecord);
        }
    }

    @Override
    public ArrayList<MedicDoseEvent> getEventList() {
        // Returns the model's event list itself, or a new empty list when there is no model.
        if (mDisplayData != null) {
            return mDisplayData.getEvents();
        }
        return new ArrayList<MedicDoseEvent>();
    }

    @Override
    public int getMedicationTypeIndex(MedicDoseEvent event) {
        if (mDisplayData != null) {
            // Returns -1 when there is no model.
            return mDisplayData.getMedicationTypeIndex(event);
        }
        return -1;
    }



    @Override
    public PackageConfig.DoseConfigurationRow getDoseConfig(MedicDoseEvent event) {
        if (mDisplayData != null) {
            return mDisplayData.getDoseConfigRow(event);
        }
        return null;
    }

    @Override
    public String getSelectedMedicationTypeIndicator() {
        if (mDisplayData != null) {
            return mDisplayData.getSelectedMedicationTypeIndicator();
        }
        return null;
    }

    @Override
    public String getSelectedMedicationTypeLabel() {
        if(mDisplayData != null) {
            return mDisplayData.getSelectedMedicationTypeLabel();
        }
        return null;
    }

    @Override
    public ArrayList<String> getMedicationTypeIndicatorsAvailable() {
        if (mDisplayData != null) {
            // A new list is returned, so callers can change it without changing the model's
            // indicator collection.
            return new ArrayList<>(mDisplayData.getAllMedicationTypeIndicators());
        }
        return new ArrayList<>();
    }

    @Override
    public void selectedAllMedicationTypeIndicators(boolean recalculate) {
        if (mDisplayData != null) {
            mDisplayData.selectedMedicationTypeIndicator(null, true);
        }
    }

    @Override
    public void selectedMedicationTypeIndicator(String medicationTypeIndicator) {
        // Selecting and deselecting differ only in the boolean passed to the model, true to select
        // and false to deselect.
        if (mDisplayData != null) {
            mDisplayData.selectedMedicationTypeIndicator(medicationTypeIndicator, true);
        }
    }

    @Override
    public void deselectedMedicationTypeIndicator(String medicationTypeIndicator) {
        if (mDisplayData != null) {
            mDisplayData.selectedMedicationTypeIndicator(medicationTypeIndicator, false);
        }
    }

    @Override
    public String getMedicationTypeByMedicationTypeIndicators(String medicationTypeIndicator) {
        if (mDisplayData != null) {
            return mDisplayData.getMedicationTypeByMedicationTypeIndicator(medicationTypeIndicator);
        }
        return null;
    }


    @Override
    public void recalculateCompliance() {
        // Any selected date is dropped first, and the panel is redrawn from the newly applied
        // medication selection.
        if (mDisplayData != null) {
            //If Date set then cancel
            panelDateCanceled();
            if (mSlidingPanelLoewrView != null) {
                mSlidingPanelLoewrView.setDate(null);
            }
            mDisplayData.setSelectedONUIThread();
            setFragmentToScreen(false);
        }
    }

    @Override
    public ArrayList<MedicationSelectionEntry> getMedicationSelectionEntryFromMedicationTypeIndicator(String medicationTypeIndicator) {
        if(mDisplayData != null) {
            return mDisplayData.getMedicationSelectionEntryFromMedicationTypeIndicator(medicationTypeIndicator);
        }
        return new ArrayList<>();
    }


    @Override
    public ComplianceUnitType getCompliance(MedicDoseEvent event) {
        if (mDisplayData != null) {
            return mDisplayData.getComplianceUnitType(event);
        }
        return ComplianceUnitType.NOT_DEFINED;
    }

    @Override
    public ArrayList<MedicDoseEvent> getEventsOnDay(int year, int month, int day) {
        if (mDisplayData != null) {
            return mDisplayData.getEventsOnDay(year, month, day);
        }
        return new ArrayList<MedicDoseEvent>();
    }

    @Override
    public ArrayList<MedicEventStore.SchedualedMedicationWindow> getSchedualedBlistersOnDay(int year, int month, int day) {
        // Read from the service's display data, not mDisplayData. Returns null when that is not
        // available, unlike the other getters, which return empty lists.
        if(mBoundService != null && mBoundService.getDisplayData() != null) {
            return mBoundService.getDisplayData().getSchedualedBlistersOnDay(year, month, day);
        }
        return null;
    }

    @Override
    public DateTime getFirstEventTimestamp() {
        if (mDisplayData != null) {
            return mDisplayData.getFirstDateOfData();
        }
        return null;
    }

    @Override
    public DateTime getLastEventTimestamp() {
        if (mDisplayData != null) {
            return mDisplayData.getLastDateOfData();
        }
        return null;
    }

    @Override
    public boolean isFirstLastTimestampValid() {
        // Both ends of the data range must be known for the range to count as valid.
        if (getFirstEventTimestamp() != null && getLastEventTimestamp() != null) {
            return true;
        }
        return false;
    }

    @Override
    public List<TreatmentRegimen> getAllTreatmentRegimen() {
        // The regimen list also comes from the service's display data.
        if(mBoundService != null) {
            return mBoundService.getDisplayData().getAllTreatmentRegimen();
        }
        return new ArrayList<>();
    }

    @Override
    public ArrayList<ComplianceLimits> getComplianceLimmits(Date formatAsDate) {
        // No compliance limits are supplied; every call returns a new empty list.
        return new ArrayList<>();
    }


    private void setupDrawer() {

        // The adapter is built over mStudyList, so the spinner always shows the labels held in
        // that list.
        mStudyAdapter = new ArrayAdapter<>((Context) this, R.layout.study_selection_spinner_item, mStudyList);

        // The drawer consumes all touches so they do not reach the views behind it.
        LinearLayout navigationDrawer =  (LinearLayout) findViewById(R.id.navigation_drawer);
        // Consume touches so they don't reach the views behind the drawer
        navigationDrawer.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        mUserEmail = (TextView) findViewById(R.id.user_email);

        mStudyListSpinner = (Spinner) findViewById(R.id.drawerSpinner);
        if(mStudyListSpinner != null) {
            mStudyListSpinner.setAdapter(mStudyAdapter);
            // Filled here only if the service is already bound. Otherwise onServiceConnected fills
            // the email and the spinner later.
            if(mStudyAdapter != null && mBoundService != null) {
                String currentStudyID = mBoundService.getRegistrationData().getStudyID(getBaseContext());

                mUserEmail.setVisibility(View.VISIBLE);
                mUserEmail.setText(mBoundService.getRegistrationData().getEmailAddress());

                if (mStudyUUIDList.contains(currentStudyID)) {
                    mStudyListSpinner.setSelection(mStudyUUIDList.indexOf(currentStudyID));
                }
            }

            mStudyListSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                    // Switching study drops the queued broadcast records without merging them,
                    // because they belong to the previous study's subject.
                    cancelNewDataTimer(false);
                    onStudyChanged(mStudyUUIDList.get(pos), null);
                }

                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }

        LinearLayout mSubjectButton =  (LinearLayout) findViewById(R.id.subject_list_button);
        LinearLayout mNFCSettings =  (LinearLayout) findViewById(R.id.nfc_settings_button);
        final LinearLayout mLogout =  (LinearLayout) findViewById(R.id.log_out_button);
        mSubjectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, SubjectSelectorActivity.class);
                startActivityForResult(intent, SUBJECT_SELECTION_REQUEST_CODE);
                mDrawerLayout.closeDrawers();
            }
        });
        mNFCSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent;
                // ACTION_NFC_SETTINGS exists from API 16; older systems open the wireless settings
                // instead.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
                    intent = new Intent(Settings.ACTION_NFC_SETTINGS);
                }
                else {
                    intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                }
                MainActivity.this.startActivity(intent);
                mDrawerLayout.closeDrawers();
            }
        });
        mLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The logout confirmation takes the shared dialog slot, and its OK button runs
                // loggout.
                if (mNFCAlertIMCDialog != null) {
                    mTagWarningMessageDetachedListner.messageDismissed();
                    mNFCAlertIMCDialog = null;
                }

                OnExitDialog dialog = new OnExitDialog();
                dialog.setListenrOK(new OnExitDialog.OnClickListner() {
                    @Override
                    public void okClicked() {
                        loggout();
                    }
                });
                mNFCAlertIMCDialog = dialog;
                mNFCAlertIMCDialog.show(mTagWarningMessageDetachedListner, getSupportFragmentManager(), "imc_demo_mode_exit_dialog");
            }
        });


        mSubjectHistoryListView = (SubjectHistoryListView) findViewById(R.id.subject_history_list);
        mSubjectHistoryListView.senOnItemSelected(new SubjectHistoryListView.SelectedListner() {
            @Override
            public void selected(String subject) {
                if(mBoundService != null) {
                    String study = mBoundService.getRegistrationData().getStudyID(getBaseContext());

                    // A history entry whose subject is gone from the database is removed from the
                    // history instead of being selected.
                    if (mBoundService.getDBInterface().getSubject(study, subject) != null) {
                        cancelNewDataTimer(false);
                        subjectSelected(study, subject);
                        mDrawerLayout.closeDrawers();
                    } else {
                        mSubjectHistoryListView.removeSubject(study, subject);
                    }
                }

            }
        });
    }

    private void loggout() {
        // The service is logged out and stopped under the lock. AppAuth is then logged out, the
        // login screen opened and this activity finished.
        IMCCloudServiceV2.markResetAccountNeededFlagAsFalse(this);
        mIMCCloudServiceLock.lock();
        try {
            mBoundService.loggout();
            mBoundService.stopSelf();
        } finally {
            mIMCCloudServiceLock.unlock();
        }

        AppAuthManager.getInstance(getApplicationContext()).logout(true, true, null);

        startActivity(new Intent(this, LoginActivity.class));

        finish();
    }

    @Override
    public void failedNoMembersOrStudyChanged(CommandCode commandCode, final boolean requireNewStudy) {
        // The callback may arrive off the UI thread, so the alert is built on it. The message
        // depends on whether a new study is required. OK logs out, while cancelling only closes
        // the alert.
        MainActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle(R.string.error)
                        .setMessage(requireNewStudy ? R.string.removed_from_study_message_no_study : R.string.study_has_been_changed)
                        .setCancelable(true)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                loggout();
                            }
                        }).show();
            }
        });

    }

    /**
     * The remaining failure kinds from the service error listener cause no action on this screen.
     */
    @Override
    public void failed(CommandCode commandCode) {

    }

    @Override
    public void failedDeprecated(CommandCode commandCode) {

    }

    @Override
    public void failedCloudError(CommandCode commandCode) {


    }

    @Override
    public void failedCloudCannotBeReached(CommandCode commandCode) {


    }

    @Override
    public void failedInvalidAuthentication(CommandCode commandCode) {

    }

    @Override
    public void failedNotAuthorized(CommandCode commandCode) {

    }

    @Override
    public void failedAppError(CommandCode commandCode) {


    }

    @Override
    public void failedIntegretyError(CommandCode commandCode) {


    }


    private void initSubjectSyncHeartbeat() {
        // The runnable is created only once. Each run syncs the selected subject without a deep
        // sync, then schedules itself again with a delay that depends on the network. For example,
        // on Wi-Fi the next run is 10 s later.
        if (mDoSyncHeartbeat == null) {
            mDoSyncHeartbeat = new Runnable() {
                @Override
                public void run() {
                    // The lock is reentrant, so run can call startSubjectSyncHeartbeat while it
                    // already holds the lock.
                    mSyncHeartbeatLoopLock.lock();
                    try {
                        if (mSyncHeartbeatTimerRunning) {
                            if (mBoundService != null && mDisplayData != null && mDisplayData.getStudyId() != null && !mDisplayData.getStudyId().isEmpty() && mDisplayData.getSubjectId() != null && !mDisplayData.getSubjectId().isEmpty()) {
                                 mBoundService.syncSubjectData(mDisplayData.getStudyId(), mDisplayData.getSubjectId(), false);
                            }

                            if (mBoundService == null) {
                                startSubjectSyncHeartbeat(true, SHALOW_DATA_SYNC_MOBILE);
                            } else {
                                switch (mBoundService.getNetworkConnectionType()) {
                                    case WIFI:
                                        startSubjectSyncHeartbeat(true, SHALOW_DATA_SYNC_WIFI);
                                        break;
                                    default:
                                        startSubjectSyncHeartbeat(true, SHALOW_DATA_SYNC_MOBILE);
                                }
                            }
                        }
                    } finally {
                        mSyncHeartbeatLoopLock.unlock();
                    }
                }
            };
        }
    }

    /**
     * Checked by the runnable under mSyncHeartbeatLoopLock. Once it is false, a run that has
     * already started does not schedule itself again.
     */
    private boolean mSyncHeartbeatTimerRunning = false;
    private ReentrantLock mSyncHeartbeatLoopLock = new ReentrantLock();

    public void stopSubjectSyncHeartbeat() {
        // Clears the flag and removes any pending post of the runnable, together under the lock.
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

    public void startSubjectSyncHeartbeat(boolean shallow_sync_first, int timer_duration) {
        mSyncHeartbeatLoopLock.lock();
        try {


            // The condition reduces to "not running, or shallow_sync_first". A delay of 0 posts
            // the runnable for immediate execution.
            if (!mSyncHeartbeatTimerRunning || (shallow_sync_first && mSyncHeartbeatTimerRunning)) {
                mSyncHeartbeatTimerRunning = true;

                if (timer_duration == 0) {
                    mHandler.post(mDoSyncHeartbeat);
                } else {
                    mHandler.postDelayed(mDoSyncHeartbeat, timer_duration);
                }
            }
        } finally {
            mSyncHeartbeatLoopLock.unlock();
        }
    }


    /**
     * Logout confirmation. The positive button calls the listener if one is set; the negative
     * button does nothing.
     */
    public static class OnExitDialog extends MedicDialogBinaryChoice {
        private OnClickListner mOnClickListner;

        public OnExitDialog() {
            super(R.string.investigator_exit_title,
                    R.string.investigator_exit_message,
                    R.string.positive_option,
                    R.string.negative_option);

        }

        public void setListenrOK(OnClickListner l) {
            mOnClickListner = l;
        }

        @Override
        protected void positiveButtonClicked(DialogInterface dialog, int which) {
            if(mOnClickListner != null) {
                mOnClickListner.okClicked();
            }
        }

        @Override
        protected void negativeButtonClicked(DialogInterface dialog, int which) {
        }

        interface OnClickListner {
            void okClicked();
        }
    }

    private void onDisissTimeCheck() {

        // Closes the time dialog only if it is showing, and then clears the field.
        if (mPhoneTimeMissmatchDialog != null && mPhoneTimeMissmatchDialog.isShowing()) {
            mPhoneTimeMissmatchDialog.dismiss();
            mPhoneTimeMissmatchDialog = null;
        }
    }

    private void checkTime() {
        // The time counts as wrong only when TrueTime is initialized and getReaderTime returns
        // null. Before initialization no dialog is shown, and trueTimeSetup checks again later.
        boolean timeOk = (TrueTime.isInitialized() && TrueTime.getReaderTime() == null) ? false : true;
        onDisissTimeCheck();

        if (!(timeOk)) {
            mPhoneTimeMissmatchDialog = new PhoneTimeMissmatchDialog(this);
            mPhoneTimeMissmatchDialog.show();
        }

    }

    private void cleanCheckTime() {
        // Called from onDestroy so the dialog does not outlive the activity.
        onDisissTimeCheck();
    }

    @Override
    protected void trueTimeSetup() {
        // Re-checks the clock once TrueTime has been set up.
        checkTime();
    }


    /**
     * Callback for one upload. mCanceled is set when a newer upload replaces it or when it
     * finishes successfully, so a stale callback skips its success handling.
     */
    class SendTagDataAndReturn implements IMCCloudAPIV2.SendTagDataCallback {
        private boolean mCanceled = false;
        private TagInfoRecord mTagInfoRecord;

        public SendTagDataAndReturn(TagInfoRecord tagInfoRecord) {
            mTagInfoRecord = tagInfoRecord;
        }

        public void setCanceled() {
            mCanceled = true;
        }

        @Override
        public void started(CommandCode code) {}

        @Override
        public void sendTagDataSuccess(final TagInfoRecord tagInfoRecord, String study, String site, final String new_subject_id, String subject, String old_subject_id) {
            // The first success clears mSendTagDataAndReturn, so a later scan does not cancel a
            // callback that is already done.
            if(!mCanceled) {
                String newSubjectID = old_subject_id;
                if (mSendTagDataAndReturn != null) {
                    mSendTagDataAndReturn.setCanceled();
                }
                mSendTagDataAndReturn = null;

                // Without RESTAPIG2 the tag's own patient ID takes priority over old_subject_id.
                if (!RESTAPIG2.enabled && (tagInfoRecord.getTagMessage().getPatientID() != null && !tagInfoRecord.getTagMessage().getPatientID().isEmpty())) {
                    newSubjectID = tagInfoRecord.getTagMessage().getPatientID();
                }


                // Runs when the local and cloud subject IDs differ, including when one is set and
                // the other is null. For example, a local "" and a cloud "P3" gives P3, and the
                // record is updated to P3. A local "A1" and a cloud "B2" keeps A1, because the
                // cloud ID is used only when the local one is empty.
                if ((new_subject_id != null && newSubjectID != null && !newSubjectID.contentEquals(new_subject_id)) || (new_subject_id == null && newSubjectID != null && !newSubjectID.isEmpty()) || (new_subject_id != null && !new_subject_id.isEmpty() && newSubjectID == null)) {
                    if ((newSubjectID == null || newSubjectID.isEmpty()) && new_subject_id != null && !new_subject_id.isEmpty()) {
                        newSubjectID = new_subject_id;
                    }
                    tagInfoRecord.updateSubjectID(newSubjectID);
                    tagInfoRecord.invalidateOverrideDelete();

                    // The updated record is saved again and the view switches to its subject.
                    mBoundService.getDBInterface().setTagData(tagInfoRecord);

                    if(mDisplayData.setSubject(study, newSubjectID)) {
                        loadSubjectTreatmentRegimen();
                        createECMMessageList(mDisplayData);
                    }
                }

                setFragmentToScreen(false);

                // A monitor whose tag still has no subject is asked to assign one. A fresh
                // subject-site map is fetched and PackageActionActivity is opened with it.
                if (newSubjectID == null || newSubjectID.isEmpty()) {
                    RegistrationData userRegistrationData = mBoundService.getRegistrationData();
                    if(userRegistrationData == null || !(userRegistrationData instanceof MonitorRegistrationData)) {
                        return;
                    }

                    MonitorRegistrationData monitorRegistrationData = (MonitorRegistrationData)userRegistrationData;

                    String currentStudy = monitorRegistrationData.getStudyID(getBaseContext());
                    IDList siteList = new IDList(monitorRegistrationData.getListOfSites(study));
                    mBoundService.getCloudAPI().getSubjectSiteMap(MainActivity.this, currentStudy, siteList, new IMCCloudAPIV2.GetSubjectSiteMapCallback() {
                        @Override
                        public void started(CommandCode commandCode) {}

                        @Override
                        public void getSubjectSiteMapSuccess(String study, IDList subjectMRNList, SubjectSiteMap map) {
                            mProgressBarContainer.setVisibility(View.GONE);
                            mBoundService.setSubjectSiteMap(map);
                            showPackageActionActivity(tagInfoRecord, map);
                        }

                        @Override
                        public void failed(CommandCode commandCode, CLOUD_API_ERROR_CODE cloudApiErrorCode) {
                            failed();

                        }

                        // On any failure the cached map from the service is used if there is one;
                        // without a cached map an error is shown.
                        private void failed() {
                            mProgressBarContainer.setVisibility(View.GONE);
                            SubjectSiteMap subjectSiteMap = mBoundService.getSubjectSiteMap();
                            if(subjectSiteMap == null) {
                                showErrorMessage(R.string.failed_to_get_patient_info);
                            } else {
                                showPackageActionActivity(tagInfoRecord, subjectSiteMap);
                            }
                        }

                        @Override
                        public void invalidState(CommandCode commandCode, IMCCloudAPIV2.APIState apiState, IMCCloudAPIV2.APIState apiState1) {
                            failed();
                        }

                        @Override
                        public void failed(CommandCode commandCode, CLOUD_APP_ERROR_CODE cloudAppErrorCode) {
                            failed();
                        }

                        @Override
                        public void invalidCommand(CommandCode commandCode) {
                            failed();
                        }

                        @Override
                        public void cancel(CommandCode commandCode) {
                            mProgressBarContainer.setVisibility(View.GONE);
                        }
                    }, mHandler, true);
                } else {
                    mProgressBarContainer.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void failed(CommandCode code, CLOUD_API_ERROR_CODE error_code) {
            // Progress is hidden first. The success handler checks mCanceled, but this failure
            // path runs even when the callback has been cancelled.
            mProgressBarContainer.setVisibility(View.GONE);

            if(!mCanceled) {
                if (mSendTagDataAndReturn != null) {
                    mSendTagDataAndReturn.setCanceled();
                }
                mSendTagDataAndReturn = null;
            }
            switch (error_code) {
                // The cloud rejected the package as unknown or mismatched. The saved tag is
                // deleted, the subject cleared and the card removed. The return skips the final
                // redraw, because subjectSelected with null has already removed the fragment.
                case NON_RECOVERABLE_API_COMMAND_ERROR_404_NOTFOUND:
                case ERROR_API_CODE_RESOURCE_NOT_FOUND:
                case Package_Mismatch_ERROR:
                    if (mTagInfoRecord != null) {
                        mTagInfoRecord.invalidateOverrideDelete();
                        mIMCCloudServiceLock.lock();
                        try {
                            if(mBoundService != null) {
                                mBoundService.getDBInterface().deleteTagData(mTagInfoRecord);
                            }
                        } finally {
                            mIMCCloudServiceLock.unlock();
                        }

                    }
                    String currentStudy = mSubjectHistoryListView.getCurrentStudy();
                    mAppTitle.setText(currentStudy);
                    subjectSelected(currentStudy, null);
                    showErrorMessage(R.string.patient_not_in_your_project);
                    mTagDataWidjetContainer.removeAllViews();
                    return;
                // Same cleanup as above, with the dated-package message.
                case Package_TDV_DATED_ERROR:
                    if (mTagInfoRecord != null) {
                        mTagInfoRecord.invalidateOverrideDelete();
                        mIMCCloudServiceLock.lock();
                        try {
                            if(mBoundService != null) {
                                mBoundService.getDBInterface().deleteTagData(mTagInfoRecord);
                            }
                        } finally {
                            mIMCCloudServiceLock.unlock();
                        }

                    }
                    String currentStudy_TDV_ERROR = mSubjectHistoryListView.getCurrentStudy();
                    mAppTitle.setText(currentStudy_TDV_ERROR);
                    subjectSelected(currentStudy_TDV_ERROR, null);
                    showErrorMessage(R.string.tdv_dated_error);
                    mTagDataWidjetContainer.removeAllViews();
                    return;

                case API_COMMAND_ERROR_NETWORK_COMMUNICATION:
                    showCloudReturnErrorDialog(error_code);
                    break;
                default:
                    showCloudReturnErrorDialog(error_code);
                    break;
            }
            setFragmentToScreen(false);
        }

        @Override
        public void failed(CommandCode code, CLOUD_API_ERROR_CODE error_code, TagInfoRecord new_tagInfoRecord) {
            // The rejected record leaves both the database and the model before the error is
            // shown, so it is not drawn again.
            mProgressBarContainer.setVisibility(View.GONE);
            mIMCCloudServiceLock.lock();
            try {
                if(mBoundService != null) {
                    mBoundService.getDBInterface().deleteTagData(new_tagInfoRecord);
                }
            } finally {
                mIMCCloudServiceLock.unlock();
            }

            mDisplayData.removePackageToMessage(new_tagInfoRecord.getTagMessage());

            setFragmentToScreen(false);
            showCloudReturnErrorDialog(error_code);
        }

        @Override
        public void cancel(CommandCode code) {
            // A cancelled upload only redraws from the current data.
            setFragmentToScreen(false);
        }

        @Override
        public void invalidState(CommandCode code, IMCCloudAPIV2.APIState from, IMCCloudAPIV2.APIState to) {
            // An invalid state redraws and hides the progress overlay.
            setFragmentToScreen(false);

            mProgressBarContainer.setVisibility(View.GONE);
        }

        @Override
        public void failed(CommandCode code, CLOUD_APP_ERROR_CODE error_code) {
            // App-level failures show the app error dialog and hide the progress overlay.
            showAppErrorDialog(error_code);
            mProgressBarContainer.setVisibility(View.GONE);
        }

        @Override
        public void invalidCommand(CommandCode code) {
            // An invalid command is reported as CLOUD_APP_ERROR_CODE.INVALID_COMMAND.
            showAppErrorDialog(CLOUD_APP_ERROR_CODE.INVALID_COMMAND);
            mProgressBarContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Callback of the latest upload, or null when no upload is pending or the last one succeeded.
     */
    private SendTagDataAndReturn mSendTagDataAndReturn;

    /**
     * Starts a countdown only if none exists and something is queued. The argument chooses a
     * visible countdown when events are already shown, or an immediate merge when they are not.
     */
    private synchronized void runNewDataTimer() {
        if(mNewDataTimer == null) {
            if(!mPendingDisplayData.isEmpty() ) {
                mNewDataTimer = new NewDataTimer();
                mNewDataTimer.execute(mDisplayData.getEvents().size() > 0);
            }
        }
    }

    /**
     * Always starts a visible countdown when none exists, even with an empty queue, so removals
     * show the notifier and redraw.
     */
    private synchronized void runNewDataTimerAfterPackageDeleted() {
        if(mNewDataTimer == null) {
            mNewDataTimer = new NewDataTimer();
            mNewDataTimer.execute(Boolean.TRUE);
        }
    }

    /**
     * Records from broadcasts waiting for the countdown to end, keyed by ECM ID.
     */
    private HashMap<String,TagInfoRecord> mPendingDisplayData = new HashMap<>();

    private synchronized void finishNewDataTimer() {
        // Hides the notifier, empties the queue and frees the timer slot. The null check makes a
        // second call do nothing.
        if(mNewDataTimer != null) {
            slideUp(mDataChangedNotifyer);
            mPendingDisplayData.clear();
            mNewDataTimer = null;
        }
    }
    private synchronized void cancelNewDataTimer(boolean moveTagsIn) {
        // cancel(true) interrupts the countdown's sleep. mNewDataTimer stays set until onCancelled
        // calls finishNewDataTimer. No redraw happens here.
        if(mNewDataTimer != null) {
            mNewDataTimer.cancel(true);
            if(moveTagsIn) {
                for (TagInfoRecord record : mPendingDisplayData.values()) {
                    mDisplayData.addPackageToMessage(record);
                }
            }
            mPendingDisplayData.clear();
        }
    }
    class NewDataTimer extends AsyncTask<Boolean, Integer, Void> {
        @Override
        protected Void doInBackground(Boolean... params) {
            // The countdown publishes 3, 2, 1 and 0, one second apart, and sleeps after each, so a
            // visible countdown lasts about 4 s. With a false parameter it returns at once and the
            // merge happens right away. A null parameter counts as true.
            int delay = 3;
            if(params[0] == null) {
                params[0] = Boolean.TRUE;
            }

            try {
                if(params[0]) {
                    while (delay >= 0) {
                        publishProgress(delay);
                        Thread.sleep(1000);
                        delay--;
                    }
                }
            } catch (InterruptedException e) {
                // Cancelled while counting down
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... params) {
            // The first tick, 3, slides the notifier into view once; later ticks only update the
            // number.
            int value = params[0];
            mDataDisplayCountdown.setText(String.valueOf(value));
            if(value == 3) {
                slideDown(mDataChangedNotifyer);
            }
            super.onProgressUpdate(params);
        }

        @Override
        protected void onPostExecute(Void v) {
            // Merges the queued records on the UI thread after the countdown, so records queued
            // while it ran are included too. Then clears the queue and frees mNewDataTimer so the
            // next broadcast can start a new countdown, and redraws with the merged records.
            for (TagInfoRecord record : mPendingDisplayData.values()) {
                mDisplayData.addPackageToMessage(record);
            }
            finishNewDataTimer();
            setFragmentToScreen(false);
            super.onPostExecute(v);
        }

        @Override
        protected void onCancelled() {
            // AsyncTask calls one of the onCancelled methods instead of onPostExecute after
            // cancel, so queued records are not merged here.
            finishNewDataTimer();
            super.onCancelled();
        }

        @Override
        protected void onCancelled(Void result) {
            // The default onCancelled(Result) calls onCancelled(), so finishNewDataTimer can run
            // twice; its null check makes the second call do nothing.
            finishNewDataTimer();
            super.onCancelled(result);
        }
    }
}
