/*
 * Sends cloud commands through a background service and turns its replies into typed callbacks.
 * Each command method first checks the shared API state, then packs a command code, the base URL
 * and its arguments into an Intent for RESTAPIV2Services. A matching inner ReceiverCallback,
 * wrapped in an IMCCloudResultReceiver bound to the caller's Handler, reads the result Bundle and
 * calls the caller's callback. All of them share the mAPIState field: connect moves it toward
 * CONNECTED, register moves it toward REGISTERED, some errors move it back, and loggout resets it.
 * Unless RESTAPIG2.enabled is set, most data commands need REGISTERED, so callers run connect,
 * then register, then data commands.
 */
package imc.cloud.api;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import imc.cloud.R;
import imc.cloud.util.IDList;
import imc.cloud.util.SubjectSiteMap;
import imc.cloud.util.TagInfoRecordList;
import imc.database.TagInfoRecord;
import imc.subjects.SubjectInfoRecord;
import imc.tag.security.KeyStoreManager;

import java.io.Serializable;

/**
 * One instance owns the credentials and the API state. The inner receiver classes are non-static,
 * so each result that arrives updates the mAPIState of the instance that sent the command.
 */
public class IMCCloudAPIV2 {
	
	/**
	 * state of the API. The API cloud access can be in one of several states. Some cloud functionality is only enabled in some states.
	 * CONNECTING - CONNECT is in the process of finding the cloud. CONNECTED indicates that the cloud was found and that the site is up and running.
	 * REGISTERING - REGISTER is the process of connecting to the cloud with valid credentials
	 * REGISTERED - the cloud is ready and able to respond to commands
	 */
	public enum APIState {
		/**
		 * The int tags group the states into three levels: 0 for NOT_CONNECTED and CONNECTING, 1
		 * for CONNECTED and REGISTERING, and 2 for REGISTERED. Each transitional state shares the
		 * level of the state it starts from.
		 */
		NOT_CONNECTED(0), CONNECTING(0), CONNECTED(1), REGISTERING(1), REGISTERED(2);
		
		private int mValuel;
		
		APIState(int valuel){
			mValuel = valuel;
		}
		
		/**
		 * Returns the level given in the constructor. For example, REGISTERING.getValuel() is 1,
		 * the same as CONNECTED.
		 */
		public int getValuel(){
			return mValuel;
		}
	}
	
	/**
	 * Starts at NOT_CONNECTED. The Connect and Register constructors and their handlers write it,
	 * the data-command error handlers write it, and loggout writes it. The command methods read it
	 * to decide whether a request may go out. It is protected, so subclasses can read and change
	 * it too.
	 */
	protected APIState mAPIState = APIState.NOT_CONNECTED;
	private String mCloudBaseURL;
	private CloudCredentials mCloudCredentials;
	
	/**
	 * Constructor for the cloud API. This is the primary interface to the cloud. 
	 * @param context application context used to find the cloud URL from resources
	 * @param keyStoreManager key store manager used for the user credentials
	 */
	public IMCCloudAPIV2(Context context, KeyStoreManager keyStoreManager){
		// The URL is read from resources only once, here. Every intent copies this value as
		// "base_url", so a changed resource takes effect only in a new instance.
		mCloudBaseURL = context.getString(R.string.cloud_url);
		// The credentials object is built from the same context and key store manager that the
		// caller passed in.
		mCloudCredentials = new CloudCredentials(context, keyStoreManager);
		// Registers the credentials as a listener on the key store manager, so the manager keeps a
		// reference to them for as long as it lives.
		keyStoreManager.addKeyStoarListner(mCloudCredentials);
	}
	
	/**
	 * Get the base URL for the cloud api.
	 * @return the base URL of the cloud API.
	 */
	protected String getBaseURL(){
		return mCloudBaseURL;
	}
	
	/**
	 * Get the state of the cloud connection. The state refers to the methodology for accessing the API
	 * @return the APIState representing the state of the API
	 */
	public APIState getState(){
		return mAPIState;
	}
	
	/**
	 * get the cloud credentials class used by the API.
	 * @return the CloudCredentials object being used by the cloud API.
	 */
	public CloudCredentials getCloudCredentials(){
		return mCloudCredentials;
	}
	
	/**
	 * Connect establishes a connection with the cloud if the cloud URL is valid and the cloud is active.
	 * After this method it will be possible to register.
	 * @param context application context that is needed to start the service
	 * @param connectCallback callback used to notify the process of cloud connection
	 * @param handler the handler the result receiver posts to
	 */
	public synchronized void connect(Context context, ConnectCallback connectCallback, Handler handler){
		// Building Connect sets the state to CONNECTING and fires started() right away, before the
		// service is even asked to run. Connect has no state check, so calling it while REGISTERED
		// also drops the state to CONNECTING.
		IMCCloudResultReceiver receiver = new IMCCloudResultReceiver(new Connect(connectCallback), handler);
        // ACTION_SYNC with an explicit component: the intent always goes to RESTAPIV2Services,
        // which picks the work to do from the "command_code" extra.
        Intent intent = new Intent(Intent.ACTION_SYNC, null, context, RESTAPIV2Services.class);
        intent.putExtra("receiver", receiver);
        intent.putExtra("command_code", CommandCode.CONNECT);
        intent.putExtra("base_url", mCloudBaseURL);
        // Unlike the data commands, connect sends no "priority" extra, only the receiver, the
        // command code and the base URL.
        startService(CommandCode.CONNECT, context, connectCallback, intent);
        
	}

	/**
	 * the callback class for a connect command. Connect takes a Handler callback and can return success, failed or canceled.
	 *
	 */
	public interface ConnectCallback extends CommandCallback{
		/**
		 * Called after the service reports success. By then mAPIState is already CONNECTED.
		 */
		void connectionSuccess();
	}

	/**
	 * request the study information from the cloud
	 * @param context application context that is needed to start the service
	 * @param studyID the study to query
	 * @param getStudyInformationCallback callback used to return the result
	 * @param handler the handler the result receiver posts to
	 * @param bIgnoreBusy priority flag passed to the service
	 */
	protected void getStudyInformationV2(Context context, String studyID, GetStudyInformationCallback getStudyInformationCallback, Handler handler, boolean bIgnoreBusy){
		// The state check applies only when RESTAPIG2.enabled is false. When it is true, the
		// request goes out in any state.
		if(!RESTAPIG2.enabled)
		{
			// The check needs a callback to report to. With a null callback the request is sent
			// whatever the state is, because there is nobody to tell about invalidState.
			if(getStudyInformationCallback != null && mAPIState != APIState.REGISTERED){
				getStudyInformationCallback.invalidState(CommandCode.V2_GET_STUDY_INFORMATION, mAPIState, APIState.REGISTERED);
				return;
			}
		}

		// Building GetStudyInformation calls started() right away but leaves mAPIState unchanged.
		IMCCloudResultReceiver receiver = new IMCCloudResultReceiver(new GetStudyInformation(getStudyInformationCallback), handler);
		Intent intent = new Intent(Intent.ACTION_SYNC, null, context, RESTAPIV2Services.class);
		intent.putExtra("receiver", receiver);
		intent.putExtra("command_code", CommandCode.V2_GET_STUDY_INFORMATION);
		intent.putExtra("base_url", getBaseURL());
		// The bIgnoreBusy flag travels under the "priority" key. This class only passes it on to
		// the service.
		intent.putExtra("priority", bIgnoreBusy);
		
		intent.putExtra("study_id", studyID);

        startService(CommandCode.V2_GET_STUDY_INFORMATION, context, getStudyInformationCallback, intent);		
	}
	
