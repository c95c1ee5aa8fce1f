/*
 * Wraps one parsed demo cap payload as an ECM message. The constructor lets the base class consume
 * the parser first, then copies the parser's tag values into fields and builds the operation
 * configuration and state objects from raw bytes. As its last step it turns the raw per-event
 * global counts into dose events. The lifecycle code in mTagLCState drives the state label and the
 * recording, started and stopped answers. getDebugInfo joins a fixed sequence of section builders
 * into one text report, and the two addDoseEvents overloads export the dose events to XML and
 * JSON.
 */
package imc.certiscan.demo;

import imc.api.ECMTimeEvent;
import imc.api.ECapData;
import imc.tag.ECMMessage;
import imc.tag.ECapConfiguration;
import imc.tag.ECapIRDetectSensorInfo;
import imc.tag.ECapNFCBTLEOperationConfiguration;
import imc.tag.ECapNFCBTLEOperationState;
import imc.tag.ECapNFCBTLEStateStatusFlags;
import imc.tag.MedicDataPage;
import imc.tag.MedicDoseEvent;
import imc.tag.MedicECapTemperatureState;
import imc.tag.MedicTagFileSystem;
import imc.tag.TimePerGC;
import imc.tag.exports.JSONBuilder;
import imc.tag.exports.XMLElement;
import imc.tag.utils.AppUtils;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Holds a snapshot of one tag read: every field is assigned only in the constructor and only read
 * afterwards, so the object reflects the payload as parsed and does not change later.
 */
public class ECapDemoMessage extends ECMMessage implements ECapData {


    /**
     * Lifecycle code from the tag; getTagLCStateString maps it to a label, and isRecording,
     * isECMStarted and isECMStoped test it against fixed sets of codes.
     */
    private int mTagLCState;
    private ECapNFCBTLEStateStatusFlags mECapNFCBTLEStateStatusFlags;
    /**
     * Nullable day count; when null, getWarrantyExpirationTimeStamp returns null and the warranty
     * line is left out of the use-tracking report.
     */
    private Integer mWarrantyExpirationDayCount;
    private int mTotalCapEventCount;
    private int mMaxTotalEventCount;
    private int mMaxActiveMinuteCount;
    /**
     * Nullable day count; when null, getStartedExpirationDateTimestamp returns null and the report
     * prints None for the start expiration date.
     */
    private Integer mStartedExpirationDate;
    private int mEEPROMStatusByte;
    private int mEEPROMReWriteErrorCount;
    private int mEEPROMImportantInfoMemoryRecoverCount;
    private int mEEPROMRefreshCount;
    private int mFlashWriteErrorCount;
    private int mFlashWriteMaxRetryReachedCount;
    /**
     * getDebugInfoTagFileSystem calls methods on this directly, so getDebugInfo needs a non-null
     * value here to complete.
     */
    private MedicTagFileSystem mTagFileSystem;
    private int mKnownBTLEState;
    private int mScanningMainEventFlashPageCorruptedCount;
    private int mScanningMainAndBackupEventFlashPageCorruptedCount;
    private int mScanningMainDynamicBufferCorruptedCount;
    private int mScanningMainAndBackupDynamicBufferCorruptedCount;
    /**
     * Read directly by every row of getDebugInfoCapConfiguration, so that section needs a non-null
     * value.
     */
    private ECapConfiguration mECapConfiguration;
    private int mQAHeartBeatTimerCount;
    private boolean mHeartBeatTimerQATestPassed;
    private boolean mShortCircuitQATestPassed;
    private boolean mIRDectectionQATestPassed;
    private boolean mIRBlockedQATestPassed;
    private boolean mVibrationSensorQATestPassed;
    private boolean mNFCCommandQATestPassed;
    private MedicECapTemperatureState mTemperatureState;
    /**
     * Built in the constructor from raw configuration and state bytes rather than taken from the
     * parser as finished objects.
     */
    private ECapNFCBTLEOperationConfiguration mECapNFCBTLEOperationConfiguration;
    private ECapNFCBTLEOperationState mECapNFCBTLEOperationState;
    private ECapIRDetectSensorInfo mECapIRDetectSensorInfo;

