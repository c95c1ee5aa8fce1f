/*
 * Client side of a cloud REST service: it sets up shared API credentials, registers an account,
 * and then reads or writes study data, regimen records and tag data. Each public method builds a
 * URL as baseURL plus a fixed path stub, puts request parameters in a map, and sends it through
 * the supplied MedicRestAPIHTTP as a GET or POST. Each method then turns the JSON reply into app
 * objects and stores them in the caller's Bundle under the key constants declared at the top.
 * connect creates the API ID and secret kept in ConnectionInfo, and
 * reRegisterSubjectMemberWithAPIID stores the login data there. Later calls take an Authenticator
 * argument and send their maps in ENCODED form.
 */
package imc.cloud.api;

import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import imc.cloud.api.MedicRestAPIHTTP.CommType;
import imc.cloud.exceptions.CloudAPIException;
import imc.cloud.exceptions.DeprecatedRequestException;
import imc.cloud.exceptions.JSONResponseMalformedException;
import imc.cloud.exceptions.ProgrammaticAPIRequestException;
import imc.cloud.util.IDList;
import imc.cloud.util.SubjectSiteMap;
import imc.cloud.util.TagInfoRecordList;
import imc.database.TagInfoRecord;
import imc.database.TagMessageStorageV1;
import imc.tag.MessageLogging;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has no instance fields. Every call gets its transport, base URL, credentials and output Bundle
 * as arguments, so results exist only in the Bundle each method fills.
 */
public class RESTAPI implements RESTAPIInterface {

	/**
	 * Bundle key used only by getRegimenTemplateData, which stores the regimen template's start_ts
	 * under it as a String, or null when the reply has none.
	 */
	public static final String START_DATE_KEY = "start_date";
	
	/**
	 * JSON KEYS
	 */

	/**
	 * For all API calls 
	 */
	public static final String MEMBER_TYPE_KEY = "member_type";
	/**
	 * Most of these names serve twice: as parameter names in request maps (study_id, site_id,
	 * subject_id, tag_id) and as keys in the response Bundle, so renaming one changes both the
	 * wire format and what callers read back.
	 */
	public static final String STUDY_ID_KEY    = "study_id";
	public static final String SITE_ID_KEY     = "site_id";
	public static final String SUBJECT_ID_KEY  = "subject_id";
	/**
	 * Holds "tag_id", which is the wire name for a tag's ECM ID in every tag request and the
	 * Bundle key for tag IDs in the tag-data methods.
	 */
	public static final String TAT_ID_KEY      = "tag_id";
	public static final String STUDY_OPTIONS_KEY     = "study_options";
	public static final String UPDATED_SUBJECT_ID_KEY  = "updated_subject_id"; 
	public static final String OLD_SUBJECT_ID_KEY  = "old_subject_id"; 
	public static final String SUBJECT_ID_LIST_KEY   = "subject_ids"; 
	public static final String SITE_ID_LIST_KEY   = "site_id_list"; 
	public static final String TAG_RECORD_INFO_LIST_KEY = "tag_record_info_list";
	public static final String CLOUD_SUBJECT_TAG_MANIFEST_KEY = "cloud_subject_tag_manifest";
	public static final String REGIMEN_MANIFEST_KEY = "regimen_manifest_template";
	public static final String SUBJECT_REGIMEN_MANIFEST_KEY = "subject_regimen_manifest";
	public static final String SUBJECT_SITE_MAP_KEY = "subject_site_map";
	public static final String TAG_RECORD_KEY = "tag_record";
	public static final String SUBJECT_TREATMENT_REGIMEN_RECORD_KEY = "subject_regimen_record";
	public static final String TREATMENT_REGIMEN_TEMPLATE_RECORD_KEY = "regimen_template_record";
	
	
	/**
	 * registerSubjectMemberWithAPIID stores either a SubjectRegistrationData or a
	 * MonitorRegistrationData under this key, depending on the member type.
	 */
	public static final String RESPONSE_KEY    = "response";
	
	/**
	 * Specific 
	 */
	public static final String NEW_PASSWORD_KEY = "new_password";

	/**
	 * These match the JSON field names updatePasword reads, but that method reads the string
	 * literals directly and uses these constants only as Bundle keys.
	 */
	public static final String PASSWORD_UPDATE_VALID_KEY = "valid";
	public static final String PASSWORD_UPDATE_MESSAGE_KEY = "details";
	
	public static final String GopherCap_Account = "service.account@vendor.example";
	public static final String GopherCap_Password = "YOUR_PASSWORD";
	public static final String GopherCap_Site = "Canada";
	public static final String GopherCap_Study = "Gopher_Demo";
	public static final String GopherCap_UserID = "Gopher";
	
	/**
	 * Each stub is appended directly to baseURL with "%s%s" and no separator, so a baseURL that
	 * ends in "/" produces a doubled slash such as "...//private/v1/publickey".
	 */
	private static final String INITIATION_URL_STUB  = "/private/v1/initiation"; 
	private static final String PUBLIC_KEY_URL_STUB  = "/private/v1/publickey"; 

	private static final String SET_GOPHER_TAG_DATA_STUB  = "/private/v2/gopher_tag_data"; 
	private static final String DELETE_GOPHER_TAG_DATA_STUB  = "/private/v2/gopher_delete_tag_data"; 

	private static final String SUBJECT_MEMBER_REGISTRATION_URL_STUB = "/private/v1/subject_member_registration"; 
	private static final String V2_STUDY_INFORMATION_URL_STUB        = "/private/v2/get_study_information"; 
	private static final String V2_SUBJECT_DATA_MANIFEST_URL_STUB    = "/private/v2/subject_data_manifest";
	private static final String V2_MEDIC_SUBJECT_SITE_MAP_URL_STUB   = "/private/v2/subject_site_info_map";
	private static final String V2_MEDIC_SUBJECT_PACKAGE_DATA_URL_STUB        = "/private/v2/subject_package_data"; 
	private static final String V2_MEDIC_PACKAGE_DATA_URL_STUB        = "/private/v2/package_data"; 
	private static final String V2_MEDIC_UPDATE_PASSWORD_URL_STUB        = "/private/v1/update_password"; 

