package com.nortafen.lib.medicnfc.exception;

import com.nortafen.lib.medicnfc.tagmessage.TagCommandReturnCode;

/**
 * Non-retryable failure that carries the return code the tag sent back for a command.
 */
public class TagReturnedErrorException extends NonRetryTagCommException {

	private TagCommandReturnCode mCommandCode;
	
	/**
	 * The string names the parent class and shows only the return code, not the detail message.
	 */
	@Override
	public String toString() {
		return "NonRetryTagCommException [getErrorCode()=" + getErrorCode()
				+ "]";
	}

	public TagReturnedErrorException(String detailMessage, TagCommandReturnCode commandCode) {
		super(detailMessage);
		
		mCommandCode = commandCode;
	}
	
	public TagCommandReturnCode getErrorCode() {
		return mCommandCode;
	}
}