    /**
     * The super call runs first, so the base class has consumed the parser and the tag ids before
     * any field here is copied.
     */
    protected ECapDemoMessage(ECapDemoPayloadParser parser, int requestedTagID, int reportedTagID, long requestedTagIDTimestamp)
    {
        super(parser, requestedTagID, reportedTagID, requestedTagIDTimestamp);
        mTagLCState = parser.getTagLCState();
        mECapNFCBTLEStateStatusFlags =  parser.getStateStatusFlags();
        mWarrantyExpirationDayCount = parser.getWarrantyExpirationDayCount();
        mTotalCapEventCount = parser.getTotalCapEvent();
        mMaxTotalEventCount = parser.getMaxTotalEventCount();
        mMaxActiveMinuteCount = parser.getMaxActiveMinuteCount();
        mStartedExpirationDate = parser.getStartedExpirationDate();
        mEEPROMStatusByte = parser.GetEEPROMStatusByte();
        mEEPROMReWriteErrorCount = parser.GetEEPROMReWriteErrorCount();
        mEEPROMImportantInfoMemoryRecoverCount = parser.GetEEPROMImportantInfoMemoryRecoverCount();
        mEEPROMRefreshCount = parser.getEEPROMRefreshCount();
        mFlashWriteErrorCount = parser.GetFlashWriteErrorCount();
        mFlashWriteMaxRetryReachedCount = parser.GetFlashWriteMaxRetryReachedCount();
        mTagFileSystem = parser.GetTagFileSystem();
        mKnownBTLEState = parser.GetKnownBTLEState();
        mScanningMainEventFlashPageCorruptedCount = parser.getScanningMainEventFlashPageCorruptedCount();
        mScanningMainAndBackupEventFlashPageCorruptedCount = parser.getScanningMainAndBackupEventFlashPageCorruptedCount();
        mScanningMainDynamicBufferCorruptedCount = parser.getScanningMainDynamicBufferCorruptedCount();
        mScanningMainAndBackupDynamicBufferCorruptedCount = parser.getScanningMainAndBackupDynamicBufferCorruptedCount();
        mECapConfiguration = parser.getECapConfiguration();
        mQAHeartBeatTimerCount = parser.getQAHeartBeatTimerCount();
        mHeartBeatTimerQATestPassed = parser.isHeartBeatTimerQATestPassed();
        mShortCircuitQATestPassed = parser.isShortCircuitQATestPassed();
        mIRDectectionQATestPassed = parser.isIRDectectionQATestPassed();
        mIRBlockedQATestPassed = parser.isIRBlockedQATestPassed();
        mVibrationSensorQATestPassed = parser.isVibrationSensorQATestPassed();
        mNFCCommandQATestPassed = parser.isNFCCommandQATestPassed();

        mTemperatureState = parser.getMedicECapTemperatureState();

        // The configuration byte and NFC wait timing are wrapped in the inner configuration
        // subclass, and the state byte in the inner state subclass on the next line; the Event
        // Memory Full report row reads that state object.
        mECapNFCBTLEOperationConfiguration = new DemoECapNFCBTLEOperationConfiguration( parser.getOperationConfigurationByte(), parser.getNFCWaitTimingConfiguration());
        mECapNFCBTLEOperationState = new DemoECapNFCBTLEOperationState(parser.getOperationStateByte());
        mECapIRDetectSensorInfo = parser.getECapIDDectionSensorInfo();

        // Runs last, after every field has been filled, and creates dose events through
        // addDoseEvent, so a message built by this constructor already carries its derived events.
        processRawEventInfo();
    }

    @Override
    public String getECMID(){
        // Builds the id from the raw tag id and the use count; for example raw id 12345 with use
        // count 2 gives 12345-BR2. Locale.US keeps the digits ASCII whatever the default locale
        // is.
        return String.format(Locale.US, "%s-BR%d", String.valueOf(getTagRawID()), getUseCount() );
    }

    protected int getTagLCState()
    {
        return mTagLCState;
    }

    public String getTagLCStateString()
    {
        // Any code not listed here gives Unknown; these labels are what the State row of the
        // general state report prints.
        switch(mTagLCState)
        {
            case 0:
                return "Power On";
            case 2:
                return "Power Cycle";
            case 1:
                return "Reset";
            case 6:
                return "Stopped (Button)";
            case 9:
                return "Stopped (Max Active Time Reached)";
            case 8:
                return "Stopped (Max Event Count Reached)";
            case 7:
                return "Stopped (Command)";
            case 10:
                return "Stopped (Min VDD Reached)";
            case 3:
                return "Started, not recording";
            case 4:
                return "Started, recording";
            case 12:
                return "Restarted, not recording";
            case 13:
                return "Restarted, recording";
            case 255:
                return "Programmed, not used";
            case 5:
                return "Started (PC)";
            case 14:
                return "Restarted (PC)";
            case 11:
                return "Stopped (PC)";
            default:
                return "Unknown";
        }
    }

    // Converts the raw global counts of each event into adjusted and unadjusted timestamps.
    private void processRawEventInfo()
    {
        // Events are built only when there is a start timestamp, a count list and sane tag data;
        // otherwise the message has no derived dose events.
        if(getStartTimestamp() != null && getEventCounts() != null && isTagDataSane())
        {
            TimePerGC timePerGC = computeTimePerGC();
            // A reference-corruption status aborts before the loop, so either every non-null count
            // becomes an event or none does.
            if(timePerGC.getType() == TimePerGC.STATUS.TIME_PER_GC_REFERENCE_CORRUPTION_ERROR_RC ){
                return;
            }
            double timePerGCInSeconds = timePerGC.getTimePerGc();

            // Two rates are applied to each count: this one gives the adjusted timestamp, and
            // timePerGCInSeconds gives the unadjusted one.
            long timePerCountInSeconds = getNominalPrice();
            long startTimeStamp = getStartTimestamp();
            int eventTimerIndex = 0;

            for(Integer count : getEventCounts()){
                if(count != null){
                    // Example: start 1000, count 10 and rate 60 give 1000 + 600 = 1600; with a
                    // timePerGC of 59.5 the unadjusted value is 1000 + round(595.0) = 1595.
                    // Math.round of a double returns a long, so the sum stays in long arithmetic.
                    long timeOffset = startTimeStamp + Math.round((double)count * timePerCountInSeconds) ;
                    long unadjustedTimeOffset = startTimeStamp + Math.round((double) count * timePerGCInSeconds);
                    // Each event records its position in the count list and the status type from
                    // computeTimePerGC.
                    addDoseEvent(eventTimerIndex, 1, 1, timeOffset, unadjustedTimeOffset, timePerGC.getType() );
                }
                // The index also advances for null counts, so a skipped slot leaves a gap and
                // later events keep their original positions.
                eventTimerIndex += 1;
            }
        }
    }


