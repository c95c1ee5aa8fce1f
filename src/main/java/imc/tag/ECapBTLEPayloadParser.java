/*
 * Decodes the raw memory dump read from a BTLE eCap tag into typed fields for firmware 1.0.0 and
 * 1.1.0, and refuses any other version. The constructor picks a version-specific parser, which
 * reads the RAM header and the EE block with a sequential ByteParserAssist cursor. It then slices
 * the flash region that follows into 128-byte dose-event pages plus an EE flash cache page, and
 * into the dynamic buffers. Each page is CRC-checked, ECC-repaired where possible, block-decoded
 * with NFCCommAuthentication and delta-decompressed into dose-event global counts. Finally it
 * computes an event-data CRC16 from those counts and decodes the tag's stored CRC for comparison.
 * The getters and state predicates only read fields set during construction.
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

public class ECapBTLEPayloadParser extends ECMPayloadParser {

    public static final int API_VERSION_0 = 0;
    /**
     * Top two bits of the EEPROM status byte; isEEPROMSane treats the EEPROM as corrupted when
     * either bit is set, e.g. 0x40 or 0x80.
     */
    public static final byte EEPROM_STATUS_CORRUPTED_BIT_MASK = (byte)0b11000000;

    /**
     * Size of each event flash page in the dump. gatherTagFileSystem advances by this amount per
     * page, and processDynamicFlashBuffers skips mEventFlashPageCount of these to reach the
     * dynamic buffers.
     */
    public static  final int EVENT_FLASH_PAGE_BYTE_COUNT = 128;
    /**
     * Length of the EE data block, which is added after the RAM block to find where flash data
     * starts in the payload.
     */
    public static final int EE_DATA_BASE_BUFFER_BYTE_COUNT = 128;
    public static final int RAM_DATA_BASE_BUFFER_START_ADDRESS = 0;
    /**
     * RAM block length for firmware 1.0.0 without the temperature add-on; the EE block starts
     * right after it.
     */
    public static final int RAM_DATA_BASE_BUFFER_BYTE_COUNT = 100;
    /**
     * Extra RAM bytes present when bit 0 of the firmware customization number is set; both parsers
     * add this to the EE and flash start offsets.
     */
    public static final int RAM_DATA_TEMPERATURE_ADDON_BYTE_COUNT = 10;
    /**
     * RAM block length for firmware 1.1.0, ten bytes longer than 1.0.0: 110 bytes, or 120 with the
     * temperature add-on.
     */
    public static final int RAM_DATA_BASE_BUFFER_V1_1_BYTE_COUNT = RAM_DATA_BASE_BUFFER_BYTE_COUNT + 10;

    public static final int PAYLOAD_BUFFER_START_ADDRESS = 0xE4;

    public static final int MAX_DYNAMIC_BUFFER_SIZE_ON_MULTI_UPLOAD = Integer.MAX_VALUE;

    public static final byte IR_LED_TRANSMIT_POWER_MEDIUM_DEFAULT = 0;
    public static final byte IR_LED_TRANSMIT_POWER_LOW = 1;
    public static final byte IR_LED_TRANSMIT_POWER_HIGH = 2;

    /**
     * Multiplied by mGlobalCount to form the last ECapIRDetectSensorInfo argument, e.g. a global
     * count of 5 gives 600.
     */
    public static final int IR_SENSOR_ACTICATIONS_PER_MINUTE = 120;

    /**
     * Tag life-cycle values matched against mTagLCState by isTagReset, isTagStopped and
     * isTagModeStarted; values not listed here fall through to false in all three.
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
     * Version strings the constructor compares against the first three payload bytes; FWV_1_0_0
     * and FWV_1_1_0 index into this array.
     */
    public static final String[] FWVS = {"1.0.0", "1.1.0"};

    public static final int FWV_1_0_0 = 0;
    public static final int FWV_1_1_0 = 1;

    // Operation constants
    public static final long STATUS_REG_HEART_BEAT_TIMER_NOT_STARTED = 0x00000001;

    public static final byte OPERATION_CONFIG_IMC_RFID_COMM_FAST_SPEED_ENABLE_BITMASK = 0x00;
    public static final byte OPERATION_CONFIG_IMC_RFID_RANDOM_BACKOFF_PACKET_SEND_ENABLE_BITMASK = 0x01;	// Bit0 of OperationConfigurationByte
    public static final byte OPERATION_CONFIG_RESTART_FROM_POWER_CYCLE_ENABLE_BITMASK = 0x02;				// Bit1 of OperationConfigurationByte
    public static final byte OPERATION_CONFIG_IMC_RFID_COMM_ENABLE_BITMASK = 0x04;				// Bit2 of OperationConfigurationByte
    public static final byte OPERATION_CONFIG_NFC_NDEF_COMM_ENABLE_BITMASK = 0x08;				// Bit3 of OperationConfigurationByte
    public static final byte OPERATION_CONFIG_IMC_AUTH_ON_PRIVATE_KEY_FAIL_ENABLE_BITMASK = 0x10;	// Bit4 of OperationConfigurationByte
    public static final byte OPERATION_CONFIG_VDD_MIN_REACHED_CHEACK_ENABLE_BITMASK = 0x20;			// Bit5 of OperationConfigurationByte
    public static final byte OPERATION_CONFIG_DONT_USE_WTX_FOR_COMMANDS_BITMASK = 0x40;			// Bit6 of OperationConfigurationByte
    public static final byte OPERATION_CONFIG_ALWAYS_USE_WTX_FOR_COMMANDS_BITMASK = (byte) (0x80);			// Bit7 of OperationConfigurationByte

    public static final long STATUS_REG_HLVD_MIN_VDD_REACHED = 0x00000010L;

    // OperationStateByte Bit0 states
    public static final int OPERATION_STATE_PFM_EVENT_MEMORY_FULL_FOR_USE = 0x01;

    public static final long STATUS_REG_COMMAND_CRC_AVAILABLE = 8;
    public static final long STATUS_REG_CAP_NOT_ON_BOTTLE_START_ERROR_MASK = 0x200;
    public static final long STATUS_REG_LAST_COMMAND_TAG_ID_MISMATCH_MASK = 0x8;
    public static final long STATUS_REG_LAST_COMMAND_AUTHORIZATION_FAILED_MASK = 0x800;
    public static final long STATUS_REG_LAST_COMMAND_AUTHENTICATION_FAILED_MASK = 0x400;
    public static final long STATUS_REG_LAST_COMMAND_MAX_BYTE_COUNT_REACHED = 0x4;
    public static final long STATUS_REG_LAST_COMMAND_FORMAT_FAILED = 0x2;
    public static final long STATUS_REG_LAST_COMMAND_INPUT_NOT_VALID = 0x20;
    public static final long STATUS_REG_LAST_COMMAND_STATE_ERROR = 0x10;
    public static final long STATUS_REG_LAST_COMMAND_CRC_FAILED_MASK = 0x1;
    public static final long STATUS_REG_LAST_COMMAND_NOT_STARTED_MAX_TOTAL_EVENT_COUNT = 0x200;
    public static final long STATUS_REG_LAST_COMMAND_NOT_STARTED_MAX_USE_COUNT = 0x100;
    public static final long STATUS_REG_LAST_COMMAND_NOT_STARTED_MAX_ACTIVE_MINUTE_COUNT = 0x400;


    public static final byte START_CONFIG_START_WITH_BUTTON_PRESS_DEFINED_BITMASK = 0x08;
    public static final byte START_CONFIG_START_WITH_CAP_ON_BOTTLE_DEFINED_BITMASK = 0x10;
    public static final byte START_CONFIG_DYNAMIC_BUFFER_WITH_START_DEFINED_BITMASK = 0x02;
    public static final byte START_CONFIG_RECORD_CLOSE_EVENTS_DEFINED_BITMASK = 0x04;

    /**
     * Protocol and product version bytes read from the header; each parser fills them in this
     * order, right after the battery version.
     */
    protected int mIMCRFIDProtocolVersion;
    protected int mIMCRFIDProductVersion;
    protected int mNFCProtocolVersion;
    protected int mNFCProductVersion;
    /**
     * Four single bytes from the RAM header, returned as-is by getChallengeRequestBytes.
     */
    private int[] mChallengeRequestBytes;

    /**
     * Diagnostic counters from the RAM header, each read as one byte except where noted at the
     * parse site.
     */
    private int mEEPROMReWriteErrorCount;
    private int mEEPROMImportantInfoMemoryRecoverCount;
    private int mEEPROMMaxRetryReachedCount;
    private int mFlashWriteErrorCount;
    private int mFlashWriteMaxRetryReachedCount;
    private int mScanningMainEventFlashPageCorruptedCount;
    private int mScanningMainAndBackupEventFlashPageCorruptedCount;
    private int mScanningMainDynamicBufferCorruptedCount;
    private int mScanningMainAndBackupDynamicBufferCorruptedCount;

    private int mQAStatus;
    private int mQAHeartBeatTimerCount;
    private int mIRLEDTransmitPowerMode;
    private int mIRDetectConfirmRetry;
    private int mEEPROMRefreshCount;
    private int mStartedExpirationDate;
    private int mMaxActiveMinuteCount;
    /**
     * Read as a two-byte value, although the OPERATION_CONFIG masks above describe single bits of
     * one byte.
     */
    private int mOperationConfigurationByte;
    private int mOperationStateByte;
    /**
     * Not read from the payload; both parsers set it to 0.
     */
    private int mKnownBTLEState;
    /**
     * Life-cycle byte from the EE block; it must be parsed before calculatEventDataChecksum runs,
     * because that method consults isTagModeStarted and isTagStopped.
     */
    private int mTagLCState;
    private int mStatusRegister;
    /**
     * Number of 128-byte event pages in the flash region; it drives both the page loop in
     * gatherTagFileSystem and the start offset of the dynamic buffers.
     */
    private int mEventFlashPageCount;
    /**
     * Byte length of the trailing EE flash cache page; 0 means gatherTagFileSystem adds no cache
     * page.
     */
    private int mEventEEFlashCacheByteCount;
    /**
     * Per-buffer byte counts from the RAM header; a zero count makes processDynamicFlashBuffers
     * leave the matching buffer null, and the buffers are laid out in the order these fields are
     * declared.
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
    private int mNDEFIntroRecordsDynamicBufferByteCount;
    private ECapConfiguration mECapConfiguration;
    /**
     * Eight stored bytes packed by the parsers into two big-endian 32-bit words and handed to
     * receiveEventDataChecksum.
     */
    private int[] mEventDataCRCDigSigBuffer;
    /**
     * Voltage selector bytes, turned into ranges by mapSelToVoltageRange.
     */
    private int mLastMeasuredVDD;
    private int mStartMeasuredVDD;
    private int mNFCWaitTimingConfiguration;
    private int mTotalEventCount;
    private int mMaxTotalEventCount;
    private int mWarrantyExpirationDayCount;
    /**
     * Built at the end of parsing from IR settings read at the start of the header and from the IR
     * mode and retry bytes in the EE block.
     */
    private ECapIRDetectSensorInfo mECapIRDetectSensorInfo;
    private int[] mFirmwareMD2SummaryBytes;
    /**
     * Two-byte register whose bits getStateStatusFlags splits into the last-command flags.
     */
    private int mLastCommandStatusReg;
    /**
     * Two-byte register whose bits getStateStatusFlags splits into the general status flags.
     */
    private int mStatusReg;
    private int mReceivedTagCommandCRC;
    /**
     * Ten line-configuration bytes from the EE block; mUsedLinesBytes holds five further bytes
     * read after the start VDD.
     */
    private int[] mLineConfigBytes;
    private int[] mUsedLinesBytes;
    /**
     * Pages built by gatherTagFileSystem; its dose-event counts feed the event-data checksum.
     */
    private MedicTagFileSystem mTagFileSystem;

    public static final int STATUS_REG_HEART_BEAT_TIMER_NOT_STARTED_BITMASK = 0x01;
    public static final int STATUS_REG_CAP_NOT_ON_BOTTLE_START_ERROR_BITMASK = 0x200;

    // LastCommandStatusReg Bits
    public static final int STATUS_REG_LAST_COMMAND_CRC_FAILED_BITMASK = 0x01;	//Bit0 of LastCommandStatusReg
    public static final int STATUS_REG_LAST_COMMAND_FORMAT_FAILED_BITMASK = 0x02;	//Bit1 of LastCommandStatusReg
    public static final int STATUS_REG_LAST_COMMAND_MAX_BYTE_COUNT_REACHED_BITMASK = 0x04;	//Bit2 of LastCommandStatusReg
    public static final int STATUS_REG_LAST_COMMAND_TAG_ID_MISMATCH_BITMASK = 0x08;	//Bit3 of LastCommandStatusReg
    public static final int STATUS_REG_COMMAND_CRC_AVAILABLE_BITMASK = 0x08;
    public static final int STATUS_REG_LAST_COMMAND_STATE_ERROR_BITMASK = 0x10;	//Bit4 of LastCommandStatusReg
    public static final int STATUS_REG_LAST_COMMAND_INPUT_NOT_VALID_BITMASK = 0x20;	//Bit5 of LastCommandStatusReg
    public static final int STATUS_REG_LAST_COMMAND_AUTHENTICATION_FAILED_BITMASK = 0x40;	//Bit6 of LastCommandStatusReg
    public static final int STATUS_REG_LAST_COMMAND_AUTHORIZATION_FAILED_BITMASK = 0x80;	//Bit7 of LastCommandStatusReg
    public static final int STATUS_REG_LAST_COMMAND_NOT_STARTED_MAX_TOTAL_EVENT_COUNT_BITMASK = 0x200;	//Bit9 of LastCommandStatusReg
    public static final int STATUS_REG_LAST_COMMAND_NOT_STARTED_MAX_USE_COUNT_BITMASK = 0x100;	//Bit8 of LastCommandStatusReg
    public static final int STATUS_REG_LAST_COMMAND_NOT_STARTED_QA_NOT_PASSED = 0x800;	//Bit11 of LastCommandStatusReg
    public static final int STATUS_REG_LAST_COMMAND_NOT_STARTED_MAX_ACTIVE_MINUTE_COUNT_BITMASK = 0x400;	//Bit10 of LastCommandStatusReg
    public static final long STATUS_REG_PFM_OPCODE_MD2_FAILED = 2;
    public static final int STATUS_REG_PFM_OPCODE_MD2_FAILED_BITMASK = 2;
    public static final int STATUS_REG_HLVD_MIN_VDD_REACHED_BITMASK = 0x10;

    public static final byte QA_HEART_BEAT_TEST_BIT_MASK = 0x1;
    public static final byte QA_IR_TRANSMISSION_DETECTED_TEST_BIT_MASK = 0x2;
    public static final byte QA_IR_TRANSMISSION_BLOCKED_TEST_BIT_MASK = 0x4;
    public static final byte QA_SHORT_CIRCUIT_TEST_BIT_MASK = 0x8;
    public static final byte QA_VIBRATION_DETECTED_TEST_BIT_MASK = 0x10;
    public static final byte QA_NFC_TEST_BIT_MASK = 0x20;
    public static final byte QA_TEMPERATURE_TEST_BITMASK = 0x8;
    public static final int V1_QA_CRYSTAL_START_DEFINED_BITMASK = 0x1;
    public static final int V1_DYNAMIC_BUFFER_WITH_START_DEFINED_BITMASK              = 0x2;
    public static final int V1_RECORD_CLOSE_EVENTS_DEFINED_BITMASK                 = 0x4;
    public static final int V1_START_WITH_BUTTON_PRESS_DEFINED_BITMASK             = 0x8;
    public static final int V1_START_WITH_CAP_ON_BOTTLE_DEFINED_BITMASK            = 0x10;
    private static final int V1_REG_TAG_STARTED_BIT_MASK = 0x2;

    /**
     * One byte read just after the two reserved bytes that follow the API versions.
     */
    private int mDataSession;

    /**
     * The parent constructor runs first, so the parent has seen the payload before any field here
     * is set. The first three payload bytes select the parser, and the chosen parser reads them
     * again as the firmware version.
     */
    protected ECapBTLEPayloadParser(byte[] payload) throws FatalParsingException {
        super(payload);

        // Formats the signed bytes as decimals, e.g. bytes 1, 1, 0 give "1.1.0", which selects the
        // 1.1.0 parser.
        String fwv = String.format("%d.%d.%d", payload[0], payload[1], payload[2]);

        if (fwv.equals(FWVS[FWV_1_0_0])) {
            parseFWV_1_0_0_Payload(payload);

        } else if (fwv.equals(FWVS[FWV_1_1_0])) {
            parseFWV_1_1_0_Payload(payload);

        } else {
            // Any other version, e.g. "2.0.0", aborts construction, so no object exists with
            // half-parsed fields.
            throw new IncompatibleFirmwareVersionException(fwv, MedicTagType.ECAP_BTLE_TAG_TYPE.getValue());
        }
    }

    /**
     * Reads the 1.1.0 layout. The RAM header is consumed field by field from index 0. The cursor
     * then jumps to the fixed EE block start, and the flash region after both blocks is parsed
     * into pages and dynamic buffers. Last, the event-data checksums are computed.
     */
    private void parseFWV_1_1_0_Payload(byte[] payload) {
        Log.i("medic_debug_new_btle", "---------------- parseFWV_1_1_0_Payload");

        // Each getIntegerAtIndex(n) call consumes n bytes at the cursor and advances it, so the
        // order of the reads below defines the byte layout; inserting or removing a read shifts
        // every later field.
        ByteParserAssist bpa = new ByteParserAssist(payload);
        bpa.setBufferIndex(0);

        mFirmwareVersion = String.format("%d.%d.%d", bpa.getIntegerAtIndex(1), bpa.getIntegerAtIndex(1), bpa.getIntegerAtIndex(1));
        mFirmwareSubVersion = bpa.getIntegerAtIndex(1);
        mFirmwareCustomizationNumber = bpa.getIntegerAtIndex(1);
        mHardwareVersion = String.format("%d.%d.%d", bpa.getIntegerAtIndex(1), bpa.getIntegerAtIndex(1), bpa.getIntegerAtIndex(1));
        mBatteryVersion = bpa.getIntegerAtIndex(1);
        mIMCRFIDProtocolVersion = bpa.getIntegerAtIndex(1);
        mIMCRFIDProductVersion = bpa.getIntegerAtIndex(1);
        mNFCProtocolVersion = bpa.getIntegerAtIndex(1);
        mNFCProductVersion = bpa.getIntegerAtIndex(1);
        mCOMMAND_API_Version = bpa.getIntegerAtIndex(1);
        mDATA_API_Version = bpa.getIntegerAtIndex(1);

        //reserved
        bpa.incBufferIndex(2);
        mDataSession = bpa.getIntegerAtIndex(1);

        // Builds a 48-bit ID from six big-endian bytes, e.g. 01 02 03 04 05 06 gives
        // 0x010203040506; isTagIDSane later checks it against mTagIDCRC.
        mTagID = 0;
        mTagID |= (((long)bpa.getIntegerAtIndex(1) & 0xFF) << 40);
        mTagID |= (((long)bpa.getIntegerAtIndex(1) & 0xFF) << 32);
        mTagID |= (((long)bpa.getIntegerAtIndex(1) & 0xFF) << 24);
        mTagID |= (((long)bpa.getIntegerAtIndex(1) & 0xFF) << 16);
        mTagID |= (((long)bpa.getIntegerAtIndex(1) & 0xFF) << 8);
        mTagID |= ((long)bpa.getIntegerAtIndex(1) & 0xFF);

        // Two-byte CRC of the tag ID, compared in isTagIDSane; the next two bytes are the received
        // command CRC.
        mTagIDCRC = bpa.getIntegerAtIndex(2);
        mReceivedTagCommandCRC = bpa.getIntegerAtIndex(2);

        // IR detect settings are only held in locals until the EE block supplies the mode and
        // retry bytes needed to build ECapIRDetectSensorInfo.
        int irDetectPow = bpa.getIntegerAtIndex(1);
        int detectInt = bpa.getIntegerAtIndex(2);
        int confirm = bpa.getIntegerAtIndex(1);
        int yellow = bpa.getIntegerAtIndex(1);
        int orange = bpa.getIntegerAtIndex(1);

        int yt1 = bpa.getIntegerAtIndex(4);
        int yt2 = bpa.getIntegerAtIndex(4);
        int ot1 = bpa.getIntegerAtIndex(4);
        int ot2 = bpa.getIntegerAtIndex(4);
        int red = bpa.getIntegerAtIndex(4);

        // The array literal evaluates its elements left to right, so the four bytes keep their
        // payload order; the same holds for the other byte arrays below.
        mChallengeRequestBytes = new int[] { bpa.getIntegerAtIndex(1),
                bpa.getIntegerAtIndex(1),
                bpa.getIntegerAtIndex(1),
                bpa.getIntegerAtIndex(1) };

        mKnownBTLEState = 0;

        mFirmwareMD2SummaryBytes = new int[] { bpa.getIntegerAtIndex(1),
                bpa.getIntegerAtIndex(1),
                bpa.getIntegerAtIndex(1),
                bpa.getIntegerAtIndex(1) };

        // Three-byte global counter, later scaled by IR_SENSOR_ACTICATIONS_PER_MINUTE for the
        // sensor info.
        mGlobalCount = bpa.getIntegerAtIndex(3);

        mLastMeasuredVDD = bpa.getIntegerAtIndex(1);
        // Skips two bytes between the last measured VDD and the last-command status register.
        bpa.incBufferIndex(2);
        mLastCommandStatusReg = bpa.getIntegerAtIndex(2);
        mStatusReg = bpa.getIntegerAtIndex(2);

        // Status byte tested by isEEPROMSane against the top two bits.
        mEEPROMStatusByte = bpa.getIntegerAtIndex(1);

        mEEPROMWriteCount = bpa.getIntegerAtIndex(3);

        mEEPROMReWriteErrorCount = bpa.getIntegerAtIndex(1);
        mEEPROMImportantInfoMemoryRecoverCount = bpa.getIntegerAtIndex(1);
        mEEPROMMaxRetryReachedCount = bpa.getIntegerAtIndex(1);
        mFlashWriteErrorCount = bpa.getIntegerAtIndex(1);
        mFlashWriteMaxRetryReachedCount = bpa.getIntegerAtIndex(1);


        mFlashWriteCount = bpa.getIntegerAtIndex(2);

        mScanningMainEventFlashPageCorruptedCount = bpa.getIntegerAtIndex(1);
        mScanningMainAndBackupEventFlashPageCorruptedCount = bpa.getIntegerAtIndex(1);
        mScanningMainDynamicBufferCorruptedCount = bpa.getIntegerAtIndex(1);
        mScanningMainAndBackupDynamicBufferCorruptedCount = bpa.getIntegerAtIndex(1);

        //reserved
        bpa.incBufferIndex(1);

        // Page count and cache size locate the dose-event data; the eleven counts after them
        // locate the dynamic buffers.
        mEventFlashPageCount = bpa.getIntegerAtIndex(1);
        mEventEEFlashCacheByteCount = bpa.getIntegerAtIndex(1);
        mPackageIDDynamicBufferByteCount = bpa.getIntegerAtIndex(1);
        mKitIDDynamicBufferByteCount = bpa.getIntegerAtIndex(1);
        mSubjectIDDynamicBufferByteCount = bpa.getIntegerAtIndex(1);
        mSiteIDDynamicBufferByteCount = bpa.getIntegerAtIndex(1);
        mStudyIDDynamicBufferByteCount = bpa.getIntegerAtIndex(1);
        mCustomData1DynamicBufferByteCount = bpa.getIntegerAtIndex(1);
        mCustomData2DynamicBufferByteCount = bpa.getIntegerAtIndex(1);
        mConfigLabelDynamicBufferByteCount = bpa.getIntegerAtIndex(1);
        mECMLabelDynamicBufferByteCount = bpa.getIntegerAtIndex(1);
        mManufacturerInfoDynamicBufferByteCount = bpa.getIntegerAtIndex(1);
        // Present only in 1.1.0; the 1.0.0 parser never reads this count, so it keeps its default
        // of 0 and no NDEF intro buffer is built there.
        mNDEFIntroRecordsDynamicBufferByteCount = bpa.getIntegerAtIndex(1);

        int offsetToAdd = 0;

        // Bit 0 of the customization number marks firmware with temperature support; the same test
        // gates two later read groups and enlarges the RAM block by ten bytes.
        if ((getFirmwareCustomizationNumber() & 0x1) > 0) {

            mTemperatureStatus = bpa.getIntegerAtIndex(1);

            mLastThermistorCount = bpa.getIntegerAtIndex(2);

            mLastReferenceCount = bpa.getIntegerAtIndex(2);

            mLastResistanceRatio = bpa.getIntegerAtIndex(2);

            offsetToAdd = RAM_DATA_TEMPERATURE_ADDON_BYTE_COUNT;

        }

        // E.g. with the temperature bit set this is 110 + 10 = 120. The cursor is moved there
        // regardless of how many header bytes were consumed, so the EE fields always start at a
        // fixed offset.
        int searchDataSize = RAM_DATA_BASE_BUFFER_V1_1_BYTE_COUNT + offsetToAdd;

        bpa.setBufferIndex(searchDataSize); // start of the EE data block

        // EE block counters and limits, each read as two bytes.
        mActiveMinuteCount = bpa.getIntegerAtIndex(2);

        mUseCount = bpa.getIntegerAtIndex(2);

        mTotalEventCount = bpa.getIntegerAtIndex(2);

        mStartedExpirationDate = bpa.getIntegerAtIndex(2);

        mMaxActiveMinuteCount = bpa.getIntegerAtIndex(2);

        mMaxUseCount = bpa.getIntegerAtIndex(2);

        mMaxTotalEventCount = bpa.getIntegerAtIndex(2);

        mMaxStartedExpirationDayCount = bpa.getIntegerAtIndex(2);

        mWarrantyExpirationDayCount = bpa.getIntegerAtIndex(2);

        mIRLEDTransmitPowerMode = bpa.getIntegerAtIndex(1);

        mIRDetectConfirmRetry = bpa.getIntegerAtIndex(1);

        mQAStatus = bpa.getIntegerAtIndex(1);

        mQAHeartBeatTimerCount = bpa.getIntegerAtIndex(2);

        mEEPROMRefreshCount = bpa.getIntegerAtIndex(1);

        mOperationStateByte = bpa.getIntegerAtIndex(1);

        // Two bytes for the operation configuration, then three for the NFC wait timing.
        mOperationConfigurationByte = bpa.getIntegerAtIndex(2);

        mNFCWaitTimingConfiguration = bpa.getIntegerAtIndex(3);

        // The life-cycle state decides the result of isTagModeStarted and isTagStopped, and with
        // them whether the checksum includes stop data.
        mTagLCState = bpa.getIntegerAtIndex(1);

        //reserved
        bpa.incBufferIndex(5);

        //reserved
        bpa.incBufferIndex(6);

        // Temperature firmware stores the global minimum and maximum ratios here; other firmware
        // has four reserved bytes, which are skipped so the line config bytes land at the same
        // offset.
        if ((getFirmwareCustomizationNumber() & 0x1) > 0) {

            mGlobalMinTemperatureRatio = bpa.getIntegerAtIndex(2);

            mGlobalMaxTemperatureRatio = bpa.getIntegerAtIndex(2);

        } else {

            //reserved
            bpa.incBufferIndex(4);

        }

        mLineConfigBytes = new int[] { bpa.getIntegerAtIndex(1),
                bpa.getIntegerAtIndex(1),
                bpa.getIntegerAtIndex(1),
                bpa.getIntegerAtIndex(1),
                bpa.getIntegerAtIndex(1),
                bpa.getIntegerAtIndex(1),
                bpa.getIntegerAtIndex(1),
                bpa.getIntegerAtIndex(1),
                bpa.getIntegerAtIndex(1),
                bpa.getIntegerAtIndex(1) };

        mTagDataVersion = bpa.getIntegerAtIndex(2);

        //reserved
        bpa.incBufferIndex(6);


        // The reserved runs in the 1.1.0 parser (5 + 6 + 4 + 10 + 2 + 6 bytes since the LC state)
        // and in the 1.0.0 parser (4 + 6 + 4 + 10 + 2 + 7) both add up to 33, so the stop global
        // count sits at the same EE offset in both versions.
        mStopGlobalCount = bpa.getIntegerAtIndex(3);

        mStopTimestamp = bpa.getIntegerAtIndex(4);

        // Eight bytes of stored event-data CRC, turned into two words further down.
        mEventDataCRCDigSigBuffer = new int[] { bpa.getIntegerAtIndex(1),
                bpa.getIntegerAtIndex(1),
                bpa.getIntegerAtIndex(1),
                bpa.getIntegerAtIndex(1),
                bpa.getIntegerAtIndex(1),
                bpa.getIntegerAtIndex(1),
                bpa.getIntegerAtIndex(1),
                bpa.getIntegerAtIndex(1)};

        //reserved
        bpa.incBufferIndex(15);

        mStartActiveMinuteCount = bpa.getIntegerAtIndex(2);

        mStartTimestamp = bpa.getIntegerAtIndex(4);

        // Raw start configuration bytes, decoded by populateECapConfiguration after all EE reads
        // are done.
        int config1 = bpa.getIntegerAtIndex(1);
        int config2 = bpa.getIntegerAtIndex(1);

        mStartMeasuredVDD = bpa.getIntegerAtIndex(1);

        //reserved
        bpa.incBufferIndex(2);

        mUsedLinesBytes = new int[] { bpa.getIntegerAtIndex(1),
                bpa.getIntegerAtIndex(1),
                bpa.getIntegerAtIndex(1) ,
                bpa.getIntegerAtIndex(1),
                bpa.getIntegerAtIndex(1) };

        // These per-use ratios are read only for temperature firmware and come after the used
        // lines bytes; without the bit, the EE reads end here.
        if ((getFirmwareCustomizationNumber() & 0x1) > 0) {

            mCurrentUseMinTemperatureRatio = bpa.getIntegerAtIndex(2);

            mCurrentUseMaxTemperatureRatio = bpa.getIntegerAtIndex(2);

        }

        mECapConfiguration = populateECapConfiguration(config1, config2);

        // Maps the IR mode byte: 1 gives 1, 2 gives 2, and any other value gives 0.
        int counts = 0;

        if (mIRLEDTransmitPowerMode == V1_QA_CRYSTAL_START_DEFINED_BITMASK)
            counts = 1;
        else if (mIRLEDTransmitPowerMode == V1_DYNAMIC_BUFFER_WITH_START_DEFINED_BITMASK)
            counts = 2;

        // The low nibble is the filter count. When it is zero the group count becomes 1 and the
        // retry count comes from the high nibble, e.g. 0x30 gives group 1, retry 3, while 0x05
        // gives group 5, retry 1.
        int filterCount = mIRDetectConfirmRetry & 0x0F;
        int redRetry = 1;
        int grpCount = filterCount;

        if ((filterCount == 0)) {
            grpCount = 1;
            redRetry = (mIRDetectConfirmRetry >> 4) & 0xFF;
        }

        // Forces at least one retry, e.g. a byte of 0x00 ends with group 1, retry 1.
        if(redRetry == 0)
            redRetry = 1;

        bpa.setBufferIndex(24);

        // Arguments go in the constructor's positional order; the last one scales the global count
        // by 120 per minute.
        mECapIRDetectSensorInfo = new ECapIRDetectSensorInfo(
                irDetectPow,
                counts,
                grpCount,
                redRetry,
                detectInt,
                confirm,
                yellow,
                orange,
                yt1,
                yt2,
                ot1,
                ot2,
                red,
                (IR_SENSOR_ACTICATIONS_PER_MINUTE * mGlobalCount));

        // Start of flash data. For 1.1.0 this is 110 + 128 = 238, or 248 with the temperature
        // add-on.
        int dataStart = RAM_DATA_BASE_BUFFER_V1_1_BYTE_COUNT + offsetToAdd + EE_DATA_BASE_BUFFER_BYTE_COUNT;

        // The dynamic buffers are located after the event pages and cache, while
        // gatherTagFileSystem reads the pages from dataStart itself. Both depend only on counts
        // parsed above, so both calls must stay after the header reads.
        processDynamicFlashBuffers(payload, dataStart);

        // tag file system
        mTagFileSystem = gatherTagFileSystem(payload, dataStart);

        // Dose-event global counts collected from all pages; their number becomes mDoseEventCount.
        mDoseEventCounts = mTagFileSystem.GetTotalDoseEventPageCounts();
        mDoseEventCount = mDoseEventCounts.size();
        int offset = 171;
        bpa.setBufferIndex(offset);

        // Packs the eight stored bytes into two big-endian 32-bit words, e.g. bytes 12 34 56 78
        // give word 0 = 0x12345678.
        long [] receivedEventDataCRCWords = new long[2];
        receivedEventDataCRCWords[0] = 0;
        receivedEventDataCRCWords[0] |= ((long)mEventDataCRCDigSigBuffer[0] & 0xFF) << 24;
        receivedEventDataCRCWords[0] |= ((long)mEventDataCRCDigSigBuffer[1] & 0xFF) << 16;
        receivedEventDataCRCWords[0] |= ((long)mEventDataCRCDigSigBuffer[2] & 0xFF) << 8;
        receivedEventDataCRCWords[0] |= ((long)mEventDataCRCDigSigBuffer[3] & 0xFF);
        receivedEventDataCRCWords[1] = 0;
        receivedEventDataCRCWords[1] |= ((long)mEventDataCRCDigSigBuffer[4] & 0xFF) << 24;
        receivedEventDataCRCWords[1] |= ((long)mEventDataCRCDigSigBuffer[5] & 0xFF) << 16;
        receivedEventDataCRCWords[1] |= ((long)mEventDataCRCDigSigBuffer[6] & 0xFF) << 8;
        receivedEventDataCRCWords[1] |= ((long)mEventDataCRCDigSigBuffer[7] & 0xFF);

        // Both results use 0xFFFF when no value applies: the calculated one for a tag never
        // started, the received one for a blank or inconsistent stored value.
        mCalcEventDataCRC = calculatEventDataChecksum(mStartTimestamp, mDoseEventCounts, mStopGlobalCount, mStopTimestamp);
        mRecvEventDataCRC = receiveEventDataChecksum(receivedEventDataCRCWords);
    }

    /**
     * Same flow as the 1.1.0 parser with the 1.0.0 layout: a 100-byte RAM block, no NDEF intro
     * byte count, four reserved bytes after the LC state and seven after the tag data version.
     */
    private void parseFWV_1_0_0_Payload(byte[] payload) {

        Log.i("medic_debug_new_btle", "---------------- parseFWV_1_1_0_Payload");
        ByteParserAssist bpa = new ByteParserAssist(payload);
        bpa.setBufferIndex(0);

        mFirmwareVersion = String.format("%d.%d.%d", bpa.getIntegerAtIndex(1), bpa.getIntegerAtIndex(1), bpa.getIntegerAtIndex(1));
        mFirmwareSubVersion = bpa.getIntegerAtIndex(1);
        mFirmwareCustomizationNumber = bpa.getIntegerAtIndex(1);
        mHardwareVersion = String.format("%d.%d.%d", bpa.getIntegerAtIndex(1), bpa.getIntegerAtIndex(1), bpa.getIntegerAtIndex(1));
        mBatteryVersion = bpa.getIntegerAtIndex(1);
        mIMCRFIDProtocolVersion = bpa.getIntegerAtIndex(1);
        mIMCRFIDProductVersion = bpa.getIntegerAtIndex(1);
        mNFCProtocolVersion = bpa.getIntegerAtIndex(1);
        mNFCProductVersion = bpa.getIntegerAtIndex(1);
        mCOMMAND_API_Version = bpa.getIntegerAtIndex(1);
        mDATA_API_Version = bpa.getIntegerAtIndex(1);

        //reserved
        bpa.incBufferIndex(2);
        mDataSession = bpa.getIntegerAtIndex(1);

        mTagID = 0;
        mTagID |= (((long)bpa.getIntegerAtIndex(1) & 0xFF) << 40);
        mTagID |= (((long)bpa.getIntegerAtIndex(1) & 0xFF) << 32);
        mTagID |= (((long)bpa.getIntegerAtIndex(1) & 0xFF) << 24);
        mTagID |= (((long)bpa.getIntegerAtIndex(1) & 0xFF) << 16);
        mTagID |= (((long)bpa.getIntegerAtIndex(1) & 0xFF) << 8);
        mTagID |= ((long)bpa.getIntegerAtIndex(1) & 0xFF);

        mTagIDCRC = bpa.getIntegerAtIndex(2);
        mReceivedTagCommandCRC = bpa.getIntegerAtIndex(2);



        int irDetectPow = bpa.getIntegerAtIndex(1);
        int detectInt = bpa.getIntegerAtIndex(2);
        int confirm = bpa.getIntegerAtIndex(1);
        int yellow = bpa.getIntegerAtIndex(1);
        int orange = bpa.getIntegerAtIndex(1);

        int yt1 = bpa.getIntegerAtIndex(4);
        int yt2 = bpa.getIntegerAtIndex(4);
        int ot1 = bpa.getIntegerAtIndex(4);
        int ot2 = bpa.getIntegerAtIndex(4);
        int red = bpa.getIntegerAtIndex(4);

        mChallengeRequestBytes = new int[] { bpa.getIntegerAtIndex(1),
                bpa.getIntegerAtIndex(1),
                bpa.getIntegerAtIndex(1),
                bpa.getIntegerAtIndex(1) };

        mKnownBTLEState = 0;

        mFirmwareMD2SummaryBytes = new int[] { bpa.getIntegerAtIndex(1),
                bpa.getIntegerAtIndex(1),
                bpa.getIntegerAtIndex(1),
                bpa.getIntegerAtIndex(1) };

        mGlobalCount = bpa.getIntegerAtIndex(3);

        mLastMeasuredVDD = bpa.getIntegerAtIndex(1);
        bpa.incBufferIndex(2);
        mLastCommandStatusReg = bpa.getIntegerAtIndex(2);
        mStatusReg = bpa.getIntegerAtIndex(2);

        mEEPROMStatusByte = bpa.getIntegerAtIndex(1);

        mEEPROMWriteCount = bpa.getIntegerAtIndex(3);

        mEEPROMReWriteErrorCount = bpa.getIntegerAtIndex(1);
        mEEPROMImportantInfoMemoryRecoverCount = bpa.getIntegerAtIndex(1);
        mEEPROMMaxRetryReachedCount = bpa.getIntegerAtIndex(1);
        mFlashWriteErrorCount = bpa.getIntegerAtIndex(1);
        mFlashWriteMaxRetryReachedCount = bpa.getIntegerAtIndex(1);


        mFlashWriteCount = bpa.getIntegerAtIndex(2);

        mScanningMainEventFlashPageCorruptedCount = bpa.getIntegerAtIndex(1);
        mScanningMainAndBackupEventFlashPageCorruptedCount = bpa.getIntegerAtIndex(1);
        mScanningMainDynamicBufferCorruptedCount = bpa.getIntegerAtIndex(1);
        mScanningMainAndBackupDynamicBufferCorruptedCount = bpa.getIntegerAtIndex(1);

        //reserved
        bpa.incBufferIndex(1);

        mEventFlashPageCount = bpa.getIntegerAtIndex(1);
        mEventEEFlashCacheByteCount = bpa.getIntegerAtIndex(1);
        mPackageIDDynamicBufferByteCount = bpa.getIntegerAtIndex(1);
        mKitIDDynamicBufferByteCount = bpa.getIntegerAtIndex(1);
        mSubjectIDDynamicBufferByteCount = bpa.getIntegerAtIndex(1);
        mSiteIDDynamicBufferByteCount = bpa.getIntegerAtIndex(1);
        mStudyIDDynamicBufferByteCount = bpa.getIntegerAtIndex(1);
        mCustomData1DynamicBufferByteCount = bpa.getIntegerAtIndex(1);
        mCustomData2DynamicBufferByteCount = bpa.getIntegerAtIndex(1);
        mConfigLabelDynamicBufferByteCount = bpa.getIntegerAtIndex(1);
        mECMLabelDynamicBufferByteCount = bpa.getIntegerAtIndex(1);
        mManufacturerInfoDynamicBufferByteCount = bpa.getIntegerAtIndex(1);

        int offsetToAdd = 0;

        if ((getFirmwareCustomizationNumber() & 0x1) > 0) {

            mTemperatureStatus = bpa.getIntegerAtIndex(1);

            mLastThermistorCount = bpa.getIntegerAtIndex(2);

            mLastReferenceCount = bpa.getIntegerAtIndex(2);

            mLastResistanceRatio = bpa.getIntegerAtIndex(2);

            offsetToAdd = RAM_DATA_TEMPERATURE_ADDON_BYTE_COUNT;

        }

        // Without temperature support the EE block starts at 100; with it, at 110.
        int searchDataSize = RAM_DATA_BASE_BUFFER_BYTE_COUNT + offsetToAdd;

        bpa.setBufferIndex(searchDataSize); // start of the EE data block

        mActiveMinuteCount = bpa.getIntegerAtIndex(2);

        mUseCount = bpa.getIntegerAtIndex(2);

        mTotalEventCount = bpa.getIntegerAtIndex(2);

        mStartedExpirationDate = bpa.getIntegerAtIndex(2);

        mMaxActiveMinuteCount = bpa.getIntegerAtIndex(2);

        mMaxUseCount = bpa.getIntegerAtIndex(2);

        mMaxTotalEventCount = bpa.getIntegerAtIndex(2);

        mMaxStartedExpirationDayCount = bpa.getIntegerAtIndex(2);

        mWarrantyExpirationDayCount = bpa.getIntegerAtIndex(2);

        mIRLEDTransmitPowerMode = bpa.getIntegerAtIndex(1);

        mIRDetectConfirmRetry = bpa.getIntegerAtIndex(1);

        mQAStatus = bpa.getIntegerAtIndex(1);

        mQAHeartBeatTimerCount = bpa.getIntegerAtIndex(2);

        mEEPROMRefreshCount = bpa.getIntegerAtIndex(1);

        mOperationStateByte = bpa.getIntegerAtIndex(1);

        mOperationConfigurationByte = bpa.getIntegerAtIndex(2);

        mNFCWaitTimingConfiguration = bpa.getIntegerAtIndex(3);

        mTagLCState = bpa.getIntegerAtIndex(1);

        //reserved
        bpa.incBufferIndex(4);

        //reserved
        bpa.incBufferIndex(6);

        if ((getFirmwareCustomizationNumber() & 0x1) > 0) {

            mGlobalMinTemperatureRatio = bpa.getIntegerAtIndex(2);

            mGlobalMaxTemperatureRatio = bpa.getIntegerAtIndex(2);

        } else {

            //reserved
            bpa.incBufferIndex(4);

        }

        mLineConfigBytes = new int[] { bpa.getIntegerAtIndex(1),
                bpa.getIntegerAtIndex(1),
                bpa.getIntegerAtIndex(1),
                bpa.getIntegerAtIndex(1),
                bpa.getIntegerAtIndex(1),
                bpa.getIntegerAtIndex(1),
                bpa.getIntegerAtIndex(1),
                bpa.getIntegerAtIndex(1),
                bpa.getIntegerAtIndex(1),
                bpa.getIntegerAtIndex(1) };

        mTagDataVersion = bpa.getIntegerAtIndex(2);

        //reserved
        bpa.incBufferIndex(7);


        mStopGlobalCount = bpa.getIntegerAtIndex(3);

        mStopTimestamp = bpa.getIntegerAtIndex(4);

        mEventDataCRCDigSigBuffer = new int[] { bpa.getIntegerAtIndex(1),
                bpa.getIntegerAtIndex(1),
                bpa.getIntegerAtIndex(1),
                bpa.getIntegerAtIndex(1),
                bpa.getIntegerAtIndex(1),
                bpa.getIntegerAtIndex(1),
                bpa.getIntegerAtIndex(1),
                bpa.getIntegerAtIndex(1)};

        //reserved
        bpa.incBufferIndex(15);

        mStartActiveMinuteCount = bpa.getIntegerAtIndex(2);

        mStartTimestamp = bpa.getIntegerAtIndex(4);

        int config1 = bpa.getIntegerAtIndex(1);
        int config2 = bpa.getIntegerAtIndex(1);

        mStartMeasuredVDD = bpa.getIntegerAtIndex(1);

        //reserved
        bpa.incBufferIndex(2);

        mUsedLinesBytes = new int[] { bpa.getIntegerAtIndex(1),
                bpa.getIntegerAtIndex(1),
                bpa.getIntegerAtIndex(1) ,
                bpa.getIntegerAtIndex(1),
                bpa.getIntegerAtIndex(1) };

        if ((getFirmwareCustomizationNumber() & 0x1) > 0) {

            mCurrentUseMinTemperatureRatio = bpa.getIntegerAtIndex(2);

            mCurrentUseMaxTemperatureRatio = bpa.getIntegerAtIndex(2);

        }

        mECapConfiguration = populateECapConfiguration(config1, config2);

        int counts = 0;

        if (mIRLEDTransmitPowerMode == V1_QA_CRYSTAL_START_DEFINED_BITMASK)
            counts = 1;
        else if (mIRLEDTransmitPowerMode == V1_DYNAMIC_BUFFER_WITH_START_DEFINED_BITMASK)
            counts = 2;

        int filterCount = mIRDetectConfirmRetry & 0x0F;
        int redRetry = 1;
        int grpCount = filterCount;

        if ((filterCount == 0)) {
            grpCount = 1;
            redRetry = (mIRDetectConfirmRetry >> 4) & 0xFF;
        }

        if(redRetry == 0)
            redRetry = 1;

        bpa.setBufferIndex(24);

        mECapIRDetectSensorInfo = new ECapIRDetectSensorInfo(
                irDetectPow,
                counts,
                grpCount,
                redRetry,
                detectInt,
                confirm,
                yellow,
                orange,
                yt1,
                yt2,
                ot1,
                ot2,
                red,
                (IR_SENSOR_ACTICATIONS_PER_MINUTE * mGlobalCount));

        // Start of flash data for 1.0.0: 100 + 128 = 228, or 238 with the temperature add-on.
        int dataStart = RAM_DATA_BASE_BUFFER_BYTE_COUNT + offsetToAdd + EE_DATA_BASE_BUFFER_BYTE_COUNT;

        processDynamicFlashBuffers(payload, dataStart);

        // tag file system
        mTagFileSystem = gatherTagFileSystem(payload, dataStart);

        mDoseEventCounts = mTagFileSystem.GetTotalDoseEventPageCounts();
        mDoseEventCount = mDoseEventCounts.size();
        int offset = 171;
        bpa.setBufferIndex(offset);

        long [] receivedEventDataCRCWords = new long[2];
        receivedEventDataCRCWords[0] = 0;
        receivedEventDataCRCWords[0] |= ((long)mEventDataCRCDigSigBuffer[0] & 0xFF) << 24;
        receivedEventDataCRCWords[0] |= ((long)mEventDataCRCDigSigBuffer[1] & 0xFF) << 16;
        receivedEventDataCRCWords[0] |= ((long)mEventDataCRCDigSigBuffer[2] & 0xFF) << 8;
        receivedEventDataCRCWords[0] |= ((long)mEventDataCRCDigSigBuffer[3] & 0xFF);
        receivedEventDataCRCWords[1] = 0;
        receivedEventDataCRCWords[1] |= ((long)mEventDataCRCDigSigBuffer[4] & 0xFF) << 24;
        receivedEventDataCRCWords[1] |= ((long)mEventDataCRCDigSigBuffer[5] & 0xFF) << 16;
        receivedEventDataCRCWords[1] |= ((long)mEventDataCRCDigSigBuffer[6] & 0xFF) << 8;
        receivedEventDataCRCWords[1] |= ((long)mEventDataCRCDigSigBuffer[7] & 0xFF);

        mCalcEventDataCRC = calculatEventDataChecksum(mStartTimestamp, mDoseEventCounts, mStopGlobalCount, mStopTimestamp);
        mRecvEventDataCRC = receiveEventDataChecksum(receivedEventDataCRCWords);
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
     * Temperature support is bit 0 of the firmware customization number, e.g. customization number
     * 3 gives true and 2 gives false.
     */
    @Override
    public boolean isTemperatureFunctionalityAvaialable() {

        return (getFirmwareCustomizationNumber() & 0x1) > 0;

    }

    @Override
    public MedicECapTemperatureState getMedicECapTemperatureState() {

        // Without temperature support the temperature fields were never read, so no state object
        // is built from them.
        if (! isTemperatureFunctionalityAvaialable())
            return null;

        return new MedicECapTemperatureState(mTemperatureStatus, mLastThermistorCount,
                mLastReferenceCount, mLastResistanceRatio,
                mCurrentUseMinTemperatureRatio, mCurrentUseMaxTemperatureRatio,
                mGlobalMinTemperatureRatio, mGlobalMaxTemperatureRatio);

    }

    /**
     * Decodes the stored event-data CRC. Each decoded word carries a copy of the 16-bit CRC, and
     * both copies must agree. The method returns 0xFFFF when nothing is stored or the copies
     * differ.
     */
    private int receiveEventDataChecksum(long[] receivedEventDataCRCWords) {
        int eventDataCRC = 0xFFFF;

        long eventDataDecoded = 0;
        // Joins the two 32-bit words into one 64-bit value, word 0 in the high half, only to test
        // for a blank store.
        eventDataDecoded = ((receivedEventDataCRCWords[0] & 0xFFFFFFFFL) << 32) & 0xFFFFFFFF00000000L;
        eventDataDecoded |= (receivedEventDataCRCWords[1] & 0xFFFFFFFFL) & 0xFFFFFFFFFFFFFFFFL;

        // Skips decoding when all 64 bits are zero or all are set, since the int literal
        // 0xFFFFFFFF widens to -1L; the result then stays 0xFFFF.
        if(eventDataDecoded != 0xFFFFFFFF && eventDataDecoded != 0x00) {
            long[] eventDataDecodedWords = NFCCommAuthentication.decode(receivedEventDataCRCWords);
            // The first copy is in bits 16 to 31 of decoded word 0 and the second in bits 0 to 15
            // of decoded word 1, e.g. 0xABCD0000 and 0x0000ABCD agree and give 0xABCD.
            eventDataCRC = (int)(eventDataDecodedWords[0] >> 16 & 0x0000FFFF);
            int eventDataCRC2 = (int)(eventDataDecodedWords[1] & 0x0000FFFF);

            if(eventDataCRC != eventDataCRC2)
                eventDataCRC = 0xFFFF;
        }

        return eventDataCRC;
    }

    /**
     * Rebuilds the byte sequence the tag's stored CRC covers and returns its CRC16. The sequence
     * is the start time, every dose-event count, then the stop count and stop time if the tag is
     * stopped. It returns 0xFFFF when the tag was never started.
     */
    private int calculatEventDataChecksum(long eventDataStartTime, ArrayList<Integer> doseEventCounts, Integer globalCountAtStop, long eventDataStopTime) {
        // Stopped states also count as started, so a stopped tag passes this check and gets its
        // stop data appended below.
        if (! isTagModeStarted())
            return 0xFFFF;

        ArrayList<Byte> EventDataBytes1 = new ArrayList<>();

        // The start time goes in as four big-endian bytes, e.g. 0x00001000 gives 00 00 10 00.
        EventDataBytes1.add((byte) ((eventDataStartTime & 0xFF000000) >> 24 & 0xFF));
        EventDataBytes1.add((byte) ((eventDataStartTime & 0x00FF0000) >> 16 & 0xFF));
        EventDataBytes1.add((byte) ((eventDataStartTime & 0x0000FF00) >> 8 & 0xFF));
        EventDataBytes1.add((byte) ((eventDataStartTime & 0x000000FF) & 0xFF));

        // Each count contributes its low 24 bits as three big-endian bytes, e.g. 5 gives 00 00 05;
        // null entries are skipped rather than counted as zero.
        for (Integer globalCount : doseEventCounts) {
            if (globalCount == null)
                continue;

            EventDataBytes1.add((byte) ((globalCount & 0x00FF0000) >> 16 & 0xFF));
            EventDataBytes1.add((byte) ((globalCount & 0x0000FF00) >> 8 & 0xFF));
            EventDataBytes1.add((byte) (globalCount & 0x000000FF & 0xFF));
        }

        // Stopped tags append the three-byte stop global count and four-byte stop time, so a start
        // time 0x1000, counts [5] and stop count 7 at time 0x2000 give 00 00 10 00 00 00 05 00 00
        // 07 00 00 20 00.
        if (isTagStopped() && (globalCountAtStop != null)) {
            EventDataBytes1.add((byte) ((globalCountAtStop & 0x00FF0000) >> 16 & 0xFF));
            EventDataBytes1.add((byte) ((globalCountAtStop & 0x0000FF00) >> 8 & 0xFF));
            EventDataBytes1.add((byte) (globalCountAtStop & 0x000000FF & 0xFF));
            EventDataBytes1.add((byte) ((eventDataStopTime & 0xFF000000) >> 24 & 0xFF));
            EventDataBytes1.add((byte) ((eventDataStopTime & 0x00FF0000) >> 16 & 0xFF));
            EventDataBytes1.add((byte) ((eventDataStopTime & 0x0000FF00) >> 8 & 0xFF));
            EventDataBytes1.add((byte) (eventDataStopTime & 0x000000FF));
        }

        return CRC.GenerateChecksumCRC16(EventDataBytes1);
    }


    @Override
    public boolean isTagReset() {
        // Only the reset life-cycle value, 1, counts as reset.
        return mTagLCState == TAG_RESET_LC_STATE;
    }

    /**
     * config1 is passed through unchanged. Bits of config2 map to flags with the same masks as the
     * START_CONFIG constants: 0x08 becomes 1 or 0, and 0x04, 0x10 and 0x02 become booleans, e.g.
     * config2 0x0A gives 1, false, false, true.
     */
    private  ECapConfiguration populateECapConfiguration(int config1, int config2) {
        ECapConfiguration eCapConfiguration = new ECapConfiguration(
                (config2 & 0x08) > 0 ? 1 : 0,
                config1,
                (config2 & 0x04) > 0,
                (config2 & 0x10) > 0,
                (config2 & 0x02) > 0
        );

        return eCapConfiguration;
    }

    /**
     * Walks the dynamic buffers that follow the event pages and cache in the payload. Each
     * non-empty buffer parses its own bytes and returns the offset where the next one begins, so
     * the order of the blocks below must match the tag's layout.
     */
    private void processDynamicFlashBuffers(byte[] payload, int position) {
        // Clears all eleven buffers first, so a payload too short to hold them, or a zero count,
        // leaves the buffer null instead of keeping an older value.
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

        // A payload ending at or before the flash start carries no buffers.
        if (payload.length <= position) {
            return;
        }

        // Skips the event pages and the EE cache, e.g. dataStart 238 with 3 pages and a 40-byte
        // cache gives 238 + 384 + 40 = 662.
        int offset = position + ((EVENT_FLASH_PAGE_BYTE_COUNT * mEventFlashPageCount) + mEventEEFlashCacheByteCount);
        if (mPackageIDDynamicBufferByteCount != 0) {
            mPackageIDDynamicBuffer = new MedicDynamicBufferInfoV2(MedicDinamicBufferTypes.PACKAGE_ID);
            offset = mPackageIDDynamicBuffer.processBuffer(payload, offset, mPackageIDDynamicBufferByteCount);
        }

        if (mKitIDDynamicBufferByteCount != 0) {
            mKitIDDynamicBuffer = new MedicDynamicBufferInfoV2(MedicDinamicBufferTypes.KIT_ID);
            offset = mKitIDDynamicBuffer.processBuffer(payload, offset, mKitIDDynamicBufferByteCount);
        }

        if (mSubjectIDDynamicBufferByteCount != 0) {
            mSubjectIDDynamicBuffer = new MedicDynamicBufferInfoV2(MedicDinamicBufferTypes.SUBJECT_ID);
            offset = mSubjectIDDynamicBuffer.processBuffer(payload, offset, mSubjectIDDynamicBufferByteCount);
        }

        if (mSiteIDDynamicBufferByteCount != 0) {
            mSiteIDDynamicBuffer = new MedicDynamicBufferInfoV2(MedicDinamicBufferTypes.SITE_ID);
            offset = mSiteIDDynamicBuffer.processBuffer(payload, offset, mSiteIDDynamicBufferByteCount);
        }

        if (mStudyIDDynamicBufferByteCount != 0) {
            mStudyIDDynamicBuffer = new MedicDynamicBufferInfoV2(MedicDinamicBufferTypes.STUDY_ID);
            offset = mStudyIDDynamicBuffer.processBuffer(payload, offset, mStudyIDDynamicBufferByteCount);
        }

        if (mCustomData1DynamicBufferByteCount != 0) {
            mCustomData1DynamicBuffer = new MedicDynamicBufferInfoV2(MedicDinamicBufferTypes.CUSTOM_DATA1);
            offset = mCustomData1DynamicBuffer.processBuffer(payload, offset, mCustomData1DynamicBufferByteCount);
        }

        if (mCustomData2DynamicBufferByteCount != 0) {
            mCustomData2DynamicBuffer = new MedicDynamicBufferInfoV2(MedicDinamicBufferTypes.CUSTOM_DATA2);
            offset = mCustomData2DynamicBuffer.processBuffer(payload, offset, mCustomData2DynamicBufferByteCount);
        }

        if (mConfigLabelDynamicBufferByteCount != 0) {
            mConfigLabelDynamicBuffer = new MedicDynamicBufferInfoV2(MedicDinamicBufferTypes.CONFIG_LABEL);
            offset = mConfigLabelDynamicBuffer.processBuffer(payload, offset, mConfigLabelDynamicBufferByteCount);
        }

        if (mECMLabelDynamicBufferByteCount != 0) {
            mECMLabelDynamicBuffer = new MedicDynamicBufferInfoV2(MedicDinamicBufferTypes.ECM_LABEL);
            offset = mECMLabelDynamicBuffer.processBuffer(payload, offset, mECMLabelDynamicBufferByteCount);
        }

        if (mManufacturerInfoDynamicBufferByteCount != 0) {
            mManufacturerInfoDynamicBuffer = new MedicDynamicBufferInfoV2(MedicDinamicBufferTypes.MANUFACTURER_INFO);
            offset = mManufacturerInfoDynamicBuffer.processBuffer(payload, offset, mManufacturerInfoDynamicBufferByteCount);
        }

        if (mNDEFIntroRecordsDynamicBufferByteCount != 0) {
            mNDEFIntroRecordsDynamicBuffer = new MedicDynamicBufferInfoV2(MedicDinamicBufferTypes.NDEF_INTRO_RECORDS);
            // The offset returned here is not needed because no buffer follows the NDEF intro
            // records.
            mNDEFIntroRecordsDynamicBuffer.processBuffer(payload, offset, mNDEFIntroRecordsDynamicBufferByteCount);
        }
    }

    /**
     * Cuts the flash region into mEventFlashPageCount pages of 128 bytes, numbered from 0, plus
     * one EE cache page with the next number when its size is non-zero. Each slice goes through
     * parsePageData before being added.
     */
    private MedicTagFileSystem gatherTagFileSystem(byte[] payload, int position) {

        MedicTagFileSystem tagFileSystem = new MedicTagFileSystem(24);
        int offset = position;

        int id = 0;
        // position marks the start of the current page and offset its end; after each page they
        // are equal again.
        for (int count = 0; count < mEventFlashPageCount; ++count) {

            // Stops once a page would start past the payload end, where Arrays.copyOfRange would
            // throw.
            if (position > payload.length) {
                break;
            }

            MedicTagFileSystem.FlashDoseEventPage flashDoseEventPage = new MedicTagFileSystem.FlashDoseEventPage(id++);
            offset = offset + EVENT_FLASH_PAGE_BYTE_COUNT;

            // Arrays.copyOfRange pads with zero bytes when the end lies past the payload, so a
            // page cut short by the payload is still parsed, usually failing its CRC.
            tagFileSystem.AddPage(parsePageData(Arrays.copyOfRange(payload, position, offset) , flashDoseEventPage));

            position = offset;
        }

        // The cache page starts where the last flash page ended and is skipped when its start lies
        // past the payload end.
        if (0 != mEventEEFlashCacheByteCount && position <= payload.length) {

            MedicTagFileSystem.EEFlashCacheDoseEventPage eeFlashCacheDoseEventPage = new MedicTagFileSystem.EEFlashCacheDoseEventPage(id);
            offset = offset + mEventEEFlashCacheByteCount;

            tagFileSystem.AddPage(parsePageData(Arrays.copyOfRange(payload, position, offset), eeFlashCacheDoseEventPage));
        }

        return tagFileSystem;

    }

    /**
     * Page layout: bytes 0 and 1 hold a big-endian CRC16 and bytes 2 to 4 hold two packed ECC
     * codes. Byte 5 holds flags, bytes 6 and 7 the bit count of compressed data, and the rest is
     * the encoded event data. A page whose CRC fails may be repaired by a one-bit ECC correction
     * before it is decoded; otherwise it is marked corrupted.
     */
    private MedicDataPage parsePageData(byte[] pageData, MedicDataPage dataPage) {

        // Pages shorter than 8 bytes cannot hold the fixed header, so they are marked corrupted
        // without reading any field.
        if (pageData.length < 8) {
            dataPage.SetCorrupted();
            return dataPage;
        }

        int dataLen = pageData.length;

        int headerCRC = ((pageData[0] & 0xFF) << 8) | (pageData[1] & 0xFF);
        // The CRC covers everything after the stored CRC, including the ECC and flag bytes, after
        // CRC.ByteSwap; the same swap and range are used again after a repair.
        byte[] crcByteSwapPageData = CRC.ByteSwap(Arrays.copyOfRange(pageData, 2, dataLen));
        int actualCRC = CRC.GenerateChecksumCRC16(crcByteSwapPageData);

        // The ECC protects bytes 5 onward, the flags, bit count and data, but not the CRC or ECC
        // bytes themselves.
        byte[] eccData = Arrays.copyOfRange(pageData, 5, dataLen);

        // Unpacks each code from a whole header byte shifted up by three plus three bits from byte
        // 2: code0 takes byte 4 and bits 0 to 2 of byte 2, code1 takes byte 3 and bits 3 to 5,
        // each cut to eight bits.
        byte eccCode0 = (byte)(((((int)pageData[4] & 0xFF) << 3) | (pageData[2] & 0x07)) & 0xFF);
        byte eccCode1 = (byte)(((((int)pageData[3] & 0xFF) << 3) | ((((int)pageData[2] & 0xFF) >> 3) & 0x07)) & 0xFF);


        // The ECC is recomputed over the received data so it can be compared with the stored
        // codes; the comparison is only used when the CRC fails.
        byte[] computedECCBytes = MedicECC.ComputeECCCode(eccData);
        byte computedECCCode0 = computedECCBytes[MedicECC.ECC_CODE_RESULT_INDEX_EVEN];
        byte computedECCCode1 = computedECCBytes[MedicECC.ECC_CODE_RESULT_INDEX_ODD];

        boolean isECCRecoverError = false;

        if (headerCRC != actualCRC) {
            // A one-bit error in the data is corrected by rebuilding the page from the untouched
            // five header bytes followed by the corrected data.
            if (MedicECC.IsECCDataIn1BitError(eccCode0, eccCode1, computedECCCode0, computedECCCode1)) {
                byte[] recoverData = MedicECC.GetECC1BitErrorCorrectData(eccData,eccCode0, eccCode1,
                        computedECCCode0, computedECCCode1);
                byte[] tempBuffer = Arrays.copyOfRange(pageData, 0, 5);
                pageData = new byte[tempBuffer.length + recoverData.length];
                System.arraycopy(tempBuffer, 0, pageData, 0, tempBuffer.length);
                System.arraycopy(recoverData, 0, pageData, tempBuffer.length, recoverData.length);
                isECCRecoverError = true;
            } else if (MedicECC.IsECCCodeIn1BitError(eccCode0, eccCode1, computedECCCode0, computedECCCode1)) {
                // If instead the stored ECC code has a one-bit error, the computed codes are
                // packed back into bytes 2 to 4 in the same bit layout the unpacking above reads,
                // leaving the data as received.
                pageData[2] = (byte)(((computedECCCode1 & 0x07) << 3 | (computedECCCode0 & 0x07)) & 0xFF);
                pageData[3] = (byte)((computedECCCode1 >> 3) & 0xFF);
                pageData[4] = (byte)((computedECCCode0 >> 3) & 0xFF);
                isECCRecoverError = true;
            }

            // The CRC is recomputed after any repair. With no repair it is computed over the same
            // bytes and still fails, so the page ends up corrupted below.
            dataLen = pageData.length;

            crcByteSwapPageData = Arrays.copyOfRange(pageData, 2, dataLen);
            crcByteSwapPageData = CRC.ByteSwap(crcByteSwapPageData);
            actualCRC = CRC.GenerateChecksumCRC16(crcByteSwapPageData);
        }

        // Flags are stored before the CRC verdict, so corrupted pages keep their flags too.
        int pageFlags = pageData[5] & 0xFF;

        dataPage.SetPageFlags(pageFlags);

        // A repair counts only if the CRC now matches; a repaired page that still fails its CRC is
        // only marked corrupted.
        if (headerCRC == actualCRC) {

            if (isECCRecoverError)
                dataPage.SetECCRecovered();

            int dataBitCount = ((pageData[6] & 0xFF) << 8) | (pageData[7] & 0xFF);
            byte[] EventDataForDecompr = Arrays.copyOfRange(pageData, 8, dataLen);

            long[] temp = new long[2];
            long[] eventDecompData = null;

            // Decodes the data in 8-byte blocks in place. Each block is read as two little-endian
            // 32-bit words, passed to NFCCommAuthentication.decode and written back big-endian.
            // Trailing bytes short of a full block stay as received, e.g. 120 data bytes give 15
            // blocks and 122 give 15 plus 2 raw bytes.
            for (int i = 0; i < (EventDataForDecompr.length / 8); i++) {

                // each byte is widened to long before it is shifted into the word
                temp[0] = 0;
                temp[0] |= ((long)EventDataForDecompr[(i * 8) + 3] & 0xFF) << 24;
                temp[0] |= ((long)EventDataForDecompr[(i * 8) + 2] & 0xFF) << 16;
                temp[0] |= ((long)EventDataForDecompr[(i * 8) + 1] & 0xFF) << 8;
                temp[0] |= ((long)EventDataForDecompr[(i * 8) + 0] & 0xFF) & 0xFFFFFFFF;
                temp[1] = 0;
                temp[1] |= ((long)EventDataForDecompr[(i * 8) + 7] & 0xFF) << 24;
                temp[1] |= ((long)EventDataForDecompr[(i * 8) + 6] & 0xFF) << 16;
                temp[1] |= ((long)EventDataForDecompr[(i * 8) + 5] & 0xFF) << 8;
                temp[1] |= ((long)EventDataForDecompr[(i * 8) + 4] & 0xFF) & 0xFFFFFFFF;

                eventDecompData = NFCCommAuthentication.decode(temp);

                // Writing back in big-endian order is what lets decompressPageEventData read the
                // first events as big-endian 24-bit values.
                EventDataForDecompr[(i * 8) + 0] = (byte)((eventDecompData[0] & 0xFF000000) >> 24 & 0xFF);
                EventDataForDecompr[(i * 8) + 1] = (byte)((eventDecompData[0] & 0x00FF0000) >> 16 & 0xFF);
                EventDataForDecompr[(i * 8) + 2] = (byte)((eventDecompData[0] & 0x0000FF00) >> 8 & 0xFF);
                EventDataForDecompr[(i * 8) + 3] = (byte)(eventDecompData[0] & 0x000000FF & 0xFF);
                EventDataForDecompr[(i * 8) + 4] = (byte)((eventDecompData[1] & 0xFF000000) >> 24 & 0xFF);
                EventDataForDecompr[(i * 8) + 5] = (byte)((eventDecompData[1] & 0x00FF0000) >> 16 & 0xFF);
                EventDataForDecompr[(i * 8) + 6] = (byte)((eventDecompData[1] & 0x0000FF00) >> 8 & 0xFF);
                EventDataForDecompr[(i * 8) + 7] = (byte)(eventDecompData[1] & 0x000000FF & 0xFF);
            }

            // The bit count from bytes 6 and 7 tells the decompressor how far to read; bytes
            // beyond it are ignored.
            int[] eventData =  decompressPageEventData(dataBitCount, EventDataForDecompr);

            dataPage.SetDataBitCount(dataBitCount);
            dataPage.SetDoseEventGlobalCounts(eventData);

        } else {
            // A page failing its CRC gets no event counts, only its bit count and the corrupted
            // mark.
            dataPage.SetCorrupted();
            int dataBitCount = (pageData[6] & 0xFF) << 8;
            dataBitCount |= (pageData[7] & 0xFF);

            dataPage.SetDataBitCount(dataBitCount);
        }

        return dataPage;
    }

    /**
     * Rebuilds global counts from one page. The first two events are stored as plain 24-bit
     * values, and each later one as a correction to a linear prediction from the two before it.
     * Bit counts below 24 or between 25 and 47 yield an empty array.
     */
    private int[] decompressPageEventData(int dataBitCount, byte[] inputData) {

        ArrayList<Integer> doseEventCounts = new ArrayList<Integer>();
        int currentBitCount = 0;
        int offset = 0;
        int tc1 = 0;
        int tc = 0;

        // Input too short for the one or two leading 24-bit events yields an empty array rather
        // than an index error.
        int requiredByteCount = (dataBitCount >= 48) ? 6 : 3;
        if (dataBitCount >= 24 && inputData.length < requiredByteCount) {
            return new int[0];
        }

        if(dataBitCount == 24) {
            tc1 = GetFirstEvent(inputData);
            doseEventCounts.add(tc1);
        } else if(dataBitCount == 48) {
            tc1 = GetFirstEvent(inputData);
            tc = GetSecondEvent(inputData);
            doseEventCounts.add(tc1);
            doseEventCounts.add(tc);
        } else if (dataBitCount > 48) {
            tc1 = GetFirstEvent(inputData);
            doseEventCounts.add(tc1);
            tc = GetSecondEvent(inputData);
            doseEventCounts.add(tc);
            // Variable-length codes start right after the two 24-bit events.
            currentBitCount = 48;
            int encodedBits = 1;

            // The loop runs while the bit position is below the count, so a last code may read a
            // few bits past it; GetBits supplies 0xFF for bytes past the buffer.
            while(currentBitCount < dataBitCount) {
                // A 3-bit header selects the code size. Header 0 means offset 0 and no sign bit, 3
                // bits in total. Headers 1 to 7 are followed by a sign bit and then the magnitude
                // bits.
                int headerBits = GetBits(inputData, currentBitCount, 3);
                currentBitCount += 3;
                if(headerBits == 0) {
                    offset = 0;
                    encodedBits = 0;
                } else {
                    encodedBits = GetBits(inputData, currentBitCount, 1);
                    ++currentBitCount;
                    // Headers 1 to 6 cover 0 to 31, 32 to 63, 64 to 127, 128 to 255, 256 to 511
                    // and 512 to 1023, with OR adding the range base, e.g. header 3 with bits
                    // 000101 gives 64 | 5 = 69.
                    if(headerBits == 1) {
                        offset = GetBits(inputData, currentBitCount, 5);
                        currentBitCount += 5;
                    } else if(headerBits == 2) {
                        offset = GetBits(inputData, currentBitCount, 5);
                        offset |= 32;
                        currentBitCount += 5;
                    } else if(headerBits == 3) {
                        offset = GetBits(inputData, currentBitCount, 6);
                        offset |= 64;
                        currentBitCount += 6;
                    } else if(headerBits == 4) {
                        offset = GetBits(inputData, currentBitCount, 7);
                        offset |= 128;
                        currentBitCount += 7;
                    } else if(headerBits == 5) {
                        offset = GetBits(inputData, currentBitCount, 8);
                        offset |= 256;
                        currentBitCount += 8;
                    } else if(headerBits == 6) {
                        offset = GetBits(inputData, currentBitCount, 9);
                        offset |= 512;
                        currentBitCount += 9;
                    } else if(headerBits == 7) {
                        // Header 7 carries a full 24-bit magnitude for offsets beyond 1023.
                        offset = GetBits(inputData, currentBitCount, 24);
                        currentBitCount += 24;
                    }
                }

                // A sign bit of 1 makes the offset negative.
                if(encodedBits > 0) {
                    offset = -offset;
                }

                // The prediction continues the last step, e.g. counts 100 then 110 predict 120,
                // and an offset of +3 gives 123, which becomes the newest count.
                int nextDoseEventGlobalCount = 2 * tc - tc1 + offset;
                tc1 = tc;
                tc = nextDoseEventGlobalCount;
                doseEventCounts.add(tc);
            }
        }

        int[] dataEventCounts = new int[doseEventCounts.size()];

        for(int i = 0; i < doseEventCounts.size(); ++i) {

            dataEventCounts[i] = doseEventCounts.get(i);

        }

        return dataEventCounts;

    }

    /**
     * Reads bitCount bits, counted from the most significant bit, starting at bit startBit of the
     * big-endian buffer. Four bytes from startBit / 8 are loaded into an int, then shifted and
     * masked, which works for up to 24 bits at any bit position within a byte.
     */
    private int GetBits(byte[] bytes, int startBit, int bitCount) {

        // bytes past the end of the buffer read as 0xFF
        int result1 = - 16777216;
        try
        {
            result1 = (((int)bytes[(startBit / 8)] & 255) << 24) & - 16777216;
        }
        catch(ArrayIndexOutOfBoundsException e)
        {
        }

        int result2;
        try
        {
            result2 = result1 | ((((int)bytes[(startBit / 8) + 1] & 255) << 16) & 16711680);
        }
        catch(ArrayIndexOutOfBoundsException e)
        {
            result2 = result1 | 16711680;
        }

        int result3;
        try
        {
            result3 = result2 | ((((int)bytes[(startBit / 8) + 2] & 255) << 8) & 65280);
        }
        catch(ArrayIndexOutOfBoundsException e)
        {
            result3 = result2 | 65280;
        }

        int result4;
        try
        {
            result4 = result3 | (((int)bytes[(startBit / 8) + 3] & 255) & 255);
        }
        catch(ArrayIndexOutOfBoundsException e)
        {
            result4 = result3 | 255;
        }

        // Shifts by 32 - startBit % 8 - bitCount and keeps bitCount bits, e.g. startBit 51 and
        // bitCount 3 read byte 6, shift by 26 and mask 0x7, giving its bits 3 to 5 from the top;
        // the mask also removes sign extension.
        return result4 >> 31 - (startBit % 8) - bitCount + 1 & (1 << bitCount) - 1;
    }

    /**
     * First event: bytes 0 to 2 as a big-endian 24-bit value, e.g. 00 01 2C gives 300. The caller
     * checks the length first.
     */
    private int GetFirstEvent(byte[] bytes) {

        int result = 0 | ((((int)bytes[0] & 255) << 16) & 16711680);
        result |= ((((int)bytes[1] & 255) << 8) & 65280);
        result |= ((int)bytes[2] & 255) & 255;
        return result;

    }

    /**
     * Second event: bytes 3 to 5, read the same way.
     */
    private int GetSecondEvent(byte[] bytes) {

        int result = 0 | ((((int)bytes[3] & 255) << 16) & 16711680);
        result |= ((((int)bytes[4] & 255) << 8) & 65280);
        result |= ((int)bytes[5] & 255) & 255;
        return result;

    }

    @Override
    protected HashMap<Integer, Integer> getLineMap() {
        // This parser supplies no line map and returns null.
        return null;
    }

    @Override
    public Integer getUserExpirationRunDayCount() {
        // Both 0 and 0xFFFF mean no limit and yield null; other values are returned unscaled.
        if (mMaxActiveMinuteCount == 0 || mMaxActiveMinuteCount == 0xFFFF) {
            return null;
        }

        return mMaxActiveMinuteCount;
    }

    /**
     * Recomputes the CRC16 of the six ID bytes, big-endian and passed through CRC.ByteSwap as the
     * checksums above are, and compares it with the CRC read next to the ID.
     */
    @Override
    protected boolean isTagIDSane() {

        long tagID = getTagID();
        byte[] tag = new byte[6];

        tag[0] =(byte)(((tagID & 0x0000FF0000000000L) >> 40) & 0xFF);
        tag[1] =(byte)(((tagID & 0x000000FF00000000L) >> 32) & 0xFF);
        tag[2] =(byte)(((tagID & 0x00000000FF000000L) >> 24) & 0xFF);
        tag[3] =(byte)(((tagID & 0x0000000000FF0000L) >> 16) & 0xFF);
        tag[4] =(byte)(((tagID & 0x000000000000FF00L) >> 8) & 0xFF);
        tag[5] =(byte)((tagID & 0x00000000000000FFL) & 0xFF);

        int calcCRC = CRC.GenerateChecksumCRC16(CRC.ByteSwap(tag));

        return mTagIDCRC == calcCRC;
    }

    @Override
    public boolean isTagStopped() {
        // Six life-cycle values count as stopped: button, command, max events, max active time,
        // minimum VDD, and the PC stopped state.
        switch (mTagLCState) {
            case TAG_STOPPED_COMMAND_LC_STATE:
            case TAG_STOPPED_BUTTON_LC_STATE:
            case TAG_STOPPED_MAX_ACTIVE_TIME_LC_STATE:
            case TAG_STOPPED_MAX_EVENT_LC_STATE:
            case TAG_STOPPED_MIN_VDD_REACHED_LC_STATE:
            case TAG_PC_STOPPED_LC_STATE:
                return true;
            default:
                return false;
        }
    }

    @Override
    public boolean isTagModeStarted() {
        // A stopped tag must have been started, so every stopped state also reports started; this
        // is why the event checksum is computed for stopped tags.
        if (isTagStopped()) {
            return true;
        }
        switch(mTagLCState) {
            case TAG_STARTED_NOT_RECORDING_LC_STATE:
            case TAG_STARTED_RECORDING_LC_STATE:
            case TAG_PC_STARTED_LC_STATE:
            case TAG_RESTARTED_NOT_RECORDING_LC_STATE:
            case TAG_RESTARTED_RECORDING_LC_STATE:
            case TAG_PC_RESTARTED_LC_STATE:
                return true;
            default:
                return false;
        }
    }

    public int getTagLCState() {
        return mTagLCState;
    }

    public int getOperationStateByte() {
        return mOperationStateByte;
    }

    public int getTotalCapEvent() {
        return mTotalEventCount;
    }

    public int getMaxTotalEventCount() {
        return mMaxTotalEventCount;
    }

    public Integer getWarrantyExpirationDayCount() {
        // 0 and 0xFFFF both mean unset and yield null.
        if (mWarrantyExpirationDayCount == 0x00 || mWarrantyExpirationDayCount == 0xFFFF) {
            return null;
        }
        return mWarrantyExpirationDayCount;
    }

    public int getMaxActiveMinuteCount() {

        // 0xFFFF yields 0; any other stored value is in units of 256, e.g. 10 gives 2560.
        if ( mMaxActiveMinuteCount == 0xFFFF) {
                return 0;
        }

        return mMaxActiveMinuteCount * 256;
    }

    public Integer getStartedExpirationDate() {
        // 0 yields null; any other value is returned as stored.
        if (mStartedExpirationDate == 0) {
            return null;
        }
        return mStartedExpirationDate;
    }


    public ECapIRDetectSensorInfo getECapIDDectionSensorInfo() {
        return mECapIRDetectSensorInfo;
    }

    public ECapConfiguration getECapConfiguration() {
        return mECapConfiguration;
    }

    public int getEEPROMRefreshCount() { return mEEPROMRefreshCount;}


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

    public long GetStartedExpirationDate() { return mStartedExpirationDate; }

    /**
     * Always scales by 256, without the 0xFFFF check in getMaxActiveMinuteCount, so 0xFFFF gives
     * 16776960.
     */
    public int GetMaxActiveMinuteCount() { return (mMaxActiveMinuteCount * 256); }

    public int GetMaxUseCount() { return mMaxUseCount; }

    public int GetMaxTotalEventCount() { return mMaxTotalEventCount; }


    public int GetMaxStartedExpirationDayCount() { return mMaxStartedExpirationDayCount; }

    public int GetWarrantyExpirationDayCount() { return mWarrantyExpirationDayCount; }

    public int getOperationConfigurationByte() {return mOperationConfigurationByte; }

    public int getNFCWaitTimingConfiguration() {return mNFCWaitTimingConfiguration; }

    public int getQAHeartBeatTimerCount() { return mQAHeartBeatTimerCount; }

    /**
     * Each QA test is one bit of the QA status byte; a set bit reports the test as passed.
     */
    public boolean isHeartBeatTimerQATestPassed() { return (mQAStatus & QA_HEART_BEAT_TEST_BIT_MASK) > 0; }

    public boolean isTemperatureQATestPassed() {

        return (mQAStatus & QA_TEMPERATURE_TEST_BITMASK) > 0;

    }

    public boolean isShortCircuitQATestPassed() {
        return (mQAStatus & QA_SHORT_CIRCUIT_TEST_BIT_MASK) > 0;
    }


    public boolean isIRDectectionQATestPassed() {
        return (mQAStatus & QA_IR_TRANSMISSION_DETECTED_TEST_BIT_MASK) > 0;
    }

    public boolean isIRBlockedQATestPassed() { return (mQAStatus & QA_IR_TRANSMISSION_BLOCKED_TEST_BIT_MASK) > 0; }

    public boolean isVibrationSensorQATestPassed() { return (mQAStatus & QA_VIBRATION_DETECTED_TEST_BIT_MASK) > 0; }

    public boolean isNFCCommandQATestPassed() { return (mQAStatus & QA_NFC_TEST_BIT_MASK) > 0; }

    /**
     * Splits the two registers into flags in the flag object's positional order: five bits of
     * mStatusReg first, then twelve bits of mLastCommandStatusReg. Reordering any argument
     * silently swaps flags.
     */
    public ECapNFCBTLEStateStatusFlags getStateStatusFlags() {

        ECapNFCBTLEStateStatusFlags stateFlags = new ECapNFCBTLEStateStatusFlags(
                (mStatusReg & STATUS_REG_HEART_BEAT_TIMER_NOT_STARTED_BITMASK) > 0,
                (mStatusReg & STATUS_REG_CAP_NOT_ON_BOTTLE_START_ERROR_BITMASK) > 0,
                (mStatusReg & STATUS_REG_PFM_OPCODE_MD2_FAILED_BITMASK) > 0,
                (mStatusReg & STATUS_REG_HLVD_MIN_VDD_REACHED_BITMASK) > 0,
                (mStatusReg & STATUS_REG_COMMAND_CRC_AVAILABLE_BITMASK) > 0,
                (mLastCommandStatusReg & STATUS_REG_LAST_COMMAND_CRC_FAILED_BITMASK) > 0,
                (mLastCommandStatusReg & STATUS_REG_LAST_COMMAND_FORMAT_FAILED_BITMASK) > 0,
                (mLastCommandStatusReg & STATUS_REG_LAST_COMMAND_MAX_BYTE_COUNT_REACHED_BITMASK) >0,
                (mLastCommandStatusReg & STATUS_REG_LAST_COMMAND_TAG_ID_MISMATCH_BITMASK) >0,
                (mLastCommandStatusReg & STATUS_REG_LAST_COMMAND_STATE_ERROR_BITMASK ) >0,
                (mLastCommandStatusReg & STATUS_REG_LAST_COMMAND_INPUT_NOT_VALID_BITMASK) > 0,
                (mLastCommandStatusReg & STATUS_REG_LAST_COMMAND_AUTHORIZATION_FAILED_BITMASK) > 0,
                (mLastCommandStatusReg & STATUS_REG_LAST_COMMAND_AUTHENTICATION_FAILED_BITMASK) > 0,
                (mLastCommandStatusReg & STATUS_REG_LAST_COMMAND_NOT_STARTED_MAX_USE_COUNT_BITMASK) > 0,
                (mLastCommandStatusReg & STATUS_REG_LAST_COMMAND_NOT_STARTED_MAX_TOTAL_EVENT_COUNT_BITMASK) > 0,
                (mLastCommandStatusReg & STATUS_REG_LAST_COMMAND_NOT_STARTED_MAX_ACTIVE_MINUTE_COUNT_BITMASK) > 0,
                (mLastCommandStatusReg & STATUS_REG_LAST_COMMAND_NOT_STARTED_QA_NOT_PASSED) > 0
        );

        return stateFlags;
    }

    public MedicTagFileSystem GetTagFileSystem() { return mTagFileSystem; }

    public int[] getChallengeRequestBytes() {

        return mChallengeRequestBytes;
    }

    @Override
    public boolean isEEPROMSane() {
        // E.g. a status byte of 0x3F is sane and 0x7F is not.
        return (mEEPROMStatusByte & EEPROM_STATUS_CORRUPTED_BIT_MASK)  == 0;
    }

    public int GetEEPROMStatusByte() {return mEEPROMStatusByte; }

    public int GetEEPROMReWriteErrorCount() { return  mEEPROMReWriteErrorCount; }


    public int GetEEPROMImportantInfoMemoryRecoverCount() { return mEEPROMImportantInfoMemoryRecoverCount; }

    public int GetFlashWriteErrorCount() { return mFlashWriteErrorCount; }

    public int GetFlashWriteMaxRetryReachedCount() { return mFlashWriteMaxRetryReachedCount; }

    public int GetKnownBTLEState() {return  mKnownBTLEState;}


    /**
     * Turns a selector byte into a voltage band. 0xFF yields null, 0xFE the band below 1.85 V, and
     * 0 to 7 successive bands from 1.85 V up to 3.4 V.
     */
    private VoltageRange mapSelToVoltageRange(int sel) {

        if(sel == 0xFF) {

            return null;

        } else if (sel == 0xFE) {

            return new VoltageRange(0.0f, 1.85f);

        } else if (sel == 0) {

            return new VoltageRange(1.85f, 2.06f);

        } else if (sel == 0x01) {

            return new VoltageRange(2.06f, 2.26f);

        } else if (sel == 0x02) {

            return new VoltageRange(2.26f, 2.47f);

        } else if (sel == 0x03) {

            return new VoltageRange(2.47f, 2.57f);

        } else if (sel == 0x04) {

            return new VoltageRange(2.57f, 2.78f);

        } else if (sel == 0x05) {

            return new VoltageRange(2.78f, 2.88f);

        } else if (sel ==  0x06) {

            return new VoltageRange(2.88f, 3.09f);

        } else if (sel == 0x07) {

            return new VoltageRange(3.09f, 3.4f);

        } else {

            // Any selector not handled above, including 8 to 0xFD, falls into the top band, 3.4 to
            // 5.0 V.
            return new VoltageRange(3.4f, 5.0f);

        }
    }

    /**
     * Uses the selector read from the RAM header; getStartMeasuredVddVoltageRange uses the one
     * saved in the EE block.
     */
    public VoltageRange getLastMeasuredVddVoltageRange() {
        return mapSelToVoltageRange(mLastMeasuredVDD);
    }

    public VoltageRange getStartMeasuredVddVoltageRange() {
        return mapSelToVoltageRange(mStartMeasuredVDD);
    }
}
