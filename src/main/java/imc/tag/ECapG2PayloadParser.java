/*
 * Turns a raw byte dump from a G2 e-cap tag into the fields of the base payload parser and of this
 * class. The constructor accepts only payloads whose first three bytes read as firmware 2.0.0. It
 * then reads a fixed header from byte 0 and a second block from byte 100, and sums that 128-byte
 * block for the EEPROM check. Next it decodes the event stream that starts at byte 228 and parses
 * the optional dynamic buffers that follow the flash event bytes. The overridden predicates then
 * answer questions about reset, start, stop and integrity from those parsed fields alone.
 */
package imc.tag;

import android.util.Log;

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
 * Class for parsing out the tag payload.
 * 
 * 
 */
public class ECapG2PayloadParser extends ECMPayloadParser{

	public static final int SECONDS_IN_ONE_GC = ECMMessage.SECONDS_IN_ONE_GC;
	public static final int RAM_DATA_BASE_BUFFER_START_ADDRESS = 0x0;

	public static final int API_VERSION_0 = 0;
	public static final int API_VERSION_1 = 1;

	protected static final int V1_REG_TAG_STARTED_BIT_MASK =  0x02;
	
	private static final int START_CONFIG_BUFFER_BYTE_COUNT = 26;
	private static final int STOP_CONFIG_BUFFER_BYTE_COUNT = 10;
	private static final int FLASH_EVENT_BYTE_COUNT = 2816;
	private static final int FLASH_EVENT_BYTE_ADDRESS = 0x3500;
	/**
	 * Base of the flash event area in bits: 0x3500 * 8 = 108544. getFlashDataByteCount subtracts
	 * it from the tag's reported bit address.
	 */
	private static final int FLASH_EVENT_DATA_BIT_ADDRESS = (FLASH_EVENT_BYTE_ADDRESS * 8);
	
	private static final int EEPROM_BYTE_COUNT = 256;
	private static final int EEPROM_MEMORY_INDEX = 100;
	public static final int MAX_DYNAMIC_BUFFER_SIZE_ON_START = 0x41;
	private static final int MAX_DYNAMIC_BUFFER_SIZE_ON_FULL_QA = 0x59;
	private static final int EVENT_CRC_DIGITAL_SIG_BYTE_COUNT = 8;
	
	// firmware version definitions
	public static final String[] FWVS = {"2.0.0"};
	
	/**
	 * QA progress flags, one bit each, tested against mQAProgressBits.
	 */
	private static final int TIMER1_QA_PASSED_BITMASK = 0x01;
	private static final int IR_TRANSMISSION_DETECTED_QA_PASSED_BITMASK = 0x02;
	private static final int IR_TRANSMISSION_BLOCKED_QA_PASSED_BITMASK = 0x04;
	private static final int SHORT_CIRCUIT_PASSED_BITMASK = 0x08;
	private static final int VIBRATION_DETECTED_QA_PASSED_BITMASK = 0x10;
	private static final int NFC_COMMAND_QA_PASSED_BITMASK = 0x20;
	
	public static final int V1_QA_CRYSTAL_START_DEFINED_BITMASK = 0x01;
	public static final int V1_DYNAMIC_BUFFER_WITH_START_DEFINED_BITMASK = 0x02;
	public static final int V1_RECORD_CLOSE_EVENTS_DEFINED_BITMASK = 0x04;
	public static final int V1_START_WITH_BUTTON_PRESS_DEFINED_BITMASK = 0x08;
	public static final int V1_START_WITH_CAP_ON_BOTTLE_DEFINED_BITMASK = 0x10;
	
	// firmware versions
	public static final int FWV_2_0_0 = 0;
	
	/**
	 * Four single-byte values copied from the header just after the flash error counters.
	 */
	private int[] mChallengeRequestBytes;
	private int mStatusRegister;
	private int mStatusRegister2;
	private int mRAMEventCount;
	private int mMaxUserDayRunCount;
	private int mMaxOperationCount;
	private int mExpirationUserDayRunCount;
	private int mExpirationDayCount;
	private int mAliveCount;
	private int mTimer1QATickCount;
	private int mStartAliveCount;
	private int mLastByteFlipLocation;
	private int mLastBitFlipLocation;
	private int mFlashConfigErrorCount;
	private int mStartConfigByte;
	private int mOperationConfigBits;
	private int mQAProgressBits;
	/**
	 * One entry per decoded event: the raw first word for each of the first two events, then a
	 * packed code/sign/magnitude word or 0 for each delta event.
	 */
	private ArrayList<Long> mEventCRCCodes;
	
