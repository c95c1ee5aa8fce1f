/*
 * Signs a user in with the OAuth authorization-code flow through the AppAuth library, keeps the
 * resulting AuthState as JSON in the "auth" shared preferences, and later refreshes, revokes or
 * logs out its tokens. Login runs startAuth, startAuthRequest, handleActivityResult, exchangeCode
 * and refreshAccessToken in that order. The final result, or any failure, reaches the
 * AppAuthCallback held in mCallback. getRefreshedAccessToken, revokeToken and logout read the same
 * stored state, and the HTTP helpers send the revocation and session-logout requests. Tokens sent
 * to the logout endpoint are first added to a persisted set, so logoutAllUnrevokedTokens can retry
 * those that did not succeed.
 */
package imc.cloud.appauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Base64;
import android.util.Log;

import imc.cloud.R;
import imc.cloud.exceptions.CloudAPIException;
import imc.cloud.exceptions.JSONResponseMalformedException;
import imc.cloud.exceptions.NetworkIOException;
import imc.tag.MessageLogging;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

import javax.net.ssl.HttpsURLConnection;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.AuthorizationServiceConfiguration;
import net.openid.appauth.AuthorizationServiceDiscovery;
import net.openid.appauth.ResponseTypeValues;
import net.openid.appauth.TokenRequest;
import net.openid.appauth.TokenResponse;

import okio.BufferedSource;
import okio.Okio;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All configuration fields are static and filled by the constructor, so they keep the values read
 * when the singleton was first built; authState, authService, mCallback and mExecutor belong to
 * the one instance.
 */
public class AppAuthManager {

	private static AppAuthManager instance;

	/**
	 * Set by the constructor and by getInstance; the static helpers and the preference methods
	 * read it, and several of them return early while it is null.
	 */
	public static Context AppContext; // Application's context

	private static String kIssuer; //e.g. "https://accounts.google.com"
	private static String client_id; //e.g. GOOGLE_CLIENT_ID + ".apps.googleusercontent.com". It's a public ClientID specific to appAuth for Android

	private static String redirect_uri;
	// Standard Implicit Flow: URI scheme for redirects to native apps are custom scheme URIs,
	// in which the custom scheme is a reverse client id "com.googleusercontent.apps." followed by
	// your client id. For example, if your client id is 123, your custom scheme will be
	// "com.googleusercontent.apps.123:/oauth2redirect".

	private static String authorization_scope;
	private static String discovery_uri; //e.g. "https://accounts.google.com/.well-known/openid-configuration";
	private static String logout_endpoint;

	public final static String GET = "GET";
	public final static String POST = "POST";

	public static int RC_AUTH = 23423; //Application can chose a unique number(between 0 and 65535) starting from 23423

	/**
	 * Applied to both the connect and read phases in sendPostJSON and sendGetJSONForSessionLogout.
	 */
	private static final int TIMEOUT_CONN_MILLIS = 25000;      // 25 seconds
	private static final int TIMEOUT_READ_MILLIS = 25000;      // 25 seconds

	private static String tag = "AppAuthManager";
	/**
	 * Single-thread executor for fetchUserInfo, logout and logoutAllUnrevokedTokens; their tasks
	 * shut it down when they finish their work, so those methods create a new one whenever it is
	 * null or already shut down.
	 */
	private ExecutorService mExecutor;

	/**
	 * Current OAuth state: restored from preferences at construction, replaced by
	 * startAuthRequest, and written back by updateAuthState and the fresh-token callbacks.
	 */
	private AuthState authState;
	private AuthorizationService authService;

	/**
	 * Preferences key of the string set holding access tokens whose session logout has not yet
	 * been confirmed.
	 */
	private static final String KEY_UNREVOKED_TOKEN = "KEY_UNREVOKED_TOKEN";

	//Singleton Pattern
	public synchronized static AppAuthManager getInstance(Context context){
		// The first call builds the manager and must pass a non-null context, because the
		// constructor calls getApplicationContext on it; later calls return the same instance and
		// use the context only while AppContext is still null.
		if(instance == null){
			instance = new AppAuthManager(context);
		}
		if(context != null && AppContext == null){
			AppContext = context.getApplicationContext();
		}

		return instance;
	}

	/**
	 * Codes passed to onLoginFailed: 1401 when startAuth has no activity, 1402 when the issuer
	 * configuration cannot be fetched, 1403 for an authorization error other than a user cancel,
	 * 1404 when the code exchange returns no token response, 1405 when the fresh-token step fails,
	 * 1406 for a cancelled login.
	 */
	public interface AppAuthCallback {
		int Error_Code_No_Activity_Instance = 1401;
		int Error_Code_No_Service_Configuration = 1402;
		int Error_Code_Login_Failure = 1403;
		int Error_Code_Exchange_Code_Failure = 1404;
		int Error_Code_Get_Access_Token_Failure = 1405;
		int Error_Code_Login_Cancelled = 1406;
		void onLoginSuccessfully(String idToken, String accessToken, String email, String sub);
		void onLoginFailed(int error_code);
	}

	/**
	 * Codes passed to onTokenRevoked together with r false; a request that completes reports r
	 * true with error_code -1.
	 */
	public interface RevokeTokenCallback {
		int Error_Exception = 1600;
		int Error_Code_No_Access_Token = 1601;
		int Error_Code_Network_IO_Exception = 1602;
		int Error_Code_Parse_Response_Failure = 1603;
		void onTokenRevoked(boolean r, int error_code);
	}

