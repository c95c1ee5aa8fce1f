/*
 * Decodes the raw memory image read from a MedicBT/LE tag into typed fields, for firmware 1.0.0
 * and 1.1.0. The constructor formats the first three bytes as a version string and passes the
 * payload to the matching parse method. That method walks a fixed RAM section, then a fixed EE
 * section, then a variable region holding 128-byte event flash pages, an optional EE flash cache
 * page and the dynamic buffers. Event pages are checked by CRC16, repaired by one-bit ECC where
 * possible, decoded block by block and split into typed events that feed a MedicTagFileSystem. A
 * checksum computed over those events is stored beside the checksum decoded from the tag's stored
 * signature, and the remaining methods answer state, QA, status-flag and voltage queries from the
 * parsed fields.
 */
package imc.tag;

import android.util.Log;

import imc.exception.FatalParsingException;
import imc.exception.IncompatibleFirmwareVersionException;
import imc.tag.MedicDynamicBuffer.MedicDinamicBufferTypes;
import imc.tag.MedicDynamicBuffer.MedicDynamicBufferInfoV2;
import imc.tag.security.CRC;
import imc.tag.security.NFCCommAuthentication;
import imc.tag.utils.ByteParserAssist;
import imc.tag.utils.MedicECC;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * This class is responsible for parsing the payload data from
 * the MedicBT/LE Tag with firmware version 1.0.0 or 1.1.0.
 */
public class MedicBTLEPayloadParser  extends ECMPayloadParser {
    /**
     * Size of the fixed RAM section in 1.0.0 payloads. The EE section starts this many bytes in,
     * plus RAM_DATA_TEMPERATURE_ADDON_BYTE_COUNT when firmware customization bit 0 is set.
     */
    public static final int RAM_DATA_BASE_BUFFER_BYTE_COUNT = 100;

    /**
     * Each event flash page occupies this many payload bytes. processDynamicFlashBuffers
     * multiplies it by mEventFlashPageCount to skip the pages, and gatherTagFileSystem slices the
     * payload in steps of this size.
     */
    public static final int EVENT_FLASH_PAGE_BYTE_COUNT = 128;

    public static final int PAYLOAD_BUFFER_START_ADDRESS = 0xE4;
    public static final int RAM_DATA_BASE_BUFFER_START_ADDRESS = 0;
    /**
     * Size of the EE section that follows the RAM section; the event pages begin right after it.
     */
    public static final int EE_DATA_BASE_BUFFER_BYTE_COUNT = 128;

    /**
     * Values of mTagLCState. isTagStopped groups 6 through 11; isTagModeStarted adds 3, 4, 5, 12,
     * 13 and 14; isTagReset checks 1 alone. Values 0, 1, 2 and 255 are not treated as started.
     */
    public static final int TAG_PO_LC_STATE = 0;
    public static final int TAG_RESET_LC_STATE = 1;
    public static final int TAG_PC_LC_STATE = 2;
    public static final int TAG_STARTED_NOT_RECORDING_LC_STATE = 3;
    public static final int TAG_STARTED_RECORDING_LC_STATE = 4;
    public static final int TAG_PC_STARTED_LC_STATE = 5;
    public static final int TAG_STOPPED_BUTTON_LC_STATE = 6;
    public static final int TAG_STOPPED_COMMAND_LC_STATE = 7;
    public static final int TAG_STOPPED_MAX_EVENT_LC_STATE = 8;
    public static final int TAG_STOPPED_MAX_ACTIVE_TIME_LC_STATE = 9;
    public static final int TAG_STOPPED_MIN_VDD_REACHED_LC_STATE = 10;
    public static final int TAG_PC_STOPPED_LC_STATE = 11;
    public static final int TAG_RESTARTED_NOT_RECORDING_LC_STATE = 12;
    public static final int TAG_RESTARTED_RECORDING_LC_STATE = 13;
    public static final int TAG_PC_RESTARTED_LC_STATE = 14;
    public static final int TAG_FRESHLY_PROGRAMMED_LC_STATE = 255;

    /**
     * Extra bytes of temperature fields that the RAM section carries when firmware customization
     * bit 0 is set.
     */
    public static final int RAM_DATA_TEMPERATURE_ADDON_BYTE_COUNT = 10;

    /**
     * The 1.1.0 RAM section is ten bytes longer than the 1.0.0 one: 100 + 10 = 110.
     */
    public static final int RAM_DATA_BASE_BUFFER_V1_1_BYTE_COUNT =
                                    RAM_DATA_BASE_BUFFER_BYTE_COUNT + RAM_DATA_TEMPERATURE_ADDON_BYTE_COUNT;

    /**
     * Indexes into FWVS; the constructor compares the formatted version against FWVS[FWV_1_0_0]
     * and FWVS[FWV_1_1_0].
     */
    public static final int FWV_1_0_0 = 0;
    public static final int FWV_1_1_0 = 1;

    // This is the ordered list of firmware versions that looks for different offset and other structures in data array.
    public static final String [] FWVS = {"1.0.0", "1.1.0"};

    // the byte in the NFC EEPROM that indicates corruption/data restored
    public final static byte EEPROM_STATUS_CORRUPTED_BIT_MASK = (byte)0xc0;

    /**
     * Bits of mQAStatus; a set bit makes the matching is...TestPassed getter return true.
     */
    public static final byte QA_HEART_BEAT_TEST_BITMASK = 0x01;
    public static final byte QA_TEMPERATURE_TEST_BITMASK = 0x02;
    public static final byte QA_SHORT_CIRCUIT_TEST_BITMASK = 0x04;
    public static final byte QA_FULL_CONNECTOR_TEST_BITMASK = 0x08;
    public static final byte QA_NFC_TEST_BITMASK = 0x010;
    public static final byte QA_GRID_LINE_CONFIG_TEST_BITMASK = 0x020;

    private int mReceivedTagCommandCRC;

    /**
     * Number of grid lines that getLineMap decodes from mLineConfigBytes. Above 40, the ten config
     * bytes run out and getLineMap returns null.
     */
    private int mMaxGridLineCount;

    private int mEEPROMReWriteErrorCount;
    private int mEEPROMImportantInfoMemoryRecoverCount;
    private int mEEPROMMaxRetryReachedCount;
    private int mFlashWriteErrorCount;
    private int mFlashWriteMaxRetryReachedCount;

    private int mKnownBTLEState;

    /**
     * Byte lengths of the dynamic buffers, read from the RAM section. A zero length makes
     * processDynamicFlashBuffers leave that buffer null, and these lengths are consumed in the
     * order the buffers sit in the payload.
     */
    private int mPackageIDDynamicBufferByteCount;
    private int mKitIDDynamicBufferByteCount;
    private int mSubjectIDDynamicBufferByteCount;
    private int mSiteIDDynamicBufferByteCount;
    private int mStudyIDDynamicBufferByteCount;
    private int mCustomData1DynamicBufferByteCount;
    private int mCustomData2DynamicBufferByteCount;
    private int mConfigLabelDynamicBufferByteCount;
    private int mECMLabelDynamicBufferByteCount;
    private int mManufacturerInfoDynamicBufferByteCount;

    /**
     * Raw limit read from the EE section. getUserExpirationRunDayCount treats 0 and 65535 as no
     * limit, and the two public getters scale the value by 256.
     */
    private int mMaxActiveMinuteCount;
    private int mStartedExpirationDate;
    private int mQAStatus;
    private int mQAShortCircuitTestResultCode;
    private int mQAHeartBeatTimerCount;
    private int mMaxTotalEventCount;
    private int mConnectorHardwareType;
    protected int mIMCRFIDProtocolVersion;
    protected int mNFCProtocolVersion;
    protected int mIMCRFIDProductVersion;
    protected int mNFCProductVersion;
    private int mDataSession;
    private int mStatusReg;
    private int mOperationConfigurationByte;
    private int mOperationStateByte;
    /**
     * Number of 128-byte event flash pages after the EE section. Together with
     * mEventEEFlashCacheByteCount it sizes the skip done before the dynamic buffers.
     */
    private int mEventFlashPageCount;
    private int mEEPROMRefreshCount;
    private int mNFCWaitTimingConfiguration;
    /**
     * Byte length of the EE flash cache page that follows the full flash pages; fewer than 8 bytes
     * means no cache page is built.
     */
    private int mEventEEFlashCacheByteCount;
    private int mScanningMainEventFlashPageCorruptedCount;
    private int mScanningMainAndBackupEventFlashPageCorruptedCount;
    private int mScanningMainDynamicBufferCorruptedCount;

    private MedicTagFileSystem mTagFileSystem;

    private int mScanningMainAndBackupDynamicBufferCorruptedCount;

    private int mLastCommandStatusReg;
    private int mWarrantyExpirationDayCount;

    private int mTotalEventCount;
    private ArrayList<Integer> mDoseEventTypes;
    /**
     * Ten bytes of packed 2-bit grid line states, four lines per byte, decoded by getLineMap.
     */
    private int[] mLineConfigBytes;
    /**
     * Eight raw bytes of the stored event data signature, combined into two 32-bit words and
     * decoded by receiveEventDataChecksum.
     */
    private int[] mEventDataCRCDigSigBuffer;
    private int mStartMeasuredVDD;
    private int mLastMeasuredVDD;
    /**
     * Lifecycle state byte, one of the *_LC_STATE values. It drives isTagStopped, isTagModeStarted
     * and isTagReset, and through them whether the event checksum is calculated and whether it
     * includes the stop values.
     */
    private int mTagLCState;
    private int []  mLastTestGridLinesUsedBytes;
    private int mGridTestStatus;
    private int[]  mUsedLinesBytes;
    private int[] mFirmwareMD2SummaryBytes;
    private int[]  mChallengeRequestBytes;


