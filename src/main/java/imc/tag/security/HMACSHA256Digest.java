/*
 * Computes an HMAC-SHA256 over values fed in one at a time and returns it as Base64 without line
 * breaks. startDigest must be called first to create and key the Mac. Until then every update is
 * silently dropped, and finalizeDigestBase64 returns null. Numbers are fed as fixed-width
 * big-endian bytes, so the same values in the same order give the same digest.
 */
package imc.tag.security;

import android.util.Base64;

import imc.tag.MessageLogging;

import java.nio.ByteBuffer;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class HMACSHA256Digest{


	public HMACSHA256Digest(byte[] key)
	{
		mDigestKey = new SecretKeySpec(key, DIGEST_ALGORITHM);
	}

	/**
	 * Creates a fresh Mac on each call, so calling it again discards whatever was fed in so far.
	 * Returns false if the algorithm is missing or the key is rejected.
	 */
	public boolean startDigest()
	{
        mMAC = null;
		try {
            mMAC = Mac.getInstance(DIGEST_ALGORITHM);
        } catch(NoSuchAlgorithmException e) {
            MessageLogging.logException(e);
            return false;
        }

        try {
            mMAC.init(mDigestKey);
        } catch (InvalidKeyException e) {
              MessageLogging.logException(e);
              return false;
        }

        return true;
    }

    public void updateDigest(byte i) {
        if(mMAC != null)
            mMAC.update(i);
    }

    public void updateDigest(byte[] data){
        if (data == null)
            return;

        if(mMAC != null)
            mMAC.update(data);
    }
    
    /**
     * Uses the platform default charset, so the digest matches one computed elsewhere only if that
     * side encodes the text the same way.
     */
    public void updateDigest(String data){
        if (data == null)
            return;

        if(mMAC != null)
            mMAC.update(data.getBytes());
    }
    
    /**
     * ByteBuffer is big-endian by default, so 1 feeds 00 00 00 01. An int and a long of equal
     * value therefore give different digests.
     */
    public void updateDigest(int i){
        if(mMAC != null)
            mMAC.update(ByteBuffer.allocate(4).putInt(i).array());
    }

    public void updateDigest(long l){
        if(mMAC != null)
            mMAC.update(ByteBuffer.allocate(8).putLong(l).array());
    }
    
    public void updateDigest(float f){
        if(mMAC != null)
            mMAC.update(ByteBuffer.allocate(4).putFloat(f).array());
    }
    
    public void updateDigest(double d){
        if(mMAC != null)
            mMAC.update(ByteBuffer.allocate(8).putDouble(d).array());
    }
    

	public String finalizeDigestBase64()
	{
		if(mMAC == null)
            return null;
		
		// doFinal also resets the Mac to its keyed state, so later updates start a new digest with
		// the same key. The 32-byte result encodes to 44 Base64 characters.
		byte[] digest = mMAC.doFinal();
		return Base64.encodeToString(digest, Base64.NO_WRAP);
	}
	
	
	private SecretKeySpec mDigestKey;
	private Mac mMAC;
	
	private static final String DIGEST_ALGORITHM = "HmacSHA256";	
}
