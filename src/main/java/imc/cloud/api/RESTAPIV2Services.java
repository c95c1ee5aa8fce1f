/*
 * Runs cloud REST commands requested by intents and reports each outcome through a ResultReceiver
 * carried in the intent. onHandleIntent reads the command code, base URL and receiver, then either
 * runs the work on the service's worker thread or hands it to a new maximum-priority thread.
 * doCommand wraps the dispatch in _doCommand with a retry loop that maps each CloudAPIException
 * subtype to a CLOUD_API_ERROR_CODE. A static ConnectionInfo holds the session state that all
 * commands share, and the static reAuthenticate flag plus the clear and update methods let other
 * code change it between commands. Results travel in a Bundle under ERROR_CODE_KEY,
 * RETURN_CODE_KEY and COMMAND_CODE_KEY.
 */
package imc.cloud.api;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import imc.cloud.exceptions.APIVersionDeprecationException;
import imc.cloud.exceptions.AuthenticationRequestException;
import imc.cloud.exceptions.AuthenticationResponseException;
import imc.cloud.exceptions.AuthorizationRequestException;
import imc.cloud.exceptions.CloudAPIException;
import imc.cloud.exceptions.DeprecatedRequestException;
import imc.cloud.exceptions.InternalDBIServerException;
import imc.cloud.exceptions.InternalDBIServerParamsException;
import imc.cloud.exceptions.InternalServerException;
import imc.cloud.exceptions.InternalServerRequestException;
import imc.cloud.exceptions.JSONResponseMalformedException;
import imc.cloud.exceptions.MessageNotAuthenticException;
import imc.cloud.exceptions.NetworkIOException;
import imc.cloud.exceptions.NoAPIPublicKeysRequestException;
import imc.cloud.exceptions.NoMembersException;
import imc.cloud.exceptions.NotFound404RequestException;
import imc.cloud.exceptions.NotRegisteredException;
import imc.cloud.exceptions.PackageIDIntegrityException;
import imc.cloud.exceptions.PackageMismatchException;
import imc.cloud.exceptions.PackageStudyIntegrityException;
import imc.cloud.exceptions.PackageTDVDatedException;
import imc.cloud.exceptions.ProgrammaticAPIRequestException;
import imc.cloud.exceptions.RequestBodyDecodingException;
import imc.cloud.exceptions.ResourceNotFoundException;
import imc.cloud.exceptions.ResponseBodyEncodingException;
import imc.cloud.exceptions.ResponseDecodingException;
import imc.cloud.exceptions.SubjectIDIntegrityException;
import imc.cloud.exceptions.UnauthorizedException;
import imc.cloud.exceptions.UnauthorizedPublicAPIMemberTypeException;
import imc.cloud.exceptions.UnknownAPIIDRequestException;
import imc.cloud.exceptions.UnknownCloudException;
import imc.cloud.util.IDList;
import imc.database.TagInfoRecord;
import imc.tag.MessageLogging;

public class RESTAPIV2Services extends IntentService
{
	/**
	 * Compile-time switch; while true, getThreadSignature returns the detailed form and both
	 * dispatch paths log one line per command.
	 */
	private static final boolean SHOW_THREAD_TEST = true;

	/**
	 * Builds a log label for the current thread, e.g. a thread named "worker" with id 12, priority
	 * 10 in group "main" gives "worker:(id)12:(priority)10:(group)main"; with the switch off only
	 * the name is returned, though all four values are still read.
	 */
	private static String getThreadSignature()
	{
		Thread t = Thread.currentThread();
		long l = t.getId();
		String name = t.getName();
		long p = t.getPriority();
		String gname = t.getThreadGroup().getName();
		return (SHOW_THREAD_TEST) ?
			name + ":(id)" + l + ":(priority)" + p + ":(group)" + gname :
			name;
	}

	/**
	 * Singleton obtained in the constructor; every command, reconnect and re-registration is
	 * routed through it.
	 */
	private RESTAPIInterface mRESTAPI;
	/**
	 * HTTP helper owned by this service instance and passed to each API call.
	 */
	private MedicRestAPIHTTP mHTTP;
	/**
	 * Static, so the session outlives each intent and is shared by every instance and by both the
	 * worker and priority threads; doCommand reads its authenticator and authorization info and
	 * passes it to connect and registration calls.
	 */
	private static ConnectionInfo sConnectionInfo = new ConnectionInfo();
	/**
	 * Set by clearAuthenticationInfo and reset to false by the next non-CONNECT command in
	 * doCommand, which then reconnects before running.
	 */
	public static boolean reAuthenticate = false;

