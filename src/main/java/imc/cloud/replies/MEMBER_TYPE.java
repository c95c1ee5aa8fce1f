/*
 * Member roles with integer codes 1 to 6 and NONE at 0; getMemberType reverses getValue.
 */
package imc.cloud.replies;

public enum MEMBER_TYPE {
	NONE 	(0),
	SUPERUSER (6),
	SUPERADMIN (5),
	ADMIN (4),
	COORDINATOR (3),
	MONITOR (2),
	SUBJECT (1);
	
	private int mValue;
	private MEMBER_TYPE(int certType) {
		mValue = certType;
	}
	
	public int getValue() {
		return mValue;
	}
	
	/**
	 * Any code outside 1 to 6, including 0 or a negative number, yields NONE.
	 */
	public static MEMBER_TYPE getMemberType(int value) {
		switch (value) {		
		case 1: return MEMBER_TYPE.SUBJECT;
		case 2: return MEMBER_TYPE.MONITOR;
		case 3: return MEMBER_TYPE.COORDINATOR;
		case 4: return MEMBER_TYPE.ADMIN;
		case 5: return MEMBER_TYPE.SUPERADMIN;
		case 6: return MEMBER_TYPE.SUPERUSER;
		default:
			return MEMBER_TYPE.NONE;
			
		}
	}
}
