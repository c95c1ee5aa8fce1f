/*
 * Holds a compliance window's interval, tolerance, index and names, the regimen's start and stop
 * times, and a dose-window counter that DisplayData raises. Equality compares only interval,
 * tolerance and window index. DisplayData's contains and indexOf use it to merge windows from
 * several regimens into one entry.
 */
package imc.data_store;

import imc.compliance.treatment_regimen.ComplianceWindow;

public class MedicationSelectionEntry {

	private int mCounter = 0;
	
	private int mAjustedInterval;
	private int mTolerance;
	
	private int mWindowIndex;
	
	private String mWindowIndexName;
	private String mWindowName;
	
	private ComplianceWindow mComplianceWindow;

	private long startTS;

	private long stopTS;
	
	public MedicationSelectionEntry(ComplianceWindow complianceWindow, long startTS, long stopTS){
		
		mComplianceWindow = complianceWindow;
		// The values are copied into fields at construction, and equals compares these copies
		// rather than the window.
		mAjustedInterval = mComplianceWindow.getAjustedInterval();
		mTolerance = mComplianceWindow.getTolerance();
		mWindowIndex = mComplianceWindow.getWindowIndex();
		// Holds the window's medication type, which getWindowIndexName returns.
		mWindowIndexName = mComplianceWindow.getMedicationType();
		mWindowName = mComplianceWindow.getWindowName();
		
		this.startTS = startTS;
		
		this.stopTS = stopTS;
		
	}
	
	/**
	 * Compares with ComplianceWindow.equals, which is stricter than this class's own equals on the
	 * three copied numbers.
	 */
	public boolean isMatching(ComplianceWindow window){
		return mComplianceWindow.equals(window);
	}
	
	/**
	 * Protected, so DisplayData in the same package can raise the counter once per dose or merged
	 * window.
	 */
	protected void marckDoseWindow(){
		mCounter++;
	}
	
	public int getAjustedInterval(){
		return mAjustedInterval;
	}
	
	public int getTolerance(){
		return mTolerance;
	}
	
	public String getWindowIndexName(){
		return mWindowIndexName;
	}
	
	public String getWindowName(){
		return mWindowName;
	}
	
	public int getCounter(){
		return mCounter;
	}
	
	public long getStartTS(){
		return startTS;
	}
	
	public long getStopTS(){
		return stopTS;
	}
	
	@Override
	public boolean equals(Object obj) {
		
		// For example, two entries with interval 24, tolerance 2 and window index 0 are equal even
		// when their names or timestamps differ.
		if(obj instanceof MedicationSelectionEntry){
			MedicationSelectionEntry s = (MedicationSelectionEntry)obj;
			return s.mAjustedInterval == this.mAjustedInterval && s.mTolerance == this.mTolerance && s.mWindowIndex == mWindowIndex;
		}
		
		// Any other type falls back to identity comparison, which for a non-entry gives false.
		return super.equals(obj);
	}
}