	/**
	 * onSessionLogout receives true only when the logout endpoint answered 200 or 401.
	 */
	public interface SessionLogoutCallback{
		void onSessionLogout(boolean r);
	}

	/**
	 * Callback for the login in progress; set by startAuth and used by every later login step, so
	 * a new startAuth replaces the listener of any earlier one.
	 */
	private AppAuthCallback mCallback;

	/**
	 * Reads issuer, client, redirect, scope, discovery and logout settings from string resources.
	 * An AuthorizationService is created here only when a saved AuthState was restored; otherwise
	 * startAuthRequest or getRefreshedAccessToken creates it later.
	 */
	private AppAuthManager(Context context) {
		AppContext = context.getApplicationContext();
		kIssuer = AppContext.getString(R.string.appauth_kIssuer);
		client_id = AppContext.getString(R.string.appauth_client_id);
		redirect_uri = AppContext.getString(R.string.appauth_redirect_uri);
		authorization_scope = AppContext.getString(R.string.appauth_authorization_scope);
		discovery_uri = AppContext.getString(R.string.appauth_discovery_uri);
		logout_endpoint = AppContext.getString(R.string.appauth_logout_endpoint);

		authState = readAuthState();
		if(authState != null && AppContext != null) {
			authService = new AuthorizationService(AppContext);
		}
		if(authState != null){
			Log.d(tag, "AppAuthManager hasAccessToken=" + (authState.getAccessToken() != null));
		}
	}

	/**
	 * Without an activity the login fails at once with 1401 and mCallback is left unchanged.
	 * Otherwise the library fetches the provider's discovery document from the issuer URI
	 * asynchronously, and its callback either continues with startAuthRequest or reports 1402.
	 */
	public void startAuth(AppAuthCallback callback, final Activity mActivity){
		if(mActivity == null){
			if(callback != null){
				callback.onLoginFailed(AppAuthCallback.Error_Code_No_Activity_Instance);
			}
			return;
		}
		mCallback = callback;
		AuthorizationServiceConfiguration.fetchFromIssuer(Uri.parse(kIssuer),
				new AuthorizationServiceConfiguration.RetrieveConfigurationCallback() {
					@Override
					public void onFetchConfigurationCompleted(
							AuthorizationServiceConfiguration serviceConfiguration,
							AuthorizationException ex) {
						if (ex != null || serviceConfiguration == null) {
							Log.e(tag, "failed to fetch configuration");
							if(mCallback != null){
								mCallback.onLoginFailed(AppAuthCallback.Error_Code_No_Service_Configuration);
							}
							return;
						}
						Log.d(tag, "configuration = "+serviceConfiguration.toJsonString());
						startAuthRequest(serviceConfiguration, mActivity);
					}
				}
		);
	}

	/**
	 * Starts a fresh login: the stored state is removed and authState is rebuilt from the fetched
	 * configuration, so tokens from an earlier login are no longer used after this point.
	 */
	private void startAuthRequest(AuthorizationServiceConfiguration serviceConf, final Activity mActivity){

		removeAuthState();

		authState = new AuthState(serviceConf);

		// The request asks for an authorization code with the configured scope and redirect URI;
		// exchangeCode later trades that code for tokens.
		AuthorizationRequest authRequest = new AuthorizationRequest.Builder(
				serviceConf,
				client_id,
				ResponseTypeValues.CODE, // ID Token and server-side authorization can be retrieved with the code flow
				Uri.parse(redirect_uri)
		).setScope(authorization_scope).build();

		// Any earlier service is disposed before a new one is created, so exchangeCode and the
		// refresh step use the service that issued this request.
		if(authService != null){
			authService.dispose();
		}
		authService = new AuthorizationService(AppContext);

		final Intent authIntent = authService.getAuthorizationRequestIntent(authRequest);
		// The intent is launched on the UI thread with RC_AUTH; the host activity must pass the
		// result to handleActivityResult for the login to continue.
		mActivity.runOnUiThread(new Runnable() {
			public void run() {
				mActivity.startActivityForResult(authIntent, RC_AUTH);
			}
		});
	}

	/**
	 * Returns true only when the package manager knows the package named here; a
	 * NameNotFoundException leaves the result false.
	 */
	private boolean isChromeInstalled(){
		boolean r = false;
		try{
			PackageInfo x = AppContext.getPackageManager().getPackageInfo("com.android.chrome", 0);
			if(x != null){
				r = true;
			}
		}catch (PackageManager.NameNotFoundException ignore){}
		return r;
	}

