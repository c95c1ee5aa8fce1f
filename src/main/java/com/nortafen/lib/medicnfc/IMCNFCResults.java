/*
 * Holds one raw tag reply of type T, its byte form and the return code read from those bytes;
 * subclasses define both derivations.
 */
package com.nortafen.lib.medicnfc;

import com.nortafen.lib.medicnfc.tagmessage.TagCommandReturnCode;

import org.json.JSONObject;

public abstract class IMCNFCResults<T>
{
	private T mReturnData;
	private byte [] mReturnedBytes;
	private TagCommandReturnCode mTagCommandReturnCode;
	
	// Returns the command bytes of the tag response;
	protected abstract byte [] getReturnedCommandBytes();
	
	protected TagCommandReturnCode getTagCommandReturnCode()
	{
		return mTagCommandReturnCode;
	}
	
	/**
	 * Both abstract hooks run here, before any subclass constructor body, so their implementations
	 * can rely only on their arguments.
	 */
	protected IMCNFCResults(T returnData)
	{
		mReturnData  = returnData;
		mReturnedBytes = setReturnMessage(mReturnData);
		mTagCommandReturnCode = processReturnCode(mReturnedBytes);
	}
	
	protected abstract byte [] setReturnMessage(T returnData);
	
	protected abstract TagCommandReturnCode processReturnCode(byte [] returnedBytes);
	
	public abstract boolean containsMessage();
	
	protected T getResponse()
	{
		return mReturnData;
	}
	
	protected byte [] getReturnedBytes()
	{
		return mReturnedBytes;
	}
	
	private static final char[] hexArray = "0123456789ABCDEF".toCharArray();
	
	/**
	 * Two uppercase hex digits per byte, high nibble first: {0x0F, 0xA0} gives "0FA0", and an
	 * empty array gives an empty string.
	 */
	protected static String bytesToHex(byte[] message) 
	{
	    char[] hexChars = new char[message.length * 2];
	    for ( int j = 0; j < message.length; j++ )
	    {
	        int v = 0xFF & message[j];
	        hexChars[j * 2] = hexArray[v >>> 4];
	        hexChars[j * 2 + 1] = hexArray[v & 0x0F];
	    }
	    return new String(hexChars);
	}
	
	public abstract JSONObject toJSON();
}
