package com.nortafen.lib.medicnfc.exception;

/**
 * Fallback tag failure that wraps an unexpected error as its cause.
 */
public class UnknownTagCommException extends TagCommException {

	public UnknownTagCommException(String detailMessage, Throwable throwable) {
		super(detailMessage);
		initCause(throwable);
	}

}
