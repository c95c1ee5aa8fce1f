package com.nortafen.lib.medicnfc.tagmessage;

import java.io.Serializable;

/**
 * Progress of a tag message retrieval, passed from the library to
 * the application.
 */
public class GetTagMessageProgress implements Serializable {
	private static final long serialVersionUID = 1L;

	private String mTagID;
	private int mProgressPacket;
	private int mInitialPacketCount;
	private boolean mIsInitialPacketCount;

	/**
	 * @param tagID
	 * @param progressPacket
	 * @param initialPacketCount a value of 0 or less means no initial packet count
	 */
	public GetTagMessageProgress(String tagID, int progressPacket, int initialPacketCount) {
		// A count of 0 or less leaves mInitialPacketCount at 0 and the flag false, so callers must
		// check isInitialProgressPacket before reading the count.
		mTagID = tagID;
		mProgressPacket = progressPacket;
		if(initialPacketCount <=0) {
			mIsInitialPacketCount = false;
		}
		else {
			mIsInitialPacketCount = true;
			mInitialPacketCount = initialPacketCount;
		}
	}

	/**
	 * When a Tag is the target reader, this value will be the ECMID.
	 */
	public String getTagID() {
		return mTagID;
	}

	/**
	 * @return the progress packet count
	 */
	public int getProgressPacketCount() {
		return mProgressPacket;
	}
	
	public boolean isInitialProgressPacket() {
		return mIsInitialPacketCount;
	}
	
	/**
	 * Returns 0 whenever isInitialProgressPacket is false, because the constructor only stores
	 * positive counts.
	 */
	public int getInitialProgressPacketCount() {
		return mInitialPacketCount;
	}


	@Override
	public String toString() {
		return "GetTagMessageProgress [mTagID=" + mTagID
				+ ", mIsInitialPacketCount=" +mIsInitialPacketCount
				+", mInitialPacketCount=" + mInitialPacketCount
				+ ", mProgressPacket="+ mProgressPacket + "]";
	}
}
