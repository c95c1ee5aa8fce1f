/*
 * Talks to an NFC tag over ISO-DEP using a fixed byte framing. setTag opens the connection and
 * caches the tag's tech list, hex ID and historical bytes. The three command methods build request
 * frames, and doTagCommand runs each one under a fair lock with retries. Every frame starts with
 * six host ID bytes and eight tag authentication bytes from mTagChallengeResponseBytes;
 * getTagManifest replaces those bytes from each manifest it parses, so later packet and product
 * commands send the bytes from the latest manifest. The first response byte is a return code, and
 * anything other than SUCCESS is raised as TagReturnedErrorException. close() and setTag() share
 * the lock, so they wait for any attempt in flight.
 */
package com.nortafen.lib.medicnfc;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.util.Log;

import com.nortafen.lib.medicnfc.exception.IOTagCommException;
import com.nortafen.lib.medicnfc.exception.IncompatibleInputBytesException;
import com.nortafen.lib.medicnfc.exception.MalformedManifestException;
import com.nortafen.lib.medicnfc.exception.MaxCommandTryTagCommException;
import com.nortafen.lib.medicnfc.exception.NonRecoverableProtocolTagCommException;
import com.nortafen.lib.medicnfc.exception.NonRetryTagCommException;
import com.nortafen.lib.medicnfc.exception.RetryTagCommException;
import com.nortafen.lib.medicnfc.exception.TagCommException;
import com.nortafen.lib.medicnfc.exception.TagReturnedErrorException;
import com.nortafen.lib.medicnfc.exception.UnknownTagCommException;
import com.nortafen.lib.medicnfc.tagmessage.TagCommandReturnCode;
import com.nortafen.lib.medicnfc.tagmessage.manifest.TagMessageManifest;
import com.nortafen.lib.medicnfc.tagmessage.manifest.TagMessageManifestParser;

import imc.command.CommandMessage;
import imc.exception.FatalParsingException;
import imc.tag.MessageLogging;
import imc.tag.security.NFCCommAuthentication;

import java.io.IOException;
import java.math.BigInteger;
import java.util.concurrent.locks.ReentrantLock;

public class TagCommNFCISODEP implements TagCommNFC
{
	private static final int GET_MANIFEST_COMMAND_BYTE_CODE = 0x0F;
	private static final int GET_PACKET_COMMAND_BYTE_CODE = 0x10;

	private static final int NFC_COMM_TIMEOUT = 2000;
	/**
	 * Pause in milliseconds between attempts in doTagCommand; a command retried to the limit
	 * spends 4 × 600 = 2400 ms sleeping.
	 */
	private static final int RETRY_PERIOD = 600;
	/**
	 * Largest command input doProductCommand accepts; with its 14-byte header the frame is at most
	 * 253 bytes.
	 */
	private static final int MAX_ISODEP_COMMAND_INPUT_BYTE_COUNT = 239;
	public static final int TAG_COMMAND_OVERHEAD_BYTE_COUNT = 15;
	/**
	 * Passed as max_retry: doTagCommand counts attempts from 1 and loops while the count is at
	 * most this value, so a command gets up to four attempts.
	 */
	public static final int MAX_COMMAND_RETRY_COUNT = 3;
	/**
	 * Guards the interface, the cached tag data and mCommandInProgress; each transceive attempt
	 * runs while holding it.
	 */
	private final ReentrantLock mInterfaceLock = new ReentrantLock(true); //This will provide First in First Out policy