    /**
     * Bits of mLastCommandStatusReg, which getStateStatusFlags tests. The exception is
     * STATUS_REG_COMMAND_CRC_AVAILABLE_BITMASK, which it tests against mStatusReg.
     */
    public static final int STATUS_REG_LAST_COMMAND_CRC_FAILED_BITMASK = 0x01;
    public static final int STATUS_REG_LAST_COMMAND_FORMAT_FAILED_BITMASK = 0x02;
    public static final int STATUS_REG_LAST_COMMAND_MAX_BYTE_COUNT_REACHED_BITMASK = 0x04;
    public static final int STATUS_REG_COMMAND_CRC_AVAILABLE_BITMASK = 0x08;
    public static final int STATUS_REG_LAST_COMMAND_STATE_ERROR_BITMASK = 0x10;
    public static final int STATUS_REG_LAST_COMMAND_TAG_ID_MISMATCH_BITMASK = 0x08;
    public static final int STATUS_REG_LAST_COMMAND_INPUT_NOT_VALID_BITMASK = 0x20;
    public static final int STATUS_REG_LAST_COMMAND_AUTHENTICATION_FAILED_BITMASK = 0x40;
    public static final int STATUS_REG_LAST_COMMAND_AUTHORIZATION_FAILED_BITMASK = 0x80;
    public static final int STATUS_REG_LAST_COMMAND_NOT_STARTED_MAX_USE_COUNT_BITMASK =  0x100;
    public static final int STATUS_REG_LAST_COMMAND_NOT_STARTED_MAX_TOTAL_EVENT_COUNT_BITMASK = 0x200;
    public static final int STATUS_REG_LAST_COMMAND_NOT_STARTED_MAX_ACTIVE_MINUTE_COUNT_BITMASK = 0x400;
    public static final int STATUS_REG_LAST_COMMAND_NOT_STARTED_QA_NOT_PASSED = 0x800;

    /**
     * Bits of mStatusReg; their values overlap the last-command bits because they are applied to a
     * different register.
     */
    public static final int STATUS_REG_HEART_BEAT_TIMER_NOT_STARTED_BITMASK = 0x0001;
    public static final int STATUS_REG_PFM_OPCODE_MD2_FAILED_BITMASK = 0x0002;

    public static final int STATUS_REG_HLVD_MIN_VDD_REACHED_BITMASK = 0x0010;
    public static final int STATUS_REG_MAX_LIFETIME_EVENTS_RECORDED_BITMASK = 0x0020;
    public static final int STATUS_REG_GRID_CONNECTION_QA_ON_START_ERROR_BITMASK = 0x0040;
    public static final int STATUS_REG_GRID_LINE_CONFIGURATION_NOT_SPECIFIED_BITMASK = 0x0080;

    /**
     * Length of the NDEF intro record buffer. Only 1.1.0 payloads carry it; parseFWV_1_0_0_Payload
     * sets it to 0, so that buffer is not parsed for 1.0.0 tags.
     */
    private int mNDEFIntroRecordsDynamicBufferByteCount;

    /**
     * Named forms of the 2-bit codes that getLineMap stores per line; code 3 has no constant here.
     */
    enum GRID_LINE_STATE {
        DISABLED(0),
        ENABLED(1),
        IGNORED(2);
        private GRID_LINE_STATE(int stateValue) {
            mValue = stateValue;
        }
        public int getValue() {
            return mValue;
        }

        private int mValue;
    };

    /**
     * Runs the base class constructor on the payload first, then picks the layout from bytes 0 to
     * 2 formatted as "a.b.c". Bytes are signed, so a byte above 127 prints as a negative number
     * and matches neither entry. Any other version throws IncompatibleFirmwareVersionException
     * carrying the formatted string, so a constructed instance always holds one of the two FWVS
     * layouts.
     */
    protected MedicBTLEPayloadParser(byte[] payload) throws FatalParsingException {

        super(payload);

        String deviceFWV = String.format("%d.%d.%d", payload[0], payload[1], payload[2]);

        if(deviceFWV.equals(FWVS[FWV_1_0_0])) {
            parseFWV_1_0_0_Payload(payload);
        } else if(deviceFWV.equals(FWVS[FWV_1_1_0])) {
            parseFWV_1_1_0_Payload(payload);
        } else {
            throw new IncompatibleFirmwareVersionException(deviceFWV, MedicTagType.MEDIC_BTLE_TAG_TYPE.getValue());
        }
    }

