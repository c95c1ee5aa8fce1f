/*
 * Turns the raw byte payload read from a Medic G2 tag into typed fields, choosing one of two byte
 * layouts from the three version bytes at the start of the payload. The constructor sends the
 * three newest listed versions to the newer parser, which decrypts event data, reads the dynamic
 * buffers and checks a signed event checksum. It sends the three older versions to the older
 * parser, which reads fixed-size buffers and keeps separate timestamp checksums. Each parser fills
 * received and calculated checksum pairs, and the sanity methods compare them later. getEventCount
 * reads those pairs while parsing is still running, so they must be set before the event lists are
 * built. The getters turn erased or unset values such as 0xFFFF and 0xFF into 0 or null.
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
 * Fills fields inherited from ECMPayloadParser (firmware version, timestamps, global counts,
 * dynamic buffers) and overrides its sanity and state checks; the protected constructor means
 * instances are built from this package or from subclasses.
 */
public class MedicG2PayloadParser extends ECMPayloadParser
{
// --------------------------------------------------------------------------------------------------------------------------------------------------
// status register bit masks
// --------------------------------------------------------------------------------------------------------------------------------------------------
	protected static final int STATUS_REG_START_BIT_MASK					= 0x0002;
	private static final int STATUS_REG_TAG_NOT_CONFIGURE_MASK				= 0x0010;
	private static final int STATUS_REG_QA_LINE_COMMAND_PASSED_MASK			= 0x0008;
// --------------------------------------------------------------------------------------------------------------------------------------------------
// BYTE array offsets into payload buffer
// --------------------------------------------------------------------------------------------------------------------------------------------------
	private static final int EEPROM_MEMORY_INDEX 							= 100;
	/**
	 * Each event slot is one line byte followed by a 24-bit big-endian count, so the 128-byte
	 * event area holds 32 slots, matching MAX_EVENT_COUNT.
	 */
	static private final int EEPROM_BYTE_COUNT_PER_EVENT					= 4;
	static private final int EEPROM_EVENT_BYTE_COUNT						= 128;
	static private final int EEPROM_NON_EVENT_BYTE_COUNT					= 128;
	/**
	 * The rebuilt EEPROM image is 256 bytes: the first 128 come from payload offset 100 and the
	 * last 128 are the event area.
	 */
	static private final int EEPROM_BYTE_COUNT								= EEPROM_EVENT_BYTE_COUNT + EEPROM_NON_EVENT_BYTE_COUNT;
	static public int EDIARY_TYPE											= 1;
	
	static public int MEDIC_TYPE;
	/**
	 * Evaluates to 228 (100 + 128), the payload offset where event bytes begin; the older parser's
	 * literal 228 is the same offset.
	 */
	private static final int DYNAMIC_MEMORY_INDEX							= EEPROM_MEMORY_INDEX + EEPROM_NON_EVENT_BYTE_COUNT;

	public static final int DYNAMIC_BUFFER_BYTE_COUNT						= 98;
	/**
	 * Read as two 32-bit big-endian words that are decoded together in
	 * computeReceivedEventDataChksum.
	 */
	private static final int EVENT_CRC_DIGITAL_SIG_BYTE_COUNT				= 8;
	/**
	 * Sizes of the fixed buffers in the older layout; each copy fills one byte fewer than the
	 * array size, so the last byte of every buffer stays zero.
	 */
	private static final int CONFIG_LABEL_BYTE_COUNT_V0						= 44;
	private static final int CUSTOM_DATA_1_BYTE_COUNT_V0					= 100;
	private static final int KIT_ID_BYTE_COUNT_V0							= 50;
	private static final int SITE_ID_BYTE_COUNT_V0							= 50;
	/**
	 * Loop bound in processRecoveredEventCount and initial capacity of the dose count list.
	 */
	private static final int MAX_EVENT_COUNT								= 32;
	/**
	 * One map byte per line, 48 lines, copied from payload offset 52 by both parsers.
	 */
	private static final int LINE_MAP_BUFFER_BYTE_COUNT						= 48;
	private static final int PORT_TRIS_BIT_FIELD_BYTE_COUNT					= 6;
	private static final int LINE_USED_BIT_FIELD_BYTE_COUNT					= 6;
	private static final int LINE_ENABLE_BIT_FIELD_BYTE_COUNT				= 6;
	/**
	 * Present only in the newer layout, read just after the stop timestamp.
	 */
	private static final int STOP_CONFIG_BUFFER_BYTE_COUNT					= 10;
	/**
	 * Both parsers read this many bytes after the start config byte.
	 */
	private static final int START_CONFIG_BUFFER_BYTE_COUNT_V0				= 27;
	private static final int START_CONFIG_BUFFER_BYTE_COUNT_V1				= 27;
	/**
	 * Caps the per-line bit-field loops at 48, so the byte index i / 8 never goes past 5 for the
	 * six-byte fields.
	 */
	private static final int MAX_LINE_COUNT									= 48;
	public static final int RAM_DATA_BASE_BUFFER_START_ADDRESS				= 0;
	public static final int USB_IMCRFID_COMM_HARDWARE_TYPE					= 0;
	public static final int NFC_IMCRFID_COMM_HARDWARE_TYPE					= 1;
	public static final int BLUETOOTH_IMCRFID_COMM_HARDWARE_TYPE			= 2;
	/**
	 * Keys of TAG_TYPE_MAP; the subtype constants below are keys of TAG_SUB_TYPE_MAP.
	 */
	public static final int TAG_TYPE_MEDIC_NEWT								= 0;
	public static final int TAG_TYPE_MEDIC_HERCULES							= 1;
	public static final int PIN_CONNECTOR_24_SUBTYPE						= 0;
	public static final int PIN_CONNECTOR_32_NFC_SUBTYPE					= 1;
	public static final int PIN_CONNECTOR_32_NON_NFC_SUBTYPE				= 2;
	public static final int MAXELL_CR2032_BATTERY_TYPE						= 1;

	/**
	 * A data API version of API_VERSION_1 or higher makes getEventCount and isEventDataSane use
	 * the event checksum pair, and enables getTagSubType and getTagIDChecksum.
	 */
	public static final int API_VERSION_0									= 0;
	public static final int API_VERSION_1									= 1;
// --------------------------------------------------------------------------------------------------------------------------------------------------
// Status Register 2 Bitmasks
// --------------------------------------------------------------------------------------------------------------------------------------------------
	public static final int IGNORE_LINE_QA_ON_START_BITMASK					= 1 << 3;
	public static final int QA_CRYSTAL_START_BITMASK						= 1 << 1;
	public static final int CONFIG_WITH_START_DEFINED_BITMASK				= 1;
	/**
	 * Evaluates to 4, that is 1 shifted left by 2.
	 */
	public static final int DYNAMIC_BUFFER_WITH_START_DEFINED_BITMASK		= CONFIG_WITH_START_DEFINED_BITMASK << 2;
// --------------------------------------------------------------------------------------------------------------------------------------------------
// dynamic buffer present bit field masks
// --------------------------------------------------------------------------------------------------------------------------------------------------
	private static final int ECM_LABEL_BIT_INDEX							= 1 << 1;
	private static final int MANUFACTURER_INFO_BIT_INDEX					= 1 << 0;
	private static final int STUDY_ID_BIT_INDEX								= 1 << 5;
	private static final int SUBJECT_ID_BIT_INDEX							= 1 << 7;
	private static final int KIT_ID_BIT_INDEX								= 1 << 8;
	private static final int SITE_ID_BIT_INDEX								= 1 << 6;
	private static final int PACKAGE_ID_BIT_INDEX							= 1 << 9;
	private static final int CUSTOM_DATA_1_BIT_INDEX						= 1 << 4;
	private static final int CUSTOM_DATA_2_BIT_INDEX						= 1 << 3;
	private static final int CONFIG_LABEL_BIT_INDEX							= 1 << 2;
// --------------------------------------------------------------------------------------------------------------------------------------------------
// QA BITMASK FIELD
// --------------------------------------------------------------------------------------------------------------------------------------------------
	private static final int HAS_GRID_CONNECTION_QA_PASSED_BITMASK			= 1 << 5;
	private static final int START_GRID_CONNECTION_QA_PASSED_BITMASK		= 1 << 3;
	private static final int LAST_GRID_CONNECTION_QA_PASSED_BITMASK			= 1 << 4;
	private static final int FULL_CONNECTOR_QA_PASSED_BITMASK				= 1 << 2;
	private static final int SHORT_CIRCUIT_QA_PASSED_BITMASK				= 1 << 1;
	private static final int TIMER1_QA_PASSED_BITMASK						= 1 << 0;
// --------------------------------------------------------------------------------------------------------------------------------------------------
//  FW VERSION ARRAY
// --------------------------------------------------------------------------------------------------------------------------------------------------
	public static final String[] FWVS 										=
	{
		"1.0.0",
		"1.1.0",
		"2.0.0",
		"2.1.0",
		"2.2.0",
		"2.2.1",
	};
	// array index constants
	public static final int FWV_1_0_0	= 0;
	public static final int FWV_1_1_0	= 1;
	public static final int FWV_2_0_0	= 2;
	public static final int FWV_2_1_0	= 3;
	public static final int FWV_2_2_0	= 4;
	public static final int FWV_2_2_1	= 5;

