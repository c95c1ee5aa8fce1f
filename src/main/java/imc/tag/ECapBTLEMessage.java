/*
 * Wraps the values of a payload parser as one message. The constructor copies the lifecycle state,
 * counters, QA results, configuration and memory diagnostics into fields. It builds the operation
 * configuration and operation state objects from raw bytes, then turns the parsed event counts
 * into timestamped dose events. Predicates read the lifecycle code to report started, stopped and
 * recording, and the QA flags to report QA status. The debug-section builders format these values
 * as aligned text, getDebugInfo joins them in a fixed order, and the two addDoseEvents overloads
 * export the events to XML and JSON. The fields declared here are assigned only in the
 * constructor.
 */
package imc.tag;

import android.icu.util.TimeZone;
import android.os.Build;

import imc.api.ECMTimeEvent;
import imc.api.ECapData;
import imc.tag.exports.JSONBuilder;
import imc.tag.exports.XMLElement;
import imc.tag.utils.AppUtils;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Message type reporting itself as an eCap device (isECapECM true, isMedicECM false); several
 * inherited limits are answered with fixed values rather than tag data.
 */
public class ECapBTLEMessage extends ECMMessage implements ECapData {

    /**
     * Raw lifecycle state code; getTagLCStateString, isECMStarted, isECMStoped and isRecording all
     * switch on this one value.
     */
    private int mTagLCState;
    private ECapNFCBTLEStateStatusFlags mECapNFCBTLEStateStatusFlags;
    /**
     * Nullable day count; getWarrantyExpirationTimeStamp returns null when it is null, otherwise
     * converts it to seconds.
     */
    private Integer mWarrantyExpirationDayCount;
    private int mTotalCapEventCount;
    private int mMaxTotalEventCount;
    private int mMaxActiveMinuteCount;
    /**
     * Nullable day count turned into seconds by getStartedExpirationDateTimestamp; null means no
     * date, and the debug output prints "None".
     */
    private Integer mStartedExpirationDate;
    private int mEEPROMStatusByte;
    private int mEEPROMReWriteErrorCount;
    private int mEEPROMImportantInfoMemoryRecoverCount;
    private int mEEPROMRefreshCount;
    private int mFlashWriteErrorCount;
    private int mFlashWriteMaxRetryReachedCount;
    private MedicTagFileSystem mTagFileSystem;
    private int mKnownBTLEState;
    private int mScanningMainEventFlashPageCorruptedCount;
    private int mScanningMainAndBackupEventFlashPageCorruptedCount;
    private int mScanningMainDynamicBufferCorruptedCount;
    private int mScanningMainAndBackupDynamicBufferCorruptedCount;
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
     * Built in the constructor from the operation configuration byte and the NFC wait timing
     * value, so it is never null once construction returns.
     */
    private ECapNFCBTLEOperationConfiguration mECapNFCBTLEOperationConfiguration;
    /**
     * Built from the operation state byte; the debug flags section reads its event-memory-full
     * bit.
     */
    private ECapNFCBTLEOperationState mECapNFCBTLEOperationState;
    private ECapIRDetectSensorInfo mECapIRDetectSensorInfo;

    /**
     * Copies each parsed value into a field before calling processRawEventInfo, so that all parser
     * data has been stored before any dose events are added.
     */
    protected ECapBTLEMessage(ECapBTLEPayloadParser btleMessage,
                              int tagRawID, int useCount, Long startTimestamp){

        // The parent stores the raw ID, use count and start timestamp; processRawEventInfo later
        // reads the start timestamp back through getStartTimestamp.
        super(btleMessage, tagRawID, useCount, startTimestamp);
        mTagLCState = btleMessage.getTagLCState();
        mECapNFCBTLEStateStatusFlags = btleMessage.getStateStatusFlags();
        mWarrantyExpirationDayCount = btleMessage.getWarrantyExpirationDayCount();
        mTotalCapEventCount = btleMessage.getTotalCapEvent();
        mMaxTotalEventCount = btleMessage.getMaxTotalEventCount();
        mMaxActiveMinuteCount = btleMessage.getMaxActiveMinuteCount();
        mStartedExpirationDate = btleMessage.getStartedExpirationDate();
        mEEPROMStatusByte = btleMessage.GetEEPROMStatusByte();
        mEEPROMReWriteErrorCount = btleMessage.GetEEPROMReWriteErrorCount();
        mEEPROMImportantInfoMemoryRecoverCount = btleMessage.GetEEPROMImportantInfoMemoryRecoverCount();
        mEEPROMRefreshCount = btleMessage.getEEPROMRefreshCount();
        mFlashWriteErrorCount = btleMessage.GetFlashWriteErrorCount();
        mFlashWriteMaxRetryReachedCount = btleMessage.GetFlashWriteMaxRetryReachedCount();
        mTagFileSystem = btleMessage.GetTagFileSystem();
        mKnownBTLEState = btleMessage.GetKnownBTLEState();
        mScanningMainEventFlashPageCorruptedCount = btleMessage.getScanningMainEventFlashPageCorruptedCount();
        mScanningMainAndBackupEventFlashPageCorruptedCount = btleMessage.getScanningMainAndBackupEventFlashPageCorruptedCount();
        mScanningMainDynamicBufferCorruptedCount = btleMessage.getScanningMainDynamicBufferCorruptedCount();
        mScanningMainAndBackupDynamicBufferCorruptedCount = btleMessage.getScanningMainAndBackupDynamicBufferCorruptedCount();
        mECapConfiguration = btleMessage.getECapConfiguration();
        mQAHeartBeatTimerCount = btleMessage.getQAHeartBeatTimerCount();
        mHeartBeatTimerQATestPassed = btleMessage.isHeartBeatTimerQATestPassed();
        mShortCircuitQATestPassed = btleMessage.isShortCircuitQATestPassed();
        mIRDectectionQATestPassed = btleMessage.isIRDectectionQATestPassed();
        mIRBlockedQATestPassed = btleMessage.isIRBlockedQATestPassed();
        mVibrationSensorQATestPassed = btleMessage.isVibrationSensorQATestPassed();
        mNFCCommandQATestPassed = btleMessage.isNFCCommandQATestPassed();
        mTemperatureState = btleMessage.getMedicECapTemperatureState();
        // Wraps the raw configuration byte and the NFC wait timing in an object whose getters the
        // operation configuration debug section calls.
        mECapNFCBTLEOperationConfiguration = new ECapNFCBTLEOperationConfiguration(
                btleMessage.getOperationConfigurationByte(), btleMessage.getNFCWaitTimingConfiguration());
        mECapNFCBTLEOperationState = new ECapNFCBTLEOperationState(btleMessage.getOperationStateByte());
        mECapIRDetectSensorInfo = btleMessage.getECapIDDectionSensorInfo();
        // Must stay last: it turns event counts into dose events, and getDebugInfoTagEvents and
        // the export methods list those events afterwards.
        processRawEventInfo();
    }

