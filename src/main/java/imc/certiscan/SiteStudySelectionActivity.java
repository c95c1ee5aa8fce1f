/*
 * Lets a monitor user pick one study from the cloud service's registration data, then moves on to
 * the next screen. onResume starts and binds the cloud service. onServiceConnected installs the
 * listeners, logs in again with stored credentials when connected and not registering, and fills
 * the spinner; each successful login refreshes it again. The Enter button writes the chosen study
 * into the monitor registration data, then opens the Go screen or syncs monitor data before
 * opening MainActivity. Reads and writes of the bound service reference, shared by the connection,
 * broadcast receiver, click handler and lifecycle methods, are done while holding a fair lock, and
 * four error callbacks log the user out to LoginActivity.
 */
package imc.certiscan;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import imc.certiscan.go.GoMainActivity;
import imc.cloud.api.CommandCode;
import imc.cloud.api.IMCCloudAPIV2;
import imc.cloud.api.IMCCloudServiceV2;
import imc.cloud.api.MonitorRegistrationData;
import imc.cloud.api.RESTAPIG2;
import imc.cloud.api.RegistrationData;
import imc.cloud.api.SubjectRegistrationData;
import imc.cloud.appauth.AppAuthManager;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

public class SiteStudySelectionActivity extends AppCompatActivity implements IMCCloudServiceV2.ErrorListner {

   /**
    * Set when the service connects and cleared when it disconnects; only read or written while
    * mIMCCloudServiceLock is held.
    */
   private transient IMCCloudServiceV2 mBoundService;

   /**
    * Result of the last bindService call; onPause unbinds only when this is true and then resets
    * it, so a pause after a failed bind skips unbinding.
    */
   private boolean mServiceBound = false;


   /**
    * Dropdown menu for selecting a study.
    */
   private AppCompatSpinner mStudySpinner;

   /**
    * Adapter for study dropdown menu.
    */
   private ArrayAdapter<String> mStudySpinnerAdapter;

   /**
    * Button for entering and accepting study selection.
    */
   private Button mEnter;

   /**
    * Set by setupSuteStudySpinners when the registration data is monitor data; the Enter handler
    * stores the chosen study in it, and Enter is enabled only after it is set and the study list
    * is non-empty.
    */
   private MonitorRegistrationData mMonitorRegistrationData = null;

   /**
    * Progress bar container (making this visible disables interfacting with the activity and shows progress bar)
    */
   private RelativeLayout mProgressBarContainer;


   /**
    * Backing list of the spinner adapter, which holds this same list object, so it is cleared and
    * refilled in place rather than replaced.
    */
   private ArrayList<String> mStudyList = new ArrayList<>();

   /**
    * Parallel to mStudyList, index for index, holding raw study UUIDs; filled only when RESTAPIG2
    * is enabled.
    */
   private ArrayList<String> mStudyUUIDList = new ArrayList<>();


   /**
    * Constructed with fairness true, so waiting threads get the lock in arrival order.
    */
   private final ReentrantLock mIMCCloudServiceLock = new ReentrantLock(true);

