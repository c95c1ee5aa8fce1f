/*
 * Turns a raw tag memory dump into tag state, counters, configuration and dose events, then
 * replaces the event timeline with demo events built from JSON text. The constructor passes the
 * buffer to ECMPayloadParser and then runs parseFWV_1_0_0_Payload, which moves a ByteParserAssist
 * cursor through a RAM block (100 bytes, plus 10 when bit 0 of the firmware customization number
 * is set) and a 128-byte EE block, then finds event flash pages, an EE flash cache page and
 * dynamic buffers after them. Pages are CRC-checked, single-bit ECC errors are repaired where
 * possible, and the event data is decoded and decompressed into a MedicTagFileSystem. Event-data
 * checksums are computed and read from the tag before loadDemoData overwrites the start/stop
 * fields and dose event list, so the checksums reflect the tag pages while the event list reflects
 * the JSON. The remaining methods are accessors and bitmask tests over the parsed fields.
 */
package imc.certiscan.demo;

import imc.exception.FatalParsingException;
import imc.tag.ECMPayloadParser;
import imc.tag.ECapConfiguration;
import imc.tag.ECapIRDetectSensorInfo;
import imc.tag.ECapNFCBTLEStateStatusFlags;
import imc.tag.MedicDataPage;
import imc.tag.MedicDynamicBuffer.MedicDinamicBufferTypes;
import imc.tag.MedicDynamicBuffer.MedicDynamicBufferInfoV2;
import imc.tag.MedicECapTemperatureState;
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

/**
 * Fills many inherited ECMPayloadParser fields (mFirmwareVersion, mTagID, mGlobalCount,
 * mStartTimestamp and others) as well as its own private fields, all during construction; no
 * method re-parses later.
 */
public class ECapDemoPayloadParser extends ECMPayloadParser
{

    /**
     * Holds a single firmware version string; FWV_1_0_0 is 0, the index of that one entry.
     */
    public static final String FWVS[] =
    {
        "1.0.0",    
    };

    public static final int FWV_1_0_0 = 0;

    public static final int API_VERSION_0 = 0;

    /**
     * Four raw bytes read in order from the RAM block; getChallengeRequestBytes returns this same
     * array, so changes by a caller show up here.
     */
    private int[] mChallengeRequestBytes;
    /**
     * Each of the ten *DynamicBufferByteCount fields is one byte from the RAM block; zero means
     * processDynamicFlashBuffers leaves that buffer null and does not move its offset.
     */
    private int mConfigLabelDynamicBufferByteCount;
    private int mCustomData1DynamicBufferByteCount;
    private int mCustomData2DynamicBufferByteCount;
    private int mDataSession;
    private int mECMLabelDynamicBufferByteCount;
    private ECapConfiguration mECapConfiguration;
    private ECapIRDetectSensorInfo mECapIRDetectSensorInfo;
    private int mEEPROMImportantInfoMemoryRecoverCount;
    private int mEEPROMMaxRetryReachedCount;
    private int mEEPROMReWriteErrorCount;
    private int mEEPROMRefreshCount;
    /**
     * Eight bytes from the EE block, packed into two 32-bit words (bytes 0-3 and 4-7, most
     * significant first) before receiveEventDataChecksum uses them.
     */
    private int[] mEventDataCRCDigSigBuffer;
    /**
     * Length in bytes of the EE flash cache page that follows the full flash pages; zero means
     * there is no cache page.
     */
    private int mEventEEFlashCacheByteCount;
    /**
     * Number of full 128-byte event flash pages after the EE block; it sets both how many pages
     * gatherTagFileSystem reads and where the dynamic buffers begin.
     */
    private int mEventFlashPageCount;
    private int[] mFirmwareMD2SummaryBytes;
    private int mFlashWriteErrorCount;
    private int mFlashWriteMaxRetryReachedCount;
    protected int mIMCRFIDProductVersion;
    protected int mIMCRFIDProtocolVersion;
    /**
     * Packed byte: when the low nibble is zero the high nibble is the confirm cycle count,
     * otherwise the low nibble is the cycle interval (see parseFWV_1_0_0_Payload).
     */
    private int mIRDetectConfirmRetry;
    /**
     * Compared with IR_LED_TRANSMIT_POWER_LOW and _HIGH; any other value is passed on as the
     * medium default level.
     */
    private int mIRLEDTransmitPowerMode;
    private int mKitIDDynamicBufferByteCount;
    /**
     * Never read from the buffer; parsing sets it to 0.
     */
    private int mKnownBTLEState;
    private int mLastCommandStatusReg;
    /**
     * Voltage selector code, not a voltage; mapSelToVoltageRange turns it into a range.
     */
    private int mLastMeasuredVDD;
    private int[] mLineConfigBytes;
    private int mManufacturerInfoDynamicBufferByteCount;
    /**
     * Stored in units of 256 minutes, judging by the getters that multiply it by 256; 0 and 0xFFFF
     * are treated as unset by getUserExpirationRunDayCount.
     */
    private int mMaxActiveMinuteCount;
    private int mMaxTotalEventCount;
    protected int mNFCProductVersion;
    protected int mNFCProtocolVersion;
    private int mNFCWaitTimingConfiguration;
    private int mOperationConfigurationByte;
    private int mOperationStateByte;
    private int mPackageIDDynamicBufferByteCount;
    private int mQAHeartBeatTimerCount;
    /**
     * Bit flags tested by the is*QATestPassed methods with the QA_* masks.
     */
    private int mQAStatus;
    private int mReceivedTagCommandCRC;
    private int mScanningMainAndBackupDynamicBufferCorruptedCount;
    private int mScanningMainAndBackupEventFlashPageCorruptedCount;
    private int mScanningMainDynamicBufferCorruptedCount;
    private int mScanningMainEventFlashPageCorruptedCount;
    private int mSiteIDDynamicBufferByteCount;
    /**
     * Selector code for the VDD at start, mapped through mapSelToVoltageRange like
     * mLastMeasuredVDD.
     */
    private int mStartMeasuredVDD;
    /**
     * Two-byte value; 0 is reported as null by getStartedExpirationDate.
     */
    private int mStartedExpirationDate;
    private int mStatusReg;
    private int mStatusRegister;
    private int mStudyIDDynamicBufferByteCount;
    private int mSubjectIDDynamicBufferByteCount;
    /**
     * Lifecycle state compared with the TAG_*_LC_STATE constants by isTagReset, isTagStopped and
     * isTagModeStarted.
     */
    private int mTagLCState;
    private int mTotalEventCount;
    private int[] mUsedLinesBytes;
    /**
     * 0 and 0xFFFF are reported as null by getWarrantyExpirationDayCount.
     */
    private int mWarrantyExpirationDayCount;
  
    /**
     * The JSON text in data is only used at the very end of parsing; the whole decode runs once,
     * here, after the superclass constructor has seen the same buffer.
     */
    protected ECapDemoPayloadParser(byte[] abyBuffer, String data) throws FatalParsingException
    {
        // Must stay first, as Java requires; the parse below then sets the inherited fields.
        super(abyBuffer);
        
        // Declared FatalParsingException comes from the superclass constructor; the parse itself
        // declares no checked exception, and JSON errors are caught inside loadDemoData.
        parseFWV_1_0_0_Payload(abyBuffer, data);
    }
    
