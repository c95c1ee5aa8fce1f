package imc.cloud.api;

import java.math.BigInteger;

/**
 * State of one cloud connection: the Authenticator made from the API ID and secret of connect,
 * and the authorization of the last registration.
 */
public class ConnectionInfo
{
	private Authenticator mAuthenticator;
	private AuthorizationInfo mAuthorizationInfo;

	public void setAuthenticationInfo(BigInteger apiID, BigInteger secretKey)
	{
		mAuthenticator = new Authenticator(apiID, secretKey);
	}

	/**
	 * Null until connect has run, and again after clearAuthenticationInfo.
	 */
	public Authenticator getAuthenticator()
	{
		return mAuthenticator;
	}

	public void clearAuthenticationInfo()
	{
		mAuthenticator = null;
	}

	/**
	 * The member type is not kept: a later registration reports it again.
	 */
	public void setAuthorizationInfo(MemberType memberType, String emailAddress, String password)
	{
		mAuthorizationInfo = new AuthorizationInfo(emailAddress, password);
	}

	/**
	 * Null until a registration has been stored, and again after clearAuthorizationInfo.
	 */
	public AuthorizationInfo getAuthorizationInfo()
	{
		return mAuthorizationInfo;
	}

	public void clearAuthorizationInfo()
	{
		mAuthorizationInfo = null;
	}

	/**
	 * Without a stored registration there is nothing to update.
	 */
	public void updatePassword(String password)
	{
		if(mAuthorizationInfo != null)
			mAuthorizationInfo.setPassword(password);
	}
}