	/**
	 * Filled once by the static block; HashMap.get returns null for any type or subtype value not
	 * put here.
	 */
	public static final HashMap<Integer, String> TAG_TYPE_MAP = new HashMap<Integer, String>();
	public static final HashMap<Integer, String> TAG_SUB_TYPE_MAP = new HashMap<Integer, String>();

	static
	{
		TAG_TYPE_MAP.put( TAG_TYPE_MEDIC_NEWT, "Medic Newt" );
		TAG_TYPE_MAP.put( TAG_TYPE_MEDIC_HERCULES, "Medic Hercules" );
		TAG_SUB_TYPE_MAP.put( PIN_CONNECTOR_24_SUBTYPE, "PIN_CONNECTOR_24_SUBTYPE" );
		TAG_SUB_TYPE_MAP.put( PIN_CONNECTOR_32_NFC_SUBTYPE, "PIN_CONNECTOR_32_NFC_SUBTYPE" );
		TAG_SUB_TYPE_MAP.put( PIN_CONNECTOR_32_NON_NFC_SUBTYPE, "PIN_CONNECTOR_32_NON_NFC_SUBTYPE" );
	}

	/**
	 * The 48 raw map bytes, kept so the config CRC and getLineMap can read them after parsing.
	 */
	private byte[] mLineMapBytes;
	private byte[] mPortTrisBitFieldBytes;
	/**
	 * Line enable bits, the first input to the config CRC and the filter used by getLineMap and
	 * getQABrokenLines.
	 */
	private byte[] mLineEnableBitFieldBytes;
	/**
	 * Line used bits, compared with the enable bits by getQABrokenLines.
	 */
	private byte[] mLineUsedBitFieldBytes;
	private byte[] mStopConfigBuffer;
	/**
	 * Holds the encoded received event CRC and its signature, present only in the newer layout.
	 */
	private byte[] mEventCRCDigitalSigBytes;


	private byte[] mStartConfigBuffer;
	private int mStartConfigByte;
	private int mStartAliveCount;
	/**
	 * Event line numbers, index-aligned with mDoseEventCounts; left empty when getEventCount
	 * returns -1.
	 */
	private ArrayList<Integer> mEventLines;
	/**
	 * These counts come from the EEPROM region and are passed to each dynamic buffer's
	 * processBuffer call.
	 */
	private int mPackageIDEEPROMBufferCount;
	private int mKitIDEEPROMBufferCount;
	private int mStudyIDEEPROMBufferCount;
	private int mSubjectIDEEPROMBufferCount;
	private int mSiteIDEEPROMBufferCount;
	private int mCustomData1EEPROMBufferCount;
	private int mCustomData2EEPROMBufferCount;
	private int mConfigLabelEEPROMBufferCount;
	private int mECMLabelEEPROMBufferCount;
	private int mManufacturerInfoEEPROMBufferCount;
	/**
	 * Maps a 1-based line number to the signed value of its nonzero map byte, so a 0xFF map byte
	 * is stored as -1.
	 */
	private HashMap<Integer, Integer> mLineMap;
	/**
	 * Compared with mEventCount to decide whether only the used event bytes or the whole 128-byte
	 * event area belong to the payload.
	 */
	private int mRAMEventCount;
	private int mProductType;
	private int mOperationConfigBits;
	private int mQAProgressBits;
	private int mShortCircuitQALine;
	private int mShortCircuitQAConnectorPin;

	private int mTagCommandCRC;
	private int mFlashEraseErrorCount;
	private int mFlashConfigErrorCount;
	private int mEEPROMReWriteErrorCount;
	private int[] mChallengeRequestBytes;
	private int mTimer1QATickCount;
	private int mTagIDChecksum;
	private int mTagType;
	private int mTagSubType;
	private int mAliveCount;
	private int mExpirationUserDayRunCount;
	private int mStatusRegister;
	private int mStatusRegister2;
	private int mDynamicBuffersPresentBitField;
	private int mMaxOperationCount;
	private int mMaxUserDayRunCount;
	private int mExpirationDayCount;
	private int mEEPROMRefreshCount;
	private int mMaxEventCount;
	private int mMaxLineCount;
	private int mRecvEEPROMChecksum;
	private int mRecvConfigChksum;
	private int mCalcConfigChksum;
	private int mRecvEventDataChecksum;
	private int mEventCount;
	/**
	 * Number of event slots that are not all zero, used by getEventCount as a fallback check.
	 */
	private int mProcessEventCount;
	private int mRecvStartTSChecksum;
	private int mRecvStopTSChecksum;
	private int mCalcStartTSChecksum;
	private int mCalcStopTSChecksum;
	private int mCalcEventDataChecksum;
	private int mCalcEEPROMChecksum;


	/**
	 * Medic's G2 Payload constructor (handles all firmware versions).
	 *
	 * @param	payload	byte array.
	 * @param	mTagID	the tag's ID.
	 * @throws	IncompatibleFirmwareVersionException unsupported firmware version.
	 *
	 */
	protected MedicG2PayloadParser( byte[] payload, long mTagID ) throws FatalParsingException
	{
		// The superclass receives the payload first; the tag ID is stored before parsing because
		// isTagIDSane reads it through getTagID.
		super( payload );
		this.mTagID = mTagID;
		// Created before dispatch because both parsers add entries to it.
		mLineMap = new HashMap<Integer, Integer>();
		// Java formats bytes as signed values, so a version byte of 0xFF prints as -1 and matches
		// no entry, which leads to the exception below.
		String version = String.format( "%d.%d.%d", payload[0], payload[1], payload[2] );

		// Example: bytes 2, 2, 1 give "2.2.1" and go to the newer parser, while "2.0.0" goes to
		// the older one.
		if( version.equals( FWVS[FWV_2_2_1] ) )
		{
			parseFWV_2_1_0_Payload( payload );
		}
		else if( version.equals( FWVS[FWV_2_2_0] ) )
		{
			parseFWV_2_1_0_Payload( payload );
		}
		else if( version.equals( FWVS[FWV_2_1_0] ) )
		{
			parseFWV_2_1_0_Payload( payload );
		}
		else if( version.equals( FWVS[FWV_2_0_0] ) )
		{
			parseFWV_1_0_0_Payload( payload );
		}
		else if( version.equals( FWVS[FWV_1_1_0] ) )
		{
			parseFWV_1_0_0_Payload( payload );
		}
		else if( version.equals( FWVS[FWV_1_0_0] ) )
		{
			parseFWV_1_0_0_Payload( payload );
		}
		else
		{
			// Any other version string stops construction, and no fields are parsed.
			throw new IncompatibleFirmwareVersionException( version, MedicTagType.G2_MEDIC_TAG_TYPE.getValue() );
		}
	}

