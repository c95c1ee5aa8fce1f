/*
 * Decodes a tag message manifest packet in one pass, reading each field in a fixed order so that
 * each read continues where the previous one left off. The order is: tag ID, protocol and product
 * version, data session ID, six product name bytes, firmware version parts, data API version,
 * packet count, challenge request, EPC ID bytes, status register, then eight host challenge
 * response bytes. TagMessageManifest takes these values through the getters.
 */
package com.nortafen.lib.medicnfc.tagmessage.manifest;

import imc.exception.FatalParsingException;
import imc.tag.MedicBaseParser;
import imc.tag.utils.ByteParserAssist;

public class TagMessageManifestParser extends MedicBaseParser {

	public static final int RAM_DATA_BASE_BUFFER_START_ADDRESS = 0x01;
	/**
	 * Status register bit that is set once the tag mode is started.
	 */
	protected static final int STATUS_REG_START_BIT_MASK = 0x01;

	private int mProtocolVersion;
	private int mProductVersion;
	private int mDataSessionID;
	/** The number of packets in the message. */
	private int mPacketCount;
	private byte[] mProductNameBytes;
	private long mChallengeRequest;
	private int mStatusReg;

	private byte[] mHostChallengeReponseBytes;

	public TagMessageManifestParser(byte[] packetBytez) throws FatalParsingException {
		
		super(packetBytez);
		
		ByteParserAssist bpa = new ByteParserAssist(packetBytez);
		// Reading starts at offset 1, so this parser never reads byte 0.
		bpa.setBufferIndex(RAM_DATA_BASE_BUFFER_START_ADDRESS);

		/**
		 * The MEDIC Tag ID is in the first slot.
		 */
		mTagID = bpa.getLongAtIndex(6);


		mProtocolVersion = bpa.getIntegerAtIndex(1);

		mProductVersion = bpa.getIntegerAtIndex(1);
		mDataSessionID = bpa.getIntegerAtIndex(1);

		mProductNameBytes = new byte[]{
			bpa.getByteAtIndex(),
			bpa.getByteAtIndex(),
			bpa.getByteAtIndex(),
			bpa.getByteAtIndex(),
			bpa.getByteAtIndex(),
			bpa.getByteAtIndex(),
		};

		// The three values become a dotted string. For example, 2, 0 and 5 give "2.0.5".
		mFirmwareVersion = String.format("%d.%d.%d", 
				bpa.getIntegerAtIndex(1),
				bpa.getIntegerAtIndex(1),
				bpa.getIntegerAtIndex(1));

		mFirmwareSubVersion = bpa.getIntegerAtIndex(1);
		
		mDataAPIVersion = bpa.getIntegerAtIndex(1);


		mPacketCount = bpa.getIntegerAtIndex(2);

		mChallengeRequest = bpa.getLongAtIndex(4);

		parceEPCIDBytes(bpa);

		mStatusReg = bpa.getIntegerAtIndex(2);

		// TagMessageManifest checks the Tag's challenge response against these bytes in
		// updateTagAuthenticity.
		mHostChallengeReponseBytes = new byte[8];

		mHostChallengeReponseBytes[0] = bpa.getByteAtIndex();
		mHostChallengeReponseBytes[1] = bpa.getByteAtIndex();
		mHostChallengeReponseBytes[2] = bpa.getByteAtIndex();
		mHostChallengeReponseBytes[3] = bpa.getByteAtIndex();
		mHostChallengeReponseBytes[4] = bpa.getByteAtIndex();
		mHostChallengeReponseBytes[5] = bpa.getByteAtIndex();
		mHostChallengeReponseBytes[6] = bpa.getByteAtIndex();
		mHostChallengeReponseBytes[7] = bpa.getByteAtIndex();
	}
	
	public byte[] getHostChallengeReponseBytes() {
		return mHostChallengeReponseBytes;
	}
	
	public byte[] getProductNameBytes() {
		return mProductNameBytes;
	}
	
	public int getPacketCount() {
		return mPacketCount;
	}


	public int getDataSessionID() {
		return mDataSessionID;
	}
	

	/**
	 * TagMessageManifest combines this with the tag raw ID to generate the tag challenge response.
	 */
	public long getChallengeRequest() {
		return mChallengeRequest;
	}

	/**
	 * Only bit 0 counts. For example, a status of 0x03 gives true and 0x02 gives false.
	 */
	@Override
	protected boolean isTagModeStarted() {
		/**
		 * Checks the start bit of the status register.
		 */
		return (0 < (mStatusReg & STATUS_REG_START_BIT_MASK));
	}

	/**
	 * @return the mProtocolVersion
	 */
	public int getProtocolVersion() {
		return mProtocolVersion;
	}
	
	/**
	 * @return the mProductVersion
	 */
	public int getProductVersion() {
		return mProductVersion;
	}
	
}