    // 1440 minutes per day
    protected int getActiveDayCount(){ return getActiveMinuteCount() / 1440; }

    protected int getMaxActiveMinuteCount() {
        return mMaxActiveMinuteCount;
    }

    @Override
    public boolean isTagQAPassed(){
        // True only when the tag id is set and the heart-beat, IR detection, IR blocked, vibration
        // and NFC command tests all passed; the short-circuit result appears in the QA report but
        // is not part of this conjunction.
        return isTagIDSet()
                && isHeartBeatTimerQATestPassed()
                && isIRDectectionQATestPassed()
                && isIRBlockedQATestPassed()
                && isVibrationSensorQATestPassed()
                && isNFCCommandQATestPassed()
                ;
    }

    protected int getQAHeartBeatTimerCount() {
        return mQAHeartBeatTimerCount;
    }

    protected boolean isHeartBeatTimerQATestPassed() {
        return mHeartBeatTimerQATestPassed;
    }

    protected boolean isShortCircuitQATestPassed() {
        return mShortCircuitQATestPassed;
    }

    protected boolean isIRDectectionQATestPassed() {
        return mIRDectectionQATestPassed;
    }

    protected boolean isIRBlockedQATestPassed() {
        return mIRBlockedQATestPassed;
    }

    protected boolean isVibrationSensorQATestPassed() {
        return mVibrationSensorQATestPassed;
    }

    protected boolean isNFCCommandQATestPassed() {
        return mNFCCommandQATestPassed;
    }

    @Override
    protected boolean isMedicQAPassed() {
        // Adds isTagStarted to the tag QA result, so a tag that has not started fails even when
        // every test passed.
        return isTagQAPassed()
                && isTagStarted();
    }

    protected int getTotalCapEventCount() {
        return mTotalCapEventCount;
    }

    protected int getMaxTotalEventCount() {
        return mMaxTotalEventCount;
    }

    @Override
    public BigInteger getTagAgeCount(){
        // Reads the decimal digits of the tag data version as hexadecimal: a version of 25 becomes
        // the string 25 and then 0x25, which is 37. A negative version keeps its sign, so -25
        // gives -37.
        return new BigInteger(Integer.toString(getTagDataVersion()), 16);
    }

    protected Long getStartedExpirationDateTimestamp()
    {
        // Converts the day count into seconds: the count times AppUtils.DAY_IN_SECONDS, added to
        // AppUtils.YEAR_2009_DATE_OFFSET_SECONDS, so a count of 0 yields the offset itself.
        return mStartedExpirationDate != null ?  Long.valueOf(AppUtils.YEAR_2009_DATE_OFFSET_SECONDS + mStartedExpirationDate * AppUtils.DAY_IN_SECONDS) : null;
    }

    protected Long getWarrantyExpirationTimeStamp()
    {
        // Same day-to-seconds conversion as the started expiration date; the use-tracking report
        // multiplies this result by 1000 because Joda DateTime takes milliseconds.
        return mWarrantyExpirationDayCount != null ?  Long.valueOf(AppUtils.YEAR_2009_DATE_OFFSET_SECONDS + mWarrantyExpirationDayCount * AppUtils.DAY_IN_SECONDS) : null;
    }

    protected int GetKnownBTLEState() {
        return mKnownBTLEState;
    }

    protected int GetEEPROMRefreshCount() {
        return mEEPROMRefreshCount;
    }

    protected ECapNFCBTLEOperationConfiguration getOperationConfiguration()
    {
        return mECapNFCBTLEOperationConfiguration;
    }

    protected ECapIRDetectSensorInfo getECapIRDectionSensorInfo()
    {
        return mECapIRDetectSensorInfo;
    }

    @Override
    public ECapNFCBTLEStateStatusFlags getStateStatusFlags()
    {
        return mECapNFCBTLEStateStatusFlags;
    }

    public ECapConfiguration getECapConfiguration()
    {
        return mECapConfiguration;
    }

    @Override
    public MedicECapTemperatureState getTemperatureState()
    {
        return mTemperatureState;
    }


    /**
     * Every debug section follows this pattern: %26s right-aligns the label in 26 columns, and a
     * longer label is printed whole and pushes its value to the right.
     */
    protected String getDebugInfoVersioning(){
        String debugInfo = "------------------- Versioning -------------------\n";
        debugInfo += String.format(Locale.US, "%26s: %s\n", "Firmware Version", getFirmwareVersion());
        debugInfo += String.format(Locale.US, "%26s: %s\n", "Firmware Sub Version", getFirmwareSubVersion());
        debugInfo += String.format(Locale.US, "%26s: %s\n", "APIVersion", getDataAPIVersion());
        debugInfo += String.format(Locale.US, "%26s: %s\n", "Tag Data Version (TDV)", getTagDataVersion());
        return debugInfo;
    }