	private static final String V2_MEDIC_SUBJECT_REGIMEN_DATA = "/private/v2/subject_regimen_data";
	private static final String V2_MEDIC_REGIMEN_TEMPLATE_DATA = "/private/v2/regimen_template_data";

	
	
	
	/**
	 * Initiate the connection with the cloud API
	 * 
	 * @param httpAPI 			RESTAPIHTTP class that handles the request
	 * @param baseURL 			root url string without trailing slash
	 * @param connectionInfo	ConnectInfo class that receives the generated API ID and secret
	 * @throws CloudAPIException	
	 */
	@Override
	public void connect(MedicRestAPIHTTP httpAPI, String baseURL, ConnectionInfo connectionInfo) throws CloudAPIException {
		JSONObject jsonResponseObj;
		String stringUrl;
		BigInteger intPublicKeyN;
		BigInteger intPublicKeyE;
		String stringPublicKeyN;
		String stringPublicKeyE;
		String stringEncryptedApiID;
		String stringEncryptedSecret;
		String stringEncryptedAuthCheck;
		
		// Handshake in two requests. First it fetches the server's RSA modulus n and exponent e.
		// It then POSTs a fresh API ID, a secret and a fixed challenge, each encrypted with that
		// key. This is the only request in the class sent with a null authenticator.
		stringUrl = String.format("%s%s", baseURL, PUBLIC_KEY_URL_STUB);

		try {
			jsonResponseObj = httpAPI.sendGetJSON(stringUrl, null, null, CommType.JSON);
		} catch (CloudAPIException exception) {
			throw exception;
		}

		try {
			// Both fields must be present as strings; a missing one is logged and reported as
			// JSONResponseMalformedException, and nothing has been generated yet at that point.
			stringPublicKeyN = jsonResponseObj.getString("n");
			stringPublicKeyE = jsonResponseObj.getString("e");
		} catch (JSONException exception) {
			MessageLogging.logException(exception);
			throw new JSONResponseMalformedException();
		}
		
		// Get intPublicKeyN and intPublicKeyE from the JSON response
		intPublicKeyN = new BigInteger(stringPublicKeyN, 16);
		// Both values are parsed as base 16, so "010001" becomes 65537. A non-hex string throws
		// NumberFormatException, which is unchecked and not caught here.
		intPublicKeyE = new BigInteger(stringPublicKeyE, 16);
		
		// Generate a new API ID and secret key
		SecureRandom random = new SecureRandom();
		// new BigInteger(bits, random) gives a uniform value from 0 to 2^bits − 1, so the ID has
		// at most 128 bits and the secret at most 256 bits. Leading zero bits simply make the
		// number smaller.
		BigInteger plaintextApiID =  new BigInteger(128, random);
		BigInteger plaintextSecret =  new BigInteger(256, random);
		
		// A null result from Security.encryptRSA is treated as failure by the check below, which
		// then throws ProgrammaticAPIRequestException before any second request is sent.
		BigInteger encryptedApiID = Security.encryptRSA(plaintextApiID, intPublicKeyN, intPublicKeyE);
		BigInteger encryptedSecret = Security.encryptRSA(plaintextSecret, intPublicKeyN, intPublicKeyE);
		BigInteger encryptedAuthCheck = Security.encryptRSA(Security.VERIFICATION_CHALLENGE, intPublicKeyN, intPublicKeyE);
		
		// All three values must have been encrypted
		if (encryptedApiID != null 
			&& encryptedSecret != null 
			&& encryptedAuthCheck != null
			)
		{
			// Encoded as lowercase hex with no leading zeros or padding; for example, 255 becomes
			// "ff".
			stringEncryptedApiID = encryptedApiID.toString(16);
			stringEncryptedSecret = encryptedSecret.toString(16);
			stringEncryptedAuthCheck = encryptedAuthCheck.toString(16);
		} else {
			throw new ProgrammaticAPIRequestException();
		}

		// The key the server sent is echoed back in hex alongside the encrypted values.
		stringUrl = String.format("%s%s", baseURL, INITIATION_URL_STUB);  
		Map<String,Object> stringList = new HashMap<String,Object>();
		stringList.put("authentication_check", stringEncryptedAuthCheck);
		stringList.put("api_id", stringEncryptedApiID);
		// Re-encoding the parsed BigInteger normalises the hex text, so "00FF" received becomes
		// "ff" sent.
		stringList.put("public_key_n", intPublicKeyN.toString(16));
		stringList.put("public_key_e", intPublicKeyE.toString(16));
		stringList.put("secret_key", stringEncryptedSecret);

		// The reply is assigned but none of its fields are read. Only a thrown CloudAPIException
		// from the transport counts as failure here.
		jsonResponseObj = httpAPI.sendPostJSON(stringUrl, stringList, null, CommType.JSON);
		
		// Stores the unencrypted ID and secret only after the POST returns. If either request
		// throws, connectionInfo keeps whatever it held before.
		connectionInfo.setAuthenticationInfo(plaintextApiID, plaintextSecret);
	}
	

	
	
	/**
	 * reRegister Subject Member With APIID
	 * Register the mobile app with the cloud FREdI server after the API ID has been loaded
	 * 
	 * @param httpAPI 			RESTAPIHTTP class that handles the request
	 * @param baseURL 			root url string without trailing slash
	 * @param email				String email address of subject
	 * @param authenticationKey	String with the password
	 * @param connectionInfo	ConnectInfo class that stores apiID, apiKey and authorization data
	 * @return					JSON response of the registration request
	 * @throws CloudAPIException	
	 */
	@Override
	public JSONObject reRegisterSubjectMemberWithAPIID(MedicRestAPIHTTP httpAPI, String baseURL, String email, String authenticationKey, ConnectionInfo connectionInfo) throws CloudAPIException {
		String stringUrl;
		JSONObject jsonResponseObj;
		
		// Sends the email and password as an ENCODED POST signed with the authenticator from
		// connectionInfo. It must therefore follow a successful connect, which put the API ID and
		// secret there.
		stringUrl = String.format("%s%s", baseURL, SUBJECT_MEMBER_REGISTRATION_URL_STUB);  
		
		Map<String,Object> responseList = new HashMap<String,Object>();
		responseList.put("email_address", email);
		responseList.put("password", authenticationKey);

		jsonResponseObj = httpAPI.sendPostJSON(stringUrl, responseList, connectionInfo.getAuthenticator(), CommType.ENCODED);

		// Starts at None and changes only when member_type is present, non-null and readable as an
		// int. A string or other non-int value is swallowed, and the account is still recorded as
		// None.
		MemberType theMemberType = MemberType.None;
		if( false == jsonResponseObj.isNull(MEMBER_TYPE_KEY) )
		{
			try {
				int memberTypeInt = jsonResponseObj.getInt(MEMBER_TYPE_KEY);
				theMemberType = MemberType.getMemberType(memberTypeInt);
			} catch (JSONException e) {
				
			}
		}
		// store the authorization data for later requests
		connectionInfo.setAuthorizationInfo(theMemberType, email, authenticationKey);
			
		// The raw reply is returned so registerSubjectMemberWithAPIID can read the registration
		// fields without a second request.
		return jsonResponseObj;
	}
	
