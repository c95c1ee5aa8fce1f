/*
 * Shows a medication dose history screen backed by IMCDemoService: a card fragment fills the main
 * pane and a sliding lower panel offers date selection over the same events. onResume registers
 * three local broadcast receivers, starts and binds the service, and replays any deferred redraw;
 * onPause undoes the receivers and binding. Error-free NFC tag messages, the service connection
 * and the broadcasts all end in setFragmentToScreen, which moves to the main thread and either
 * creates the single card fragment or refreshes it, the title and the lower panel. The panel and
 * card interface methods read the service's display data and fall back to empty or neutral values
 * while no service is set. A fair reentrant lock guards assignment and clearing of the service
 * field and the locked callers that use it.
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
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.nortafen.lib.medicnfc.ErrorCode;
import com.nortafen.lib.medicnfc.MedicAppCompatActivity;
import com.nortafen.lib.medicnfc.dialog.MedicDialog;
import com.nortafen.lib.medicnfc.dialog.NfcDisabledAlert;
import com.nortafen.lib.medicnfc.dialog.TagWarningMessageDetachedListner;
import com.nortafen.lib.medicnfc.tagmessage.manifest.TagMessageManifest;

import imc.certiscan.PackageConfigurationSelectionDialog;
import imc.certiscan.PackageConfigurationSelectionInterface;
import imc.certiscan.R;
import imc.compliance.treatment_regimen.MedicEventStore;
import imc.compliance.treatment_regimen.PackageConfig;
import imc.compliance.treatment_regimen.TreatmentRegimen;
import imc.compliance.types.ComplianceUnitType;
import imc.data_store.MedicationSelectionEntry;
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

public class DemoDetailedActivity extends MedicAppCompatActivity implements TagCardActivityInterface, PackageConfigurationSelectionInterface,
        SlidingPanelLoewrView.PanelDateSelectedInterface, ImcManagerSelectedInterface {


    private PanelController mSlidingUpPanel;
    private SlidingPanelLoewrView mSlidingPanelLoewrView;
    private View mDataChangedNotifyer;
    boolean isUp;
    private TextView mDataDisplayCountdown;
    /**
     * Assigned only in onServiceConnected and cleared only in onServiceDisconnected; every
     * delegating method below checks it for null first, because the view can ask for data before
     * the binding completes.
     */
    private transient IMCDemoService mBoundService = null;
    /**
     * True from a successful bindService in onResume until unbindService in onPause.
     */
    private boolean mIsServiceBound = false;
    /**
     * Fair, so waiting threads take it in arrival order. It must be reentrant: recievedTagFromNFC
     * and onServiceConnected hold it while calling setFragmentToScreen, and on the main thread
     * that can run straight into setPanelVisible, which locks it again.
     */
    private final ReentrantLock mIMCCloudServiceLock = new ReentrantLock(true);
    /**
     * The NFC-disabled alert currently shown, or null when none is shown; onNfcHardwareEnabled
     * replaces it on each call.
     */
    private MedicDialog mNFCAlertIMCDialog;
    /**
     * True between onResume and onPause; setFragmentToScreenMain reads it to decide whether to
     * build the fragment now or defer it.
     */
    private boolean isActivityVisible = false;

    private TextView mAppTitle;
    private TextView mAppSubTitle;
    private ImageView mAppSubTitleIcon;
    private LinearLayout mTitleLayout;

    /**
     * Holds the open selection dialog, or null. Its dismiss listener resets the field, so a
     * non-null value means a dialog has been shown and not yet dismissed.
     */
    private PackageConfigurationSelectionDialog mPackageConfigurationSelectionDialog;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detailed_subject);

        mSlidingUpPanel = findViewById(R.id.sliding_up_panel);
        // The lower view is looked up inside the panel rather than the whole layout, so it is the
        // instance the panel slides.
        mSlidingPanelLoewrView = (SlidingPanelLoewrView) mSlidingUpPanel.findViewById(R.id.sliding_panel_lower_view);
        mDataChangedNotifyer = findViewById(R.id.data_changed_notifyer);
        mDataChangedNotifyer.setVisibility(View.INVISIBLE);
        isUp = true;
        mDataDisplayCountdown = (TextView) findViewById(R.id.data_display_countdown);

        // Couples the panel state to scrolling in the lower view: scrolls are unlocked only while
        // the panel is fully expanded.
        mSlidingUpPanel.setPanelListener(new PanelController.PanelListener() {
            @Override
            public void onPanelSlide(float v) {

            }

            @Override
            public void onPanelStateChanged(SlidingUpPanelLayout.PanelState previousState, SlidingUpPanelLayout.PanelState newState) {
                initPanelState(newState);
            }

            @Override
            public void initPanelState(SlidingUpPanelLayout.PanelState newState) {
                // COLLAPSED, HIDDEN, ANCHORED and any unlisted state lock scrolls, EXPANDED
                // unlocks them, and DRAGGING leaves whatever the previous state set, so a drag
                // from EXPANDED stays scrollable until it settles.
                switch (newState) {
                    case COLLAPSED:
                    case HIDDEN:
                        if (mSlidingPanelLoewrView != null) {
                            mSlidingPanelLoewrView.lockScrolls();
                        }
                        break;
                    case EXPANDED:
                        if (mSlidingPanelLoewrView != null) {
                            mSlidingPanelLoewrView.unlockScrolls();
                        }
                        break;
                    case DRAGGING:
                        break;

                    case ANCHORED:
                    default:
                        if (mSlidingPanelLoewrView != null) {
                            mSlidingPanelLoewrView.lockScrolls();
                        }
                }
            }
        });
        // The panel starts removed; setPanelVisible shows it later only once the bound service has
        // at least one event.
        setPanelHiden();


        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_main);

        setSupportActionBar(toolbar);

        mAppTitle = toolbar.findViewById(R.id.app_title);
        mAppSubTitle = toolbar.findViewById(R.id.app_sub_title);
        mAppSubTitleIcon = toolbar.findViewById(R.id.app_sub_title_icon);
        mTitleLayout = toolbar.findViewById(R.id.title_layout);


        ImageView backArrow = toolbar.findViewById(R.id.app_back);
        backArrow.setImageResource(R.drawable.back_arrow);

        backArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });


        // Tapping the title opens a fresh selection dialog, first closing any one still showing so
        // at most one is referenced.
        mTitleLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mPackageConfigurationSelectionDialog != null && mPackageConfigurationSelectionDialog.isShowing()) {
                    mPackageConfigurationSelectionDialog.dismiss();
                }
                mPackageConfigurationSelectionDialog = new PackageConfigurationSelectionDialog(DemoDetailedActivity.this);
                // On close the field is reset and compliance is recalculated, so changes made in
                // the dialog are applied to the cards and panel.
                mPackageConfigurationSelectionDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        mPackageConfigurationSelectionDialog = null;
                        recalculateCompliance();
                    }
                });
                mPackageConfigurationSelectionDialog.show();
            }
        });

        MedicationUnitHelper.replaceMedicationUnit((TextView) findViewById(R.id.app_title));
    }


    @Override
    protected void onDestroy() {
        // onPause leaves the service field set after unbinding, so this can still stop the
        // service's heartbeat when the activity is torn down.
        if (mBoundService != null) {
            mBoundService.stopDataSynchronizerHeartbeat();
        }
        // Detaches the panel listener so the panel no longer calls back into this activity after
        // it is destroyed.
        mSlidingUpPanel.clearPanelListener();
        super.onDestroy();
    }

    // Medic NFC implimentation of adding and removing message.
    private TagWarningMessageDetachedListner mTagWarningMessageDetachedListner = new TagWarningMessageDetachedListner() {
        @Override
        public void messageDismissed() {
            if (mNFCAlertIMCDialog != null) {
                // Only an alert whose dialog is actually showing is dismissed and released;
                // otherwise the field keeps its value.
                if (mNFCAlertIMCDialog.getDialog() != null && mNFCAlertIMCDialog.getDialog().isShowing()) {
                    mNFCAlertIMCDialog.dismiss();
                    mNFCAlertIMCDialog = null;
                }
            }
        }

        @Override
        public void messageDestroyed() {

        }
    };


    @Override
    protected void noNfcHardwareDetected() {


    }

    @Override
    protected void onNfcHardwareEnabled(boolean isNFCEnabled) {
        // Any previous alert is closed first, then a new one is shown only when NFC is off. An
        // IllegalStateException from showing is ignored, so the call then returns without an
        // alert.
        try {
            if (mNFCAlertIMCDialog != null) {
                mTagWarningMessageDetachedListner.messageDismissed();
            }
            if (!isNFCEnabled) {
                mNFCAlertIMCDialog = new NfcDisabledAlert();
                mNFCAlertIMCDialog.show(mTagWarningMessageDetachedListner, getSupportFragmentManager(), "nfc_disabled_dialog");
            }
        } catch (IllegalStateException isex) {

        }
    }


    @Override
    protected void discoveredTagMessage() {


    }

    @Override
    public void displayManifest(ErrorCode errorCode, TagMessageManifest tagMessageManifest) {

    }

    @Override
    public void displayMessage(ErrorCode errorCode, JSONObject jsonObject, ECMMessage messageID) {
        // Only messages read without error reach the service; any other error code drops the
        // message here.
        if (errorCode == ErrorCode.NO_ERROR) {
            recievedTagFromNFC(messageID);
        }

    }

    @Override
    public void messageError(ErrorCode errorCode, Exception e) {

    }

    @Override
    public void onMessageCommandCanceled() {

    }

    @Override
    public void onTagWithdraw() {


    }

    @Override
    public void onProgressUpdate(String s, int i, int i1, boolean b) {

    }


    @Override
    protected void trueTimeSetup() {

    }

    @Override
    public void onResume() {
        isActivityVisible = true;
        RegimenAlarmBroadcastReceiver.cancelAllNotifications(getBaseContext());
        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getBaseContext());
        // Each action string triggers a full redraw through setFragmentToScreen; onPause
        // unregisters all three.
        lbm.registerReceiver(mTreatementRegimanLoaded, new IntentFilter("imc_demo_treatment_regimen_loaded"));
        lbm.registerReceiver(mComplianceCalculated, new IntentFilter("imc_demo_new_compliance_calculated"));
        lbm.registerReceiver(mOnNewECMData, new IntentFilter("imc_new_ecm_data"));

        Intent intent = new Intent(this, IMCDemoService.class);

        // Starting the service before binding keeps it running after onPause unbinds, so its state
        // survives leaving the screen.
        startService(intent);
        // bindService's result is kept so onPause unbinds only when a binding was actually made.
        mIsServiceBound = bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
        // Runs after isActivityVisible is set, so a redraw deferred while hidden can now build the
        // fragment.
        activityResumed();

        super.onResume();
    }

    @Override
    public void onPause() {
        isActivityVisible = false;
        if (mPackageConfigurationSelectionDialog != null && mPackageConfigurationSelectionDialog.isShowing()) {
            mPackageConfigurationSelectionDialog.dismiss();
        }

        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(getBaseContext());
        // Each receiver is unregistered in its own try block, so a receiver that was not
        // registered only prints a trace and does not stop the others from being removed.
        try {
            lbm.unregisterReceiver(mTreatementRegimanLoaded);
        } catch (IllegalArgumentException iex) {
            iex.printStackTrace();
        }
        try {
            lbm.unregisterReceiver(mComplianceCalculated);
        } catch (IllegalArgumentException iex) {
            iex.printStackTrace();
        }
        try {
            lbm.unregisterReceiver(mOnNewECMData);
        } catch (IllegalArgumentException iex) {
            iex.printStackTrace();
        }
        // Unbinds whenever a binding is active. The service field itself is left set.
        if (mIsServiceBound) {
            unbindService(mServiceConnection);
            mIsServiceBound = false;
        }
        super.onPause();
    }


    @Override
    protected void onTimeZoneChanged() {
        // A time zone change redraws all cards and the panel, since day boundaries depend on the
        // zone.
        setFragmentToScreen();
    }

    //region PanelDateSelectedInterface
    @Override
    public void panelDateSelected(DateTime selectedDate) {
        // A null date reaches the cards as well; panelDateCanceled uses that to clear the
        // selection.
        ImcTabFragment imcCardFragmentRegular = getMainPaneImcCardFragment();
        if (imcCardFragmentRegular != null) {
            imcCardFragmentRegular.notifyDateSelectedCards(selectedDate);
        }
    }

    @Override
    public void panelDateCanceled() {
        // Cancelling re-checks whether the panel should be shown, then clears the card date
        // selection by passing null.
        setPanelVisible();
        panelDateSelected(null);
    }

    @Override
    public void imcManagerDateSelected(DateTime date) {
        if (mSlidingPanelLoewrView != null) {
            mSlidingPanelLoewrView.setDate(date);
        }
    }

    private void updateTitle() {
        mAppTitle.setText("Dose History");

        String typeIndicator = getSelectedMedicationTypeIndicator();
        // The subtitle reads "All Medications" only when the selected indicator is null. With no
        // service bound the indicator is "" rather than null, so the subtitle is set to the label,
        // which is also "".
        if(typeIndicator == null) {
            mAppSubTitle.setText("All Medications");
        }
        else {
            mAppSubTitle.setText(getSelectedMedicationTypeLabel());
        }

    }
    //endregion

    private ImcTabFragment getMainPaneImcCardFragment() {
        // Returns null when no fragment has the tag or when it is not an ImcTabFragment; callers
        // treat null as "build the main fragment".
        Fragment frag = getSupportFragmentManager().findFragmentByTag("SINGLE_FRAGMENT");
        if (frag instanceof ImcTabFragment) {
            return (ImcTabFragment) frag;
        }
        return null;
    }

    /**
     * Callable from any thread: on the main thread it runs at once, otherwise the same steps are
     * posted to the main looper, since fragments and views may only be changed there.
     */
    private void setFragmentToScreen() {

        // Chaeck to see if the tread is on the UI
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            ImcTabFragment imcCardFragmentRegular = getMainPaneImcCardFragment();

            if (imcCardFragmentRegular == null) {
                setFragmentToScreenMain();
            } else {
                updateTitle();
                imcCardFragmentRegular.updateLayouts(false);
                mSlidingPanelLoewrView.setData();
            }
        } else {
            // else its not on the UI so........
            new Handler(Looper.getMainLooper()).post(
                    new Runnable() {
                        // Repeats the main-thread branch; the fragment is looked up again when the
                        // post runs, because it may have been added in the meantime.
                        public void run() {
                            ImcTabFragment imcCardFragmentRegular = getMainPaneImcCardFragment();
                            if (imcCardFragmentRegular == null) {
                                setFragmentToScreenMain();
                            } else {
                                updateTitle();
                                imcCardFragmentRegular.updateLayouts(false);
                                mSlidingPanelLoewrView.setData();
                            }
                        }
                    });
        }
    }

    /**
     * Set when a redraw arrives while the activity is hidden; activityResumed replays it on the
     * next onResume and a successful build clears it.
     */
    private boolean mRefreshScreen = false;

    private void setFragmentToScreenMain() {
        // Fragment transactions are skipped while hidden; the request is remembered in
        // mRefreshScreen instead of being lost.
        if (isActivityVisible) {
            setPanelVisible();
            updateTitle();

            mAppSubTitleIcon.setVisibility(View.VISIBLE);

            FragmentManager manager = getSupportFragmentManager();
            FragmentTransaction transaction = manager.beginTransaction();
            ImcTabFragment imcCardFragmentRegular = new ImcTabFragment();
            transaction.setCustomAnimations(R.anim.card_flip_right_in, R.anim.card_flip_right_out);
            transaction.replace(R.id.sliding_panel_main_frame, imcCardFragmentRegular, "SINGLE_FRAGMENT");
            transaction.commit();
            // Running the transaction now makes the new fragment findable by its tag at once, so
            // the next setFragmentToScreen refreshes it instead of creating another.
            getSupportFragmentManager().executePendingTransactions();

            // A new fragment starts with no selected date, and the lower panel reloads its data to
            // match.
            mSlidingPanelLoewrView.setDate(null);
            mSlidingPanelLoewrView.setData();
            mRefreshScreen = false;
        } else {
            mRefreshScreen = true;
        }
    }

    private void setPanelVisible() {
        if (mSlidingUpPanel != null) {
            mIMCCloudServiceLock.lock();
            try {
                // SHOW needs a service, display data and a non-empty event list; any missing piece
                // gives REMOVE. Example: a bound service with zero events removes the panel.
                if ((mBoundService != null) && (mBoundService.getDisplayData() != null) && (!mBoundService.getDisplayData().getEvents().isEmpty())) {
                    mSlidingUpPanel.setPanelState(PanelController.PANEL_STATE.SHOW);
                } else {
                    mSlidingUpPanel.setPanelState(PanelController.PANEL_STATE.REMOVE);
                }
            } finally {
                mIMCCloudServiceLock.unlock();
            }
        }
    }

    /**
     * Removes the panel unconditionally, without consulting the service.
     */
    private void setPanelHiden() {
        if (mSlidingUpPanel != null) {
            mSlidingUpPanel.setPanelState(PanelController.PANEL_STATE.REMOVE);
        }
    }


    private void recievedTagFromNFC(ECMMessage eyeCardMessage) {
        // The message is dropped when no service is bound. The lock is held through the redraw, so
        // the service cannot be cleared between the hand-off and the refresh.
        mIMCCloudServiceLock.lock();
        try {
            if (mBoundService != null) {
                mBoundService.recievedTagFromNFC(eyeCardMessage);
                setFragmentToScreen();
            }
        } finally {
            mIMCCloudServiceLock.unlock();
        }
    }

    private void activityResumed() {
        // Only rebuilds when a redraw was deferred while hidden; otherwise the broadcasts and
        // service connection drive refreshes.
        if(mRefreshScreen) {
            setFragmentToScreen();
        }
    }


    //region SlidingPanelLoewrView interfaces
    @Override
    public ArrayList<MedicDoseEvent> getEventList() {
        // Like the other interface methods below, it reads the service's display data when
        // available and otherwise returns a neutral value: an empty list here, -1, null,
        // NOT_DEFINED or "" in the others.
        if ((mBoundService != null) && (mBoundService.getDisplayData() != null)) {
            return mBoundService.getDisplayData().getEvents();
        } else {
            return new ArrayList<>();
        }
    }

    @Override
    public int getMedicationTypeIndex(MedicDoseEvent event) {
        if ((mBoundService != null) && (mBoundService.getDisplayData() != null)) {
            // -1 marks an event whose medication type index cannot be looked up because no data is
            // loaded.
            return mBoundService.getDisplayData().getMedicationTypeIndex(event);
        }
        return -1;
    }

    @Override
    public PackageConfig.DoseConfigurationRow getDoseConfig(MedicDoseEvent event) {
        if ((mBoundService != null) && (mBoundService.getDisplayData() != null)) {
            return mBoundService.getDisplayData().getDoseConfigRow(event);
        }
        return null;
    }

    @Override
    public ComplianceUnitType getCompliance(MedicDoseEvent event) {
        if ((mBoundService != null) && (mBoundService.getDisplayData() != null)) {
            return mBoundService.getDisplayData().getComplianceUnitType(event);
        }
        return ComplianceUnitType.NOT_DEFINED;
    }

    @Override
    public ArrayList<MedicDoseEvent> getEventsOnDay(int year, int month, int day) {
        if ((mBoundService != null) && (mBoundService.getDisplayData() != null)) {
            return mBoundService.getDisplayData().getEventsOnDay(year, month, day);
        }
        return new ArrayList<>();
    }

    @Override
    public DateTime getFirstEventTimestamp() {
        if ((mBoundService != null) && (mBoundService.getDisplayData() != null)) {
            return mBoundService.getDisplayData().getFirstDateOfData();
        } else {
            return null;
        }
    }

    @Override
    public DateTime getLastEventTimestamp() {
        if ((mBoundService != null) && (mBoundService.getDisplayData() != null)) {
            return mBoundService.getDisplayData().getLastDateOfData();
        } else {
            return null;
        }
    }

    @Override
    public boolean isFirstLastTimestampValid() {
        // True only when both ends of the data range exist; either being null, including when no
        // service is set, gives false.
        return ((getFirstEventTimestamp() != null) && (getLastEventTimestamp() != null));
    }

    @Override
    public ArrayList<ComplianceLimits> getComplianceLimmits(Date date) {
        return new ArrayList<>();
    }


    @Override
    public ArrayList<String> getMedicationTypeIndicatorsAvailable() {
        if ((mBoundService != null) && (mBoundService.getDisplayData() != null)) {
            // Copies the indicators into a new list, so changes the caller makes do not reach the
            // display data.
            ArrayList<String> medIndicators = new ArrayList<>(mBoundService.getDisplayData().getAllMedicationTypeIndicators());
            return medIndicators;
        }
        return new ArrayList<>();
    }

    @Override
    public ArrayList<MedicationSelectionEntry> getMedicationSelectionEntryFromMedicationTypeIndicator(String medTypeInd) {
        if ((mBoundService != null) && (mBoundService.getDisplayData() != null)) {
            return mBoundService.getDisplayData().getMedicationSelectionEntryFromMedicationTypeIndicator(medTypeInd);
        }
        return new ArrayList<>();
    }

    @Override
    public String getSelectedMedicationTypeIndicator() {
        if ((mBoundService != null) && (mBoundService.getDisplayData() != null)) {
            return mBoundService.getDisplayData().getSelectedMedicationTypeIndicator();
        }
        // Returns "" rather than null when no data is loaded, which updateTitle treats as a
        // specific selection.
        return "";
    }

    @Override
    public ArrayList<MedicEventStore.SchedualedMedicationWindow> getSchedualedBlistersOnDay(int year, int month, int day) {
        if ((mBoundService != null) && (mBoundService.getDisplayData() != null)) {
            return mBoundService.getDisplayData().getSchedualedBlistersOnDay(year, month, day);
        }
        return null;
    }

    @Override
    public List<TreatmentRegimen> getAllTreatmentRegimen() {
        if ((mBoundService != null) && (mBoundService.getDisplayData() != null)) {
            return mBoundService.getDisplayData().getAllTreatmentRegimen();
        }
        return new ArrayList<>();
    }

    @Override
    public String getSelectedMedicationTypeLabel() {
        if ((mBoundService != null) && (mBoundService.getDisplayData() != null)) {
            return mBoundService.getDisplayData().getSelectedMedicationTypeLabel();
        }
        return "";
    }

    @Override
    public void selectedAllMedicationTypeIndicators(boolean isChecked) {
        if ((mBoundService != null) && (mBoundService.getDisplayData() != null)) {
            // A null indicator with true selects across all indicators.
            mBoundService.getDisplayData().selectedMedicationTypeIndicator(null, true);
        }
    }

    @Override
    public void selectedMedicationTypeIndicator(String medTypeInd) {
        if ((mBoundService != null) && (mBoundService.getDisplayData() != null)) {
            // Selecting and deselecting use the same display data call, differing only in the
            // boolean flag.
            mBoundService.getDisplayData().selectedMedicationTypeIndicator(medTypeInd, true);
        }

    }

    @Override
    public void deselectedMedicationTypeIndicator(String medTypeInd) {
        if ((mBoundService != null) && (mBoundService.getDisplayData() != null)) {
            mBoundService.getDisplayData().selectedMedicationTypeIndicator(medTypeInd, false);
        }
    }

    @Override
    public String getMedicationTypeByMedicationTypeIndicators(String medTypeInd) {
        if ((mBoundService != null) && (mBoundService.getDisplayData() != null)) {
            return mBoundService.getDisplayData().getMedicationTypeByMedicationTypeIndicator(medTypeInd);
        }
        return null;
    }

    @Override
    public void recalculateCompliance() {
        if ((mBoundService != null) && (mBoundService.getDisplayData() != null)) {
            // Clears any date selection in cards and panel before the selection is applied, so
            // stale dates are not kept across the recalculation.
            panelDateCanceled();
            if(mSlidingPanelLoewrView != null) {
                mSlidingPanelLoewrView.setDate(null);
            }
            // The display data applies the new selection, then the screen is redrawn from it;
            // nothing happens while no service or data is available.
            mBoundService.getDisplayData().setSelectedONUIThread();
            setFragmentToScreen();
        }
    }
    //endregion


    private BroadcastReceiver mTreatementRegimanLoaded = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The three receivers below all respond the same way: a full redraw through
            // setFragmentToScreen.
            setFragmentToScreen();
        }
    };
    private BroadcastReceiver mComplianceCalculated = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setFragmentToScreen();
        }
    };


    private BroadcastReceiver mOnNewECMData = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            setFragmentToScreen();
        }
    };

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder iBinder) {
            // Called on the main thread after bindService succeeds; the lock is held while the
            // service field is set and the first redraw is made.
            mIMCCloudServiceLock.lock();
            try {
                // The binder is cast to the service's binder type, so this connection works only
                // with IMCDemoService's binder.
                mBoundService = ((IMCDemoService.IMCCloudServiceBinder) iBinder).getService();
                setFragmentToScreen();
            } finally {
                mIMCCloudServiceLock.unlock();
            }
        }

        public void onServiceDisconnected(ComponentName name) {
            mIMCCloudServiceLock.lock();
            try {
                if (mBoundService != null) {
                    // When the service goes away unexpectedly, its heartbeat is stopped before the
                    // field is cleared, so later calls take the fallback paths.
                    mBoundService.stopDataSynchronizerHeartbeat();
                }
                mBoundService = null;
            } finally {
                mIMCCloudServiceLock.unlock();
            }
        }
    };

}