    /**
     * Walks a 1.1.0 payload with a ByteParserAssist cursor, where each getIntegerAtIndex(n) takes
     * the next n bytes and incBufferIndex skips unused ones, so every read and skip must stay in
     * this order. It fills the RAM fields, jumps to the EE section, then parses the event pages
     * and dynamic buffers and computes both event checksums. It differs from
     * parseFWV_1_0_0_Payload only in the RAM size, the NDEF intro length byte and two skip widths.
     */
    private void parseFWV_1_1_0_Payload(byte[] payload) {

        // Offset of the region being located. It grows by the temperature add-on, the RAM section
        // and the EE section, and ends at the first event page: 0 + 110 + 128 = 238 without
        // customization, 248 with it.
        int dynamicBufferParseStartIndex = 0;


        ByteParserAssist be = new ByteParserAssist(payload);

        be.setBufferIndex(0);

        // The version bytes already checked by the constructor are read again from offset 0 so the
        // cursor moves past them.
        mFirmwareVersion = String.format("%d.%d.%d", be.getIntegerAtIndex(1), be.getIntegerAtIndex(1), be.getIntegerAtIndex(1));
        mFirmwareSubVersion = be.getIntegerAtIndex(1);

        mFirmwareCustomizationNumber = be.getIntegerAtIndex(1);
        mHardwareVersion = String.format("%d.%d.%d", be.getIntegerAtIndex(1), be.getIntegerAtIndex(1), be.getIntegerAtIndex(1));
        mBatteryVersion = be.getIntegerAtIndex(1);

        mIMCRFIDProtocolVersion = be.getIntegerAtIndex(1);
        mIMCRFIDProductVersion= be.getIntegerAtIndex(1);
        mNFCProtocolVersion = be.getIntegerAtIndex(1);
        mNFCProductVersion = be.getIntegerAtIndex(1);

        mCOMMAND_API_Version = be.getIntegerAtIndex(1);
        mDATA_API_Version = be.getIntegerAtIndex(1);

        mConnectorHardwareType = be.getIntegerAtIndex(1);

        mMaxGridLineCount = be.getIntegerAtIndex(1);

        mDataSession = be.getIntegerAtIndex(1);
        // Six single bytes combined most significant first into a 48-bit ID; bytes 01 02 03 04 05
        // 06 give 0x010203040506. Masking each with 0xff keeps sign bits from spreading into the
        // upper part of the long.
        mTagID = (((long) be.getIntegerAtIndex(1) & 0xff) << 40) |
                 (((long) be.getIntegerAtIndex(1) & 0xff) << 32) |
                 (((long) be.getIntegerAtIndex(1) & 0xff) << 24) |
                 (((long) be.getIntegerAtIndex(1) & 0xff) << 16) |
                 (((long) be.getIntegerAtIndex(1) & 0xff) <<  8) |
                 (((long) be.getIntegerAtIndex(1) & 0xff) <<  0);
        // Two-byte CRC over the tag ID, recomputed and compared by isTagIDSane.
        mTagIDCRC = be.getIntegerAtIndex(2);
        mReceivedTagCommandCRC = be.getIntegerAtIndex(2);

        // Eleven bytes at this point of the RAM section are not parsed.
        be.incBufferIndex(0x0b);
        mLastTestGridLinesUsedBytes =  new int[] {be.getIntegerAtIndex(1), be.getIntegerAtIndex(1), be.getIntegerAtIndex(1), be.getIntegerAtIndex(1), be.getIntegerAtIndex(1)};
        mGridTestStatus = be.getIntegerAtIndex(1);

        // Eight more unparsed bytes are skipped before the short circuit result.
        be.incBufferIndex(0x08);
        mQAShortCircuitTestResultCode = be.getIntegerAtIndex(1);
        mChallengeRequestBytes = new int[] {be.getIntegerAtIndex(1), be.getIntegerAtIndex(1), be.getIntegerAtIndex(1), be.getIntegerAtIndex(1)};

        mFirmwareMD2SummaryBytes = new int[] {be.getIntegerAtIndex(1), be.getIntegerAtIndex(1), be.getIntegerAtIndex(1), be.getIntegerAtIndex(1)};

        mGlobalCount = be.getIntegerAtIndex(3);
        // A selector code rather than a voltage; mapSelToVoltageRange turns it into a voltage
        // band.
        mLastMeasuredVDD = be.getIntegerAtIndex(1);
        // Two bytes between the measured VDD selector and the last-command register are skipped.
        be.incBufferIndex(0x02);
        mLastCommandStatusReg = be.getIntegerAtIndex(2);
        mStatusReg = be.getIntegerAtIndex(2);

        // The top bits of this byte decide isEEPROMSane.
        mEEPROMStatusByte = be.getIntegerAtIndex(1);

        Log.i("medic_deb_testing", "------------------ mEEPROMStatusByte: " + mEEPROMStatusByte);

        mEEPROMWriteCount = be.getIntegerAtIndex(3);
        mEEPROMReWriteErrorCount = be.getIntegerAtIndex(1);

        mEEPROMImportantInfoMemoryRecoverCount = be.getIntegerAtIndex(1);
        mEEPROMMaxRetryReachedCount = be.getIntegerAtIndex(1);
        mFlashWriteErrorCount = be.getIntegerAtIndex(1);
        mFlashWriteMaxRetryReachedCount = be.getIntegerAtIndex(1);

        mFlashWriteCount = be.getIntegerAtIndex(2);
        mScanningMainEventFlashPageCorruptedCount = be.getIntegerAtIndex(1);
        mScanningMainAndBackupEventFlashPageCorruptedCount = be.getIntegerAtIndex(1);
        mScanningMainDynamicBufferCorruptedCount = be.getIntegerAtIndex(1);
        mScanningMainAndBackupDynamicBufferCorruptedCount = be.getIntegerAtIndex(1);

        // One unparsed byte sits before the page and cache counts.
        be.incBufferIndex(0x01);

        // These two counts fix where the pieces of the variable region lie: full pages first, then
        // the cache bytes, then the dynamic buffers.
        mEventFlashPageCount = be.getIntegerAtIndex(1);
        mEventEEFlashCacheByteCount = be.getIntegerAtIndex(1);

        mPackageIDDynamicBufferByteCount = be.getIntegerAtIndex(1);
        mKitIDDynamicBufferByteCount = be.getIntegerAtIndex(1);
        mSubjectIDDynamicBufferByteCount = be.getIntegerAtIndex(1);
        mSiteIDDynamicBufferByteCount = be.getIntegerAtIndex(1);
        mStudyIDDynamicBufferByteCount = be.getIntegerAtIndex(1);
        mCustomData1DynamicBufferByteCount = be.getIntegerAtIndex(1);
        mCustomData2DynamicBufferByteCount = be.getIntegerAtIndex(1);
        mConfigLabelDynamicBufferByteCount = be.getIntegerAtIndex(1);
        mECMLabelDynamicBufferByteCount = be.getIntegerAtIndex(1);
        mManufacturerInfoDynamicBufferByteCount = be.getIntegerAtIndex(1);
        mNDEFIntroRecordsDynamicBufferByteCount = be.getIntegerAtIndex(1);

        //There is also a set of fields available if Customization is set, so that should be controlled as well.
        if((getFirmwareCustomizationNumber() & 1) > 0) {

            mTemperatureStatus          = be.getIntegerAtIndex(1);
            mLastThermistorCount        = be.getIntegerAtIndex(2);
            mLastReferenceCount         = be.getIntegerAtIndex(2);
            mLastResistanceRatio        = be.getIntegerAtIndex(2);

            // The same customization bit also decides, further down, whether the global and
            // current-use temperature ratios are read. All three checks must agree with this
            // offset change.
            dynamicBufferParseStartIndex += RAM_DATA_TEMPERATURE_ADDON_BYTE_COUNT;
        }

        // The EE section is located from the fixed RAM size rather than from the cursor, so any
        // unread bytes at the end of the RAM section are passed over. It starts at 110 without
        // customization and 120 with it.
        dynamicBufferParseStartIndex  += RAM_DATA_BASE_BUFFER_V1_1_BYTE_COUNT;
        be.setBufferIndex(dynamicBufferParseStartIndex);

        mActiveMinuteCount = be.getIntegerAtIndex(2);
        mUseCount = be.getIntegerAtIndex(2);
        mTotalEventCount = be.getIntegerAtIndex(2);

        // Raw date value; getStartedExpirationDate maps 0 to null.
        mStartedExpirationDate = be.getIntegerAtIndex(2);

        mMaxActiveMinuteCount = be.getIntegerAtIndex(2);
        mMaxUseCount = be.getIntegerAtIndex(2);
        mMaxTotalEventCount = be.getIntegerAtIndex(2);
        mMaxStartedExpirationDayCount = be.getIntegerAtIndex(2);
        mWarrantyExpirationDayCount = be.getIntegerAtIndex(2);
        // Two bytes between the warranty count and the QA status are consumed and dropped to keep
        // the cursor aligned.
        be.getIntegerAtIndex(2);
        mQAStatus = be.getIntegerAtIndex(1);
        mQAHeartBeatTimerCount = be.getIntegerAtIndex(2);

        mEEPROMRefreshCount = be.getIntegerAtIndex(1);

        mOperationStateByte = be.getIntegerAtIndex(1);
        // Field widths here are 1 byte for the state, 2 for the configuration and 3 for the NFC
        // wait timing.
        mOperationConfigurationByte = be.getIntegerAtIndex(2);
        mNFCWaitTimingConfiguration = be.getIntegerAtIndex(3);

        mTagLCState = be.getIntegerAtIndex(1);
        // 1.1.0 skips eleven bytes here where 1.0.0 skips ten, so the ratios, line config and tag
        // data version sit one byte later than in 1.0.0.
        be.incBufferIndex(0x0b);

        if((getFirmwareCustomizationNumber() & 1) > 0) {
            mGlobalMinTemperatureRatio = be.getIntegerAtIndex(2);
            mGlobalMaxTemperatureRatio = be.getIntegerAtIndex(2);
        }
        else {
            // Without customization, the four bytes that would hold the two global ratios are
            // skipped, so the line config bytes are read from the same offset either way.
            be.incBufferIndex(0x04);
        }
        // Ten config bytes at four lines each cover up to 40 grid lines in getLineMap.
        mLineConfigBytes = new int[] {be.getIntegerAtIndex(1), be.getIntegerAtIndex(1), be.getIntegerAtIndex(1), be.getIntegerAtIndex(1), be.getIntegerAtIndex(1), be.getIntegerAtIndex(1), be.getIntegerAtIndex(1), be.getIntegerAtIndex(1), be.getIntegerAtIndex(1), be.getIntegerAtIndex(1)};

        mTagDataVersion = be.getIntegerAtIndex(2);

        // 1.1.0 skips six bytes here against seven in 1.0.0, which brings the stop values back to
        // the same EE offset in both layouts.
        be.incBufferIndex(0x06);

        // A 3-byte stop global count followed by a 4-byte stop timestamp. Both go into the
        // calculated checksum when the tag is stopped.
        mStopGlobalCount = be.getIntegerAtIndex(3);

        mStopTimestamp = be.getIntegerAtIndex(4);

        mEventDataCRCDigSigBuffer = new int[] {be.getIntegerAtIndex(1), be.getIntegerAtIndex(1), be.getIntegerAtIndex(1), be.getIntegerAtIndex(1), be.getIntegerAtIndex(1), be.getIntegerAtIndex(1), be.getIntegerAtIndex(1), be.getIntegerAtIndex(1)};

        // Fifteen unparsed bytes are skipped before the start values.
        be.incBufferIndex(0x0f);

       mStartActiveMinuteCount = be.getIntegerAtIndex(2);

        mStartTimestamp = be.getIntegerAtIndex(4);

        // EEPROM refresh time and average flash erase/write VPP are not used
        be.getIntegerAtIndex(1);

        be.getIntegerAtIndex(1);
        // Same selector coding as mLastMeasuredVDD; it is read by getStartMeasuredVddVoltageRange.
        mStartMeasuredVDD = be.getIntegerAtIndex(1);

        // NFC temperature is not used
        be.getIntegerAtIndex(2);

        mUsedLinesBytes = new int[] {be.getIntegerAtIndex(1), be.getIntegerAtIndex(1), be.getIntegerAtIndex(1), be.getIntegerAtIndex(1), be.getIntegerAtIndex(1)};

        // The current-use temperature ratios exist only with customization bit 0. Nothing is
        // skipped otherwise, because no later field is read with this cursor.
        if((getFirmwareCustomizationNumber() & 1) > 0) {

            mCurrentUseMinTemperatureRatio = be.getIntegerAtIndex(2);
            mCurrentUseMaxTemperatureRatio = be.getIntegerAtIndex(2);
        }
        // Event pages start right after the EE section: for 1.1.0 that is 238 without
        // customization and 248 with it.
        dynamicBufferParseStartIndex += EE_DATA_BASE_BUFFER_BYTE_COUNT;
        // processDynamicFlashBuffers skips over the event pages itself, while gatherTagFileSystem
        // reads them from this same offset. Both rely on mEventFlashPageCount and
        // mEventEEFlashCacheByteCount parsed above.
        processDynamicFlashBuffers(payload, dynamicBufferParseStartIndex);

        mTagFileSystem = gatherTagFileSystem(payload, dynamicBufferParseStartIndex);
        // Dose event data comes from the assembled file system. mDoseEventCount is the number of
        // entries in that list, which getTotalCapEvent returns.
        mDoseEventCounts = mTagFileSystem.GetTotalDoseEventPageCounts();

        mDoseEventTypes = mTagFileSystem.GetTotalDoseEventPageTypes();
        mDoseEventCount = mDoseEventCounts.size();


        be.setBufferIndex(0xab);
        // Each group of four signature bytes is combined most significant first; bytes 12 34 56 78
        // give 0x12345678. The two words are passed to receiveEventDataChecksum.
        long[] mEventDigSig = new long[]{(((long)mEventDataCRCDigSigBuffer[0] & 0xff) << 24) |
                (((long)mEventDataCRCDigSigBuffer[1] & 0xff) << 16) |
                (((long)mEventDataCRCDigSigBuffer[2] & 0xff) << 8) |
                (((long)mEventDataCRCDigSigBuffer[3] & 0xff)),

                (((long)mEventDataCRCDigSigBuffer[4] & 0xff) << 24) |
                (((long)mEventDataCRCDigSigBuffer[5] & 0xff) << 16) |
                (((long)mEventDataCRCDigSigBuffer[6] & 0xff) << 8) |
                (((long)mEventDataCRCDigSigBuffer[7] & 0xff))};

        //calculate the CRC for this content
        mCalcEventDataCRC = calculatEventDataChecksum(mStartTimestamp, mDoseEventTypes, mDoseEventCounts, mStopGlobalCount, mStopTimestamp);
        // mCalcEventDataCRC is built from the parsed content, with mStartTimestamp filling the
        // start slot, and mRecvEventDataCRC from the stored signature. Each method returns 0xFFFF
        // when it cannot form a checksum: the tag has not started, or the signature is blank or
        // inconsistent.
        mRecvEventDataCRC = receiveEventDataChecksum(mEventDigSig);

    }

