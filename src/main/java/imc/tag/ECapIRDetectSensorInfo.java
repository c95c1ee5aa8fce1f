/*
 * Holds a fixed snapshot of IR detect sensor diagnostics passed to the constructor and derives
 * readable facts from it. The state register is decoded with the bit mask constants into
 * last-transmission flags. The powered total and maximum utilization counts give a utilization
 * percentage. toString gathers all of these into an aligned multi-line report. Nothing changes the
 * values after construction.
 */
package imc.tag;

import java.io.Serializable;
import java.util.Locale;

public class ECapIRDetectSensorInfo implements Serializable {
    public static final int IR_SENSOR_LOW_POWER = 1;
    public static final int IR_SENSOR_MEDIUM_DEFAULT_POWER = 0;
    public static final int IR_SENSOR_HIGH_POWER = 2;
    /**
     * Lists the power modes in the order low, high, medium; medium is 0, so a raw mode of zero
     * means the default power.
     */
    public static final int[] IR_SENSOR_POWER_OPTIONS = new int[]{IR_SENSOR_LOW_POWER, IR_SENSOR_HIGH_POWER, IR_SENSOR_MEDIUM_DEFAULT_POWER};
    /**
     * Retry counts range from 1 to 14, with 1 as the default.
     */
    public static final int IR_SENSOR_DEFAULT_RETRY_COUNT = 1;
    public static final int IR_SENSOR_MAX_RETRY_COUNT = 14;
    public static final int IR_SENSOR_MIN_RETRY_COUNT = 1;

    /**
     * Single-bit masks for the state register: bit 0 completed, bit 1 interrupted, bit 2 detected,
     * and bit 7 the full verification sequence.
     */
    public static final byte IR_TRANSMISSION_COMPLETED_BIT_MASK = 0x01;
    public static final byte IR_TRANSMISSION_INTERRUPTED_BIT_MASK = 0x02;
    public static final byte IR_TRANSMISSION_DETECTED_BIT_MASK = 0x04;
    public static final byte FULL_VERIFICATION_SEQUENCE_BIT_MASK = (byte)0x80;

    /**
     * Raw values are kept exactly as passed in; the constructor checks no ranges.
     */
    private int mIRStateReg;
    private int mIRLEDTransmitPowerMode;
    private int mIRDetectOpenConfirmRetry;
    private int mIRDetectCloseConfirmRetry;
    private int mIRDetectRetry1Count;
    private int mIRDetectRetry2Count;
    private int mIRDetectRetry3Count;
    private int mIRDetectRetry4Count;
    private int mIRSensorPoweredTotalCount;
    private int mIRSensorPoweredOpenedCount;
    private int mIRSensorPoweredClosedCount;
    private int mIRSensorPoweredOpenedFullCount;
    private int mIRSensorPoweredClosedFullCount;
    private int mMaxSensorUtilizationCount;

    protected ECapIRDetectSensorInfo(int irStateReg, int irLEDTransmitPowerMode, int irDetectOpenConfirmRetry,
                                     int irDetectCloseConfirmRetry, int irDetectRetry1Count, int irDetectRetry2Count,
                                     int irDetectRetry3Count, int irDetectRetry4Count, int irSensorPoweredTotalCount,
                                     int irSensorPoweredOpenedCount, int irSensorPoweredClosedCount,
                                     int irSensorPoweredOpenedFullCount, int irSensorPoweredClosedFullCount,
                                     int maxSensorUtilizationCount) {
        mIRStateReg = irStateReg;
        mIRLEDTransmitPowerMode = irLEDTransmitPowerMode;
        mIRDetectOpenConfirmRetry = irDetectOpenConfirmRetry;
        mIRDetectCloseConfirmRetry = irDetectCloseConfirmRetry;
        mIRDetectRetry1Count = irDetectRetry1Count;
        mIRDetectRetry2Count = irDetectRetry2Count;
        mIRDetectRetry3Count = irDetectRetry3Count;
        mIRDetectRetry4Count = irDetectRetry4Count;
        mIRSensorPoweredTotalCount = irSensorPoweredTotalCount;
        mIRSensorPoweredOpenedCount = irSensorPoweredOpenedCount;
        mIRSensorPoweredClosedCount = irSensorPoweredClosedCount;
        mIRSensorPoweredOpenedFullCount = irSensorPoweredOpenedFullCount;
        mIRSensorPoweredClosedFullCount = irSensorPoweredClosedFullCount;
        mMaxSensorUtilizationCount = maxSensorUtilizationCount;
    }

    public int GetVersion() {
        return 0;
    }

