package imc.cloud.api;

import android.content.Context;

import imc.tag.MessageLogging;
import imc.tag.security.AESEncryption;
import imc.tag.security.KeyStore;
import imc.tag.security.KeyStoreManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.MessageDigest;
import java.util.HashMap;

/**
 * Keeps the credentials of the logged-in user, and per user the registration data, the privacy
 * policy consent and a salted password digest for offline login. Everything is written to one
 * app-private file, AES-encrypted with a key made from the key store's credentials key and salt.
 * A user's entry stays after logout, so the user can later log in offline.
 */
public class CloudCredentials implements KeyStoreManager.keyStoreChangedListner
{
	private static final String CREDENTIALS_FILENAME = "credentials.save";
	private static final int PASSWORD_SALT_BYTE_COUNT = 16;

	private Context mContext;
	private byte[] mKey;
	private StoredCredentials mCredentials;
	private HashMap<String, UserEntry> mUsers = new HashMap<String, UserEntry>();

	private static class UserEntry implements Serializable
	{
		private static final long serialVersionUID = 1L;
		byte[] passwordSalt;
		byte[] passwordDigest;
		RegistrationData registrationData;
		boolean consent;
	}

	/**
	 * The file's content: the logged-in user (email null when none) and the entries of all users.
	 */
	private static class Store implements Serializable
	{
		private static final long serialVersionUID = 1L;
		String emailAddress;
		String passwd;
		boolean promptForPassword;
		long timestamp;
		HashMap<String, UserEntry> users;
	}

	public CloudCredentials(Context context, KeyStoreManager keyStoreManager)
	{
		mContext = context;
		mKey = getKey(keyStoreManager);
		load();
	}

	/**
	 * The stored data is encrypted again with the new keys.
	 */
	@Override
	public void keyStoreChanged(KeyStoreManager keyStoreManager)
	{
		mKey = getKey(keyStoreManager);
		save();
	}

	/**
	 * Nothing to release: the file is read at construction and written on each change.
	 */
	public void close()
	{
	}

	/**
	 * Saves the user as logged in, with the registration data the cloud returned. False when there
	 * is no registration data or it could not be written.
	 */
	public boolean saveCredentials(String emailAddress, String password, RegistrationData registrationData, boolean promptForPassword)
	{
		if(emailAddress == null || registrationData == null)
			return false;
		UserEntry user = mUsers.get(emailAddress.toLowerCase());
		if(user == null)
		{
			user = new UserEntry();
			mUsers.put(emailAddress.toLowerCase(), user);
		}
		user.registrationData = registrationData;
		setPasswordDigest(user, password);
		mCredentials = new StoredCredentials(emailAddress, password, promptForPassword, System.currentTimeMillis());
		return save();
	}

	/**
	 * Saves the user as logged in with the registration data stored for it before (offline login).
	 */
	public void saveCredentials(String emailAddress, String password, boolean promptForPassword)
	{
		mCredentials = new StoredCredentials(emailAddress, password, promptForPassword, System.currentTimeMillis());
		save();
	}

	/**
	 * Keeps the logged-in user but sets whether the password must be typed again.
	 */
	public void saveCredentials(boolean promptForPassword)
	{
		if(mCredentials == null)
			return;
		mCredentials.updatePromptForPassword(promptForPassword);
		save();
	}

	public void saveUpdatedPasswordCredentials(String password)
	{
		if(mCredentials == null)
			return;
		mCredentials.setPasswd(password);
		UserEntry user = mUsers.get(mCredentials.getEmailAddress());
		if(user != null)
			setPasswordDigest(user, password);
		save();
	}

	/**
	 * Logs the user out. The user's entry stays for offline login.
	 */
	public void clearCredentials()
	{
		mCredentials = null;
		save();
	}

	/**
	 * True when nobody is logged in, the stored email or password is empty, or the password must
	 * be typed again.
	 */
	public boolean isLoginNeeded()
	{
		return mCredentials == null || !mCredentials.isEmailValid() || !mCredentials.isPasswdValid() || mCredentials.isPromptForPassword();
	}

	public boolean isPromptForPasswordNeeded()
	{
		return mCredentials != null && mCredentials.isPromptForPassword();
	}

	public String getEmailAddress()
	{
		return (mCredentials == null) ? null : mCredentials.getEmailAddress();
	}

	public String getPassword()
	{
		return (mCredentials == null) ? null : mCredentials.getPasswd();
	}

	/**
	 * The registration data of the logged-in user, null when nobody is logged in.
	 */
	public RegistrationData getRegistrationData()
	{
		UserEntry user = getLoggedInUser();
		return (user == null) ? null : user.registrationData;
	}