	private int mTagCommandCRC;
	private int mCalcEEPROMChecksum;
	private int mRecvEEPROMChecksum;
	private int mDynamicBuffersPresentBitField;
	private int mEEPROMReWriteErrorCount;
	private int mEEPROMRefreshCount;
	private int mFlashReWriteErrorCount;
	private int mFlashWrite1ToggleTo0ErrorCount;
	private int mFlashWriteMaxRetryReachedCount;
	private int mFlashEraseErrorCount;
	private int mFlashEventDataBitAddress;
	private byte[] mEventCRCDigitalSigBytes;
	
	private byte[] mStartConfigBuffer;
	private byte[] mStopConfigBuffer;

	private int mEventCount;
	private int mEventDataBitCount;
	
	private int mPackageIDEEPROMBufferCount;
	private int mKitIDEEPROMBufferCount;
	private int mSubjectIDEEPROMBufferCount;
	private int mSiteIDEEPROMBufferCount;
	private int mStudyIDEEPROMBufferCount;
	private int mCustomData1EEPROMBufferCount;
	private int mCustomData2EEPROMBufferCount;
	private int mConfigLabelEEPROMBufferCount;
	private int mECMLabelEEPROMBufferCount;
	private int mManufacturerInfoEEPROMBufferCount;
	
	private int mTotalEventCount;
	
	/**
	 * Presence flags in mDynamicBuffersPresentBitField. processDynamicFlashBuffers tests them from
	 * 0x0200 down to 0x0001, and that order is the order the buffers are read from the payload.
	 */
	private static final int PACKAGE_ID_BIT_INDEX = 0x0200;
	private static final int KIT_ID_BIT_INDEX = 0x0100;
	private static final int SUBJECT_ID_BIT_INDEX = 0x0080;
	private static final int SITE_ID_BIT_INDEX = 0x0040;
	private static final int STUDY_ID_BIT_INDEX = 0x0020;
	private static final int CUSTOM_DATA_1_BIT_INDEX = 0x0010;
	private static final int CUSTOM_DATA_2_BIT_INDEX = 0x0008;
	private static final int CONFIG_LABEL_BIT_INDEX = 0x0004;
	private static final int ECM_LABEL_BIT_INDEX = 0x0002;
	private static final int MANUFACTURER_INFO_BIT_INDEX = 0x0001;

	/**
	 * Byte 228, the first byte after the 128-byte block at 100..227 that the EEPROM checksum
	 * covers. Event data starts here.
	 */
	private static final int DYNAMIC_MEMORY_INDEX = 128+100;
	
