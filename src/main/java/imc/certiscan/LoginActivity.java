/*
 * Runs the sign-in screen. On each resume it starts and binds a cloud service. When the binding
 * arrives it clears the account if a reset is flagged, resumes a registration the service already
 * holds, or fills in the stored email and tries one automatic login. Manual logins come from the
 * done key, the login button, or an AppAuth flow that fills both fields and then logs in. The
 * service answers through the listener methods below, and success passes through a consent dialog
 * and study checks before one activity starts and this one finishes. A fair lock guards the shared
 * service reference and edit flag.
 */
package imc.certiscan;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.instacart.library.truetime.TrueTime;
import com.nortafen.lib.medicnfc.dialog.MedicDialog;
import com.nortafen.lib.medicnfc.dialog.TagWarningMessageDetachedListner;

import imc.api.ECMData;
import imc.certiscan.app.SubjectActivity;
import imc.certiscan.demo.DemoActivity;
import imc.certiscan.demo.IMCDemoService;
import imc.certiscan.dialog.InvalidTokenInfoDialog;
import imc.certiscan.dialog.JoinStudyCancelConfirmDialog;
import imc.certiscan.dialog.JoinStudyDialog;
import imc.certiscan.dialog.LoginBlankEmailAlert;
import imc.certiscan.dialog.LoginBlankPasswordAlert;
import imc.certiscan.go.GoMainActivity;
import imc.certiscan.logindialog.InvalidUsernameOrPassword;
import imc.certiscan.logindialog.NoNetwork;
import imc.cloud.api.CLOUD_API_ERROR_CODE;
import imc.cloud.api.CLOUD_APP_ERROR_CODE;
import imc.cloud.api.CommandCode;
import imc.cloud.api.IMCCloudAPIV2;
import imc.cloud.api.IMCCloudServiceV2;
import imc.cloud.api.MonitorRegistrationData;
import imc.cloud.api.RESTAPIG2;
import imc.cloud.api.RegistrationData;
import imc.cloud.api.SubjectRegistrationData;
import imc.cloud.appauth.AppAuthManager;
import imc.database.model.CG2User;
import imc.exception.DataCorruptedException;
import imc.exception.FatalParsingException;
import imc.notification.RegimenAlarmBroadcastReceiver;
import imc.tag.ECMMessage;
import imc.tag.ECMMessageFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.locks.ReentrantLock;

public class LoginActivity extends AppCompatActivity implements IMCCloudServiceV2.LoginListner, IMCCloudServiceV2.ErrorListner
{
	/**
	 * Consent dialog on screen, if any. Each success callback without consent replaces it, its
	 * onClose clears it, and onDestroy dismisses it.
	 */
	private PrivacyPolicyConsentDialog mNFCAlertIMCDialog;

	/**
	 * Set by any edit to either field and also by doAutoLoggin itself; it is never reset, so at
	 * most one automatic login is tried per activity instance.
	 */
	private boolean mTextChanged = false;
	/**
	 * Attached to both input fields; only onTextChanged has an effect. onServiceConnected detaches
	 * it while filling the email, so that fill does not count as a user edit.
	 */
	private TextWatcher mDetectTextChanged = new TextWatcher() 
	{
		@Override public void onTextChanged(CharSequence s, int start, int count, int after) 
		{
			mIMCCloudServiceLock.lock();
			mTextChanged = true;
			mIMCCloudServiceLock.unlock();
		}

		@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		@Override public void afterTextChanged(Editable s) {}
	}; 
	
