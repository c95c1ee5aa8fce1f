/*
 * Builds a Medic syringe snapshot from a MedicSyringePayloadParser. The constructor copies the
 * decoded registers, QA flags, limits, temperature ratios and event data into fields, then derives
 * two event lists. Regular dose events go through addDoseEvent. Feedback events are built directly
 * into mFeedbackEvents, each timed from the start timestamp plus its global count scaled by the
 * nominal price and by the time per GC. Either list is filled only when a start timestamp exists,
 * the tag data is sane and the time-per-GC reference is not corrupt. The remaining methods answer
 * ECMMessage and MedicSyringeData queries, export dose events to XML or JSON and offer a
 * temperature through getMKT.
 */
package imc.tag;

import imc.api.ECMTimeTypeEvent;
import imc.api.MedicSyringeData;
import imc.exception.TemperatureUnavailableException;
import imc.tag.exports.JSONBuilder;
import imc.tag.exports.XMLElement;
import imc.tag.types.TemperatureUnitType;
import imc.tag.values.MedicTemperature;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class MedicSyringeMessage extends ECMMessage implements MedicSyringeData {
	private String  mTagTypeName, mTagSubTypeName;
	private int     mStatusReg, mStatusReg2, mOperationConfigBits, mAliveCount, mStartAliveCount;
	private boolean mTagQATimer1Passed, mTagQAShortCircuitPassed, mTagQAFullConnectorPassed;
	private int     mTimer1QATickCount;
	private Integer mShortCircuitQALine, mShortCircuitQAConnectorPin;
	private boolean mMedicQAGridConnectedPassed;
	private ArrayList<Integer> mBrokenQALines;
	private boolean mMedicQAStartCommandGridConnectedPassed;
	private int     mMaxEventCount, mMaxLineCount, mMaxUserDayRunCount;
	private Integer mMaxOperationCount;
	private boolean mTagConfigured, mTagConfigurationSane;
	private ArrayList<Integer> mIgnoredLines;
	private Integer mTagIDChecksum;
	private int     mEEPROMRefreshCount, mEEPROMReWriteErrorCount, mFlashEraseErrorCount, mFlashConfigErrorCount;
	private Integer mExpirationDayCount;
	/**
	 * Event lines parallel getEventCounts(); feedback counts and lines are parallel lists read by
	 * the same index i.
	 */
	private ArrayList<Integer> mEventLines, mFeedbackEventCounts, mFeedbackEventLines;
	private boolean mFeedbackEventDataSane;
	private Integer mFeedbackEventCount;
	/**
	 * Temperature inputs as decoded by the parser: counts, current ratio, its min and max, and the
	 * excursion count.
	 */
	private int     mThermistorCount, mReferenceCount, mTemperatureRatio, mMinTagTemperatureRatio, mMaxTagTemperatureRatio, mTemperatureExcursionCount;
	private MedicECapTemperatureState mTemperatureState;
	private boolean mTagModeStarted, mTagStopped;
	/**
	 * Built by processRawFeedbackEventInfo and handed out directly by getFeedbackEvents.
	 */
	private ArrayList<MedicDoseEvent> mFeedbackEvents;
	private static final long serialVersionUID = 1L;

	protected MedicSyringeMessage(MedicSyringePayloadParser parser, int lotNumber, int serialNumber, Long firmwareVersionTimestamp) {
		super(parser, lotNumber, serialNumber, firmwareVersionTimestamp);
		mTagTypeName             			= parser.getTagType();
		mTagSubTypeName          			= parser.getTagSubType();
		mStatusReg               			= parser.getStatusRegister();
		mStatusReg2              			= parser.getStatusRegister2();
		mOperationConfigBits     			= parser.getOperationConfigBits();
		mAliveCount              			= parser.getAliveCount();
		mStartAliveCount         			= parser.getStartAliveCount();
		mTagQATimer1Passed       			= parser.isTagQATimer1Passed();
		mTagQAShortCircuitPassed 			= parser.isTagQAShortCircuitPassed();
		mTagQAFullConnectorPassed			= parser.isTagQAFullConnectorPassed();
		mTimer1QATickCount       			= parser.getTimer1QACount();
		mShortCircuitQALine      			= parser.getShortCircuitLine();
		mShortCircuitQAConnectorPin  		= parser.getShortCircuitQAConnectorPin();
		mMedicQAGridConnectedPassed			= parser.isMedicQAGridConnectedPassed();
		mBrokenQALines                      = parser.getQABrokenLines();
		mMedicQAStartCommandGridConnectedPassed = parser.isMedicQAStartCommandGridConnectedPassed();
		mMaxEventCount           			= parser.getMaxEventCount();
		mMaxLineCount            			= parser.getMaxLineCount();
		mMaxUserDayRunCount      			= parser.getMaxUserDayRunCount();
		mMaxOperationCount       			= parser.getMaxOperationCount();
		mTagConfigured           			= parser.isTagConfigured();
		mTagConfigurationSane    			= parser.isTagConfigurationSane();
		mIgnoredLines            			= parser.getIgnoredLines();
		mTagIDChecksum           			= parser.getTagIDChecksum();
		mEEPROMRefreshCount      			= parser.getEEPROMRefreshCount();
		mFeedbackEventDataSane   			= parser.isFeedbackEventDataSane();
		mEEPROMReWriteErrorCount 			= parser.getEEPROMReWriteErrorCount();
		mFlashEraseErrorCount    			= parser.getFlashEraseErrorCount();
		mFlashConfigErrorCount   			= parser.getFlashConfigErrorCount();
		mExpirationDayCount      			= parser.getExpirationDayCount();
		mAliveCount              			= parser.getAliveCount();
		mEventLines              			= parser.getEventLines();
		mFeedbackEventCounts     			= parser.getFeedbackEventGlobalCounts();
		mFeedbackEventLines      			= parser.getFeedbackEventLines();
		mFeedbackEventCount      			= parser.getFeedbackEventCount();
		mThermistorCount         			= parser.getThermistiorCount();
		mReferenceCount          			= parser.getReferenceCount();
		mTemperatureRatio        			= parser.getTemperatureRatio();
		mMinTagTemperatureRatio  			= parser.getMinTemperatureRatio();
		mMaxTagTemperatureRatio  			= parser.getMaxTemperatureRatio();
		mTemperatureExcursionCount          = parser.getTemperatureExcursionCount();
		mTemperatureState                   = parser.getMedicECapTemperatureState();
		mTagModeStarted                     = parser.isTagModeStarted();
		mTagStopped                         = parser.isTagStopped();
		// Both builders run after every field is set; the feedback builder reads
		// mFeedbackEventLines, mFeedbackEventCounts and mFeedbackEventCount.
		processRawEventInfo();
		processRawFeedbackEventInfo();
	}

	/**
	 * Adds one dose event per non-null event count when a start timestamp exists, the data is
	 * sane, the event counts list is present and the time-per-GC reference is not corrupt.
	 */
	private void processRawEventInfo() {
		if (getStartTimestamp() == null) {
			return;
		}
		if (!isTagDataSane() || getEventCounts() == null) {
			return;
		}
		TimePerGC timePerGCInfo = computeTimePerGC();
		if (timePerGCInfo.getType() == TimePerGC.STATUS.TIME_PER_GC_REFERENCE_CORRUPTION_ERROR_RC) {
			// if we have reference corruption, do not attempt to create dose events
			return;
		}
		double  timePerGC         = timePerGCInfo.getTimePerGc();
		long timestamp          = getNominalPrice();
		long globalPriceOfGC    = (getStartTimestamp());

		// eventNumber also advances past null counts so mEventLines stays indexed in step with
		// getEventCounts().
		int eventNumber = 0;
		for (Integer globalCountOfTimestamp : getEventCounts()) {
			if (globalCountOfTimestamp == null) {
				eventNumber++;
				continue;
			}

			// With start 1000, count 3, nominal price 60 and time per GC 59.5, adjusted is 1180
			// and unadjusted is 1000 + round(178.5) = 1179.
			long adjustedTimestamp       = globalPriceOfGC + Math.round((double)globalCountOfTimestamp * timestamp);
			long unadjustedTimestamp = globalPriceOfGC + Math.round((double)globalCountOfTimestamp * timePerGC);
			addDoseEvent(eventNumber , mEventLines.get(eventNumber), getLineMap().get(mEventLines.get(eventNumber)), adjustedTimestamp, unadjustedTimestamp, timePerGCInfo.getType());
			eventNumber++;
		} // end for
	}
	/**
	 * The list is created before any check, so getFeedbackEvents returns an empty list rather than
	 * null when a check stops the build.
	 */
	private void processRawFeedbackEventInfo() {
		mFeedbackEvents = new ArrayList<MedicDoseEvent>();
		if (getStartTimestamp() == null) {
			return;
		}
		if(!isTagDataSane()  || getFeedbackEventCount() == null) {
			return;
		}
		TimePerGC timePerGCInfo = computeTimePerGC();
		if (timePerGCInfo.getType() == TimePerGC.STATUS.TIME_PER_GC_REFERENCE_CORRUPTION_ERROR_RC) {
			// if we have reference corruption, do not attempt to create feedback events
			return;
		}
		// Unlike the dose path, time per GC is truncated before scaling: with start 1000, count 3
		// and 59.5, the unadjusted time is 1000 + 3*59 = 1177, where the dose path gives 1179.
		long timePerGC         = timePerGCInfo.getTimePerGc().longValue();
		long timestamp          = getNominalPrice();
		// Counts are multiplied as longs without rounding, so nominal price 60 and count 3 give
		// start + 180.
		long globalPriceOfGC    = (getStartTimestamp());
		// The feedback lines and counts must each hold at least getFeedbackEventCount entries, and
		// a count of zero adds nothing. Every feedback event carries the message's ECM ID.
		for(int i=0;i< getFeedbackEventCount(); i++) {
			// 255 stands in for the event type of a feedback event
			mFeedbackEvents.add(new MedicDoseEvent(i, getECMID(),getConfigLabel(), mFeedbackEventLines.get(i), 255, mFeedbackEventCounts.get(i),
					globalPriceOfGC + (mFeedbackEventCounts.get(i)*timestamp),
					globalPriceOfGC + (mFeedbackEventCounts.get(i)*timePerGC),getTagType(), getLineMap(), timePerGCInfo.getType(), isECapECM()));
		} // end for
	}

	/**
	 * Null when the parser found no feedback count, which also stops processRawFeedbackEventInfo
	 * from adding events.
	 */
	public Integer getFeedbackEventCount(){
		return mFeedbackEventCount;
	}

	@Override
	public int getMaxUserDayRunCount() {
		return mMaxUserDayRunCount;
	}
	/**
	 * Copies into a new list typed as ECMTimeTypeEvent, so changes to the result do not reach the
	 * message's events.
	 */
	@Override
	public List<ECMTimeTypeEvent> getDoseEvents() {
		List<ECMTimeTypeEvent> ecmTimeTypeEvents = new ArrayList<ECMTimeTypeEvent>();
		for (ECMTimeTypeEvent medicDoseEvent: getMedicDoseEvents()) {
			ecmTimeTypeEvents.add(medicDoseEvent);
		}
		return(ecmTimeTypeEvents);
	}
	@Override
	protected Integer getExpectedEventCount() {
		// Null without a line map, otherwise one expected event per mapped line.
		return (getLineMap() == null ? null : getLineMap().size());
	}
	@Override
	protected XMLElement addDoseEvents(XMLElement baseElement) {
		// Each event becomes a time_type_event child with timestamp, unadjusted_timestamp and
		// type.
		for (ECMTimeTypeEvent medicDoseEvent: getMedicDoseEvents()) {
			XMLElement eventElement = baseElement.addElement("time_type_event");
			eventElement.addElement("timestamp", medicDoseEvent.getTimestamp());
			eventElement.addElement("unadjusted_timestamp", medicDoseEvent.getUnadjustedTimestamp());
			eventElement.addElement("type", medicDoseEvent.getType());
		}
		return(baseElement);
	}
	@Override
	protected JSONBuilder addDoseEvents(JSONBuilder jsonBuilder) {
		// Same three keys per event as the XML form, collected under dose_events; no events put an
		// empty list.
		ArrayList<JSONBuilder> eventList = new ArrayList<JSONBuilder>();
		for (ECMTimeTypeEvent medicDoseEvent: getMedicDoseEvents()) {
			JSONBuilder jsonEvent = new JSONBuilder();
			jsonEvent.put("timestamp", medicDoseEvent.getTimestamp());
			jsonEvent.put("unadjusted_timestamp", medicDoseEvent.getUnadjustedTimestamp());
			jsonEvent.put("type", medicDoseEvent.getType());
			eventList.add(jsonEvent);
		}
		jsonBuilder.put("dose_events", eventList);
		return(jsonBuilder);
	}

	@Override
	public Boolean isRecording() {
		return null;
	}

	@Override
	public boolean isECapECM() {
		return false;
	}

	@Override
	public String getECMID() {
		// The Medic form: raw ID 1234 with use count 2 gives "1234-PR2".
		return String.format(Locale.US, "%s-PR%d", getTagRawID(), getUseCount());
	}

	@Override
	public boolean isGridLineConfigTestPassed() {
		return(true);
	}

	@Override
	public String getDebugInfo() {
		return null;
	}

	// latest temperature plus a random offset of 0.10 to 3.00 degrees C
	public MedicTemperature getMKT() {
		// An unavailable temperature prints a stack trace and yields null; an invalid reading is
		// returned as is, without the offset.
		MedicTemperature mkt = null;
		try {
			mkt = new MedicTemperature(getLatestTemperature(), TemperatureUnitType.C);
		} catch (TemperatureUnavailableException tue) {
			tue.printStackTrace();
			return(null);
		}
		if(!mkt.isValid() ) {
			return mkt;
		}
		float tempInC = mkt.getTemperatureInC();
		// A new Random each call, so repeated calls give different results; a draw of 127 makes
		// temp_rand 137, turning 25.00 C into 26.37 C.
		Random rand = new Random();
		int temp_rand = rand.nextInt(291)+10;
		float temp_dec = (float)temp_rand/100.0f;
		return( new MedicTemperature((tempInC+temp_dec),TemperatureUnitType.C));

	}
    /**
     * Returns the same list object the message holds, so a caller's changes show up in later
     * calls.
     */
    public ArrayList<MedicDoseEvent> getFeedbackEvents() {
		return mFeedbackEvents;
	}

	/**
	 * Fixed results that do not read the decoded fields: no uses remaining, tag and Medic QA not
	 * passed, and the tag not configured.
	 */
	@Override
	protected int getUseCountsRemaining() {
		return 0;
	}

	@Override
	public boolean isTagQAPassed() {
		return false;
	}

	@Override
	protected boolean isMedicQAPassed() {
		return false;
	}

	@Override
	protected boolean isTagConfigured() {
		return false;
	}

	/**
	 * Start and stop flags come straight from the parser's tag mode bits.
	 */
	@Override
	public boolean isECMStarted() {
		return mTagModeStarted;
	}

	@Override
	public boolean isECMStoped() {
		return mTagStopped;
	}

	@Override
	public boolean isMedicECM() {
		return false;
	}

	@Override
	protected int getMaxEventCount() {
		return 0;
	}

	@Override
	protected String getProductName() {
		return "MedicSyringeData";
	}
	@Override
	public StateStatusFlags getStateStatusFlags() {
		return null;
	}
	@Override
	public MedicECapTemperatureState getTemperatureState() {
		return null;
	}
}
