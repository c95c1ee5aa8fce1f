/*
 * Holds five random BigInteger secrets and a creation time in seconds, and is saved and loaded
 * through Java serialization. At construction it records the SHA-256 of each secret's decimal
 * text. isValid recomputes those hashes, so a reader can reject a stored object whose secrets no
 * longer match what was recorded. All fields are set in the constructor and only read afterwards.
 */
package imc.tag.security;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.MessageDigest;

public class KeyStore implements Serializable {

	public KeyStore(BigInteger pCredentialsPrivateKey, BigInteger pCredentialsPrivateKeySalt, BigInteger pDBPrivateKey, BigInteger pDBPrivateKeySalt, BigInteger pDBDigestPrivateKey, long pStoreUTC)
	{
		mCredentialsPrivateKey = pCredentialsPrivateKey;
		mCredentialsPrivateKeySalt = pCredentialsPrivateKeySalt;
		mDBPrivateKey = pDBPrivateKey;
		mDBPrivateKeySalt = pDBPrivateKeySalt;
		mDBDigestPrivateKey = pDBDigestPrivateKey;

		// Hashes are taken after the secrets are assigned, so each one pairs with the value
		// actually stored.
		mCredentialsPrivateKeyHash = getHash(mCredentialsPrivateKey.toString());
		mCredentialsPrivateKeySaltHash = getHash(mCredentialsPrivateKeySalt.toString());
		mDBPrivateKeyHash = getHash(mDBPrivateKey.toString());
		mDBPrivateKeySaltHash = getHash(mDBPrivateKeySalt.toString());
		mDBDigestPrivateKeyHash = getHash(mDBDigestPrivateKey.toString());

		mStoreUTC = pStoreUTC;
	}

	/**
	 * Returns the decimal form of the 32-byte SHA-256 read as a signed BigInteger. A digest whose
	 * first byte is 0x80 or more therefore gives a negative number with a leading minus. Returns
	 * null only if SHA-256 is unavailable.
	 */
	private String getHash(String pID)
	{
		MessageDigest digest;
		try {
			digest = java.security.MessageDigest.getInstance("SHA-256");
		} catch (Exception e) {
			return null;
		}

		// The input is decimal digits with perhaps a minus sign, which encode the same way in any
		// ASCII-compatible charset.
		digest.update(pID.getBytes());
		BigInteger hash = new BigInteger(digest.digest());

		return hash.toString();
	}

	/**
	 * Writes the default fields first and then MODEL_VERSION, boxed as an Integer, after them.
	 */
	private void writeObject(ObjectOutputStream oos) throws IOException 
	{
	    // write default serializable fields
	    oos.defaultWriteObject();

	    // second, write model version
	    oos.writeObject(MODEL_VERSION);
	}

	private void readObject(ObjectInputStream ois)throws IOException, ClassNotFoundException 
	{
	    //read default serializable fields
	    ois.defaultReadObject();
	}

	public BigInteger getCredentialsPrivateKey()
	{
		return mCredentialsPrivateKey;
	}

	public BigInteger getCredentialsPrivateKeySalt()
	{
		return mCredentialsPrivateKeySalt;
	}

	public BigInteger getDBPrivateKey()
	{
		return mDBPrivateKey;
	}


	public BigInteger getDBPrivateKeySalt()
	{
		return mDBPrivateKeySalt;
	}


	public BigInteger getDBDigestPrivateKey()
	{
		return mDBDigestPrivateKey;
	}

	public long getStoreUTC()
	{
		return mStoreUTC;
	}

	/**
	 * Compares each stored hash with one recomputed from the current secret and returns false at
	 * the first mismatch. A secret altered after construction, or in the saved file, fails this
	 * check.
	 */
	public boolean isValid() {
		if(!mCredentialsPrivateKeyHash.equals(getHash(mCredentialsPrivateKey.toString()))) return false;
		if(!mCredentialsPrivateKeySaltHash.equals(getHash(mCredentialsPrivateKeySalt.toString()))) return false;
		if(!mDBPrivateKeyHash.equals(getHash(mDBPrivateKey.toString()))) return false;
		if(!mDBPrivateKeySaltHash.equals(getHash(mDBPrivateKeySalt.toString()))) return false;
		if(!mDBDigestPrivateKeyHash.equals(getHash(mDBDigestPrivateKey.toString()))) return false;

		return true;
	}

	private  BigInteger mCredentialsPrivateKey;
	private  BigInteger mCredentialsPrivateKeySalt;
	private  BigInteger mDBPrivateKey;
	private  BigInteger mDBPrivateKeySalt;
	private  BigInteger mDBDigestPrivateKey;
	private String mCredentialsPrivateKeyHash;
	private String mCredentialsPrivateKeySaltHash;
	private String mDBPrivateKeyHash;
	private String mDBPrivateKeySaltHash;
	private String mDBDigestPrivateKeyHash;
	private long mStoreUTC;

	/**
	 * Kept fixed so that saved files still deserialize after compatible changes to the class.
	 */
	private static final long serialVersionUID = 1L;

	public static final int MODEL_VERSION = 0;
}