    /**
     * Same walk as parseFWV_1_1_0_Payload for the 1.0.0 layout. It uses a 100-byte RAM section,
     * has no NDEF intro length byte, and skips 0x0a and 0x07 bytes in the EE section where 1.1.0
     * skips 0x0b and 0x06.
     */
    private void parseFWV_1_0_0_Payload(byte[] payload) {

        int dynamicBufferParseStartIndex = 0;
        ByteParserAssist be = new ByteParserAssist(payload);

        be.setBufferIndex(0);

        mFirmwareVersion = String.format("%d.%d.%d", be.getIntegerAtIndex(1), be.getIntegerAtIndex(1), be.getIntegerAtIndex(1));
        mFirmwareSubVersion = be.getIntegerAtIndex(1);

        mFirmwareCustomizationNumber = be.getIntegerAtIndex(1);
        mHardwareVersion = String.format("%d.%d.%d", be.getIntegerAtIndex(1), be.getIntegerAtIndex(1), be.getIntegerAtIndex(1));
        mBatteryVersion = be.getIntegerAtIndex(1);

        mIMCRFIDProtocolVersion = be.getIntegerAtIndex(1);
        mIMCRFIDProductVersion= be.getIntegerAtIndex(1);
        mNFCProtocolVersion = be.getIntegerAtIndex(1);
        mNFCProductVersion = be.getIntegerAtIndex(1);

        mCOMMAND_API_Version = be.getIntegerAtIndex(1);
        mDATA_API_Version = be.getIntegerAtIndex(1);

        mConnectorHardwareType = be.getIntegerAtIndex(1);

        mMaxGridLineCount = be.getIntegerAtIndex(1);

        mDataSession = be.getIntegerAtIndex(1);
        mTagID = (((long) be.getIntegerAtIndex(1) & 0xff) << 40) |
                                 (((long) be.getIntegerAtIndex(1) & 0xff) << 32) |
                                 (((long) be.getIntegerAtIndex(1) & 0xff) << 24) |
                                 (((long) be.getIntegerAtIndex(1) & 0xff) << 16) |
                                 (((long) be.getIntegerAtIndex(1) & 0xff) <<  8) |
                                 (((long) be.getIntegerAtIndex(1) & 0xff) <<  0);
        mTagIDCRC = be.getIntegerAtIndex(2);
        mReceivedTagCommandCRC = be.getIntegerAtIndex(2);

        be.incBufferIndex(0x0b);
        mLastTestGridLinesUsedBytes =  new int[] {be.getIntegerAtIndex(1), be.getIntegerAtIndex(1), be.getIntegerAtIndex(1), be.getIntegerAtIndex(1), be.getIntegerAtIndex(1)};
        mGridTestStatus = be.getIntegerAtIndex(1);

        be.incBufferIndex(0x08);
        mQAShortCircuitTestResultCode = be.getIntegerAtIndex(1);
        mChallengeRequestBytes = new int[] {be.getIntegerAtIndex(1), be.getIntegerAtIndex(1), be.getIntegerAtIndex(1), be.getIntegerAtIndex(1)};

        mFirmwareMD2SummaryBytes = new int[] {be.getIntegerAtIndex(1), be.getIntegerAtIndex(1), be.getIntegerAtIndex(1), be.getIntegerAtIndex(1)};

        mGlobalCount = be.getIntegerAtIndex(3);
        mLastMeasuredVDD = be.getIntegerAtIndex(1);
        be.incBufferIndex(0x02);
        mLastCommandStatusReg = be.getIntegerAtIndex(2);
        mStatusReg = be.getIntegerAtIndex(2);

        mEEPROMStatusByte = be.getIntegerAtIndex(1);

        Log.i("medic_deb_testing", "------------------ mEEPROMStatusByte: " + mEEPROMStatusByte);

        mEEPROMWriteCount = be.getIntegerAtIndex(3);
        mEEPROMReWriteErrorCount = be.getIntegerAtIndex(1);

        mEEPROMImportantInfoMemoryRecoverCount = be.getIntegerAtIndex(1);
        mEEPROMMaxRetryReachedCount = be.getIntegerAtIndex(1);
        mFlashWriteErrorCount = be.getIntegerAtIndex(1);
        mFlashWriteMaxRetryReachedCount = be.getIntegerAtIndex(1);

        mFlashWriteCount = be.getIntegerAtIndex(2);
        mScanningMainEventFlashPageCorruptedCount = be.getIntegerAtIndex(1);
        mScanningMainAndBackupEventFlashPageCorruptedCount = be.getIntegerAtIndex(1);
        mScanningMainDynamicBufferCorruptedCount = be.getIntegerAtIndex(1);
        mScanningMainAndBackupDynamicBufferCorruptedCount = be.getIntegerAtIndex(1);

        be.incBufferIndex(0x01);

        mEventFlashPageCount = be.getIntegerAtIndex(1);
        mEventEEFlashCacheByteCount = be.getIntegerAtIndex(1);

        mPackageIDDynamicBufferByteCount = be.getIntegerAtIndex(1);
        mKitIDDynamicBufferByteCount = be.getIntegerAtIndex(1);
        mSubjectIDDynamicBufferByteCount = be.getIntegerAtIndex(1);
        mSiteIDDynamicBufferByteCount = be.getIntegerAtIndex(1);
        mStudyIDDynamicBufferByteCount = be.getIntegerAtIndex(1);
        mCustomData1DynamicBufferByteCount = be.getIntegerAtIndex(1);
        mCustomData2DynamicBufferByteCount = be.getIntegerAtIndex(1);
        mConfigLabelDynamicBufferByteCount = be.getIntegerAtIndex(1);
        mECMLabelDynamicBufferByteCount = be.getIntegerAtIndex(1);
        mManufacturerInfoDynamicBufferByteCount = be.getIntegerAtIndex(1);
        // 1.0.0 has no NDEF intro length byte; zero keeps processDynamicFlashBuffers from parsing
        // that buffer.
        mNDEFIntroRecordsDynamicBufferByteCount = 0;

        //There is also a set of fields available if Customization is set, so that should be controlled as well.
        if((getFirmwareCustomizationNumber() & 1) > 0) {

            mTemperatureStatus          = be.getIntegerAtIndex(1);
            mLastThermistorCount        = be.getIntegerAtIndex(2);
            mLastReferenceCount         = be.getIntegerAtIndex(2);
            mLastResistanceRatio        = be.getIntegerAtIndex(2);

            dynamicBufferParseStartIndex += RAM_DATA_TEMPERATURE_ADDON_BYTE_COUNT;
        }

        // The EE section starts at 100 without customization and at 110 with it.
        dynamicBufferParseStartIndex += RAM_DATA_BASE_BUFFER_BYTE_COUNT;
        be.setBufferIndex(dynamicBufferParseStartIndex);

        mActiveMinuteCount = be.getIntegerAtIndex(2);
        mUseCount = be.getIntegerAtIndex(2);
        mTotalEventCount = be.getIntegerAtIndex(2);

        mStartedExpirationDate = be.getIntegerAtIndex(2);

        mMaxActiveMinuteCount = be.getIntegerAtIndex(2);
        mMaxUseCount = be.getIntegerAtIndex(2);
        mMaxTotalEventCount = be.getIntegerAtIndex(2);
        mMaxStartedExpirationDayCount = be.getIntegerAtIndex(2);
        mWarrantyExpirationDayCount = be.getIntegerAtIndex(2);
        be.getIntegerAtIndex(2);
        mQAStatus = be.getIntegerAtIndex(1);
        mQAHeartBeatTimerCount = be.getIntegerAtIndex(2);

        mEEPROMRefreshCount = be.getIntegerAtIndex(1);

        mOperationStateByte = be.getIntegerAtIndex(1);
        mOperationConfigurationByte = be.getIntegerAtIndex(2);
        mNFCWaitTimingConfiguration = be.getIntegerAtIndex(3);

        mTagLCState = be.getIntegerAtIndex(1);
        // One byte fewer is skipped here than in 1.1.0.
        be.incBufferIndex(0x0a);

        if((getFirmwareCustomizationNumber() & 1) > 0) {
            mGlobalMinTemperatureRatio = be.getIntegerAtIndex(2);
            mGlobalMaxTemperatureRatio = be.getIntegerAtIndex(2);
        }
        else {
            be.incBufferIndex(0x04);
        }
        mLineConfigBytes = new int[] {be.getIntegerAtIndex(1), be.getIntegerAtIndex(1), be.getIntegerAtIndex(1), be.getIntegerAtIndex(1), be.getIntegerAtIndex(1), be.getIntegerAtIndex(1), be.getIntegerAtIndex(1), be.getIntegerAtIndex(1), be.getIntegerAtIndex(1), be.getIntegerAtIndex(1)};

        mTagDataVersion = be.getIntegerAtIndex(2);

        // Seven bytes, one more than 1.1.0 skips, so the stop global count lands at the same EE
        // offset in both layouts.
        be.incBufferIndex(0x07);

        mStopGlobalCount = be.getIntegerAtIndex(3);

        mStopTimestamp = be.getIntegerAtIndex(4);

        mEventDataCRCDigSigBuffer = new int[] {be.getIntegerAtIndex(1), be.getIntegerAtIndex(1), be.getIntegerAtIndex(1), be.getIntegerAtIndex(1), be.getIntegerAtIndex(1), be.getIntegerAtIndex(1), be.getIntegerAtIndex(1), be.getIntegerAtIndex(1)};

        be.incBufferIndex(0x0f);

        mStartActiveMinuteCount = be.getIntegerAtIndex(2);

        mStartTimestamp = be.getIntegerAtIndex(4);

        // EEPROM refresh time and average flash erase/write VPP are not used
        be.getIntegerAtIndex(1);

        be.getIntegerAtIndex(1);
        mStartMeasuredVDD = be.getIntegerAtIndex(1);

        // NFC temperature is not used
        be.getIntegerAtIndex(2);

        mUsedLinesBytes = new int[] {be.getIntegerAtIndex(1), be.getIntegerAtIndex(1), be.getIntegerAtIndex(1), be.getIntegerAtIndex(1), be.getIntegerAtIndex(1)};

        if((getFirmwareCustomizationNumber() & 1) > 0) {

            mCurrentUseMinTemperatureRatio = be.getIntegerAtIndex(2);
            mCurrentUseMaxTemperatureRatio = be.getIntegerAtIndex(2);
        }
        // Event pages start at 228 without customization and at 238 with it.
        dynamicBufferParseStartIndex += EE_DATA_BASE_BUFFER_BYTE_COUNT;

       processDynamicFlashBuffers(payload, dynamicBufferParseStartIndex);

        mTagFileSystem = gatherTagFileSystem(payload, dynamicBufferParseStartIndex);
        mDoseEventCounts = mTagFileSystem.GetTotalDoseEventPageCounts();

        mDoseEventTypes = mTagFileSystem.GetTotalDoseEventPageTypes();
        mDoseEventCount = mDoseEventCounts.size();


        be.setBufferIndex(0xab);
        long[] mEventDigSig = new long[]{(((long)mEventDataCRCDigSigBuffer[0] & 0xff) << 24) |
                                 (((long)mEventDataCRCDigSigBuffer[1] & 0xff) << 16) |
                                (((long)mEventDataCRCDigSigBuffer[2] & 0xff) << 8) |
                                (((long)mEventDataCRCDigSigBuffer[3] & 0xff)),

                               (((long)mEventDataCRCDigSigBuffer[4] & 0xff) << 24) |
                               (((long)mEventDataCRCDigSigBuffer[5] & 0xff) << 16) |
                               (((long)mEventDataCRCDigSigBuffer[6] & 0xff) << 8) |
                              (((long)mEventDataCRCDigSigBuffer[7] & 0xff))};

        //calculate the CRC for this content
        mCalcEventDataCRC = calculatEventDataChecksum(mStartTimestamp, mDoseEventTypes, mDoseEventCounts, mStopGlobalCount, mStopTimestamp);
        mRecvEventDataCRC = receiveEventDataChecksum(mEventDigSig);

    }