    /**
     * Reads fields in a fixed order: each getIntegerAtIndex(n) call takes the next n bytes at the
     * cursor, so adding, removing or resizing any read shifts every later field. Skips are done
     * with incBufferIndex, and setBufferIndex jumps to an absolute offset to begin the EE block.
     */
    private void parseFWV_1_0_0_Payload(byte[] abyBuffer, String data)
    {
        int iTemp;
       
        ByteParserAssist p = new ByteParserAssist(abyBuffer);
       
        // Starts at offset 0, the first byte of the RAM block.
        p.setBufferIndex(0);
        
        // Three one-byte reads become a dotted string; Java evaluates the arguments left to right,
        // so bytes 1, 2, 3 give "1.2.3".
        mFirmwareVersion = String.format("%d.%d.%d", p.getIntegerAtIndex(1), p.getIntegerAtIndex(1), p.getIntegerAtIndex(1));
        
        mFirmwareSubVersion = p.getIntegerAtIndex(1);
        
        mFirmwareCustomizationNumber = p.getIntegerAtIndex(1);
        
        // Same three-byte dotted form as the firmware version, read from the next three bytes.
        mHardwareVersion = String.format("%d.%d.%d", p.getIntegerAtIndex(1), p.getIntegerAtIndex(1), p.getIntegerAtIndex(1));    
        
        mBatteryVersion = p.getIntegerAtIndex(1);
        
        mIMCRFIDProtocolVersion = p.getIntegerAtIndex(1);
        
        mIMCRFIDProductVersion = p.getIntegerAtIndex(1);
        
        mNFCProtocolVersion = p.getIntegerAtIndex(1);
        
        mNFCProductVersion = p.getIntegerAtIndex(1);

        mCOMMAND_API_Version = p.getIntegerAtIndex(1);
        
        mDATA_API_Version = p.getIntegerAtIndex(1);
        
        // Two bytes between the data API version and the data session are stepped over unread.
        p.incBufferIndex(2);
        
        mDataSession = p.getIntegerAtIndex(1);
        
        // Six bytes, most significant first, form a 48-bit ID; each byte is masked and widened to
        // long before shifting so the 32- and 40-bit shifts do not overflow an int, e.g. bytes 01
        // 02 03 04 05 06 give 0x010203040506.
        mTagID = ((long)(p.getIntegerAtIndex(1) & 0xFF)) << 40 |  //MSB
                 ((long)(p.getIntegerAtIndex(1) & 0xFF)) << 32 |
                 ((long)(p.getIntegerAtIndex(1) & 0xFF)) << 24 |
                 ((long)(p.getIntegerAtIndex(1) & 0xFF)) << 16 |
                 ((long)(p.getIntegerAtIndex(1) & 0xFF)) << 8  |
                 ((long)(p.getIntegerAtIndex(1) & 0xFF));        //LSB
                
        // Stored CRC of the tag ID, compared by isTagIDSane.
        mTagIDCRC = p.getIntegerAtIndex(2);
        
        mReceivedTagCommandCRC = p.getIntegerAtIndex(2);
        
        // These locals are read now but only used when the IR detect sensor info is built further
        // down, after the line config and start config are known.
        int irLevel = p.getIntegerAtIndex(1);
        int irActivationInterval = p.getIntegerAtIndex(2);
        int vibrationLevel = p.getIntegerAtIndex(1);
        int activeCalibrationCount = p.getIntegerAtIndex(1);
        int temperatureModulationLevel = p.getIntegerAtIndex(1);
    
        // Five four-byte event counters, also passed to the IR detect sensor info.
        int cleanLightLevelsEventCount = p.getIntegerAtIndex(4);
        int irDetectEventCount = p.getIntegerAtIndex(4);
        int irOnLightLevelEventCount = p.getIntegerAtIndex(4);
        int irBlockedEventCount = p.getIntegerAtIndex(4);
        int generalMaintenanceEventCount = p.getIntegerAtIndex(4);
    
        mChallengeRequestBytes = new int[] { p.getIntegerAtIndex(1),  p.getIntegerAtIndex(1),  p.getIntegerAtIndex(1),  p.getIntegerAtIndex(1) };
        
        // No buffer bytes are consumed here; the next read continues straight after the challenge
        // bytes.
        mKnownBTLEState = 0;
        
        mFirmwareMD2SummaryBytes = new int[] { p.getIntegerAtIndex(1),  p.getIntegerAtIndex(1),  p.getIntegerAtIndex(1),  p.getIntegerAtIndex(1) };
        
        // Three-byte global count; it is also scaled by 120 as the last argument of the IR detect
        // sensor info.
        mGlobalCount = p.getIntegerAtIndex(3);
        
        mLastMeasuredVDD = p.getIntegerAtIndex(1);
        
        // Two unread bytes separate the VDD selector from the last command status register.
        p.incBufferIndex(2);
        
        mLastCommandStatusReg = p.getIntegerAtIndex(2);
        
        mStatusReg = p.getIntegerAtIndex(2);
        
        // isEEPROMSane tests the top two bits of this byte.
        mEEPROMStatusByte = p.getIntegerAtIndex(1);
        
        mEEPROMWriteCount = p.getIntegerAtIndex(3);
                    
        mEEPROMReWriteErrorCount = p.getIntegerAtIndex(1);
        
        mEEPROMImportantInfoMemoryRecoverCount = p.getIntegerAtIndex(1);
        
        mEEPROMMaxRetryReachedCount = p.getIntegerAtIndex(1);
                        
        mFlashWriteErrorCount = p.getIntegerAtIndex(1);
                       
        mFlashWriteMaxRetryReachedCount = p.getIntegerAtIndex(1);
                        
        mFlashWriteCount = p.getIntegerAtIndex(2);

        mScanningMainEventFlashPageCorruptedCount = p.getIntegerAtIndex(1);
        
        mScanningMainAndBackupEventFlashPageCorruptedCount = p.getIntegerAtIndex(1);
          
        mScanningMainDynamicBufferCorruptedCount = p.getIntegerAtIndex(1);
                        
        mScanningMainAndBackupDynamicBufferCorruptedCount = p.getIntegerAtIndex(1);
    
        //Unused byte
        p.incBufferIndex(1);
                        
        mEventFlashPageCount = p.getIntegerAtIndex(1); 
        
        mEventEEFlashCacheByteCount = p.getIntegerAtIndex(1);
        
        mPackageIDDynamicBufferByteCount = p.getIntegerAtIndex(1);
        
        mKitIDDynamicBufferByteCount = p.getIntegerAtIndex(1);
        
        mSubjectIDDynamicBufferByteCount = p.getIntegerAtIndex(1);
        
        mSiteIDDynamicBufferByteCount = p.getIntegerAtIndex(1);
        
        mStudyIDDynamicBufferByteCount = p.getIntegerAtIndex(1);
        
        mCustomData1DynamicBufferByteCount = p.getIntegerAtIndex(1);
        
        mCustomData2DynamicBufferByteCount = p.getIntegerAtIndex(1);
        
        mConfigLabelDynamicBufferByteCount = p.getIntegerAtIndex(1);
        
        mECMLabelDynamicBufferByteCount = p.getIntegerAtIndex(1);
        
        mManufacturerInfoDynamicBufferByteCount = p.getIntegerAtIndex(1);
        
        // Bit 0 of the customization number marks the temperature add-on; 7 bytes are read here
        // but iTemp reserves 10, and the absolute jump below skips whatever is left.
        if((getFirmwareCustomizationNumber() & 0x01) > 0)
        {
            mTemperatureStatus = p.getIntegerAtIndex(1);
            
            mLastThermistorCount = p.getIntegerAtIndex(2);
            
            mLastReferenceCount = p.getIntegerAtIndex(2);
            
            mLastResistanceRatio = p.getIntegerAtIndex(2);
            
            iTemp = 10;
        }
        else
        {
            iTemp = 0;
        }

        // With the add-on the EE block starts at 110, without it at 100.
        iTemp = iTemp + 100; //Skip the RAM data block plus the optional temperature addon
        // Absolute jump, so any unread RAM bytes after the dynamic buffer counts or temperature
        // fields are skipped whatever their count.
        p.setBufferIndex(iTemp); 
        
        // First field of the EE block; iTemp keeps the block start for the flash index below.
        mActiveMinuteCount = p.getIntegerAtIndex(2);
        
        mUseCount = p.getIntegerAtIndex(2);
        
        mTotalEventCount = p.getIntegerAtIndex(2);
        
        mStartedExpirationDate = p.getIntegerAtIndex(2);
        
        mMaxActiveMinuteCount = p.getIntegerAtIndex(2);
        
        mMaxUseCount = p.getIntegerAtIndex(2);

        mMaxTotalEventCount = p.getIntegerAtIndex(2);
        
        mMaxStartedExpirationDayCount = p.getIntegerAtIndex(2);
  
        mWarrantyExpirationDayCount = p.getIntegerAtIndex(2);
                
                         
        // One-byte mode mapped to an IR transmit level after the EE block is read.
        mIRLEDTransmitPowerMode = p.getIntegerAtIndex(1);
                        
        mIRDetectConfirmRetry = p.getIntegerAtIndex(1);
                        
        mQAStatus = p.getIntegerAtIndex(1);
                        
        // Two-byte heart beat timer count, returned unchanged by getQAHeartBeatTimerCount.
        mQAHeartBeatTimerCount = p.getIntegerAtIndex(2);
 
        mEEPROMRefreshCount = p.getIntegerAtIndex(1);
        
        mOperationStateByte = p.getIntegerAtIndex(1);
        
        mOperationConfigurationByte = p.getIntegerAtIndex(2);
        
        // Three-byte value, returned unchanged by getNFCWaitTimingConfiguration.
        mNFCWaitTimingConfiguration = p.getIntegerAtIndex(3);

        // Drives the lifecycle checks; isTagModeStarted decides whether the event-data checksum is
        // computed at all.
        mTagLCState = p.getIntegerAtIndex(1);
        
        p.incBufferIndex(10); //Unused fields
        
        // Same bit-0 test as the RAM block; without the add-on the four ratio bytes are skipped so
        // every later EE field keeps the same offset in both layouts.
        if((getFirmwareCustomizationNumber() & 0x01) > 0)
        {
            mGlobalMinTemperatureRatio = p.getIntegerAtIndex(2);
            
            mGlobalMaxTemperatureRatio = p.getIntegerAtIndex(2);
        }
        else
        {
            p.incBufferIndex(4);
        }
        
        // Ten one-byte line configuration values, read in order.
        mLineConfigBytes = new int[] {  p.getIntegerAtIndex(1),
                                        p.getIntegerAtIndex(1),
                                        p.getIntegerAtIndex(1),
                                        p.getIntegerAtIndex(1),
                                        p.getIntegerAtIndex(1),
                                        
                                        p.getIntegerAtIndex(1),
                                        p.getIntegerAtIndex(1),
                                        p.getIntegerAtIndex(1),
                                        p.getIntegerAtIndex(1),
                                        p.getIntegerAtIndex(1)
                                      };                     
        
        mTagDataVersion = p.getIntegerAtIndex(2);
        
        p.incBufferIndex(7); //Unused bytes
        
        // Three-byte stop global count and four-byte stop timestamp; both go into the computed
        // checksum before loadDemoData overwrites them.
        mStopGlobalCount = p.getIntegerAtIndex(3); 
        
        mStopTimestamp = p.getIntegerAtIndex(4); 
        
        // Eight raw bytes holding the stored event-data check value, packed into two words below.
        mEventDataCRCDigSigBuffer = new int[] { p.getIntegerAtIndex(1),
                                                p.getIntegerAtIndex(1),
                                                p.getIntegerAtIndex(1),
                                                p.getIntegerAtIndex(1),
                                                p.getIntegerAtIndex(1),
                                                p.getIntegerAtIndex(1),
                                                p.getIntegerAtIndex(1),
                                                p.getIntegerAtIndex(1)
                                              };
        
        p.incBufferIndex(15); //Unused bytes
        
        // Start fields: two-byte active minute count, then a four-byte timestamp used as the first
        // four bytes of the computed checksum.
        mStartActiveMinuteCount = p.getIntegerAtIndex(2);

        mStartTimestamp = p.getIntegerAtIndex(4); 
        
        // Raw configuration byte and start configuration flags, both handed to
        // populateECapConfiguration.
        int ecapConig = p.getIntegerAtIndex(1);
        
        int startConfig = p.getIntegerAtIndex(1);
        
        mStartMeasuredVDD = p.getIntegerAtIndex(1); 
        
        p.incBufferIndex(2);
    
        // Five used-lines bytes, read in order.
        mUsedLinesBytes = new int[]{ p.getIntegerAtIndex(1),  p.getIntegerAtIndex(1),  p.getIntegerAtIndex(1),  p.getIntegerAtIndex(1),  p.getIntegerAtIndex(1) };

        // No else branch skips four bytes here because nothing further is read through the cursor
        // after this point.
        if((getFirmwareCustomizationNumber() & 0x01) > 0)
        {
            mCurrentUseMinTemperatureRatio = p.getIntegerAtIndex(2);
            
            mCurrentUseMaxTemperatureRatio = p.getIntegerAtIndex(2);
        }
        
        // Event flash pages start right after the 128-byte EE block: 100 + 128 = 228 without the
        // add-on, 110 + 128 = 238 with it.
        int flashIndex = iTemp + 128; //Event flash pages start after the EE data block
        
        // Built from the two start-section bytes read above.
        mECapConfiguration = populateECapConfiguration(ecapConig, startConfig);
        
        //Map the IR LED transmit power mode to a transmit level; unknown modes fall back to the default
        int medicECapIRDetectSensorInfoLevel;
        if(mIRLEDTransmitPowerMode == IR_LED_TRANSMIT_POWER_LOW)
        {
            medicECapIRDetectSensorInfoLevel = IR_LED_TRANSMIT_POWER_LOW;
        }
        else if(mIRLEDTransmitPowerMode == IR_LED_TRANSMIT_POWER_HIGH)
        {
            medicECapIRDetectSensorInfoLevel = IR_LED_TRANSMIT_POWER_HIGH;
        }
        else
        {
            medicECapIRDetectSensorInfoLevel = IR_LED_TRANSMIT_POWER_MEDIUM_DEFAULT;
        }
        
        int cycleCount, cycleInterval;
        
        // Splits the packed retry byte: 0x30 gives count 3, interval 1; 0x05 gives count 1,
        // interval 5; 0x00 gives count 0, which the next check raises to 1.
        if((mIRDetectConfirmRetry & 0x0F) == 0)
        {
            cycleCount = (mIRDetectConfirmRetry >> 4) & 0xFF;

            cycleInterval = 1;
        }
        else
        {
            cycleCount = 1;
            cycleInterval = mIRDetectConfirmRetry & 0x0F;
        }
        
        // Ensures at least one confirm cycle.
        if(cycleCount == 0)
        {
            cycleCount = 1;
        }
        
        p.setBufferIndex(24);
        
        // Arguments are passed by position into the DemoECapIRDetectSensorInfo constructor, so
        // their order is what decides which value lands in which parameter; the last argument is
        // 120 times the global count.
        mECapIRDetectSensorInfo = new DemoECapIRDetectSensorInfo(irLevel,  medicECapIRDetectSensorInfoLevel,  
                                                             cycleInterval,  cycleCount, 
                                                             irActivationInterval, vibrationLevel, activeCalibrationCount, temperatureModulationLevel, 
                                                             cleanLightLevelsEventCount, irDetectEventCount, irOnLightLevelEventCount, irBlockedEventCount, generalMaintenanceEventCount,
                                                             120*mGlobalCount   
                                                             ); 

        // Uses flashIndex only to find where the dynamic buffers sit after the event pages; it
        // does not depend on the file system built next.
        processDynamicFlashBuffers(abyBuffer, flashIndex); //process the data if we have dynamic buffers allocated and data stored in them
        
        // Reads mEventFlashPageCount full pages plus the optional cache page starting at
        // flashIndex.
        mTagFileSystem = gatherTagFileSystem(abyBuffer, flashIndex); 
        
        // The dose event list and its size come from the tag pages here and are replaced by
        // loadDemoData at the end.
        mDoseEventCounts = mTagFileSystem.GetTotalDoseEventPageCounts(); 
        
        mDoseEventCount = mDoseEventCounts.size();

        p.setBufferIndex(0xAB);

        long[] eventDataCRCDigSig = new long[2];

        // Bytes 0-3 become the first word, most significant first: 12 34 56 78 gives 0x12345678;
        // bytes 4-7 form the second word the same way.
        eventDataCRCDigSig[0] = (long)((long)((long)(mEventDataCRCDigSigBuffer[0] & 0xFF)) << 24 |  //MSB
                                   (long)((long)((long)(mEventDataCRCDigSigBuffer[1] & 0xFF)) << 16) |
                                   (long)((long)((long)(mEventDataCRCDigSigBuffer[2] & 0xFF)) << 8)  |
                                   (long)((long)((long)(mEventDataCRCDigSigBuffer[3] & 0xFF))));
        
        eventDataCRCDigSig[1] = (long)((long)((long)((long)(mEventDataCRCDigSigBuffer[4] & 0xFF)) << 24) |  //MSB
                                   (long)((long)((long)(mEventDataCRCDigSigBuffer[5] & 0xFF)) << 16) |
                                   (long)((long)((long)(mEventDataCRCDigSigBuffer[6] & 0xFF)) << 8)  |
                                   (long)((long)((long)(mEventDataCRCDigSigBuffer[7] & 0xFF))));

        // Computed from the tag's own start timestamp, page events and stop fields, before
        // loadDemoData changes any of them.
        mCalcEventDataCRC = calculatEventDataChecksum(mStartTimestamp, mDoseEventCounts, mStopGlobalCount, mStopTimestamp);
        
        // Returns 0xFFFF whenever the stored value is empty or its two halves disagree.
        mRecvEventDataCRC = receiveEventDataChecksum(eventDataCRCDigSig); 
        
        // Runs last, so it overwrites mStartTimestamp, mStopTimestamp, mStopGlobalCount,
        // mDoseEventCount and mDoseEventCounts, while both checksums above keep the values derived
        // from the tag data.
        loadDemoData(data);
             
    }
 
