/*
 * Serializable pair of high and low time limits as ints, fixed at construction and read through
 * getters only.
 */
package imc.gui.graphs.histogram_activity.compliance;

import java.io.Serializable;

public class ComplianceLimits implements Serializable{
  private int mHighTime = 0;
  private int mLowTime = 0;

  public ComplianceLimits(int highTime,int lowTime) {
    mHighTime = highTime;
    mLowTime = lowTime;
  }

  public int getHighTime() {
    return mHighTime;
  }

  public int getLowTime() {
    return mLowTime;
  }
}