	/**
	 * Reads the newer layout: header fields from offset 0, EEPROM fields from offset 100, the line
	 * map from offset 52, events from offset 228 and dynamic buffers after the events. The
	 * checksum block has to come before the event block, because getEventCount calls
	 * isEventDataSane or isEEPROMSane, which compare those checksums.
	 */
	private void parseFWV_2_1_0_Payload( byte[] payload )
	{
		// Fields are read in sequence through the assist's cursor, so the order and width of each
		// read define the layout; moving or resizing one read shifts every field after it.
		ByteParserAssist assist = new ByteParserAssist( payload );
		assist.setBufferIndex( 0 );

		// Java evaluates arguments left to right, so the three one-byte reads come out in major,
		// minor, patch order.
		mFirmwareVersion = String.format( "%d.%d.%d", assist.getIntegerAtIndex( 1 ), assist.getIntegerAtIndex( 1 ), assist.getIntegerAtIndex( 1 ) );
		mFirmwareSubVersion = assist.getIntegerAtIndex( 1 );
		mDataAPIVersion = assist.getIntegerAtIndex( 1 );
		mFirmwareCustomizationNumber = assist.getIntegerAtIndex( 1 );
		mTagType = assist.getIntegerAtIndex( 1 );
		mTagSubType = assist.getIntegerAtIndex( 1 );
		mMaxLineCount = assist.getIntegerAtIndex( 1 );
		mMaxEventCount = assist.getIntegerAtIndex( 1 );
		mStatusRegister = assist.getIntegerAtIndex( 2 );
		mStatusRegister2 = assist.getIntegerAtIndex( 1 );
		// A three-byte global count.
		mGlobalCount = assist.getIntegerAtIndex( 3 );
		mRAMEventCount = assist.getIntegerAtIndex( 1 );
		mTagCommandCRC = assist.getIntegerAtIndex( 2 );

		mRecvEEPROMChecksum = assist.getIntegerAtIndex( 2 );
		mTagIDChecksum = assist.getIntegerAtIndex( 2 );
		mEEPROMWriteCount = assist.getIntegerAtIndex( 3 );
		mFlashWriteCount = assist.getIntegerAtIndex( 2 );
		mFlashEraseErrorCount = assist.getIntegerAtIndex( 1 );
		mFlashConfigErrorCount = assist.getIntegerAtIndex( 1 );
		mEEPROMReWriteErrorCount = assist.getIntegerAtIndex( 1 );
		assist.getIntegerAtIndex( 2 );	//	ignoring tag auth random number
		mShortCircuitQALine = assist.getIntegerAtIndex( 1 );
		mShortCircuitQAConnectorPin = assist.getIntegerAtIndex( 1 );
		// Array initializer elements are also evaluated left to right, so the four bytes keep
		// their payload order.
		mChallengeRequestBytes = new int[]{assist.getIntegerAtIndex( 1 ), assist.getIntegerAtIndex( 1 ), assist.getIntegerAtIndex( 1 ), assist.getIntegerAtIndex( 1 )};
		// Read here but only used once processDynamicFlashBuffers runs.
		mDynamicBuffersPresentBitField = assist.getIntegerAtIndex( 2 );
		// Read by absolute payload index instead of through the cursor.
		mProductType = payload[51];

		// --------------------------------------------------------------------------------------------------------------------------------------------------
		// start of the EEPROM memory
		// --------------------------------------------------------------------------------------------------------------------------------------------------
		assist.setBufferIndex( EEPROM_MEMORY_INDEX );
		// The cursor was moved to offset 100 just before this read, so EEPROM fields start here.
		mAliveCount = assist.getIntegerAtIndex( 2 );
		mUseCount = assist.getIntegerAtIndex( 1 );
		mExpirationUserDayRunCount = assist.getIntegerAtIndex( 2 );
		assist.getIntegerAtIndex( 2 );	//	ignoring expiration timestamp
		assist.getIntegerAtIndex( 2 );	//	ignoring battery expired byte
		mMaxUseCount = assist.getIntegerAtIndex( 1 );
		mMaxOperationCount = assist.getIntegerAtIndex( 2 );
		mMaxUserDayRunCount = assist.getIntegerAtIndex( 2 );
		mExpirationDayCount = assist.getIntegerAtIndex( 2 );
		// The inherited helper reads the ID bytes at the cursor; the older parser reads 12 bytes
		// inline at the same point.
		parceEPCIDBytes( assist );
		mRecvConfigChksum = assist.getIntegerAtIndex( 2 );
		mLineEnableBitFieldBytes = new byte[LINE_ENABLE_BIT_FIELD_BYTE_COUNT];
		for( int i = 0; i < LINE_ENABLE_BIT_FIELD_BYTE_COUNT; i++ ) mLineEnableBitFieldBytes[i] = assist.getByteAtIndex();
		mPortTrisBitFieldBytes = new byte[PORT_TRIS_BIT_FIELD_BYTE_COUNT];
		for( int i = 0; i < PORT_TRIS_BIT_FIELD_BYTE_COUNT; i++ ) mPortTrisBitFieldBytes[i] = assist.getByteAtIndex();
		mEEPROMRefreshCount = assist.getIntegerAtIndex( 1 );
		assist.incBufferIndex( 4 );		// ignoring four reserved bytes of EEPROM
		mTimer1QATickCount = assist.getIntegerAtIndex( 2 );
		mPackageIDEEPROMBufferCount = assist.getIntegerAtIndex( 1 );
		mKitIDEEPROMBufferCount = assist.getIntegerAtIndex( 1 );
		mSubjectIDEEPROMBufferCount = assist.getIntegerAtIndex( 1 );
		mSiteIDEEPROMBufferCount = assist.getIntegerAtIndex( 1 );
		mStudyIDEEPROMBufferCount = assist.getIntegerAtIndex( 1 );
		mCustomData1EEPROMBufferCount = assist.getIntegerAtIndex( 1 );
		mCustomData2EEPROMBufferCount = assist.getIntegerAtIndex( 1 );
		mConfigLabelEEPROMBufferCount = assist.getIntegerAtIndex( 1 );
		mECMLabelEEPROMBufferCount = assist.getIntegerAtIndex( 1 );
		mManufacturerInfoEEPROMBufferCount = assist.getIntegerAtIndex( 1 );
		mOperationConfigBits = assist.getIntegerAtIndex( 1 );
		mQAProgressBits = assist.getIntegerAtIndex( 1 );
		// A stored value of 0xFFFF is treated as zero events by getEventCount.
		mEventCount = assist.getIntegerAtIndex( 2 );
		mStopGlobalCount = assist.getIntegerAtIndex( 3 );
		// The four-byte timestamp is compared against 0 and 0xFFFFFFFFL elsewhere to detect an
		// unset stop.
		mStopTimestamp = assist.getLongAtIndex( 4 );
		mStopConfigBuffer = new byte[STOP_CONFIG_BUFFER_BYTE_COUNT];
		for( int i = 0; i < STOP_CONFIG_BUFFER_BYTE_COUNT; i++ ) mStopConfigBuffer[i] = assist.getByteAtIndex();

		mLineUsedBitFieldBytes = new byte[LINE_USED_BIT_FIELD_BYTE_COUNT];
		for( int i = 0; i < LINE_USED_BIT_FIELD_BYTE_COUNT; i++ ) mLineUsedBitFieldBytes[i] = assist.getByteAtIndex();
		mEventCRCDigitalSigBytes = new byte[EVENT_CRC_DIGITAL_SIG_BYTE_COUNT];
		for( int i = 0; i < EVENT_CRC_DIGITAL_SIG_BYTE_COUNT; i++ ) mEventCRCDigitalSigBytes[i] = assist.getByteAtIndex();
		mStartAliveCount = assist.getIntegerAtIndex( 2 );
		// A start timestamp of 0 makes computeCalculatedEventDataChksum return 0xFFFF.
		mStartTimestamp = assist.getLongAtIndex( 4 );
		mStartConfigByte = assist.getIntegerAtIndex( 1 );
		mStartConfigBuffer = new byte[START_CONFIG_BUFFER_BYTE_COUNT_V0];
		for( int i = 0; i < START_CONFIG_BUFFER_BYTE_COUNT_V0; i++ ) mStartConfigBuffer[i] = assist.getByteAtIndex();

		// Builds the 256-byte image used for the EEPROM sum; its second half holds the event
		// bytes.
		byte[] rawEeprom = processEEPROMBytes( payload );
		byte[] eventData = new byte[EEPROM_EVENT_BYTE_COUNT];
		// Copies the event half (bytes 128 to 255) for decryption.
		for( int i = 0; i < EEPROM_EVENT_BYTE_COUNT; i++ ) eventData[i] = rawEeprom[i + EEPROM_EVENT_BYTE_COUNT];
		// Only the leading slots covered by mEventCount are decoded; the rest are copied
		// unchanged.
		byte[] decryptEventData = getDecryptEventBytes( eventData, mEventCount );
		// Counts nonzero slots in the decrypted data, for the fallback in getEventCount.
		processRecoveredEventCount( decryptEventData );
		// --------------------------------------------------------------------------------------------------------------------------------------------------
		//	process the line map
		// --------------------------------------------------------------------------------------------------------------------------------------------------
		mLineMapBytes = new byte[LINE_MAP_BUFFER_BYTE_COUNT];
		for( int i = 0; i < LINE_MAP_BUFFER_BYTE_COUNT; i++ )
		{
			mLineMapBytes[i] = payload[i + 52];
			if( mLineMapBytes[i] != 0 ) mLineMap.put( i + 1, (int) mLineMapBytes[i] );
		}
		// Dynamic buffers start right after the event bytes; with 5 events and matching RAM and
		// EEPROM counts, that is 228 + 24 = 252.
		processDynamicFlashBuffers( payload, DYNAMIC_MEMORY_INDEX + getEEPROMDataByteCount() );
		// --------------------------------------------------------------------------------------------------------------------------------------------------
		// payload checksum set
		// --------------------------------------------------------------------------------------------------------------------------------------------------
		mRecvEventDataChecksum = computeReceivedEventDataChksum();
		mCalcEventDataChecksum = computeCalculatedEventDataChksum( decryptEventData, mEventCount );
		mCalcEEPROMChecksum = 0;
		// A plain sum of all 256 image bytes, each taken as unsigned, compared with
		// mRecvEEPROMChecksum by isEEPROMSane.
		for( int i = 0; i < EEPROM_BYTE_COUNT; i++ ) mCalcEEPROMChecksum += rawEeprom[i] & 0xFF;
		// The config CRC input is the 6 enable bytes followed by the 48 map bytes, 54 values in
		// that order.
		int[] bufferArray = new int[mLineMapBytes.length + mLineEnableBitFieldBytes.length];
		for( int i = 0; i < mLineEnableBitFieldBytes.length; i++ ) bufferArray[i] = (int) mLineEnableBitFieldBytes[i] & 0xFF;
		for( int i = 0; i < mLineMapBytes.length; i++ ) bufferArray[i + mLineEnableBitFieldBytes.length] = (int) mLineMapBytes[i] & 0xFF;
		mCalcConfigChksum = CRC.GenerateChecksumCRC16( bufferArray );
		// --------------------------------------------------------------------------------------------------------------------------------------------------
		//	process events
		// --------------------------------------------------------------------------------------------------------------------------------------------------
		mDoseEventCounts = new ArrayList<Integer>( MAX_EVENT_COUNT );
		mEventLines = new ArrayList<Integer>( 32 );
		// -1 means neither the checksum check nor the recovered slot count confirms mEventCount,
		// so no events are listed.
		if( getEventCount() != -1 )
		{
			// Capped at 128 / 4 = 32 so the four reads per event stay inside the decrypted array.
			int eventCount = Math.min( getEventCount(), decryptEventData.length / EEPROM_BYTE_COUNT_PER_EVENT );
			for( int i = 0, eIndex = 0; i < eventCount; i++ )
			{
				mEventLines.add( decryptEventData[eIndex++] & 0xFF );
				mDoseEventCounts.add( ((decryptEventData[eIndex++] & 0xFF) << 16) |
					((decryptEventData[eIndex++] & 0xFF) << 8) | (decryptEventData[eIndex++] & 0xFF)	);
			}
		}
	}