	/**
	 * Register sends the registration credentials to the cloud.
	 * @param context application context that is needed to start the service
	 * @param emailAddress email address associated with user
	 * @param key ID token subject key
	 * @param password password associated with email address
	 * @param loginCallback callback used to return the result of registering. can be success, failed or cancel. 
	 * @param handler the handler the result receiver posts to
	 * @param forceRegister register even when the API is not in the CONNECTED state
	 */
	public synchronized void register(Context context, String emailAddress, String key, String password, LoginCallback loginCallback, Handler handler, Boolean forceRegister){
		// Register needs CONNECTED unless forceRegister is true. For example, with the state at
		// NOT_CONNECTED and forceRegister false, the callback gets invalidState(REGISTER,
		// NOT_CONNECTED, CONNECTED) and nothing is sent. With a null loginCallback the check is
		// skipped and the request goes out.
		if(loginCallback != null && mAPIState != APIState.CONNECTED && !forceRegister){
			loginCallback.invalidState(CommandCode.REGISTER, mAPIState, APIState.CONNECTED);
			return;
		}
		// Building Register sets the state to REGISTERING and fires started() before the intent is
		// sent.
		IMCCloudResultReceiver receiver = new IMCCloudResultReceiver(new Register(loginCallback), handler);
		Intent intent = new Intent(Intent.ACTION_SYNC, null, context, RESTAPIV2Services.class);
		intent.putExtra("receiver", receiver);
		intent.putExtra("command_code", CommandCode.REGISTER);
		intent.putExtra("base_url", mCloudBaseURL);
		// The credentials go to the service as plain string extras: the e-mail, the password, and
		// the key under "IDTOKEN_SUB_KEY".
		intent.putExtra("email_address", emailAddress);
		intent.putExtra("password", password);
		intent.putExtra("IDTOKEN_SUB_KEY", key);
        startService(CommandCode.REGISTER, context, loginCallback, intent);
	}
	
	/**
	 * the callback class for a register command. Register takes a Handler callback and can return success, failed or canceled.
	 *
	 */
	public interface LoginCallback extends CommandCallback{
		/**
		 * register was successful.
		 * @param registrationData information about the site and study and user
		 */
		void loginSuccess(RegistrationData registrationData);
	}
	
	/**
	 * the callback class for a get study information command.
	 *
	 */
	public interface GetStudyInformationCallback extends CommandCallback{
		/**
		 * the study information was received.
		 * @param studyID the study the information belongs to
		 * @param studyOptions the options of the study
		 * @param objectsArray additional data
		 */
		void getStudyInformationSuccess(String studyID, StudyOptions studyOptions, Object[] objectsArray);
	}
	
	/**
	 * logout of the application.
	 * @param context the application context used by the IMCCloudAPI
	 */
	public synchronized void loggout(Context context){
		// Logging out runs in a fixed order: first clear any monitor study/site selection, then
		// deal with the stored credentials, then reset the state, and last clear the service's
		// static authorization info.
		RegistrationData regData = getCloudCredentials().getRegistrationData();
		// Only registration data of the MonitorRegistrationData subtype has study/site data to
		// clear. Other types skip this step.
		if(regData instanceof MonitorRegistrationData){
			((MonitorRegistrationData)regData).clearStudySite(context);
		}
		// The RESTAPIG2.enabled flag chooses between clearing the credentials outright and saving
		// them with the flag true.
		if(RESTAPIG2.enabled)
		{
			getCloudCredentials().clearCredentials();
		}
		else
		{
			getCloudCredentials().saveCredentials(true);
		}
		// After logout, any state-checked command reports invalidState until connect and register
		// succeed again.
		mAPIState = APIState.NOT_CONNECTED;
		// A static call, so it affects authorization info kept by the service class itself, not
		// just this instance.
		RESTAPIV2Services.clearAuthorizationInfo();
	}
	
	/**
	 * method and callback class for getting the tag status of a list of subjects
	 */
	public void getSubjectDataManifest(Context context, String studyID, IDList subjectList, GetSubjectDataManifestCallback subjectCallback, Handler handler, boolean bIgnoreBusy){
		if(!RESTAPIG2.enabled)
		{
			if(subjectCallback != null && mAPIState != APIState.REGISTERED){
				subjectCallback.invalidState(CommandCode.V2_GET_SUBJECT_DATA_MANIFEST, mAPIState, APIState.REGISTERED);
				return;
			}
		}

		IMCCloudResultReceiver receiver = new IMCCloudResultReceiver(new GetSubjectDataManifest(subjectCallback), handler);
		Intent intent = new Intent(Intent.ACTION_SYNC, null, context, RESTAPIV2Services.class);
		intent.putExtra("receiver", receiver);
		intent.putExtra("command_code", CommandCode.V2_GET_SUBJECT_DATA_MANIFEST);
		intent.putExtra("base_url", getBaseURL());
		intent.putExtra("priority", bIgnoreBusy);
		intent.putExtra("study_id", studyID);
		// The IDList is placed in the intent as an extra. The service reports it back under the
		// same "subject_ids" key so the caller can match a reply to its request.
		intent.putExtra("subject_ids", subjectList);
		startService(CommandCode.V2_GET_SUBJECT_DATA_MANIFEST, context, subjectCallback, intent);
	}
	
	public interface GetSubjectDataManifestCallback extends CommandCallback{
		void getSubjectDataManifestSuccess(String studyID, IDList requestingSubjectIDList,
											TagManifest tagManifest,
											TreatmentRegimenManifest regiTplateManifest,
											SubjectsTreatmentRegimenManifest subjectsRegiManifest);
	}
	
	/**
	 * Receives the result of a connect command. It moves mAPIState between NOT_CONNECTED,
	 * CONNECTING and CONNECTED.
	 */
	class Connect implements ReceiverCallback{

		private ConnectCallback mCallback;
		
		public Connect(ConnectCallback callback) {
			// The state is set in the constructor, so it changes as soon as connect() builds the
			// receiver, even before the service has started.
			mAPIState = APIState.CONNECTING;
			mCallback = callback;
			if(callback != null){
				callback.started(CommandCode.CONNECT);
			}
		}

		/**
		 * An invalid command sets the state back to NOT_CONNECTED, so register() is refused
		 * afterwards unless forced.
		 */
		public void onInvalidCommand() {
			mAPIState = APIState.NOT_CONNECTED;
			if(mCallback != null){
				mCallback.invalidCommand(CommandCode.CONNECT);
			}
		}

		/**
		 * Success needs nothing from the Bundle: reaching this handler is enough to mark the cloud
		 * as CONNECTED.
		 */
		public void onSuccess(int commandCode, Bundle resultData) {
			mAPIState = APIState.CONNECTED;
			if(mCallback != null){
				mCallback.connectionSuccess();
			}
		}

		public void onCanceled() {
			mAPIState = APIState.NOT_CONNECTED;
			if(mCallback != null){
				mCallback.cancel(CommandCode.CONNECT);
			}
		}

		/**
		 * The state always returns to NOT_CONNECTED, but the callback hears about the failure only
		 * when the Bundle has an "error_code". Without that key, no callback method is called.
		 */
		public void onError(int commandCode, Bundle resultData) {
			mAPIState = APIState.NOT_CONNECTED;
			if(null != mCallback && resultData.containsKey("error_code")){
				mCallback.failed(CommandCode.CONNECT, (CLOUD_API_ERROR_CODE)resultData.getSerializable("error_code"));
			}
		}
		
	}
	
	/**
	 * Receives the result of a register command. It moves mAPIState among REGISTERING, REGISTERED,
	 * CONNECTED and NOT_CONNECTED.
	 */
	class Register implements ReceiverCallback{

		private LoginCallback mCallback;
		
		public Register(LoginCallback callback) {
			mAPIState = APIState.REGISTERING;
			mCallback = callback;
			if(callback != null){
				callback.started(CommandCode.REGISTER);
			}
		}

		/**
		 * An invalid register command leaves the connection usable, so the state goes back to
		 * CONNECTED rather than NOT_CONNECTED.
		 */
		public void onInvalidCommand() {
			mAPIState = APIState.CONNECTED;
			if(mCallback != null){
				mCallback.invalidCommand(CommandCode.REGISTER);
			}
		}

		public void onSuccess(int commandCode, Bundle resultData) {
			// Success counts only when the service returned a "response" entry. Without it, the
			// state drops back to CONNECTED and failed(REGISTER, API_COMMAND_NON_ERROR) is
			// reported.
			if(resultData.containsKey("response")){
				RegistrationData response = ((RegistrationData)resultData.getSerializable("response"));
				
				// REGISTERED is set before loginSuccess runs, so a command started from inside the
				// callback already passes the state check.
				mAPIState = APIState.REGISTERED;
				if(null != mCallback){
					mCallback.loginSuccess(response);
				}
			}
			else{
				mAPIState = APIState.CONNECTED;
				if(mCallback != null){
					mCallback.failed(CommandCode.REGISTER, CLOUD_API_ERROR_CODE.API_COMMAND_NON_ERROR);
				}
			}
		}