    protected String getDebugInfoGeneralStateStatusFlags(){

        String debugInfo = "\n------------------- General State Status Flags -------------------\n\n";

        // Each row renders one flag through convertToYesNo; getStateStatusFlags is called on every
        // row, so it must return a non-null object for this section to complete.
        debugInfo += String.format(Locale.US, "%26s: %s\n", "HeartBeatNotStartedError", convertToYesNo(getStateStatusFlags().isHeartBeatNotStartedErrorPresent()));
        debugInfo += String.format(Locale.US, "%26s: %s\n", "CapNotOnBottleStartError", convertToYesNo(getStateStatusFlags().isCapNotNotOnBottleStartErrorPresent()));
        debugInfo += String.format(Locale.US, "%26s: %s\n", "PFMOpcodeMD2Failed", convertToYesNo(getStateStatusFlags().isPFMOpcodeMD2FailedErrorPresent()));
        debugInfo += String.format(Locale.US, "%26s: %s\n", "HLVDMinVDDReachedError", convertToYesNo(getStateStatusFlags().isHLVDMinVDDReachedErrorPresent()));
        debugInfo += String.format(Locale.US, "%26s: %s\n", "CommandCRCAvailable", convertToYesNo(getStateStatusFlags().isCommandCRCAvailable()));
        debugInfo += String.format(Locale.US, "%26s: %s\n", "LastCommandCRCFailedError", convertToYesNo(getStateStatusFlags().isLastCommandCRCFailedErrorPresent()));
        debugInfo += String.format(Locale.US, "%26s: %s\n", "LastCommandFormatFailedError", convertToYesNo(getStateStatusFlags().isLastCommandFormatFailedErrorPresent()));
        debugInfo += String.format(Locale.US, "%26s: %s\n", "LastCommandMaxByteCountReached", convertToYesNo(getStateStatusFlags().isLastCommandMaxByteCountReachedPresent()));
        debugInfo += String.format(Locale.US, "%26s: %s\n", "LastCommandTagIDMismatch", convertToYesNo(getStateStatusFlags().isLastCommandTagIDMismatchErrorPresent()));
        debugInfo += String.format(Locale.US, "%26s: %s\n", "LastCommandStateError", convertToYesNo(getStateStatusFlags().isLastCommandStateErrorPresent()));
        debugInfo += String.format(Locale.US, "%26s: %s\n", "LastCommandInputNotValidError", convertToYesNo(getStateStatusFlags().isLastCommandInputNotValidErrorPresent()));
        debugInfo += String.format(Locale.US, "%26s: %s\n", "LastCommandTagNotAuthorizedError", convertToYesNo(getStateStatusFlags().isLastCommandTagNotAuthorizedErrorPresent()));
        debugInfo += String.format(Locale.US, "%26s: %s\n", "LastCommandTagNotAuthenticatedError", convertToYesNo(getStateStatusFlags().isLastCommandTagNotAuthenticatedErrorPresent()));
        debugInfo += String.format(Locale.US, "%26s: %s\n", "LastCommandNotStartedMaxUseCountError", convertToYesNo(getStateStatusFlags().isLastCommandNotStartedMaxUseCountErrorPresent()));
        debugInfo += String.format(Locale.US, "%26s: %s\n", "LastCommandNotStartedMaxEventCountError", convertToYesNo(getStateStatusFlags().isLastCommandNotStartedMaxTotalEventCountErrorPresent()));
        debugInfo += String.format(Locale.US, "%26s: %s\n", "LastCommandNotStartedMaxActiveMinuteCountError", convertToYesNo(getStateStatusFlags().isLastCommandNotStartedMaxActiveMinuteCountErrorPresent()));
        // This last row comes from the operation state object built from the state byte, not from
        // the status flags object.
        debugInfo += String.format(Locale.US, "%26s: %s\n", "Event Memory Full", convertToYesNo(mECapNFCBTLEOperationState.isEventMemoryFull()));
        return debugInfo;
    }


    protected String getDebugInfoGeneralState(){
        String debugInfo = "\n------------------- General State -------------------\n\n";
        debugInfo +=   String.format(Locale.US, "%26s: %s\n", "State", getTagLCStateString());
        // Timestamps are shown in the default time zone; kk is Joda's 1-24 hour field and is
        // printed next to the aa half-day marker. A null timestamp prints as --.
        debugInfo += String.format(Locale.US, "%26s: %s\n", "Start Timestamp", getStartTimestamp() != null ? new DateTime(getStartTimestamp(), DateTimeZone.getDefault()).toString("EE MMM dd', 'yyyy'   'kk:mm:ss aa") : "--");
        debugInfo += String.format(Locale.US, "%26s: %s\n", "Stop Timestamp", getStopTimestamp() != null ? new DateTime(getStopTimestamp(), DateTimeZone.getDefault()).toString("EE MMM dd', 'yyyy'   'kk:mm:ss aa") : "--");
        debugInfo += String.format(Locale.US, "%26s: %s\n", "Global Count", getGlobalCount());
        debugInfo += String.format(Locale.US, "%26s: %s\n", "Stop Global Count", getStopGlobalCount());
        debugInfo += String.format(Locale.US, "%26s: %s\n", "Active Minute Count", getActiveMinuteCount());
        debugInfo += String.format(Locale.US, "%26s: %s\n", "Start Active Minute Count", getStartActiveMinuteCount());
        debugInfo += String.format(Locale.US, "%26s: %s\n", "Event Count", getDoseCount());
        return debugInfo;
    }