	/**
	 * Builds the 256-byte EEPROM image: payload bytes 100 to 227 fill the first half, and event
	 * bytes from offset 228 fill the second. When the RAM and EEPROM event counts match, only the
	 * used event bytes are copied, with the count rounded up to an even number of slots. For
	 * example, 3 events give 4 slots and 16 bytes, so image bytes 144 to 255 stay zero. Otherwise
	 * the whole 128-byte event area is copied.
	 */
	private byte[] processEEPROMBytes( byte[] payload )
	{
		byte[] eventData;
		if( mRAMEventCount == mEventCount )
		{
			int byteCount = ((mEventCount & 0x01) > 0) ? mEventCount + 1 : mEventCount;
			byteCount *= EEPROM_BYTE_COUNT_PER_EVENT;
			// The cap keeps a count of 0xFFFF, which rounds up to 0x10000 slots, within 128 bytes.
			eventData = new byte[Math.min( byteCount, EEPROM_EVENT_BYTE_COUNT )];
			for( int i = 0; i < eventData.length; i++ ) eventData[i] = payload[i + DYNAMIC_MEMORY_INDEX];
		}
		else
		{
			eventData = new byte[EEPROM_EVENT_BYTE_COUNT];
			for( int i = 0; i < EEPROM_EVENT_BYTE_COUNT; i++ ) eventData[i] = payload[i + DYNAMIC_MEMORY_INDEX];
		}

		byte[] rawEeprom = new byte[EEPROM_BYTE_COUNT];
		for( int i = 0; i < EEPROM_EVENT_BYTE_COUNT; i++ ) rawEeprom[i] = payload[i + EEPROM_MEMORY_INDEX];
		for( int i = EEPROM_EVENT_BYTE_COUNT; i < EEPROM_BYTE_COUNT; i++ ) rawEeprom[i] = 0;
		// Bytes past the copied event data keep the zero written just above.
		for( int i = EEPROM_EVENT_BYTE_COUNT; i < EEPROM_BYTE_COUNT; i++ )
		{
			int index = i - EEPROM_EVENT_BYTE_COUNT;
			if( index < eventData.length ) rawEeprom[i] = eventData[index];
		}
		return rawEeprom;
	}

	/**
	 * Returns a copy of the event bytes in which the leading slots are decoded two at a time. Each
	 * pair of 4-byte slots is packed into two big-endian 32-bit words, passed to
	 * NFCCommAuthentication.decode, and the changed words are written back. The count is rounded
	 * up to even because each step covers 8 bytes. For example, 5 events give 6 slots, 3 steps and
	 * decoded bytes 0 to 23, while bytes 24 to 127 stay as received.
	 */
	private byte[] getDecryptEventBytes( byte[] eventBytes, int eventCount )
	{
		int blockCount = ((eventCount & 0x01) > 0) ? eventCount + 1 : eventCount;
		// Limits the steps so that (i * 8) + 7 stays inside the array; 128 bytes allow at most 16
		// steps.
		blockCount = Math.min( blockCount, eventBytes.length / EEPROM_BYTE_COUNT_PER_EVENT );
		byte[] decryptEventBytes = new byte[eventBytes.length];
		for( int i = 0; i < eventBytes.length; i++ ) decryptEventBytes[i] = eventBytes[i];
		long[] decodeArray = new long[2];
		for( int i = 0; i < (blockCount / 2); i++ )
		{
			decodeArray[0] = ((long) (eventBytes[(i * 8) + 0] & 0xFF) << 24) | ((long) (eventBytes[(i * 8) + 1] & 0xFF) << 16) |
				((long) (eventBytes[(i * 8) + 2] & 0xFF) << 8) | ((long) (eventBytes[(i * 8) + 3] & 0xFF));
			decodeArray[1] = ((long) (eventBytes[(i * 8) + 4] & 0xFF) << 24) | ((long) (eventBytes[(i * 8) + 5] & 0xFF) << 16) |
				((long) (eventBytes[(i * 8) + 6] & 0xFF) << 8) | ((long) (eventBytes[(i * 8) + 7] & 0xFF));
			NFCCommAuthentication.decode( decodeArray );
			decryptEventBytes[(i * 8) + 0] = (byte) ((decodeArray[0] >> 24) & 0xFFL);
			decryptEventBytes[(i * 8) + 1] = (byte) ((decodeArray[0] >> 16) & 0xFFL);
			decryptEventBytes[(i * 8) + 2] = (byte) ((decodeArray[0] >> 8) & 0xFFL);
			decryptEventBytes[(i * 8) + 3] = (byte) ((decodeArray[0] >> 0) & 0xFFL);
			decryptEventBytes[(i * 8) + 4] = (byte) ((decodeArray[1] >> 24) & 0xFFL);
			decryptEventBytes[(i * 8) + 5] = (byte) ((decodeArray[1] >> 16) & 0xFFL);
			decryptEventBytes[(i * 8) + 6] = (byte) ((decodeArray[1] >> 8) & 0xFFL);
			decryptEventBytes[(i * 8) + 7] = (byte) ((decodeArray[1] >> 0) & 0xFFL);
		}
		return decryptEventBytes;
	}

	/**
	 * Uses the same even-slot rounding as processEEPROMBytes to give the byte length of the event
	 * area in the payload. Example: 7 events give 8 * 4 = 32 bytes when the RAM and EEPROM counts
	 * match; otherwise the result is 128.
	 */
	private int getEEPROMDataByteCount()
	{
		if( mRAMEventCount == mEventCount )
		{
			int byteCount = ((mEventCount & 0x01) > 0) ? mEventCount + 1 : mEventCount;
			byteCount *= EEPROM_BYTE_COUNT_PER_EVENT;
			return byteCount;
		}
		else
		{
			return EEPROM_EVENT_BYTE_COUNT;
		}
	}

