/*
 * Holds a high and a low voltage as floats, fixed at construction and serializable.
 */
package imc.tag;

import java.io.Serializable;

public class VoltageRange implements Serializable {
	
	/**
	 * High comes first, then low; the order is not checked.
	 */
	protected VoltageRange(float high, float low) {
		this.mHigh = high;
		this.mLow = low;
	}
	
	public float getHigh() {
		return mHigh;
	}
	
	public float getLow() {
		return mLow;
	}
	
	private float mHigh;
	private float mLow;
}