    /**
     * One time of day parsed from "H:M:S"; a non-numeric part throws NumberFormatException, and a
     * string with fewer than three colon-separated parts throws ArrayIndexOutOfBoundsException,
     * which the outer catch in loadDemoData handles.
     */
    class DaylyTimestamp
    {
        private static final String DATE_SPLTTER_KEY = ":";
        int mHour;
        int mMinute;
        int mSecond;

        /**
         * The only caller passes 1 here.
         */
        int mLine;
        
        protected DaylyTimestamp (String time, int line) throws NumberFormatException
        {
            String[] field =  time.split(DATE_SPLTTER_KEY);
            
            mHour = Integer.valueOf(field[0]);
            mMinute = Integer.valueOf((field[1]));
            mSecond= Integer.valueOf(field[2]);  

            mLine = line;
        }
    }
    
    /**
     * All demo timestamps for one day, in the order they appear in that day's JSON array.
     */
    class DaylyTimestamps
    {
        private static final String TIMESTAMP_KEY = "timestamp";
        
        private ArrayList<DaylyTimestamp> DaylyTimestamps = new ArrayList<DaylyTimestamp>();
        
        protected void add (JSONObject obj) throws NumberFormatException, JSONException
        {              
            // getString throws JSONException when the entry has no "timestamp" key, and
            // loadDemoData's inner catch then skips that entry.
            String ts = obj.getString(TIMESTAMP_KEY);
            DaylyTimestamps.add( new DaylyTimestamp(ts, 1));
        }
    }
    
    /**
     * Keys are split on this text, so "day3" yields ["", "3"] and day number 3; a key without it
     * leaves no second element and is skipped.
     */
    private final static String DAY_ITTARATOR_KEY = "day"; 
    
    /**
     * Builds demo dose events from a JSON object whose keys are "day<n>" and whose values are
     * arrays of {"timestamp": "H:M:S"}. The largest n becomes the first day, placed n days before
     * today at midnight; each event is stored as whole minutes since that start. If the text is
     * not valid JSON the stack trace is printed and the method still runs with no days, giving a
     * start of today at midnight, zero events and an empty list.
     */
    private void loadDemoData(String jsonFileData)
    {
        JSONObject jsonObject;
        HashMap<Integer, DaylyTimestamps> daylyRawTimeSlots = new HashMap<Integer, DaylyTimestamps>();
        ArrayList<Integer> activeDayNumbers = new ArrayList<Integer>();
        int totalEventCount = 0;
        int maxDayNumber = 0;
        
        try
        {
            jsonObject = new JSONObject(jsonFileData);
            
            Iterator<?> keys = jsonObject.keys(); 

            while( keys.hasNext() )
            {
                // Key order comes from jsonObject.keys(), and mDoseEventCounts later follows that
                // order; no sorting happens here.
                String key = (String)keys.next();
        
                //The days keyword is followed by a number. Get the number if we can then set iThis to it and add it 
                //to our integers list.
                try
                {
                // A key such as "day-2" parses to -2 and is accepted; "dayX" throws
                // NumberFormatException and is skipped.
                String[] s = key.split(DAY_ITTARATOR_KEY);

                int iThis =  Integer.valueOf((String)s[1]);
                
                if(maxDayNumber < iThis)
                {
                    maxDayNumber = iThis;
                }
                
                JSONArray pairs = jsonObject.getJSONArray(key);
                
                //HashMap is used to look up and store demo data arrays for a 
                //particular day.
                daylyRawTimeSlots.put( (Integer)iThis, new DaylyTimestamps());
                // Two keys for the same number, such as "day3" and "day03", both add 3 here while
                // put replaces the earlier list, so the later key's events are emitted twice and
                // the earlier key's are lost, though totalEventCount counts both keys' entries.
                activeDayNumbers.add((Integer)iThis);                    
                           
                for(int i = 0; i < pairs.length(); i++)
                {
                    try
                    {
                            // The count only rises when the entry was added; an entry failing with
                            // NumberFormatException or JSONException is dropped, while one failing
                            // with ArrayIndexOutOfBoundsException ends this key's loop and is
                            // handled by the outer catch.
                            daylyRawTimeSlots.get(iThis).add( (JSONObject)pairs.getJSONObject(i)); 
                            totalEventCount++;
                        }
                        catch(NumberFormatException ne)
                        {
                            //Skip timestamp entries that cannot be parsed
                        }
                        catch(JSONException je)
                        {
                            //Skip timestamp entries that cannot be parsed
                        }
                }
        
                }
                catch(NumberFormatException ne)
                {
                    //Skip keys without a valid day number
                }
                catch(ArrayIndexOutOfBoundsException ae)
                {
                    //Skip keys without a valid day number
                }
            }
        }
        catch (JSONException e)
        {
            // Parsing stops at the first JSON-level error; days collected before it are still used
            // below.
            e.printStackTrace();
        }
           
        // Stop fields are set to fixed values, so the demo data never carries a real stop time.
        mStopTimestamp = 0;
        mStopGlobalCount = 0x00FFFFFF;//Maximum 3-byte global count value 
        // Counts parsed timestamps, including any emitted twice for duplicate day numbers.
        mDoseEventCount = totalEventCount;
        
        // Uses the JVM's default zone so midnight below is local midnight on the client.
        DateTimeZone tz = DateTimeZone.forID(TimeZone.getDefault().getID()); //Correct zone for client side
        
        // Midnight today, the reference for every demo day.
        DateTime today = DateTime.now(tz).withTimeAtStartOfDay();
        
        // With maxDayNumber 3, the start is three days before today's midnight; with no days it is
        // today's midnight.
        DateTime numberOfDaysOldStart = today.minusDays(maxDayNumber).withTimeAtStartOfDay();

        // Seconds since the epoch, the unit the start timestamp holds.
        mStartTimestamp = numberOfDaysOldStart.getMillis()/1000;

        mDoseEventCounts = new ArrayList<Integer>();
        
        // Day i lands on today minus (maxDayNumber - i + 1) days: with max 3, day 1 is the start
        // day itself and day 3 is yesterday.
        for(Integer i : activeDayNumbers)
        {
            //Subtract the current day by (maxDays - days_i_config + 1) get the previous days (ordinal counting)
            DateTime previousDayGenerator = today.minusDays(maxDayNumber - (i-1)).withTimeAtStartOfDay();
    
             for(DaylyTimestamp ts : daylyRawTimeSlots.get(i).DaylyTimestamps)
             {             
                 // Replaces only the time fields of that day's midnight with the parsed hour,
                 // minute and second.
                 DateTime newCapTime = previousDayGenerator.withHourOfDay(ts.mHour)
                                                           .withMinuteOfHour(ts.mMinute)
                                                           .withSecondOfMinute(ts.mSecond);
             
                // Elapsed whole seconds from the start of the oldest day to the event.
                Period p1 = new Period(numberOfDaysOldStart, newCapTime,PeriodType.seconds());
                
                // Divides by 60, giving whole minutes: day 3 at 08:30:00 with max 3 is 2 days and
                // 8.5 hours after start, 203400 seconds, stored as 3390.
                int globCountDelta15sec = (p1.getSeconds())/60;
                
                mDoseEventCounts.add(globCountDelta15sec);
            }
        }
    }
    
    public int getIMCRFIDProtoclVersion()
    {
        return mIMCRFIDProtocolVersion;
    }
    
    public int getIMCRFIDProductVersion()
    {
        return mIMCRFIDProductVersion;
    }
    
    public int getNFCProtoclVersion()
    {
        return mNFCProtocolVersion;
    }
    
    public int getNFCProductVersion()
    {
        return mNFCProductVersion;
    }
    
    @Override
    public boolean isTemperatureFunctionalityAvaialable()
    {
        // Same bit-0 test the parser uses to decide whether the temperature fields were read.
        return (getFirmwareCustomizationNumber() & 0x01) > 0;
    }
    
    @Override
    public MedicECapTemperatureState getMedicECapTemperatureState()
    {
        // Stays null when the tag has no temperature add-on.
        MedicECapTemperatureState temperatueState = null;
        
        if (isTemperatureFunctionalityAvaialable())
        {
            // Boxes the eight temperature fields read from the RAM and EE blocks into a new state
            // object on every call.
            temperatueState = new DemoMedicECapTemperatureState(  mTemperatureStatus, 
                                                                  mLastThermistorCount,
                                                                  mLastReferenceCount,
                                                                  mLastResistanceRatio,
                                                                  mCurrentUseMinTemperatureRatio,
                                                                  mCurrentUseMaxTemperatureRatio,
                                                                  mGlobalMinTemperatureRatio,
                                                                  mGlobalMaxTemperatureRatio);
        }
        
        return temperatueState;
    }
    
     
    // RECEIVING
    private int receiveEventDataChecksum(long[] autCommandHead)
    {
        // Joins the two stored words into one 64-bit value, first word in the high half, to test
        // for an empty record: all ones or all zeros gives 0xFFFF without decoding. Otherwise the
        // words are decoded by NFCCommAuthentication.decode, and the high 16 bits of decoded word
        // 0 must equal the low 16 bits of decoded word 1; the shared value is returned, else
        // 0xFFFF. Every rejected case returns 0xFFFF.
        long authArr;
        
        // Each input word was built from four bytes, so the first fills bits 32-63 and the second
        // bits 0-31.
        authArr = (((long)autCommandHead[0]  & 0xFFFFFFFF) << 32 & 0xFFFFFFFF00000000L) | 
                  (((long)autCommandHead[1] & 0xFFFFFFFF) & 0x00000000FFFFFFFFL);

        authArr = (authArr & 0xFFFFFFFFFFFFFFFFL);
        
         // empty command
        if (authArr == 0xFFFFFFFFFFFFFFFFL || authArr == 0x0)
        {
            return (int) 0xFFFF; // indicate an error
        }
        
        
        // The decode runs on the original two-word array, not on the joined value.
        long[] temp = NFCCommAuthentication.decode(autCommandHead);
        
        // the checksum and its backup copy must match
        int checksum = (int)((temp[0] >> 16) & 0xFFFF);
        // Takes the low 16 bits of the second decoded word, the copy compared with the checksum.
        int backupChecksum = (int)(temp[1] & 0xFFFF);
         
        if(checksum == backupChecksum)
        {
            return checksum;
        }
        
        return (int) 0xFFFF; // indicate an error
    }
    
