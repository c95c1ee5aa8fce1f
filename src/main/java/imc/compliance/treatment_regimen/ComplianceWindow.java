package imc.compliance.treatment_regimen;

import java.io.Serializable;
import java.util.Objects;

/**
 * This class represents the time window during which users compliance is evaluated. 
 *
 */
public class ComplianceWindow implements Serializable{
	
	/**
	 * 86,400,000 ms; multiplying by a long keeps day offsets in long arithmetic.
	 */
	public static long OneDay=24*60*60*1000L;

	private String patientRegimenDBID="";
	private int dayOffset=0;
	/**
	 * ID of the study the compliance window belongs to.
	 */
	private String mStudyID;
	
	/**
	 * ID of the treatment regimen the compliance window belongs to.
	 */
	private String mTreatmentRegimenID;
	
	/**
	 * index of the compliance window in the treatment regimen
	 */
	private int mWindowIndex;
	
	/**
	 * Medication type indicator for the window.
	 */
	private String mMedicationTypeIndicator;
	
	/**
	 * Medication type name for the window.
	 */
	private String mMedicationType;
	
	/**
	 * Dose count
	 */
	private int mDoseCount;
	
	/**
	 * Interval in minutes
	 */
	private int mInterval;
	
	/**
	 * Compliance tolerance
	 */
	private int mTolerance;
	
	/**
	 * Interval Adjustment used for individual compliance adjustments
	 */
	private int mIntervalAdjustment;
	
	/**
	 * Total number of doses in window
	 */
	private int mTotalInWindow;
	
	/**
	 * Window's nickname
	 */
	private String mWindowName;
	
	/**
	 * flag to indicate if compliance window is patient regimen derived or system configured
	 */
	private boolean isPatientRegimen;
	
	/**
	 * Constructor for compliance window
	 * @param a_StudyID ID of study the compliance windows belongs to.
	 * @param a_TreatmentRegimenID ID of treatment regimen the compliance windows belongs to.
	 * @param a_WindowIndex index of the window in the treatment regimen
	 * @param a_MedicationTypeIndicator Indicator for a medication type
	 * @param a_DoseCount Number of doses found in the corresponding dose window in the regimen
	 * @param a_Interval Interval in minutes
	 * @param a_Tolerance Compliance tolerance
	 * @param a_WindowName Window's nickname
	 */
	public ComplianceWindow(String a_StudyID,
					 String a_TreatmentRegimenID,
					 int a_WindowIndex,
					 String a_MedicationTypeIndicator,
					 int a_DoseCount,
					 String a_MedicationType,
					 int a_Interval,
					 int a_IntervalAdjustment,
					 int a_Tolerance,
					 int a_TotalInWindow,
					 String a_WindowName,
					 boolean a_IsPatientRegimen,
					 String a_PatientRegimenDBID){
		mStudyID = a_StudyID;
		mTreatmentRegimenID = a_TreatmentRegimenID;
		mWindowIndex = a_WindowIndex;
		mMedicationTypeIndicator = a_MedicationTypeIndicator;
		mMedicationType = a_MedicationType;
		mDoseCount = a_DoseCount;
		mInterval = a_Interval;
		mTolerance = a_Tolerance;
		mIntervalAdjustment = a_IntervalAdjustment;
		mTotalInWindow = a_TotalInWindow;
		mWindowName = a_WindowName;
		isPatientRegimen=a_IsPatientRegimen;
		patientRegimenDBID=a_PatientRegimenDBID;
	}
	
	/**
	 * Sets dynamic compliance adjustment.
	 * @param a_IntervalAdjustment
	 */
	public void setDynamicComplianceAdjustment(int a_IntervalAdjustment)
	{	
		mIntervalAdjustment = a_IntervalAdjustment;
	}
	
	public String getStudyID() {
		return mStudyID;
	}

	public String getTreatmentRegimenID() {
		return mTreatmentRegimenID;
	}