	/**
	 * The true argument makes the lock grant waiting threads in arrival order. Because it is
	 * reentrant, nested paths such as onClose calling doLogginSuccessful can lock again without
	 * blocking.
	 */
	private final ReentrantLock mIMCCloudServiceLock = new ReentrantLock(true);
	/**
	 * Null until onServiceConnected, and null again after onServiceDisconnected; most users check
	 * it while holding the lock.
	 */
	private transient IMCCloudServiceV2 mBoundService;
	/**
	 * True from a successful bindService in onResume until the matching unbind in onPause.
	 */
	private boolean mServiceBound = false;
	private ServiceConnection mServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Losing the service locks the form and shows the progress overlay until a new
			// connection enables it again.
			mIMCCloudServiceLock.lock();
			disableUI();
			mBoundService = null;
			mIMCCloudServiceLock.unlock();
		};
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) 
		{
			mIMCCloudServiceLock.lock();
			mBoundService = ((IMCCloudServiceV2.IMCCloudServiceBinder) service).getService();
			// With a reset flagged, the service logs out and stops, and both the session-resume
			// branch and auto login are skipped; the form is still enabled below.
			boolean reset_account_needed = IMCCloudServiceV2.isResetAccountNeeded(LoginActivity.this); 
			if (reset_account_needed)
			{
				mBoundService.loggout();
				mBoundService.stopSelf();
			}
			// An existing registration skips the form and goes straight to the matching
			// logginSuccessful overload. Each early return unlocks first, because the unlock at
			// the end is not reached.
			if (!reset_account_needed && mBoundService.isRegistered())
			{
				RegistrationData registrationData=mBoundService.getRegistrationData(); 
				if (registrationData instanceof MonitorRegistrationData)
				{
					logginSuccessful((MonitorRegistrationData) registrationData);
					mIMCCloudServiceLock.unlock();
					return;
				}
				if (registrationData instanceof SubjectRegistrationData)
				{
					logginSuccessful((SubjectRegistrationData) registrationData);
					mIMCCloudServiceLock.unlock();
					return;
				}
			}
			// The stored email is filled in only when the field is empty, so text already typed is
			// kept.
			if (mInputEmail.getText().toString().isEmpty())
			{
				String email = mBoundService.getCurrentCredentialsEmail();
				if (email != null && !email.isEmpty())
				{
					mInputEmail.removeTextChangedListener(mDetectTextChanged);
					mInputEmail.setText(email);
					mInputEmail.addTextChangedListener(mDetectTextChanged);
				}
			}
			enableUI();
			mIMCCloudServiceLock.unlock();
			// Auto login runs after the unlock; it takes the lock itself.
			if (!reset_account_needed)
				doAutoLoggin();
		};
	};
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);

		// Gets the AppAuth manager instance once at startup without keeping it; later code fetches
		// it again through getInstance.
		AppAuthManager.getInstance(this);
				
		mProgressBarContainer = (RelativeLayout)findViewById(R.id.progress_bar_container);
		TextView appVersionView = (TextView) findViewById(R.id.app_version); 
		
		try 
		{
			PackageManager manager = this.getBaseContext().getPackageManager();
			PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
			String version = info.versionName; 
			int versionCode = info.versionCode;
			appVersionView.setText(getString(R.string.app_copyright)+" v "+version+"("+versionCode+")"); 
		} 
		catch (PackageManager.NameNotFoundException e)
		{
			appVersionView.setText("v --"); 
			e.printStackTrace();
		} 
		
		mInputEmail = (AutoCompleteTextView)findViewById(R.id.email);
		mInputPassword = (EditText)findViewById(R.id.password);
		
		mInputEmail.addTextChangedListener(mDetectTextChanged);
		mInputPassword.addTextChangedListener(mDetectTextChanged);

		// The done key hides the keyboard and submits just like the login button. Other actions
		// return false, so the system handles them.
		mInputPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() 
		{
			@Override
			public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) 
			{
				boolean handled = false;
				
				if (id == EditorInfo.IME_ACTION_DONE)
				{
					InputMethodManager	inputManager = (InputMethodManager)getBaseContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					
					inputManager.hideSoftInputFromWindow(mInputPassword.getWindowToken(), 0);
					
					doLoggin();
					handled = true;
				}
				return handled;
			}
		});
		
		mLoginButton = (Button) findViewById(R.id.login_button);
		mLoginButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				doLoggin();  
			}
		});
		
		// The form stays disabled until onServiceConnected enables it.
		disableUI();
		
		// If the demo check passes, demoLogin starts the demo activity and finishes this one
		// before the service is used.
		if (IMCDemoService.doDemoLogin(getApplication()))
			demoLogin();
		
		// The AppAuth login and logout buttons get listeners only when RESTAPIG2.enabled is true.
		if (RESTAPIG2.enabled)
		{
			Button loginButton = (Button) findViewById(R.id.login_with_app_auth_button);
			loginButton.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// If TrueTime is not ready, its network initialization starts on a background
					// thread, and this click goes on to auth without a clock check; a later click
					// performs the check. An IOException is only printed.
					if (!TrueTime.isInitialized()) 
					{
						new Thread()
						{
							@Override
							public void run()
							{
								super.run();
								try
								{
									TrueTime.build().initialize();
								}
								catch (IOException e)
								{
									e.printStackTrace();
								}
							}

						}.start();
					}
					else
					{
						long better_ntp_now_time = TrueTime.now();
						long phone_time = new Date().getTime();
						Log.i("login", "network_time="+better_ntp_now_time);
						Log.i("login", "now="+phone_time);

						// The phone clock must be within 60*1000 ms of network time. For example,
						// network 1,000,000 and phone 1,090,000 differ by 90,000, which is more
						// than 60,000, so the dialog shows and auth never starts; a 30,000 ms
						// drift passes.
						if (Math.abs(better_ntp_now_time - phone_time) > 60*1000)
						{
							final AlertDialog.Builder d = new AlertDialog.Builder(LoginActivity.this);
							d.setTitle(getString(R.string.app_name));
							d.setMessage(R.string.phone_time_incorrect);
							d.setNegativeButton(R.string.dialog_choice_ok, null);
							d.show();
							return;
						}
					}

					mProgressBarContainer.setVisibility(View.VISIBLE);
					// The outcome arrives in one of the two callbacks below. onActivityResult
					// forwards RC_AUTH results to the manager.
					AppAuthManager.getInstance(LoginActivity.this).startAuth(new AppAuthManager.AppAuthCallback()
					{
						@Override public void onLoginSuccessfully(String ID_token, String access_token, String user_email, String IDTokenSub)
						{
							Log.i("AppAuthManager", "onLoginSuccessfully id_token=" + (ID_token != null ? "<present>" : "null"));
							Log.i("AppAuthManager", "onLoginSuccessfully access_token=" + (access_token != null ? "<present>" : "null"));
							Log.i("AppAuthManager", "onLoginSuccessfully email=" + user_email);
							Log.i("AppAuthManager", "onLoginSuccessfully sub=" + IDTokenSub);
							// Both the access token and the email are required. The email goes
							// into the email field and the fixed NoPassword value into the
							// password field, so doLoggin's blank-field checks pass.
							if (access_token != null && user_email != null)
							{
								RESTAPIG2.saveIDTokenSub(IDTokenSub);
								mInputEmail.setText(user_email);
								mInputPassword.setText(RESTAPIG2.NoPassword);
								// The AppAuth session is logged out with both flags false and no
								// callback before the cloud login starts.
								AppAuthManager.getInstance(LoginActivity.this).logout(false, false, null);
								mProgressBarContainer.setVisibility(View.VISIBLE);
								// The Handler is created on the UI thread, so doLoggin runs there
								// 3000 ms later while the overlay stays visible.
								new Handler().postDelayed(new Runnable()
								{
									@Override
									public void run()
									{
										doLoggin();
									}
								}, 3000);
							}
							else
							{
								mProgressBarContainer.setVisibility(View.GONE);
								failedNoTokenInfo(R.string.app_auth_failed_login);
							}
						}

						@Override public void onLoginFailed(int error_code)
						{
							Log.i("AppAuthManager", "onLoginFailed error_code=" + error_code);
							mProgressBarContainer.setVisibility(View.GONE);
							// Code 1406 shows nothing, 1402 shows the server-not-reachable
							// message, 1404 and 1405 run a clock check and then show the
							// failed-login message, and 1403 shows the invalid-credentials title.
							// Any other code only hides the overlay.
							if (error_code == 1406)
							{
								//do nothing
							}
							else if (error_code == 1402)
							{
								failedNoTokenInfo(R.string.server_not_reachable_message);
							}
							else if (error_code == 1404 || error_code == 1405)
							{
								// This is the same 60-second clock check, applied only when
								// TrueTime is ready. A bad clock shows its own dialog and returns
								// early; an exception is printed and falls through to the generic
								// failure message.
								try
								{
									if (TrueTime.isInitialized())
									{
										long better_ntp_now_time = TrueTime.now();
										long phone_time = new Date().getTime();
										Log.i("login", "network_time="+better_ntp_now_time);
										Log.i("login", "now="+phone_time);

										if (Math.abs(better_ntp_now_time - phone_time) > 60*1000)
										{
											final AlertDialog.Builder d = new AlertDialog.Builder(LoginActivity.this);
											d.setTitle(getString(R.string.app_name));
											d.setMessage(R.string.phone_time_incorrect);
											d.setNegativeButton(R.string.dialog_choice_ok, null);
											d.show();
											return;
										}
									}
								}
								catch (Exception e)
								{
									e.printStackTrace();
								}
								failedNoTokenInfo(R.string.app_auth_failed_login);
							}
							else if (error_code == 1403)
							{
								failedNoTokenInfo(R.string.invalid_username_or_password_title_string_id);
							}
						}
					}, LoginActivity.this);
				}
			});

			Button logOutButton = (Button) findViewById(R.id.login_out_app_auth_button);
			logOutButton.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					// Full AppAuth logout with both flags true; the callback only logs whether it
					// succeeded.
					AppAuthManager.getInstance(LoginActivity.this).logout(true, true, new AppAuthManager.SessionLogoutCallback()
					{
						@Override public void onSessionLogout(boolean success)
						{
							Log.i("AppAuthManager", "onSessionLogout success=" + success);
						}
					});
				}
			});
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only AppAuth's request code is forwarded to the manager.
		if (requestCode == AppAuthManager.RC_AUTH)
			AppAuthManager.getInstance(this).handleActivityResult(requestCode,resultCode,data);
	}

	@Override
	protected void onDestroy()
	{
		// The consent dialog is dismissed so it is not left attached to an activity that is going
		// away.
		if (mNFCAlertIMCDialog != null && mNFCAlertIMCDialog.isShowing())
			mNFCAlertIMCDialog.dismiss();
		super.onDestroy();
	};
	
	@Override
	public void onResume()
	{
		RegimenAlarmBroadcastReceiver.cancelAllNotifications(this.getBaseContext());
		
		// The service is started as well as bound, so it keeps running after the unbind in
		// onPause.
		Intent intent = new Intent(this, IMCCloudServiceV2.class);
		startService(intent);
		mServiceBound = bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
		AppAuthManager.getInstance(this).logoutAllUnrevokedTokens();

		super.onResume();
	};
	
	@Override
	public void onPause()
	{
		// Unbinds whenever onResume bound, even if the service has not been delivered yet.
		if (mServiceBound)
		{
			unbindService(mServiceConnection);
			mServiceBound = false;
		}
		super.onPause();
	};
	
	private void doAutoLoggin()
	{
		mIMCCloudServiceLock.lock();
		// Auto login runs only with no user edits, a bound service, auto login enabled, and no
		// registration in progress. Setting mTextChanged uses up the single attempt even when no
		// password is stored.
		if (!mTextChanged && mBoundService != null && mBoundService.isAutoLoginEnabled() && !mBoundService.isRegistering())
		{
			mTextChanged=true;
			mBoundService.setErrorListner(this);
			mBoundService.setLoginListner(this);
			String password = mBoundService.getCurrentCredentialsPassword();
			String email = mBoundService.getCurrentCredentialsEmail();
			// An empty stored password does nothing. Otherwise the login goes online when
			// connected and offline in every other state.
			if (password != null && !password.isEmpty())
			{
				if (mBoundService.isConnected())
  				mBoundService.loggin(email,password);
				else
  				mBoundService.logginOffline(email,password);					
			}			
		}
		mIMCCloudServiceLock.unlock();
	}
	
	private void doLoggin()
	{
		// The listeners are set before validation, so this activity receives service callbacks
		// even when blank fields stop the attempt.
		if (mBoundService != null)
		{
			mBoundService.setErrorListner(this);
			mBoundService.setLoginListner(this);
		}
			
		String username = mInputEmail.getText().toString();
		String password = mInputPassword.getText().toString();

		// The email is checked before the password, so only the first blank field gets a dialog.
		if (username==null || (username!=null && username.isEmpty()))
		{
			mProgressBarContainer.setVisibility(View.GONE);
			showMedicDialog(new LoginBlankEmailAlert());
		}
		else if (password==null || (password != null && password.isEmpty()))
		{
			mProgressBarContainer.setVisibility(View.GONE);
			showMedicDialog(new LoginBlankPasswordAlert());
		}
		else
		{
			// Demo credentials are checked only when RESTAPIG2 is disabled; in that case the
			// service is never called.
			if (!RESTAPIG2.enabled && IMCDemoService.doDemoLogin(getApplication(), username, password))
			{
				mProgressBarContainer.setVisibility(View.GONE);
				demoLogin();
			}
			else 
			{
				mIMCCloudServiceLock.lock();
				// The attempt is dropped without feedback if the service is unbound or
				// registering. If it is neither connected nor disconnected, nothing is sent
				// either.
				if (mBoundService != null && !mBoundService.isRegistering())
				{
					if (mBoundService.isConnected())
						mBoundService.loggin(username, password);
					else if (mBoundService.isDisconnected())
					{
						mProgressBarContainer.setVisibility(View.GONE);
						mBoundService.logginOffline(username, password);
					}
				}
				mIMCCloudServiceLock.unlock();
			}
		}
	}
	
	private RelativeLayout mProgressBarContainer;
		
	private AutoCompleteTextView mInputEmail;
	private EditText mInputPassword;
	private Button mLoginButton;
	/**
	 * The login dialog currently shown, replaced through showMedicDialog.
	 */
	protected MedicDialog mIMCLoginDialog;
	
	private void demoLogin()
	{
		startApp(DemoActivity.class);
	}
	
	/*
	 * Adds the ECM message read from the NDEF tag of the launching intent to the export intent
	 */
	public void addECMMessageToIntent(Intent export_intent)
	{
		// The export intent gets an extra only when the launching intent is NDEF_DISCOVERED and
		// carries a tag.
		Intent intent = this.getIntent();
		if(intent != null && export_intent != null){
			//Only pass the tag on when this activity was started by an NDEF_DISCOVERED intent
			if (intent.hasExtra(NfcAdapter.EXTRA_TAG) &&
					intent.getAction() != null &&
					NfcAdapter.ACTION_NDEF_DISCOVERED.contentEquals(intent.getAction()) &&
					export_intent != null) 
			{
				// get tag from parent intent
				Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
				Ndef ndefTag = Ndef.get(tag);
				
				//We parse everything from Cached NDEF message
				ECMMessageFactory messageFactory = new ECMMessageFactory();
				// Reads the NDEF message cached when the tag was discovered, so no tag I/O happens
				// here.
				NdefMessage  message  = ndefTag.getCachedNdefMessage();
				NdefRecord[] records = null;
				byte[]		 payload = null;
				
				try 
				{
					records = message.getRecords();
					
					// Each pass overwrites payload, so only the last record's payload is parsed;
					// an empty record array leaves it null, and nothing is added.
					for (NdefRecord record: records) 
					{
						payload = record.getPayload();
					}
					
					if (payload != null)
					{
						//If we received some payload try to parse it
						ECMData ecmData =  messageFactory.getECMData(payload, null);
						
						// Only ECMMessage results are attached, under the
						// "imc_raw_ndef_tag_import_from_intent" key. Parsing exceptions are
						// printed, and the intent is left without the extra.
						if (ecmData instanceof ECMMessage){
							export_intent.putExtra("imc_raw_ndef_tag_import_from_intent", ecmData);
						}
					}
				} catch (FatalParsingException e) {
					e.printStackTrace();
				} catch (DataCorruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}

	private void startApp(Class<?> activity_class)
	{
		// Every navigation first marks the reset flag as done and forwards any tag data. It then
		// finishes this activity, so Back does not return to the login screen.
		IMCCloudServiceV2.markResetAccountNeededFlagAsDone(this);
		
		Intent intent = new Intent(this, activity_class);
		addECMMessageToIntent(intent);
		startActivity(intent);
		finish();
	}

	@Override
	public void logginSuccessful(RegistrationData data)
	{
		// This generic overload only restores the idle form.
		enableUI();
		mProgressBarContainer.setVisibility(View.GONE);
	}
	
	@Override
	public void logginSuccessful(MonitorRegistrationData data)
	{
		// Consent is read under the lock. An unbound service counts as no consent, so the dialog
		// is shown.
		mIMCCloudServiceLock.lock();
		
		boolean privacy_policy_consent_given=false;
		if (mBoundService != null)
			privacy_policy_consent_given = mBoundService.isCurrentConsentGiven();
		
		mIMCCloudServiceLock.unlock();
		
		if (privacy_policy_consent_given)
			doLogginSuccessful(data);
		else
		{
			enableUI();
			mProgressBarContainer.setVisibility(View.GONE);
	
			if (mNFCAlertIMCDialog != null && mNFCAlertIMCDialog.isShowing())
				mNFCAlertIMCDialog.dismiss();
			// Anonymous classes take no constructor arguments, so init stores the registration
			// data and returns this for direct use in the constructor call.
			mNFCAlertIMCDialog = new PrivacyPolicyConsentDialog(new PrivacyPolicyConsentDialog.OnClickListner()
			{
				public PrivacyPolicyConsentDialog.OnClickListner init(MonitorRegistrationData registrationData)
				{
					mRegistrationData = registrationData;	
					return this;
				}
				
				private MonitorRegistrationData mRegistrationData;

				@Override
				public void okClicked()
				{
					// OK only records consent; onClose decides what happens next.
					mIMCCloudServiceLock.lock();
					if (mBoundService != null)
						mBoundService.setCurrentConsentGiven();
					mIMCCloudServiceLock.unlock();
				}

				@Override
				public void cancelClicked()
				{
					
				}

				@Override
				public void onClose()
				{
					// On close, recorded consent continues to doLogginSuccessful with the form
					// busy. No consent logs out and stops the service.
					mNFCAlertIMCDialog = null;
					
					mIMCCloudServiceLock.lock();
					if (mBoundService.isCurrentConsentGiven())
					{		
						disableUI();
						mProgressBarContainer.setVisibility(View.VISIBLE);

						doLogginSuccessful(mRegistrationData);
					}
					else
						loggout();
					mIMCCloudServiceLock.unlock();
				}
			}.init(data),LoginActivity.this);
	
			mNFCAlertIMCDialog.show();
		}
	}

	@Override
	public void logginSuccessful(SubjectRegistrationData data)
	{
		// Same consent flow as the monitor overload, using subject data.
		mIMCCloudServiceLock.lock();
		
		boolean privacy_policy_consent_given=false;
		if (mBoundService != null)
			privacy_policy_consent_given = mBoundService.isCurrentConsentGiven();
		
		mIMCCloudServiceLock.unlock();
		
		if (privacy_policy_consent_given)
			doLogginSuccessful(data);
		else
		{
			enableUI();
			mProgressBarContainer.setVisibility(View.GONE);
	
			if (mNFCAlertIMCDialog != null && mNFCAlertIMCDialog.isShowing())
				mNFCAlertIMCDialog.dismiss();
			mNFCAlertIMCDialog = new PrivacyPolicyConsentDialog(new PrivacyPolicyConsentDialog.OnClickListner()
			{
				public PrivacyPolicyConsentDialog.OnClickListner init(SubjectRegistrationData registrationData)
				{
					mRegistrationData = registrationData;	
					return this;
				}
				
				private SubjectRegistrationData mRegistrationData;

				@Override
				public void okClicked()
				{
					mIMCCloudServiceLock.lock();
					if (mBoundService != null)
						mBoundService.setCurrentConsentGiven();
					mIMCCloudServiceLock.unlock();
				}

				@Override
				public void cancelClicked()
				{
					
				}

				@Override
				public void onClose()
				{
					mNFCAlertIMCDialog = null;
					
					mIMCCloudServiceLock.lock();
					if (mBoundService.isCurrentConsentGiven())
					{		
						disableUI();
						mProgressBarContainer.setVisibility(View.VISIBLE);

						doLogginSuccessful(mRegistrationData);
					}
					else
						loggout();
					mIMCCloudServiceLock.unlock();
				}
			}.init(data),LoginActivity.this);
	
			mNFCAlertIMCDialog.show();
		}
	}

	public void doLogginSuccessful(MonitorRegistrationData data)
	{
		mIMCCloudServiceLock.lock();
		
		// A required password change wins only when the service is bound and registered.
		if (data.isChangePassword() && mBoundService != null && mBoundService.isRegistered())  
			startApp(UpdatePasswordActivity.class);
		else
		{
			ArrayList<String> studies = data.getListOfStudies();
			// No studies opens the join-study dialog, unlocking before the early return. Exactly
			// one study is chosen automatically; with two or more, getStudyID decides.
			if (studies == null || (studies != null && studies.size() == 0))
			{
				showJoinStudyDialog(null);
				mIMCCloudServiceLock.unlock();
				return;
			}
			else if (studies.size()==1)
				data.setStudy(LoginActivity.this,studies.get(0));
			
			String study_id = data.getStudyID(getBaseContext());
			// Study selection opens when there is no study id, or when the study lists no sites
			// and RESTAPIG2 is off. For example, study "S1" with an empty site list goes to
			// selection only if RESTAPIG2.enabled is false.
			if (study_id == null || (study_id != null && study_id.isEmpty()) || (data.getListOfSites(study_id).isEmpty() && !RESTAPIG2.enabled))
				startApp(SiteStudySelectionActivity.class);
			else
			{
				if (data.isCertiScanGoUser(this))
				{
					Log.d("bug1188", "will start app doLogginSuccessful 1 ="+Log.getStackTraceString(new Exception()));
	
					startApp(GoMainActivity.class);
				}
				else
				{ 
  				// For non-Go monitors, MainActivity starts from finished() after the initial sync.
  				// If the service is unbound or registering, it starts at once without syncing.
  				if (mBoundService != null && !mBoundService.isRegistering())
  					mBoundService.syncMonitorDataINIT(new IMCCloudServiceV2.InitDataFinished()
  					{
  						@Override
  						public void finished()
  						{
  							startApp(MainActivity.class);
  						}
  					},data);
  				else
  					startApp(MainActivity.class);
				}
			}
		}
		mIMCCloudServiceLock.unlock();
	}
	
	@Override
	public void selectPatient(SubjectRegistrationData data)
  {
		data.setDefaultSelectedPatient();
  }
	
	public void doLogginSuccessful(SubjectRegistrationData data)
	{
		mIMCCloudServiceLock.lock();
		if (data.isChangePassword() && mBoundService != null && mBoundService.isRegistered())  
			startApp(UpdatePasswordActivity.class);
		else
		{
			// Subjects skip study and site selection; only an empty study list is checked, and it
			// opens the join-study dialog.
			ArrayList<String> study_ids = data.getListOfStudies();
			if (study_ids == null || (study_ids != null && study_ids.size() == 0))
			{
				showJoinStudyDialog(null);
				mIMCCloudServiceLock.unlock();
				return;
			}
			// CertiScan Go users skip the initial subject data sync
			if (data.isCertiScanGoUser(this))
			{
				startApp(GoMainActivity.class);
			}
			else
			{
				if (mBoundService != null && !mBoundService.isRegistering())
  				mBoundService.syncSubjectDataINIT(new IMCCloudServiceV2.InitDataFinished()
  				{
  					@Override
  					public void finished()
  					{
  						startApp(SubjectActivity.class);
  					}
  				},data); 
				else
					startApp(SubjectActivity.class);
			}
		}
		mIMCCloudServiceLock.unlock();
	}
	
	private void loggout()
	{
		// The reset flag is cleared first. The finally block releases the lock even if logout or
		// stopSelf throws, and the AppAuth session is then fully logged out.
		IMCCloudServiceV2.markResetAccountNeededFlagAsFalse(this);
		mIMCCloudServiceLock.lock();
		try
		{
			mBoundService.loggout();
			mBoundService.stopSelf();
		}
		finally
		{
			mIMCCloudServiceLock.unlock();
		}
		AppAuthManager.getInstance(this.getApplicationContext()).logout(true, true, null); 
	}
	
	@Override
	public void logginCancel()
	{
		enableUI();
		mProgressBarContainer.setVisibility(View.GONE);
	}
	
	@Override
	public void failed(CommandCode code)
	{
		// Every failure callback acts only on the REGISTER command; failures of other commands
		// leave the screen unchanged.
		if (code == CommandCode.REGISTER)
		{
			enableUI();
			mProgressBarContainer.setVisibility(View.GONE);
		}
	}

	@Override
	public void failedAppError(CommandCode code)
	{
		if (code == CommandCode.REGISTER)
		{
			enableUI();
			mProgressBarContainer.setVisibility(View.GONE);
		}
	}

	@Override
	public void failedCloudError(CommandCode code)
	{
		if (code == CommandCode.REGISTER)
		{
			enableUI();
			mProgressBarContainer.setVisibility(View.GONE);
		}
	}

	@Override
	public void failedCloudCannotBeReached(CommandCode code)
	{
		if (code == CommandCode.REGISTER)
		{
			enableUI();
			mProgressBarContainer.setVisibility(View.GONE);

			showMedicDialog(new NoNetwork());
		}
	}

	@Override
	public void failedDeprecated(CommandCode code)
	{
		Log.i("medic_debug_login", "-------- failedDeprecated");
		if (code == CommandCode.REGISTER)
		{
			enableUI();
			mProgressBarContainer.setVisibility(View.GONE);
		}
	}

	@Override
	public void failedInvalidAuthentication(CommandCode code)
	{
		// Invalid authentication shows the same NoNetwork dialog as an unreachable cloud.
		if (code == CommandCode.REGISTER)
		{
			enableUI();
			mProgressBarContainer.setVisibility(View.GONE);

			showMedicDialog(new NoNetwork());
		}
	}

	@Override
	public void failedIntegretyError(CommandCode code)
	{
	}

	@Override
	public void failedNotAuthorized(CommandCode code)
	{
		if (code == CommandCode.REGISTER)
		{
			enableUI();
			mProgressBarContainer.setVisibility(View.GONE);

			showMedicDialog(new InvalidUsernameOrPassword());
		}
	}

	@Override
	public void failedNoMembersOrStudyChanged(CommandCode code, boolean study_changed)
	{
		if (code == CommandCode.REGISTER)
		{
			enableUI();
			mProgressBarContainer.setVisibility(View.GONE);
			// The join-study dialog opens only when study_changed is true.
			if (study_changed)
				showJoinStudyDialog(null);
		}			
	}

	@Override
	public void logginStarted()
	{
		disableUI();
		mProgressBarContainer.setVisibility(View.VISIBLE);
	}

	@Override
	public void logginInvalidState(IMCCloudAPIV2.APIState state, IMCCloudAPIV2.APIState needed_state)
	{
		Log.i("logginInvalidState", "-------- logginInvalidState: "+state);
		Log.i("logginInvalidState", "-------- needed_state: "+needed_state);
		enableUI();
		mProgressBarContainer.setVisibility(View.GONE);
	}

	/**
	 * Both toggles also set the overlay, so a single call switches the whole screen between busy
	 * and idle.
	 */
	private void disableUI()
	{
		mProgressBarContainer.setVisibility(View.VISIBLE);
		
		mInputEmail.setEnabled(false);
		mInputPassword.setEnabled(false);
		mLoginButton.setEnabled(false);
		mLoginButton.setClickable(false);
	}

	private void enableUI()
	{
		mProgressBarContainer.setVisibility(View.GONE);

		mInputEmail.setEnabled(true);
		mInputPassword.setEnabled(true);
		mLoginButton.setEnabled(true);
		mLoginButton.setClickable(true);
	}
	
	protected TagWarningMessageDetachedListner mTagWarningMessageDetachedListner = new TagWarningMessageDetachedListner()
	{
		@Override
		public void messageDismissed()
		{
			// The dialog is dismissed and cleared only when it is actually showing; otherwise the
			// field keeps its reference.
			if (mIMCLoginDialog != null && mIMCLoginDialog.getDialog() != null && mIMCLoginDialog.getDialog().isShowing())
			{
				mIMCLoginDialog.dismiss();
				mIMCLoginDialog = null;
			}
		}

		@Override
		public void messageDestroyed()
		{
			
		}
	};

	protected void showMedicDialog(MedicDialog d)
	{
		// Any previous dialog is dismissed first, so at most one login dialog shows. If show
		// throws, the exception is printed, but the field still holds d.
		if (mIMCLoginDialog != null)
			mTagWarningMessageDetachedListner.messageDismissed();
		mIMCLoginDialog = d;
		
		try
		{
			d.show(mTagWarningMessageDetachedListner, getSupportFragmentManager(), "ecm_login_dialog");
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public void failedNoTokenInfo(int message)
  {
		enableUI();
		mProgressBarContainer.setVisibility(View.GONE);
		
		// A positive resource id selects a specific message; 0 or a negative value shows the
		// dialog's default text.
		if (message>0)
		  showMedicDialog(new InvalidTokenInfoDialog(message));
		else
		  showMedicDialog(new InvalidTokenInfoDialog());
  }
	
	/////////////////////////////////////////////////////////////////////////////
	////////////////////// ADD INVITE CODE //////////////////////////////////////
	/////////////////////////////////////////////////////////////////////////////
		
	  private void showJoinStudyDialog(String invite_code)
	  {
			// Nothing shows while the activity is finishing. runOnUiThread lets callers on other
			// threads open the dialog.
			if (isFinishing())
				return;

			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
			    new JoinStudyDialog(new JoinStudyDialog.OnClickListner() 
			    {
			      @Override
			      public void onJoinClicked(final String invite_code)
			      {
			    		// The lock is held only while the association request is issued; its
			    		// callbacks run later, outside this block.
			    		mIMCCloudServiceLock.lock();
			    		mProgressBarContainer.setVisibility(View.VISIBLE);
			    		CG2User user = CG2User.getCurrentUser();
			    		
			    		Log.d("invite", "user="+user);
			    		
			    		// With no current user the request is not sent and the incorrect-code
			    		// error shows.
			    		if (user == null)
								failedAssociateInviteCode(R.string.invite_code_incorrect,invite_code);
			    		else
			    		{
					      mBoundService.associateInviteCode(invite_code, user.id, new IMCCloudAPIV2.AssociateInviteCodeCallback()
								{
									@Override
									public void associateInviteCodeSuccess(boolean associationSuccessfullyStored)
									{
										mProgressBarContainer.setVisibility(View.GONE);
										// A stored association runs doLoggin again with the
										// current field contents.
										if (associationSuccessfullyStored)
											doLoggin();
										else
											failedAssociateInviteCode(R.string.invite_code_incorrect,invite_code);
									}
									
									@Override
									public void started(CommandCode command)
									{
									}
									
									@Override
									public void invalidState(CommandCode command, IMCCloudAPIV2.APIState current_state, IMCCloudAPIV2.APIState neededState)
									{
										failedAssociateInviteCode(R.string.invite_code_incorrect,invite_code);
									}
									
									@Override
									public void failed(CommandCode command, CLOUD_APP_ERROR_CODE APPResult)
									{
										Log.i("associateInviteCode","failed CLOUD_APP_ERROR_CODE="+APPResult);
										failedAssociateInviteCode(R.string.invite_code_incorrect,invite_code);
									}
									
									@Override
									public void failed(CommandCode command, CLOUD_API_ERROR_CODE APIResult)
									{
										Log.i("associateInviteCode","failed CLOUD_API_ERROR_CODE="+APIResult);

										// A network communication error gets the internet-required
										// message; every other API error reads as an incorrect
										// code.
										if (APIResult == CLOUD_API_ERROR_CODE.API_COMMAND_ERROR_NETWORK_COMMUNICATION)
											failedAssociateInviteCode(R.string.internet_connection_required_for_invite_code,invite_code);
										else 
											failedAssociateInviteCode(R.string.invite_code_incorrect,invite_code);
									}
									
									@Override
									public void cancel(CommandCode command)
									{
										mProgressBarContainer.setVisibility(View.GONE);
									}
									
									@Override
									public void invalidCommand(CommandCode command)
									{
										failedAssociateInviteCode(R.string.invite_code_incorrect,invite_code);
									}
								});
			    		}			    		
   					mIMCCloudServiceLock.unlock();
			      }
			
			      @Override
			      public void cancelClicked(String invite_code_)
			      {
			      	// Cancelling asks for confirmation and passes the typed code along, so
			      	// choosing to enter a code again keeps it.
			      	showJoinStudyCancelConfirmDialog(invite_code_);
			      }
			    },invite_code,LoginActivity.this).show();
				}
			});
	  }

		private void showJoinStudyCancelConfirmDialog(String invite_code)
		{
			new JoinStudyCancelConfirmDialog(new JoinStudyCancelConfirmDialog.OnClickListner() 
	    {
	      @Override
	      public void onEnterCodeClicked()
	      {
	      	showJoinStudyDialog(invite_code);
	      }
	
	      @Override
	      public void cancelClicked()
	      {
					// A confirmed cancel logs out both the service and the AppAuth session.
					loggout();
					AppAuthManager.getInstance(LoginActivity.this.getApplicationContext()).logout(true, true, null); 
	      } 
	    },LoginActivity.this).show();
		  
		}

		private void failedAssociateInviteCode(int message, String invite_code)
	  {
			mProgressBarContainer.setVisibility(View.GONE);
			
			// The OK button reopens the join dialog prefilled with the same code so the user can
			// retry. Because the dialog is cancelable, Back closes it without reopening anything.
			new AlertDialog.Builder(LoginActivity.this)
			.setTitle(R.string.error)
			.setMessage(message)
			.setCancelable(true)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
	  	{
	  		@Override
				public void onClick(DialogInterface dialog, int which)
				{
	      	showJoinStudyDialog(invite_code);
				}
	  	})
	    .show();  	
	  }

}