	/**
	 * Register Subject Member With APIID
	 * Register the mobile app with the cloud FREdI server after the API ID has been loaded
	 * 
	 * @param httpAPI 			RESTAPIHTTP class that handles the request
	 * @param baseURL 			root url string without trailing slash
	 * @param email				String email address of subject
	 * @param authenticationKey	String with the password
	 * @param responseBundle	Bundle that receives the registration data
	 * @param connectionInfo	ConnectInfo class that stores apiID, apiKey and authorization data
	 * @throws CloudAPIException	
	 */
	@Override
	public void registerSubjectMemberWithAPIID(MedicRestAPIHTTP httpAPI, String baseURL, String email, String userAuth, String authenticationKey, Bundle responseBundle, ConnectionInfo connectionInfo) throws CloudAPIException {
		// Relies on reRegisterSubjectMemberWithAPIID for the request and for updating
		// connectionInfo. Here member_type is read again, this time strictly.
		MemberType theMemberType = MemberType.None;
		JSONObject jsonResponseObj = reRegisterSubjectMemberWithAPIID(httpAPI, baseURL, email, authenticationKey, connectionInfo);

		try {
			// Unlike the lenient read in reRegisterSubjectMemberWithAPIID, a missing or non-int
			// member_type sets the type to null. The check below then throws
			// DeprecatedRequestException, even though connectionInfo was already updated with type
			// None.
			int memberTypeInt = jsonResponseObj.getInt(MEMBER_TYPE_KEY);
			theMemberType = MemberType.getMemberType(memberTypeInt);
		} catch (JSONException e) {
			e.printStackTrace();
			theMemberType = null;
		}
		// The same exception is thrown if MemberType.getMemberType itself returns null for the int
		// it is given.
		if( null == theMemberType )
		{
			throw new DeprecatedRequestException();
		}
		try {
			String theMemberName = _fStr("member_name", jsonResponseObj);
			String theOrgName = _fStr("organization_name", jsonResponseObj);
			// getBoolean throws when change_password is missing or not a boolean, which is
			// reported as a malformed response. The member and organisation names, by contrast,
			// may be absent and become null.
			boolean changePassword = jsonResponseObj.getBoolean("change_password");
			
			// The member type is stored before the switch, so the Bundle always has it, even when
			// no registration data object is stored.
			responseBundle.putSerializable(MEMBER_TYPE_KEY, theMemberType);
			
			// Subject gets per-study subject data, and the five staff roles get a study-to-site
			// map. Any other constant, such as None, reaches the default branch and leaves
			// RESPONSE_KEY unset in the Bundle.
			switch( theMemberType )
			{
				case Subject:
				{
					SubjectRegistrationData tempData = getSubjectRegistrationData(theMemberType, email, theMemberName, theOrgName, changePassword, jsonResponseObj);
					responseBundle.putSerializable(RESPONSE_KEY, tempData);
					break;
				}
				case Admin:
				case Monitor:
				case SuperUser:
				case SuperAdmin:
				case Coordinator:
				{
					MonitorRegistrationData tempData = getMonitorRegistrationData( theMemberType, email, theMemberName, theOrgName, changePassword, jsonResponseObj);
					responseBundle.putSerializable(RESPONSE_KEY, tempData);
					break;
				}
				default:
				{
					// should not get here
					break;
				}
			}
			
			// finished, the response is packaged in responseBundle
		} catch (JSONException e) {
			MessageLogging.logException(e);
			throw new JSONResponseMalformedException();
		}
		
		return;
	}
	
	
	@Override
	public void getStudyInformation(MedicRestAPIHTTP httpAPI, String baseURL, String studyID, Bundle responseBundle, Authenticator theAuth) throws CloudAPIException 
	{
		JSONObject jsonResponseObj;
		String stringUrl;
		Map<String,Object>  stringList; 
		
		// GET with the study ID as the only parameter, signed with the given authenticator.
		stringUrl = String.format("%s%s", baseURL, V2_STUDY_INFORMATION_URL_STUB);  
		stringList = new HashMap<String,Object>();  
		stringList.put(STUDY_ID_KEY, studyID);
		
		jsonResponseObj = httpAPI.sendGetJSON(stringUrl, stringList, theAuth, CommType.ENCODED);
		
		// Getting study information is not a big deal except the study options data 
		//

		boolean enforcePackageLocationTracking = false;

		boolean allowManualSubjectIdEntry = false;

		boolean useClientTagSubject_id_map = false;

		// Each of the three options defaults to false and is read in its own try block. A missing
		// or non-boolean option therefore leaves only that flag false, and a missing study_options
		// object leaves all three false.
		if( false == jsonResponseObj.isNull("study_options") )
		{
			try {
				enforcePackageLocationTracking = jsonResponseObj.getJSONObject("study_options").getBoolean("enforce_package_location_tracking");
			} catch (JSONException e) {
			}
			try {
				allowManualSubjectIdEntry = jsonResponseObj.getJSONObject("study_options").getBoolean("allow_manual_subject_id_entry");
			} catch (JSONException e) {
			}
			try {
				useClientTagSubject_id_map = jsonResponseObj.getJSONObject("study_options").getBoolean("use_client_tag_subject_mapping");
			} catch (JSONException e) {
			}
		}

		// Built in the same argument order as getSubjectRegistrationData, so both paths give the
		// same StudyOptions for the same study_options JSON.
		StudyOptions theStudyOptions = new StudyOptions(enforcePackageLocationTracking, allowManualSubjectIdEntry, useClientTagSubject_id_map);

		responseBundle.putString(STUDY_ID_KEY, studyID);
		responseBundle.putSerializable(STUDY_OPTIONS_KEY, theStudyOptions);
	}
	