    @Override
    protected HashMap<Integer, Integer> getLineMap() {
        HashMap<Integer, Integer> lineStates = new HashMap<Integer, Integer>();

        int ctr = 1;
        int lineConfigIndex = 0;

        // each config byte holds the 2 bit states of 4 grid lines
        while (ctr <= mMaxGridLineCount) {
            // Running past the ten config bytes discards the partial map instead of returning it.
            if (lineConfigIndex >= this.mLineConfigBytes.length) {
                return null;
            }
            int configBits = mLineConfigBytes[lineConfigIndex];
            int lineConfigValue = ((int) configBits >> ((3 - ((ctr - 1) % 4)) * 2)) & 0x03;
            lineStates.put(ctr, lineConfigValue);
            if ((ctr % 4) == 0) {
                lineConfigIndex++;
            }
            ctr++;
        }

        // A count of zero or less leaves the map empty, and that is reported as null.
        if (lineStates.size() > 0) {
            return lineStates;
        } else {
            return null;
        }
    }

    public int getIMCRFIDProtoclVersion() {
        return mIMCRFIDProtocolVersion;
    }
    public int getIMCRFIDProductVersion() {
        return mIMCRFIDProductVersion;
    }
    public int getNFCProtoclVersion() {
        return mNFCProtocolVersion;
    }
    public int getNFCProductVersion() {
        return mNFCProductVersion;
    }

    /**
     * Locates and parses the dynamic buffers that follow the event data. Every buffer reference is
     * cleared first, so a zero-length or unreachable buffer reads null afterwards. Each non-zero
     * length is handed, with the current offset, to MedicDynamicBufferInfoV2.processBuffer, whose
     * return value becomes the offset for the next buffer, so the checks must stay in this order.
     * The NDEF intro buffer is last, so its return value is not kept.
     */
    private void processDynamicFlashBuffers(byte[] payload, int startIndex) {

       mPackageIDDynamicBuffer = null;
        mKitIDDynamicBuffer = null;
        mSubjectIDDynamicBuffer = null;
        mSiteIDDynamicBuffer = null;
        mStudyIDDynamicBuffer = null;
        mCustomData1DynamicBuffer = null;
        mCustomData2DynamicBuffer = null;
        mConfigLabelDynamicBuffer = null;
        mECMLabelDynamicBuffer = null;
        mManufacturerInfoDynamicBuffer = null;
        mNDEFIntroRecordsDynamicBuffer = null;

        // When there is no data past the EE section, there is nothing to locate.
        if (payload.length <= startIndex) {
            return;
        }

        // The dynamic buffers follow the event flash pages and the EE flash cache bytes,
        // so skip past all of the event data first.
        int arrayIndex = startIndex + (mEventFlashPageCount * EVENT_FLASH_PAGE_BYTE_COUNT) + mEventEEFlashCacheByteCount;

        // Example: a start of 238 with 3 pages and 40 cache bytes gives 238 + 384 + 40 = 662. If
        // the payload is shorter, every buffer stays null; an index exactly equal to the length
        // still goes on to processBuffer.
        if (arrayIndex > payload.length) {
            return;
        }

        if (mPackageIDDynamicBufferByteCount != 0x00) {
            mPackageIDDynamicBuffer = new MedicDynamicBufferInfoV2(MedicDinamicBufferTypes.PACKAGE_ID);
            arrayIndex = mPackageIDDynamicBuffer.processBuffer(payload, arrayIndex, mPackageIDDynamicBufferByteCount);
        }

        if (mKitIDDynamicBufferByteCount != 0x00) {
            mKitIDDynamicBuffer = new MedicDynamicBufferInfoV2(MedicDinamicBufferTypes.KIT_ID);
            arrayIndex = mKitIDDynamicBuffer.processBuffer(payload, arrayIndex, mKitIDDynamicBufferByteCount);
        }

        if (mSubjectIDDynamicBufferByteCount != 0x00) {
            mSubjectIDDynamicBuffer = new MedicDynamicBufferInfoV2(MedicDinamicBufferTypes.SUBJECT_ID);
            arrayIndex = mSubjectIDDynamicBuffer.processBuffer(payload, arrayIndex, mSubjectIDDynamicBufferByteCount);
        }

        if (mSiteIDDynamicBufferByteCount != 0x00) {
            mSiteIDDynamicBuffer = new MedicDynamicBufferInfoV2(MedicDinamicBufferTypes.SITE_ID);
            arrayIndex = mSiteIDDynamicBuffer.processBuffer(payload, arrayIndex, mSiteIDDynamicBufferByteCount);
        }

        if (mStudyIDDynamicBufferByteCount != 0x00) {
            mStudyIDDynamicBuffer = new MedicDynamicBufferInfoV2(MedicDinamicBufferTypes.STUDY_ID);
            arrayIndex = mStudyIDDynamicBuffer.processBuffer(payload, arrayIndex, mStudyIDDynamicBufferByteCount);
        }

        if (mCustomData1DynamicBufferByteCount != 0x00) {
            mCustomData1DynamicBuffer = new MedicDynamicBufferInfoV2(MedicDinamicBufferTypes.CUSTOM_DATA1);
            arrayIndex = mCustomData1DynamicBuffer.processBuffer(payload, arrayIndex, mCustomData1DynamicBufferByteCount);
        }

        if (mCustomData2DynamicBufferByteCount != 0x00) {
            mCustomData2DynamicBuffer = new MedicDynamicBufferInfoV2(MedicDinamicBufferTypes.CUSTOM_DATA2);
            arrayIndex = mCustomData2DynamicBuffer.processBuffer(payload, arrayIndex, mCustomData2DynamicBufferByteCount);
        }

        if (mConfigLabelDynamicBufferByteCount != 0x00) {
            mConfigLabelDynamicBuffer = new MedicDynamicBufferInfoV2(MedicDinamicBufferTypes.CONFIG_LABEL);
            arrayIndex = mConfigLabelDynamicBuffer.processBuffer(payload, arrayIndex, mConfigLabelDynamicBufferByteCount);
        }

        if (mECMLabelDynamicBufferByteCount != 0x00) {
            mECMLabelDynamicBuffer = new MedicDynamicBufferInfoV2(MedicDinamicBufferTypes.ECM_LABEL);
            arrayIndex = mECMLabelDynamicBuffer.processBuffer(payload, arrayIndex, mECMLabelDynamicBufferByteCount);
        }

        if (mManufacturerInfoDynamicBufferByteCount != 0x00) {
            mManufacturerInfoDynamicBuffer = new MedicDynamicBufferInfoV2(MedicDinamicBufferTypes.MANUFACTURER_INFO);
            arrayIndex = mManufacturerInfoDynamicBuffer.processBuffer(payload, arrayIndex, mManufacturerInfoDynamicBufferByteCount);
        }

        if (mNDEFIntroRecordsDynamicBufferByteCount != 0x00) {
            mNDEFIntroRecordsDynamicBuffer = new MedicDynamicBufferInfoV2(MedicDinamicBufferTypes.NDEF_INTRO_RECORDS);
            mNDEFIntroRecordsDynamicBuffer.processBuffer(payload, arrayIndex, mNDEFIntroRecordsDynamicBufferByteCount);
        }
    }

    /**
     * Slices the event area into MedicDataPage objects and collects them in a new
     * MedicTagFileSystem. Full pages are numbered from 0 upward, each taking 128 bytes from
     * startIndex. The EE flash cache page, if present, takes the next number and the following
     * mEventEEFlashCacheByteCount bytes. Each slice goes through parsePageData before AddPage.
     */
    private MedicTagFileSystem gatherTagFileSystem(byte[] payload, int startIndex) {

        // Create a Data Structure to hold the event pages with the same page size as the other flash
        MedicTagFileSystem tagFileSystem = new MedicTagFileSystem(EVENT_FLASH_PAGE_BYTE_COUNT >> 2);


        // startIndex marks the start of the current page and arrayIndex its end; both advance by
        // 128 on each pass.
        int currentPageNumber = 0x00;
        int arrayIndex = startIndex;

        for (int i = 0x00; i < mEventFlashPageCount; i++) {

            // Arrays.copyOfRange throws when the start lies past the array, so the loop stops
            // there. A start inside the payload but less than 128 bytes from its end yields a page
            // padded with zero bytes.
            if (startIndex > payload.length) {
                break;
            }

            MedicTagFileSystem.FlashDoseEventPage doseEventPage = new MedicTagFileSystem.FlashDoseEventPage(currentPageNumber);
            arrayIndex += EVENT_FLASH_PAGE_BYTE_COUNT;

            tagFileSystem.AddPage(
                parsePageData(
                    Arrays.copyOfRange(payload, startIndex, arrayIndex),
                    doseEventPage));

            currentPageNumber++;
            startIndex = arrayIndex;
        }

        // a cache page needs at least the 8 byte page header and must start inside the payload
        if(mEventEEFlashCacheByteCount >= 8 && arrayIndex <= payload.length) {
            // arrayIndex is the end of the last full page, or the original start if there were no
            // pages. A cache slice running past the payload is padded with zero bytes by
            // copyOfRange.
            MedicTagFileSystem.EEFlashCacheDoseEventPage doseEventPage =
                new MedicTagFileSystem.EEFlashCacheDoseEventPage(currentPageNumber);
            tagFileSystem.AddPage(
                    parsePageData(
                        Arrays.copyOfRange(payload, arrayIndex, (arrayIndex + mEventEEFlashCacheByteCount)),
                        doseEventPage));

        }

        return tagFileSystem;
    }

