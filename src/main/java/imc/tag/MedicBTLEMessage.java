/*
 * Turns the fields read by a MedicBTLEPayloadParser into a message for a Medic tag. It holds the
 * life-cycle state, counters, EEPROM and flash health counts, QA results, voltage ranges and
 * temperature state. The constructor copies everything from the parser and then, as its last step,
 * converts the raw per-event counts into dose events through processRawEventInfo. The numeric
 * life-cycle state drives the text label and the started, stopped and recording checks. Dose
 * events are handed out as a fresh list or written into XML or JSON exports, each with its
 * adjusted timestamp, unadjusted timestamp and type.
 */
package imc.tag;

import imc.api.ECMTimeTypeEvent;
import imc.api.MedicData;
import imc.tag.exports.JSONBuilder;
import imc.tag.exports.XMLElement;
import imc.tag.utils.AppUtils;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Adds Medic-specific readings to the base ECM message data; every field is filled in the
 * constructor except the expected event count, which is cached on first use.
 */
public class MedicBTLEMessage extends ECMMessage implements MedicData {

    /**
     * Raw life-cycle state code; getTagLCStateString gives labels for codes 0–14 and 0xFF.
     */
    private int mTagLCState;
    private MedicNFCBTLEStateStatusFlags mMedicNFCBTLEStateStatusFlags;
    /**
     * Day count measured from the 2009 offset in AppUtils; it is 0 when the parser had no value.
     */
    private int mWarrantyExpirationDayCount;
    private int mTotalCapEventCount;
    private int mMaxTotalEventCount;
    private int mMaxActiveMinuteCount;
    /**
     * Boxed so that a missing start expiration day stays null instead of becoming 0.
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
    private boolean mHeartBeatTimerQATestPassed;
    private boolean mShortCircuitQATestPassed;
    private boolean mNFCCommandQATestPassed;
    private boolean mGridLineConfigTestPassed;
    private boolean mVibrationSensorQATestPassed;
    private boolean mIRDectectionQATestPassed;
    private boolean mIRBlockedQATestPassed;

    private ECapNFCBTLEOperationConfiguration mECapNFCBTLEOperationConfiguration;
    private ECapNFCBTLEOperationState mECapNFCBTLEOperationState;
    private int mAliveCount;// Active minute count
    private int mStartAliveCount;
    private VoltageRange mLastMeasuredVddVoltageRange;
    private VoltageRange mStartMeasuredVddVoltageRange;

    /**
     * Cache for getExpectedEventCount; it stays null until a line map is available.
     */
    private Integer mExpectedEvents;
    private MedicConfiguration mMedicConfiguration;
    /**
     * Event types indexed in step with getEventCounts; processRawEventInfo reads entry i for event
     * count i.
     */
    private ArrayList<Integer> mDoseEventTypes;
    private MedicECapTemperatureState mTemperatureState;