		/**
		 * A cancelled registration keeps the connection, so the state returns to CONNECTED.
		 */
		public void onCanceled() {
			mAPIState = APIState.CONNECTED;
			if(mCallback != null){
				mCallback.cancel(CommandCode.REGISTER);
			}
		}

		/**
		 * The state defaults to CONNECTED. A network communication error lowers it further, to
		 * NOT_CONNECTED, so the next step must be connect() rather than register().
		 */
		public void onError(int commandCode, Bundle resultData) {
			mAPIState = APIState.CONNECTED;
			CLOUD_API_ERROR_CODE errorCode = null;
			if(resultData.containsKey("error_code")){
				errorCode = ((CLOUD_API_ERROR_CODE)resultData.getSerializable("error_code"));
				if(errorCode == CLOUD_API_ERROR_CODE.API_COMMAND_ERROR_NETWORK_COMMUNICATION){
					mAPIState = IMCCloudAPIV2.APIState.NOT_CONNECTED;
				}
			}
			// failed() is reported only when an error code was found. A Bundle without
			// "error_code" changes the state but gives the callback no notice.
			if(null != mCallback){
				if(null != errorCode){
					mCallback.failed(CommandCode.REGISTER, errorCode);
				}
			}
		}
	}
	
	/**
	 * Receives the result of a study-information request. It calls started() when built and
	 * changes mAPIState only when the cloud reports an authorization error.
	 */
	class GetStudyInformation implements ReceiverCallback{
		private GetStudyInformationCallback mCallback;

		public GetStudyInformation(GetStudyInformationCallback callback) {
			mCallback = callback;
			if(callback != null){
				callback.started(CommandCode.V2_GET_STUDY_INFORMATION);
			}
		}

		public void onInvalidCommand() {
			if(mCallback != null){
				mCallback.invalidCommand(CommandCode.V2_GET_STUDY_INFORMATION);
			}
		}

		public void onSuccess(int commandCode, Bundle resultData) {
			if(mCallback != null){
				// Both keys must be present. The StudyOptions object is read from the
				// "subject_site_map" entry, and the third argument to the success callback is
				// always null.
				if(resultData.containsKey("study_id") && resultData.containsKey("subject_site_map")){
					String studyID = resultData.getString("study_id");
					StudyOptions studyOptions = ((StudyOptions)resultData.getSerializable("subject_site_map"));
					mCallback.getStudyInformationSuccess(studyID, studyOptions, null);
				}
				else{
					if(mCallback != null){
						mCallback.failed(CommandCode.V2_GET_STUDY_INFORMATION, CLOUD_API_ERROR_CODE.API_COMMAND_NON_ERROR);
					}
				}
			}
		}

		public void onCanceled() {
			if(mCallback != null){
				mCallback.cancel(CommandCode.V2_GET_STUDY_INFORMATION);
			}
		}

		/**
		 * Same error pattern as the other data commands. A coded error is passed on as is. A
		 * NOT_AUTHORIZED code also lowers the state from REGISTERED to CONNECTED, so state-checked
		 * commands are refused until register() succeeds again.
		 */
		public void onError(int commandCode, Bundle resultData) {
			if(resultData.containsKey("error_code")){
			  CLOUD_API_ERROR_CODE errCode = ((CLOUD_API_ERROR_CODE)resultData.getSerializable("error_code")); 
				if(errCode == CLOUD_API_ERROR_CODE.RECOVERABLE_API_COMMAND_ERROR_NOT_AUTHORIZED)
				{
					mAPIState = APIState.CONNECTED;
				}
				if(null != mCallback){
					mCallback.failed(CommandCode.V2_GET_STUDY_INFORMATION, errCode);
					// This return keeps the fallback below from reporting a second failure for the
					// same error.
					return;
				}
			}

			// Reached when the Bundle has no "error_code", or when there is no callback. In the
			// first case the caller gets failed with NONE.
			if(null != mCallback){
				mCallback.failed(CommandCode.V2_GET_STUDY_INFORMATION, CLOUD_API_ERROR_CODE.NONE);
			}
		}
	}
	
	/**
	 * Receives the result of a subject data manifest request and hands all five results to the
	 * callback in one call.
	 */
	class GetSubjectDataManifest implements ReceiverCallback{

		private GetSubjectDataManifestCallback mCallback;

		public GetSubjectDataManifest(GetSubjectDataManifestCallback callback) {
			mCallback = callback;
			if(callback != null){
				callback.started(CommandCode.V2_GET_SUBJECT_DATA_MANIFEST);
			}
		}

		public void onInvalidCommand() {
			if(mCallback != null){
				mCallback.invalidCommand(CommandCode.V2_GET_SUBJECT_DATA_MANIFEST);
			}
		}

		public void onSuccess(int commandCode, Bundle resultData) {
			if(mCallback != null){
				// All five keys must be present for success. If any one is missing, the whole
				// reply is rejected with RETURN_PARAMATERS_INCORRECT, a different code from the
				// API_COMMAND_NON_ERROR used by the other handlers here.
				if(resultData.containsKey("study_id") && resultData.containsKey("subject_ids") && resultData.containsKey("cloud_subject_tag_manifest")
						&&  resultData.containsKey("regimen_manifest_template") 	
						&& resultData.containsKey("subject_regimen_manifest")){	
					String studyID = resultData.getString("study_id");
					IDList requestingSubjectIDList = ((IDList)resultData.getSerializable("subject_ids"));
					TagManifest tagManifest = ((TagManifest)resultData.getSerializable("cloud_subject_tag_manifest"));
					TreatmentRegimenManifest regiTplateManifest = ((TreatmentRegimenManifest)resultData.getSerializable("regimen_manifest_template"));
					SubjectsTreatmentRegimenManifest subjectsRegiManifest = ((SubjectsTreatmentRegimenManifest)resultData.getSerializable("subject_regimen_manifest"));
					mCallback.getSubjectDataManifestSuccess(studyID, requestingSubjectIDList, tagManifest, 
																					regiTplateManifest, subjectsRegiManifest);
				}
				else{
					if(mCallback != null){
						mCallback.failed(CommandCode.V2_GET_SUBJECT_DATA_MANIFEST, CLOUD_API_ERROR_CODE.RETURN_PARAMATERS_INCORRECT);
					}
				}
			}
		}

		public void onCanceled() {
			if(mCallback != null){
				mCallback.cancel(CommandCode.V2_GET_SUBJECT_DATA_MANIFEST);
			}
		}

		/**
		 * Same error pattern as GetStudyInformation.onError: a NOT_AUTHORIZED code lowers the
		 * state to CONNECTED, a coded error is passed on, and a missing code becomes NONE.
		 */
		public void onError(int commandCode, Bundle resultData) {
			if(resultData.containsKey("error_code")){
			  CLOUD_API_ERROR_CODE errCode = ((CLOUD_API_ERROR_CODE)resultData.getSerializable("error_code")); 
				if(errCode == CLOUD_API_ERROR_CODE.RECOVERABLE_API_COMMAND_ERROR_NOT_AUTHORIZED)
				{
					mAPIState = APIState.CONNECTED;
				}
				if(null != mCallback){
					mCallback.failed(CommandCode.V2_GET_SUBJECT_DATA_MANIFEST, errCode);
					return;
				}
			}

			if(null != mCallback){
				mCallback.failed(CommandCode.V2_GET_SUBJECT_DATA_MANIFEST, CLOUD_API_ERROR_CODE.NONE);
			}
		}
	}

	public interface GetSubjectCallback extends CommandCallback{
		void getSubjectDataSuccess(SubjectInfoRecord subjectInfoRecord);
	}
	
