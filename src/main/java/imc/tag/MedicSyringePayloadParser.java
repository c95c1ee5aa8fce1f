/*
 * Decodes a raw tag memory dump for firmware 1.0.0 into counters, status and QA bits, line
 * configuration, events, feedback events and optional dynamic buffers, and offers checks that
 * compare stored checksums with recomputed ones. The constructor checks the first three bytes for
 * the supported version and then runs one parse pass that fills the fields; the getters and sanity
 * checks only read those fields afterwards. The payload holds a header, a line map at offset 52,
 * EEPROM contents from offset 100, encoded event bytes from offset 228, then feedback event bytes
 * and the dynamic buffers. The lengths of these later regions depend on counts read earlier. Many
 * results depend on isTagReset, which is false only when the alive count and the expiration user
 * day run count both read 65535.
 */
package imc.tag;

import imc.exception.FatalParsingException;
import imc.exception.IncompatibleFirmwareVersionException;
import imc.tag.MedicDynamicBuffer.MedicDinamicBufferTypes;
import imc.tag.MedicDynamicBuffer.MedicDynamicBufferInfo;
import imc.tag.security.CRC;
import imc.tag.security.NFCCommAuthentication;
import imc.tag.utils.ByteParserAssist;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Instances are built only through the protected constructor, which parses the payload at once, so
 * every getter reflects that single parse.
 */
public class MedicSyringePayloadParser extends ECMPayloadParser {
	/**
	 * Masks tested against mQAProgressBits, the QA progress byte read from the EEPROM area; a set
	 * bit means that QA step passed.
	 */
	private static final int TIMER1_QA_PASSED_BITMASK = 0x0001;
	private static final int SHORT_CIRCUIT_QA_PASSED_BITMASK = 0x0002;
	private static final int FULL_CONNECTOR_QA_PASSED_BITMASK = 0x0004;
	private static final int START_GRID_CONNECTION_QA_PASSED_BITMASK = 0x0008;
	private static final int LAST_GRID_CONNECTION_QA_PASSED_BITMASK = 0x0010;
	private static final int HAS_GRID_CONNECTION_QA_PASSED_BITMASK = 0x0020;

	public static final int CONFIG_WITH_START_DEFINED_BITMASK = 0x0001;
	public static final int QA_CRYSTAL_START_BITMASK = 0x0002;
	public static final int IGNORE_LINE_QA_ON_START_BITMASK = 0x0008;
	public static final int DYNAMIC_BUFFER_WITH_START_DEFINED_BITMASK = 0x0004;

	public static final int TAG_TYPE_MEDIC_NEWT = 0;
	public static final int TAG_TYPE_MEDIC_HERCULES = 1;

	public static final int PIN_CONNECTOR_24_SUBTYPE = 0;
	public static final int PIN_CONNECTOR_32_NFC_SUBTYPE = 1;
	public static final int PIN_CONNECTOR_32_NON_NFC_SUBTYPE = 2;

	public static final int NFC_IMCRFID_COMM_HARDWARE_TYPE = 1;
	public static final int BLUETOOTH_IMCRFID_COMM_HARDWARE_TYPE = 2;
	public static final int USB_IMCRFID_COMM_HARDWARE_TYPE = 0;

	public static final int MAXELL_CR2032_BATTERY_TYPE = 1;

	public static final int RAM_DATA_BASE_BUFFER_START_ADDRESS = 0;

	public static final int SECONDS_IN_ONE_GC = ECMMessage.SECONDS_IN_ONE_GC;

	/**
	 * Up to 32 events of 4 bytes each fill the 128-byte event half of the 256-byte EEPROM image.
	 */
	private static final int MAX_EVENT_COUNT = 32;

	/**
	 * Up to 64 feedback events of 4 bytes each, 256 bytes in all;
	 * processRecoveredFeedbackEventCount scans at most this many slots.
	 */
	private static final int MAX_FEEDBACK_EVENT_COUNT = 64;

	private static final int EEPROM_BYTE_COUNT = 256;

	private static final int EEPROM_BYTE_COUNT_PER_EVENT = 4;

	private static final int FLASH_BYTE_COUNT_PER_FEEDBACK_EVENT = 4;

	private static final int FLASH_FEEDBACK_EVENT_BYTE_COUNT = MAX_FEEDBACK_EVENT_COUNT
			* FLASH_BYTE_COUNT_PER_FEEDBACK_EVENT;

	/**
	 * Two 32-bit words that carry the encoded event data checksum, decoded in
	 * computeReceivedEventDataChksum.
	 */
	private static final int EVENT_CRC_DIGITAL_SIG_BYTE_COUNT = 8;

	private static final int LINE_ENABLE_BIT_FIELD_BYTE_COUNT = 6;

	private static final int MAX_LINE_COUNT = 48;

	/**
	 * Rounds the line count up to whole bytes: (48 + 7) & ~7 is 48, giving 6 bytes, one bit per
	 * line, the same size as the enable bit field.
	 */
	private static final int LINE_USED_BIT_FIELD_BYTE_COUNT = ((MAX_LINE_COUNT + 7) & ~7) / 8;

	private static final int PORT_TRIS_BIT_FIELD_BYTE_COUNT = 6;

	/**
	 * One byte per line, copied from payload offsets 52 through 99.
	 */
	private static final int LINE_MAP_BUFFER_BYTE_COUNT = 48;

	private static final int EEPROM_EVENT_BYTE_COUNT = MAX_EVENT_COUNT * EEPROM_BYTE_COUNT_PER_EVENT;

	private static final int START_CONFIG_BUFFER_BYTE_COUNT_V0 = 27;

	@SuppressWarnings("unused")
	private static final int START_CONFIG_BUFFER_BYTE_COUNT_V1 = 27;

	@SuppressWarnings("unused")
	private static final int STOP_CONFIG_BUFFER_BYTE_COUNT = 2;

	public static final int DYNAMIC_BUFFER_BYTE_COUNT = 98;

	/**
	 * Payload offset of the encoded event bytes; it equals EEPROM_MEMORY_INDEX plus the 128
	 * non-event EEPROM bytes (100 + 128 = 228). Feedback event bytes and then the dynamic buffers
	 * follow it.
	 */
	private static final int DYNAMIC_MEMORY_INDEX = 228;

	private static final int EEPROM_MEMORY_INDEX = 100;

	/**
	 * 256 - 128 = 128 bytes; processEEPROMBytes copies these from payload offset 100 into the
	 * first half of the EEPROM image.
	 */
	private static final int EEPROM_NON_EVENT_BYTE_COUNT = EEPROM_BYTE_COUNT - EEPROM_EVENT_BYTE_COUNT;

	/**
	 * Start flag in the 16-bit status register, tested by isTagModeStarted.
	 */
	protected static final int STATUS_REG_START_BIT_MASK = 0x0002;

	private static final int STATUS_REG_TAG_NOT_CONFIGURE_MASK = 0x0010;

	private static final int STATUS_REG_QA_LINE_COMMAND_PASSED_MASK = 0x0008;

	public static final int FWV_1_0_0 = 0;

	/**
	 * Masks for mDynamicBuffersPresentBitField: bit 0 manufacturer info, bit 1 ECM label, bit 2
	 * config label, bit 3 custom data 2, bit 4 custom data 1, up to bit 9 package ID.
	 * processDynamicFlashBuffers tests them from bit 9 down to bit 0, which is the order in which
	 * it reads the buffers from the payload.
	 */
	@SuppressWarnings("unused")
	private static final int MANUFACTURER_INFO_BIT_INDEX = 1;

	private static final int CONFIG_LABEL_BIT_INDEX = 1 << 2;

	private static final int ECM_LABEL_BIT_INDEX = 1 << 1;

	@SuppressWarnings("unused")
	private static final int CUSTOM_DATA_1_BIT_INDEX = 1 << 4;

	@SuppressWarnings("unused")
	private static final int CUSTOM_DATA_2_BIT_INDEX = 1 << 3;

	@SuppressWarnings("unused")
	private static final int STUDY_ID_BIT_INDEX = 1 << 5;

	@SuppressWarnings("unused")
	private static final int SITE_ID_BIT_INDEX = 1 << 6;

	@SuppressWarnings("unused")
	private static final int SUBJECT_ID_BIT_INDEX = 1 << 7;

	@SuppressWarnings("unused")
	private static final int KIT_ID_BIT_INDEX = 1 << 8;

	@SuppressWarnings("unused")
	private static final int PACKAGE_ID_BIT_INDEX = 1 << 9;

	@SuppressWarnings("unused")
	private static final int KIT_ID_BYTE_COUNT_V0 = 50;

	@SuppressWarnings("unused")
	private static final int SITE_ID_BYTE_COUNT_V0 = 50;