    @Override
    public String getECMID() {
        // Joins the raw tag ID and the use count with a "-BR" separator; for example, raw ID 1234
        // and use count 2 give "1234-BR2". Locale.US keeps the digits ASCII whatever the device
        // locale.
        return String.format(Locale.US,"%s-BR%d", String.valueOf(getTagRawID()), getUseCount());
    }

    @Override
    public boolean isMedicECM() {
        return false;
    }

    @Override
    public boolean isECapECM() {
        return true;
    }

    @Override
    protected String getProductName() {
        return "ECapData";
    }

    protected int getTagLCState() {
        return mTagLCState;
    }

    /**
     * Maps the lifecycle code to a readable label; any code not listed, such as 0x10, falls
     * through to "Unknown".
     */
    public String getTagLCStateString() {

        switch (mTagLCState) {
            case 0xFF: return "Programmed, not used";
            case 0x00: return "Power On";
            case 0x01: return "Reset";
            case 0x02: return "Power Cycle";
            case 0x03: return "Started, not recording";
            case 0x04: return "Started, recording";
            case 0x05: return "Started (PC)";
            case 0x06: return "Stopped (Button)";
            case 0x07: return "Stopped (Command)";

            case 0x08: return "Stopped (Max Event Count Reached)";
            case 0x09: return "Stopped (Max Active Time Reached)";

            case 0x0A: return "Stopped (Min VDD Reached)";
            case 0x0B: return "Stopped (PC)";
            case 0x0C: return "Restarted, not recording";
            case 0x0D: return "Restarted, recording";
            case 0x0E: return "Restarted (PC)";

            default: return "Unknown";
        }
    }


    /**
     * Converts each recorded event count into a dose event with two timestamps: one from the
     * nominal period and one from the measured average time per count. Nothing is added when the
     * start time or the count list is missing, when the tag data is not sane, or when the time per
     * count could not be computed.
     */
    private void processRawEventInfo(){

        // Each guard returns early without adding events; the later arithmetic unboxes the start
        // timestamp and iterates the list, so neither may be null past this point.
        if(getStartTimestamp() == null || getEventCounts() == null || !isTagDataSane()){
            return;
        }

        // The returned object carries both the average time per count and a status type; the
        // status is stored with every event added below.
        TimePerGC timePerGC = computeTimePerGC();
        if (timePerGC.getType() == TimePerGC.STATUS.TIME_PER_GC_REFERENCE_CORRUPTION_ERROR_RC){

            // Time per GC can not be computed because of timestamp corruption.
            return;
        }
        double evenPeriodAverage = timePerGC.getTimePerGc();
        long nominalPrice = getNominalPrice();
        long startTimestamp = getStartTimestamp();

        int index = 0;
        // The index tracks the position in the list, not the number of events added, so later
        // events keep their original positions when some counts are null.
        for (Integer eventCount : getEventCounts()){

            if(eventCount != null){

                // Timestamp from the nominal period and from the measured average period
                long nominalTimestamp = startTimestamp + Math.round((double) eventCount * nominalPrice);
                // Worked example: start 1000, count 3, nominal period 60 and average 59.5 give a
                // nominal timestamp of 1000 + 180 = 1180 and an open timestamp of 1000 +
                // round(178.5) = 1179.
                long openTimestamp = startTimestamp + Math.round((double) eventCount * evenPeriodAverage);
                addDoseEvent(index, 1, 1, nominalTimestamp, openTimestamp, timePerGC.getType());
            }
            // Incremented for null entries too, which is why it sits outside the null check.
            index++;
        }
    }

    /**
     * Integer division by 1440 minutes per day truncates, so 2879 active minutes count as 1 day.
     */
    protected int getActiveDayCount(){
        return getActiveMinuteCount() / 1440;
    }