	@Override
	public void getSubjectDataManifest(MedicRestAPIHTTP httpAPI, String baseURL, String studyID, IDList subjectIDList, Bundle responseBundle, Authenticator theAuth) throws CloudAPIException 
	{
		String stringUrl;
		IDList tempIDList;
		JSONObject jsonResponseObj;

		// Asks for the tag manifest and the two regimen manifests of the given subjects in one
		// GET. The three parts are parsed with different error handling: tag errors throw, while
		// regimen errors are logged and the partly built manifest is kept.
		stringUrl = String.format("%s%s", baseURL, V2_SUBJECT_DATA_MANIFEST_URL_STUB);  
		Map<String,Object>  stringList = new HashMap<String,Object>();  
		stringList.put(STUDY_ID_KEY, studyID);
		// toStringArray's result is passed as one parameter value, and the transport decides how
		// an array is encoded.
		stringList.put("subject_id_list", subjectIDList.toStringArray());

		try {
			if( null == theAuth )
			{
				Log.i("medic_debug_config", "------------------ getSubjectDataManifest BOOM!!!!!!!!!!!!!!!!!!!!!!!!!!");
			}
			jsonResponseObj = httpAPI.sendGetJSON(stringUrl, stringList, theAuth, CommType.ENCODED);
		} 
		catch (Exception e) 
		{
			Log.i("medic_debug_config", "------------------ getSubjectDataManifest Exception: " + e.getMessage());
			e.printStackTrace();
			throw e;
		}

		// These two keys are written before any parsing, so a caller that catches the exception
		// below still finds them in the Bundle.
		responseBundle.putString(STUDY_ID_KEY, studyID);
		responseBundle.putSerializable(SUBJECT_ID_LIST_KEY, subjectIDList);

		TagManifest newManifest = null;
		// A missing or null tag_manifest gives an empty CLOUD manifest rather than null, so
		// callers always find a TagManifest under CLOUD_SUBJECT_TAG_MANIFEST_KEY when no exception
		// is thrown.
		if( false == jsonResponseObj.isNull("tag_manifest") )
		{
			try {
				newManifest = new TagManifest(TagManifest.DATA_LOCATION.CLOUD);
				
				JSONObject sub_tag_list_json_obj = jsonResponseObj.getJSONObject("tag_manifest");
				tempIDList = subjectIDList;
				// Only subjects from the request list are looked up. Keys in tag_manifest for
				// other subjects are ignored, and requested subjects missing from the reply get no
				// entry.
				for (String tempSubID : tempIDList.getList())
				{
					// A value that is not a JSONArray throws, and the whole call fails with
					// JSONResponseMalformedException; the tag manifest is not stored in that case.
					if( false == sub_tag_list_json_obj.isNull(tempSubID) )
					{
						JSONArray jsonListArray = sub_tag_list_json_obj.getJSONArray(tempSubID); 
						
						newManifest.addManifest(tempSubID, jsonListArray);
					}
				}
			}
			catch (JSONException e) 
			{
				MessageLogging.logException(e);
				throw new JSONResponseMalformedException();
			}

		}
		else
		{
			newManifest = new TagManifest(TagManifest.DATA_LOCATION.CLOUD);
		}
		responseBundle.putSerializable(CLOUD_SUBJECT_TAG_MANIFEST_KEY, newManifest);

		// Expected shape is an object mapping each regimen template ID to an int revision, for
		// example {"r1": 3} adds row ("r1", 3).
		TreatmentRegimenManifest new_regimen_template_manifest = null;
		try {
			if( false == jsonResponseObj.isNull("regimen_template_manifest") )
			{
				String theString;
				new_regimen_template_manifest = new TreatmentRegimenManifest(studyID);
				JSONObject json_array_tag_map_info = jsonResponseObj.getJSONObject("regimen_template_manifest");
				Iterator<String> iter = json_array_tag_map_info.keys();
				while (iter.hasNext()) {
				    theString = iter.next();
				    // A non-int revision throws out of the loop into the catch below. Rows added
				    // before it stay in the manifest, and that partial manifest is still stored.
				    int templateRevision = json_array_tag_map_info.getInt(theString);
				    new_regimen_template_manifest.addManifestRow(theString, templateRevision);
				}
			}
			else
			{
				new_regimen_template_manifest = new TreatmentRegimenManifest(studyID);
			}
		}
		catch (JSONException e) 
		{
			e.printStackTrace();
		}

		responseBundle.putSerializable(REGIMEN_MANIFEST_KEY, new_regimen_template_manifest);
		
		// Expected shape is subject ID to an array of [regimen_db_id, revision] pairs. For
		// example, {"s1": [[42, 3]]} adds row ("s1", "42", 3).
		SubjectsTreatmentRegimenManifest new_subject_regimen_manifest = null;
		try 
		{
			if( false == jsonResponseObj.isNull("subject_regimen_manifest") )
			{
				String theString;
				new_subject_regimen_manifest = new SubjectsTreatmentRegimenManifest(studyID);
				JSONObject json_array_tag_map_info = jsonResponseObj.getJSONObject("subject_regimen_manifest");
				Iterator<String> iter = json_array_tag_map_info.keys();
				while (iter.hasNext()) 
				{
					theString = iter.next();
					json_array_tag_map_info = jsonResponseObj.getJSONObject("subject_regimen_manifest");
					JSONArray json_array_array_tag_map_info = (JSONArray) json_array_tag_map_info.getJSONArray(theString);
					// Rows whose length is not exactly 2 are skipped silently. A row that is not
					// an array, or has non-numeric members, aborts the rest of the parse, and the
					// rows read so far are kept.
					for(int ii=0; ii < json_array_array_tag_map_info.length(); ++ii)
					{
						JSONArray singe_array_row_json_array = json_array_array_tag_map_info.getJSONArray(ii);
						
						// each row is [regimen_db_id, revision]
						if( singe_array_row_json_array.length() == 2 )
						{
						// The database ID comes as a JSON number and is turned into decimal text,
						// so 42 becomes "42"; a numeric string such as "42" is also accepted by
						// getLong.
						String regimen_db_id = String.valueOf(singe_array_row_json_array.getLong(0));
						int recordRevision = singe_array_row_json_array.getInt(1);
						new_subject_regimen_manifest.addManifestRow(theString, regimen_db_id, recordRevision);
						}
					}
				}
			}
			else
			{
				new_subject_regimen_manifest = new SubjectsTreatmentRegimenManifest(studyID);
			}
		}
		catch (JSONException e) 
		{
			Log.i("medic_debug_config", "------------------ JSONArray subject_regimen_manifest: JSONException");
			e.printStackTrace();
		}

		responseBundle.putSerializable(SUBJECT_REGIMEN_MANIFEST_KEY, new_subject_regimen_manifest);

		return;
	}




	@Override
	public void getSubjectRegimenData(MedicRestAPIHTTP httpAPI, String baseURL, String studyID, String regimen_db_id, Bundle responseBundle, Authenticator authenticationKey) throws CloudAPIException 
	{
		String stringUrl;
		JSONObject jsonResponseObj;
		String patID;
		String theRegimenID;
		String regimenJWS;
		SubjectTreatmentRegimenRecord theData;

		// Fetches one subject regimen record by its database ID. The other identifiers in the
		// result come from the reply, except studyID, which is passed through from the caller.
		stringUrl = String.format("%s%s", baseURL, V2_MEDIC_SUBJECT_REGIMEN_DATA);  
		Map<String,Object>  stringList = new HashMap<String,Object>();
		stringList.put("regimen_db_id", regimen_db_id);
		jsonResponseObj = httpAPI.sendGetJSON(stringUrl, stringList, authenticationKey, CommType.ENCODED);

		
		// ----------------------- Example Response          
		//  {"stop_ts": 2462020346475376621, 
		//  "regimen_id": "a501c4d8-ef2f-11e4-a8fa-0800272c4e03", 
		//  "regimen_jws": "...a regimen JWS...", 
		//  "subject_id": "test_sub_id", 
		//  "start_ts": 2462020346475376621, 
		//  "revision": 1}
		//  ----------------------- END Example Response          


		long startTime = -1;
		// -1 marks a timestamp or revision the reply did not supply, and null marks a missing
		// string.
		long stopTime = -1;
		patID = null;
		theRegimenID = null;
		regimenJWS = null;
		int revision = -1;

		// All six reads share one try block. A type error in one field stops the rest, so if
		// start_ts is not a number, stop_ts and revision stay -1 while the fields read before it
		// keep their values.
		try {
			if( false == jsonResponseObj.isNull("subject_id") )
			{
				patID = jsonResponseObj.getString("subject_id");
			}

			if( false == jsonResponseObj.isNull("regimen_id") )
			{
				theRegimenID = jsonResponseObj.getString("regimen_id");
			}

			if( false == jsonResponseObj.isNull("regimen_jws") )
			{
				regimenJWS = jsonResponseObj.getString("regimen_jws");
			}

			if( false == jsonResponseObj.isNull("start_ts") )
			{
				startTime = jsonResponseObj.getLong("start_ts");
			}

			if( false == jsonResponseObj.isNull("stop_ts") )
			{
				stopTime = jsonResponseObj.getLong("stop_ts");
			}

			if( false == jsonResponseObj.isNull("revision") )
			{
				revision = jsonResponseObj.getInt("revision");
			}

		} catch (JSONException e) {
		}

		// The record exists only when a JWS came back. Otherwise null is stored under the key, so
		// callers must check for null rather than for a missing key.
		if( null != regimenJWS )
		{
			theData = new SubjectTreatmentRegimenRecord(regimen_db_id, studyID, patID, startTime, stopTime, theRegimenID, regimenJWS, revision, 0, false, null);
		}
		else 
		{
			theData = null;
		}
		responseBundle.putSerializable(SUBJECT_TREATMENT_REGIMEN_RECORD_KEY, theData);

	}