	/**
	 * Bound of the retry loop in doCommand; a retryable error on the last pass (index 2) becomes
	 * the final error code.
	 */
	public static final int MAX_COMMAND_TRIES = 3;
	/**
	 * Milliseconds per back-off unit, so _doBackOffSleep(1) waits 600 ms and _doBackOffSleep(2)
	 * waits 1200 ms.
	 */
	public static final int COMMAND_RETRY_BACKOFF_TIME = 600;

	/**
	 * Boolean intent extra; true runs the command on a separate maximum-priority thread instead of
	 * the service's worker thread.
	 */
	public static final String PRIORETY_SETTING_KEY = "priority";
	public static final String NEM_PASSWORD_KEY = "new_password";
	public static final String OLD_PASSWORD_KEY = "old_password";
	public static final String OLD_SUBJECT_ID_KEY = "old_subject_id";
	public static final String STUDY_ID_KEY = "study_id";
	public static final String SUBJECT_ID_KEY = "subject_id";
	public static final String SITE_ID_KEY = "site_id";
	public static final String SITE_ID_LIST_KEY = "site_list";
	public static final String TAG_ID_KEY = "tag_id";
	public static final String TAG_ID_LIST_KEY = "tag_ids";
	public static final String SUBJECT_ID_LIST_KEY = "subject_ids";
	public static final String SUBJECT_REGIMEN_DB_ID = "subject_regimen_db_id";
	public static final String REGIMEN_ID_KEY = "regimen_id";
	public static final String INVITE_CODE_KEY = "invite_code";
	public static final String MEMBER_ID_KEY = "member_id";
	/**
	 * Serialized TagInfoRecord; doCommand also copies it into every result bundle under
	 * "tag_record" so the receiver can match the reply to its record.
	 */
	public static final String RECORD_INFO_KEY = "record_info";
	public static final String UPLOADER_KEY = "uploader";
	/**
	 * Parcelable ResultReceiver extra that receives the final bundle.
	 */
	public static final String CLOUD_COMM_RECEIVER_KEY = "receiver";
	/**
	 * Carries the CommandCode enum in the request and is echoed back in the result bundle.
	 */
	public static final String COMMAND_CODE_KEY = "command_code";
	public static final String EMAIL_ADDRESS_KEY = "email_address";
	public static final String PASSWORD_KEY = "password";
	/**
	 * ID_Token Subject
	 */
	public static final String IDTOKEN_SUB_KEY = "IDTOKEN_SUB_KEY";
	public static final String PACKAGE_TYPE_KEY = "package_type";
	public static final String BASE_URL_KEY = "base_url";
	/**
	 * Result key for the CLOUD_API_ERROR_CODE; API_COMMAND_NON_ERROR means success.
	 */
	public static final String ERROR_CODE_KEY = "error_code";
	/**
	 * Result int, 0 after a successful dispatch and -1 otherwise; it is also the resultCode given
	 * to ResultReceiver.send.
	 */
	public static final String RETURN_CODE_KEY = "return_code";

	/**
	 * Each instance gets its own MedicRestAPIHTTP but shares the RESTAPIG2 singleton and the
	 * static ConnectionInfo.
	 */
	public RESTAPIV2Services()
	{
		super("RESTAPIV2Services");
		mRESTAPI = RESTAPIG2.getInstance();
		mHTTP = new MedicRestAPIHTTP();
	}

	/**
	 * Acts on the shared static ConnectionInfo, so the change applies to every later command in
	 * any instance or thread.
	 */
	public static void clearAuthorizationInfo()
	{
		sConnectionInfo.clearAuthorizationInfo();
	}

	/**
	 * Flags the next command to re-connect and re-register before running.
	 */
	public static void clearAuthenticationInfo()
	{
		// Only sets the flag; the reconnect happens when the next command other than CONNECT runs,
		// and only while RESTAPIG2.enabled is false.
		reAuthenticate = true;
	}

	/**
	 * Writes to the shared ConnectionInfo, so later commands in any instance see the new value.
	 */
	public static void updatePasswd(String passwd)
	{
		sConnectionInfo.updatePassword(passwd);
	}

