package imc.cloud.api;

/**
 * <p>
 * The possible Cloud commands that the application has implemented.
 * </p>
 * 
 * 
 */
public enum CommandCode
{
	// ---------- Data communication commands ------------------------
	/** Connect command is for connecting to the server. */
	CONNECT,
	
	/**
	 * No constant carries an explicit code, so anything relying on ordinal() or a stored name
	 * changes if constants are reordered or renamed. New constants are safest at the end.
	 */
	REGISTER,	

	// **************** Version 2 methods *****************************
	/** V2 - Get data, for version 2 of the API. This is only for subject logins. */
	V2_GET_SUBJECT_REGIMEN_DATA,
	
	/** V2 - Get data, for version 2 of the API. This is only for coordinators. */
	V2_GET_REGIMEN_TEMPLATE_DATA,
	
	/** V2 - Get data manifest, for version 2 of the API. This is only for subject logins. */
	V2_GET_SUBJECT_DATA_MANIFEST,
	
	/** V2 - Pull data from the server. */
	V2_GET_TAG_DATA,

	/** V2 - Send data to the server. */
	V2_SEND_TAG_DATA,
	
	/**V2 - Get the information of the subject site map from the server. */
	V2_SUBJECT_SITE_MAP,
	
	/**V2 - Get Study information from the server. */
	V2_GET_STUDY_INFORMATION,
	
	/**Update user password on the server. */
	UPDATE_PASSWORD,
	
	/**Associate invite code with an account. */
	ASSOCIATE_INVITE_CODE,

	//****************************** GOPHER **************************
	/**Adding/Updating tag to server. */
	GOPHER_SET_TAG_DATA,

	/**Getting tag from server. */
	GOPHER_GET_TAG_DATA,
	
	/**Delete tag from server. */
	GOPHER_DELETE_TAG_DATA;
} // end enum CommandCode
