/*
 * Keeps a count of outstanding cloud calls: subclasses call countUp as each call starts and
 * countDown as each ends, and reaching zero runs cloudCallsFinished.
 */
package imc.cloud.cloudsync;

import android.util.Log;

/**
 * A slave class to CloudSync for determining if calls are still outstanding.
 */
public abstract class CloudCall {
    private int mCloudCallCount = 0;

    protected void countUp() {mCloudCallCount++; Log.i("medic_debug_sldpnl","------------------------------- ### countUp mCloudCallCount: " + mCloudCallCount);};
    protected void countDown() {
        mCloudCallCount--;
        Log.i("medic_debug_sldpnl","------------------------------- ### countDown mCloudCallCount: " + mCloudCallCount);
        // Two countUp calls give 2; the first countDown leaves 1 with no callback, and the second
        // reaches 0 and runs the hook.
        if ((mCloudCallCount <= 0)) {
            Log.i("medic_debug_sldpnl","------------------------------- ### countDown cloudCallsFinished");
            Log.i("medic_debug_cnt","------------------------------- ### countDown cloudCallsFinished");

            // An unmatched countDown (0 to -1) still runs the hook, but the count is reset to 0,
            // so isRunning stays false and the next countUp starts from 1.
            mCloudCallCount = 0;
            cloudCallsFinished();
        }
    };
    protected int getCount() {return mCloudCallCount;};

    public boolean isRunning() {
        if (mCloudCallCount > 0) {
            return true;
        }
        return false;
    }
    /**
     * Anything done after all cloud calls complete
     */
    protected abstract void cloudCallsFinished();
}
