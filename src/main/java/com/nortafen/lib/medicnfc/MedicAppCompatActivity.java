/*
 * Base activity that reads NFC tags. onCreate registers receivers for time sync, time-zone changes
 * and adapter state, and builds a TagCommController when an adapter exists. onResume and onPause
 * turn foreground dispatch on and off so that tags reach onNewIntent. onNewIntent filters each tag
 * by action, MIME type and tech list; getTagMessage then binds the tag to the controller, starts a
 * presence watcher and runs a MessageNfcProcessor. Results and tag-withdraw events come back
 * through the listener interfaces, and subclasses react through the abstract hooks.
 * mTagCommController is shared by every path and stays null when the device has no adapter.
 */
package com.nortafen.lib.medicnfc;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.Ndef;
import android.nfc.tech.NfcA;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.nortafen.lib.medicnfc.exception.IncompatibleTechTagCommException;
import com.nortafen.lib.medicnfc.tagmessage.GetTagMessageProgress;

import imc.tag.ECMMessage;
import imc.tag.MessageLogging;

import java.util.TimeZone;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.locks.ReentrantLock;

import org.joda.time.DateTimeZone;

public abstract class MedicAppCompatActivity extends AppCompatActivity
        implements TagPresenceWatcherListener, TagMessageListener {

    private boolean mIsNFCHardwareAvailable = false;
    public static final String MIME_TEXT_PLAIN = "text/plain";
    public static final String RAW_NDEF_TAG_IMPORT_FROM_INTENT = "imc_raw_ndef_tag_import_from_intent";
    private boolean mNfcDisabled = false;

    public boolean isNFCHardwareAvailable() {
        return mIsNFCHardwareAvailable;
    }

    protected abstract void noNfcHardwareDetected();

    protected abstract void trueTimeSetup();

    protected abstract void discoveredTagMessage();

    protected abstract void onNfcHardwareEnabled(boolean enabled);

    protected abstract void onTimeZoneChanged();

    /**
     * Receives the in-process broadcast that MedicNfcApp sends once TrueTime has initialized,
     * which may follow several retries.
     */
    private BroadcastReceiver mTrueTimeSetup = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
	        android.util.Log.i("medic_debug_time", "------------- cheking true time");
            trueTimeSetup();

        }
    };

    public boolean isTagPresent() {				//check for tag presence
        return mTagCommController.isTagPresent();
    }

    /**
     * With no controller the task is silently not started. From Honeycomb on, plain execute() runs
     * tasks one at a time on a serial executor, so the thread pool is chosen to let this task run
     * beside other AsyncTasks.
     */
    @SuppressLint("NewApi")
    @SuppressWarnings("unchecked")
    protected void runCommand(AsyncTask<TagCommController, GetTagMessageProgress, TagCommandReturnData> o) {
        if (mTagCommController != null) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                o.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mTagCommController);
            } else {
                o.execute(mTagCommController);
            }
        }
    }

    /**
     * Created only when onCreate finds an adapter. setNfcMode, getNfcType and isTagPresent call it
     * without a null check.
     */
    private TagCommController mTagCommController;
    private NfcAdapter mAdapter;
    private PendingIntent mPendingIntent;
    private IntentFilter[] mFilters;
    private String[][] mTechLists;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
	    android.util.Log.i("medic_debug_time", "----------- medic true time SET BTODCAST #########$$$$$$$$$$$$$$");

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this.getBaseContext());
        localBroadcastManager.registerReceiver(mTrueTimeSetup, new IntentFilter(MedicNfcApp.IMC_TRUE_TIME_SETUP));

	    android.util.Log.i("medic_debug_startup", "----------- localBroadcastManager.registerReceiver(mTimeZoneChanged, new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED));");
        // Time-zone changes are a system broadcast, so this receiver is registered with the
        // context rather than the local manager. It is registered before the adapter check, so it
        // works without NFC.
        registerReceiver(mTimeZoneChanged, new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED));

        mAdapter = NfcAdapter.getDefaultAdapter(this);
        if (mAdapter == null) {
            mIsNFCHardwareAvailable = false;
            noNfcHardwareDetected();
            // Returning here leaves the NFC state receiver unregistered; onDestroy
            // tolerates that.
            return;
        }

        mIsNFCHardwareAvailable = true;


        // Create a generic PendingIntent that will be deliver to this activity. The NFC stack
        // will fill in the intent with the details of the discovered tag before delivering to
        // this activity.
        mPendingIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);

        // Setup a tech list and for all technology based dispatches
        mTechLists = new String[][] {
                new String[] {NfcA.class.getName(), IsoDep.class.getName()},
                new String[] { Ndef.class.getName() }
        };

        // Android ANDs the classes within one entry of mTechLists and ORs the entries, so dispatch
        // covers tags that have both NfcA and IsoDep, or that have Ndef. The controller must exist
        // before setNfcMode, which delegates to it, selects IsoDep.
        mTagCommController = new TagCommController();
        setNfcMode(NFC_TYPE.IsoDep);

        setupNfcDetection();
    }

    public void setNfcMode (NFC_TYPE nfcType) {
        mTagCommController.setNfcMode(nfcType);
    }

    public NFC_TYPE getNfcType () {
        return mTagCommController.getNfcType();
    }

    /**
     * The enabled state is reported on every resume, as false when there is no adapter, so a
     * subclass sees the current state each time it returns to the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (mIsNFCHardwareAvailable)
            mAdapter.enableForegroundDispatch(this, mPendingIntent, mFilters, mTechLists);
        onNfcHardwareEnabled(mIsNfcActive);
    }


    protected void disableNFC(boolean b)
    {
        mNfcDisabled = b;
    }


    /**
     * Android requires foreground dispatch to be disabled before onPause completes, so this runs
     * ahead of super.onPause. Shutting down the watcher also reports onTagWithdraw if a watcher
     * was running.
     */
    @Override
    protected void onPause() {
        if (mIsNFCHardwareAvailable)
            mAdapter.disableForegroundDispatch(this);
        shutdownTagPresenceWatcher();
        super.onPause();
    }

    /**
     * Shows an ECMMessage carried by the launching intent with NO_ERROR, as if it had just been
     * read. The extra is then removed, so a later call on the same intent does not show it twice.
     */
    protected void checkBackgrowndScanning() {
        Intent intent = getIntent();
        Object myObj = intent.getSerializableExtra(RAW_NDEF_TAG_IMPORT_FROM_INTENT);
        if (myObj instanceof ECMMessage) {
            ECMMessage medicTag = (ECMMessage) myObj;
            displayMessage(ErrorCode.NO_ERROR, null, medicTag);
        }
        intent.removeExtra(RAW_NDEF_TAG_IMPORT_FROM_INTENT);

    }
    @Override
    protected void onNewIntent(Intent intent) {
        // A tag is dropped while the subclass has disabled NFC, when there is no controller, or
        // while a command is still running, so a second tap cannot cut into an exchange in
        // progress.
        if (mNfcDisabled)
            return;

        if (mTagCommController == null)
            return;
        if (mTagCommController.isCommandInProgress())
            return;
        mTagCommController.clear();

        String action = intent.getAction();
        if (action == null)
            return;

        // NDEF dispatch is read only for text/plain. Any other MIME type gives
        // NDEF_WRONG_MIME_TYPE without a read.
        if (NfcAdapter.ACTION_NDEF_DISCOVERED.contentEquals(action)) {
            String type = intent.getType();
            if (MIME_TEXT_PLAIN.equals(type)) {
                Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
                getTagMessage(tag);
            }
            else {
                messageError(ErrorCode.NDEF_WRONG_MIME_TYPE, null);
            }
        }
        else if (NfcAdapter.ACTION_TECH_DISCOVERED.contentEquals(action)) {

	        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);

	        // A tech intent without a tag is ignored. Ndef support wins outright; without it, both
	        // NfcA and IsoDep are needed. Example: [NfcA, IsoDep] is read, [NfcA, Ndef] is read
	        // through the first loop, and [NfcA, MifareUltralight] gives TAG_NOT_SUPPORTED.
	        if (tag != null) {

		        String[] techList = tag.getTechList();

		        String searchedTech = Ndef.class.getName();
		        for (String tech : techList) {
			        if (searchedTech.equals(tech)) {
				        getTagMessage(tag);
				        return;
			        }
		        }

		        searchedTech = IsoDep.class.getName();
		        boolean checkIsoDep = false;
		        for (String tech : techList) {
			        if (searchedTech.equals(tech)) {
				        checkIsoDep = true;
			        }
		        }

		        searchedTech = NfcA.class.getName();
		        boolean checkNfcA   = false;
		        for (String tech : techList) {
			        if (searchedTech.equals(tech)) {
				        checkNfcA = true;
			        }
		        }

		        if (checkNfcA && checkIsoDep) {
			        getTagMessage(tag);
		        }
		        else {
			        messageError(ErrorCode.TAG_NOT_SUPPORTED, null);
		        }
	        }
        }
    }

    /**
     * A tag that setTag rejects is reported as TAG_NOT_SUPPORTED and nothing starts. Otherwise the
     * subclass is notified, the watcher starts, and a full message read with manifestOnly false is
     * queued.
     */
    private void getTagMessage(Tag tag) {
        try {
            mTagCommController.setTag(tag);
        } catch (IncompatibleTechTagCommException e) {
            messageError(ErrorCode.TAG_NOT_SUPPORTED, e);
            return;
        }
        discoveredTagMessage();
        startupTagPresenceWatcher();
        runCommand(new MessageNfcProcessor(this, false));
    }

    // ---------------- NFC watcher ----------------------

    private TagPresenceWatcher mTagPresenceWatcher;
    private final ReentrantLock mPresenceWatcherLock = new ReentrantLock(true);

    /**
     * Cancels the watcher with interruption and waits on get() until it ends; exceptions from that
     * wait are only logged. onTagWithdraw is then reported and the field cleared, so the next
     * startup creates a new watcher. The fair lock keeps this from interleaving with
     * startupTagPresenceWatcher.
     */
    protected void shutdownTagPresenceWatcher() {
        mPresenceWatcherLock.lock();
        if (mTagPresenceWatcher!=null) {
            mTagPresenceWatcher.cancel(true);
            try {
                mTagPresenceWatcher.get();
            } catch (CancellationException e) {
                MessageLogging.logException(e);
            } catch (InterruptedException e) {
                MessageLogging.logException(e);
            } catch (ExecutionException e) {
                MessageLogging.logException(e);
            }
            onTagWithdraw();
            mTagPresenceWatcher = null;
        }
        mPresenceWatcherLock.unlock();
    }

    /**
     * At most one watcher runs: a tag that arrives while a watcher is active reuses it, and
     * nothing starts without a controller.
     */
    protected void startupTagPresenceWatcher() {
        mPresenceWatcherLock.lock();
        if (mTagPresenceWatcher==null && mTagCommController != null) {
            mTagPresenceWatcher = new TagPresenceWatcher(this);
            mTagPresenceWatcher.run(mTagCommController);
        }
        mPresenceWatcherLock.unlock();
    }

    @Override
    public void onProgressUpdateTagPresenceWatcher(Integer progress) {
        if (progress.intValue() == 0) {
            onTagWithdraw();
        }
    }

    @Override
    public void onCancelledTagPresenceWatcher() {
        onTagWithdraw();
    }


    // ----------------- NFC HW Availability Watcher -----------------------------

    private boolean mIsNfcActive = false;

    @Override
    protected void onDestroy() {
        // Each unregister has its own try, so an IllegalArgumentException for one receiver does
        // not skip the others.
        try {
		    android.util.Log.i("medic_debug_startup", "----------- localBroadcastManager.unregisterReceiver(mTimeZoneChanged)");
            unregisterReceiver(mTimeZoneChanged);
        } catch(IllegalArgumentException e) {
            e.printStackTrace();
        }

        try {
            unregisterReceiver( mNfcBroadcastReceiver );
        } catch( IllegalArgumentException e ) {
            e.printStackTrace();
        }
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this.getBaseContext());
        try {
            localBroadcastManager.unregisterReceiver(mTrueTimeSetup);
        } catch(IllegalArgumentException e) {
            e.printStackTrace();
        }

        super.onDestroy();
    }


    /**
     * Runs only after the adapter check in onCreate, so this receiver is registered exactly when
     * an adapter exists. The current enabled state is reported at once, because the receiver sees
     * only later changes.
     */
    private void setupNfcDetection() {

        android.util.Log.i("medic_debug_nfc", "----------- setupNfcDetection");
        // registra il broadcast receiver per lo stato delle NFC
        registerReceiver( mNfcBroadcastReceiver,
                new IntentFilter(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED));

        NfcManager nfcManager = (NfcManager) getSystemService( NFC_SERVICE );
        NfcAdapter nfcAdapter = nfcManager.getDefaultAdapter();
        if( nfcAdapter != null ) {
            mIsNfcActive = nfcAdapter.isEnabled();
            onNfcHardwareEnabled(mIsNfcActive);
        } else {
            mIsNfcActive = false;
            noNfcHardwareDetected();
        }
    }


    protected boolean ifNfcEnabled()
    {
        return mIsNfcActive;
    }


    /**
     * STATE_ON and STATE_OFF update mIsNfcActive before the subclass is notified, and the
     * transitional states are ignored. A missing state extra defaults to STATE_OFF, which counts
     * as disabled.
     */
    private final BroadcastReceiver mNfcBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if( action.equals( NfcAdapter.ACTION_ADAPTER_STATE_CHANGED ) ) {
                final int state = intent.getIntExtra( NfcAdapter.EXTRA_ADAPTER_STATE,
                        NfcAdapter.STATE_OFF );
                switch( state ) {
                    case NfcAdapter.STATE_OFF:
                        onNfcHardwareEnabled( mIsNfcActive = false );
                        break;

                    case NfcAdapter.STATE_TURNING_OFF:

                        break;

                    case NfcAdapter.STATE_ON:
                        onNfcHardwareEnabled( mIsNfcActive = true );
                        break;

                    case NfcAdapter.STATE_TURNING_ON:

                        break;

                }
            }
        }
    };



    private BroadcastReceiver mTimeZoneChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

	        android.util.Log.i("medic_debug_startup",
                    "----------- BroadcastReceiver mTimeZoneChanged = new BroadcastReceiver() ########################## "
                            + DateTimeZone.forID(TimeZone.getDefault().getID()).getID());

            onTimeZoneChanged();

        }
    };


}
