package imc.cloud.api;

/**
 * The Enum CLOUD_APP_ERROR_CODE.
 */
public enum CLOUD_APP_ERROR_CODE {

	/** The none. */
	NONE( -1 ),
	
	/** The illegal state. */
	ILLEGAL_STATE( 1 ),
	
	/** The wrong state. */
	WRONG_STATE( 2 ),
	
	/** The invalid command. */
	INVALID_COMMAND( 3 );

	/** The m code. */
	private int mCode;	

	/**
	 * Instantiates a new cloud app error code.
	 *
	 * @param code the code
	 */
	private CLOUD_APP_ERROR_CODE( int code )
	{
		// Codes skip 0: NONE is -1 and the rest run 1 to 3, independent of declaration order.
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
