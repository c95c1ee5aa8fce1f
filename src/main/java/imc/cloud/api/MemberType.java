package imc.cloud.api;

/**
 * The Enum MemberType.
 */
public enum MemberType 
{
	
	/** The none. */
	None( 0 ),
	
	/** The super user. */
	SuperUser( 6 ),
	
	/** The super admin.*/
	SuperAdmin( 5 ),
	
	/** The admin. */
	Admin( 4 ),
	
	/** The coordinator. */
	Coordinator( 3 ),
	
	/** The monitor. */
	Monitor( 2 ),
	
	/** The subject. */
	Subject( 1 );
	
	/**
	 * The MemberType constructor.
	 * 
	 * @param value The numerical value of the member type.
	 */
	private MemberType( int value )
	{
		// Declaration order runs from highest level to lowest, so ordinal() does not match the
		// level. Use getValue() and getMemberType() to convert.
		mLevel = value;
	}
	
	/**
	 * <p>
	 * Returns the numerical mLevel of the member type.
	 * </p>
	 *
	 * @return Int of the member type.
	 */
	public int getValue()
	{
		return mLevel;
	}
	
	/** The mLevel. */
	private int mLevel;
	
	/**
	 * Gets the specific member type based on the mLevel.
	 * 
	 * @param level Int of the member type mLevel.
	 * @return MemberType Corresponding member type.
	 */
	static public MemberType getMemberType( int level )
	{
		// Any value outside 1..6, including 0 and negatives, maps to None.
		switch( level )
		{
			case 1:
				return MemberType.Subject;
			case 2:
				return MemberType.Monitor;
			case 3:
				return MemberType.Coordinator;
			case 4:
				return MemberType.Admin;
			case 5:
				return MemberType.SuperAdmin;
			case 6:
				return MemberType.SuperUser;
			default:
				break;				
		}
		
		return MemberType.None;
	}	

}
