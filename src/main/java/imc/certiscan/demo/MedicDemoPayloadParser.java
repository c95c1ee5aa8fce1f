/*
 * Decodes a raw tag memory image into tag state, then swaps the recorded dose events for events
 * generated from a JSON schedule. The constructor hands the bytes to the superclass and then calls
 * parseFWV_1_0_0_Payload. That method reads a header and RAM block and then an EE block, and walks
 * the event flash pages and the dynamic buffers that follow them. It computes the event-data
 * checksums and finally calls loadDemoData. The checksums are computed from the parsed pages
 * before the demo events replace mDoseEventTypes, mDoseEventCounts, mStartTimestamp and the stop
 * values. The getters and the lifecycle checks then read the fields this pass filled in.
 */
package imc.certiscan.demo;

import android.util.Log;

import imc.exception.FatalParsingException;
import imc.tag.ECMPayloadParser;
import imc.tag.MedicDataPage;
import imc.tag.MedicDynamicBuffer.MedicDinamicBufferTypes;
import imc.tag.MedicDynamicBuffer.MedicDynamicBufferInfoV2;
import imc.tag.MedicNFCBTLEStateStatusFlags;
import imc.tag.MedicTagFileSystem;
import imc.tag.VoltageRange;
import imc.tag.security.CRC;
import imc.tag.security.NFCCommAuthentication;
import imc.tag.utils.ByteParserAssist;
import imc.tag.utils.MedicECC;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Period;
import org.joda.time.PeriodType;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MedicDemoPayloadParser extends ECMPayloadParser {

	public static final int PAYLOAD_BUFFER_START_ADDRESS 	= 0x00E4; //228
	public static final int RAM_DATA_BASE_BUFFER_START_ADDRESS 	= 0x0000;

	/**
	 * The EE block is 128 bytes. Each event flash page is also 128 bytes; gatherTagFileSystem cuts
	 * pages at this size and processDynamicFlashBuffers uses it to find where the pages end.
	 */
	public static final int EE_DATA_BASE_BUFFER_BYTE_COUNT		    = 128;
	public static final int EVENT_FLASH_PAGE_BYTE_COUNT		    = 128;

	/**
	 * The RAM block is 100 bytes, or 110 when bit 0 of the firmware customization number adds the
	 * 10 temperature bytes. Either total is where the EE block starts in the payload.
	 */
	public static final int RAM_DATA_TEMPERATURE_ADDON_BYTE_COUNT		   = 10;
	public static final int RAM_DATA_BASE_BUFFER_BYTE_COUNT		   = 100;

	/**
	 * Demo JSON keys look like "day3". Splitting on this text yields the day number after it.
	 */
	private static final String DAY_ITTARATOR_KEY = "day";	
	
	/**
	 * Three states coded 0 to 2, which fit the two-bit per-line codes that getLineMap extracts.
	 */
	enum GRID_LINE_STATE {
		DISABLED(0),
		ENABLED(1),
		IGNORED(2);
		
		private int mValue;
		
		private GRID_LINE_STATE(int value) {
			mValue = value;
		}			
		
		public int getValue() {
			return mValue;
		}
	}
	
    /**
     * Bits of mQAStatus. A set bit makes the matching is...QATestPassed getter return true.
     */
    public static final byte  QA_HEART_BEAT_TEST_BITMASK               = 0X01;
    public static final byte  QA_TEMPERATURE_TEST_BITMASK              = 0X02;
    public static final byte  QA_SHORT_CIRCUIT_TEST_BITMASK            = 0X04;
    public static final byte  QA_FULL_CONNECTOR_TEST_BITMASK           = 0X08;
    public static final byte  QA_NFC_TEST_BITMASK                      = 0X10;
    public static final byte  QA_GRID_LINE_CONFIG_TEST_BITMASK         = 0X20;
    
    /**
     * Both of the top two bits of mEEPROMStatusByte. If either is set, isEEPROMSane reports false.
     */
    public static final byte EEPROM_STATUS_CORRUPTED_BIT_MASK         = (byte)0xC0;
    
    /* Last command status register bits */
    public static final int STATUS_REG_LAST_COMMAND_CRC_FAILED_BITMASK                    = 0X00000001;
    /**
     * These masks apply to mLastCommandStatusReg. The STATUS_REG_ masks below with equal values
     * apply to mStatusReg instead, so the two groups must not be mixed.
     */
    public static final int STATUS_REG_LAST_COMMAND_FORMAT_FAILED_BITMASK                 = 0X00000002;
    public static final int STATUS_REG_LAST_COMMAND_MAX_BYTE_COUNT_REACHED_BITMASK        = 0X00000004;
    public static final int STATUS_REG_LAST_COMMAND_TAG_ID_MISMATCH_BITMASK               = 0X00000008;
    public static final int STATUS_REG_LAST_COMMAND_STATE_ERROR_BITMASK                   = 0X00000010;
    public static final int STATUS_REG_LAST_COMMAND_INPUT_NOT_VALID_BITMASK               = 0X00000020;
    public static final int STATUS_REG_LAST_COMMAND_AUTHENTICATION_FAILED_BITMASK         = 0X00000040;
    public static final int STATUS_REG_LAST_COMMAND_AUTHORIZATION_FAILED_BITMASK          = 0X00000080;
    /* Status register bits */
    public static final int STATUS_REG_HEART_BEAT_TIMER_NOT_STARTED_BITMASK               = 0X00000001;
    public static final int STATUS_REG_PFM_OPCODE_MD2_FAILED_BITMASK                      = 0X00000002;
    public static final int STATUS_REG_COMMAND_CRC_AVAILABLE_BITMASK                      = 0X00000008;
    public static final int STATUS_REG_HLVD_MIN_VDD_REACHED_BITMASK                       = 0X00000010;
    public static final int STATUS_REG_GRID_CONNECTION_QA_ON_START_ERROR_BITMASK          = 0X00000040;
    public static final int STATUS_REG_GRID_LINE_CONFIGURATION_NOT_SPECIFIED_BITMASK      = 0X00000080;
    public static final int STATUS_REG_MAX_LIFETIME_EVENTS_RECORDED_BITMASK               = 0X00000020;
    /* Last command "not started" bits */
    public static final int STATUS_REG_LAST_COMMAND_NOT_STARTED_QA_NOT_PASSED             = 0X00000800;
    public static final int STATUS_REG_LAST_COMMAND_NOT_STARTED_MAX_ACTIVE_MINUTE_COUNT_BITMASK = 0X00000400;
    public static final int STATUS_REG_LAST_COMMAND_NOT_STARTED_MAX_TOTAL_EVENT_COUNT_BITMASK   = 0X00000200;
    public static final int STATUS_REG_LAST_COMMAND_NOT_STARTED_MAX_USE_COUNT_BITMASK            = 0X00000100;

    
	/**
	 * Firmware version strings, indexed by the FWV_ constants. Only index 0 exists.
	 */
	public final static String[] FWVS = { "1.0.0"};
	public final static int FWV_1_0_0  	= 0;
	
	private int mDataSession;
	
	/**
	 * Event pages parsed by gatherTagFileSystem. GetTagFileSystem returns it, and the dose-event
	 * lists are first taken from it.
	 */
	private MedicTagFileSystem	mTagFileSystem;
	
	private int mEEPROMRefreshCount;
	private int mEEPROMReWriteErrorCount;
	private int mEEPROMImportantInfoMemoryRecoverCount;
	private int mEEPROMMaxRetryReachedCount;
	private int mFlashWriteErrorCount;
	private int mFlashWriteMaxRetryReachedCount;
	private int mScanningMainEventFlashPageCorruptedCount;
	private int mScanningMainAndBackupEventFlashPageCorruptedCount;
	private int mScanningMainDynamicBufferCorruptedCount;
	private int mScanningMainAndBackupDynamicBufferCorruptedCount;
	/**
	 * Lifecycle state byte that is compared against the TAG_*_LC_STATE constants by isTagReset,
	 * isTagStopped and isTagModeStarted.
	 */
	private int mTagLCState;
	private int mLastCommandStatusReg;
	private int mStatusReg;
	protected int mIMCRFIDProtocolVersion;
	protected int mIMCRFIDProductVersion;
	protected int mNFCProtocolVersion;
	protected int mNFCProductVersion;
	/**
	 * Number of 128-byte event flash pages, followed by the byte length of the partial cache page
	 * after them. Together they fix where the dynamic buffers begin.
	 */
	private int mEventFlashPageCount;
	private int mEventEEFlashCacheByteCount;
	private int mReceivedTagCommandCRC;
	
	private int mPackageIDDynamicBufferByteCount;
	private int mSiteIDDynamicBufferByteCount;
	private int mSubjectIDDynamicBufferByteCount;
	private int mCustomData1DynamicBufferByteCount;
	private int mCustomData2DynamicBufferByteCount;
	private int mKitIDDynamicBufferByteCount;
	private int mStudyIDDynamicBufferByteCount;
	private int mManufacturerInfoDynamicBufferByteCount;
	private int mConfigLabelDynamicBufferByteCount;
	private int mECMLabelDynamicBufferByteCount;
	
	private int mTotalEventCount;
	private int mStartedExpirationDate;
	private int mMaxActiveMinuteCount;
	private int mMaxTotalEventCount;
	private int mWarrantyExpirationDayCount;
	
	private int mQAStatus;
	private int mQAHeartBeatTimerCount;
	private int mOperationConfigurationByte;
	private int mNFCWaitTimingConfiguration;
	private int mOperationStateByte;	
	
	private int mLastMeasuredVDD;
	private int mStartMeasuredVDD;

	private int mKnownBTLEState; 
	
	private int mGridTestStatus;
	/**
	 * Ten bytes with two bits per grid line, so at most 40 lines can be described. getLineMap
	 * unpacks them.
	 */
	private int[] mLineConfigBytes;
	private int[] mLastTestGridLinesUsedBytes;
	private int[] mUsedLinesBytes;
	
	private int mMaxGridLineCount;
	private int mConnectorHardwareType;
	
	/**
	 * Event type per dose event. After loadDemoData it holds the demo line numbers, parallel to
	 * mDoseEventCounts.
	 */
	private ArrayList<Integer> mDoseEventTypes;
	
	/**
	 * Four raw bytes each. getChallengeRequestBytes returns this array itself.
	 */
	private int[] mChallengeRequestBytes;
	private int[] mFirmwareMD2SummaryBytes;
	
	/**
	 * Eight bytes that hold two 32-bit words, decoded by receiveEventDataChecksum.
	 */
	private int[] mEventDataCRCDigSigBuffer;
	
	/**
	 * Lifecycle values for mTagLCState. Values 0x06 to 0x0B count as stopped, and 0x03 to 0x05 and
	 * 0x0C to 0x0E count as started.
	 */
	public final static int TAG_PO_LC_STATE  			= 0x00;
	public final static int TAG_RESET_LC_STATE 			= 0x01;
	public final static int TAG_PC_LC_STATE   			= 0x02;
	public final static int TAG_STARTED_NOT_RECORDING_LC_STATE 	= 0x03;
	public final static int TAG_STARTED_RECORDING_LC_STATE 	= 0x04;
	public final static int TAG_PC_STARTED_LC_STATE 	= 0x05;
	public final static int TAG_STOPPED_BUTTON_LC_STATE = 0x06;	
	public final static int TAG_STOPPED_COMMAND_LC_STATE = 0x07;
	public final static int TAG_STOPPED_MAX_EVENT_LC_STATE = 0x08;
	public final static int TAG_STOPPED_MAX_ACTIVE_TIME_LC_STATE = 0x09;
	public final static int TAG_STOPPED_MIN_VDD_REACHED_LC_STATE = 0x0A;
	public final static int TAG_PC_STOPPED_LC_STATE 	= 0x0B;
	public final static int TAG_RESTARTED_NOT_RECORDING_LC_STATE 	= 0x0C;
	public final static int TAG_RESTARTED_RECORDING_LC_STATE 	= 0x0D;
	public final static int TAG_PC_RESTARTED_LC_STATE 	= 0x0E;
	
	public final static int TAG_FRESHLY_PROGRAMMED_LC_STATE  	= 0xFF;
	
	/**
	 * super(data) runs first. The parse then fills every field of this class and ends by loading
	 * the demo schedule, so the object is complete when the constructor returns.
	 */
	protected MedicDemoPayloadParser(byte[] data, String demoData) throws FatalParsingException  {
		super(data);
		
		parseFWV_1_0_0_Payload(data, demoData);
	}
	
	/**
	 * Reads fields in a fixed order, and each get call takes the given number of bytes.
	 * incBufferIndex skips reserved bytes, so adding, dropping or resizing any read moves every
	 * later field.
	 */
	private void parseFWV_1_0_0_Payload(byte[] response, String demoData) {
		int selRealOffset;
		
		ByteParserAssist bpa = new ByteParserAssist(response);
		bpa.setBufferIndex(0);
		
		// Three one-byte reads become "a.b.c". For example, bytes 1, 0, 2 give "1.0.2".
		mFirmwareVersion         		= String.format("%d.%d.%d", bpa.getIntegerAtIndex(1), bpa.getIntegerAtIndex(1), bpa.getIntegerAtIndex(1));
		mFirmwareSubVersion         	= bpa.getIntegerAtIndex(1);
		mFirmwareCustomizationNumber    = bpa.getIntegerAtIndex(1);
		
		mHardwareVersion         		= String.format("%d.%d.%d", bpa.getIntegerAtIndex(1), bpa.getIntegerAtIndex(1), bpa.getIntegerAtIndex(1));		
		mBatteryVersion            		= bpa.getIntegerAtIndex(1);
		mIMCRFIDProtocolVersion		= bpa.getIntegerAtIndex(1);
		mIMCRFIDProductVersion		= bpa.getIntegerAtIndex(1);
		mNFCProtocolVersion				= bpa.getIntegerAtIndex(1);		//Unique IMC TAG_NFC Protocol Type/Version
		mNFCProductVersion				= bpa.getIntegerAtIndex(1);		//Unique IMC TAG_NFC Product ID/Version
		mCOMMAND_API_Version			= bpa.getIntegerAtIndex(1);		//Commands API Version
		mDATA_API_Version				= bpa.getIntegerAtIndex(1);		//Data API Version
		mConnectorHardwareType    		= bpa.getIntegerAtIndex(1);
		mMaxGridLineCount               = bpa.getIntegerAtIndex(1);
		mDataSession				= bpa.getIntegerAtIndex(1);
		
		// Six bytes with the first one most significant form a 48-bit ID. For example, 01 02 03 04
		// 05 06 gives 0x010203040506. isTagIDSane checks it against mTagIDCRC.
		mTagID = (((long) bpa.getIntegerAtIndex(1) & 0XFF) << 40) | (((long) bpa.getIntegerAtIndex(1) & 0XFF) << 32) | 
				(((long) bpa.getIntegerAtIndex(1) & 0XFF) << 24) | (((long) bpa.getIntegerAtIndex(1) & 0XFF) << 16) | 
				(((long) bpa.getIntegerAtIndex(1) & 0XFF) << 8) | (((long) bpa.getIntegerAtIndex(1) & 0XFF));
		mTagIDCRC        	 			= bpa.getIntegerAtIndex(2);
		
		mReceivedTagCommandCRC          = bpa.getIntegerAtIndex(2);
		
		bpa.incBufferIndex(11);	//jump over RESERVED
				
		mLastTestGridLinesUsedBytes = new int[5]; 
		
		for( int i = 0; (i < mLastTestGridLinesUsedBytes.length); i++ )
			mLastTestGridLinesUsedBytes[i] = bpa.getIntegerAtIndex(1);
		
		mGridTestStatus				= bpa.getIntegerAtIndex(1);

		bpa.incBufferIndex(9);//jump over RESERVED
		
		mChallengeRequestBytes 		= new int[4];
		for( int i = 0; (i < mChallengeRequestBytes.length); i++ )
			mChallengeRequestBytes[i] = bpa.getIntegerAtIndex(1);
		
		mFirmwareMD2SummaryBytes 	= new int[4];
		for( int i = 0; (i < mFirmwareMD2SummaryBytes.length); i++ )
			mFirmwareMD2SummaryBytes[i] = bpa.getIntegerAtIndex(1);

		// The global count is three bytes wide. The same width is used for the stop global count
		// and for each event count in the checksum.
		mGlobalCount				= bpa.getIntegerAtIndex(3);
		mLastMeasuredVDD			= bpa.getIntegerAtIndex(1);
		bpa.incBufferIndex(2); //reserved
		
		mLastCommandStatusReg		= bpa.getIntegerAtIndex(2);
		mStatusReg			        = bpa.getIntegerAtIndex(2);
		mEEPROMStatusByte 			= bpa.getIntegerAtIndex(1);
		
		Log.i("medic_deb_testing","------------------ mEEPROMStatusByte: " + mEEPROMStatusByte);
		
		mEEPROMWriteCount		= bpa.getIntegerAtIndex(3);
		mEEPROMReWriteErrorCount		= bpa.getIntegerAtIndex(1);
		mEEPROMImportantInfoMemoryRecoverCount		= bpa.getIntegerAtIndex(1);
		mEEPROMMaxRetryReachedCount		=  bpa.getIntegerAtIndex(1);
		mFlashWriteErrorCount		= bpa.getIntegerAtIndex(1);
		mFlashWriteMaxRetryReachedCount		=  bpa.getIntegerAtIndex(1);
		mFlashWriteCount		= bpa.getIntegerAtIndex(2);
		
		mScanningMainEventFlashPageCorruptedCount		=  bpa.getIntegerAtIndex(1);
		mScanningMainAndBackupEventFlashPageCorruptedCount		=  bpa.getIntegerAtIndex(1);
		
		mScanningMainDynamicBufferCorruptedCount		=  bpa.getIntegerAtIndex(1);
		mScanningMainAndBackupDynamicBufferCorruptedCount	=  bpa.getIntegerAtIndex(1);
		
		bpa.incBufferIndex(1);	//jump over reserved byte
		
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

		// Bit 0 of the customization number turns on the temperature fields. The same test at 316
		// and 349 decides whether the temperature reads or skips happen, so all three places must
		// agree.
		if((getFirmwareCustomizationNumber() & 0x01) > 0) {
		mTemperatureStatus = bpa.getIntegerAtIndex(1);
		mLastThermistorCount = bpa.getIntegerAtIndex(2);
		mLastReferenceCount = bpa.getIntegerAtIndex(2);
		mLastResistanceRatio = bpa.getIntegerAtIndex(2);
		// The EE block starts right after the RAM block. That is 0 + 100 + 10 = 110 with the
		// temperature add-on.
		selRealOffset 		  		= RAM_DATA_BASE_BUFFER_START_ADDRESS + 
				RAM_DATA_BASE_BUFFER_BYTE_COUNT + 
				RAM_DATA_TEMPERATURE_ADDON_BYTE_COUNT; 
		}
		else {
		// Without the add-on the EE block starts at 0 + 100 = 100.
		selRealOffset 		  		= RAM_DATA_BASE_BUFFER_START_ADDRESS + 
				RAM_DATA_BASE_BUFFER_BYTE_COUNT; 
		}					
		
		// Jumps to the EE block no matter how many RAM bytes were actually read above.
		bpa.setBufferIndex(selRealOffset);
		
		mActiveMinuteCount			= bpa.getIntegerAtIndex(2);
		mUseCount				= bpa.getIntegerAtIndex(2);
		mTotalEventCount				= bpa.getIntegerAtIndex(2);
		mStartedExpirationDate 		= bpa.getIntegerAtIndex(2);
		mMaxActiveMinuteCount			= bpa.getIntegerAtIndex(2);
		mMaxUseCount	 				   = bpa.getIntegerAtIndex(2);
		mMaxTotalEventCount       		   = bpa.getIntegerAtIndex(2);
		mMaxStartedExpirationDayCount    = bpa.getIntegerAtIndex(2);
		mWarrantyExpirationDayCount      = bpa.getIntegerAtIndex(2);
		
		// Two reserved bytes are read and discarded to keep the position aligned.
		bpa.getIntegerAtIndex(2); //RESERVED
		
		mQAStatus	 			   = bpa.getIntegerAtIndex(1);
		mQAHeartBeatTimerCount	   = bpa.getIntegerAtIndex(2);
		mEEPROMRefreshCount		   = bpa.getIntegerAtIndex(1);
		mOperationStateByte		   = bpa.getIntegerAtIndex(1);
		mOperationConfigurationByte	= bpa.getIntegerAtIndex(2);							
		mNFCWaitTimingConfiguration = bpa.getIntegerAtIndex(3);
		mTagLCState				   = bpa.getIntegerAtIndex(1);

		bpa.incBufferIndex(10); //RESERVED
				
		// Without temperature support, the four bytes that would hold the global min/max ratios
		// are skipped instead, so the line configuration that follows stays at the same offset.
		if((getFirmwareCustomizationNumber() & 0x01) > 0) {
			mGlobalMinTemperatureRatio 		= bpa.getIntegerAtIndex(2);
			mGlobalMaxTemperatureRatio		= bpa.getIntegerAtIndex(2);
		}
		else
			bpa.incBufferIndex(4);
		
		// Ten bytes, four grid lines per byte, as decoded in getLineMap.
		mLineConfigBytes = new int[10]; // 2 bits per grid line
		for( int i = 0; (i < mLineConfigBytes.length); i++ )
			mLineConfigBytes[i] = bpa.getIntegerAtIndex(1);
		
		mTagDataVersion 			= bpa.getIntegerAtIndex(2);
		bpa.incBufferIndex(7); //RESERVED
		
		// Stop global count (three bytes) and stop timestamp (four bytes).
		// calculatEventDataChecksum appends both when the tag is stopped.
		mStopGlobalCount = bpa.getIntegerAtIndex(3);
		mStopTimestamp = bpa.getIntegerAtIndex(4);
		
		// Eight bytes that become the two words of the stored event-data signature at 371 and 376.
		mEventDataCRCDigSigBuffer = new int[8]; 
		for( int i = 0; (i < mEventDataCRCDigSigBuffer.length); i++ )
			mEventDataCRCDigSigBuffer[i] = bpa.getIntegerAtIndex(1);
		
		bpa.incBufferIndex(15);
		mStartActiveMinuteCount = bpa.getIntegerAtIndex(2);
		mStartTimestamp 			= bpa.getIntegerAtIndex(4);
		// The three reads around mStartMeasuredVDD discard one, one and two bytes to keep later
		// fields aligned.
		bpa.getIntegerAtIndex(1);
		bpa.getIntegerAtIndex(1);
		mStartMeasuredVDD 		    = bpa.getIntegerAtIndex(1);
		bpa.getIntegerAtIndex(2);
		
		mUsedLinesBytes				 = new int[5];
		for( int i = 0; (i < mUsedLinesBytes.length); i++ )
			mUsedLinesBytes[i]		= bpa.getIntegerAtIndex(1);
		
		// These reads are the only fields that are optional at the end of the EE block. Nothing
		// after them depends on the cursor, because the next offset is computed.
		if((getFirmwareCustomizationNumber() & 0x01) > 0) {
		mCurrentUseMinTemperatureRatio 	= bpa.getIntegerAtIndex(2);
		mCurrentUseMaxTemperatureRatio 	= bpa.getIntegerAtIndex(2);
		}
		
		// Event pages start right after the 128-byte EE block. That gives 228 without the
		// temperature add-on and 238 with it.
		selRealOffset += EE_DATA_BASE_BUFFER_BYTE_COUNT;
		
		// The dynamic buffers are located from this same offset. processDynamicFlashBuffers adds
		// the page and cache sizes to it itself.
		processDynamicFlashBuffers(response, selRealOffset);
		
		mTagFileSystem = gatherTagFileSystem(response, selRealOffset);
		
		// Per-event counts and types gathered from the parsed pages. loadDemoData replaces both
		// lists later.
		mDoseEventCounts = mTagFileSystem.GetTotalDoseEventPageCounts();
		mDoseEventTypes = mTagFileSystem.GetTotalDoseEventPageTypes();
		
		mDoseEventCount = mDoseEventCounts.size();

		bpa.setBufferIndex(171);
		
		long[] EventDataDig;
		
		EventDataDig = new long[2];
		
		// Bytes 0 to 3 become word 0 with the first byte highest. For example, 12 34 56 78 gives
		// 0x12345678. Bytes 4 to 7 build word 1 the same way.
		EventDataDig[0] = ((mEventDataCRCDigSigBuffer[0] & 0XFFL)  << 24) |
						((mEventDataCRCDigSigBuffer[1] & 0XFFL) << 16) |
						((mEventDataCRCDigSigBuffer[2] & 0XFFL) << 8) |
						(mEventDataCRCDigSigBuffer[3] & 0XFFL);
		
		EventDataDig[1] = ((mEventDataCRCDigSigBuffer[4] & 0XFFL) << 24) |
						((mEventDataCRCDigSigBuffer[5] & 0XFFL) << 16) |
						((mEventDataCRCDigSigBuffer[6] & 0XFFL) << 8) |
						(mEventDataCRCDigSigBuffer[7] & 0XFFL);

		// Computed from the values parsed from the tag, before loadDemoData overwrites those same
		// fields.
		mCalcEventDataCRC = calculatEventDataChecksum(mStartTimestamp, mDoseEventTypes, mDoseEventCounts, mStopGlobalCount, mStopTimestamp);
		// Is 0xFFFF when no usable signature is stored. See receiveEventDataChecksum.
		mRecvEventDataCRC = (int) receiveEventDataChecksum(EventDataDig);

		// Must stay last. It replaces the start time, the stop values and both event lists with
		// the JSON schedule.
		loadDemoData(demoData);
	}

	/**
	 * Holds the entries of one "dayN" array from the demo JSON, in array order.
	 */
	class DaylyTimestamps {
		private static final String TIMESTAMP_KEY = "timestamp";
		private static final String LINE_KEY = "type";	
		
		private ArrayList<DaylyTimestamp> DaylyTimestamps;
		
		protected DaylyTimestamps() {
			 DaylyTimestamps = new ArrayList<>();
		}
		
		protected void add(JSONObject jsonObject) throws NumberFormatException, JSONException {
			String timeStampString = jsonObject.getString(TIMESTAMP_KEY);
			
			int line = Integer.valueOf(jsonObject.getString(LINE_KEY) );
			
			DaylyTimestamps.add(new DaylyTimestamp(timeStampString, line));
		}
	}
	
	/**
	 * One time of day plus a line number for a demo event.
	 */
	class DaylyTimestamp {
		private static final String DATE_SPLTTER_KEY = ":";	
		
		int mHour;
		int mMinute;
		int mSecond;
		int mLine;
		
		/**
		 * Expects "HH:MM:SS". For example, "08:30:15" gives hour 8, minute 30, second 15. Fewer
		 * than three parts throws ArrayIndexOutOfBoundsException, and parts after the third are
		 * ignored.
		 */
		protected DaylyTimestamp(String time, int line) throws NumberFormatException {
			String[] parts = time.split(DATE_SPLTTER_KEY);

			mHour = Integer.valueOf(parts[0]);
			mMinute = Integer.valueOf(parts[1]);
			mSecond = Integer.valueOf(parts[2]);
			
			mLine = line;
		}
	}
	
	
	/**
	 * Builds demo dose events from JSON shaped like
	 * {"day1":[{"timestamp":"08:00:00","type":"1"}],...}. Each event becomes a type in
	 * mDoseEventTypes and a minute offset in mDoseEventCounts. Offsets count from local midnight
	 * of the oldest day, which is maxDay days before today.
	 */
	private void loadDemoData(String demoData) {
		DateTime dateTimeNow;
		HashMap<Integer, DaylyTimestamps> dayTimestampsMap = new HashMap<>();
		ArrayList<Integer> info = new ArrayList<>();
		JSONObject arrayJsonObject;
		JSONArray jsonArray;
		
		// maxDay is the largest day number seen and sets how far back the schedule starts.
		// totalEvents counts only entries that parsed.
		int maxDay = 0, totalEvents = 0;
		
		try {
			// Invalid JSON is caught at 469. The method then continues with no events, and the
			// start time becomes today's local midnight.
			arrayJsonObject = new JSONObject(demoData);
			
			Iterator<String> keys = arrayJsonObject.keys();
		 
			while (keys.hasNext()) {
				String key = keys.next();
		       
				try {
					// "day4".split("day") gives ["", "4"], so day 4. A key without "day" leaves a
					// single part, so index 1 throws and the key is skipped.
					Integer forDay = Integer.valueOf(key.split(DAY_ITTARATOR_KEY)[1]);
					
					if(maxDay < forDay)
						maxDay = forDay;
					
			        // If a value here is not an array, the JSONException leaves the whole key
			        // loop. maxDay was already raised for this key, but no map entry was added.
			        jsonArray = arrayJsonObject.getJSONArray(key);
			        
			        // The map entry and the info list entry are added together. The loop at 487
			        // relies on every day in info having a map entry.
			        dayTimestampsMap.put(forDay, new DaylyTimestamps());
			        info.add(forDay);
					
					for (int i = 0; i < jsonArray.length(); i++){
						try {
							dayTimestampsMap.get(forDay).add(jsonArray.getJSONObject(i));
							totalEvents++;
						}
						catch (NumberFormatException | JSONException | ArrayIndexOutOfBoundsException ex) {
							// skip malformed timestamp entries
						}
					}	
				}
				catch (NumberFormatException | ArrayIndexOutOfBoundsException ex) {
					// skip keys without a numeric day
				}
		    }
		} catch (JSONException err){
			err.printStackTrace();
		}
		
		// The stop time becomes 0, and the stop global count becomes the three-byte all-ones value
		// 0xFFFFFF.
		mStopTimestamp = 0L;
		mStopGlobalCount = Integer.valueOf(0xFFFFFF);

		mDoseEventTypes = new ArrayList<>();
		// Event count after this point is the number of parsed demo entries, not the number of
		// events on the tag.
		mDoseEventCount = totalEvents;
		
		DateTimeZone timezone = DateTimeZone.forID(TimeZone.getDefault().getID());
		// Today at local midnight in the device's default time zone. Every demo date is derived
		// from it.
		dateTimeNow = DateTime.now(timezone).withTimeAtStartOfDay(); 		
		DateTime dateDayToCalculate, oldestTime = dateTimeNow.minusDays(maxDay).withTimeAtStartOfDay();
		// Start timestamp in whole seconds since the epoch, taken from the oldest day's midnight.
		mStartTimestamp = oldestTime.getMillis() / 1000L;

		
		Log.i("medic_debug_demo","---- ------------- mStartTimestamp: " + mStartTimestamp);
		
		mDoseEventCounts = new ArrayList<>();
		for(int day : info) {
			// Day d maps to today minus (maxDay - d + 1) days. For example, with maxDay 3, day 1
			// is three days back, which equals oldestTime, and day 3 is yesterday.
			dateDayToCalculate = dateTimeNow.minusDays(maxDay - (day - 1)).withTimeAtStartOfDay();
			for(DaylyTimestamp timestamp : dayTimestampsMap.get(day).DaylyTimestamps) {
				DateTime dateTimeEventFire = dateDayToCalculate.withHourOfDay(timestamp.mHour).withMinuteOfHour(timestamp.mMinute).withSecondOfMinute(timestamp.mSecond);
				mDoseEventTypes.add(timestamp.mLine);
				
				// Whole seconds from oldestTime to the event. Dividing by 60 truncates to minutes.
				// For example, with maxDay 3, day 2 at 08:30:15 is 86400 + 30615 = 117015 s, which
				// gives 1950 minutes.
				Period period = new Period(oldestTime, dateTimeEventFire, PeriodType.seconds());
				int minutes = period.getSeconds() / 60;
				
				mDoseEventCounts.add(minutes);
			}
		}
	}
	
	
	/**
	 * Passes its two bounds unchanged to VoltageRange.
	 */
	class DemoVoltageRange extends VoltageRange {

		protected DemoVoltageRange(float newRangeStart, float newRangeEnd) {
			super(newRangeStart, newRangeEnd);
		}	
	}
	
	/**
	 * Passes the page limit unchanged to MedicTagFileSystem. gatherTagFileSystem uses it with 32.
	 */
	class DemoMedicTagFileSystem extends MedicTagFileSystem {
		protected DemoMedicTagFileSystem(int newMaxDoseEventPageCount) {
			super(newMaxDoseEventPageCount);
		}	
	}

	/**
	 * Forwards all 19 flags in the same order to MedicNFCBTLEStateStatusFlags.
	 */
	class DemoMedicNFCBTLEStateStatusFlags extends MedicNFCBTLEStateStatusFlags {
		protected DemoMedicNFCBTLEStateStatusFlags(boolean isLastCommandCRCLaunched, boolean isLastCommandCRCFailed,
				boolean isLastCommandMaxByteCountReached,
				boolean isLastCommandTagIDMismatched,
				boolean isLastCommandStateError,
				boolean isLastCommandInputNotValid,
				boolean isVDDMinLevelReached,
				boolean isHeartBeatTimerRunning,
				boolean isHeartBeatTimerAmountOfDaysExpired,
				boolean isHeartBeatTestFailed,
				boolean isTemperatureTestFailed,
				boolean isShortCircuitTestFailed,
				boolean isFullConnectorTestFailed,
				boolean isNFCTestFailed,
				boolean isGridLineConfigTestFailed,
				boolean isVDDMinLevelReachedDuringStart,
				boolean isLastCommandMaxTotalEventCountReached,
				boolean isVDDMinLevelReachedDuringStop,
				boolean isMaxLifetimeEventsRecorded
				
				) {
			super(isLastCommandCRCLaunched, isLastCommandCRCFailed, isLastCommandMaxByteCountReached, isLastCommandTagIDMismatched,
					isLastCommandStateError, isLastCommandInputNotValid, isVDDMinLevelReached, isHeartBeatTimerRunning, isHeartBeatTimerAmountOfDaysExpired, 
					isHeartBeatTestFailed, isTemperatureTestFailed, isShortCircuitTestFailed, isFullConnectorTestFailed, isNFCTestFailed, isGridLineConfigTestFailed, isVDDMinLevelReachedDuringStart, isLastCommandMaxTotalEventCountReached, isVDDMinLevelReachedDuringStop, isMaxLifetimeEventsRecorded);
		}		
	}
	
	/**
	 * Returns null unless the tag is in reset state. Otherwise it maps each line from 1 to
	 * mMaxGridLineCount to a two-bit code.
	 */
	@Override
	protected HashMap<Integer, Integer> getLineMap() {
		HashMap<Integer, Integer> mLineMap = null;
		
		if( isTagReset() ) {
			mLineMap = new HashMap<Integer, Integer>();
			
			int byteOffset = 0;
			
			for( int selLine = 1; (selLine <= mMaxGridLineCount); selLine++ ) {
				// Ten bytes cover 40 lines. If a larger line count would run past them, the whole
				// map is dropped and null is returned.
				if( byteOffset >= mLineConfigBytes.length ) {
					return null;
				}
				
				// four lines per byte, two bits each, first line in the high bits
				mLineMap.put(Integer.valueOf(selLine), Integer.valueOf((mLineConfigBytes[byteOffset] >> ((3 - ((selLine - 1) % 4)) * 2)) & 0X03));
				
				// Moves to the next config byte after every fourth line.
				if( selLine % 4 == 0 )
					byteOffset++;
			}
			
			// A line count of 0 leaves the map empty, and that is reported as null.
			if( mLineMap.size() <= 0 )
				mLineMap = null;
		}
		
		return mLineMap;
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
	 * Clears all ten dynamic buffers first, so any buffer with a zero byte count, or a payload too
	 * short to reach startOffset, stays null.
	 */
	private void processDynamicFlashBuffers(byte[] eeDataBuffer, int startOffset) {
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
		
		// A payload that ends at or before the event pages has no dynamic buffers to read.
		if( eeDataBuffer.length <= startOffset )
			return;
		
		// dynamic buffers follow the event flash pages and the EE flash cache
		Integer selCurrentDataOffset = startOffset + (int) mEventFlashPageCount * (int) EVENT_FLASH_PAGE_BYTE_COUNT +
				mEventEEFlashCacheByteCount;
		
		// Buffers are processed in this fixed order. Each processBuffer returns the offset where
		// the next one begins, so the order must match the stored layout. For example, start 228
		// with 2 pages and 40 cache bytes gives 228 + 256 + 40 = 524 for the first buffer.
		if( mPackageIDDynamicBufferByteCount != 0 ) {
			mPackageIDDynamicBuffer = new MedicDynamicBufferInfoV2(MedicDinamicBufferTypes.PACKAGE_ID);
			
			selCurrentDataOffset = mPackageIDDynamicBuffer.processBuffer(eeDataBuffer, selCurrentDataOffset, (int) mPackageIDDynamicBufferByteCount);
		}
		
		if( mKitIDDynamicBufferByteCount != 0 ) {
			mKitIDDynamicBuffer = new MedicDynamicBufferInfoV2(MedicDinamicBufferTypes.KIT_ID);

			selCurrentDataOffset = mKitIDDynamicBuffer.processBuffer(eeDataBuffer, selCurrentDataOffset, (int) mKitIDDynamicBufferByteCount);
		}
		
		if( mSubjectIDDynamicBufferByteCount != 0 ) {
			mSubjectIDDynamicBuffer = new MedicDynamicBufferInfoV2(MedicDinamicBufferTypes.SUBJECT_ID);		
			
			selCurrentDataOffset = mSubjectIDDynamicBuffer.processBuffer(eeDataBuffer, selCurrentDataOffset, (int) mSubjectIDDynamicBufferByteCount);
		}
		
		if( mSiteIDDynamicBufferByteCount != 0 ) {
			mSiteIDDynamicBuffer = new MedicDynamicBufferInfoV2(MedicDinamicBufferTypes.SITE_ID);
			
			selCurrentDataOffset = mSiteIDDynamicBuffer.processBuffer(eeDataBuffer, selCurrentDataOffset, (int) mSiteIDDynamicBufferByteCount);
		}
		
		if( mStudyIDDynamicBufferByteCount != 0 ) {
			mStudyIDDynamicBuffer = new MedicDynamicBufferInfoV2(MedicDinamicBufferTypes.STUDY_ID);
			
			selCurrentDataOffset = mStudyIDDynamicBuffer.processBuffer(eeDataBuffer, selCurrentDataOffset, (int) mStudyIDDynamicBufferByteCount);
		}

		if( mCustomData1DynamicBufferByteCount != 0 ) {
			mCustomData1DynamicBuffer = new MedicDynamicBufferInfoV2(MedicDinamicBufferTypes.CUSTOM_DATA1);
			
			selCurrentDataOffset = mCustomData1DynamicBuffer.processBuffer(eeDataBuffer, selCurrentDataOffset, (int) mCustomData1DynamicBufferByteCount);
		}
		
		if( mCustomData2DynamicBufferByteCount != 0 ) {
			mCustomData2DynamicBuffer = new MedicDynamicBufferInfoV2(MedicDinamicBufferTypes.CUSTOM_DATA2);
			
			selCurrentDataOffset = mCustomData2DynamicBuffer.processBuffer(eeDataBuffer, selCurrentDataOffset, (int) mCustomData2DynamicBufferByteCount);
		}
		
		if( mConfigLabelDynamicBufferByteCount != 0 ) {
			mConfigLabelDynamicBuffer = new MedicDynamicBufferInfoV2(MedicDinamicBufferTypes.CONFIG_LABEL);
			
			selCurrentDataOffset = mConfigLabelDynamicBuffer.processBuffer(eeDataBuffer, selCurrentDataOffset, (int) mConfigLabelDynamicBufferByteCount);
		}		
		
		if( mECMLabelDynamicBufferByteCount != 0 ) {
			mECMLabelDynamicBuffer = new MedicDynamicBufferInfoV2(MedicDinamicBufferTypes.ECM_LABEL);
			
			selCurrentDataOffset = mECMLabelDynamicBuffer.processBuffer(eeDataBuffer, selCurrentDataOffset, (int) mECMLabelDynamicBufferByteCount);
		}
		
		if( mManufacturerInfoDynamicBufferByteCount != 0 ) {
			mManufacturerInfoDynamicBuffer = new MedicDynamicBufferInfoV2(MedicDinamicBufferTypes.MANUFACTURER_INFO);
			
			selCurrentDataOffset = mManufacturerInfoDynamicBuffer.processBuffer(eeDataBuffer, selCurrentDataOffset, (int) mManufacturerInfoDynamicBufferByteCount);
		}
	}
	
	
	/**
	 * Cuts the payload into mEventFlashPageCount pages of 128 bytes starting at startOffset, then
	 * one partial cache page if the cache count is nonzero. Each piece is parsed by parsePageData
	 * and added to a new file system.
	 */
	private MedicTagFileSystem gatherTagFileSystem(byte[] eeDataBuffer, int startOffset)  {
		int selTargetOffset = startOffset;
		byte[] selTargetPage;
		int selEventFlashPageCounter;
		MedicDataPage selPage;
		MedicTagFileSystem selTagFS;
		
		selTagFS = new DemoMedicTagFileSystem(32);
		
		selEventFlashPageCounter = 0;
		
		while( selEventFlashPageCounter < mEventFlashPageCount  ) {
			selPage = new MedicTagFileSystem.FlashDoseEventPage(selEventFlashPageCounter);
			// Arrays.copyOfRange pads with zero bytes if the payload ends inside a page. A start
			// past the payload's end throws.
			selTargetPage = Arrays.copyOfRange(eeDataBuffer, selTargetOffset, selTargetOffset + EVENT_FLASH_PAGE_BYTE_COUNT);
			
			parsePageData(selTargetPage, selPage);
			
			selTagFS.AddPage(selPage);
			
			selTargetOffset += EVENT_FLASH_PAGE_BYTE_COUNT;
			selEventFlashPageCounter++;
		}

		if( mEventEEFlashCacheByteCount != 0 ) {
			// The cache page is numbered right after the last flash page. For example, with 3
			// flash pages it is page 3.
			selPage = new MedicTagFileSystem.EEFlashCacheDoseEventPage(selEventFlashPageCounter);
			selTargetPage = Arrays.copyOfRange(eeDataBuffer, selTargetOffset, selTargetOffset + mEventEEFlashCacheByteCount);
			
			parsePageData(selTargetPage, selPage);
			selTagFS.AddPage(selPage);
		}

		return selTagFS;
	}
	
	/**
	 * Page layout is as follows. Bytes 0–1 hold the CRC with the high byte first. Bytes 2–4 hold
	 * packed ECC bits. Byte 5 holds the flags. Bytes 6–7 hold the event bit count, and the event
	 * data starts at byte 8. The page is marked corrupted if its CRC does not match, even after a
	 * single-bit ECC repair. Otherwise its events are decoded and decompressed.
	 */
	private MedicDataPage parsePageData(byte[] pageData, MedicDataPage page) {
		int selPageDataByteCount;
		int selPageCRC;
		int selPageComputedCRC;
		int selCorrectCode;		
		byte[] selPageData;
		byte selECCOld;
		byte selECCNew;
		byte[] selECCCode;
		byte selECCComputedEven;
		byte selECCComputedOdd;

		selPageDataByteCount = pageData.length;
		
		selPageCRC = (int)(((pageData[0] & 0xFF) << 8) | (pageData[1] & 0xFF));
		
		// The CRC covers everything after the stored CRC, byte-swapped by CRC.ByteSwap before
		// CRC16.
		selPageComputedCRC = CRC.GenerateChecksumCRC16(CRC.ByteSwap(Arrays.copyOfRange(pageData, 2, selPageDataByteCount)));
		
		selCorrectCode = 0;
		
		// The ECC covers byte 5 to the end, so the flags and bit count are protected along with
		// the event data.
		selPageData = Arrays.copyOfRange(pageData, 5, selPageDataByteCount);
		// The stored "old" ECC is byte 4 shifted up by three, combined with the low three bits of
		// byte 2. The byte cast keeps only the low eight bits of the result.
		selECCOld = (byte)(((pageData[4] & 0xFF) << 3) | (pageData[2] & 0x07));
		// The stored "new" ECC is byte 3 shifted up by three, combined with bits 3 to 5 of byte 2.
		selECCNew = (byte)(((pageData[3] & 0xFF) << 3) | ((pageData[2] & 0xFF) >> 3) & 0x07);
		
		selECCCode = MedicECC.ComputeECCCode(selPageData);
		selECCComputedEven = selECCCode[MedicECC.ECC_CODE_RESULT_INDEX_EVEN];
		selECCComputedOdd = selECCCode[MedicECC.ECC_CODE_RESULT_INDEX_ODD];
		
		// on CRC mismatch try to recover a single bit error through the ECC code
		if( selPageCRC != selPageComputedCRC ) {
			// First tries to repair the data. The corrected data is placed back behind the
			// original five header bytes, so the CRC is recomputed over the corrected content.
			if( MedicECC.IsECCDataIn1BitError(selECCOld, selECCNew, selECCComputedEven, selECCComputedOdd) )
				{
				selPageData = MedicECC.GetECC1BitErrorCorrectData(selPageData, selECCOld, selECCNew, selECCComputedEven, selECCComputedOdd);
				
				byte[] selCRC = Arrays.copyOfRange(pageData, 0, 5);
				
				byte[] selPageDataFixed = new byte[selCRC.length + selPageData.length];
				
				System.arraycopy(selCRC, 0, selPageDataFixed, 0, selCRC.length);
				System.arraycopy(selPageData, 0, selPageDataFixed, selCRC.length, selPageData.length);
				pageData = selPageDataFixed;
				
				selCorrectCode = 1;
				}
		    else if( MedicECC.IsECCCodeIn1BitError(selECCOld, selECCNew, selECCComputedEven, selECCComputedOdd) ) {
		    	// If the ECC bytes themselves hold the single bad bit, they are rebuilt from the
		    	// computed ECC. This writes into the page copy made by gatherTagFileSystem.
		    	pageData[2] = (byte) ( ((selECCComputedOdd & 0x07) << 3) | (selECCComputedEven & 0x07));
		    	pageData[3] = (byte) ( (selECCComputedOdd >> 3) & 0xFF );
		    	pageData[4] = (byte) ( (selECCComputedEven >> 3) & 0xFF );
		    	
		    	selCorrectCode = 1;
		    }

		    // Recomputed after either repair. The stored CRC at bytes 0–1 is never changed, so a
		    // repair only counts if it makes the page match that value.
		    selPageComputedCRC = CRC.GenerateChecksumCRC16(CRC.ByteSwap(Arrays.copyOfRange(pageData, 2, selPageDataByteCount)));
		}
		
		/*Flags Errors Processing START*/
		int selFlags = pageData[5] & 0XFF;
		// Flags are stored on every page, whether or not it turns out corrupted.
		page.SetPageFlags(selFlags);
		/*Flags Errors Processing END*/
		
		if( selPageCRC == selPageComputedCRC ) {
			// Records that the page matched only after an ECC repair.
			if( selCorrectCode > 0 )
				page.SetECCRecovered();
			
			int selDataBitCount = (int)(((pageData[6] & 0xFF) << 8) | (pageData[7] & 0xFF));
			// Event data is everything after the 8-byte header. A full 128-byte page has 120
			// bytes, which makes 15 blocks of 8.
			byte[] selDoseEventData = Arrays.copyOfRange(pageData, 8, selPageDataByteCount);
			
			long[] datas;
			
			datas = new long[2];

			// decode each 8-byte block in place: two 32-bit words read low byte first, written back high byte first
			for( int i = 0; i < (selDoseEventData.length/8); i++) {
				// Each block holds two 32-bit words stored low byte first. For example, bytes 78
				// 56 34 12 give 0x12345678. A trailing part shorter than 8 bytes is left as it is.
				datas[0] = (selDoseEventData[8*i+0 + 0] & 0xFF & 0xFFFFFFFFL) |
						((selDoseEventData[8*i+3 + 0] & 0xFF) << 24 |
						(selDoseEventData[8*i+2 + 0] & 0xFF) << 16 |
						(selDoseEventData[8*i+1 + 0] & 0xFF) << 8);
				datas[1] = (selDoseEventData[8*i+0 + 4] & 0xFF & 0xFFFFFFFFL) |
						((selDoseEventData[8*i+3 + 4] & 0xFF) << 24 |
						(selDoseEventData[8*i+2 + 4] & 0xFF) << 16 |
						(selDoseEventData[8*i+1 + 4] & 0xFF) << 8);

				// The decoded words are written back with the high byte first, which is the bit
				// order GetBits reads.
				datas = NFCCommAuthentication.decode(datas);
				
				selDoseEventData[8*i+0 ] = (byte)((datas[0]&0xFF000000L) >> 24 & 0xFFL);
				selDoseEventData[8*i+1 ] = (byte)((datas[0]&0x00FF0000L) >> 16 & 0xFFL);
				selDoseEventData[8*i+2 ] = (byte)((datas[0]&0x0000FF00L) >> 8 & 0xFFL);
				selDoseEventData[8*i+3 ] = (byte)(datas[0]&0x000000FFL & 0xFFL);		
				
				selDoseEventData[8*i+0 + 4] = (byte)((datas[1]&0xFF000000L) >> 24 & 0xFFL);
				selDoseEventData[8*i+1 + 4] = (byte)((datas[1]&0x00FF0000L) >> 16 & 0xFFL);
				selDoseEventData[8*i+2 + 4] = (byte)((datas[1]&0x0000FF00L) >>  8 & 0XFFL);
				selDoseEventData[8*i+3 + 4] = (byte)(datas[1]&0x000000FFL & 0XFFL);
			}
			
			DecompressedPageEventData selDecompressedData;
			
			// Gives empty arrays when fewer than 32 data bits are stored.
			selDecompressedData = decompressPageEventData(selDataBitCount, selDoseEventData);

			page.SetDataBitCount(selDataBitCount);
			page.SetDoseEventTypes(selDecompressedData.mPageEventTypes);
			page.SetDoseEventGlobalCounts(selDecompressedData.mPageEventGcs);
		}
		else {
			// A corrupted page keeps only its flags and bit count. It has no event types or
			// counts.
			page.SetCorrupted();
			
			int selDataBitCount = (int)(((pageData[6] & 0xFF) << 8) | (pageData[7] & 0xFF));
			page.SetDataBitCount(selDataBitCount);
			}
		
		return page;
	}

	
	/**
	 * Parallel arrays. Index i holds the 24-bit count and the 8-bit type of the same event.
	 */
	private class DecompressedPageEventData {
		int[] mPageEventGcs;
		int[] mPageEventTypes;
		
		private DecompressedPageEventData() {
			mPageEventGcs = new int[0];
			mPageEventTypes = new int[0];
		}
		
		private void setPageArrays(int newSize) {
			mPageEventGcs = new int[newSize];
			mPageEventTypes = new int[newSize];
		}
	}
	
	/**
	 * Each event takes 32 bits, with 8 bits of type followed by 24 bits of count. Whole events are
	 * taken while at least 32 bits remain. For example, a bit count of 72 yields 2 events, and the
	 * last 8 bits are ignored.
	 */
	public DecompressedPageEventData decompressPageEventData(int selDataBitCount, byte[] selDoseEventData)	{
		DecompressedPageEventData selResult;

		selResult = new DecompressedPageEventData();
		
		// each event takes 32 bits: 8 bits type followed by 24 bits global count
		if( selDataBitCount < 32 )
			return selResult;
		
		int selBitOffset = 0;
		int selDataRemainingBits;
		ArrayList<Integer> selPageEventGcs;
		ArrayList<Integer> selPageEventTypes;
		int selPageEventTypeBits;
		int selPageEventGC;
		int selPageDataCount;
		
		selDataRemainingBits = selDataBitCount;
		
		selPageEventGcs = new ArrayList<Integer>(); 
		selPageEventTypes = new ArrayList<Integer>();
		selPageDataCount = 0;
		
		while( selDataRemainingBits >= 32 ) {
			selPageEventTypeBits = GetBits(selDoseEventData, selBitOffset, 8);			
			selBitOffset = selBitOffset + 8;
			selPageEventGC = GetBits(selDoseEventData, selBitOffset, 24);
			
			selBitOffset = selBitOffset + 24;
			
			selPageEventGcs.add(selPageEventGC);
			selPageEventTypes.add(selPageEventTypeBits);
			
			selDataRemainingBits = selDataRemainingBits - 32;
			selPageDataCount++;
		}

		// The arrays are sized only after the loop, so they hold exactly the decoded events.
		selResult.setPageArrays(selPageDataCount);
		
		for( int selPageItterator = 0; (selPageItterator < selPageDataCount); selPageItterator++ ) {
			selResult.mPageEventGcs[selPageItterator] = selPageEventGcs.get(selPageItterator).intValue();
			selResult.mPageEventTypes[selPageItterator] = selPageEventTypes.get(selPageItterator).intValue();
		}
		
		return selResult;
	}

	
	/**
	 * Builds a 32-bit word from the four bytes at selBitOffset/8, with the first byte highest and
	 * any byte past the end read as 0xFF. It then shifts and masks out selBitCount bits that start
	 * selBitOffset%8 bits into that word. The mask (1 << n) - 1 assumes n is below 32.
	 */
	private int GetBits(byte[] selArray, int selBitOffset, int selBitCount) {
		int selByteIndex = selBitOffset / 8;
		int selWord;
		
		// bytes beyond the end of the array are read as 0xFF
		selWord =  0xFF000000;
		// If even the first byte is missing, selWord keeps its initial 0xFF000000.
		try { selWord = 0xFF000000 & ((selArray[selByteIndex] & 0xff) << 24); }
		catch (ArrayIndexOutOfBoundsException selEx) { }

		try { selWord = selWord | (((selArray[selByteIndex + 1] & 0xff) << 16) & 0x00FF0000); }
		catch (ArrayIndexOutOfBoundsException selEx) { selWord = selWord | 0x00FF0000; }
		
		try { selWord = selWord | (((selArray[selByteIndex + 2] & 0xff) << 8) & 0x0000FF00); }
		catch (ArrayIndexOutOfBoundsException selEx) { selWord = selWord | 0x0000FF00; }
		
		try { selWord = (selArray[selByteIndex + 3] & 0xff) | selWord; }
		catch (ArrayIndexOutOfBoundsException selEx) { selWord = selWord | 0x000000FF; }
		
		// The shift is 32 - bitOffset%8 - bitCount. For example, offset 8 with count 24 gives byte
		// index 1 and a shift of 8, which leaves bytes 1 to 3 under the mask 0xFFFFFF.
		return (selWord >> (31 - (selBitOffset % 8) - selBitCount + 1) & ((1 << selBitCount) - 1));
	}


	/**
	 * Returns 0xFFFF when the tag never started. Otherwise it runs CRC16 over the following bytes,
	 * each value with its high byte first. First come the 4-byte start time, then for each event a
	 * 1-byte type and a 3-byte count, then, if stopped, the 3-byte stop global count and the
	 * 4-byte stop time. For example, 2 events on a stopped tag give 4 + 8 + 7 = 19 bytes.
	 */
	private int calculatEventDataChecksum(long selStartTimestamp, ArrayList<Integer> selTypes, ArrayList<Integer> selTimestamps, Integer selStopGlobalCount, long selStopTimestamp) {
		int selChecksum;
		int selGlobalType;
		int selTimestamp;
		ArrayList<Byte> selByteData;
		
		if( !isTagModeStarted() )
			return 0xFFFF;
		
		selByteData = new ArrayList<Byte>();			
		selByteData.add((byte)((selStartTimestamp & 0xFF000000) >> 24 & 0xFF));
		selByteData.add((byte)((selStartTimestamp & 0x00FF0000) >> 16 & 0xFF));
		selByteData.add((byte)((selStartTimestamp & 0x0000FF00) >> 8 & 0xFF));
		selByteData.add((byte)(selStartTimestamp & 0x000000FF & 0xFF));
		
		// Stops at the shorter of the two lists, so an extra type or count has no partner and is
		// left out.
		for( int selItterator = 0; ( (selTypes.size() > selItterator ) && (selTimestamps.size() > selItterator) ); selItterator++ ) {
			selGlobalType = selTypes.get(selItterator);
			selTimestamp = selTimestamps.get(selItterator);
			
			selByteData.add((byte)(selGlobalType & 0XFF));
			selByteData.add((byte)((selTimestamp & 0xFF0000) >> 16 & 0XFF));
			selByteData.add((byte)((selTimestamp & 0X00FF00) >> 8 & 0XFF));
			selByteData.add((byte)(selTimestamp & 0X0000FF & 0XFF));
		}
		
		// The stop fields are included only on stopped tags. For a tag that is running, the result
		// stays comparable while the stop values are unset.
		if( isTagStopped() && selStopGlobalCount != null) {
			int selValue;
			
			selValue = selStopGlobalCount.intValue();
			
			selByteData.add((byte)((selValue & 0XFF0000) >> 16 & 0XFF));
			selByteData.add((byte)((selValue & 0X00FF00) >> 8 & 0XFF));
			selByteData.add((byte)(selValue & 0X0000FF & 0XFF));

			selByteData.add((byte)((selStopTimestamp & 0xFF000000) >> 24 & 0XFF));
			selByteData.add((byte)((selStopTimestamp & 0X00FF0000) >> 16 & 0XFF));
			selByteData.add((byte)((selStopTimestamp & 0X0000FF00) >> 8 & 0XFF));
			selByteData.add((byte)(selStopTimestamp & 0X000000FF & 0XFF));
		}
		
		selChecksum = CRC.GenerateChecksumCRC16(selByteData);
		
		return selChecksum;
	}

	/**
	 * True for the six stop states from 0x06 to 0x0B. Every other state, including 0xFF, is false.
	 */
	@Override
	public boolean isTagStopped() {
		boolean selRetValue;
		
		selRetValue = false;
		
		switch( mTagLCState ) {
			case TAG_STOPPED_MAX_EVENT_LC_STATE:
			case TAG_STOPPED_MAX_ACTIVE_TIME_LC_STATE:
			case TAG_STOPPED_BUTTON_LC_STATE:
			case TAG_STOPPED_COMMAND_LC_STATE:	
			case TAG_STOPPED_MIN_VDD_REACHED_LC_STATE:	
			case TAG_PC_STOPPED_LC_STATE:
				selRetValue = true;
				break;
		};
		
		return selRetValue;
	}
	
	/**
	 * Packs both words into 64 bits. All-ones or all-zeros means no signature, which gives 0xFFFF.
	 * Otherwise it decodes the words and takes bits 16–31 of word 0 as the CRC and bits 0–15 of
	 * word 1 as the copy. For example, 0xABCD.... and ....ABCD give 0xABCD. If the two halves
	 * differ, the result is 0xFFFF.
	 */
	private int receiveEventDataChecksum(long[] bufferSequence) {
		int selRealCheckSum, selTransmittedCRC, selTransmittedDSig;
		long longBit;
		
		longBit = ((bufferSequence[0] & 0x00000000ffffffffL) << 32) | (bufferSequence[1] & 0x00000000ffffffffL);
		
		selRealCheckSum = 0xFFFF;
		
		// an all-ones or all-zeros signature means no checksum was stored
		if( (longBit != 0xffffffffffffffffL) && (longBit != 0L) ) {
			bufferSequence = NFCCommAuthentication.decode(bufferSequence);
			
			selTransmittedCRC = (int) ((0x00000000ffff0000L & bufferSequence[0]) >> 16);
			selTransmittedDSig = (int) (0x000000000000ffffL & bufferSequence[1]);
			
			if( selTransmittedCRC == selTransmittedDSig )
				selRealCheckSum = selTransmittedCRC;
		}
			
		return selRealCheckSum;
	}
	
	public ArrayList<Integer> getEventGlobalTypes() {
		return mDoseEventTypes;
	}
  
	@Override
	protected boolean isTagReset() {
		return (mTagLCState == TAG_RESET_LC_STATE);
	}


	/**
	 * Stopped tags count as started, since they must have run. Values 0x00 to 0x02, 0xFF and any
	 * unknown value count as not started, and calculatEventDataChecksum then returns 0xFFFF.
	 */
	@Override
	protected boolean isTagModeStarted() {
		boolean selRetValue = false;
		
		if( isTagStopped() )
			return true;
		
		switch( mTagLCState ) {
			case TAG_STARTED_NOT_RECORDING_LC_STATE:
			case TAG_STARTED_RECORDING_LC_STATE:
			case TAG_PC_STARTED_LC_STATE:
			case TAG_RESTARTED_NOT_RECORDING_LC_STATE:
			case TAG_RESTARTED_RECORDING_LC_STATE:
			
			case TAG_PC_RESTARTED_LC_STATE:
				selRetValue = true;
				break;
		}
		return selRetValue;
	}
	
	/**
	 * Returns the stored max active minute count as it is, without the ×256 scaling. It returns
	 * null when the count is 0 or 0xFFFF, which both mean unset.
	 */
	@Override
	protected Integer getUserExpirationRunDayCount() {
		Integer selRetVal = null;
		
		if( (mMaxActiveMinuteCount != 0) && (mMaxActiveMinuteCount != 0xffff) )
			selRetVal = mMaxActiveMinuteCount;
		
		return selRetVal;
	}

	/**
	 * Splits the 48-bit ID back into six bytes with the highest first and runs the same
	 * byte-swapped CRC16 used for pages. It is sane only when the result equals the stored
	 * mTagIDCRC.
	 */
	@Override
	protected boolean isTagIDSane() {
		byte[] selTagID;
		boolean selRetValue = false;
		int selCalculateTagIDCRC;
		long selTagIDValue = getTagID();
		
		selTagID = new byte[] { (byte) ((selTagIDValue & 0x0000FF0000000000L) >> 40 & 0xff),
								(byte) ((selTagIDValue & 0x000000FF00000000L) >> 32 & 0xff),
								(byte) ((selTagIDValue & 0x00000000FF000000L) >> 24 & 0xff),
								(byte) ((selTagIDValue & 0x0000000000FF0000L) >> 16 & 0xff),
								(byte) ((selTagIDValue & 0x000000000000FF00L) >> 8 & 0xff),
								(byte) ((selTagIDValue & 0x00000000000000FFL & 0xff)) };

		selCalculateTagIDCRC = CRC.GenerateChecksumCRC16(CRC.ByteSwap(selTagID));
		
		selRetValue = ( mTagIDCRC == selCalculateTagIDCRC );
		
		return selRetValue;
	}
	
	/**
	 * For example, a status byte of 0x40 or 0x80 is reported as not sane, while 0x3F is sane.
	 */
	@Override
	protected boolean isEEPROMSane() {
		return ( (mEEPROMStatusByte & EEPROM_STATUS_CORRUPTED_BIT_MASK) == 0 );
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
	
	public int GetUseCount() {
		return mUseCount;
	}

	public int GetTotalEventCount()	{
		return mTotalEventCount;
	}
	
	public int GetStartedExpirationDate() {
		return mStartedExpirationDate;
	}
	
	/**
	 * Stored in units of 256 minutes, so 0x0010 gives 4096. Unlike getMaxActiveMinuteCount, 0xFFFF
	 * is not treated specially here and gives 16776960.
	 */
	public int GetMaxActiveMinuteCount() {
		return mMaxActiveMinuteCount * 256;
	}
	
	public int GetMaxUseCount() {
		return mMaxUseCount;
	}
	
	public int GetMaxTotalEventCount() {
		return mMaxTotalEventCount;
	}
	
	public int GetMaxStartedExpirationDayCount() {
		return mMaxStartedExpirationDayCount;
	}
	
	public int GetWarrantyExpirationDayCount() {
		return mWarrantyExpirationDayCount;
	}
	
	public int getOperationConfigurationByte() {
		return mOperationConfigurationByte;
	}
	
	public int getNFCWaitTimingConfiguration() {
		return mNFCWaitTimingConfiguration;
	}	
	
	public int getQAHeartBeatTimerCount() {
		return mQAHeartBeatTimerCount;
	}
	
	/**
	 * The QA getters each test one bit of mQAStatus. For example, a status of 0x05 passes only the
	 * heart beat and short circuit tests.
	 */
	public boolean isHeartBeatTimerQATestPassed() {
		return ((mQAStatus & QA_HEART_BEAT_TEST_BITMASK) > 0);
	}
	
	public boolean isTemperatureQATestPassed() {
		return ((mQAStatus & QA_TEMPERATURE_TEST_BITMASK) > 0);
	}
	
	public boolean isShortCircuitQATestPassed() {
		return ((mQAStatus & QA_SHORT_CIRCUIT_TEST_BITMASK) > 0);
	}
	
	public boolean isFullConnectorQATestPassed() {
		return ((mQAStatus & QA_FULL_CONNECTOR_TEST_BITMASK) > 0);
	}
	
	public boolean isNFCCommandQATestPassed() {
		return ((mQAStatus & QA_NFC_TEST_BITMASK) > 0);
	}
	
	public boolean isGridLineConfigTestPassed() {
		return ((mQAStatus & QA_GRID_LINE_CONFIG_TEST_BITMASK) > 0);
	}

	public MedicNFCBTLEStateStatusFlags getStateStatusFlags() {		
		MedicNFCBTLEStateStatusFlags mStateStatusFlags;
		// The arguments are passed by position. Their order, 7 status-register bits followed by 12
		// last-command bits, decides which flag each constructor parameter receives, so reordering
		// changes their meaning.
		mStateStatusFlags = new DemoMedicNFCBTLEStateStatusFlags(
				((mStatusReg & STATUS_REG_HEART_BEAT_TIMER_NOT_STARTED_BITMASK) > 0), 
				((mStatusReg & STATUS_REG_PFM_OPCODE_MD2_FAILED_BITMASK) > 0),
				((mStatusReg & STATUS_REG_HLVD_MIN_VDD_REACHED_BITMASK) > 0),
				((mStatusReg & STATUS_REG_MAX_LIFETIME_EVENTS_RECORDED_BITMASK) > 0), 
				((mStatusReg & STATUS_REG_GRID_CONNECTION_QA_ON_START_ERROR_BITMASK) > 0), 
				((mStatusReg & STATUS_REG_GRID_LINE_CONFIGURATION_NOT_SPECIFIED_BITMASK) > 0),
				((mStatusReg & STATUS_REG_COMMAND_CRC_AVAILABLE_BITMASK) > 0), 
				((mLastCommandStatusReg & STATUS_REG_LAST_COMMAND_CRC_FAILED_BITMASK) > 0),
				((mLastCommandStatusReg & STATUS_REG_LAST_COMMAND_FORMAT_FAILED_BITMASK) > 0),
				((mLastCommandStatusReg & STATUS_REG_LAST_COMMAND_MAX_BYTE_COUNT_REACHED_BITMASK) > 0),
				((mLastCommandStatusReg & STATUS_REG_LAST_COMMAND_TAG_ID_MISMATCH_BITMASK) > 0),			
				((mLastCommandStatusReg & STATUS_REG_LAST_COMMAND_STATE_ERROR_BITMASK) > 0),
				((mLastCommandStatusReg & STATUS_REG_LAST_COMMAND_INPUT_NOT_VALID_BITMASK) > 0),
				((mLastCommandStatusReg & STATUS_REG_LAST_COMMAND_AUTHORIZATION_FAILED_BITMASK) > 0),																		
				((mLastCommandStatusReg & STATUS_REG_LAST_COMMAND_AUTHENTICATION_FAILED_BITMASK) > 0),
				((mLastCommandStatusReg & STATUS_REG_LAST_COMMAND_NOT_STARTED_MAX_USE_COUNT_BITMASK) > 0),		
				((mLastCommandStatusReg & STATUS_REG_LAST_COMMAND_NOT_STARTED_MAX_TOTAL_EVENT_COUNT_BITMASK) > 0),
				((mLastCommandStatusReg & STATUS_REG_LAST_COMMAND_NOT_STARTED_MAX_ACTIVE_MINUTE_COUNT_BITMASK) > 0),
				((mLastCommandStatusReg & STATUS_REG_LAST_COMMAND_NOT_STARTED_QA_NOT_PASSED) > 0)
				);
		
		return mStateStatusFlags;
	} 
	
	protected MedicTagFileSystem GetTagFileSystem()	{
		return mTagFileSystem;
	}
	
	public int[] getChallengeRequestBytes() { 
		return mChallengeRequestBytes;
	}
	
	public int getTagLCState() { 
		return mTagLCState;
	}
	
	/**
	 * 0 and 0xFFFF both mean no warranty limit and give null.
	 */
	public Integer getWarrantyExpirationDayCount() {
	    
       Integer selRetVal = null;
       
       if( (mWarrantyExpirationDayCount != 0) && (mWarrantyExpirationDayCount != 0xffff) )
               selRetVal = mWarrantyExpirationDayCount;
       
       return selRetVal;
	}	
	
	/**
	 * After loadDemoData this is the number of demo entries that parsed.
	 */
	public int getTotalCapEvent() {
		return mDoseEventCount;
	}
	
	public int getMaxTotalEventCount() {
		return mMaxTotalEventCount;
	}
	
	/**
	 * Unset (0xFFFF) gives 0. Otherwise it scales by 256, so 2 gives 512.
	 */
	public int getMaxActiveMinuteCount() {
		return ( (mMaxActiveMinuteCount == 0xffff) ? 0 : (mMaxActiveMinuteCount * 256) );
	}
	
	/**
	 * 0 means no expiration date and gives null.
	 */
	public Integer getStartedExpirationDate() {
		Integer selRetVal;
		
		selRetVal = null;
		
		if( mStartedExpirationDate != 0 )
			selRetVal = mStartedExpirationDate;
		
	    return selRetVal;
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
	
	public int GetFlashWriteMaxRetryReachedCount() {
		return mFlashWriteMaxRetryReachedCount;
	}
	
	public int GetKnownBTLEState() {
		return mKnownBTLEState;
	} 
	
	public int getOperationStateByte() {
		return mOperationStateByte;
	} 
	
	/**
	 * 0xFF means no measurement and gives null. 0xFE means below 1.85 V. Codes 0 to 7 are rising
	 * bands from 1.85 V to 3.40 V, and any other value falls into 3.40–5.00 V.
	 */
	private VoltageRange mapSelToVoltageRange(int selVDD) {
		VoltageRange selVDDVoltageRange;
	
		selVDDVoltageRange = null;
		
		if( selVDD == 0X00FF )
			selVDDVoltageRange = null;
		else if( selVDD == 0X00FE )
			selVDDVoltageRange = new DemoVoltageRange(0.00f, 1.85f);			
		else if( selVDD == 0 )
			selVDDVoltageRange = new DemoVoltageRange(1.85f, 2.06f);
		else if( selVDD == 1 )
			selVDDVoltageRange = new DemoVoltageRange(2.06f, 2.26f);
		else if( selVDD == 2 )
			selVDDVoltageRange = new DemoVoltageRange(2.26f, 2.47f);
		else if( selVDD == 3 )
			selVDDVoltageRange = new DemoVoltageRange(2.47f, 2.57f);
		else if( selVDD == 4 )
			selVDDVoltageRange = new DemoVoltageRange(2.57f, 2.78f);
		else if( selVDD == 5 )
			selVDDVoltageRange = new DemoVoltageRange(2.78f, 2.88f);
		else if( selVDD == 6 )
			selVDDVoltageRange = new DemoVoltageRange(2.88f, 3.09f);
		else if( selVDD == 7 )
			selVDDVoltageRange = new DemoVoltageRange(3.09f, 3.40f);
		else
			selVDDVoltageRange = new DemoVoltageRange(3.40f, 5.00f);
		
		return selVDDVoltageRange;
	}
	
	/**
	 * Maps the voltage code read from the RAM block. The start variant maps the code stored in the
	 * EE block.
	 */
	public VoltageRange getLastMeasuredVddVoltageRange() {
		return mapSelToVoltageRange(mLastMeasuredVDD);
	} 
	
	public VoltageRange getStartMeasuredVddVoltageRange() {
		return mapSelToVoltageRange(mStartMeasuredVDD);
	}
	
	@Override
	protected int getStartActiveMinuteCount(){
		return super.getStartActiveMinuteCount();
	}
	
	@Override
	protected int getActiveMinuteCount(){
		return super.getActiveMinuteCount();
	}
}