	/**
	 * Results with any request code other than RC_AUTH are ignored.
	 */
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {

		Log.i(tag, "handleActivityResult requestCode=" + requestCode);
		Log.i(tag, "handleActivityResult resultCode=" + resultCode);
		Log.i(tag, "handleActivityResult data=" + data);

		if(requestCode == RC_AUTH){
			// A cancelled activity result reports 1406 before any response is parsed or stored.
			if(resultCode == Activity.RESULT_CANCELED){
				if(mCallback != null){
					mCallback.onLoginFailed(AppAuthCallback.Error_Code_Login_Cancelled);
				}
				return;
			}

			// Response and exception are both read from the returned intent and merged into
			// authState and storage before either is examined.
			AuthorizationResponse resp = AuthorizationResponse.fromIntent(data);
			AuthorizationException ex = AuthorizationException.fromIntent(data);
			updateAuthState(resp, ex);

			Log.d(tag, "handleActivityResult ex=" + ex);
			Log.d(tag, "handleActivityResult resp=" + resp);

			// An authorization error ends the flow: the library's user-cancel code maps to 1406
			// and every other error to 1403.
			if(ex != null){
				if(ex.code == AuthorizationException.GeneralErrors.USER_CANCELED_AUTH_FLOW.code) { //登录窗口被用户cancel
					if(mCallback != null){
						mCallback.onLoginFailed(AppAuthCallback.Error_Code_Login_Cancelled);
					}
				}
				else {
					if(mCallback != null){
						mCallback.onLoginFailed(AppAuthCallback.Error_Code_Login_Failure);
					}
				}
				return;
			}

			// With a response and no error the flow continues to the code exchange; when both are
			// null no callback is made.
			if(resp != null){
				Log.d(tag, "handleActivityResult resp.hasAccessToken="+(resp.accessToken != null));
				//Exchange code for tokens
				exchangeCode(resp);
			}
		}
	}

	/**
	 * Does nothing when no service exists. The token response or error is stored through
	 * updateAuthState; a response moves on to refreshAccessToken, while a null response reports
	 * 1404.
	 */
	private void exchangeCode(AuthorizationResponse resp){
		if(authService == null){
			return;
		}
		TokenRequest tokenExchangeRequest = resp.createTokenExchangeRequest();
		authService.performTokenRequest(tokenExchangeRequest,
				new AuthorizationService.TokenResponseCallback() {
					@Override
					public void onTokenRequestCompleted(
							TokenResponse resp, AuthorizationException ex) {
						Log.d(tag, "performTokenRequest ex=" + ex);
						Log.d(tag, "performTokenRequest resp=" + resp);
						updateAuthState(resp, ex);
						if(resp != null){
							refreshAccessToken();
						}
						else{
							if(mCallback != null){
								mCallback.onLoginFailed(AppAuthCallback.Error_Code_Exchange_Code_Failure);
							}
						}
					}
				});
	}

	/**
	 * Runs right after the exchange, so the library hands over the tokens just received,
	 * refreshing them first if it judges them expired. On success the state is saved and the
	 * callback gets both tokens plus the email and sub claims; on error it gets 1405.
	 */
	private void refreshAccessToken(){
		authState.performActionWithFreshTokens(authService, new AuthState.AuthStateAction() {
			@Override
			public void execute(String accessToken, String idToken, AuthorizationException ex) {
				Log.d(tag, "performActionWithFreshTokens hasAccessToken=" + (accessToken != null));
				if(ex != null){
					if(mCallback != null){
						mCallback.onLoginFailed(AppAuthCallback.Error_Code_Get_Access_Token_Failure);
					}
				}
				else{
					//Save the latest refreshed state into shared preferences of this App
					writeAuthState(authState);
					if(mCallback != null){
						String email = null;
						String sub = null;
						// Each claim is decoded in its own try, so a token without an email claim
						// still completes the login with email null and sub read when present.
						try{
							email = getEmailFromIdToken(idToken);
						}
						catch (Exception e){
							e.printStackTrace();
						}
						try{
							sub = getSubFromIdToken(idToken);
						}
						catch (Exception e){
							e.printStackTrace();
						}
						mCallback.onLoginSuccessfully(idToken, accessToken, email, sub);
					}
				}
			}
		});
	}

