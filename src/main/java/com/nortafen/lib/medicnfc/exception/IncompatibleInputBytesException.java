package com.nortafen.lib.medicnfc.exception;

/**
 * Non-retryable failure for input bytes the operation cannot accept.
 */
public class IncompatibleInputBytesException extends NonRetryTagCommException {
	
	public IncompatibleInputBytesException(String detailMessage) {
		super(detailMessage);
	}

}