	/**
	 * Clears all ten dynamic buffer fields, so a buffer whose bit is not set reads as null. It
	 * then parses each buffer whose present bit is set, in a fixed order. Each processBuffer call
	 * returns the offset where the next buffer starts, so this order must match the order of the
	 * buffers in the payload.
	 */
	private void processDynamicFlashBuffers( byte[] payload, int buffOffset )
	{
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

		// Stops with every buffer null when the payload ends at or before the first buffer's
		// offset.
		if( payload.length <= buffOffset ) return;
		Integer offset = buffOffset;
		if( (mDynamicBuffersPresentBitField & PACKAGE_ID_BIT_INDEX) > 0 )
		{
			mPackageIDDynamicBuffer = new MedicDynamicBufferInfo( MedicDinamicBufferTypes.PACKAGE_ID );
			offset = mPackageIDDynamicBuffer.processBuffer( payload, offset, mPackageIDEEPROMBufferCount );
		}
		if( (mDynamicBuffersPresentBitField & KIT_ID_BIT_INDEX) > 0 )
		{
			mKitIDDynamicBuffer = new MedicDynamicBufferInfo( MedicDinamicBufferTypes.KIT_ID );
			offset = mKitIDDynamicBuffer.processBuffer( payload, offset, mKitIDEEPROMBufferCount );
		}
		if( (mDynamicBuffersPresentBitField & SUBJECT_ID_BIT_INDEX) > 0 )
		{
			mSubjectIDDynamicBuffer = new MedicDynamicBufferInfo( MedicDinamicBufferTypes.SUBJECT_ID );
			offset = mSubjectIDDynamicBuffer.processBuffer( payload, offset, mSubjectIDEEPROMBufferCount );
		}
		if( (mDynamicBuffersPresentBitField & SITE_ID_BIT_INDEX) > 0 )
		{
			mSiteIDDynamicBuffer = new MedicDynamicBufferInfo( MedicDinamicBufferTypes.SITE_ID );
			offset = mSiteIDDynamicBuffer.processBuffer( payload, offset, mSiteIDEEPROMBufferCount );
		}
		if( (mDynamicBuffersPresentBitField & STUDY_ID_BIT_INDEX) > 0 )
		{
			mStudyIDDynamicBuffer = new MedicDynamicBufferInfo( MedicDinamicBufferTypes.STUDY_ID );
			offset = mStudyIDDynamicBuffer.processBuffer( payload, offset, mStudyIDEEPROMBufferCount );
		}
		if( (mDynamicBuffersPresentBitField & CUSTOM_DATA_1_BIT_INDEX) > 0 )
		{
			mCustomData1DynamicBuffer = new MedicDynamicBufferInfo( MedicDinamicBufferTypes.CUSTOM_DATA1 );
			offset = mCustomData1DynamicBuffer.processBuffer( payload, offset, mCustomData1EEPROMBufferCount );
		}
		if( (mDynamicBuffersPresentBitField & CUSTOM_DATA_2_BIT_INDEX) > 0 )
		{
			mCustomData2DynamicBuffer = new MedicDynamicBufferInfo( MedicDinamicBufferTypes.CUSTOM_DATA2 );
			offset = mCustomData2DynamicBuffer.processBuffer( payload, offset, mCustomData2EEPROMBufferCount );
		}
		if( (mDynamicBuffersPresentBitField & CONFIG_LABEL_BIT_INDEX) > 0 )
		{
			mConfigLabelDynamicBuffer = new MedicDynamicBufferInfo( MedicDinamicBufferTypes.CONFIG_LABEL );
			offset = mConfigLabelDynamicBuffer.processBuffer( payload, offset, mConfigLabelEEPROMBufferCount );
		}
		if( (mDynamicBuffersPresentBitField & ECM_LABEL_BIT_INDEX) > 0 )
		{
			mECMLabelDynamicBuffer = new MedicDynamicBufferInfo( MedicDinamicBufferTypes.ECM_LABEL );
			offset = mECMLabelDynamicBuffer.processBuffer( payload, offset, mECMLabelEEPROMBufferCount );
		}
		if( (mDynamicBuffersPresentBitField & MANUFACTURER_INFO_BIT_INDEX) > 0 )
		{
			mManufacturerInfoDynamicBuffer = new MedicDynamicBufferInfo( MedicDinamicBufferTypes.MANUFACTURER_INFO );
			offset = mManufacturerInfoDynamicBuffer.processBuffer( payload, offset, mManufacturerInfoEEPROMBufferCount );
		}
	}

	/**
	 * Returns the event CRC that was received with its signature, or 0xFFFF when there is none. If
	 * all eight bytes are 0xFF or 0, there is no signature. Otherwise the two decoded words give
	 * the CRC (top 16 bits of word 0) and the signature (low 16 bits of word 1), and they must be
	 * equal. For example, words 0x1234ABCD and 0x00001234 give 0x1234.
	 */
	private int computeReceivedEventDataChksum()
	{
		boolean hasDigitalSig = false;
		for( int i = 0; i < EVENT_CRC_DIGITAL_SIG_BYTE_COUNT; i++ )
		{
			if( !(mEventCRCDigitalSigBytes[i] == (byte) 0xFF || mEventCRCDigitalSigBytes[i] == 0) )
			{
				hasDigitalSig = true;
				break;
			}
		}
		long[] decodeArray = new long[2];
		if( hasDigitalSig )
		{
			decodeArray[0] = ((long) (mEventCRCDigitalSigBytes[0] & 0xFF) << 24) | ((long) (mEventCRCDigitalSigBytes[1] & 0xFF) << 16) |
				((long) (mEventCRCDigitalSigBytes[2] & 0xFF) << 8) | ((long) (mEventCRCDigitalSigBytes[3] & 0xFF));
			decodeArray[1] = ((long) (mEventCRCDigitalSigBytes[4] & 0xFF) << 24) | ((long) (mEventCRCDigitalSigBytes[5] & 0xFF) << 16) |
				((long) (mEventCRCDigitalSigBytes[6] & 0xFF) << 8) | ((long) (mEventCRCDigitalSigBytes[7] & 0xFF));
			NFCCommAuthentication.decode( decodeArray );
			int receivedCRC = (int) ((decodeArray[0] >> 16) & 0xFFFF);
			int digitalSig = (int) (decodeArray[1] & 0xFFFF);
			if( receivedCRC == digitalSig ) return receivedCRC;
		}
		// computeCalculatedEventDataChksum also returns 0xFFFF when the start timestamp is 0, so a
		// tag with no start and no signature passes isEventDataSane.
		return 0xFFFF;
	}

	/**
	 * Builds the CRC input in order: the four start timestamp bytes; for each event, its four
	 * decrypted bytes followed by 0 and the 1-based event number; then the stop timestamp and the
	 * three stop global count bytes, or only the count bytes when there is no stop timestamp and
	 * the count is not 0xFFFFFF. Example: one event and an unset count give 4 + 6 = 10 values.
	 */
	private Integer computeCalculatedEventDataChksum( byte[] decryptEventBytes, int eventCount)
	{
		if( mStartTimestamp == 0 ) return 0xFFFF;
		ArrayList<Integer> bufferList = new ArrayList<Integer>();
		bufferList.add( (int) ((mStartTimestamp >> 24) & 0xFF) );
		bufferList.add( (int) ((mStartTimestamp >> 16) & 0xFF) );
		bufferList.add( (int) ((mStartTimestamp >> 8) & 0xFF) );
		bufferList.add( (int) ((mStartTimestamp >> 0) & 0xFF) );
		// The length guard limits the loop to 32 events for a 128-byte array, whatever eventCount
		// says.
		for( int i = 0; i < eventCount && (i * 4) + 3 < decryptEventBytes.length; i++ )
		{
			bufferList.add( ((int) decryptEventBytes[(i * 4) + 0] & 0xFF) );
			bufferList.add( ((int) decryptEventBytes[(i * 4) + 1] & 0xFF) );
			bufferList.add( ((int) decryptEventBytes[(i * 4) + 2] & 0xFF) );
			bufferList.add( ((int) decryptEventBytes[(i * 4) + 3] & 0xFF) );
			bufferList.add( 0 );
			bufferList.add( i + 1 );
		}
		if( mStopTimestamp != 0 )
		{
			bufferList.add( (int) ((mStopTimestamp >> 24) & 0xFF) );
			bufferList.add( (int) ((mStopTimestamp >> 16) & 0xFF) );
			bufferList.add( (int) ((mStopTimestamp >> 8) & 0xFF) );
			bufferList.add( (int) ((mStopTimestamp >> 0) & 0xFF) );
			bufferList.add( (mStopGlobalCount >> 16) & 0xFF );
			bufferList.add( (mStopGlobalCount >> 8) & 0xFF );
			bufferList.add( (mStopGlobalCount >> 0) & 0xFF );
		}
		else if( mStopGlobalCount != 0xFFFFFF )
		{
			bufferList.add( (mStopGlobalCount >> 16) & 0xFF );
			bufferList.add( (mStopGlobalCount >> 8) & 0xFF );
			bufferList.add( (mStopGlobalCount >> 0) & 0xFF );
		}
		int[] bufferArray = new int[bufferList.size()];
		for( int i = 0; i < bufferList.size(); i++ ) bufferArray[i] = (int) bufferList.get( i );
		return CRC.GenerateChecksumCRC16( bufferArray );
	}

