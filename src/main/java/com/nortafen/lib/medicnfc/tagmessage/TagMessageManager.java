package com.nortafen.lib.medicnfc.tagmessage;

import com.nortafen.lib.medicnfc.IMCIsoDepGetTagMessagePacket;
import com.nortafen.lib.medicnfc.exception.TagMessageManagerException;

import java.util.Map;
import java.util.TreeMap;

/**
 * This is like a tag response for a message, but it has been broken-down
 * into packets of bytes. Collects the packets until the message is complete.
 * @hide
 *
 */
public class TagMessageManager {

	/** Session data ID of the message being collected. */
	private int mDataSessionID;
	/** The number of packets needed in this message. */
	private int mPacketCount;
	/**
	 *  Collected packets, keyed by packet number.
	 *  If the SessionDataID changes then the message transaction is
	 *  restarted, i.e. starting a new buffer.
	 *  */
	private Map<Integer, IMCIsoDepGetTagMessagePacket> mPacketMap = new TreeMap<Integer, IMCIsoDepGetTagMessagePacket>();
	/**
	 * If the manifest is needed, it's needed until after
	 * setMessageMetaData() is called.
	 */
	private boolean mNewManifestNeeded = true;

	public void setMessageMetaData(int dataSessionID, int packetCount) {
		mDataSessionID = dataSessionID;
		mPacketCount = packetCount;
		mNewManifestNeeded = false;
	}
	
	/**
	 * Adds a packet at its packet number. A packet from another data
	 * session discards the collected packets and requires a new manifest.
	 * 
	 * @param packet
	 */
	public void addPacket(IMCIsoDepGetTagMessagePacket packet) {
		
		/**
		 * New set Data Session, new data stream.
		 */
		if(packet.getSessionDataID() != mDataSessionID) {
			// mDataSessionID changes only in setMessageMetaData. Until that is called for the new
			// session, each later packet from it clears the map again, so call it before adding
			// that session's packets.
			mPacketMap.clear();
			mNewManifestNeeded = true;
		}
		
		// A repeated packet number replaces the earlier packet and does not raise the count, and
		// the TreeMap keeps packets ordered by number.
		mPacketMap.put(packet.getPacketNumber(), packet);
		
	}
	
	/**
	 * Iterate sequentially over the packet map and check for mis-match 
	 * with given from the manifest.
	 * @return the first missing packet number, or 0 if none is missing.
	 * @throws TagMessageManagerException if the message is finalized
	 */
	public int getOneNeededPacketNumber() throws TagMessageManagerException {
		
		int neededPacket = 0;
		
		if(isFinalized()) {
			TagMessageManagerException mmE =  new TagMessageManagerException("Message is finalized.", 
					TagMessageManagerException.MANAGER_EXCEPTION_TYPE.MESSAGE_COMPLETED);
			throw mmE;
			
		}
		else {
			
			// Packet numbers are expected to run from 0 to mPacketCount - 1. Note that 0 is
			// returned both when packet 0 is missing and when nothing is missing.
			for(int i = 0 ; i < mPacketCount ; ++i) {
				if(!mPacketMap.containsKey(i)) {
					neededPacket = i;
					break;
				}
			}
		}
		
		return neededPacket;
	}
	
	public boolean isNewManifestRequired() {
		return mNewManifestNeeded;
	}
	
	public boolean isFinalized() {
		
		// An empty map is never finalized, even when the manifest gives a packet count of 0.
		if(0 == mPacketMap.size()) {
			return false;
		}
		
		if(mNewManifestNeeded) {
			return false;
		}
		
		// Only the number of stored packets is compared, not which numbers they have.
		return (mPacketMap.size() == mPacketCount);
	}
	
	public int getPacketCount() {
		return mPacketMap.size();
	}

}
