package imc.cloud.api;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import imc.cloud.api.IMCCloudAPIV2.APIState;
import imc.cloud.api.IMCCloudAPIV2.AssociateInviteCodeCallback;
import imc.cloud.api.IMCCloudAPIV2.ConnectCallback;
import imc.cloud.api.IMCCloudAPIV2.GetSubjectDataManifestCallback;
import imc.cloud.api.IMCCloudAPIV2.GetSubjectSiteMapCallback;
import imc.cloud.api.IMCCloudAPIV2.GopherDeleteTagDataCallback;
import imc.cloud.api.IMCCloudAPIV2.GopherGetTagDataCallback;
import imc.cloud.api.IMCCloudAPIV2.GopherSendTagDataCallback;
import imc.cloud.api.IMCCloudAPIV2.LoginCallback;
import imc.cloud.api.IMCCloudAPIV2.SendTagDataCallback;
import imc.cloud.api.IMCCloudAPIV2.UpdatePasswordCallback;
import imc.cloud.api.TagManifest.TagManifestRow;
import imc.cloud.cloudsync.SyncTagData;
import imc.cloud.cloudsync.SyncTreatmentRegimen;
import imc.cloud.cloudsync.schedualed_sync.SchedualedDataSync;
import imc.cloud.cloudsync.schedualed_sync.SchedualedJobDataSync;
import imc.cloud.util.IDList;
import imc.cloud.util.OffThreadRunner;
import imc.cloud.util.OffThreadRunner.OffThreadRunnerProccessor;
import imc.cloud.util.SubjectSiteMap;
import imc.compliance.treatment_regimen.ComplianceWindow;
import imc.compliance.treatment_regimen.TreatmentRegimen;
import imc.data_store.DisplayData;
import imc.database.RealmDBManager;
import imc.database.StudySiteSubject;
import imc.database.StudySubject;
import imc.database.TagDBDBInterface;
import imc.database.TagDBManager;
import imc.database.TagInfoRecord;
import imc.notification.IMCNotificationManagerDB;
import imc.notification.RegimenNotification;
import imc.tag.ECMMessage;
import imc.tag.PackageConfigLabelParser;
import imc.tag.security.KeyStoreManager;
import imc.tag.utils.ComplianceUtils;
import imc.util.CertiSoreCalculator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

/**
 * this class provide a service api for the IMC Cloud. The use of the cloud requires the Android permissions INTERNET and ACCESS_NETWORK_STATE and ACCESS_WIFI_STATE
 * this service provides:
 *	checking of password and login username
 *	automatic conecting to Cloud (requires INTERNET and ACCESS_NETWORK_STATE)
 *	automatic syncing with cloud  (requires INTERNET and ACCESS_NETWORK_STATE)
 *
 *	password change
 *	invite code association
 *
 */
public class IMCCloudServiceV2 extends Service {
	
	/**
	 * When true, loadTreatmentRegimens also adds yesterday's compliance windows that run past
	 * midnight and tomorrow's windows that start before midnight, each tagged with a day offset.
	 */
	private static boolean show_span_midnight_compliance_windows = true;
	
	
	/**
	 * Heartbeat interval used when getNetworkConnectionType reports WIFI: 300000 ms is 5 minutes.
	 */
	private static final int BACKGROUND_DATA_SYNC_WIFI_INTERVAL = 300000;//5*60*1000
	/**
	 * Heartbeat interval for every other connection type, including NONE and DISABLED: 10*60*1000
	 * = 600000 ms, which is 10 minutes.
	 */
	public static final int  BACKGROUND_DATA_SYNC_MOBILE_INTERVAL = 10*60*1000;
	public static final int  BACKGROUND_DATA_SYNC_INIT = 0;
	
	
	/**
	 * Delay before the heartbeat runnable tries again when the member is not yet registered or has
	 * no study id and no sync chain is running.
	 */
	public static final int  BACKGROUND_DATA_SYNC_RETRY = 5000;
	
	/**
	 * Delay in ms before the connection loop runs again after a failed, cancelled or invalid-state
	 * connect, or when the API is in any state other than NOT_CONNECTED.
	 */
	private static final int CONNECTION_DELAY_TIME = 10000;
	/**
	 * Serves both as the SharedPreferences file name and as the boolean key inside it. Changing
	 * the string makes every install read the flag as missing, so isResetAccountNeeded then
	 * returns true everywhere.
	 */
	private static String resetAccountNeededFlagDone = "resetAccountNeededFlag_version_6";

	/**
	 * this action is sent when the cloud is connected.
	 */
	public static final String IMC_CLOUD_CONNECTED = "IMC_CLOUD_CONNECTED";
	/**
	 * Boolean extra on an IMC_UPDATE_SCREEN_DATA broadcast, set to true when a regimen sync
	 * changed local regimens and the compliance windows were reloaded.
	 */
	public static final String IMC_NEW_REGIMEN_DATA = "imc_new_regimen_data";
	/**
	 * Action broadcast after a tag record is deleted locally; the deleted record rides in the
	 * IMC_TAG_DATA extra.
	 */
	public static final String IMC_REMOVE_SCREEN_DATA = "imc_delete_ecm_data";
	/**
	 * Action telling screens to refresh: sent with no extras on a time-zone change, with study,
	 * subject and record extras after tag records arrive or move to another subject, and with
	 * IMC_NEW_REGIMEN_DATA after regimen changes.
	 */
	public static final String IMC_UPDATE_SCREEN_DATA = "imc_new_ecm_data";
	/**
	 * Extra key holding the deleted TagInfoRecord as a Parcelable.
	 */
	public static final String IMC_TAG_DATA = "imc_tag_data";
	/**
	 * Extra key carrying the SubjectSiteMap on an IMC_SUBJECT_UPDATE broadcast.
	 */
	public static final String IMC_SUBJECTS_SITE_MAP = "updated_subjects_site_map_list";
	/**
	 * Extra key for the study id that an update broadcast refers to.
	 */
	public static final String IMC_STUDY_ID = "updated_study_list";
	/**
	 * Extra key for the subject id that an update broadcast refers to; after a subject change it
	 * holds the id the cloud returned.
	 */
	public static final String IMC_SUBJECT_ID = "updated_subjects_list";
	/**
	 * Action broadcast after a monitor heartbeat has stored every subject of the fetched
	 * subject-site map in the local database.
	 */
	public static final String IMC_SUBJECT_UPDATE = "subject_update";
	/**
	 * Extra key for the subject id a tag record was sent under before the cloud assigned a
	 * different one; only the priority tag sync sets it.
	 */
	public static final String IMC_OLD_SUBJECT_ID = "old_subjects_list";
	
	/**
	 * extra key for the list of tag records received for a study and subject
	 */
	public static final String IMC_SUBJECT_TAG_LIST = "updated_subject_tag_list";
	
	/**
	 * DISABLED means the network-state permissions are missing; NONE means the permissions are
	 * granted but neither WiFi nor mobile is connected or connecting.
	 */
	public static enum NETWORK_CONECTION_TYPE {
		WIFI,MOBILE,NONE,DISABLED;
	}
	/**
	 * Listner interface to recive data from the cloud service
	 */
	public interface LoginListner{
		/**
		 * called when a logging in attempts to start but an invalid state prevents it from happening.
		 * @param current_state The current <code>APIState</code> of the cloud api
		 * @param required_state the required <code>APIState</code> for logging in
		 */
		public void logginInvalidState(APIState current_state,  APIState required_state);
		/**
		 * called when a attempt to start logging in starts
		 */
		public void logginStarted();
		/**
		 * called if the logging in attempt is canceled.
		 */
		public void logginCancel();
		/**
		 * called when a request to login succeeds. 
		 * The registration data has been parsed.
		 */
		public void logginSuccessful(MonitorRegistrationData registration_data);
		/**
		 * called when a request to login succeeds. 
		 * The registration data has been parsed.
		 */
		public void logginSuccessful(SubjectRegistrationData registration_data);
		/**
		 * called when a request to login succeeds. 
		 * The registration data has been parsed.
		 */
		public void logginSuccessful(RegistrationData registration_data);
		/**
		 * called when a request to login succeeds for a subject, before the credentials are saved.
		 */
		public void selectPatient(SubjectRegistrationData registration_data);
		
	}
	/**
	 * Listner interface to recive data from the cloud service
	 */
	public interface ErrorListner{
		/**
		 * called when a invalid authentication prevents the posting or getting of different commands.
		 * @param command_code The  command
		 */
		public void failedInvalidAuthentication(CommandCode command_code);
		
		/**
		 * called when a the account is not authorized to run the command
		 */
		public void failedNotAuthorized(CommandCode command_code);
		
		/**
		 * called when a the cloud cannot process the request because of an application error.
		 */
		public void failedAppError(CommandCode command_code);
		/**
		 * called when a the cloud cannot process the request because of a cloud error.
		 */
		public void failedCloudError(CommandCode command_code);
		
		/**
		 * called when a the cloud canot be reached for comunications. with an API network comunication error.
		 */
		public void failedCloudCannotBeReached(CommandCode command_code);
		
		/**
		 * called when a the request or api version has been deprecated
		 */
		public void failedDeprecated(CommandCode command_code);
		
		/**
		 * called when there are no members or the study has changed
		 */
		public void failedNoMembersOrStudyChanged(CommandCode command_code, boolean site_counts);
		/**
		 * Called if the package, study or subject integrity is broken.
		 * @param command_code
		 */
		public void failedIntegretyError(CommandCode command_code);
		/**
		 * called for any other error.
		 */
		public void failed(CommandCode command_code);
		
		
	}
	
	/**
	 * Built once by initTimer and posted on mHandler by startTimer; onCreate calls initTimer
	 * before the first startTimer so the runnable exists when it is first posted.
	 */
	private Runnable mDoConnection;
	/**
	 * Built once by initSyncHeartbeat and posted on mHandler by startDataSynchronizerHeartbeat.
	 */
	private Runnable mDoSyncHeartbeat;
	/**
	 * Local database of tags, subjects and regimens, taken from TagDBManager; it listens to the
	 * key store from onCreate until onDestroy, which then closes it.
	 */
	private TagDBDBInterface mTagDBDBInterface;
	/**
	 * Holds the API state and the stored credentials; it is created in onCreate, and most public
	 * methods dereference it without a check, so they must not run before onCreate.
	 */
	private IMCCloudAPIV2 mIMCCloudAPI;
	private KeyStoreManager mKeyStoreManager;
	private IMCNotificationManagerDB IMC_notification_manager_db;
	/**
	 * Handed to every binding client; the service keeps running independently of bind counts
	 * because onUnbind asks for onRebind.
	 */
	private IBinder mBinder = new IMCCloudServiceBinder();

