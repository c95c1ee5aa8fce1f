package com.nortafen.lib.medicnfc.exception;

/**
 * Non-retryable failure raised once command tries reach their maximum.
 */
public class MaxCommandTryTagCommException extends NonRetryTagCommException {

	public MaxCommandTryTagCommException(String detailMessage) {
		super(detailMessage);
	}

}