    protected String getDebugInfoUseTracking(){
        String debugInfo = "\n------------------- Use Tracking -------------------\n\n";
        debugInfo +=   String.format(Locale.US, "%26s: %s\n", "Use Count", getUseCount());
        debugInfo += String.format(Locale.US, "%26s: %s\n", "Max Use Count", getMaxUseCount());
        debugInfo += String.format(Locale.US, "%26s: %s\n", "Total Cap Event Count", getTotalCapEventCount());
        debugInfo += String.format(Locale.US, "%26s: %s\n", "Max Total Cap Event Count", getMaxTotalEventCount());
        // Both day rows use integer division by 1440, so 2999 active minutes show as 2 days and
        // the remainder is dropped.
        debugInfo += String.format(Locale.US, "%26s: %s\n", "Active Day Count", getActiveDayCount());
        debugInfo += String.format(Locale.US, "%26s: %s\n", "Max Active Day Count", getMaxActiveMinuteCount()/1440);
        // This value is printed as raw seconds, unlike the warranty date below, which is converted
        // and formatted.
        if(getStartedExpirationDateTimestamp() != null)
            debugInfo +=  String.format(Locale.US, "%26s: %s\n", "Start Expiration Date", getStartedExpirationDateTimestamp());
        else
            debugInfo +=  String.format(Locale.US, "%26s: %s\n", "Start Expiration Date", "None");

        if( getMaxStartedExpirationDayCount() != null){
            // The max started expiration value goes to DateTime unchanged, as milliseconds, and is
            // printed in UTC with an ISO-style pattern.
            DateTime dateTime = new DateTime(getMaxStartedExpirationDayCount(), DateTimeZone.UTC);
            debugInfo +=  String.format(Locale.US, "%26s: %s\n", "Max Started Expiration Day Count", dateTime.toString("yyyy-MM-dd'T'HH:mm:ssZZ"));
        }

        if( getWarrantyExpirationTimeStamp() != null ){
            // Seconds times 1000L give the milliseconds Joda expects; the L keeps the
            // multiplication in long.
            DateTime dateTime = new DateTime(getWarrantyExpirationTimeStamp() * 1000L, DateTimeZone.UTC);
            debugInfo +=  String.format(Locale.US, "%26s: %s\n", "Warranty Expiration Date", dateTime.toString("yyyy-MM-dd'T'HH:mm:ssZZ"));
        }

        return debugInfo;
    }

    protected String getDebugInfoMemoryInformation(){
        String debugInfo = "\n------------------- Memory Information -------------------\n\n";
        // The three sanity answers come from the base class; the rows after them are raw counters
        // copied from the parser.
        debugInfo +=   String.format(Locale.US, "%26s: %s\n", "Tag ID Sane", convertToYesNo(isTagIDSane()));
        debugInfo +=   String.format(Locale.US, "%26s: %s\n", "EEPROM Sane", convertToYesNo(isEEPROMSane()));
        debugInfo +=   String.format(Locale.US, "%26s: %s\n", "Event Data Sane", convertToYesNo(isTagDataSane()));
        debugInfo +=  String.format(Locale.US, "%26s: %s\n", "EEPROM Status Byte", mEEPROMStatusByte);
        debugInfo +=  String.format(Locale.US, "%26s: %s\n", "EEPROM Write Count", getEEPROMWriteCount());
        debugInfo +=  String.format(Locale.US, "%26s: %s\n", "EEPROM ReWrite Error Count", mEEPROMReWriteErrorCount);
        debugInfo +=  String.format(Locale.US, "%26s: %s\n", "EEPROM Memory Recover Count", mEEPROMImportantInfoMemoryRecoverCount);
        debugInfo +=  String.format(Locale.US, "%26s: %s\n", "EEPROM Refresh Count", GetEEPROMRefreshCount());
        debugInfo +=  String.format(Locale.US, "%26s: %s\n", "Flash Write Error Count", mFlashWriteErrorCount);
        debugInfo +=  String.format(Locale.US, "%26s: %s\n", "Flash Write Max Retry Reached Count", mFlashWriteMaxRetryReachedCount);
        debugInfo +=  String.format(Locale.US, "%26s: %s\n", "Flash Write Count", getFlashWriteCount());
        debugInfo +=  String.format(Locale.US, "%26s: %s\n", "ScanningMainEventFlashPageCorruptedCount", mScanningMainEventFlashPageCorruptedCount);
        debugInfo +=  String.format(Locale.US, "%26s: %s\n", "ScanningMainAndBackupEventFlashPageCorruptedCount", mScanningMainAndBackupEventFlashPageCorruptedCount);
        debugInfo +=  String.format(Locale.US, "%26s: %s\n", "ScanningMainDynamicBufferCorruptedCount", mScanningMainDynamicBufferCorruptedCount);
        debugInfo +=  String.format(Locale.US, "%26s: %s\n", "ScanningMainAndBackupDynamicBufferCorruptedCount", mScanningMainAndBackupDynamicBufferCorruptedCount);
        return debugInfo;
    }

    protected String getDebugInfoCapConfiguration(){

        String debugInfo = "\n------------------------------ Cap Configuration -------------------------------\n\n";
        debugInfo +=   String.format(Locale.US, "%26s: %s\n", "Start Mode", mECapConfiguration.GetStartModeStr());
        debugInfo +=   String.format(Locale.US, "%26s: %s\n", "Event Filter Minutes", mECapConfiguration.GetEventFilterMinutes());
        debugInfo +=   String.format(Locale.US, "%26s: %s\n", "Record Close Events Enabled", convertToYesNo(mECapConfiguration.IsRecordingCloseEventsEnabled()));
        debugInfo +=   String.format(Locale.US, "%26s: %s\n", "Force Start With Cap On Bottle Enabled", convertToYesNo(mECapConfiguration.IsForceStartWithCapoOnBottleEnabled()));
        debugInfo +=   String.format(Locale.US, "%26s: %s\n", "Started with Buffers", convertToYesNo(mECapConfiguration.IsStartedWithBuffers()));
        return debugInfo;
    }