	@Override
	public void getRegimenTemplateData(MedicRestAPIHTTP httpAPI, String baseURL, String studyID, String regimenID, Bundle responseBundle, Authenticator authenticationKey) throws CloudAPIException 
	{
		String stringUrl;
		JSONObject jsonResponseObj;
		String theRegimenID;
		String stringStopDate;
		String regimenJWS;
		TreatmentRegimenRecord theData;


		//		studyID  must be string.
		//		regimen_id  must be string.


		stringUrl = String.format("%s%s", baseURL, V2_MEDIC_REGIMEN_TEMPLATE_DATA);  
		// Template lookups need both the study ID and the regimen ID, unlike subject regimen
		// lookups, which use only the database ID.
		Map<String,Object>  stringList = new HashMap<String,Object>();  
		stringList.put("study_id", studyID);
		stringList.put("regimen_id", regimenID);
		jsonResponseObj = httpAPI.sendGetJSON(stringUrl, stringList, authenticationKey, CommType.ENCODED);
		Log.i("medic_debug_get_sub_reg", "-------------- getSubjectRegimenData json_response_obj: " + jsonResponseObj);


		/**
		 *  Example:
		{
			"regimen_id": "a501c4d8-ef2f-11e4-a8fa-0800272c4e03",  // regimen_id to which the JWS applies
			"regimen_jws" : "... the jws ...", // JWS of the regimen template being requested
			"start_ts"  :  2462020346475376621, // Timestamp (utc)
			"stop_ts" : 2462020353168764331, // Timestamp (utc)
			"revision" : 2951527298, // revision of the regimen_template being requested
		}
		 */


		String stringStartTS = null;
		// Defaults: null for the strings and -1 for a revision the reply did not supply.
		theRegimenID = null;
		stringStopDate = null;
		regimenJWS = null;
		int revision = -1;

		// Both timestamps are read with getString rather than getLong, so the start time reaches
		// the Bundle as text. A read failure here is ignored and leaves the value null.
		try 
		{
			if( false == jsonResponseObj.isNull("start_ts") )
			{
				stringStartTS = jsonResponseObj.getString("start_ts");
			}

			if( false == jsonResponseObj.isNull("stop_ts") )
			{
				stringStopDate = jsonResponseObj.getString("stop_ts");
			}
		}
		catch (JSONException e) 
		{
		}

		// A regimen_id that is present but unreadable is the only case, apart from regimen_jws,
		// that turns this reply into JSONResponseMalformedException. A missing one just leaves the
		// ID null.
		if( false == jsonResponseObj.isNull("regimen_id") )
		{
			try 
			{
				theRegimenID = jsonResponseObj.getString("regimen_id");
			}
			catch (JSONException e) 
			{
				MessageLogging.logException(e);
				throw new JSONResponseMalformedException();
			}
		}
		else
		{
			theRegimenID = null;
		}

		// A missing or non-int revision is ignored and stays -1 in the record.
		try 
		{
			if( false == jsonResponseObj.isNull("revision") )
			{
				revision = jsonResponseObj.getInt("revision");
			}
		}
		catch (JSONException e) 
		{
		}

		// As with subject regimens, a missing JWS stores null under
		// TREATMENT_REGIMEN_TEMPLATE_RECORD_KEY instead of a record.
		try 
		{
			if( false == jsonResponseObj.isNull("regimen_jws") )
			{
				regimenJWS = jsonResponseObj.getString("regimen_jws");
				theData = new TreatmentRegimenRecord(studyID, theRegimenID, regimenJWS, revision, 0, false);
			}
			else
			{
				theData = null;
			}
		}
		catch (JSONException e) 
		{
			MessageLogging.logException(e);
			throw new JSONResponseMalformedException();
		}


		// Only the start timestamp is passed back; the stop timestamp is read above but goes into
		// neither the record nor the Bundle.
		responseBundle.putString(START_DATE_KEY, stringStartTS);
		responseBundle.putSerializable(TREATMENT_REGIMEN_TEMPLATE_RECORD_KEY, theData);

		
	}


	@Override
	public void getTagData(MedicRestAPIHTTP httpAPI, String baseURL, String studyID, String patID, IDList tatIDList, Bundle responseBundle, Authenticator theAuth) throws CloudAPIException 
	{
		// Get Stored Tag Data from server

		String stringUrl;
		JSONObject jsonResponseObj;

		// Requests stored tag data for one subject and a list of tag IDs, and rebuilds each
		// returned item as a TagInfoRecord.
		stringUrl = String.format("%s%s", baseURL, V2_MEDIC_SUBJECT_PACKAGE_DATA_URL_STUB);  
		Map<String,Object>  patientTatMap = new HashMap<String,Object>();
		patientTatMap.put(SUBJECT_ID_KEY, patID);
		patientTatMap.put("tag_id_list", tatIDList.toStringArray());
		Log.i("medic_debug_gettag", "--------- IS AUTHENTICATOR: " + ((null == theAuth) ? false : true) );
		jsonResponseObj = httpAPI.sendGetJSON(stringUrl, patientTatMap, theAuth, CommType.ENCODED);

		Log.i("medic_debug_gettag", "--------- getTagData json_response_obj: subject_id: " + patID + ", tag list: " + tatIDList.toStringArray());

		
		// Filled in reply order. On any parse error the list is thrown away with the exception, so
		// callers never get a partial list.
		TagInfoRecordList tagInfoList = new TagInfoRecordList();
		try 
		{
			// tag_data_list is required, and each item must be an array with at least five
			// entries: [0] version, [1] Base64 tag data, [2] tag ID, [3] study ID, [4] subject ID.
			JSONArray array_tag_info_list = jsonResponseObj.getJSONArray("tag_data_list");
			int numArrayItems = array_tag_info_list.length();
			for(int ii=0; ii<numArrayItems; ++ii)
			{
				// A short or non-array item throws JSONException, which aborts the whole call with
				// JSONResponseMalformedException.
				JSONArray singleArray = array_tag_info_list.getJSONArray(ii);
				String verions = singleArray.getString(0);
				String tagDataBase64Value = singleArray.getString(1);
				String tag_ecm_id = singleArray.getString(2);
				String tagStudyID = singleArray.getString(3);
				String pat_id = singleArray.getString(4);
				// The caller's studyID, not the item's own study, becomes the record's study.
				// Positionally the tag ID fills ownerID, the subject ID fills stringID, and the
				// item's study goes last.
				TagInfoRecord tagInfoRecord = getTagInfoRecord(studyID, tag_ecm_id, tagDataBase64Value, pat_id, tagStudyID);
				tagInfoList.add(tagInfoRecord);
			}
		}
		catch (JSONException e) 
		{
			MessageLogging.logException(e);
			throw new JSONResponseMalformedException();
		}

		responseBundle.putSerializable(STUDY_ID_KEY, studyID);
		responseBundle.putSerializable(TAG_RECORD_INFO_LIST_KEY, tagInfoList);
	}
	
