package com.nortafen.lib.medicnfc.exception;

/**
 * Protocol failure outside the retry branches; TagMetadataIncorrectException extends it.
 */
public class NonRecoverableProtocolTagCommException extends TagCommException {

	public NonRecoverableProtocolTagCommException(String detailMessage) {
		super(detailMessage);
	}

}
