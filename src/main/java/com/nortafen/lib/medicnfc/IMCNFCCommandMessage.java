/*
 * Wraps a command for the tag, built from a CommandMessage's input bytes and timeout, and can
 * carry one get-tag message alongside it.
 */
package com.nortafen.lib.medicnfc;

import com.nortafen.lib.medicnfc.exception.UnknownTagCommException;

import imc.command.CommandMessage;
import imc.exception.NoTimestampAvailable;

public class IMCNFCCommandMessage extends IMCNFCMessage
{
	private IMCNFCGetTagMessage mIMCNFCGetTagMessage;
	
	public IMCNFCCommandMessage(CommandMessage commandMessage) throws NoTimestampAvailable, UnknownTagCommException
	{
		super(getInputBytes(commandMessage), Integer.valueOf(commandMessage.getCommandTimeout()));
	}
	
    /**
     * NoTimestampAvailable passes through unchanged; any other failure is printed and wrapped in
     * UnknownTagCommException.
     */
    private static byte [] getInputBytes(CommandMessage commandMessage) throws NoTimestampAvailable, UnknownTagCommException
    {
    	try 
		{
			return commandMessage.getCommandInput();
		}
		catch (NoTimestampAvailable e)
		{
			throw e;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw new UnknownTagCommException("Unknown error during message assembly", e);
		}
    }

	/**
	 * process only calls this while the code is NO_ERROR, so a successful reply leaves the status
	 * unchanged.
	 */
	@Override
	protected ErrorCode processReturn(byte[] result)
	{
		return getErrorCode();
	}

	/**
	 * Holds one message; a later call replaces it.
	 */
	protected void addGetECMMessage(IMCNFCGetTagMessage tagMessage)
	{
		mIMCNFCGetTagMessage = tagMessage;
	}
	
	protected boolean containsECMMessage()
	{
		return mIMCNFCGetTagMessage!=null;
	}
	
	protected IMCNFCGetTagMessage getECMMessage()
	{
		return mIMCNFCGetTagMessage;
	}
}
