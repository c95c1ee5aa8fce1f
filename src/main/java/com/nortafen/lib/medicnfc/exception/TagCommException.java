package com.nortafen.lib.medicnfc.exception;

/**
 * Checked root of the tag communication exceptions; catching it covers both retry branches.
 */
public class TagCommException extends Exception {

	public TagCommException(String detailMessage) {
		super(detailMessage);
	}

}
