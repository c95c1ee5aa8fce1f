package com.nortafen.lib.medicnfc.exception;

/**
 * Branch for tag failures that retrying will not cure; callers can catch them as one group.
 */
public class NonRetryTagCommException extends TagCommException {

	public NonRetryTagCommException(String detailMessage) {
		super(detailMessage);
	}

}