    // Note: parsePageData will check for one bit ECC error
    private MedicDataPage parsePageData(byte[] pageBytes, MedicDataPage page) {
        // Page layout: bytes 0-1 hold a CRC16 over bytes 2 to the end, bytes 2-4 the packed even
        // and odd ECC codes, byte 5 the flags, bytes 6-7 the data bit count, and bytes 8 onward
        // the encoded event data; the ECC covers bytes 5 to the end. On a CRC mismatch, a one-bit
        // error in the data or in the ECC code is repaired if possible and the CRC is recomputed.
        // Only a matching CRC leads to decoding and decompression. decodedData is reused for every
        // 8-byte block.
        long [] decodedData = new long[2];

        // Parse out header check sum and ecc code
        int headerCheckSum = ((pageBytes[0] &0xff) << 8) | (pageBytes[1] & 0xff);
        // The CRC input starts at byte 2, so it covers the ECC codes as well as the flags, bit
        // count and data.
        int originalPageCRCCheckSum = CRC.GenerateChecksumCRC16(CRC.ByteSwap(Arrays.copyOfRange(pageBytes, 2, pageBytes.length)));
        byte[] ecmData = Arrays.copyOfRange(pageBytes, 5, pageBytes.length);
        // The even code is byte 4 shifted up 3 bits with the low 3 bits of byte 2 below it; the
        // odd code is bits 3-5 of byte 2 with byte 3 shifted up 3 bits. Each is truncated to one
        // byte.
        byte pageECMEven =  (byte) ((((pageBytes[4]) << 3) | (pageBytes[2]) & 7) & 0xff);
        byte pageECMOdd =   (byte) ((((pageBytes[2]) >> 3) & 7 | (pageBytes[3]) << 3) & 0xff);

        // The codes are recomputed from the received bytes 5 onward. Comparing them with the
        // stored codes shows whether a single flipped bit lies in the data or in the codes.
        byte[] originalPageECCCode = MedicECC.ComputeECCCode(ecmData);
        byte  originalPageECMEven = originalPageECCCode[MedicECC.ECC_CODE_RESULT_INDEX_EVEN];
        byte originalPageECMOdd = originalPageECCCode[MedicECC.ECC_CODE_RESULT_INDEX_ODD];

        boolean isPageECCRecovered = false;
        // check if headerCheckSum is ok
        if (headerCheckSum != originalPageCRCCheckSum) {

            //check if one bit ECC Error
            if (MedicECC.IsECCDataIn1BitError(pageECMEven, pageECMOdd, originalPageECMEven,  originalPageECMOdd)) {
                isPageECCRecovered = true;

                // Corrected copy of bytes 5 to the end. Header bytes 0-4 are prepended unchanged,
                // so every byte keeps its offset.
                byte[] eccRecoveredData = MedicECC.GetECC1BitErrorCorrectData(ecmData, pageECMEven, pageECMOdd, originalPageECMEven,  originalPageECMOdd);

                //construct new page bytes : header 5 bytes + payload
                byte[] eccRecoveredHeaderData = Arrays.copyOfRange(pageBytes, 0, 5);
                byte[] eccRecoveredPageBytes = new byte[eccRecoveredHeaderData.length + eccRecoveredData.length];
                System.arraycopy(eccRecoveredHeaderData, 0, eccRecoveredPageBytes, 0, eccRecoveredHeaderData.length);
                System.arraycopy(eccRecoveredData, 0, eccRecoveredPageBytes, eccRecoveredHeaderData.length, eccRecoveredData.length);
                pageBytes = eccRecoveredPageBytes;

            } // else if ECC Code is in 1 bit error
            else if (MedicECC.IsECCCodeIn1BitError(pageECMEven, pageECMOdd, originalPageECMEven,  originalPageECMOdd)) {
                // no event data was damaged, so just repair the ECC header bytes

                pageBytes[2] = (byte)((int)(originalPageECMOdd & 7) << 3 | (originalPageECMEven & 7) & 0xff);
                // Bytes 2 to 4 are rebuilt from the recomputed codes with the inverse of the
                // packing above, so the second CRC check sees the corrected header.
                pageBytes[3] = (byte)(originalPageECMOdd >> 3 & 0xff);
                pageBytes[4] = (byte)(originalPageECMEven >> 3 & 0xff);

                isPageECCRecovered = true;
            }

            // Test again if header check sum match
            originalPageCRCCheckSum = CRC.GenerateChecksumCRC16(CRC.ByteSwap(Arrays.copyOfRange(pageBytes, 2, pageBytes.length)));
        }

        // Continue page parsing
        byte headerFlags = pageBytes[5];
        // Flags are recorded for every page, corrupted or not.
        page.SetPageFlags(headerFlags & 0xff);

        // The stored CRC in bytes 0-1 is never rewritten, so a repair only counts if the
        // recomputed CRC now equals it.
        if(headerCheckSum == originalPageCRCCheckSum) {
            if (isPageECCRecovered)
                page.SetECCRecovered();
            // Big-endian 16-bit bit count from bytes 6-7; for example, 00 40 is 64 bits, which is
            // two 32-bit events.
            int dataBitCount = ((int)pageBytes[6] & 0xFF) << 8 | (((int)pageBytes[7]) & 0xFF);

            // skip the 8 byte page header
            byte[] dataBytes = Arrays.copyOfRange(pageBytes, 8, pageBytes.length);

            // Decode the data bytes in blocks of 8 bytes
            for(int index = 0; index < (dataBytes.length / 8); index++) {

                // the upper three bytes are combined as an int, which is sign extended to long
                decodedData[0] = (long)((dataBytes[(int)(index * 8) + 3] & 0xFF) << 24
                        | (dataBytes[(int)(index * 8) + 2] & 0xFF) << 16
                        | (dataBytes[(int)(index * 8) + 1] & 0xFF) << 8);
                // Each block is read as two 32-bit words with the last byte most significant, so
                // bytes 01 02 03 04 give 0x04030201. A trailing group of fewer than 8 bytes is
                // left undecoded.
                decodedData[0] |= (((long)dataBytes[(int)(index * 8) + 0] & 0xFF) & 0xFFFFFFFFL);

                decodedData[1] = (long)((dataBytes[(int)(index * 8) + 7] & 0xFF) << 24
                        | (dataBytes[(int)(index * 8) + 6] & 0xFF) << 16
                        | (dataBytes[(int)(index * 8) + 5] & 0xFF) << 8);
                decodedData[1] |= (((long)dataBytes[(int)(index * 8) + 4] & 0xFF) & 0xFFFFFFFFL);

                // NFCCommAuthentication.decode transforms the two words. Its result is written
                // back most significant byte first, so 0x0A0B0C0D becomes bytes 0A 0B 0C 0D, the
                // order that decompressPageEventData reads.
                decodedData = NFCCommAuthentication.decode(decodedData);

                dataBytes[(int)(index * 8) + 0] = (byte)((decodedData[0] & 0xFF000000) >> 24);
                dataBytes[(int)(index * 8) + 1] = (byte)((decodedData[0] & 0x00FF0000) >> 16);
                dataBytes[(int)(index * 8) + 2] = (byte)((decodedData[0] & 0x0000FF00) >> 8);
                dataBytes[(int)(index * 8) + 3] = (byte)(decodedData[0] & 0x000000FF);

                dataBytes[(int)(index * 8) + 4] = (byte)((decodedData[1] & 0xFF000000) >> 24);
                dataBytes[(int)(index * 8) + 5] = (byte)((decodedData[1] & 0x00FF0000) >> 16);
                dataBytes[(int)(index * 8) + 6] = (byte)((decodedData[1] & 0x0000FF00) >> 8);
                dataBytes[(int)(index * 8) + 7] = (byte)((decodedData[1] & 0x000000FF) & 0xFF);

            }


            // The header bit count, not the byte length, decides how many events are taken.
            DecompressedPageEventData decompressedData = decompressPageEventData(dataBitCount, dataBytes);

            page.SetDataBitCount(dataBitCount);
            page.SetDoseEventTypes(decompressedData.mPageEventTypes);
            page.SetDoseEventGlobalCounts(decompressedData.mPageEventGcs);

        } else {

            // A page that still fails the CRC keeps only its flags and bit count; its event arrays
            // are not set.
            page.SetCorrupted();
            int dataBitCount;
            dataBitCount = ((int)pageBytes[6] & 0xFF) << 8;
            dataBitCount |= pageBytes[7] & 0xFF;
            page.SetDataBitCount(dataBitCount);
        }

        return page;
    }

    /**
     * Holds one page's events as parallel arrays, where entry i of mPageEventTypes and
     * mPageEventGcs describes the same event. It starts with empty arrays, so a page without
     * events yields zero-length arrays rather than null.
     */
    private class DecompressedPageEventData {
        private int[] mPageEventGcs;
        private int[] mPageEventTypes;

        DecompressedPageEventData() {
            mPageEventGcs = new int[0];
            mPageEventTypes = new int[0];
        }

        /**
         * Replaces both arrays with new ones of the given length, which the caller then fills.
         */
        private void setPageArrays(int pageCount) {
            mPageEventGcs = new int[pageCount];
            mPageEventTypes = new int[pageCount];
        }
    }

