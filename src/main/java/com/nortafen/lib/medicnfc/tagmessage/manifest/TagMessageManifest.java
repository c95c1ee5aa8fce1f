package com.nortafen.lib.medicnfc.tagmessage.manifest;

import imc.tag.MedicBaseMessage;
import imc.tag.security.NFCCommAuthentication;

/**
 * Manifest of a tag message: session data ID, packet count and
 * challenge data used to authenticate the Tag.
 */

public class TagMessageManifest extends MedicBaseMessage {
	private static final long serialVersionUID = 1;
	
	private boolean mTagAuthenticated = false;

	private byte[] mTagChallengeResponseBytes;
	/**
	 * Used to verify packet collection.
	 * Unique to an ongoing message between the device and a Tag.
	 */
	private int mDataSessionID;
	/**
	 * The number of packets in the message.
	 */
	private int mPacketCount;

	private byte[] mProductNameBytes;
	
	private byte[] mHostChallengeReponseBytes;

	public TagMessageManifest(TagMessageManifestParser parser, int protocolVersion, int productVersion) {
		
		super(parser, protocolVersion, productVersion);
		// super() must run first, so that getTagRawID() is available. The tag response is computed
		// once here, from the raw tag ID and the parser's challenge request.
		mTagChallengeResponseBytes = NFCCommAuthentication.generateChallengeResponse(this.getTagRawID(), parser.getChallengeRequest());	
		
		mDataSessionID = parser.getDataSessionID();
		mPacketCount = parser.getPacketCount();
		mProductNameBytes = parser.getProductNameBytes();
		mHostChallengeReponseBytes = parser.getHostChallengeReponseBytes();
	}

	@Override
	public String getECMID() {
		// The ECMID is the raw tag ID as a string, so it is the same value GetTagMessageProgress
		// reports as the tag ID.
		return String.valueOf(getTagRawID());
	}

	/**
	 * @return the mTagAuthenticated
	 */
	public boolean isTagAuthenticated() {
		return mTagAuthenticated;
	}
	
	/**
	 * @return the mTagChallengeResponseBytes
	 */
	public byte[] getTagChallengeResponseBytes() {
		// Returns the stored array itself, so changes made by the caller also change this
		// manifest.
		return mTagChallengeResponseBytes;
	}

	/**
	 * Checks the Tag's challenge response against the host challenge response.
	 * @param tagChallengeResponseBytes the response received from the Tag
	 */
	public void updateTagAuthenticity(byte[] tagChallengeResponseBytes) {
		
		// Stays false until this is called. Each call replaces the previous result, so a later
		// failed check clears an earlier success.
		mTagAuthenticated =  NFCCommAuthentication.isTagAuthentic(tagChallengeResponseBytes, this.getHostChallengeReponseBytes());
	}
	
	/**
	 * @return the mHostChallengeReponseBytes
	 */
	private byte[] getHostChallengeReponseBytes() {
		return mHostChallengeReponseBytes;
	}
	

	/**
	 * Used to verify packet collection.
	 * @return the mDataSessionID
	 */
	public int getSessionDataID() {
		return mDataSessionID;
	}

	
	/**
	 * @return the mPacketCount
	 */
	public int getPacketCount() {
		return mPacketCount;
	}


	/**
	 * @return the mProductNameBytes
	 */
	public byte[] getProductNameBytes() {
		return mProductNameBytes;
	}

	
}
