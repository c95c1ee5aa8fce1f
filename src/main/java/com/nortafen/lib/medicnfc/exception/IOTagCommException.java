package com.nortafen.lib.medicnfc.exception;

/**
 * Retryable tag communication failure raised for I/O problems.
 */
public class IOTagCommException extends RetryTagCommException {

	public IOTagCommException(String detailMessage) {
		super(detailMessage);
	}

}
