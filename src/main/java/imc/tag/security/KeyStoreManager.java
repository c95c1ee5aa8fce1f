/*
 * Loads a KeyStore from an app-private file, or creates and saves one with fresh random secrets,
 * and hands it out to callers. The constructor creates a new store only when the file does not
 * exist. A file that cannot be read, holds another type or fails isValid leaves the store null.
 * generateNewKeyStore replaces both the store and the file, then tells each registered listener in
 * the order they were added.
 */
package imc.tag.security;

import android.content.Context;

import imc.tag.MessageLogging;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;

public class KeyStoreManager {
	
	public KeyStoreManager(Context context)
	{		
		FileInputStream fis = null;
		ObjectInputStream ois = null;
		mKeyStore = null;
		boolean generateNewKeyStore = false;
		try {
			fis = context.openFileInput(KEY_STORE_FILENAME);
			ois = new ObjectInputStream(fis);			
			Object keyStoreObject = ois.readObject();
			// The null test is already covered by instanceof, which is false for null.
			if(keyStoreObject != null && keyStoreObject instanceof KeyStore)
			{

				if(((KeyStore)keyStoreObject).isValid() == true)
					mKeyStore =  (KeyStore)keyStoreObject;
				else
					mKeyStore = null;
			}
			else
			{
				mKeyStore = null;
			}
				
			
			
		} catch (FileNotFoundException e) {		
			mKeyStore = null;				
			// Only a missing file leads to generation. The other failures below keep the existing
			// file and leave no store.
			generateNewKeyStore = true;
		} catch (IOException e) {		
			mKeyStore = null;			
			MessageLogging.logException(e);
		} catch (ClassNotFoundException e) {			
			mKeyStore = null;
			MessageLogging.logException(e);
		}
		finally
		{
			if(ois != null)
			{
				try {
					ois.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if(fis != null)
			{
				try {
					fis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}	
		
		if(generateNewKeyStore)
			mKeyStore = _generateKeyStore(context);
		
		if(mKeyStore == null)
			MessageLogging.logError("Key Store not created, cannot retreive keys.");
	}
	/**
	 * Recreates the keyStore with new keys.
	 */
	public void generateNewKeyStore(Context context)
	{
		// If the write fails, mKeyStore becomes null and no listener is told, so later getKeyStore
		// calls return null.
		mKeyStore = _generateKeyStore(context); 
		
		if(mKeyStore == null)
			MessageLogging.logError("Key Store not created, cannot retreive keys.");
		else
		{
			// A listener added twice is notified twice, since addKeyStoarListner accepts
			// duplicates.
			for(int i = 0; i < mKeyStoarChangedNotifyers.size(); i++)
			{
				mKeyStoarChangedNotifyers.get(i).keyStoreChanged(this);
			}
		}
	}
	
	/**
	 * Each secret is 32 random bytes read as a signed BigInteger, so it is negative whenever the
	 * first byte's top bit is set. The store is returned only if writing it succeeds; otherwise
	 * the result is null.
	 */
	private KeyStore _generateKeyStore(Context context)
	{
		KeyStore keyStore = new KeyStore(new BigInteger(generateKey(KEY_BYTE_COUNT)),
				new BigInteger(generateKey(KEY_BYTE_COUNT)),
				new BigInteger(generateKey(KEY_BYTE_COUNT)),
				new BigInteger(generateKey(KEY_BYTE_COUNT)),
				new BigInteger(generateKey(KEY_BYTE_COUNT)),
				getReaderTime());
		
		FileOutputStream fos = null;		
		ObjectOutputStream oos = null;
		try {
			// MODE_PRIVATE replaces any existing file with this one.
			fos = context.openFileOutput(KEY_STORE_FILENAME, Context.MODE_PRIVATE);
			oos = new ObjectOutputStream(fos);	
			oos.writeObject(keyStore);			
			
		} catch (IOException e) {
			keyStore = null;
			MessageLogging.logException(e);
		}
		finally
		{
			if(oos != null)
			{
				try {
					oos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			if(fos != null)
			{				
				try {					
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}				
			}
		}	
		
		return keyStore;
	}
	
	private static long getReaderTime()
	{
		// Unix time in whole seconds; for example, 1500 ms becomes 1.
		return (long)((long)System.currentTimeMillis() / (long)1000);
	}
	
	public KeyStore getKeyStore()
	{
		return mKeyStore;
	}
	
	/**
	 * Generate a key with a given number of random bytes.
	 */
	public static byte[] generateKey(final int bytes) 
	{
		byte[] key;
		
		try{
		final SecureRandom secureRandom = new SecureRandom();
		key = new byte[bytes];
		secureRandom.nextBytes(key);
		}catch(Exception e){
			MessageLogging.logException(e);
			SecureRandom rand = new SecureRandom();
			key = new byte[ bytes ];
			rand.nextBytes(key);
		}
		
	    return key;
	}

	private KeyStore mKeyStore;
	
	public interface keyStoreChangedListner
	{
		void keyStoreChanged(KeyStoreManager keyStore);
	}
	
	private ArrayList<keyStoreChangedListner> mKeyStoarChangedNotifyers = new ArrayList<keyStoreChangedListner>();
	
	public void addKeyStoarListner(keyStoreChangedListner listner)
	{
		mKeyStoarChangedNotifyers.add(listner);
	}
	
	/**
	 * ArrayList.remove drops only the first matching entry, so a listener added twice stays
	 * registered once.
	 */
	public void removeKeyStoarListner(keyStoreChangedListner listner)
	{
		if(mKeyStoarChangedNotifyers.contains(listner))
			mKeyStoarChangedNotifyers.remove(listner);
	}
	
	private static final int KEY_BYTE_COUNT = 32;
	
	private static final String KEY_STORE_FILENAME = "keys.save";
	
	private static final String RANDOM_ALGORITHM = "SHA1PRNG";
}