    /**
     * Copies the parser values in order. processRawEventInfo must stay last because it reads
     * mDoseEventTypes, assigned just before it, along with data held by the superclass.
     */
    protected MedicBTLEMessage(MedicBTLEPayloadParser parser, int protocolVersion, int productVersion, Long messageTimestamp) {
        super(parser, protocolVersion, productVersion, messageTimestamp);
        mTagLCState = parser.getTagLCState();
        mMedicNFCBTLEStateStatusFlags = parser.getStateStatusFlags();
        // A null warranty count is stored as 0, so getWarrantyExpirationTimeStamp then returns the
        // bare 2009 offset.
        if (parser.getWarrantyExpirationDayCount() != null) {
            this.mWarrantyExpirationDayCount = parser.getWarrantyExpirationDayCount();
        } else {
            this.mWarrantyExpirationDayCount = 0;
        }

        this.mTotalCapEventCount = parser.getTotalCapEvent();
        this.mMaxTotalEventCount = parser.getMaxTotalEventCount();
        this.mMaxActiveMinuteCount = parser.getMaxActiveMinuteCount();
        if (parser.getStartedExpirationDate() != null) {
            this.mStartedExpirationDate = parser.getStartedExpirationDate();
        } else {
            this.mStartedExpirationDate = null;
        }
        this.mEEPROMStatusByte = parser.GetEEPROMStatusByte();
        this.mEEPROMReWriteErrorCount = parser.GetEEPROMReWriteErrorCount();
        this.mEEPROMImportantInfoMemoryRecoverCount = parser.GetEEPROMImportantInfoMemoryRecoverCount();
        this.mEEPROMRefreshCount = parser.getEEPROMRefreshCount();
        this.mFlashWriteErrorCount = parser.GetFlashWriteErrorCount();
        this.mFlashWriteMaxRetryReachedCount = parser.GetFlashWriteMaxRetryReachedCount();
        this.mTagFileSystem = parser.GetTagFileSystem();
        this.mKnownBTLEState = parser.GetKnownBTLEState();

        this.mIsEEPROMSane = parser.isEEPROMSane();
        mScanningMainEventFlashPageCorruptedCount = parser.getScanningMainEventFlashPageCorruptedCount();
        mScanningMainAndBackupEventFlashPageCorruptedCount = parser.getScanningMainAndBackupEventFlashPageCorruptedCount();
        mScanningMainDynamicBufferCorruptedCount = parser.getScanningMainDynamicBufferCorruptedCount();
        mScanningMainAndBackupDynamicBufferCorruptedCount = parser.getScanningMainAndBackupDynamicBufferCorruptedCount();

        mQAHeartBeatTimerCount = parser.getQAHeartBeatTimerCount();
        mHeartBeatTimerQATestPassed = parser.isHeartBeatTimerQATestPassed();
        mShortCircuitQATestPassed = parser.isShortCircuitQATestPassed();
        mNFCCommandQATestPassed = parser.isNFCCommandQATestPassed();
        // The configuration object combines two parser values: the operation configuration byte
        // and the NFC wait timing.
        mECapNFCBTLEOperationConfiguration = new ECapNFCBTLEOperationConfiguration(parser.getOperationConfigurationByte(), parser.getNFCWaitTimingConfiguration());
        mECapNFCBTLEOperationState = new ECapNFCBTLEOperationState(parser.getOperationStateByte());
        mAliveCount = parser.getActiveMinuteCount();
        mStartAliveCount = parser.getStartActiveMinuteCount();
        mLastMeasuredVddVoltageRange = parser.getLastMeasuredVddVoltageRange();
        mStartMeasuredVddVoltageRange = parser.getStartMeasuredVddVoltageRange();
        this.mTemperatureState = parser.getMedicECapTemperatureState();
        this.mDoseEventTypes = parser.getEventGlobalTypes();
        mGridLineConfigTestPassed = parser.isGridLineConfigTestPassed();

        processRawEventInfo();
    }

    public int getEEPROMStatusByte() {
        return mEEPROMStatusByte;
    }

    @Override
    public String getECMID() {
        // Joins the raw tag ID and the use count: tag 12345 with use count 2 gives "12345-PR2".
        // Locale.US keeps the digits in ASCII form.
        return String.format(Locale.US, "%s-PR%d", getTagRawID(), getUseCount());
    }

    @Override
    public boolean isTagSane() {
        // All three checks must pass, and && stops at the first one that fails.
        boolean hasValidExpirationDate = isTagDataSane() && isEEPROMSane() && isTagIDSane();
        return hasValidExpirationDate;
    }

    @Override
    public boolean isTagQAPassed() {
        // Needs a set tag ID and every listed QA flag; the short-circuit and grid-line results are
        // not part of this check.
        return (isTagIDSet() &&
                isHeartBeatTimerQATestPassed() &&
                isIRDectectionQATestPassed() &&
                isIRBlockedQATestPassed() &&
                isVibrationSensorQATestPassed() &&
                isNFCCommandQATestPassed());
    }

    @Override
    protected boolean isMedicQAPassed() {
        // Adds the started flag read by the base parser to the tag QA result.
        return isTagQAPassed() && isTagStarted();
    }

    @Override
    public StateStatusFlags getStateStatusFlags() {
        return this.mMedicNFCBTLEStateStatusFlags;
    }

    @Override
    protected boolean isTagConfigured() {
        return false;
    }

    @Override
    public boolean isGridLineConfigTestPassed() {
        return this.mGridLineConfigTestPassed;
    }

    @Override
    public MedicECapTemperatureState getTemperatureState() {
        return mTemperatureState;
    }