    protected int getMaxActiveMinuteCount(){
        return mMaxActiveMinuteCount;
    }

    /**
     * Requires a set tag ID and five of the six stored QA flags; the short-circuit result is shown
     * in getDebugInfoQA but does not enter this check.
     */
    @Override
    public boolean isTagQAPassed() {
        return  isTagIDSet() && isHeartBeatTimerQATestPassed()
                && isIRDectectionQATestPassed()
                && isIRBlockedQATestPassed() && isVibrationSensorQATestPassed()
                && isNFCCommandQATestPassed();
    }

    /**
     * Fixed answers for this message type: the grid line test always passes and the maximum event
     * count is 0.
     */
    @Override
    public boolean isGridLineConfigTestPassed() {
        return true;
    }

    @Override
    protected int getMaxEventCount() {
        return 0;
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

    /**
     * Adds a started-tag requirement on top of the tag QA checks, so a tag that passes QA but has
     * not started still fails here.
     */
    @Override
    protected boolean isMedicQAPassed() {
        return isTagQAPassed() && isTagStarted();
    }

    protected int getTotalCapEventCount() {
        return mTotalCapEventCount;
    }

    protected int getMaxTotalEventCount() {
        return mMaxTotalEventCount;
    }

    /**
     * Reads the decimal digits of the tag data version as a hexadecimal number; for example,
     * version 12 becomes "12", which parses as 18.
     */
    @Override
    public BigInteger getTagAgeCount() {
        return new BigInteger(Integer.toString(getTagDataVersion()), 16);
    }

    /**
     * Fixed values for this type: no maximum user day run count (0) and no expected event count
     * (null).
     */
    @Override
    public int getMaxUserDayRunCount() {
        return 0;
    }

    @Override
    protected Integer getExpectedEventCount() {
        return null;
    }

    /**
     * Converts the stored day count to seconds by adding the number of days times DAY_IN_SECONDS
     * to the YEAR_2009_DATE_OFFSET_SECONDS base; the result is in seconds, not milliseconds.
     */
    protected Long getStartedExpirationDateTimestamp(){

        return mStartedExpirationDate != null ? AppUtils.YEAR_2009_DATE_OFFSET_SECONDS +
                (mStartedExpirationDate * AppUtils.DAY_IN_SECONDS) : null;
    }

    /**
     * Same day-to-seconds conversion as the started expiration date; getDebugInfoUseTracking
     * multiplies the result by 1000 before handing it to DateTime.
     */
    protected Long getWarrantyExpirationTimeStamp(){

        return mWarrantyExpirationDayCount != null ? AppUtils.YEAR_2009_DATE_OFFSET_SECONDS +
                (mWarrantyExpirationDayCount * AppUtils.DAY_IN_SECONDS) : null;
    }

    protected int GetKnownBTLEState() {
        return mKnownBTLEState;
    }

    /**
     * Codes 3 to 5 and 12 to 14 count as started. Power Cycle (2) and unlisted codes make this
     * false and also make isECMStoped false, so both can be false at once.
     */
    @Override
    public boolean isECMStarted() {

        switch (mTagLCState){
            case 3: // Started, not recording
            case 4: // Started, recording
            case 5: //Started by PC
            case 12: //Restarted, not recording
            case 13: //Restarted, recording
            case 14: //Restarted by PC
                return true;
        }
        return false;
    }

    /**
     * Power On, Reset, Programmed-not-used and the stop codes 6 to 11 count as stopped; no code is
     * both started and stopped.
     */
    @Override
    public boolean isECMStoped() {

        switch (mTagLCState){
            case 0:  // Power On
            case 1:  // Reset
            case 0xFF:  // Programmed, not used

            case 6:  // Stopped (Button)
            case 7:  // Stopped (Command)
            case 8:  // Stopped (Max Event Count Reached)
            case 9:  // Stopped (Max Active Time Reached)
            case 10: // Stopped (Min VDD Reached)
            case 11: // Stopped (PC)
                return true;
        }
        return false;
    }

    /**
     * Always reports the tag as not configured for this message type.
     */
    @Override
    protected boolean isTagConfigured() {
        return false;
    }

    protected int GetEEPROMRefreshCount(){
        return mEEPROMRefreshCount;
    }

    protected ECapNFCBTLEOperationConfiguration getOperationConfiguration(){
        return mECapNFCBTLEOperationConfiguration;
    }

    protected ECapIRDetectSensorInfo getECapIRDectionSensorInfo(){
        return mECapIRDetectSensorInfo;
    }

    @Override
    public ECapNFCBTLEStateStatusFlags getStateStatusFlags() {
        return mECapNFCBTLEStateStatusFlags;
    }

    public ECapConfiguration getECapConfiguration() {
        return mECapConfiguration;
    }

    @Override
    public MedicECapTemperatureState getTemperatureState() {
        return mTemperatureState;
    }

    /**
     * Each line uses "%26s: %s", which right-aligns the label in 26 columns; longer labels are not
     * cut off and simply push the value to the right.
     */
    protected String getDebugInfoVersioning(){

        String debugInfo = "------------------- Versioning -------------------\n";
        debugInfo += String.format(Locale.US,"%26s: %s\n",
                "Firmware Version", getFirmwareVersion());
        debugInfo += String.format(Locale.US,"%26s: %s\n",
                "Firmware Sub Version", getFirmwareSubVersion());
        debugInfo += String.format(Locale.US,"%26s: %s\n",
                "APIVersion", getDataAPIVersion());
        debugInfo += String.format(Locale.US,"%26s: %s\n",
                "Tag Data Version (TDV)", getTagDataVersion());

        return debugInfo;
    }

    /**
     * Every flag comes from the status flag object copied in the constructor, except the last
     * line, which comes from the operation state object.
     */
    protected String getDebugInfoGeneralStateStatusFlags(){
        //General State and Status Flags
        String debugInfo = "\n------------------- General State Status Flags -------------------\n\n";
        // convertToYesNo turns each boolean into its text form, so the section shows one labelled
        // line per flag.
        debugInfo += String.format(Locale.US,"%26s: %s\n",
                "HeartBeatNotStartedError", convertToYesNo(getStateStatusFlags().
                        isHeartBeatNotStartedErrorPresent()));
        debugInfo += String.format(Locale.US,"%26s: %s\n",
                "CapNotOnBottleStartError", convertToYesNo(getStateStatusFlags().
                        isCapNotNotOnBottleStartErrorPresent()));
        debugInfo += String.format(Locale.US,"%26s: %s\n",
                "PFMOpcodeMD2Failed", convertToYesNo(getStateStatusFlags().
                        isPFMOpcodeMD2FailedErrorPresent()));
        debugInfo += String.format(Locale.US,"%26s: %s\n",
                "HLVDMinVDDReachedError", convertToYesNo(getStateStatusFlags().
                        isHLVDMinVDDReachedErrorPresent()));

        debugInfo += String.format(Locale.US,"%26s: %s\n",
                "CommandCRCAvailable", convertToYesNo(getStateStatusFlags().
                        isCommandCRCAvailable()));
        debugInfo += String.format(Locale.US,"%26s: %s\n",
                "LastCommandCRCFailedError", convertToYesNo(getStateStatusFlags().
                        isLastCommandCRCFailedErrorPresent()));

        debugInfo += String.format(Locale.US,"%26s: %s\n",
                "LastCommandFormatFailedError", convertToYesNo(getStateStatusFlags().
                        isLastCommandFormatFailedErrorPresent()));
        debugInfo += String.format(Locale.US,"%26s: %s\n",
                "LastCommandMaxByteCountReached", convertToYesNo(getStateStatusFlags().
                        isLastCommandMaxByteCountReachedPresent()));
        debugInfo += String.format(Locale.US,"%26s: %s\n",
                "LastCommandTagIDMismatch", convertToYesNo(getStateStatusFlags().
                        isLastCommandTagIDMismatchErrorPresent()));
        debugInfo += String.format(Locale.US,"%26s: %s\n",
                "LastCommandStateError", convertToYesNo(getStateStatusFlags().
                        isLastCommandStateErrorPresent()));
        debugInfo += String.format(Locale.US,"%26s: %s\n",
                "LastCommandInputNotValidError", convertToYesNo(getStateStatusFlags().
                        isLastCommandInputNotValidErrorPresent()));

        debugInfo += String.format(Locale.US,"%26s: %s\n",
                "LastCommandTagNotAuthorizedError", convertToYesNo(getStateStatusFlags().
                        isLastCommandTagNotAuthorizedErrorPresent()));
        debugInfo += String.format(Locale.US,"%26s: %s\n",
                "LastCommandTagNotAuthenticatedError", convertToYesNo(getStateStatusFlags().
                        isLastCommandTagNotAuthenticatedErrorPresent()));

        debugInfo += String.format(Locale.US,"%26s: %s\n",
                "LastCommandNotStartedMaxUseCountError", convertToYesNo(getStateStatusFlags().
                        isLastCommandNotStartedMaxUseCountErrorPresent()));

        debugInfo += String.format(Locale.US,"%26s: %s\n",
                "LastCommandNotStartedMaxEventCountError", convertToYesNo(getStateStatusFlags().
                        isLastCommandNotStartedMaxTotalEventCountErrorPresent()));

        debugInfo += String.format(Locale.US,"%26s: %s\n",
                "LastCommandNotStartedMaxActiveMinuteCountError", convertToYesNo(getStateStatusFlags().
                        isLastCommandNotStartedMaxActiveMinuteCountErrorPresent()));

        // The only line in this section not taken from getStateStatusFlags.
        debugInfo += String.format(Locale.US,"%26s: %s\n",
                "Event Memory Full", convertToYesNo(mECapNFCBTLEOperationState.isEventMemoryFull()));

        return debugInfo;
    }

    /**
     * Prints the lifecycle label, the start and stop times, and the counters; a missing start or
     * stop time prints "--".
     */
    protected String getDebugInfoGeneralState(){

        String debugInfo = "\n------------------- General State -------------------\n\n";
        debugInfo += String.format(Locale.US,"%26s: %s\n",
                "State", getTagLCStateString());

        String startTimestamp = "--";
        String stopTimestamp = "--";

        if(getStartTimestamp() != null){
            // Formats in the device default zone; in Joda's pattern, "kk" is the 1 to 24 hour and
            // "aa" the AM/PM marker, and the quoted text adds literal punctuation and spaces.
            startTimestamp = new DateTime(getStartTimestamp(),
                    DateTimeZone.getDefault()).toString("EE MMM dd', 'yyyy'   'kk:mm:ss aa");
        }

        if(getStopTimestamp() != null){
            stopTimestamp = new DateTime(getStopTimestamp(),
                    DateTimeZone.getDefault()).toString("EE MMM dd', 'yyyy'   'kk:mm:ss aa");
        }

        debugInfo +=  String.format(Locale.US,"%26s: %s\n",
                "Start Timestamp", startTimestamp);

        debugInfo += String.format(Locale.US,"%26s: %s\n",
                "Stop Timestamp", stopTimestamp);


        debugInfo += String.format(Locale.US,"%26s: %s\n",
                "Global Count", getGlobalCount());
        debugInfo += String.format(Locale.US,"%26s: %s\n",
                "Stop Global Count", getStopGlobalCount());
        debugInfo += String.format(Locale.US,"%26s: %s\n",
                "Active Minute Count", getActiveMinuteCount());
        debugInfo += String.format(Locale.US,"%26s: %s\n",
                "Start Active Minute Count", getStartActiveMinuteCount());
        debugInfo += String.format(Locale.US,"%26s: %s\n",
                "Event Count", getDoseCount());

        return debugInfo;
    }

    /**
     * Prints use, event and active-time counters next to their maxima, then the expiration dates
     * that are present.
     */
    protected String getDebugInfoUseTracking(){

        String debugInfo = "\n------------------- Use Tracking -------------------\n\n";
        debugInfo +=  String.format(Locale.US,"%26s: %s\n",
                "Use Count",getUseCount());
        debugInfo +=  String.format(Locale.US,"%26s: %s\n",
                "Max Use Count", getMaxUseCount());

        debugInfo +=  String.format(Locale.US,"%26s: %s\n",
                "Total Cap Event Count", getTotalCapEventCount());
        debugInfo +=  String.format(Locale.US,"%26s: %s\n",
                "Max Total Cap Event Count", getMaxTotalEventCount());

        debugInfo +=  String.format(Locale.US,"%26s: %s\n",
                "Active Day Count", getActiveDayCount());
        debugInfo +=  String.format(Locale.US,"%26s: %s\n",
                "Max Active Day Count", getMaxActiveMinuteCount() / 1440);


        // The started expiration date is printed as the raw seconds value, not as a formatted
        // date.
        if(getStartedExpirationDateTimestamp() != null){
            debugInfo +=  String.format(Locale.US,"%26s: %s\n",
                    "Start Expiration Date", getStartedExpirationDateTimestamp());
        }
        else
        {
            debugInfo +=  String.format(Locale.US,"%26s: %s\n",
                    "Start Expiration Date", "None");
        }

        // This value is passed to DateTime as is, which reads a long as milliseconds since the
        // epoch, and it is rendered in UTC.
        if(getMaxStartedExpirationDayCount() != null){

            DateTime dt = new DateTime(getMaxStartedExpirationDayCount(), DateTimeZone.UTC);
            debugInfo +=  String.format(Locale.US,"%26s: %s\n",
                    "Max Started Expiration Day Count", dt.toString("yyyy-MM-dd'T'HH:mm:ssZZ"));
        }
        if(getWarrantyExpirationTimeStamp() != null){
            // The warranty value is in seconds, so multiplying by 1000L gives the milliseconds
            // DateTime expects; the long literal keeps the product in long arithmetic.
            DateTime dt = new DateTime(getWarrantyExpirationTimeStamp() * 1000L, DateTimeZone.UTC);
            debugInfo +=  String.format(Locale.US,"%26s: %s\n",
                    "Warranty Expiration Date", dt.toString("yyyy-MM-dd'T'HH:mm:ssZZ"));
        }
        return debugInfo;
    }

    /**
     * Lists the sanity checks, then the raw EEPROM and flash counters, and finally the corruption
     * counts found while scanning the main and backup areas.
     */
    protected String getDebugInfoMemoryInformation(){

        String debugInfo = "\n------------------- Memory Information -------------------\n\n";
        debugInfo += String.format(Locale.US, "%26s: %s\n",
                "Tag ID Sane", convertToYesNo(isTagIDSane()));
        debugInfo += String.format(Locale.US, "%26s: %s\n",
                "EEPROM Sane", convertToYesNo(isEEPROMSane()));
        debugInfo += String.format(Locale.US, "%26s: %s\n",
                "Event Data Sane", convertToYesNo(isTagDataSane()));

        debugInfo += String.format(Locale.US, "%26s: %s\n",
                "EEPROM Status Byte", mEEPROMStatusByte);
        debugInfo += String.format(Locale.US, "%26s: %s\n",
                "EEPROM Write Count", getEEPROMWriteCount());

        debugInfo += String.format(Locale.US, "%26s: %s\n",
                "EEPROM ReWrite Error Count", mEEPROMReWriteErrorCount);
        debugInfo += String.format(Locale.US, "%26s: %s\n",
                "EEPROM Memory Recover Count", mEEPROMImportantInfoMemoryRecoverCount);
        debugInfo += String.format(Locale.US, "%26s: %s\n",
                "EEPROM Refresh Count", GetEEPROMRefreshCount());

        debugInfo += String.format(Locale.US, "%26s: %s\n",
                "Flash Write Error Count", mFlashWriteErrorCount);
        debugInfo += String.format(Locale.US, "%26s: %s\n",
                "Flash Write Max Retry Reached Count", mFlashWriteMaxRetryReachedCount);
        debugInfo += String.format(Locale.US, "%26s: %s\n",
                "Flash Write Count", getFlashWriteCount());

        debugInfo += String.format(Locale.US, "%26s: %s\n",
                "ScanningMainEventFlashPageCorruptedCount", mScanningMainEventFlashPageCorruptedCount);
        debugInfo += String.format(Locale.US, "%26s: %s\n",
                "ScanningMainAndBackupEventFlashPageCorruptedCount", mScanningMainAndBackupEventFlashPageCorruptedCount);
        debugInfo += String.format(Locale.US, "%26s: %s\n",
                "ScanningMainDynamicBufferCorruptedCount", mScanningMainDynamicBufferCorruptedCount);
        debugInfo += String.format(Locale.US, "%26s: %s\n",
                "ScanningMainAndBackupDynamicBufferCorruptedCount", mScanningMainAndBackupDynamicBufferCorruptedCount);

        return debugInfo;
    }

    /**
     * Reads the cap configuration copied from the parser and prints its start mode, event filter
     * minutes and three enabled options.
     */
    protected String getDebugInfoCapConfiguration(){

        String debugInfo = "\n------------------------------ Cap Configuration -------------------------------\n\n";

        debugInfo +=  String.format(Locale.US,"%26s: %s\n",
                    "Start Mode", mECapConfiguration.GetStartModeStr());
        debugInfo +=  String.format(Locale.US,"%26s: %s\n",
                    "Event Filter Minutes", mECapConfiguration.GetEventFilterMinutes());

        debugInfo +=  String.format(Locale.US,"%26s: %s\n",
                    "Record Close Events Enabled", convertToYesNo(mECapConfiguration.IsRecordingCloseEventsEnabled()));

        debugInfo +=  String.format(Locale.US,"%26s: %s\n",
                    "Force Start With Cap On Bottle Enabled", convertToYesNo(mECapConfiguration.IsForceStartWithCapoOnBottleEnabled()));
        debugInfo +=  String.format(Locale.US,"%26s: %s\n",
                    "Started with Buffers", convertToYesNo(mECapConfiguration.IsStartedWithBuffers()));

        return debugInfo;
    }

    /**
     * The aggregate line uses isTagQAPassed, while the lines below show each test, including short
     * circuit, which the aggregate leaves out.
     */
    protected String getDebugInfoQA(){

        String debugInfo = "\n------------------------------ QA -------------------------------\n\n";
        debugInfo +=  String.format(Locale.US,"%26s: %s\n",
                "QA", convertToPassedFailed(isTagQAPassed()));
        debugInfo +=  String.format(Locale.US,"%26s: %s\n",
                "Tag ID QA", convertToPassedFailed(isTagIDSet()));
        debugInfo +=  String.format(Locale.US,"%26s: %s\n",
                "Heart Beat QA", convertToPassedFailed(isHeartBeatTimerQATestPassed()));
        debugInfo +=  String.format(Locale.US,"%26s: %s\n",
                "IR Detected QA", convertToPassedFailed( isIRDectectionQATestPassed()));
        debugInfo +=  String.format(Locale.US,"%26s: %s\n",
                "IR Blocked QA", convertToPassedFailed( isIRBlockedQATestPassed()));
        debugInfo +=  String.format(Locale.US,"%26s: %s\n",
                "Short Circuit QA", convertToPassedFailed(isShortCircuitQATestPassed()));
        debugInfo +=  String.format(Locale.US,"%26s: %s\n",
                "Vibration Detected QA", convertToPassedFailed(isVibrationSensorQATestPassed()));
        debugInfo +=  String.format(Locale.US,"%26s: %s\n",
                "NFC Command QA", convertToPassedFailed(isNFCCommandQATestPassed()));
        // The leading "\n" sets the counter apart from the pass/fail lines with a blank line.
        debugInfo +=  String.format(Locale.US,"\n%26s: %s\n",
                "Heart Beat Timer QA Count", getQAHeartBeatTimerCount());

        return debugInfo;
    }

    /**
     * Adds the sensor info's own toString text only when the object is present; otherwise only the
     * heading is returned.
     */
    protected String getDebugInfoIRSensorInfo(){

        String debugInfo = "\n------------------- IR Sensor Info -------------------\n\n";

        if(getECapIRDectionSensorInfo() != null){

            debugInfo += getECapIRDectionSensorInfo().toString();
        }
        return debugInfo;
    }

    /**
     * The operation configuration object is created in the constructor, so these calls need no
     * null check; it prints the flags, then the numeric multipliers and ATSFWI.
     */
    protected String getDebugInfoOperationConfiguarion(){

        String debugInfo = "\n------------------- Operation Configuarion -------------------\n\n";
        debugInfo +=  String.format(Locale.US,"%26s: %s\n",
                "IMCRFIDBackoffPacketSendEnabled", convertToYesNo(
                        getOperationConfiguration().isIMCRFIDBackoffPacketSendEnabled()));
        debugInfo +=  String.format(Locale.US,"%26s: %s\n",
                "IsRestartFromPowerCycleEnabled", convertToYesNo(
                        getOperationConfiguration().isRestartFromPowerCycleEnabled()));
        debugInfo +=  String.format(Locale.US,"%26s: %s\n",
                "IMCRFIDCommEnabledEnabled", convertToYesNo(
                        getOperationConfiguration().isIMCRFIDCommEnabledEnabled()));
        debugInfo +=  String.format(Locale.US,"%26s: %s\n",
                "IMCRFIDCommFastSpeedEnabled", convertToYesNo(
                        getOperationConfiguration().isIMCRFIDCommFastSpeedEnabled()));

        debugInfo +=  String.format(Locale.US,"%26s: %s\n",
                "IMCNFCNDEFEnabled", convertToYesNo(
                        getOperationConfiguration().isIMCNFCNDEFEnabled()));
        debugInfo +=  String.format(Locale.US,"%26s: %s\n",
                "IMCAuthOnPrivateKeyFailEnabled", convertToYesNo(
                        getOperationConfiguration().isIMCAuthOnPrivateKeyFailEnabled()));
        debugInfo +=  String.format(Locale.US,"%26s: %s\n",
                "VDDMinReachedCheckEnabled", convertToYesNo(
                        getOperationConfiguration().isVDDMinReachedCheckEnabled()));

        debugInfo +=  String.format(Locale.US,"%26s: %s\n",
                "DontUseWTXForCommands", convertToYesNo(
                        getOperationConfiguration().isDontUseWTXForCommandsEnabled()));
        debugInfo +=  String.format(Locale.US,"%26s: %s\n",
                "AlwaysUseWTXForCommands", convertToYesNo(
                        getOperationConfiguration().isAlwaysUseWTXForCommandsEnabled()));

        debugInfo +=  String.format(Locale.US,"%26s: %s\n",
                "StartCommandWTXMultiplier", getOperationConfiguration().
                        getStartCommandWTXMulitplier());
        debugInfo +=  String.format(Locale.US,"%26s: %s\n",
                "StopCommandWTXMultiplier", getOperationConfiguration().
                        getStopCommandWTXMulitplier());
        debugInfo +=  String.format(Locale.US,"%26s: %s\n",
                "QACommandsWTXMultiplier", getOperationConfiguration().
                        getQACommandsWTXMulitplier());
        debugInfo +=  String.format(Locale.US,"%26s: %s\n",
                "DefaultCommandWTXMultiplier", getOperationConfiguration().
                        getDefaultCommandWTXMulitplier());
        debugInfo +=  String.format(Locale.US,"%26s: %s\n",
                "ATSFWI", getOperationConfiguration().
                        getATSFWI());

        return debugInfo;
    }

    /**
     * Prints the file system totals, then one table row for each page in index order.
     */
    protected String getDebugInfoTagFileSystem()  {
        String debugInfo = "\n------------------- Tag File System -------------------\n\n";
        debugInfo +=  String.format(Locale.US,"%26s: %s\n", "Page Count",
                mTagFileSystem.GetPageCount());
        debugInfo +=  String.format(Locale.US,"%26s: %s\n",
                "Total Compresed Event Data Bit Count",
                mTagFileSystem.GetTotalCompressedDoseEventDataBitCount());
        debugInfo +=  String.format(Locale.US,"%26s: %s\n",
                "Total Uncompresed Event Data Bit Count",
                mTagFileSystem.GetUncompressedDoseEventDataBitCount());
        debugInfo +=  String.format(Locale.US,"%26s: %s\n",
                "Compression Percentage (%)",
                AppUtils.formatPercentage(mTagFileSystem.GetTotalDoseEventCompressionRatio()));

        // The row counter starts at 0 and counts rows as printed; it is separate from any index
        // the page object holds.
        int i = 0;
        debugInfo += "\n";

        debugInfo += String.format(Locale.US,"Index  PageType  EventCount  BitCount  " +
                "CRatio  Status\n");
        for (MedicDataPage pageInfo : mTagFileSystem.GetPagesOrderedByIndex()){

            String pageType = pageInfo.GetPageTypeStr();
            String rc = AppUtils.formatPercentage(pageInfo.GeDoseEventCompressionRatio());

            // The left-aligned widths 7, 10, 12, 10 and 8 match the column headings above, so the
            // rows line up under them.
            debugInfo += String.format(Locale.US,"%-7d%-10s%-12d%-10d%-8s%s\n", i, pageType,
                    pageInfo.GetDoseEventCount(), pageInfo.GetDataBitCount(),
                    rc, pageInfo.GetStatusStr());
            i++;
        }
        return debugInfo;
    }

    protected String getDebugInfoBTLEState(){
        String debugInfo = "\n------------------- BTLE State -------------------\n\n";
        debugInfo +=  String.format(Locale.US,"%26s: %s\n", "Known BTLE State",
                GetKnownBTLEState());
        return debugInfo;
    }

    protected String getDebugInfoTagBuffers(){

        String debugInfo = "\n------------------- Tag Buffers -------------------\n\n";
        debugInfo +=  String.format(Locale.US,"%26s: %s\n",
                "Package ID", getPackageID());
        debugInfo +=  String.format(Locale.US,"%26s: %s\n",
                "Kit ID", getKitID());

        debugInfo +=  String.format(Locale.US,"%26s: %s\n",
                "Subject ID", getPatientID());
        debugInfo +=  String.format(Locale.US,"%26s: %s\n",
                "Site ID", getSiteID());

        debugInfo +=  String.format(Locale.US,"%26s: %s\n",
                "Study ID", getStudyID());
        debugInfo +=  String.format(Locale.US,"%26s: %s\n",
                "Custom Data1", getCustomData1());
        debugInfo +=  String.format(Locale.US,"%26s: %s\n",
                "Custom Data2", getCustomData2());
        debugInfo +=  String.format(Locale.US,"%26s: %s\n",
                "ECM Label", getECMLabel());
        debugInfo +=  String.format(Locale.US,"%26s: %s\n",
                "Manufactuere Info", getManufacturerInfo());

        return debugInfo;
    }

    /**
     * Lists each dose event with a 1-based index, its global count and its timestamp in the device
     * default zone; with no events, only the heading is returned.
     */
    protected String getDebugInfoTagEvents() {

        String debugInfo = "\n------------------- Tag Events -------------------\n\n";

        if (!getMedicDoseEvents().isEmpty()) {
            int i = 1;
            debugInfo += String.format(Locale.US, "Index   Type   GC          EventTimeStamp\n");

            for (MedicDoseEvent medicDoseEvent : getMedicDoseEvents()) {

                // android.icu.util.TimeZone exists only from API level N, so older devices read
                // the zone ID through java.util.TimeZone; either ID is then handed to Joda.
                String defaultTimezoneID = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                        ? TimeZone.getDefault().getID()
                        : java.util.TimeZone.getDefault().getID();

                // Uses the adjusted timestamp (getTimestamp); the unadjusted value appears only in
                // the XML and JSON exports.
                DateTime openTimestamp = new DateTime(medicDoseEvent.getTimestamp(),
                        DateTimeZone.forID(defaultTimezoneID));

                debugInfo += String.format(Locale.US, "%-8s%-7s%-12s%s\n",
                        i, "Open",  medicDoseEvent.getDoseGlobalCount(),
                        openTimestamp.toString("EE MMM dd', 'yyyy'   'kk:mm:ss aa"));
                i++;
            }
        }
        return debugInfo;
    }

    /**
     * Joins the section builders in a fixed order; each section after versioning starts with a
     * newline, which keeps a blank line between headings.
     */
    @Override
    public String getDebugInfo() {

        String debugInfo = "";
        //Versioning
        debugInfo += getDebugInfoVersioning();

        //General State and Flags
        debugInfo += getDebugInfoGeneralStateStatusFlags();

        //General State
        debugInfo += getDebugInfoGeneralState();

        //Use Tracking
        debugInfo += getDebugInfoUseTracking();

        //Memory Information
        debugInfo += getDebugInfoMemoryInformation();

        //Cap Configuration
        debugInfo += getDebugInfoCapConfiguration();

        //QA
        debugInfo += getDebugInfoQA();

        //IR Sensor Info
        debugInfo += getDebugInfoIRSensorInfo();

        //Operation Configuarion
        debugInfo += getDebugInfoOperationConfiguarion();

        //Tag File System
        debugInfo += getDebugInfoTagFileSystem();

        //BTLE State
        debugInfo += getDebugInfoBTLEState();

        //Tag Buffers
        debugInfo += getDebugInfoTagBuffers();

        //Tag Events
        debugInfo += getDebugInfoTagEvents();

        return debugInfo;
    }

    /**
     * Returns a new list each call, so adding to or removing from it leaves the message's own list
     * unchanged; the event objects themselves are shared.
     */
    @Override
    public List<ECMTimeEvent> getDoseEvents() {
        ArrayList<ECMTimeEvent> doseEvents = new ArrayList<ECMTimeEvent>();
        for (ECMTimeEvent doseEvent : getMedicDoseEvents()) {
            doseEvents.add(doseEvent);
        }
        return doseEvents;
    }

    /**
     * Only Started-recording (4) and Restarted-recording (13) count as recording; the boxed result
     * is never null.
     */
    @Override
    public Boolean isRecording() {

        if( mTagLCState == 4){ //Started, recording
            return true;
        }

        if( mTagLCState == 13){ //Restarted, recording
            return true;
        }

        return false;
    }

    /**
     * Fixed values for this type: no tag label (null) and no remaining use count (0).
     */
    @Override
    public String getTagLabel() {
        return null;
    }

    @Override
    protected int getUseCountsRemaining() {
        return 0;
    }

    /**
     * Adds one "time_event" child for each dose event, holding its adjusted and unadjusted
     * timestamps, and returns the same parent so calls can be chained.
     */
    @Override
    protected XMLElement addDoseEvents(final XMLElement parent) {
        for (ECMTimeEvent e : getMedicDoseEvents()) {
            XMLElement eventElement = parent.addElement("time_event");
            eventElement.addElement("timestamp", e.getTimestamp());
            eventElement.addElement("unadjusted_timestamp", e.getUnadjustedTimestamp());
        }
        return parent;
    }

    /**
     * Collects one object per event into a list and stores it under "dose_events"; with no events,
     * the key is still written with an empty list.
     */
    @Override
    protected JSONBuilder addDoseEvents(JSONBuilder builder) {
        ArrayList<JSONBuilder> events = new ArrayList<JSONBuilder>();
        for (ECMTimeEvent e : getMedicDoseEvents()) {
            JSONBuilder event = new JSONBuilder();
            event.put("timestamp", e.getTimestamp());
            event.put("unadjusted_timestamp", e.getUnadjustedTimestamp());
            events.add(event);
        }
        builder.put("dose_events", events);
        return builder;
    }


}
