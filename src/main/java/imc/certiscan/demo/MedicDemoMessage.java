/*
 * Turns the values read by a MedicDemoPayloadParser into a Medic-type ECM message that answers
 * status, QA, lifecycle and dose-event queries. The constructor copies every parser value into
 * fields, wraps the operation bytes in small subclasses and then calls processRawEventInfo. That
 * call turns per-channel event counts into timestamped dose events. Later queries read only the
 * stored fields and the inherited event list, and the lifecycle code in mTagLCState drives the
 * started, stopped, recording and label answers. The XML and JSON hooks write those dose events
 * for export.
 */
package imc.certiscan.demo;

import imc.api.ECMTimeTypeEvent;
import imc.api.MedicData;
import imc.tag.ECMMessage;
import imc.tag.ECapNFCBTLEOperationConfiguration;
import imc.tag.ECapNFCBTLEOperationState;
import imc.tag.MedicConfiguration;
import imc.tag.MedicECapTemperatureState;
import imc.tag.MedicNFCBTLEStateStatusFlags;
import imc.tag.MedicTagFileSystem;
import imc.tag.StateStatusFlags;
import imc.tag.TimePerGC;
import imc.tag.VoltageRange;
import imc.tag.exports.JSONBuilder;
import imc.tag.exports.XMLElement;
import imc.tag.utils.AppUtils;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MedicDemoMessage  extends ECMMessage implements MedicData {

    private boolean mHeartBeatTimerQATestPassed;
    private boolean mIRDectectionQATestPassed;
    private boolean mIRBlockedQATestPassed;
    private boolean mVibrationSensorQATestPassed;
    private boolean mGridLineConfigTestPassed;

    /**
     * Raw lifecycle code; getTagLCStateString maps codes 0 to 14 and 255 to labels and reports any
     * other value as "Unknown".
     */
    private int mTagLCState;
    private int mWarrantyExpirationDayCount;

    private int mTotalCapEventCount;
    private int mMaxTotalEventCount;
    private int mMaxActiveMinuteCount;

    /**
     * Day count that stays null when the parser gives none, so getStartedExpirationDateTimestamp
     * can return null instead of a date.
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
    private boolean mIsEEPROMSane;

    private int mScanningMainEventFlashPageCorruptedCount;
    private int mScanningMainAndBackupEventFlashPageCorruptedCount;
    private int mScanningMainDynamicBufferCorruptedCount;
    private int mScanningMainAndBackupDynamicBufferCorruptedCount;
    private int mQAHeartBeatTimerCount;
    private MedicConfiguration mMedicConfiguration;
    private boolean mShortCircuitQATestPassed;
    private boolean mNFCCommandQATestPassed;
    private ECapNFCBTLEOperationConfiguration mECapNFCBTLEOperationConfiguration;
    private ECapNFCBTLEOperationState mECapNFCBTLEOperationState;
    private int mAliveCount;
    private int mStartAliveCount;
    private VoltageRange mLastMeasuredVddVoltageRange;
    private VoltageRange mStartMeasuredVddVoltageRange;
    /**
     * Lazily filled cache for getExpectedEventCount; null means not computed yet.
     */
    private Integer mExpectedEvents;
    private MedicNFCBTLEStateStatusFlags mMedicNFCBTLEStateStatusFlags;
    /**
     * Event type per channel, indexed by the same channel position that processRawEventInfo uses
     * when walking the event counts.
     */
    private ArrayList<Integer> mDoseEventTypes;
    private MedicECapTemperatureState mTemperatureState;







    protected MedicDemoMessage(MedicDemoPayloadParser parser, int tagRawID, int useCount, long startTime) {
        super(parser , tagRawID , useCount , startTime );



        mTagLCState = parser.getTagLCState();
        mMedicNFCBTLEStateStatusFlags = parser.getStateStatusFlags();

        // A missing warranty day count is stored as 0, so getWarrantyExpirationTimeStamp still
        // returns the bare offset rather than failing.
        if(parser.getWarrantyExpirationDayCount() != null){
            mWarrantyExpirationDayCount = parser.getWarrantyExpirationDayCount();
        } else{
            mWarrantyExpirationDayCount = 0;

        }


        mTotalCapEventCount = parser.getTotalCapEvent();
        mMaxTotalEventCount = parser.getMaxTotalEventCount();
        mMaxActiveMinuteCount = parser.getMaxActiveMinuteCount();
        if(parser.getStartedExpirationDate() != null){
            mStartedExpirationDate = parser.getStartedExpirationDate();
        } else{
            mStartedExpirationDate = null;
        }
        mEEPROMStatusByte = parser.GetEEPROMStatusByte();
        mEEPROMReWriteErrorCount = parser.GetEEPROMReWriteErrorCount();
        mEEPROMImportantInfoMemoryRecoverCount = parser.GetEEPROMImportantInfoMemoryRecoverCount();
        mEEPROMRefreshCount = parser.getEEPROMRefreshCount();
        mFlashWriteErrorCount = parser.GetFlashWriteErrorCount();
        mFlashWriteMaxRetryReachedCount = parser.GetFlashWriteMaxRetryReachedCount();
        mTagFileSystem = parser.GetTagFileSystem();
        mKnownBTLEState = parser.GetKnownBTLEState();
        mIsEEPROMSane = parser.isEEPROMSane();
        mScanningMainEventFlashPageCorruptedCount = parser.getScanningMainEventFlashPageCorruptedCount();
        mScanningMainAndBackupEventFlashPageCorruptedCount = parser.getScanningMainAndBackupEventFlashPageCorruptedCount();
        mScanningMainDynamicBufferCorruptedCount = parser.getScanningMainDynamicBufferCorruptedCount();
        mScanningMainAndBackupDynamicBufferCorruptedCount = parser.getScanningMainAndBackupDynamicBufferCorruptedCount();
        mQAHeartBeatTimerCount = parser.getQAHeartBeatTimerCount();
        mHeartBeatTimerQATestPassed = parser.isHeartBeatTimerQATestPassed();
        mShortCircuitQATestPassed = parser.isShortCircuitQATestPassed();
        mNFCCommandQATestPassed = parser.isNFCCommandQATestPassed();
        // Both operation values go through the subclasses declared below, so the stored objects
        // are instances of those inner types.
        mECapNFCBTLEOperationConfiguration = new DemoECapNFCBTLEOperationConfiguration(parser.getOperationConfigurationByte(),parser.getNFCWaitTimingConfiguration());
        mECapNFCBTLEOperationState = new DemoECapNFCBTLEOperationState(parser.getOperationStateByte());
        mAliveCount = parser.getActiveMinuteCount();
        mStartAliveCount = parser.getStartActiveMinuteCount();
        mLastMeasuredVddVoltageRange = parser.getLastMeasuredVddVoltageRange();
        mStartMeasuredVddVoltageRange = parser.getStartMeasuredVddVoltageRange();
        mTemperatureState = parser.getMedicECapTemperatureState();
        mDoseEventTypes = parser.getEventGlobalTypes();
        mGridLineConfigTestPassed = parser.isGridLineConfigTestPassed();
        // Must stay last: dose-event building reads mDoseEventTypes and the inherited timestamps,
        // which have to be set by this point.
        processRawEventInfo();

    }
    public int getEEPROMStatusByte(){
        return mEEPROMStatusByte;
    }





    @Override
    public String getECMID() {
        // Joins the raw tag ID and the use count, so tag 1234 on use 2 gives "1234-PR2"; Locale.US
        // keeps the digits in ASCII form.
        String ecmID = String.format(Locale.US, "%s-PR%d", String.valueOf(getTagRawID()),getUseCount());
        return ecmID;
    }


    @Override
    public boolean isTagSane() {
        // A tag counts as sane only when the inherited data check, the EEPROM check and the ID
        // check all pass.
        return (isTagDataSane() && isEEPROMSane() && isTagIDSane());
    }




    @Override
    public boolean isTagQAPassed() {
        // All six conditions must hold, so one failed QA flag or an unset tag ID makes the whole
        // QA result false.
        return isTagIDSet() && isHeartBeatTimerQATestPassed() && isIRDectectionQATestPassed()
                && isIRBlockedQATestPassed() && isVibrationSensorQATestPassed() && isNFCCommandQATestPassed();
    }

    @Override
    protected boolean isMedicQAPassed() {
        // Adds a started requirement on top of the tag QA result.
        return isTagQAPassed() && isTagStarted();
    }

    @Override
    public StateStatusFlags getStateStatusFlags() {
        return mMedicNFCBTLEStateStatusFlags;
    }
    @Override
    public boolean isGridLineConfigTestPassed() {
        return mGridLineConfigTestPassed;
    }

    @Override
    public MedicECapTemperatureState getTemperatureState() {
        return mTemperatureState;
    }



    protected int getTagLCState(){
        return mTagLCState;
    }

    public String getTagLCStateString(){
        String lifecyleString;
        switch(getTagLCState())
        {
            case 255:
                lifecyleString = "Programmed, not used";
                break;
            case 0:
                lifecyleString = "Power On";
                break;
            case 1:
                lifecyleString = "Reset";
                break;
            case 2:
                lifecyleString = "Power Cycle";
                break;
            case 3:
                lifecyleString = "Started, not recording";
                break;
            case 4:
                lifecyleString = "Started, recording";
                break;
            case 5:
                lifecyleString = "Started (PC)";
                break;
            case 6:
                lifecyleString = "Stopped (Button)";
                break;
            case 7:
                lifecyleString = "Stopped (Command)";
                break;
            case 8:
                lifecyleString = "Stopped (Max Event Count Reached)";
                break;
            case 9:
                lifecyleString = "Stopped (Max Active Time Reached)";
                break;
            case 10:
                lifecyleString = "Stopped (Min VDD Reached)";
                break;
            case 11:
                lifecyleString = "Stopped (PC)";
                break;
            case 12:
                lifecyleString = "Restarted, not recording";
                break;
            case 13:
                lifecyleString = "Restarted, recording";
                break;
            case 14:
                lifecyleString = "Restarted (PC)";
                break;
            default:
                lifecyleString = "Unknown";
                break;
        }
        return lifecyleString;
    }



    /**
     * Builds one dose event per non-null channel count and stops early on a missing start
     * timestamp, missing counts, insane tag data or a corrupted time-per-GC reference. Each event
     * gets two times from the same count. The adjusted time multiplies the count by
     * getNominalPrice, and the unadjusted time multiplies it by the computed seconds per GC. For
     * example, start 1000, count 10, nominal 60 and 59.5 seconds per GC give 1600 and 1595.
     */
    private void processRawEventInfo() {
        if(getStartTimestamp() == null || getEventCounts() == null){
            return;
        }

        if(!isTagDataSane()){
            return;
        }

        TimePerGC timePerGC = computeTimePerGC();

        if(timePerGC.getType() == TimePerGC.STATUS.TIME_PER_GC_REFERENCE_CORRUPTION_ERROR_RC){
            return;
        }
        double secondsPerGC = timePerGC.getTimePerGc();
        int channelIndex = 0;
        long startTimestamp = getStartTimestamp();
        long endTimestamp;
        long nominalPrice = getNominalPrice();

        for(Integer GCCount : getEventCounts()){
            // A null count makes no event, but the index below still advances, so later channels
            // keep their matching type in mDoseEventTypes.
            if(GCCount != null) {
                // Math.round on the double product rounds half up to a whole number before it is
                // added to the start time.
                endTimestamp = startTimestamp + Math.round((double) GCCount.intValue() * (double) nominalPrice);

                long unadjustedTimestamp = startTimestamp + Math.round(GCCount.intValue() * secondsPerGC);

                // Every event added here has a count of 1 and carries the time-per-GC status type,
                // so consumers can tell how the unadjusted time was derived.
                addDoseEvent(channelIndex,mDoseEventTypes.get(channelIndex),1, endTimestamp,unadjustedTimestamp, timePerGC.getType());

            }

            channelIndex++;
        }

    }





    public int getQAHeartBeatTimerCount() {
        return mQAHeartBeatTimerCount;
    }

    public boolean isHeartBeatTimerQATestPassed() {
        return mHeartBeatTimerQATestPassed;
    }

    public boolean isShortCircuitQATestPassed() {
        return mShortCircuitQATestPassed;
    }

    public boolean isIRDectectionQATestPassed() {
        return mIRDectectionQATestPassed;
    }

    public boolean isIRBlockedQATestPassed() {
        return mIRBlockedQATestPassed;
    }

    public boolean isVibrationSensorQATestPassed() {
        return mVibrationSensorQATestPassed;
    }

    public boolean isNFCCommandQATestPassed() {
        return mNFCCommandQATestPassed;
    }



    /**
     * Non-static inner class, so each instance holds a reference to its enclosing message; it only
     * forwards both values to the base constructor.
     */
    class DemoECapNFCBTLEOperationConfiguration extends ECapNFCBTLEOperationConfiguration
    {
        protected DemoECapNFCBTLEOperationConfiguration(int operationConfigurationByte, int nfcWaitTimingConfiguration)
        {
            super(operationConfigurationByte, nfcWaitTimingConfiguration);
        }
    }

    /**
     * Forwards the raw state byte unchanged to the base class.
     */
    class DemoECapNFCBTLEOperationState extends ECapNFCBTLEOperationState
    {
        protected DemoECapNFCBTLEOperationState(int operationStateByte)
        {
            super(operationStateByte);
        }
    }


    public int getTotalCapEventCount(){
        return mTotalCapEventCount;
    }

    public int getMaxTotalEventCount(){
        return mMaxTotalEventCount;
    }

    public Long getStartedExpirationDateTimestamp(){
        // Converts a day count into seconds past the 2009 offset constant, e.g. 10 days gives the
        // offset plus ten times DAY_IN_SECONDS.
        return mStartedExpirationDate != null ? Long.valueOf(AppUtils.YEAR_2009_DATE_OFFSET_SECONDS + mStartedExpirationDate.intValue() * AppUtils.DAY_IN_SECONDS) : null;
    }

    public Long getWarrantyExpirationTimeStamp(){
        // Always returns a value, because the constructor replaced a missing day count with 0.
        return AppUtils.YEAR_2009_DATE_OFFSET_SECONDS + mWarrantyExpirationDayCount * AppUtils.DAY_IN_SECONDS;
    }



    public int GetKnownBTLEState(){
        return mKnownBTLEState;
    }

    public int GetEEPROMRefreshCount(){
        return mEEPROMRefreshCount;
    }

    public ECapNFCBTLEOperationConfiguration getOperationConfiguration()
    {
        return mECapNFCBTLEOperationConfiguration;
    }

    @Override
    protected Integer getExpectedEventCount() {
        // The count is computed once, and later calls return the cached value. If the line map is
        // null, the cache stays null, null is returned and the next call tries again.
        if(mExpectedEvents == null){
            if(getLineMap() != null){
                mExpectedEvents = 0;
                for(Integer gridLineCount : getLineMap().values()){
                    // Only grid lines with a non-zero count add to the expected total, so a map of
                    // {a:3, b:0, c:1} gives 2.
                    if(gridLineCount.intValue() != 0){
                        mExpectedEvents += 1;
                    }
                }
            }
        }
        return mExpectedEvents;
    }

    @Override
    protected int getMaxEventCount() {
        // Fixed at zero regardless of parsed data; the parsed maximum is exposed separately
        // through getMaxTotalEventCount.
        return 0;
    }
    @Override
    protected int getUseCountsRemaining() {
        return 0;
    }

    @Override
    public int getMaxUserDayRunCount() {
        return 0;
    }

    @Override
    protected String getProductName() {
        return "MedicData";
    }

    @Override
    public List<ECMTimeTypeEvent> getDoseEvents() {
        // Copies the event references into a new list on each call, so callers can add or remove
        // entries without changing the stored events.
        List<ECMTimeTypeEvent> storedDoseEvents = new ArrayList<>();
        for(ECMTimeTypeEvent event : getMedicDoseEvents()){
            storedDoseEvents.add(event);
        }
        return storedDoseEvents;
    }

    @Override
    public BigInteger getTagAgeCount() {
        // Reads the decimal digits of the data version as a hexadecimal number, so version 10
        // becomes "10" and then 16.
        return new BigInteger(Integer.toString(getTagDataVersion()),16);
    }

    @Override
    public Boolean isRecording() {
        // Only lifecycle codes 4 and 13 count as recording, the two "recording" labels in
        // getTagLCStateString.
        if(mTagLCState == 4)   {
            return true;
        } else if(mTagLCState == 13){
            return true;
        } else{
            return false;
        }    }

    @Override
    protected boolean isTagConfigured() {
        return false;
    }

    @Override
    protected imc.tag.exports.XMLElement addDoseEvents(imc.tag.exports.XMLElement xml) {
        // Appends one time_type_event child per dose event to the element passed in and returns
        // that same element, which allows chaining.
        for(ECMTimeTypeEvent event : getMedicDoseEvents()) {
            imc.tag.exports.XMLElement timeElement = xml.addElement("time_type_event");
            timeElement.addElement("timestamp", event.getTimestamp());
            timeElement.addElement("unadjusted_timestamp", event.getUnadjustedTimestamp());
            timeElement.addElement("type", event.getType());
        }
        return xml;
    }

    @Override
    protected JSONBuilder addDoseEvents(JSONBuilder jsonBuilder) {
        ArrayList<JSONBuilder> doseEvents = new ArrayList<>();
        for (ECMTimeTypeEvent event : getMedicDoseEvents()) {
            JSONBuilder doseEvent = new JSONBuilder();
            doseEvent.put("timestamp", event.getTimestamp());
            doseEvent.put("unadjusted_timestamp", event.getUnadjustedTimestamp());
            doseEvent.put("type", event.getType());
            doseEvents.add(doseEvent);
        }
        // The dose_events key is written even when no events exist, in which case it holds an
        // empty list.
        jsonBuilder.put("dose_events", doseEvents);

        return jsonBuilder;
    }

    @Override
    public boolean isECMStarted() {
        // Started covers codes 3, 4, 5, 12, 13 and 14, whether recording or not.
        switch (mTagLCState) {
            case 3:
            case 4:
            case 5:
            case 12:
            case 13:
            case 14:
                return true;
            default:
                return false;
        }
    }

    @Override
    public boolean isECMStoped() {
        // Stopped covers codes 6 to 11 plus 0, 1 and 255. Code 2 and any unknown code are neither
        // started nor stopped.
        switch (mTagLCState) {
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 0:
            case 1:
            case 255:
                return true;
            default:
                return false;
        }
    }

    @Override
    public String getConfigLabel() {
        // Fixed label returned for every message, independent of the parsed data.
        return "Demo_D15CS_NFCNDEF@#d15h2111f1002@#0";
    }

    @Override
    public String getDebugInfo() {
        return "";
    }

    @Override
    public boolean isECapECM() {
        return false;
    }
    @Override
    public boolean isMedicECM() {
        return true;
    }

}