	/**
	 * Reads the older layout. Its header order differs, and event bytes are not decoded.
	 * Fixed-size buffers sit at payload offsets 356, 400, 450 and 500. It keeps separate start and
	 * stop timestamp checksums, and the received event checksum is read directly from the EEPROM
	 * region.
	 */
	private void parseFWV_1_0_0_Payload( byte[] payload )
	{
		ByteParserAssist assist = new ByteParserAssist( payload );
		assist.setBufferIndex( 0 );

		mFirmwareVersion = String.format( "%d.%d.%d", assist.getIntegerAtIndex( 1 ), assist.getIntegerAtIndex( 1 ), assist.getIntegerAtIndex( 1 ) );
		mTagCommandCRC = assist.getIntegerAtIndex( 2 );
		mGlobalCount = assist.getIntegerAtIndex( 3 );
		mStatusRegister = assist.getIntegerAtIndex( 2 );
		mMaxLineCount = assist.getIntegerAtIndex( 1 );
		// the max event count is one less than the reported value
		mMaxEventCount = assist.getIntegerAtIndex( 1 ) - 1;
		mRecvEEPROMChecksum = assist.getIntegerAtIndex( 2 );
		mStatusRegister2 = assist.getIntegerAtIndex( 1 );
		mDataAPIVersion = assist.getIntegerAtIndex( 1 );
		mFirmwareCustomizationNumber = assist.getIntegerAtIndex( 1 );
		mEEPROMWriteCount = assist.getIntegerAtIndex( 3 );
		mFlashEraseErrorCount = assist.getIntegerAtIndex( 1 );
		assist.incBufferIndex( 2 );		//	ignoring flash write error count
		mFlashConfigErrorCount = assist.getIntegerAtIndex( 1 );
		mEEPROMReWriteErrorCount = assist.getIntegerAtIndex( 1 );
		mFirmwareSubVersion = assist.getIntegerAtIndex( 1 );
		mShortCircuitQALine = assist.getIntegerAtIndex( 1 );
		mTimer1QATickCount = assist.getIntegerAtIndex( 2 );
		mTagType = assist.getIntegerAtIndex( 1 );

		// --------------------------------------------------------------------------------------------------------------------------------------------------
		// start of the EEPROM memory
		// --------------------------------------------------------------------------------------------------------------------------------------------------

		assist.setBufferIndex( EEPROM_MEMORY_INDEX );
		mAliveCount = assist.getIntegerAtIndex( 2 );
		mUseCount = assist.getIntegerAtIndex( 1 );
		mExpirationUserDayRunCount = assist.getIntegerAtIndex( 2 );
		assist.getIntegerAtIndex( 2 );	//	ignoring expiration timestamp
		assist.getIntegerAtIndex( 2 );	//	ignoring battery expired byte
		mMaxUseCount = assist.getIntegerAtIndex( 1 );
		mMaxOperationCount = assist.getIntegerAtIndex( 2 );
		mMaxUserDayRunCount = assist.getIntegerAtIndex( 2 );
		mExpirationDayCount = assist.getIntegerAtIndex( 2 );
		// Reads twelve ID bytes inline.
		mEPCIDBytes = new byte[12];
		for( int i = 0; i < 12; i++ ) mEPCIDBytes[i] = assist.getByteAtIndex();
		mRecvConfigChksum = assist.getIntegerAtIndex( 2 );
		mLineEnableBitFieldBytes = new byte[LINE_ENABLE_BIT_FIELD_BYTE_COUNT];
		for( int i = 0; i < LINE_ENABLE_BIT_FIELD_BYTE_COUNT; i++ ) mLineEnableBitFieldBytes[i] = assist.getByteAtIndex();
		mPortTrisBitFieldBytes = new byte[PORT_TRIS_BIT_FIELD_BYTE_COUNT];
		for( int i = 0; i < PORT_TRIS_BIT_FIELD_BYTE_COUNT; i++ ) mPortTrisBitFieldBytes[i] = assist.getByteAtIndex();
		mEEPROMRefreshCount = assist.getIntegerAtIndex( 1 );
		assist.incBufferIndex( 17 );	//	ignoring 17 reserved bytes of EEPROM
		mQAProgressBits = assist.getIntegerAtIndex( 1 );
		mEventCount = assist.getIntegerAtIndex( 2 );
		mStopGlobalCount = assist.getIntegerAtIndex( 3 );
		assist.incBufferIndex( 3 );		//	ignoring STOP_SIGNIFICANT_EVENT_COLLECTED_TAG_CONFIGURATION_OFFSET
		mLineUsedBitFieldBytes = new byte[LINE_USED_BIT_FIELD_BYTE_COUNT];
		for( int i = 0; i < LINE_USED_BIT_FIELD_BYTE_COUNT; i++ ) mLineUsedBitFieldBytes[i] = assist.getByteAtIndex();
		// Received event checksum, compared with the CRC over raw event bytes that is computed at
		// the end of this method.
		mRecvEventDataChecksum = assist.getIntegerAtIndex( 2 );
		mStartAliveCount = assist.getIntegerAtIndex( 2 );
		mStartTimestamp = assist.getLongAtIndex( 4 );
		mStartConfigByte = assist.getIntegerAtIndex( 1 );
		// Each timestamp has its own received checksum, checked by isEventDataSane when the data
		// API version is below API_VERSION_1.
		mRecvStartTSChecksum = assist.getIntegerAtIndex( 2 );
		mStopTimestamp = assist.getLongAtIndex( 4 );
		mRecvStopTSChecksum = assist.getIntegerAtIndex( 2 );
		mStartConfigBuffer = new byte[START_CONFIG_BUFFER_BYTE_COUNT_V0];
		for( int i = 0; i < START_CONFIG_BUFFER_BYTE_COUNT_V0; i++ ) mStartConfigBuffer[i] = assist.getByteAtIndex();

		// --------------------------------------------------------------------------------------------------------------------------------------------------
		//	process the line map
		// --------------------------------------------------------------------------------------------------------------------------------------------------
		mLineMapBytes = new byte[LINE_MAP_BUFFER_BYTE_COUNT];
		// Builds the same 1-based map from payload offset 52 as the newer layout.
		for( int i = 0; i < LINE_MAP_BUFFER_BYTE_COUNT; i++ )
		{
			mLineMapBytes[i] = payload[i + 52];
			if( mLineMapBytes[i] != 0 ) mLineMap.put( i + 1, (int) mLineMapBytes[i] );
		}
		// these firmware versions only carry fixed-size buffers
		mStudyIDDynamicBuffer = mSubjectIDDynamicBuffer = mCustomData2DynamicBuffer = mECMLabelDynamicBuffer = mManufacturerInfoDynamicBuffer = null;
		// These five buffers are always created; a buffer gets setBuffer only when the payload is
		// long enough to hold it.
		mConfigLabelDynamicBuffer = new MedicDynamicBufferInfo( MedicDinamicBufferTypes.CONFIG_LABEL );
		mKitIDDynamicBuffer = new MedicDynamicBufferInfo( MedicDinamicBufferTypes.KIT_ID );
		mPackageIDDynamicBuffer = new MedicDynamicBufferInfo( MedicDinamicBufferTypes.PACKAGE_ID );
		mSiteIDDynamicBuffer = new MedicDynamicBufferInfo( MedicDinamicBufferTypes.SITE_ID );
		mCustomData1DynamicBuffer = new MedicDynamicBufferInfo( MedicDinamicBufferTypes.CUSTOM_DATA1 );

		byte[] configlab = new byte[CONFIG_LABEL_BYTE_COUNT_V0];
		byte[] kitOrPackageData = new byte[KIT_ID_BYTE_COUNT_V0];
		byte[] siteData = new byte[SITE_ID_BYTE_COUNT_V0];
		byte[] customnData1 = new byte[CUSTOM_DATA_1_BYTE_COUNT_V0];

		// Each nested check requires the payload to reach the end of the next buffer; offset 356
		// is 100 + 256, just past the EEPROM image. Example: a length of 470 sets the config label
		// and the kit and package buffers, but not the site or custom data buffers. Each copy
		// fills size - 1 bytes, so for example the config label gets bytes 356 to 398.
		if( payload.length >= 400 )
		{
			System.arraycopy( payload, 356, configlab, 0, CONFIG_LABEL_BYTE_COUNT_V0 - 1 );
			mConfigLabelDynamicBuffer.setBuffer( configlab );
			if( payload.length >= 450 )
			{
				System.arraycopy( payload, 400, kitOrPackageData, 0, KIT_ID_BYTE_COUNT_V0 - 1 );
				mKitIDDynamicBuffer.setBuffer( kitOrPackageData );
				// Kit ID and package ID share the same array object, so changing one changes the
				// other.
				mPackageIDDynamicBuffer.setBuffer( kitOrPackageData );
				if( payload.length >= 500 )
				{
					System.arraycopy( payload, 450, siteData, 0, SITE_ID_BYTE_COUNT_V0 - 1 );
					mSiteIDDynamicBuffer.setBuffer( siteData );
					if( payload.length >= 600 )
					{
						System.arraycopy( payload, 500, customnData1, 0, CUSTOM_DATA_1_BYTE_COUNT_V0 - 1 );
						mCustomData1DynamicBuffer.setBuffer( customnData1 );
					}
				}
			}
		}
		// CRC over the four big-endian start timestamp bytes; the stop timestamp CRC below works
		// the same way.
		mCalcStartTSChecksum = CRC.GenerateChecksumCRC16( new int[]{(int) ((mStartTimestamp >> 24) & 0xFF),
			(int) ((mStartTimestamp >> 16) & 0xFF), (int) ((mStartTimestamp >> 8) & 0xFF),
			(int) ((mStartTimestamp >> 0) & 0xFF)} );
		mCalcStopTSChecksum = CRC.GenerateChecksumCRC16( new int[]{(int) ((mStopTimestamp >> 24) & 0xFF),
			(int) ((mStopTimestamp >> 16) & 0xFF), (int) ((mStopTimestamp >> 8) & 0xFF),
			(int) ((mStopTimestamp >> 0) & 0xFF)} );
		mCalcEEPROMChecksum = 0;
		// Sums the 256 EEPROM bytes from offset 100 taken as unsigned, stopping early if the
		// payload is shorter.
		for( int i = 100; i < (100 + 256) && i < payload.length; i++ ) mCalcEEPROMChecksum += payload[i] & 0xFF;

		int[] bufferArray = new int[mLineMapBytes.length + mLineEnableBitFieldBytes.length];

		for( int i = 0; i < mLineEnableBitFieldBytes.length; i++ ) bufferArray[i] = (int) mLineEnableBitFieldBytes[i] & 0xFF;
		for( int i = 0; i < mLineMapBytes.length; i++ ) bufferArray[i + mLineEnableBitFieldBytes.length] = (int) mLineMapBytes[i] & 0xFF;

		mCalcConfigChksum = CRC.GenerateChecksumCRC16( bufferArray );

		// --------------------------------------------------------------------------------------------------------------------------------------------------
		//	process events
		// --------------------------------------------------------------------------------------------------------------------------------------------------
		byte[] eventData = new byte[EEPROM_EVENT_BYTE_COUNT];
		// Events are read only when all 128 event bytes are present, that is when the payload
		// length is at least 356; otherwise eventData stays zeros and mProcessEventCount is not
		// updated.
		if( payload.length >= 228 + EEPROM_EVENT_BYTE_COUNT )
		{
			for( int i = 0; i < EEPROM_EVENT_BYTE_COUNT; i++ ) eventData[i] = payload[i + 228];
			processRecoveredEventCount( eventData );
		}

		mDoseEventCounts = new ArrayList<Integer>( MAX_EVENT_COUNT );
		mEventLines = new ArrayList<Integer>( 32 );
		// When this is -1, the lists stay empty and mCalcEventDataChecksum is not set here.
		if( getEventCount() != -1 )
		{
			int eventCount = Math.min( getEventCount(), eventData.length / EEPROM_BYTE_COUNT_PER_EVENT );
			int[] mEventBytes = new int[EEPROM_BYTE_COUNT_PER_EVENT * eventCount];
			for( int i = 0, eIndex = 0; i < eventCount; i++ )
			{
				int ln = eventData[eIndex] & 0xFF ;
				mEventBytes[eIndex++] = ln;
				ln++;
				mEventLines.add( ln );
				int ev = (eventData[eIndex] & 0xFF) << 16;
				// Shifting back by 16 recovers the original byte for the CRC input.
				mEventBytes[eIndex++] = ev >> 16;
				int evMid = (eventData[eIndex] & 0xFF) << 8;
				mEventBytes[eIndex++] = evMid >> 8;
				int evLow = eventData[eIndex] & 0xFF;
				mEventBytes[eIndex++] = evLow;
				mDoseEventCounts.add( ev | evMid | evLow );
			}
			// CRC over 4 * eventCount raw bytes, with no timestamps or sequence numbers, unlike
			// the newer layout.
			mCalcEventDataChecksum = CRC.GenerateChecksumCRC16( mEventBytes );
		}
	}