	protected ECapG2PayloadParser(byte[] payload, long pTagID) 
			throws FatalParsingException {
		super(payload);
		mTagID = pTagID;	
		// Built from raw signed bytes, so a byte above 127 prints as a negative number and can
		// never match the accepted version string.
		String fwv = 
				String.format(
				"%d.%d.%d", 
				payload[0], 
				payload[1], 
				payload[2]
			);
		// Any version other than "2.0.0" throws with the version text and the G2 type value, and
		// no field is parsed.
		if ( !fwv.equals(FWVS[FWV_2_0_0]) ) {
			throw new IncompatibleFirmwareVersionException(fwv,MedicTagType.G2_ECAP_TAG_TYPE.getValue());
		} else {
			parseFWV_2_0_0_Payload(payload);
		}
	}
	
	
	private void parseFWV_2_0_0_Payload(byte[] payload) { 
		// The helper acts as a cursor. Each getIntegerAtIndex(n) call in this method takes the
		// next n bytes, so every field width below fixes the offset of every later field.
		ByteParserAssist bpa = new ByteParserAssist(payload);	
		bpa.setBufferIndex(0);
		// Rereads bytes 0..2 through the cursor, which also moves it past the version bytes to
		// byte 3.
		mFirmwareVersion = 
				String.format("%d.%d.%d",
						bpa.getIntegerAtIndex(1), bpa.getIntegerAtIndex(1), bpa.getIntegerAtIndex(1));
		mFirmwareSubVersion = bpa.getIntegerAtIndex(1);
		mDataAPIVersion = bpa.getIntegerAtIndex(1);
		mFirmwareCustomizationNumber = bpa.getIntegerAtIndex(1);
		// Two bytes are read and discarded to keep the offsets aligned.
		bpa.getIntegerAtIndex(2);
		mRAMEventCount = bpa.getIntegerAtIndex(2);
		mStatusRegister = bpa.getIntegerAtIndex(2);
		mStatusRegister2 = bpa.getIntegerAtIndex(1);
		mGlobalCount = bpa.getIntegerAtIndex(3);
		bpa.getIntegerAtIndex(1); //reserved.
		mTagCommandCRC = bpa.getIntegerAtIndex(2);
		mRecvEEPROMChecksum = bpa.getIntegerAtIndex(2);
		mTagIDCRC = bpa.getIntegerAtIndex(2);
		mEEPROMWriteCount = bpa.getIntegerAtIndex(3);
		mFlashWriteCount = bpa.getIntegerAtIndex(2);
		mFlashEraseErrorCount = bpa.getIntegerAtIndex(1);
		mFlashConfigErrorCount = bpa.getIntegerAtIndex(1);
		mEEPROMReWriteErrorCount = bpa.getIntegerAtIndex(1);
		mFlashReWriteErrorCount = bpa.getIntegerAtIndex(1);
		mFlashWrite1ToggleTo0ErrorCount = bpa.getIntegerAtIndex(1);
		mFlashWriteMaxRetryReachedCount = bpa.getIntegerAtIndex(1);
		bpa.getIntegerAtIndex(2);
		mChallengeRequestBytes = 
				new int[] {bpa.getIntegerAtIndex(1), bpa.getIntegerAtIndex(1), bpa.getIntegerAtIndex(1), bpa.getIntegerAtIndex(1)};
		mDynamicBuffersPresentBitField = bpa.getIntegerAtIndex(2);
		bpa.getIntegerAtIndex(2); //mFlashTestDataInt50MSWait
		bpa.getIntegerAtIndex(2); //mFlashTestDataByte50MSWait
		bpa.getIntegerAtIndex(1); //reserved (immediate flash)
		mLastByteFlipLocation = bpa.getIntegerAtIndex(2);
		mLastBitFlipLocation = bpa.getIntegerAtIndex(1);
		mFlashEventDataBitAddress = bpa.getIntegerAtIndex(3);
		// The second block starts at a fixed byte 100, whatever the header consumed before it.
		bpa.setBufferIndex(100);
		mAliveCount = bpa.getIntegerAtIndex(2);
		mUseCount = bpa.getIntegerAtIndex(1);
		mExpirationUserDayRunCount = bpa.getIntegerAtIndex(2);
		bpa.getIntegerAtIndex(2); //mExpirationCounterValue8Bit
		bpa.getIntegerAtIndex(2); //mMaxAcceptableTickDifference
		mMaxUseCount = bpa.getIntegerAtIndex(1);
		mMaxOperationCount = bpa.getIntegerAtIndex(2);
		mMaxUserDayRunCount = bpa.getIntegerAtIndex(2);
		mExpirationDayCount = bpa.getIntegerAtIndex(2);
		// Reads the EPC ID from the same cursor, so every field after it depends on how many bytes
		// that call consumes.
		parceEPCIDBytes(bpa);
		mBatteryVersion = bpa.getIntegerAtIndex(1);
		bpa.getIntegerAtIndex(2); //reserved
		bpa.getIntegerAtIndex(2); //reserved
		bpa.getIntegerAtIndex(2); //reserved
		bpa.getIntegerAtIndex(2); //flash memory available in bits.
		bpa.getIntegerAtIndex(2); //reserved
		bpa.getIntegerAtIndex(2); //reserved
		bpa.getIntegerAtIndex(1); //reserved
		mEEPROMRefreshCount = bpa.getIntegerAtIndex(1);
		mTotalEventCount = bpa.getIntegerAtIndex(3);
		bpa.getIntegerAtIndex(1); //reserved.
		mTimer1QATickCount = bpa.getIntegerAtIndex(2);
		mPackageIDEEPROMBufferCount = bpa.getIntegerAtIndex(1);
		mKitIDEEPROMBufferCount = bpa.getIntegerAtIndex(1);
		mSubjectIDEEPROMBufferCount = bpa.getIntegerAtIndex(1);
		mSiteIDEEPROMBufferCount = bpa.getIntegerAtIndex(1);
		mStudyIDEEPROMBufferCount = bpa.getIntegerAtIndex(1);
		mCustomData1EEPROMBufferCount = bpa.getIntegerAtIndex(1);
		mCustomData2EEPROMBufferCount = bpa.getIntegerAtIndex(1);
		mConfigLabelEEPROMBufferCount = bpa.getIntegerAtIndex(1);
		mECMLabelEEPROMBufferCount = bpa.getIntegerAtIndex(1);
		mManufacturerInfoEEPROMBufferCount = bpa.getIntegerAtIndex(1);
		mOperationConfigBits = bpa.getIntegerAtIndex(1);
		mQAProgressBits = bpa.getIntegerAtIndex(1);
		mEventCount = bpa.getIntegerAtIndex(2);	
		// The dose event count shown to callers is the event count from this block.
		mDoseEventCount = mEventCount;
		mStopGlobalCount = bpa.getIntegerAtIndex(3);
		mStopTimestamp = bpa.getLongAtIndex(4);
		mStopConfigBuffer = new byte[STOP_CONFIG_BUFFER_BYTE_COUNT];
		for(int i = 0; i < STOP_CONFIG_BUFFER_BYTE_COUNT; i++) mStopConfigBuffer[i] = bpa.getByteAtIndex();
		mEventDataBitCount = bpa.getIntegerAtIndex(3);
		bpa.getIntegerAtIndex(1); //mTotalDosesDispensedDuringTag
		bpa.getIntegerAtIndex(1); //mTotalTransmitFailures;
		bpa.getIntegerAtIndex(1); //mEventAlreadyTimeStampedCount;
		mEventCRCDigitalSigBytes = new byte[EVENT_CRC_DIGITAL_SIG_BYTE_COUNT];
		for(int i = 0; i < EVENT_CRC_DIGITAL_SIG_BYTE_COUNT; i++) mEventCRCDigitalSigBytes[i] = bpa.getByteAtIndex();
		// The alive count at start, stored in the same unit as mAliveCount and scaled the same way
		// by getStartAliveCount.
		mStartAliveCount = bpa.getIntegerAtIndex(2);
		mStartTimestamp = bpa.getLongAtIndex(4);
		mStartConfigByte = bpa.getIntegerAtIndex(1);
		mStartConfigBuffer = new byte[START_CONFIG_BUFFER_BYTE_COUNT];
		for(int i = 0; i < START_CONFIG_BUFFER_BYTE_COUNT; i++) mStartConfigBuffer[i] = bpa.getByteAtIndex();
		mCalcEEPROMChecksum = 0;
		// Sums bytes 100..227 by absolute index. isEEPROMSane compares this sum with the two-byte
		// checksum received in the header.
		for(int i = 100; i < (100+128); i++) mCalcEEPROMChecksum += bpa.getIntegerAtSpecificIndex(i, 1);
		// Must run after mFlashEventDataBitAddress and mEventDataBitCount are read, because
		// getFlashDataByteCount needs both. The dynamic buffers start right after the flash event
		// bytes.
		decompress_APIV1(payload);
		processDynamicFlashBuffers(payload, DYNAMIC_MEMORY_INDEX + getFlashDataByteCount());
	}
	
	
	/**
	 * Rebuilds event counts from the stream at byte 228. The first two events are 8-byte encoded
	 * blocks. Each later event is a 3-bit code, then, unless the code is 0, a sign bit and a
	 * delta. The next value is a straight-line prediction from the last two values plus the delta.
	 * Both lists are always assigned, and they stay empty when there is no flash data or the event
	 * count is 0.
	 */
	private void decompress_APIV1(byte[] payload) {
		ArrayList<Integer> doseEventList = new ArrayList<Integer>(4000);
		ArrayList<Long> crcCodesList = new ArrayList<Long>(4000);
		if(getFlashDataByteCount() > 0 && mEventCount != 0) {
			ByteParserAssist bpa = new ByteParserAssist(payload);
			bpa.setBufferIndex(DYNAMIC_MEMORY_INDEX);
			// Clamps the usable bytes to what the payload holds, so a short read limits decoding
			// rather than reading past the array.
			int availableBytes = Math.min(getFlashDataByteCount(), payload.length - DYNAMIC_MEMORY_INDEX);
			int bitLimit = availableBytes * 8;
			int bitIndex = 0;
			int eventIndex = 0;
			int currentEvent;
			int prevEvent;
			int currentDelta;
			int currentUserDayBit, nextEvent;
			int code;

			// Fewer than 8 bytes cannot hold even the first block, so both lists stay empty.
			if(availableBytes < 8) {
				// not enough event data for the first uncompressed event
			} else if(mEventCount == 1) {
				getFirstCompressedEvent(payload, doseEventList, crcCodesList);
			} else if(availableBytes < 16) {
				getFirstCompressedEvent(payload, doseEventList, crcCodesList);
			} else if(mEventCount == 2) {
				getFirstCompressedEvent(payload, doseEventList, crcCodesList);
				getSecondCompressedEvent(payload, doseEventList, crcCodesList);
			} else {
				prevEvent = getFirstCompressedEvent(payload, doseEventList, crcCodesList);
				currentEvent = getSecondCompressedEvent(payload, doseEventList, crcCodesList);
				// skip the two uncompressed events (16 bytes)
				bitIndex += 128;
				// Decodes up to mEventCount - 2 delta events. The loop stops early when the bits
				// run out, which leaves shorter lists.
				while(eventIndex < mEventCount-2) {
					if(bitIndex + 3 > bitLimit) {
						break;
					}
					code = bpa.getIntAtBitIndex(bitIndex, 3);
					bitIndex += 3;
					// Checks that the sign bit and the delta field fit before reading them. The
					// delta is 5 bits for codes 1-2, code + 3 bits (6..9) for codes 3-6, and 24
					// bits for code 7.
					if(code != 0 && bitIndex + 1 + ((code <= 2) ? 5 : (code <= 6) ? code + 3 : 24) > bitLimit) {
						break;
					}
					if(code == 0) {
						crcCodesList.add(0l);
						currentDelta = 0;
					} else {
						currentUserDayBit = bpa.getIntAtBitIndex(bitIndex, 1);
						bitIndex += 1;
						if(code == 1) {
							currentDelta = bpa.getIntAtBitIndex(bitIndex, 5);
							bitIndex += 5;
						} else if(code == 2) {
							// Codes 2 to 6 add an implied top bit above the stored bits. For
							// example, code 2 with stored value 3 gives 3 | 32 = 35.
							currentDelta = bpa.getIntAtBitIndex(bitIndex, 5);
							bitIndex += 5;
							currentDelta |= (1 << 5);
						} else if(code == 3) {
							currentDelta = bpa.getIntAtBitIndex(bitIndex, 6);
							bitIndex += 6;
							currentDelta |= (1 << 6);
						} else if(code == 4) {
							currentDelta = bpa.getIntAtBitIndex(bitIndex, 7);
							bitIndex += 7;
							currentDelta |= (1 << 7);
						} else if(code == 5) {
							currentDelta = bpa.getIntAtBitIndex(bitIndex, 8);
							bitIndex += 8;
							currentDelta |= (1 << 8);
						} else if(code == 6) {
							currentDelta = bpa.getIntAtBitIndex(bitIndex, 9);
							bitIndex += 9;
							currentDelta |= (1 << 9);
						} else {
							currentDelta = bpa.getIntAtBitIndex(bitIndex, 24);
							bitIndex += 24;
						}
						// Packs (code << 1 | sign) into bits 24-27 and the unsigned magnitude into
						// the low 24 bits. For example, code 2, sign 1, delta 35 gives 0x05000023.
						crcCodesList.add((long) (((((code << 1) | currentUserDayBit) << 24) & 0x0F000000) | (currentDelta & 0x00FFFFFF)));
						// The sign is applied only after the unsigned magnitude has been stored in
						// the CRC list.
						currentDelta = (currentUserDayBit > 0) ? -currentDelta : currentDelta;
					}
					// Example: prev 100, current 130, delta +5 gives (130 - 100) + 130 + 5 = 165.
					nextEvent = (currentEvent - prevEvent) + currentEvent + currentDelta;
					doseEventList.add(nextEvent);
					eventIndex++;
					prevEvent = currentEvent;
					currentEvent = nextEvent;
				}
				
			}
			mDoseEventCounts = doseEventList;
			mEventCRCCodes = crcCodesList;
		} else {
			mDoseEventCounts = doseEventList;
			mEventCRCCodes = crcCodesList;
		}
	}
	
	
	/**
	 * If the reported address minus the base equals the event bit count, returns that count
	 * rounded up to whole bytes (100 bits gives 12 + 1 = 13). Otherwise returns the full 2816-byte
	 * area.
	 */
	private int getFlashDataByteCount() {
		int fdba = mFlashEventDataBitAddress - FLASH_EVENT_DATA_BIT_ADDRESS;
		return  (fdba != mEventDataBitCount) ? 
				FLASH_EVENT_BYTE_COUNT : (mEventDataBitCount/8) + (((mEventDataBitCount&7)>0)?1:0);
	}
	