    /**
     * Serialises the event record into bytes, most significant first, and returns
     * CRC.GenerateChecksumCRC16 of them, or 0xFFFF when the tag was never started. Layout: a
     * 4-byte start timestamp, 3 bytes per non-null dose event count, and for a stopped tag a
     * 3-byte stop global count and 4-byte stop timestamp. Example: start 0x01020304 and one count
     * 0x000A1B give bytes 01 02 03 04 00 0A 1B.
     */
    private int calculatEventDataChecksum(long startTS, ArrayList<Integer> doseEventCounts, Integer stopGlobalCount, long stopTimestamp)
    {
        if(!isTagModeStarted())
        {
            return (int) 0xffff;
        }
    
        ArrayList<Byte> signData = new ArrayList<Byte>();
    
        // ADD START TIME STAMP (4 bytes)
        signData.add((byte) ((startTS & 0xFF000000) >> 24 & 0xFF));
        // Only the low 32 bits of the timestamp are kept, one byte per line.
        signData.add((byte) ((startTS & 0xFF0000) >> 16 & 0xFF));
        signData.add((byte) ((startTS & 0xFF00) >> 8 & 0xFF));
        signData.add((byte) (startTS & 0xFF));
    
        // Now add all dose event counts (3 bytes each)
        for (Integer item : doseEventCounts)
        {
            // Null counts are skipped; a count wider than 24 bits loses its high bits in the
            // three-byte form.
            if (item != null)
            {
                int val = item;
                signData.add((byte) ((val & 0xFF0000) >> 16 & 0xFF));
                signData.add((byte) ((val & 0xFF00) >> 8 & 0xFF));
                signData.add((byte) (val & 0xFF));
            }
        }
    
        // Stop fields are included only for the six stopped lifecycle states; isTagModeStarted
        // also treats those states as started, so this branch can run.
        if (isTagStopped() && stopGlobalCount != null)
        {
            int val = stopGlobalCount;
            signData.add((byte) ((val & 0xFF0000) >> 16 & 0xFF));
            signData.add((byte) ((val & 0xFF00) >> 8 & 0xFF));
            signData.add((byte) (val & 0xFF));
    
            // ADD STOP TIME STAMP (4 bytes)
            signData.add((byte) ((stopTimestamp & 0xFF000000) >> 24 & 0xFF));
            // Remaining three bytes of the stop timestamp, continuing most significant first.
            signData.add((byte) ((stopTimestamp & 0xFF0000) >> 16 & 0xFF));
            signData.add((byte) ((stopTimestamp & 0xFF00) >> 8 & 0xFF));
            signData.add((byte) (stopTimestamp & 0xFF));
        }
    
        // The checksum is taken over the whole list built above, so the byte order here fixes the
        // result.
        int crc = CRC.GenerateChecksumCRC16(signData);
        
        return crc;
    }
    
    @Override
    public boolean isTagReset()
    {
        // True only for state 1.
        return mTagLCState == TAG_RESET_LC_STATE; 
    }
    
    /**
     * Adds nothing to ECapConfiguration; it forwards its five arguments to the superclass
     * constructor.
     */
    class DemoECapConfiguration extends ECapConfiguration
    {
        protected DemoECapConfiguration(int startWithButton, int opreationConfig, boolean cleanLightCapture, boolean sensTrigger, boolean dynamicBufferStartBit)
        {
            super(startWithButton, opreationConfig, cleanLightCapture, sensTrigger, dynamicBufferStartBit);
        }   
    }
         
    /**
     * Turns start-config bits into the configuration: 0x08 gives the start-with-button value as 1
     * or 0, 0x04 the clean-light capture flag, 0x10 the sense trigger and 0x02 the dynamic buffer
     * start flag, while ecapConfig is passed raw. Example: 0x1A (0x10 | 0x08 | 0x02) gives button
     * 1, clean light false, sense trigger true, dynamic buffer true.
     */
    private ECapConfiguration populateECapConfiguration(int ecapConfig, int startConfig)
    {
        ECapConfiguration c = null;
        
        c = new DemoECapConfiguration(   (startConfig & START_CONFIG_START_WITH_BUTTON_PRESS_DEFINED_BITMASK) > 0 ? 0x1 : 0, 
                                    ecapConfig, // raw value
                                    (startConfig & START_CONFIG_RECORD_CLOSE_EVENTS_DEFINED_BITMASK) > 0,
                                    (startConfig & START_CONFIG_START_WITH_CAP_ON_BOTTLE_DEFINED_BITMASK) > 0,
                                    (startConfig & START_CONFIG_DYNAMIC_BUFFER_WITH_START_DEFINED_BITMASK) > 0);
    
        return c; 
    }
    
    /**
     * Adds nothing to ECapIRDetectSensorInfo; its fourteen parameters go to the superclass
     * constructor in the same order they are received.
     */
    class DemoECapIRDetectSensorInfo extends ECapIRDetectSensorInfo
    {
        protected DemoECapIRDetectSensorInfo( int irDetectLevel, 
                                           int irLedTransmitLevel, 
                                           int irDetectConfirmCycleInterval, 
                                           int irDetectConfirmCycleCount,
                                           
                                           int irDetectEventCount,
                                           int irActivationCount,
                                           int vibrationDetectEventCount,
                                           int activeCalibrationCount,
                                           int temperatureModulationLevel,   
                                           
                                           int cleanLightLevelEventCount,
                                           int irOnLightLevelEventCount,
                                           int irBlockedEventCount,
                                           int generalMaintenanceEventCount,
                                           int activeMinuteCount)
        {
            super(irDetectLevel, 
                  irLedTransmitLevel, 
                  irDetectConfirmCycleInterval, 
                  irDetectConfirmCycleCount,
                  irDetectEventCount,
                  irActivationCount,
                  vibrationDetectEventCount,
                  activeCalibrationCount,
                  temperatureModulationLevel,
                  cleanLightLevelEventCount,
                  irOnLightLevelEventCount,
                  irBlockedEventCount,
                  generalMaintenanceEventCount,
                  activeMinuteCount);
        }   
    }
    
    /**
     * Decodes up to ten dynamic buffers stored one after another after the event data, in a fixed
     * order from package ID to manufacturer info. The first starts at startIndex +
     * mEventFlashPageCount * 128 + mEventEEFlashCacheByteCount, e.g. 228 + 3 * 128 + 20 = 632;
     * each processBuffer result becomes the next buffer's start. A buffer whose byte count is zero
     * stays null and takes no space, so every later buffer moves up.
     */
    private void processDynamicFlashBuffers(byte[] buffer, int startIndex)
    {
        // All ten are cleared first so an early return leaves each of them null.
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

        //Nothing to do if the read did not reach past the EE data block.
        if (buffer.length <= startIndex)
        {
            // A buffer that ends at or before startIndex has no event pages or dynamic buffers to
            // read.
            return;
        }
        
        //Adjust the start index inside the buffer from where work is to be done.
        Integer processingIndex = startIndex + (mEventFlashPageCount * 128) + mEventEEFlashCacheByteCount; //Based on start index.

        // PACKAGE ID
        if(mPackageIDDynamicBufferByteCount != 0)
        {
            // The offset uses a literal 128 per page rather than EVENT_FLASH_PAGE_BYTE_COUNT; both
            // must change together.
            mPackageIDDynamicBuffer = new MedicDynamicBufferInfoV2(MedicDinamicBufferTypes.PACKAGE_ID);
            processingIndex = mPackageIDDynamicBuffer.processBuffer( buffer, processingIndex, mPackageIDDynamicBufferByteCount);
        }
        
        // KIT ID
        if(mKitIDDynamicBufferByteCount != 0)
        {
            mKitIDDynamicBuffer = new MedicDynamicBufferInfoV2(MedicDinamicBufferTypes.KIT_ID);
            processingIndex = mKitIDDynamicBuffer.processBuffer( buffer, processingIndex, mKitIDDynamicBufferByteCount);
        }
        
        // SUBJECT ID
        if(mSubjectIDDynamicBufferByteCount != 0)
        {
            mSubjectIDDynamicBuffer = new MedicDynamicBufferInfoV2(MedicDinamicBufferTypes.SUBJECT_ID);
            processingIndex = mSubjectIDDynamicBuffer.processBuffer( buffer, processingIndex, mSubjectIDDynamicBufferByteCount);
        }
        
        // SITE ID
        if(mSiteIDDynamicBufferByteCount != 0)
        {
            mSiteIDDynamicBuffer = new MedicDynamicBufferInfoV2(MedicDinamicBufferTypes.SITE_ID);
            processingIndex = mSiteIDDynamicBuffer.processBuffer( buffer, processingIndex, mSiteIDDynamicBufferByteCount);
        }    

        // STUDY ID
        if(mStudyIDDynamicBufferByteCount != 0)
        {
            mStudyIDDynamicBuffer = new MedicDynamicBufferInfoV2(MedicDinamicBufferTypes.STUDY_ID);
            //It can be assumed, since the size varies, that the offset will depend on if it was populated or not.
            processingIndex = mStudyIDDynamicBuffer.processBuffer( buffer, processingIndex, mStudyIDDynamicBufferByteCount);
        }
        
        // CUSTOM DATA 1
        //It can be assumed, since the size varies, that the offset will depend on if it was populated or not.
        if(mCustomData1DynamicBufferByteCount != 0)
        {
            mCustomData1DynamicBuffer = new MedicDynamicBufferInfoV2(MedicDinamicBufferTypes.CUSTOM_DATA1);
            processingIndex = mCustomData1DynamicBuffer.processBuffer( buffer, processingIndex, mCustomData1DynamicBufferByteCount);
        }
        
        // CUSTOM DATA 2
        //It can be assumed, since the size varies, that the offset will depend on if it was populated or not.
        if(mCustomData2DynamicBufferByteCount != 0)
        {
            mCustomData2DynamicBuffer = new MedicDynamicBufferInfoV2(MedicDinamicBufferTypes.CUSTOM_DATA2);
            processingIndex = mCustomData2DynamicBuffer.processBuffer( buffer, processingIndex, mCustomData2DynamicBufferByteCount);
        }
        
        // CONFIG LABEL
        //It can be assumed, since the size varies, that the offset will depend on if it was populated or not.
        if(mConfigLabelDynamicBufferByteCount != 0)
        {
            mConfigLabelDynamicBuffer = new MedicDynamicBufferInfoV2(MedicDinamicBufferTypes.CONFIG_LABEL);
            processingIndex = mConfigLabelDynamicBuffer.processBuffer( buffer, processingIndex, mConfigLabelDynamicBufferByteCount);
        }
        
        // ECM LABEL
        //It can be assumed, since the size varies, that the offset will depend on if it was populated or not.
        if(mECMLabelDynamicBufferByteCount != 0)
        {
            mECMLabelDynamicBuffer = new MedicDynamicBufferInfoV2(MedicDinamicBufferTypes.ECM_LABEL);
            processingIndex = mECMLabelDynamicBuffer.processBuffer( buffer, processingIndex, mECMLabelDynamicBufferByteCount);
        }
        
        // MANUFACTURER INFO ID
        //It can be assumed, since the size varies, that the offset will depend on if it was populated or not.
        if(mManufacturerInfoDynamicBufferByteCount != 0)
        {
            mManufacturerInfoDynamicBuffer = new MedicDynamicBufferInfoV2(MedicDinamicBufferTypes.MANUFACTURER_INFO);
            // Last in the chain, so the returned index is not kept.
            mManufacturerInfoDynamicBuffer.processBuffer( buffer, processingIndex, mManufacturerInfoDynamicBufferByteCount);
        }
    }
    
    /**
     * Slices the buffer from startIndex into mEventFlashPageCount pages of
     * EVENT_FLASH_PAGE_BYTE_COUNT bytes, then one EE flash cache page of
     * mEventEEFlashCacheByteCount bytes if that count is non-zero. Each slice goes through
     * parsePageData and is added in order, and page indexes run on so the cache page gets the next
     * index after the last flash page. The 24 passed to the file system constructor is its version
     * argument.
     */
    private MedicTagFileSystem gatherTagFileSystem(byte[] buffer, int startIndex)
    {
        MedicTagFileSystem tagInUseFileSystem = new DemoMedicTagFileSystem( 24); 
        int pageIndex = 0;
        int totalEventPageCount = 0;
    
        while (totalEventPageCount < mEventFlashPageCount)
        {
            // Pages are contiguous; with startIndex 228 the second page covers 356 to 484.
            int pageEnd = startIndex + EVENT_FLASH_PAGE_BYTE_COUNT;
    
            //Get a page here to work with
            MedicTagFileSystem.FlashDoseEventPage flashPage = new MedicTagFileSystem.FlashDoseEventPage(pageIndex);
            // Arrays.copyOfRange pads with zero bytes when pageEnd runs past the buffer, and
            // throws when startIndex itself is past the end.
            byte[] pageRawdata = Arrays.copyOfRange(buffer, startIndex, pageEnd);
            flashPage = (MedicTagFileSystem.FlashDoseEventPage) parsePageData(pageRawdata, flashPage);
    
            //Add the event count to the system.
            tagInUseFileSystem.AddPage(flashPage);
    
            //Increment the page and offsets.
            startIndex = pageEnd;
            // pageIndex is not reset before the cache page below.
            pageIndex++;
            totalEventPageCount++;
        }
    
        if (mEventEEFlashCacheByteCount != 0) // EE flash cache page
        {
            // The cache page is shorter than a flash page and ends at its byte count.
            int pageEnd = startIndex + mEventEEFlashCacheByteCount;
    
            //Get a page here to work with
            MedicTagFileSystem.EEFlashCacheDoseEventPage eeCachePage = new MedicTagFileSystem.EEFlashCacheDoseEventPage(pageIndex);
            // Same copy rules as the flash pages, so a truncated buffer yields a zero-padded cache
            // page.
            byte[] pageRawdata = Arrays.copyOfRange(buffer, startIndex, pageEnd);
            eeCachePage = (MedicTagFileSystem.EEFlashCacheDoseEventPage) parsePageData(pageRawdata, eeCachePage);
    
            //Add the event count to the system.
            tagInUseFileSystem.AddPage(eeCachePage);
        }
    
        return tagInUseFileSystem;
    }