    public int GetIRStateReg() { return mIRStateReg; }
    /**
     * Each test widens the byte mask to int and looks for any overlap; for a register of 0x05 the
     * complete and detected tests are true and the interrupted test is false.
     */
    public boolean IsLastIRTransmissionComplete() { return ((mIRStateReg & (int)IR_TRANSMISSION_COMPLETED_BIT_MASK) > 0); }
    public boolean IsLastIRTransmissionInterrupted() { return ((mIRStateReg & (int)IR_TRANSMISSION_INTERRUPTED_BIT_MASK) > 0); }
    public boolean IsLastIRTransmissionDetectedOpen() { return ((mIRStateReg & (int)IR_TRANSMISSION_DETECTED_BIT_MASK) > 0); }
    /**
     * No separate close bit exists: a blocked close is reported whenever the detected bit is
     * clear, so a register of 0 reads as blocked close.
     */
    public boolean IsLastIRTransmissionBlockedClose() { return !IsLastIRTransmissionDetectedOpen(); }
    /**
     * The byte 0x80 widens by sign extension to 0xFFFFFF80, so this mask also covers every bit
     * above bit 7.
     */
    public boolean IsLastIRTransmissionFullSequence() { return ((mIRStateReg & (int)FULL_VERIFICATION_SEQUENCE_BIT_MASK) > 0); }
    /**
     * Returns null when the maximum is 0 so no division by zero happens; otherwise a total of 30
     * against a maximum of 120 gives 30 × 100 / 120 = 25.0.
     */
    public Float GetSensorUtilizationPercentage() { return (mMaxSensorUtilizationCount == 0) ? null : (mIRSensorPoweredTotalCount * 100f) / mMaxSensorUtilizationCount; }
    public int GetIRLEDTransmitPowerMode() { return mIRLEDTransmitPowerMode; }
    public int GetIRDetectOpenConfirmRetry() { return mIRDetectOpenConfirmRetry; }
    public int GetIRDetectCloseConfirmRetry() { return mIRDetectCloseConfirmRetry; }
    public int GetIRDetectRetry1Count() { return mIRDetectRetry1Count; }
    public int GetIRDetectRetry2Count() { return mIRDetectRetry2Count; }
    public int GetIRDetectRetry3Count() { return mIRDetectRetry3Count; }
    public int GetIRDetectRetry4Count() { return mIRDetectRetry4Count; }
    public int GetIRSensorPoweredTotalCount() { return mIRSensorPoweredTotalCount; }
    public int GetIRSensorPoweredOpenedCount() { return mIRSensorPoweredOpenedCount; }
    public int GetIRSensorPoweredClosedCount() { return mIRSensorPoweredClosedCount; }
    public int GetIRSensorPoweredOpenedFullCount() { return mIRSensorPoweredOpenedFullCount; }
    public int GetIRSensorPoweredClosedFullCount() { return mIRSensorPoweredClosedFullCount; }

    @Override
    public String toString() {
        // Each line right-aligns its label in a field at least 26 characters wide; longer labels
        // print whole rather than cut, so those lines sit out of column.
        String result = "Retry Diagnostics:\n";

        // The cast to byte keeps only the low eight bits, so %02X prints two hex digits; a
        // register of 0x185 prints as 85.
        result += String.format(Locale.US,"%26s: %02X\n", "IR State Reg", (byte) GetIRStateReg());
        result += String.format(Locale.US,"%26s: %s\n", "Last IR Transmission Complete", IsLastIRTransmissionComplete());
        result += String.format(Locale.US,"%26s: %s\n", "Last IR Transmission Interrupted", IsLastIRTransmissionInterrupted());
        result += String.format(Locale.US,"%26s: %s\n", "Last IR Transmission Bottle Open", IsLastIRTransmissionDetectedOpen());
        result += String.format(Locale.US,"%26s: %s\n", "Last IR Transmission Bottle Close", IsLastIRTransmissionBlockedClose());
        result += String.format(Locale.US,"%26s: %s\n", "Last IR Transmission Full Sequence", IsLastIRTransmissionFullSequence());
        result += String.format(Locale.US,"%26s: %s\n", "Power Mode", getPowerModeHumanReadable());
        result += String.format(Locale.US,"%26s: %s\n", "Open Detect Retry Count", GetIRDetectOpenConfirmRetry());
        result += String.format(Locale.US,"%26s: %s\n", "Close Detect Retry Count", GetIRDetectCloseConfirmRetry());
        result += "\n";
        result += String.format(Locale.US,"%26s: %s\n", "IRDetectRetry1Count", GetIRDetectRetry1Count());
        result += String.format(Locale.US,"%26s: %s\n", "IRDetectRetry2Count", GetIRDetectRetry2Count());
        result += String.format(Locale.US,"%26s: %s\n", "IRDetectRetry3Count", GetIRDetectRetry3Count());
        result += String.format(Locale.US,"%26s: %s\n", "IRDetectRetry4Count", GetIRDetectRetry4Count());
        result += "\n";
        result += String.format(Locale.US,"%26s: %s\n", "IRSensorPoweredTotalCount", GetIRSensorPoweredTotalCount());
        result += String.format(Locale.US,"%26s: %s\n", "IRSensorPoweredOpenedCount", GetIRSensorPoweredOpenedCount());
        result += String.format(Locale.US,"%26s: %s\n", "IRSensorPoweredClosedCount", GetIRSensorPoweredClosedCount());
        result += String.format(Locale.US,"%26s: %s\n", "IRSensorPoweredOpenedFullCount", GetIRSensorPoweredOpenedFullCount());
        result += String.format(Locale.US,"%26s: %s\n", "IRSensorPoweredClosedFullCount", GetIRSensorPoweredClosedFullCount());
        result += "\n";
        // A missing percentage prints as -- instead of a number; otherwise 25.0 prints as 25.00%.
        if (GetSensorUtilizationPercentage() == null) {
            result += String.format(Locale.US, "%26s: %s\n", "Sensor Utilization Percentage", "--");
        } else {
            result += String.format(Locale.US,"%26s: %.2f%%\n", "Sensor Utilization Percentage", GetSensorUtilizationPercentage());
        }

        return result;
    }

    /**
     * Maps the three known power modes to labels and any other value to --.
     */
    private String getPowerModeHumanReadable() {
        switch(GetIRLEDTransmitPowerMode())
        {
            case ECapIRDetectSensorInfo.IR_SENSOR_LOW_POWER:
                return "Low";
            case ECapIRDetectSensorInfo.IR_SENSOR_MEDIUM_DEFAULT_POWER:
                return "Medium (Default)";
            case ECapIRDetectSensorInfo.IR_SENSOR_HIGH_POWER:
                return "High";
            default:
                return "--";
        }
    }
}
