/*
 * Sends commands to an NFC tag by writing them as an NDEF message and reading back the NDEF
 * message the tag then holds. setTag only obtains the Ndef handle; isTagPresent or _transceive
 * opens the connection when needed. Each command's input gets a two-byte CRC-16 appended and goes
 * out as one TNF_UNKNOWN record, while a null command skips the write and only reads. doTagCommand
 * runs attempts under a fair lock with 600 ms pauses between retries, and that lock also orders
 * close(), setTag() and the status queries.
 */
package com.nortafen.lib.medicnfc;

import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.Ndef;

import com.nortafen.lib.medicnfc.exception.IOTagCommException;
import com.nortafen.lib.medicnfc.exception.IncompatibleInputBytesException;
import com.nortafen.lib.medicnfc.exception.IncompatibleTechTagCommException;
import com.nortafen.lib.medicnfc.exception.MaxCommandTryTagCommException;
import com.nortafen.lib.medicnfc.exception.RetryTagCommException;
import com.nortafen.lib.medicnfc.exception.TagCommException;
import com.nortafen.lib.medicnfc.exception.UnknownTagCommException;

import imc.command.CommandMessage;
import imc.exception.NoTimestampAvailable;
import imc.tag.MessageLogging;
import imc.tag.security.CRC;

import java.io.IOException;
import java.util.concurrent.locks.ReentrantLock;

public class TagCommNFCNDEF implements TagCommNFC
{
	private static final int NFC_COMM_TIMEOUT = 2000;
	private static final int RETRY_PERIOD = 600;
	/**
	 * Limit on the input before the CRC is added, so the record payload is at most 498 bytes.
	 */
	private static final int MAX_NDEF_COMMAND_INPUT_BYTE_COUNT = 496;
	public static final int TAG_COMMAND_OVERHEAD_BYTE_COUNT = 15;
	public static final int MAX_COMMAND_RETRY_COUNT = 3;
	private final ReentrantLock mInterfaceLock = new ReentrantLock(true); //This will provide First in First Out policy

	private Ndef mNDEF;
	private Tag mTag;
	private boolean mCommandInProgress;

	public void close()
	{
		//_close guarantees interface will be closed subsequent to lock acquisition
		mInterfaceLock.lock();
		try
		{
			_close();
		}
		finally
		{
			mInterfaceLock.unlock();
		}
	}

	/**
	 * Caller holds mInterfaceLock. Close errors are ignored, so mNDEF is always cleared.
	 */
	private void _close()
	{
		if (mNDEF == null)
		{
			return;
		}
		try
		{
			if (mNDEF.isConnected())
			{
				mNDEF.close();
			}
		}
		catch(IOException e)
		{
			//do nothing
		}
		mNDEF = null;
	}
	
	public boolean isCommOk()
	{
		return mNDEF != null;
	}


	/**
	 * Ndef.get returns null for a tag without NDEF support, so the result is false in that case,
	 * for a null tag, and when Ndef.get throws.
	 */
	public boolean setTag(Tag tag)
	{
		mInterfaceLock.lock();
		_close();
		try
		{			
			mTag = tag;
			if (mTag != null)
			{
				try
				{
					mNDEF = Ndef.get(mTag); 								
				}
				catch(Exception e)
				{
					mNDEF = null;
				}
			}
		}
		finally
		{
			mInterfaceLock.unlock();
		}
		return isCommOk();
	}
	
	public boolean isTagPresent()
	{
		//need a sync mechanism with command executor
		mInterfaceLock.lock();
		try
		{
			if (mNDEF != null)
			{
				//a running command is taken as proof that the tag is present
				if (mCommandInProgress)
				{
					return true;
				}
				try
				{
					if (mNDEF.isConnected() == false)
					{
						mNDEF.connect();
					}
					if (mNDEF.isConnected())
					{
						return true;
					}
					return false;
				}
				catch(IOException e)
				{
					return false;
				}
			}
		}
		finally
		{
			mInterfaceLock.unlock();
		}
		return false; 
	}

	public boolean isCommandInProgress()
	{
		mInterfaceLock.lock();
		try
		{
			return mCommandInProgress;
		}
		finally
		{
			mInterfaceLock.unlock();
		}
	}