	@SuppressWarnings("unused")
	private static final int CONFIG_LABEL_BYTE_COUNT_V0 = 44;

	@SuppressWarnings("unused")
	private static final int CUSTOM_DATA_1_BYTE_COUNT_V0 = 100;

	private int mProductType;

	private int mTagType;

	private int mTagSubType;

	/**
	 * The maximum number of lines for the ECM.
	 */
	private int mMaxLineCount;

	/**
	 * The maximum number of events for the ECM.
	 */
	private int mMaxEventCount;

	/**
	 * The max number of user day run counts.
	 */
	private int mMaxUserDayRunCount;

	/**
	 * The maximum number of operations before expiration, or 0 if no operation count limit is set.
	 */
	private int mMaxOperationCount;

	/**
	 * The number of wake cycles that have occurred during operation mode.
	 */
	private int mAliveCount;

	/**
	 * The number of wake cycles that had occurred when the Medic was started.
	 */
	private int mStartAliveCount;

	/**
	 * The events that have been recorded since the operation of this ECM started.
	 */
	private int mEventCount;

	/**
	 * Bit field of the enabled lines, one bit per line, most significant bit first.
	 */
	private byte[] mLineEnableBitFieldBytes;

	private byte[] mLineMapBytes;

	/**
	 * Maps a 1-based line number to its line map byte, for non-zero bytes only; the byte is cast
	 * without masking, so 0xFF is stored as -1.
	 */
	private HashMap<Integer, Integer> mLineMap;

	/**
	 * Config checksum as read from the EEPROM area; isTagConfigurationSane compares it with
	 * mCalcConfigChksum, the CRC16 of the 6 enable bytes followed by the 48 line map bytes.
	 */
	private int mRecvConfigChksum;

	private int mCalcConfigChksum;

	private int mThermistorCount;

	private int mReferenceCount;

	/**
	 * The user day run count until expiration.
	 */
	private int mExpirationUserDayRunCount;

	/**
	 * Raw 16-bit value; getExpirationDayCount treats 0 and 0xFFFF as no expiration.
	 */
	private int mExpirationDayCount;

	/**
	 * The counter for the Timer 1 interrupt.
	 */
	private int mTimer1QATickCount;

	/**
	 * The size of the MedicDynamicBuffer package id buffer for kit in bytes.
	 */
	private int mPackageIDEEPROMBufferCount;

	/**
	 * The size of the MedicDynamicBuffer kit id buffer for kit in bytes.
	 */
	private int mKitIDEEPROMBufferCount;

	/**
	 * The size of the MedicDynamicBuffer subject id buffer for subject in bytes.
	 */
	private int mSubjectIDEEPROMBufferCount;

	/**
	 * The size of the MedicDynamicBuffer site id buffer for site in bytes.
	 */
	private int mSiteIDEEPROMBufferCount;

	/**
	 * The size of the MedicDynamicBuffer study id buffer for study in bytes.
	 */
	private int mStudyIDEEPROMBufferCount;

	/**
	 * The size of the MedicDynamicBuffer custom data 1 field in bytes.
	 */
	private int mCustomData1EEPROMBufferCount;

	/**
	 * The size of the MedicDynamicBuffer custom data 2 field in bytes.
	 */
	private int mCustomData2EEPROMBufferCount;

	/**
	 * The size of the MedicDynamicBuffer configuration label in bytes.
	 */
	private int mConfigLabelEEPROMBufferCount;

	/**
	 * The size of the MedicDynamicBuffer Medic Control Mode label in bytes.
	 */
	private int mECMLabelEEPROMBufferCount;

	/**
	 * The size of the MedicDynamicBuffer manufacturer info in bytes.
	 */
	private int mManufacturerInfoEEPROMBufferCount;

	/**
	 * This is a bit field which represent various boolean flags for a device in case when features or configuration
	 * options could be turned on or off.
	 */
	private int mOperationConfigBits;

	/**
	 * The peak flash erase error count.
	 */
	private int mFlashEraseErrorCount;

	/**
	 * The peak flash error count on ECM configuration.
	 */
	private int mFlashConfigErrorCount;

	/**
	 * The peak EEPROM re-write error count.
	 */
	private int mEEPROMReWriteErrorCount;

	/**
	 * The peak EEPROM refresh count.
	 */
	private int mEEPROMRefreshCount;

	/**
	 * The EEPROM checksum as reported by the tag.
	 */
	private int mRecvEEPROMChecksum;

	/**
	 * The event data checksum as reported by the tag.
	 */
	private int mRecvEventDataChecksum;

	/**
	 * The event data checksum as calculated from the decoded event bytes, or null if the tag was not started.
	 */
	private Integer mCalcEventDataChecksum;

	/**
	 * The ID checksum as represented by the MCU (2 bytes).
	 */
	private int mTagIDChecksum;

	private int mTagCommandCRC;

	/**
	 * The global counts of the events.
	 */
	private ArrayList<Integer> mEventGlobalCounts;

	/**
	 * Line byte of each decoded event, in the same order as mEventGlobalCounts.
	 */
	private ArrayList<Integer> mEventLines;

	/**
	 * Feedback event count from the EEPROM area; getFeedbackEventCount reads 255 as zero.
	 */
	private int mFeedbackEventCount;

	/**
	 * Number of the 32 decoded event slots that hold any non-zero byte, counted across the whole
	 * area rather than up to the first empty slot.
	 */
	private int mProcessEventCount;

	/**
	 * Number of leading feedback slots before the first all-0xFF slot or the end of the data;
	 * getFeedbackEventCount falls back to it when the checksum does not match.
	 */
	private int mProcessFeedbackEventCount;

	/**
	 * CRC16 over the feedback events, or null when the start timestamp is 0 or the feedback bytes
	 * are shorter than the stored count needs.
	 */
	private Integer mCalcFeedbackEventDataChecksum;

	/**
	 * The global counts of the feedback events.
	 */
	private ArrayList<Integer> mFeedbackEventGlobalCounts;

	private ArrayList<Integer> mFeedbackEventLines;

	/**
	 * Used-line bits from the EEPROM area, in the same bit order as the enable field;
	 * getQABrokenLines compares the two.
	 */
	private byte[] mLineUsedBitFieldBytes;

	private int mMaxTagTemperatureRatio;

	private int mMinTagTemperatureRatio;

	private int mRecvFeedbackEventDataChecksum;

	/**
	 * Read right after the line used bits; when every byte is 0x00 or 0xFF, they are treated as
	 * holding no stored checksum.
	 */
	private byte[] mEventCRCDigitalSigBytes;

	/**
	 * The start configuration buffer.
	 */
	private byte[] mStartConfigBuffer;

	private int mStartConfigByte;

	private byte[] mStopConfigBuffer;

	private int mStatusRegister;

	private int mStatusRegister2;

	private int mQAProgressBits;

	/**
	 * The line on which the short circuit QA failed, or 0xFF if none.
	 */
	private int mShortCircuitQALine;

	/**
	 * The connector pin on which the short circuit QA failed, or 0xFF if none.
	 */
	private int mShortCircuitQAConnectorPin;

	/**
	 * Event count from the header. When it equals mEventCount, the payload carries only the bytes
	 * those events use. Otherwise the full 128-byte event area is read.
	 */
	private int mRAMEventCount;

	/**
	 * Plays the same role as mRAMEventCount for the feedback area. When it equals
	 * mFeedbackEventCount, 4 bytes per stored event are read; otherwise all 256 bytes.
	 */
	private int mRamFeedbackEventCount;

	private int mTemperatureExcursionCount;

	private int mTemperatureRatio;

	private int mCalcStartTSChecksum;

	private int mRecvStartTSChecksum;

	private int mCalcStopTSChecksum;

	private int mRecvStopTSChecksum;

	/**
	 * The challenge request ID when responding to a security challenge;
	 */
	private int[] mChallengeRequestBytes;

	private byte[] mPortTrisBitFieldBytes;

	/**
	 * Unsigned sum of the 256 EEPROM image bytes; it is at most 256 * 255 = 65280, so it fits the
	 * 2-byte received checksum it is compared with in isEEPROMSane.
	 */
	private int mCalcEEPROMChecksum;

	// dynamic buffer presence indicator bit field
	private int mDynamicBuffersPresentBitField;

	/**
	 * Display names keyed by tag type; getTagType returns null for a type not in the map.
	 */
	public static final HashMap<Integer, String> TAG_TYPE_MAP;

	public static final HashMap<Integer, String> TAG_SUB_TYPE_MAP;

