/*
 * Pairs a time-per-GC value with a STATUS constant whose codes run from 0 (OK) to 5.
 */
package imc.tag;

/** 
 * Time per GC value together with its status.
 *
 */
public class TimePerGC {
	
	/**
	 * The codes match the declaration order, but getCode returns the stored value, so it stays the
	 * same if the constants are reordered.
	 */
	public enum STATUS {
		TIME_PER_GC_OK_RC( 0 ),
		TIME_PER_GC_POWER_CYCLE_ERROR_RC( 1 ),
		TIME_PER_GC_CRYSTAL_ERROR_RC( 2 ),
		TIME_PER_GC_CRYSTAL_NOT_STARTED_ERROR_RC( 3 ),
		TIME_PER_GC_REFERENCE_CORRUPTION_ERROR_RC( 4 ),
		TIME_PER_GC_LFINALIZED_TIME_ERROR_RC( 5 );
		
		private int mCode;
		
		STATUS(int code) {
			mCode = code;
		}
		
		public int getCode() {
			return mCode;
		}
	};
	
	protected TimePerGC (STATUS type, Double timePerGc) {
		this.mType = type;
		this.mTimePerGc = timePerGc;
	}
	
	public STATUS getType() {
		return this.mType;
	}
	
	/**
	 * Boxed Double, so it may be null; check before unboxing.
	 */
	public Double getTimePerGc() {
		return this.mTimePerGc;
	}
	
	private STATUS mType;
	private Double mTimePerGc;
}