    /**
     * Splits the decoded data into fixed 32-bit records, each an 8-bit event type followed by a
     * 24-bit global count, most significant bit first. For example, bit count 0x40 with bytes 05
     * 00 01 2C 07 00 01 2D gives types 5 and 7 with global counts 300 and 301. Leftover bits below
     * 32 are ignored.
     */
    public DecompressedPageEventData decompressPageEventData(int pageDataBitCount, byte[] pageDataBytes) {

        int bitCountProcess = pageDataBitCount;
        int eventCount = 0;
        int byteArrayIndex = 0x00;
        DecompressedPageEventData decompressedData = new DecompressedPageEventData();


        // Don't bother with an empty page
        if (pageDataBitCount < 0x20) {
            return decompressedData;
        }

        ArrayList<Integer> eventGlobalCounts = new ArrayList<Integer>();
        ArrayList<Integer>eventTypes = new ArrayList<Integer>();

        // each event is an 8 bit type followed by a 24 bit global count
        while (bitCountProcess >= 0x20) {

            // Offsets are in bits, and each record is 32 bits, so every read starts on a byte
            // boundary. If the bit count claims more records than the bytes hold, the missing
            // bytes read as 0xFF.
            int eventType =  GetBits(pageDataBytes, byteArrayIndex, 8);
            byteArrayIndex += 8;

            int eventGlobalCount =  GetBits(pageDataBytes, byteArrayIndex, 24);
            byteArrayIndex += 24;

            eventTypes.add(eventType);
            eventGlobalCounts.add(eventGlobalCount);

            bitCountProcess -= 0x20;
            eventCount++;
        }

        // The lists are copied into plain arrays once the event count is known.
        decompressedData.setPageArrays(eventCount);

        for (int currentEventIndex = 0x00; currentEventIndex < eventCount; currentEventIndex++) {
            decompressedData.mPageEventGcs[currentEventIndex] = eventGlobalCounts.get(currentEventIndex);
            decompressedData.mPageEventTypes[currentEventIndex] = eventTypes.get(currentEventIndex);
        }

        return decompressedData;
    }

    /**
     * Returns bitCount bits starting at bit bitStreamOffset, counting from the most significant
     * bit of each byte. It loads four bytes, beginning with the byte that holds the offset, as a
     * big-endian int, shifts the wanted field down to the bottom and masks it. The field must fit
     * within those 32 bits, and bitCount must be below 32 because 1 << 32 wraps to 1 in Java.
     */
    private int GetBits(
            byte[] dataBytes,
            int bitStreamOffset,
            int bitCount) {

        int dataBytesIndex = bitStreamOffset / 0x08;
        int value = 0;

        // bytes past the end of the data read as 0xFF
        try{ value |= (0xFF000000 & ((dataBytes[dataBytesIndex] & 0xff) << 0x18)); } catch (ArrayIndexOutOfBoundsException e) {value |= 0xFF000000;}
        try{ value |= (0x00FF0000 & ((dataBytes[dataBytesIndex + 1] & 0xff) << 0x10)); } catch (ArrayIndexOutOfBoundsException e) {value |= 0x00FF0000;}
        try{ value |= (0x0000FF00 & ((dataBytes[dataBytesIndex + 2] & 0xff) << 0x08)); } catch (ArrayIndexOutOfBoundsException e) {value |= 0x0000FF00;}
        try{ value |= ((dataBytes[dataBytesIndex + 3] & 0xff) & 0x000000FF); } catch (ArrayIndexOutOfBoundsException e) {value |= 0x000000FF;}

        int bitInByteSelector = 0x00;
        bitInByteSelector = (bitStreamOffset % 0x08);

        // Example: offset 8 with bitCount 24 loads bytes 1 to 4 with bit 0 of the byte, so the
        // shift is 31 - 23 = 8, leaving the top 24 bits. Offset 0 with bitCount 8 shifts by 24,
        // leaving byte 0.
        int rightShift = (0x1F - bitInByteSelector) - (bitCount - 0x01);
        value = (value >> rightShift);

        // The right shift is arithmetic and can pull in sign bits; the mask, 0xFF for 8 bits,
        // removes them.
        int AND_Mask = (0x01 << bitCount) - 0x01;
        value = (value & AND_Mask);

        return value;
    }

    /**
     * Builds the byte sequence the checksum covers and returns its CRC16. The sequence is four
     * bytes of the start value, then one type byte and three count bytes per event, then, only on
     * a stopped tag, three bytes of stop global count and four of stop timestamp, all most
     * significant first. Example: start 0x10 and one event of type 2 with count 0x105 on a running
     * tag give 00 00 00 10 02 00 01 05.
     */
    private int calculatEventDataChecksum(long startGlobalCount, ArrayList<Integer> eventTypes, ArrayList<Integer> eventCounts, Integer stopGlobalCount, long stopTimestamp) {
        ArrayList<Byte> packetInfoDataBytes = new ArrayList<Byte>();

        if (!this.isTagModeStarted()) {
            return 0xFFFF;
        }


        //add the data highest byte first

        //add the TagStartTime
        packetInfoDataBytes.add((byte)((startGlobalCount & 0xff000000) >> 24));
        packetInfoDataBytes.add((byte)((startGlobalCount & 0xff0000) >> 16));
        packetInfoDataBytes.add((byte)((startGlobalCount & 0xff00) >> 8));
        packetInfoDataBytes.add((byte)(startGlobalCount & 0xff));

        // The loop stops at the shorter of the two lists, so unmatched entries are left out.
        for (int x = 0x00; x < eventTypes.size() && x < eventCounts.size(); x++) {

            int eventType = eventTypes.get(x);
            int eventCount = eventCounts.get(x);


            packetInfoDataBytes.add((byte)(eventType & 0xff));

            packetInfoDataBytes.add((byte)((eventCount & 0xff0000) >> 16));
            packetInfoDataBytes.add((byte)((eventCount & 0xff00) >> 8));
            packetInfoDataBytes.add((byte)(eventCount & 0xff));



        }

       // A null stop count leaves the stop part out even on a stopped tag.
       if (this.isTagStopped() && (stopGlobalCount != null) ) {
           int minute = stopGlobalCount;


           packetInfoDataBytes.add((byte)((minute & 0xff0000)>>16));
           packetInfoDataBytes.add((byte)((minute & 0xff00)>>8));
           packetInfoDataBytes.add((byte)(minute & 0xff));


           // The byte cast keeps only the low 8 bits of the shifted value, so this top byte needs
           // no mask.
           packetInfoDataBytes.add((byte)(stopTimestamp>>24));
           packetInfoDataBytes.add((byte)((stopTimestamp & 0x00ff0000)>>16));
           packetInfoDataBytes.add((byte)((stopTimestamp & 0x0000ff00)>>8));
           packetInfoDataBytes.add((byte)(stopTimestamp & 0x000000ff));

       }



        return CRC.GenerateChecksumCRC16(packetInfoDataBytes);

    }

    /**
     * True for the six stopped states (button, command, max events, max active time, min VDD, PC
     * stopped). Any other value, including unknown ones, counts as not stopped.
     */
    @Override
    public boolean isTagStopped() {
        boolean result;
        switch (mTagLCState){
            case TAG_STOPPED_BUTTON_LC_STATE:
            case TAG_STOPPED_COMMAND_LC_STATE:
            case TAG_STOPPED_MAX_EVENT_LC_STATE:
            case TAG_STOPPED_MAX_ACTIVE_TIME_LC_STATE:
            case TAG_STOPPED_MIN_VDD_REACHED_LC_STATE:
            case TAG_PC_STOPPED_LC_STATE:
                result = true;
                break;
            default:
                result = false;
        }
        return result;
    }


    /**
     * Rebuilds the 16-bit checksum stored on the tag. An all-ones or all-zero signature counts as
     * unwritten and gives 0xFFFF. Otherwise the words are decoded, and the checksum appears twice:
     * in the upper 16 bits of the first word and the lower 16 bits of the second. It is returned
     * only when both copies agree; decoded 0xABCD0000 and 0x0000ABCD give 0xABCD, while a mismatch
     * gives 0xFFFF.
     */
    private int receiveEventDataChecksum(long[] eventDigSig) {

        int eventDataChecksum = 0xFFFF;
        long validator = eventDigSig[0] & 0xFFFFFFFFL;
        long two = eventDigSig[1] & 0xFFFFFFFFL;
        // The two words are joined into one 64-bit value only for the blank check.
        validator = ((validator << 32) & 0xFFFFFFFF00000000l) | two;
        if (validator == 0xFFFFFFFFFFFFFFFFl || validator == 0x00l) {
        }
        else {// decrypt the event data digital signature
            long[] decoded = NFCCommAuthentication.decode(eventDigSig);

            int dec1 = (int) ((decoded[0] >> 16) & 0x00FFFF);
            int dec2 = (int)(decoded[1] & 0x00FFFF);
            return dec1 == dec2 ? dec1 : eventDataChecksum;
        }

        return eventDataChecksum;
    }

    /**
     * Returns the stored list itself, so any change a caller makes shows up here too.
     */
    public ArrayList<Integer> getEventGlobalTypes() {
        return mDoseEventTypes;
    }

    @Override
    protected boolean isTagReset() {
        // Only state 1 counts as reset.
        return (mTagLCState == TAG_RESET_LC_STATE);
    }

    @Override
    protected boolean isTagModeStarted() {

        // Stopped states count as started too, which lets the event checksum be computed for
        // stopped tags.
        if ( isTagStopped() ) {
            return true;
        }
        switch (mTagLCState){
            case TAG_STARTED_NOT_RECORDING_LC_STATE:
            case TAG_STARTED_RECORDING_LC_STATE:
            case TAG_PC_STARTED_LC_STATE:
            case TAG_RESTARTED_NOT_RECORDING_LC_STATE:
            case TAG_RESTARTED_RECORDING_LC_STATE:
            case TAG_PC_RESTARTED_LC_STATE:
                return true;
            default:
                return  false;
        }
    }

    @Override
    protected Integer getUserExpirationRunDayCount() {
        // The raw field is returned unscaled; 0 and 65535 both mean no limit and give null.
        if (mMaxActiveMinuteCount == 0 || mMaxActiveMinuteCount == 65535) {
            return null;
        }
        else {
            return mMaxActiveMinuteCount;
        }
    }

    @Override
    protected boolean isTagIDSane() {

        // Rebuilds the six tag ID bytes most significant first, as parsing assembled them, runs
        // CRC16 over them through CRC.ByteSwap, and compares the result with the CRC stored after
        // the ID. The first mask also has low bits set, but the shift right by 40 discards them.
        long ulID = getTagID();

        byte tagIDBytes[] = new byte[]{(byte)(int)((ulID & 0xff00000000ffl) >> 40),
        (byte)(int)((ulID & 0xff00000000l) >> 32),
        (byte)(int)((ulID & 0xff000000l) >> 24),
        (byte)(int)((ulID & 0xff0000l) >> 16),
        (byte)(int)((ulID & 0xff00l) >> 8),
        (byte)(int)(ulID & 0xff)};

        int checksum = CRC.GenerateChecksumCRC16(CRC.ByteSwap(tagIDBytes));

        if (mTagIDCRC != checksum) {

            return false;
        }

        return true;
    }