    /**
     * Page layout: bytes 0-1 hold the stored CRC, bytes 2-4 the packed ECC code, byte 5 flags,
     * bytes 6-7 the event data bit count, and bytes 8 onward the encoded events. The CRC covers
     * bytes 2 to the end; the ECC covers bytes 5 to the end. On a CRC mismatch a single-bit error
     * in the data or in the ECC code is corrected and the CRC recomputed; a page that still fails
     * is marked corrupted. A good page's events are decoded in 8-byte blocks and decompressed into
     * global counts.
     */
    private MedicDataPage parsePageData(byte[] pageRawdata, MedicDataPage targetPage)
    {
        // Two stored CRC bytes, most significant first.
        int crcRawHeaderCheck = (pageRawdata[0] & 0xFF) << 8 | (pageRawdata[1] & 0xFF);
        // The CRC is computed over the byte-swapped form of everything after the stored CRC.
        byte[] eccData = CRC.ByteSwap(Arrays.copyOfRange(pageRawdata, 2, pageRawdata.length));
        int crcCalculated = CRC.GenerateChecksumCRC16(eccData);

        // ECC input starts at the flags byte, leaving the CRC and ECC code bytes out.
        byte[] extractECCPrimary = Arrays.copyOfRange(pageRawdata, 5, pageRawdata.length); //Index 5 is first non-CRC byte

        byte even = 0x07;
        // & binds before |, so this is the low 3 bits of byte 2 plus byte 4 shifted up 3, cut to 8
        // bits by the cast.
        even = (byte) (0xFF & (even & ((pageRawdata[2] & 0xFF))) | ((pageRawdata[4] & 0xFF) << 3)); // Index 2   4 absolute

        byte odd = 0x00;
        // Bits 3-5 of byte 2 plus byte 3 shifted up 3, cut to 8 bits.
        odd = (byte) (0xFF & ((pageRawdata[2] & 0xFF) >> 3) & 0x07 | ((pageRawdata[3] & 0xFF) << 3)); // Index 2   3 absolute

        //Calculate the even and odd ECC codes of the page data.
        byte[] abyCodeCalculated = MedicECC.ComputeECCCode(extractECCPrimary);
        // Freshly computed even and odd codes, compared with the stored ones only when the CRC
        // fails.
        byte nCCC_code_even_primary = abyCodeCalculated[MedicECC.ECC_CODE_RESULT_INDEX_EVEN];
        byte nCCC_code_odd_primary = abyCodeCalculated[MedicECC.ECC_CODE_RESULT_INDEX_ODD];

        boolean eccError = false;
        // ECC is consulted only on a CRC mismatch; a matching CRC is taken as correct even if the
        // stored ECC code differs.
        if (crcRawHeaderCheck != crcCalculated)
        {
            // If ECC data  in 1 bit error  
            if (MedicECC.IsECCDataIn1BitError(even, odd, nCCC_code_even_primary, nCCC_code_odd_primary))
            {
                //Get correct data from function.
                //Create one whole byte array with correct header and body
                byte[] correctECCData = MedicECC.GetECC1BitErrorCorrectData(extractECCPrimary, even, odd, nCCC_code_even_primary, nCCC_code_odd_primary);
                // The corrected data replaces everything from byte 5 on; the first five header
                // bytes keep their stored values.
                byte[] crcHeader = Arrays.copyOfRange(pageRawdata, 0, 5);
                byte[] editedByteArray = new byte[crcHeader.length + correctECCData.length];
                System.arraycopy(crcHeader, 0, editedByteArray, 0, crcHeader.length);
                System.arraycopy(correctECCData, 0, editedByteArray, crcHeader.length, correctECCData.length);
                pageRawdata = editedByteArray;
                eccError = true;
            }
            
            else if (MedicECC.IsECCCodeIn1BitError(even, odd, nCCC_code_even_primary, nCCC_code_odd_primary)) // If ECC code not match and in 1 bit error
            {
                //Write the calculated ECC code back into the page header
                pageRawdata[2] = (byte) (((nCCC_code_odd_primary & 0x07) << 3 | nCCC_code_even_primary & 0x07) & 0xFF);
                // Inverse of the unpacking above: byte 2 holds odd bits 0-2 above even bits 0-2,
                // byte 3 the rest of odd, byte 4 the rest of even; this edits the page copy, not
                // the caller's buffer.
                pageRawdata[3] = (byte) ((nCCC_code_odd_primary >> 3) & 0xFF);
                pageRawdata[4] = (byte) ((nCCC_code_even_primary >> 3) & 0xFF);
                
                eccError = true;
            }
            
            //Recalculate the primary checksum
            eccData = CRC.ByteSwap(Arrays.copyOfRange(pageRawdata, 2, pageRawdata.length));
            // crcRawHeaderCheck is not recomputed, so the check below compares the stored CRC with
            // the CRC of the corrected page.
            crcCalculated = CRC.GenerateChecksumCRC16(eccData);
        }

        int eventCount = 0;

        // Flags are set on every page, corrupted or not, from byte 5 after any correction.
        targetPage.SetPageFlags(pageRawdata[5] & 0xFF);
        
        // A page with no CRC mismatch, or one made to match by a correction, counts as good.
        if (crcRawHeaderCheck == crcCalculated)
        {
            if (eccError)
            {
                targetPage.SetECCRecovered();
            }
            
            // Bytes 6-7 give the number of encoded bits, not the number of events.
            eventCount =  (pageRawdata[6] & 0xFF) << 8 |
                          (pageRawdata[7] & 0xFF);

            // A copy, so decoding in place below leaves pageRawdata unchanged.
            byte[] rawEventData = Arrays.copyOfRange(pageRawdata, 8, pageRawdata.length);

            long[] decryptedData = new long[2];
            
            // Whole 8-byte blocks only; a 120-byte data area gives 15 blocks, and any trailing
            // bytes short of 8 stay as stored.
            for(int i=0; i<rawEventData.length/8; i++)
            {
                int o = i*8;
                
                // Each 4-byte half is read least significant byte first: bytes 78 56 34 12 give
                // 0x12345678.
                decryptedData[0] =  ((rawEventData[o+3] & 0xFF) << 24  |   //MSB
                                     (rawEventData[o+2] & 0xFF) << 16 | 
                                     (rawEventData[o+1] & 0xFF) << 8) | 
                                    ((rawEventData[o+0] & 0xFF) & 0xFFFFFFFFL);

                decryptedData[1] =  ((rawEventData[o+7] & 0xFF) << 24  |   //MSB
                                     (rawEventData[o+6] & 0xFF) << 16 | 
                                     (rawEventData[o+5] & 0xFF) << 8) | 
                                    ((rawEventData[o+4] & 0xFF) & 0xFFFFFFFFL);

                // Both words are decoded together as one block.
                decryptedData = NFCCommAuthentication.decode(decryptedData);
                                             
                //Move it back
                rawEventData[o] =   (byte)(int)((((long)(decryptedData[0] & 0xFF000000L) >> 24) & 0x000000FFL));  
                // The decoded words are written back most significant byte first, the reverse of
                // how they were read.
                rawEventData[o+1] = (byte)(int)((((long)(decryptedData[0] & 0x00FF0000L) >> 16) & 0x000000FFL));  
                rawEventData[o+2] = (byte)(int)((((long)(decryptedData[0] & 0x0000FF00L) >> 8)  & 0x000000FFL));  
                rawEventData[o+3] = (byte)(int)((((long)(decryptedData[0] & 0x000000FFL))        & 0x000000FFL));  
                
                rawEventData[o+4] = (byte)(int)((((long)(decryptedData[1] & 0xFF000000L) >> 24) & 0x000000FFL));  
                rawEventData[o+5] = (byte)(int)((((long)(decryptedData[1] & 0x00FF0000L) >> 16) & 0x000000FFL));  
                rawEventData[o+6] = (byte)(int)((((long)(decryptedData[1] & 0x0000FF00L) >> 8)  & 0x000000FFL));  
                rawEventData[o+7] = (byte)(int)((((long)(decryptedData[1] & 0x000000FFL))        & 0x000000FFL));      
            }
          
            // Uses the bit count to know where the compressed stream ends.
            int[] uncompressedEvents = decompressPageEventData(eventCount, rawEventData);
                  
            targetPage.SetDataBitCount(eventCount);
            targetPage.SetDoseEventGlobalCounts(uncompressedEvents);
        }
        else
        {
            // A corrupted page keeps its flags and bit count but gets no event values.
            targetPage.SetCorrupted();
            // Read from the page copy, which may still hold bad data.
            targetPage.SetDataBitCount((((pageRawdata[6] & 0xFF) << 8) | (pageRawdata[7] & 0xFF))); //Just a best guess this may be all junk
        }
       
        return targetPage;
    }
    
    /**
     * Decodes the page's event stream by bit count: 24 bits give one 24-bit event from bytes 0-2,
     * 48 bits give two (bytes 3-5 for the second), and more than 48 bits continue with
     * variable-length codes. Any other count, such as 0 or 30, gives an empty array.
     */
    private int[] decompressPageEventData(int bitSize, byte[] pageData)
    {
        ArrayList<Integer> uncompressedEvents = new ArrayList<Integer>();
        
        if (bitSize == 24)
        {
            uncompressedEvents.add(GetFirstEvent(pageData));
        }
        else if (bitSize == 48)
        {
            uncompressedEvents.add(GetFirstEvent(pageData));
            uncompressedEvents.add(GetSecondEvent(pageData));
        }
        else if (bitSize > 48)
        {
            int counter = 48;

            //Recover the first two in a seperate way because they are not
            //subject to sequence culling.
            int firstEvent = GetFirstEvent(pageData);
            // The first two events are stored in full and seed the prediction used for every later
            // event.
            uncompressedEvents.add(firstEvent);

            int secondEvent = GetSecondEvent(pageData);
            uncompressedEvents.add(secondEvent);

            int previousEvent = firstEvent;
            int currentEvent = secondEvent;
            int nextEvent;

            // Decoding continues while the bit position is short of bitSize, so the last code may
            // read a little past it.
            while (counter < bitSize)
            {
                // 3-bit type: 0 means a zero correction and nothing follows; 1 to 6 select a
                // magnitude range; 7 means a raw 24-bit magnitude.
                int eventIncType = GetBits(pageData, counter, 3);
                counter = counter + 3;
                
                boolean isNegative = false;

                //A non-zero type is followed by a sign bit.
                if (eventIncType != 0x00)
                {
                    // One sign bit after any non-zero type; a set bit makes the correction
                    // negative.
                    isNegative = (GetBits(pageData, counter, 1) > 0);
                    counter = counter + 1;
                }
                
                int difval = 0;

                //Clean up the event data as appropriate.
                if (eventIncType == 0x01)
                {
                    // Type 1 covers 0-31; each type from 2 to 6 sets the bit just above its
                    // payload, so 2 gives 32-63, 3 gives 64-127, 4 gives 128-255, 5 gives 256-511
                    // and 6 gives 512-1023.
                    difval = GetBits(pageData, counter, 5);
                    counter = counter + 5;
                }
                else if (eventIncType == 0x02)
                {
                    difval =  (GetBits(pageData, counter, 5) | 0x00000020);
                    counter = counter + 5;
                }
                else if (eventIncType == 0x03)
                {
                    difval = (0x00000040 | GetBits(pageData, counter, 6));
                    counter = counter + 6;
                }
                else if (eventIncType == 0x04)
                {
                    difval = (0x00000080 | GetBits(pageData, counter, 7));  
                    counter = counter + 7;
                }
                else if (eventIncType == 0x05)
                {
                    difval = (0x00000100 | GetBits(pageData, counter, 8));
                    counter = counter + 8;
                }
                else if (eventIncType == 0x06)
                {
                    difval = (0x00000200 | GetBits(pageData, counter, 9));
                    counter = counter + 9;
                }
                else if (eventIncType == 0x07) 
                {
                    // Raw 24-bit magnitude, for jumps outside the ranged types.
                    difval = GetBits(pageData, counter, 24);
                    counter = counter + 24;
                }

                if (isNegative)
                {
                    difval = -difval;
                }

                // Predicts the next event from the last two as 2 * current - previous and adds the
                // correction: from 100 and 160, type 0 gives 220, then type 1 with sign 0 and bits
                // 00101 gives 2 * 220 - 160 + 5 = 285.
                nextEvent = (2 * currentEvent) - previousEvent + difval;
                previousEvent = currentEvent;
                currentEvent = nextEvent;
                uncompressedEvents.add(nextEvent);
            }
        }
        
        // Unboxes the list into a plain int array for SetDoseEventGlobalCounts.
        int[] uncompressedEventsArray = new int[uncompressedEvents.size()];
     
        for (int i = 0; i < uncompressedEvents.size(); i++)
        {
            uncompressedEventsArray[i] = uncompressedEvents.get(i);
        }
        
        return uncompressedEventsArray;
    }
    
