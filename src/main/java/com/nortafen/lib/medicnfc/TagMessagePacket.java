package com.nortafen.lib.medicnfc;

import java.io.Serializable;

/**
 * One packet of data returned by the tag in reply to a command. It keeps the
 * packet number, the data session id and the data bytes of the packet without
 * its two leading header bytes.
 */
public class TagMessagePacket implements Serializable {

	private static final long serialVersionUID = 1L;

	// These bytes refer to the data returned in the packet
	private byte[] mPacketBytes;

	private int	mDataSessionID;
	private int mPacketNumber;

	/**
	 * Byte 1 is the session id (0..255) and bytes from 2 on are the data; byte 0 is not kept. A
	 * 5-byte packet keeps 3 data bytes. Fewer than 2 bytes throws.
	 */
	public TagMessagePacket(int packetNumber, byte[] packetBytes) {
		super();
		this.mPacketNumber = packetNumber;
		this.mDataSessionID = 0x00FF & packetBytes[1];
		this.mPacketBytes = new byte[packetBytes.length - 2];
		System.arraycopy(packetBytes, 2, mPacketBytes, 0,
				packetBytes.length - 2);
	}

	@Override
	public String toString() {
		String ret = "";
		for (byte b : mPacketBytes)
			ret += (b & 0xFF) + " ";
		return ret;
	}

	/**
	 * Returns the internal array, not a copy.
	 */
	public byte[] getPacketBytes() {
		return mPacketBytes;
	}

	public int getPacketByteCount() {
		return mPacketBytes.length;

	}
	
	public int getSessionDataID()
	{
        return mDataSessionID;
	}

	public int getPacketNumber() {
		return mPacketNumber;
	}

}