	/**
	 * Reads bytes 228..235 as two big-endian unsigned 32-bit words. The undecoded first word goes
	 * to the CRC list. After decode works on the array, bits 8..31 of its first word give the
	 * 24-bit event count.
	 */
	private int getFirstCompressedEvent(byte[] payload, ArrayList<Integer> doseEventList,  ArrayList<Long> crcCodesList) {
		long firstPart = ((payload[DYNAMIC_MEMORY_INDEX + 0] & 0x00FFl) << 24) |
						 ((payload[DYNAMIC_MEMORY_INDEX + 1] & 0x00FFl) << 16) |
						 ((payload[DYNAMIC_MEMORY_INDEX + 2] & 0x00FFl) << 8 ) |
						  (payload[DYNAMIC_MEMORY_INDEX + 3] & 0x00FFl);
		crcCodesList.add(firstPart);
		long secondPart = ((payload[DYNAMIC_MEMORY_INDEX + 4] & 0x00FFl) << 24) |
						((payload[DYNAMIC_MEMORY_INDEX + 5] & 0x00FFl) << 16) |
						((payload[DYNAMIC_MEMORY_INDEX + 6] & 0x00FFl) << 8) |
						(payload[DYNAMIC_MEMORY_INDEX + 7] & 0x00FFl);
		long send[] = new long[]{firstPart, secondPart};
		NFCCommAuthentication.decode(send);
		int evntCnt = (int)((send[0] >> 8) & 0x0FFFFFFl);
		doseEventList.add(evntCnt);
		return evntCnt;	
	}
	