	private TagInfoRecord getTagInfoRecord(String study, String ownerID, String tagDataBase64, String stringID, String eid) 
	{
		// Base64.DEFAULT accepts input with or without line breaks. Invalid Base64 throws
		// IllegalArgumentException, which is unchecked and passes out of getTagData and
		// getGopherTagData uncaught.
		byte[] tatDataBA = Base64.decode(tagDataBase64, Base64.DEFAULT);
		TagMessageStorageV1 tag_message_storager = new TagMessageStorageV1(tatDataBA);
		TagInfoRecord theRecord = new TagInfoRecord(study, ownerID, stringID, eid, tag_message_storager, false);
		
		return theRecord;
	}


	@Override
	public void sendTagData(MedicRestAPIHTTP httpAPI, String baseURL, String studyID, String site_id, String old_subject_id, String subject_id, String email, TagInfoRecord theData, Bundle responseBundle, Authenticator theAuth) throws CloudAPIException 
	{
		String stringUrl;
		JSONObject jsonResponseObj;

		stringUrl = String.format("%s%s", baseURL, V2_MEDIC_PACKAGE_DATA_URL_STUB);  

		// NO_WRAP keeps the encoded tag bytes on a single line with no newline characters, so the
		// value can go into the request as one string.
		String stringBase64Encoded = Base64.encodeToString(theData.getTagMessageStorage().getSerializedBytesForCloudStore(), Base64.NO_WRAP);
		
		// Raw HashMap holding a single entry, sent as the package_tracking parameter with only a
		// location_type and no coordinates.
		Map latLongMap = new HashMap(1);
		latLongMap.put("location_type", "subject mobile Android scan");
		
		Map<String,Object> patStudyTatMap = new HashMap<String,Object>();
		patStudyTatMap.put(TAT_ID_KEY, theData.getTagMessage().getECMID());
		patStudyTatMap.put("tag_data", stringBase64Encoded);
		patStudyTatMap.put("package_tracking", latLongMap);
		
		
		String phoneSubjectStudyID = studyID;
		String phoneSubjectSiteID = site_id;
		String phoneSubjectSubjectID = subject_id;
		
		
		// they need to take precedence if they have been defined
		String messageTagStudyID = theData.getTagMessage().getStudyID();
		String messageTagSiteID = theData.getTagMessage().getSiteID();
		String messageTagSubjectID = theData.getTagMessage().getPatientID();
		
		// Placeholders. Study and site are always overwritten below, so only subject_id can remain
		// "" in the request.
		patStudyTatMap.put(STUDY_ID_KEY, "");
		patStudyTatMap.put(SITE_ID_KEY, "");
		patStudyTatMap.put(SUBJECT_ID_KEY, "");
		
			
		// Possible study id's
		if( (false == (null == messageTagStudyID)) && (false == messageTagStudyID.isEmpty()) )
		{
			patStudyTatMap.put(STUDY_ID_KEY, messageTagStudyID);
		}
		else
		{
			patStudyTatMap.put(STUDY_ID_KEY, phoneSubjectStudyID);
		}
		
		// Possible site id's
		if( (false == (null == messageTagSiteID)) && (false == messageTagSiteID.isEmpty()) )
		{
			// For example, a tag whose site ID is "" while the phone's site is "A" sends site_id
			// "A"; if both are empty or null, the phone's value (possibly null) is sent.
			patStudyTatMap.put(SITE_ID_KEY, messageTagSiteID);
		}
		else
		{
			patStudyTatMap.put(SITE_ID_KEY, phoneSubjectSiteID);
		}

		// the subject ID is only sent when the phone's site ID is defined and not empty
		if( (false == (null == phoneSubjectSiteID)) && (false == phoneSubjectSiteID.isEmpty()) )
		{
			// subject_id
			if( (false == (null == messageTagSubjectID)) && (false == messageTagSubjectID.isEmpty()) )
			{
				// Same precedence as study and site: the tag's own subject ID wins when it is
				// non-empty, and otherwise the phone's subject ID is used.
				patStudyTatMap.put(SUBJECT_ID_KEY, messageTagSubjectID);
			}
			else
			{
				patStudyTatMap.put(SUBJECT_ID_KEY, phoneSubjectSubjectID);
			}
		}
		
		
		// Overwrites tag_id with the same ECM ID already put at the start, so the value does not
		// change.
		patStudyTatMap.put(TAT_ID_KEY, theData.getTagMessage().getECMID());
		patStudyTatMap.put("kit_id", theData.getKitID());
		patStudyTatMap.put("package_id", theData.getPackageID());

		Log.i("medic_debug_fff", "------------ tag_id: " + patStudyTatMap.get("tag_id"));
		Log.i("medic_debug_fff", "------------ study_id: " + patStudyTatMap.get("study_id"));
		Log.i("medic_debug_fff", "------------ site_id: " + patStudyTatMap.get("site_id"));
		Log.i("medic_debug_fff", "------------ subject_id: " + patStudyTatMap.get("subject_id"));
		Log.i("medic_debug_fff", "------------ kit_id: " + patStudyTatMap.get("kit_id"));
		Log.i("medic_debug_fff", "------------ package_id: " + patStudyTatMap.get("package_id"));
		
		Log.i("medic_debug_gettag", "--------- IS AUTHENTICATOR: " + ((null == theAuth) ? false : true) );
		// POSTed in ENCODED form with the caller's authenticator; a transport failure throws
		// before the Bundle is touched.
		jsonResponseObj = httpAPI.sendPostJSON(stringUrl, patStudyTatMap, theAuth, CommType.ENCODED);

		// The server's subject_id and site_id are copied only when present. Callers should compare
		// UPDATED_SUBJECT_ID_KEY with SUBJECT_ID_KEY to see whether the server assigned a
		// different subject.
		try {
			if( false == jsonResponseObj.isNull("subject_id") )
			{
				responseBundle.putString(UPDATED_SUBJECT_ID_KEY, jsonResponseObj.getString("subject_id"));
			}
		} catch (JSONException e) {
			MessageLogging.logException(e);
			throw new JSONResponseMalformedException();
		}
		
		try {
			if( false == jsonResponseObj.isNull("site_id") )
			{
				responseBundle.putString(SITE_ID_KEY, jsonResponseObj.getString("site_id"));
			}
		} catch (JSONException e) {
			MessageLogging.logException(e);
			throw new JSONResponseMalformedException();
		}
		
		// These echo the caller's arguments, not the values actually sent. For example,
		// SUBJECT_ID_KEY holds the phone's subject ID even when the tag's own subject ID was used
		// in the request.
		responseBundle.putString(STUDY_ID_KEY, studyID);
		responseBundle.putString(SUBJECT_ID_KEY, subject_id);
		responseBundle.putString(OLD_SUBJECT_ID_KEY, old_subject_id);
		responseBundle.putSerializable(TAG_RECORD_KEY, theData);
	}


	
	@Override
	public void getSubjectSiteMap(MedicRestAPIHTTP httpAPI, String baseURL, String studyID, IDList tempIDList, Bundle responseBundle, Authenticator theAuth) throws CloudAPIException 
	{
		String stringUrl;
		JSONObject jsonResponseObj;
		
		// Only the study ID is sent; tempIDList is not part of the request.
		stringUrl = String.format("%s%s", baseURL, V2_MEDIC_SUBJECT_SITE_MAP_URL_STUB);  
		Map<String,Object>  stringList = new HashMap<String,Object>();  
		stringList.put(STUDY_ID_KEY, studyID);
		jsonResponseObj =  httpAPI.sendGetJSON(stringUrl, stringList, theAuth, CommType.ENCODED);
		
		// tempIDList is passed straight back under SITE_ID_LIST_KEY, unchanged by the reply.
		responseBundle.putString(STUDY_ID_KEY, studyID);
		responseBundle.putSerializable(SITE_ID_LIST_KEY, tempIDList);
		
		// Created before parsing, so a missing or malformed subject_site_info_map still stores a
		// map, either empty or holding the pairs read before the error.
		SubjectSiteMap newSubSiteMap = new SubjectSiteMap(studyID);
		try 
		{
				// Expected shape is subject ID to [site_id, study_id]; only the site is stored,
				// keyed by subject.
				JSONObject json_array_tag_map_info = jsonResponseObj.getJSONObject("subject_site_info_map");
				Iterator<String> iter = json_array_tag_map_info.keys();
				while (iter.hasNext()) 
				{
					String tempSubID = iter.next();
					json_array_tag_map_info = jsonResponseObj.getJSONObject("subject_site_info_map");
					JSONArray subject_study_info_array = (JSONArray) json_array_tag_map_info.getJSONArray(tempSubID);
					
					// A JSON error on any entry ends the loop through the catch below, so entries
					// after a bad one are lost while earlier ones stay.
					String site_id = subject_study_info_array.getString(0);
					String study_id = subject_study_info_array.getString(1);

					newSubSiteMap.add(tempSubID, site_id);
				}
		}
		catch (JSONException e) 
		{
			e.printStackTrace();
		}

		responseBundle.putSerializable(SUBJECT_SITE_MAP_KEY, newSubSiteMap);
	}
	
	
	
	
	
