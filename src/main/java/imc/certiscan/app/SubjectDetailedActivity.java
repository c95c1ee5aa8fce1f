/*
 * Shows one logged-in subject's dose data, scanned medication packages and compliance, all read
 * from a cloud service that is bound in onResume and unbound in onPause. Every access to
 * mBoundService is meant to go through mIMCCloudServiceLock, because binder callbacks, handler
 * runnables and UI handlers all touch it. An NFC tag flows through displayMessage into
 * recievedTagFromNFC, which records it locally, uploads it with a SendTagDataFromNFC callback, and
 * then rebuilds the screen. A self-rescheduling heartbeat syncs the subject while the activity is
 * resumed. New-data broadcasts start a four-second countdown that ends in a redraw.
 */
package imc.certiscan.app;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.instacart.library.truetime.TrueTime;
import com.nortafen.lib.medicnfc.ErrorCode;
import com.nortafen.lib.medicnfc.MedicAppCompatActivity;
import com.nortafen.lib.medicnfc.dialog.MedicDialog;
import com.nortafen.lib.medicnfc.dialog.NfcDisabledAlert;
import com.nortafen.lib.medicnfc.dialog.TagWarningMessageDetachedListner;
import com.nortafen.lib.medicnfc.tagmessage.manifest.TagMessageManifest;

import imc.certiscan.LoginActivity;
import imc.certiscan.MainActivity;
import imc.certiscan.PackageConfigurationSelectionDialog;
import imc.certiscan.PackageConfigurationSelectionInterface;
import imc.certiscan.R;
import imc.certiscan.SiteStudySelectionActivity;
import imc.certiscan.dialog.AppErrorDialog;
import imc.certiscan.dialog.CloudReturnErrorDialog;
import imc.certiscan.dialog.ECMConfigLabelMismatch;
import imc.certiscan.dialog.ECMDataNotCompletedErrorDialog;
import imc.certiscan.dialog.ECMErrorDialog;
import imc.certiscan.dialog.ECMMissmatch;
import imc.certiscan.dialog.PhoneTimeMissmatchDialog;
import imc.certiscan.go.GoMainActivity;
import imc.certiscan.wiget.AddingPackageWidget;
import imc.certiscan.wiget.TagDataCardView;
import imc.cloud.api.CLOUD_API_ERROR_CODE;
import imc.cloud.api.CLOUD_APP_ERROR_CODE;
import imc.cloud.api.CommandCode;
import imc.cloud.api.IMCCloudAPIV2;
import imc.cloud.api.IMCCloudServiceV2;
import imc.cloud.api.MonitorRegistrationData;
import imc.cloud.api.RESTAPIV2Services;
import imc.cloud.api.RegistrationData;
import imc.cloud.api.SubjectRegistrationData;
import imc.cloud.appauth.AppAuthManager;
import imc.compliance.treatment_regimen.MedicEventStore;
import imc.compliance.treatment_regimen.PackageConfig;
import imc.compliance.treatment_regimen.TreatmentRegimen;
import imc.compliance.types.ComplianceUnitType;
import imc.data_store.MedicationSelectionEntry;
import imc.database.StudySiteSubject;
import imc.database.StudySubject;
import imc.database.TagInfoRecord;
import imc.gui.cardlayout.ImcManagerSelectedInterface;
import imc.gui.cardlayout.TagCardActivityInterface;
import imc.gui.graphs.histogram_activity.compliance.ComplianceLimits;
import imc.gui.layout.SlidingPanelLoewrView;
import imc.gui.tablayout.ImcTabFragment;
import imc.gui.util.MedicationUnitHelper;
import imc.notification.RegimenAlarmBroadcastReceiver;
import imc.slidinguppanel.PanelController;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import imc.tag.ECMMessage;
import imc.tag.MedicDoseEvent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.joda.time.DateTime;
import org.json.JSONObject;

/**
 * Serves as the data source for the card fragment and the lower panel through the implemented
 * interfaces. It also receives cloud error callbacks, since it registers itself as the service's
 * error listener once connected.
 */