	/**
	 * Same as getFirstCompressedEvent, but for the second block at bytes 236..243.
	 */
	private int getSecondCompressedEvent(byte[] payload, ArrayList<Integer> doseEventList,  ArrayList<Long> crcCodesList) {
		long firstPart = ((payload[DYNAMIC_MEMORY_INDEX + 8] & 0x00FFl) << 24) |
						 ((payload[DYNAMIC_MEMORY_INDEX + 9] & 0x00FFl) << 16) |
						 ((payload[DYNAMIC_MEMORY_INDEX + 10] & 0x00FFl) << 8 ) |
						  (payload[DYNAMIC_MEMORY_INDEX + 11] & 0x00FFl);
		crcCodesList.add(firstPart);
		long secondPart = ((payload[DYNAMIC_MEMORY_INDEX + 12] & 0x00FFl) << 24) |
						((payload[DYNAMIC_MEMORY_INDEX + 13] & 0x00FFl) << 16) |
						((payload[DYNAMIC_MEMORY_INDEX + 14] & 0x00FFl) << 8) |
						(payload[DYNAMIC_MEMORY_INDEX + 15] & 0x00FFl);
		long send[] = new long[]{firstPart, secondPart};
		NFCCommAuthentication.decode(send);
		int evntCnt = (int)((send[0] >> 8) & 0x0FFFFFFl);
		doseEventList.add(evntCnt);
		return evntCnt;	
	}
	