    /**
     * Reads widthInBits bits at a bit offset counted from the most significant bit of byte 0.
     */
    private int GetBits(byte[] theBytes, int bitOffset, int widthInBits)
    {
        //Bytes past the end of the buffer read as 0xFF.
        int headerDat = 0x00000000;
        int bodyDat = 0x00000000;
        int footerDat = 0x00000000;

        // Byte index and bit position within it: offset 50 gives byte 6, bit 2.
        int bytePos = bitOffset/8;
        int bitPos = bitOffset%8;

        try
        {
            // Four bytes from bytePos form a 32-bit window, most significant first.
            headerDat = (theBytes[bytePos++] & 0xFF) << 24;
        }
        catch(ArrayIndexOutOfBoundsException e)
        {
            headerDat = 0xFF000000;
        }  
            
        try
        {
            bodyDat =  (theBytes[bytePos++] & 0xFF) << 16 & 0x00FF0000; 
        }
        catch(ArrayIndexOutOfBoundsException e)
        {
            bodyDat = 0x00FF0000;
        }
            
        try
        {
            bodyDat = bodyDat | ((theBytes[bytePos++] & 0xFF) << 8 & 0x0000FF00);
        }
        catch(ArrayIndexOutOfBoundsException e)
        {
            bodyDat = bodyDat | 0x0000FF00;
        }
            
        try
        {
            footerDat =  (theBytes[bytePos++] & 0xFF) & 0x000000FF;
        }
        catch(ArrayIndexOutOfBoundsException e)
        {
            footerDat = 0x000000FF;
        }  
        
        int regDat = headerDat | bodyDat | footerDat;
        // Shift that moves the wanted field to the bottom: for bit position 2 and width 3 it is
        // 27, leaving bits 2-4 of the first window byte in the lowest three bits.
        int leftShiftBits = 31 - bitPos - widthInBits + 1;
        // The shift keeps the sign, but the mask below removes the sign bits for any width under
        // 32; bit position 7 with width 24 still fits inside the four-byte window.
        regDat = regDat >> leftShiftBits;

        //Mask off the bits
        int maskVal = 0x00000001;

        // (1 << width) - 1 keeps exactly widthInBits low bits, e.g. 0x07 for width 3.
        regDat = regDat & ((maskVal << (widthInBits)) - 1);

        return regDat;
    }

    private int GetFirstEvent(byte[] eventBuffer)
    {
        int headerDat = 0x00000000;
        int bodyDat = 0x00000000;
        int footerDat = 0x00000000;

        // Bytes 0-2, most significant first, as a 24-bit value; the page data must hold at least
        // three bytes or the array access throws.
        headerDat = (eventBuffer[0] & 0xFF) << 16 & 0x00FF0000; 
        bodyDat = ((eventBuffer[1] & 0xFF) << 8 & 0x0000FF00);
        footerDat = (eventBuffer[2] & 0xFF) & 0x000000FF; 

        return (headerDat | bodyDat | footerDat);
    }
    
    private int GetSecondEvent(byte[] eventBuffer)
    {
        int headerDat = 0x00000000;
        int bodyDat = 0x00000000;
        int footerDat = 0x00000000;

        // Bytes 3-5 in the same form as the first event.
        headerDat = (eventBuffer[3] & 0xFF) << 16 & 0x00FF0000; 
        bodyDat = ((eventBuffer[4] & 0xFF) << 8 & 0x0000FF00);
        footerDat = (eventBuffer[5] & 0xFF) & 0x000000FF;

        return (headerDat | bodyDat | footerDat);
    }
    
    // ACCESSORS
    @Override
    public Integer getUserExpirationRunDayCount()
    {
        // 0 and 0xFFFF are read as unset and give null; otherwise the raw stored value is
        // returned, without the 256 scaling used by getMaxActiveMinuteCount.
        Integer val = null;
        if (mMaxActiveMinuteCount != 0x0000 && mMaxActiveMinuteCount != 0xFFFF)
        {
            val  = Integer.valueOf(mMaxActiveMinuteCount);
        }
        
        return val;
    }

    /**
     * Adds nothing to MedicECapTemperatureState; it forwards its eight values to the superclass
     * constructor.
     */
    class DemoMedicECapTemperatureState extends MedicECapTemperatureState
    {
        protected  DemoMedicECapTemperatureState(Integer temperatureStatus, 
                                             Integer lastThermistorCount,
                                             Integer lastReferenceCount,
                                             Integer lastResistanceRatio,
                                             Integer currentUseMinTemperatureRatio,
                                             Integer currentUseMaxTemperatureRatio,
                                             Integer globalMinTemperatureRatio,
                                             Integer globalMaxTemperatureRatio)
        {
        super(temperatureStatus, 
              lastThermistorCount,
              lastReferenceCount,
              lastResistanceRatio,
              currentUseMinTemperatureRatio,
              currentUseMaxTemperatureRatio,
              globalMinTemperatureRatio,
              globalMaxTemperatureRatio);
        }
    }

    @Override
    protected boolean isTagIDSane()
    {
        // Splits the 48-bit ID into six bytes, most significant first, byte-swaps them as the page
        // CRC does, and compares the CRC with the two stored bytes.
        long lTagID = getTagID();
        
        byte[] abyTagID = new byte[6];
        
        abyTagID[0] = (byte) (((lTagID & 0x0000FF0000000000L) >> 40) & 0xFF);
        abyTagID[1] = (byte) (((lTagID & 0x000000FF00000000L) >> 32) & 0xFF);
        abyTagID[2] = (byte) (((lTagID & 0x00000000FF000000L) >> 24) & 0xFF);
        abyTagID[3] = (byte) (((lTagID & 0x0000000000FF0000L) >> 16) & 0xFF);
        abyTagID[4] = (byte) (((lTagID & 0x000000000000FF00L) >> 8) & 0xFF);
        abyTagID[5] = (byte) (((lTagID & 0x00000000000000FFL) & 0xFF));
        
        abyTagID = CRC.ByteSwap(abyTagID);
        
        return mTagIDCRC == CRC.GenerateChecksumCRC16(abyTagID);  
    }
    
    @Override
    public boolean isTagStopped()
    {
        boolean isTagStopped;
        
        // Only these six states count as stopped.
        switch(mTagLCState)
        {
            // States 6 through 11.
            case TAG_STOPPED_MIN_VDD_REACHED_LC_STATE:
            case TAG_STOPPED_BUTTON_LC_STATE:
            case TAG_STOPPED_COMMAND_LC_STATE: 
            case TAG_STOPPED_MAX_EVENT_LC_STATE: 
            case TAG_STOPPED_MAX_ACTIVE_TIME_LC_STATE: 
            case TAG_PC_STOPPED_LC_STATE:
                isTagStopped = true;
                break;
                
            default:
            {
                isTagStopped = false;
            }
                break;
        }
        
        return isTagStopped;
    }
    
    @Override
    public boolean isTagModeStarted()
    {
        // Stopped states count as started, since a stopped tag has been through a start.
        boolean isTagStopped = isTagStopped();
       
        boolean isTagStarted;
       
        if(isTagStopped)
        {
            isTagStarted = true;
        }
        else if ( mTagLCState == TAG_STARTED_NOT_RECORDING_LC_STATE ||
                  mTagLCState == TAG_STARTED_RECORDING_LC_STATE ||
                  mTagLCState == TAG_PC_STARTED_LC_STATE ||
                  mTagLCState == TAG_RESTARTED_NOT_RECORDING_LC_STATE ||
                  mTagLCState == TAG_RESTARTED_RECORDING_LC_STATE ||
                  mTagLCState == TAG_PC_RESTARTED_LC_STATE
                   ) 
        {
            isTagStarted = true;
        }
        else
        {
            isTagStarted = false;
        }
        
        return isTagStarted;
    }
    
    public int getTagLCState()
    {
        return mTagLCState;
    }

    public int getOperationStateByte()
    {
        return mOperationStateByte;
    }

    public int getTotalCapEvent()
    {
        return mTotalEventCount;
    }
    
    public int getMaxTotalEventCount()
    {
        return mMaxTotalEventCount;
    }
    
    public Integer getWarrantyExpirationDayCount()
    {
        //Same basis as user expiration run day.
        Integer val = null;
        // Same rule as getUserExpirationRunDayCount: 0 or 0xFFFF gives null.
        if (mWarrantyExpirationDayCount != 0x0000 && mWarrantyExpirationDayCount != 0xFFFF)
        {
            val  = mWarrantyExpirationDayCount;
        }
        
        return val;
    }
    
    public int getMaxActiveMinuteCount()
    {
        // 0xFFFF gives 0, otherwise the count times 256: a stored 4 gives 1024.
        return (mMaxActiveMinuteCount == 0xFFFF)?0:(mMaxActiveMinuteCount*256);
    } 
    
    public Integer getStartedExpirationDate()
    {
        // 0 is reported as null; any other value is returned as stored.
        return (mStartedExpirationDate == 0)?null:mStartedExpirationDate;
    }
    
    public ECapIRDetectSensorInfo getECapIDDectionSensorInfo()
    {
        return mECapIRDetectSensorInfo;
    }
    
    public ECapConfiguration getECapConfiguration()
    {
        return mECapConfiguration;
    }
    
    public int getEEPROMRefreshCount()
    {
        return mEEPROMRefreshCount;
    }
    
    public int getScanningMainEventFlashPageCorruptedCount()
    {
        return mScanningMainEventFlashPageCorruptedCount;
    }
    
    public int getScanningMainAndBackupEventFlashPageCorruptedCount()
    {
        return mScanningMainAndBackupEventFlashPageCorruptedCount;
    }
    
    public int getScanningMainDynamicBufferCorruptedCount()
    {
        return mScanningMainDynamicBufferCorruptedCount;
    }
    
    public int getScanningMainAndBackupDynamicBufferCorruptedCount()
    {
        return mScanningMainAndBackupDynamicBufferCorruptedCount;
    }
    
    /**
     * Retrieves the number of times the tag was used.
     * 
     * @return the number of times the tag was used.
     */
    public int GetUseCount()
    {
        return mUseCount;
    }
    
    /**
     * Retrieves the total number of events detected by the tag.
     * @return the total number of events detected by the tag.
     */
    public int GetTotalEventCount()
    {
        return mTotalEventCount;
    }
    