	/**
	 * Uploads one tag record for a subject. Both the old and the new subject ID are sent, the new
	 * one under "subject_id" and the old one under "old_subject_id", so the service can handle a
	 * subject whose ID has changed.
	 */
	protected void sendTagDataV2(Context context, String studyID, String siteID, 
												String subjectOldID, String subjectNewID,
												String exportedBy, TagInfoRecord recordInfo,
												SendTagDataCallback sendTagDataCallback, Handler handler, boolean bIgnoreBusy){
		if(!RESTAPIG2.enabled)
		{
			if(null != sendTagDataCallback && mAPIState != APIState.REGISTERED){
				sendTagDataCallback.invalidState(CommandCode.V2_SEND_TAG_DATA, mAPIState, APIState.REGISTERED);
				return;
			}
		}

		IMCCloudResultReceiver receiver = new IMCCloudResultReceiver(new SendTagData(sendTagDataCallback), handler);
		Intent intent = new Intent(Intent.ACTION_SYNC, null, context, RESTAPIV2Services.class);
		intent.putExtra("receiver", receiver);
		intent.putExtra("command_code", CommandCode.V2_SEND_TAG_DATA);
		intent.putExtra("base_url", getBaseURL());
		intent.putExtra("priority", bIgnoreBusy);
		
		intent.putExtra("study_id", studyID);
		intent.putExtra("site_id", siteID);
		intent.putExtra("subject_id", subjectNewID);
		intent.putExtra("old_subject_id", subjectOldID);
		
		// The cast makes the record a Serializable extra. A TagInfoRecord instance that is not
		// Serializable would throw ClassCastException here, before any service is started.
		intent.putExtra("record_info", (Serializable) recordInfo);
		intent.putExtra("uploader", exportedBy);
        startService(CommandCode.V2_SEND_TAG_DATA, context, sendTagDataCallback, intent);
	}
	
	/**
	 * Adds a failed overload that carries the affected tag record, used for the integrity errors
	 * handled in SendTagData.onError.
	 */
	public interface SendTagDataCallback extends CommandCallback{
		void sendTagDataSuccess(TagInfoRecord tagDataRecord, String studyID, String siteID, 
													String subjectOldID, String subjectNewID, String subjectReturnID);
		void failed(CommandCode commandCode, CLOUD_API_ERROR_CODE errorCode,
				TagInfoRecord tagRecordInfo);
	}
	
	/**
	 * Receives the result of a tag-data upload and passes back the stored record and the subject
	 * IDs the service returned.
	 */
	class SendTagData implements ReceiverCallback{

		private SendTagDataCallback mCallback;
		
		public SendTagData(SendTagDataCallback callback) {
			mCallback = callback;
			if(callback != null){
				callback.started(CommandCode.V2_SEND_TAG_DATA);
			}
		}

		public void onInvalidCommand() {
			if(mCallback != null){
				mCallback.invalidCommand(CommandCode.V2_SEND_TAG_DATA);
			}
		}

		public void onSuccess(int commandCode, Bundle resultData) {
			if(mCallback != null){
				// Only "tag_record" is required. The study, site and subject IDs are optional, and
				// each one that is absent reaches sendTagDataSuccess as null.
				if(resultData.containsKey("tag_record") ){
					String studyID = null, subjectOldID = null, siteID = null, subjectNewID = null, subjectReturnID = null;
					if(resultData.containsKey("study_id")){
						studyID = resultData.getString("study_id");
					}
					if(resultData.containsKey("subject_id")){
						subjectNewID = resultData.getString("subject_id");
					}
					if(resultData.containsKey("old_subject_id")){
						subjectOldID = resultData.getString("old_subject_id");
					}
					if(resultData.containsKey("site_id")){
						siteID = resultData.getString("site_id");
					}
					// "updated_subject_id" is passed as subjectReturnID, the ID returned by the
					// cloud, separate from the old and new IDs that were sent.
					if(resultData.containsKey("updated_subject_id")){
						subjectReturnID = resultData.getString("updated_subject_id");
					}
					TagInfoRecord tagDataRecord = (TagInfoRecord)resultData.getSerializable("tag_record");
					mCallback.sendTagDataSuccess(tagDataRecord, studyID, siteID, subjectOldID, subjectNewID, subjectReturnID);
				}
				else{
					if(mCallback != null){
						mCallback.failed(CommandCode.V2_SEND_TAG_DATA, CLOUD_API_ERROR_CODE.API_COMMAND_NON_ERROR);
					}
				}
			}
		}

		public void onCanceled() {
			if(mCallback != null){
				mCallback.cancel(CommandCode.V2_SEND_TAG_DATA);
			}
		}

		public void onError(int commandCode, Bundle resultData) {
			if(resultData.containsKey("error_code")){
			  CLOUD_API_ERROR_CODE errCode = ((CLOUD_API_ERROR_CODE)resultData.getSerializable("error_code")); 
				// A NOT_AUTHORIZED code lowers the state to CONNECTED before the callback runs, as
				// in the other data commands.
				if(errCode == CLOUD_API_ERROR_CODE.RECOVERABLE_API_COMMAND_ERROR_NOT_AUTHORIZED)
				{
					mAPIState = APIState.CONNECTED;
				}
				if(null != mCallback){
					// For the three integrity errors, the record the service returned is attached
					// through the three-argument failed overload. If no record came back, the
					// two-argument form is used, as it is for every other code.
					switch(errCode)
					{
						case PACKAGE_ID_INTEGRITY:
						case PACKAGE_STUDY_INTEGRITY:
						case SUBJECT_ID_INTEGRITY:
						{
							TagInfoRecord record = null;
							if(resultData.containsKey("tag_record"))
								record = (TagInfoRecord)resultData.getSerializable("tag_record");
							if(record != null)
								mCallback.failed(CommandCode.V2_SEND_TAG_DATA, errCode, record);
							else
								mCallback.failed(CommandCode.V2_SEND_TAG_DATA, errCode);
							break;
						}
						default:
							mCallback.failed(CommandCode.V2_SEND_TAG_DATA, errCode);
							break;
					}
					// Returns after any coded error so the fallback below does not also report
					// NONE.
					return;
				}
			}

			if(null != mCallback){
				mCallback.failed(CommandCode.V2_SEND_TAG_DATA, CLOUD_API_ERROR_CODE.NONE);
			}
		}
	}
	
	/**
	 * Fetches tag records for one subject. The IDs in idList are sent under "tag_ids".
	 */
	protected void getTagData(Context context, String studyID, String subjectID, IDList idList, GetTagDataCallback getTagDataCallback, Handler handler, boolean bIgnoreBusy){
		if(!RESTAPIG2.enabled) 
		{
			if(null != getTagDataCallback && mAPIState != APIState.REGISTERED){
				getTagDataCallback.invalidState(CommandCode.V2_GET_TAG_DATA, mAPIState, APIState.REGISTERED);
				return;
			}
		}

		IMCCloudResultReceiver receiver = new IMCCloudResultReceiver(new GetTagData(getTagDataCallback), handler);
        Intent intent = new Intent(Intent.ACTION_SYNC, null, context, RESTAPIV2Services.class);
        intent.putExtra("receiver", receiver);
        intent.putExtra("command_code", CommandCode.V2_GET_TAG_DATA);
        intent.putExtra("base_url", getBaseURL());
        intent.putExtra("priority", bIgnoreBusy);
        
        intent.putExtra("study_id", studyID);
        intent.putExtra("subject_id", subjectID);
        intent.putExtra("tag_ids", idList);
        startService(CommandCode.V2_GET_TAG_DATA, context, getTagDataCallback, intent);
	}
	
	/**
	 * Success delivers a TagInfoRecordList taken from the "tag_record_info_list" entry.
	 */
	public interface GetTagDataCallback extends CommandCallback{
		void getTagDataSuccess(TagInfoRecordList tagDataRecordList);
	}
	
	class GetTagData implements ReceiverCallback{

		private GetTagDataCallback mCallback;
		
		public GetTagData(GetTagDataCallback callback) {
			mCallback = callback;
			if(callback != null){
				callback.started(CommandCode.V2_GET_TAG_DATA);
			}
		}

		public void onInvalidCommand() {
			if(mCallback != null){
				mCallback.invalidCommand(CommandCode.V2_GET_TAG_DATA);
			}
		}

		public void onSuccess(int commandCode, Bundle resultData) {
			if(mCallback != null){
				// A reply without "tag_record_info_list" is reported as failed with
				// API_COMMAND_NON_ERROR instead of as an empty result.
				if(resultData.containsKey("tag_record_info_list")){
					TagInfoRecordList tagDataRecordList = (TagInfoRecordList)resultData.getSerializable("tag_record_info_list");
					mCallback.getTagDataSuccess(tagDataRecordList);
				}
				else{
					if(mCallback != null){
						mCallback.failed(CommandCode.V2_GET_TAG_DATA, CLOUD_API_ERROR_CODE.API_COMMAND_NON_ERROR);
					}
				}
			}
		}

		public void onCanceled() {
			if(mCallback != null){
				mCallback.cancel(CommandCode.V2_GET_TAG_DATA);
			}
		}

