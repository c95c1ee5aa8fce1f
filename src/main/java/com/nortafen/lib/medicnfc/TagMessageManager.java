/*
 * Collects the packets of one tag message for a single data session and rebuilds the payload once
 * every packet has arrived. A caller first supplies a manifest through setMessageMetaData, which
 * fixes the session ID and expected packet count, then repeatedly asks getOneNeededPacketNumber
 * for a missing packet, fetches it and passes it to addPacket. A packet from a different session
 * clears what was collected and raises the new-manifest flag, so a fresh manifest must be set
 * before the message can count as finalized. getRawTagMessage only succeeds once isFinalized is
 * true.
 */
package com.nortafen.lib.medicnfc;

import com.nortafen.lib.medicnfc.exception.TagMessageManagerException;
import com.nortafen.lib.medicnfc.tagmessage.manifest.TagMessageManifest;

import java.util.Map;
import java.util.TreeMap;

/**
 * TagMessageManager objects store the data associated with a specific message as it is being read from a tag.  This class will track what has been read and will provide the logic of updating the Tag Message based on data transmissions.
 */
public class TagMessageManager
{
    /**
     * Session ID from the current manifest; 0 until setMessageMetaData is called.
     */
    int mDataSessionID;
    int mPacketCount;
    TagMessageManifest mTagMessageManifest;
    /**
     * The TreeMap keeps packets ordered by packet number, which getRawTagMessage relies on to join
     * payload bytes in sequence; keying by number also means a re-read packet replaces the earlier
     * copy instead of raising the count.
     */
    Map<Integer,TagMessagePacket> mPacketMap;
    boolean mNewManifestNeeded;

    public TagMessageManager()
    {
        mPacketMap = new TreeMap<Integer,TagMessagePacket>();
        // Starts true so no message can be final before a manifest has supplied the session ID and
        // packet count.
        mNewManifestNeeded = true;
    }

    public void setMessageMetaData(TagMessageManifest tagMessageManifest)
    {
        mTagMessageManifest = tagMessageManifest;
        mDataSessionID = tagMessageManifest.getSessionDataID();
        mPacketCount = tagMessageManifest.getPacketCount();
        mNewManifestNeeded = false;
    }

    public void addPacket(TagMessagePacket packet)
    {
        // A session mismatch means the tag's data changed: earlier packets are dropped, but the
        // new packet is still stored below, and setMessageMetaData does not clear the map
        // afterwards.
        if(packet.getSessionDataID() != mDataSessionID)
        {
            //clear the packet map
            mPacketMap.clear();
            mNewManifestNeeded = true;
        }

        mPacketMap.put(packet.getPacketNumber(), packet);
    }

    //returns the lowest packet number not yet read
    public int getOneNeededPacketNumber() throws TagMessageManagerException
    {
        if(isFinalized())
            throw new TagMessageManagerException("Message is finalized.", TagMessageManagerException.MANAGER_EXCEPTION_TYPE.MESSAGE_COMPLETED);

        // Scans 0..mPacketCount-1 for the first gap; e.g. with packets {0,1,3} and a count of 5 it
        // returns 2. Returns 0 when the scan finds no gap.
        for(int endCount = 0; endCount < mPacketCount; endCount++)
        {
            if(!mPacketMap.containsKey(endCount))
                return endCount;
        }
        return 0;
    }

    public RawTagMessage getRawTagMessage() throws TagMessageManagerException
    {
        if(!isFinalized())
            throw new TagMessageManagerException("Message is finalized.", TagMessageManagerException.MANAGER_EXCEPTION_TYPE.MESSAGE_INCOMPLETE);

        //first get total bytes
        int totalByteSize = 0;
        // Two passes: the first sizes the output exactly, the second copies each packet in
        // ascending packet order; e.g. packet 0 with 3 bytes and packet 1 with 2 bytes give a
        // 5-byte array with packet 1 starting at index 3.
        for(Map.Entry<Integer,TagMessagePacket> entry : mPacketMap.entrySet())
        {
            totalByteSize += entry.getValue().getPacketByteCount();
        }

        byte[] finalBytes = new byte[totalByteSize];
        int endIndex = 0;
        for(Map.Entry<Integer,TagMessagePacket> entry : mPacketMap.entrySet())
        {
            System.arraycopy(entry.getValue().getPacketBytes(),0,finalBytes,endIndex,entry.getValue().getPacketByteCount());
            endIndex += entry.getValue().getPacketByteCount();
        }

        // Header fields come from the stored manifest, not from the packets.
        return new RawTagMessage(
                mTagMessageManifest.getTagRawID(),mTagMessageManifest.getFirmwareVersion(),
                mTagMessageManifest.getSessionDataID(),mTagMessageManifest.getProtocolVersion(),
                mTagMessageManifest.getProductVersion(),mTagMessageManifest.getPacketCount(),
                finalBytes);
    }

    public boolean isNewManifestRequired()
    {
        return mNewManifestNeeded;
    }

    public boolean isFinalized()
    {
        // An empty map is never final, even when the manifest declares zero packets.
        if(mPacketMap.size() == 0)
            return false;

        if(mNewManifestNeeded)
            return false;

        // Compares only how many packets are stored, not which numbers they carry.
        return (mPacketMap.size() == mPacketCount);
    }

    public int getPacketCount()
    {
        // Packets stored so far, not the total the manifest expects.
        return mPacketMap.size();
    }

}