	// -----------------------------------------------------------------------------------------------
	// -----------------------------------------------------------------------------------------------
	// -----------------------------------------------------------------------------------------------
	
	@Override
	public void updatePasword(MedicRestAPIHTTP httpAPI, String baseURL, String email, String oldPassword, String newPassword, Bundle responseBundle, Authenticator theAuth) throws CloudAPIException 
	{
		String stringUrl;
		JSONObject jsonResponseObj;
		// validResult stays false unless the server explicitly reports a valid update.
		boolean validResult = false;
		String detailsString = "";
		String actualNewPassword;
		
		stringUrl = String.format("%s%s", baseURL, V2_MEDIC_UPDATE_PASSWORD_URL_STUB);  
		Map<String,Object>  stringList = new HashMap<String,Object>();  
		stringList.put("email_address", email);
		stringList.put("old_password", oldPassword);
		stringList.put("new_password", newPassword);
		jsonResponseObj =  httpAPI.sendPostJSON(stringUrl, stringList, theAuth, CommType.ENCODED);

		Log.i("medic_debug_update_pwd", "---------- updatePasword json_response_obj: " + jsonResponseObj);
		
		try 
		{
			// valid is read first. If it succeeds and details then fails, validResult stays true
			// and only the message falls back to "".
			validResult = jsonResponseObj.getBoolean("valid");
			detailsString = jsonResponseObj.getString("details");
		}
		catch (JSONException e) {
			e.printStackTrace();
			detailsString = "";
		}

		responseBundle.putSerializable(PASSWORD_UPDATE_VALID_KEY, validResult);
		responseBundle.putSerializable(PASSWORD_UPDATE_MESSAGE_KEY, detailsString);
		// NEW_PASSWORD_KEY always holds the password now in effect. For example, valid true with
		// "b" as the new password stores "b", and anything else stores the old password.
		if( validResult )
		{
			actualNewPassword = newPassword;
		}
		else
		{
			actualNewPassword = oldPassword;
		}
		responseBundle.putSerializable(NEW_PASSWORD_KEY, actualNewPassword);
	}

	
	protected SubjectRegistrationData getSubjectRegistrationData(MemberType theMemberType, String email, String theMemberName, String theOrgName, boolean changePassword, JSONObject jsonResponseObj)
	{
		// Each field becomes null when it is absent, JSON null or unreadable as a string, so
		// callers of SubjectRegistrationData must allow null IDs and time zone.
		String subject_id = _fStr("subject_id", jsonResponseObj);
		String study_id = _fStr("study_id", jsonResponseObj);
		String site_id = _fStr("site_id", jsonResponseObj);
		String time_zone = _fStr("time_zone", jsonResponseObj);
		boolean f_package_location_tracking = false;
		boolean allowManualSubjectIdEntry = false;
		boolean useClientTagSubject_id_map = false;

		// Same lenient per-option parsing as getStudyInformation; any unreadable option stays
		// false.
		if( false == jsonResponseObj.isNull("study_options") )
		{
			try {
				f_package_location_tracking = jsonResponseObj.getJSONObject("study_options").getBoolean("enforce_package_location_tracking");
			} catch (JSONException e) {
			}
			try {
				allowManualSubjectIdEntry = jsonResponseObj.getJSONObject("study_options").getBoolean("allow_manual_subject_id_entry");
			} catch (JSONException e) {
			}
			try {
				useClientTagSubject_id_map = jsonResponseObj.getJSONObject("study_options").getBoolean("use_client_tag_subject_mapping");
			} catch (JSONException e) {
			}
		}

		StudyOptions theStudyOptions = new StudyOptions(f_package_location_tracking, allowManualSubjectIdEntry, useClientTagSubject_id_map);
		
		SubjectRegistrationData theNewData = new SubjectRegistrationData(theMemberType, email, theMemberName, theOrgName, changePassword, subject_id, study_id, site_id, time_zone, theStudyOptions);
		return theNewData;
	}

