package com.nortafen.lib.medicnfc.exception;

/**
 * Non-retryable manifest failure that keeps the underlying error as its cause.
 */
public class MalformedManifestException extends NonRetryTagCommException {
	
	public MalformedManifestException(String detailMessage, Throwable throwable) {
		super(detailMessage);
		initCause(throwable);
	}
}
