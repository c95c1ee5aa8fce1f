package imc.cloud.api;

/**
 * The Enum CLOUD_API_ERROR_CODE.
 */
public enum CLOUD_API_ERROR_CODE {

	/** The none. */
	NONE(-1),
	
	/** The nonerror. */
	API_COMMAND_NON_ERROR( 0 ),
	
	/** The general. */
	API_COMMAND_ERROR( 1 ),
	
	/** The transient general error. */
	API_COMMAND_ERROR_RETRY( 2 ),
	
	/** The unknown apiid. */
	RECOVERABLE_API_COMMAND_ERROR_UNKNOWN_API_ID( 3 ),
	
	/** The no public key. */
	RECOVERABLE_API_COMMAND_ERROR_NO_API_PUBLICKEY( 4 ),
	
	/** The not registered. */
	RECOVERABLE_API_COMMAND_ERROR_NOT_REGISTERED( 5 ), //NOT_REGISTERED
	
	/** The programmatic request. */
	NON_RECOVERABLE_API_COMMAND_ERROR_PROGRAMMATIC_REQUEST( 6 ), //PROGRAMMATIC_REQUEST
		
	/** The not authenticated. */
	RECOVERABLE_API_COMMAND_ERROR_NOT_AUTHENTICATED ( 7 ), 
	
	/** The message not authentic. */
	ERROR_API_CODE_MESSAGE_NOT_AUTHENTIC ( 8 ),

	
	/** The not authorized. */
	RECOVERABLE_API_COMMAND_ERROR_NOT_AUTHORIZED ( 9 ), //NOT_AUTHORIZED
	
	/** The unauthorized. */
	RECOVERABLE_API_COMMAND_ERROR_UNAUTHORIZED( 10 ), //NOT_AUTHORIZED
	
	/** The unauthorized public api member type. */
	RECOVERABLE_API_COMMAND_ERROR_UNAUTHORIZED_PUBLIC_API_MEMBER_TYPE( 11 ),	

	/** The HTTP not found. */
	NON_RECOVERABLE_API_COMMAND_ERROR_404_NOTFOUND( 12 ), //INVALID_RESOURCE
	
	/**
	 * Shares the INVALID_RESOURCE tag with code 12 but keeps its own code, 13.
	 */
	ERROR_API_CODE_RESOURCE_NOT_FOUND( 13 ), //INVALID_RESOURCE
	
	/** The version deprecated. */
	NON_RECOVERABLE_API_COMMAND_ERROR_DEPRECATED_REQUEST( 14 ), //VERSION_DEPRECATED
	
	/**
	 * Pairs with code 14 under the deprecation case, but callers can tell the two apart only by
	 * code.
	 */
	ERROR_API_CODE_API_VERSION_DEPRECATION( 15 ),
	
	
	
	/** The internal. */
	API_COMMAND_ERROR_INTERNAL_SERVER_ERROR( 16 ), //SERVER_ERROR	
	
	/**
	 * Codes 17 to 19 are further internal-server variants, each with its own trailing tag.
	 */
	API_COMMAND_ERROR_INTERNAL_DBI_SERVER( 17 ), //ENDPOINT_DBI
	
	API_COMMAND_ERROR_INTERNAL_SERVER( 18 ), //ENDPOINT_SERVER
	
	API_COMMAND_ERROR_INTERNAL_DBI_SERVER_PARAMS( 19 ), //ENDPOINT_DBI_MISSING_PARAMS

	/** The response body failure. */
	API_COMMAND_ERROR_RESPONSE_BODY_ENCODING( 20 ), //RESPONSE_BODY_ENCODING
	
	/** The malformed response. */
	API_COMMAND_ERROR_ENCODING_MALFORMED( 21 ), //RESPONSE_BODY_MALFORMED
	
	/** The network transport failure. */
	API_COMMAND_ERROR_NETWORK_COMMUNICATION( 22 ), //TRANSPORT
	
	//Check between Properties file studyVersion to Local Database Version
	PACKAGE_STUDY_INTEGRITY (23),
	//Check to Ensure there is a  existing SUBJECT ID
	SUBJECT_ID_INTEGRITY (24),
	// CHECK In ZIP PackageId v Local data's packageId
	PACKAGE_ID_INTEGRITY (25),
	// Return Paramaters
	RETURN_PARAMATERS_INCORRECT (26),
	// No New members to be added
	NO_MEMBERS_ERROR (27),
	// Package Package mismatch
	Package_Mismatch_ERROR (28),
	// Study Update
	STUDY_UPDATED (29),
	// Package TDV dated
	Package_TDV_DATED_ERROR (30);

	/** The m code. */
	private int mCode;	

	/**
	 * Instantiates a new cloud api error code.
	 *
	 * @param code the code
	 */
	private CLOUD_API_ERROR_CODE( int code )
	{
		// Codes are explicit and independent of ordinal(), so reordering constants leaves
		// getCode() unchanged. NONE is -1, and the rest run 0 to 30 with no gaps or repeats.
		mCode = code;
	}	
  
	/**
	 * Gets the code.
	 *
	 * @return the code
	 */
	public int getCode()
	{
	  return mCode;
	}	

}