	/**
	 * Splits the JWT on dots, decodes the first two parts as base64url, logs them and returns the
	 * body's email claim. A null token, a token with no dot or a body without email throws out of
	 * this method; only UnsupportedEncodingException is caught here, giving null.
	 */
	public static String getEmailFromIdToken(String id_token) throws Exception{
		String email = null;
		try {
			String[] split_string = id_token.split("\\.");
			String base64EncodedHeader = split_string[0]; //HEADER
			String base64EncodedBody = split_string[1]; //BODY
			String body = getJson(base64EncodedBody);
			String header = getJson(base64EncodedHeader);
			Log.d("JWT_DECODED", "Header: " + header);
			Log.d("JWT_DECODED", "Body: " + body);
			JSONObject jsonObject = new JSONObject(body);
			email = jsonObject.getString("email");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return email;
	}

	/**
	 * Same decoding as getEmailFromIdToken but returns the sub claim; the same inputs throw.
	 */
	public static String getSubFromIdToken(String id_token) throws Exception{
		String sub = null;
		try {
			String[] split_string = id_token.split("\\.");
			String base64EncodedHeader = split_string[0]; //HEADER
			String base64EncodedBody = split_string[1]; //BODY
			String body = getJson(base64EncodedBody);
			String header = getJson(base64EncodedHeader);
			Log.d("JWT_DECODED", "Header: " + header);
			Log.d("JWT_DECODED", "Body: " + body);
			JSONObject jsonObject = new JSONObject(body);
			sub = jsonObject.getString("sub");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return sub;
	}

	// Decodes one base64url-encoded part of a JWT
	private static String getJson(String strEncoded) throws UnsupportedEncodingException{
		// URL_SAFE decodes the '-' and '_' alphabet used in JWT parts; the bytes are then read as
		// UTF-8 text.
		byte[] decodedBytes = Base64.decode(strEncoded, Base64.URL_SAFE);
		return new String(decodedBytes, "UTF-8");
	}

	/**
	 * Blocking form of the fresh-token action for callers outside the login flow. It returns null
	 * when no manager or state exists, creates a service if needed, then waits on the calling
	 * thread until the library's callback has run.
	 */
	public static String getRefreshedAccessToken(){
		if(instance == null || instance.authState == null){
			return null;
		}

		if(instance.authService == null){
			if(AppContext == null){
				return null;
			}
			instance.authService = new AuthorizationService(AppContext);
		}

		// Zero permits make acquire wait for the single release in the callback; the release and
		// acquire pair also makes the map entry written in the callback visible to the waiting
		// thread.
		final Semaphore semaphore = new Semaphore(0, true);
		final Map<String, Object> map = new HashMap<>();
		Log.d(tag, "performActionWithFreshTokens instance.authState.hasAccessToken="+(instance.authState.getAccessToken() != null));
		Log.d(tag, "performActionWithFreshTokens instance.authState.hasRefreshToken="+(instance.authState.getRefreshToken() != null));
		instance.authState.performActionWithFreshTokens(instance.authService, new AuthState.AuthStateAction() {
			@Override
			public void execute(String accessToken, String idToken, AuthorizationException ex) {
				Log.d(tag, "performActionWithFreshTokens hasAccessToken=" + (accessToken != null));
				Log.d(tag, "performActionWithFreshTokens hasIdToken=" + (idToken != null));
				Log.d(tag, "performActionWithFreshTokens ex=" + ex);
				Log.d(tag, "performActionWithFreshTokens instance.authState.hasAccessToken=" + (instance.authState.getAccessToken() != null));
				// State is saved whether or not the refresh worked, so either a new token pair or
				// the recorded error persists.
				instance.writeAuthState(instance.authState);
				// When no fresh token arrives, the stored access token is used instead unless the
				// error is an ID token validation failure, in which case null is returned.
				if(accessToken == null && !AuthorizationException.GeneralErrors.ID_TOKEN_VALIDATION_ERROR.equals(ex)){
					accessToken = instance.authState.getAccessToken();
				}

				if(accessToken != null){
					map.put("accessToken", accessToken);
				}
				semaphore.release();
			}
		});
		// If the wait is interrupted the map is read without waiting for the callback, so the
		// result can be null.
		try {
			semaphore.acquire();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		String accessToken = (String)map.get("accessToken");
		return accessToken;
	}

	/**
	 * Requires a stored access token, else reports 1601. The revocation endpoint comes from the
	 * discovery document of the last authorization response; a missing key or absent response
	 * throws here and reports 1600.
	 */
	public void revokeToken(final RevokeTokenCallback callback){

		if(authState == null || authState.getAccessToken() == null){
			if(callback != null){
				callback.onTokenRevoked(false, RevokeTokenCallback.Error_Code_No_Access_Token);
			}
			return;
		}

		try{
			JSONObject mJsonObject = this.authState.getLastAuthorizationResponse().request.configuration.discoveryDoc.docJson;
			final String revocation_endpoint = mJsonObject.getString("revocation_endpoint");
			Log.d(tag, "revokeToken revocation_endpoint="+revocation_endpoint);

			// The POST runs on a new thread, so the callback is invoked on that thread. Any reply,
			// including an error body, reports success; only a CloudAPIException from the request
			// reports 1602.
			Thread mThread = new Thread(){
				@Override
				public void run() {
					// Form fields for the endpoint; their order in the body follows HashMap
					// iteration.
					Map<String, Object> params = new HashMap<>();
					params.put("token", authState.getAccessToken());
					params.put("token_type_hint", "access_token");
					params.put("client_id", client_id);

					JSONObject json_response_obj = null;
					try {
						json_response_obj = sendPostJSON(revocation_endpoint, params, authState.getAccessToken());
					} catch (CloudAPIException e) {
						Log.e(tag, "revokeToken error="+e);
						if(callback != null){
							callback.onTokenRevoked(false, RevokeTokenCallback.Error_Code_Network_IO_Exception);
						}
						return;
					}

					Log.d(tag, "revokeToken json_response_obj="+json_response_obj);
					if(callback != null){
						callback.onTokenRevoked(true, -1);
					}
				}
			};
			mThread.setPriority(Thread.MAX_PRIORITY);
			mThread.start();
		}
		catch (Exception e){
			e.printStackTrace();
			Log.e(tag, "revokeToken ex="+e);
			if(callback != null){
				callback.onTokenRevoked(false, RevokeTokenCallback.Error_Exception);
			}
		}
	}

	// UserInfo Endpoint
	public void fetchUserInfo() {
		// Without state nothing is fetched. The endpoint comes from the stored discovery document,
		// and the parsed reply is only logged.
		if (authState == null) {
			Log.e(tag, "fetchUserInfo authState is null");
			return;
		}
		// A missing or shut-down executor is replaced, because the submitted task shuts it down at
		// its end.
		if(mExecutor == null){
			mExecutor = Executors.newSingleThreadExecutor();
		}

		if(mExecutor.isShutdown()){
			mExecutor = Executors.newSingleThreadExecutor();
		}

		AuthorizationServiceDiscovery discoveryDoc =
				authState.getLastAuthorizationResponse().request.configuration.discoveryDoc;

		final URL userInfoEndpoint;
		try {
			userInfoEndpoint =
					new URL(discoveryDoc.getUserinfoEndpoint().toString());
		} catch (MalformedURLException urlEx) {
			Log.e(tag, "Failed to construct user info endpoint URL", urlEx);
			return;
		}
		mExecutor.submit(new Runnable() {
			@Override
			public void run() {
				try {
					HttpURLConnection conn =
							(HttpURLConnection) userInfoEndpoint.openConnection();
					Log.d(tag, "fetchUserInfo hasAccessToken = "+(authState.getAccessToken() != null));
					conn.setRequestProperty("Authorization", "Bearer " + authState.getAccessToken());
					conn.setInstanceFollowRedirects(false);
					BufferedSource source = null;
					String response;
					try {
						source = Okio.buffer(Okio.source(conn.getInputStream()));
						response = source.readString(Charset.forName("UTF-8"));
					} finally {
						// The stream and connection are closed even when reading fails.
						if (source != null) {
							source.close();
						}
						conn.disconnect();
					}
					JSONObject jsonObject = new JSONObject(response);
					Log.d(tag, "fetchUserInfo = "+jsonObject.toString());
				} catch (IOException ioEx) {
					Log.e(tag, "Network error when querying userinfo endpoint", ioEx);
				} catch (JSONException jsonEx) {
					Log.e(tag, "Failed to parse userinfo response");
				}
				mExecutor.shutdown();
			}
		});
	}

	/**
	 * Runs on mExecutor: refreshes the token, calls the session logout endpoint with the stored
	 * access token, optionally revokes it and optionally removes the stored state, then reports
	 * the logout result. Without an access token it reports false and changes nothing.
	 */
	public void logout(final boolean revoke_token, final boolean clear_auth_state, final SessionLogoutCallback callback) {
		if(mExecutor == null){
			mExecutor = Executors.newSingleThreadExecutor();
		}

		if(mExecutor.isShutdown()){
			mExecutor = Executors.newSingleThreadExecutor();
		}
		mExecutor.submit(new Runnable() {
			@Override
			public void run() {
				Log.d("bug1188", "AppAuth logout 111-----------");
				getRefreshedAccessToken(); //refresh access token before making requests to backend services. If failed to refresh, just use local access token.
				if (authState != null && authState.getAccessToken() != null) {//call an API to end session
					String access_toeken = authState.getAccessToken();
					Log.d("bug1188", "AppAuth 333 has access_toeken="+(access_toeken != null));
					// The token is recorded as unrevoked before the request and removed only when
					// the endpoint answers 200 or 401, so a failed or thrown request leaves it for
					// logoutAllUnrevokedTokens.
					addUnrevokedToken(access_toeken);
					boolean r = false;
					try{
						r = sendGetJSONForSessionLogout(logout_endpoint, access_toeken);
						Log.e(tag, "logout r = "+r);
						if(r){
							removeUnrevokedToken(access_toeken);
						}
						Log.d("bug1188", "AppAuth 444 r="+r);
					}catch (CloudAPIException e){
						e.printStackTrace();
					}

					// Revocation runs on its own thread; clearing the stored state waits for its
					// callback, but the shutdown and onSessionLogout below do not wait for it.
					if(revoke_token){
						Log.d("bug1188", "AppAuth 555");
						revokeToken(new RevokeTokenCallback() {
							@Override
							public void onTokenRevoked(boolean r, int error_code) {
								Log.d("bug1188", "AppAuth 666");
								if(clear_auth_state){
									removeAuthState();
								}
							}
						});
					}
					else{
						Log.d("bug1188", "AppAuth 777");
						if(clear_auth_state){
							removeAuthState();
						}
					}
					Log.d("bug1188", "AppAuth 8888");

					// The running task still finishes after shutdown; the next caller creates a
					// new executor.
					mExecutor.shutdown();

					if(callback != null){
						callback.onSessionLogout(r);
					}
				}
				else{
					if(callback != null){
						callback.onSessionLogout(false);
					}
					Log.d("bug1188", "AppAuth logout 2 return");
					return;
				}
			}
		});
	}

	/**
	 * Retries the session logout on mExecutor for each token in the persisted unrevoked set. The
	 * loop runs over a copy, so removing a token from preferences inside it does not disturb the
	 * iteration.
	 */
	public void logoutAllUnrevokedTokens(){
		if(mExecutor == null){
			mExecutor = Executors.newSingleThreadExecutor();
		}

		if(mExecutor.isShutdown()){
			mExecutor = Executors.newSingleThreadExecutor();
		}

		mExecutor.submit(new Runnable() {
			@Override
			public void run() {
				Set<String> tokens = getUnrevokedTokens();
				if(tokens == null || tokens.size() == 0){
					return;
				}

				for(String access_token : tokens){
					Log.e(tag, "logoutAllUnrevokedTokens has access_toeken = "+(access_token != null));
					// Adding a token already in the set leaves its contents unchanged.
					addUnrevokedToken(access_token);
					boolean r = false;
					// Any exception, not only CloudAPIException, is caught per token, so the
					// remaining tokens are still tried.
					try{
						r = sendGetJSONForSessionLogout(logout_endpoint, access_token);
						Log.e(tag, "logoutAllUnrevokedTokens r = "+r);
						if(r){
							removeUnrevokedToken(access_token);
						}
					}catch (Exception e){
						e.printStackTrace();
					}
				}
				mExecutor.shutdown();
			}
		});
	}

	/**
	 * Both overloads fold a library response or error into authState and save it; they do nothing
	 * while authState is null, as before a login when no state was stored.
	 */
	private void updateAuthState(TokenResponse resp, AuthorizationException ex) {
		if (authState != null) {
			authState.update(resp, ex);
			writeAuthState(authState);
		}
	}

	private void updateAuthState(AuthorizationResponse resp, AuthorizationException ex) {
		if (authState != null) {
			authState.update(resp, ex);
			writeAuthState(authState);
		}
	}

	/**
	 * Returns null when there is no context, no saved JSON under stateJson, or JSON the library
	 * cannot parse.
	 */
	private AuthState readAuthState() {
		if(AppContext == null){
			return null;
		}
		SharedPreferences authPrefs = AppContext.getSharedPreferences("auth", Context.MODE_PRIVATE);
		String stateJson = authPrefs.getString("stateJson", null);
		Log.d(tag, "readAuthState hasStateJson="+(stateJson != null));
		if (stateJson != null) {
			try {
				return AuthState.jsonDeserialize(stateJson);
			} catch (JSONException jsonEx) {
				jsonEx.printStackTrace();
				return null;
			}
		} else {
			return null;
		}
	}

	private void writeAuthState(AuthState state) {
		if(AppContext == null){
			return;
		}
		SharedPreferences authPrefs = AppContext.getSharedPreferences("auth", Context.MODE_PRIVATE);
		String stateJson = state.jsonSerializeString();
		// apply writes to disk asynchronously, but readers in this process see the new value in
		// memory at once.
		authPrefs.edit().putString("stateJson", stateJson).apply();
	}

	/**
	 * Deletes only the persisted JSON; the authState field keeps its value until startAuthRequest
	 * replaces it. Unlike the other preference methods it assumes AppContext is set.
	 */
	private void removeAuthState(){
		Log.d("bug1188", "AppAuth 9999 removeAuthState");
		SharedPreferences authPrefs = AppContext.getSharedPreferences("auth", Context.MODE_PRIVATE);
		authPrefs.edit().remove("stateJson").apply();
	}

	/**
	 * Returns a copy of the persisted set, or null when none is stored, so callers can change it
	 * without touching preferences.
	 */
	private Set<String> getUnrevokedTokens(){
		if(AppContext == null){
			return null;
		}

		SharedPreferences authPrefs = AppContext.getSharedPreferences("auth", Context.MODE_PRIVATE);
		Set<String> sp_get_unrevoked_tokens = authPrefs.getStringSet(KEY_UNREVOKED_TOKEN, null);
		if(sp_get_unrevoked_tokens == null){
			return null;
		}

		Set<String> set_add_unrevoked_tokens = new HashSet<>();
		set_add_unrevoked_tokens.addAll(sp_get_unrevoked_tokens);
		return set_add_unrevoked_tokens;
	}

	/**
	 * The set returned by getStringSet must not be modified in place, so a HashSet copy is edited
	 * and stored; commit writes synchronously, so the token is stored before the logout request is
	 * sent.
	 */
	private void addUnrevokedToken(String token){
		if(AppContext == null || token == null){
			return;
		}
		SharedPreferences authPrefs = AppContext.getSharedPreferences("auth", Context.MODE_PRIVATE);
		Set<String> sp_get_unrevoked_tokens = authPrefs.getStringSet(KEY_UNREVOKED_TOKEN, null);
		if(sp_get_unrevoked_tokens == null){
			sp_get_unrevoked_tokens = new HashSet<>();
		}
		else{
			sp_get_unrevoked_tokens = new HashSet<>(sp_get_unrevoked_tokens);
		}
		sp_get_unrevoked_tokens.add(token);
		SharedPreferences.Editor editor = authPrefs.edit();
		editor.putStringSet(KEY_UNREVOKED_TOKEN, sp_get_unrevoked_tokens);
		editor.commit();
	}

	/**
	 * Same copy, edit and store steps as addUnrevokedToken; removing a token not in the set stores
	 * the same contents again.
	 */
	private void removeUnrevokedToken(String token){
		if(AppContext == null){
			return;
		}

		SharedPreferences authPrefs = AppContext.getSharedPreferences("auth", Context.MODE_PRIVATE);
		Set<String> sp_get_unrevoked_tokens = authPrefs.getStringSet(KEY_UNREVOKED_TOKEN, null);
		if(sp_get_unrevoked_tokens == null){
			return;
		}

		sp_get_unrevoked_tokens = new HashSet<>(sp_get_unrevoked_tokens);
		sp_get_unrevoked_tokens.remove(token);
		SharedPreferences.Editor editor = authPrefs.edit();
		editor.putStringSet(KEY_UNREVOKED_TOKEN, sp_get_unrevoked_tokens);
		editor.commit();
	}

	/**
	 * <ul>Send a POST request to HTTP server and get response as a JSON object.
	 *
	 * @param url The url of HTTP server.
	 * @param params The POST pairs.
	 * @param access_token The bearer token sent in the Authorization header.
	 * @return A JSON object as the response of HTTP server.
	 */
	public JSONObject sendPostJSON(String url, Map<String, Object> params, String access_token) throws CloudAPIException {
		JSONObject job = null;
		String json = "";

		URL u = null;
		try {
			u = new URL(url);
		} catch (MalformedURLException e) {
			MessageLogging.logException(e);
			throw new NetworkIOException();
		}

		// The type of c only picks the HTTPS or HTTP branch below; each branch sends the request
		// through its own connection opened from the same URL.
		URLConnection c = null;
		try {
			c = u.openConnection();
		} catch (IOException e) {
			MessageLogging.logException(e);
			throw new NetworkIOException();
		}

		StringBuilder params_sb = new StringBuilder();

		// Values are percent-encoded and appended in HashMap order. A null value gives "key=",
		// and null params give an empty body.
		if (params != null) {
			// Keys are appended as given and values percent-encoded; for token "abc" and
			// token_type_hint "access_token" the body is "token=abc&token_type_hint=access_token"
			// or the same pairs in the other order.
			for (Map.Entry entry : params.entrySet()) {
				if (params_sb.length() > 0) {
					params_sb.append("&");
				}

				if (entry.getValue() != null) {
					params_sb.append((String)entry.getKey());
					params_sb.append("=");
					params_sb.append(Uri.encode(entry.getValue().toString()));
				}
				else {
					params_sb.append((String)entry.getKey());
					params_sb.append("=");
				}
			}

			String tmp_params = params_sb.toString();

			//In HTML, the space " " is encoded as +.
			// However, this conflicts with the handling of real plus signs,
			// which must be encoded as %2B. Thus, for ESAPI compatibility reasons,
			// spaces are encoded using the %20 encoding.
			json = tmp_params.replace("+", "%20");
		}

		String msg = "------------------------ body length :" + json.length();
		Log.i("sendPostJSON", msg);

		String recv_org = "";
		try {
			// HTTPS and plain HTTP follow the same steps: 25-second timeouts, form content type,
			// bearer header, the body written in the platform default charset, then the reply
			// read.
			if (c instanceof HttpsURLConnection) {
				HttpsURLConnection con = (HttpsURLConnection)u.openConnection();

				if (con != null) {
					con.setConnectTimeout(TIMEOUT_CONN_MILLIS);
					con.setReadTimeout(TIMEOUT_READ_MILLIS);

					con.setRequestProperty("content-type", "application/x-www-form-urlencoded");
					con.setRequestProperty("Authorization", "Bearer " + access_token);
					con.setDoOutput(true);
					con.setDoInput(true);
					con.setUseCaches(false);
					con.setRequestMethod("POST");

					try {
						DataOutputStream wr = new DataOutputStream(con.getOutputStream());

						wr.write(json.getBytes());
						wr.flush();
						wr.close();

						try {
							recv_org = readStream(con.getInputStream());
							String medic_msg = "------------------------ orginal_recv :" + recv_org;
							Log.i("medic_debug_http_ok", medic_msg);
						} catch (FileNotFoundException e) {// indicates status code is a 4xx: Client Error
							recv_org = readStream(con.getErrorStream());
							String medic_msg = "------------------------ orginal_recv :" + recv_org;
							Log.i("medic_debug_http_err", medic_msg);
						} catch (UnknownHostException e) {
							throw new NetworkIOException();
						}
					} catch (ConnectException e) {
						// Connection and timeout failures, and any other IOException while writing
						// or reading, become NetworkIOException; other exceptions are rethrown
						// unchanged.
						throw new NetworkIOException(e);
					} catch (SocketTimeoutException e) {
						throw new NetworkIOException(e);
					} catch (IOException e) {
						throw new NetworkIOException(e);
					} catch (Exception e) {
						e.printStackTrace();
						throw e;
					}
					json = recv_org;
					msg = "------------------------ json :" + json;
					Log.i("medic_debug_http", msg);

					if ((con.getResponseCode() != HttpsURLConnection.HTTP_OK) &&
							(con.getResponseCode() != HttpsURLConnection.HTTP_CREATED)) {

						try {
							u.toURI();
						} catch (URISyntaxException e1) {
							MessageLogging.logException(e1);
							throw new NetworkIOException(e1);
						}
					}
				}
			}

			else if (c instanceof HttpURLConnection) {
				HttpURLConnection con = (HttpURLConnection)u.openConnection();

				if (con != null) {
					con.setConnectTimeout(TIMEOUT_CONN_MILLIS);
					con.setReadTimeout(TIMEOUT_READ_MILLIS);

					con.setRequestProperty("content-type", "application/x-www-form-urlencoded");
					con.setRequestProperty("Authorization", "Bearer " + access_token);
					con.setDoOutput(true);
					con.setDoInput(true);
					con.setUseCaches(false);
					con.setRequestMethod("POST");

					try {
						DataOutputStream wr = new DataOutputStream(con.getOutputStream());

						wr.write(json.getBytes());
						wr.flush();
						wr.close();

						try {
							recv_org = readStream(con.getInputStream());
							String medic_msg = "------------------------ orginal_recv :" + recv_org;
							Log.i("medic_debug_http_ok", medic_msg);
						} catch (FileNotFoundException e) {// indicates status code is a 4xx: Client Error
							recv_org = readStream(con.getErrorStream());
							String medic_msg = "------------------------ orginal_recv :" + recv_org;
							Log.i("medic_debug_http_err", medic_msg);
						} catch (UnknownHostException e) {
							throw new NetworkIOException();
						}
					} catch (ConnectException e) {
						throw new NetworkIOException(e);
					} catch (SocketTimeoutException e) {
						throw new NetworkIOException(e);
					} catch (IOException e) {
						throw new NetworkIOException(e);
					} catch (Exception e) {
						e.printStackTrace();
						throw e;
					}
					json = recv_org;
					msg = "------------------------ json :" + json;
					Log.i("medic_debug_http", msg);

					msg = "------------------------ response_code :" + con.getResponseCode();
					Log.i("medic_debug_http", msg);
					if ((con.getResponseCode() != HttpURLConnection.HTTP_OK)) {
						con.getResponseCode();
					}
				}
			}
			else {
				// For a URL that is neither HTTP nor HTTPS no request is sent, and the empty body
				// yields an empty JSONObject below.
				json = "";
			}

			// A reply that is not a JSON object, such as an empty body or an HTML error page,
			// becomes an empty JSONObject instead of an error.
			try {
				job = new JSONObject(json);
			} catch (JSONException e1) {
				e1.printStackTrace();
				job = new JSONObject();
			}
		}
		catch (IOException e) {
			// An IOException thrown outside the inner handlers, such as from getResponseCode,
			// surfaces as JSONResponseMalformedException.
			e.printStackTrace();
			MessageLogging.logException(e);
			throw new JSONResponseMalformedException();
		}

		return job;
	}

	/**
	 * Sends a GET with the bearer token and returns true only for status 200 or 401; other
	 * statuses, or a URL that is not HTTP or HTTPS, return false. The body is read and logged but
	 * plays no part in the result.
	 */
	public boolean sendGetJSONForSessionLogout(String url, String access_token) throws CloudAPIException {
		URL u = null;

		try {
			u = new URL(url);
		} catch (MalformedURLException e) {
			MessageLogging.logException(e);
			throw new NetworkIOException();
		}

		URLConnection c = null;
		try {
			c = u.openConnection();
		} catch (IOException e) {
			MessageLogging.logException(e);
			throw new NetworkIOException();
		}

		String recv_org = "";
		try{
			if (c instanceof HttpURLConnection) {
				HttpURLConnection con = (HttpURLConnection)u.openConnection();

				if (con != null) {
					con.setConnectTimeout(TIMEOUT_CONN_MILLIS);
					con.setReadTimeout(TIMEOUT_READ_MILLIS);

					con.setRequestProperty("content-type", "application/x-www-form-urlencoded");
					con.setRequestProperty("Authorization", "Bearer " + access_token);
					con.setRequestMethod("GET");

					try {
						try {
							recv_org = readStream(con.getInputStream());
							String medic_msg = "sendGetJSONForSessionLogout ------------------------ orginal_recv :" + recv_org;
							Log.i("medic_debug_http_ok", medic_msg);
						} catch (FileNotFoundException e) {// indicates status code is a 4xx: Client Error
							recv_org = readStream(con.getErrorStream());
							String medic_msg = "sendGetJSONForSessionLogout ------------------------ orginal_recv :" + recv_org;
							Log.i("medic_debug_http_err", medic_msg);
						} catch (UnknownHostException e) {
							throw new NetworkIOException();
						}
					} catch (ConnectException e) {
						throw new NetworkIOException(e);
					} catch (SocketTimeoutException e) {
						throw new NetworkIOException(e);
					} catch (IOException e) {
						throw new NetworkIOException(e);
					} catch (Exception e) {
						e.printStackTrace();
						throw e;
					}
					String json = recv_org;
					String msg = "------------------------ response_str :" + json;
					Log.i("medic_debug_http", msg);
					msg = "------------------------ response_code :" + con.getResponseCode();
					Log.i("medic_debug_http", msg);
					int response_code = con.getResponseCode();
					// Because 401 counts as success, logout and logoutAllUnrevokedTokens also drop
					// a token the server rejects from the unrevoked set.
					if(response_code == 200 || response_code == 401){
						return true;
					}
				}
			}
			return false;
		}
		catch (IOException e) {
			e.printStackTrace();
			MessageLogging.logException(e);
			throw new JSONResponseMalformedException();
		}
	}

	/**
	 * Reads the whole stream as lines joined with no separator, so "a\nb" becomes "ab"; the reader
	 * uses the platform default charset and is closed in every case.
	 */
	private static String readStream(InputStream is) throws NetworkIOException {
		StringBuilder sb = new StringBuilder();

		BufferedReader br = null;
		try{
			br = new BufferedReader(new InputStreamReader(is));
			String line;
			while ((line = br.readLine()) != null)
				sb.append(line);
		}
		catch (IOException e){
			e.printStackTrace();
			throw new NetworkIOException();
		}
		finally {
			if(br != null){
				try{
					br.close();
				}catch (IOException ignore){}
			}
		}

		return sb.toString();
	}
}