    protected int getTagLCState() {
        return this.mTagLCState;
    }

    /**
     * Maps life-cycle codes to labels. 0xFF (255) reads "Programmed, not used", and any code
     * outside 0–14 and 255 gives "Unknown".
     */
    public String getTagLCStateString() {
        String retString = "Unknown";
        switch (this.mTagLCState) {
            case 0:
                retString = "Power On";
                break;
            case 1:
                retString = "Reset";
                break;
            case 2:
                retString = "Power Cycle";
                break;
            case 3:
                retString = "Started, not recording";
                break;
            case 4:
                retString = "Started, recording";
                break;
            case 5:
                retString = "Started (PC)";
                break;
            case 6:
                retString = "Stopped (Button)";
                break;
            case 7:
                retString = "Stopped (Command)";
                break;
            case 8:
                retString = "Stopped (Max Event Count Reached)";
                break;
            case 9:
                retString = "Stopped (Max Active Time Reached)";
                break;
            case 10:
                retString = "Stopped (Min VDD Reached)";
                break;
            case 11:
                retString = "Stopped (PC)";
                break;
            case 12:
                retString = "Restarted, not recording";
                break;
            case 13:
                retString = "Restarted, recording";
                break;
            case 14:
                retString = "Restarted (PC)";
                break;
            case 0xFF:
                retString = "Programmed, not used";
                break;
            default:
                retString = "Unknown";
                break;
        }

        return retString;
    }

