/*
 * Performs raw RSA encryption of a BigInteger under a public key given as a modulus and exponent,
 * and returns the cipher text as a non-negative BigInteger. Every failure during setup or
 * encryption is logged through MessageLogging and becomes a null return rather than an exception,
 * so callers must check for null.
 */
package imc.cloud.api;

import imc.tag.MessageLogging;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class Security
{
	public static final BigInteger VERIFICATION_CHALLENGE = new BigInteger("485822941506466550571153758154924870587072960810679288816485");

	static BigInteger encryptRSA(BigInteger reg, BigInteger modulus, BigInteger exponent)
	{
		KeyFactory keyFactory = null;
		try
		{
			keyFactory = KeyFactory.getInstance("RSA");
		}
		catch (NoSuchAlgorithmException e)
		{
			MessageLogging.logException(e);
			return null;
		}

		RSAPublicKey publicKey = null;
		RSAPublicKeySpec publicKeySpec = new RSAPublicKeySpec(modulus, exponent);

		try
		{
			publicKey = (RSAPublicKey)keyFactory.generatePublic(publicKeySpec);
		}
		catch (InvalidKeySpecException e)
		{
			MessageLogging.logException(e);
			return null;
		}

		// Get an instance of the Cipher for RSA encryption/decryption
		Cipher c;
		try
		{
			// NoPadding applies RSA directly to the input bytes, so the same key and input always
			// give the same cipher text.
			c = Cipher.getInstance("RSA/ECB/NoPadding");
		}
		catch (NoSuchAlgorithmException e)
		{
			MessageLogging.logException(e);
			return null;
		}
		catch (NoSuchPaddingException e)
		{
			MessageLogging.logException(e);
			return null;
		}

		// Initialize the cipher for encryption
		try
		{
			c.init(Cipher.ENCRYPT_MODE, publicKey);
		}
		catch (InvalidKeyException e)
		{
			MessageLogging.logException(e);
			return null;
		}

		// Encrypt and read the cipher text back as a positive number
		byte[] input = reg.toByteArray();
		byte[] cipherText = null;
		BigInteger encReg = null;
		try
		{
			// toByteArray uses two's complement and may add a leading zero sign byte; an input too
			// long for the modulus fails here and yields null.
			cipherText = c.doFinal(input);
			// Signum 1 reads the bytes as unsigned, so a cipher text whose top bit is set does not
			// turn negative.
			encReg = new BigInteger(1, cipherText);
			
		}
		catch (IllegalBlockSizeException e)
		{
			MessageLogging.logException(e);
			return null;
		}
		catch (BadPaddingException e)
		{
			MessageLogging.logException(e);
			return null;
		}
		
		return encReg;
	}
}