		public void onError(int commandCode, Bundle resultData) {
			if(resultData.containsKey("error_code")){
			  CLOUD_API_ERROR_CODE errCode = ((CLOUD_API_ERROR_CODE)resultData.getSerializable("error_code")); 
				if(errCode == CLOUD_API_ERROR_CODE.RECOVERABLE_API_COMMAND_ERROR_NOT_AUTHORIZED)
				{
					mAPIState = APIState.CONNECTED;
				}
				if(null != mCallback){
					mCallback.failed(CommandCode.V2_GET_TAG_DATA, errCode);
					return;
				}
			}

			if(null != mCallback){
				mCallback.failed(CommandCode.V2_GET_TAG_DATA, CLOUD_API_ERROR_CODE.NONE);
			}
		}
	}
	
	/**
	 * Requests the subject-to-site map for a study. The handler parameter is named mHandler, but
	 * it is a plain argument, not a field.
	 */
	public void getSubjectSiteMap(Context context, String studyID, IDList idList, GetSubjectSiteMapCallback subjectMapCallback, Handler mHandler, boolean bIgnoreBusy)
	{
		if(!RESTAPIG2.enabled)
		{
			if(subjectMapCallback != null && mAPIState != IMCCloudAPIV2.APIState.REGISTERED){
				subjectMapCallback.invalidState(CommandCode.V2_SUBJECT_SITE_MAP, mAPIState, APIState.REGISTERED);
				return;
			}
		}
		IMCCloudResultReceiver receiver = new IMCCloudResultReceiver(new GetSubjectSiteMap(subjectMapCallback), mHandler);
		Intent intent = new Intent(Intent.ACTION_SYNC, null, context, RESTAPIV2Services.class);
		intent.putExtra("receiver", receiver);
		intent.putExtra("command_code", CommandCode.V2_SUBJECT_SITE_MAP);
		intent.putExtra("base_url", getBaseURL());
		intent.putExtra("priority", bIgnoreBusy);
		
		intent.putExtra("study_id", studyID);
		// The list goes out under "site_list", but the reply reports it under "site_id_list".
		intent.putExtra("site_list", idList);
		startService(CommandCode.V2_SUBJECT_SITE_MAP, context, subjectMapCallback, intent);
	}
	
	public interface GetSubjectSiteMapCallback extends CommandCallback{
		void getSubjectSiteMapSuccess(String studyID, IDList siteList, SubjectSiteMap subjectSiteMap);
	}
	
	class GetSubjectSiteMap implements ReceiverCallback{

		private GetSubjectSiteMapCallback mCallback;

		public GetSubjectSiteMap(GetSubjectSiteMapCallback callback) {
			mCallback = callback;
			if(callback != null){
				callback.started(CommandCode.V2_SUBJECT_SITE_MAP);
			}
		}

		public void onInvalidCommand() {
			if(mCallback != null){
				mCallback.invalidCommand(CommandCode.V2_SUBJECT_SITE_MAP);
			}
		}

		public void onSuccess(int commandCode, Bundle resultData) {
			if(mCallback != null){
				// All three keys must be present. The success callback then gets the study ID, the
				// site list and the map.
				if(resultData.containsKey("subject_site_map") && resultData.containsKey("study_id") && resultData.containsKey("site_id_list")){
					String studyID = resultData.getString("study_id");
					SubjectSiteMap subjectSiteMap = ((SubjectSiteMap)resultData.getSerializable("subject_site_map"));
					IDList siteList = (IDList)resultData.getSerializable("site_id_list");
					mCallback.getSubjectSiteMapSuccess(studyID, siteList, subjectSiteMap);
				}
				else{
					if(mCallback != null){
						mCallback.failed(CommandCode.V2_SUBJECT_SITE_MAP, CLOUD_API_ERROR_CODE.API_COMMAND_NON_ERROR);
					}
				}
			}
		}

		public void onCanceled() {
			if(mCallback != null){
				mCallback.cancel(CommandCode.V2_SUBJECT_SITE_MAP);
			}
		}

		public void onError(int commandCode, Bundle resultData) {
			if(resultData.containsKey("error_code")){
			  CLOUD_API_ERROR_CODE errCode = ((CLOUD_API_ERROR_CODE)resultData.getSerializable("error_code")); 
				if(errCode == CLOUD_API_ERROR_CODE.RECOVERABLE_API_COMMAND_ERROR_NOT_AUTHORIZED)
				{
					mAPIState = APIState.CONNECTED;
				}
				if(null != mCallback){
					mCallback.failed(CommandCode.V2_SUBJECT_SITE_MAP, errCode);
					return;
				}
			}

			if(null != mCallback){
				mCallback.failed(CommandCode.V2_SUBJECT_SITE_MAP, CLOUD_API_ERROR_CODE.NONE);
			}
		}
	}
	
	/**
	 * Requests one treatment regimen template by study and template ID. It uses the same state
	 * check and error handling as the other data commands.
	 */
	public void getTreatmentRegimenTemplate(Context context, String studyID, String regimenTemplID, GetTreatmentRegimenTemplateCallback getRegimenTemplateCallback, Handler handler, boolean bIgnoreBusy){
		if(!RESTAPIG2.enabled) 
		{
			if(getRegimenTemplateCallback != null && mAPIState != APIState.REGISTERED){
				getRegimenTemplateCallback.invalidState(CommandCode.V2_GET_REGIMEN_TEMPLATE_DATA, mAPIState, APIState.REGISTERED);	
				return;
			}
		}

		IMCCloudResultReceiver receiver = new IMCCloudResultReceiver(new GetTreatmentRegimenTemplate(getRegimenTemplateCallback), handler);
        Intent intent = new Intent(Intent.ACTION_SYNC, null, context, RESTAPIV2Services.class);
        intent.putExtra("receiver", receiver);
        intent.putExtra("command_code", CommandCode.V2_GET_REGIMEN_TEMPLATE_DATA);
        intent.putExtra("base_url", getBaseURL());
        intent.putExtra("priority", bIgnoreBusy);
        
        intent.putExtra("study_id", studyID);
        intent.putExtra("regimen_id", regimenTemplID);
        startService(CommandCode.V2_GET_REGIMEN_TEMPLATE_DATA, context, getRegimenTemplateCallback, intent);
	}
	
	public interface GetTreatmentRegimenTemplateCallback extends CommandCallback{
		void getTreatmentRegimenTemplateSuccess(TreatmentRegimenRecord treatmentRegimenRecord);
	}
	
	class GetTreatmentRegimenTemplate implements ReceiverCallback{

		private GetTreatmentRegimenTemplateCallback mCallback;
		
		public GetTreatmentRegimenTemplate(GetTreatmentRegimenTemplateCallback callback) {
			mCallback = callback;
			if(callback != null){
				callback.started(CommandCode.V2_GET_REGIMEN_TEMPLATE_DATA);
			}
		}

		public void onInvalidCommand() {
			if(mCallback != null){
				mCallback.invalidCommand(CommandCode.V2_GET_REGIMEN_TEMPLATE_DATA);
			}
		}

		public void onSuccess(int commandCode, Bundle resultData) {
			if(mCallback != null){
				// The template record comes back under "regimen_template_record". Without that
				// entry the request counts as failed with API_COMMAND_NON_ERROR.
				if(resultData.containsKey("regimen_template_record")){
					TreatmentRegimenRecord regimenRecord = (TreatmentRegimenRecord)resultData.getSerializable("regimen_template_record");
					mCallback.getTreatmentRegimenTemplateSuccess(regimenRecord);
				}
				else{
					if(mCallback != null){
						mCallback.failed(CommandCode.V2_GET_REGIMEN_TEMPLATE_DATA, CLOUD_API_ERROR_CODE.API_COMMAND_NON_ERROR);
					}
				}
			}
		}

		public void onCanceled() {
			if(mCallback != null){
				mCallback.cancel(CommandCode.V2_GET_REGIMEN_TEMPLATE_DATA);
			}
		}

		public void onError(int commandCode, Bundle resultData) {
			if(resultData.containsKey("error_code")){
			  CLOUD_API_ERROR_CODE errCode = ((CLOUD_API_ERROR_CODE)resultData.getSerializable("error_code")); 
				if(errCode == CLOUD_API_ERROR_CODE.RECOVERABLE_API_COMMAND_ERROR_NOT_AUTHORIZED)
				{
					mAPIState = APIState.CONNECTED;
				}
				if(null != mCallback){
					mCallback.failed(CommandCode.V2_GET_REGIMEN_TEMPLATE_DATA, errCode);
					return;
				}
			}
			if(null != mCallback){
				mCallback.failed(CommandCode.V2_GET_REGIMEN_TEMPLATE_DATA, CLOUD_API_ERROR_CODE.NONE);
			}
		}
	}
	
