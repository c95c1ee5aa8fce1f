/*
 * Results of an ISO-DEP exchange, kept as the raw response array whose byte 0 is the tag's return
 * code.
 */
package com.nortafen.lib.medicnfc;

import com.nortafen.lib.medicnfc.tagmessage.TagCommandReturnCode;

import org.json.JSONException;
import org.json.JSONObject;

public class IMCNFCResultsIsoDep extends IMCNFCResults<byte []>
{
	/**
	 * Number of leading bytes that getReturnedCommandBytes drops.
	 */
	public static final int TAG_COMMAND_OVERHEAD_BYTE_COUNT=15;   

	public IMCNFCResultsIsoDep(byte [] isoDepResults)
	{
		super(isoDepResults);
	}
	
	@Override
	public boolean containsMessage()
	{
		// Needs more than one byte: the return code plus at least one more.
		boolean responseContainsTagData = false;
		if(getReturnedBytes()!=null)
		{
			if(getReturnedBytes().length>1)
			{
				responseContainsTagData = true;
			}
		}
		return responseContainsTagData;
	}
	
	@Override
	protected TagCommandReturnCode processReturnCode(byte[] returnedBytes) 
	{
		// A null or empty response maps to UNKNOWN_ERROR; otherwise byte 0 is looked up.
		TagCommandReturnCode code = TagCommandReturnCode.UNKNOWN_ERROR;
		if(returnedBytes!=null)
		{
			if(returnedBytes.length>0)
			{
				code = TagCommandReturnCode.getCode(returnedBytes[0]);
			}
		}
		return code;
	}
	

	/**
	 * A 20-byte response yields its last 5 bytes; with 15 bytes or fewer the whole array comes
	 * back unchanged, not an empty one.
	 */
	@Override
	protected byte [] getReturnedCommandBytes()
	{
		byte [] isoDepResponse = getReturnedBytes();
		if(isoDepResponse!=null)
		{
			int messageByteCount  = isoDepResponse.length-TAG_COMMAND_OVERHEAD_BYTE_COUNT;
			if(messageByteCount>0)
			{
				byte [] message = new byte[messageByteCount];
				System.arraycopy(isoDepResponse, TAG_COMMAND_OVERHEAD_BYTE_COUNT, message, 0, messageByteCount);
				isoDepResponse = message;
			}
		}
		return isoDepResponse;
	}

	/**
	 * The response array itself is kept as the byte form.
	 */
	@Override
	protected byte[] setReturnMessage(byte[] returnData)
	{
		return returnData;
	}
	
	@Override
	public JSONObject toJSON()
	{
		JSONObject isoDepJSON = new JSONObject();
		try
		{
			isoDepJSON.put("response", bytesToHex(getResponse()));
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		return isoDepJSON;
	}
}
