/*
 * Holds one raw message read from a tag: its tag ID, firmware version string, session ID, protocol
 * and product versions, packet count and payload bytes. The constructor sets every field and the
 * getters return them unchanged. Serialization writes the default fields and then a boxed
 * MODEL_VERSION integer. Reading restores only the default fields.
 */
package com.nortafen.lib.medicnfc;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class RawTagMessage implements Serializable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Written after the default fields by writeObject.
	 */
	public static final int MODEL_VERSION = 0; 
	
	// Tag ID of the message.
	private long mTagID;
	private String mFirmwareVersion;
	private int mDataSessionID;
	private int mProtocolVersion;
	private int mProductVersion;
	private int mPacketCount;
	private byte[] mMessagePayload;

	public RawTagMessage( long tag_id, String firmware_version, 
			 int data_session_id,
			 int protocol_version, int product_version, 
			 int packet_count, byte[] message_payload ) 
	{
		mTagID = tag_id;
		mFirmwareVersion = firmware_version;
		mDataSessionID = data_session_id;
		mProtocolVersion = protocol_version; 
		mProductVersion = product_version;
		mPacketCount = packet_count;
		mMessagePayload = message_payload;
		
		return; 
	}
	
	private void writeObject(ObjectOutputStream oos) throws IOException 
	{
		oos.defaultWriteObject();
		// Appended after the default field data, so the stream carries the model version alongside
		// the fields.
		oos.writeObject( new Integer( RawTagMessage.MODEL_VERSION ) );
		return; 
	}
	
	private void readObject( ObjectInputStream ois ) throws IOException, ClassNotFoundException
	{
		ois.defaultReadObject();
		return; 
	}

	public long getTagID()
	{
		return mTagID;
	}
	
	public String getFirmwareVersion()
	{
		return mFirmwareVersion;
	}
	
	public int getDataSessionID()
	{
		return mDataSessionID;
	}

	public int getProtocolVersion()
	{
		return mProtocolVersion;
	}
	
	public int getProductVersion()
	{
		return mProductVersion;
	}
	
	public int getTagType()
	{
		// Packs the low byte of the protocol version into bits 8 to 15 and the low byte of the
		// product version into bits 0 to 7; protocol 2 and product 5 give 0x0205, which is 517.
		// Higher bits of either value are dropped, so protocol 0x1FF still yields 0xFF00 in the
		// upper part.
		return ( ( ( ( (int) mProtocolVersion ) << 8 ) & 0xFF00 ) | ( ( (int) mProductVersion ) & 0xFF ) ); 
	}
	
	public int getPacketCount()
	{
		return mPacketCount;
	}
	
	public byte[] getMessagePayload()
	{
		return mMessagePayload;
	}

	@Override
	public String toString()
	{
		String str = "";
		// Each payload byte is masked to its unsigned value before printing, so the byte -1
		// appears as 255, followed by a space.
		for( byte b : mMessagePayload )
		{
			str += ( b & 0xFF ) + " "; 
		}
		// The tag ID is formatted with %s, so it prints as a signed decimal long.
		return String.format( "Tag ID: %s\nProtocol Version: %d\nProductVersion: %d\nFirmwareVersion: %s\nSession ID: %d\nPacket Count: %d\n\n%s", 
				mTagID, 
				mProtocolVersion, 
				mProductVersion, 
				mFirmwareVersion, 
				mDataSessionID,
				mPacketCount,
				str );
	}
}
