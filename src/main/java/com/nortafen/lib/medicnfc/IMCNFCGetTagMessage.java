package com.nortafen.lib.medicnfc;

import com.instacart.library.truetime.TrueTime;
import com.nortafen.lib.medicnfc.tagmessage.manifest.TagMessageManifest;

import imc.exception.FatalParsingException;
import imc.tag.ECMMessage;
import imc.tag.ECMMessageFactory;
import imc.tag.MedicTagType;

public abstract class IMCNFCGetTagMessage extends IMCNFCMessage
{
	private ECMMessage mECMMessage;
	
	/**
	 * A null message gives command code 0.
	 */
	public IMCNFCGetTagMessage()
	{
		this(null);
	}
	
	public IMCNFCGetTagMessage(byte [] getMessage)
	{
		super(getMessage);
	}
	
	public abstract boolean isGetManifest();
	
	public abstract TagMessageManifest getTagMessageManifest();
	
	public abstract MedicTagType getTagType();
		
    /**
     * Non-empty data is parsed as a message of getTagType(); data that does not parse leaves
     * UNKNOWN_PARCING_ERROR. Firmware is checked only after the tag type is known.
     */
    @Override
    protected ErrorCode processReturn(byte [] returnedECMMessage)
    {
    	ErrorCode errorCode = ErrorCode.UNKNOWN_PARCING_ERROR;
    	if(returnedECMMessage!=null)
    	{
        	if(returnedECMMessage.length > 0)
        	{
        		try
        		{
        			mECMMessage = ECMMessageFactory.getInstance().getECMMessage(returnedECMMessage, getTagType(), TrueTime.getReaderTime());
        		}
        		catch(FatalParsingException e)
        		{
        			mECMMessage = null;
        		}
        		if(mECMMessage!=null)
        		{
        			//At this point, it is possible to determine the ECMMessage type;
        			MedicTagType ecmType = mECMMessage.getTagType();
        			if(ecmType==MedicTagType.UNKNOWN_TAG_TYPE)
        			{
        				errorCode = ErrorCode.PRODUCT_PROTOCOL_NOT_SUPPORTED;
        			}
        			else
        			{
        				String firmwareVersion = mECMMessage.getFirmwareVersion();
        				if(ECMMessageFactory.getInstance().isFirmwareVersionSupported(firmwareVersion, ecmType))
        				{
        					// And it is supported;
        					errorCode = ErrorCode.NO_ERROR;
        				}
        				else
        				{
        					errorCode = ErrorCode.FIRMWARE_NOT_SUPPORTED;
        				}
        			}
        		}
        	}        	
        	else
    	    {
        	    //Return array of length 0
    		    errorCode = ErrorCode.EMPTY_REPLY;
    	    }
    	}
    	else
	    {
    		//The message returned null
    		errorCode = ErrorCode.EMPTY_REPLY;
	    }
    	return errorCode;
    }
    
	public ECMMessage getECMMessage()
	{
		return mECMMessage;
	}
}
