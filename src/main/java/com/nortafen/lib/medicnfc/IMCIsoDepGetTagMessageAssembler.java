/*
 * Runs the ISO-DEP read of a tag message in two phases. The request built at construction asks the
 * tag for a manifest and carries a fresh 8-byte host challenge; the base process() hands the reply
 * to processReturn, which parses and authenticates that manifest. Packets are then requested one
 * number at a time from getOneNeededPacketNumber and stored through addPacket until isFinalized
 * holds. assembleMessage joins the packet data in packet-number order and parses it through the
 * base class. The packet map, the manifest and the new-manifest flag are shared across these
 * steps, and the first recorded error stops all of them.
 */
package com.nortafen.lib.medicnfc;

import com.nortafen.lib.medicnfc.tagmessage.manifest.TagMessageManifest;
import com.nortafen.lib.medicnfc.tagmessage.manifest.TagMessageManifestParser;

import imc.exception.FatalParsingException;
import imc.tag.ECMMessageFactory;
import imc.tag.MedicTagType;

import java.security.SecureRandom;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class IMCIsoDepGetTagMessageAssembler extends IMCNFCGetTagMessage
{
	/**
	 * First byte of the manifest request; the 8 challenge bytes follow it.
	 */
	private static final byte GET_MANIFEST_COMMAND_BYTE_CODE=(byte) 0x0F;
	/**
	 * Challenge sent in the manifest request and kept so updateTagAuthenticity checks the tag's
	 * response against the same bytes.
	 */
	private byte [] mHostChallengeBytes;
	/**
	 * True until a manifest is held, and set again when a packet arrives from a different data
	 * session; while true, getOneNeededPacketNumber returns -1 and isFinalized is false.
	 */
	private boolean mNewManifestNeeded;
	private boolean mGetManifestOnly;
	private TagMessageManifest mTagMessageManifest;
	/**
	 * Keyed by packet number; a TreeMap iterates in ascending key order, which getRawTagMessage
	 * and toJSON rely on.
	 */
	private Map<Integer, IMCIsoDepGetTagMessagePacket> mPacketMap;
	
	
	
	/**
	 * Draws two random longs and writes bytes high to low, so a low word of 0x11223344 becomes
	 * 0x11, 0x22, 0x33, 0x44 in positions 0 to 3.
	 */
	private static byte [] generateHostChallengeBytes()
	{
        SecureRandom random = new SecureRandom();
        long mostSigBits = random.nextLong() & 0xffffffffffffffffL;
		long leastSigBits = random.nextLong() & 0xffffffffffffffffL;
		// The low 32 bits of each random value form the 8-byte challenge;
		byte [] challengeBytes = new byte[8];
		challengeBytes[0] = (byte) ((mostSigBits >> 24) & 0xFF);
		challengeBytes[1] = (byte) ((mostSigBits >> 16) & 0xFF);
		challengeBytes[2] = (byte) ((mostSigBits >> 8) & 0xFF);
		challengeBytes[3] = (byte) ((mostSigBits >> 0) & 0xFF);
		challengeBytes[4] = (byte) ((leastSigBits >> 24) & 0xFF);
		challengeBytes[5] = (byte) ((leastSigBits >> 16) & 0xFF);
		challengeBytes[6] = (byte) ((leastSigBits >> 8) & 0xFF);
		challengeBytes[7] = (byte) ((leastSigBits >> 0) & 0xFF);
		return challengeBytes;
	}
	
	/**
	 * Builds the 9-byte manifest request: the command code followed by the 8 challenge bytes in
	 * order; the input must hold at least 8 bytes.
	 */
	private static byte [] generateGetMessageManifestMessage(byte [] hostChallengeData)
	{
        byte [] command = new byte[9];
        command[0] = GET_MANIFEST_COMMAND_BYTE_CODE;
        command[1] = hostChallengeData[0];
        command[2] = hostChallengeData[1];
        command[3] = hostChallengeData[2];
        command[4] = hostChallengeData[3];
        command[5] = hostChallengeData[4];
        command[6] = hostChallengeData[5];
        command[7] = hostChallengeData[6];
        command[8] = hostChallengeData[7];
        return command;
	}
	
	
	/**
	 * The private constructor generates the challenge first, so the request bytes and
	 * mHostChallengeBytes are the same array. The flag starts true because no manifest has been
	 * parsed yet.
	 */
	public IMCIsoDepGetTagMessageAssembler(boolean getManifestOnly)
	{
		this(generateHostChallengeBytes());
		mGetManifestOnly = getManifestOnly;
		mPacketMap = new TreeMap<Integer, IMCIsoDepGetTagMessagePacket>();
		mNewManifestNeeded = true;
	}
	
	private IMCIsoDepGetTagMessageAssembler(byte [] hostChallengeMessage)
	{
		super(generateGetMessageManifestMessage(hostChallengeMessage));
		mHostChallengeBytes = hostChallengeMessage;
	}
	
	/**
	 * Returns the lowest number in 0..packetCount-1 not yet stored, or -1 when an error is
	 * recorded, a manifest is still needed or all packets are present. With a count of 3 and
	 * packets 0 and 2 stored, it returns 1. Once all packets are in, it also records
	 * COMPLETE_MESSAGE_MANAGER_EXCEPTION, after which assembleMessage returns without assembling,
	 * so assemble before asking again.
	 */
	public int getOneNeededPacketNumber()
	{
		int neededPacketNumber = -1;
		if(getErrorCode()==ErrorCode.NO_ERROR)
		{
			if(isFinalized())
			{
				setError(ErrorCode.COMPLETE_MESSAGE_MANAGER_EXCEPTION);
			}
			else if(!mNewManifestNeeded)
			{
				for(int i=0; i<getTagMessageManifest().getPacketCount(); i++)
				{
					if(!mPacketMap.containsKey(i))
					{
						neededPacketNumber = i;
						break;
					}
				}
			}
		}
		return neededPacketNumber;
	}
	
	/**
	 * A packet from a data session other than the manifest's drops every stored packet and asks
	 * for a new manifest, yet this packet is still stored. A failed packet records
	 * TAG_MESSAGE_PACKET_ERROR but is stored too, and a repeated number replaces the earlier
	 * entry. A manifest must already be held, since its session ID is read first.
	 */
	public void addPacket(IMCIsoDepGetTagMessagePacket packet)
	{
		if(packet.getSessionDataID() != getTagMessageManifest().getSessionDataID())
		{
			//Old packets are useless at this point;
			mPacketMap.clear();
			mNewManifestNeeded = true;
		}
		if(packet.isError())
		{
			setError(ErrorCode.TAG_MESSAGE_PACKET_ERROR);
		}		
		mPacketMap.put(packet.getPacketNumber(), packet);
	}
	
	public boolean isNewManifestRequired()
	{
		return mNewManifestNeeded;
	}
	
	
	/**
	 * Counts as finalized whenever any error is recorded; otherwise it needs at least one packet,
	 * a current manifest and exactly as many stored packets as the manifest's packet count.
	 */
	public boolean isFinalized()
	{
		boolean isFinalized = true;
		if(getErrorCode()==ErrorCode.NO_ERROR)
		{
			if(mPacketMap.size()==0)
			{
				isFinalized = false;
			}
			else if(mNewManifestNeeded)
			{
				isFinalized = false;
			}
			else 
			{
				if(mPacketMap.size()!=getTagMessageManifest().getPacketCount())
				{
					isFinalized = false;
				}
			}
		}
		return isFinalized;
	}
	
	
	/**
	 * Once an error is recorded this does nothing. Otherwise it joins the packets and, if that
	 * recorded no error, parses the joined bytes with the base-class processReturn, which uses
	 * getTagType from the manifest.
	 */
	public void assembleMessage()
	{
		if(getErrorCode()!=ErrorCode.NO_ERROR)
		{
			return;
		}
    	byte [] returnedECMMessage = getRawTagMessage();
    	if(!isError())
    	{
    		// super is required: this class's own processReturn parses manifests, and the joined
    		// bytes are a tag message.
    		setError(super.processReturn(returnedECMMessage));
    	}
	}
	
	/**
	 * Each stored reply begins with two header bytes, the return code and the data-session ID,
	 * which are skipped. Replies of 10 and 6 bytes give a 12-byte array: bytes 2..9 of packet 0
	 * fill 0..7 and bytes 2..5 of packet 1 fill 8..11. Before all packets are in, it records
	 * INCOMPLETE_MESSAGE_MANAGER_EXCEPTION and returns null.
	 */
	private byte [] getRawTagMessage()
	{
		byte [] ecmBytes = null;
		if(isFinalized())
		{
			int messageByteCount = 0;
			Iterator<Entry<Integer, IMCIsoDepGetTagMessagePacket>> iterator = mPacketMap.entrySet().iterator();
			while(iterator.hasNext())
			{
				// The first pass sums the data lengths so the output array is sized once.
				messageByteCount += iterator.next().getValue().getPacketByteCount()-2;
			}
			ecmBytes = new byte[messageByteCount];
			messageByteCount = 0;
			iterator = mPacketMap.entrySet().iterator();
			while(iterator.hasNext())
			{
				Entry<Integer,IMCIsoDepGetTagMessagePacket> entry = iterator.next();
				byte [] packetBytes = entry.getValue().getResults().getReturnedBytes(); 
				System.arraycopy(packetBytes, 2, ecmBytes, messageByteCount, entry.getValue().getPacketByteCount()-2);
				messageByteCount+=entry.getValue().getPacketByteCount()-2;
			}
		}
		else
		{
			setError(ErrorCode.INCOMPLETE_MESSAGE_MANAGER_EXCEPTION);
		}
		return ecmBytes;
	}
	
	/**
	 * Stays UNKNOWN_TAG_TYPE until a manifest has been parsed.
	 */
	@Override
	public MedicTagType getTagType()
	{
		MedicTagType type = MedicTagType.UNKNOWN_TAG_TYPE;
		if(getTagMessageManifest()!=null)
		{
			type = getTagMessageManifest().getTagType();
		}
		return type;
	}
	
    /**
     * Receives the manifest reply from the base process(). The flag follows whether a manifest
     * object is held afterwards, so one kept from an earlier call clears it even when this reply
     * fails before a new manifest is built.
     */
    @Override 
    protected ErrorCode processReturn(byte [] returnedManifest)
    {
    	ErrorCode errorCode = processManifestReturn(returnedManifest);
		if(getTagMessageManifest()!=null)
		{
			mNewManifestNeeded = false;
		}
		else
		{
			mNewManifestNeeded = true;
		}
    	return errorCode;
    }
    
    /**
     * Checks run in order: null or empty reply, parse failure, unknown protocol and product pair,
     * unsupported firmware, then authenticity; the first that fails decides the code. The subclass
     * receives the tag's challenge response before authenticity is checked.
     */
    protected ErrorCode processManifestReturn(byte [] returnedManifest)
    {
    	ErrorCode errorCode = ErrorCode.UNKNOWN_PARCING_ERROR;
    	if(returnedManifest!=null)
    	{
        	if(returnedManifest.length > 0)
        	{
            	TagMessageManifestParser parser;
        		try
            	{
                    //Parse the tag message manifest;
            		parser = new TagMessageManifestParser(returnedManifest);
            		mTagMessageManifest = new TagMessageManifest(parser, parser.getProtocolVersion(), parser.getProductVersion());
            		setTagChallengeResponseBytes(mTagMessageManifest.getTagChallengeResponseBytes());
            		mTagMessageManifest.updateTagAuthenticity(mHostChallengeBytes); // authenticate the tag using the returned bytes;
            	}
            	catch(FatalParsingException parsingExc)
            	{
            		errorCode = ErrorCode.TAG_DATA_INCORRECT;
            		return errorCode;
            	}
            	catch(ArrayIndexOutOfBoundsException arrayExc)
            	{
            		// An index past the end of the data while parsing is reported as an incomplete
            		// manifest.
            		errorCode = ErrorCode.TAG_DATA_INCOMPLETE;
            		return errorCode;
            	}
            	catch(Exception e)
            	{
            		errorCode = ErrorCode.UNKNOWN_PARCING_ERROR;
            		return errorCode;
            	}
        		int protocolVersion = mTagMessageManifest.getProtocolVersion();
        		int productVersion = mTagMessageManifest.getProductVersion();
        		// The factory maps the manifest's protocol and product versions to a tag type.
        		MedicTagType type = ECMMessageFactory.getInstance().getECMType(protocolVersion, productVersion);
        		if(type==MedicTagType.UNKNOWN_TAG_TYPE)
        		{
        			//The tag message manifest returned an unknown protocol version / product version;
        			errorCode =  ErrorCode.PRODUCT_PROTOCOL_NOT_SUPPORTED;
        		}
        		else
        		{
        			String firmwareVersion = mTagMessageManifest.getFirmwareVersion();
        			if(ECMMessageFactory.getInstance().isFirmwareVersionSupported(firmwareVersion, type))
        			{
        				if(!mTagMessageManifest.isTagAuthenticated())
        				{
        					errorCode = ErrorCode.TAG_NOT_AUTHENTICATED;
        				}
        				else
        				{
            			    //Everything went fine. Send a return code of no errors;
            				errorCode = ErrorCode.NO_ERROR;
        				}
        			}
        			else
        			{
            			//The tag message manifest returned an unsupported firmware version.
        				errorCode = ErrorCode.FIRMWARE_NOT_SUPPORTED;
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
    
    /**
     * Receives the tag's challenge response from each parsed manifest.
     */
    protected abstract void setTagChallengeResponseBytes(byte [] challengeResponse);
    
	@Override
	public TagMessageManifest getTagMessageManifest()
	{
		return mTagMessageManifest;
	}
	
	/**
	 * True only in manifest-only mode and only once a manifest is held.
	 */
	@Override
	public boolean isGetManifest()
	{
		return mGetManifestOnly&&!mNewManifestNeeded;
	}
	
	/**
	 * Adds a "packets" array to the base JSON, one entry per stored packet in ascending number
	 * order, each tagged with "packet_number". A JSON failure is printed and the object built so
	 * far is returned.
	 */
	@Override
    public JSONObject toJSON()
    {
		JSONObject manifestMessageJSON = super.toJSON();
		
		JSONArray JSONPacketArray = new JSONArray();
		try 
		{
			Iterator<Entry<Integer, IMCIsoDepGetTagMessagePacket>> iterator = mPacketMap.entrySet().iterator();
			while(iterator.hasNext())
			{
				Entry<Integer, IMCIsoDepGetTagMessagePacket> packetEntry = iterator.next();
				JSONObject packetMessageJSON = packetEntry.getValue().toJSON();
				packetMessageJSON.put("packet_number", packetEntry.getKey());
				JSONPacketArray.put(packetMessageJSON);
			}
			manifestMessageJSON.put("packets", JSONPacketArray);
		} catch (JSONException e) 
		{
			e.printStackTrace();
		}
		return manifestMessageJSON;
    }
}