    protected String getDebugInfoQA(){
        String debugInfo = "\n------------------------------ QA -------------------------------\n\n";
        // The first row is the combined isTagQAPassed result; the rows after it show each input,
        // plus short circuit, which the combined result does not use.
        debugInfo +=   String.format(Locale.US, "%26s: %s\n", "QA", convertToPassedFailed(isTagQAPassed()) );
        debugInfo +=   String.format(Locale.US, "%26s: %s\n", "Tag ID QA", convertToPassedFailed(isTagIDSet()));
        debugInfo +=   String.format(Locale.US, "%26s: %s\n", "Heart Beat QA", convertToPassedFailed(isHeartBeatTimerQATestPassed()));
        debugInfo +=   String.format(Locale.US, "%26s: %s\n", "IR Detected QA", convertToPassedFailed(isIRDectectionQATestPassed()));
        debugInfo +=   String.format(Locale.US, "%26s: %s\n", "IR Blocked QA", convertToPassedFailed(isIRBlockedQATestPassed()));
        debugInfo +=   String.format(Locale.US, "%26s: %s\n", "Short Circuit QA", convertToPassedFailed(isShortCircuitQATestPassed()));
        debugInfo +=   String.format(Locale.US, "%26s: %s\n", "Vibration Detected QA", convertToPassedFailed(isVibrationSensorQATestPassed()));
        debugInfo +=   String.format(Locale.US, "%26s: %s\n", "NFC Command QA", convertToPassedFailed(isNFCCommandQATestPassed()));
        // The leading newline separates this counter from the pass/fail rows above it.
        debugInfo +=   String.format(Locale.US, "\n%26s: %s\n", "Heart Beat Timer QA Count", getQAHeartBeatTimerCount() );
        return debugInfo;
    }

    protected String getDebugInfoIRSensorInfo(){
        String debugInfo = "";
        // Without sensor info the section still prints its banner, so the report has the same
        // sections either way.
        if(getECapIRDectionSensorInfo() != null) {
            debugInfo = "\n------------------- IR Sensor Info -------------------\n\n" + getECapIRDectionSensorInfo().toString();
        }else{
            debugInfo = "\n------------------- IR Sensor Info -------------------\n\n";
        }
        return debugInfo;
    }

    protected String getDebugInfoOperationConfiguarion(){
        String debugInfo = "\n------------------- Operation Configuarion -------------------\n\n";
        // Each row reads a flag or multiplier from the configuration object built from the
        // configuration byte and NFC wait timing.
        debugInfo +=  String.format(Locale.US, "%26s: %s\n", "IMCRFIDBackoffPacketSendEnabled", convertToYesNo(getOperationConfiguration().isIMCRFIDBackoffPacketSendEnabled()));
        debugInfo +=  String.format(Locale.US, "%26s: %s\n", "IsRestartFromPowerCycleEnabled", convertToYesNo(getOperationConfiguration().isRestartFromPowerCycleEnabled()));
        debugInfo +=  String.format(Locale.US, "%26s: %s\n", "IMCRFIDCommEnabledEnabled", convertToYesNo(getOperationConfiguration().isIMCRFIDCommEnabledEnabled()));
        debugInfo +=  String.format(Locale.US, "%26s: %s\n", "IMCRFIDCommFastSpeedEnabled", convertToYesNo(getOperationConfiguration().isIMCRFIDCommFastSpeedEnabled()));
        debugInfo +=  String.format(Locale.US, "%26s: %s\n", "IMCNFCNDEFEnabled", convertToYesNo(getOperationConfiguration().isIMCNFCNDEFEnabled()));
        debugInfo +=  String.format(Locale.US, "%26s: %s\n", "IMCAuthOnPrivateKeyFailEnabled", convertToYesNo(getOperationConfiguration().isIMCAuthOnPrivateKeyFailEnabled()));
        debugInfo +=  String.format(Locale.US, "%26s: %s\n", "VDDMinReachedCheckEnabled", convertToYesNo(getOperationConfiguration().isVDDMinReachedCheckEnabled()));
        debugInfo +=  String.format(Locale.US, "%26s: %s\n", "DontUseWTXForCommands", convertToYesNo(getOperationConfiguration().isDontUseWTXForCommandsEnabled()));
        debugInfo +=  String.format(Locale.US, "%26s: %s\n", "AlwaysUseWTXForCommands", convertToYesNo(getOperationConfiguration().isAlwaysUseWTXForCommandsEnabled()));
        debugInfo +=  String.format(Locale.US, "%26s: %s\n", "StartCommandWTXMultiplier", getOperationConfiguration().getStartCommandWTXMulitplier());
        debugInfo +=  String.format(Locale.US, "%26s: %s\n", "StopCommandWTXMultiplier", getOperationConfiguration().getStopCommandWTXMulitplier());
        debugInfo +=  String.format(Locale.US, "%26s: %s\n", "QACommandsWTXMultiplier", getOperationConfiguration().getQACommandsWTXMulitplier());
        debugInfo +=  String.format(Locale.US, "%26s: %s\n", "DefaultCommandWTXMultiplier", getOperationConfiguration().getDefaultCommandWTXMulitplier());
        debugInfo +=  String.format(Locale.US, "%26s: %s\n", "ATSFWI", getOperationConfiguration().getATSFWI());
        return debugInfo;
    }

