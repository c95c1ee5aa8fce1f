/*
 * Package-private holder for a saved email and password, the time they were saved, and whether the
 * user should be asked for the password again. The password and the prompt flag can change later;
 * the email and the timestamp cannot.
 */
package imc.cloud.api;

class StoredCredentials 
{
	private String mEmailAddress;
	private String mPasswd;
	private long mSaveTimestamp;
	private boolean mPromptForPassword;
	
	/**
	 * A null email throws NullPointerException at toLowerCase, so the stored email is never null
	 * and isEmailValid can only fail on an empty one.
	 */
	protected StoredCredentials(String emailAddress, String passwd, boolean promptForPassword, long timestamp)
	{
		// Force email address to lower case to ensure they match
		mEmailAddress = emailAddress.toLowerCase();
		mPasswd = passwd;
		mSaveTimestamp = timestamp;
		mPromptForPassword = promptForPassword;
	}
	
	protected void setPasswd(String passwd)
	{
		mPasswd = passwd;
	}
	
	public String getEmailAddress()
	{
		return mEmailAddress;
	}
	
	public boolean isEmailValid()
	{
		return (mEmailAddress != null && !mEmailAddress.isEmpty());  
	}

	public String getPasswd()
	{
		return mPasswd;
	}

	public boolean isPasswdValid()
	{
		return (mPasswd != null && !mPasswd.isEmpty());  
	}
	
	public long getTimestamp()
	{
		return mSaveTimestamp;
	}
	
	public boolean isPromptForPassword()
	{
		return mPromptForPassword;
	}
	
	protected void updatePromptForPassword(boolean promptForPassword)
	{
		mPromptForPassword = promptForPassword;
	}
}