	/**
	 * Requests one subject's treatment regimen. The ID goes out under "subject_regimen_db_id".
	 */
	public void getSubjectTreatmentRegimen(Context context, String studyID, String subjectRegimenID, GetSubjectTreatmentRegimenCallback getSubjectRegimenCallback, Handler handler, boolean bIgnoreBusy){
		if(!RESTAPIG2.enabled)
		{
			if(getSubjectRegimenCallback != null && mAPIState != APIState.REGISTERED){
				getSubjectRegimenCallback.invalidState(CommandCode.V2_GET_SUBJECT_REGIMEN_DATA, mAPIState, APIState.REGISTERED);
				return;
			}
		}

		IMCCloudResultReceiver receiver = new IMCCloudResultReceiver(new GetSubjectTreatmentRegimen(getSubjectRegimenCallback), handler);
        Intent intent = new Intent(Intent.ACTION_SYNC, null, context, RESTAPIV2Services.class);
        intent.putExtra("receiver", receiver);
        intent.putExtra("command_code", CommandCode.V2_GET_SUBJECT_REGIMEN_DATA);
        intent.putExtra("base_url", getBaseURL());
        intent.putExtra("priority", bIgnoreBusy);
        
        intent.putExtra("subject_regimen_db_id", subjectRegimenID);
        intent.putExtra("study_id", studyID);
        
        startService(CommandCode.V2_GET_SUBJECT_REGIMEN_DATA, context, getSubjectRegimenCallback, intent);
	}
	
	public interface GetSubjectTreatmentRegimenCallback extends CommandCallback{
		void getSubjectTreatmentRegimenSuccess(SubjectTreatmentRegimenRecord subjectTreatmentRegimenRecord);
	}
	
	class GetSubjectTreatmentRegimen implements ReceiverCallback{

		private GetSubjectTreatmentRegimenCallback mCallback;
		
		public GetSubjectTreatmentRegimen(GetSubjectTreatmentRegimenCallback callback) {
			mCallback = callback;
			if(callback != null){
				callback.started(CommandCode.V2_GET_SUBJECT_REGIMEN_DATA);
			}
		}

		public void onInvalidCommand() {
			if(mCallback != null){
				mCallback.invalidCommand(CommandCode.V2_GET_SUBJECT_REGIMEN_DATA);
			}
		}

		public void onSuccess(int commandCode, Bundle resultData) {
			if(mCallback != null){
				// The record is read from "subject_regimen_record". A missing entry is reported as
				// failed with API_COMMAND_NON_ERROR.
				if(resultData.containsKey("subject_regimen_record")){
					SubjectTreatmentRegimenRecord subject_regimenRecord = (SubjectTreatmentRegimenRecord)resultData.getSerializable("subject_regimen_record");
					mCallback.getSubjectTreatmentRegimenSuccess(subject_regimenRecord);
				}
				else{
					if(mCallback != null){
						mCallback.failed(CommandCode.V2_GET_SUBJECT_REGIMEN_DATA, CLOUD_API_ERROR_CODE.API_COMMAND_NON_ERROR);
					}
				}
			}
		}

		public void onCanceled() {
			if(mCallback != null){
				mCallback.cancel(CommandCode.V2_GET_SUBJECT_REGIMEN_DATA);
			}
		}

		public void onError(int commandCode, Bundle resultData) {
			if(resultData.containsKey("error_code")){
			  CLOUD_API_ERROR_CODE errCode = ((CLOUD_API_ERROR_CODE)resultData.getSerializable("error_code")); 
				if(errCode == CLOUD_API_ERROR_CODE.RECOVERABLE_API_COMMAND_ERROR_NOT_AUTHORIZED)
				{
					mAPIState = APIState.CONNECTED;
				}
				if(null != mCallback){
					mCallback.failed(CommandCode.V2_GET_SUBJECT_REGIMEN_DATA, errCode);
					return;
				}
			}
			
			if(null != mCallback){
				mCallback.failed(CommandCode.V2_GET_SUBJECT_REGIMEN_DATA, CLOUD_API_ERROR_CODE.NONE);
			}
		}
	}
	
	/**
	 * Sends the old and new passwords for an account. Like the data commands, it needs REGISTERED
	 * unless RESTAPIG2.enabled is set.
	 */
	public void updatePassword(Context context, String emailAddress, String oldPassword, String newPassword, UpdatePasswordCallback updatePwdCallback, Handler handler, boolean bIgnoreBusy){
		if(!RESTAPIG2.enabled)
		{
			if(updatePwdCallback != null && mAPIState != APIState.REGISTERED){
				updatePwdCallback.invalidState(CommandCode.UPDATE_PASSWORD, mAPIState, APIState.REGISTERED);
				return;
			}
		}

		IMCCloudResultReceiver receiver = new IMCCloudResultReceiver(new UpdatePassword(updatePwdCallback), handler);
		Intent intent = new Intent(Intent.ACTION_SYNC, null, context, RESTAPIV2Services.class);
		intent.putExtra("receiver", receiver);
		intent.putExtra("command_code", CommandCode.UPDATE_PASSWORD);
		intent.putExtra("base_url", getBaseURL());
		intent.putExtra("priority", bIgnoreBusy);
		
		intent.putExtra("email_address", emailAddress);
		intent.putExtra("old_password", oldPassword);
		intent.putExtra("new_password", newPassword);
		
        startService(CommandCode.UPDATE_PASSWORD, context, updatePwdCallback, intent);        		
	}
	
	public interface UpdatePasswordCallback extends CommandCallback{
		/**
		 * Receives the validity flag, the service's detail message and the new password, as
		 * returned by the cloud.
		 */
		void getSubjectTreatmentRegimenSuccess(boolean validSetNewPwd, String messageDetail, String newPwd);
	}
	
	class UpdatePassword implements ReceiverCallback{
		private UpdatePasswordCallback mCallback;
		
		public UpdatePassword(UpdatePasswordCallback callback) {
			mCallback = callback;
			if(callback != null){
				callback.started(CommandCode.UPDATE_PASSWORD);
			}
		}

		public void onInvalidCommand() {
			if(mCallback != null){
				mCallback.invalidCommand(CommandCode.UPDATE_PASSWORD);
			}
		}

		public void onSuccess(int commandCode, Bundle resultData) {
			if(mCallback != null){
				// All three keys must be present. A reply whose "valid" is false still arrives
				// through the success callback, so callers must check validSetNewPwd themselves.
				if(resultData.containsKey("valid") && resultData.containsKey("details") && resultData.containsKey("new_password")){
					boolean updateSuccess = resultData.getBoolean("valid", false);
					String details = resultData.getString("details", "");	
					String newPassword = resultData.getString("new_password", ""); 
					mCallback.getSubjectTreatmentRegimenSuccess(updateSuccess, details, newPassword);
				}
				else{
					if(mCallback != null){
						mCallback.failed(CommandCode.UPDATE_PASSWORD, CLOUD_API_ERROR_CODE.API_COMMAND_NON_ERROR);
					}
				}
			}
		}

		public void onCanceled() {
			if(mCallback != null){
				mCallback.cancel(CommandCode.UPDATE_PASSWORD);
			}
		}

		public void onError(int commandCode, Bundle resultData) {
			if(resultData.containsKey("error_code")){
				CLOUD_API_ERROR_CODE errCode = ((CLOUD_API_ERROR_CODE)resultData.getSerializable("error_code")); 
				if(errCode == CLOUD_API_ERROR_CODE.RECOVERABLE_API_COMMAND_ERROR_NOT_AUTHORIZED)
				{
					mAPIState = APIState.CONNECTED;
				}
			  
				if(null != mCallback){
					mCallback.failed(CommandCode.UPDATE_PASSWORD, errCode);
					return;
				}
			}
			
			if(null != mCallback){
				mCallback.failed(CommandCode.UPDATE_PASSWORD, CLOUD_API_ERROR_CODE.NONE);
			}
		}
	}
	