	/**
	 * Runs on the IntentService worker thread, one intent at a time. A priority intent is handed
	 * to a new thread and this method returns at once, so the worker can take the next intent
	 * while that command still runs; the regular path blocks the worker until the command and the
	 * receiver callback finish.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent.getBooleanExtra(PRIORETY_SETTING_KEY, false))
		{
			// Anonymous Thread subclass; init stores the intent in a field because an anonymous
			// class cannot declare a constructor, and returns this so creation and setup fit in
			// one expression.
			Thread t = new Thread(){
				private Intent mIntent;
				@Override
				public void run()
				{
					ResultReceiver receiver = mIntent.getParcelableExtra(RESTAPIV2Services.CLOUD_COMM_RECEIVER_KEY);
					CommandCode command = (CommandCode)mIntent.getSerializableExtra(COMMAND_CODE_KEY);
					String uri = mIntent.getStringExtra(BASE_URL_KEY);
					Bundle bundle = doCommand(command, mIntent, uri, receiver);

					if(SHOW_THREAD_TEST)
					{
						Log.i("medic_debug_synca", "----------  PRIORETY [" +
							getThreadSignature() + "] (" +
							bundle.getSerializable(ERROR_CODE_KEY) +
							") command_code: " + command);
					}
					
					// The bundle's RETURN_CODE_KEY becomes the resultCode, so receivers see 0 on
					// success and -1 on any failure.
					receiver.send(bundle.getInt(RESTAPIV2Services.RETURN_CODE_KEY), bundle);
				}
				public Thread init(Intent intent)
				{
					mIntent = intent;
					return this;
				}
			}.init(intent);
			// Raises the thread to Thread.MAX_PRIORITY (10) before start; the priority is only a
			// scheduling hint.
			t.setPriority(Thread.MAX_PRIORITY);
			t.start();
		}
		else
		{
			ResultReceiver receiver = intent.getParcelableExtra(CLOUD_COMM_RECEIVER_KEY);
			CommandCode command = (CommandCode)intent.getSerializableExtra(COMMAND_CODE_KEY);
			String uri = intent.getStringExtra(BASE_URL_KEY);
			Bundle bundle = doCommand(command, intent, uri, receiver);

			if(SHOW_THREAD_TEST)
			{
				Log.i("medic_debug_syncb", "----------  REGULAR  [" +
					getThreadSignature() + "] (" +
					bundle.getSerializable(ERROR_CODE_KEY) +
					") command_code: " + command);
			}
			
			// The callback runs from the worker thread; a ResultReceiver created with a Handler
			// posts it to that handler's thread instead.
			receiver.send(bundle.getInt(RESTAPIV2Services.RETURN_CODE_KEY), bundle);
		}
	}

	/**
	 * Runs the command, retrying up to MAX_COMMAND_TRIES times on recoverable errors,
	 * and maps any failure to an error code in the returned bundle.
	 */
	private Bundle doCommand(CommandCode command, Intent intent, String uri, ResultReceiver receiver)
	{
		// One bundle is reused across passes; each pass clears it, so only the values written by
		// the last pass reach the receiver.
		Bundle bundle = new Bundle();

		// Allows a single rewind of the try counter after an authentication-type failure
		// (AuthenticationResponseException, UnknownAPIIDRequestException,
		// AuthenticationRequestException).
		boolean authRetryUsed = false;
		// Trace: a network error on pass 0 then an authentication failure on pass 1 sets iTry to
		// 0, the increment makes it 1, and passes run 0, 1, 1, 2, so a command is attempted at
		// most four times; a rewind on pass 0 adds no pass because 0 becomes 1 as usual.
		for(int iTry = 0 ; iTry < MAX_COMMAND_TRIES ; ++iTry)
		{
			bundle.clear();
			// Each pass starts as success; a clean _doCommand followed by break leaves this value
			// in place.
			bundle.putSerializable(ERROR_CODE_KEY, CLOUD_API_ERROR_CODE.API_COMMAND_NON_ERROR);
			
			// Re-added after clear on every pass so the result always echoes the record being
			// processed.
			if(intent.hasExtra(RECORD_INFO_KEY))
			{
				bundle.putSerializable("tag_record", intent.getSerializableExtra(RECORD_INFO_KEY));
			}

			try
			{
				// The inner try only logs and rethrows, so every CloudAPIException is recorded
				// through MessageLogging and printed before the outer catches classify it.
				try
				{
					// The reconnect step runs only while RESTAPIG2.enabled is false.
					// reAuthenticate is reset before connect, so if connect throws the flag stays
					// cleared and a later pass reconnects only if the authenticator is still null.
					if(!RESTAPIG2.enabled)
					{
						//////////
						// no authentication cookie OR
						// need to reauthenticate
						if((command != CommandCode.CONNECT) &&
							((sConnectionInfo.getAuthenticator() == null) || reAuthenticate))
						{
							//////////
							// clear the boolean
							reAuthenticate = false;

							//////////
							// re-connect
							mRESTAPI.connect(mHTTP, uri, sConnectionInfo);

							//////////
							// re-validate (unless REGISTER command)
							if(command != CommandCode.REGISTER)
							{
								// Re-registration needs the stored email and password; with none
								// stored, NotRegisteredException ends the loop at once with
								// RECOVERABLE_API_COMMAND_ERROR_NOT_REGISTERED instead of
								// retrying.
								AuthorizationInfo authorizationInfo = sConnectionInfo.getAuthorizationInfo();
								if(authorizationInfo == null)
								{
									throw new NotRegisteredException();
								}
								else
								{
									mRESTAPI.reRegisterSubjectMemberWithAPIID(
										mHTTP, uri,
										authorizationInfo.getEmailAddress(),
										authorizationInfo.getPassword(),
										sConnectionInfo);
								}
							}
						}
					}

					// _doCommand writes 0 to RETURN_CODE_KEY only if the API call returns
					// normally; break then leaves the loop with the success code intact.
					_doCommand(command, uri, intent, bundle);
					break;
				}
				catch(CloudAPIException cae)
				{
					// Logged before rethrow, so a command failing on every pass logs one entry per
					// pass.
					MessageLogging.logException(cae);
					cae.printStackTrace();
					throw cae;
				}
			}
			catch(AuthenticationResponseException are1)
			{
				//////////
				// Iterate and reset authentication information
				if(iTry == (MAX_COMMAND_TRIES - 1))
				{
					// On the last pass this reports not-authenticated; earlier passes clear the
					// shared authentication info, wait 1200 ms and loop again.
					bundle.putSerializable(ERROR_CODE_KEY, CLOUD_API_ERROR_CODE.RECOVERABLE_API_COMMAND_ERROR_NOT_AUTHENTICATED);
					break;
				}
				bundle.putSerializable(ERROR_CODE_KEY, CLOUD_API_ERROR_CODE.API_COMMAND_ERROR_RETRY);
				// Acts on the static ConnectionInfo, so other commands sharing the session see the
				// cleared state too.
				sConnectionInfo.clearAuthenticationInfo();
				_doBackOffSleep(2);
				if(!authRetryUsed)
				{
					authRetryUsed = true;
					// The loop increment turns this 0 into 1, so the rewind adds a pass only when
					// the failure came on pass 1.
					iTry = 0;
				}
			}
			catch(NetworkIOException nio)
			{
				// Network failures retry after 600 ms without touching authentication state, and
				// report API_COMMAND_ERROR_NETWORK_COMMUNICATION on pass 2.
				if(iTry == (MAX_COMMAND_TRIES - 1))
				{
					bundle.putSerializable(ERROR_CODE_KEY, CLOUD_API_ERROR_CODE.API_COMMAND_ERROR_NETWORK_COMMUNICATION);
					break;
				}
				else
				{
					bundle.putSerializable(ERROR_CODE_KEY, CLOUD_API_ERROR_CODE.API_COMMAND_ERROR_RETRY);
					_doBackOffSleep(1);
				}
			}
			catch(ResponseDecodingException rde)
			{
				// Response-decoding, malformed-JSON and request-body-decoding failures share the
				// same three-pass, 600 ms schedule and the final code
				// API_COMMAND_ERROR_ENCODING_MALFORMED.
				if(iTry == (MAX_COMMAND_TRIES - 1))
				{
					bundle.putSerializable(ERROR_CODE_KEY, CLOUD_API_ERROR_CODE.API_COMMAND_ERROR_ENCODING_MALFORMED);
					break;
				}
				else
				{
					bundle.putSerializable(ERROR_CODE_KEY, CLOUD_API_ERROR_CODE.API_COMMAND_ERROR_RETRY);
					_doBackOffSleep(1);
				}
			}
			catch(JSONResponseMalformedException jsone)
			{
				if(iTry == (MAX_COMMAND_TRIES - 1))
				{
					bundle.putSerializable(ERROR_CODE_KEY, CLOUD_API_ERROR_CODE.API_COMMAND_ERROR_ENCODING_MALFORMED);
					break;
				}
				else
				{
					bundle.putSerializable(ERROR_CODE_KEY, CLOUD_API_ERROR_CODE.API_COMMAND_ERROR_RETRY);
					_doBackOffSleep(1);
				}
			}
			catch(PackageStudyIntegrityException pe1)
			{
				// From here, integrity, registration, request, not-found, deprecation, member and
				// package errors end the loop on their first occurrence, each with its own code.
				bundle.putSerializable(ERROR_CODE_KEY, CLOUD_API_ERROR_CODE.PACKAGE_STUDY_INTEGRITY);
				break;
			}
			catch(SubjectIDIntegrityException se)
			{
				bundle.putSerializable(ERROR_CODE_KEY, CLOUD_API_ERROR_CODE.SUBJECT_ID_INTEGRITY);
				break;
			}
			catch(PackageIDIntegrityException pe1)
			{
				bundle.putSerializable(ERROR_CODE_KEY, CLOUD_API_ERROR_CODE.PACKAGE_ID_INTEGRITY);
				break;
			}
			catch(NotRegisteredException nre)
			{
				bundle.putSerializable(ERROR_CODE_KEY, CLOUD_API_ERROR_CODE.RECOVERABLE_API_COMMAND_ERROR_NOT_REGISTERED);
				break;
			}
			catch(NoAPIPublicKeysRequestException le1)
			{
				// Missing public keys get the longer 1200 ms wait but, unlike authentication
				// errors, no clearing of connection info and no counter rewind.
				if(iTry == (MAX_COMMAND_TRIES - 1))
				{
					bundle.putSerializable(ERROR_CODE_KEY, CLOUD_API_ERROR_CODE.RECOVERABLE_API_COMMAND_ERROR_NO_API_PUBLICKEY);
					break;
				}
				bundle.putSerializable(ERROR_CODE_KEY, CLOUD_API_ERROR_CODE.API_COMMAND_ERROR_RETRY);
				_doBackOffSleep(2);
			}
			catch(UnknownAPIIDRequestException ude)
			{
				//////////
				// Iterate and reset authentication information
				if(iTry == (MAX_COMMAND_TRIES - 1))
				{
					// Handled like an authentication failure: clear the shared authentication
					// info, wait 1200 ms and use the single rewind.
					bundle.putSerializable(ERROR_CODE_KEY, CLOUD_API_ERROR_CODE.RECOVERABLE_API_COMMAND_ERROR_UNKNOWN_API_ID);
					break;
				}
				bundle.putSerializable(ERROR_CODE_KEY, CLOUD_API_ERROR_CODE.API_COMMAND_ERROR_RETRY);
				sConnectionInfo.clearAuthenticationInfo();
				_doBackOffSleep(2);
				if(!authRetryUsed)
				{
					authRetryUsed = true;
					iTry = 0;
				}
			}
			catch(RequestBodyDecodingException rbde)
			{
				if(iTry == (MAX_COMMAND_TRIES - 1))
				{
					bundle.putSerializable(ERROR_CODE_KEY, CLOUD_API_ERROR_CODE.API_COMMAND_ERROR_ENCODING_MALFORMED);
					break;
				}
				bundle.putSerializable(ERROR_CODE_KEY, CLOUD_API_ERROR_CODE.API_COMMAND_ERROR_RETRY);
				_doBackOffSleep(1);
			}
			catch(ProgrammaticAPIRequestException pe1)
			{
				bundle.putSerializable(ERROR_CODE_KEY, CLOUD_API_ERROR_CODE.NON_RECOVERABLE_API_COMMAND_ERROR_PROGRAMMATIC_REQUEST);
				break;
			}
			catch(ResourceNotFoundException rne)
			{
				bundle.putSerializable(ERROR_CODE_KEY, CLOUD_API_ERROR_CODE.ERROR_API_CODE_RESOURCE_NOT_FOUND);
				break;
			}
			catch(NotFound404RequestException nf)
			{
				bundle.putSerializable(ERROR_CODE_KEY, CLOUD_API_ERROR_CODE.NON_RECOVERABLE_API_COMMAND_ERROR_404_NOTFOUND);
				break;
			}
			catch(APIVersionDeprecationException ae1)
			{
				bundle.putSerializable(ERROR_CODE_KEY, CLOUD_API_ERROR_CODE.ERROR_API_CODE_API_VERSION_DEPRECATION);
				break;
			}
			catch(DeprecatedRequestException be)
			{
				bundle.putSerializable(ERROR_CODE_KEY, CLOUD_API_ERROR_CODE.NON_RECOVERABLE_API_COMMAND_ERROR_DEPRECATED_REQUEST);
				break;
			}
			catch(NoMembersException ne)
			{
				bundle.putSerializable(ERROR_CODE_KEY, CLOUD_API_ERROR_CODE.NO_MEMBERS_ERROR);
				break;
			}
			catch(PackageMismatchException pe2)
			{
				bundle.putSerializable(ERROR_CODE_KEY, CLOUD_API_ERROR_CODE.Package_Mismatch_ERROR);
				break;
			}
			catch(PackageTDVDatedException pde1)
			{
				bundle.putSerializable(ERROR_CODE_KEY, CLOUD_API_ERROR_CODE.Package_TDV_DATED_ERROR);
				break;
			}
			catch(AuthenticationRequestException auth)
			{
				//////////
				// Iterate and reset authentication information
				if(iTry == (MAX_COMMAND_TRIES - 1))
				{
					// The subtype is tested inside the catch, so MessageNotAuthenticException gets
					// its own code only on the final pass; earlier passes retry it like any other
					// authentication request failure.
					if(auth instanceof MessageNotAuthenticException)
					{
						bundle.putSerializable(ERROR_CODE_KEY, CLOUD_API_ERROR_CODE.ERROR_API_CODE_MESSAGE_NOT_AUTHENTIC);
					}
					else
					{
						bundle.putSerializable(ERROR_CODE_KEY, CLOUD_API_ERROR_CODE.RECOVERABLE_API_COMMAND_ERROR_NOT_AUTHENTICATED);
					}
					break;
				}
				bundle.putSerializable(ERROR_CODE_KEY, CLOUD_API_ERROR_CODE.API_COMMAND_ERROR_RETRY);
				sConnectionInfo.clearAuthenticationInfo();
				_doBackOffSleep(2);
				if(!authRetryUsed)
				{
					authRetryUsed = true;
					iTry = 0;
				}
			}
			catch(AuthorizationRequestException e1)
			{
				// Authorization failures are never retried; the instanceof chain picks the code,
				// with RECOVERABLE_API_COMMAND_ERROR_NOT_AUTHORIZED for any other subtype.
				if(e1 instanceof UnauthorizedException)
				{
					bundle.putSerializable(ERROR_CODE_KEY, CLOUD_API_ERROR_CODE.RECOVERABLE_API_COMMAND_ERROR_UNAUTHORIZED);
				}
				else if(e1 instanceof UnauthorizedPublicAPIMemberTypeException)
				{
					bundle.putSerializable(ERROR_CODE_KEY, CLOUD_API_ERROR_CODE.RECOVERABLE_API_COMMAND_ERROR_UNAUTHORIZED_PUBLIC_API_MEMBER_TYPE);
				}
				else
				{
					bundle.putSerializable(ERROR_CODE_KEY, CLOUD_API_ERROR_CODE.RECOVERABLE_API_COMMAND_ERROR_NOT_AUTHORIZED);
				}
				break;
			}
			catch(InternalServerRequestException e2)
			{
				// Server-side errors retry after 600 ms; only the final pass inspects the subtype,
				// defaulting to API_COMMAND_ERROR_INTERNAL_SERVER_ERROR.
				if(iTry == (MAX_COMMAND_TRIES - 1))
				{
					if(e2 instanceof InternalDBIServerException)
					{
						bundle.putSerializable(ERROR_CODE_KEY, CLOUD_API_ERROR_CODE.API_COMMAND_ERROR_INTERNAL_DBI_SERVER);
					}
					else if(e2 instanceof InternalServerException)
					{
						bundle.putSerializable(ERROR_CODE_KEY, CLOUD_API_ERROR_CODE.API_COMMAND_ERROR_INTERNAL_SERVER);
					}
					else if(e2 instanceof InternalDBIServerParamsException)
					{
						bundle.putSerializable(ERROR_CODE_KEY, CLOUD_API_ERROR_CODE.API_COMMAND_ERROR_INTERNAL_DBI_SERVER_PARAMS);
					}
					else if(e2 instanceof ResponseBodyEncodingException)
					{
						bundle.putSerializable(ERROR_CODE_KEY, CLOUD_API_ERROR_CODE.API_COMMAND_ERROR_RESPONSE_BODY_ENCODING);
					}
					else
					{
						bundle.putSerializable(ERROR_CODE_KEY, CLOUD_API_ERROR_CODE.API_COMMAND_ERROR_INTERNAL_SERVER_ERROR);
					}
					break;
				}
				bundle.putSerializable(ERROR_CODE_KEY, CLOUD_API_ERROR_CODE.API_COMMAND_ERROR_RETRY);
				_doBackOffSleep(1);
			}
			catch(UnknownCloudException uce)
			{
				// UnknownCloudException and the catch-all below map to the same generic code; the
				// catch-all must stay last because Java rejects a subclass catch placed after its
				// superclass.
				bundle.putSerializable(ERROR_CODE_KEY, CLOUD_API_ERROR_CODE.API_COMMAND_ERROR);
				break;
			}
			catch(CloudAPIException fatal)
			{
				bundle.putSerializable(ERROR_CODE_KEY, CLOUD_API_ERROR_CODE.API_COMMAND_ERROR);
				break;
			}
		}
		// A failure in the reconnect step happens before _doCommand writes -1, and getInt would
		// then default to 0; this forces -1 for every error code.
		if(bundle.getSerializable(ERROR_CODE_KEY) != CLOUD_API_ERROR_CODE.API_COMMAND_NON_ERROR)
		{
			bundle.putInt(RESTAPIV2Services.RETURN_CODE_KEY, -1);
		}
		// Echoed so the receiver can tell which request this result answers.
		bundle.putSerializable(COMMAND_CODE_KEY, command);
		return(bundle);
	}