	static {
		TAG_TYPE_MAP = new HashMap<>();
		TAG_TYPE_MAP.put(TAG_TYPE_MEDIC_NEWT, "Medic Newt");
		TAG_TYPE_MAP.put(TAG_TYPE_MEDIC_HERCULES, "Medic Hercules");

		TAG_SUB_TYPE_MAP = new HashMap<>();
		TAG_SUB_TYPE_MAP.put(PIN_CONNECTOR_24_SUBTYPE, "PIN_CONNECTOR_24_SUBTYPE");
		TAG_SUB_TYPE_MAP.put(PIN_CONNECTOR_32_NFC_SUBTYPE, "PIN_CONNECTOR_32_NFC_SUBTYPE");
		TAG_SUB_TYPE_MAP.put(PIN_CONNECTOR_32_NON_NFC_SUBTYPE, "PIN_CONNECTOR_32_NON_NFC_SUBTYPE");
	}
	/**
	 * Lists the single version that the constructor's switch accepts.
	 */
	public static final String[] FWVS = new String[] { "1.0.0" };

	/**
	 * Parses a payload to extract all of the essential data from the payload of FWV 1.0.0.
	 * @param payload
	 * @param tagID
	 * @throws FatalParsingException
	 */
	protected MedicSyringePayloadParser(byte[] payload, long tagID) throws FatalParsingException {
		// super receives the whole payload before any field here is set.
		super(payload);
		mTagID = tagID;
		// Bytes are formatted as signed values, so a byte of 0x80 or above prints as a negative
		// number and falls to the default branch.
		String fwv = String.format("%d.%d.%d", payload[0], payload[1], payload[2]);
		switch (fwv) {
		case "1.0.0":
			parseFWV_1_0_0_Payload(payload);
			break;

		default:
			// Any other version ends construction with this exception before any field is parsed.
			throw new IncompatibleFirmwareVersionException(fwv, MedicTagType.MEDIC_SYRINGE_TAG_TYPE.getValue());
		}
	}