	/**
	 * The only command here besides connect with no state check: it is sent in any state, even
	 * NOT_CONNECTED. The emailAddress argument goes out under "member_id".
	 */
	public void associateInviteCode(Context context, String inviteCode, String emailAddress, AssociateInviteCodeCallback inviteCodeCallback, Handler handler, boolean bIgnoreBusy)
	{
		IMCCloudResultReceiver receiver = new IMCCloudResultReceiver(new AssociateInviteCode(inviteCodeCallback), handler);
		Intent intent = new Intent(Intent.ACTION_SYNC, null, context, RESTAPIV2Services.class);
		intent.putExtra("receiver", receiver);
		intent.putExtra("command_code", CommandCode.ASSOCIATE_INVITE_CODE);
		intent.putExtra("base_url", getBaseURL());
		intent.putExtra("priority", bIgnoreBusy);
		
		intent.putExtra("invite_code", inviteCode);
		intent.putExtra("member_id", emailAddress);
        startService(CommandCode.ASSOCIATE_INVITE_CODE, context, inviteCodeCallback, intent);        
	}
	
	public interface AssociateInviteCodeCallback extends CommandCallback{
		void associateInviteCodeSuccess(boolean associateSuccess);
	}
	
	class AssociateInviteCode implements ReceiverCallback{

		private AssociateInviteCodeCallback mCallback;
		
		public AssociateInviteCode(AssociateInviteCodeCallback callback) {
			mCallback = callback;
			if(callback != null){
				callback.started(CommandCode.ASSOCIATE_INVITE_CODE);
			}
		}

		public void onInvalidCommand() {
			if(mCallback != null){
				mCallback.invalidCommand(CommandCode.ASSOCIATE_INVITE_CODE);
			}
		}

		public void onSuccess(int commandCode, Bundle resultData) {
			if(mCallback != null){
				// The outcome arrives as a boolean "success" entry. An association refused by the
				// cloud comes through the success callback with false, while a missing entry is
				// reported as failed.
				if(resultData.containsKey("success")){
					boolean asssociateSuccess = resultData.getBoolean("success", false);
					mCallback.associateInviteCodeSuccess(asssociateSuccess);
				}
				else{
					if(mCallback != null){
						mCallback.failed(CommandCode.ASSOCIATE_INVITE_CODE, CLOUD_API_ERROR_CODE.API_COMMAND_NON_ERROR);
					}
				}
			}
		}

		public void onCanceled() {
			if(mCallback != null){
				mCallback.cancel(CommandCode.ASSOCIATE_INVITE_CODE);
			}
		}

		public void onError(int commandCode, Bundle resultData) {
			if(resultData.containsKey("error_code")){
			  CLOUD_API_ERROR_CODE errCode = ((CLOUD_API_ERROR_CODE)resultData.getSerializable("error_code")); 
				if(errCode == CLOUD_API_ERROR_CODE.RECOVERABLE_API_COMMAND_ERROR_NOT_AUTHORIZED)
				{
					mAPIState = APIState.CONNECTED;
				}
				if(null != mCallback){
					mCallback.failed(CommandCode.ASSOCIATE_INVITE_CODE, errCode);
					return;
				}
			}
			
			if(null != mCallback){
				mCallback.failed(CommandCode.ASSOCIATE_INVITE_CODE, CLOUD_API_ERROR_CODE.NONE);
			}
		}
	}
	
	/**
	 * Gopher variant of the tag upload. It sends only the subject ID and the record, with no
	 * study, site or old-ID extras.
	 */
	public void gopherSendTagData(Context context, String subjectID, TagInfoRecord recordInfo, GopherSendTagDataCallback sendTagDataCallback, Handler handler, boolean bIgnoreBusy){
		if(!RESTAPIG2.enabled) 
		{
			if(null != sendTagDataCallback && mAPIState != APIState.REGISTERED){
				sendTagDataCallback.invalidState(CommandCode.GOPHER_SET_TAG_DATA, mAPIState, APIState.REGISTERED);
				return;
			}
		}

		IMCCloudResultReceiver receiver = new IMCCloudResultReceiver(new GopherSendTagData(sendTagDataCallback), handler);
		Intent intent = new Intent(Intent.ACTION_SYNC, null, context, RESTAPIV2Services.class);
		intent.putExtra("receiver", receiver);
		intent.putExtra("command_code", CommandCode.GOPHER_SET_TAG_DATA);
		intent.putExtra("base_url", getBaseURL());
		intent.putExtra("priority", bIgnoreBusy);
		
		intent.putExtra("subject_id", subjectID);
		intent.putExtra("record_info", (Serializable) recordInfo);
        startService(CommandCode.GOPHER_SET_TAG_DATA, context, sendTagDataCallback, intent);
	}
	
	public interface GopherSendTagDataCallback extends CommandCallback{
		void sendTagDataSuccess(TagInfoRecord tagDataRecord);
		void failed(CommandCode commandCode, CLOUD_API_ERROR_CODE errorCode,
				TagInfoRecord tagRecordInfo);
	}
	
	class GopherSendTagData implements ReceiverCallback{

		private GopherSendTagDataCallback mCallback;
		
		public GopherSendTagData(GopherSendTagDataCallback callback) {
			mCallback = callback;
			if(callback != null){
				callback.started(CommandCode.GOPHER_SET_TAG_DATA);
			}
		}

		public void onInvalidCommand() {
			if(mCallback != null){
				mCallback.invalidCommand(CommandCode.GOPHER_SET_TAG_DATA);
			}
		}

		public void onSuccess(int commandCode, Bundle resultData) {
			if(mCallback != null){
				// Only the returned "tag_record" is read on success. No subject or study IDs are
				// passed back, unlike SendTagData.
				if(resultData.containsKey("tag_record") ){
					TagInfoRecord tagDataRecord = (TagInfoRecord)resultData.getSerializable("tag_record");
					mCallback.sendTagDataSuccess(tagDataRecord);
				}
				else{
					if(mCallback != null){
						mCallback.failed(CommandCode.GOPHER_SET_TAG_DATA, CLOUD_API_ERROR_CODE.API_COMMAND_NON_ERROR);
					}
				}
			}
		}

		public void onCanceled() {
			if(mCallback != null){
				mCallback.cancel(CommandCode.GOPHER_SET_TAG_DATA);
			}
		}

		public void onError(int commandCode, Bundle resultData) {
			if(resultData.containsKey("error_code")){
			  CLOUD_API_ERROR_CODE errCode = ((CLOUD_API_ERROR_CODE)resultData.getSerializable("error_code")); 
				if(errCode == CLOUD_API_ERROR_CODE.RECOVERABLE_API_COMMAND_ERROR_NOT_AUTHORIZED)
				{
					mAPIState = APIState.CONNECTED;
				}
				if(null != mCallback){
					// Same integrity-error handling as SendTagData.onError: the returned record is
					// attached when there is one, and every other code uses the plain failed form.
					switch(errCode)
					{
						case PACKAGE_ID_INTEGRITY:
						case PACKAGE_STUDY_INTEGRITY:
						case SUBJECT_ID_INTEGRITY:
						{
							TagInfoRecord record = null;
							if(resultData.containsKey("tag_record"))
								record = (TagInfoRecord)resultData.getSerializable("tag_record");
							if(record != null)
								mCallback.failed(CommandCode.GOPHER_SET_TAG_DATA, errCode, record);
							else
								mCallback.failed(CommandCode.GOPHER_SET_TAG_DATA, errCode);
							break;
						}
						default:
							mCallback.failed(CommandCode.GOPHER_SET_TAG_DATA, errCode);
							break;
					}
					return;
				}
			}

			if(null != mCallback){
				mCallback.failed(CommandCode.GOPHER_SET_TAG_DATA, CLOUD_API_ERROR_CODE.NONE);
			}
		}
	}
	
	/**
	 * Fetches a single tag record by its ID. It is state-checked like the other data commands.
	 */
	public void gopherGetTagData(Context context, String tagId, GopherGetTagDataCallback getTagDataCallback, Handler handler, boolean bIgnoreBusy){
		if(!RESTAPIG2.enabled) 
		{
			if(null != getTagDataCallback && mAPIState != APIState.REGISTERED){
				getTagDataCallback.invalidState(CommandCode.GOPHER_GET_TAG_DATA, mAPIState, APIState.REGISTERED);
				return;
			}
		}

		IMCCloudResultReceiver receiver = new IMCCloudResultReceiver(new GopherGetTagData(getTagDataCallback), handler);
        Intent intent = new Intent(Intent.ACTION_SYNC, null, context, RESTAPIV2Services.class);
        intent.putExtra("receiver", receiver);
        intent.putExtra("command_code", CommandCode.GOPHER_GET_TAG_DATA);
        intent.putExtra("base_url", getBaseURL());
        intent.putExtra("priority", bIgnoreBusy);
        
        intent.putExtra("tag_id", tagId);
        startService(CommandCode.GOPHER_GET_TAG_DATA, context, getTagDataCallback, intent);
	}
	