	public int getTagCommandChecksum()
	{
		return mTagCommandCRC;
	}

	public int getStatusRegister()
	{
		return mStatusRegister;
	}

	public int getStatusRegister2()
	{
		return mStatusRegister2;
	}

	public int getMaxLineCount()
	{
		return mMaxLineCount;
	}

	public int getMaxEventCount()
	{
		return mMaxEventCount;
	}

	public int getFlashEraseErrorCount()
	{
		return mFlashEraseErrorCount;
	}

	public int getFlashConfigErrorCount()
	{
		return mFlashConfigErrorCount;
	}

	public Integer getShortCircuitLine()
	{
		// 0xFF means no short-circuit line was recorded.
		return (mShortCircuitQALine == 0xFF) ? null : mShortCircuitQALine;
	}

	public int getTimer1QACount()
	{
		return mTimer1QATickCount;
	}

	public String getTagType()
	{
		// Returns null for a type value that is not in TAG_TYPE_MAP.
		return TAG_TYPE_MAP.get( mTagType );
	}

	public int getAliveCount()
	{
		// Stored in units of 256, so 0x0010 gives 4096; the erased value 0xFFFF gives 0.
		return (mAliveCount == 0xFFFF) ? 0 : mAliveCount * 256;
	}

	public Integer getMaxOperationCount()
	{
		// 0 and 0xFFFF both mean unset; otherwise the value is scaled by 256, so 3 gives 768.
		return(mMaxOperationCount == 0 || mMaxOperationCount == 0xFFFF) ? null : mMaxOperationCount * 256;
	}

	public Integer getExpirationDayCount()
	{
		// 0 and 0xFFFF both mean no expiration day count.
		return (mExpirationDayCount == 0 || mExpirationDayCount == 0xFFFF) ? null : mExpirationDayCount;
	}

	public boolean isTagConfigurationSane()
	{
		// Requires a reset tag and a received config CRC equal to the CRC over the enable bytes
		// and map bytes.
		return isTagReset() && mRecvConfigChksum == mCalcConfigChksum;
	}

	public ArrayList<Integer> getQABrokenLines()
	{
		if( mStartTimestamp != 0 && mStartTimestamp != 0xFFFFFFFFL )
		{
			if( isMedicQAStartCommandGridConnectedPassed() )
				return null;
		}

		ArrayList<Integer> brokenLines = new ArrayList<Integer>();

		for( int i = 0; i < mMaxLineCount && i < MAX_LINE_COUNT; i++ )
		{
			if( ((mLineEnableBitFieldBytes[i / 8]) & (1 << (7 - i % 8))) > 0 )
			{
				if( ((mLineUsedBitFieldBytes[i / 8]) & (1 << (7 - i % 8))) > 0 )
				{
					brokenLines.add( i + 1 );
				}
			}
			else if( ((mLineUsedBitFieldBytes[i / 8]) & (1 << (7 - i % 8))) <= 0 )
			{
				brokenLines.add( i + 1 );
			}
		}

		// A list that contains every line becomes null; with mMaxLineCount 0 the empty list also
		// becomes null.
		return (brokenLines.size() == mMaxLineCount) ? null : brokenLines;
	}

	/**
	 * True only for a reset tag with at least one nonzero enable byte.
	 */
	public boolean isTagConfigured()
	{
		if( !isTagReset() ) return false;
		if( mLineEnableBitFieldBytes == null ) return false;
		for( byte b : mLineEnableBitFieldBytes )
		{
			if( b != 0 ) return true;
		}
		return false;
	}

	@Override
	public HashMap<Integer, Integer> getLineMap()
	{
		if( !isTagReset() ) return null;
		if( mLineEnableBitFieldBytes == null ) return null;
		HashMap<Integer, Integer> map = new HashMap<Integer, Integer>();
		for( int i = 0; i < MAX_LINE_COUNT; i++ )
		{
			if( ((mLineEnableBitFieldBytes[i / 8]) & (1 << (7 - i % 8))) > 0 ) map.put( i + 1, mLineMapBytes[i] & 0xFF );
		}
		return (map.size() > 0) ? map : null;
	}

