/*
 * Maps each compliance state to a fixed integer code and a display label. getType turns a code
 * back into a state, and every code other than 0 or 1 gives NOT_DEFINED.
 */
package imc.compliance.types;

public enum ComplianceUnitType {
	COMPLIANT(0), NOT_COMPLIANT(1), NOT_DEFINED(2);
	
	private int mIndex = -1;
	ComplianceUnitType(int index){
		mIndex = index;
	}
	
	public int getValue(){
		return mIndex;
	}
	
	public static ComplianceUnitType getType(int i){
		if(COMPLIANT.getValue() == i)
			return COMPLIANT;
		else if(NOT_COMPLIANT.getValue() == i)
			return NOT_COMPLIANT;
		else if(NOT_COMPLIANT.getValue() == i)
			return NOT_DEFINED;
		else
			return NOT_DEFINED;
	}
	
	/**
	 * A null argument falls through to the "not defined" label.
	 */
	public static String getTypeLabel(ComplianceUnitType t){
		if(COMPLIANT == t){
			return "compliant";
		}else if (NOT_COMPLIANT == t){
			return "not compliant";
		}else{
			return "not defined";
		}
		
	}
}
