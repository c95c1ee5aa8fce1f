package com.nortafen.lib.medicnfc.exception;

/**
 * Protocol failure for incorrect tag metadata that keeps the underlying error as its cause.
 */
public class TagMetadataIncorrectException extends NonRecoverableProtocolTagCommException {

	public TagMetadataIncorrectException(String detailMessage,
			Throwable cause) {
		super(detailMessage);
		initCause(cause);
	}

}