	/**
	 * May be null; every call through it is guarded by a null check.
	 */
	private LoginListner mLoginCallback;
	/**
	 * May be null; notifyErrorListner and the other callers drop errors while it is unset.
	 */
	private ErrorListner mErrorCallback;
	/**
	 * Created in onCreate with no Looper argument, so it runs on the service's main thread; it
	 * carries the connection loop, the heartbeat and the API callbacks.
	 */
	private Handler mHandler;
	/**
	 * Used only for the delayed account checks queued by startDataSynchronizerHeartbeat, so
	 * stopping the heartbeat on mHandler does not remove them.
	 */
	private Handler mHandler2;
	
	
	/**
	 * Starts the connection loop when the active network is connected and stops it otherwise;
	 * without ACCESS_NETWORK_STATE the broadcast is ignored.
	 */
	private BroadcastReceiver networkStateReceiver = new BroadcastReceiver() { 
	    @Override
	       public void onReceive(Context context, Intent intent) {
			if(getBaseContext().checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_NETWORK_STATE)==PackageManager.PERMISSION_GRANTED){
				
				ConnectivityManager connectivity_manager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
				    NetworkInfo active_network_info = connectivity_manager.getActiveNetworkInfo();
				    // A null active network counts as disconnected; startTimer does nothing if the
				    // loop is already running.
				    if (active_network_info != null && active_network_info.isConnected()) {
				    	startTimer();
				    } else {
				    	stopTimer();
				    }
			}
	}};
	
	/**
	 * On a time-zone change, subject members have their display data recalculated and screens told
	 * to refresh; monitor-type members are left as they are.
	 */
	private BroadcastReceiver mTimeZoneChanged = new BroadcastReceiver() { 
	    @Override
	       public void onReceive(Context context, Intent intent) {
			// Registration data is null when nobody is logged in, in which case the broadcast is
			// ignored.
			RegistrationData reg_dat = mIMCCloudAPI.getCloudCredentials().getRegistrationData();
			if(reg_dat!=null){
				switch (reg_dat.getMemberType()) {
				case Subject:
					mDisplayData.updateTimeZone();
					LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(new Intent(IMC_UPDATE_SCREEN_DATA));
					break;
				case Monitor:
				case Admin:
				case SuperAdmin:
				case SuperUser:
				case Coordinator:
					
					break;
				}
			}
			
		
	       }
	};
	
	/**
	 * Set only while logginOffline runs; isRegistering reports true during that time.
	 */
	private boolean mOfflineRegistrationProgress =false;
	
	@Override
    public void onCreate() {
          super.onCreate();
          mHandler = new Handler();
          mHandler2= new Handler();
         
          mKeyStoreManager = new KeyStoreManager(this);
          mIMCCloudAPI = new IMCCloudAPIV2(getBaseContext(),mKeyStoreManager);
          IMC_notification_manager_db = new IMCNotificationManagerDB(getBaseContext());
          mTagDBDBInterface = TagDBManager.getInstance(getBaseContext(),mKeyStoreManager);
          mKeyStoreManager.addKeyStoarListner(mTagDBDBInterface);
         
          // Connectivity changes from here on start or stop the connection loop.
          this.registerReceiver(this.networkStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
          initTimer();
          initSyncHeartbeat();
          // Tries to connect right away instead of waiting for the first connectivity broadcast.
          startTimer();
          // Lets subject members' display data follow time-zone changes.
          registerReceiver(mTimeZoneChanged, new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED));
    }
	
    @Override
    public void onDestroy() {
    	// unregisterReceiver throws IllegalArgumentException for a receiver that is not
    	// registered; that is caught so teardown continues.
    	try{
    	unregisterReceiver(mTimeZoneChanged);
    	}catch(IllegalArgumentException e) {
    		//happens when not resistered
			e.printStackTrace();
		}
    	// Removes pending heartbeat and connection runnables whose running flags are set, before
    	// the database and notification store are closed below.
    	stopDataSynchronizerHeartbeat();
    	stopTimer();
    	try{
    		this.unregisterReceiver(this.networkStateReceiver);
    	}catch(IllegalArgumentException e) {
    		//happens when not resistered
			e.printStackTrace();
		}
    	// The listener is removed before the database is closed.
    	mKeyStoreManager.removeKeyStoarListner(mTagDBDBInterface);
    	IMC_notification_manager_db.close();
    	mTagDBDBInterface.close();
          super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent){
         return mBinder;
    }

    @Override
    public boolean onUnbind(Intent intent) {
     // returning true lets onRebind be called when clients bind again
    	return true;
	}
    
    @Override
    public void onRebind(Intent intent) {
		super.onRebind(intent);
	}
    
    /**
     * Returns the binder interface for this service.
     * @return Returns the communication binder.
     */
    public class IMCCloudServiceBinder extends Binder{
    	public IMCCloudServiceV2 getService(){
    		return IMCCloudServiceV2.this;
    	}
    }
    
    /**
     * returns a reference to the <code>TagDBDBInterface</code> for accessing the database
     */
    public TagDBDBInterface getDBInterface(){
    	return mTagDBDBInterface;
    }
    
    /**
     * Sets the <code>LoginListner</code> that recives messages from the service
     */
    public void setLoginListner(LoginListner listner){
    	mLoginCallback = listner;
    }
    /**
     * Sets the <code>ErrorListner</code> that recives messages from the service
     */
    public void setErrorListner(ErrorListner listner){
    	mErrorCallback = listner;
    }
    
    /**
     * Maps each CLOUD_API_ERROR_CODE to one ErrorListner method, and does nothing when no listener
     * is set. NO_MEMBERS_ERROR calls failedNoMembersOrStudyChanged with true and STUDY_UPDATED
     * calls it with false; any code not listed falls to failed().
     */
    private void notifyErrorListner(CommandCode command_code, CLOUD_API_ERROR_CODE error_code){
    	if(mErrorCallback!=null){
    		switch (error_code) {
    		case RECOVERABLE_API_COMMAND_ERROR_UNAUTHORIZED:
    		case RECOVERABLE_API_COMMAND_ERROR_UNAUTHORIZED_PUBLIC_API_MEMBER_TYPE:
    		case RECOVERABLE_API_COMMAND_ERROR_NOT_AUTHORIZED:
    			mErrorCallback.failedNotAuthorized(command_code);
    			break;
    		case ERROR_API_CODE_MESSAGE_NOT_AUTHENTIC:
    		case RECOVERABLE_API_COMMAND_ERROR_NOT_AUTHENTICATED:
    			mErrorCallback.failedInvalidAuthentication(command_code);
    			break;
    		case ERROR_API_CODE_RESOURCE_NOT_FOUND:
    		case NON_RECOVERABLE_API_COMMAND_ERROR_404_NOTFOUND:
    		case NON_RECOVERABLE_API_COMMAND_ERROR_PROGRAMMATIC_REQUEST:
    			mErrorCallback.failedAppError(command_code);
    			break;
    		case RECOVERABLE_API_COMMAND_ERROR_NO_API_PUBLICKEY:
    		case API_COMMAND_ERROR_INTERNAL_DBI_SERVER:
    		case API_COMMAND_ERROR_INTERNAL_SERVER:
    		case API_COMMAND_ERROR_INTERNAL_DBI_SERVER_PARAMS:
    		case API_COMMAND_ERROR_RESPONSE_BODY_ENCODING:
    		case API_COMMAND_ERROR_INTERNAL_SERVER_ERROR:
    		case API_COMMAND_ERROR_ENCODING_MALFORMED:
    			mErrorCallback.failedCloudError(command_code);
    			break;
    		case API_COMMAND_ERROR_NETWORK_COMMUNICATION:
    			mErrorCallback.failedCloudCannotBeReached(command_code);
    			break;
    		case ERROR_API_CODE_API_VERSION_DEPRECATION:
    		case NON_RECOVERABLE_API_COMMAND_ERROR_DEPRECATED_REQUEST:
    			mErrorCallback.failedDeprecated(command_code);
    			break;
    		case NO_MEMBERS_ERROR:
    			mErrorCallback.failedNoMembersOrStudyChanged(command_code,true);
    			break;
    		case STUDY_UPDATED:
    			mErrorCallback.failedNoMembersOrStudyChanged(command_code,false);
    			break;
    			
    		case PACKAGE_STUDY_INTEGRITY:
    		case PACKAGE_ID_INTEGRITY:
    		case SUBJECT_ID_INTEGRITY:
    			mErrorCallback.failedIntegretyError(command_code);
    			break;
    		default:
    			mErrorCallback.failed(command_code);
    			break;
    		}
    	}

    }
   
    
    /**
     * Branches on member type. A Subject whose data is not SubjectRegistrationData, or a
     * monitor-type member whose data is not MonitorRegistrationData, gets no success handling and
     * no listener call; any other member type goes to loginSuccessOther.
     */
    private void doLoginSuccess(RegistrationData reg_dat){
    	if(reg_dat!=null){
    		switch(reg_dat.getMemberType()){
    		case Subject:
    			if(reg_dat instanceof SubjectRegistrationData){
    				SubjectRegistrationData patient_reg = (SubjectRegistrationData)reg_dat;
    				// Records the subject's study, site and subject id in the local database
    				// before the subject's regimens and tags are loaded.
    				mTagDBDBInterface.setSubject(patient_reg.getStudyID(), patient_reg.getSiteID(), patient_reg.getSubjectID(), false);
    				loginSuccessSubject(patient_reg);
    			}
    			break;
    		case Admin:
    		case Monitor:
    		case SuperUser:
    		case SuperAdmin:
    		case Coordinator:
    			if(reg_dat instanceof MonitorRegistrationData){
    				loginSuccessMonitor((MonitorRegistrationData)reg_dat);
    			}
    			break;
    		default:
    			loginSuccessOther(reg_dat);
    			break;
    		}
    	}
    }
    
    /**
     * Builds compliance windows from the subject's own regimens, or from the study templates when
     * there are none, and registers alarms for the member's email. It then sets up display data
     * and the notification list, tells the listener, and starts the heartbeat at once.
     */
    protected void loginSuccessSubject(final SubjectRegistrationData reg_dat){
    	String study_id = reg_dat.getStudyID();
    	String subject_id = reg_dat.getSubjectID();
    	String user_email = reg_dat.getEmailAddress();
    	ArrayList<ComplianceWindow> treatment_regimen;
    	
    	{
    		// Templates are used only when the subject regimen list is null or empty; with neither
    		// source an empty list still goes to addAlarmsForUser.
    		treatment_regimen = new ArrayList<ComplianceWindow>();

			ArrayList<SubjectTreatmentRegimenRecord> subject_treatment_regimens = mTagDBDBInterface.getSubjectsTreatmentRegimen(study_id, subject_id);
			
			if(subject_treatment_regimens!=null && !subject_treatment_regimens.isEmpty()){
				for(SubjectTreatmentRegimenRecord r:subject_treatment_regimens){
					TreatmentRegimen treatment_regimen_obj = r.getTreatmentRegimen();
					treatment_regimen.addAll(treatment_regimen_obj.generateComplianceWindows());
					
				}
			}else{
				//load template values
					
					ArrayList<TreatmentRegimenRecord> subject_treatment_regimen_template = mTagDBDBInterface.getTreatmentRegimenTemplate(study_id);
					if(subject_treatment_regimen_template!=null && !subject_treatment_regimen_template.isEmpty()){
						for(TreatmentRegimenRecord trr:subject_treatment_regimen_template){
							TreatmentRegimen treatment_regimen_template = trr.getTreatmentRegimen();
							treatment_regimen.addAll(treatment_regimen_template.generateComplianceWindows());
						}
					}	
				
			}
    		
    	}
    	
    	IMC_notification_manager_db.addAlarmsForUser(study_id, user_email, treatment_regimen);
    	
    	// Must precede loadTreatmentRegimens and setDisplayTagData, which only act when the
    	// display data already holds a subject and a study id.
    	mDisplayData.setSubject(study_id, subject_id);
    	
    	// Passes the registration explicitly instead of reading it back from the stored
    	// credentials.
    	loadTreatmentRegimens(reg_dat);
    	setDisplayTagData();
    	
    	if(mLoginCallback!=null){
    		mLoginCallback.logginSuccessful(reg_dat);
    	}
    	
    	// A delay of 0 posts the heartbeat immediately; nothing happens if it is already running
    	// or a sync chain is in progress.
    	startDataSynchronizerHeartbeatInit();
    	
    }
    
    /**
     * Clears the stored user's dose alarms, notifies the listener, starts the heartbeat, and
     * schedules the background job and alarm that loggout cancels.
     */
    protected void loginSuccessMonitor(MonitorRegistrationData reg_dat){
    	IMC_notification_manager_db.clearAlarmsOfStoredUser();
    	
    	if(mLoginCallback!=null){
    		mLoginCallback.logginSuccessful(reg_dat);
    	}
    	startDataSynchronizerHeartbeatInit();
    	SchedualedJobDataSync.scheduleJob(this);
    	SchedualedDataSync.setAlarm(this);
    }
    
    
    /**
     * Clears the stored alarms and notifies the listener; no heartbeat or background job is
     * started for these member types.
     */
    protected void loginSuccessOther(RegistrationData reg_dat){
		IMC_notification_manager_db.clearAlarmsOfStoredUser();
    	
    	if(mLoginCallback!=null){
    		mLoginCallback.logginSuccessful(reg_dat);
    	}

    }
    
    /**
     * Logs into the cloud and notifies the <code>LoginListner</code>. If the cloud cannot be reached it calls <code>logginOffline</code><div><code>logginInvalidState</code> is called if the cloud is not connected and the command does not start</div><div><code>logginSuccessful</code> is called and the <code>RegistrationData</code> is parsed</div>
     * @param email The users email address
     * @param password The users password
     */
    public void loggin(String email, String password){
    	// A null or empty email or password is reported as failedNotAuthorized for REGISTER
    	// without contacting the cloud.
    	if(email!=null&&!email.isEmpty()&&password!=null&&!password.isEmpty()){
    		if(mIMCCloudAPI.getState()==APIState.CONNECTED){
                	// The callback Handler is created here with no Looper argument, so this must
                	// be called from a thread that has one, such as the main thread. DoLogin
                	// receives the result and falls back to offline login on a network error.
                	mIMCCloudAPI.register(getBaseContext(), email,RESTAPIG2.getIDTokenSub(),password,new DoLogin(email, password),new Handler(),false);
            }else{
            	if(mLoginCallback!=null){
                          mLoginCallback.logginInvalidState(mIMCCloudAPI.getState(), APIState.CONNECTED);
            	}
            }
    	}else{
    		if(mErrorCallback!=null){
    			mErrorCallback.failedNotAuthorized(CommandCode.REGISTER);
    		}
    	}

         
    }
    
    /**
     * Logs in with the locally stored credentials and notifies the <code>LoginListner</code><div>1. <code>logginStarted</code> is called when the command starts</div><div>2. <code>logginInvalidState</code> is called if the cloud is not disconnected</div><div><code>logginSuccessful</code> is called and the <code>RegistrationData</code> is parsed</div>
     * @param email The users email address
     * @param password The users password
     */
    public synchronized void logginOffline(String email, String password){
    	if(!mOfflineRegistrationProgress){
	    	mOfflineRegistrationProgress = true;
	    	if(mLoginCallback!=null){
	    		mLoginCallback.logginStarted();
	    	}
	    	if(email!=null&&!email.isEmpty()&&password!=null&&!password.isEmpty()){
	    		// Offline login is accepted only while the API is NOT_CONNECTED or CONNECTING; in
	    		// any other state the listener gets logginInvalidState with NOT_CONNECTED as the
	    		// required state.
	    		if(mIMCCloudAPI.getState()==APIState.NOT_CONNECTED||mIMCCloudAPI.getState()==APIState.CONNECTING){
	    			// Checks the pair against locally stored credentials, saves it, and runs the
	    			// same success path as an online login.
	    			if(mIMCCloudAPI.getCloudCredentials().getEmailPasswordValidationOffline(email,password)){
	    				mIMCCloudAPI.getCloudCredentials().saveCredentials(email,password,false);
	    				doLoginSuccess(mIMCCloudAPI.getCloudCredentials().getRegistrationData());
	    			}else{
	    				if(mErrorCallback!=null){
		    				// When validation fails but doseUserExist returns true, the failure is
		    				// reported as not authorized; otherwise it is reported as invalid
		    				// authentication and the connection loop restarts if the API is
		    				// disconnected.
		    				if(mIMCCloudAPI.getCloudCredentials().doseUserExist(email,password)){
		    					mErrorCallback.failedNotAuthorized(CommandCode.REGISTER);
		    				}else{
		    					mErrorCallback.failedInvalidAuthentication(CommandCode.REGISTER);
		    					if(mIMCCloudAPI.getState()==APIState.NOT_CONNECTED){
		    						startTimer();
		    					}
		    				}
	    				}
	    			}
	            }else{
	            	if(mLoginCallback!=null){
	            		mLoginCallback.logginInvalidState(mIMCCloudAPI.getState(), APIState.NOT_CONNECTED);
	            	}
	            }
	    	}else{
	    		// Missing email or password counts as invalid authentication; the connection loop
	    		// is restarted so an online login can follow.
	    		if(mErrorCallback!=null){
	    			mErrorCallback.failedInvalidAuthentication(CommandCode.REGISTER);
	    		}
	    		
	    		if(mIMCCloudAPI.getState()==APIState.NOT_CONNECTED){
					startTimer();
				}
	    	}
	    	
	    	mOfflineRegistrationProgress = false;
    	}
    }
    
    //=====flag that records whether the account reset has been done
    public static void markResetAccountNeededFlagAsDone(Context context){
    	if(context==null){
        	return;
        }
    	// A null context is ignored. commit writes synchronously, so the flag is stored before the
    	// method returns.
    	Editor pref = context.getSharedPreferences(resetAccountNeededFlagDone,context.MODE_PRIVATE).edit();
        pref.putBoolean(resetAccountNeededFlagDone, true);
        pref.commit();
    }
    
    /**
     * Returns true unless the flag was stored as true, so a fresh install with no stored key
     * counts as needing the reset; a null context returns false.
     */
    public static boolean isResetAccountNeeded(Context context) {
		if(context==null){
			return false;
		}
		SharedPreferences sharedPreferences = context.getSharedPreferences(resetAccountNeededFlagDone, Context.MODE_PRIVATE);
		Log.i("ResetAccount","ResetAccount flag = "+sharedPreferences.getBoolean(resetAccountNeededFlagDone, false));
		return sharedPreferences.getBoolean(resetAccountNeededFlagDone, false) ? false : true;
	}
    
    public static void markResetAccountNeededFlagAsFalse(Context context){
    	if(context==null){
        	return;
        }
    	// Storing false makes isResetAccountNeeded return true again; loggout calls this.
    	Editor pref = context.getSharedPreferences(resetAccountNeededFlagDone,context.MODE_PRIVATE).edit();
        pref.putBoolean(resetAccountNeededFlagDone, false);
        pref.commit();
    }
    
    /**
     * logs out of registered state but does not disconnect from cloud.
     */
    public void loggout(){
    	// Raising the count first makes any DoLogin started before this call discard its late
    	// result.
    	mLogoutCount++;
    	markResetAccountNeededFlagAsFalse(this);
    	stopDataSynchronizerHeartbeat();
    	IMC_notification_manager_db.clearAlarmsOfStoredUser();
    	SchedualedJobDataSync.unscheduleJob(this);
    	SchedualedDataSync.removeAlarm(this);
    	mDisplayData.clearAll();
    	mIMCCloudAPI.loggout(getBaseContext());
    	// Restarts the connection loop; the loop only calls connect once the state is
    	// NOT_CONNECTED and otherwise reposts itself every 10 s.
    	startTimer();
    	RealmDBManager.saveConfigurationUser(getBaseContext(), null);
    }
    
    
    
    /**
     * sets up the runnable that connects to the cloud. requires NetworkState
     */
    private synchronized void initTimer(){
    	// The runnable takes the same lock each time it runs, so a stopTimer between posting and
    	// running turns that run into a no-op.
    	mConectionLoopLock.lock();
    	try{
    		mDoConnection = new Runnable() {
				@Override
				public void run() {
					mConectionLoopLock.lock();
					if(mConectionTimerRunning){
			    		// Only a NOT_CONNECTED API is told to connect; the loop is not reposted
			    		// here because mInitConnect either ends it on success or restarts it after
			    		// a failure.
			    		if(mIMCCloudAPI.getState()==APIState.NOT_CONNECTED){
			    			mIMCCloudAPI.connect(getBaseContext(),mInitConnect,mHandler);
			    			
			    		}else{
			    			// Any other state reposts the runnable after CONNECTION_DELAY_TIME for
			    			// as long as the running flag stays set.
			    			startTimer(true, CONNECTION_DELAY_TIME);
			    		}
			    		Log.i("mDoConnection", "mDoConnection runnable");
			    		
					}
					mConectionLoopLock.unlock();
				}
			};
    	}finally{
    		mConectionLoopLock.unlock();
    	}
    }
    
    /**
     * Clears the flag and removes a pending run. A connect already in flight still reports to
     * mInitConnect, and its failure handlers restart the loop.
     */
    public synchronized void stopTimer(){
    	mConectionLoopLock.lock();
    	try{
    		if(mConectionTimerRunning){
	    		mConectionTimerRunning = false;
				mHandler.removeCallbacks(mDoConnection);
	    	}
    	}finally{
    		mConectionLoopLock.unlock();
    	}
    }
    
    /**
     * Does nothing when the loop is already running.
     */
    public synchronized void startTimer(){
    	startTimer(false,0);
    }
    
    /**
     * is_restart forces a new post even while the loop is flagged running; the runnable and the
     * connect callbacks use it to schedule the next attempt. For example, startTimer(true, 10000)
     * posts mDoConnection to run in 10 s whatever the flag says.
     */
    public synchronized void startTimer(boolean is_restart, int delay){
    	mConectionLoopLock.lock();
    	try{
    		if(!mConectionTimerRunning || (is_restart && mConectionTimerRunning) ){
	    		mConectionTimerRunning = true;
	    		if(delay==0){
	    			mHandler.post(mDoConnection);
	    		}else{
	    			mHandler.postDelayed(mDoConnection,delay);
	    		}
	    	}
    	}finally{
    		mConectionLoopLock.unlock();
    	}
    	
    }
    /**
     * One callback instance shared by every connect attempt of the loop.
     */
    private CloudConnectCallback mInitConnect = new CloudConnectCallback();
    
    /**
     * On success it broadcasts IMC_CLOUD_CONNECTED and ends the loop; cancel, both failures and
     * invalid state retry after CONNECTION_DELAY_TIME; invalidCommand schedules no retry.
     */
    class CloudConnectCallback implements  ConnectCallback{
		@Override
		public void connectionSuccess() {
			LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(new Intent(IMC_CLOUD_CONNECTED));
			// Written without mConectionLoopLock; the runnable only stops once it next runs and
			// reads the cleared flag.
			IMCCloudServiceV2.this.mConectionTimerRunning = false;
		}
	    	
		@Override
		public void cancel(CommandCode command_code) {
			startTimer(true, CONNECTION_DELAY_TIME);
		}

		@Override
		public void failed(CommandCode command_code,CLOUD_API_ERROR_CODE error_code) {
			startTimer(true, CONNECTION_DELAY_TIME);
		}
		
		@Override
		public void invalidState(CommandCode command_code,APIState current_state,APIState required_state) {
			startTimer(true, CONNECTION_DELAY_TIME);
		}
		@Override
		public void invalidCommand(CommandCode command_code) {
			
		}
		@Override
		public void failed(CommandCode command_code,CLOUD_APP_ERROR_CODE error_code) {
			startTimer(true, CONNECTION_DELAY_TIME);
		}
		@Override
		public void started(CommandCode command_code) {
			
		}
		
	}
	    
	/**
	 * True while the connection loop is scheduled; guarded by mConectionLoopLock everywhere except
	 * in connectionSuccess.
	 */
	private boolean mConectionTimerRunning = false;
	   	
	private ReentrantLock mConectionLoopLock = new ReentrantLock();

    /**
     * <code>UpdatePasswordCallback</code>
     * Requires authentication to Cloud
     */
	public void updatePassword(String new_password, UpdatePasswordCallback callback){
		// Uses the stored email and password as the current credentials; the result arrives on
		// mHandler.
		mIMCCloudAPI.updatePassword(getBaseContext(),getCurrentCredentialsEmail(),getCurrentCredentialsPassword(), new_password, callback,mHandler,true);
	}
	
	 /**
     * <code>AssociateInviteCodeCallback</code>
     * Requires authentication to Cloud.
     */
	public void associateInviteCode(String email,String invite_code, AssociateInviteCodeCallback callback){
		// Passes straight to the API; the callback runs on mHandler.
		mIMCCloudAPI.associateInviteCode(getBaseContext(),email, invite_code, callback,mHandler,true);
	}
	 /**
     * <code>GopherSendTagDataCallback</code>
     * Requires authentication to Cloud
     */
    public void gopherSendTagData(TagInfoRecord tag_record,String comment, GopherSendTagDataCallback callback){
    	mIMCCloudAPI.gopherSendTagData(getBaseContext(),comment,tag_record,callback,mHandler,true);
    }
    
    /**
     * <code>GopherGetTagDataCallback</code>
     * Requires authentication to Cloud
     */
    public void gopherGetTagData(String comment, GopherGetTagDataCallback callback){
    	mIMCCloudAPI.gopherGetTagData(getBaseContext(),comment,callback,mHandler,true);
    }
    
    /**
     * <code>GopherDeleteTagDataCallback</code>
     * Requires authentication to Cloud
     */
    public void gopherDeleteTagData(String comment, GopherDeleteTagDataCallback callback){
    	mIMCCloudAPI.gopherDeleteTagData(getBaseContext(),comment,callback,mHandler,true);
    }
    
    
    /*
     * ========The following methods requrie permsions "android.Manifest.permission.ACCESS_NETWORK_STATE=====android.Manifest.permission.ACCESS_WIFI_STATE"
     */
	 /**
     * Checks if the network is available for TX and RX.
     * Requires android.Manifest.permission.ACCESS_NETWORK_STATE;android.Manifest.permission.ACCESS_WIFI_STATE
     * @return returns true if network is available
     */
    public boolean isNetworkAvailable() {
	   if(ContextCompat.checkSelfPermission(getBaseContext(),android.Manifest.permission.ACCESS_WIFI_STATE)!=PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getBaseContext(),android.Manifest.permission.ACCESS_NETWORK_STATE)!=PackageManager.PERMISSION_GRANTED){
		   return false;
	   }else{
	        ConnectivityManager connectivityManager
	              = (ConnectivityManager) getSystemService(IMCCloudServiceV2.CONNECTIVITY_SERVICE);
	        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	        return activeNetworkInfo != null;
	   }
	}
    
    /**
     * get's the currently used network <code>NETWORK_CONECTION_TYPE</code>
     */
    public NETWORK_CONECTION_TYPE getNetworkConnectionType(){
    	Log.i("medic_debug_netwrk", "---------- getNetworkConnectionType");
    	// Both permissions are required, otherwise the result is DISABLED.
    	if(hasAccessNetworkStatePermisions()){
    		ConnectivityManager connectionManager = (ConnectivityManager)getBaseContext().getSystemService(Context.CONNECTIVITY_SERVICE);

             // A type the device lacks yields null. WiFi is tested first, so with both WiFi and
             // mobile up the result is WIFI; a network that is still connecting already counts.
             NetworkInfo networkInfo1 = connectionManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
             NetworkInfo networkInfo2 = connectionManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
          
             // a network type the device does not have gives no NetworkInfo
             if (networkInfo1 != null && networkInfo1.isConnectedOrConnecting()) {
               return NETWORK_CONECTION_TYPE.WIFI;
             } else if (networkInfo2 != null && networkInfo2.isConnectedOrConnecting()) {
               return NETWORK_CONECTION_TYPE.MOBILE;
             }else{
            	 return NETWORK_CONECTION_TYPE.NONE;
             }
    	}
    	return NETWORK_CONECTION_TYPE.DISABLED;
    }
    
    /**
     * Check that the installed permsions
     * Android.Permission.ACCESS_WIFI_STATE;android.Manifest.permission.ACCESS_NETWORK_STATE
     */
    private boolean hasAccessNetworkStatePermisions(){
    	// True only when both ACCESS_WIFI_STATE and ACCESS_NETWORK_STATE are granted.
    	if(ContextCompat.checkSelfPermission(getBaseContext(),android.Manifest.permission.ACCESS_WIFI_STATE)==PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getBaseContext(),android.Manifest.permission.ACCESS_NETWORK_STATE)==PackageManager.PERMISSION_GRANTED){
			   return true;
		}else{
			return false;
		}
    }
	    
	    /**
	     * return true if the API is in a disconnected state.
	     */
	    public boolean isDisconnected(){
	    	// CONNECTING counts as disconnected, the same two states in which logginOffline is
	    	// accepted.
	    	return mIMCCloudAPI.getState()==APIState.NOT_CONNECTED||mIMCCloudAPI.getState()==APIState.CONNECTING;
	    }
	    
	    /**
	     * return true if the API is in a connected state. the state may have changed and becomes disconnected
	     */
	    public boolean isConnected(){
	    	return mIMCCloudAPI.getState()==APIState.CONNECTED;
	    }
	    /**
	     * return true if the API is in a registered or registering state.
	     */
	    public boolean isRegisteredRegistering(){
	    	return mIMCCloudAPI.getState()==APIState.REGISTERED||mIMCCloudAPI.getState()==APIState.REGISTERING;
	    }
	    /**
	     * return true if the API is in registered state.
	     */
	    public boolean isRegistered(){
	    	return mIMCCloudAPI.getState()==APIState.REGISTERED;
	    }
	    
	    public RegistrationData getRegistrationData(){
	    	RegistrationData reg_data = null;
	    	// Null-safe; returns null when no registration is stored.
	    	if(mIMCCloudAPI != null && mIMCCloudAPI.getCloudCredentials() != null)
	    		reg_data = mIMCCloudAPI.getCloudCredentials().getRegistrationData();
	    	
	    	return reg_data;
	    }
	    
	    /**
	     * return true if no login is needed.
	     */
	    public boolean isAutoLoginEnabled(){
	    	// Inverts the credentials' login-needed flag.
	    	return !mIMCCloudAPI.getCloudCredentials().isLoginNeeded();
	    }
	    
	    public String getCurrentCredentialsEmail(){
	    	return mIMCCloudAPI.getCloudCredentials().getEmailAddress();
	    }
	    
	    public String getCurrentCredentialsPassword(){
	    	return mIMCCloudAPI.getCloudCredentials().getPassword();
	    }
	    
	    public boolean isCurrentConsentGiven(){
	    	return mIMCCloudAPI.getCloudCredentials().getLogedinConsent();
	    }
	    
	    public boolean setCurrentConsentGiven(){
	    	return mIMCCloudAPI.getCloudCredentials().updateConsentOfLoggedInUser();
	    }
	   
	    
    /**
     * return true if registering
     */
    public boolean isRegistering(){
    	// Also true while an offline login runs, even though the API state is then not
    	// REGISTERING.
    	return mIMCCloudAPI.getState()==APIState.REGISTERING||mOfflineRegistrationProgress;
    }
    
    /**
    * getts a reference to the API
    */
    public IMCCloudAPIV2 getCloudAPI(){
    	return mIMCCloudAPI;
    }
    
    public void passwordUpdated(String new_password){
    	// Updates the REST layer and the stored credentials, so both hold the same new password.
    	RESTAPIV2Services.updatePasswd(new_password);
    	this.mIMCCloudAPI.getCloudCredentials().saveUpdatedPasswordCredentials(new_password);
    }
    
    /**
     * returns true if a loaded treatment regimen has a package config matching the config label of the message
     */
    public boolean isConfigLabelMatched(ECMMessage ecm){
    	// Parses the message's config label once, then returns true at the first regimen in the
    	// display data with a matching package config; no display data, no regimens or no match
    	// gives false.
    	PackageConfigLabelParser parser = new PackageConfigLabelParser(ecm.getConfigLabel(), ecm.isMedicECM());
    	HashMap<Integer, Integer> line_map = ecm.getLineMap();
    	DisplayData display_data = this.mDisplayData;
    	if(display_data!=null){
    		List<TreatmentRegimen> treatment_regimens = display_data.getAllTreatmentRegimen();
    		if(treatment_regimens!=null){
    			for(TreatmentRegimen t:treatment_regimens){
    				if(t.getPackageConfigByConfigLabelParser(parser, line_map)!=null){
    					return true;
    				}
    			}
    		}
    	}
    	return false;
    }
    
	//=====SYNCING DATA
    
    /**
     * sets up the runnable of the periodic sync
     */
	private void initSyncHeartbeat(){
		// Built only once. Each run takes the heartbeat lock; when the member is registered with a
		// study id and the heartbeat flag is set it starts syncData, and otherwise it polls every
		// 5 s for registration.
		if(mDoSyncHeartbeat==null){
			this.mDoSyncHeartbeat = new Runnable() {
				
				@Override
				public void run() {
					
					mSyncHeartbeatLoopLock.lock();
					try{
					// A null study id is treated like not being registered, so the runnable keeps
					// polling.
					if(isRegistered() && getRegistrationData() != null && getRegistrationData().getStudyID(getBaseContext()) != null){
						if(mSyncHeartbeatTimerRunning){
							syncData();
						}
					}else{
						// While a sync chain runs no retry is queued here; the chain's completion
						// handlers restart the heartbeat.
						if(mRegimenSyncInProgress || mTagSyncInProgress || mSubjectSyncInProgress ){
							
						}else{
							// This repost does not check mSyncHeartbeatTimerRunning, so polling
							// continues every 5 s until registration and a study id appear.
							mHandler.postDelayed(mDoSyncHeartbeat,BACKGROUND_DATA_SYNC_RETRY);
						}
					}
					}finally{
						mSyncHeartbeatLoopLock.unlock();
					}
				}
			};
		}
	}
    
    /**
     * 
     * stops the periodic
     */
    private synchronized void stopDataSynchronizerHeartbeat(){
    	// Clears the flag and removes a pending heartbeat; sync chains already running and account
    	// checks queued on mHandler2 are not affected.
    	mSyncHeartbeatLoopLock.lock();
    	try{
	    	if(mSyncHeartbeatTimerRunning){
	    		mSyncHeartbeatTimerRunning=false;
	    		mHandler.removeCallbacks(mDoSyncHeartbeat);
	    	}
    	}finally{
    		mSyncHeartbeatLoopLock.unlock();
    	}
    }
    
    /**
     * starts the periodic
     */
    private synchronized void startDataSynchronizerHeartbeat(boolean is_restart){
    	int millis;
		// WIFI gives 5 minutes and every other result, including NONE and DISABLED, gives 10
		// minutes.
		switch(getNetworkConnectionType()){
			case WIFI:
				millis = BACKGROUND_DATA_SYNC_WIFI_INTERVAL;
				break;
			default:
				millis = BACKGROUND_DATA_SYNC_MOBILE_INTERVAL;
				break;
		}
		startDataSynchronizerHeartbeat(is_restart , millis);
    	
    }
    
    /**
     * starts the periodic
     */
    private synchronized void startDataSynchronizerHeartbeatInit(){
    	// Not a restart, so it has no effect when the heartbeat is already running.
    	startDataSynchronizerHeartbeat(false , 0);
    	
    }
    
    /**
     * True while a heartbeat is scheduled; read and written under mSyncHeartbeatLoopLock.
     */
    private boolean mSyncHeartbeatTimerRunning = false;
    private ReentrantLock mSyncHeartbeatLoopLock = new ReentrantLock();

    private synchronized void startDataSynchronizerHeartbeat(boolean is_restart , int data_in_millis){
    	Log.i("syncData", "startDataSynchronizerHeartbeat millis="+data_in_millis);
    	mSyncHeartbeatLoopLock.lock();
    	try{
    		// No heartbeat is started while any sync chain is in progress; the finishing chain
    		// calls back here with is_restart true.
    		if(mRegimenSyncInProgress || mTagSyncInProgress || mSubjectSyncInProgress ){
    			
    		}else{
	    		// A restart posts even while running; otherwise only a stopped heartbeat is
	    		// started.
	    		if(!mSyncHeartbeatTimerRunning || (is_restart && mSyncHeartbeatTimerRunning) ){
		    		mSyncHeartbeatTimerRunning = true;
		    		if(data_in_millis==0){
		    			mHandler.post(mDoSyncHeartbeat);
		    		}else{
		    			mHandler.postDelayed(mDoSyncHeartbeat,data_in_millis);
		    		}
		    		// Each start also queues an account check PERIODIC_CHECK_ACCOUNT after the
		    		// heartbeat time. For example, a WiFi restart runs the heartbeat at 300000 ms
		    		// and the check at 360000 ms, while the initial start runs the heartbeat now
		    		// and the check at 60000 ms.
		    		mHandler2.postDelayed(new Runnable(){
				    	@Override
				    	public void run() {
				    		checkAccount();
				    	}
		    		}, data_in_millis+PERIODIC_CHECK_ACCOUNT);
		    	}
    		}
    	}finally{
    		mSyncHeartbeatLoopLock.unlock();
    	}
    }
    
    
    
    
    /**
     * Send a TagInfoRecord to the cloud server as a HL7 segment
     * @param tag_record the HL7 segment
     * @param study_id the study of the record
     * @param site_id the site of the record
     * @param patient_id the subject of the record
     * @param extra extra value passed to the cloud api
     * @param callback the SendTagDataCallback that recieves the return events 
     */
    public void sendTagData(TagInfoRecord tag_record, String study_id,String site_id,String patient_id,String extra, SendTagDataCallback callback){
    	// Sends with the uploader reference of the logged-in member; the result goes to callback
    	// on mHandler.
    	mIMCCloudAPI.sendTagDataV2(getBaseContext(),study_id,site_id,patient_id,extra,getUploader(),tag_record,callback,mHandler,true);
    }
    
    /**
     * Subjects upload under their subject reference and monitor-type members under their provider
     * reference for the current study; with no registration or no study the result is an empty
     * string.
     */
    private String getUploader() {
		String rToRet = "";
		
		RegistrationData reg_data = getRegistrationData();
    	if(reg_data != null){
    		if(reg_data instanceof SubjectRegistrationData){
    			SubjectRegistrationData psr = (SubjectRegistrationData) reg_data;
    			rToRet = psr.getSubjectRef();
    		}else if(reg_data instanceof MonitorRegistrationData){
    			MonitorRegistrationData mrd = (MonitorRegistrationData) reg_data; 
    			String study_id = mrd.getStudyID(getBaseContext());
				if(study_id != null){
					rToRet = mrd.getProviderRef(study_id);
				}
    		}
    	}
		return rToRet;
	}

	/**
	 * Dispatches on member type; the casts rely on the registration class matching the member
	 * type, and any other member type just reschedules the heartbeat.
	 */
	private void syncData(){
    	Log.i("syncData", "syncData");
    	RegistrationData reg_dat = mIMCCloudAPI.getCloudCredentials().getRegistrationData();
    	if(reg_dat!=null){
    		switch(reg_dat.getMemberType()){
    		case Subject:
    			syncSubjectData((SubjectRegistrationData)reg_dat);
    			break;
    		case Admin:
    		case Monitor:
    		case SuperUser:
    		case SuperAdmin:
    		case Coordinator:
    			syncMonitorData((MonitorRegistrationData)reg_dat);
    			break;
    		default:
    			startDataSynchronizerHeartbeat(true);
    			break;
			
    		}
    	}
    }
	
    
    /**
     * Offset in ms between a heartbeat and its account check: 60000 ms is 1 minute.
     */
    private static final int PERIODIC_CHECK_ACCOUNT = 60000;
    /**
     * Re-registers the stored email with NoPassword so accountCheckLoginCallback can compare the
     * fresh registration with the stored one; nothing is sent while logged out.
     */
    private void checkAccount(){
    	RegistrationData reg_dat = mIMCCloudAPI.getCloudCredentials().getRegistrationData();
    	if(reg_dat!=null){
    		Log.i("syncData", "checkAccount");    
    		// Created on mHandler2's thread, so the result arrives on the main thread.
    		mIMCCloudAPI.register(getBaseContext(), reg_dat.getEmailAddress(),RESTAPIG2.getIDTokenSub(),RESTAPIG2.NoPassword,accountCheckLoginCallback, new Handler(),true);
    	}
    }
    
    

	/**
	 * syncs the tag data and regimens of a subject of a study
	 * @param study_id
	 * @param subjectID
	 * @param prioretyInterupt if true the sync starts even if a priority sync is running
	 */
	public void syncSubjectData(String study_id,String subjectID, boolean prioretyInterupt){
		IDList subjects = new IDList();
		subjects.add(subjectID);
		Log.i("medic_debug_heartyx", "---------- syncSubjectData mPrioretySyncData("+mPrioretySyncData+") mPrioretySyncRegimen("+mPrioretySyncRegimen+") priorety: " + prioretyInterupt);
		if(prioretyInterupt){
			mIMCCloudAPI.getSubjectDataManifest(getBaseContext(),study_id,subjects,new DoSyncSubjectTagDataPRIOTETY(study_id,subjects),mHandler,true);
		}else{
			// The priority object is created only after the check, because its constructor sets
			// mPrioretySyncData.
			if(!mPrioretySyncData && !mPrioretySyncRegimen)mIMCCloudAPI.getSubjectDataManifest(getBaseContext(),study_id,subjects,new DoSyncSubjectTagDataPRIOTETY(study_id,subjects),mHandler,true);
		}
	}
	
	/**
	 * Set by the DoSyncSubjectTagDataPRIOTETY constructor and cleared in its onFinished.
	 */
	private boolean	mPrioretySyncData = false;
	/**
	 * Set by the DoSyncTreatmentRegimenPRIOTETY constructor and cleared in its onDone.
	 */
	private boolean	mPrioretySyncRegimen = false;

	/**
	 * Heartbeat path for a subject member: syncs that subject's tags, and through them its
	 * regimens, with the non-priority classes that set the in-progress flags.
	 */
	private void syncSubjectData(SubjectRegistrationData reg_dat){
		String study_id =  reg_dat.getStudyID();
		String subjectID = reg_dat.getSubjectID();
		IDList subjects = new IDList();
		subjects.add(subjectID);
		mIMCCloudAPI.getSubjectDataManifest(getBaseContext(),study_id,subjects,new DoSyncSubjectTagData(study_id,subjects),mHandler,false);
	}
	
	/**
	 * Heartbeat path for monitor-type members: fetches the subject-site map limited to the
	 * member's sites in the current study; GetSubjectDataManifest marks the subject sync as in
	 * progress when created.
	 */
	private void syncMonitorData(MonitorRegistrationData reg_data){
		String study_id =  reg_data.getStudyID(getBaseContext());
		IDList subjectSiteFilters = new IDList(reg_data.getListOfSites(study_id));
		mIMCCloudAPI.getSubjectSiteMap(getBaseContext(),study_id,new IDList(subjectSiteFilters),new GetSubjectDataManifest(),mHandler,false);
	}
	
	/**
	 * Same request as the monitor heartbeat but with the caller's callback and no in-progress
	 * flag. The registration data is used without a null check, so it must be called while logged
	 * in.
	 */
	public void getSyncSubjects(GetSubjectSiteMapCallback callback){
		RegistrationData reg_data = getRegistrationData();
		String study_id =  reg_data.getStudyID(getBaseContext());
		IDList subjectSiteFilters = new IDList(reg_data.getListOfSites(study_id));
		mIMCCloudAPI.getSubjectSiteMap(getBaseContext(),study_id,new IDList(subjectSiteFilters),callback,mHandler,true);
	}
	
	public SubjectSiteMap getSubjectSiteMap(){
		// Last map stored by a monitor heartbeat or by setSubjectSiteMap; null before either has
		// happened.
		return subjectSiteMap;
	}
	
	public void setSubjectSiteMap(SubjectSiteMap subject_site_map){
		this.subjectSiteMap = subject_site_map;
	}
	
	
	/**
	 * Priority tag sync that the SyncTagData base drives through these hooks: local manifest and
	 * record lookups, uploads, storing and deleting records, and starting the regimen sync. Its
	 * constructor raises mPrioretySyncData and onFinished lowers it.
	 */
	class DoSyncSubjectTagDataPRIOTETY extends SyncTagData{
		
		private IDList mSubjectList;
		private String mStudyID;
		public DoSyncSubjectTagDataPRIOTETY(String study_id,IDList subject_list) {
			mPrioretySyncData = true;
			
				mStudyID = study_id;
				mSubjectList = subject_list;
		}
		
		@Override
		public TagManifest getTagManifest(String study_id,IDList subjects) {
			// The local manifest is what the base compares against the cloud's.
			TagManifest tm = mTagDBDBInterface.getTagManifest(study_id,subjects.getList());
			return tm;
		}

		@Override
		public TagInfoRecord getTagData(String tag_id) {
			TagInfoRecord record = mTagDBDBInterface.getTagData(tag_id);
			return record;
		}

		/**
		 * Resolves the patient and site to send under. The patient comes from the message, else
		 * from the tag's stored subject, else is empty. The site comes from the message, else from
		 * the stored subject record, else is empty, and with no study id it is always empty.
		 */
		@Override
		public void sendTagData(String studyID,TagInfoRecord tag_record) {
			ECMMessage ecm = tag_record.getTagMessage();
			String patientID = null;
			String siteID = null;
			StudySiteSubject studySiteSubject = null;
			// Stored study and subject of this tag, looked up by its message id; null when the tag
			// has no stored subject.
			StudySubject ss = getDBInterface().getTagDataSubject(ecm.getECMID());
			
			if(ecm.getPatientID() != null && !ecm.getPatientID().isEmpty()){
				patientID = ecm.getPatientID();
			}else if(ss != null && ss.getSubject() != null && !ss.getSubject().isEmpty()){
				patientID = ss.getSubject();
			}else{
				patientID = "";
			}
			
			if(studyID != null && !studyID.isEmpty()){
				if(ecm.getSiteID() != null && !ecm.getSiteID().isEmpty()){
					siteID = ecm.getSiteID();
				}else{
					if(ss != null){
						// Only looked up when the tag has a stored subject, but with the resolved
						// patient id, which may have come from the message. For example, a message
						// with no ids and stored subject S1 at site A sends patient S1 and site A.
						studySiteSubject = getDBInterface().getSubject(studyID, patientID);
					}
					if(studySiteSubject != null && studySiteSubject.getSite() != null && !studySiteSubject.getSite().isEmpty()){
						siteID = studySiteSubject.getSite();
					}else{
						siteID = "";
					}
				}
			}else{
				siteID = "";
			}
			
			
			// No extra value is sent; this object receives the success or failure.
			mIMCCloudAPI.sendTagDataV2(getBaseContext(),studyID,siteID,patientID,null,getUploader(),tag_record,this,mHandler,true);
		}
		
		/**
		 * Stores the record under the subject returned by the cloud and notifies the screens if the subject changed.
		 * @param study_id the study with the subject
		 * @param original_subject_id the subject the record was sent with
		 * @param extra extra value that is returned by the cloud api
		 * @param new_subject_id the subject returned by the cloud
		 */
		@Override
		public void sendTagDataSuccess(TagInfoRecord tag_record,String study_id,String site_id,String original_subject_id,String extra, String new_subject_id) {
			boolean registration_for_subject_changed = false;
			// Changed when exactly one id is null, or both are set and differ, while two nulls
			// count as unchanged. For example, sent as S1 and returned as S2 gives true.
			if((original_subject_id==null && new_subject_id!=null) || (original_subject_id!=null && new_subject_id==null) || (original_subject_id!=null && new_subject_id!=null && !new_subject_id.contentEquals(original_subject_id))){
				registration_for_subject_changed = true;
			
			}
			
			// The record is stored again under the subject the cloud returned.
			TagInfoRecord tagDat = new TagInfoRecord(study_id,new_subject_id,tag_record.getTagMessage(),false);
			
			mTagDBDBInterface.setTagData(tagDat);
			
			if(registration_for_subject_changed){
				// Only a subject change is broadcast, and this priority version also names the old
				// subject id.
				Intent intent = new Intent(IMC_UPDATE_SCREEN_DATA);
				intent.putExtra(IMCCloudServiceV2.IMC_STUDY_ID, study_id);
				intent.putExtra(IMCCloudServiceV2.IMC_SUBJECT_ID, new_subject_id);
				intent.putExtra(IMCCloudServiceV2.IMC_OLD_SUBJECT_ID, original_subject_id);
				ArrayList<TagInfoRecord> tag_record_list = new ArrayList<TagInfoRecord>();
				tag_record_list.add(tagDat);
				intent.putParcelableArrayListExtra(IMCCloudServiceV2.IMC_SUBJECT_TAG_LIST, tag_record_list);
				LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(intent);
			}
		}
		
		@Override
		public void getTagData(String study_id,String subject_id,IDList tag_id_list) {
			// Asks the cloud for the listed records; the answer arrives in tagDataReceived.
			mIMCCloudAPI.getTagData(getBaseContext(),study_id,subject_id,tag_id_list,this,mHandler,true);
		}
		
		

		@Override
		public void deleteTagData(TagInfoRecord tag_record) {
			// The database delete runs before the null check. Subjects also lose the record from
			// display data, and screens are told about every non-null deletion.
			mTagDBDBInterface.deleteTagData(tag_record);
			if(tag_record!=null ){
				RegistrationData registration_data = getRegistrationData();
				if(registration_data!=null && registration_data.getMemberType()==MemberType.Subject){
					getDisplayData().removePackageToMessage(tag_record.getTagMessage());
					
				}
				LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(new Intent(IMC_REMOVE_SCREEN_DATA).putExtra(IMCCloudServiceV2.IMC_TAG_DATA, (Parcelable)tag_record));
			}
		
		}
		
		@Override
		public void tagDataReceived(String study_id,String subject_id,ArrayList<TagInfoRecord> tag_record_list) {
			// An empty list stores and broadcasts nothing; otherwise every record is stored,
			// subject members also see it in display data, and one broadcast covers the batch.
			if(!tag_record_list.isEmpty()){
				for(TagInfoRecord tdr : tag_record_list){
					Log.i("medic_debug_syncr", "--------------- tagDataReceived(" + study_id + ":" + subject_id + "): " + tdr.getSubjectID() + "["+tdr.getTagMessage().getECMID()+"]");
					RegistrationData registration_data = getRegistrationData();
					if(registration_data!=null && registration_data.getMemberType()==MemberType.Subject){
						setTagInfoRecordToDisplayData(tdr);
					}
					mTagDBDBInterface.setTagData(tdr);
					
				}
				
				
				Intent intent = new Intent(IMC_UPDATE_SCREEN_DATA);
				intent.putExtra(IMCCloudServiceV2.IMC_STUDY_ID, study_id);
				intent.putExtra(IMCCloudServiceV2.IMC_SUBJECT_ID, subject_id);
				intent.putParcelableArrayListExtra(IMCCloudServiceV2.IMC_SUBJECT_TAG_LIST, tag_record_list);
				LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(intent);
			}
		}
		
		
		@Override
		public void treatmentRegimenManifestFound(String study_id,TreatmentRegimenManifest treatment_regimen_manifest,SubjectsTreatmentRegimenManifest subject_treatment_regimen_manifest) {
			// Uses the study and subject list this sync was built with, not the study_id argument.
			// Creating the regimen sync starts it, and nothing happens when both manifests are
			// null.
			if(treatment_regimen_manifest!=null || subject_treatment_regimen_manifest!=null){
				new DoSyncTreatmentRegimenPRIOTETY(mStudyID,mSubjectList,treatment_regimen_manifest,subject_treatment_regimen_manifest);
			}
		}

		@Override
		public void onFinished() {
				mPrioretySyncData = false;
		}

		@Override
		public void failed(CommandCode command_code, CLOUD_API_ERROR_CODE error_code) {
			// The base class handles the failure first, then the error listener is told.
			super.failed(command_code,error_code);
			notifyErrorListner(command_code, error_code);
		}

		@Override
		public void failed(CommandCode command_code, CLOUD_API_ERROR_CODE error_code, TagInfoRecord tag_record) {
			// A failure tied to one record removes that record from the database and, for subject
			// members, from display data.
			super.failed(command_code,error_code);
			getDBInterface().deleteTagData(tag_record);
			RegistrationData registration_data = getRegistrationData();
			if(registration_data!=null && registration_data.getMemberType()==MemberType.Subject){
				getDisplayData().removePackageToMessage(tag_record.getTagMessage());
			}
			notifyErrorListner(command_code, error_code);
		}
		
		
		
	}
	
	

	
	/**
	 * Priority regimen sync, started by its constructor. It raises mPrioretySyncRegimen, and
	 * onDone lowers it and reloads regimens when anything changed, without touching the heartbeat.
	 */
	class DoSyncTreatmentRegimenPRIOTETY extends SyncTreatmentRegimen{
		private boolean mUpdate = false;
		public DoSyncTreatmentRegimenPRIOTETY(String study_id,IDList subject_list,TreatmentRegimenManifest treatment_regimen_manifest,SubjectsTreatmentRegimenManifest subject_treatment_regimen_manifest) {
			super(study_id,subject_list,treatment_regimen_manifest,subject_treatment_regimen_manifest);
			// Runs before run() and deletes through this object, so removals of regimens missing
			// from the manifest also set mUpdate.
			removeDeleteRegimen(this, subject_treatment_regimen_manifest);
			mPrioretySyncRegimen = true;
			run();
		}

		@Override
		public TreatmentRegimenManifest getTreatmentRegimenManifest(String study_id) {
			// Local manifests and records are what the base compares with the cloud's to decide
			// what to fetch or delete.
			return mTagDBDBInterface.getTreatmentRegimenManifest(study_id);
		}

		@Override
		public SubjectsTreatmentRegimenManifest getSubjectsTreatmentRegimenManifest(String study_id, IDList subjects) {
			return mTagDBDBInterface.getSubjectTreatmentRegimenManifest(study_id,subjects.getList());
		}

		@Override
		public TreatmentRegimenRecord getLocalTreatmentRegimenTemplateRecord(String study_id, String treatment_regimen_id) {
			return mTagDBDBInterface.getTreatmentRegimenTemplate(study_id, treatment_regimen_id);
		}
		
		@Override
		public SubjectTreatmentRegimenRecord getLocalSubjectTreatmentRegimenRecord(String record_id) {
			return mTagDBDBInterface.getSubjectsTreatmentRegimen(record_id);
		}
		
		@Override
		public void deleteTreatmentRegimenTemplate(String study_id, String treatment_regimen_id) {
			// Any delete or store marks the sync as changed, which makes onDone reload and
			// broadcast.
			mUpdate = true;
			mTagDBDBInterface.deleteTreatmentRegimen(study_id, treatment_regimen_id);
		}

		@Override
		public void deleteSubjectTreatmentRegimen(String record_id) {
			mUpdate = true;
			mTagDBDBInterface.deleteSubjectTreatmentRegimens(record_id);
		}
		
		@Override
		public void setTreatmentRegimenTemplate(TreatmentRegimenRecord treatment_regimen_record) {
			mUpdate = true;
			// Subject members store regimens under their email, other members without one; when
			// logged out nothing is stored.
			RegistrationData reg = mIMCCloudAPI.getCloudCredentials().getRegistrationData();
			if(reg==null) return;
			if(reg.getMemberType()==MemberType.Subject){
				mTagDBDBInterface.setTreatmentRegimenTemplate(reg.getEmailAddress(), treatment_regimen_record);
			}else{
				mTagDBDBInterface.setTreatmentRegimenTemplate(treatment_regimen_record);
			}
		}
		
		@Override
		public void setSubjectTreatmentRegimen(SubjectTreatmentRegimenRecord subject_treatment_regimen_record) {
			mUpdate = true;
			RegistrationData reg = mIMCCloudAPI.getCloudCredentials().getRegistrationData();
			if(reg==null) return;
			if(reg.getMemberType()==MemberType.Subject){
				mTagDBDBInterface.setSubjectTreatmentRegimenTemplate(reg.getEmailAddress(), subject_treatment_regimen_record);
			}else{
				mTagDBDBInterface.setSubjectTreatmentRegimenTemplate(subject_treatment_regimen_record);
			}
		}
		
		@Override
		public void getTreatmentRegimenTemplate(String study_id,String treatment_regimen_record_id) {
			// The fetched template comes back to this object, which stores it through
			// setTreatmentRegimenTemplate.
			mIMCCloudAPI.getTreatmentRegimenTemplate(getBaseContext(), study_id, treatment_regimen_record_id,this,mHandler,true);
		}
		
		@Override
		public void getSubjectTreatmentRegimen(String study_id,String subject_id) {
			mIMCCloudAPI.getSubjectTreatmentRegimen(getBaseContext(),study_id,subject_id,this,mHandler,true);
		}
		
		@Override
		public void onDone() {
			mPrioretySyncRegimen = false;
			if(mUpdate){
				loadTreatmentRegimens();
				LocalBroadcastManager lbc = LocalBroadcastManager.getInstance(getBaseContext());
				Intent intent = new Intent(IMC_UPDATE_SCREEN_DATA);
				intent.putExtra(IMC_NEW_REGIMEN_DATA, true);
				lbc.sendBroadcast(intent);
			}
		}
		
		@Override
		public void failed(CommandCode command_code, CLOUD_API_ERROR_CODE error_code) {
			super.failed(command_code,error_code);
			notifyErrorListner(command_code, error_code);
		}
	}
	
	/**
	 * Heartbeat regimen sync, started by its constructor. It raises mRegimenSyncInProgress, and
	 * onDone clears it and restarts the heartbeat once the tag sync is also done.
	 */
	class DoSyncTreatmentRegimen extends SyncTreatmentRegimen{
		private boolean mUpdate = false;
		
		public DoSyncTreatmentRegimen(String study_id,IDList subject_list,TreatmentRegimenManifest treatment_regimen_manifest,SubjectsTreatmentRegimenManifest subject_treatment_regimen_manifest) {
			super(study_id,subject_list,treatment_regimen_manifest,subject_treatment_regimen_manifest);
			removeDeleteRegimen(this, subject_treatment_regimen_manifest);
			// Set before run() so the heartbeat cannot start again while this sync's requests are
			// pending.
			mRegimenSyncInProgress = true;
			run();
		}

		@Override
		public TreatmentRegimenManifest getTreatmentRegimenManifest(String study_id) {
			return mTagDBDBInterface.getTreatmentRegimenManifest(study_id);
		}

		@Override
		public SubjectsTreatmentRegimenManifest getSubjectsTreatmentRegimenManifest(String study_id, IDList subjects) {
			return mTagDBDBInterface.getSubjectTreatmentRegimenManifest(study_id,subjects.getList());
		}

		@Override
		public TreatmentRegimenRecord getLocalTreatmentRegimenTemplateRecord(String study_id, String treatment_regimen_id) {
			return mTagDBDBInterface.getTreatmentRegimenTemplate(study_id, treatment_regimen_id);
		}
		
		@Override
		public SubjectTreatmentRegimenRecord getLocalSubjectTreatmentRegimenRecord(String record_id) {
			return mTagDBDBInterface.getSubjectsTreatmentRegimen(record_id);
		}
		
		@Override
		public void deleteTreatmentRegimenTemplate(String study_id, String treatment_regimen_id) {
			mUpdate = true;
			mTagDBDBInterface.deleteTreatmentRegimen(study_id, treatment_regimen_id);
		}

		@Override
		public void deleteSubjectTreatmentRegimen(String record_id) {
			mUpdate = true;
			mTagDBDBInterface.deleteSubjectTreatmentRegimens(record_id);
		}
		
		@Override
		public void setTreatmentRegimenTemplate(TreatmentRegimenRecord treatment_regimen_record) {
			RegistrationData reg = mIMCCloudAPI.getCloudCredentials().getRegistrationData();
			// Logged out while this sync ran: the regimen has no user to be stored for.
			if(reg==null) return;
			mUpdate = true;
			if(reg.getMemberType()==MemberType.Subject){
				mTagDBDBInterface.setTreatmentRegimenTemplate(reg.getEmailAddress(), treatment_regimen_record);
			}else{
				mTagDBDBInterface.setTreatmentRegimenTemplate(treatment_regimen_record);
			}
		}
		
		@Override
		public void setSubjectTreatmentRegimen(SubjectTreatmentRegimenRecord subject_treatment_regimen_record) {
			RegistrationData reg = mIMCCloudAPI.getCloudCredentials().getRegistrationData();
			// Logged out while this sync ran: the regimen has no user to be stored for.
			if(reg==null) return;
			mUpdate = true;
			if(reg.getMemberType()==MemberType.Subject){
				mTagDBDBInterface.setSubjectTreatmentRegimenTemplate(reg.getEmailAddress(), subject_treatment_regimen_record);
			}else{
				mTagDBDBInterface.setSubjectTreatmentRegimenTemplate(subject_treatment_regimen_record);
			}
		}
		
		@Override
		public void getTreatmentRegimenTemplate(String study_id,String treatment_regimen_record_id) {
			// Fetches the template from the cloud with the same flag the heartbeat uses, where the
			// priority sync passes true.
			mIMCCloudAPI.getTreatmentRegimenTemplate(getBaseContext(), study_id, treatment_regimen_record_id,this,mHandler,false);
		}
		
		@Override
		public void getSubjectTreatmentRegimen(String study_id,String subject_id) {
			mIMCCloudAPI.getSubjectTreatmentRegimen(getBaseContext(),study_id,subject_id,this,mHandler,false);
		}
		
		
		@Override
		public void onDone() {
			if(mUpdate){
				loadTreatmentRegimens();
				LocalBroadcastManager lbc = LocalBroadcastManager.getInstance(getBaseContext());
				Intent intent = new Intent(IMC_UPDATE_SCREEN_DATA);
				intent.putExtra(IMC_NEW_REGIMEN_DATA, true);
				lbc.sendBroadcast(intent);
			}
			// The flag is cleared before the check, so only the tag sync can hold the restart
			// back. If the tag sync finished first, its onFinished saw this flag set and skipped
			// the restart, so the restart happens here.
			mRegimenSyncInProgress = false;
			if(mRegimenSyncInProgress || mTagSyncInProgress){
				
			}else{
				startDataSynchronizerHeartbeat(true);
			}
		}

		
		@Override
		public void failed(CommandCode command_code, CLOUD_API_ERROR_CODE error_code) {
			super.failed(command_code,error_code);
			notifyErrorListner(command_code, error_code);
		}
	}
	
	/**
	 * deletes the local subject regimens that are no longer listed in the manifest
	 */
	private void removeDeleteRegimen(SyncTreatmentRegimen sync_treatment_regimen,SubjectsTreatmentRegimenManifest subject_treatment_regimen_manifest){
		if(subject_treatment_regimen_manifest!=null){
			HashMap<String, SubjectTreatmentRegimenManifest> subject_ids = subject_treatment_regimen_manifest.getSubjectToTreatmentRegimen();
			if(subject_ids!=null){
				for(String k: subject_ids.keySet()){
					SubjectTreatmentRegimenManifest sub_treatment_regimen = subject_ids.get(k);
					String study_id = sub_treatment_regimen.getStudy();
					String subject_id = sub_treatment_regimen.getSubjectID();
					HashMap<?, ?> regimen_ids = sub_treatment_regimen.getRegimenList();
					
					ArrayList<Object> manifest_regimen_ids;
					
					if(regimen_ids!=null){
						// contains compares by equals, so map keys must have the same type as the
						// record DB ids. For example, local R1 and R2 with manifest keys {R1}
						// delete R2.
						manifest_regimen_ids = new ArrayList<Object>(regimen_ids.keySet());
					}else{
						manifest_regimen_ids = new ArrayList<Object>();
					}
					
					ArrayList<SubjectTreatmentRegimenRecord> regimen_records = mTagDBDBInterface.getSubjectsTreatmentRegimen(study_id, subject_id);
					if(regimen_records!=null){
						for(SubjectTreatmentRegimenRecord regimen_record : regimen_records){
							if(!manifest_regimen_ids.contains(regimen_record.getRegimenDBID())){
								sync_treatment_regimen.deleteSubjectTreatmentRegimen(regimen_record.getRegimenDBID());
							}
						}
					}
				}
			}
		}
	}
	
	
	/**
	 * Handles the subject-site map for a monitor heartbeat. Its constructor raises
	 * mSubjectSyncInProgress, every failure path goes through doDone, and success hands the
	 * subjects on to GetMonitorSubjects.
	 */
	class GetSubjectDataManifest implements GetSubjectSiteMapCallback{
		
		
		
		private GetSubjectDataManifest(){
			mSubjectSyncInProgress = true;
		}
		
		@Override
		public void getSubjectSiteMapSuccess(String study_id, IDList subject_site_filter, SubjectSiteMap subject_site_map) {
			// Logged out while waiting: the answer is dropped and the heartbeat reschedule is
			// tried.
			if(getRegistrationData() == null){
				startDataSynchronizerHeartbeat(true);
				return;
			}
			switch (getRegistrationData().getMemberType()) {
			case Subject:
				// Cleared before the subject tag sync starts, which raises its own flag.
				mSubjectSyncInProgress = false;
				syncSubjectData((SubjectRegistrationData)getRegistrationData());
				break;
			case Admin:
			case Monitor:
			case Coordinator:
			case SuperUser:
			case SuperAdmin:
				// The map is kept for getSubjectSiteMap before the subjects are stored.
				subjectSiteMap = subject_site_map;
				new OffThreadRunner().execute(new GetMonitorSubjects(subject_site_map));
				//falls through
			default:
				// For monitor-type members this restart is skipped while mSubjectSyncInProgress or
				// mTagSyncInProgress is set, which covers the hand-off to GetMonitorSubjects.
				startDataSynchronizerHeartbeat(true);
				break;
			
			}
		}
	
		@Override
		public void cancel(CommandCode command_code) {
			doDone();
		}
	
		@Override
		public void failed(CommandCode command_code, CLOUD_API_ERROR_CODE error_code) {
			// A failure reported with NONE is ignored.
			if(error_code!=CLOUD_API_ERROR_CODE.NONE){
				doDone();
				notifyErrorListner(command_code, error_code);
			}
		}
		
		
	
		@Override
		public void invalidState(CommandCode command_code, APIState current_state, APIState required_state) {
			doDone();
		}
	
		@Override
		public void failed(CommandCode command_code, CLOUD_APP_ERROR_CODE error_code) {
			doDone();
		}
	
		@Override
		public void invalidCommand(CommandCode command_code) {
			doDone();
		}
	
		@Override
		public void started(CommandCode command_code) {
	
		}
		
		/**
		 * Clears the subject sync flag and reschedules the heartbeat.
		 */
		private void doDone(){
			mSubjectSyncInProgress = false;
			startDataSynchronizerHeartbeat(true);
		}
		
		
		/**
		 * doProccessing stores every subject of the map with its site, collects the ids and
		 * broadcasts IMC_SUBJECT_UPDATE. finished then starts a tag sync for all collected
		 * subjects, and canceled reschedules the heartbeat.
		 */
		class GetMonitorSubjects implements OffThreadRunnerProccessor{
	
			private SubjectSiteMap mSubjectSiteMap;
	
			private  IDList mSubjectList = new IDList();
			GetMonitorSubjects(SubjectSiteMap subject_site_map){
				mSubjectSiteMap = subject_site_map;
			}
			
			@Override
			public void doProccessing() {
				Set<String> keySet = mSubjectSiteMap.getKeySet();
				for(String k:keySet){
					String site_id = mSubjectSiteMap.getSite(k);
					mTagDBDBInterface.setSubject(mSubjectSiteMap.getStudyId(), site_id, k, false);
					mSubjectList.add(k);
				}
				Intent i = new Intent(IMC_SUBJECT_UPDATE);
				i.putExtra(IMC_SUBJECTS_SITE_MAP, mSubjectSiteMap);
				LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(i);
			}
	
			@Override
			public void finished() {
				mSyncHeartbeatLoopLock.lock();
				try{
					mSubjectSyncInProgress = false;
					// Both flag changes happen under the heartbeat lock, so a heartbeat start
					// cannot slip in between clearing the subject flag and DoSyncSubjectTagData
					// raising the tag flag.
					mIMCCloudAPI.getSubjectDataManifest(getBaseContext(), mSubjectSiteMap.getStudyId(), mSubjectList,new DoSyncSubjectTagData(mSubjectSiteMap.getStudyId(),mSubjectList),mHandler,false);
				}finally{
					mSyncHeartbeatLoopLock.unlock();
				}
			}
	
			@Override
			public void canceled() {
				doDone();
			}
			
		}
	}
	
	
	/**
	 * Heartbeat tag sync: the same hooks as the priority class, but it raises mTagSyncInProgress,
	 * requests records with the heartbeat flag, and restarts the heartbeat when it finishes.
	 */
	class DoSyncSubjectTagData extends SyncTagData{
		
		private IDList mSubjectList;
		private String mStudyID;
		public DoSyncSubjectTagData(String study_id,IDList subject_list) {
			this.mStudyID = study_id;
			this.mSubjectList = subject_list;
			mTagSyncInProgress = true;
		}
		
		public TagManifest getTagManifest(String study_id,IDList subjects) {
			return mTagDBDBInterface.getTagManifest(study_id,subjects.getList());
		}

		public TagInfoRecord getTagData(String tag_id) {
			return mTagDBDBInterface.getTagData(tag_id);
		}

		/**
		 * Resolves patient and site the same way as the priority sync: message ids first, then the
		 * stored subject record, else empty strings.
		 */
		public void sendTagData(String studyID,TagInfoRecord tag_record) {
			ECMMessage ecm = tag_record.getTagMessage();
			String patientID = null;
			String siteID = null;
			StudySiteSubject studySiteSubject = null;
			StudySubject ss = getDBInterface().getTagDataSubject(ecm.getECMID());
			
			if(ecm.getPatientID() != null && !ecm.getPatientID().isEmpty()){
				patientID = ecm.getPatientID();
			}else if(ss != null && ss.getSubject() != null && !ss.getSubject().isEmpty()){
				patientID = ss.getSubject();
			}else{
				patientID = "";
			}
			
			if(studyID != null && !studyID.isEmpty()){
				if(ecm.getSiteID() != null && !ecm.getSiteID().isEmpty()){
					siteID = ecm.getSiteID();
				}else{
					if(ss != null){
						studySiteSubject = getDBInterface().getSubject(studyID, patientID);
					}
					if(studySiteSubject != null && studySiteSubject.getSite() != null && !studySiteSubject.getSite().isEmpty()){
						siteID = studySiteSubject.getSite();
					}else{
						siteID = "";
					}
				}
			}else{
				siteID = "";
			}
			
			
			mIMCCloudAPI.sendTagDataV2(getBaseContext(),studyID,siteID,patientID,null,getUploader(),tag_record,this,mHandler,true);
		}
		
		/**
		 * Stores the record under the subject returned by the cloud and notifies the screens if the subject changed.
		 * @param study_id the study with the subject
		 * @param original_subject_id the subject the record was sent with
		 * @param extra extra value that is returned by the cloud api
		 * @param new_subject_id the subject returned by the cloud
		 */
		public void sendTagDataSuccess(TagInfoRecord tag_record,String study_id,String site_id,String original_subject_id,String extra, String new_subject_id) {
			// Changed when exactly one id is null or both differ; two nulls count as unchanged.
			boolean registration_for_subject_changed = false;
			if((original_subject_id==null && new_subject_id!=null) || (original_subject_id!=null && new_subject_id==null) || (original_subject_id!=null && new_subject_id!=null && !new_subject_id.contentEquals(original_subject_id))){
				registration_for_subject_changed = true;
			
			}
			
			TagInfoRecord tagDat = new TagInfoRecord(study_id,new_subject_id,tag_record.getTagMessage(),false);
			
			mTagDBDBInterface.setTagData(tagDat);
			
			// Unlike the priority version, this broadcast carries no old subject id.
			if(registration_for_subject_changed){
				Intent intent = new Intent(IMC_UPDATE_SCREEN_DATA);
				intent.putExtra(IMCCloudServiceV2.IMC_STUDY_ID, study_id);
				intent.putExtra(IMCCloudServiceV2.IMC_SUBJECT_ID, new_subject_id);
				ArrayList<TagInfoRecord> tag_record_list = new ArrayList<TagInfoRecord>();
				tag_record_list.add(tagDat);
				intent.putParcelableArrayListExtra(IMCCloudServiceV2.IMC_SUBJECT_TAG_LIST, tag_record_list);
				LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(intent);
			}
		}
		
		public void getTagData(String study_id,String subject_id,IDList tag_id_list) {
			// Records arrive in tagDataReceived; the heartbeat flag is passed where the priority
			// sync passes true.
			mIMCCloudAPI.getTagData(getBaseContext(),study_id,subject_id,tag_id_list,this,mHandler,false);
		}
		public void deleteTagData(TagInfoRecord tag_record) {
			// The database delete runs before the null check; subjects also lose the record from
			// display data.
			mTagDBDBInterface.deleteTagData(tag_record);
			if(tag_record!=null ){
				RegistrationData registration_data = getRegistrationData();
				if(registration_data!=null && registration_data.getMemberType()==MemberType.Subject){
					getDisplayData().removePackageToMessage(tag_record.getTagMessage());
					
				}
				LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(new Intent(IMC_REMOVE_SCREEN_DATA).putExtra(IMCCloudServiceV2.IMC_TAG_DATA, (Parcelable)tag_record));
			}
		} 
		
		public void tagDataReceived(String study_id,String subject_id,ArrayList<TagInfoRecord> tag_record_list) {
			// An empty list does nothing; otherwise every record is stored, subject members also
			// see it in display data, and one broadcast covers the batch.
			if(!tag_record_list.isEmpty()){
				for(TagInfoRecord tdr : tag_record_list){
					
					RegistrationData registration_data = getRegistrationData();
					if(registration_data!=null && registration_data.getMemberType()==MemberType.Subject){
						setTagInfoRecordToDisplayData(tdr);
					}
					mTagDBDBInterface.setTagData(tdr);
					
				}
				
				
				Intent intent = new Intent(IMC_UPDATE_SCREEN_DATA);
				intent.putExtra(IMCCloudServiceV2.IMC_STUDY_ID, study_id);
				intent.putExtra(IMCCloudServiceV2.IMC_SUBJECT_ID, subject_id);
				intent.putParcelableArrayListExtra(IMCCloudServiceV2.IMC_SUBJECT_TAG_LIST, tag_record_list);
				LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(intent);
			}
		}
		
		public void treatmentRegimenManifestFound(String study_id,TreatmentRegimenManifest treatment_regimen_manifest, SubjectsTreatmentRegimenManifest subject_treatment_regimen_manifest) {
			if(treatment_regimen_manifest!=null || subject_treatment_regimen_manifest!=null){
				// Starts the heartbeat regimen sync, which raises mRegimenSyncInProgress before
				// this sync's onFinished can restart the heartbeat.
				new DoSyncTreatmentRegimen(mStudyID,mSubjectList,treatment_regimen_manifest,subject_treatment_regimen_manifest);
			}
		}
		
		

		public void onFinished() {
			// Whichever of the tag or regimen sync finishes last reschedules the heartbeat.
			mTagSyncInProgress = false;
			
			if(mRegimenSyncInProgress || mTagSyncInProgress){
				
			}else{
				startDataSynchronizerHeartbeat(true);
			}
		}

		@Override
		public void failed(CommandCode command_code, CLOUD_API_ERROR_CODE error_code) {
			super.failed(command_code,error_code);
			notifyErrorListner(command_code, error_code);
		}

		@Override
		public void failed(CommandCode command_code, CLOUD_API_ERROR_CODE error_code, TagInfoRecord tag_record) {
			// A failure tied to one record removes it locally and, for subject members, from
			// display data.
			super.failed(command_code,error_code);
			getDBInterface().deleteTagData(tag_record);
			RegistrationData registration_data = getRegistrationData();
			if(registration_data!=null && registration_data.getMemberType()==MemberType.Subject){
				getDisplayData().removePackageToMessage(tag_record.getTagMessage());
			}
			notifyErrorListner(command_code, error_code);
		}
	}
	
	
	/**
	 * The three flags mark a running heartbeat sync chain; startDataSynchronizerHeartbeat refuses
	 * to start while any is set, and the chain's last callback clears its flag and restarts it.
	 */
	private boolean mSubjectSyncInProgress = false;
	private boolean mRegimenSyncInProgress = false;
	private boolean mTagSyncInProgress = false;
	/**
	 * Latest subject-site map from a monitor heartbeat or from setSubjectSiteMap.
	 */
	private SubjectSiteMap subjectSiteMap;
    
    
    /**
     * In-memory subject, regimen and tag state for the screens; loggout clears it.
     */
    private DisplayData mDisplayData = new DisplayData();
    
    public DisplayData getDisplayData(){
    	return mDisplayData;
    }
    
	/**
	 * Sends a TagInfoRecord to the the database
	 * @param tag_data the TagInfoRecord sent
	 */
    public boolean recievedTagFromNFC(TagInfoRecord tag_data){
    	String tag_data_study = tag_data.getStudyID();
    	String tag_data_subject = tag_data.getSubjectID();
    	
    	RegistrationData reg_dat = getRegistrationData();
    	if(reg_dat instanceof MonitorRegistrationData){
    		return false;
    	}else if(reg_dat instanceof SubjectRegistrationData){
    		
    		SubjectRegistrationData patient_reg_dat = (SubjectRegistrationData)reg_dat;
    		String patient_study_id = patient_reg_dat.getStudyID(getBaseContext());
    		String patient_subject_id = patient_reg_dat.getSubjectID();
			Log.i("medic_debug_nfc_test", "--------------- add to local tag: " + tag_data.getStudyID() + ":" + tag_data.getSubjectID() + " (" + tag_data.getTagMessage().getECMID() + ")");
    		if(tag_data_study!=null && patient_study_id!=null && tag_data_study.contentEquals(patient_study_id) && tag_data_subject!=null && patient_subject_id!=null && tag_data_subject.contentEquals(patient_subject_id)){
    			setTagInfoRecordToDisplayData(tag_data);
    			TagDBDBInterface tag_interface = getDBInterface();
    			tag_interface.setTagData(tag_data);
    			return true;
    		}else{
    			
    			return false;
    		}
    	}else{
			return true;
		}
			
    	
    	
    }
    
    private void setTagInfoRecordToDisplayData(TagInfoRecord tdr){
    	if(tdr!=null){
    		DisplayData dat = getDisplayData();
    		// A null record is skipped, which covers lookups that found nothing.
    		dat.addPackageToMessage(tdr);
    	}
    }
	
    /**
     * 
     * returns the compliance window at the index, or null if the index is out of range.
     * 
     * @param index
     * @return
     */
    public ComplianceWindow getNotificationAtPosition(int index){
    	// Count and fetch take the lock separately, so the list can change between
    	// getNotificationCount and this call; an index out of range then gives null instead of an
    	// exception.
    	mNotificationLock.lock();
    	try{
    		ComplianceWindow cw = null;
    		if(mNotifications.size()>index&&index>=0){
	    		if(!mNotifications.isEmpty()){
		    		cw = mNotifications.get(index);
				
	    		}
    		}
	    	return cw;
    	}finally{
    		mNotificationLock.unlock();
    	}
    }
    
    /**
     * Gets the number of compilence windows. this should be used as the check upon getting a request for a position in preperation for getNotificationAtPosition
     * @return
     */
    public int getNotificationCount(){
    	mNotificationLock.lock();
    	try{
	    	return mNotifications.size();
    	}finally{
    		mNotificationLock.unlock();
    	}
    }
    
    /**
     * Guards mNotifications, which loadTreatmentRegimens rebuilds while the getters read it.
     */
    private ReentrantLock mNotificationLock = new ReentrantLock();
    private ArrayList<ComplianceWindow> mNotifications = new ArrayList<>();
    
    
	private void loadTreatmentRegimens(){
		// Uses the current registration, which is dereferenced, so this must run while logged in.
		loadTreatmentRegimens(null);
	}
	
	private void loadTreatmentRegimens(SubjectRegistrationData patient_id_data){
		RegistrationData reg_dat;
		if(patient_id_data == null){
			reg_dat = getRegistrationData();
		}else{
			reg_dat = patient_id_data;
		}

		// Monitor-type members whose data is not MonitorRegistrationData are logged out, and
		// nothing is loaded for them otherwise. Subjects have their compliance windows rebuilt
		// only when the display data already holds a subject and a study.
		switch(reg_dat.getMemberType()){
		case Admin:
		case Monitor:
		case Coordinator:
		case SuperUser:
		case SuperAdmin:
		{
			if(!(reg_dat instanceof MonitorRegistrationData)){
				loggout();
			}
		}
		break;
		case Subject:
		{

			DisplayData display_data = this.getDisplayData();

			if(display_data.getSubjectId()!=null&&display_data.getStudyId()!=null){
				if(reg_dat instanceof SubjectRegistrationData){
					SubjectRegistrationData patient_reg_dat = (SubjectRegistrationData)reg_dat;
					
					String subject_id = patient_reg_dat.getSubjectID();
					String study_id = patient_reg_dat.getStudyID(getBaseContext());
					
						ArrayList<SubjectTreatmentRegimenRecord> subject_treatment_regimens = getDBInterface().getSubjectsTreatmentRegimen(study_id, subject_id);
						
						// Everything that fills mNotifications runs under the lock, so readers see
						// either the old list or the finished one.
						mNotificationLock.lock();
						try{
						
							// Cleared first, so each load replaces the list instead of adding to
							// it.
							mNotifications.clear();
							boolean load_templates = false;
							if(subject_treatment_regimens!=null && !subject_treatment_regimens.isEmpty()){
								Date now_date = new Date();
								// Today's windows for every subject regimen, computed for the
								// current time.
								Map<SubjectTreatmentRegimenRecord, List<ComplianceWindow>> item_complience_map = CertiSoreCalculator.generateComplianceWindowsFromPatientRegimenList(subject_treatment_regimens,now_date);
								Set<SubjectTreatmentRegimenRecord> keyset = item_complience_map.keySet();
								for(SubjectTreatmentRegimenRecord k:keyset){
									List<ComplianceWindow> cws = item_complience_map.get(k);
									mNotifications.addAll(cws);
								}
								
								for(SubjectTreatmentRegimenRecord r:subject_treatment_regimens){
									// Every subject regimen also goes into the display data.
									display_data.addTreatmentRegimen(r);
								}
								

								if(show_span_midnight_compliance_windows){
									 
									// windows of yesterday that end after midnight
									Date yesterday_date = new Date(now_date.getTime()-RegimenNotification.OneDay);
									// Generated for the same time one day back; a window whose end
									// lies at or past one day from its day's start runs into
									// today. For example, a window from 22:00 to 26:00 of
									// yesterday is kept with day offset -1.
									Map<SubjectTreatmentRegimenRecord, List<ComplianceWindow>> yesterday_complience_map = CertiSoreCalculator.generateComplianceWindowsFromPatientRegimenList(subject_treatment_regimens,yesterday_date);
									Set<SubjectTreatmentRegimenRecord> yesterday_keyset = yesterday_complience_map.keySet();
									for( SubjectTreatmentRegimenRecord k: yesterday_keyset){
										List<ComplianceWindow> cws = yesterday_complience_map.get(k);
										for( ComplianceWindow cw: cws){
											if(cw.getEndTimeInMs()>=RegimenNotification.OneDay){
												cw.setDayOffset(-1);
												mNotifications.add(cw);
												
											}
										}
									}
									
									// windows of tomorrow that begin before midnight
									Date tomorrow_date = new Date(now_date.getTime()+RegimenNotification.OneDay);
									// Generated for one day ahead; a window starting before that
									// day's start began today. It is kept with day offset +1.
									Map<SubjectTreatmentRegimenRecord, List<ComplianceWindow>> tomorrow_complience_map = CertiSoreCalculator.generateComplianceWindowsFromPatientRegimenList(subject_treatment_regimens,tomorrow_date);
									Set<SubjectTreatmentRegimenRecord> tomorrow_keyset = tomorrow_complience_map.keySet();
									for( SubjectTreatmentRegimenRecord k: tomorrow_keyset){
										List<ComplianceWindow> cws = tomorrow_complience_map.get(k);
										for( ComplianceWindow cw: cws){
											if(cw.getBeginTimeInMs()<0){
												cw.setDayOffset(+1);
												mNotifications.add(cw);
												
											}
										}
									}

								}
								
								// The template fetch below runs whether or not load_templates is
								// set. Templates always go into the display data, but they add
								// windows only when the subject regimens produced none.
								if(mNotifications.size()==0)
									load_templates = true;
								
									ArrayList<TreatmentRegimenRecord> subject_treatment_regimen_templates = getDBInterface().getTreatmentRegimenTemplate(study_id);
									if(subject_treatment_regimen_templates!=null){
										for(TreatmentRegimenRecord t:subject_treatment_regimen_templates){
											display_data.addTreatmentRegimen(t);
											if(load_templates)
												mNotifications.addAll(t.getTreatmentRegimen().generateComplianceWindows());
										}
									}
					
							}else{
								// With no subject regimens the study templates supply both the
								// display regimens and the windows.
								ArrayList<TreatmentRegimenRecord> subject_treatment_regimen_templates = getDBInterface().getTreatmentRegimenTemplate(study_id);
								if(subject_treatment_regimen_templates!=null){
									for(TreatmentRegimenRecord t:subject_treatment_regimen_templates){
										display_data.addTreatmentRegimen(t);
										mNotifications.addAll(t.getTreatmentRegimen().generateComplianceWindows());
									}
								}
								
							}
							// Sorted once all sources, including the day-offset windows, have been
							// merged.
							ComplianceUtils.sortComplianceWindows(mNotifications);
						}
						finally{
							mNotificationLock.unlock();
						}
				}else{
					// A Subject member whose data is not SubjectRegistrationData is logged out.
					loggout();
				}
			}
		}
		break;
		}
	}
	
	
	/**
	 * Loads every stored tag of the displayed subject into the display data, then asks it to
	 * update its selection on the UI thread; nothing happens unless both a subject and a study are
	 * set.
	 */
	private void setDisplayTagData(){
		DisplayData display_data = this.getDisplayData();
		String study_id = display_data.getStudyId( );
		String subject_id = display_data.getSubjectId();
		
		if(subject_id!=null && study_id!=null){
				ArrayList<String> subjects = new ArrayList<String>();
				subjects.add(subject_id);
				TagInfoRecord record;
				TagManifest tag_manifest = getDBInterface().getTagManifest(study_id, subjects);
				for(TagManifestRow m:tag_manifest.getTagManifestList()){
					record = getDBInterface().getTagData(m.getTagID());
					setTagInfoRecordToDisplayData(record);
				}
				display_data.setSelectedONUIThread();
		}
	}
	
	public RegimenNotification getRegimenNotification(String subjectID,ComplianceWindow complianceWindow){
		
		int medical_item = complianceWindow.getDoseCount();
		String alarmID = complianceWindow.getMedicationTypeIndicator();
		int windowID = complianceWindow.getWindowIndex();
		String treatmentRegimenID;
		// Subject regimens are keyed by their database id and templates by their regimen id,
		// matching how the notification was stored.
		if(complianceWindow.isPatientRegimen()){
			treatmentRegimenID = complianceWindow.getPatientRegimenDBID();
		}else{
			treatmentRegimenID = complianceWindow.getTreatmentRegimenID();
		}
		String studyID = complianceWindow.getStudyID();	
		// Looks up by study, subject, regimen, window index, medication type indicator and dose
		// count; whatever the store returns, including null, is passed back.
		RegimenNotification notification = IMC_notification_manager_db.getNotification(studyID, subjectID, treatmentRegimenID, windowID,alarmID,medical_item);
		
		return notification;
	}
	

    /**
     * One-off sync of a subject's regimens with no in-progress flags, so it runs independently of
     * the heartbeat; callback.finished comes from the INIT handlers.
     */
    public void syncSubjectDataINIT(InitDataFinished callback, SubjectRegistrationData patient_reg_data){
    	String study_id = patient_reg_data.getStudyID();
		String subjectID = patient_reg_data.getSubjectID();
		IDList subjects = new IDList();
		subjects.add(subjectID);
		mIMCCloudAPI.getSubjectDataManifest(getBaseContext(),study_id,subjects,new INITGetSubjectRegimenManifest(callback),mHandler,true);
	}
	


	

    /**
     * One-off monitor sync: fetches the subject-site map for the member's sites and stores the
     * subjects before calling callback.finished.
     */
    public void syncMonitorDataINIT(InitDataFinished callback, MonitorRegistrationData reg_data){
		String study_id =  reg_data.getStudyID(getBaseContext());
		IDList subjectSiteFilters = new IDList(reg_data.getListOfSites(study_id));
		mIMCCloudAPI.getSubjectSiteMap(getBaseContext(),study_id,new IDList(subjectSiteFilters),new INITGetSubjectDataManifest(callback),mHandler,true);
    }
    

    
    
    public interface InitDataFinished{
    	public void finished();
    }
    
    
	
	/**
	 * Starts a regimen sync only when the template manifest lists regimens or the subject manifest
	 * has subjects, and otherwise finishes at once; the tag manifest is not used.
	 */
	class INITGetSubjectRegimenManifest implements GetSubjectDataManifestCallback{
		
		private InitDataFinished mCallback;
		
		public INITGetSubjectRegimenManifest(InitDataFinished callback){
			mCallback = callback;
		}
		
		
		@Override
		public void started(CommandCode command_code) {
			
		}
		
		@Override
		public void invalidState(CommandCode command_code, APIState current_state, APIState required_state) {
			mCallback.finished();
		}
		
		@Override
		public void invalidCommand(CommandCode command_code) {
			mCallback.finished();
		}
		
		@Override
		public void getSubjectDataManifestSuccess(String study_id, IDList subjects, TagManifest tag_manifest, TreatmentRegimenManifest treatment_regimen_manifest, SubjectsTreatmentRegimenManifest subject_treatment_regimen_manifest) {
			if((treatment_regimen_manifest!=null&&!treatment_regimen_manifest.getRegimenList().isEmpty())||(subject_treatment_regimen_manifest!=null&&subject_treatment_regimen_manifest.getSubjectCount()>0)){
				new INITDoSyncTreatmentRegimen(mCallback,study_id,subjects,treatment_regimen_manifest,subject_treatment_regimen_manifest);
			}else{
				mCallback.finished();
			}
		}
		
		@Override
		public void failed(CommandCode command_code, CLOUD_API_ERROR_CODE error_code) {
			// A failure reported with NONE neither finishes nor notifies.
			if(error_code!=CLOUD_API_ERROR_CODE.NONE){
				mCallback.finished();
				notifyErrorListner(command_code, error_code);
			}
		}
		
	
		@Override
		public void failed(CommandCode command_code, CLOUD_APP_ERROR_CODE error_code) {
			mCallback.finished();
		}
		
		@Override
		public void cancel(CommandCode command_code) {
			mCallback.finished();
		}
	}
	
	
	
	/**
	 * Started by its constructor. It keeps no in-progress flag and does not remove regimens
	 * missing from the manifest; onDone reloads regimens and then calls the callback.
	 */
	class INITDoSyncTreatmentRegimen extends SyncTreatmentRegimen{
		private InitDataFinished mCallback;
		
		public INITDoSyncTreatmentRegimen(InitDataFinished callback,String study_id,IDList subject_list,TreatmentRegimenManifest treatment_regimen_manifest,SubjectsTreatmentRegimenManifest subject_treatment_regimen_manifest) {
			super(study_id,subject_list,treatment_regimen_manifest,subject_treatment_regimen_manifest);
			mCallback = callback;
			run();
		}
	
		@Override
		public TreatmentRegimenManifest getTreatmentRegimenManifest(String study_id) {
			return mTagDBDBInterface.getTreatmentRegimenManifest(study_id);
		}
	
		@Override
		public SubjectsTreatmentRegimenManifest getSubjectsTreatmentRegimenManifest(String study_id, IDList subjects) {
			return mTagDBDBInterface.getSubjectTreatmentRegimenManifest(study_id,subjects.getList());
		}
	
		@Override
		public TreatmentRegimenRecord getLocalTreatmentRegimenTemplateRecord(String study_id, String treatment_regimen_id) {
			return mTagDBDBInterface.getTreatmentRegimenTemplate(study_id, treatment_regimen_id);
		}
		
		@Override
		public SubjectTreatmentRegimenRecord getLocalSubjectTreatmentRegimenRecord(String record_id) {
			return mTagDBDBInterface.getSubjectsTreatmentRegimen(record_id);
		}
		
		@Override
		public void deleteTreatmentRegimenTemplate(String study_id, String treatment_regimen_id) {
			mTagDBDBInterface.deleteTreatmentRegimen(study_id, treatment_regimen_id);
		}
	
		@Override
		public void deleteSubjectTreatmentRegimen(String record_id) {
			mTagDBDBInterface.deleteSubjectTreatmentRegimens(record_id);
		}
		
		@Override
		public void setTreatmentRegimenTemplate(TreatmentRegimenRecord treatment_regimen_record) {
			RegistrationData reg = mIMCCloudAPI.getCloudCredentials().getRegistrationData();
			if(reg==null) return;
			if(reg.getMemberType()==MemberType.Subject){
				mTagDBDBInterface.setTreatmentRegimenTemplate(reg.getEmailAddress(), treatment_regimen_record);
			}else{
				mTagDBDBInterface.setTreatmentRegimenTemplate(treatment_regimen_record);
			}
		}
		
		@Override
		public void setSubjectTreatmentRegimen(SubjectTreatmentRegimenRecord subject_treatment_regimen_record) {
			RegistrationData reg = mIMCCloudAPI.getCloudCredentials().getRegistrationData();
			if(reg==null) return;
			if(reg.getMemberType()==MemberType.Subject){
				mTagDBDBInterface.setSubjectTreatmentRegimenTemplate(reg.getEmailAddress(), subject_treatment_regimen_record);
			}else{
				mTagDBDBInterface.setSubjectTreatmentRegimenTemplate(subject_treatment_regimen_record);
			}
		}
		
		@Override
		public void getTreatmentRegimenTemplate(String study_id,String treatment_regimen_record_id) {
			mIMCCloudAPI.getTreatmentRegimenTemplate(getBaseContext(), study_id, treatment_regimen_record_id,this,mHandler,true);
		}
		
		
		@Override
		public void getSubjectTreatmentRegimen(String study_id,String subject_id) {
			mIMCCloudAPI.getSubjectTreatmentRegimen(getBaseContext(),study_id,subject_id,this,mHandler,true);
		}

		
		@Override
		public void onDone() {
			// Reloads before finished() so the caller sees the synced regimens in the notification
			// list.
			loadTreatmentRegimens();
			mCallback.finished();
		}
		
		@Override
		public void failed(CommandCode command_code, CLOUD_API_ERROR_CODE error_code) {
			super.failed(command_code,error_code);
			notifyErrorListner(command_code, error_code);
			
		}
	
	}
    
    /**
     * Monitor-type members have their subjects stored, then finish. Subject members chain into
     * syncSubjectDataINIT with the same callback, which finishes later, and other member types
     * finish at once.
     */
    class INITGetSubjectDataManifest implements GetSubjectSiteMapCallback{
		
		private InitDataFinished mCallback;
		
		
		INITGetSubjectDataManifest(InitDataFinished callback){
			mCallback = callback;
		}
	

		@Override
		public void getSubjectSiteMapSuccess(String study_id, IDList subject_site_filter, SubjectSiteMap subject_site_map) {
			// The registration data is used without a null check, so a logout before the answer
			// arrives would fail here.
			switch (getRegistrationData().getMemberType()) {
			
			case Admin:
			case Monitor:
			case Coordinator:
			case SuperUser:
			case SuperAdmin:
				new OffThreadRunner().execute(new INITGetMonitorSubjects(subject_site_map));
				break;
			case Subject:
				syncSubjectDataINIT(mCallback,(SubjectRegistrationData)getRegistrationData());
				break;
			default:
				doDone();
				break;
			}
		}

	

		@Override
		public void started(CommandCode command_code) {
			
		}
	
		@Override
		public void cancel(CommandCode command_code) {
			doDone();
		}
	
		@Override
		public void failed(CommandCode command_code, CLOUD_API_ERROR_CODE error_code) {
			// Unlike the heartbeat handler, a failure with NONE also finishes and is reported.
			doDone();
			notifyErrorListner(command_code, error_code);
		}
	
		@Override
		public void invalidState(CommandCode command_code, APIState current_state, APIState required_state) {
			doDone();
		}
	
		@Override
		public void failed(CommandCode command_code, CLOUD_APP_ERROR_CODE error_code) {
			doDone();
		}
	
		@Override
		public void invalidCommand(CommandCode command_code) {
			doDone();
		}
		
		private void doDone(){
			mCallback.finished();
		}
		
		
		/**
		 * Stores each subject of the map with its site, with no broadcast and no tag sync, then
		 * finishes.
		 */
		class INITGetMonitorSubjects implements OffThreadRunnerProccessor{
	
			private SubjectSiteMap mSubjectSiteMap;
	
			INITGetMonitorSubjects(SubjectSiteMap subject_site_map){
				mSubjectSiteMap = subject_site_map;
			}
			
			@Override
			public void doProccessing() {
				Set<String> keySet = mSubjectSiteMap.getKeySet();
				for(String k:keySet){
					String site_id = mSubjectSiteMap.getSite(k);
					
					
					mTagDBDBInterface.setSubject(mSubjectSiteMap.getStudyId(), site_id, k, false);
	
				}
			}
	
			@Override
			public void finished() {
				doDone();
			}
	
			@Override
			public void canceled() {
				doDone();
			}		
		}
	}
    
    
    
    public static boolean isSameDay(Date date1, Date date2) {
        // SimpleDateFormat uses the default time zone, so this compares calendar days on the
        // device; a new formatter per call avoids sharing one across threads.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");     
        String s1 = sdf.format(date1);     
        String s2 = sdf.format(date2); 
        return s1.equals(s2);      
    }


    /** Counts logouts; a login still running at a logout ends without logging in, online or offline. */
    private int mLogoutCount = 0;

    /**
     * Result handler of an online login. API failures and success are dropped once a logout has
     * happened since it was created, while the other callbacks are still forwarded to the
     * listeners.
     */
    private class DoLogin implements LoginCallback{
    	
    	private String mEmail;
    	private String mPassword;
    	/**
    	 * Field initialisers run during construction, so this holds the logout count at the time
    	 * the login started.
    	 */
    	private final int mLogoutCountAtStart = mLogoutCount;
    	
    	public DoLogin(String email, String password){
    		mEmail = email;
    		mPassword = password;
    	}
    	
		@Override
		public void started(CommandCode command_code) {
			if(mLoginCallback!=null){
				mLoginCallback.logginStarted();
			}
		}
		
		@Override
		public void cancel(CommandCode command_code) {
			if(mLoginCallback!=null){
				mLoginCallback.logginCancel();
			}
		}
		
		@Override
		public void failed(CommandCode command_code, CLOUD_API_ERROR_CODE error_code) {
			if(mLogoutCountAtStart != mLogoutCount) return;
			// An unreachable cloud makes the login fall back to the stored credentials, and the
			// connection loop is restarted for a later online login.
			if(error_code == CLOUD_API_ERROR_CODE.API_COMMAND_ERROR_NETWORK_COMMUNICATION){
				logginOffline(mEmail, mPassword);
				startTimer();
			}else{
				notifyErrorListner(command_code, error_code);
			}
		}
		
		@Override
		public void invalidState(CommandCode command_code, APIState current_state, APIState required_state) {
			if(mLoginCallback!=null){
				mLoginCallback.logginInvalidState(current_state, required_state);
			}
		}
		
		@Override
		public void failed(CommandCode command_code, CLOUD_APP_ERROR_CODE error_code) {
			if(mErrorCallback!=null){
				mErrorCallback.failed(command_code);
			}
		}
		
		@Override
		public void invalidCommand(CommandCode command_code) {
			if(mErrorCallback!=null){
				mErrorCallback.failed(command_code);
			}
		}
		
		@Override
		public synchronized void loginSuccess(RegistrationData registration_data) {
			if(mLogoutCountAtStart != mLogoutCount) return;
			if(registration_data!=null && mLoginCallback!=null && registration_data instanceof SubjectRegistrationData){
				mLoginCallback.selectPatient((SubjectRegistrationData)registration_data);
			}
			if(mIMCCloudAPI.getCloudCredentials().saveCredentials(mEmail, mPassword, registration_data, false)){
				doLoginSuccess(registration_data);
			}else{
				notifyErrorListner(CommandCode.REGISTER, CLOUD_API_ERROR_CODE.RECOVERABLE_API_COMMAND_ERROR_NOT_AUTHORIZED);
			}
		}
    }

	
	/**
	 * Compares the registration the cloud returns now with the stored one and reports
	 * STUDY_UPDATED or NO_MEMBERS_ERROR through the error listener. It does not log anyone out
	 * itself.
	 */
	private LoginCallback accountCheckLoginCallback = new LoginCallback() {
		
		@Override
		public void loginSuccess(RegistrationData registration_data) {
			Log.i("syncData", "loginSuccess registration_data="+registration_data);
			if(registration_data!=null){
				if(registration_data instanceof MonitorRegistrationData){
					MonitorRegistrationData reg = (MonitorRegistrationData)registration_data;
					ArrayList<String> studyList = reg.getListOfStudies();
					// An empty fresh study list means no memberships remain; a stored registration
					// that is null or a subject means the study set changed.
					if(studyList != null && !studyList.isEmpty()){
						RegistrationData cr = getRegistrationData();
						if(cr != null && !(cr instanceof SubjectRegistrationData)){
							// Despite its name, newStudyList holds the stored studies. Equal sizes
							// compare each stored study, so stored [A,B] against fresh [A,C]
							// reports STUDY_UPDATED once, for B.
							ArrayList<String> newStudyList = (cr instanceof MonitorRegistrationData) ? ((MonitorRegistrationData)cr).getListOfStudies() : null;
							if(newStudyList != null && !newStudyList.isEmpty() && newStudyList.size() == studyList.size()){
								for(String s : newStudyList){
									if(!studyList.contains(s)){
										notifyErrorListner(CommandCode.REGISTER, CLOUD_API_ERROR_CODE.STUDY_UPDATED);
									}
								}
							}else{
								notifyErrorListner(CommandCode.REGISTER, CLOUD_API_ERROR_CODE.STUDY_UPDATED);
							}
						}else{
							notifyErrorListner(CommandCode.REGISTER, CLOUD_API_ERROR_CODE.STUDY_UPDATED);
						}
					}else{
						notifyErrorListner(CommandCode.REGISTER, CLOUD_API_ERROR_CODE.NO_MEMBERS_ERROR);
					}
				}else if(registration_data instanceof SubjectRegistrationData){
					SubjectRegistrationData reg = (SubjectRegistrationData)registration_data;
					// Picks the default patient so getStudyID has a study to return.
					reg.setDefaultSelectedPatient();
					String study_id = reg.getStudyID();
					// No study means no memberships; a stored registration that is null or a
					// monitor, or a different study, means the study changed.
					if(study_id == null){
						notifyErrorListner(CommandCode.REGISTER, CLOUD_API_ERROR_CODE.NO_MEMBERS_ERROR);
					}else{
						RegistrationData cr = getRegistrationData();
						if(cr != null && !(cr instanceof MonitorRegistrationData)){
							if(!study_id.equals(((SubjectRegistrationData)cr).getStudyID())){
								notifyErrorListner(CommandCode.REGISTER, CLOUD_API_ERROR_CODE.STUDY_UPDATED);
							}
						}else{
							notifyErrorListner(CommandCode.REGISTER, CLOUD_API_ERROR_CODE.STUDY_UPDATED);
						}
					}
				}
			}
		}
		
		@Override
		public void invalidState(CommandCode command_code, APIState current_state, APIState required_state) {
			Log.i("accountCheck", "invalidState command_code="+command_code);
		}
		
		@Override
		public void failed(CommandCode command_code, CLOUD_API_ERROR_CODE error_code) {
			Log.i("accountCheck", "failed command_code="+command_code);
			Log.i("accountCheck", "failed error_code="+error_code);
			// Network errors are not reported, since the next heartbeat queues another account
			// check; every other error goes to the listener.
			if(error_code != CLOUD_API_ERROR_CODE.API_COMMAND_ERROR_NETWORK_COMMUNICATION){
				notifyErrorListner(command_code, error_code);
			}
		}
		
		@Override
		public void failed(CommandCode command_code, CLOUD_APP_ERROR_CODE error_code) {
			Log.i("accountCheck", "failed 2 command_code="+command_code);
			Log.i("accountCheck", "failed 2 error_code="+error_code);
		}
		
		@Override
		public void invalidCommand(CommandCode command_code) {
			Log.i("accountCheck", "invalidCommand command_code="+command_code);
		}
		
		@Override
		public void cancel(CommandCode command_code) {}
		
		@Override
		public void started(CommandCode command_code) {}
	};
    

}
