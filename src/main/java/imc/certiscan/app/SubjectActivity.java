/*
 * Drives the screen a logged-in study subject sees: the day's dosing windows, a seven-day
 * compliance score, and the handling of each medication package tag read over NFC. On resume it
 * starts and binds the cloud service. Once bound, it sends non-subject users to other screens,
 * then logs in and fills the list from the service's display data. A scanned tag's study, site and
 * subject are resolved from the tag, the local database and the logged-in subject, then sent to
 * the cloud; SendTagDataFromNFC handles the reply. Any code that reads or replaces mBoundService
 * takes mIMCCloudServiceLock, and all NFC and cloud alerts share the single dialog slot
 * mNFCAlertIMCDialog. A handler loop re-syncs subject data while resumed, and a short countdown
 * banner runs when new data arrives.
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
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.instacart.library.truetime.TrueTime;
import com.nortafen.lib.medicnfc.ErrorCode;
import com.nortafen.lib.medicnfc.MedicAppCompatActivity;
import com.nortafen.lib.medicnfc.dialog.MedicDialog;
import com.nortafen.lib.medicnfc.dialog.MedicDialogBinaryChoice;
import com.nortafen.lib.medicnfc.dialog.NfcDisabledAlert;
import com.nortafen.lib.medicnfc.dialog.TagWarningMessageDetachedListner;
import com.nortafen.lib.medicnfc.tagmessage.manifest.TagMessageManifest;

import imc.certiscan.LoginActivity;
import imc.certiscan.MainActivity;
import imc.certiscan.R;
import imc.certiscan.SchedualedDoseDialog;
import imc.certiscan.SchedualedDoseInterface;
import imc.certiscan.SiteStudySelectionActivity;
import imc.certiscan.UpdatePasswordActivity;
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
import imc.certiscan.wiget.WeeklyComplianceView;
import imc.cloud.api.CLOUD_API_ERROR_CODE;
import imc.cloud.api.CLOUD_APP_ERROR_CODE;
import imc.cloud.api.CommandCode;
import imc.cloud.api.IMCCloudAPIV2;
import imc.cloud.api.IMCCloudServiceV2;
import imc.cloud.api.MonitorRegistrationData;
import imc.cloud.api.RESTAPIV2Services;
import imc.cloud.api.RegistrationData;
import imc.cloud.api.SubjectRegistrationData;
import imc.cloud.api.SubjectTreatmentRegimenRecord;
import imc.cloud.api.TreatmentRegimenRecord;
import imc.cloud.appauth.AppAuthManager;
import imc.compliance.treatment_regimen.ComplianceWindow;
import imc.compliance.treatment_regimen.MedicEventStore;
import imc.compliance.treatment_regimen.PackageConfig;
import imc.compliance.treatment_regimen.TreatmentRegimen;
import imc.compliance.types.ComplianceUnitType;
import imc.data_store.DisplayData;
import imc.database.StudySiteSubject;
import imc.database.StudySubject;
import imc.database.TagInfoRecord;
import imc.gui.cardlayout.ImcManagerSelectedInterface;
import imc.gui.cardlayout.TagCardActivityInterface;
import imc.gui.graphs.histogram_activity.compliance.ComplianceLimits;
import imc.gui.util.MedicationUnitHelper;
import imc.notification.IMCNotificationManagerDB;
import imc.notification.RegimenAlarmBroadcastReceiver;
import imc.notification.RegimenNotification;
import imc.tag.ECMMessage;
import imc.tag.MedicDoseEvent;
import imc.tag.utils.ComplianceUtils;
import imc.tag.utils.DstCorrector;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.locks.ReentrantLock;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONObject;

public class SubjectActivity extends MedicAppCompatActivity implements TagCardActivityInterface, SchedualedDoseInterface, ImcManagerSelectedInterface, IMCCloudServiceV2.ErrorListner
{
    /**
     * Delays for the sync heartbeat, in milliseconds, since they are passed to
     * Handler.postDelayed: 120000 is 2 minutes between syncs on Wi-Fi, 300000 is 5 minutes
     * otherwise, and 1000 is the 1 second wait before the first run after resume.
     */
    private static final int SHALOW_DATA_SYNC_WIFI = 120000;
    private static final int SHALOW_DATA_SYNC_MOBILE = 300000;
    private static final int SHALOW_DATA_SYNC_INIT = 1000;
    /**
     * Static handle to the most recently created instance, assigned in onCreate so other classes
     * can reach the activity through getInstance.
     */
    private static SubjectActivity instance = null;
    private Handler mHandler;
    private Runnable mSyncHeartbeat;

    public static SubjectActivity getInstance()
    {
        return instance;
    }

    /**
     * Fair lock, so the longest-waiting thread gets it next. It guards mBoundService, which the
     * service connection sets and clears while broadcast receivers, handler runnables and cloud
     * callbacks read it. Being reentrant, it lets a method holding it call another method that
     * locks it again.
     */
    private final ReentrantLock mIMCCloudServiceLock = new ReentrantLock(true);
    private transient IMCCloudServiceV2 mBoundService;

    private TextView mCurrentTimeLabel;
    private TextView mWeeklyComplianceScore;
    private TextView mWeeklyComplianceTotal;
    private TextView mWeeklyComplianceDivider;
    private TextView mWeeklyComplianceLabel;
    private CoordinatorLayout mTagDataWidjetContainer;
    private WeeklyComplianceView mWeeklyComplianceView;
    private SubjectsArrayAdapter mSubjectsArrayAdapter;
    private View mDataChangedNotifyer;
    private TextView mDataDisplayCountdown;
    private ListView mRegimenDosingList;

    private ImageView mDetailedViewButton;

    private TextView mAppTitle;
    private TextView mAppSubTitle;
    private ImageView mAppSubTitleIcon;

    /**
     * On the IMC_CLOUD_CONNECTED local broadcast, logs in again with the service's stored
     * credentials. This happens only when the service is bound, is neither registered nor
     * registering, and has auto-login enabled.
     */
    private BroadcastReceiver mOnCloudConnectedListner = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            mIMCCloudServiceLock.lock();
            try
            {
                if(mBoundService != null && (mBoundService.isRegisteredRegistering() == false) && mBoundService.isAutoLoginEnabled())
                {
                    String email = mBoundService.getCurrentCredentialsEmail();
                    String password = mBoundService.getCurrentCredentialsPassword();
                    mBoundService.loggin(email, password);
                }
            }
            finally
            {
                mIMCCloudServiceLock.unlock();
            }
        }
    };

    /**
     * Passed to every dialog shown through mNFCAlertIMCDialog, and also called directly to close
     * the current dialog before a new one takes the slot. It dismisses and clears the slot only
     * when the dialog is actually showing.
     */
    private TagWarningMessageDetachedListner mTagWarningMessageDetachedListner = new TagWarningMessageDetachedListner()
    {
        @Override
        public void messageDismissed()
        {
            if(mNFCAlertIMCDialog != null && mNFCAlertIMCDialog.getDialog() != null && mNFCAlertIMCDialog.getDialog().isShowing())
            {
                mNFCAlertIMCDialog.dismiss();
                mNFCAlertIMCDialog = null;
            }
        }

        @Override
        public void messageDestroyed()
        {
        }
    };
    /**
     * The one slot for the current NFC, cloud-error, mismatch or exit dialog. Each show method
     * closes whatever is in it before storing the new dialog, so at most one of these alerts is
     * tracked at a time.
     */
    private MedicDialog mNFCAlertIMCDialog;
    boolean isUp;

    /**
     * Callback for a single sendTagData call. It carries two match results: mTagMatchesSubject,
     * the local check made before sending, and mTagMatchesSubjectInCloud, set once the cloud reply
     * is known. mTagMatchesResultSet records whether the second one has replaced the first.
     */
    class SendTagDataFromNFC implements IMCCloudAPIV2.SendTagDataCallback
    {
        private boolean mTagMatchesSubject;
        private TagInfoRecord mTagRecord;
        private boolean mTagMatchesSubjectInCloud = false;
        private boolean mTagMatchesResultSet = false;

        public SendTagDataFromNFC(boolean tagMatchesUser, TagInfoRecord tag_record)
        {
            mTagMatchesSubject = tagMatchesUser;
            mTagRecord = tag_record;
        }

        /**
         * The work is posted with a 2500 ms delay when the add-package widget is showing and with
         * none otherwise. The choice is made when the reply arrives, not when the runnable runs.
         */
        @Override
        public void sendTagDataSuccess(final TagInfoRecord tag_record, final String study_id, final String site_id, final String old_subject_id, String old_study_id, final String updated_subject_id)
        {
            mHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    mIMCCloudServiceLock.lock();
                    try
                    {
                        if(mBoundService != null)
                        {
                            // A subject change is any change in the assigned subject: empty to
                            // set, set to empty, or one id to another. For example, old "" and
                            // updated "S1" gives true, while old "S1" and updated "S1" gives
                            // false.
                            boolean changeSubject = false;
                            if((old_subject_id == null || old_subject_id.isEmpty()) && (updated_subject_id != null && updated_subject_id.isEmpty() == false))
                            {
                                changeSubject = true;
                            }
                            else if((old_subject_id != null && old_subject_id.isEmpty() == false) && (updated_subject_id == null || updated_subject_id.isEmpty()))
                            {
                                changeSubject = true;
                            }
                            else if(old_subject_id != null && old_subject_id.isEmpty() == false && updated_subject_id != null && updated_subject_id.isEmpty() == false && updated_subject_id.contentEquals(old_subject_id) == false)
                            {
                                changeSubject = true;
                            }
                            Log.i("medic_debug_nfc_test", "--------------- updated tag: " + study_id + ":" + site_id + ":" + updated_subject_id + "[" + old_subject_id + "] (" + tag_record.getTagMessage().getECMID() + ")");
                            // Rebuilds the record with the study and subject the cloud returned,
                            // so the service stores the updated assignment rather than the values
                            // read from the tag.
                            TagInfoRecord tag_info = new TagInfoRecord(study_id, updated_subject_id, tag_record.getTagMessage(), false);
                            if(changeSubject)
                            {
                                // Only a subject change lets the service's fresh match result
                                // replace the local one and reload the list. When nothing changed,
                                // the service is still told about the tag but its result is
                                // ignored.
                                mTagMatchesSubjectInCloud = mBoundService.recievedTagFromNFC(tag_info);
                                mTagMatchesResultSet = true;
                                if(mLoggingOut == false)
                                {
                                    loadComplianceWindows();
                                }
                            }
                            else
                            {
                                mBoundService.recievedTagFromNFC(tag_info);
                            }
                            // The mismatch check runs before the widget is swapped. If a mismatch
                            // dialog was raised, the add-package widget is removed and no scan
                            // card replaces it.
                            boolean showMissmatchDialog = showTagNotMatchLoggedInUser(tag_record);
                            if(isAddingPackageWidgetShowing() == true)
                            {
                                dismissAddPackageWidget();
                                if(showMissmatchDialog == false)
                                {
                                    showScannWidjet(tag_record.getTagMessage());
                                }
                            }
                        }
                    }
                    finally
                    {
                        mIMCCloudServiceLock.unlock();
                    }
                }
            }, isAddingPackageWidgetShowing() ? 2500 : 0);
        }

        /**
         * Uses the same delayed posting as the success path and always removes the add-package
         * widget first. Authentication and authorization errors log out. Not-found, not-authentic
         * and package-mismatch errors delete the tag locally and force a mismatch dialog. A dated
         * TDV error does the same cleanup but shows its own message. Every other code, network
         * errors included, shows the cloud error dialog.
         */
        @Override
        public void failed(CommandCode commandText, final CLOUD_API_ERROR_CODE error_code)
        {
            Log.e("subjectActivity", "Sse" + error_code);
            mHandler.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    dismissAddPackageWidget();
                    switch(error_code)
                    {
                        case RECOVERABLE_API_COMMAND_ERROR_NOT_AUTHENTICATED:
                        case RECOVERABLE_API_COMMAND_ERROR_NOT_AUTHORIZED:
                        case RECOVERABLE_API_COMMAND_ERROR_UNAUTHORIZED:
                        case RECOVERABLE_API_COMMAND_ERROR_UNAUTHORIZED_PUBLIC_API_MEMBER_TYPE:
                        {
                            loggout();
                        }break;
                        case ERROR_API_CODE_RESOURCE_NOT_FOUND:
                        case NON_RECOVERABLE_API_COMMAND_ERROR_404_NOTFOUND:
                        case ERROR_API_CODE_MESSAGE_NOT_AUTHENTIC:
                        case Package_Mismatch_ERROR:
                        {
                            if(mTagRecord != null)
                            {
                                mIMCCloudServiceLock.lock();
                                try
                                {
                                    if(mBoundService != null)
                                    {
                                        // Removes the rejected tag from both the database and the
                                        // in-memory display data so the list and score no longer
                                        // count it; the reload two steps later redraws without it.
                                        mBoundService.getDBInterface().deleteTagData(mTagRecord);
                                        mBoundService.getDisplayData().removePackageToMessage(mTagRecord.getTagMessage());
                                    }
                                }
                                finally
                                {
                                    mIMCCloudServiceLock.unlock();
                                }
                            }
                            loadComplianceWindows();
                            // Marking the result as set with a false cloud match makes
                            // showTagNotMatchLoggedInUser always show the mismatch dialog. The
                            // null argument has no effect, because that method ignores its
                            // parameter.
                            mTagMatchesResultSet = true;
                            mTagMatchesSubjectInCloud = false;
                            showTagNotMatchLoggedInUser(null);
                        }break;
                        case Package_TDV_DATED_ERROR:
                        {
                            if(mTagRecord != null)
                            {
                                mIMCCloudServiceLock.lock();
                                try
                                {
                                    if(mBoundService != null)
                                    {
                                        mBoundService.getDBInterface().deleteTagData(mTagRecord);
                                        mBoundService.getDisplayData().removePackageToMessage(mTagRecord.getTagMessage());
                                    }
                                }
                                finally
                                {
                                    mIMCCloudServiceLock.unlock();
                                }
                            }
                            loadComplianceWindows();
                            mTagMatchesResultSet = true;
                            mTagMatchesSubjectInCloud = false;
                            showTDVDatedErrorMsg();
                        }break;
                        case API_COMMAND_ERROR_NETWORK_COMMUNICATION:
                        {
                            showCloudReturnErrorDialog(error_code);
                        }break;
                        default:
                        {
                            showCloudReturnErrorDialog(error_code);
                        }break;
                    }
                }
            }, isAddingPackageWidgetShowing() ? 2500 : 0);
        }

        /**
         * This failure variant names the tag record itself. The record is deleted and removed from
         * display data straight away, on the calling thread and without the handler delay, before
         * the cloud error dialog is shown.
         */
        @Override
        public void failed(CommandCode commandText, CLOUD_API_ERROR_CODE error_code, TagInfoRecord tag_record)
        {
            mIMCCloudServiceLock.lock();
            try
            {
                if(mBoundService != null)
                {
                    mBoundService.getDBInterface().deleteTagData(tag_record);
                    mBoundService.getDisplayData().removePackageToMessage(tag_record.getTagMessage());
                }
            }
            finally
            {
                mIMCCloudServiceLock.unlock();
            }

            showCloudReturnErrorDialog(error_code);
        }

        @Override
        public void failed(CommandCode commandText, CLOUD_APP_ERROR_CODE error_code)
        {
            showAppErrorDialog(error_code);
        }

        @Override
        public void invalidCommand(CommandCode commandText)
        {
            showAppErrorDialog(CLOUD_APP_ERROR_CODE.INVALID_COMMAND);
        }

        @Override
        public void invalidState(CommandCode cmd, IMCCloudAPIV2.APIState current_state, IMCCloudAPIV2.APIState commands_state)
        {

        }

        @Override
        public void cancel(CommandCode commandText)
        {

        }

        @Override
        public void started(CommandCode commandText)
        {

        }

        /**
         * Once the cloud reply has set a result, that result decides; before that, the local check
         * does. The return value is true whenever a dialog was requested, even though
         * showMissmatchDialog does nothing while the activity is not visible.
         */
        private boolean showTagNotMatchLoggedInUser(TagInfoRecord tag_info)
        {
            boolean showMissmatchDialog = false;
            if(mTagMatchesResultSet)
            {
                if(mTagMatchesSubjectInCloud == false)
                {
                    showMissmatchDialog();
                    showMissmatchDialog = true;
                }
            }
            else
            {
                if(mTagMatchesSubject == false)
                {
                    showMissmatchDialog();
                    showMissmatchDialog = true;
                }
            }
            return showMissmatchDialog;
        }
    }

    private SchedualedDoseDialog mSchedualedDoseDialog;

    private int lastToggleComplianceWindowPosition;

    /**
     * Broadcast Receiver listens for broadcasts indicating that a treatment regimen has changed,
     * reloads the regimen and displays a dialog informing the user of the change.  It de-bounces
     * so that it doesn't show two dialogs at once.
     */
    private BroadcastReceiver mTreatementRegimanLoaded = new BroadcastReceiver()
    {
        // Kept per receiver instance, so only one regimen-updated dialog is open at a time. It is
        // set when the dialog is shown and cleared in the OK handler.
        private boolean is_dialog_showing = false;
        @Override
        public void onReceive(Context context, Intent intent)
        {
            Log.i("regimen_updated", "mTreatementRegimanLoaded");
            // Alarms are cleared and the regimen is reloaded only when the imc_new_regimen_data
            // extra is true. The countdown at the end of this method starts for every broadcast
            // the receiver gets.
            boolean updated = intent.getBooleanExtra("imc_new_regimen_data", false);
            if(updated)
            {
                if(mBoundService != null && mBoundService.getRegistrationData() != null && mBoundService.getRegistrationData() instanceof SubjectRegistrationData)
                {
                    SubjectRegistrationData subject_info = (SubjectRegistrationData)mBoundService.getRegistrationData();
                    // The subject's email address is the key that identifies the subject in the
                    // notification database, here and in every other notification lookup in this
                    // class.
                    String subject_uuid = subject_info.getEmailAddress();
                    String subject_study_id = subject_info.getStudyID();

                    IMCNotificationManagerDB notification_manager = new IMCNotificationManagerDB(SubjectActivity.this);
                    notification_manager.clearAllAlarmsAndNotifications(subject_study_id, subject_uuid);
                    notification_manager.close();
                }

                loadSubjectTreatmentRegimen();

                // The dialog is built inside runOnUiThread, so the debounce flag is read and
                // written only on the UI thread.
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if(!is_dialog_showing)
                        {
                            is_dialog_showing = true;
                            AlertDialog regimen_updated_dialog = new AlertDialog.Builder(SubjectActivity.this).setTitle(R.string.regimen_updated).setMessage(R.string.regimen_updated_message).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {
                                    is_dialog_showing = false;
                                }
                            }).setIcon(R.mipmap.ic_launcher).show();
                        }
                    }
                });
            }
            runNewDataTimer();
        }
    };

    private static final int REQUEST_CONFIGURE_ALARM = 23982;
    /**
     * Broadcast Receiver starts the new data countdown when ECM data has been deleted.
     */
    private BroadcastReceiver mOnNewECMData = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Registered in onResume for the imc_delete_ecm_data action and unregistered in
            // onPause, so deletions are noticed only while the activity is in the foreground.
            Log.i("regimen_updated", "mOnNewECMData");
            runNewDataTimer();
        }
    };


    /**
     * Hook from the base activity, called once TrueTime setup is done, so the phone time is
     * checked again with the new state.
     */
    @Override
    protected void trueTimeSetup()
    {
        checkTime();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Steps run in this order: the layout, then the static instance, then the handler, which
        // must exist before the heartbeat runnable that posts to it. Next come the views, then the
        // two receivers that onDestroy unregisters. The list refresh runs last because it uses the
        // adapter, the time label and the compliance view.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_subject);

        SubjectActivity.instance = this;

        mHandler = new Handler();
        initSubjectSyncHeartbeat();

        mCurrentTimeLabel = (TextView)findViewById(R.id.current_time_label);

        mDetailedViewButton = (ImageView) findViewById(R.id.detailed_view_button);
        mDetailedViewButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(SubjectActivity.this, SubjectDetailedActivity.class);
                startActivity(intent);
            }
        });

        final TextView exit_button = (TextView)findViewById(R.id.app_exit);
        exit_button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public synchronized void onClick(View v)
            {
                // Closes any open alert before the exit dialog takes the slot. Choosing OK logs
                // out.
                if(mNFCAlertIMCDialog != null)
                {
                    mTagWarningMessageDetachedListner.messageDismissed();
                    mNFCAlertIMCDialog = null;
                }

                final OnExitDialog exit_dialog = new OnExitDialog();
                exit_dialog.setListenrOK(new OnExitDialog.OnClickListner()
                {
                    @Override
                    public void okClicked()
                    {
                        loggout();
                    }
                });

                mNFCAlertIMCDialog = exit_dialog;
                mNFCAlertIMCDialog.show(mTagWarningMessageDetachedListner, getSupportFragmentManager(), "imc_demo_mode_exit_dialog");
            }
        });


        final LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getBaseContext());
        // The regimen receiver is registered for the imc_new_ecm_data action. Both receivers stay
        // registered from here until onDestroy, across pause and resume.
        lbm.registerReceiver(mOnCloudConnectedListner, new IntentFilter("IMC_CLOUD_CONNECTED"));
        lbm.registerReceiver(mTreatementRegimanLoaded, new IntentFilter("imc_new_ecm_data"));

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar_main);
        setSupportActionBar(toolbar);

        mAppTitle = (TextView)toolbar.findViewById(R.id.app_title);
        mAppSubTitle = (TextView)toolbar.findViewById(R.id.app_sub_title);
        mAppSubTitleIcon = (ImageView)toolbar.findViewById(R.id.app_sub_title_icon);

        mRegimenDosingList = (ListView)findViewById(R.id.dose_schedules);
        // The adapter is given no items of its own; its count and items come from the bound
        // service, so the list is empty until the service connects.
        mSubjectsArrayAdapter = new SubjectsArrayAdapter(getBaseContext());

        mRegimenDosingList.setAdapter(mSubjectsArrayAdapter);
        mRegimenDosingList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                ComplianceWindowSelectToggle(position);
            }
        });


        mWeeklyComplianceScore = (TextView)findViewById(R.id.weekly_compliance_score);
        mWeeklyComplianceTotal = (TextView)findViewById(R.id.weekly_compliance_total);
        mWeeklyComplianceLabel = (TextView)findViewById(R.id.weekly_compliance_label);
        mWeeklyComplianceDivider = (TextView)findViewById(R.id.weekly_compliance_divider);

        mTagDataWidjetContainer = (CoordinatorLayout)findViewById(R.id.tag_data_widjet_container);

        mWeeklyComplianceView = (WeeklyComplianceView)findViewById(R.id.weekly_compliance_view);
        mWeeklyComplianceView.setDataSetChangedListner(new WeeklyComplianceView.DataSetChangedListner()
        {
            // Counts as "no doses taken yet" when there are no taken or missed doses and either
            // there is no event date or nothing has been scheduled. For example, taken 0, missed
            // 0, sum 4 and a known event date shows the score instead.
            @Override
            public void dataSetChanged(int compliance_count, int taken, int missed, int sum_all_scheduled, int total_schedualed)
            {
                DateTime first_event_time = getEarliestEventDate();
                boolean no_doses_taken_yet = false;
                if(taken + missed <= 0 && (first_event_time == null || sum_all_scheduled == 0))
                {
                    no_doses_taken_yet = true;
                }

                if(no_doses_taken_yet)
                {
                    mWeeklyComplianceScore.setVisibility(View.GONE);
                    mWeeklyComplianceTotal.setVisibility(View.GONE);
                    mWeeklyComplianceDivider.setVisibility(View.GONE);
                    mWeeklyComplianceLabel.setText(MedicationUnitHelper.replaceMedicationUnit(getString(R.string.no_doses_taken_yet)));

                    // When nothing has been scheduled, the label becomes "no regimen" if there are
                    // no regimens, or if every regimen starts after the end of today. If any
                    // regimen has started by tonight, the "no doses taken yet" label stays.
                    if(sum_all_scheduled == 0 && mBoundService != null)
                    {
                        DisplayData display_data = mBoundService.getDisplayData();
                        List<TreatmentRegimen> regimens = display_data.getAllTreatmentRegimen();

                        if(regimens != null && regimens.size() != 0)
                        {
                            boolean regimen_defined = false;
                            if(regimens != null)
                            {
                                long today_end_of_day = ComplianceUtils.atEndOfDay(new Date()).getTime();
                                for(TreatmentRegimen regimen : regimens)
                                {
                                    if(regimen.getStartTS() <= today_end_of_day)
                                    {
                                        regimen_defined = true;
                                        break;
                                    }
                                }

                                if(!regimen_defined)
                                {
                                    //Regimens exist but none of them has started by the end of today
                                    mWeeklyComplianceLabel.setText(MedicationUnitHelper.replaceMedicationUnit(getString(R.string.no_regimen)));
                                }
                            }
                        }
                        else
                        {
                            mWeeklyComplianceLabel.setText(MedicationUnitHelper.replaceMedicationUnit(getString(R.string.no_regimen)));
                        }
                    }
                }
                else
                {
                    mWeeklyComplianceScore.setVisibility(View.VISIBLE);
                    mWeeklyComplianceTotal.setVisibility(View.VISIBLE);
                    mWeeklyComplianceDivider.setVisibility(View.VISIBLE);
                    mWeeklyComplianceLabel.setText(getString(R.string.seven_day_score));

                    // With scheduled doses, the score is shown in green as compliance_count over
                    // total_schedualed, for example 5 over 7. Without any, both numbers read 0 in
                    // black.
                    if(total_schedualed > 0)
                    {
                        mWeeklyComplianceScore.setTextColor(getResources().getColor(R.color.compliance_green));
                        mWeeklyComplianceScore.setText("" + compliance_count);
                        mWeeklyComplianceTotal.setText("" + total_schedualed);
                    }
                    else
                    {
                        mWeeklyComplianceScore.setTextColor(getResources().getColor(R.color.black));
                        mWeeklyComplianceScore.setText("0");
                        mWeeklyComplianceTotal.setText("0");
                    }
                }
            }

            // Returns the display data's last date of data, not its first, or null when the
            // service or its display data is missing; dataSetChanged above treats null as "no
            // event yet".
            @Override
            public DateTime getEarliestEventDate()
            {
                DateTime result = null;
                if(mBoundService != null && mBoundService.getDisplayData() != null)
                {
                    result = mBoundService.getDisplayData().getLastDateOfData();
                }
                return result;
            }
        });

        mWeeklyComplianceView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(SubjectActivity.this, SubjectDetailedActivity.class);
                startActivity(intent);
            }
        });

        mDataChangedNotifyer = findViewById(R.id.data_changed_notifyer);
        // Starts hidden. NewDataTimer later slides it into view and back out through slideDown and
        // slideUp.
        mDataChangedNotifyer.setVisibility(View.INVISIBLE);
        isUp = true;
        mDataDisplayCountdown = (TextView)findViewById(R.id.data_display_countdown);

        loadComplianceWindows();
    }

    /**
     * When the request with code REQUEST_CONFIGURE_ALARM comes back with RESULT_OK, any open dose
     * dialog refreshes its reminder indicator. Other results are ignored.
     */
    @Override
    protected void onActivityResult( final int requestCode, final int resultCode, final Intent data )
    {
        super.onActivityResult( requestCode, resultCode, data );
        switch( requestCode )
        {
            case REQUEST_CONFIGURE_ALARM:
            {
                // Make sure the request was successful
                if( resultCode == RESULT_OK )
                {
                    if(mSchedualedDoseDialog != null)
                    {
                        mSchedualedDoseDialog.updateReminderSet();
                    }
                }
            }break;
        }
    }

    @Override
    protected void noNfcHardwareDetected()
    {

    }

    @Override
    public void onTagWithdraw()
    {

    }

    @Override
    protected void onDestroy()
    {
        // Unregisters the two receivers added in onCreate. The catch logs any
        // IllegalArgumentException and lets teardown continue, so the time dialog is still closed
        // afterwards.
        final LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getBaseContext());
        try
        {
            lbm.unregisterReceiver(mOnCloudConnectedListner);
            lbm.unregisterReceiver(mTreatementRegimanLoaded);
        }
        catch(IllegalArgumentException e)
        {
            e.printStackTrace();
        }

        cleanCheckTime();

        super.onDestroy();
    }

    @Override
    public void messageError(ErrorCode code, Exception e)
    {
        // Every NFC read error goes to the same ECM error dialog routing.
        showECMErrorDialog(code);
    }

    /**
     * Chooses the dialog by code: config-label mismatch and communication-retry failure each have
     * a dedicated dialog, and every other code goes to the generic ECM dialog carrying that code.
     * If showing throws IllegalStateException, it is ignored and no dialog appears.
     */
    private void showECMErrorDialog(ErrorCode code)
    {
        try
        {
            if(mNFCAlertIMCDialog != null)
            {
                mTagWarningMessageDetachedListner.messageDismissed();
            }
            if(code == ErrorCode.TAG_ERROR_CONFIG_LABEL_MISMATCHED)
            {
                mNFCAlertIMCDialog = new ECMConfigLabelMismatch();
                mNFCAlertIMCDialog.show(mTagWarningMessageDetachedListner, getSupportFragmentManager(), "nfc_disabled_dialog");
            }
            else if(code == ErrorCode.TAG_COMMUNICATION_RETRY_FAILED)
            {
                mNFCAlertIMCDialog = new ECMDataNotCompletedErrorDialog();
                mNFCAlertIMCDialog.show(mTagWarningMessageDetachedListner, getSupportFragmentManager(), "nfc_disabled_dialog");
            }
            else
            {
                mNFCAlertIMCDialog = new ECMErrorDialog();
                ((ECMErrorDialog)mNFCAlertIMCDialog).setErrorID(code);
                mNFCAlertIMCDialog.show(mTagWarningMessageDetachedListner, getSupportFragmentManager(), "nfc_disabled_dialog");
            }
        }
        catch (IllegalStateException e)
        {
        }
    }

    /**
     * Shows the cloud error dialog for the given API code in place of any current alert. Like the
     * other show methods, it ignores IllegalStateException.
     */
    private void showCloudReturnErrorDialog(CLOUD_API_ERROR_CODE apiErrorCode)
    {
        try
        {
            if(mNFCAlertIMCDialog != null)
            {
                mTagWarningMessageDetachedListner.messageDismissed();
            }
            mNFCAlertIMCDialog = new CloudReturnErrorDialog();
            ((CloudReturnErrorDialog)mNFCAlertIMCDialog).setErrorID(apiErrorCode);
            mNFCAlertIMCDialog.show(mTagWarningMessageDetachedListner, getSupportFragmentManager(), "nfc_disabled_dialog");
        }
        catch (IllegalStateException e)
        {
        }
    }

    /**
     * Same pattern as the cloud error dialog, but for application-side error codes.
     */
    private void showAppErrorDialog(CLOUD_APP_ERROR_CODE app_error_code)
    {
        try
        {
            if(mNFCAlertIMCDialog != null)
            {
                mTagWarningMessageDetachedListner.messageDismissed();
            }
            mNFCAlertIMCDialog = new AppErrorDialog();
            ((AppErrorDialog)mNFCAlertIMCDialog).setErrorID(app_error_code);
            mNFCAlertIMCDialog.show(mTagWarningMessageDetachedListner, getSupportFragmentManager(), "nfc_disabled_dialog");
        }
        catch (IllegalStateException e)
        {
        }
    }

    @Override
    public void displayMessage(ErrorCode code, JSONObject json, ECMMessage tag_obj)
    {
        // A clean read is checked against the config label first, and a mismatch shows the
        // config-label dialog without processing the tag. When the service is unbound, the tag
        // goes on to recievedTagFromNFC, which returns at once.
        if(code == ErrorCode.NO_ERROR)
        {
            if(mBoundService != null && mBoundService.isConfigLabelMatched(tag_obj) == false)
            {
                showECMErrorDialog(ErrorCode.TAG_ERROR_CONFIG_LABEL_MISMATCHED);
            }
            else
            {
                recievedTagFromNFC(tag_obj);
            }
        }
        else
        {
            showECMErrorDialog(code);
        }
    }

    @Override
    public void displayManifest(ErrorCode code, TagMessageManifest tag_obj)
    {

    }

    @Override
    public void onMessageCommandCanceled()
    {

    }

    @Override
    public void onProgressUpdate(String progress_msg, int total, int completed, boolean error)
    {

    }

    @Override
    protected void discoveredTagMessage()
    {

    }

    @Override
    protected void onTimeZoneChanged()
    {

    }

    @Override
    protected void onNfcHardwareEnabled(boolean enabled)
    {
        // Closes any current alert first. When NFC is turned off it shows the NFC-disabled alert;
        // turning NFC on only closes what was showing.
        try
        {
            if(mNFCAlertIMCDialog != null)
            {
                mTagWarningMessageDetachedListner.messageDismissed();
            }
            if(enabled == false)
            {
                mNFCAlertIMCDialog = new NfcDisabledAlert();
                mNFCAlertIMCDialog.show(mTagWarningMessageDetachedListner, getSupportFragmentManager(), "nfc_disabled_dialog");
            }
        }
        catch (IllegalStateException e)
        {
        }
    }

    @Override
    public void failed(CommandCode commandText)
    {

    }

    /**
     * Authorization, application, cloud and deprecation failures all log out. The empty handlers,
     * for unreachable cloud, invalid authentication and integrity errors, leave the session as it
     * is.
     */
    @Override
    public void failedNotAuthorized(CommandCode commandText)
    {
        loggout();
    }

    @Override
    public void failedAppError(CommandCode commandText)
    {
        loggout();
    }

    @Override
    public void failedCloudError(CommandCode commandText)
    {
        loggout();
    }

    @Override
    public void failedCloudCannotBeReached(CommandCode commandText)
    {
    }

    @Override
    public void failedDeprecated(CommandCode commandText)
    {
        loggout();
    }

    @Override
    public void failedInvalidAuthentication(CommandCode commandText)
    {
    }

    @Override
    public void failedIntegretyError(CommandCode commandText)
    {
    }

    @Override
    public void failedNoMembersOrStudyChanged(CommandCode commandText, final boolean no_study)
    {
        // Built on the UI thread because the failure may be reported from elsewhere. OK logs out;
        // since the dialog is cancelable, dismissing it with back does not.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                AlertDialog no_study_dialog = new AlertDialog.Builder(SubjectActivity.this).setTitle(R.string.error).setMessage((no_study) ? R.string.removed_from_study_message_no_study : R.string.study_has_been_changed).setCancelable(true).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        loggout();
                    }
                }).show();
            }
        });
    }

    /**
     * Runs only when the service is bound and both study and subject ids are known. It clears the
     * display data's regimens, then loads the subject's own regimen records. If the subject has
     * none, it falls back to the study's template regimens. The clear happens before the queries,
     * so when both lookups are empty the display data holds no regimens.
     */
    private void loadSubjectTreatmentRegimen()
    {
        if(mBoundService != null)
        {
            DisplayData display_data = mBoundService.getDisplayData();

            String study_id = display_data.getStudyId();
            String subject_id = display_data.getSubjectId();
            if(study_id != null && subject_id != null)
            {
                display_data.clearTreatmentRegimen();
                ArrayList<SubjectTreatmentRegimenRecord> subjects_treatment_regimen_records = mBoundService.getDBInterface().getSubjectsTreatmentRegimen(study_id, subject_id);
                if(subjects_treatment_regimen_records.isEmpty() == false)
                {
                    for(SubjectTreatmentRegimenRecord subject_treatment_regimen : subjects_treatment_regimen_records)
                    {
                        display_data.addTreatmentRegimen(subject_treatment_regimen);
                    }
                }
                else
                {
                    ArrayList<TreatmentRegimenRecord> treatment_regimen_records = mBoundService.getDBInterface().getTreatmentRegimenTemplate(study_id);
                    for(TreatmentRegimenRecord treatment_regimen : treatment_regimen_records)
                    {
                        display_data.addTreatmentRegimen(treatment_regimen);
                    }
                }
            }
        }
    }


    private void recievedTagFromNFC(ECMMessage found_tag_msg)
    {
        // While the phone time mismatch dialog is showing, tag scans are ignored entirely.
        if(mPhoneTimeMissmatchDialog != null && mPhoneTimeMissmatchDialog.isShowing())
        {
            //if we are showing the phone time missmatch dialog nothing more to do
            return;
        }

        mIMCCloudServiceLock.lock();
        try
        {
            // The lock is held for the whole scan, so the service cannot be swapped or cleared
            // between the lookups and the send below.
            if(mBoundService == null)
            {
                return;
            }

            StudySubject tag_record = mBoundService.getDBInterface().getTagDataSubject(found_tag_msg.getECMID());
            // The cast relies on onServiceConnected having routed every non-subject registration
            // to another screen before scans are processed here.
            SubjectRegistrationData subject_registration_data = (SubjectRegistrationData)mBoundService.getRegistrationData();
            String logged_in_subject_id = subject_registration_data.getSubjectID();

            if(logged_in_subject_id != null && tag_record != null && logged_in_subject_id.equals(tag_record.getSubject()) == false)
            {
                //The stored tag belongs to another subject; its assignment is checked with the cloud below
                tag_record = null;
            }

            // Ids start as empty strings, so a value that cannot be resolved stays empty rather
            // than null.
            String study_id = "";
            String subject_id = "";
            String site_id = "";

            // Subject id comes from the tag's patient id first, then from the stored record. With
            // neither, it stays empty, and the package is treated as unassigned below.
            if(found_tag_msg.getPatientID() != null && found_tag_msg.getPatientID().isEmpty() == false)
            {
                subject_id = found_tag_msg.getPatientID();
            }
            else if(tag_record != null && tag_record.getSubject() != null && tag_record.getSubject().isEmpty() == false)
            {
                subject_id = tag_record.getSubject();
            }

            // Study id comes from the tag, then from the stored record, and finally from the
            // logged-in registration, so it is filled whenever the registration has a study.
            if(found_tag_msg.getStudyID() != null && found_tag_msg.getStudyID().isEmpty() == false)
            {
                study_id = found_tag_msg.getStudyID();
            }
            else if(tag_record != null && tag_record.getStudy() != null && tag_record.getStudy().isEmpty() == false)
            {
                study_id = tag_record.getStudy();
            }
            else
            {
                study_id = mBoundService.getRegistrationData().getStudyID(getBaseContext());
            }
            TagInfoRecord tag_info = new TagInfoRecord(study_id, subject_id, found_tag_msg, true);

            // The service reports whether the tag belongs to the logged-in subject; this result is
            // kept as the local match for the reply callback.
            boolean tag_matches_subject = mBoundService.recievedTagFromNFC(tag_info);

            //A tag carrying a subject id that does not match the logged in subject is not sent
            if(tag_matches_subject == false && found_tag_msg.getPatientID() != null && found_tag_msg.getPatientID().isEmpty() == false)
            {
                // Returns before the send, so a tag whose patient id points at another subject is
                // neither sent nor shown. A tag without a patient id goes on even when the check
                // failed.
                showMissmatchDialog();
                return;
            }

            //Resolve the site from the tag, the local subject record or the logged in subject
            if(study_id != null && study_id.isEmpty() == false)
            {
                // Site comes from the tag; failing that, from the stored subject's database row,
                // looked up only when a stored record survived the check above; failing that, from
                // the logged-in subject when the tag matched. Otherwise it stays empty.
                if(found_tag_msg.getSiteID() != null && found_tag_msg.getSiteID().isEmpty() == false)
                {
                    site_id = found_tag_msg.getSiteID();
                }
                else
                {
                    StudySiteSubject study_site_subject = null;
                    if(tag_record != null)
                    {
                        study_site_subject = mBoundService.getDBInterface().getSubject(study_id, subject_id);
                    }
                    if(study_site_subject != null && study_site_subject.getSite() != null && study_site_subject.getSite().isEmpty() == false)
                    {
                        site_id = study_site_subject.getSite();
                    }
                    else if(tag_matches_subject)
                    {
                        site_id = subject_registration_data.getSiteID();
                    }
                }
            }

            Log.i("medic_debug_nfc_test", "--------------- found tag: " + study_id + ":" + site_id + ":" + subject_id + " (" + found_tag_msg.getECMID() + ")");
            TagInfoRecord tag_info_cloud = new TagInfoRecord(study_id, subject_id, found_tag_msg, true);
            // The logged-in subject id goes with the record, so the cloud sees who scanned the
            // package as well as the ids read from the tag.
            tag_info_cloud.setAssignedParticipantUUID(logged_in_subject_id);

            // An empty subject shows the add-package widget, otherwise the scan card. Whether that
            // widget is showing later decides the 2500 ms delay in the reply callback.
            if(subject_id == null || subject_id.isEmpty())
            {
                showAddPackageWidget(found_tag_msg);
            }
            else
            {
                showScannWidjet(found_tag_msg);
            }

            // The callback gets the local match result and the same record that is sent, so
            // failure cleanup deletes exactly this record.
            mBoundService.sendTagData(tag_info_cloud, study_id, site_id, subject_id, null, new SendTagDataFromNFC(tag_matches_subject, tag_info_cloud));
            // Skipped while logging out, because loggout finishes the activity and its views are
            // no longer needed.
            if(mLoggingOut == false)
            {
                loadComplianceWindows();
            }
        }
        finally
        {
            mIMCCloudServiceLock.unlock();
        }
    }

    private void showTDVDatedErrorMsg()
    {
        // Plain alert whose OK button only closes it; the tag cleanup has already been done by the
        // caller.
        AlertDialog mime_alert_dialog = new AlertDialog.Builder(SubjectActivity.this).setTitle(R.string.error).setMessage(R.string.tdv_dated_error).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
            }
        }).setIcon(android.R.drawable.ic_dialog_alert).show();
    }

    /**
     * Set by checkTime. While it is showing, recievedTagFromNFC drops every scan.
     */
    private PhoneTimeMissmatchDialog mPhoneTimeMissmatchDialog;
    /**
     * True from onResume until onPause; the mismatch dialog is shown only while it is true.
     */
    private boolean isActivityVisible = false;

    private void showMissmatchDialog()
    {
        // A mismatch reported while the activity is in the background shows nothing and is not
        // queued for later.
        if(isActivityVisible)
        {
            if(mNFCAlertIMCDialog != null)
            {
                mTagWarningMessageDetachedListner.messageDismissed();
            }
            mNFCAlertIMCDialog = new ECMMissmatch();
            mNFCAlertIMCDialog.show(mTagWarningMessageDetachedListner, getSupportFragmentManager(), "nfc_disabled_dialog");
        }
    }

    private void showScannWidjet(ECMMessage tag_msg)
    {
        if(tag_msg != null)
        {
            TagDataCardView tag_data_card = new TagDataCardView(getBaseContext());
            tag_data_card.setTagData(tag_msg);

            // The container holds one widget at a time, so the scan card replaces whatever was
            // there. The add-package reference is then cleared as well.
            mTagDataWidjetContainer.removeAllViews();
            mTagDataWidjetContainer.addView(tag_data_card);

            dismissAddPackageWidget();
        }
    }

    private AddingPackageWidget addingPackageWidget;
    /**
     * Any previous add-package widget is dismissed and its reference dropped before the new one
     * replaces the container's contents.
     */
    private void showAddPackageWidget( ECMMessage message)
    {
        if(message != null)
        {
            dismissAddPackageWidget();

            addingPackageWidget = new AddingPackageWidget(getBaseContext());
            addingPackageWidget.setTagData(message);
            mTagDataWidjetContainer.removeAllViews();
            mTagDataWidjetContainer.addView(addingPackageWidget);
        }
    }

    /**
     * Clearing the reference is what makes isAddingPackageWidgetShowing false; the delay choice in
     * the reply callback depends on it.
     */
    private void dismissAddPackageWidget()
    {
        if(addingPackageWidget != null)
        {
            addingPackageWidget.dismiss();
            addingPackageWidget = null;
        }
    }

    /**
     * Reports whether a widget reference is held, not whether it is on screen. A widget removed by
     * removeAllViews still counts until dismissAddPackageWidget runs.
     */
    private boolean isAddingPackageWidgetShowing()
    {
        return addingPackageWidget != null;
    }


    @Override
    public ArrayList<MedicDoseEvent> getEventList()
    {
        // This and the following accessors for the dosing and calendar views all pass the call to
        // the service's display data. When the service or its display data is missing they return
        // a fallback: an empty list, -1, null or NOT_DEFINED.
        if(mBoundService != null && mBoundService.getDisplayData() != null)
        {
            return mBoundService.getDisplayData().getEvents();
        }

        return new ArrayList<MedicDoseEvent>();
    }

    @Override
    public int getMedicationTypeIndex(MedicDoseEvent event)
    {
        if(mBoundService != null && mBoundService.getDisplayData() != null)
        {
            return mBoundService.getDisplayData().getMedicationTypeIndex(event);
        }

        return -1;
    }

    @Override
    public PackageConfig.DoseConfigurationRow getDoseConfig(MedicDoseEvent event)
    {
        if(mBoundService != null && mBoundService.getDisplayData() != null)
        {
            return mBoundService.getDisplayData().getDoseConfigRow(event);
        }

        return null;
    }

    @Override
    public String getSelectedMedicationTypeIndicator()
    {
        if(mBoundService != null && mBoundService.getDisplayData() != null)
        {
            return mBoundService.getDisplayData().getSelectedMedicationTypeIndicator();
        }

        return null;
    }

    @Override
    public ArrayList<MedicEventStore.SchedualedMedicationWindow> getSchedualedBlistersOnDay(int year, int month, int day)
    {
        if(mBoundService != null && mBoundService.getDisplayData() != null)
        {
            return mBoundService.getDisplayData().getSchedualedBlistersOnDay(year, month, day);
        }

        return null;
    }

    @Override
    public ComplianceUnitType getCompliance(MedicDoseEvent event)
    {
        if(mBoundService != null && mBoundService.getDisplayData() != null)
        {
            return mBoundService.getDisplayData().getComplianceUnitType(event);
        }

        return ComplianceUnitType.NOT_DEFINED;
    }

    @Override
    public ArrayList<MedicDoseEvent> getEventsOnDay(int year, int month, int day)
    {
        if(mBoundService != null && mBoundService.getDisplayData() != null)
        {
            return mBoundService.getDisplayData().getEventsOnDay(year, month, day);
        }

        return new ArrayList<MedicDoseEvent>();
    }

    @Override
    public DateTime getFirstEventTimestamp()
    {
        if(mBoundService != null && mBoundService.getDisplayData() != null)
        {
            return mBoundService.getDisplayData().getFirstDateOfData();
        }
        return null;
    }

    @Override
    public DateTime getLastEventTimestamp()
    {
        if(mBoundService != null && mBoundService.getDisplayData() != null)
        {
            return mBoundService.getDisplayData().getLastDateOfData();
        }
        return null;
    }

    @Override
    public boolean isFirstLastTimestampValid()
    {
        // Valid only when both the first and the last event timestamps are known.
        return getFirstEventTimestamp() != null && getLastEventTimestamp() != null;
    }

    @Override
    public ArrayList<ComplianceLimits> getComplianceLimmits(Date date)
    {
        // For a given date, the limits come from the windows of all regimens on that day. For a
        // null date, they come from the service's current window list, skipping null entries. Each
        // window gives interval minus tolerance to interval plus tolerance; for example, interval
        // 480 with tolerance 60 gives 420 to 540.
        ArrayList<ComplianceLimits> result = new ArrayList<ComplianceLimits>();
        if(mBoundService != null)
        {
            if(date != null)
            {
                // Unlike the accessors above, this path does not check the display data for null
                // before reading the regimens.
                List<TreatmentRegimen> regimens = mBoundService.getDisplayData().getAllTreatmentRegimen();
                List<ComplianceWindow> compliance_windows_for_day = ComplianceUtils.getComplianceWindowOnSelectedDate(regimens, date);

                for(ComplianceWindow compliance_window : compliance_windows_for_day)
                {
                    int ajusted_interval = compliance_window.getAjustedInterval();
                    int tolerance = compliance_window.getTolerance();
                    result.add(new ComplianceLimits(ajusted_interval - tolerance, ajusted_interval + tolerance));
                }
            }
            else
            {
                int count = mBoundService.getNotificationCount();
                for(int i = 0; i < count; i++)
                {
                    ComplianceWindow compliance_window = mBoundService.getNotificationAtPosition(i);
                    if(compliance_window != null)
                    {
                        int ajusted_interval = compliance_window.getAjustedInterval();
                        int tolerance = compliance_window.getTolerance();
                        result.add(new ComplianceLimits(ajusted_interval - tolerance, ajusted_interval + tolerance));
                    }
                }
            }
        }
        return result;
    }

    @Override
    public List<TreatmentRegimen> getAllTreatmentRegimen()
    {
        // Returns the display data's regimen list while bound, and a new empty list otherwise.
        if(mBoundService != null)
        {
            return mBoundService.getDisplayData().getAllTreatmentRegimen();
        }
        return new ArrayList<TreatmentRegimen>();
    }

    /**
     * Set once logout starts and never cleared in this class. List reloads are skipped while it is
     * true.
     */
    private boolean mLoggingOut = false;

    private void loggout()
    {
        // Steps run in this order: clear the reset-account flag, log out and stop the service
        // under the lock, mark logging out, sign out through AppAuthManager, then open the login
        // screen and finish this activity.
        IMCCloudServiceV2.markResetAccountNeededFlagAsFalse(SubjectActivity.this);

        mIMCCloudServiceLock.lock();
        try
        {
            if(mBoundService != null)
            {
                mBoundService.loggout();
                mBoundService.stopSelf();
            }
            mLoggingOut = true;
        }
        finally
        {
            mIMCCloudServiceLock.unlock();
        }

        AppAuthManager appAuthManager = AppAuthManager.getInstance(getApplicationContext());
        appAuthManager.logout(true, true, null);

        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    private SubjectActivity.NewDataTimer mNewDataTimer;

    public void loadComplianceWindows()
    {
        // The adapter reads its count and rows from the service each time, so this refresh picks
        // up service changes without copying any list.
        mSubjectsArrayAdapter.notifyDataSetChanged();

        // Shows the "today" label followed by the full month name and two-digit day, in the
        // phone's default time zone.
        mCurrentTimeLabel.setText(getString(R.string.today_) + DateTime.now(DateTimeZone.forID(TimeZone.getDefault().getID())).toString("MMMM dd"));

        mWeeklyComplianceView.invalidate();
    }

    /**
     * Runs the new-data banner: it publishes 3, 2, 1 and 0, sleeping 1 second after each, about 4
     * seconds in all. Finishing or cancelling clears the timer through finishNewDataTimer;
     * finishing also reloads the list unless logging out.
     */
    class NewDataTimer extends AsyncTask<Boolean, Integer, Void>
    {
        @Override
        protected Void doInBackground(Boolean... params)
        {
            boolean finish = false;
            // Passing true runs the countdown and false returns at once; a null parameter also
            // runs it. runNewDataTimer always passes true.
            if(params[0] == null)
            {
                finish = false;
            }
            else
            {
                finish = !params[0];
            }

            if(finish)
            {
                return null;
            }

            try
            {
                for(int i = 3; i >= 0; i--)
                {
                    publishProgress(i);
                    // cancel(true) interrupts this sleep. The catch ends the loop quietly and
                    // onCancelled does the cleanup.
                    Thread.sleep(1000);
                }
            }
            catch (InterruptedException e)
            {
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values)
        {
            Integer curr_val = values[0];
            mDataDisplayCountdown.setText(String.valueOf(curr_val));
            // The first value, 3, slides the banner into view; later values only update the
            // countdown text.
            if(curr_val == 3)
            {
                slideDown(mDataChangedNotifyer);
            }
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(Void aVoid)
        {
            finishNewDataTimer();
            if(mLoggingOut == false)
            {
                loadComplianceWindows();
            }
            super.onPostExecute(aVoid);
        }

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

    @Override
    public MedicEventStore.SchedualedMedicationWindow getSchedualedBlisterOnDay(int year, int month, int day, ComplianceWindow compliance_window)
    {
        // The day's compliance record is searched by the window's index, medication type indicator
        // and regimen id. The result is null when the service is unbound or no record exists for
        // that day.
        if(mBoundService != null && mBoundService.getDisplayData() != null)
        {
            int compiance_window_index = compliance_window.getWindowIndex();
            String medication_type_indicator = compliance_window.getMedicationTypeIndicator();

            MedicEventStore.ComplianceDay compliance_day = mBoundService.getDisplayData().getCompliancesOnDay(year, month, day);
            if(compliance_day != null)
            {
                return compliance_day.getSchedualedBlister(compiance_window_index, medication_type_indicator, compliance_window.getTreatmentRegimenID());
            }
        }
        return null;
    }

    /**
     * Whether a reminder notification is set for this window
     */
    @Override
    public boolean isAlarmSet(ComplianceWindow compliance_window)
    {
        // A reminder counts as set when the service finds a notification for the subject's email
        // and this window.
        if(mBoundService != null)
        {
            SubjectRegistrationData subject_registration_data = (SubjectRegistrationData) mBoundService.getRegistrationData();
            if(subject_registration_data != null)
            {
                RegimenNotification regimen_notification = mBoundService.getRegimenNotification(subject_registration_data.getEmailAddress(), compliance_window);
                return regimen_notification != null;
            }
        }
        return false;
    }

    /**
     * Schedule a reminder notification for this window, or remove it when no preference is given
     *
     * @return true if a notification was scheduled
     */
    @Override
    public boolean setComplianceWindowSelect(RegimenNotification.NOTIFICATION_PREFERENCE notification_preference, ComplianceWindow compliance_window, RegimenNotification.ReminderAttributes reminder_attributes)
    {
        // A null preference removes the stored notification, and any other preference schedules
        // one. Either way, the key is the study, the subject's email, a regimen id, the window
        // index, the medication type and the dose count. The regimen id is the patient regimen's
        // database id for patient regimens and the template regimen id otherwise.
        RegimenNotification regimen_notification = null;
        if(mBoundService != null && mBoundService.getRegistrationData() instanceof SubjectRegistrationData)
        {
            IMCNotificationManagerDB notification_manager_db = new IMCNotificationManagerDB(getApplicationContext());
            if(notification_preference == null)
            {
                SubjectRegistrationData subject_registration_data = (SubjectRegistrationData) mBoundService.getRegistrationData();
                notification_manager_db.removeNotification(notification_manager_db.getNotification(compliance_window.getStudyID(), subject_registration_data.getEmailAddress(), (compliance_window.isPatientRegimen()) ? compliance_window.getPatientRegimenDBID() : compliance_window.getTreatmentRegimenID(),
                        compliance_window.getWindowIndex(), compliance_window.getMedicationTypeIndicator(), compliance_window.getDoseCount()));
            }
            else
            {
                if(mBoundService != null && mBoundService.getRegistrationData() instanceof SubjectRegistrationData)
                {
                    SubjectRegistrationData subject_registration_data = (SubjectRegistrationData) mBoundService.getRegistrationData();
                    // Scheduling is skipped without an email address, because that address is the
                    // key the notification is stored under.
                    if(subject_registration_data.getEmailAddress() != null && subject_registration_data.getEmailAddress().isEmpty() == false)
                    {
                        regimen_notification = notification_manager_db.scheduleNotification(compliance_window.getStudyID(), subject_registration_data.getEmailAddress(), (compliance_window.isPatientRegimen()) ? compliance_window.getPatientRegimenDBID() : compliance_window.getTreatmentRegimenID(),
                                compliance_window.getWindowIndex(), compliance_window.getMedicationTypeIndicator(), compliance_window.getDoseCount(), compliance_window.getAjustedInterval(), compliance_window.getTolerance(), notification_preference, SubjectActivity.class, reminder_attributes);
                    }

                }
            }
            notification_manager_db.close();
        }
        // The list is refreshed in every case so the reminder icon follows the change. The return
        // is true only when a notification was scheduled.
        mSubjectsArrayAdapter.notifyDataSetChanged();
        return regimen_notification != null;
    }

    @Override
    public RegimenNotification getRegimenNotification(ComplianceWindow compliance_window)
    {
        // Same lookup as isAlarmSet, but returns the notification itself, or null.
        if(mBoundService != null)
        {
            SubjectRegistrationData subject_registration_data = (SubjectRegistrationData)mBoundService.getRegistrationData();
            if(subject_registration_data != null)
            {
                return mBoundService.getRegimenNotification(subject_registration_data.getEmailAddress(), compliance_window);
            }
        }
        return null;
    }

    private void ComplianceWindowSelectToggle(int position)
    {
        // Only one dose dialog exists at a time: an open one is closed before the tapped row's
        // dialog is built.
        if(mSchedualedDoseDialog != null && mSchedualedDoseDialog.isShowing())
        {
            mSchedualedDoseDialog.dismiss();
        }

        if(mBoundService != null)
        {
            ComplianceWindow compliance_window_row = mBoundService.getNotificationAtPosition(position);
            if(compliance_window_row != null)
            {
                lastToggleComplianceWindowPosition = position;
                mSchedualedDoseDialog = new SchedualedDoseDialog(compliance_window_row, SubjectActivity.this);
                // Clearing the field on dismiss tells getView to stop pushing row updates to a
                // closed dialog.
                mSchedualedDoseDialog.setOnDismissListener(new DialogInterface.OnDismissListener()
                {
                    @Override
                    public void onDismiss(DialogInterface dialog)
                    {
                        mSchedualedDoseDialog = null;
                    }
                });
                mSchedualedDoseDialog.show();
            }
        }
    }

    /**
     * Its items are the service's compliance windows, read by position each time; the
     * ArrayAdapter's own storage stays empty.
     */
    private class SubjectsArrayAdapter extends ArrayAdapter<ComplianceWindow>
    {
        public SubjectsArrayAdapter(Context context)
        {
            super(context, R.layout.dose_schedule_row);
        }

        @Override
        public int getCount()
        {
            if(mBoundService != null)
            {
                return mBoundService.getNotificationCount();
            }
            return 0;
        }

        @Override
        public ComplianceWindow getItem(int position)
        {
            if(mBoundService != null)
            {
                return mBoundService.getNotificationAtPosition(position);
            }
            return null;
        }

        @Override
        public View getView(final int position, final View convertView, final ViewGroup parent)
        {
            View row = null;
            if(convertView != null)
            {
                row = convertView;
            }
            else
            {
                LayoutInflater inflater = (LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                row = inflater.inflate(R.layout.dose_schedule_row, parent, false);
            }

            // Every field is reset first because recycled rows keep the previous row's text, icons
            // and visibility.
            final TextView blister_info = (TextView) row.findViewById(R.id.blister_info);
            blister_info.setText("");

            final TextView non_compliant_notification = (TextView) row.findViewById(R.id.non_compliant_notification);
            final LinearLayout notification_contianer = (LinearLayout) row.findViewById(R.id.non_compliant_notification_contianer);
            notification_contianer.setVisibility(View.GONE);

            final ImageView compliance_icon = (ImageView) row.findViewById(R.id.compliance_icon);
            compliance_icon.setImageResource(R.drawable.window);

            final TextView compliance_threshold = (TextView) row.findViewById(R.id.compliance_threshold);
            final ImageView notification_setting = (ImageView) row.findViewById(R.id.notification_setting);
            final TextView taken_indicator = (TextView) row.findViewById(R.id.taken_indicator);

            notification_setting.setVisibility(View.GONE);
            compliance_threshold.setText("");

            ComplianceWindow compliance_window = getItem(position);
            if(compliance_window == null)
            {
                return row;
            }


            // The row title is the medication type name, taken from the subject's own regimen
            // record or from the study template, matching how the window was defined.
            if(compliance_window.isPatientRegimen())
            {
                SubjectTreatmentRegimenRecord subject_regimen_record = mBoundService.getDBInterface().getSubjectsTreatmentRegimen(compliance_window.getPatientRegimenDBID());
                if(subject_regimen_record != null)
                {
                    String study_medication_type = subject_regimen_record.getTreatmentRegimen().getMedicationType(compliance_window.getMedicationTypeIndicator());
                    blister_info.setText(study_medication_type);
                }
                else
                {
                    blister_info.setText("");
                }
            }
            else
            {
                TreatmentRegimenRecord regimen_record = mBoundService.getDBInterface().getTreatmentRegimenTemplate(compliance_window.getStudyID(), compliance_window.getTreatmentRegimenID());
                if(regimen_record != null)
                {
                    String study_medication_type = regimen_record.getTreatmentRegimen().getMedicationType(compliance_window.getMedicationTypeIndicator());
                    blister_info.setText(study_medication_type);
                }
                else
                {
                    blister_info.setText("");
                }
            }

            int number_of_doses_in_row = compliance_window.getTotalDoseCountInWindow();
            // Windows with more than one dose add the dose position; dose 2 of 3 appends " (2/3)".
            if(number_of_doses_in_row > 1)
            {
                blister_info.setText(blister_info.getText() + " (" + compliance_window.getDoseCount() + "/" + compliance_window.getTotalDoseCountInWindow() + ")");
            }

            DateTimeZone curr_timezone = DateTimeZone.forID(TimeZone.getDefault().getID());
            DateTime now_dt = DateTime.now(curr_timezone);
            DateTime dt = now_dt.withTimeAtStartOfDay();
            int day_offset = compliance_window.getDayOffset();
            // The window's day offset moves the base day from today's midnight; an offset of -1
            // puts it on yesterday.
            if(day_offset != 0)
            {
                dt = dt.plusDays(day_offset);
            }

            // Both ends are interval minus and plus tolerance from the base day's midnight.
            // DstCorrector computes them so a daylight-saving change that day is taken into
            // account.
            DateTime start_time = DstCorrector.getDateTimeCorrected(dt, curr_timezone, compliance_window.getAjustedInterval() - compliance_window.getTolerance());
            DateTime end_time = DstCorrector.getDateTimeCorrected(dt, curr_timezone, compliance_window.getAjustedInterval() + compliance_window.getTolerance());

            String taken_string = "";

            if(compliance_icon != null)
            {
                int year = dt.getYear();
                int month = dt.getMonthOfYear();
                int day = dt.getDayOfMonth();
                MedicEventStore.SchedualedMedicationWindow event_list = getSchedualedBlisterOnDay(year, month, day, compliance_window);
                if(mSchedualedDoseDialog != null)
                {
                    // While a dose dialog is open, each drawn row passes its window and events to
                    // it and refreshes its reminder state.
                    mSchedualedDoseDialog.updateDoseTakenInfo(compliance_window, event_list);
                    mSchedualedDoseDialog.updateReminderSet();
                }

                MedicDoseEvent am_event = null;

                if(event_list != null)
                {
                    // The event stored at this window's dose count marks the dose as taken.
                    am_event = event_list.getEventAt(compliance_window.getDoseCount());
                    // The non-compliant badge appears only on the row for the last dose of a
                    // window, so a multi-dose window shows it once.
                    if(compliance_window.getDoseCount() == compliance_window.getTotalDoseCountInWindow())
                    {
                        if(event_list.getNotCompliantCount() > 0)
                        {
                            notification_contianer.setVisibility(View.VISIBLE);
                            non_compliant_notification.setText(String.valueOf(event_list.getNotCompliantCount()));
                        }
                    }
                }

                if(am_event != null)
                {
                    compliance_icon.setImageResource(R.drawable.window_taken);
                    taken_string = " - " + getString(R.string.dose_taken);
                }
            }

            String yesterday_day_of_week = "";
            DateTime dt_midnight = now_dt.withTimeAtStartOfDay();
            // A window starting before today's midnight is marked "yesterday". One ending after
            // today's last millisecond, tomorrow's midnight minus 1 ms, is marked "tomorrow".
            if(start_time.isBefore(dt_midnight))
            {
                yesterday_day_of_week = " (" + getString(R.string.yesterday) + ") ";
            }

            String tomorrow_day_of_week = "";
            if(end_time.isAfter(now_dt.withTimeAtStartOfDay().plusDays(1).minus(1)))
            {
                tomorrow_day_of_week = " (" + getString(R.string.tomorrow) + ") ";
            }
            String to_text = getContext().getString(R.string.to);
            // Follows the phone's 24-hour setting: "H:mm" gives 8:30 or 20:30, and "h:mm aa" gives
            // 8:30 PM.
            if(DateFormat.is24HourFormat(SubjectActivity.this) == true)
            {
                compliance_threshold.setText(start_time.toString("H:mm") + " " + yesterday_day_of_week + to_text + " " + end_time.toString("H:mm") + tomorrow_day_of_week);
            }
            else
            {
                compliance_threshold.setText(start_time.toString("h:mm aa") + " " + yesterday_day_of_week + to_text + " " + end_time.toString("h:mm aa") + tomorrow_day_of_week);
            }
            taken_indicator.setText(taken_string);

            if(mBoundService != null && mBoundService.getRegistrationData() instanceof SubjectRegistrationData)
            {
                SubjectRegistrationData subject_registration_data = (SubjectRegistrationData) mBoundService.getRegistrationData();
                RegimenNotification regimen_notification = mBoundService.getRegimenNotification(subject_registration_data.getEmailAddress(), compliance_window);
                // The notification icon appears only on rows that have a stored reminder.
                if(regimen_notification != null)
                {
                    notification_setting.setVisibility(View.VISIBLE);
                    notification_setting.setImageResource(R.drawable.notification_off);
                }
            }

            return row;
        }
    }

    /**
     * Whether the heartbeat loop is active. It is read and written only under
     * mSyncHeartbeatLoopLock, which is separate from the service lock.
     */
    private boolean mSyncHeartbeatTimerRunning = false;
    private ReentrantLock mSyncHeartbeatLoopLock = new ReentrantLock();

    private void initSubjectSyncHeartbeat()
    {
        // Built once and then reused, so removeCallbacks in stopSubjectSyncHeartbeat always
        // targets the same runnable instance.
        if(mSyncHeartbeat == null)
        {
            mSyncHeartbeat = new Runnable()
            {
                @Override
                public void run()
                {
                    mSyncHeartbeatLoopLock.lock();
                    try
                    {
                        // A run that starts after the heartbeat was stopped does nothing, because
                        // the flag is checked under the same lock that stopSubjectSyncHeartbeat
                        // holds.
                        if(mSyncHeartbeatTimerRunning)
                        {
                            if(mBoundService != null)
                            {
                                // Syncs only when both the study and subject ids are non-empty;
                                // the false argument's meaning is left to the service.
                                if(mBoundService.getDisplayData().getStudyId() != null && mBoundService.getDisplayData().getStudyId().isEmpty() == false && mBoundService.getDisplayData().getSubjectId() != null && mBoundService.getDisplayData().getSubjectId().isEmpty() == false)
                                {
                                    mBoundService.syncSubjectData(mBoundService.getDisplayData().getStudyId(), mBoundService.getDisplayData().getSubjectId(), false);
                                }
                            }
                            // The runnable reposts itself with interval set to true, which the
                            // start method accepts while running. The lock is reentrant, so this
                            // nested call from inside the locked run is allowed. With no service,
                            // the 5-minute delay is used.
                            if(mBoundService == null)
                            {
                                startSubjectSyncHeartbeat(true, SHALOW_DATA_SYNC_MOBILE);
                            }
                            else switch(mBoundService.getNetworkConnectionType())
                            {
                                case WIFI:
                                {
                                    //Perform a smaller data sync every 2 min.
                                    startSubjectSyncHeartbeat(true, SHALOW_DATA_SYNC_WIFI);
                                }break;

                                default:
                                {
                                    //Perform a smaller data sync every 5 min.
                                    startSubjectSyncHeartbeat(true, SHALOW_DATA_SYNC_MOBILE);
                                }break;
                            }
                        }
                    }
                    finally
                    {
                        mSyncHeartbeatLoopLock.unlock();
                    }
                }
            };
        }
    }

    public void stopSubjectSyncHeartbeat()
    {
        // Clearing the flag and removing pending posts under one lock stops the loop even if a run
        // is about to reschedule.
        mSyncHeartbeatLoopLock.lock();
        try
        {
            if(mSyncHeartbeatTimerRunning)
            {
                mSyncHeartbeatTimerRunning = false;
                mHandler.removeCallbacks(mSyncHeartbeat);
            }
        }
        finally
        {
            mSyncHeartbeatLoopLock.unlock();
        }
    }

    public synchronized void startSubjectSyncHeartbeat()
    {
        // Starts only when not already running, with the 1 second initial delay, so repeated
        // resumes do not post duplicate runs.
        startSubjectSyncHeartbeat(false, SHALOW_DATA_SYNC_INIT);
    }

    public void startSubjectSyncHeartbeat(boolean interval, int delay)
    {
        mSyncHeartbeatLoopLock.lock();
        try
        {
            // The condition reduces to "not running, or a repost from the loop". For example,
            // running with interval false does nothing, while not running with a delay of 0 posts
            // at once.
            if(mSyncHeartbeatTimerRunning == false || (interval && mSyncHeartbeatTimerRunning == true))
            {
                mSyncHeartbeatTimerRunning = true;
                if(delay == 0)
                {
                    mHandler.post(mSyncHeartbeat);
                }
                else
                {
                    mHandler.postDelayed(mSyncHeartbeat, delay);
                }
            }
        }
        finally
        {
            mSyncHeartbeatLoopLock.unlock();
        }
    }

    private void onDisissTimeCheck()
    {
        // Closes and drops the phone-time dialog only if it is showing; a hidden one stays
        // referenced.
        if(mPhoneTimeMissmatchDialog != null && mPhoneTimeMissmatchDialog.isShowing())
        {
            mPhoneTimeMissmatchDialog.dismiss();
            mPhoneTimeMissmatchDialog = null;
        }
    }

    private void checkTime()
    {
        Log.i("medic_debug_time", "------------- ################## TrueTime checkTime");
        // Time counts as not set up only when TrueTime is initialized but has no reader time. If
        // TrueTime is not initialized, the check passes.
        boolean is_time_setup = true;

        if(TrueTime.isInitialized())
        {
            if((TrueTime.getReaderTime() == null))
            {
                is_time_setup = false;
            }
        }

        // Any earlier time dialog is closed first, so checks run on every resume and TrueTime
        // setup never stack dialogs.
        onDisissTimeCheck();

        if(is_time_setup == false)
        {
            mPhoneTimeMissmatchDialog = new PhoneTimeMissmatchDialog(SubjectActivity.this);
            mPhoneTimeMissmatchDialog.show();
        }
    }

    private void cleanCheckTime()
    {
        onDisissTimeCheck();
    }

    @Override
    public void imcManagerDateSelected(DateTime date)
    {

    }

    /**
     * Makes the view visible, then slides it up by its own height over 200 ms. setFillAfter keeps
     * it at the end position, out of the way.
     */
    public void slideUp(View view)
    {
        view.setVisibility(View.VISIBLE);
        TranslateAnimation animate = new TranslateAnimation(0, 0, 0, -view.getHeight());
        animate.setDuration(200);
        animate.setFillAfter(true);
        view.startAnimation(animate);
    }

    /**
     * Slides the view from one height above into its laid-out place over 200 ms; it does not
     * change visibility.
     */
    public void slideDown(View view)
    {
        TranslateAnimation animate = new TranslateAnimation(0, 0, -view.getHeight(), 0);
        animate.setDuration(200);
        animate.setFillAfter(true);
        view.startAnimation(animate);
    }

    /**
     * At most one countdown runs at a time: a trigger while one is active is ignored, and the
     * timer is cleared by finishNewDataTimer.
     */
    private synchronized void runNewDataTimer()
    {
        if(mNewDataTimer == null)
        {
            mNewDataTimer = new NewDataTimer();
            mNewDataTimer.execute(true);
        }
    }

    private synchronized void finishNewDataTimer()
    {
        if(mNewDataTimer != null)
        {
            // Hides the banner and drops the timer, so the next new-data broadcast can start a
            // fresh countdown.
            slideUp(mDataChangedNotifyer);
            mNewDataTimer = null;
        }
    }

    private synchronized void cancelNewDataTimer()
    {
        if(mNewDataTimer != null)
        {
            // Interrupts the sleeping countdown. onCancelled then calls finishNewDataTimer, which
            // clears the reference.
            mNewDataTimer.cancel(true);
        }
    }

    @Override
    public void onResume()
    {
        isActivityVisible = true;

        // Pending regimen notifications are cleared whenever the subject opens this screen.
        RegimenAlarmBroadcastReceiver.cancelAllNotifications(getBaseContext());

        final LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getBaseContext());
        lbm.registerReceiver(mOnNewECMData, new IntentFilter("imc_delete_ecm_data"));

        Intent intent = new Intent(this, IMCCloudServiceV2.class);
        // startService keeps the service running past the unbind in onPause. The bind here is
        // matched by that unbind on every resume and pause cycle.
        startService(intent);
        bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);

        startSubjectSyncHeartbeat();

        checkTime();

        super.onResume();
    }

    /**
     * Steps run in this order: stop the countdown and heartbeat, close dialogs, unregister the
     * delete receiver, then unbind the binding made in onResume.
     */
    @Override
    public void onPause()
    {
        // Cancelling the countdown and stopping the heartbeat first means no runnable or timer
        // uses the service after it is unbound below.
        cancelNewDataTimer();
        isActivityVisible = false;

        stopSubjectSyncHeartbeat();

        if(mNFCAlertIMCDialog != null && mNFCAlertIMCDialog.isVisible())
        {
            mNFCAlertIMCDialog.dismiss();
            mNFCAlertIMCDialog = null;
        }

        if(mTagWarningMessageDetachedListner != null)
        {
            mTagWarningMessageDetachedListner.messageDismissed();
        }

        final LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getBaseContext());
        try
        {
            lbm.unregisterReceiver(mOnNewECMData);
        }
        catch(IllegalArgumentException e)
        {
            e.printStackTrace();
        }
        unbindService(mServiceConnection);

        super.onPause();
    }

    private ServiceConnection mServiceConnection = new ServiceConnection()
    {
        @Override
        public void onServiceDisconnected(ComponentName className)
        {
            // Clearing under the lock means code holding the lock never sees the service vanish
            // partway through.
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

        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            Log.i("medic_debug_bgnfc", "---------------- onServiceConnected");
            mIMCCloudServiceLock.lock();
            try
            {
                mBoundService = ((IMCCloudServiceV2.IMCCloudServiceBinder) service).getService();
                mBoundService.setLoginListner(mLoginListner);
                mBoundService.setErrorListner(SubjectActivity.this);

                RegistrationData registration_data = mBoundService.getRegistrationData();
                // Routes by user type: Go users and monitors go to their own screens, subjects
                // continue here, and any other registration logs out. The first three paths finish
                // this activity and return before any subject setup.
                if(registration_data != null && registration_data.isCertiScanGoUser(SubjectActivity.this) == true) //Route user to GoMainActivity
                {
                    Intent intent = new Intent(SubjectActivity.this, GoMainActivity.class);
                    startActivity(intent);
                    finish();
                    return;
                }
                else if(registration_data instanceof SubjectRegistrationData) // Subject user, continue below
                {

                }
                else if(registration_data instanceof MonitorRegistrationData)//Must be a monitor at this layer
                {
                    Intent intent = new Intent(SubjectActivity.this, MainActivity.class);
                    startActivity(intent);
                    finish();
                    return;
                }
                else //Unknown user type, log out
                {
                    loggout();
                    return;
                }

                // A pending password change on a registered account sends the user to the password
                // screen and finishes this activity.
                if(mBoundService.getRegistrationData().isChangePassword() && mBoundService != null && mBoundService.isRegistered())
                {
                    final Intent intent = new Intent(SubjectActivity.this, UpdatePasswordActivity.class);
                    startActivity(intent);
                    finish();
                }
                else
                {
                    // Logs in with the stored credentials when connected and neither registered
                    // nor registering, then resets the medication type selection and reloads the
                    // list.
                    if(mBoundService.isConnected() && (mBoundService.isRegisteredRegistering() == false))
                    {
                        String email = mBoundService.getCurrentCredentialsEmail();
                        String password = mBoundService.getCurrentCredentialsPassword();
                        mBoundService.loggin(email, password);
                    }

                    if(mBoundService != null && mBoundService.getDisplayData() != null)
                    {
                        mBoundService.getDisplayData().selectedMedicationTypeIndicator(null, true);
                        mBoundService.getDisplayData().setSelectedONUIThread();
                    }
                    loadComplianceWindows();
                    if(mBoundService.isRegistered())
                    {
                        // Once registered, the REST layer's stored authentication info is cleared,
                        // and the base activity then checks background scanning.
                        RESTAPIV2Services.clearAuthenticationInfo();
                    }
                    checkBackgrowndScanning();
                }
            }
            finally
            {
                mIMCCloudServiceLock.unlock();
            }
        }
    };

    private IMCCloudServiceV2.LoginListner mLoginListner = new IMCCloudServiceV2.LoginListner()
    {
        @Override
        public void selectPatient(SubjectRegistrationData reg_data)
        {
            reg_data.setDefaultSelectedPatient();
        }

        @Override
        public void logginSuccessful(SubjectRegistrationData registration_data)
        {
            Log.i("medic_debug_bgnfc", "---------------- logginSuccessful");
            mIMCCloudServiceLock.lock();
            try
            {
                // A login reported after the service disconnected is ignored.
                if (mBoundService == null)
                {
                    return;
                }

                // Same password-change and list-reload handling as onServiceConnected, driven here
                // by a completed subject login.
                if (registration_data.isChangePassword() && mBoundService != null && mBoundService.isRegistered())
                {
                    final Intent intent = new Intent(SubjectActivity.this, UpdatePasswordActivity.class);
                    startActivity(intent);
                    finish();
                }
                else
                {
                    if(mBoundService != null && mBoundService.getDisplayData() != null)
                    {
                        mBoundService.getDisplayData().selectedMedicationTypeIndicator(null, true);
                        mBoundService.getDisplayData().setSelectedONUIThread();
                    }
                    loadComplianceWindows();
                }

            }
            finally
            {
                mIMCCloudServiceLock.unlock();
            }
        }

        @Override
        public void logginSuccessful(RegistrationData registration_data)
        {
            // A login with a generic registration, neither subject nor monitor, logs out.
            loggout();
        }

        @Override
        public void logginSuccessful(MonitorRegistrationData reg_data)
        {
            MonitorRegistrationData monitor_registration_data = (MonitorRegistrationData) mBoundService.getRegistrationData();
            ArrayList<String> studies = monitor_registration_data.getListOfStudies();
            // A monitor with exactly one study that has exactly one site gets that study selected
            // automatically. If the chosen study then has sites, the monitor goes to the Go or
            // main screen; otherwise they go to study and site selection. This activity finishes
            // in every case.
            if(studies.size() == 1
                    && monitor_registration_data.getListOfSites(studies.get(0)).size() == 1)
            {
                monitor_registration_data.setStudy(SubjectActivity.this, studies.get(0));
            }
            if(monitor_registration_data.getListOfSites(monitor_registration_data.getStudyID(getBaseContext())).isEmpty() == false)
            {
                if(monitor_registration_data.isCertiScanGoUser(SubjectActivity.this))
                {
                    Intent intent = new Intent(SubjectActivity.this, GoMainActivity.class);
                    startActivity(intent);
                }
                else
                {
                    Intent intent = new Intent(SubjectActivity.this, MainActivity.class);
                    startActivity(intent);
                }
            }
            else
            {
                Intent intent = new Intent(SubjectActivity.this, SiteStudySelectionActivity.class);
                startActivity(intent);
            }
            finish();
        }

        @Override
        public void logginCancel()
        {
        }

        @Override
        public void logginInvalidState(IMCCloudAPIV2.APIState current_state, IMCCloudAPIV2.APIState commands_state)
        {

        }

        @Override
        public void logginStarted()
        {

        }


    };

    /**
     * Yes/no exit confirmation built from string resources. Only the positive button acts, by
     * calling the listener set with setListenrOK; the negative button just closes it.
     */
    public static class OnExitDialog extends MedicDialogBinaryChoice
    {
        private OnClickListner mOnClickListner;

        public OnExitDialog()
        {
            super(R.string.subject_exit_title, R.string.subject_exit_message, R.string.positive_option, R.string.negative_option);
        }

        public void setListenrOK(OnClickListner listner)
        {
            mOnClickListner = listner;
        }

        @Override
        protected void positiveButtonClicked(DialogInterface dialog, int which)
        {
            if(mOnClickListner != null)
            {
                mOnClickListner.okClicked();
            }
        }

        @Override
        protected void negativeButtonClicked(DialogInterface dialog, int which)
        {
        }

        interface OnClickListner
        {
            void okClicked();
        }
    }
}
