package com.nortafen.lib.medicnfc.exception;

/**
 * Branch for tag failures that may be retried, kept separate from the non-retry branch.
 */
public class RetryTagCommException extends TagCommException {

	public RetryTagCommException(String detailMessage) {
		super(detailMessage);
	}

}
