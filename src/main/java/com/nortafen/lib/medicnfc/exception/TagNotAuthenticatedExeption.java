package com.nortafen.lib.medicnfc.exception;

/**
 * Non-retryable failure for a tag that failed authentication.
 */
public class TagNotAuthenticatedExeption extends NonRetryTagCommException {

	public TagNotAuthenticatedExeption(String detailMessage) {
		super(detailMessage);
	}

}