	/**
	 * With max_retries 3 this allows up to four attempts, with a 600 ms sleep after each retried
	 * one, then MaxCommandTryTagCommException. Only RetryTagCommException leads to another
	 * attempt; any other exception ends the command wrapped in UnknownTagCommException.
	 */
	private NdefMessage doTagCommand(CommandMessage tag_command, int max_retries) throws TagCommException
	{
		try
		{
			if (mNDEF == null)
			{
				throw new IncompatibleTechTagCommException("Tag interface not present.");
			}
			int retry_count = 0;
			do
			{
				retry_count++;
				boolean retry = true;
				try
				{
					mInterfaceLock.lock();
					mCommandInProgress = true;
					try
					{
						if (mNDEF != null)
						{
							NdefMessage message = _transceive(tag_command);
							return message;
						}
					}
					catch (RetryTagCommException e)
					{
						retry = true;
					}
					catch (Exception e)
					{
						MessageLogging.logException(e);
						retry = false;
						throw new UnknownTagCommException("", e);
					}
				}
				finally
				{
					mInterfaceLock.unlock();
				}
				if (retry)
				{
					try
					{
						Thread.sleep(RETRY_PERIOD);
					}
					catch (InterruptedException e)
					{
						Thread.currentThread().interrupt();
						throw new UnknownTagCommException("Interrupted", e);
					}
				}
			}
			while(retry_count<=max_retries);
			throw new MaxCommandTryTagCommException("");
		}
		finally 
		{
			mInterfaceLock.lock();
			try
			{
				mCommandInProgress = false;
			}
			finally
			{
				mInterfaceLock.unlock();
			}
		}

	}

	
    /**
     * Builds the request from the command input, connects if needed, writes, then reads the reply.
     * A null command or null input sends nothing and returns whatever NDEF message the tag
     * currently holds.
     */
    private NdefMessage _transceive(CommandMessage message) throws IOTagCommException,
    															   IncompatibleInputBytesException,
    															   UnknownTagCommException,
    															   NoTimestampAvailable
    {
    	NdefMessage ndefMessage = null;
    	if (mNDEF == null)
    	{
    		return null;
    	}
    	if (message != null)
    	{
        	byte[] data = null;
        	try
        	{
        		data = message.getCommandInput();
        	}
        	catch(NoTimestampAvailable exc)
        	{
        		throw exc;
        	}
        	catch(Exception e)
        	{
        		e.printStackTrace();
        		throw new UnknownTagCommException("Unknown error during message assembly", e);
        	}
        	if (data != null)
        	{
        		if (data.length > MAX_NDEF_COMMAND_INPUT_BYTE_COUNT)
        		{
        			throw new IncompatibleInputBytesException(String.format("maximum command input bytes permitted: %d. command input byte: %d. ", MAX_NDEF_COMMAND_INPUT_BYTE_COUNT, data.length));        			
        		}
            	// The CRC is appended high byte first; for example, a checksum of 0x1234 adds
            	// bytes 12 34.
            	int crc16 = CRC.GenerateChecksumCRC16(data);
        		byte [] crc_data = new byte[data.length + 2];
        		System.arraycopy(data, 0, crc_data, 0, data.length); 
        		//CRC 16 BIT has two bytes
        		crc_data[data.length] = (byte) ((crc16 >> 8) & 0xFF);
        		crc_data[data.length+1] = (byte) (crc16 & 0xFF);
        		NdefRecord record = new NdefRecord(NdefRecord.TNF_UNKNOWN, null, null, crc_data);
        		ndefMessage = new NdefMessage(new NdefRecord[] {record});
        	}
    	}
		try 
		{
			if (mNDEF.isConnected() == false)
			{
				mNDEF.connect();
			}
			// When the timeout is positive, the read in the finally block runs whether the write
			// succeeded or failed. If the sleep is interrupted, the read still runs, and then the
			// write's IOException propagates.
			if (ndefMessage != null && message != null && message.getCommandTimeout() > 0)
			{
				NdefMessage response = null;
				try
				{
					try
					{
						mNDEF.writeNdefMessage(ndefMessage);
					}
					catch(java.io.IOException e)
					{
						//give the tag time to process the command before reading the response
						try
						{
							Thread.sleep(message.getCommandTimeout());
						}
						catch (InterruptedException ee)
						{
							throw e;
						}
					}
				}
				finally
				{
					if (mNDEF.isConnected() == false)
					{
						mNDEF.connect();
					}
					response = mNDEF.getNdefMessage();
				}
				return response;
			}
			else
			{
				if (ndefMessage != null)
				{
					mNDEF.writeNdefMessage(ndefMessage);
				}
				return mNDEF.getNdefMessage();
			}
		}
		catch(FormatException e)
		{
			IOTagCommException exc =  new IOTagCommException("NDEF - FormatException");
			MessageLogging.logException(exc);
			throw exc;
		}
		catch(android.nfc.TagLostException e)
		{
			IOTagCommException exc =  new IOTagCommException("NDEF - TagLostException");
			throw exc;
		}
		catch(java.io.IOException e)
		{
			IOTagCommException exc =  new IOTagCommException("NDEF - IOException");
			throw exc;
		}
		catch(Exception e)
		{
			UnknownTagCommException exc =  new UnknownTagCommException("", e);
			throw exc;
		}
    }


    /**
     * Reads the tag's current NDEF message without writing, through the same retry path.
     */
    public NdefMessage getMessage() throws TagCommException
    {
        NdefMessage msg = doProductCommand(null);
        return msg;
    }

    public NdefMessage doProductCommand(CommandMessage tag_command) throws TagCommException
    {
        // Uses the ISO-DEP class's retry count, which is also 3.
        return doTagCommand(tag_command, TagCommNFCISODEP.MAX_COMMAND_RETRY_COUNT);
    }
}