    /**
     * Retrieves the started expiration date stored on the tag.
     * @return the started expiration date.
     */
    public long GetStartedExpirationDate()
    {
        // Returns the stored value widened to long, with no null mapping for 0.
        return mStartedExpirationDate;
    }
    
    /**
     * Retrieves the maximum number of minutes the tag is allowed to record.
     * @return the maximum number of minutes the tag is allowed to record.
     */
    public int GetMaxActiveMinuteCount()
    {
        // Always multiplies by 256, with no special case for 0xFFFF, unlike
        // getMaxActiveMinuteCount.
        return mMaxActiveMinuteCount*256;
    }
    
    /**
     * Retrieves the maximum number of tag modes allowed (started-stopped) for this tag.
     * @return the maximum number of tag modes.
     */
    public int GetMaxUseCount()
    {
        return mMaxUseCount;
    }
    
    /**
     * Retrieves the maximum number of total events allowed to record.
     * @return the maximum number of total events allowed to record.
     */
    public int GetMaxTotalEventCount()
    {
        return mMaxTotalEventCount;
    }
    
    /**
     * Retrieves the maximum number of days before the cap will expire.
     * @return the maximum number of days before the tag will expire.
     */
    public int GetMaxStartedExpirationDayCount()
    {
        return mMaxStartedExpirationDayCount;
    }
    
    /**
     * Retrieves the maximum number of days before the cap's warranty expires.
     * @return the maximum number of days before warranty expires.
     */
    public int GetWarrantyExpirationDayCount()
    {
        return mWarrantyExpirationDayCount;
    }
    
    public int getOperationConfigurationByte()
    {
        return mOperationConfigurationByte;
    }
    
    public int getNFCWaitTimingConfiguration()
    {
        return mNFCWaitTimingConfiguration;
    }
    
    public int getQAHeartBeatTimerCount()
    {
        return mQAHeartBeatTimerCount;
    }
        
    public boolean isHeartBeatTimerQATestPassed()
    {
        // Each QA test reads one bit of mQAStatus matching the QA_* masks: 0x01 heart beat, 0x02
        // IR detection, 0x04 IR blocked, 0x08 temperature and short circuit alike, 0x10 vibration,
        // 0x20 NFC.
        return (mQAStatus & 0x0001) > 0;
    }
    
    public boolean isTemperatureQATestPassed()
    {
        return (mQAStatus & 0x0008) > 0;
    }
    
    public boolean isShortCircuitQATestPassed()
    {
        return (mQAStatus & 0x0008) > 0;
    }
    
    public boolean isIRDectectionQATestPassed()
    {
        return (mQAStatus & 0x0002) > 0;
    }
    
    public boolean isIRBlockedQATestPassed()
    {
        return (mQAStatus & 0x0004) > 0;
    }
    
    public boolean isVibrationSensorQATestPassed()
    {
        return (mQAStatus & 0x0010) > 0;
    }
    
    public boolean isNFCCommandQATestPassed()
    {
        return (mQAStatus & 0x0020) > 0;
    }
    
    /**
     * Adds nothing to ECapNFCBTLEStateStatusFlags; its seventeen flags go to the superclass
     * constructor in the order received.
     */
    class DemoECapNFCBTLEStateStatusFlags extends ECapNFCBTLEStateStatusFlags
    {
        protected DemoECapNFCBTLEStateStatusFlags(  boolean statusFlagHeartBeatTimerNotStarted,
                                                    boolean statusFlagCapNotOnBottleStartError,
                                                    boolean statusFlagIMCAuthenticationFailed,
                                                    boolean statusFlagHLVDMinVDDReached,
                                                    boolean statusFlagTagCommandCRCAvailable,
                                                    
                                                    boolean lastStatusFlagSteatusRegisterCRCCheckFailed,
                                                    boolean lastStatusFlagCommandCRCCheckFailed,
                                                    boolean lastStatusFlagPFMBit1Failed,
                                                    boolean lastStatusFlagMaximumNumberTransmissionBytesReached,
                                                    boolean lastStatusFlagCommandCanExectuedInCurrentTagState,
                                                    boolean lastStatusFlagCommandInputNotValid,
                                                    boolean lastStatusFlagIMCAuthorizationFailed,
                                                    boolean lastStatusFlagIMCAuthenticationFailed,
                                                    
                                                    boolean lastStatusFlagECapTagNotStartedBecauseNotOrientedCorrectly,
                                                    boolean lastStatusFlagECapTagNotStartedBecauseRFPowerNotInModulationRange, 
                                                    boolean lastStatusFlagECapTagNotStartedBecauseMaxActiveRunMinuteCountReached, 
                                                    boolean lastStatusFlagECapTagNotStartedQANotPassed
                                                    ) 
        {
            super(statusFlagHeartBeatTimerNotStarted,
                  statusFlagCapNotOnBottleStartError,
                  statusFlagIMCAuthenticationFailed,
                  statusFlagHLVDMinVDDReached,
                  statusFlagTagCommandCRCAvailable,
                    
                  lastStatusFlagSteatusRegisterCRCCheckFailed,
                  lastStatusFlagCommandCRCCheckFailed,
                  lastStatusFlagPFMBit1Failed,
                  lastStatusFlagMaximumNumberTransmissionBytesReached,
                  lastStatusFlagCommandCanExectuedInCurrentTagState,
                  lastStatusFlagCommandInputNotValid,
                  lastStatusFlagIMCAuthorizationFailed,
                  lastStatusFlagIMCAuthenticationFailed,
                    
                  lastStatusFlagECapTagNotStartedBecauseNotOrientedCorrectly,
                  lastStatusFlagECapTagNotStartedBecauseRFPowerNotInModulationRange, 
                  lastStatusFlagECapTagNotStartedBecauseMaxActiveRunMinuteCountReached, 
                  lastStatusFlagECapTagNotStartedQANotPassed
                  );
        }
    }

    public ECapNFCBTLEStateStatusFlags getStateStatusFlags()
    {
        ECapNFCBTLEStateStatusFlags f;
        // Seventeen booleans passed by position: five from mStatusReg, then twelve from
        // mLastCommandStatusReg, each true when its mask bit is set. Since every parameter is a
        // boolean, only the argument order decides which flag is which.
        f = new DemoECapNFCBTLEStateStatusFlags(( mStatusReg & STATUS_REG_HEART_BEAT_TIMER_NOT_STARTED_BITMASK) > 0, 
                                            ( mStatusReg & STATUS_REG_CAP_NOT_ON_BOTTLE_START_ERROR_BITMASK) > 0,
                                            ( mStatusReg & STATUS_REG_PFM_OPCODE_MD2_FAILED_BITMASK) > 0,
                                            ( mStatusReg & STATUS_REG_HLVD_MIN_VDD_REACHED_BITMASK) > 0,
                                            ( mStatusReg & STATUS_REG_COMMAND_CRC_AVAILABLE_BITMASK) > 0,
                                        
                                            ( mLastCommandStatusReg & STATUS_REG_LAST_COMMAND_CRC_FAILED_BITMASK) > 0,
                                            ( mLastCommandStatusReg & STATUS_REG_LAST_COMMAND_FORMAT_FAILED_BITMASK) > 0,                
                                            ( mLastCommandStatusReg & STATUS_REG_LAST_COMMAND_MAX_BYTE_COUNT_REACHED_BITMASK) > 0,
                                            ( mLastCommandStatusReg & STATUS_REG_LAST_COMMAND_TAG_ID_MISMATCH_BITMASK) > 0,
                                            ( mLastCommandStatusReg & STATUS_REG_LAST_COMMAND_STATE_ERROR_BITMASK) > 0,
                                            ( mLastCommandStatusReg & STATUS_REG_LAST_COMMAND_INPUT_NOT_VALID_BITMASK) > 0,
                                            ( mLastCommandStatusReg & STATUS_REG_LAST_COMMAND_AUTHORIZATION_FAILED_BITMASK) > 0,
                                        
                                            ( mLastCommandStatusReg & STATUS_REG_LAST_COMMAND_AUTHENTICATION_FAILED_BITMASK) > 0,
                                            ( mLastCommandStatusReg & STATUS_REG_LAST_COMMAND_NOT_STARTED_MAX_USE_COUNT_BITMASK) > 0, 
                                            ( mLastCommandStatusReg & STATUS_REG_LAST_COMMAND_NOT_STARTED_MAX_TOTAL_EVENT_COUNT_BITMASK) > 0,
                                            ( mLastCommandStatusReg & STATUS_REG_LAST_COMMAND_NOT_STARTED_MAX_ACTIVE_MINUTE_COUNT_BITMASK) > 0,
                                            ( mLastCommandStatusReg & STATUS_REG_LAST_COMMAND_NOT_STARTED_QA_NOT_PASSED) > 0
                                            );
        return f;
    }
    
    /**
     * Set once during parsing and returned by GetTagFileSystem.
     */
    private MedicTagFileSystem mTagFileSystem;
    
    class DemoMedicTagFileSystem extends MedicTagFileSystem 
    { 
        DemoMedicTagFileSystem( int version) 
        { 
            super(version);        
        } 
    }
    
    public MedicTagFileSystem GetTagFileSystem()
    {
        return mTagFileSystem;
    }
     
    public int[] getChallengeRequestBytes()
    {
        return mChallengeRequestBytes;
    }
    
    /**
     * The byte mask 0xC0 widens to 0xFFFFFFC0, but the status byte is read as one byte, so only
     * bits 6 and 7 can match.
     */
    @Override
    public boolean isEEPROMSane()
    {
        //If either of the two most significant bits is set then the status byte is not sane.
        return (mEEPROMStatusByte & EEPROM_STATUS_CORRUPTED_BIT_MASK) == 0x00;
    }
    
    public int GetEEPROMStatusByte()
    {
        return mEEPROMStatusByte;
    }
    
    public int GetEEPROMReWriteErrorCount()
    {
        return mEEPROMReWriteErrorCount;
    }
    
    public int GetEEPROMImportantInfoMemoryRecoverCount()
    {
        return mEEPROMImportantInfoMemoryRecoverCount;
    }
    
    public int GetFlashWriteErrorCount()
    {
        return mFlashWriteErrorCount;
    }
    
    public int GetFlashWriteMaxRetryReachedCount()
    {
        return mFlashWriteMaxRetryReachedCount;
    }
    
    public int GetKnownBTLEState()
    {
        return mKnownBTLEState;
    }
    
    class DemoVoltageRange extends VoltageRange
    {
        protected DemoVoltageRange( float minAsVoltage, float maxAsVoltage)
        {
            super(minAsVoltage,  maxAsVoltage);
        }
    }
    
    /**
     * Turns a selector code into a voltage band: 0 to 7 give ascending bands from 1.85-2.06 V up
     * to 3.09-3.4 V, 0xFE gives 0-1.85 V, 0xFF gives null, and any other code gives 3.4-5 V.
     * Example: selector 3 gives 2.47-2.57 V.
     */
    private VoltageRange mapSelToVoltageRange(int voltageRangeLevelSel)
    {  
        VoltageRange vr = null;
        
        if(voltageRangeLevelSel == 0xFE) // inconclusive
        {
            vr = new DemoVoltageRange(0, 1.85f);
        }
        
        else if(voltageRangeLevelSel == 0)
        {
            vr = new DemoVoltageRange(1.85f, 2.06f);
        }
    
        else if(voltageRangeLevelSel == 1)
        {
            vr = new DemoVoltageRange(2.06f, 2.26f);
        }
        
        else if(voltageRangeLevelSel == 2)
        {
            vr = new DemoVoltageRange(2.26f, 2.47f);
        }
       
        else if(voltageRangeLevelSel == 3)
        {
            vr = new DemoVoltageRange(2.47f, 2.57f);
        }
        
        else if(voltageRangeLevelSel == 4)
        {
            vr = new DemoVoltageRange(2.57f, 2.78f);
        }
        
        else if(voltageRangeLevelSel == 5)
        {
            vr = new DemoVoltageRange(2.78f, 2.88f);
        }
        
        else if(voltageRangeLevelSel == 6)
        {
            vr = new DemoVoltageRange(2.88f, 3.09f);
        }
        
        else if(voltageRangeLevelSel == 7)
        {
            vr = new DemoVoltageRange(3.09f, 3.4f);
        }
        
        else if(voltageRangeLevelSel == 0xFF) // Non-used for start default sel value
        {
            // Null is the result callers see for this code.
            vr = null;
        }
       
        else 
        {
            // Every unlisted code, from 8 to 0xFD, falls here.
            vr = new DemoVoltageRange(3.4f, 5);
        }
        
        return vr;
    }
    