   private ServiceConnection mServiceConnection = new ServiceConnection() {
      @Override
      public void onServiceDisconnected(ComponentName componentName) {
         // Inputs stay disabled until a new connection refills the spinner.
         mStudySpinner.setEnabled(false);
         mEnter.setEnabled(false);
         mIMCCloudServiceLock.lock();
         mBoundService = null;
         mIMCCloudServiceLock.unlock();
      }

      @Override
      public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
         mIMCCloudServiceLock.lock();
         mBoundService = ((IMCCloudServiceV2.IMCCloudServiceBinder) iBinder).getService();
         mBoundService.setLoginListner(mLoginListner);
         mBoundService.setErrorListner(SiteStudySelectionActivity.this);
         // Logs in again only when connected and not registering; the login listener set just
         // above refreshes the spinner on success.
         if (mBoundService.isConnected() && mBoundService.isRegisteredRegistering() == false) {
            String email = mBoundService.getCurrentCredentialsEmail();
            String password = mBoundService.getCurrentCredentialsPassword();
            mBoundService.loggin(email, password);
         }
         mIMCCloudServiceLock.unlock();
         // Fills the spinner at once from the current registration data, without waiting for the
         // login result.
         setupSuteStudySpinners();
         mStudySpinner.setEnabled(true);

      }
   };

   /**
    * Reacts to the local "IMC_CLOUD_CONNECTED" broadcast by logging in with stored credentials,
    * but only when a service is bound, not registering and auto login is on; the finally block
    * releases the lock even if a service call throws.
    */
   private BroadcastReceiver mOnCloudConnectedListner = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
         mIMCCloudServiceLock.lock();
         try {
            if (mBoundService != null && mBoundService.isRegisteredRegistering() == false && mBoundService.isAutoLoginEnabled()) {
               String email = mBoundService.getCurrentCredentialsEmail();
               String password = mBoundService.getCurrentCredentialsPassword();
               mBoundService.loggin(email, password);
            }
         } finally {

            mIMCCloudServiceLock.unlock();
         }
      }
   };

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_site_study_selection);

      mStudySpinner = findViewById(R.id.study_spinner);
      mEnter = findViewById(R.id.enter_button);

      mStudySpinner.setEnabled(false);
      mEnter.setEnabled(false);

      // Bound to mStudyList itself, so changing the list and calling notifyDataSetChanged is
      // enough to update the spinner.
      mStudySpinnerAdapter = new ArrayAdapter<>(this, R.layout.study_selection_spinner_item, mStudyList);
      mStudySpinner.setAdapter(mStudySpinnerAdapter);

      mProgressBarContainer = findViewById(R.id.progress_bar_container);

      mEnter.setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            String selectedStudy;
            // The spinner position indexes both lists: with RESTAPIG2 on, position 1 stores the
            // UUID at index 1 of mStudyUUIDList instead of the possibly shortened display name;
            // otherwise the shown text is the study id.
            if (RESTAPIG2.enabled) {
               selectedStudy = mStudyUUIDList.get(mStudySpinner.getSelectedItemPosition());
            } else {
               selectedStudy = mStudyList.get(mStudySpinner.getSelectedItemPosition());
            }

            mMonitorRegistrationData.setStudy(getBaseContext(), selectedStudy);

            mIMCCloudServiceLock.lock();
            RegistrationData registrationData = mBoundService.getRegistrationData();

            // CertiScan Go users go straight to GoMainActivity without a monitor data sync.
            if (registrationData != null && registrationData.isCertiScanGoUser(SiteStudySelectionActivity.this)) {
               Intent intent = new Intent(SiteStudySelectionActivity.this, GoMainActivity.class);
               startActivity(intent);
               finish();

            } else {

               // When the service is not registering, shows the progress overlay and opens
               // MainActivity only once the sync reports it is finished; otherwise opens it at
               // once.
               if (mBoundService != null && !mBoundService.isRegistering()) {
                  mProgressBarContainer.setVisibility(View.VISIBLE);
                  mBoundService.syncMonitorDataINIT(new IMCCloudServiceV2.InitDataFinished() {
                     @Override
                     public void finished() {
                        startMonitorApp();
                     }
                  }, mMonitorRegistrationData);
               } else {
                  startMonitorApp();
               }
            }
            mIMCCloudServiceLock.unlock();
         }
      });

      // Registered once here and removed in onDestroy, so it keeps receiving while the activity is
      // paused.
      LocalBroadcastManager.getInstance(getBaseContext()).registerReceiver(mOnCloudConnectedListner, new IntentFilter("IMC_CLOUD_CONNECTED"));
   }

   private void startMonitorApp() {
      Intent intent = new Intent(this, MainActivity.class);
      startActivity(intent);
      finish();
   }

   /**
    * Rebuilds both study lists under the lock. Names from RESTAPIG2 longer than 35 characters are
    * cut to 35 plus "...", so a 40-character name shows as 38 characters, and a UUID with no known
    * name is shown as is.
    */
   private void setupSuteStudySpinners() {
      mIMCCloudServiceLock.lock();
      mStudyList.clear();
      mStudyUUIDList.clear();
      if (mBoundService != null) {
         RegistrationData registrationData = mBoundService.getRegistrationData();
         if (registrationData instanceof MonitorRegistrationData) {
            mMonitorRegistrationData = (MonitorRegistrationData) registrationData;

            for (String s : mMonitorRegistrationData.getListOfStudies()) {
               if (RESTAPIG2.enabled) {
                  String studyName = RESTAPIG2.getNameByUUID(s);
                  if (studyName != null) {
                     if (studyName.length() > 35) {
                        mStudyList.add(studyName.substring(0, 35) + "...");
                     } else {
                        mStudyList.add(studyName);
                     }
                  } else {
                     mStudyList.add(s);
                  }
                  mStudyUUIDList.add(s);
               } else {
                  mStudyList.add(s);
               }

            }

            // An empty study list leaves Enter disabled, so there is nothing to select.
            if (!mStudyList.isEmpty()) {
               mStudySpinner.setSelection(0);
               mEnter.setEnabled(true);
            } else {
               mEnter.setEnabled((false));
            }

         } else {

            // Any non-monitor registration data, null included, leaves this screen: Go users to
            // GoMainActivity, everyone else to MainActivity.
            if (registrationData != null && registrationData.isCertiScanGoUser(SiteStudySelectionActivity.this)) {
               Intent intent = new Intent(this, GoMainActivity.class);
               startActivity(intent);
               finish();
            } else {
               Intent intent = new Intent(this, MainActivity.class);
               startActivity(intent);
               finish();
            }

         }


      }

      // Runs even when no service is bound, so the cleared lists show as an empty spinner.
      mStudySpinnerAdapter.notifyDataSetChanged();
      mIMCCloudServiceLock.unlock();
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu) {
      // Inflate the menu; this adds items to the action bar if it is present.
      getMenuInflater().inflate(R.menu.site_study_selector_menu, menu);
      return true;
   }

   @Override
   public boolean onOptionsItemSelected(MenuItem item) {
      switch (item.getItemId()) {
         case R.id.logout: {
            doLoggout();
            return true;
         }
      }
      return super.onOptionsItemSelected(item);
   }

   /**
    * Menu logout: clears the reset-account flag, logs out and stops the service only if one is
    * bound, logs out of AppAuthManager and returns to LoginActivity.
    */
   private void doLoggout() {
      IMCCloudServiceV2.markResetAccountNeededFlagAsFalse(this);
      mIMCCloudServiceLock.lock();
      if (mBoundService != null) {
         mBoundService.loggout();
         mBoundService.stopSelf();
      }
      mIMCCloudServiceLock.unlock();
      AppAuthManager.getInstance(getApplicationContext()).logout(true, true, null);
      Intent intent = new Intent(this, LoginActivity.class);
      startActivity(intent);
      finish();
   }


   @Override
   public void onResume() {
      // Started before binding so the service keeps running after this activity unbinds;
      // onServiceConnected is called later, not during bindService.
      Intent intent = new Intent(this, IMCCloudServiceV2.class);
      startService(intent);

      mServiceBound = bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
      super.onResume();
   }


   @Override
   public void onPause() {
      // Listeners are detached before unbinding so the service stops calling back into a paused
      // activity.
      mIMCCloudServiceLock.lock();
      if (mBoundService != null) {
         mBoundService.setLoginListner(null);
         mBoundService.setErrorListner(null);
      }
      // Unbinds only while a bind is held, because unbindService throws
      // IllegalArgumentException for a connection that is not bound.
      if (mServiceBound) {
         unbindService(mServiceConnection);
         mServiceBound = false;
      }
      mIMCCloudServiceLock.unlock();
      super.onPause();
   }

   @Override
   protected void onDestroy() {
      LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getBaseContext());
      try {
         // IllegalArgumentException from a receiver that is not registered is caught and printed
         // instead of ending onDestroy early.
         localBroadcastManager.unregisterReceiver(mOnCloudConnectedListner);
      } catch (IllegalArgumentException e) {
         e.printStackTrace();
      }
      super.onDestroy();

   }

   /**
    * Error callbacks with empty bodies ignore that failure; only not-authorized, cloud, deprecated
    * and app errors log out.
    */
   @Override
   public void failedNoMembersOrStudyChanged(CommandCode commmandCode, boolean b) {

   }

   @Override
   public void failedCloudCannotBeReached(CommandCode commandCode) {

   }

   @Override
   public void failed(CommandCode commandCode) {

   }

   @Override
   public void failedInvalidAuthentication(CommandCode commandCode) {

   }

   @Override
   public void failedNotAuthorized(CommandCode commandCode) {
      loggout();
   }

   @Override
   public void failedCloudError(CommandCode commandCode) {
      loggout();
   }

   @Override
   public void failedDeprecated(CommandCode commandCode) {
      loggout();
   }

   @Override
   public void failedAppError(CommandCode commandCode) {
      loggout();
   }

   /**
    * Logout path used by the error callbacks; same steps as doLoggout, with the lock released in a
    * finally block.
    */
   private void loggout() {
      IMCCloudServiceV2.markResetAccountNeededFlagAsFalse(this);
      mIMCCloudServiceLock.lock();
      try {
         mBoundService.loggout();
         mBoundService.stopSelf();
      } finally {
         mIMCCloudServiceLock.unlock();
      }

      AppAuthManager.getInstance(getApplicationContext()).logout(true, true, null);
      Intent intent = new Intent(this, LoginActivity.class);
      startActivity(intent);
      finish();
   }

   @Override
   public void failedIntegretyError(CommandCode commandCode) {

   }


   /**
    * Each logginSuccessful variant refreshes the spinner from the service's registration data.
    */
   private IMCCloudServiceV2.LoginListner mLoginListner = new IMCCloudServiceV2.LoginListner() {
      @Override
      public void logginStarted() {

      }

      @Override
      public void logginSuccessful(SubjectRegistrationData subjectRegistrationData) {
         setupSuteStudySpinners();
      }

      @Override
      public void logginCancel() {

      }

      @Override
      public void logginInvalidState(IMCCloudAPIV2.APIState state, IMCCloudAPIV2.APIState expectedState) {

      }

      @Override
      public void logginSuccessful(MonitorRegistrationData monitorRegistrationData) {

         // An empty study list starts a new instance of this activity and finishes this one; the
         // spinner refresh below still runs.
         if (monitorRegistrationData.getListOfStudies().isEmpty()) {
            Intent intent = new Intent(getBaseContext(), SiteStudySelectionActivity.class);
            startActivity(intent);
            finish();
         }
         setupSuteStudySpinners();

      }

      @Override
      public void selectPatient(SubjectRegistrationData subjectRegistrationData) {
         // Picks the registration data's default patient when the service asks for a selection.
         subjectRegistrationData.setDefaultSelectedPatient();
      }

      @Override
      public void logginSuccessful(RegistrationData registrationData) {
         setupSuteStudySpinners();
      }

   };
}
