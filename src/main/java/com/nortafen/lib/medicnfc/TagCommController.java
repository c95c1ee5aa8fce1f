/*
 * Chooses between an IsoDep channel and an NDEF channel for a tag according to the configured NFC
 * mode. The constructor pairs each channel with a message wrapper that is built on it. In NDEF
 * mode, setTag tries NDEF first and falls back to IsoDep. In any other mode it uses IsoDep only
 * and closes NDEF. getMessageComm returns the wrapper for the channel that works, prefers NDEF
 * only in NDEF mode, and throws when neither channel works.
 */
package com.nortafen.lib.medicnfc;

import android.nfc.Tag;
import android.util.Log;

import com.nortafen.lib.medicnfc.exception.IncompatibleTechTagCommException;

public class TagCommController {

	private TagCommNFCISODEP mTagCommIsoDep;

	private TagCommNFCNDEF mTagCommNDEF;

	private NFC_TYPE mNfcType = NFC_TYPE.NONE;

	private TagMessageNFCISODEP mTagMessageNFCIsoDep;

	private TagMessageNFCNDEF mTagMessageNFCNDEF;

	public TagCommController() {
		mTagCommIsoDep = new TagCommNFCISODEP();
		mTagCommNDEF = new TagCommNFCNDEF();
		mTagMessageNFCIsoDep = new TagMessageNFCISODEP(mTagCommIsoDep);
		mTagMessageNFCNDEF = new TagMessageNFCNDEF(mTagCommNDEF);
	}

	/**
	 * Null is stored as NONE, which takes the IsoDep-only default branches.
	 */
	public void setNfcMode(NFC_TYPE nfc_type) {
		if (nfc_type != null) {
			mNfcType = nfc_type;
		} else {
			mNfcType = NFC_TYPE.NONE;
		}
		return;
	}

	public NFC_TYPE getNfcType() {
		return mNfcType;
	}

	/**
	 * Returns false when no channel is usable, after printing the exception.
	 */
	public boolean isCommandInProgress() {
		try {
			return getMessageComm().getComm().isCommandInProgress();
		} catch (IncompatibleTechTagCommException e) {
			e.printStackTrace();
		}
		return false;
	}

	public void clear() {
		mTagCommIsoDep.close();
		mTagCommNDEF.close();
	}

	public void setTag(Tag tag) throws IncompatibleTechTagCommException {
		switch (mNfcType) {
		case NDEF:

			// A false result from the NDEF setTag triggers the IsoDep fallback. If NDEF accepts
			// the tag but its state is not ok, the call fails instead.
			if (!mTagCommNDEF.setTag(tag)) {

				Log.i("medic_debug_nfcm", "------ ===== #####> no NDEF....");
				mTagCommIsoDep.setTag(tag);
				if (!mTagCommIsoDep.isCommOk()) {
					throw new IncompatibleTechTagCommException("");
				}
			} else if (!mTagCommNDEF.isCommOk()) {
				throw new IncompatibleTechTagCommException("");
			}

			break;
		// Covers NONE and every mode other than NDEF.
		default:
			mTagCommIsoDep.setTag(tag);
			mTagCommNDEF.close();

			if (!mTagCommIsoDep.isCommOk()) {
				throw new IncompatibleTechTagCommException("");
			}
			break;
		}
	}

	public boolean isTagPresent() {
		try {
			return getMessageComm().getComm().isTagPresent();
		} catch (IncompatibleTechTagCommException e) {
			e.printStackTrace();
		}
		return false;
	}

	public TagMessageNFC getMessageComm()
			throws IncompatibleTechTagCommException {

		Log.i("medic_debug_wtf", "------------------- mNfcType: " + mNfcType);
		Log.i("medic_debug_wtf",
				"------------------- mTagCommNDEF.isCommOk(): "
						+ mTagCommNDEF.isCommOk());
		Log.i("medic_debug_wtf",
				"------------------- mTagCommIsoDep.isCommOk(): "
						+ mTagCommIsoDep.isCommOk());

		// Only NDEF mode can return the NDEF wrapper. Every path that falls through requires the
		// IsoDep channel.
		switch (mNfcType) {
		case NDEF:
			if (mTagCommNDEF.isCommOk()) {
				return mTagMessageNFCNDEF;
			} else if (mTagCommIsoDep.isCommOk()) {
				return mTagMessageNFCIsoDep;
			}
			break;
		default:
			break;
		}

		if (!mTagCommIsoDep.isCommOk()) {
			Log.i("medic_debug_wtf",
					"------------------- IncompatibleTechTagCommException!!!!!!!!!!!!: ");

			throw new IncompatibleTechTagCommException("");
		}

		return mTagMessageNFCIsoDep;
	}

}