    /**
     * Turns each raw event count into a dose event with two timestamps: start + count × nominal
     * price, and start + count × computed time per GC, both rounded with Math.round. Example:
     * start 1000, count 3, nominal price 60 and time per GC 59.5 give 1180 and 1000 + round(178.5)
     * = 1179.
     */
    private void processRawEventInfo() {
        // Do we have the data we need?
        if ((getStartTimestamp() != null) && (getEventCounts() != null) && isTagDataSane()) {
            TimePerGC rawEventTimePerGC = computeTimePerGC();
            // A reference-corruption result from computeTimePerGC skips event creation entirely,
            // so no dose events are added.
            if (rawEventTimePerGC.getType() != TimePerGC.STATUS.TIME_PER_GC_REFERENCE_CORRUPTION_ERROR_RC) {
                double timePerGc = rawEventTimePerGC.getTimePerGc();
                long nominalPrice = getNominalPrice();
                long startTimestamp = getStartTimestamp();
                int index = 0;
                for (Integer eventCount : getEventCounts()) {
                    if (eventCount != null) {
                        long timePerGcTimestamp;
                        // The price is cast to double, so the product is a double that Math.round
                        // then rounds to the nearest whole value.
                        long nominalTimestamp = startTimestamp + Math.round(eventCount.intValue() * (double) nominalPrice);
                        timePerGcTimestamp = startTimestamp + Math.round(eventCount.intValue()  * timePerGc);
                        // Each event gets the type at the same index and the status type of the
                        // time-per-GC computation.
                        this.addDoseEvent(index, this.mDoseEventTypes.get(index), 1, nominalTimestamp, timePerGcTimestamp, rawEventTimePerGC.getType());
                    }

                    // The index advances even for null counts, so types stay aligned with their
                    // count positions: with counts [5, null, 7], the event for 7 uses type index
                    // 2.
                    index++;
                }
            }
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

    @Override
    protected int getMaxEventCount() {
        return 0;
    }

    public int getTotalCapEventCount() {
        return mTotalCapEventCount;
    }

    public int getMaxTotalEventCount() {
        return mMaxTotalEventCount;
    }

    public Long getStartedExpirationDateTimestamp() {
        // Adds the day count, converted to seconds, to the 2009 offset; returns null when no start
        // expiration was read.
        return (mStartedExpirationDate != null) ? (AppUtils.YEAR_2009_DATE_OFFSET_SECONDS + (mStartedExpirationDate * AppUtils.DAY_IN_SECONDS)) : null;
    }

    public Long getWarrantyExpirationTimeStamp() {
        // Uses the same day-to-second conversion as the start expiration, but never returns null.
        return AppUtils.YEAR_2009_DATE_OFFSET_SECONDS + (mWarrantyExpirationDayCount * AppUtils.DAY_IN_SECONDS);
    }

    @Override
    public int getMaxUserDayRunCount() {
        return 0;
    }

    @Override
    protected int getUseCountsRemaining() {
        return 0;
    }

    @Override
    protected String getProductName() {
        return "MedicData";
    }

    @Override
    public boolean isMedicECM() {
        return true;
    }

    @Override
    public boolean isECapECM() {
        return false;
    }

    public int GetKnownBTLEState() {
        return this.mKnownBTLEState;
    }

    public int GetEEPROMRefreshCount() {
        return this.mEEPROMRefreshCount;
    }

    public ECapNFCBTLEOperationConfiguration getOperationConfiguration() {
        return mECapNFCBTLEOperationConfiguration;
    }

    @Override
    protected Integer getExpectedEventCount() {
        // Counts grid lines with a nonzero state once and caches the result. While getLineMap() is
        // null, null is returned and the count is tried again on the next call.
        if (this.mExpectedEvents == null && getLineMap() != null) {
            this.mExpectedEvents = 0;
            for (Integer gridLineState : getLineMap().values()) {
                if (gridLineState != 0) {
                    this.mExpectedEvents++;
                }
            }
        }
        return this.mExpectedEvents;
    }

    @Override
    public List<ECMTimeTypeEvent> getDoseEvents() {
        List<ECMTimeTypeEvent> events = new ArrayList<>();
        // Builds a new list on each call, so adding to or removing from the result leaves the
        // stored events unchanged.
        for (ECMTimeTypeEvent event : getMedicDoseEvents()) {
            events.add(event);
        }

        return events;
    }

    @Override
    public BigInteger getTagAgeCount() {
        // Reads the decimal text of the data version as a hexadecimal number: version 25 gives
        // 0x25, which is 37.
        return new BigInteger(Integer.toString(this.getTagDataVersion()), 16);

    }

    @Override
    public Boolean isRecording() {
        // Returns a boxed Boolean, but the value is never null.
        return ((this.mTagLCState == 4) || (this.mTagLCState == 13));// 4 and 13 mean recording
    }

    @Override
    protected XMLElement addDoseEvents (XMLElement parent) {
        // Appends one time_type_event child per dose event and returns the same parent it was
        // given.
        for (ECMTimeTypeEvent event : getMedicDoseEvents()) {
            XMLElement doseEventEl = parent.addElement("time_type_event");
            doseEventEl.addElement("timestamp", event.getTimestamp());
            doseEventEl.addElement("unadjusted_timestamp", event.getUnadjustedTimestamp());
            doseEventEl.addElement("type", event.getType());
        }

        return parent;
    }

    @Override
    protected JSONBuilder addDoseEvents(JSONBuilder json) {
        // Collects one JSON object per event; with no events, an empty list is still written under
        // dose_events.
        ArrayList<JSONBuilder> doseEvents = new ArrayList<>();
        for (ECMTimeTypeEvent event : getMedicDoseEvents()) {
            JSONBuilder event_json = new JSONBuilder();
            event_json.put("timestamp", event.getTimestamp());
            event_json.put("unadjusted_timestamp", event.getUnadjustedTimestamp());
            event_json.put("type", event.getType());
            doseEvents.add(event_json);
        }

        json.put("dose_events", doseEvents);
        return json;
    }

    @Override
    public boolean isECMStarted() {
        // Started covers codes 3–5 and 12–14; all other codes, including 0xFF, count as not
        // started.
        boolean retVal = false;
        switch (this.mTagLCState) {
            case 3:
            case 4:
            case 5:
            case 12:
            case 13:
            case 14:
                retVal = true;
                break;
            case 0:
            case 1:
            case 2:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            default:
                retVal = false;
                break;
        }
        return retVal;
    }

    @Override
    public boolean isECMStoped() {
        boolean retVal = false;
        // Code 2 (Power Cycle) and unknown codes are in neither the started nor the stopped set,
        // so both checks return false for them.
        switch (this.mTagLCState) {
            case 0:
            case 1:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 255://ProgrammedNotUsed
                retVal = true;
                break;
            case 3:
            case 4:
            case 5:
            case 12:
            case 13:
            case 14:
            default:
                retVal = false;
                break;
        }
        return retVal;

    }

    @Override
    public String getDebugInfo() {
        String retVal = "";
        return retVal;
    }
}