	/**
	 * Dispatches a single command to the REST API; the return code is 0 only on success.
	 */
	private void _doCommand(CommandCode command, String uri, Intent intent, Bundle bundle) throws CloudAPIException
	{
		// Written first so any exception from the API call leaves -1 in the bundle.
		bundle.putInt(RETURN_CODE_KEY, -1);
		
		// Each case reads only the extras its API call needs; a missing extra arrives as null and
		// is passed on to the API unchanged.
		switch (command)
		{
			case CONNECT:
			{
				Log.i("medic_debug_TRc", "----------------- initTimer mDoConnection CONNECT");
				// CONNECT is handled only here, since doCommand skips the reconnect step for it.
				mRESTAPI.connect(mHTTP, uri, sConnectionInfo);
				break;
			}
			case REGISTER:
			{
				String email_address = intent.getStringExtra(EMAIL_ADDRESS_KEY);
				String id_token_sub = intent.getStringExtra(IDTOKEN_SUB_KEY);
				String password = intent.getStringExtra(PASSWORD_KEY);
				// Gets sConnectionInfo itself rather than its authenticator; doCommand skips
				// re-registration for REGISTER but still reconnects first when needed.
				mRESTAPI.registerSubjectMemberWithAPIID(
					mHTTP, uri, email_address, id_token_sub, password, bundle, sConnectionInfo);
				break;
			}
			case V2_GET_SUBJECT_DATA_MANIFEST:
			{
				String study_id = intent.getStringExtra(STUDY_ID_KEY);
				IDList subject_ids = (IDList)intent.getSerializableExtra(SUBJECT_ID_LIST_KEY);
				// This and later commands pass only the authenticator read at call time, so they
				// depend on an earlier CONNECT or reconnect having set it.
				mRESTAPI.getSubjectDataManifest(
					mHTTP, uri, study_id, subject_ids, bundle, sConnectionInfo.getAuthenticator());
				break;
			}
			case V2_GET_STUDY_INFORMATION:
			{
				String study_id = intent.getStringExtra(STUDY_ID_KEY);
				mRESTAPI.getStudyInformation(
					mHTTP, uri, study_id, bundle, sConnectionInfo.getAuthenticator());
				break;
			}
			case V2_GET_TAG_DATA:
			{
				String study_id = intent.getStringExtra(STUDY_ID_KEY);
				String subject_id = intent.getStringExtra(SUBJECT_ID_KEY);
				IDList tag_ids = (IDList)intent.getSerializableExtra(TAG_ID_LIST_KEY);
				mRESTAPI.getTagData(
					mHTTP, uri, study_id, subject_id, tag_ids, bundle, sConnectionInfo.getAuthenticator());
				break;
			}
			case V2_SEND_TAG_DATA:
			{
				String study_id = intent.getStringExtra(STUDY_ID_KEY);
				String site_id = intent.getStringExtra(SITE_ID_KEY);
				String old_subject_id = intent.getStringExtra(OLD_SUBJECT_ID_KEY);
				String subject_id = intent.getStringExtra(SUBJECT_ID_KEY);
				String uploader = intent.getStringExtra(UPLOADER_KEY);
				TagInfoRecord tag = (TagInfoRecord)intent.getSerializableExtra(RECORD_INFO_KEY);
				mRESTAPI.sendTagData(
					mHTTP, uri, study_id, site_id, old_subject_id, subject_id, uploader, tag, bundle, sConnectionInfo.getAuthenticator());
				break;
			}
			case V2_SUBJECT_SITE_MAP:
			{
				String study_id = intent.getStringExtra(STUDY_ID_KEY);
				IDList site_ids = (IDList)intent.getSerializableExtra(SITE_ID_LIST_KEY);
				mRESTAPI.getSubjectSiteMap(
					mHTTP, uri, study_id, site_ids, bundle, sConnectionInfo.getAuthenticator());
				break;
			}
			case V2_GET_SUBJECT_REGIMEN_DATA:
			{
				String study_id = intent.getStringExtra(STUDY_ID_KEY);
				String subject_regimen_db_id = intent.getStringExtra(SUBJECT_REGIMEN_DB_ID);
				mRESTAPI.getSubjectRegimenData(
					mHTTP, uri, study_id, subject_regimen_db_id, bundle, sConnectionInfo.getAuthenticator());
				break;
			}
			case V2_GET_REGIMEN_TEMPLATE_DATA:
			{
				String study_id = intent.getStringExtra(STUDY_ID_KEY);
				String regimen_id = intent.getStringExtra(REGIMEN_ID_KEY);
				mRESTAPI.getRegimenTemplateData(
					mHTTP, uri, study_id, regimen_id, bundle, sConnectionInfo.getAuthenticator());
				break;
			}
			case UPDATE_PASSWORD:
			{
				String email_address = intent.getStringExtra(EMAIL_ADDRESS_KEY);
				String old_password = intent.getStringExtra(OLD_PASSWORD_KEY);
				String new_password = intent.getStringExtra(NEM_PASSWORD_KEY);
				mRESTAPI.updatePasword(
					mHTTP, uri, email_address, old_password, new_password, bundle, sConnectionInfo.getAuthenticator());
				break;
			}
			case ASSOCIATE_INVITE_CODE:
			{
				String invite_code = intent.getStringExtra(INVITE_CODE_KEY);
				String member_id = intent.getStringExtra(MEMBER_ID_KEY);
				mRESTAPI.associateInviteCode(
					mHTTP, uri, invite_code, member_id, bundle, sConnectionInfo.getAuthenticator());
				break;
			}
			// Gopher commands take no study ID; setting is keyed by subject ID and record, getting
			// and deleting by tag ID.
			case GOPHER_SET_TAG_DATA:
			{
				String subject_id = intent.getStringExtra(SUBJECT_ID_KEY);
				TagInfoRecord tag_info = (TagInfoRecord)intent.getSerializableExtra(RECORD_INFO_KEY);
				mRESTAPI.sendGopherTagData(
					mHTTP, uri, subject_id, tag_info, bundle, sConnectionInfo.getAuthenticator());
				break;
			}
			case GOPHER_GET_TAG_DATA:
			{
				String tag_id = intent.getStringExtra(TAG_ID_KEY);
				mRESTAPI.getGopherTagData(
					mHTTP, uri, tag_id, bundle, sConnectionInfo.getAuthenticator());
				break;
			}
			case GOPHER_DELETE_TAG_DATA:
			{
				String tag_id = intent.getStringExtra(TAG_ID_KEY);
				mRESTAPI.deleteGopherTagData(
					mHTTP, uri, tag_id, bundle, sConnectionInfo.getAuthenticator());
				break;
			}
			// An unlisted command sends no request yet still reaches the 0 return code below, so
			// it reports success.
			default:
				break;
		}
		// Reached only when the selected API call returned without throwing.
		bundle.putInt(RETURN_CODE_KEY, 0);
	}

	/**
	 * 
	 * @param seconds number of COMMAND_RETRY_BACKOFF_TIME millisecond intervals to sleep
	 */
	private void _doBackOffSleep(int seconds)
	{
		try
		{
			// The int product gives 600 or 1200 ms here; an interruption ends the wait early and
			// is swallowed, so the next pass simply starts sooner.
			Thread.sleep(seconds * COMMAND_RETRY_BACKOFF_TIME);
		}
		catch(InterruptedException ie)
		{
		}
	}
}
