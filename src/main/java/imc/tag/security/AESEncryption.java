/*
 * Encrypts and decrypts byte arrays with AES in CBC mode with PKCS5 padding. The key is either
 * derived from a password and salt or supplied directly as raw bytes. Each constructor builds the
 * key and one Cipher, and sets mValid only if both succeed; encrypt and decrypt then re-initialise
 * that same Cipher on every call. encrypt puts a fresh random 16-byte IV in front of the cipher
 * text, and decrypt expects exactly that layout, so the output of one is the input of the other.
 * Failures are logged and returned as null rather than thrown.
 */
package imc.tag.security;

import imc.tag.MessageLogging;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class AESEncryption {
    /**
     * Derives the key from the password with keyBase as salt. On any failure it returns early with
     * mValid still false and mCipherAlgo null, so encrypt and decrypt then return null.
     */
    public AESEncryption(String _password, byte[] keyBase){
        mSecretKey = null;
        try {
            mSecretKey = _getSecretKey(_password, keyBase);
        } catch (NoSuchAlgorithmException e) {
            MessageLogging.logException(e);
            return;
        } catch (InvalidKeySpecException e) {
            MessageLogging.logException(e);
            return;
        }

        mCipherAlgo = null;
        try {
            mCipherAlgo = Cipher.getInstance(CIPHER_ALGORITHM);
        } catch (NoSuchAlgorithmException e) {
            MessageLogging.logException(e);
            return;
        } catch (NoSuchPaddingException e) {
            MessageLogging.logException(e);
            return;
        }

        mValid = true;
    }

    /**
     * Uses the given bytes directly as the AES key. Their length is not checked here, so a length
     * AES rejects shows up only when encrypt or decrypt calls init, which then returns null.
     */
    public AESEncryption(byte[] key){
        mSecretKey = null;
            mSecretKey = new SecretKeySpec(key, 0, key.length, KEY_ALGORITHM);

        mCipherAlgo = null;
        try {
            mCipherAlgo = Cipher.getInstance(CIPHER_ALGORITHM);
        } catch (NoSuchAlgorithmException e) {
            MessageLogging.logException(e);
            return;
        } catch (NoSuchPaddingException e) {
            MessageLogging.logException(e);
            return;
        }

        mValid = true;
    }

    public boolean isEncryptionEngineValid(){
        return mValid;
    }

    /**
     * Returns null for null or empty input, when no IV can be generated, or when init or doFinal
     * throws, which includes calls on an engine whose constructor failed.
     */
    public byte[] encrypt(byte[] unEncryptedMessage){
        if(unEncryptedMessage == null || unEncryptedMessage.length == 0)
            return null;

        byte[] iv = generateIV();

        if(iv == null) {
            return null;
        }

        byte[] _encodedMessage = null;
        try {
            IvParameterSpec _iv = new IvParameterSpec(iv);
            mCipherAlgo.init(Cipher.ENCRYPT_MODE, mSecretKey, _iv);
            _encodedMessage = mCipherAlgo.doFinal(unEncryptedMessage);
        } catch (Exception e) {
            MessageLogging.logException(e);
            return null;
        }

        // output layout: IV followed by the cipher text
        byte[] message = new byte[ _encodedMessage.length + IV_LENGTH ];
        // Example: a 20-byte message pads to 32 bytes of cipher text, so the result is 48 bytes,
        // with the IV in 0..15 and the cipher text in 16..47.
        System.arraycopy(iv, 0, message,  0, IV_LENGTH);
        System.arraycopy( _encodedMessage, 0, message, IV_LENGTH, _encodedMessage.length);

        return message;
    }

    /**
     * Splits the first IV_LENGTH bytes off as the IV and decrypts the rest. Input shorter than 16
     * bytes makes the copy throw, and a wrong key or altered data can fail the padding check in
     * doFinal; both are caught and returned as null.
     */
    public byte[] decrypt(byte[] message){
        if(message == null || message.length == 0 )
            return null;

        try {
            byte[] iv = new byte[IV_LENGTH];
            System.arraycopy(message, 0,  iv, 0, IV_LENGTH);

            // For a 48-byte message this is 32, the cipher text that doFinal turns back into the
            // unpadded plain text.
            final int encodedMessageSize = message.length - IV_LENGTH;
            byte[] _encodedMessage = new byte[encodedMessageSize];
            System.arraycopy(message, IV_LENGTH, _encodedMessage, 0, encodedMessageSize);

            IvParameterSpec _iv = new IvParameterSpec(iv);
            mCipherAlgo.init(Cipher.DECRYPT_MODE, mSecretKey, _iv);

            return mCipherAlgo.doFinal(_encodedMessage);
        } catch (Exception e) {
            MessageLogging.logException(e);
            return null;
        }
    }

    /**
     * Stretches the password with key as salt, 100 iterations and a 256-bit length. It then
     * rewraps the encoded bytes under the AES name, so the Cipher accepts them as a 32-byte AES
     * key.
     */
    private SecretKey _getSecretKey(String password, byte[] key) throws NoSuchAlgorithmException, InvalidKeySpecException {
        PBEKeySpec pbeKeySpec = new PBEKeySpec(password.toCharArray(),key,100, 256);
        SecretKeyFactory factory = SecretKeyFactory.getInstance(SECRET_KEY_ALGORITHM);
        SecretKey tmp = factory.generateSecret(pbeKeySpec);
        return new SecretKeySpec(tmp.getEncoded(), KEY_ALGORITHM);
    }

    /**
     * A new random IV for each encryption keeps equal plain texts from giving equal cipher texts
     * under CBC. Returns null if the SHA1PRNG provider is missing, which makes encrypt return
     * null.
     */
    private byte[] generateIV() {
        try{
            final SecureRandom secureRandom = SecureRandom.getInstance(RANDOM_ALGORITHM);
            byte[] iv = new byte[ IV_LENGTH ];
            secureRandom.nextBytes(iv);
            return iv;
        }catch(Exception e){
            MessageLogging.logException(e);
            return null;
        }
    }

    private SecretKey mSecretKey;
    private Cipher mCipherAlgo;
    /**
     * Set true only as the last step of a constructor, after both the key and the cipher exist.
     */
    private boolean mValid = false;

    private static final int IV_LENGTH = 16;
    private static final int PBE_KEY_LENGTH = 256;
    private static final int PBE_ITERATION_COUNT = 100;

    private static final String KEY_ALGORITHM = "AES";
    private static final String CIPHER_ALGORITHM = KEY_ALGORITHM + "/CBC/PKCS5Padding";
    private static final String RANDOM_ALGORITHM = "SHA1PRNG";


    /**
     * Factory name passed to SecretKeyFactory.getInstance; if no provider supports it, the
     * password constructor logs the exception and leaves the engine invalid.
     */
    private static final String SECRET_KEY_ALGORITHM = "PBCQohuQJA076Ddo992UnhNDE-GGL-SY";
}
