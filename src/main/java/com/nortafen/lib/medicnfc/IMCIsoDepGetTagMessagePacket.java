/*
 * Requests one packet of a tag message over ISO-DEP and checks its reply. The command is 0x10 plus
 * the packet number cast to a byte, so 256 is sent as 0. A reply is read as a return code, a
 * data-session ID, then data bytes.
 */
package com.nortafen.lib.medicnfc;

public class IMCIsoDepGetTagMessagePacket extends IMCNFCMessage
{
	private static final byte GET_PACKET_COMMAND_BYTE_CODE=(byte) 0x10;
	private int mPacketNumber;
	private int mDataSessionID;
	public IMCIsoDepGetTagMessagePacket(int packetNumber)
	{
		super(new byte [] {GET_PACKET_COMMAND_BYTE_CODE, (byte) packetNumber});
		mPacketNumber = packetNumber;
	}
	
    @Override	
    protected ErrorCode processReturn(byte [] returnedData)
    {
    	ErrorCode errorCode = ErrorCode.UNKNOWN_PARCING_ERROR;
    	if(returnedData!=null)
    	{
        	if(returnedData.length > 0)
        	{
        		if(returnedData.length>1)
        		{
        			// Read unsigned, so 0xFF gives 255; the ID stays 0 when the reply is shorter
        			// than 2 bytes.
        			mDataSessionID = (int) (0xFF & returnedData[1]);
        			if(returnedData.length>2)
        			{
        				errorCode = ErrorCode.NO_ERROR;
        			}
        			else
        			{
        				errorCode = ErrorCode.NO_PACKET_DATA_BYTES;
        			}
        		}
        		else
        		{
        			errorCode = ErrorCode.NO_PACKET_DATA_SESSION_BYTE;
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
	/**
	 * Counts the whole reply, both header bytes included, and gives 0 once an error is recorded.
	 */
	public int getPacketByteCount()
	{
		int packetByteCount=0;
		if(getErrorCode()==ErrorCode.NO_ERROR)
		{
			packetByteCount = getResults().getReturnedBytes().length;
		}
		return packetByteCount;
	}
	public int getSessionDataID()
	{
		return mDataSessionID;
	}
	public int getPacketNumber()
	{
		return mPacketNumber;
	}
}