	public int getStatusRegister() {
		return mStatusRegister;
	}
	
	
	public int getStatusRegister2() {
		return mStatusRegister2;
	}
	
	
	/**
	 * 0xffff means no value and gives 0. Any other value is multiplied by 256, so 3 gives 768.
	 */
	public int getAliveCount() {
		return (mAliveCount == 0xffff) ? 0 : (mAliveCount*256);
	}
	
	
	public int getStartAliveCount() {
		return (mStartAliveCount == 0xffff) ? 0 : (mStartAliveCount*256);
	}
	
	
	public int getTimer1QACount() {
		return mTimer1QATickCount;
	}
	
	public boolean isTagQATimer1Passed() {
		return (mQAProgressBits & TIMER1_QA_PASSED_BITMASK) > 0;
	}
	
	
	public boolean isIRTransmissionDetectedQAPassed() {
		return (mQAProgressBits & IR_TRANSMISSION_DETECTED_QA_PASSED_BITMASK) > 0;
	}
	
	
	public boolean isIRTransmissionBlockedQAPassed() {
		return (mQAProgressBits & IR_TRANSMISSION_BLOCKED_QA_PASSED_BITMASK) > 0;
	}
	
	public boolean isShortCircuitQAPassed() {
		return (mQAProgressBits & SHORT_CIRCUIT_PASSED_BITMASK) > 0;
	}
	