	/**
	 * Parses a payload to extract all of the essential data from the payload of FWV 1.0.0.
	 * @param payload
	 */
	private void parseFWV_1_0_0_Payload(byte[] payload) {
		// One cursor is shared by all the sequential reads below; each call moves it past the
		// count of bytes passed, as the skip calls rely on.
		ByteParserAssist parseAss = new ByteParserAssist(payload);
		parseAss.setBufferIndex(0);

		// Reads bytes 0 to 2 again, this time through the cursor, so the cursor sits at byte 3 for
		// the fields that follow.
		mFirmwareVersion = String.format("%d.%d.%d", parseAss.getIntegerAtIndex(1), parseAss.getIntegerAtIndex(1),
				parseAss.getIntegerAtIndex(1));
		mFirmwareSubVersion = parseAss.getIntegerAtIndex(1);
		mDataAPIVersion = parseAss.getIntegerAtIndex(1);
		mFirmwareCustomizationNumber = parseAss.getIntegerAtIndex(1);
		mTagType = parseAss.getIntegerAtIndex(1);
		mTagSubType = parseAss.getIntegerAtIndex(1);
		mMaxLineCount = parseAss.getIntegerAtIndex(1);
		mMaxEventCount = parseAss.getIntegerAtIndex(1);
		mStatusRegister = parseAss.getIntegerAtIndex(2);
		mStatusRegister2 = parseAss.getIntegerAtIndex(1);
		mGlobalCount = parseAss.getIntegerAtIndex(3);
		mRAMEventCount = parseAss.getIntegerAtIndex(1);
		mTagCommandCRC = parseAss.getIntegerAtIndex(2);
		mRecvEEPROMChecksum = parseAss.getIntegerAtIndex(2);
		mTagIDChecksum = parseAss.getIntegerAtIndex(2);
		mEEPROMWriteCount = parseAss.getIntegerAtIndex(3);
		mFlashWriteCount = parseAss.getIntegerAtIndex(2);
		mFlashEraseErrorCount = parseAss.getIntegerAtIndex(1);
		mFlashConfigErrorCount = parseAss.getIntegerAtIndex(1);
		mEEPROMReWriteErrorCount = parseAss.getIntegerAtIndex(1);
		parseAss.getIntegerAtIndex(2);// skip 2 unused bytes
		mShortCircuitQALine = parseAss.getIntegerAtIndex(1);
		mShortCircuitQAConnectorPin = parseAss.getIntegerAtIndex(1);
		mChallengeRequestBytes = new int[4];
		mChallengeRequestBytes[0] = parseAss.getIntegerAtIndex(1);
		mChallengeRequestBytes[1] = parseAss.getIntegerAtIndex(1);
		mChallengeRequestBytes[2] = parseAss.getIntegerAtIndex(1);
		mChallengeRequestBytes[3] = parseAss.getIntegerAtIndex(1);
		mDynamicBuffersPresentBitField = parseAss.getIntegerAtIndex(2);
		parseAss.getIntegerAtIndex(2);// skip 2 unused bytes
		parseAss.getIntegerAtIndex(2);// skip 2 unused bytes
		mRamFeedbackEventCount = parseAss.getIntegerAtIndex(1);
		mThermistorCount = parseAss.getIntegerAtIndex(2);
		mReferenceCount = parseAss.getIntegerAtIndex(2);
		// The header reads add up to 52 bytes, ending exactly where the line map copied further
		// down begins; widening or adding a header field would run into it.
		mTemperatureRatio = parseAss.getIntegerAtIndex(2);

		// EEPROM contents
		parseAss.setBufferIndex(EEPROM_MEMORY_INDEX);
		// Stored in units of 256; getAliveCount scales it and treats 0xFFFF as unset.
		mAliveCount = parseAss.getIntegerAtIndex(2);
		mUseCount = parseAss.getIntegerAtIndex(1);
		// When this and the alive count both read 65535, isTagReset reports false.
		mExpirationUserDayRunCount = parseAss.getIntegerAtIndex(2);
		parseAss.getIntegerAtIndex(2);// shift byte 5-6 are reserved for future use
		parseAss.getIntegerAtIndex(2);// shift byte 7-8 are reserved for future use
		mMaxUseCount = parseAss.getIntegerAtIndex(1);
		// Stored divided by 256; getMaxOperationCount scales it back up.
		mMaxOperationCount = parseAss.getIntegerAtIndex(2);
		mMaxUserDayRunCount = parseAss.getIntegerAtIndex(2);
		mExpirationDayCount = parseAss.getIntegerAtIndex(2);

		// Given the same cursor, so every read after it continues from wherever it leaves the
		// cursor; how far it advances sets the offsets of the config checksum and all later EEPROM
		// fields.
		parceEPCIDBytes(parseAss);
		mRecvConfigChksum = parseAss.getIntegerAtIndex(2);
		mLineEnableBitFieldBytes = new byte[LINE_ENABLE_BIT_FIELD_BYTE_COUNT];
		for (int i = 0; i < LINE_ENABLE_BIT_FIELD_BYTE_COUNT; ++i) {
			mLineEnableBitFieldBytes[i] = parseAss.getByteAtIndex();
		}

		mPortTrisBitFieldBytes = new byte[PORT_TRIS_BIT_FIELD_BYTE_COUNT];
		for (int i = 0; i < PORT_TRIS_BIT_FIELD_BYTE_COUNT; ++i) {
			mPortTrisBitFieldBytes[i] = parseAss.getByteAtIndex();
		}
		mEEPROMRefreshCount = parseAss.getIntegerAtIndex(1);
		parseAss.incBufferIndex(4); // shift +4 are reserved for future use place holder
		mTimer1QATickCount = parseAss.getIntegerAtIndex(2);
		mPackageIDEEPROMBufferCount = parseAss.getIntegerAtIndex(1);
		mKitIDEEPROMBufferCount = parseAss.getIntegerAtIndex(1);
		mSubjectIDEEPROMBufferCount = parseAss.getIntegerAtIndex(1);
		mSiteIDEEPROMBufferCount = parseAss.getIntegerAtIndex(1);
		mStudyIDEEPROMBufferCount = parseAss.getIntegerAtIndex(1);
		mCustomData1EEPROMBufferCount = parseAss.getIntegerAtIndex(1);
		mCustomData2EEPROMBufferCount = parseAss.getIntegerAtIndex(1);
		mConfigLabelEEPROMBufferCount = parseAss.getIntegerAtIndex(1);
		mECMLabelEEPROMBufferCount = parseAss.getIntegerAtIndex(1);
		mManufacturerInfoEEPROMBufferCount = parseAss.getIntegerAtIndex(1);
		mOperationConfigBits = parseAss.getIntegerAtIndex(1);
		mQAProgressBits = parseAss.getIntegerAtIndex(1);
		// Two-byte stored event count; it decides how many event bytes are decoded and
		// checksummed, and mDoseEventCount mirrors it.
		mEventCount = parseAss.getIntegerAtIndex(2);
		mDoseEventCount = mEventCount;
		// Three-byte count; when it equals 0xFFFFFF and there is no stop timestamp,
		// computeCalculatedEventDataChksum leaves it out of the CRC.
		mStopGlobalCount = parseAss.getIntegerAtIndex(3);
		mStopTimestamp = parseAss.getLongAtIndex(4);
		mStopConfigBuffer = new byte[STOP_CONFIG_BUFFER_BYTE_COUNT];
		for (int i = 0; i < STOP_CONFIG_BUFFER_BYTE_COUNT; ++i) {
			mStopConfigBuffer[i] = parseAss.getByteAtIndex();
		}
		mTemperatureExcursionCount = parseAss.getIntegerAtIndex(1);
		mMaxTagTemperatureRatio = parseAss.getIntegerAtIndex(2);
		mMinTagTemperatureRatio = parseAss.getIntegerAtIndex(2);
		// One-byte count; 255 is read as zero.
		mFeedbackEventCount = parseAss.getIntegerAtIndex(1);
		mRecvFeedbackEventDataChecksum = parseAss.getIntegerAtIndex(2);

		mLineUsedBitFieldBytes = new byte[LINE_USED_BIT_FIELD_BYTE_COUNT];
		for (int i = 0; i < LINE_USED_BIT_FIELD_BYTE_COUNT; ++i) {
			mLineUsedBitFieldBytes[i] = parseAss.getByteAtIndex();
		}

		// parse 2 double words of event checksum signature data
		mEventCRCDigitalSigBytes = new byte[EVENT_CRC_DIGITAL_SIG_BYTE_COUNT];
		for (int i = 0; i < EVENT_CRC_DIGITAL_SIG_BYTE_COUNT; ++i) {
			mEventCRCDigitalSigBytes[i] = parseAss.getByteAtIndex();
		}

		// Start section: alive count, 4-byte timestamp, config byte and 27-byte config buffer. A
		// start timestamp of 0 turns off both calculated event checksums.
		mStartAliveCount = parseAss.getIntegerAtIndex(2);
		mStartTimestamp = parseAss.getLongAtIndex(4);
		mStartConfigByte = parseAss.getIntegerAtIndex(1);
		mStartConfigBuffer = new byte[START_CONFIG_BUFFER_BYTE_COUNT_V0];
		for (int i = 0; i < START_CONFIG_BUFFER_BYTE_COUNT_V0; ++i) {
			mStartConfigBuffer[i] = parseAss.getByteAtIndex();
		}

		// EEPROM image: non-event bytes followed by the encoded event bytes
		byte[] eepromBuffer = processEEPROMBytes(payload);
		// The event half of the image, bytes 128 to 255, is the input to decoding. It always has
		// 128 bytes, so processRecoveredEventCount can scan all 32 slots.
		byte[] rawEventCRCData = new byte[EEPROM_EVENT_BYTE_COUNT];
		for (int i = 0; i < EEPROM_EVENT_BYTE_COUNT; i++) {
			rawEventCRCData[i] = eepromBuffer[i + EEPROM_NON_EVENT_BYTE_COUNT];
		}
		// Decodes with the stored event count, not the RAM count. For example, 5 events round up
		// to 6, so the first 24 bytes are decoded and the rest stay as read.
		byte[] eventDataBytes = getDecryptEventBytes(rawEventCRCData, mEventCount);
		// Must come after decoding, since it counts non-zero slots in the decoded bytes.
		processRecoveredEventCount(eventDataBytes);

		// Both lengths are needed before the feedback bytes and dynamic buffers can be found,
		// because each region starts where the previous one ends.
		int eepromDataByteCount = getEEPROMDataByteCount();
		int flashFeedbackEventDataBytesCount = getFlashFeedbackEventDataByteCount();
		byte[] flashFeedbackEventDataBytes = processFlashFeedbackEventBytes(payload, eepromDataByteCount,
				flashFeedbackEventDataBytesCount);
		// Runs before the feedback checksum and getFeedbackEventCount below, which both depend on
		// the recovered count.
		processRecoveredFeedbackEventCount(flashFeedbackEventDataBytes);

		// the line map occupies the bytes right before the EEPROM contents
		mLineMap = new HashMap<>();
		mLineMapBytes = new byte[LINE_MAP_BUFFER_BYTE_COUNT];
		for (int i = 0; i < LINE_MAP_BUFFER_BYTE_COUNT; ++i) {
			// Zero bytes are left out of mLineMap, so a line with a map byte of 0 has no entry.
			mLineMapBytes[i] = payload[i + 52];
			if (mLineMapBytes[i] != 0) {
				mLineMap.put(i + 1, (int) mLineMapBytes[i]);
			}
		}

		// Example: 5 events with a matching RAM count give 24 event bytes, and 10 matching
		// feedback events give 40, so the dynamic buffers start at 228 + 24 + 40 = 292.
		int dynamicBasicIndex = DYNAMIC_MEMORY_INDEX;
		dynamicBasicIndex += eepromDataByteCount;
		dynamicBasicIndex += flashFeedbackEventDataBytesCount;

		processDynamicFlashBuffers(payload, dynamicBasicIndex);

		// Decodes the received checksum from the signature bytes parsed above; it does not depend
		// on the event bytes.
		mRecvEventDataChecksum = computeReceivedEventDataChksum();
		mCalcEventDataChecksum = computeCalculatedEventDataChksum(eventDataBytes, mEventCount);
		mRecvEventDataCRC = mRecvEventDataChecksum;
		// A null calculated checksum is mapped to 0xFFFF, the same value a missing received
		// checksum yields, so a tag with neither holds 0xFFFF in both.
		mCalcEventDataCRC = (mCalcEventDataChecksum == null) ? 0xFFFF : mCalcEventDataChecksum;
		// Uses the stored feedback count, so it yields null when the feedback bytes end before
		// that many slots.
		mCalcFeedbackEventDataChecksum = computeCalculatedFeedbackEventDataChksum(flashFeedbackEventDataBytes,
				mFeedbackEventCount);

		// Sums the raw, still-encoded event bytes, not the decoded ones; event bytes missing from
		// the payload count as zero.
		mCalcEEPROMChecksum = 0;
		for (int i = 0; i < EEPROM_BYTE_COUNT; i++) {
			mCalcEEPROMChecksum += 0xFF & eepromBuffer[i];
		}

		// The enable bytes go first and the line map bytes second; swapping them would change the
		// CRC16 and break the match with mRecvConfigChksum.
		int[] temp = new int[mLineMapBytes.length + mLineEnableBitFieldBytes.length];
		for (int i = 0; i < mLineEnableBitFieldBytes.length; i++) {
			temp[i] = 0xFF & mLineEnableBitFieldBytes[i];
		}
		for (int i = 0; i < mLineMapBytes.length; i++) {
			temp[i + mLineEnableBitFieldBytes.length] = 0xFF & mLineMapBytes[i];
		}
		mCalcConfigChksum = CRC.GenerateChecksumCRC16(temp);

		// Both names refer to one list, so the event global counts are also the dose event counts.
		mDoseEventCounts = mEventGlobalCounts = new ArrayList<>(MAX_EVENT_COUNT);
		mEventLines = new ArrayList<>(MAX_EVENT_COUNT);
		if (getEventCount() != 0) {
			for (int i = 0, j = 0; i < getEventCount() && j + 3 < eventDataBytes.length; ++i, ++j) {
				mEventLines.add(0xFF & eventDataBytes[j]);
				int gCount = 0;
				gCount |= (0xFF & eventDataBytes[++j]) << 16;
				gCount |= (0xFF & eventDataBytes[++j]) << 8;
				gCount |= (0xFF & eventDataBytes[++j]);
				mEventGlobalCounts.add(gCount);
			}
		}

		mFeedbackEventGlobalCounts = new ArrayList<>(MAX_FEEDBACK_EVENT_COUNT);
		mFeedbackEventLines = new ArrayList<>(MAX_FEEDBACK_EVENT_COUNT);
		// A null count means the feedback data failed its checksum and its count disagrees with
		// the recovered count, so no feedback events are listed.
		if (getFeedbackEventCount() != null) {
			// Uses the same 4-byte slot layout as events; the bound also stops early when the
			// payload held fewer feedback bytes than the count.
			for (int i = 0, j = 0; i < getFeedbackEventCount() && j + 3 < flashFeedbackEventDataBytes.length; ++i, ++j) {
				mFeedbackEventLines.add(0xFF & flashFeedbackEventDataBytes[j]);
				int gCount = 0;
				gCount |= (0xFF & flashFeedbackEventDataBytes[++j]) << 16;
				gCount |= (0xFF & flashFeedbackEventDataBytes[++j]) << 8;
				gCount |= (0xFF & flashFeedbackEventDataBytes[++j]);
				mFeedbackEventGlobalCounts.add(gCount);
			}
		}
	}