	public int getEEPROMReWriteErrorCount()
	{
		return mEEPROMReWriteErrorCount;
	}

	public int getMaxUserDayRunCount()
	{
		return mMaxUserDayRunCount;
	}

	public int getEEPROMRefreshCount()
	{
		return mEEPROMRefreshCount;
	}

	@Override
	public int getEventCount()
	{
		// With API_VERSION_1 or higher the event checksum decides; below it the EEPROM sum
		// decides. If the check fails, the stored count is used only when it equals the number of
		// nonzero slots found: stored 4 with 4 found gives 4, and with 3 found it gives -1.
		boolean isSane = (getDataAPIVersion() >= API_VERSION_1) ? isEventDataSane() : isEEPROMSane();
		if( isSane )
		{
			return (mEventCount == 0xFFFF) ? 0 : mEventCount;
		}
		else
		{
			int eventCount = (mEventCount == 0xFFFF) ? 0 : mEventCount;
			return (eventCount == mProcessEventCount) ? eventCount : -1;
		}
	}

	@Override
	public boolean isEventDataSane()
	{
		// A tag that has not been reset is treated as sane. With API_VERSION_1 or higher only the
		// event checksum pair counts. Below it, a set start timestamp or the start bit selects the
		// start timestamp checksum, a set stop timestamp selects the stop checksum, and otherwise
		// the event data checksum is used.
		if( !isTagReset() ) return true;
		if( getDataAPIVersion() >= API_VERSION_1 ) return mRecvEventDataChecksum == mCalcEventDataChecksum;
		boolean startTS = !(mStartTimestamp == 0 || mStartTimestamp == 0xFFFFFFFFL);
		boolean stopTS = !(mStopTimestamp == 0 || mStopTimestamp == 0xFFFFFFFFL);
		if( startTS || isTagModeStarted() ) return mRecvStartTSChecksum == mCalcStartTSChecksum;
		if( stopTS ) return mRecvStopTSChecksum == mCalcStopTSChecksum;
		return mRecvEventDataChecksum == mCalcEventDataChecksum;
	}

	@Override
	protected boolean isEEPROMSane()
	{
		// Holds for a tag that has not been reset; otherwise the received sum must equal the
		// computed sum.
		return !isTagReset() || mRecvEEPROMChecksum == mCalcEEPROMChecksum;
	}

	public int getStartAliveCount()
	{
		// Uses the same scaling and 0xFFFF rule as getAliveCount.
		return (mStartAliveCount == 0xFFFF) ? 0 : mStartAliveCount * 256;
	}

	public int getStartConfigByte()
	{
		return mStartConfigByte;
	}

	public boolean isMedicQAGridConnectedPassed()
	{
		// Example: mQAProgressBits 0x18 sets both this bit (bit 4) and the start grid bit (bit 3)
		// tested below.
		return (this.mQAProgressBits & LAST_GRID_CONNECTION_QA_PASSED_BITMASK) > 0;
	}

	public boolean isMedicQAStartCommandGridConnectedPassed()
	{
		return (this.mQAProgressBits & START_GRID_CONNECTION_QA_PASSED_BITMASK) > 0;
	}
	
	public boolean hasMedicQAGridConnectedPassed()
	{
		return (this.mQAProgressBits & HAS_GRID_CONNECTION_QA_PASSED_BITMASK) > 0;
	}

	public boolean isTagQAFullConnectorPassed()
	{
		return (this.mQAProgressBits & FULL_CONNECTOR_QA_PASSED_BITMASK) > 0;
	}

	public boolean isTagQATimer1Passed()
	{
		return (this.mQAProgressBits & TIMER1_QA_PASSED_BITMASK) > 0;
	}

	public boolean isTagQAShortCircuitPassed()
	{
		return (this.mQAProgressBits & SHORT_CIRCUIT_QA_PASSED_BITMASK) > 0;
	}

	private void processRecoveredEventCount( byte[] eventcollection )
	{
		// Counts the 32 four-byte slots that are not all zero, whether or not they are contiguous,
		// so a zero slot between events is skipped. Both callers pass 128-byte arrays, the size
		// the loop needs.
		if( !isTagReset() ) mProcessEventCount = 0;
		int count = 0;
		for( int i = 0; i < MAX_EVENT_COUNT; i++ )
		{
			byte b0 = eventcollection[(i * EEPROM_BYTE_COUNT_PER_EVENT) + 0];
			byte b1 = eventcollection[(i * EEPROM_BYTE_COUNT_PER_EVENT) + 1];
			byte b2 = eventcollection[(i * EEPROM_BYTE_COUNT_PER_EVENT) + 2];
			byte b3 = eventcollection[(i * EEPROM_BYTE_COUNT_PER_EVENT) + 3];
			if( !(b0 == 0x00 && b1 == 0x00 && b2 == 0x00 && b3 == 0x00) ) count++;
		}
		mProcessEventCount = count;
	}

	public String getTagSubType()
	{
		// Returns null below API_VERSION_1, and also for a subtype value that is not in
		// TAG_SUB_TYPE_MAP.
		if( getDataAPIVersion() >= API_VERSION_1 ) return TAG_SUB_TYPE_MAP.get( mTagSubType );
		return null;
	}

	public int getProductType()
	{
		return mProductType;
	}

	public int getOperationConfigBits()
	{
		return mOperationConfigBits;
	}

	public Integer getShortCircuitQAConnectorPin()
	{
		// 0xFF means no connector pin was recorded.
		return (mShortCircuitQAConnectorPin == 0xFF) ? null : mShortCircuitQAConnectorPin;
	}

	public ArrayList<Integer> getIgnoredLines()
	{
		// A line is ignored when its map byte is 0xFF; lines are numbered from 1, and the result
		// is null when no line qualifies.
		if( !isTagReset() ) return null;
		if( mLineMapBytes == null ) return null;
		ArrayList<Integer> ignoredLines = new ArrayList<Integer>();
		for( int i = 0; i < MAX_LINE_COUNT; i++ )
		{
			if( (mLineMapBytes[i] & 0xFF) == 0xFF ) ignoredLines.add( i + 1 );
		}
		return (ignoredLines.size() > 0) ? ignoredLines : null;
	}

	public Integer getTagIDChecksum()
	{
		// Only the newer parser reads this field, so the value is null below API_VERSION_1.
		return (getDataAPIVersion() >= API_VERSION_1) ? mTagIDChecksum : null;
	}

	public ArrayList<Integer> getEventLines()
	{
		return mEventLines;
	}

	@Override
	protected boolean isTagReset()
	{
		// A tag counts as reset unless the alive count and the user expiration run day count both
		// hold 0xFFFF; many checks above depend on this.
		return mAliveCount != 0xFFFF || mExpirationUserDayRunCount != 0xFFFF;
	}

	@Override
	protected boolean isTagModeStarted()
	{
		// Example: mStatusRegister 0x0003 has bit 1 set, so the tag counts as started.
		return (mStatusRegister & STATUS_REG_START_BIT_MASK) > 0;
	}

	@Override
	protected boolean isTagStopped()
	{
		/*
		 * false while the stop timestamp is unset
		 */
		return mStopTimestamp != 0 && mStopTimestamp != 0xFFFFFFFFL;
	}

	@Override
	protected Integer getUserExpirationRunDayCount()
	{
		// 0 and 0xFFFF both mean no user expiration run day count.
		return (mExpirationUserDayRunCount == 0 || mExpirationUserDayRunCount == 0xFFFF) ? null : mExpirationUserDayRunCount;
	}

	@Override
	protected boolean isTagIDSane()
	{
		// Splits the low 48 bits of the tag ID into six big-endian bytes; the CRC of these bytes
		// must equal the inherited mTagIDCRC.
		byte[] idBytes = new byte[]
		{
			(byte) ((getTagID() & 0x0000FF0000000000L) >> 40 & 0xFF),
			(byte) ((getTagID() & 0x000000FF00000000L) >> 32 & 0xFF),
			(byte) ((getTagID() & 0x00000000FF000000L) >> 24 & 0xFF),
			(byte) ((getTagID() & 0x0000000000FF0000L) >> 16 & 0xFF),
			(byte) ((getTagID() & 0x000000000000FF00L) >> 8 & 0xFF),
			(byte) ((getTagID() & 0x00000000000000FFL) & 0xFF)
		};
		return mTagIDCRC == CRC.GenerateChecksumCRC16( idBytes );
	}
}