	public boolean isVibrationDetectedQAPassed() {
		return (mQAProgressBits & VIBRATION_DETECTED_QA_PASSED_BITMASK) > 0;
	}
	
	public boolean isNFCCommandQAPassed() {
		return (mQAProgressBits & NFC_COMMAND_QA_PASSED_BITMASK) > 0;
	}
	
	
	/**
	 * Returned as parsed. Nothing in this class sets this field, so it keeps its default.
	 */
	public int getMaxUserDayRunCount() {
		return mMaxUserDayRunCount;
	}
	
	/**
	 * Process the Flash buffers.
	 * 
	 * @param payload the byte payload buffer.
	 * @param startIndexPos the starting index of the flash buffers.
	 */
	private void processDynamicFlashBuffers(byte[] payload, int startIndexPos){
		
		// Clears every buffer first, so a buffer whose presence bit is off reads as null.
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
		
		// No buffers are parsed when the payload ends at or before the start position.
		if(payload.length <= startIndexPos){
			return;
		}
		
		// Each processBuffer call returns the index just past its buffer. This chains the buffers
		// in flag order, using the EEPROM count read in the second block.
		int currIndexPos = startIndexPos;
		//select specific buffers.
		if((mDynamicBuffersPresentBitField & PACKAGE_ID_BIT_INDEX) > 0)
			{  
			   mPackageIDDynamicBuffer = new MedicDynamicBufferInfo(MedicDinamicBufferTypes.PACKAGE_ID);
			   currIndexPos = mPackageIDDynamicBuffer.processBuffer(payload, currIndexPos, mPackageIDEEPROMBufferCount);
			}
		if((mDynamicBuffersPresentBitField & KIT_ID_BIT_INDEX) > 0)
		{  
			mKitIDDynamicBuffer = new MedicDynamicBufferInfo(MedicDinamicBufferTypes.KIT_ID);
			 currIndexPos = mKitIDDynamicBuffer.processBuffer(payload, currIndexPos, mKitIDEEPROMBufferCount);
		}
		if((mDynamicBuffersPresentBitField & SUBJECT_ID_BIT_INDEX) > 0)
		{  
			mSubjectIDDynamicBuffer = new MedicDynamicBufferInfo(MedicDinamicBufferTypes.SUBJECT_ID);
			currIndexPos = mSubjectIDDynamicBuffer.processBuffer(payload, currIndexPos, mSubjectIDEEPROMBufferCount);
		}
		if((mDynamicBuffersPresentBitField & SITE_ID_BIT_INDEX) > 0)
		{  
			mSiteIDDynamicBuffer = new MedicDynamicBufferInfo(MedicDinamicBufferTypes.SITE_ID);
			currIndexPos = mSiteIDDynamicBuffer.processBuffer(payload, currIndexPos, mSiteIDEEPROMBufferCount);
		}
		if((mDynamicBuffersPresentBitField & STUDY_ID_BIT_INDEX) > 0)
		{  
			mStudyIDDynamicBuffer = new MedicDynamicBufferInfo(MedicDinamicBufferTypes.STUDY_ID);
			currIndexPos = mStudyIDDynamicBuffer.processBuffer(payload, currIndexPos, mStudyIDEEPROMBufferCount);
		}
		if((mDynamicBuffersPresentBitField & CUSTOM_DATA_1_BIT_INDEX) > 0)
		{  
			mCustomData1DynamicBuffer = new MedicDynamicBufferInfo(MedicDinamicBufferTypes.CUSTOM_DATA1);
			currIndexPos = mCustomData1DynamicBuffer.processBuffer(payload, currIndexPos, mCustomData1EEPROMBufferCount);
		}
		if((mDynamicBuffersPresentBitField & CUSTOM_DATA_2_BIT_INDEX) > 0)
		{  
			mCustomData2DynamicBuffer = new MedicDynamicBufferInfo(MedicDinamicBufferTypes.CUSTOM_DATA2);
			currIndexPos = mCustomData2DynamicBuffer.processBuffer(payload, currIndexPos, mCustomData2EEPROMBufferCount);
		}
		if((mDynamicBuffersPresentBitField & CONFIG_LABEL_BIT_INDEX) > 0)
		{  
			mConfigLabelDynamicBuffer = new MedicDynamicBufferInfo(MedicDinamicBufferTypes.CONFIG_LABEL);
			currIndexPos = mConfigLabelDynamicBuffer.processBuffer(payload, currIndexPos, mConfigLabelEEPROMBufferCount);
		}
		if((mDynamicBuffersPresentBitField & ECM_LABEL_BIT_INDEX) > 0)
		{  
			mECMLabelDynamicBuffer = new MedicDynamicBufferInfo(MedicDinamicBufferTypes.ECM_LABEL);
			currIndexPos = mECMLabelDynamicBuffer.processBuffer(payload, currIndexPos, mECMLabelEEPROMBufferCount);
		}
		if((mDynamicBuffersPresentBitField & MANUFACTURER_INFO_BIT_INDEX) > 0)
		{  
			mManufacturerInfoDynamicBuffer = new MedicDynamicBufferInfo(MedicDinamicBufferTypes.MANUFACTURER_INFO);
			// The last buffer's returned index is not needed.
			mManufacturerInfoDynamicBuffer.processBuffer(payload, currIndexPos, mManufacturerInfoEEPROMBufferCount);
		}
	}
	