	/**
	 * Builds a 256-byte EEPROM image. Bytes 0 to 127 come from payload offsets 100 to 227; bytes
	 * 128 to 255 come from the event area at offset 228. When the RAM and stored event counts
	 * agree, only 4 bytes per event are copied, with the count rounded up to even and capped at
	 * 128 bytes; 5 events copy 24 bytes. Otherwise all 128 are copied. Bytes past the payload end
	 * or past the copied events stay zero.
	 */
	private byte[] processEEPROMBytes(byte[] payload) {
		byte[] eventData;
		int ramEventCount = mRAMEventCount;
		// Keeps the copy loops inside the payload when it stops within the event area.
		int availableByteCount = Math.max(0, payload.length - DYNAMIC_MEMORY_INDEX);
		if (ramEventCount == mEventCount) {
			int eventDataByteCount = Math.min(EEPROM_EVENT_BYTE_COUNT,
					EEPROM_BYTE_COUNT_PER_EVENT * ((ramEventCount % 2 > 0) ? ramEventCount + 1 : ramEventCount));
			eventData = new byte[eventDataByteCount];
			for (int i = 0; i < Math.min(eventDataByteCount, availableByteCount); i++) {
				eventData[i] = payload[i + DYNAMIC_MEMORY_INDEX];
			}
		} else {
			eventData = new byte[EEPROM_EVENT_BYTE_COUNT];
			for (int i = 0; i < Math.min(EEPROM_EVENT_BYTE_COUNT, availableByteCount); i++) {
				eventData[i] = payload[i + DYNAMIC_MEMORY_INDEX];
			}
		}

		byte[] eepromBuffer = new byte[EEPROM_BYTE_COUNT];
		for (int i = 0; i < EEPROM_NON_EVENT_BYTE_COUNT; i++) {
			eepromBuffer[i] = payload[i + EEPROM_MEMORY_INDEX];
		}
		for (int i = EEPROM_NON_EVENT_BYTE_COUNT; i < EEPROM_BYTE_COUNT; i++) {
			eepromBuffer[i] = 0;
		}
		for (int i = EEPROM_NON_EVENT_BYTE_COUNT; i < EEPROM_BYTE_COUNT; i++) {
			int j = i - EEPROM_NON_EVENT_BYTE_COUNT;
			if (j < eventData.length) {
				eepromBuffer[i] = eventData[j];
			}
		}

		return eepromBuffer;
	}

	/**
	 * Decodes events in pairs: each 8-byte block is read as two big-endian 32-bit words, passed to
	 * NFCCommAuthentication.decode, and written back in the same order. An odd count rounds up, so
	 * 3 events decode 2 blocks, bytes 0 to 15. Bytes after the last decoded block are copied
	 * unchanged, and the length check stops before a partial block.
	 */
	private byte[] getDecryptEventBytes(byte[] rawEventCRCData, int eventCount) {
		int decodeEventCount = (eventCount % 2 > 0) ? eventCount + 1 : eventCount;

		byte[] decodedBytes = new byte[rawEventCRCData.length];
		for (int i = 0; i < rawEventCRCData.length; i++) {
			decodedBytes[i] = rawEventCRCData[i];
		}

		// if we have events worth decoding..
		long[] dataBlock = new long[2];
		for (int i = 0; i < decodeEventCount / 2 && (i + 1) * 2 * 4 <= rawEventCRCData.length; i++) {
			int currPtr = i * 2 * 4;

			// 0xFFL makes the top byte shift in long arithmetic; an int shift by 24 could turn
			// negative and sign-extend into the upper bits of the long.
			dataBlock[0] = (0xFFL & rawEventCRCData[currPtr + 0]) << 24;
			dataBlock[0] |= (0xFF & rawEventCRCData[currPtr + 1]) << 16;
			dataBlock[0] |= (0xFF & rawEventCRCData[currPtr + 2]) << 8;
			dataBlock[0] |= (0xFF & rawEventCRCData[currPtr + 3]);

			dataBlock[1] = (0xFFL & rawEventCRCData[currPtr + 4]) << 24;
			dataBlock[1] |= (0xFF & rawEventCRCData[currPtr + 5]) << 16;
			dataBlock[1] |= (0xFF & rawEventCRCData[currPtr + 6]) << 8;
			dataBlock[1] |= (0xFF & rawEventCRCData[currPtr + 7]);

			NFCCommAuthentication.decode(dataBlock);

			decodedBytes[currPtr + 0] = (byte) ((dataBlock[0] >> 24) & 0xFF);
			decodedBytes[currPtr + 1] = (byte) ((dataBlock[0] >> 16) & 0xFF);
			decodedBytes[currPtr + 2] = (byte) ((dataBlock[0] >> 8) & 0xFF);
			decodedBytes[currPtr + 3] = (byte) ((dataBlock[0] >> 0) & 0xFF);

			decodedBytes[currPtr + 4] = (byte) ((dataBlock[1] >> 24) & 0xFF);
			decodedBytes[currPtr + 5] = (byte) ((dataBlock[1] >> 16) & 0xFF);
			decodedBytes[currPtr + 6] = (byte) ((dataBlock[1] >> 8) & 0xFF);
			decodedBytes[currPtr + 7] = (byte) ((dataBlock[1] >> 0) & 0xFF);
		}

		return decodedBytes;
	}

	/**
	 * Counts the 32 slots of 4 bytes that hold any non-zero byte, wherever they lie. The input
	 * always has 128 bytes here, so no slot runs past the end.
	 */
	private void processRecoveredEventCount(byte[] eventDataBytes) {
		if (!isTagReset()) {
			mProcessEventCount = 0;
		}
		int recoveredEventCount = 0;
		for (int i = 0; i < MAX_EVENT_COUNT; ++i) {
			int ePtr = i * 4;
			int eventByte0 = eventDataBytes[ePtr + 0];
			int eventByte1 = eventDataBytes[ePtr + 1];
			int eventByte2 = eventDataBytes[ePtr + 2];
			int eventByte3 = eventDataBytes[ePtr + 3];
			if ((eventByte0 != 0) || (eventByte1 != 0) || (eventByte2 != 0) || (eventByte3 != 0)) {
				++recoveredEventCount;
			}
		}
		mProcessEventCount = recoveredEventCount;
	}

	/**
	 * Uses the same length rule as processEEPROMBytes but without the 128-byte cap. When the RAM
	 * and stored counts agree, it takes 4 bytes per event with odd counts rounded up (7 events
	 * give 32 bytes); otherwise 128. This length locates the start of the feedback bytes.
	 */
	private int getEEPROMDataByteCount() {
		int ramEventCount = mRAMEventCount;
		int eeepromByteCount = EEPROM_EVENT_BYTE_COUNT;
		if (ramEventCount == mEventCount) {
			eeepromByteCount = EEPROM_BYTE_COUNT_PER_EVENT * ((ramEventCount % 2 > 0) ? ramEventCount + 1
					: ramEventCount);
		}
		return eeepromByteCount;
	}

	/**
	 * When the RAM and stored counts agree, takes 4 bytes per stored feedback event with no
	 * rounding, so 10 events give 40 bytes; otherwise the full 256 bytes.
	 */
	private int getFlashFeedbackEventDataByteCount() {
		int ramFeedbackEventCount = mRamFeedbackEventCount;
		int totalFlashFeedbackEventByteCount = FLASH_FEEDBACK_EVENT_BYTE_COUNT;
		if (ramFeedbackEventCount == mFeedbackEventCount) {
			totalFlashFeedbackEventByteCount = FLASH_BYTE_COUNT_PER_FEEDBACK_EVENT * mFeedbackEventCount;
		}
		return totalFlashFeedbackEventByteCount;
	}