    public VoltageRange getLastMeasuredVddVoltageRange()
    {
        // Builds a new range object from the current selector on every call.
        return mapSelToVoltageRange(mLastMeasuredVDD);   
    }
    
    public VoltageRange getStartMeasuredVddVoltageRange()
    {
        return mapSelToVoltageRange(mStartMeasuredVDD);  
    }
    
    @Override
    protected HashMap<Integer, Integer> getLineMap()
    {    
        // Always null for this parser.
        return null;
    }

    //
    //Buffer layout definitions
    //
    public static final int PAYLOAD_BUFFER_START_ADDRESS                = 228;
    /**
     * The parse uses literal 100, 10 and 128 with these same values, and the dynamic buffer offset
     * uses a literal 128 per page; changing a constant alone does not move those offsets.
     */
    public static final int RAM_DATA_BASE_BUFFER_START_ADDRESS          = 0;
    public static final int RAM_DATA_BASE_BUFFER_BYTE_COUNT             = 100;
    public static final int RAM_DATA_TEMPERATURE_ADDON_BYTE_COUNT       = 10;
    public static final int EE_DATA_BASE_BUFFER_BYTE_COUNT              = 128;
    public static final int EVENT_FLASH_PAGE_BYTE_COUNT                 = 128;
    public static final int MAX_DYNAMIC_BUFFER_SIZE_ON_MULTI_UPLOAD     = Integer.MAX_VALUE;
    public static final int IR_SENSOR_ACTICATIONS_PER_MINUTE            = 120;

    /**
     * Tested by isEEPROMSane against the EEPROM status byte.
     */
    public static final byte EEPROM_STATUS_CORRUPTED_BIT_MASK = (byte) 0xC0;

    //
    //IR LED transmit power modes
    //
    public static final byte IR_LED_TRANSMIT_POWER_MEDIUM_DEFAULT = 0;
    /**
     * Only LOW and HIGH are matched when mapping the transmit power mode; all else becomes
     * MEDIUM_DEFAULT.
     */
    public static final byte IR_LED_TRANSMIT_POWER_LOW = 1;
    public static final byte IR_LED_TRANSMIT_POWER_HIGH = 2;

    //
    //Operation configuration and state definitions
    //
    public static final byte OPERATION_CONFIG_IMC_RFID_COMM_FAST_SPEED_ENABLE_BITMASK = 0;
    /**
     * Bit masks for mOperationConfigurationByte, exposed raw through
     * getOperationConfigurationByte.
     */
    public static final byte OPERATION_CONFIG_IMC_RFID_RANDOM_BACKOFF_PACKET_SEND_ENABLE_BITMASK = 0x01;
    public static final byte OPERATION_CONFIG_RESTART_FROM_POWER_CYCLE_ENABLE_BITMASK = 0x02;
    public static final byte OPERATION_CONFIG_IMC_RFID_COMM_ENABLE_BITMASK = 0x04;
    public static final byte OPERATION_CONFIG_NFC_NDEF_COMM_ENABLE_BITMASK = 0x08;
    public static final byte OPERATION_CONFIG_IMC_AUTH_ON_PRIVATE_KEY_FAIL_ENABLE_BITMASK = 0x10;
    public static final byte OPERATION_CONFIG_VDD_MIN_REACHED_CHEACK_ENABLE_BITMASK = 0x20;
    public static final byte OPERATION_CONFIG_DONT_USE_WTX_FOR_COMMANDS_BITMASK = 0x40;
    public static final byte OPERATION_CONFIG_ALWAYS_USE_WTX_FOR_COMMANDS_BITMASK = (byte) 0x80;

    public static final int OPERATION_STATE_PFM_EVENT_MEMORY_FULL_FOR_USE = 1;

    //
    //QA status definitions
    //
    public static final byte QA_HEART_BEAT_TEST_BIT_MASK = 0x01;
    /**
     * Same bits the is*QATestPassed methods test; short circuit and temperature share 0x08.
     */
    public static final byte QA_IR_TRANSMISSION_DETECTED_TEST_BIT_MASK = 0x02;
    public static final byte QA_IR_TRANSMISSION_BLOCKED_TEST_BIT_MASK = 0x04;
    public static final byte QA_SHORT_CIRCUIT_TEST_BIT_MASK = 0x08;
    public static final byte QA_TEMPERATURE_TEST_BITMASK = 0x08;
    public static final byte QA_VIBRATION_DETECTED_TEST_BIT_MASK = 0x10;
    public static final byte QA_NFC_TEST_BIT_MASK = 0x20;

    //
    //Start configuration definitions
    //
    public static final byte START_CONFIG_DYNAMIC_BUFFER_WITH_START_DEFINED_BITMASK = 0x02;
    /**
     * Used by populateECapConfiguration on the start configuration byte.
     */
    public static final byte START_CONFIG_RECORD_CLOSE_EVENTS_DEFINED_BITMASK = 0x04;
    public static final byte START_CONFIG_START_WITH_BUTTON_PRESS_DEFINED_BITMASK = 0x08;
    public static final byte START_CONFIG_START_WITH_CAP_ON_BOTTLE_DEFINED_BITMASK = 0x10;

    /**
     * Same bit values as the START_CONFIG_* masks, in int form, plus bit 0x01.
     */
    public static final int V1_QA_CRYSTAL_START_DEFINED_BITMASK = 0x01;
    public static final int V1_DYNAMIC_BUFFER_WITH_START_DEFINED_BITMASK = 0x02;
    public static final int V1_RECORD_CLOSE_EVENTS_DEFINED_BITMASK = 0x04;
    public static final int V1_START_WITH_BUTTON_PRESS_DEFINED_BITMASK = 0x08;
    public static final int V1_START_WITH_CAP_ON_BOTTLE_DEFINED_BITMASK = 0x10;
    private static final int V1_REG_TAG_STARTED_BIT_MASK = 0x02;

    //
    //Tag state definitions
    //
    public static final int TAG_FRESHLY_PROGRAMMED_LC_STATE             = 0xFF; //255
    
    /**
     * Lifecycle codes for mTagLCState: 0-2 base states, 3-5 started, 6-11 stopped, 12-14
     * restarted, 0xFF freshly programmed.
     */
    public static final int TAG_PO_LC_STATE                             = 0;
    public static final int TAG_RESET_LC_STATE                          = 1;
    public static final int TAG_PC_LC_STATE                             = 2;
    
    public static final int TAG_STARTED_NOT_RECORDING_LC_STATE          = 3;
    public static final int TAG_STARTED_RECORDING_LC_STATE              = 4;
    public static final int TAG_PC_STARTED_LC_STATE                     = 5;
    
    public static final int TAG_STOPPED_BUTTON_LC_STATE                 = 6;
    public static final int TAG_STOPPED_COMMAND_LC_STATE                = 7;
    public static final int TAG_STOPPED_MAX_EVENT_LC_STATE              = 8;
    public static final int TAG_STOPPED_MAX_ACTIVE_TIME_LC_STATE        = 9;
    public static final int TAG_STOPPED_MIN_VDD_REACHED_LC_STATE        = 10;
    public static final int TAG_PC_STOPPED_LC_STATE                     = 11;
    
    public static final int TAG_RESTARTED_NOT_RECORDING_LC_STATE       = 12;
    public static final int TAG_RESTARTED_RECORDING_LC_STATE            = 13;
    public static final int TAG_PC_RESTARTED_LC_STATE                   = 14;
    
    
    //
    //Tag status definitions(V0)
    //
    public static final long STATUS_REG_LAST_COMMAND_CRC_FAILED_MASK  = 0x01L;
    /**
     * getStateStatusFlags uses the int _BITMASK forms from this block, not the long ones.
     */
    public static final int STATUS_REG_LAST_COMMAND_CRC_FAILED_BITMASK  = 0x01;
    public static final long STATUS_REG_LAST_COMMAND_FORMAT_FAILED = 0x02L;
    public static final int STATUS_REG_LAST_COMMAND_FORMAT_FAILED_BITMASK  = 0x02;
    public static final long STATUS_REG_LAST_COMMAND_MAX_BYTE_COUNT_REACHED = 0x04L;
    public static final int STATUS_REG_LAST_COMMAND_MAX_BYTE_COUNT_REACHED_BITMASK  = 0x04;
    public static final long STATUS_REG_LAST_COMMAND_TAG_ID_MISMATCH_MASK = 0x08L;
    public static final int STATUS_REG_LAST_COMMAND_TAG_ID_MISMATCH_BITMASK = 0x08;
    public static final long STATUS_REG_LAST_COMMAND_STATE_ERROR = 0x10L;
    public static final int STATUS_REG_LAST_COMMAND_STATE_ERROR_BITMASK = 0x10;
    public static final long STATUS_REG_LAST_COMMAND_INPUT_NOT_VALID = 0x20L;
    public static final int STATUS_REG_LAST_COMMAND_INPUT_NOT_VALID_BITMASK = 0x20;
    public static final long STATUS_REG_LAST_COMMAND_AUTHENTICATION_FAILED_MASK = 0x00000400L;// 1024
    public static final int STATUS_REG_LAST_COMMAND_AUTHENTICATION_FAILED_BITMASK = 0x40;// 64
    public static final long STATUS_REG_LAST_COMMAND_AUTHORIZATION_FAILED_MASK = 0x00000800L;// 2048
    public static final int STATUS_REG_LAST_COMMAND_AUTHORIZATION_FAILED_BITMASK = 0x80;// 128
    
    public static final long STATUS_REG_LAST_COMMAND_NOT_STARTED_MAX_TOTAL_EVENT_COUNT = 0x00000200L;// 512
    public static final int STATUS_REG_LAST_COMMAND_NOT_STARTED_MAX_TOTAL_EVENT_COUNT_BITMASK = 0x0200;//512
    public static final long STATUS_REG_LAST_COMMAND_NOT_STARTED_MAX_USE_COUNT = 0x00000100L;// 256
    public static final int STATUS_REG_LAST_COMMAND_NOT_STARTED_MAX_USE_COUNT_BITMASK = 0x0100;//256
    public static final long STATUS_REG_LAST_COMMAND_NOT_STARTED_MAX_ACTIVE_MINUTE_COUNT = 0x00000400L;// 1024
    public static final int STATUS_REG_LAST_COMMAND_NOT_STARTED_MAX_ACTIVE_MINUTE_COUNT_BITMASK = 0x00000400;// 1024
    public static final int STATUS_REG_LAST_COMMAND_NOT_STARTED_QA_NOT_PASSED = 0x00000800;// 2048
    
    public static final long STATUS_REG_HEART_BEAT_TIMER_NOT_STARTED  = 0x01L;
    /**
     * Bits of mStatusReg, tested by the first five arguments built in getStateStatusFlags.
     */
    public static final int STATUS_REG_HEART_BEAT_TIMER_NOT_STARTED_BITMASK  = 0x0001;
    public static final long STATUS_REG_PFM_OPCODE_MD2_FAILED  = 0x02L;
    public static final int STATUS_REG_PFM_OPCODE_MD2_FAILED_BITMASK  = 0x0002;
    public static final long STATUS_REG_COMMAND_CRC_AVAILABLE = 0x08L;
    public static final int STATUS_REG_COMMAND_CRC_AVAILABLE_BITMASK = 0x0008;
    public static final long STATUS_REG_CAP_NOT_ON_BOTTLE_START_ERROR_MASK = 0x00000200L;// 512
    public static final int STATUS_REG_CAP_NOT_ON_BOTTLE_START_ERROR_BITMASK = 0x00000200;// 512
    public static final long STATUS_REG_HLVD_MIN_VDD_REACHED  = 0x00000010L; //16
    public static final int STATUS_REG_HLVD_MIN_VDD_REACHED_BITMASK  = 0x0010;
}
