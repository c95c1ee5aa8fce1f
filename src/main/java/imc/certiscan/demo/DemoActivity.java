/*
 * Shows the demo-mode home screen: today's dosing windows as a list, a seven-day compliance
 * summary and a way to exit to the login screen. All data comes from IMCDemoService, which
 * onResume starts and binds and onPause unbinds; the connection callback stores the service and
 * refreshes the views. NFC tag messages that arrive without error are passed to the service, which
 * posts local broadcasts that make the screen reload. The interface getters read the service's
 * display data and return empty, null or default values while no service is bound. Reminder
 * notifications are switched on or off per window through a notification database helper.
 */
package imc.certiscan.demo;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.nortafen.lib.medicnfc.ErrorCode;
import com.nortafen.lib.medicnfc.MedicAppCompatActivity;
import com.nortafen.lib.medicnfc.dialog.MedicDialog;
import com.nortafen.lib.medicnfc.dialog.MedicDialogBinaryChoice;
import com.nortafen.lib.medicnfc.dialog.NfcDisabledAlert;
import com.nortafen.lib.medicnfc.dialog.TagWarningMessageDetachedListner;
import com.nortafen.lib.medicnfc.tagmessage.manifest.TagMessageManifest;

import imc.certiscan.LoginActivity;
import imc.certiscan.R;
import imc.certiscan.SchedualedDoseDialog;
import imc.certiscan.SchedualedDoseInterface;
import imc.certiscan.wiget.WeeklyComplianceView;
import imc.cloud.api.SubjectRegistrationData;
import imc.cloud.api.TreatmentRegimenRecord;
import imc.compliance.treatment_regimen.ComplianceWindow;
import imc.compliance.treatment_regimen.MedicEventStore;
import imc.compliance.treatment_regimen.PackageConfig;
import imc.compliance.treatment_regimen.TreatmentRegimen;
import imc.compliance.types.ComplianceUnitType;
import imc.exception.ECMTimestampException;
import imc.gui.cardlayout.ImcManagerSelectedInterface;
import imc.gui.cardlayout.TagCardActivityInterface;
import imc.gui.graphs.histogram_activity.compliance.ComplianceLimits;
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

/**
 * Implements the card-layout, scheduled-dose and date-selection interfaces mostly by delegating to
 * mBoundService.getDisplayData(). Each call re-checks the binding, so callers must accept the
 * fallback values returned before the service connects.
 */
public class DemoActivity extends MedicAppCompatActivity implements TagCardActivityInterface, SchedualedDoseInterface, ImcManagerSelectedInterface {

    /**
     * Fair lock taken when the binding is stored or cleared, when a tag message is forwarded and
     * during logout. The adapter and interface getters read mBoundService without taking it.
     */
    private final ReentrantLock mIMCCloudServiceLock = new ReentrantLock(true);
    /**
     * Set in onServiceConnected and cleared only in onServiceDisconnected. unbindService does not
     * trigger that callback, so after onPause this field still refers to the last bound service.
     */
    private transient IMCDemoService mBoundService;
    private ListView mRegimenDosingList;
    private SubjectsArrayAdapter mSubjectsArrayAdapter;
    private TextView mAppTitle, mAppSubTitle, mCurrentTimeLabel, mWeeklyComplianceScore, mWeeklyComplianceTotal, mWeeklyComplianceLabel, mWeeklyComplianceDivider;
    private ImageView mAppSubTitleIcon, mDetailedViewButton;
    /**
     * Single slot for whichever dialog is showing now, either the NFC-disabled alert or the exit
     * confirmation. Pause, NFC-state changes and the exit button all clear it through the listener
     * below before showing anything new.
     */
    private MedicDialog mNFCAlertIMCDialog;
    private WeeklyComplianceView mWeeklyComplianceView;

    private TagWarningMessageDetachedListner mTagWarningMessageDetachedListner = new TagWarningMessageDetachedListner() {
        @Override
        public void messageDestroyed() {}

        // Dismisses and forgets the tracked dialog only when its underlying Dialog exists and is
        // showing. Otherwise the field keeps its reference, and the next caller tries again.
        @Override
        public void messageDismissed() {
            //need to dismiss
            if (mNFCAlertIMCDialog != null && mNFCAlertIMCDialog.getDialog() != null && mNFCAlertIMCDialog.getDialog().isShowing()) {
                mNFCAlertIMCDialog.dismiss();
                mNFCAlertIMCDialog = null;
            }
        }
    };

