/*
 * Builds a Medic G2 tag snapshot from a MedicG2PayloadParser. The constructor copies each decoded
 * register, QA flag, limit and counter into fields, then turns the raw per-event global counts
 * into dose events. Each event's time is the start timestamp plus its count scaled twice: once by
 * the nominal price and once by the computed time per GC. That gives every event an adjusted and
 * an unadjusted time. The other methods answer the ECMMessage and MedicG2Data queries from those
 * fields, derive durations and QA results, and write the dose events into XML or JSON exports.
 */
package imc.tag;

import imc.api.ECMTimeTypeEvent;
import imc.api.MedicG2Data;
import imc.tag.exports.JSONBuilder;
import imc.tag.exports.XMLElement;
import imc.tag.security.CRC;
import imc.tag.values.MedicTimeDuration;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MedicG2Message extends ECMMessage implements MedicG2Data {
	int TAG_MODE_OFF = 0, TAG_MODE_ON = 1;
	private String  mTagTypeName, mTagSubTypeName;
	/**
	 * Registers and counters as decoded by the parser; mStatusReg feeds isTagStartedState and
	 * mAliveCount feeds getAliveTimeDuration.
	 */
	private int     mProductType, mStatusReg, mStatusReg2, mOperationConfigBits, mAliveCount, mStartAliveCount;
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
	/**
	 * Expected CRC16 of the six-byte raw tag ID; when null, isTagIDSane cannot check and reports
	 * sane.
	 */
	private Integer mTagIDChecksum;
	private int     mEEPROMRefreshCount, mEEPROMReWriteErrorCount, mFlashEraseErrorCount, mFlashConfigErrorCount;
	private Integer mExpirationDayCount;
	/**
	 * Line number for each event slot, read by the same index as getEventCounts() when dose events
	 * are built.
	 */
	private ArrayList<Integer> mEventLines;
	private boolean mTagModeStarted, mTagStopped;

	protected MedicG2Message(MedicG2PayloadParser parser, int lotNumber, int serialNumber, Long firmwareVersionTimestamp) {
		super(parser, lotNumber, serialNumber, firmwareVersionTimestamp);
		mTagTypeName             			= parser.getTagType();
		mTagSubTypeName          			= parser.getTagSubType();
		mProductType             			= parser.getProductType();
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
		mEEPROMReWriteErrorCount 			= parser.getEEPROMReWriteErrorCount();
		mFlashEraseErrorCount    			= parser.getFlashEraseErrorCount();
		mFlashConfigErrorCount   			= parser.getFlashConfigErrorCount();
		mExpirationDayCount      			= parser.getExpirationDayCount();
		mAliveCount              			= parser.getAliveCount();
		mEventLines              			= parser.getEventLines();
		mTagModeStarted          			= parser.isTagModeStarted();
		mTagStopped              			= parser.isTagStopped();
		// Runs after every assignment because it indexes mEventLines, so it must follow that field
		// being set.
		processRawEventInfo();
	}

	/**
	 * Adds one dose event per non-null event count, but only when a start timestamp exists, the
	 * data passes isTagDataSane, a dose count is known and the time-per-GC reference is not
	 * corrupt; a failed check adds nothing.
	 */
	private void processRawEventInfo() {
		if (getStartTimestamp() == null) {
			return;
		}
		if (!isTagDataSane() || null == getDoseCount()) {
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

		// eventNumber advances even for null counts so it stays aligned with mEventLines; if slot
		// 1 is null, slot 2 still reads mEventLines.get(2).
		int eventNumber = 0;
		for (Integer globalCountOfTimestamp : getEventCounts()) {
			if (globalCountOfTimestamp == null) {
				eventNumber++;
				continue;
			}

			// With start 1000, count 3, nominal price 60 and time per GC 59.5, the adjusted time
			// is 1000 + 180 = 1180 and the unadjusted time is 1000 + round(178.5) = 1179.
			long adjustedTimestamp       = globalPriceOfGC + Math.round((double)globalCountOfTimestamp * timestamp);
			long unadjustedTimestamp = globalPriceOfGC + Math.round((double)globalCountOfTimestamp * timePerGC);
			addDoseEvent(eventNumber , mEventLines.get(eventNumber), getLineMap().get(mEventLines.get(eventNumber)), adjustedTimestamp, unadjustedTimestamp, timePerGCInfo.getType());

			eventNumber++;
		} // end for
	}

	public String getTagTypeName() {
		return(mTagTypeName);
	}
	public String getTagSubTypeName() {
		return(mTagSubTypeName);
	}

	public int getProductType() {
		return mProductType;
	}
	public boolean isProductTypeMedic() {
		return mProductType == MedicG2PayloadParser.MEDIC_TYPE;
	}
	public boolean isProductTypeEDiary() {
		return mProductType == MedicG2PayloadParser.EDIARY_TYPE;
	}

	/**
	 * Without a start timestamp the tag counts as sane only if it is not started, its dose count
	 * is exactly 0 (null fails), the EEPROM is sane and the superclass check passes; with a start
	 * timestamp the superclass check alone decides.
	 */
	@Override
	public boolean isTagDataSane() {
		boolean areWeSane = false;
		if (getStartTimestamp() == null) {
			if (isTagStarted()) {
				areWeSane = false;
			} else if (getDoseCount() == null || getDoseCount() != 0) {
				areWeSane = false;
			} else if (!isEEPROMSane() || !super.isTagDataSane()) {
				areWeSane = false;
			} else {
				areWeSane = true;
			}
		} else {
			if (super.isTagDataSane()) {
				areWeSane = true;
			} else {
				areWeSane = false;
			}
		}
		return areWeSane;
	}
	public int getAliveCount() {
		return mAliveCount;
	}
	public int getStartAliveCount() {
		return mStartAliveCount;
	}

	// bit 1 of the status register marks the start state
	public boolean isTagStartedState() {
		return (mStatusReg & 2) > 0;
	}
	public boolean isTagQAed() {
		return(isTagQAPassed());
	} // public boolean isTagQAed()

	/**
	 * Gated on the overall tag QA, so a true start-command grid result still reads false unless
	 * all three tag QA checks passed and the tag ID is set.
	 */
	public boolean isMedicQAStartCommandGridConnectedPassed() {
		if (!isTagQAPassed()) {
			return false;
		}
		return(mMedicQAStartCommandGridConnectedPassed);
	}

	public boolean isMedicQAGridConnectedPassed() {
		return(mMedicQAGridConnectedPassed);
	}

	/**
	 * An unset tag ID or absent checksum counts as sane; otherwise the low 48 bits of the raw ID
	 * are split into six bytes, most significant first, and their CRC16 must equal mTagIDChecksum.
	 */
	@Override
	public boolean isTagIDSane() {
		if (!isTagIDSet()) {
			return true;
		}
		if (mTagIDChecksum == null)
			return true;  // can't detect insanity without a checksum
		long rawTagID = getTagRawID();
		int[] idBytes = {(int)((rawTagID >> 40) & 0xFF), (int)((rawTagID >> 32) & 0xFF), (int)((rawTagID >> 24) & 0xFF),
				(int)((rawTagID >> 16) & 0xFF), (int)((rawTagID >> 8) & 0xFF), (int)((rawTagID >> 0) & 0xFF)};
		return(mTagIDChecksum.intValue() == CRC.GenerateChecksumCRC16(idBytes));
	}
	public int getMaxLineCount() {
		return(mMaxLineCount);
	}
	@Override
	public int getMaxUserDayRunCount() {
		return(mMaxUserDayRunCount);
	}
	/**
	 * Day count times 86400 (24*60*60); 3 days gives 259200.
	 */
	public MedicTimeDuration getMaxUserRunTimeDuration() {
		return(new MedicTimeDuration( mMaxUserDayRunCount * 24 * 60 * 60));
	}
	/**
	 * Null when the parser reported no operation limit; otherwise the count times 60, so 90 gives
	 * 5400.
	 */
	public MedicTimeDuration getMaxOperationTimeDuration() {
		if (mMaxOperationCount == null) {
			return(null);
		}
		return(new MedicTimeDuration(mMaxOperationCount * 60));
	}
	/**
	 * Scales getGlobalCount() by SECONDS_IN_ONE_GC; getAliveTimeDuration below does the same with
	 * the alive count.
	 */
	public MedicTimeDuration getRunDuration() {
		return(new MedicTimeDuration(getGlobalCount() *  MedicG2PayloadParser.SECONDS_IN_ONE_GC));
	}
	public MedicTimeDuration getAliveTimeDuration() {
		return(new MedicTimeDuration(mAliveCount *  MedicG2PayloadParser.SECONDS_IN_ONE_GC));
	}
	/**
	 * Checks run in order and the first match wins: a tag not reset gives an empty string, a power
	 * cycle outranks the rest, a recorded stop time gives empty, then configuration and finally
	 * the grid QA result choose the text.
	 */
	private String getTagNotStartedStatusString() {
		if (!isTagReset()) {
			return("");
		} else if (isTagPowerCycled()) {
			return("Tag power cycled");
		} else if (getStopTimestamp() != null) {
			return("");
		} else if (!isTagConfigured()) {
			return("Tag not configured");
		} else if (mMedicQAGridConnectedPassed) {
			return("Grid connected properly");
		} else {
			return("Grid not connected properly");
		}
	}  // private String getTagNotStartedStatusString()
	/**
	 * Raw tag ID in decimal, then "-PR" and the use count, formatted with the US locale so digits
	 * do not vary by platform.
	 */
	@Override
	public String getECMID() {
		return String.format(Locale.US, "%s-PR%d", getTagRawID(), getUseCount());
	}
	/**
	 * Clamped at zero, so a max of 5 with 7 uses reports 0 rather than -2.
	 */
	@Override
	public int getUseCountsRemaining() {
		int useCountRemaining = getMaxUseCount() - getUseCount();
		if (useCountRemaining < 0) {
			useCountRemaining = 0;
		}
		return(useCountRemaining);
	}

	@Override
	public boolean isTagQAPassed() {
		return(mTagQATimer1Passed && mTagQAShortCircuitPassed && mTagQAFullConnectorPassed && isTagIDSet());
	}
	@Override
	protected boolean isMedicQAPassed() {
		return(isMedicQAStartCommandGridConnectedPassed());
	}
	@Override
	protected boolean isTagConfigured() {
		return(mTagConfigured);
	}
	/**
	 * Copies into a new list typed as ECMTimeTypeEvent, so callers get the interface type and
	 * adding to or removing from the result leaves the message's own events alone.
	 */
	@Override
	public List<ECMTimeTypeEvent> getDoseEvents() {
		List<ECMTimeTypeEvent> ecmTimeTypeEvents = new ArrayList<ECMTimeTypeEvent>();
		for (ECMTimeTypeEvent medicDoseEvent: getMedicDoseEvents()) {
			ecmTimeTypeEvents.add(medicDoseEvent);
		}
		return(ecmTimeTypeEvents);
	}
	/**
	 * One expected event per line-map entry, or null when there is no line map.
	 */
	@Override
	protected Integer getExpectedEventCount() {
		return (getLineMap() == null ? null : getLineMap().size());
	}
	/**
	 * Each dose event becomes a time_type_event child holding timestamp, unadjusted_timestamp and
	 * type; with no events the base element is returned unchanged.
	 */
	@Override
	protected XMLElement addDoseEvents(XMLElement baseElement) {
		for (ECMTimeTypeEvent medicDoseEvent: getMedicDoseEvents()) {
			XMLElement eventElement = baseElement.addElement("time_type_event");
			eventElement.addElement("timestamp", medicDoseEvent.getTimestamp());
			eventElement.addElement("unadjusted_timestamp", medicDoseEvent.getUnadjustedTimestamp());
			eventElement.addElement("type", medicDoseEvent.getType());
		}
		return(baseElement);
	}
	/**
	 * Events go under dose_events as a list of objects with the same three keys as the XML form;
	 * with no events an empty list is put.
	 */
	@Override
	protected JSONBuilder addDoseEvents(JSONBuilder jsonBuilder) {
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

	/**
	 * Reports the grid-line configuration test as passed without reading any decoded field.
	 */
	@Override
	public boolean isGridLineConfigTestPassed() {
		return(true);
	}

	@Override
	public String getDebugInfo() {
		return null;
	}

	/**
	 * Start and stop flags come straight from the parser's tag mode bits, not from the timestamps.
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
		return true;
	}

	@Override
	protected int getMaxEventCount() {
		return 0;
	}

	@Override
	protected String getProductName() {
		return "MedicG2Data";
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