    protected String getDebugInfoTagFileSystem(){

        String debugInfo = "\n------------------- Tag File System -------------------\n\n";
        // Totals come first, then one row per page; compression ratios are formatted through
        // AppUtils.formatPercentage.
        debugInfo +=  String.format(Locale.US, "%26s: %s\n", "Page Count",  mTagFileSystem.GetPageCount());
        debugInfo +=  String.format(Locale.US, "%26s: %s\n", "Total Compresed Event Data Bit Count",  mTagFileSystem.GetTotalCompressedDoseEventDataBitCount());
        debugInfo +=  String.format(Locale.US, "%26s: %s\n", "Total Uncompresed Event Data Bit Count",  mTagFileSystem.GetUncompressedDoseEventDataBitCount());
        debugInfo +=  String.format(Locale.US, "%26s: %s\n", "Compression Percentage (%)",  AppUtils.formatPercentage(mTagFileSystem.GetTotalDoseEventCompressionRatio()));

        debugInfo += "\n";
        // These header columns line up with the left-aligned widths 7, 10, 12, 10 and 8 in the row
        // format below.
        debugInfo += String.format(Locale.US, "Index  PageType  EventCount  BitCount  CRatio  Status\n" );
        int i = 0;
        // Rows follow the order of GetPagesOrderedByIndex, and i numbers them from 0 by position,
        // not from any value stored in the page.
        for(MedicDataPage page : mTagFileSystem.GetPagesOrderedByIndex())
        {
            debugInfo += String.format(Locale.US, "%-7d%-10s%-12d%-10d%-8s%s\n", i, page.GetPageTypeStr() ,page.GetDoseEventCount(), page.GetDataBitCount(), AppUtils.formatPercentage(page.GeDoseEventCompressionRatio() ), page.GetStatusStr() );
            i+= 1;
        }

        return debugInfo;
    }

    protected String getDebugInfoBTLEState(){
        String debugInfo = "\n------------------- BTLE State -------------------\n\n";
        debugInfo +=  String.format(Locale.US, "%26s: %s\n", "Known BTLE State",  GetKnownBTLEState());
        return debugInfo;
    }

    protected String getDebugInfoTagBuffers(){
        String debugInfo = "\n------------------- Tag Buffers -------------------\n\n";
        // Values are printed through %s, so a null buffer shows as the text null.
        debugInfo +=  String.format(Locale.US, "%26s: %s\n", "Package ID", getPackageID());
        debugInfo +=  String.format(Locale.US, "%26s: %s\n", "Kit ID", getKitID());
        debugInfo +=  String.format(Locale.US, "%26s: %s\n", "Subject ID", getPatientID());
        debugInfo +=  String.format(Locale.US, "%26s: %s\n", "Site ID", getSiteID());
        debugInfo +=  String.format(Locale.US, "%26s: %s\n", "Study ID", getStudyID());
        debugInfo +=  String.format(Locale.US, "%26s: %s\n", "Custom Data1", getCustomData1());
        debugInfo +=  String.format(Locale.US, "%26s: %s\n", "Custom Data2", getCustomData2());
        debugInfo +=  String.format(Locale.US, "%26s: %s\n", "ECM Label", getECMLabel());
        debugInfo +=  String.format(Locale.US, "%26s: %s\n", "Manufactuere Info", getManufacturerInfo());
        return debugInfo;
    }

    protected String getDebugInfoTagEvents(){
        String debugInfo = "\n------------------- Tag Events -------------------\n\n";

        // With no events, only the section banner is returned, without the column header.
        if(! getMedicDoseEvents().isEmpty()) {
            debugInfo += String.format(Locale.US, "Index   Type   GC          EventTimeStamp\n");
            // Row numbers start at 1, and every row is labelled Open.
            int eventIndex = 1;
            for (MedicDoseEvent event : getMedicDoseEvents()) {
                // Event timestamps are shown in the JVM's default time zone, looked up by its id.
                DateTime openTimeStampDateTime = new DateTime(event.getTimestamp(), DateTimeZone.forID(TimeZone.getDefault().getID()) );
                debugInfo += String.format(Locale.US, "%-8s%-7s%-12s%s\n", eventIndex, "Open", event.getDoseGlobalCount(), openTimeStampDateTime.toString("EE MMM dd', 'yyyy'   'kk:mm:ss aa") );
                eventIndex += 1;
            }
        }
        return debugInfo;
    }


    @Override
    public String getDebugInfo() {
        // Sections are concatenated in this fixed order, and each one begins with its own banner,
        // so reordering these lines reorders the report.
        String debugInfo = getDebugInfoVersioning();
        debugInfo += getDebugInfoGeneralStateStatusFlags();
        debugInfo += getDebugInfoGeneralState();
        debugInfo += getDebugInfoUseTracking();
        debugInfo += getDebugInfoMemoryInformation();
        debugInfo += getDebugInfoCapConfiguration();
        debugInfo += getDebugInfoQA();
        debugInfo += getDebugInfoIRSensorInfo();
        debugInfo += getDebugInfoOperationConfiguarion();
        debugInfo += getDebugInfoTagFileSystem();
        debugInfo += getDebugInfoBTLEState();
        debugInfo += getDebugInfoTagBuffers();
        debugInfo += getDebugInfoTagEvents();
        return debugInfo;
    }

