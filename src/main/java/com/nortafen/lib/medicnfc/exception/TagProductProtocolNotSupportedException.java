package com.nortafen.lib.medicnfc.exception;

/**
 * Non-retryable failure for a product protocol the library does not support.
 */
public class TagProductProtocolNotSupportedException extends NonRetryTagCommException {

	public TagProductProtocolNotSupportedException(String detailMessage) {
		super(detailMessage);
	}

}