	public interface GopherGetTagDataCallback extends CommandCallback{
		void getTagDataSuccess(TagInfoRecord tagRecord);
	}
	
	class GopherGetTagData implements ReceiverCallback{

		private GopherGetTagDataCallback mCallback;
		
		public GopherGetTagData(GopherGetTagDataCallback callback) {
			mCallback = callback;
			if(callback != null){
				callback.started(CommandCode.GOPHER_GET_TAG_DATA);
			}
		}

		public void onInvalidCommand() {
			if(mCallback != null){
				mCallback.invalidCommand(CommandCode.GOPHER_GET_TAG_DATA);
			}
		}

		public void onSuccess(int commandCode, Bundle resultData) {
			if(mCallback != null){
				// The single record comes back under "tag_record". A missing entry is reported as
				// failed with API_COMMAND_NON_ERROR.
				if(resultData.containsKey("tag_record")){
					TagInfoRecord tagRecord = (TagInfoRecord)resultData.getSerializable("tag_record");
					mCallback.getTagDataSuccess(tagRecord);
				}
				else{
					if(mCallback != null){
						mCallback.failed(CommandCode.GOPHER_GET_TAG_DATA, CLOUD_API_ERROR_CODE.API_COMMAND_NON_ERROR);
					}
				}
			}
		}

		public void onCanceled() {
			if(mCallback != null){
				mCallback.cancel(CommandCode.GOPHER_GET_TAG_DATA);
			}
		}

		public void onError(int commandCode, Bundle resultData) {
			if(resultData.containsKey("error_code")){
			  CLOUD_API_ERROR_CODE errCode = ((CLOUD_API_ERROR_CODE)resultData.getSerializable("error_code")); 
				if(errCode == CLOUD_API_ERROR_CODE.RECOVERABLE_API_COMMAND_ERROR_NOT_AUTHORIZED)
				{
					mAPIState = APIState.CONNECTED;
				}
				if(null != mCallback){
					mCallback.failed(CommandCode.GOPHER_GET_TAG_DATA, errCode);
					return;
				}
			}

			if(null != mCallback){
				mCallback.failed(CommandCode.GOPHER_GET_TAG_DATA, CLOUD_API_ERROR_CODE.NONE);
			}
		}
	}
	
	/**
	 * Deletes one tag record by its ID. The callback parameter is named getTagDataCallback, but
	 * its type is GopherDeleteTagDataCallback.
	 */
	public void gopherDeleteTagData(Context context, String tagID, GopherDeleteTagDataCallback getTagDataCallback, Handler handler, boolean bIgnoreBusy){
		if(!RESTAPIG2.enabled) 
		{
			if(null != getTagDataCallback && mAPIState != APIState.REGISTERED){
				getTagDataCallback.invalidState(CommandCode.GOPHER_DELETE_TAG_DATA, mAPIState, APIState.REGISTERED);
				return;
			}
		}

		IMCCloudResultReceiver receiver = new IMCCloudResultReceiver(new GopherDeleteTagData(getTagDataCallback), handler);
        Intent intent = new Intent(Intent.ACTION_SYNC, null, context, RESTAPIV2Services.class);
        intent.putExtra("receiver", receiver);
        intent.putExtra("command_code", CommandCode.GOPHER_DELETE_TAG_DATA);
        intent.putExtra("base_url", getBaseURL());
        intent.putExtra("priority", bIgnoreBusy);
        
        intent.putExtra("tag_id", tagID);
        startService(CommandCode.GOPHER_DELETE_TAG_DATA, context, getTagDataCallback, intent);
	}
	
	public interface GopherDeleteTagDataCallback extends CommandCallback{
		void deleteTagDataSuccess(String tagDataID);
	}
	
	class GopherDeleteTagData implements ReceiverCallback{

		private GopherDeleteTagDataCallback mCallback;
		
		public GopherDeleteTagData(GopherDeleteTagDataCallback callback) {
			mCallback = callback;
			if(callback != null){
				callback.started(CommandCode.GOPHER_DELETE_TAG_DATA);
			}
		}

		public void onInvalidCommand() {
			if(mCallback != null){
				mCallback.invalidCommand(CommandCode.GOPHER_DELETE_TAG_DATA);
			}
		}

		public void onSuccess(int commandCode, Bundle resultData) {
			if(mCallback != null){
				// The service reports the ID of the deleted record under "tag_id", and that ID is
				// passed to deleteTagDataSuccess.
				if(resultData.containsKey("tag_id")){
					String tagDataID = resultData.getString("tag_id");
					mCallback.deleteTagDataSuccess(tagDataID);
				}
				else{
					if(mCallback != null){
						mCallback.failed(CommandCode.GOPHER_DELETE_TAG_DATA, CLOUD_API_ERROR_CODE.API_COMMAND_NON_ERROR);
					}
				}
			}
		}

		public void onCanceled() {
			if(mCallback != null){
				mCallback.cancel(CommandCode.GOPHER_DELETE_TAG_DATA);
			}
		}

		public void onError(int commandCode, Bundle resultData) {
			if(resultData.containsKey("error_code")){
			  CLOUD_API_ERROR_CODE errCode = ((CLOUD_API_ERROR_CODE)resultData.getSerializable("error_code")); 
				if(errCode == CLOUD_API_ERROR_CODE.RECOVERABLE_API_COMMAND_ERROR_NOT_AUTHORIZED)
				{
					mAPIState = APIState.CONNECTED;
				}
				if(null != mCallback){
					mCallback.failed(CommandCode.GOPHER_DELETE_TAG_DATA, errCode);
					return;
				}
			}

			if(null != mCallback){
				mCallback.failed(CommandCode.GOPHER_DELETE_TAG_DATA, CLOUD_API_ERROR_CODE.NONE);
			}
		}
	}
	
	/**
	 * The order of calls for every command: invalidState is sent instead of started when the state
	 * check refuses a command, and then nothing else follows. Otherwise started fires when the
	 * receiver is built, followed later by one of cancel, invalidCommand, failed, or the
	 * command-specific success method. The app-error failed overload comes from startService,
	 * after started has already fired.
	 */
	public interface CommandCallback{
		/**
		 * called when the command is canceled.
		 */
		void cancel(CommandCode commandCode);

		/**
		 * can't perform requested action, because the API is not in the state the command requires.
		 * @param currentState the current state of the API
		 * @param requiredState the state the command requires
		 */
		void invalidState(CommandCode commandCode, APIState currentState, APIState requiredState);
		
		/**
		 * can't start the requested command.
		 */
		void invalidCommand(CommandCode commandCode);

		/**
		 * called when the command is started.
		 */
		void started(CommandCode commandCode);

		/**
		 * called when the command fails.
		 */
		void failed(CommandCode commandCode, CLOUD_API_ERROR_CODE errorCode);
		
		/**
		 * called when the command fails (for app error).
		 */
		void failed(CommandCode commandCode, CLOUD_APP_ERROR_CODE errorCode);
	}	

	/**
	 * Shared by all commands. It starts the service with the prepared intent and turns a refusal
	 * to start into a failed callback instead of an exception for the caller.
	 */
	private void startService(CommandCode commandCode,
			Context context, CommandCallback callback, Intent intent) {
		try {
			// Context.startService throws IllegalStateException when the system does not allow the
			// app to start a service at that time. This catch keeps that from reaching the command
			// method's caller.
			context.startService(intent);
		} catch (IllegalStateException e) {
			e.printStackTrace();
			Log.i("medic_debug_cloud_sync", "---------- getSubjectSiteMap CLOUD_APP_ERROR_CODE.ILLEGAL_STATE");
			// The failure uses the CLOUD_APP_ERROR_CODE overload, which callers can tell apart
			// from CLOUD_API_ERROR_CODE failures reported by the service. The state set by a
			// Connect or Register constructor is left as it is here.
			if(callback != null){
				callback.failed(commandCode, CLOUD_APP_ERROR_CODE.ILLEGAL_STATE);
			}
		}

	}
	
}