    @Override
    protected boolean isEEPROMSane() {
        // The byte mask sign-extends to 0xFFFFFFC0 in int arithmetic, so either of the two top
        // bits of the status byte, or any higher bit, marks the EEPROM as not sane.
        return (mEEPROMStatusByte & EEPROM_STATUS_CORRUPTED_BIT_MASK) == 0 ? true : false;
    }

    public int getEEPROMRefreshCount() {
        return mEEPROMRefreshCount;
    }

    public int getScanningMainEventFlashPageCorruptedCount() {
        return mScanningMainEventFlashPageCorruptedCount;
    }

    public int getScanningMainAndBackupEventFlashPageCorruptedCount() {
        return mScanningMainAndBackupEventFlashPageCorruptedCount;
    }

    public int getScanningMainDynamicBufferCorruptedCount() {
        return mScanningMainDynamicBufferCorruptedCount;
    }

    public int getScanningMainAndBackupDynamicBufferCorruptedCount() {
        return mScanningMainAndBackupDynamicBufferCorruptedCount;
    }

    public int GetUseCount() { return mUseCount; }
    public int GetTotalEventCount() { return mTotalEventCount; }
    public int GetStartedExpirationDate() { return mStartedExpirationDate; }
    /**
     * Scales the raw field by 256 without the 65535 check that getMaxActiveMinuteCount makes: a
     * raw 65535 gives 16776960 here but 0 there.
     */
    public int GetMaxActiveMinuteCount() { return mMaxActiveMinuteCount * 256; }
    public int GetMaxUseCount() { return mMaxUseCount; }
    public int GetMaxTotalEventCount() {return  mMaxTotalEventCount; }
    public int GetMaxStartedExpirationDayCount() { return  mMaxStartedExpirationDayCount; }
    public int GetWarrantyExpirationDayCount() { return  mWarrantyExpirationDayCount;}

    public int getOperationConfigurationByte() {
        return mOperationConfigurationByte;
    }

    public int getNFCWaitTimingConfiguration() {
        return mNFCWaitTimingConfiguration;
    }

    public int getQAHeartBeatTimerCount() {
        return mQAHeartBeatTimerCount;
    }

    public boolean isHeartBeatTimerQATestPassed() {
        // A set bit means the heart beat timer test passed; the sibling getters below test the
        // other QA bits the same way.
        return (mQAStatus & QA_HEART_BEAT_TEST_BITMASK) > 0 ? true : false;
    }

    public boolean  isTemperatureQATestPassed() {
        return ((mQAStatus & QA_TEMPERATURE_TEST_BITMASK) > 0 ? true : false);
    }

    public boolean  isShortCircuitQATestPassed() {
        return ((mQAStatus & QA_SHORT_CIRCUIT_TEST_BITMASK) > 0 ? true : false);
    }

    public boolean  isFullConnectorQATestPassed() {
        return ((mQAStatus & QA_FULL_CONNECTOR_TEST_BITMASK) > 0 ? true : false);
    }

    public boolean  isNFCCommandQATestPassed() {
        return ((mQAStatus & QA_NFC_TEST_BITMASK) > 0 ? true : false);
    }

    public boolean  isGridLineConfigTestPassed() {
        return ((mQAStatus & QA_GRID_LINE_CONFIG_TEST_BITMASK) > 0 ? true : false);
    }

    public MedicNFCBTLEStateStatusFlags getStateStatusFlags() {

        // Splits both registers into booleans. The argument order must match the
        // MedicNFCBTLEStateStatusFlags constructor: the first seven come from mStatusReg and the
        // rest from mLastCommandStatusReg.
        MedicNFCBTLEStateStatusFlags statusFlags = new MedicNFCBTLEStateStatusFlags(
                (mStatusReg & STATUS_REG_HEART_BEAT_TIMER_NOT_STARTED_BITMASK) > 0,
                (mStatusReg & STATUS_REG_PFM_OPCODE_MD2_FAILED_BITMASK) > 0,
                (mStatusReg & STATUS_REG_HLVD_MIN_VDD_REACHED_BITMASK) > 0,
                (mStatusReg & STATUS_REG_MAX_LIFETIME_EVENTS_RECORDED_BITMASK) > 0,
                (mStatusReg & STATUS_REG_GRID_CONNECTION_QA_ON_START_ERROR_BITMASK) > 0,
                (mStatusReg & STATUS_REG_GRID_LINE_CONFIGURATION_NOT_SPECIFIED_BITMASK) > 0,
                (mStatusReg & STATUS_REG_COMMAND_CRC_AVAILABLE_BITMASK) > 0,
                (mLastCommandStatusReg & STATUS_REG_LAST_COMMAND_CRC_FAILED_BITMASK) > 0,
                (mLastCommandStatusReg & STATUS_REG_LAST_COMMAND_FORMAT_FAILED_BITMASK )> 0,
                (mLastCommandStatusReg & STATUS_REG_LAST_COMMAND_MAX_BYTE_COUNT_REACHED_BITMASK) > 0,
                (mLastCommandStatusReg & STATUS_REG_LAST_COMMAND_TAG_ID_MISMATCH_BITMASK) > 0,
                (mLastCommandStatusReg & STATUS_REG_LAST_COMMAND_STATE_ERROR_BITMASK) > 0,
                (mLastCommandStatusReg & STATUS_REG_LAST_COMMAND_INPUT_NOT_VALID_BITMASK) > 0,
                (mLastCommandStatusReg & STATUS_REG_LAST_COMMAND_AUTHORIZATION_FAILED_BITMASK) > 0,
                (mLastCommandStatusReg & STATUS_REG_LAST_COMMAND_AUTHENTICATION_FAILED_BITMASK)  > 0,
                (mLastCommandStatusReg & STATUS_REG_LAST_COMMAND_NOT_STARTED_MAX_USE_COUNT_BITMASK)  > 0,
                (mLastCommandStatusReg & STATUS_REG_LAST_COMMAND_NOT_STARTED_MAX_TOTAL_EVENT_COUNT_BITMASK)  > 0,
                (mLastCommandStatusReg & STATUS_REG_LAST_COMMAND_NOT_STARTED_MAX_ACTIVE_MINUTE_COUNT_BITMASK)  > 0,
                (mLastCommandStatusReg & STATUS_REG_LAST_COMMAND_NOT_STARTED_QA_NOT_PASSED)  > 0
                );

        return statusFlags;

    }

    protected MedicTagFileSystem GetTagFileSystem() {
        return mTagFileSystem;
    }

    public int[] getChallengeRequestBytes() {
        // Returns the array itself rather than a copy.
        return mChallengeRequestBytes;
    }

    public int getTagLCState() {
        return mTagLCState;
    }

    public Integer getWarrantyExpirationDayCount() {
        // 0 and 0xFFFF mean not set and give null.
        return mWarrantyExpirationDayCount == 0 || mWarrantyExpirationDayCount == 0xFFFF ? null : mWarrantyExpirationDayCount;
    }

    //get the event count
    public int getTotalCapEvent() {
        return mDoseEventCount;
    }

    public int getMaxTotalEventCount()
    {
        return mMaxTotalEventCount;
    }

    public int getMaxActiveMinuteCount() {
        // 65535 means no limit and gives 0; any other value is multiplied by 256, so a raw 10
        // returns 2560.
        int activeMinuteCount = mMaxActiveMinuteCount;
        if (activeMinuteCount == 65535) {
            return 0;
        }
        else{
            return activeMinuteCount * 256;
        }
    }

    public Integer getStartedExpirationDate() {
        // 0 means no date and gives null.
        return mStartedExpirationDate == 0 ? null : mStartedExpirationDate;
    }
    public int GetEEPROMStatusByte() {
        return mEEPROMStatusByte;
    }
    public int GetEEPROMReWriteErrorCount() {
        return mEEPROMReWriteErrorCount;
    }
    public int GetEEPROMImportantInfoMemoryRecoverCount() {
        return mEEPROMImportantInfoMemoryRecoverCount;
    }
    public int GetFlashWriteErrorCount() {
        return mFlashWriteErrorCount;
    }
    public int GetFlashWriteMaxRetryReachedCount() { return mFlashWriteMaxRetryReachedCount; }
    public int GetKnownBTLEState() { return mKnownBTLEState; }

    public int getOperationStateByte() { return mOperationStateByte; }

    private VoltageRange mapSelToVoltageRange(int sel)
    {
        // Maps a VDD selector to a voltage band. 255 gives null, 254 the band below 1.85 V, and 0
        // to 7 the bands from 1.85 V up to 3.4 V. Any other value, negative ones included, gives
        // 3.4 to 5.0 V.
        VoltageRange result = null;
        if (sel == 255) result = null;
        else if (sel == 254) result = new VoltageRange(0.0f, 1.85f);
        else if (sel == 0) result = new VoltageRange(1.85f, 2.06f);
        else if (sel == 1) result = new VoltageRange(2.06f, 2.26f);
        else if (sel == 2) result = new VoltageRange(2.26f, 2.47f);
        else if (sel == 3) result = new VoltageRange(2.47f, 2.57f);
        else if (sel == 4) result = new VoltageRange(2.57f, 2.78f);
        else if (sel == 5) result = new VoltageRange(2.78f, 2.88f);
        else if (sel == 6) result = new VoltageRange(2.88f, 3.09f);
        else if (sel == 7) result = new VoltageRange(3.09f, 3.4f);
        else result = new VoltageRange(3.4f, 5.0f);

        return result;
    }

    public VoltageRange getLastMeasuredVddVoltageRange() {
        // Uses the selector read from the RAM section.
        return mapSelToVoltageRange(mLastMeasuredVDD);
    }

    public VoltageRange getStartMeasuredVddVoltageRange() {
        // Uses the selector read from the EE section alongside the start values.
        return mapSelToVoltageRange(mStartMeasuredVDD);
    }

}
