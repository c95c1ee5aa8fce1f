package imc.cloud.api;

/**
 * The credentials a registration was made with, kept so the service can register again after a
 * reconnect.
 */
public class AuthorizationInfo
{
	private String mEmailAddress;
	private String mPassword;

	public AuthorizationInfo(String emailAddress, String password)
	{
		mEmailAddress = emailAddress;
		mPassword = password;
	}

	public String getEmailAddress()
	{
		return mEmailAddress;
	}

	public String getPassword()
	{
		return mPassword;
	}

	void setPassword(String password)
	{
		mPassword = password;
	}
}