public class SubjectDetailedActivity extends MedicAppCompatActivity implements TagCardActivityInterface,
        PackageConfigurationSelectionInterface,
        SlidingPanelLoewrView.PanelDateSelectedInterface,
        ImcManagerSelectedInterface, IMCCloudServiceV2.ErrorListner
{
    /**
     * Heartbeat delays in milliseconds: 1000 is the first sync after resume, 120000 (two minutes)
     * applies on WIFI, and 300000 (five minutes) applies on any other connection or when no
     * service is bound.
     */
    private final static int SHALOW_DATA_SYNC_INIT = 1000;
    private final static int SHALOW_DATA_SYNC_WIFI = 120000;
    private final static int SHALOW_DATA_SYNC_MOBILE = 300000;

    /**
     * Banner animated by slideDown when the countdown starts and by slideUp when it ends.
     */
    private View mDataChangedNotifyer;
    private SlidingPanelLoewrView mSlidingPanelLoewrView;
    /**
     * Shows the remaining seconds (3 down to 0) published by NewDataTimer.
     */
    private TextView mDataDisplayCountdown;
    /**
     * Holds at most one widget at a time, because both widget helpers call removeAllViews before
     * adding.
     */
    private CoordinatorLayout mTagDataWidjetContainer;
    private PanelController mSlidingUpPanel;
    private AddingPackageWidget addingPackageWidget;
    private TextView mAppSubTitle;
    private ImageView mAppSubTitleIcon;
    private LinearLayout mTitleLayout;
    private LinearLayout mMedicationSelection;
    /**
     * Non-null only while a countdown is running, so runNewDataTimer can ignore further broadcasts
     * until finishNewDataTimer clears it.
     */
    private NewDataTimer mNewDataTimer;
    /**
     * While this dialog exists, recievedTagFromNFC drops every scanned tag.
     */
    private PhoneTimeMissmatchDialog mPhoneTimeMissmatchDialog;
    private PackageConfigurationSelectionDialog mPackageConfigurationSelectionDialog;
    private Handler mHandler;


    /**
     * Single slot shared by every NFC, cloud, app and mismatch dialog. Each show helper first
     * dismisses whatever is here through the detached listener before creating the next one.
     */
    private MedicDialog mNFCAlertIMCDialog;
    /**
     * Null before the connection arrives and again after a disconnect, so each reader checks for
     * null.
     */
    private transient IMCCloudServiceV2 mBoundService;
    /**
     * Records whether bindService succeeded, so onPause unbinds only a binding that actually
     * exists.
     */
    private boolean mServiceBound = false;
    /**
     * Fair lock, so waiting threads acquire it in arrival order. It serialises service callbacks,
     * posted runnables and UI code that read or replace mBoundService.
     */
    private final ReentrantLock mIMCCloudServiceLock = new ReentrantLock(true);

    boolean isUp;


    /**
     * True between onResume and onPause. setFragmentToScreenMain defers fragment creation while
     * this is false, and showMissmatchDialog does nothing.
     */
    private boolean isActivityVisible = false;
    /**
     * Registered in onCreate and removed in onDestroy, so it also fires while paused. When the
     * cloud reports a connection, it logs in again with the stored credentials, but only if
     * auto-login is on and no registration is under way.
     */
    private BroadcastReceiver mOnCloudConnectedListner = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            mIMCCloudServiceLock.lock();
            try
            {
                if (mBoundService != null && !mBoundService.isRegisteredRegistering() && mBoundService.isAutoLoginEnabled())
                {
                    String email = mBoundService.getCurrentCredentialsEmail();
                    String password = mBoundService.getCurrentCredentialsPassword();
                    mBoundService.loggin(email, password);
                }
            }finally
            {
                mIMCCloudServiceLock.unlock();
            }
        }
    };
    /**
     * Passed to every dialog this activity shows. messageDismissed closes the current dialog and
     * clears the slot only when its dialog is actually showing; otherwise the slot is left for the
     * caller to overwrite.
     */
    private TagWarningMessageDetachedListner mTagWarningMessageDetachedListner = new TagWarningMessageDetachedListner()
    {
        @Override
        public void messageDestroyed() {}

        @Override
        public void messageDismissed()
        {
            if(mNFCAlertIMCDialog!=null && mNFCAlertIMCDialog.getDialog()!=null && mNFCAlertIMCDialog.getDialog().isShowing())
            {
                mNFCAlertIMCDialog.dismiss();
                mNFCAlertIMCDialog=null;
            }
        }
    };

    /**
     * Bound to both "imc_new_ecm_data" and "imc_delete_ecm_data" in onResume. Either action starts
     * the countdown, and runNewDataTimer ignores it if one is already running.
     */
    private BroadcastReceiver mOnNewECMData = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            runNewDataTimer();
        }
    };
    /**
     * Receives the service on each successful bind. Because onPause unbinds, this runs again on
     * every resume.
     */
    private ServiceConnection mServiceConnection = new ServiceConnection()
    {
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            mIMCCloudServiceLock.lock();
            try
            {
                // The listeners are attached before any login call, so the login and error results
                // of this session reach this activity.
                mBoundService = ((IMCCloudServiceV2.IMCCloudServiceBinder) service).getService();
                mBoundService.setLoginListner(mLoginListner);
                mBoundService.setErrorListner(SubjectDetailedActivity.this);

                // Logs in straight away when the cloud is already connected. If it is not,
                // mOnCloudConnectedListner performs the login later, when the connect broadcast
                // arrives.
                if (mBoundService.isConnected() && !mBoundService.isRegisteredRegistering())
                {
                    String email = mBoundService.getCurrentCredentialsEmail();
                    String password = mBoundService.getCurrentCredentialsPassword();
                    mBoundService.loggin(email, password);
                }

                String study_id = mBoundService.getRegistrationData().getStudyID(getBaseContext());
                mBoundService.getDBInterface().getSubjectIDs(study_id, null);


                // Only a subject registration keeps the user here. A monitor registration or any
                // other type logs out to LoginActivity.
                if(mBoundService.getRegistrationData() instanceof SubjectRegistrationData)
                {

                }
                else if(mBoundService.getRegistrationData() instanceof MonitorRegistrationData)
                {
                    loggout();
                }
                else
                {
                    loggout();
                }

                // Either builds the card fragment or refreshes the existing one, depending on
                // whether it is already attached.
                setFragmentToScreen();

                if(mBoundService.isRegistered())
                {
                    RESTAPIV2Services.clearAuthenticationInfo();
                }
            }
            finally
            {
                mIMCCloudServiceLock.unlock();
            }
        }

        public void onServiceDisconnected(ComponentName arg0)
        {
            mIMCCloudServiceLock.lock();
            try
            {
                mBoundService = null;
            }
            finally
            {
                mIMCCloudServiceLock.unlock();
            }
        }
    };
    private boolean mRefreshScreen = false;
    /**
     * Login results. The subject overload refreshes this screen, a monitor login is redirected to
     * study or site selection, and the plain RegistrationData overload always logs out.
     */
    private IMCCloudServiceV2.LoginListner mLoginListner = new IMCCloudServiceV2.LoginListner()
    {
        @Override
        public void logginStarted() {
            Log.i("medic_debug_datadisp", "------------------------- logginStarted");
        }

        @Override
        public void logginCancel() {
            Log.i("medic_debug_datadisp", "------------------------- logginCancel");
        }

        @Override
        public void logginInvalidState(IMCCloudAPIV2.APIState expected_state, IMCCloudAPIV2.APIState actual_state)
        {
            Log.i("medic_debug_datadisp", "------------------------- logginInvalidState");
        }

        // Marks the subject as the default selected patient when the service asks for one.
        @Override
        public void selectPatient(SubjectRegistrationData subject)
        {
            subject.setDefaultSelectedPatient();
        }

        // After a subject login, clears the medication filter (a null indicator with true selects
        // every medication), pushes the selection on the UI thread, and rebuilds the fragment.
        @Override
        public void logginSuccessful(SubjectRegistrationData subject)
        {
            Log.i("medic_debug_datadisp", "------------------------- logginSuccessful");

            mIMCCloudServiceLock.lock();
            try
            {
                // The service can disconnect before this callback arrives. In that case nothing is
                // updated.
                if (mBoundService == null) return;

                if(mBoundService.getRegistrationData() instanceof SubjectRegistrationData)
                {
                    if(mBoundService!=null && mBoundService.getDisplayData()!=null)
                    {
                        mBoundService.getDisplayData().selectedMedicationTypeIndicator(null, true);
                        mBoundService.getDisplayData().setSelectedONUIThread();
                    }
                    setFragmentToScreen();
                }
                else if(mBoundService.getRegistrationData() instanceof MonitorRegistrationData)
                {
                    loggout();
                }
                else
                {
                    loggout();
                    return ;
                }
            }
            finally
            {
                mIMCCloudServiceLock.unlock();
            }
        }

        @Override
        public void logginSuccessful(RegistrationData data)
        {
            Log.i("medic_debug_datadisp", "------------------------- logginSuccessful");
            loggout();
            return ;
        }

        // Sends a monitor user to the next screen and finishes this activity in every branch.
        @Override
        public void logginSuccessful(MonitorRegistrationData data)
        {
            MonitorRegistrationData r_data = (MonitorRegistrationData) mBoundService.getRegistrationData();
            ArrayList<String> list_of_studies = r_data.getListOfStudies();

            // Chooses the study automatically only when there is exactly one study and it has
            // exactly one site. For example, studies ["A"] with sites ["S1"] selects A, while two
            // studies or two sites leave the choice to the user.
            if(list_of_studies.size()==1)
            {
                ArrayList<String> sites = r_data.getListOfSites(list_of_studies.get(0));
                if(sites.size()==1)
                {
                    r_data.setStudy(SubjectDetailedActivity.this, list_of_studies.get(0));
                }
            }

            // Reads the current study after the possible auto-selection. An empty site list opens
            // SiteStudySelectionActivity; otherwise a Go user gets GoMainActivity and everyone
            // else gets MainActivity.
            String study_id = r_data.getStudyID(getBaseContext());
            ArrayList<String> sites = r_data.getListOfSites(study_id);
            if(sites.isEmpty())
            {
                Intent newIntent = new Intent(SubjectDetailedActivity.this, SiteStudySelectionActivity.class);
                startActivity(newIntent);
            }
            else
            {
                if(r_data.isCertiScanGoUser(SubjectDetailedActivity.this))
                {
                    Intent newIntent = new Intent(SubjectDetailedActivity.this, GoMainActivity.class);
                    startActivity(newIntent);
                }
                else
                {
                    Intent newIntent = new Intent(SubjectDetailedActivity.this, MainActivity.class);
                    startActivity(newIntent);
                }
            }
            finish();
        }
    };
    /**
     * True while a heartbeat run is scheduled. It is read and written only under
     * mSyncHeartbeatLoopLock.
     */
    private boolean mSyncHeartbeatTimerRunning = false;
    /**
     * Created once in onCreate and reused, so removeCallbacks in stopSubjectSyncHeartbeat can find
     * the pending post.
     */
    private Runnable mDoSyncHeartbeat;
    private ReentrantLock mSyncHeartbeatLoopLock = new ReentrantLock();


    /**
     * Sets up the views, the panel listener and the toolbar. Service binding waits until onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detailed_subject);

        // The Handler is tied to the main looper because onCreate runs there. Heartbeat runs and
        // SendTagDataFromNFC outcomes therefore execute on the UI thread.
        this.mHandler = new Handler();
        // The runnable must exist before onResume calls startSubjectSyncHeartbeat, which posts it.
        initSubjectSyncHeartbeat();

        // Registered for the whole life of the activity, unlike the data receivers, which exist
        // only between onResume and onPause.
        IntentFilter filter = new IntentFilter("IMC_CLOUD_CONNECTED");
        LocalBroadcastManager.getInstance(getBaseContext()).registerReceiver(mOnCloudConnectedListner, filter);

        this.mTagDataWidjetContainer = findViewById(R.id.tag_data_widjet_container);


        mSlidingUpPanel = findViewById(R.id.sliding_up_panel);
        mSlidingPanelLoewrView = mSlidingUpPanel.findViewById(R.id.sliding_panel_lower_view);

        mDataChangedNotifyer = findViewById(R.id.data_changed_notifyer);
        mDataChangedNotifyer.setVisibility(View.INVISIBLE);
        isUp = true;
        mDataDisplayCountdown = findViewById(R.id.data_display_countdown);

        // Lets the lower panel view scroll only while the sliding panel is fully expanded.
        // DRAGGING keeps the current lock state, and every other state locks scrolling.
        this.mSlidingUpPanel.setPanelListener(new PanelController.PanelListener() {
            @Override
            public void onPanelStateChanged(SlidingUpPanelLayout.PanelState oldPanelState, SlidingUpPanelLayout.PanelState panelState)
            {
                initPanelState(panelState);
            }

            @Override
            public void initPanelState(SlidingUpPanelLayout.PanelState panelState)
            {
                switch (panelState)
                {
                    case EXPANDED: {
                        if(mSlidingPanelLoewrView!=null)
                            mSlidingPanelLoewrView.unlockScrolls();
                        break;
                    }
                    case DRAGGING: {
                        break;
                    }
                    default: {
                        if(mSlidingPanelLoewrView!=null)
                            mSlidingPanelLoewrView.lockScrolls();
                        break;
                    }
                }
            }

            @Override
            public void onPanelSlide(float slideOffset) {
            }
        });
        // Starts with the panel removed. setPanelVisible shows it once the service reports at
        // least one dose event.
        setPanelHiden();


        Toolbar toolbar =  findViewById(R.id.toolbar_main);
        setSupportActionBar(toolbar);
        this.mMedicationSelection = toolbar.findViewById(R.id.medication_selection);
        this.mAppSubTitle = toolbar.findViewById(R.id.app_sub_title);
        this.mAppSubTitleIcon = toolbar.findViewById(R.id.app_sub_title_icon);
        mTitleLayout = toolbar.findViewById(R.id.title_layout);

        ImageView back = toolbar.findViewById(R.id.app_back);
        back.setImageResource(R.drawable.back_arrow);
        back.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                finish();
            }
        });

        // Tapping the title opens the medication filter, but only when the service lists at least
        // one medication type indicator.
        mTitleLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Closes any filter dialog that is already open, so at most one exists at a time.
                if (mPackageConfigurationSelectionDialog != null && mPackageConfigurationSelectionDialog.isShowing())
                {
                    mPackageConfigurationSelectionDialog.dismiss();
                }

                if (!getMedicationTypeIndicatorsAvailable().isEmpty())
                {
                    mPackageConfigurationSelectionDialog = new PackageConfigurationSelectionDialog(SubjectDetailedActivity.this);
                    // Closing the dialog, by any route, clears the reference and re-runs
                    // recalculateCompliance, so the new filter is applied to the panel and the
                    // cards.
                    mPackageConfigurationSelectionDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialogInterface)
                        {
                            mPackageConfigurationSelectionDialog=null;
                            recalculateCompliance();
                        }
                    });
                    mPackageConfigurationSelectionDialog.show();
                }
            }
        });

        MedicationUnitHelper.replaceMedicationUnit((TextView) findViewById(R.id.app_title));
    }

    /**
     * Undoes what onCreate set up: the time dialog, the panel listener, and the connect receiver.
     */
    @Override
    protected void onDestroy()
    {
        cleanCheckTime();
        this.mSlidingUpPanel.clearPanelListener();

        LocalBroadcastManager instance = LocalBroadcastManager.getInstance(getBaseContext());
        try
        {
            instance.unregisterReceiver(mOnCloudConnectedListner);
        }
        catch (IllegalArgumentException e)
        {
            e.printStackTrace();
        }

        super.onDestroy();
    }

    @Override
    protected void discoveredTagMessage()
    {

    }

    @Override
    public void failed(CommandCode command) {

    }

    @Override
    public void failedInvalidAuthentication(CommandCode command) {

    }

    /**
     * Posted to the UI thread because an AlertDialog must be built there. The message depends on
     * whether the subject has no study left or the study changed. Pressing OK logs out; cancelling
     * only closes the dialog.
     */
    @Override
    public void failedNoMembersOrStudyChanged(CommandCode command, boolean no_study)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                new AlertDialog.Builder(SubjectDetailedActivity.this)
                        .setTitle(R.string.error)
                        .setMessage(no_study?R.string.removed_from_study_message_no_study:R.string.study_has_been_changed)
                        .setCancelable(true)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i)
                            {
                                loggout();
                            }
                        } )
                        .show();
            }
        });

    }
    @Override
    public void failedCloudCannotBeReached(CommandCode command) {}

    @Override
    public void failedIntegretyError(CommandCode command) {}

    @Override
    protected void noNfcHardwareDetected() {}

    /**
     * Tag-level errors reuse the same dialog choice as the rest of the NFC error paths.
     */
    @Override
    public void messageError(ErrorCode errorID, Exception exception)
    {
        showECMErrorDialog(errorID);
    }

    @Override
    public void displayManifest(ErrorCode error_code, TagMessageManifest manifest) {

    }

    @Override
    public void onMessageCommandCanceled() {

    }

    @Override
    public void onTagWithdraw() {

    }

    @Override
    public void onProgressUpdate(String message, int percentage_loaded, int files_loaded, boolean before_files_loaded) {

    }

    /**
     * Picks the dialog by code: a config label mismatch gets ECMConfigLabelMismatch,
     * TAG_COMMUNICATION_RETRY_FAILED gets ECMDataNotCompletedErrorDialog, and any other code gets
     * ECMErrorDialog carrying that code. IllegalStateException from the fragment manager (for
     * example, after state was saved) is swallowed, so no dialog appears.
     */
    private void showECMErrorDialog(ErrorCode error_code)
    {
        try {
            if (mNFCAlertIMCDialog != null) {
                mTagWarningMessageDetachedListner.messageDismissed();
            }

            if (error_code == ErrorCode.TAG_ERROR_CONFIG_LABEL_MISMATCHED) {
                mNFCAlertIMCDialog = new ECMConfigLabelMismatch();
                mNFCAlertIMCDialog.show(mTagWarningMessageDetachedListner, getSupportFragmentManager(), "nfc_disabled_dialog");
            } else if (error_code != ErrorCode.TAG_COMMUNICATION_RETRY_FAILED) {
                mNFCAlertIMCDialog = new ECMErrorDialog();
                ((ECMErrorDialog) mNFCAlertIMCDialog).setErrorID(error_code);
                mNFCAlertIMCDialog.show(mTagWarningMessageDetachedListner, getSupportFragmentManager(), "nfc_disabled_dialog");
            } else {
                mNFCAlertIMCDialog = new ECMDataNotCompletedErrorDialog();
                mNFCAlertIMCDialog.show(mTagWarningMessageDetachedListner, getSupportFragmentManager(), "nfc_disabled_dialog");
            }
        }catch (IllegalStateException e) {}
    }

    /**
     * Shows the cloud's error code in one dialog, replacing the current one. It ignores the same
     * fragment-state exception as the NFC variant.
     */
    private void showCloudReturnErrorDialog(CLOUD_API_ERROR_CODE error_code)
    {
        try {
            if (mNFCAlertIMCDialog != null) {
                mTagWarningMessageDetachedListner.messageDismissed();
            }
            mNFCAlertIMCDialog = new CloudReturnErrorDialog();
            ((CloudReturnErrorDialog) mNFCAlertIMCDialog).setErrorID(error_code);
            mNFCAlertIMCDialog.show(mTagWarningMessageDetachedListner, getSupportFragmentManager(), "nfc_disabled_dialog");
        }catch (IllegalStateException e){}
    }

    /**
     * Same as the cloud variant, but for application-side error codes.
     */
    private void showAppErrorDialog(CLOUD_APP_ERROR_CODE error_code)
    {
        try {
            if (mNFCAlertIMCDialog != null) {
                mTagWarningMessageDetachedListner.messageDismissed();
            }
            mNFCAlertIMCDialog = new AppErrorDialog();
            ((AppErrorDialog) mNFCAlertIMCDialog).setErrorID(error_code);
            mNFCAlertIMCDialog.show(mTagWarningMessageDetachedListner, getSupportFragmentManager(), "nfc_disabled_dialog");
        }catch (IllegalStateException e){}
    }

    /**
     * Any read error shows a dialog and stops there. A successful read must also pass the
     * service's config-label check before it is processed. With no service bound, the check is
     * skipped and recievedTagFromNFC returns early on its own null check.
     */
    @Override
    public void displayMessage(ErrorCode error, JSONObject tagThreadData, ECMMessage message)
    {
        if(error!= ErrorCode.NO_ERROR)
        {
            try {
                if (mNFCAlertIMCDialog != null) {
                    mTagWarningMessageDetachedListner.messageDismissed();
                }

                if (error != ErrorCode.TAG_COMMUNICATION_RETRY_FAILED) {
                    mNFCAlertIMCDialog = new ECMErrorDialog();
                    ((ECMErrorDialog) mNFCAlertIMCDialog).setErrorID(error);
                    mNFCAlertIMCDialog.show(mTagWarningMessageDetachedListner, getSupportFragmentManager(), "nfc_disabled_dialog");
                } else {
                    mNFCAlertIMCDialog = new ECMDataNotCompletedErrorDialog();
                    mNFCAlertIMCDialog.show(mTagWarningMessageDetachedListner, getSupportFragmentManager(), "nfc_disabled_dialog");
                }
            }catch (IllegalStateException e) {}
            return;
        }

        if(mBoundService!=null && !mBoundService.isConfigLabelMatched(message))
        {
            showECMErrorDialog(ErrorCode.TAG_ERROR_CONFIG_LABEL_MISMATCHED);
            return;
        }

        recievedTagFromNFC(message);
    }

    /**
     * Always closes the current dialog first. A new NfcDisabledAlert is shown only when NFC was
     * turned off, so turning it on simply clears the alert.
     */
    @Override
    protected void onNfcHardwareEnabled(boolean enabled)
    {
        try {
            if (mNFCAlertIMCDialog != null) {
                mTagWarningMessageDetachedListner.messageDismissed();
            }

            if (!enabled) {
                mNFCAlertIMCDialog = new NfcDisabledAlert();
                mNFCAlertIMCDialog.show(mTagWarningMessageDetachedListner, getSupportFragmentManager(), "nfc_disabled_dialog");
            }
        }catch (IllegalStateException e){}
    }

    /**
     * Makes the view visible and moves it up by its own height over 200 ms. setFillAfter keeps it
     * at that end position after the animation. With a height of 0 the view does not move.
     */
    public void slideUp(View view)
    {
        view.setVisibility(View.VISIBLE);
        TranslateAnimation animate = new TranslateAnimation(
                0,                 // fromXDelta
                0,                 // toXDelta
                0,                 // fromYDelta
                -view.getHeight()); // toYDelta
        animate.setDuration(200);
        animate.setFillAfter(true);
        view.startAnimation(animate);
    }

    /**
     * Moves the view from one height above its layout position back down to it over 200 ms. Unlike
     * slideUp, it does not change visibility.
     */
    public void slideDown(View view)
    {
        TranslateAnimation animate = new TranslateAnimation(
                0,                 // fromXDelta
                0,                 // toXDelta
                -view.getHeight(), // fromYDelta
                0);                // toYDelta
        animate.setDuration(200);
        animate.setFillAfter(true);
        view.startAnimation(animate);
    }

    /**
     * The order matters. isActivityVisible is set first, so that fragment builds triggered by the
     * binding are not deferred. startService keeps the service alive past unbinding, while
     * bindService delivers it to mServiceConnection. activityResumed then replays any refresh that
     * was deferred while paused.
     */
    @Override
    public void onResume()
    {
        this.isActivityVisible = true;
        // Any pending regimen notifications are cleared while this screen is in front.
        RegimenAlarmBroadcastReceiver.cancelAllNotifications(getBaseContext());

        LocalBroadcastManager instance = LocalBroadcastManager.getInstance(getBaseContext());
        IntentFilter filter = new IntentFilter("imc_new_ecm_data");
        instance.registerReceiver(mOnNewECMData, filter);
        filter = new IntentFilter("imc_delete_ecm_data");
        instance.registerReceiver(mOnNewECMData, filter);

        Intent intent = new Intent(this, IMCCloudServiceV2.class);
        this.startService(intent); // for service lifetime
        mServiceBound = this.bindService(intent, this.mServiceConnection, Context.BIND_AUTO_CREATE); // for communication

        // The first heartbeat fires after 1000 ms. It does nothing if a heartbeat is already
        // scheduled.
        startSubjectSyncHeartbeat();

        activityResumed();
        checkTime();
        super.onResume();
    }

    /**
     * Stops everything started in onResume, so that no timer, dialog, receiver or binding outlives
     * the visible phase.
     */
    @Override
    public void onPause()
    {
        // Cancelling interrupts the countdown sleep; onCancelled then calls finishNewDataTimer,
        // which slides the banner away and clears the timer.
        cancelNewDataTimer();
        this.isActivityVisible = false;
        stopSubjectSyncHeartbeat();

        // Closes the current dialog and drops the reference even if it was not showing, so no
        // stale dialog is reused after resume.
        if(mNFCAlertIMCDialog!=null)
        {
            mTagWarningMessageDetachedListner.messageDismissed();
            mNFCAlertIMCDialog=null;
        }

        if(mPackageConfigurationSelectionDialog!=null && mPackageConfigurationSelectionDialog.isShowing())
        {
            mPackageConfigurationSelectionDialog.dismiss();
        }

        LocalBroadcastManager instance = LocalBroadcastManager.getInstance(getBaseContext());
        try
        {
            instance.unregisterReceiver(mOnNewECMData);
        }
        catch (IllegalArgumentException e)
        {
            e.printStackTrace();
        }

        // Unbinding happens whenever the bind in onResume succeeded, even if the connection has
        // not delivered the service yet.
        if(mServiceBound)
        {
            unbindService(mServiceConnection);
            mServiceBound = false;
        }
        super.onPause();
    }

    /**
     * Application, deprecation, cloud and authorisation failures all end the session and return to
     * LoginActivity.
     */
    @Override
    public void failedAppError(CommandCode command)
    {
        loggout();
    }

    @Override
    public void failedDeprecated(CommandCode command)
    {
        loggout();
    }

    @Override
    public void failedCloudError(CommandCode command)
    {
        loggout();
    }

    @Override
    public void failedNotAuthorized(CommandCode command)
    {
        loggout();
    }
    /**
     * Forwards the chosen date to the card fragment, if one is attached. A null date clears the
     * date selection on the cards.
     */
    @Override
    public void panelDateSelected(DateTime date)
    {
        ImcTabFragment fragment = getMainPaneImcCardFragment();

        if(fragment!=null)
        {
            fragment.notifyDateSelectedCards(date);
        }

    }
    /**
     * Shows the panel again according to the current events, then clears the date on the cards.
     */
    @Override
    public void panelDateCanceled()
    {
        setPanelVisible();
        panelDateSelected(null);
    }
    /**
     * Mirrors a date picked on the cards into the lower panel. This is the reverse direction of
     * panelDateSelected.
     */
    @Override
    public void imcManagerDateSelected(DateTime date)
    {
        if(this.mSlidingPanelLoewrView!=null)
            this.mSlidingPanelLoewrView.setDate(date);
    }

    /**
     * Clears the date on both the cards and the lower panel. It is run after each scan so the new
     * data is shown without a date filter.
     */
    private void cancelSelectedDate()
    {
        setPanelVisible();
        panelDateSelected(null);
        if(this.mSlidingPanelLoewrView!=null)
            this.mSlidingPanelLoewrView.setDate(null);
    }
    /**
     * Hides the medication selector when the service has no indicators. Otherwise the subtitle
     * shows "all medications" for a null selection, or the selected type's label.
     */
    private void updateTitle()
    {
        ArrayList<String> list = this.getMedicationTypeIndicatorsAvailable();
        if(list.isEmpty())
        {
            mMedicationSelection.setVisibility(View.INVISIBLE);
        }
        else
        {
            mMedicationSelection.setVisibility(View.VISIBLE);

            if(this.getSelectedMedicationTypeIndicator()==null)
            {
                this.mAppSubTitle.setText(getString(R.string.all_medications));
            }
            else
            {
                this.mAppSubTitle.setText(this.getSelectedMedicationTypeLabel());
            }
        }
    }


    /**
     * Finds the card fragment by the "SINGLE_FRAGMENT" tag used in setFragmentToScreenMain. It
     * returns null when none is attached or when the tag holds another type.
     */
    private ImcTabFragment getMainPaneImcCardFragment()
    {
        Fragment frag = getSupportFragmentManager().findFragmentByTag("SINGLE_FRAGMENT");

        if(frag instanceof ImcTabFragment)
        {
            return (ImcTabFragment) frag;
        }

        return null;
    }
    /**
     * Can be called from binder or background threads. Off the main thread, the same work is
     * posted to the main looper. With no fragment it builds a new one; otherwise it refreshes the
     * panel, tabs, title, card layouts and panel data in place.
     */
    private void setFragmentToScreen()
    {
        Log.i("medic_debug_new_code", "---------- setFragmentToScreen()");
        if(Looper.getMainLooper().getThread() == Thread.currentThread())
        {
            ImcTabFragment fragment = getMainPaneImcCardFragment();
            if (fragment == null)
            {
                setFragmentToScreenMain(fragment);
            } else
            {
                setPanelVisible();
                setTabs(fragment);
                updateTitle();
                fragment.updateLayouts(false);
                mSlidingPanelLoewrView.setData();
            }
        }
        else
        {
            new Handler(Looper.getMainLooper()).post(new Runnable()
            {
                @Override
                public void run()
                {
                    ImcTabFragment fragment = getMainPaneImcCardFragment();
                    if (fragment == null)
                    {
                        setFragmentToScreenMain(fragment);
                    } else
                    {
                        setPanelVisible();
                        setTabs(fragment);
                        updateTitle();
                        fragment.updateLayouts(false);
                        mSlidingPanelLoewrView.setData();
                    }
                }
            });
        }
    }
    /**
     * While hidden, it only sets mRefreshScreen, and activityResumed redoes the work on the next
     * resume. Otherwise it swaps in a fresh card fragment with a flip animation and resets the
     * lower panel's date and data.
     */
    private void setFragmentToScreenMain(ImcTabFragment old_fragment)
    {
        if(isActivityVisible==false)
        {
            mRefreshScreen = true;
            return;
        }
        setPanelVisible();
        updateTitle();
        this.mAppSubTitleIcon.setVisibility(View.VISIBLE);

        FragmentTransaction tran = this.getSupportFragmentManager().beginTransaction();
        ImcTabFragment single = new ImcTabFragment();

        setTabs(single);

        tran.setCustomAnimations(R.anim.card_flip_right_in,  R.anim.card_flip_right_out);
        // setFragmentToScreen passes null here, so only the replace step applies. The remove step
        // runs only when a caller passes an existing fragment.
        if(old_fragment!=null)
        {
            tran = tran.remove(old_fragment);
        }
        tran.replace(R.id.sliding_panel_main_frame, single, "SINGLE_FRAGMENT");
        tran.commit();

        // Runs the commit immediately, so getMainPaneImcCardFragment finds the new fragment on the
        // very next call instead of building a second one.
        this.getSupportFragmentManager().executePendingTransactions();

        this.mSlidingPanelLoewrView.setDate(null);
        this.mSlidingPanelLoewrView.setData();

        mRefreshScreen = false;
    }


    /**
     * Shows the sliding panel only when the service's display data has at least one event; with no
     * service, no data or an empty list, the panel is removed. The lock keeps mBoundService from
     * being cleared during the check.
     */
    private void setPanelVisible()
    {
        if(this.mSlidingUpPanel!=null)
        {
            this.mIMCCloudServiceLock.lock();
            try
            {
                if (mBoundService != null && mBoundService.getDisplayData() != null && !mBoundService.getDisplayData().getEvents().isEmpty())
                {
                    mSlidingUpPanel.setPanelState(PanelController.PANEL_STATE.SHOW);
                } else
                {
                    mSlidingUpPanel.setPanelState(PanelController.PANEL_STATE.REMOVE);
                }
            }finally
            {
                this.mIMCCloudServiceLock.unlock();
            }
        }
    }
    private void setPanelHiden()
    {
        if(this.mSlidingUpPanel!=null)
        {
            mSlidingUpPanel.setPanelState(PanelController.PANEL_STATE.REMOVE);
        }
    }
    /**
     * Enables the fragment's tabs under the same rule as setPanelVisible: only when at least one
     * event exists.
     */
    public void setTabs(ImcTabFragment fragment)
    {
        this.mIMCCloudServiceLock.lock();
        try
        {
            if (fragment != null)
            {
                if (mBoundService != null && mBoundService.getDisplayData() != null && !mBoundService.getDisplayData().getEvents().isEmpty())
                {
                    fragment.enableTabs(true);
                } else
                {
                    fragment.enableTabs(false);
                }
            }
        }finally
        {
            this.mIMCCloudServiceLock.unlock();
        }
    }

    /**
     * Resolves the study, subject and site for a scanned tag, records it with the service, shows a
     * widget, and starts the upload. It must hold the lock throughout, because it uses
     * mBoundService many times.
     */
    private void recievedTagFromNFC(ECMMessage tag_message)
    {
        if(this.mPhoneTimeMissmatchDialog!=null) return;
        mIMCCloudServiceLock.lock();
        try
        {
            if (mBoundService == null) return;
            // A locally stored subject for this ECM is discarded when it differs from the
            // logged-in subject. For example, a stored "S2" with logged-in "S1" is treated as
            // having no stored subject.
            StudySubject tag_subject = mBoundService.getDBInterface().getTagDataSubject(tag_message.getECMID());
            // The cast relies on only subject registrations staying on this screen. Other
            // registration types are logged out on connect and on login.
            String u_subj_id = ((SubjectRegistrationData) mBoundService.getRegistrationData()).getSubjectID();

            if(u_subj_id!=null && tag_subject!=null && !u_subj_id.equals(tag_subject.getSubject()))
            {
                tag_subject = null;
            }


            // Subject precedence: the tag's patient ID first, then the kept stored subject,
            // otherwise empty. For example, a blank tag ID with a stored "S1" yields "S1".
            String unfetered_subject = "";
            if (tag_message.getPatientID() != null && !tag_message.getPatientID().isEmpty())
                unfetered_subject = tag_message.getPatientID();
            else if (tag_subject!=null && tag_subject.getSubject()!=null && !tag_subject.getSubject().isEmpty())
                unfetered_subject = tag_subject.getSubject();

            // Study precedence: the tag's study, then the stored study, then the logged-in
            // registration's study.
            String study = "";
            if (tag_message.getStudyID() != null && !tag_message.getStudyID().isEmpty())
                study = tag_message.getStudyID();
            else if(tag_subject!=null && tag_subject.getStudy()!=null && !tag_subject.getStudy().isEmpty())
                study = tag_subject.getStudy();
            else
                study = mBoundService.getRegistrationData().getStudyID(getBaseContext());

            TagInfoRecord info = new TagInfoRecord(study, unfetered_subject, tag_message, true);

            // The service records the tag and reports whether it belongs to the logged-in subject.
            boolean matches_subject = mBoundService.recievedTagFromNFC(info);

            // The mismatch dialog ends the scan only when the tag itself names a patient. A blank
            // tag that does not match still goes on to upload, so the cloud can assign it.
            if (!matches_subject && tag_message.getPatientID() != null && !tag_message.getPatientID().isEmpty())
            {
                showMissmatchDialog();
                return;
            }


            // Site precedence, used only when a study is known: the tag's site, then the database
            // site of the kept stored subject, then the logged-in site if the tag matched.
            // Otherwise the site stays empty.
            String site = "";

            if (study != null && !study.isEmpty())
            {
                if(tag_message.getSiteID()!= null && !tag_message.getSiteID().isEmpty())
                {
                    site = tag_message.getSiteID();
                }
                else
                {
                    StudySiteSubject site_info = null;
                    if(tag_subject!=null)
                    {
                        site_info = mBoundService.getDBInterface().getSubject(study, unfetered_subject);
                    }
                    if(site_info!=null && site_info.getSite()!=null && !site_info.getSite().isEmpty())
                    {
                        site = site_info.getSite();
                    }
                    else if(matches_subject)
                    {
                        site = ((SubjectRegistrationData) mBoundService.getRegistrationData()).getSiteID();
                    }
                }
            }
            // A second record with the same values is used for the upload, tagged with the
            // logged-in subject ID as its assigned participant. The failure callbacks delete this
            // record.
            TagInfoRecord site_info = new TagInfoRecord(study, unfetered_subject, tag_message, true);

            site_info.setAssignedParticipantUUID(u_subj_id);


            // A tag with a known subject shows the scan card. An unassigned tag shows the
            // adding-package widget until the cloud replies.
            if (unfetered_subject != null && !unfetered_subject.isEmpty())
            {
                showScannWidjet(tag_message);
            }
            else
            {
                showAddPackageWidget(tag_message);
            }
            // The callback keeps the match result and the uploaded record, so it can refresh or
            // roll back when the cloud replies.
            mBoundService.sendTagData(site_info, study, site, unfetered_subject, null, new SendTagDataFromNFC(matches_subject, site_info));

            // Clears any date filter and republishes the selection before rebuilding, so the new
            // package appears immediately.
            this.cancelSelectedDate();
            mBoundService.getDisplayData().setSelectedONUIThread();
            setFragmentToScreen();
        }finally
        {
            this.mIMCCloudServiceLock.unlock();
        }
    }
    /**
     * Informational dialog for a package rejected as TDV-dated. OK only closes it.
     */
    private void showTDVDatedErrorMsg()
    {
        new AlertDialog.Builder(this)
                .setTitle(R.string.error)
                .setMessage(R.string.tdv_dated_error)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {

                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }

    /**
     * Does nothing while the activity is hidden. Otherwise it replaces the current dialog with
     * ECMMissmatch.
     */
    private void showMissmatchDialog()
    {
        if(isActivityVisible==false) return;
        if(mNFCAlertIMCDialog!=null)
        {
            mTagWarningMessageDetachedListner.messageDismissed();
        }

        mNFCAlertIMCDialog = new ECMMissmatch();

        mNFCAlertIMCDialog.show(mTagWarningMessageDetachedListner, getSupportFragmentManager(), "nfc_disabled_dialog");
    }

    /**
     * Replaces the container's content with a card for the tag and removes any adding-package
     * widget. A null message changes nothing.
     */
    private void showScannWidjet(ECMMessage message)
    {
        if(message!=null)
        {
            TagDataCardView tdv = new TagDataCardView(getBaseContext());
            tdv.setTagData(message);
            mTagDataWidjetContainer.removeAllViews();
            mTagDataWidjetContainer.addView(tdv);
            dismissAddPackageWidget();
        }
    }

    /**
     * Dismisses an earlier adding widget before creating a new one, so only the latest tag's
     * widget exists.
     */
    private void showAddPackageWidget(ECMMessage message)
    {
        if(message!=null)
        {
            dismissAddPackageWidget();

            this.addingPackageWidget = new AddingPackageWidget(getBaseContext());
            this.addingPackageWidget.setTagData(message);
            mTagDataWidjetContainer.removeAllViews();
            mTagDataWidjetContainer.addView(this.addingPackageWidget);
        }
    }

    private void dismissAddPackageWidget()
    {
        if(this.addingPackageWidget!=null)
        {
            this.addingPackageWidget.dismiss();
            this.addingPackageWidget=null;
        }
    }
    /**
     * A non-null widget counts as showing. The callbacks use this to delay their work by 2500 ms,
     * so the widget stays on screen before being replaced.
     */
    private boolean isAddingPackageWidgetShowing()
    {
        return this.addingPackageWidget != null;
    }

    /**
     * Replays a fragment build that was requested while the activity was hidden.
     */
    private void activityResumed()
    {
        if(mRefreshScreen)
        {
            Log.i("medic_debug_new_data", "---------- activityResumed setFragmentToScreen");
            setFragmentToScreen();
        }
    }
    /**
     * Upload outcome for one scanned tag. Success and plain API failures are posted to mHandler
     * with a 2500 ms delay when the adding widget is showing, and with none otherwise. The
     * record-bearing failure runs at once on the caller's thread.
     */
    class SendTagDataFromNFC implements IMCCloudAPIV2.SendTagDataCallback
    {
        private boolean mTagMatchesSubject;
        private TagInfoRecord mTagRecord;

        public SendTagDataFromNFC(boolean mTagMatchesSubject, TagInfoRecord record)
        {
            this.mTagMatchesSubject = mTagMatchesSubject;
            this.mTagRecord = record;
        }

        /**
         * The cloud returns the previous and the current subject ID. The tag is recorded again
         * with the returned subject, and the screen is rebuilt only when the assignment changed.
         */
        @Override
        public void sendTagDataSuccess(TagInfoRecord tag_record, String study, String site, String old_subject_id, String returned_site_id, String subject_id)
        {
            mHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    mIMCCloudServiceLock.lock();
                    try
                    {
                        // The service may have disconnected during the delay. In that case the
                        // outcome is dropped.
                        if (mBoundService != null)
                        {
                            // Re-run when the subject assignment changed: newly assigned, removed, or assigned to a different subject
                            boolean re_run_commands = !(
                                    ((old_subject_id != null && !old_subject_id.isEmpty()) || subject_id == null || subject_id.isEmpty()) &&
                                    (old_subject_id == null || old_subject_id.isEmpty() || (subject_id != null && !subject_id.isEmpty())) &&
                                    (old_subject_id == null || old_subject_id.isEmpty() || subject_id == null || subject_id.isEmpty() || subject_id.contentEquals(old_subject_id))
                            );

                            // Example for the test above: old "" with new "S1" re-runs, old "S1"
                            // with new "" re-runs, old "S1" with new "S2" re-runs, while old "S1"
                            // with new "S1", or both empty, only records the tag. The record uses
                            // false where the scan used true.
                            TagInfoRecord r = new TagInfoRecord(study, subject_id, tag_record.getTagMessage(), false);

                            // Only a changed assignment refreshes the match flag and rebuilds the
                            // screen. An unchanged one just records the tag, and the flag from the
                            // scan stands.
                            if (re_run_commands)
                            {
                                mTagMatchesSubject = mBoundService.recievedTagFromNFC(r);
                                mBoundService.getDisplayData().setSelectedONUIThread();
                                setFragmentToScreen();
                            }
                            else
                            {
                                mBoundService.recievedTagFromNFC(r);
                            }

                            // A non-matching tag shows the mismatch dialog. The adding widget is
                            // swapped for the scan card only when the tag matches.
                            boolean not_match = showTagNotMatchLoggedInUser(tag_record);

                            if(isAddingPackageWidgetShowing())
                            {
                                dismissAddPackageWidget();
                                if(!not_match)
                                    showScannWidjet(tag_record.getTagMessage());
                            }
                        }
                    }finally
                    {
                        mIMCCloudServiceLock.unlock();
                    }
                }
            }, SubjectDetailedActivity.this.isAddingPackageWidgetShowing()?2500 :0);
        }

        /**
         * Shows the mismatch dialog and returns true whenever mTagMatchesSubject is false.
         * Otherwise it returns false and shows nothing.
         */
        private boolean showTagNotMatchLoggedInUser(TagInfoRecord tag_record)
        {
            if(mTagMatchesSubject==false)
            {
                showMissmatchDialog();
                return true;
            }

            return false;
        }

        /**
         * Always removes the adding widget first. Authenticity, not-found and package-mismatch
         * errors delete the uploaded record from the database and the display data, rebuild the
         * screen, and force the mismatch dialog. A TDV-dated error does the same cleanup but shows
         * the TDV message instead. Any other code shows the cloud error dialog.
         */
        @Override
        public void failed(CommandCode command, CLOUD_API_ERROR_CODE error_code)
        {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    dismissAddPackageWidget();
                    switch (error_code)
                    {
                        case ERROR_API_CODE_MESSAGE_NOT_AUTHENTIC:
                        case NON_RECOVERABLE_API_COMMAND_ERROR_404_NOTFOUND:
                        case ERROR_API_CODE_RESOURCE_NOT_FOUND:
                        case Package_Mismatch_ERROR:
                            {
                                if (mTagRecord != null) {
                                    mIMCCloudServiceLock.lock();
                                    try {
                                        if (mBoundService != null) {
                                            mBoundService.getDBInterface().deleteTagData(mTagRecord);
                                            SubjectDetailedActivity.this.mBoundService.getDisplayData().removePackageToMessage(mTagRecord.getTagMessage());
                                        }
                                    } finally {
                                        mIMCCloudServiceLock.unlock();
                                    }
                                }
                                setFragmentToScreen();
                                mTagMatchesSubject = false;
                                showTagNotMatchLoggedInUser(null);
                            }
                            break;
                        case Package_TDV_DATED_ERROR:
                            {
                                if (mTagRecord != null) {
                                    mIMCCloudServiceLock.lock();
                                    try {
                                        if (mBoundService != null) {
                                            mBoundService.getDBInterface().deleteTagData(mTagRecord);
                                            SubjectDetailedActivity.this.mBoundService.getDisplayData().removePackageToMessage(mTagRecord.getTagMessage());
                                        }
                                    } finally {
                                        mIMCCloudServiceLock.unlock();
                                    }
                                }
                                setFragmentToScreen();
                                mTagMatchesSubject = false;
                                showTDVDatedErrorMsg();
                            }
                            break;
                        case API_COMMAND_ERROR_NETWORK_COMMUNICATION:
                            {
                                showCloudReturnErrorDialog(error_code);
                            }
                            break;
                        default:
                            {
                                showCloudReturnErrorDialog(error_code);
                            }
                    }
                }
            },SubjectDetailedActivity.this.isAddingPackageWidgetShowing()?2500 :0);
        }

        /**
         * Runs immediately, without the widget delay. It deletes the given record from the
         * database and the display data, then shows the cloud error.
         */
        @Override
        public void failed(CommandCode command, CLOUD_API_ERROR_CODE error_code, TagInfoRecord r)
        {
            mIMCCloudServiceLock.lock();
            try
            {
                if(mBoundService!=null)
                {
                    mBoundService.getDBInterface().deleteTagData(r);
                    SubjectDetailedActivity.this.mBoundService.getDisplayData().removePackageToMessage(r.getTagMessage());
                }
            }finally
            {
                mIMCCloudServiceLock.unlock();
            }
            showCloudReturnErrorDialog(error_code);
        }
        /**
         * Application-side failures only show a dialog. The stored tag record is kept.
         */
        @Override
        public void failed(CommandCode command, CLOUD_APP_ERROR_CODE error_code)
        {
            showAppErrorDialog(error_code);
        }

        @Override
        public void invalidState(CommandCode command, IMCCloudAPIV2.APIState current_state, IMCCloudAPIV2.APIState expected_state) {}

            @Override
        public void invalidCommand(CommandCode command) {
            showAppErrorDialog(CLOUD_APP_ERROR_CODE.INVALID_COMMAND);
        }

        @Override
        public void started(CommandCode command) {

        }

        @Override
        public void cancel(CommandCode command) {

        }
    }

    /**
     * Returns a new list copied from the display data, so callers can change it freely. It is
     * empty when there is no service or no data, which also hides the title selector.
     */
    @Override
    public ArrayList<String> getMedicationTypeIndicatorsAvailable()
    {
        if(this.mBoundService!=null && this.mBoundService.getDisplayData()!=null)
        {
            return new ArrayList<>(this.mBoundService.getDisplayData().getAllMedicationTypeIndicators());
        }

        return new ArrayList<>();
    }
    /**
     * Passes a null indicator with true, the same call used after login to select every
     * medication.
     */
    @Override
    public void selectedAllMedicationTypeIndicators(boolean select)
    {
        if(this.mBoundService!=null && this.mBoundService.getDisplayData()!=null)
        {
            this.mBoundService.getDisplayData().selectedMedicationTypeIndicator(null, true);
        }
    }
    @Override
    public void selectedMedicationTypeIndicator(String medicationTypeIndicator)
    {
        if(this.mBoundService!=null && this.mBoundService.getDisplayData()!=null)
        {
            this.mBoundService.getDisplayData().selectedMedicationTypeIndicator(medicationTypeIndicator, true);
        }
    }
    /**
     * Uses the same display-data call as selection, with false to remove one indicator from the
     * filter.
     */
    @Override
    public void deselectedMedicationTypeIndicator(String medicationTypeIndicator)
    {
        if(this.mBoundService!=null && this.mBoundService.getDisplayData()!=null)
        {
            this.mBoundService.getDisplayData().selectedMedicationTypeIndicator(medicationTypeIndicator, false);
        }
    }
    @Override
    public String getMedicationTypeByMedicationTypeIndicators(String medicationTypeIndicator)
    {
        if(this.mBoundService!=null && this.mBoundService.getDisplayData()!=null)
        {
            return this.mBoundService.getDisplayData().getMedicationTypeByMedicationTypeIndicator(medicationTypeIndicator);
        }

        return null;
    }
    /**
     * Applied after the filter dialog closes. It clears the date selection, republishes the
     * selection, and rebuilds the cards. With no service or data it does nothing.
     */
    @Override
    public void recalculateCompliance()
    {
        if(this.mBoundService!=null && this.mBoundService.getDisplayData()!=null)
        {
            this.panelDateCanceled();
            if(this.mSlidingPanelLoewrView!=null)
                this.mSlidingPanelLoewrView.setDate(null);
            this.mBoundService.getDisplayData().setSelectedONUIThread();
            setFragmentToScreen();
        }
    }
    @Override
    public ArrayList<MedicationSelectionEntry> getMedicationSelectionEntryFromMedicationTypeIndicator(String medicationTypeIndicator)
    {
        if(this.mBoundService!=null && this.mBoundService.getDisplayData()!=null)
        {
            return this.mBoundService.getDisplayData().getMedicationSelectionEntryFromMedicationTypeIndicator(medicationTypeIndicator);
        }

        return new ArrayList<>();
    }

    /**
     * Each getter from here on delegates to the service's display data. Without it, each falls
     * back to a fixed default: lists are empty, except getSchedualedBlistersOnDay, which returns
     * null like the single-value getters.
     */
    @Override
    public ArrayList<MedicDoseEvent> getEventList()
    {
        if(this.mBoundService!=null && this.mBoundService.getDisplayData()!=null)
        {
            return this.mBoundService.getDisplayData().getEvents();
        }

        return new ArrayList<MedicDoseEvent>();
    }
    /**
     * -1 means no index is available, because no service or display data is present.
     */
    @Override
    public int getMedicationTypeIndex(MedicDoseEvent e)
    {
        if(this.mBoundService!=null && this.mBoundService.getDisplayData()!=null)
        {
            return this.mBoundService.getDisplayData().getMedicationTypeIndex(e);
        }

        return -1;
    }
    @Override
    public PackageConfig.DoseConfigurationRow getDoseConfig(MedicDoseEvent e)
    {
        if(this.mBoundService!=null && this.mBoundService.getDisplayData()!=null)
        {
            return this.mBoundService.getDisplayData().getDoseConfigRow(e);
        }

        return null;
    }
    @Override
    public String getSelectedMedicationTypeIndicator()
    {
        if(this.mBoundService!=null && this.mBoundService.getDisplayData()!=null)
        {
            return this.mBoundService.getDisplayData().getSelectedMedicationTypeIndicator();
        }

        return null;
    }

    @Override
    public ArrayList<MedicEventStore.SchedualedMedicationWindow> getSchedualedBlistersOnDay(int year, int month, int day)
    {

        if(this.mBoundService!=null && this.mBoundService.getDisplayData()!=null)
        {
            return this.mBoundService.getDisplayData().getSchedualedBlistersOnDay(year, month, day);
        }

        return null;
    }
    @Override
    public List<TreatmentRegimen> getAllTreatmentRegimen()
    {
        if(this.mBoundService!=null && this.mBoundService.getDisplayData()!=null)
        {
            return this.mBoundService.getDisplayData().getAllTreatmentRegimen();
        }

        return new ArrayList<>();
    }

    @Override
    public String getSelectedMedicationTypeLabel()
    {
        if(this.mBoundService!=null && this.mBoundService.getDisplayData()!=null)
        {
            return this.mBoundService.getDisplayData().getSelectedMedicationTypeLabel();
        }

        return null;
    }

    /**
     * NOT_DEFINED is returned when there is no data to judge the event against.
     */
    @Override
    public ComplianceUnitType getCompliance(MedicDoseEvent e)
    {
        if(this.mBoundService!=null && this.mBoundService.getDisplayData()!=null)
        {
            return this.mBoundService.getDisplayData().getComplianceUnitType(e);
        }

        return ComplianceUnitType.NOT_DEFINED;
    }

    @Override
    public ArrayList<MedicDoseEvent> getEventsOnDay(int year, int month, int day)
    {
        if(this.mBoundService!=null && this.mBoundService.getDisplayData()!=null)
        {
            return this.mBoundService.getDisplayData().getEventsOnDay(year, month, day);
        }

        return new ArrayList<>();
    }

    @Override
    public DateTime getFirstEventTimestamp()
    {
        if(this.mBoundService!=null && this.mBoundService.getDisplayData()!=null)
        {
            return this.mBoundService.getDisplayData().getFirstDateOfData();
        }

        return null;
    }

    @Override
    public DateTime getLastEventTimestamp()
    {
        if(this.mBoundService!=null && this.mBoundService.getDisplayData()!=null)
        {
            return this.mBoundService.getDisplayData().getLastDateOfData();
        }

        return null;
    }

    /**
     * True only when both the first and the last event timestamp are available.
     */
    @Override
    public boolean isFirstLastTimestampValid()
    {
        return getFirstEventTimestamp()!=null && getLastEventTimestamp()!=null;
    }

    /**
     * Returns a new empty list for any argument.
     */
    @Override
    public ArrayList<ComplianceLimits> getComplianceLimmits(Date limmit_type)
    {
        return new ArrayList<>();
    }



    /**
     * Expects a bound service, because the service is logged out and stopped under the lock. The
     * AppAuth session is then cleared, LoginActivity is started, and this activity finishes.
     */
    private void loggout()
    {
        IMCCloudServiceV2.markResetAccountNeededFlagAsFalse(this);

        this.mIMCCloudServiceLock.lock();
        try
        {
            mBoundService.loggout();
            mBoundService.stopSelf();
        }
        finally
        {
            this.mIMCCloudServiceLock.unlock();
        }
        AppAuthManager.getInstance(getApplicationContext()).logout(true, true, null);

        Intent newIntent = new Intent(SubjectDetailedActivity.this, LoginActivity.class);
        startActivity(newIntent);
        finish();
    }

    /**
     * Builds the heartbeat once. Each run syncs the subject when the display data has non-empty
     * study and subject IDs, then reschedules itself with clean set to true. The delay is 120000
     * ms on WIFI and 300000 ms otherwise, including when no service is bound.
     */
    private void initSubjectSyncHeartbeat()
    {
        if(this.mDoSyncHeartbeat==null)
        {
            this.mDoSyncHeartbeat = new Runnable()
            {
                @Override
                public void run()
                {
                    SubjectDetailedActivity.this.mSyncHeartbeatLoopLock.lock();
                    try
                    {
                        // After stopSubjectSyncHeartbeat clears the flag, a run that was already
                        // executing neither syncs nor reschedules, so the chain ends.
                        if (SubjectDetailedActivity.this.mSyncHeartbeatTimerRunning)
                        {
                            if(mBoundService!=null && mBoundService.getDisplayData()!=null && mBoundService.getDisplayData().getStudyId()!=null && !mBoundService.getDisplayData().getStudyId().isEmpty() &&
                                mBoundService.getDisplayData().getSubjectId()!=null && !mBoundService.getDisplayData().getSubjectId().isEmpty())
                            {
                                mBoundService.syncSubjectData(mBoundService.getDisplayData().getStudyId(), mBoundService.getDisplayData().getSubjectId(), false);
                            }

                            if (mBoundService == null)
                            {
                                startSubjectSyncHeartbeat(true, SHALOW_DATA_SYNC_MOBILE);
                                return;
                            }
                            switch (mBoundService.getNetworkConnectionType())
                            {
                                case WIFI: {
                                    startSubjectSyncHeartbeat(true, SHALOW_DATA_SYNC_WIFI);
                                    break;
                                }
                                default :{
                                    startSubjectSyncHeartbeat(true, SHALOW_DATA_SYNC_MOBILE);
                                    break;
                                }
                            }
                        }

                    } finally {
                        SubjectDetailedActivity.this.mSyncHeartbeatLoopLock.unlock();
                    }
                }
            };
        }
    }
    /**
     * Clears the flag and removes any pending run. Calling it when nothing is running does
     * nothing.
     */
    public void stopSubjectSyncHeartbeat() {

        SubjectDetailedActivity.this.mSyncHeartbeatLoopLock.lock();
        try
        {
            if (SubjectDetailedActivity.this.mSyncHeartbeatTimerRunning)
            {
                SubjectDetailedActivity.this.mSyncHeartbeatTimerRunning = false;
                SubjectDetailedActivity.this.mHandler.removeCallbacks(SubjectDetailedActivity.this.mDoSyncHeartbeat);
            }
        } finally {
            SubjectDetailedActivity.this.mSyncHeartbeatLoopLock.unlock();
        }
    }

    /**
     * Used by onResume. It schedules the first run after 1000 ms unless one is already pending.
     */
    public synchronized void startSubjectSyncHeartbeat()
    {
        startSubjectSyncHeartbeat(false, SHALOW_DATA_SYNC_INIT);
    }
    /**
     * Schedules a run if none is active, or if clean is true. A repeated onResume therefore never
     * adds a second chain, while the runnable itself passes clean to reschedule. A time of 0 posts
     * immediately; any other value posts after that many milliseconds.
     */
    public void startSubjectSyncHeartbeat(boolean clean, int time) {

        this.mSyncHeartbeatLoopLock.lock();
        try {
            if (this.mSyncHeartbeatTimerRunning == false || (clean && this.mSyncHeartbeatTimerRunning == true)) {
                this.mSyncHeartbeatTimerRunning = true;

                Log.i("medic_debug_hearty", "---------- startDataSynchronizerHeartbeat");

                if (time == 0)
                    this.mHandler.post(mDoSyncHeartbeat);
                else
                    this.mHandler.postDelayed(mDoSyncHeartbeat, time);
            }
        } finally {
            this.mSyncHeartbeatLoopLock.unlock();
        }
    }


    /**
     * Closes and forgets the time-mismatch dialog, which unblocks tag scanning in
     * recievedTagFromNFC.
     */
    private void onDisissTimeCheck()
    {
        if (this.mPhoneTimeMissmatchDialog != null)
        {
            if (mPhoneTimeMissmatchDialog.isShowing())
                mPhoneTimeMissmatchDialog.dismiss();
            mPhoneTimeMissmatchDialog = null;
        }
    }

    /**
     * Always closes an earlier dialog first, so at most one is open. It opens a new one only when
     * TrueTime is initialised without a reader time. If TrueTime is not initialised at all, the
     * time counts as acceptable.
     */
    private void checkTime()
    {
        // Time is not trusted when TrueTime is initialized but has no reader time
        boolean is_time_ok = !(TrueTime.isInitialized() && TrueTime.getReaderTime() == null);

        onDisissTimeCheck();
        if(is_time_ok==false)
        {
            this.mPhoneTimeMissmatchDialog = new PhoneTimeMissmatchDialog(this);
            mPhoneTimeMissmatchDialog.show();
        }
    }

    private void cleanCheckTime()
    {
        onDisissTimeCheck();
    }

    /**
     * Re-runs the check when TrueTime setup finishes, which can clear or raise the dialog.
     */
    @Override
    protected void trueTimeSetup()
    {
        checkTime();
    }

    /**
     * Synchronized together with finishNewDataTimer and cancelNewDataTimer, so a broadcast cannot
     * start a second timer while one is running or finishing.
     */
    private synchronized void runNewDataTimer()
    {
        if(mNewDataTimer==null)
        {
            mNewDataTimer = new NewDataTimer();
            mNewDataTimer.execute(true);
        }
    }
    /**
     * Slides the banner away and clears the timer, so the next data broadcast can start a new
     * countdown.
     */
    private synchronized void finishNewDataTimer()
    {
        if(mNewDataTimer!=null)
        {
            slideUp(mDataChangedNotifyer);
            mNewDataTimer = null;
        }
    }
    /**
     * The timer stays set until its onCancelled callback runs finishNewDataTimer.
     */
    private synchronized void cancelNewDataTimer()
    {
        if(mNewDataTimer!=null)
        {
            mNewDataTimer.cancel(true);
        }
    }
    /**
     * Counts 3, 2, 1, 0 with one-second sleeps after each value, about four seconds in total. It
     * then rebuilds the screen on the UI thread, so bursts of data broadcasts cause a single
     * redraw.
     */
    class NewDataTimer extends AsyncTask<Boolean, Integer, Void>
    {
        @Override
        protected Void doInBackground(Boolean... values)
        {
            boolean markMaxIntendGray = true;

            // A null argument keeps the default of true, so the countdown still runs.
            if (values[0] != null)
                markMaxIntendGray = values[0].booleanValue();
            if(markMaxIntendGray)
            {
                try
                {
                    for (int i = 3; i >= 0; i--)
                    {
                        publishProgress(i);
                        Thread.sleep(1000);
                    }
                } catch (InterruptedException e)
                {
                    // Cancel interrupts the sleep. Returning here skips the remaining counts, and
                    // AsyncTask delivers onCancelled instead of onPostExecute.
                    return null;
                }
            }
            return null;
        }

        /**
         * Runs on the UI thread. It shows each count, and the first one (3) slides the banner into
         * view.
         */
        @Override
        protected void onProgressUpdate(Integer... values)
        {
            Integer i = values[0];
            mDataDisplayCountdown.setText(String.valueOf(i));

            if(i==3)
            {
                slideDown(mDataChangedNotifyer);
            }

            super.onProgressUpdate(values);
        }

        /**
         * Clears the timer before rebuilding, so a broadcast that arrives during the redraw starts
         * a new countdown. While hidden, the rebuild is skipped.
         */
        @Override
        protected void onPostExecute(Void aVoid)
        {
            finishNewDataTimer();
            if(SubjectDetailedActivity.this.isActivityVisible)
            {
                setFragmentToScreen();
            }
            super.onPostExecute(aVoid);
        }

        /**
         * Both cancel overloads clear the timer, so the next broadcast can start again.
         */
        @Override
        protected void onCancelled()
        {
            finishNewDataTimer();
            super.onCancelled();
        }

        @Override
        protected void onCancelled(Void aVoid)
        {
            finishNewDataTimer();
            super.onCancelled(aVoid);
        }
    }
    private void cloudReplyedWithSubjectIDOfECM()
    {
    }
    private void foundSubjectOfNFCScannedTag()
    {
    }
    private void subjectNotFoundOfNFCScannedTag()
    {
    }

    @Override
    protected void onTimeZoneChanged() {

    }
}
