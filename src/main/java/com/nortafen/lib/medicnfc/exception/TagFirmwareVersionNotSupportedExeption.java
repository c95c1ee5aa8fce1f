package com.nortafen.lib.medicnfc.exception;

/**
 * Non-retryable failure for a tag firmware version that is not supported.
 */
public class TagFirmwareVersionNotSupportedExeption extends NonRetryTagCommException {
	
	public TagFirmwareVersionNotSupportedExeption(String detailMessage) {
		super(detailMessage);
	}
}