	protected MonitorRegistrationData getMonitorRegistrationData(MemberType theMemberType, String email, String theMemberName, String theOrgName, boolean changePassword, JSONObject jsonResponseObj)
	{
		// studyID -> (first column -> second column) of each study's site list
		HashMap<String, HashMap<String, String>> studySiteIDMap = new HashMap<String, HashMap<String, String>>(); 
 
		// A missing study_info leaves the map empty. Errors are contained at each level: a bad
		// pair skips only that pair, and a bad study entry skips only that study.
		try 
		{
			JSONObject theMonitorSitesJSON = jsonResponseObj.getJSONObject("study_info");
			Iterator<String> iter;
			iter = theMonitorSitesJSON.keys();
			while( iter.hasNext() )
			{
				String studyID = iter.next();
				try
				{
					// Each study's value must be an array whose element 1 is the list of
					// two-element site entries; element 0 is not read.
					JSONArray theSiteIdSiteNameArray = theMonitorSitesJSON.getJSONArray(studyID);
					try
					{
						// An array without element 1 throws JSONException, which this inner try
						// does not catch. It falls to the per-study catch below, so that study is
						// skipped.
						theSiteIdSiteNameArray = theSiteIdSiteNameArray.getJSONArray(1);
						for(int ii=0; ii < theSiteIdSiteNameArray.length(); ++ii)
						{
							try{
								String theSiteName = theSiteIdSiteNameArray.getJSONArray(ii).getString(0);
								String theSiteID = theSiteIdSiteNameArray.getJSONArray(ii).getString(1);
								// The inner map is created only when a first entry is read, so a
								// study with an empty site list never appears as a key.
								if( false == studySiteIDMap.containsKey(studyID) )
								{
									studySiteIDMap.put(studyID, new HashMap<String, String>());
								}
								HashMap<String, String> siteMap = studySiteIDMap.get(studyID);
								siteMap.put(theSiteName, theSiteID);
							}
							catch( ArrayIndexOutOfBoundsException e ){
								e.printStackTrace();
							}
							catch( JSONException e ){
								e.printStackTrace();
							}
						}
					}
					catch( ArrayIndexOutOfBoundsException e ){
						e.printStackTrace();
					}
				}
				catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
		
		MonitorRegistrationData theData = new MonitorRegistrationData(theMemberType, email, theMemberName, theOrgName, changePassword, studySiteIDMap);
		
		return theData;
	}
	
	private String _fStr(String key, JSONObject jsonResponseObj)
	{
		// Returns null for a missing key, a JSON null, or a value getString rejects. It never
		// throws, so callers cannot tell those three cases apart.
		String val = null;
		if (!jsonResponseObj.isNull(key)) 
		{
			try 
			{
				val = jsonResponseObj.getString(key);
			} catch (JSONException e) {
			}
		}
		return val;
	}
	
	
	// ------------------------- Gopher Test Stuff
	@Override
	public void sendGopherTagData(MedicRestAPIHTTP httpAPI, String baseURL, String userID, TagInfoRecord theData, Bundle responseBundle, Authenticator theAuth) throws CloudAPIException 
	{
		String stringUrl;
		JSONObject jsonResponseObj;

		// Posts one tag's data keyed by its ECM ID and a user ID. The reply is only logged, and
		// the Bundle gets back the same record that was sent.
		stringUrl = String.format("%s%s", baseURL, SET_GOPHER_TAG_DATA_STUB);
		
		String stringBase64Encoded = Base64.encodeToString(theData.getTagMessageStorage().getSerializedBytesForCloudStore(), Base64.NO_WRAP);
		String tagID = theData.getTagMessage().getECMID();
		
		Map<String,Object> patStudyTatMap = new HashMap<String,Object>();
		patStudyTatMap.put(TAT_ID_KEY, tagID);
		patStudyTatMap.put("tag_data", stringBase64Encoded);
		patStudyTatMap.put("user_id", userID);
		
		
		Log.i("sendGopherTagData", "--------- IS AUTHENTICATOR: " + ((null == theAuth) ? false : true) );
		jsonResponseObj = httpAPI.sendPostJSON(stringUrl, patStudyTatMap, theAuth, CommType.ENCODED);
		Log.i("sendGopherTagData", "--------- json_response_obj: " + jsonResponseObj.toString() );
		responseBundle.putSerializable(TAG_RECORD_KEY, theData);
	}


	
	@Override
	public void getGopherTagData(MedicRestAPIHTTP httpAPI, String baseURL, String tagID, Bundle responseBundle, Authenticator theAuth) throws CloudAPIException 
	{
		String stringUrl;
		JSONObject jsonResponseObj;

		String theStudyID = "Gopher_Demo";
		String theUserID = "Gopher";
		
		// Reads from the same path the send method posts to, but as a GET with only the tag ID.
		stringUrl = String.format("%s%s", baseURL, SET_GOPHER_TAG_DATA_STUB);  
		Map<String,Object>  patientTatMap = new HashMap<String,Object>();
		patientTatMap.put(TAT_ID_KEY, tagID);
		Log.i("getGopherTagData", "--------- IS AUTHENTICATOR: " + ((null == theAuth) ? false : true) );
		jsonResponseObj = httpAPI.sendGetJSON(stringUrl, patientTatMap, theAuth, CommType.ENCODED);

		Log.i("getGopherTagData", "--------- json_response_obj: " + jsonResponseObj.toString() );

		try 
		{
			String tagDataBase64 = jsonResponseObj.getString("tag_data");
			
			
			// The record gets fixed study and user values, with the tag ID as stringID and an
			// empty last argument. A missing tag_data fails the call before anything is stored.
			TagInfoRecord theTagRecord = getTagInfoRecord(theStudyID, theUserID, tagDataBase64, tagID, "");
			responseBundle.putSerializable(TAG_RECORD_KEY, theTagRecord);
		}
		catch (JSONException e) 
		{
			MessageLogging.logException(e);
			throw new JSONResponseMalformedException();
		}

		// Written only after a successful parse, because the exception above leaves the method
		// first.
		responseBundle.putSerializable(TAT_ID_KEY, tagID);
	}


	@Override
	public void deleteGopherTagData(MedicRestAPIHTTP httpAPI, String baseURL, String tagID, Bundle responseBundle, Authenticator theAuth) throws CloudAPIException 
	{
		String stringUrl;
		JSONObject jsonResponseObj;

		// Delete is done with a GET carrying the tag ID. Success is judged only by the reply
		// containing a tag_id, which is what the Bundle receives, not the ID requested.
		stringUrl = String.format("%s%s", baseURL, DELETE_GOPHER_TAG_DATA_STUB);  
		Map<String,Object>  patientTatMap = new HashMap<String,Object>();
		patientTatMap.put(TAT_ID_KEY, tagID);
		Log.i("deleteGopherTagData", "--------- IS AUTHENTICATOR: " + ((null == theAuth) ? false : true) );
		jsonResponseObj = httpAPI.sendGetJSON(stringUrl, patientTatMap, theAuth, CommType.ENCODED);

		Log.i("deleteGopherTagData", "--------- json_response_obj: " + jsonResponseObj.toString() );

		try 
		{
			String deletedTagID = jsonResponseObj.getString(TAT_ID_KEY);
			
			responseBundle.putSerializable(TAT_ID_KEY, deletedTagID);
		}
		catch (JSONException e) 
		{
			MessageLogging.logException(e);
			throw new JSONResponseMalformedException();
		}
	}

	

	public static final String ASSOCIATE_INVITE_CODE_SUCCESS_KEY = "success";

	@Override
	public void associateInviteCode(MedicRestAPIHTTP httpAPI, String baseURL, String email, String inviteCode, Bundle responseBundle, Authenticator theAuth) throws CloudAPIException 
	{
	}


}