	// REDEFINED METHODS BEGIN BELOW
	
	@Override
	protected boolean isTagReset() {
		// The tag counts as reset when either the alive count or the user expiration run count
		// holds something other than 0xffff.
		return (mAliveCount != 0xffff || mExpirationUserDayRunCount != 0xffff);
	}

	@Override
	protected HashMap<Integer, Integer> getLineMap() {
		// This tag type supplies no line map, so callers get null.
		return null;
	}

	@Override
	protected boolean isTagModeStarted() {
		// Started means bit 0x02 of the first status register is set.
		return ((mStatusRegister & V1_REG_TAG_STARTED_BIT_MASK) > 0);
	}
	
	
	@Override
	protected boolean isTagStopped() {
		// True only when the stop timestamp holds neither 0 nor 0xFFFFFFFF.
		return (mStopTimestamp != 0 && mStopTimestamp != 0xFFFFFFFFL);
	}
	
	@Override
	protected Integer getUserExpirationRunDayCount() {		
		// Both 0 and 0xffff mean no expiration count and give null.
		return (mExpirationUserDayRunCount == 0 || mExpirationUserDayRunCount == 0xffff) ? null : mExpirationUserDayRunCount;
	}

	@Override
	protected boolean isTagIDSane() {
		long epcID = getTagID();
		// Splits the low 48 bits of the tag ID into six big-endian bytes. Their CRC16 must equal
		// the two-byte tag ID CRC from the header.
		byte epcBytes[] = new byte[]
				{(byte)((epcID & 0x00FF0000000000L) >> 40 & 0xFFl), (byte)((epcID & 0x00FF00000000L) >> 32 & 0xFFl), (byte)((epcID & 0x00FF000000L) >> 24 & 0xFFl), 
				 (byte)((epcID & 0x00FF0000L) >> 16 & 0xFFl), (byte)((epcID & 0x00FF00L) >> 8 & 0xFFl),  (byte)(epcID & 0xFFl & 0xFFl)};
		return mTagIDCRC == CRC.GenerateChecksumCRC16(epcBytes);
	}

	@Override
	protected boolean isEEPROMSane() {
		// A tag that is not reset passes without the checksum being compared.
		if(!isTagReset()) {
			return true;
		}
		Log.i("medic_debug_nfc_err", "--------------- mRecvEEPROMChecksum: " + mRecvEEPROMChecksum + ",  mCalcEEPROMChecksum: " + mCalcEEPROMChecksum);
		return mRecvEEPROMChecksum == mCalcEEPROMChecksum;
	}
	
}