    @Override
    public List<ECMTimeEvent> getDoseEvents() {
        // Returns a new list on each call, so adding to or removing from it leaves the message's
        // own events unchanged; the event objects themselves are shared.
        List<ECMTimeEvent> doseEvents = new ArrayList<>();
        for(MedicDoseEvent doseEvent : getMedicDoseEvents()){
            doseEvents.add(doseEvent);
        }
        return doseEvents;
    }

    /**
     * Fixed answers that ignore the tag data: 0 max events, no expected event count, not
     * configured, 0 use counts remaining, grid-line test passed and a constant product name.
     */
    @Override
    protected int getMaxEventCount() {
        return 0;
    }

    @Override
    public Boolean isRecording()
    {
        // True only for codes 4 and 13, labelled "Started, recording" and "Restarted, recording";
        // 0x4 and 0xD are the same numbers written in hex.
        if(mTagLCState == 0x4 || mTagLCState == 0xD)
        {
            return true;
        }
        return false;
    }

    @Override
    protected Integer getExpectedEventCount() {

        return null;
    }

    @Override
    protected boolean isTagConfigured() {
        return false;
    }

    @Override
    protected int getUseCountsRemaining() {
        return 0;
    }

    @Override
    public boolean isGridLineConfigTestPassed() {
        return true;
    }

    @Override
    protected String getProductName() {
        return "ECapData";
    }

    @Override
    protected XMLElement addDoseEvents(XMLElement dataElement) {
        // Each dose event becomes one time_event child holding timestamp and unadjusted_timestamp,
        // in list order; the element passed in is filled and then returned.
        for(ECMTimeEvent event : getMedicDoseEvents()){
            XMLElement ele = dataElement.addElement("time_event");
            ele.addElement("timestamp", event.getTimestamp() );
            ele.addElement("unadjusted_timestamp", event.getUnadjustedTimestamp());
        }
       return dataElement;
    }

    /**
     * Fixed at 0 for this message.
     */
    @Override
    public int getMaxUserDayRunCount() { return 0; }

    @Override
    protected JSONBuilder addDoseEvents(JSONBuilder dataElement) {
        // Events are gathered into a list stored under dose_events; with no events the key still
        // gets an empty list.
        ArrayList<JSONBuilder> events = new ArrayList<>();
        for(ECMTimeEvent event : getMedicDoseEvents()){
            JSONBuilder ele = new JSONBuilder();
            ele.put("timestamp", event.getTimestamp());
            ele.put("unadjusted_timestamp", event.getUnadjustedTimestamp());
            events.add(ele);
        }
        dataElement.put("dose_events", events);

        return dataElement;
    }


    @Override
    public boolean isECMStarted() {
        // Started covers the six codes labelled Started or Restarted in getTagLCStateString: 3, 4,
        // 5, 12, 13 and 14.
        return mTagLCState == 3 ||
                mTagLCState == 4 ||
                mTagLCState == 5 ||
                mTagLCState == 12  ||
                mTagLCState == 13  ||
                mTagLCState == 14;
    }

    @Override
    public boolean isECMStoped() {
        // Stopped covers the Stopped codes 6 to 11, plus 0 (Power On), 1 (Reset) and 255
        // (Programmed, not used). Code 2 (Power Cycle) and any unknown code are in neither set, so
        // both isECMStarted and isECMStoped return false for them.
        return mTagLCState == 0 ||
                mTagLCState == 1 ||
                mTagLCState == 6 ||
                mTagLCState == 9  ||
                mTagLCState == 8  ||
                mTagLCState == 7  ||
                mTagLCState == 255 ||
                mTagLCState == 11 ||
                mTagLCState == 10;
    }


        /**
         * Returns null, so callers get no tag label from this message.
         */
        @Override
    public String getTagLabel()  {

        return null;
    }

    /**
     * A constant label, the same for every message regardless of tag data.
     */
    @Override
    public String getConfigLabel() {
        return "Generic eCap@#ecap33h100f100.14.140@#1<2-1-30>";
    }

    /**
     * Together with isMedicECM, marks this message as an eCap ECM and not a Medic ECM.
     */
    @Override
    public boolean isECapECM() {
        return true;
    }

    @Override
    public boolean isMedicECM() {
        return false;
    }

    /**
     * Passes the configuration byte and NFC wait timing straight to the base class and adds no
     * behaviour; as a non-static inner class, each instance is tied to its enclosing message.
     */
    class DemoECapNFCBTLEOperationConfiguration extends ECapNFCBTLEOperationConfiguration{

        protected DemoECapNFCBTLEOperationConfiguration(int operationConfigurationByte, int nfcWaitTimingConfiguration) {
            super(operationConfigurationByte, nfcWaitTimingConfiguration);
        }
    }

    /**
     * Same thin wrapper, here for the operation state byte.
     */
    class DemoECapNFCBTLEOperationState extends ECapNFCBTLEOperationState{

        protected DemoECapNFCBTLEOperationState(int operationStateByte) {
            super(operationStateByte);
        }
    }

}