	public int getWindowIndex() {
		return mWindowIndex;
	}

	/**
	 * Gets the medication type indicator.
	 * @return Medication type indicator
	 */
	public String getMedicationTypeIndicator(){
		return mMedicationTypeIndicator;
	}
	
	/**
	 * Gets the medication type.
	 * @return Medication type
	 */
	public String getMedicationType(){
		return mMedicationType;
	}
	
	public String getWindowName() {
		return mWindowName;
	}

	/**
	 * Total doses in doseCluster
	 * Used for linemap stuff. 
	 * @return # of events in the compliance window.
	 */
	public int getDoseCount() {
		return mDoseCount;
	}
	public int getTotalDoseCountInWindow() {
		return mTotalInWindow;
	}

	/**
	 * Gets the compliance tolerance in minutes.
	 * @return Window's compliance tolerance in minutes.
	 */
	public int getTolerance() {
		return mTolerance;
	}

	/**
	 * Above 10 the tolerance drops by 10, e.g. 30 gives 20; otherwise it is halved with integer
	 * division, e.g. 7 gives 3.
	 */
	public int getToleranceForward() {
		if (mTolerance > 10){
			return this.mTolerance-10;
		}else{
			return mTolerance/2;
		}
	}
	/**
	 * Gets the adjusted interval.
	 * @return Window's compliance adjusted interval in minutes.
	 */
	public int getAjustedInterval(){
		// The base interval plus the dynamic adjustment, e.g. 480 + 15 = 495 minutes.
		return mInterval + mIntervalAdjustment;
	}
	
	public boolean isPatientRegimen() {
		return isPatientRegimen;
	}

	public String getPatientRegimenDBID() {
		return patientRegimenDBID;
	}

	public long getDoseTimeInMs()
	{
		return getAjustedInterval()*60*1000;
	}
	public long getBeginTimeInMs()
	{
		// Converts minutes to milliseconds, e.g. interval 480 and tolerance 60 give 420 * 60,000 =
		// 25,200,000.
		return (getAjustedInterval()-getTolerance())*60*1000;
	}
	
	public long getEndTimeInMs()
	{
		return (getAjustedInterval()+getTolerance()) * 60 * 1000;
	}
	public int getDayOffset() {
		return dayOffset;
	}

	public void setDayOffset(int dayOffset) {
		this.dayOffset = dayOffset;
	}
	public long getBeginTimeInMsWithDayOffset()
	{
		// A day offset of 1 adds 86,400,000 ms to the start of the window.
		return (getAjustedInterval()-getTolerance())*60*1000+dayOffset*OneDay;
	}
	
	public long getEndTimeInMsWithDayOffset()
	{
		return (getAjustedInterval()+getTolerance()) * 60 * 1000+dayOffset*OneDay;
	}
	
	public boolean equals(Object obj){
		if ( obj instanceof ComplianceWindow){
			ComplianceWindow cw = (ComplianceWindow) obj;
			// Compares only identity fields; interval, tolerance, totals and names are ignored.
			// Study ID, regimen ID and patient regimen DBID must be non-null.
			return mStudyID.equals(cw.mStudyID) &&
					mTreatmentRegimenID.equals(cw.mTreatmentRegimenID) &&
					mWindowIndex == cw.mWindowIndex &&
					Objects.equals(mMedicationTypeIndicator, cw.mMedicationTypeIndicator) &&
					mDoseCount == cw.mDoseCount &&
					isPatientRegimen == cw.isPatientRegimen &&
					patientRegimenDBID.equals(cw.patientRegimenDBID);
		}
		else{
			// Any other type falls back to identity comparison, which returns false here.
			return super.equals(obj);
		}
	}

	public int hashCode(){
		return Objects.hash(mStudyID, mTreatmentRegimenID, mWindowIndex,
				mMedicationTypeIndicator, mDoseCount, isPatientRegimen, patientRegimenDBID);
	}
}
