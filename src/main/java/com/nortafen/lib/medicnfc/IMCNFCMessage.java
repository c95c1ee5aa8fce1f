/*
 * Base for one tag command and its reply: it keeps the command bytes, an optional timeout, the
 * reply results and a single error code. process() stores the results, then records TAG_ERROR_CODE
 * for a non-success return code or passes the reply bytes to the subclass's processReturn. The
 * error code only ever moves away from NO_ERROR, so the first error recorded wins.
 */
package com.nortafen.lib.medicnfc;

import com.nortafen.lib.medicnfc.tagmessage.TagCommandReturnCode;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class IMCNFCMessage 
{
	private byte [] mMessage;
	private Integer mTimeout;
	private IMCNFCResults mResults;
	private ErrorCode mErrorCode = ErrorCode.NO_ERROR;
	private byte mCommandCode;
	
	
	protected abstract ErrorCode processReturn(byte [] returnedMessage);
	
	public IMCNFCMessage(byte [] message, Integer timeout)
	{
		mMessage = message;
		mTimeout = timeout;
		if(mMessage!=null)
		{
			int byteLength = mMessage.length;
			String genericMessageString = "";
			for(int i=0; i<byteLength; i++)
			{
				genericMessageString+=0xFF & mMessage[i];
				genericMessageString+=", ";
			}
		}
		// The command code is the first message byte, or 0 for a null or empty message.
		if(mMessage!=null&&mMessage.length>0)
		{
			mCommandCode = mMessage[0];
		}
		else
		{
			mCommandCode = 0;
		}
	}
	
	public IMCNFCMessage(byte [] message)
	{
		this(message, null);
	}
	
	public byte [] getMessage()
	{
		return mMessage;
	}
	
	/**
	 * The one-argument constructor leaves the timeout null, so messages built with it report
	 * false.
	 */
	public boolean isTimeoutValid()
	{
		boolean result = false;
		if(mTimeout!=null)
		{
			result = true;
		}
		return result;
	}
	
	public Integer getTimeout()
	{
		return mTimeout;
	}
	
	/**
	 * Ignored once an error is recorded, so later errors never overwrite the first and NO_ERROR
	 * never clears one.
	 */
	public void setError(ErrorCode errorCode)
	{
		if(mErrorCode==ErrorCode.NO_ERROR)
		{
		    mErrorCode = errorCode;
		}
	}
	
	public ErrorCode getErrorCode()
	{
		return mErrorCode;
	}
	
	public boolean isError()
	{
		return mErrorCode!=ErrorCode.NO_ERROR;
	}
	
	protected IMCNFCResults getResults()
	{
		return mResults;
	}
	
	/**
	 * results must not be null, since it is dereferenced before any check. With an error already
	 * recorded the results are still stored but processReturn is skipped.
	 */
	public void process(IMCNFCResults results) 
	{
		mResults = results;
		if(getResults().getReturnedCommandBytes()!=null)
		{
			byte [] resultArray = getResults().getReturnedCommandBytes();
			String resultString = "";
			int size = resultArray.length;
			for(int i=0; i<size; i++)
			{
				resultString+=0xFF&resultArray[i];
				resultString+=", ";
			}
		}
		if(mErrorCode==ErrorCode.NO_ERROR) // Only process messages if there is no error;
		{
		    if(this.mResults.getTagCommandReturnCode()==TagCommandReturnCode.SUCCESS )
		    {
		        setError(processReturn(this.mResults.getReturnedBytes())); //Go ahead and process the tag message;
		    }
		    else // Error code returned from the tag;
		    {
		    	setError(ErrorCode.TAG_ERROR_CODE);
		    }
		}

	}
	
	public JSONObject toJSON()
    {
		JSONObject returnJSON = new JSONObject();
		try
		{
			// The byte widens to a signed int, so 0x8F is written as -113; "command_return"
			// appears only after process.
			returnJSON.put("command_code", mCommandCode);
			if(mResults!=null)
			{
				returnJSON.put("command_return", mResults.toJSON());
			}
		} catch (JSONException e)
		{
			e.printStackTrace();
		}
		
		return returnJSON;
    }
}