    /**
     * Reloads the list and weekly view when the service reports a loaded treatment regimen. It is
     * ignored once logout has begun, because loggout has already stopped the service and is
     * finishing this activity.
     */
    private BroadcastReceiver mTreatementRegimanLoaded = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // mLoggingOut is set only in loggout, so after that any broadcast that arrives before
            // the receiver is unregistered does nothing.
            if(mLoggingOut == false)
            {
                DemoActivity.this.loadComplianceWindows();
            }
        }
    };

    /**
     * Same reload as the regimen receiver, triggered when the service reports newly calculated
     * compliance.
     */
    private BroadcastReceiver mComplianceCalculated = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(mLoggingOut == false)
            {
                DemoActivity.this.loadComplianceWindows();
            }
        }
    };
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
            mIMCCloudServiceLock.lock();
            try {
                IMCDemoService.IMCCloudServiceBinder binder = (IMCDemoService.IMCCloudServiceBinder) service;
                mBoundService = binder.getService();
                // Refreshed right after the service is stored, because the adapter's getCount
                // returns 0 until mBoundService is set.
                loadComplianceWindows();
                // Skipped when the service has no display data yet, so the indicator reset and
                // UI-thread selection run only once data exists.
                if(mBoundService != null && mBoundService.getDisplayData() != null)
                {
                    mBoundService.getDisplayData().selectedMedicationTypeIndicator(null, true);
                    mBoundService.getDisplayData().setSelectedONUIThread();
                }
            } finally {
                mIMCCloudServiceLock.unlock();
            }
        }
    };

    /**
     * Tracks the open scheduled-dose dialog. It is cleared by that dialog's dismiss listener, so a
     * non-null value normally means a dialog is showing or about to be shown.
     */
    private SchedualedDoseDialog mSchedualedDoseDialog;
    /**
     * Once true it never returns to false in this instance, since the activity finishes right
     * after setting it.
     */
    private boolean mLoggingOut = false;
    /**
     * Holds the return value of bindService so onPause unbinds only a connection that was actually
     * made.
     */
    private boolean mServiceBound = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Wires all views once here. The list reads its rows live from the service through
        // SubjectsArrayAdapter, so no list data is loaded in onCreate.
        setContentView(R.layout.activity_subject);
        mCurrentTimeLabel = (TextView) findViewById(R.id.current_time_label);
        mDetailedViewButton = (ImageView) findViewById(R.id.detailed_view_button);
        mDetailedViewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(DemoActivity.this, DemoDetailedActivity.class);
                startActivity(i);
            }
        });
        TextView appExit = (TextView) findViewById(R.id.app_exit);
        appExit.setText(R.string.demo_exit_title);
        appExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mNFCAlertIMCDialog != null) {
                    mTagWarningMessageDetachedListner.messageDismissed();
                }
                OnExitDialog onExitDialog = new OnExitDialog();
                onExitDialog.setListenrOK(new OnExitDialog.OnClickListner() {
                    @Override
                    public void okClicked() {
                        loggout();
                    }
                });
                mNFCAlertIMCDialog = onExitDialog;
                mNFCAlertIMCDialog.show(mTagWarningMessageDetachedListner, getSupportFragmentManager(), "imc_demo_mode_exit_dialog");
            }
        });

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar_main);
        setSupportActionBar(myToolbar);

        mAppTitle = (TextView) myToolbar.findViewById(R.id.app_title);
        mAppSubTitle = (TextView) myToolbar.findViewById(R.id.app_sub_title);
        mAppSubTitleIcon = (ImageView) myToolbar.findViewById(R.id.app_sub_title_icon);

        mAppTitle.setText("Demo Mode");

        mRegimenDosingList = (ListView) findViewById(R.id.dose_schedules);
        // The adapter keeps no items of its own. Its count and rows come from the bound service
        // each time the list asks.
        mSubjectsArrayAdapter = new SubjectsArrayAdapter(getBaseContext());
        mRegimenDosingList.setAdapter(mSubjectsArrayAdapter);
        mRegimenDosingList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position maps straight to an index in mBoundService.getNotifications(), the
                // same list the adapter shows.
                ComplianceWindowSelectToggle(position);
            }
        });

        mWeeklyComplianceScore = (TextView) findViewById(R.id.weekly_compliance_score);
        mWeeklyComplianceTotal = (TextView) findViewById(R.id.weekly_compliance_total);
        mWeeklyComplianceLabel = (TextView) findViewById(R.id.weekly_compliance_label);
        mWeeklyComplianceDivider = (TextView) findViewById(R.id.weekly_compliance_divider);
        mWeeklyComplianceView = (WeeklyComplianceView) findViewById(R.id.weekly_compliance_view);
        mWeeklyComplianceView.setDataSetChangedListner(new WeeklyComplianceView.DataSetChangedListner() {
            @Override
            public void dataSetChanged(int score, int totalOnTime, int totalLate, int totalNotTaken, int total) {
                // Integer division truncates the percentage. For example, score 9 of total 12
                // gives 900 / 12 = 75, which is green, while 8 of 12 gives 66, which is red. A
                // total of 0 gives 0 and avoids dividing by zero.
                int percentage = (total > 0) ? (score * 100) / total : 0;

                // The score is shown only when at least one dose was on time or late. If every
                // counted dose was not taken, the score views are hidden and the label changes
                // instead.
                if (totalOnTime + totalLate > 0) {
                    mWeeklyComplianceScore.setVisibility(View.VISIBLE);
                    mWeeklyComplianceTotal.setVisibility(View.VISIBLE);
                    mWeeklyComplianceDivider.setVisibility(View.VISIBLE);

                    mWeeklyComplianceLabel.setText("Seven day score: ");

                    if (total > 0) {
                        if (percentage >= 75) {
                            mWeeklyComplianceScore.setTextColor(getResources().getColor(R.color.compliance_green));
                        } else {
                            mWeeklyComplianceScore.setTextColor(getResources().getColor(R.color.compliance_red));
                        }
                        mWeeklyComplianceScore.setText(score + "");
                        mWeeklyComplianceTotal.setText(total + "");
                    } else {
                        mWeeklyComplianceScore.setTextColor(getResources().getColor(R.color.black));
                        mWeeklyComplianceScore.setText("0");
                        mWeeklyComplianceTotal.setText("0");
                    }
                } else {
                    mWeeklyComplianceScore.setVisibility(View.GONE);
                    mWeeklyComplianceTotal.setVisibility(View.GONE);
                    mWeeklyComplianceDivider.setVisibility(View.GONE);
                    mWeeklyComplianceLabel.setText("No Doses taken");
                }
            }

            @Override
            public DateTime getEarliestEventDate() {
                if (getLastEventTimestamp() != null) {
                    return getLastEventTimestamp().withTimeAtStartOfDay();
                } else {
                    return null;
                }
            }
        });
        // Tapping the weekly view opens the same detailed screen as the detailed-view button.
        mWeeklyComplianceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(DemoActivity.this, DemoDetailedActivity.class);
                startActivity(i);
            }
        });


        Log.i("medic_debug_new_code", "----------------------------- on CREATE");

        // Runs before any service is bound, so at this point the list is empty and only the date
        // label and weekly view are set.
        loadComplianceWindows();
    }


    @Override
    protected void onDestroy() {
        // Because unbinding leaves the reference in place, this still reaches the last service
        // when the activity is destroyed after a pause.
        if (mBoundService != null) {
            mBoundService.stopDataSynchronizerHeartbeat();
        }
        super.onDestroy();
    }


    @Override
    protected void onTimeZoneChanged() {
        // A time-zone change affects both the "Today" label and the per-row window times, which
        // are computed in the default zone on each redraw.
        loadComplianceWindows();
    }


    /**
     * Nothing is done at discovery. Tag contents are handled once they arrive in displayMessage.
     */
    @Override
    protected void discoveredTagMessage() {
    }


    @Override
    public void messageError(ErrorCode code, Exception exception) {
    }

    @Override
    public void displayMessage(ErrorCode errorCode, JSONObject response, ECMMessage tagMessage) {
        // Only messages with ErrorCode.NO_ERROR reach the service. Error results are dropped here,
        // and messageError is also empty.
        if (errorCode == ErrorCode.NO_ERROR) {
            //send the message to be processed and added to the data
            recievedTagFromNFC(tagMessage);
        }
    }

    @Override
    protected void trueTimeSetup() {
    }

    @Override
    public void onProgressUpdate(String message, int value, int total, boolean fileTransfer) {
    }

    @Override
    public void onMessageCommandCanceled() {
    }

    @Override
    public void displayManifest(ErrorCode errorCode, TagMessageManifest manifest) {
    }

    @Override
    protected void onNfcHardwareEnabled(boolean enabled) {
        // The IllegalStateException catch covers both dismissing the old dialog and showing the
        // new one. If either fails, no NFC alert is shown and no error is reported.
        try {
            if (mNFCAlertIMCDialog != null) {
                //remove the dialog.
                mTagWarningMessageDetachedListner.messageDismissed();
            }

            // When NFC turns back on, the earlier alert has already been dismissed above and
            // nothing new is shown.
            if (enabled == false) {
                NfcDisabledAlert nfcDisabledAlertIMCDialog = new NfcDisabledAlert();
                mNFCAlertIMCDialog = nfcDisabledAlertIMCDialog;
                nfcDisabledAlertIMCDialog.show(mTagWarningMessageDetachedListner, getSupportFragmentManager(), "nfc_disabled_dialog");
            }
        } catch (IllegalStateException e) {
        }
    }

    @Override
    protected void noNfcHardwareDetected() {
    }

    @Override
    public void onTagWithdraw() {
    }

    @Override
    public void imcManagerDateSelected(DateTime dateTime) {
    }

    @Override
    public void onResume() {
        // Reminder notifications are cleared every time this screen comes to the front.
        RegimenAlarmBroadcastReceiver.cancelAllNotifications(getBaseContext());

        LocalBroadcastManager comp;
        comp = LocalBroadcastManager.getInstance(getBaseContext());
        // Receivers are registered for exactly the span between resume and pause, so reload
        // broadcasts are only handled while the screen is visible.
        comp.registerReceiver(mTreatementRegimanLoaded,
                new IntentFilter("imc_demo_treatment_regimen_loaded"));

        comp.registerReceiver(mComplianceCalculated,
                new IntentFilter("imc_demo_new_compliance_calculated"));


        Intent intent = new Intent(this, IMCDemoService.class);
        // The service is started as well as bound, so it keeps running after onPause unbinds. It
        // stops only through stopSelf in loggout.
        startService(intent);
        mServiceBound = bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);

        super.onResume();
    }

    @Override
    public void onPause() {
        // Dialogs are dismissed before the activity goes to the background, and both tracking
        // fields are reset through their listeners.
        if (mNFCAlertIMCDialog != null) {
            //remove the dialog.
            mTagWarningMessageDetachedListner.messageDismissed();
        }

        if (mSchedualedDoseDialog != null && mSchedualedDoseDialog.isShowing()) {
            mSchedualedDoseDialog.dismiss();
        }

        LocalBroadcastManager comp;
        comp = LocalBroadcastManager.getInstance(getBaseContext());
        // Each unregister has its own catch, so a failure on the first receiver does not stop the
        // second from being removed or the service from being unbound.
        try {
            comp.unregisterReceiver(mTreatementRegimanLoaded);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        try {
            comp.unregisterReceiver(mComplianceCalculated);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }

        // Unbinds whenever the bind in onResume succeeded.
        if (mServiceBound) {
            unbindService(mServiceConnection);
            mServiceBound = false;
        }

        super.onPause();
    }

    /**
     * Forwarding happens under the lock so it cannot overlap with the binding being set or
     * cleared. If no service is bound, the message is dropped.
     */
    private void recievedTagFromNFC(ECMMessage message) {
        mIMCCloudServiceLock.lock();
        try {
            if (mBoundService != null) {
                mBoundService.recievedTagFromNFC(message);
                Log.i("medic_debug_new_code", "------------- recievedTagFromNFC");
            }
        } finally {
            mIMCCloudServiceLock.unlock();
        }
    }


    @Override
    public ArrayList<MedicDoseEvent> getEventList() {
        if (mBoundService != null && mBoundService.getDisplayData() != null) {
            return mBoundService.getDisplayData().getEvents();
        }
        return new ArrayList<>();
    }

    @Override
    public int getMedicationTypeIndex(MedicDoseEvent event) {
        if (mBoundService != null && mBoundService.getDisplayData() != null) {
            return mBoundService.getDisplayData().getMedicationTypeIndex(event);
        }
        // -1 signals that no index is available because nothing is bound.
        return -1;
    }

    @Override
    public PackageConfig.DoseConfigurationRow getDoseConfig(MedicDoseEvent event) {
        if (mBoundService != null && mBoundService.getDisplayData() != null) {
            return mBoundService.getDisplayData().getDoseConfigRow(event);
        }
        return null;
    }

    @Override
    public String getSelectedMedicationTypeIndicator() {
        if (mBoundService != null && mBoundService.getDisplayData() != null) {
            return mBoundService.getDisplayData().getSelectedMedicationTypeIndicator();
        }
        return null;
    }


    @Override
    public ArrayList<MedicEventStore.SchedualedMedicationWindow> getSchedualedBlistersOnDay(int year, int monthOfYear, int dayOfMonth) {
        // Unlike the other list getters, this returns null instead of an empty list when unbound,
        // so callers must check for null.
        if (mBoundService != null && mBoundService.getDisplayData() != null) {
            return mBoundService.getDisplayData().getSchedualedBlistersOnDay(year, monthOfYear, dayOfMonth);
        }
        return null;
    }

    @Override
    public ComplianceUnitType getCompliance(MedicDoseEvent event) {
        if (mBoundService != null && mBoundService.getDisplayData() != null) {
            return mBoundService.getDisplayData().getComplianceUnitType(event);
        }
        // NOT_DEFINED is the fallback compliance when nothing is bound.
        return ComplianceUnitType.NOT_DEFINED;
    }

    @Override
    public ArrayList<MedicDoseEvent> getEventsOnDay(int year, int month, int day) {
        if (mBoundService != null && mBoundService.getDisplayData() != null) {
            return mBoundService.getDisplayData().getEventsOnDay(year, month, day);
        } else {
            return new ArrayList<>();
        }
    }

    @Override
    public DateTime getFirstEventTimestamp() {
        if (mBoundService != null && mBoundService.getDisplayData() != null) {
            return mBoundService.getDisplayData().getFirstDateOfData();
        } else {
            return null;
        }
    }

    @Override
    public DateTime getLastEventTimestamp() {
        if (mBoundService != null && mBoundService.getDisplayData() != null) {
            return mBoundService.getDisplayData().getLastDateOfData();
        } else {
            return null;
        }
    }

    /**
     * True only when both the first and the last event dates exist, which also requires a bound
     * service with display data.
     */
    @Override
    public boolean isFirstLastTimestampValid() {
        return getFirstEventTimestamp() != null && getLastEventTimestamp() != null;
    }

    @Override
    public ArrayList<ComplianceLimits> getComplianceLimmits(Date date) {
        // Each window becomes a pair of interval minus tolerance and interval plus tolerance. For
        // example, an adjusted interval of 480 with tolerance 60 gives limits 420 and 540. The
        // result is empty when unbound.
        ArrayList<ComplianceLimits> complianceLimits = new ArrayList<>();
        if (mBoundService != null) {
            if (date != null) {
                //the passed in date is a user selectable date and not always todays date,
                //so the windows are built from the list of treatment regimens.

                List<TreatmentRegimen> treatments = mBoundService.getDisplayData().getAllTreatmentRegimen();
                // Windows for the given date come from every treatment regimen, so past or future
                // days get their own schedule and not today's.
                List<ComplianceWindow> windows = ComplianceUtils.getComplianceWindowOnSelectedDate(treatments, date);
                for (ComplianceWindow window : windows) {
                    int lower = window.getAjustedInterval() - window.getTolerance();
                    int upper = window.getAjustedInterval() + window.getTolerance();
                    complianceLimits.add(new ComplianceLimits(lower, upper));
                }
            } else {
                // With a null date, the service's current notification windows are used, which are
                // the same windows the list shows.
                ArrayList<ComplianceWindow> windows = mBoundService.getNotifications();
                for (ComplianceWindow window : windows) {
                    int lower = window.getAjustedInterval() - window.getTolerance();
                    int upper = window.getAjustedInterval() + window.getTolerance();
                    complianceLimits.add(new ComplianceLimits(lower, upper));
                }
            }
        }
        return complianceLimits;
    }


    /**
     * Static nested dialog with a yes/no choice. The OK action is stored only in a field, so a
     * dialog rebuilt through the no-argument constructor has no listener, and the positive button
     * then does nothing until setListenrOK is called.
     */
    public static class OnExitDialog extends MedicDialogBinaryChoice {

        interface OnClickListner {
            public void okClicked();
        }

        public OnExitDialog() {
            super(R.string.demo_exit_title, R.string.demo_exit_message, R.string.positive_option, R.string.negative_option);
        }

        private OnClickListner mOnClickListner;

        public void setListenrOK(OnClickListner listenr) {
            mOnClickListner = listenr;
        }

        @Override
        protected void positiveButtonClicked(DialogInterface dialog, int which) {
            if (mOnClickListner != null) {
                mOnClickListner.okClicked();
            }
        }

        @Override
        protected void negativeButtonClicked(DialogInterface dialog, int which) {
        }
    }

    /**
     * The order matters: the service logs out and stops itself, then mLoggingOut blocks any
     * further reload broadcasts, and only then is the login screen started and this activity
     * finished.
     */
    private void loggout() {
        mIMCCloudServiceLock.lock();
        try {
            mBoundService.loggout();
            mBoundService.stopSelf();
            mLoggingOut = true;
        } finally {
            mIMCCloudServiceLock.unlock();
        }
        Intent i = new Intent(this, LoginActivity.class);
        startActivity(i);
        finish();
    }

    /**
     * Called from onCreate, the service connection, both broadcast receivers and time-zone
     * changes. notifyDataSetChanged makes the list re-read the count and rows from the service.
     * The label uses the default zone with pattern "MMMM dd", which gives the full month name and
     * a two-digit day.
     */
    public void loadComplianceWindows() {
        //load the list items.
        mSubjectsArrayAdapter.notifyDataSetChanged();
        mCurrentTimeLabel.setText("Today, " + DateTime.now(DateTimeZone.forID(TimeZone.getDefault().getID())).toString("MMMM dd"));
        mWeeklyComplianceView.invalidate();
    }

    @Override
    public MedicEventStore.SchedualedMedicationWindow getSchedualedBlisterOnDay(int year, int month, int day, ComplianceWindow dose) {
        if (mBoundService != null && mBoundService.getDisplayData() != null) {
            // The window is found by window index, medication type indicator and treatment regimen
            // ID within the compliance day for the given date. The result is null when unbound or
            // when no compliance day exists for that date.
            int windowIndex = dose.getWindowIndex();
            String medicationType = dose.getMedicationTypeIndicator();
            MedicEventStore.ComplianceDay dat = mBoundService.getDisplayData().getCompliancesOnDay(year, month, day);
            if (dat != null) {
                return dat.getSchedualedBlister(windowIndex, medicationType, dose.getTreatmentRegimenID());
            }
        }
        return null;
    }

    @Override
    public List<TreatmentRegimen> getAllTreatmentRegimen() {
        // Defaults to a new empty list. Otherwise the display data's own list is returned as is.
        List<TreatmentRegimen> t = new ArrayList<>();
        if (mBoundService != null && mBoundService.getDisplayData() != null) {
            t = mBoundService.getDisplayData().getAllTreatmentRegimen();
        }
        return t;
    }

    @Override
    public boolean isAlarmSet(ComplianceWindow window) {
        // False when unbound or when the service has no registration data. Otherwise the service
        // checks alarms for the subject ID and this window.
        boolean isSet = false;
        if (mBoundService != null) {
            SubjectRegistrationData registrationData = (SubjectRegistrationData) mBoundService.getRegistrationData();
            if (registrationData != null) {
                isSet = mBoundService.hasAlarmSet(registrationData.getSubjectID(), window);
            }
        }
        return isSet;
    }

    /**
     * Toggles a reminder for the window. An existing reminder is removed, otherwise a new one is
     * scheduled. Returns true only when a reminder was newly scheduled, so a removal returns
     * false, as does a call that was not bound or had no subject registration.
     */
    @Override
    public boolean setComplianceWindowSelect(RegimenNotification.NOTIFICATION_PREFERENCE preference,
                                             ComplianceWindow complianceWindow, RegimenNotification.ReminderAttributes attributes) {
        RegimenNotification regimenNotification = null;
        if (mBoundService != null && mBoundService.getRegistrationData() instanceof SubjectRegistrationData) {
            SubjectRegistrationData subjectRegistrationData = (SubjectRegistrationData) mBoundService.getRegistrationData();

            IMCNotificationManagerDB notifications = new IMCNotificationManagerDB(getApplicationContext());
            // check to see if the notification allready exists
            RegimenNotification existingNotification = notifications.getNotification(complianceWindow.getStudyID(), subjectRegistrationData.getSubjectID(),
                    (complianceWindow.isPatientRegimen()) ? complianceWindow.getPatientRegimenDBID() : complianceWindow.getTreatmentRegimenID(),
                    complianceWindow.getWindowIndex(), complianceWindow.getMedicationTypeIndicator(), complianceWindow.getDoseCount());
            if (existingNotification != null) {
                // On the removal path, preference and attributes are not used.
                notifications.removeNotification(existingNotification);
                notifications.close();
            } else {
                if (mBoundService != null && mBoundService.getRegistrationData() instanceof SubjectRegistrationData) {
                    SubjectRegistrationData studyRegistrationData = (SubjectRegistrationData) mBoundService.getRegistrationData();
                    // A reminder is scheduled only when the subject ID is non-empty. The call
                    // passes the study ID, the registration email, the regimen key, window
                    // details, interval, tolerance, preference, LoginActivity as the target and
                    // the reminder attributes.
                    if (studyRegistrationData.getSubjectID() != null && !studyRegistrationData.getSubjectID().isEmpty()) {
                        regimenNotification = notifications.scheduleNotification(complianceWindow.getStudyID(), subjectRegistrationData.getEmailAddress(),
                                (complianceWindow.isPatientRegimen()) ? complianceWindow.getPatientRegimenDBID() : complianceWindow.getTreatmentRegimenID(),
                                complianceWindow.getWindowIndex(), complianceWindow.getMedicationTypeIndicator(), complianceWindow.getDoseCount(),
                                complianceWindow.getAjustedInterval(), complianceWindow.getTolerance(), preference, LoginActivity.class, attributes);
                    }
                }
                //close the connection to the notification manager class
                notifications.close();
            }

        }
        // Refreshes the list so each row's alarm icon matches the new state, including when
        // nothing changed.
        mSubjectsArrayAdapter.notifyDataSetChanged();
        return regimenNotification != null;
    }

    @Override
    public RegimenNotification getRegimenNotification(ComplianceWindow selectedComplianceWindow) {
        RegimenNotification regimenNotification = null;
        // Read-only version of the lookup above. It uses the same key fields, closes the database
        // helper, and returns null when no reminder exists or nothing is bound.
        if (mBoundService != null && mBoundService.getRegistrationData() instanceof SubjectRegistrationData) {
            SubjectRegistrationData subjectRegistrationData = (SubjectRegistrationData) mBoundService.getRegistrationData();
            IMCNotificationManagerDB notifications = new IMCNotificationManagerDB(getApplicationContext());
            // check to see if the notification already exists
            regimenNotification = notifications.getNotification(selectedComplianceWindow.getStudyID(), subjectRegistrationData.getSubjectID(),
                    (selectedComplianceWindow.isPatientRegimen()) ? selectedComplianceWindow.getPatientRegimenDBID() : selectedComplianceWindow.getTreatmentRegimenID(),
                    selectedComplianceWindow.getWindowIndex(), selectedComplianceWindow.getMedicationTypeIndicator(), selectedComplianceWindow.getDoseCount());
            //close the connection to the notification manager class
            notifications.close();
        }
        return regimenNotification;
    }


    private void ComplianceWindowSelectToggle(int position) {
        // Closes any open dose dialog first, so only one is ever shown.
        if (mSchedualedDoseDialog != null && mSchedualedDoseDialog.isShowing()) {
            mSchedualedDoseDialog.dismiss();
        }
        if (mBoundService != null) {
            // The index must match the adapter's row position, which holds because both read
            // mBoundService.getNotifications().
            ComplianceWindow selectedComplianceWindow = mBoundService.getNotifications().get(position);
            if (selectedComplianceWindow != null) {
                mSchedualedDoseDialog = new SchedualedDoseDialog(selectedComplianceWindow, this);
                mSchedualedDoseDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Clears the field on any dismissal, whether from the user, from onPause
                        // or from a new selection.
                        mSchedualedDoseDialog = null;
                    }
                });
                mSchedualedDoseDialog.show();
            }
        }
    }


    /**
     * Overrides getCount and getItem to read the service's notification list directly and ignores
     * the ArrayAdapter's internal storage. Calling notifyDataSetChanged is the only refresh step
     * needed.
     */
    private class SubjectsArrayAdapter extends ArrayAdapter<ComplianceWindow> {

        public SubjectsArrayAdapter(Context context) {
            super(context, R.layout.dose_schedule_row);
        }

        @Override
        public int getCount() {
            if (mBoundService != null) {
                return mBoundService.getNotifications().size();
            }
            return 0;
        }

        @Override
        public ComplianceWindow getItem(int position) {
            if (mBoundService != null) {
                return mBoundService.getNotifications().get(position);
            }
            return null;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled rows keep text, icons and visibility from earlier positions, so every field
            // is reset below before the row is filled.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.dose_schedule_row, parent, false);
            }
            TextView blisterInfo = (TextView) convertView.findViewById(R.id.blister_info);
            blisterInfo.setText("");

            TextView nonCompliantNotifictionView = (TextView) convertView.findViewById(R.id.non_compliant_notification);
            LinearLayout nonCompliantNotificationContainer = (LinearLayout) convertView.findViewById(R.id.non_compliant_notification_contianer);
            nonCompliantNotificationContainer.setVisibility(View.GONE);

            ImageView complianceIcon = (ImageView) convertView.findViewById(R.id.compliance_icon);
            complianceIcon.setImageResource(R.drawable.window);

            TextView complianceThresholdView = (TextView) convertView.findViewById(R.id.compliance_threshold);
            ImageView alarmAlertButton = (ImageView) convertView.findViewById(R.id.notification_setting);
            alarmAlertButton.setVisibility(View.GONE);
            complianceThresholdView.setText("");

            ComplianceWindow complianceWindow = getItem(position);
            // A null item, for example when unbound, returns the cleared row unchanged.
            if (complianceWindow == null) {
                return convertView;
            }
            TreatmentRegimenRecord regimen = mBoundService.getDBInterface().getTreatmentRegimen(complianceWindow.getStudyID(),
                    complianceWindow.getTreatmentRegimenID());
            // The row title is the medication type name for the window's indicator, taken from the
            // regimen stored in the service database.
            String departmentID = regimen.getTreatmentRegimen().getMedicationType(
                    complianceWindow.getMedicationTypeIndicator());
            blisterInfo.setText(departmentID);

            String alert_text = "";

            DateTimeZone dateTimeZone = DateTimeZone.forID(TimeZone.getDefault().getID());
            //NOTE as we went to the trouble to set up the correct first start time
            //the time returned will ensure that the time is correct according to
            //the time zone and any changes required by day light savings.
            DateTime windowStartTimeOfDay = DateTime.now(dateTimeZone).withTimeAtStartOfDay();
            DateTime nextPreviousDoseTime = DstCorrector.getDateTimeCorrected(windowStartTimeOfDay, dateTimeZone,
                    complianceWindow.getAjustedInterval());
            DateTime compStart = DstCorrector.getDateTimeCorrected(windowStartTimeOfDay, dateTimeZone,
                    complianceWindow.getAjustedInterval() - complianceWindow.getTolerance());
            DateTime compEnd = DstCorrector.getDateTimeCorrected(windowStartTimeOfDay, dateTimeZone,
                    complianceWindow.getAjustedInterval() + complianceWindow.getTolerance());

            // The day used to look up the scheduled window comes from the corrected dose time, not
            // from the raw start of today.
            int year = nextPreviousDoseTime.getYear();
            int month = nextPreviousDoseTime.getMonthOfYear();
            int day = nextPreviousDoseTime.getDayOfMonth();
            MedicEventStore.SchedualedMedicationWindow medicationWindow = getSchedualedBlisterOnDay(year, month, day, complianceWindow);

            MedicDoseEvent doseEvent = null;
            if (medicationWindow != null) {
                doseEvent = medicationWindow.getEventAt(complianceWindow.getDoseCount());
                // The non-compliant count badge appears only on the row whose dose count equals
                // the window's total dose count, so it shows once per window and not on every dose
                // row.
                if (complianceWindow.getDoseCount() == complianceWindow.getTotalDoseCountInWindow()) {
                    //check non compliant doses.
                    int numberOfNonCompliantDoses = medicationWindow.getNotCompliantCount();
                    if (numberOfNonCompliantDoses > 0) {
                        nonCompliantNotificationContainer.setVisibility(View.VISIBLE);
                        nonCompliantNotifictionView.setText((String.valueOf(medicationWindow.getNotCompliantCount())));
                    }
                }
            }
            String doseTaken = "";
            // The taken icon is set even if reading the timestamp then fails. In that case the row
            // shows the window range without a taken time.
            if (doseEvent != null) {
                //a dose was taken in this window, show the time it was taken
                complianceIcon.setImageResource(R.drawable.window_taken);
                try {
                    doseTaken = " - Taken: "
                            + doseEvent.getDoseMedicDateTime().getDateTime().toString("h:mm aa");
                } catch (ECMTimestampException e) {
                    e.printStackTrace();
                }
            }

            // The window range uses "hh:mm aa", which pads the hour with a zero, while the taken
            // time uses "h:mm aa", which does not.
            alert_text = compStart.toString("hh:mm aa") + " to " +
                    compEnd.toString("hh:mm aa") + doseTaken;

            complianceThresholdView.setText(alert_text);

            if (mBoundService != null && mBoundService.getRegistrationData() instanceof SubjectRegistrationData) {
                SubjectRegistrationData subjectRegistrationData = (SubjectRegistrationData) mBoundService.getRegistrationData();
                boolean isAlarmSet = mBoundService.hasAlarmSet(subjectRegistrationData.getSubjectID(), complianceWindow);
                // The alarm button is made visible, with the notification_off image, only when an
                // alarm exists for this subject and window. Otherwise it stays hidden from the
                // reset above.
                if (isAlarmSet) {
                    alarmAlertButton.setVisibility(View.VISIBLE);
                    alarmAlertButton.setImageResource(R.drawable.notification_off);
                }
            }
            return convertView;
        }

    } // end of private class SubjectsArrayAdapter
}
