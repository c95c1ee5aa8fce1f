package com.nortafen.lib.medicnfc.tagmessage;

/**
 * Command Error Handling
 */
public enum TagCommandReturnCode {
	
	/**
	 * Unknown Error. Carries any code that matches none of the other values.
	 */
	UNKNOWN_ERROR(null),
	/** Successful execution of the command characteristic. 				*/
	SUCCESS(0x00),
	/** Bad Tag ID. */
	BAD_TAG_ID_ERROR(0x01),
	/** If an invalid command is received. 									*/
	INVALID_COMMAND_ERROR(0x02),
	/** If a command operation is unsynchronized with the current Tag state.*/
	TAG_STATE_ERROR(0x03),
	/** If the Tag use-count is exhausted.									*/
	MAX_USE_COUNT_ERROR(0x04),
	/** If the Tag Max Operation Time has elapsed.							*/
	MAX_OPERATION_TIME_REACHED_ERROR(0x05),
	/** GRID connection error. */
	RETURN_COMMAND_CODE_GRID_CONNECTION_ERROR(0x06),
	/** If a command is issued to a Tag that is not yet Configured			*/
	TAG_NOT_CONFIGURED(0x07),
	/** If an input value is not valid.										*/
	INPUT_NOT_VALID(0x08),
	/** If failure to authenticate.											*/
	AUTHENTICATION_FAILED(0x09),
	/** If not authorized.													*/
	NOT_AUTHORIZATION(0x0A),
	/** No input presence check. */
	NO_INPUT_PRESENCE_CHECK(0xFF);


	/** The numeric code of the enum. */
	private Integer mCode;
	/**
	 * Only UNKNOWN_ERROR starts with a null code; every other constant has a fixed byte value.
	 */
	TagCommandReturnCode(Integer l) { mCode = l; }

	public Integer getCode() {
		return mCode; 
	}
	
	public static TagCommandReturnCode getCode(byte code) {
		// Masks the signed byte to 0..255, so (byte) 0xFF, which is -1, becomes 255 and maps to
		// NO_INPUT_PRESENCE_CHECK.
		return getCode(0xFF & code);
	}
	/**
	 * Maps a numeric code to its enumeration value.
	 * <p>
	 * Note: unmatched codes give {@link TagCommandReturnCode#UNKNOWN_ERROR},
	 * which then carries the given code.
	 * @param code
	 * @return
	 */
	public static TagCommandReturnCode getCode(Integer code) {

		if(null != code) {	
			if(code == SUCCESS.getCode()) {
				return SUCCESS;
			}
			else if(code == BAD_TAG_ID_ERROR.getCode()) {
				return BAD_TAG_ID_ERROR;
			}
			else if(code == INVALID_COMMAND_ERROR.getCode()) {
				return INVALID_COMMAND_ERROR;
			}
			else if(code == TAG_STATE_ERROR.getCode()) {
				return TAG_STATE_ERROR;
			}
			else if(code == MAX_USE_COUNT_ERROR.getCode()) {
				return MAX_USE_COUNT_ERROR;
			}
			else if(code == MAX_OPERATION_TIME_REACHED_ERROR.getCode()) {
				return MAX_OPERATION_TIME_REACHED_ERROR;
			}
			else if(code == RETURN_COMMAND_CODE_GRID_CONNECTION_ERROR.getCode()) {
				return RETURN_COMMAND_CODE_GRID_CONNECTION_ERROR;
			}
			else if(code == TAG_NOT_CONFIGURED.getCode()) {
				return TAG_NOT_CONFIGURED;
			}
			else if(code == INPUT_NOT_VALID.getCode()) {
				return INPUT_NOT_VALID;
			}
			else if(code == AUTHENTICATION_FAILED.getCode()) {
				return AUTHENTICATION_FAILED;
			}
			else if(code == NOT_AUTHORIZATION.getCode()) {
				return NOT_AUTHORIZATION;
			}
			else if(code.equals(NO_INPUT_PRESENCE_CHECK.getCode())) {
				return NO_INPUT_PRESENCE_CHECK;
			}
		}
		
		// UNKNOWN_ERROR is one shared constant, so the code it carries is always the one from the
		// most recent unmatched or null lookup, and a null input leaves it null.
		UNKNOWN_ERROR.mCode = code;
		return UNKNOWN_ERROR;
	}

}
