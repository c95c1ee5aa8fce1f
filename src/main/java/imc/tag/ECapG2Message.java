/*
 * Builds one dose-event record from a parsed tag payload. After the superclass takes its share of
 * the parser, the constructor copies status, alive-count and QA flags, then turns each of the
 * inherited event counts into one dose event offset from the start timestamp. The QA getters
 * combine the copied flags. Events stored through addDoseEvent are read back through
 * getMedicDoseEvents to build a list, XML children or a JSON array. Many overrides return fixed
 * values instead of reading the payload.
 */
package imc.tag;

import imc.api.ECMTimeEvent;
import imc.api.ECapG2Data;
import imc.tag.exports.JSONBuilder;
import imc.tag.exports.XMLElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ECapG2Message extends ECMMessage implements ECapG2Data {
    private int mStatusReg;
    private boolean mECM;
    private int mAliveCount;
    private int mStartAliveCount;
    private int mTimer1QATickCount;
    private boolean mTagQATimer1Passed;
    private boolean mIRTransmissionDetectedQAPassed;
    private boolean mIRTransmissionBlockedQAPassed;
    private boolean mShortCircuitQAPassed;
    private boolean mVibrationDetectedQAPassed;
    private boolean mNFCCommandQAPassed;
    private int mMaxUserDayRunCount;
    private boolean mTagModeStarted;
    private boolean mTagStopped;
    private boolean mMedicQAStartCommandGridConnectedPassed;

    /**
     * The superclass call must come first. processRawEventInfo runs last because it reads the
     * start timestamp and event counts through inherited getters.
     */
    protected ECapG2Message(ECapG2PayloadParser parser, int tagRawID, int useCount, Long start) {
        super(parser, tagRawID, useCount, start);

        mStatusReg = parser.getStatusRegister();
        mAliveCount = parser.getAliveCount();
        mStartAliveCount = parser.getStartAliveCount();
        mTimer1QATickCount = parser.getTimer1QACount();
        mTagQATimer1Passed = parser.isTagQATimer1Passed();
        mIRTransmissionDetectedQAPassed = parser.isIRTransmissionDetectedQAPassed();
        mIRTransmissionBlockedQAPassed = parser.isIRTransmissionBlockedQAPassed();
        mShortCircuitQAPassed = parser.isShortCircuitQAPassed();
        mVibrationDetectedQAPassed = parser.isVibrationDetectedQAPassed();
        mNFCCommandQAPassed = parser.isNFCCommandQAPassed();
        mMaxUserDayRunCount = parser.getMaxUserDayRunCount();
        mTagModeStarted = parser.isTagModeStarted();
        mTagStopped = parser.isTagStopped();

        processRawEventInfo();
    }

    /**
     * Adds no events at all when there is no start timestamp, the tag data fails the sanity check,
     * there are no event counts, or the time-per-GC result reports a reference corruption error.
     */
    private void processRawEventInfo() {
        if(getStartTimestamp() == null) {
            return;
        }
        if(!isTagDataSane()) {
            return;
        }
        if(getEventCounts() == null) {
            return;
        }

        final TimePerGC timePerGC = computeTimePerGC();
        if(timePerGC.getType() == TimePerGC.STATUS.TIME_PER_GC_REFERENCE_CORRUPTION_ERROR_RC) {
            return;
        }

        final double timePerGCCount = timePerGC.getTimePerGc();
        long activationDate = getNominalPrice();
        long startTimestamp = getStartTimestamp();
        int subject = 0;
        // A null count adds no event but still advances subject, so subject always equals the
        // count's position in the list; counts [4, null, 7] give events for subjects 0 and 2.
        for(Integer eventCount : getEventCounts()) {
            if(eventCount == null) {
                subject++;
                continue;
            }
            // We're handling a ECap so we only need one start/end timestamp
            final long eventStart = startTimestamp + Math.round((double) eventCount * (double) activationDate);
            final long eventEnd = startTimestamp + Math.round(eventCount * timePerGCCount);
            addDoseEvent(subject, 1, 1, eventStart, eventEnd, timePerGC.getType());
            subject++;
        }
    }

    @Override
    public String getECMID() {
        // Locale.US fixes the digit format; a tag raw ID of 1234 with use count 3 gives 1234-BR3.
        return String.format(Locale.US, "%s-BR%d", getTagRawID(), getUseCount());
    }

    @Override
    public boolean isECapECM() {
        return true;
    }

    @Override
    protected Integer getExpectedEventCount() {
        return null;
    }

    @Override
    public boolean isGridLineConfigTestPassed() {
        return true;
    }

    @Override
    public boolean isTagQAPassed() {
        // True only when all six copied QA flags are set and a tag ID is present; any single
        // failed check fails the whole tag QA.
        return (mTagQATimer1Passed
                && mIRTransmissionDetectedQAPassed
                && mIRTransmissionBlockedQAPassed
                && mShortCircuitQAPassed
                && mVibrationDetectedQAPassed
                && mNFCCommandQAPassed
                && isTagIDSet());
    }

    @Override
    protected boolean isMedicQAPassed() {
        return isMedicQAStartCommandGridConnectedPassed();
    }

    /**
     * Tag QA is checked first, so this never reports a pass for a tag whose own QA failed.
     */
    public boolean isMedicQAStartCommandGridConnectedPassed() {
        if(!isTagQAPassed()) {
            return false;
        }

        return mMedicQAStartCommandGridConnectedPassed;
    }

    @Override
    public boolean isMedicECM() {
        return false;
    }

    @Override
    protected String getProductName() {
        return "ECapG2Data";
    }

    @Override
    protected int getMaxEventCount() {
        return 0;
    }

    @Override
    protected boolean isTagConfigured() {
        return false;
    }

    @Override
    public int getMaxUserDayRunCount() {
        return mMaxUserDayRunCount;
    }

    @Override
    protected int getUseCountsRemaining() {
        return 0;
    }

    @Override
    public MedicECapTemperatureState getTemperatureState() {
        return null;
    }

    @Override
    public StateStatusFlags getStateStatusFlags() {
        return null;
    }

    @Override
    public String getDebugInfo() {
        return "";
    }

    @Override
    public List<ECMTimeEvent> getDoseEvents() {
        // A new list is built on each call, so callers can change it without touching the stored
        // events.
        List<ECMTimeEvent> list = new ArrayList<>();
        for(final ECMTimeEvent medicDoseEvent : getMedicDoseEvents()) {
            list.add(medicDoseEvent);
        }
        return list;
    }

    @Override
    protected XMLElement addDoseEvents(XMLElement stru) {
        // Adds one time_event child per stored event, holding both the adjusted and the unadjusted
        // timestamp, and returns the same element it was given.
        for(final ECMTimeEvent medicDoseEvent : getMedicDoseEvents()) {
            XMLElement timeEvent = stru.addElement("time_event");
            timeEvent.addElement("timestamp", Long.valueOf(medicDoseEvent.getTimestamp()));
            timeEvent.addElement("unadjusted_timestamp", Long.valueOf(medicDoseEvent.getUnadjustedTimestamp()));
        }
        return stru;
    }

    @Override
    protected JSONBuilder addDoseEvents(JSONBuilder stru) {
        ArrayList<JSONBuilder> doses = new ArrayList<>();
        for(final ECMTimeEvent medicDoseEvent : getMedicDoseEvents()) {
            JSONBuilder timeEvent = new JSONBuilder();
            timeEvent.put("timestamp", Long.valueOf(medicDoseEvent.getTimestamp()));
            timeEvent.put("unadjusted_timestamp", Long.valueOf(medicDoseEvent.getUnadjustedTimestamp()));
            doses.add(timeEvent);
        }
        // The dose_events key is written even when no events exist, holding the empty list in that
        // case.
        stru.put("dose_events", doses);
        return stru;
    }

    @Override
    public boolean isECMStarted() {
        return mTagModeStarted;
    }

    @Override
    public boolean isECMStoped() {
        return mTagStopped;
    }

    @Override
    public Boolean isRecording() {
        return null;
    }
}