	/**
	 * True when the user has logged in on this device before with this password.
	 */
	public boolean getEmailPasswordValidationOffline(String emailAddress, String password)
	{
		UserEntry user = (emailAddress == null) ? null : mUsers.get(emailAddress.toLowerCase());
		return user != null && user.registrationData != null && MessageDigest.isEqual(user.passwordDigest, getPasswordDigest(user.passwordSalt, password));
	}

	/**
	 * True when the user has logged in on this device before. The password plays no part: with a
	 * known user a failed offline login means a wrong password.
	 */
	public boolean doseUserExist(String emailAddress, String password)
	{
		return emailAddress != null && mUsers.containsKey(emailAddress.toLowerCase());
	}

	public boolean getLogedinConsent()
	{
		UserEntry user = getLoggedInUser();
		return user != null && user.consent;
	}

	/**
	 * Records that the logged-in user accepted the privacy policy. False when nobody is logged in
	 * or it could not be written.
	 */
	public boolean updateConsentOfLoggedInUser()
	{
		UserEntry user = getLoggedInUser();
		if(user == null)
			return false;
		user.consent = true;
		return save();
	}

	/**
	 * The subject ID of a user (by email) that logged in as a subject, else null.
	 */
	public String getUsersSubjectId(String userID)
	{
		UserEntry user = (userID == null) ? null : mUsers.get(userID.toLowerCase());
		if(user != null && user.registrationData instanceof SubjectRegistrationData)
			return ((SubjectRegistrationData)user.registrationData).getSubjectID();
		return null;
	}

	private UserEntry getLoggedInUser()
	{
		return (mCredentials == null) ? null : mUsers.get(mCredentials.getEmailAddress());
	}

	private void setPasswordDigest(UserEntry user, String password)
	{
		user.passwordSalt = KeyStoreManager.generateKey(PASSWORD_SALT_BYTE_COUNT);
		user.passwordDigest = getPasswordDigest(user.passwordSalt, password);
	}

	private static byte[] getPasswordDigest(byte[] salt, String password)
	{
		if(password == null)
			return null;
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			digest.update(salt);
			return digest.digest(password.getBytes("UTF-8"));
		} catch (Exception e) {
			MessageLogging.logException(e);
			return null;
		}
	}

	/**
	 * SHA-256 of the credentials key and its salt: the 32-byte AES key. Null without a key store.
	 */
	private static byte[] getKey(KeyStoreManager keyStoreManager)
	{
		KeyStore keyStore = keyStoreManager.getKeyStore();
		if(keyStore == null)
		{
			MessageLogging.logError("No key store, credentials are not kept.");
			return null;
		}
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			digest.update(keyStore.getCredentialsPrivateKey().toByteArray());
			return digest.digest(keyStore.getCredentialsPrivateKeySalt().toByteArray());
		} catch (Exception e) {
			MessageLogging.logException(e);
			return null;
		}
	}

	/**
	 * A missing file, or one that cannot be read with the current key, leaves no user stored.
	 */
	private void load()
	{
		if(mKey == null)
			return;
		Store store = null;
		try {
			FileInputStream fis = mContext.openFileInput(CREDENTIALS_FILENAME);
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			try {
				byte[] buffer = new byte[4096];
				int count;
				while((count = fis.read(buffer)) != -1)
					bytes.write(buffer, 0, count);
			} finally {
				fis.close();
			}
			byte[] data = new AESEncryption(mKey).decrypt(bytes.toByteArray());
			if(data != null)
				store = (Store)new ObjectInputStream(new ByteArrayInputStream(data)).readObject();
		} catch (FileNotFoundException e) {
			return;
		} catch (IOException | ClassNotFoundException | ClassCastException e) {
			MessageLogging.logException(e);
		}
		if(store == null)
		{
			MessageLogging.logError("Stored credentials cannot be read.");
			return;
		}
		if(store.emailAddress != null)
			mCredentials = new StoredCredentials(store.emailAddress, store.passwd, store.promptForPassword, store.timestamp);
		if(store.users != null)
			mUsers = store.users;
	}

	private boolean save()
	{
		if(mKey == null)
			return false;
		Store store = new Store();
		if(mCredentials != null)
		{
			store.emailAddress = mCredentials.getEmailAddress();
			store.passwd = mCredentials.getPasswd();
			store.promptForPassword = mCredentials.isPromptForPassword();
			store.timestamp = mCredentials.getTimestamp();
		}
		store.users = mUsers;
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(bytes);
			oos.writeObject(store);
			oos.close();
			byte[] data = new AESEncryption(mKey).encrypt(bytes.toByteArray());
			if(data == null)
				return false;
			FileOutputStream fos = mContext.openFileOutput(CREDENTIALS_FILENAME, Context.MODE_PRIVATE);
			try {
				fos.write(data);
			} finally {
				fos.close();
			}
			return true;
		} catch (IOException e) {
			MessageLogging.logException(e);
			return false;
		}
	}
}
