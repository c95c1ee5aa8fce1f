/*
 * Decodes two raw NFC/BTLE configuration values: single bits of the operation byte become enable
 * flags, and fixed bit fields of the timing value become WTX multipliers and an ATS FWI value.
 */
package imc.tag;

import java.io.Serializable;

public class ECapNFCBTLEOperationConfiguration implements Serializable {
    private int mOperationConfigByte;
    private int mNFCWaitTimingConfigurationRAW;

    protected ECapNFCBTLEOperationConfiguration(int operationConfig, int timingConfig) {
        mOperationConfigByte = operationConfig;
        mNFCWaitTimingConfigurationRAW = timingConfig;
    }

    public int getVersion() { return 0; }
    public boolean isIMCRFIDBackoffPacketSendEnabled() { return ((mOperationConfigByte & 0x01) > 0); }
    public boolean isRestartFromPowerCycleEnabled() { return ((mOperationConfigByte & 0x02) > 0); }
    public boolean isIMCRFIDCommEnabledEnabled() { return ((mOperationConfigByte & 0x04) > 0); }
    public boolean isIMCNFCNDEFEnabled() { return ((mOperationConfigByte & 0x08) > 0); }
    public boolean isIMCAuthOnPrivateKeyFailEnabled() { return ((mOperationConfigByte & 0x10) > 0); }
    public boolean isVDDMinReachedCheckEnabled() { return ((mOperationConfigByte & 0x20) > 0); }
    public boolean isDontUseWTXForCommandsEnabled() { return ((mOperationConfigByte & 0x40) > 0); }
    /**
     * Masking with ~0x7F keeps bit 7 and every higher bit, so this is true for 0x80 and false for
     * 0x7F.
     */
    public boolean isAlwaysUseWTXForCommandsEnabled() { return ((mOperationConfigByte & ~0x7F) > 0); }
    public boolean isIMCRFIDCommFastSpeedEnabled() {   return ((mOperationConfigByte & 0x00) > 0); }
    /**
     * The start multiplier takes bits 0 to 4; the others take four bits each from bits 8, 12, 16
     * and 20. A raw value of 0x00321205 gives start 5, stop 2, QA 1, default 2 and FWI 3.
     */
    public int getStartCommandWTXMulitplier() { return (mNFCWaitTimingConfigurationRAW) & 0x1F; }
    public int getStopCommandWTXMulitplier() { return (mNFCWaitTimingConfigurationRAW >> 8) & 0x0F; }
    public int getQACommandsWTXMulitplier() { return (mNFCWaitTimingConfigurationRAW >> 12) & 0x0F; }
    public int getDefaultCommandWTXMulitplier() { return (mNFCWaitTimingConfigurationRAW >> 16) & 0x0F; }
    public int getATSFWI() { return (mNFCWaitTimingConfigurationRAW >> 20) & 0x0F; }
}