	/**
	 * Copies up to the given length, starting right after the event bytes at 228 plus the event
	 * byte count. If the payload ends first, the returned array is shorter, and later code copes
	 * through bounds checks or by catching the index exception.
	 */
	private byte[] processFlashFeedbackEventBytes(byte[] payload, int eepromDataByteCount,
			int flashEventDataBytesCount) {
		int flashFeedbackEventBasicPtr = eepromDataByteCount + DYNAMIC_MEMORY_INDEX;
		ArrayList<Byte> flashFeedbackEventDataByteList = new ArrayList<>();
		try {
			for (int i = 0; i < flashEventDataBytesCount; i++) {
				flashFeedbackEventDataByteList.add(payload[i + flashFeedbackEventBasicPtr]);
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			// payload is shorter than expected; keep the bytes read so far
		}
		byte[] flashFeedbackEventDataBytes = new byte[flashFeedbackEventDataByteList.size()];
		for (int i = 0; i < flashFeedbackEventDataByteList.size(); i++) {
			flashFeedbackEventDataBytes[i] = flashFeedbackEventDataByteList.get(i);
		}
		return flashFeedbackEventDataBytes;
	}

	/**
	 * Counts leading feedback slots and stops at the first slot of four 0xFF bytes or when the
	 * data runs out; a trailing partial slot is not counted because reading it throws. Slots A, B,
	 * FF FF FF FF, C give 2.
	 */
	private void processRecoveredFeedbackEventCount(byte[] eventDataBytes) {
		if (!isTagReset()) {
			mProcessFeedbackEventCount = 0;
		}
		int recoveredFeedbackEventCount = 0;
		try {
			for (int i = 0; i < MAX_FEEDBACK_EVENT_COUNT; ++i) {
				int ePtr = i * 4;
				int eventByte0 = 0xFF & eventDataBytes[ePtr + 0];
				int eventByte1 = 0xFF & eventDataBytes[ePtr + 1];
				int eventByte2 = 0xFF & eventDataBytes[ePtr + 2];
				int eventByte3 = 0xFF & eventDataBytes[ePtr + 3];
				if ((eventByte0 != 255) || (eventByte1 != 255) || (eventByte2 != 255) || (eventByte3 != 255)) {
					++recoveredFeedbackEventCount;
					continue;
				}
				break;
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			// fewer feedback event bytes than the maximum; stop counting
		}
		mProcessFeedbackEventCount = recoveredFeedbackEventCount;
	}

	/**
	 * Returns 0xFFFF unless the 8 signature bytes hold some byte other than 0x00 or 0xFF.
	 * Otherwise it decodes the two words and compares the upper 16 bits of the first with the
	 * lower 16 bits of the second. If they match, that value is the checksum; a mismatch also
	 * gives 0xFFFF.
	 */
	private int computeReceivedEventDataChksum() {
		boolean isTagHasNotClearEventDataAreas = false;
		for (int i = 0, endI = mEventCRCDigitalSigBytes.length; i < endI; i++) {
			if (mEventCRCDigitalSigBytes[i] == (byte) 0xFF || mEventCRCDigitalSigBytes[i] == (byte) 0x00) {
				continue;
			} else {
				isTagHasNotClearEventDataAreas = true;
				break;
			}
		}
		int tagReadChksum = 0xFFFF;
		if (isTagHasNotClearEventDataAreas) {
			// if we have events worth decoding..
			long[] dataBlock = new long[2];
			dataBlock[0] = (0xFFL & mEventCRCDigitalSigBytes[0]) << 24;
			dataBlock[0] |= (0xFF & mEventCRCDigitalSigBytes[1]) << 16;
			dataBlock[0] |= (0xFF & mEventCRCDigitalSigBytes[2]) << 8;
			dataBlock[0] |= (0xFF & mEventCRCDigitalSigBytes[3]);
			dataBlock[1] = (0xFFL & mEventCRCDigitalSigBytes[4]) << 24;
			dataBlock[1] |= (0xFF & mEventCRCDigitalSigBytes[5]) << 16;
			dataBlock[1] |= (0xFF & mEventCRCDigitalSigBytes[6]) << 8;
			dataBlock[1] |= (0xFF & mEventCRCDigitalSigBytes[7]);
			NFCCommAuthentication.decode(dataBlock);
			int chkA = (int) ((dataBlock[0] >> 16) & 0xFFFF);
			int chkB = (int) (dataBlock[1] & 0xFFFF);
			if (chkA == chkB) {
				tagReadChksum = chkA;
			}
		}
		return tagReadChksum;
	}

	/**
	 * Returns null when the start timestamp is 0. Otherwise the CRC16 input is the 4 start
	 * timestamp bytes, then each event's 4 bytes, a 0 and its 1-based index, then a stop section.
	 * With a stop timestamp, that section is its 4 bytes plus 3 stop global count bytes; without
	 * one, only the 3 count bytes, and only if the count is not 0xFFFFFF. Two events, no stop and
	 * count 0xFFFFFF give 16 values.
	 */
	private Integer computeCalculatedEventDataChksum(byte[] eventDataBytes, Integer eventCount) {
		Integer calculatedChecksum = null;
		if (mStartTimestamp != 0 && eventCount != null) {
			ArrayList<Integer> calcChkList = new ArrayList<>();
			calcChkList.add((int) ((mStartTimestamp >> 24) & 0xFF));
			calcChkList.add((int) ((mStartTimestamp >> 16) & 0xFF));
			calcChkList.add((int) ((mStartTimestamp >> 8) & 0xFF));
			calcChkList.add((int) ((mStartTimestamp >> 0) & 0xFF));
			// Events beyond the decoded buffer are left out instead of read past its end.
			for (int i = 0; i < eventCount.intValue() && (i + 1) * 4 <= eventDataBytes.length; i++) {
				int ePtr = i * 4;
				calcChkList.add(0xFF & eventDataBytes[ePtr + 0]);
				calcChkList.add(0xFF & eventDataBytes[ePtr + 1]);
				calcChkList.add(0xFF & eventDataBytes[ePtr + 2]);
				calcChkList.add(0xFF & eventDataBytes[ePtr + 3]);
				calcChkList.add(0);
				calcChkList.add(i + 1);
			}
			if (mStopTimestamp != 0) {
				calcChkList.add((int) ((mStopTimestamp >> 24) & 0xFF));
				calcChkList.add((int) ((mStopTimestamp >> 16) & 0xFF));
				calcChkList.add((int) ((mStopTimestamp >> 8) & 0xFF));
				calcChkList.add((int) ((mStopTimestamp >> 0) & 0xFF));
				calcChkList.add((mStopGlobalCount >> 16) & 0xFF);
				calcChkList.add((mStopGlobalCount >> 8) & 0xFF);
				calcChkList.add((mStopGlobalCount >> 0) & 0xFF);
			} else if (mStopGlobalCount != 16777215) {
				calcChkList.add((mStopGlobalCount >> 16) & 0xFF);
				calcChkList.add((mStopGlobalCount >> 8) & 0xFF);
				calcChkList.add((mStopGlobalCount >> 0) & 0xFF);
			}
			int[] packetData = new int[calcChkList.size()];
			for (int i = 0; i < calcChkList.size(); i++) {
				packetData[i] = calcChkList.get(i);
			}
			calculatedChecksum = CRC.GenerateChecksumCRC16(packetData);
		}
		return calculatedChecksum;
	}

	/**
	 * Returns null when the start timestamp is 0 or when a slot needed by the count lies past the
	 * data. Each event adds its 4 bytes and its 1-based index, with no timestamps, so 3 events
	 * give 15 values; a count of 0 gives the CRC16 of an empty input.
	 */
	private Integer computeCalculatedFeedbackEventDataChksum(byte[] flashFeedbackEventDataBytes,
			int feedbackEventCount) {
		if (mStartTimestamp == 0) {
			return null;
		}
		ArrayList<Integer> calcChkList = new ArrayList<>();
		try {
			for (int i = 0; i < feedbackEventCount; i++) {
				int ePtr = i * 4;
				calcChkList.add(0xFF & flashFeedbackEventDataBytes[ePtr + 0]);
				calcChkList.add(0xFF & flashFeedbackEventDataBytes[ePtr + 1]);
				calcChkList.add(0xFF & flashFeedbackEventDataBytes[ePtr + 2]);
				calcChkList.add(0xFF & flashFeedbackEventDataBytes[ePtr + 3]);
				calcChkList.add(i + 1);
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			return null;
		}
		int[] packetData = new int[calcChkList.size()];
		for (int i = 0; i < calcChkList.size(); i++) {
			packetData[i] = calcChkList.get(i);
		}
		Integer calculatedChecksum = CRC.GenerateChecksumCRC16(packetData);
		return calculatedChecksum;
	}

	/**
	 * When the feedback data is sane, returns the stored count, with 255 read as 0. Otherwise it
	 * returns the stored count only if it equals the count recovered from the bytes, and null if
	 * they disagree. During parsing it runs only after mCalcFeedbackEventDataChecksum and
	 * mProcessFeedbackEventCount are set, since it reads both.
	 */
	public Integer getFeedbackEventCount() {
		if (isFeedbackEventDataSane()) {
			if (mFeedbackEventCount == 255) {
				return 0;
			}
			return mFeedbackEventCount;
		}

		int feedbackEventCount = 0;
		if (mFeedbackEventCount != 255) {
			feedbackEventCount = mFeedbackEventCount;
		}

		if (feedbackEventCount == mProcessFeedbackEventCount) {
			return feedbackEventCount;
		}

		return null;
	}

	/**
	 * A tag that is not reset always passes. A received 0xFFFF with no calculated checksum also
	 * passes. Otherwise, a null calculation fails and the two checksums must be equal.
	 */
	public boolean isFeedbackEventDataSane() {
		if (!isTagReset()) {
			return true;
		}
		if (mRecvFeedbackEventDataChecksum == 65535 && mCalcFeedbackEventDataChecksum == null) {
			return true;
		}
		if (mCalcFeedbackEventDataChecksum == null) {
			return false;
		}
		if (mRecvFeedbackEventDataChecksum != mCalcFeedbackEventDataChecksum.intValue()) {
			return false;
		}
		return true;
	}

	/**
	 * Clears all ten buffers first, so a buffer whose presence bit is clear reads as null, and
	 * returns early when the payload has no bytes at or past the start index. Each present buffer
	 * is parsed at the current index with its EEPROM size and returns the index of the next, so
	 * the order of these blocks decides every offset after the first.
	 */
	private void processDynamicFlashBuffers(byte[] payload, int dynamicBasicIndex) {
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

		if (payload.length <= dynamicBasicIndex) {
			return;
		}

		Integer currentDynamicBasicIndex = dynamicBasicIndex;

		if ((mDynamicBuffersPresentBitField & PACKAGE_ID_BIT_INDEX) > 0) {
			mPackageIDDynamicBuffer = new MedicDynamicBufferInfo(MedicDinamicBufferTypes.PACKAGE_ID);
			currentDynamicBasicIndex = mPackageIDDynamicBuffer.processBuffer(payload, currentDynamicBasicIndex,
					mPackageIDEEPROMBufferCount);
		}

		if ((mDynamicBuffersPresentBitField & KIT_ID_BIT_INDEX) > 0) {
			mKitIDDynamicBuffer = new MedicDynamicBufferInfo(MedicDinamicBufferTypes.KIT_ID);
			currentDynamicBasicIndex = mKitIDDynamicBuffer.processBuffer(payload, currentDynamicBasicIndex,
					mKitIDEEPROMBufferCount);
		}

		if ((mDynamicBuffersPresentBitField & SUBJECT_ID_BIT_INDEX) > 0) {
			mSubjectIDDynamicBuffer = new MedicDynamicBufferInfo(MedicDinamicBufferTypes.SUBJECT_ID);
			currentDynamicBasicIndex = mSubjectIDDynamicBuffer.processBuffer(payload, currentDynamicBasicIndex,
					mSubjectIDEEPROMBufferCount);
		}

		if ((mDynamicBuffersPresentBitField & SITE_ID_BIT_INDEX) > 0) {
			mSiteIDDynamicBuffer = new MedicDynamicBufferInfo(MedicDinamicBufferTypes.SITE_ID);
			currentDynamicBasicIndex = mSiteIDDynamicBuffer.processBuffer(payload, currentDynamicBasicIndex,
					mSiteIDEEPROMBufferCount);
		}

		if ((mDynamicBuffersPresentBitField & STUDY_ID_BIT_INDEX) > 0) {
			mStudyIDDynamicBuffer = new MedicDynamicBufferInfo(MedicDinamicBufferTypes.STUDY_ID);
			currentDynamicBasicIndex = mStudyIDDynamicBuffer.processBuffer(payload, currentDynamicBasicIndex,
					mStudyIDEEPROMBufferCount);
		}

		if ((mDynamicBuffersPresentBitField & CUSTOM_DATA_1_BIT_INDEX) > 0) {
			mCustomData1DynamicBuffer = new MedicDynamicBufferInfo(MedicDinamicBufferTypes.CUSTOM_DATA1);
			currentDynamicBasicIndex = mCustomData1DynamicBuffer.processBuffer(payload, currentDynamicBasicIndex,
					mCustomData1EEPROMBufferCount);
		}

		if ((mDynamicBuffersPresentBitField & CUSTOM_DATA_2_BIT_INDEX) > 0) {
			mCustomData2DynamicBuffer = new MedicDynamicBufferInfo(MedicDinamicBufferTypes.CUSTOM_DATA2);
			currentDynamicBasicIndex = mCustomData2DynamicBuffer.processBuffer(payload, currentDynamicBasicIndex,
					mCustomData2EEPROMBufferCount);
		}

		if ((mDynamicBuffersPresentBitField & CONFIG_LABEL_BIT_INDEX) > 0) {
			mConfigLabelDynamicBuffer = new MedicDynamicBufferInfo(MedicDinamicBufferTypes.CONFIG_LABEL);
			currentDynamicBasicIndex = mConfigLabelDynamicBuffer.processBuffer(payload, currentDynamicBasicIndex,
					mConfigLabelEEPROMBufferCount);
		}

		if ((mDynamicBuffersPresentBitField & ECM_LABEL_BIT_INDEX) > 0) {
			mECMLabelDynamicBuffer = new MedicDynamicBufferInfo(MedicDinamicBufferTypes.ECM_LABEL);
			currentDynamicBasicIndex = mECMLabelDynamicBuffer.processBuffer(payload, currentDynamicBasicIndex,
					mECMLabelEEPROMBufferCount);
		}

		if ((mDynamicBuffersPresentBitField & MANUFACTURER_INFO_BIT_INDEX) > 0) {
			mManufacturerInfoDynamicBuffer = new MedicDynamicBufferInfo(MedicDinamicBufferTypes.MANUFACTURER_INFO);
			// The index after the last buffer is not needed, since nothing is read after it.
			@SuppressWarnings("unused")
			Integer finishCurrentDynamicBasicIndex = mManufacturerInfoDynamicBuffer.processBuffer(payload,
					currentDynamicBasicIndex,
					mManufacturerInfoEEPROMBufferCount);
		}
	}

	/**
	 * Returns the name of tag
	 */
	public String getTagType() {
		return TAG_TYPE_MAP.get(mTagType);
	}

	public String getTagSubType() {
		return TAG_SUB_TYPE_MAP.get(mTagSubType);
	}

	/**
	 * @return the statusRegister (16 bits)
	 */
	public int getStatusRegister() {
		return mStatusRegister;
	}

	/**
	 * @return the statusRegister2 (8 bits)
	 */
	public int getStatusRegister2() {
		return mStatusRegister2;
	}

	/**
	 * @return the operationConfigBits
	 */
	public int getOperationConfigBits() {
		return mOperationConfigBits;
	}

	/**
	 * Gets the alive count scaled by 256.
	 * 
	 * @return The scaled alive count, or 0 if it is not set
	 */
	public int getAliveCount() {
		// The 0xFFFF check runs on the raw value before scaling; a stored 10 gives 2560.
		int aliveCount = 0;
		if (mAliveCount != 0xFFFF) {
			aliveCount = mAliveCount * 256;
		}
		return aliveCount;
	}

	/**
	 * Scales the same way as getAliveCount, for the alive count recorded at start: 0xFFFF gives 0,
	 * and any other value is multiplied by 256.
	 */
	public int getStartAliveCount() {
		int startAliveCount = 0;
		if (mStartAliveCount != 0xFFFF) {
			startAliveCount = mStartAliveCount * 256;
		}
		return startAliveCount;
	}

	/**
	 * Each QA check here tests one bit of the QA progress byte read from the EEPROM area.
	 */
	public boolean isTagQATimer1Passed() {
		return (mQAProgressBits & TIMER1_QA_PASSED_BITMASK) > 0;
	}

	public boolean isTagQAShortCircuitPassed() {
		return (mQAProgressBits & SHORT_CIRCUIT_QA_PASSED_BITMASK) > 0;
	}

	public boolean isTagQAFullConnectorPassed() {
		return (mQAProgressBits & FULL_CONNECTOR_QA_PASSED_BITMASK) > 0;
	}

	public boolean isMedicQAStartCommandGridConnectedPassed() {
		return (mQAProgressBits & START_GRID_CONNECTION_QA_PASSED_BITMASK) > 0;
	}

	public int getTimer1QACount() {
		return mTimer1QATickCount;
	}

	/**
	 * 255 is the no-failure value and becomes null; any other value is the failing line as stored.
	 */
	public Integer getShortCircuitLine() {
		if (mShortCircuitQALine == 255) {
			return null;
		}
		return mShortCircuitQALine;
	}

	public Integer getShortCircuitQAConnectorPin() {
		if (mShortCircuitQAConnectorPin == 255) {
			return null;
		}
		return mShortCircuitQAConnectorPin;
	}

	public boolean isMedicQAGridConnectedPassed() {
		return (mQAProgressBits & LAST_GRID_CONNECTION_QA_PASSED_BITMASK) > 0;
	}

	public ArrayList<Integer> getQABrokenLines() {
		// Once started (timestamp neither 0 nor 0xFFFFFFFF) with the start-command grid QA passed, no
		// broken lines are reported.
		if ((mStartTimestamp != 0) && (mStartTimestamp != 0xFFFFFFFFL) && isMedicQAStartCommandGridConnectedPassed()) {
			return null;
		}
		ArrayList<Integer> brokenLines = new ArrayList<>();
		int lineCount = Math.min(mMaxLineCount, MAX_LINE_COUNT);
		for (int i = 0; i < lineCount; i++) {
			if ((0xFF & mLineEnableBitFieldBytes[i / 8] & (1 << (7 - i % 8))) > 0) {
				// Line enabled
				if ((0xFF & mLineUsedBitFieldBytes[i / 8] & (1 << (7 - i % 8))) > 0) {
					brokenLines.add(i + 1);
				}
			} else {
				// Line disabled
				if ((0xFF & mLineUsedBitFieldBytes[i / 8] & (1 << (7 - i % 8))) <= 0) {
					brokenLines.add(i + 1);
				}
			}
		}
		// don't report all the lines as broken if all of them are in default(reset) state
		if (brokenLines.size() == lineCount) {
			return null;
		}
		return brokenLines;
	}

	/**
	 * @return the maxEventCount
	 */
	public int getMaxEventCount() {
		return mMaxEventCount;
	}

	/**
	 * @return the maxLineCount
	 */
	public int getMaxLineCount() {
		return mMaxLineCount;
	}

	/**
	 * @return the maxUserDayRunCount
	 */
	public int getMaxUserDayRunCount() {
		return mMaxUserDayRunCount;
	}

	/**
	 * @return the maxOperationCount when this ECM expire, or null if no operation count limit
	 */
	public Integer getMaxOperationCount() {
		// 0 and 0xFFFF both mean no limit; otherwise a stored 4 gives 1024 operations.
		Integer maxOperationCount = null;
		if (mMaxOperationCount != 0x0000 && mMaxOperationCount != 0xFFFF) {
			maxOperationCount = 256 * mMaxOperationCount;
		}
		return maxOperationCount;
	}

	/**
	 * Needs a reset tag and at least one enabled line; all-zero enable bytes count as not
	 * configured.
	 */
	public boolean isTagConfigured() {
		if (!isTagReset()) {
			return false;
		}
		if (mLineEnableBitFieldBytes == null) {
			return false;
		}
		for (byte lineData : mLineEnableBitFieldBytes) {
			if (lineData != 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Only a reset tag can pass, and it passes when the received config checksum equals the CRC16
	 * computed during parsing.
	 */
	public boolean isTagConfigurationSane() {
		if (isTagReset()) {
			if (mRecvConfigChksum == mCalcConfigChksum) {
				return true;
			}
			return false;
		} else {
			return false;
		}
	}

	/**
	 * Built from the enable bits, not from mLineMap: each enabled line among the 48 is listed with
	 * its unsigned map byte, zero included. Returns null for a tag that is not reset or when no
	 * line is enabled.
	 */
	@Override
	public HashMap<Integer, Integer> getLineMap() {
		if (!isTagReset()) {
			return null;
		}
		if (mLineEnableBitFieldBytes == null) {
			return null;
		}
		HashMap<Integer, Integer> lm = new HashMap<>();
		int reportInt = 0;
		for (int i = 0; i < MAX_LINE_COUNT; ++i) {
			if ((0xFF & mLineEnableBitFieldBytes[i / 8] & (1 << (7 - i % 8))) > 0) {
				reportInt = 0xFF & mLineMapBytes[i];
				lm.put(i + 1, reportInt);
			}
		}

		if (lm.size() > 0) {
			return lm;
		}
		return null;
	}

	/**
	 * Lists 1-based lines whose map byte is 255, without consulting the enable bits; returns null
	 * when there are none or the tag is not reset.
	 */
	public ArrayList<Integer> getIgnoredLines() {
		if (!isTagReset()) {
			return null;
		}
		if (mLineMapBytes == null) {
			return null;
		}
		ArrayList<Integer> ignoredLines = new ArrayList<>();
		for (int i = 0; i < MAX_LINE_COUNT; ++i) {
			if ((0xFF & mLineMapBytes[i]) == 255) {
				ignoredLines.add(i + 1);
			}
		}
		if (ignoredLines.size() > 0) {
			return ignoredLines;
		}
		return null;
	}

	public Integer getTagIDChecksum() {
		return mTagIDChecksum;
	}

	/**
	 * @return the EEPROM refresh count
	 */
	public int getEEPROMRefreshCount() {
		return this.mEEPROMRefreshCount;
	}

	/**
	 * @return the EEPROM rewrite error count
	 */
	public int getEEPROMReWriteErrorCount() {
		return this.mEEPROMReWriteErrorCount;
	}

	/**
	 * @return the flashEraseErrorCount
	 */
	public int getFlashEraseErrorCount() {
		return mFlashEraseErrorCount;
	}

	/**
	 * @return the flashConfigErrorCount
	 */
	public int getFlashConfigErrorCount() {
		return this.mFlashConfigErrorCount;
	}

	/**
	 * Gets the day count until expiration. Returns null if expiration is not set.
	 * 
	 * @return the Expiration day count.
	 */
	public Integer getExpirationDayCount() {
		// 0 and 0xFFFF both mean no expiration and give null.
		Integer expirationDayCount = null;
		if (mExpirationDayCount != 0x0000 && mExpirationDayCount != 0xFFFF) {
			expirationDayCount = mExpirationDayCount;
		}
		return expirationDayCount;
	}

	/**
	 * Returns the field itself, so callers share the list with this parser.
	 */
	public ArrayList<Integer> getEventLines() {
		return mEventLines;
	}

	public ArrayList<Integer> getFeedbackEventGlobalCounts() {
		return mFeedbackEventGlobalCounts;
	}

	public ArrayList<Integer> getFeedbackEventLines() {
		return mFeedbackEventLines;
	}

	/**
	 * Reports false only when the alive count and the expiration user day run count both read
	 * 65535; any other value in either makes the tag count as reset. This result controls the
	 * config, line map and checksum checks.
	 */
	@Override
	protected boolean isTagReset() {
		return !(mAliveCount == 65535 && mExpirationUserDayRunCount == 65535);
	}

	@Override
	protected boolean isTagModeStarted() {
		return (mStatusRegister & STATUS_REG_START_BIT_MASK) > 0;
	}

	@Override
	protected boolean isTagStopped() {
		// Both 0 and 0xFFFFFFFF count as no stop timestamp.
		return mStopTimestamp != 0 && mStopTimestamp != 0xFFFFFFFFL;
	}

	@Override
	protected boolean isTagIDSane() {
		// Takes the low 48 bits of the tag ID, most significant byte first (idBytes[0] holds bits
		// 40 to 47), and compares their CRC16 with the 2-byte ID checksum from the header.
		long tagID = getTagID();
		byte[] idBytes = new byte[6];
		idBytes[0] = (byte) (((0xFF0000000000L & tagID) >> 40) & 0xFF);
		idBytes[1] = (byte) (((0xFF00000000L & tagID) >> 32) & 0xFF);
		idBytes[2] = (byte) (((0xFF000000L & tagID) >> 24) & 0xFF);
		idBytes[3] = (byte) (((0xFF0000L & tagID) >> 16) & 0xFF);
		idBytes[4] = (byte) (((0xFF00L & tagID) >> 8) & 0xFF);
		idBytes[5] = (byte) ((0xFFL & tagID) & 0xFF);
		int tagCRC = CRC.GenerateChecksumCRC16(idBytes);
		if (mTagIDChecksum == tagCRC) {
			return true;
		}
		return false;
	}

	@Override
	protected boolean isEEPROMSane() {
		// A tag that is not reset is treated as sane; a reset tag needs the received checksum to
		// equal the byte sum of the EEPROM image.
		if (isTagReset()) {
			if (mRecvEEPROMChecksum == mCalcEEPROMChecksum) {
				return true;
			}
			return false;
		} else {
			return true;
		}
	}

	@Override
	protected Integer getUserExpirationRunDayCount() {
		Integer ueExpirationDayCount = null;
		// 0 and 65535 both give null.
		if (mExpirationUserDayRunCount != 0 && mExpirationUserDayRunCount != 65535) {
			ueExpirationDayCount = mExpirationUserDayRunCount;
		}
		return ueExpirationDayCount;
	}

	public int getThermistiorCount() {
		return mThermistorCount;
	}

	public int getReferenceCount() {
		return mReferenceCount;
	}

	public int getTemperatureRatio() {
		return mTemperatureRatio;
	}

	public int getMinTemperatureRatio() {
		return mMinTagTemperatureRatio;
	}

	public int getMaxTemperatureRatio() {
		return mMaxTagTemperatureRatio;
	}

	public int getTemperatureExcursionCount() {
		return mTemperatureExcursionCount;
	}
}