	private IsoDep mTagInterface;
	private Tag mTag;
	private String [] mTechnologies;
	private String mTagID;
	private byte [] mHistoricalBytes;
	/**
	 * Stays true for the whole of doTagCommand, including the sleeps between attempts, so
	 * isTagPresent reports the tag as present while a command is being retried.
	 */
	private boolean mCommandInProgress;
	/**
	 * Copied into bytes 6 to 13 of every request frame and replaced by each successful
	 * getTagManifest.
	 */
	private byte [] mTagChallengeResponseBytes = new byte [] { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
	/**
	 * Interface timeout read in setTag; each command sets it again unless a product command
	 * supplies its own timeout.
	 */
	private int mDFTTimeout;

	@Override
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
	 * Caller holds mInterfaceLock. An IOException from close is ignored, so the cached fields are
	 * always cleared and isCommOk turns false.
	 */
	private void _close()
	{
		if (mTagInterface == null)
		{
			return;
		}
		try
		{
			mTagInterface.close();
		}
		catch(IOException e)
		{
			//do nothing
		}
		mTagInterface = null;
		mTechnologies = null;
		mTagID        = null;
		mHistoricalBytes = null;
	}

	/**
	 * Drops any previous connection, then connects to the new tag and caches its data. A null tag,
	 * or any exception during setup, leaves every cached field null, so the return value tells
	 * whether the tag can be used.
	 */
	public boolean setTag(Tag tag)
	{
		mInterfaceLock.lock();
		_close();
		try
		{
			mTag = tag;
			if (mTag == null)
			{
				mTagInterface = null;
				mTechnologies = null;
				mTagID        = null;
				mHistoricalBytes = null;
			}
			else
			{
				try
				{
					Log.i("medic_debug_cloud_sync", "---------- mTagInterface = IsoDep.get(mTag) 1");
					mTagInterface = IsoDep.get(mTag);
					Log.i("medic_debug_cloud_sync", "---------- mTagInterface = IsoDep.get(mTag) 2");
					// Read before any command changes the timeout, so it holds the value the
					// interface had when it was obtained.
					mDFTTimeout = mTagInterface.getTimeout();
					if (mTagInterface.isConnected() == false)
					{
						mTagInterface.connect();
					}
					mTechnologies = mTag.getTechList();
					byte[] btagid = mTag.getId();
					BigInteger tagIdValue = BigInteger.ZERO;
					// Builds the ID big-endian: for example, bytes 04 A1 give 0x04A1, which is
					// formatted as "4A1" because %X on a BigInteger drops leading zeros.
					for(int idx=0;idx<btagid.length;idx++)
					{
						tagIdValue = tagIdValue.or(BigInteger.valueOf(btagid[idx] & 0x0FF).shiftLeft((btagid.length-1-idx)*8));
					}
					mTagID = String.format("%X", tagIdValue);
					mHistoricalBytes = mTagInterface.getHistoricalBytes();

					for(int i=0 ; mHistoricalBytes != null && i<mHistoricalBytes.length ; i++)
						System.out.println("HHHHHHHHHHHHHHHHHHHHHHHHBBBBBBBBBBBBBBBB: "+mHistoricalBytes[i]);


					if(mHistoricalBytes != null && mHistoricalBytes.length>=6)
					{

						byte b1 = mHistoricalBytes[0];
						byte b2 = mHistoricalBytes[1];
						byte b3 = mHistoricalBytes[2];
						byte b4 = mHistoricalBytes[3];
						byte b5 = mHistoricalBytes[4];
						byte b6 = mHistoricalBytes[5];
					}



				}
				catch(Exception e)
				{
					e.printStackTrace();
					Log.i("medic_debug_cloud_sync", "---------- Exception IsoDep.get(mTag) XXXXX");
					// _close runs here because connect() can fail after IsoDep.get has already
					// returned an interface that must be released.
					_close();
					mTagInterface = null;
					mTechnologies = null;
					mTagID        = null;
					mHistoricalBytes = null;
				}
			}
		}
		finally
		{
			mInterfaceLock.unlock();
		}
		return isCommOk();
	}

	public boolean isCommOk()
	{
		return mTagInterface != null;
	}

	public String getISODEPTagID() {
		return mTagID;
	}
	
	public String [] getTagTechnologies()
	{
		return mTechnologies;
	}

	public byte [] getHistoricalBytes()
	{
		return mHistoricalBytes;
	}
	
	/**
	 * Reconnects if the link is down. Returns false when no tag is set or when connect throws.
	 */
	public boolean isTagPresent()
	{
		//need a sync mechanism with command executor
		mInterfaceLock.lock();
		try
		{
			if (mTagInterface != null)
			{
				//a running command is taken as proof that the tag is present
				if (mCommandInProgress)
				{
					return true;
				}
				try
				{
					if (mTagInterface.isConnected() == false)
					{
						mTagInterface.connect();
					}
					if (mTagInterface.isConnected())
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
	 * Runs command.execute() under the lock until it returns a result or throws something other
	 * than RetryTagCommException. Trace with max_retry 3: attempts run with retryCount 1 to 4,
	 * each retried attempt is followed by a 600 ms sleep, and after the fourth the loop exits with
	 * MaxCommandTryTagCommException. If the interface was closed between attempts, execute is
	 * skipped and that attempt counts as a retry.
	 */
	private Object doTagCommand(TagCommand command, int max_retry) throws TagCommException
	{
		try
		{
			if (mTagInterface == null)
			{
				// Checked once before the loop; in this case no attempt is made, and the outer
				// finally still clears mCommandInProgress.
				throw new TagCommException("Tag interface not present.");
			}
			int retryCount = 0;
			do
			{
				retryCount++;
				boolean retry = true;
				try
				{
					mInterfaceLock.lock();
					mCommandInProgress = true;
					try
					{
						if (mTagInterface != null)
						{
							return command.execute(); //return result of the command.
						}
					}
					catch (RetryTagCommException e)
					{
						Log.d("Generic", "e1");
						retry = true;
					}
					catch (NonRetryTagCommException e)
					{
						MessageLogging.logException(e);
						retry = false;
						throw e;
					}
					catch (NonRecoverableProtocolTagCommException e)
					{
						Log.d("Generic", "e3");
						MessageLogging.logException(e);
						retry = false;
						throw e;
					}

					catch (UnknownTagCommException e)
					{
						Log.d("Generic", "e4");
						MessageLogging.logException(e);
						retry = false;				
						throw e;
					}
					catch (Exception e)
					{
						Log.d("Generic", "e5");
						MessageLogging.logException(e);
						retry = false;
						throw new UnknownTagCommException("", e);
					}
				}
				finally
				{
					mInterfaceLock.unlock();
				}
				// The pause runs with the lock released, so close(), setTag() or status queries
				// can get in between attempts. An interrupt ends the command.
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
			while(retryCount<=max_retry);
			throw new MaxCommandTryTagCommException("");
		}
		finally 
		{
			// Cleared under the lock on every exit path: a result, a thrown exception or the retry
			// limit.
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
     * Reconnects if the link dropped, then sends the raw frame; any IOException becomes
     * IOTagCommException, and doTagCommand's catch clauses decide from its class whether to retry.
     * Called only from command bodies run by doTagCommand, which hold mInterfaceLock.
     */
    private byte[] _transceive(byte[] bytes) throws IOTagCommException
    {
		try 
		{
			if (mTagInterface.isConnected() == false)
			{
				mTagInterface.connect();
			}
			return mTagInterface.transceive(bytes);
		}
		catch(IOException e)
		{
			e.printStackTrace();
			IOTagCommException exc =  new IOTagCommException("NDEF - IOException");
			throw exc;
		}
    }

    /**
     * Sends a 23-byte request: 6 host ID bytes, 8 authentication bytes, command code 0x0F and an
     * 8-byte challenge. The challenge values are drawn inside execute, so each attempt sends a
     * fresh one.
     */
    public TagMessageManifest getTagManifest() throws TagCommException
    {
    	return (TagMessageManifest) doTagCommand(new TagCommand() {
			public Object execute() throws TagCommException {
				try
				{
					mTagInterface.setTimeout(mDFTTimeout);
					
					long test = NFCCommAuthentication.getMaxRangeRandomInt();
					long test2 = NFCCommAuthentication.getMaxRangeRandomInt();

					// Keeps the low 32 bits of each value, most significant byte first; for
					// example, 0x12345678 becomes 12 34 56 78.
					byte [] testResponseBytes =
					{ 
						(byte)((test >> 24)&0x00FF),
						(byte)((test >> 16)&0x00FF),
						(byte)((test >> 8)&0x00FF),
						(byte)((test >> 0)&0x00FF),
						
						(byte)((test2 >> 24)&0x00FF),
						(byte)((test2 >> 16)&0x00FF),
						(byte)((test2 >> 8)&0x00FF),
						(byte)((test2 >> 0)&0x00FF)
					}; 
					
					byte [] input_commands = new byte [] 
					{ 
						0x00, 0x00, 0x00, 0x00, 0x00, 0x00, //Host ID
						mTagChallengeResponseBytes [0],		//Tag Authentication bytes
						mTagChallengeResponseBytes [1],
						mTagChallengeResponseBytes [2],
						mTagChallengeResponseBytes [3],
						mTagChallengeResponseBytes [4],
						mTagChallengeResponseBytes [5],
						mTagChallengeResponseBytes [6],
						mTagChallengeResponseBytes [7],
						GET_MANIFEST_COMMAND_BYTE_CODE, //Command Code
						testResponseBytes [0], //Command Input
						testResponseBytes [1], //Command Input
						testResponseBytes [2], //Command Input
						testResponseBytes [3], //Command Input
						testResponseBytes [4], //Command Input
						testResponseBytes [5], //Command Input
						testResponseBytes [6], //Command Input
						testResponseBytes [7]  //Command Input
					
					};
					byte [] transmission = _transceive(input_commands);
					// The mask maps the signed byte into 0 to 255 before lookup, so 0xFF is looked
					// up as 255 rather than -1.
					TagCommandReturnCode retCode = TagCommandReturnCode.getCode(transmission [0] & 0x00FF);
					if (retCode != TagCommandReturnCode.SUCCESS)
					{
						throw new TagReturnedErrorException("", retCode);
					}
					TagMessageManifestParser parser = new TagMessageManifestParser(transmission);
					TagMessageManifest manifest = new TagMessageManifest(parser, parser.getProtocolVersion(), parser.getProductVersion());
					
					// Later packet and product commands copy these bytes into their headers, so
					// they depend on this assignment.
					mTagChallengeResponseBytes = manifest.getTagChallengeResponseBytes();
					
					// The challenge sent in this attempt is handed to the manifest built from the
					// tag's response.
					manifest.updateTagAuthenticity(testResponseBytes);
					
					return manifest;
				}
				catch (FatalParsingException e)
				{
					throw new MalformedManifestException("Fatal Parsing Exception", e);
				}
				catch (IOTagCommException e)
				{
					throw e;
				}
				catch(NonRetryTagCommException e)
				{
					throw e;
				}
			}
		}
		, MAX_COMMAND_RETRY_COUNT);	
    }
    
    /**
     * Sends a 16-byte request with command code 0x10. packet_number is cut to its low 8 bits, so
     * 300 is sent as 44, while the returned TagMessagePacket keeps the full int.
     */
    public TagMessagePacket getTagPacket(final int packet_number) throws TagCommException
    {
    	return (TagMessagePacket)doTagCommand(new TagCommand() {
			public Object execute() throws TagCommException {
				try
				{
					mTagInterface.setTimeout(mDFTTimeout);
					
					byte [] input_commands = new byte [] 
					{ 
						0x00, 0x00, 0x00, 0x00, 0x00, 0x00, //Host ID
						mTagChallengeResponseBytes [0],		//Tag Authentication bytes
						mTagChallengeResponseBytes [1],
						mTagChallengeResponseBytes [2],
						mTagChallengeResponseBytes [3],
						mTagChallengeResponseBytes [4],
						mTagChallengeResponseBytes [5],
						mTagChallengeResponseBytes [6],
						mTagChallengeResponseBytes [7],
						GET_PACKET_COMMAND_BYTE_CODE,   //Command Code
						(byte)packet_number       //Command Input
					};
					byte [] transmission = _transceive(input_commands);
					TagCommandReturnCode retCode = TagCommandReturnCode.getCode(transmission [0] & 0x00FF);
					if (retCode != TagCommandReturnCode.SUCCESS)
					{
						throw new TagReturnedErrorException("", retCode);
					}
					return new TagMessagePacket(packet_number, transmission);
				}
				catch (IOTagCommException e)
				{
					throw e;
				}
				catch(NonRetryTagCommException e)
				{
					throw e;
				}
				catch(Exception e)
				{
					throw new UnknownTagCommException("", e);
				}
			}
		}
		, MAX_COMMAND_RETRY_COUNT);	
    }
    
    /**
     * Appends the command's input to the 14-byte header and returns the tag's full response,
     * return code byte included. Each attempt sets the timeout again, so a non-zero command
     * timeout applies only to this command.
     */
    public byte[] doProductCommand(final CommandMessage tag_command) throws TagCommException
    {
    	return (byte[])doTagCommand(new TagCommand() {
			public Object execute() throws TagCommException {
				try
				{
					if (tag_command.getCommandTimeout() != 0)
					{
						mTagInterface.setTimeout(tag_command.getCommandTimeout());
					}
					else
					{
						mTagInterface.setTimeout(mDFTTimeout);
					}
					byte[] data = tag_command.getCommandInput();

                    Log.d("Generic", "Command Input Byte Count: " + data.length);

					// For example, 239 input bytes make a 253-byte frame and pass, while 240 bytes
					// raise IncompatibleInputBytesException before anything is sent.
					if (data.length > MAX_ISODEP_COMMAND_INPUT_BYTE_COUNT)
					{
						throw new IncompatibleInputBytesException("");
					}
					byte [] commands = new byte [data.length + 14];
					commands [0] = 0x00;
					commands [1] = 0x00;
					commands [2] = 0x00;
					commands [3] = 0x00;
					commands [4] = 0x00;
					commands [5] = 0x00;
					commands [6] = mTagChallengeResponseBytes [0]; //Tag Auth Byte
					commands [7] = mTagChallengeResponseBytes [1]; //Tag Auth Byte
					commands [8] = mTagChallengeResponseBytes [2]; //Tag Auth Byte
					commands [9] = mTagChallengeResponseBytes [3]; //Tag Auth Byte
					commands [10] = mTagChallengeResponseBytes [4]; //Tag Auth Byte
					commands [11] = mTagChallengeResponseBytes [5]; //Tag Auth Byte
					commands [12] = mTagChallengeResponseBytes [6]; //Tag Auth Byte
					commands [13] = mTagChallengeResponseBytes [7]; //Tag Auth Byte

					System.arraycopy(data, 0, commands, 14, data.length);

					byte [] transmission = _transceive(commands);
					TagCommandReturnCode retCode = TagCommandReturnCode.getCode(transmission [0] & 0x00FF);
					if (retCode != TagCommandReturnCode.SUCCESS)
					{
						throw new TagReturnedErrorException("", retCode);
					}
					return transmission;
				}
				catch (IOTagCommException e)
				{
					Log.d("Generic", "e1b - Retry " + e.toString());
					throw e;
				}
				catch (NonRetryTagCommException e)
				{
					Log.d("Generic", "e1c - Tag says No Retry necessary " + e.toString());
					throw e;
				}
				catch(Exception e)
				{
					Log.d("Generic", "e1d - Retry " + e.toString());
					throw new UnknownTagCommException("", e);
				}
			}
		}
		, MAX_COMMAND_RETRY_COUNT);
    }
}
