package imc.tag;

import imc.api.ECMData;
import imc.api.ECMTimeEvent;
import imc.exception.TemperatureUnavailableException;
import imc.tag.MedicDynamicBuffer.MedicDinamicBufferTypes;
import imc.tag.MedicDynamicBuffer.MedicDynamicBufferInfo;
import imc.tag.exports.JSONBuilder;
import imc.tag.exports.XMLElement;
import imc.tag.utils.AppUtils;
import imc.tag.utils.MedicLocation;
import imc.tag.values.MedicTemperature;

import java.io.StringWriter;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * Base class for ECM messages.
 */

public abstract class ECMMessage extends MedicBaseMessage implements ECMData {

	/* This assumes that no one sends out a configured factory tag. */
	public static final String FACTORY_TAG_ID = "281474976710655";
	// Elapsed seconds beyond which a crystal without elapsed time is reported as not started.
	private static final long NON_STARTED_CRYSTAL_ELAPSED_TRESHOLD = 65L;
	/**
	 * 36 * 60 * 60 * 2 = 259200 seconds. Shorter runtimes report the nominal price without a
	 * crystal check.
	 */
	private static final long MIN_RUNTIME_FOR_TIME_PER_GC_CHECK = 36L * 60L * 60L * 2L; // 3 days
	/**
	 * This widens both time-per-GC bounds by 0.1 percent.
	 */
	private static final double PRICE_TOLERANCE = 0.001; // 0.1 percent

	// 60 seconds in one G2 GC
	public static int SECONDS_IN_ONE_GC = 60;
	/**
	 * This adds one GC interval of counting uncertainty to the upper bound numerator.
	 */
	protected static final float NOMIAL_GC_INTERVAL = 60.0F;

	/**
	 * Bit i gates the i-th optional field of a layout 0 config label. Only the first six bits map
	 * to fields.
	 */
	private static final int[] CONFIG_FLAGS = {0x0001, 0x0002, 0x0004, 0x0008,
			0x0010, 0x0020, 0x0040, 0x0080};
	/**
	 * This is the OR of every dynamic buffer's error flag, with bit positions following
	 * MedicDinamicBufferTypes. Zero means every present buffer is sane.
	 */
	private int mCorruptBufferFlags = 0x0000;

	/**
	 * The config fields default to "" so their getters return an empty string when the label is
	 * absent, corrupt or shorter than its flags.
	 */
	private String mConfigID = "";
	private String mRegimenID = "";
	private String mRegimenLabel = "";
	private String mHardwareDescriptorID = "";
	/**
	 * Null means the config label did not supply the value.
	 */
	private Integer mTotalDoseCount = null;
	private Boolean mIsGenericPackage = null;
	private ArrayList<MedicDoseEvent> mDoseEvents = new ArrayList<MedicDoseEvent>();

	/**
	 * mFinalizedTime is meaningful only while this is true.
	 */
	private boolean mHasFinalizedTime;
	private long mFinalizedTime;
	private int mCommandAPIVersion;
	private String mHardwareVersion;
	private int mTagDataVersion;
	private int mFMVCustomizationNumber;

	private boolean mIsTagIDSane;
	private int mUseCount;
	private int mGlobalCount;
	private Integer mStopGlobalCount;
	private Long mStartTimestamp;
	private Long mStopTimestamp;
	private Integer mEventCount;
	private ArrayList<Integer> mEventCounts; // Stored as Global Count at each event
	private MedicDynamicBufferInfo mConfigLabelBuffer;
	private MedicDynamicBufferInfo mPackageIDBuffer;
	private MedicDynamicBufferInfo mKitIDBuffer;
	private MedicDynamicBufferInfo mSubjectIDBuffer;
	private MedicDynamicBufferInfo mSiteIDBuffer;
	private MedicDynamicBufferInfo mStudyIDBuffer;
	private MedicDynamicBufferInfo mCustomData1Buffer;
	private MedicDynamicBufferInfo mCustomData2Buffer;
	private MedicDynamicBufferInfo mECMLabelBuffer;
	private MedicDynamicBufferInfo mManufacturerInfoBuffer;
	private int mMaxUseCount;
	private int mEEPROMWriteCount;
	private int mFlashWriteCount;
	private boolean mEventDataSane;
	private boolean mIsPowerCycled;
	private boolean mEEPROMSane;
	private int mActiveMinuteCount;
	private int mStartActiveMinuteCount;
	private Integer mMaxStartedExpirationDayCount;
	private Integer mUserExpirationRunDayCount;
	private boolean mIsTagReset;

	private HashMap<Integer, Integer> mLineMap;

	/**
	 * Build from a Payload Parser.
	 *
	 * @param payloadParser ECMPayloadParser
	 * @param type          Message Type
	 * @param source        ECM Source
	 * @param finalizedTimestamp Finalized timestamp, may be <code>null</code> if no timestamp available
	 */
	protected ECMMessage(final ECMPayloadParser payloadParser, int type,
			int source, Long finalizedTimestamp) {
		super(payloadParser, type, source);

		if (finalizedTimestamp != null) {
			mHasFinalizedTime = true;
			mFinalizedTime = finalizedTimestamp;
		}
		else {
			mHasFinalizedTime = false;
		}

		mCommandAPIVersion = payloadParser.GetCommandAPIVersion();
		mHardwareVersion = payloadParser.GetHardwareVersion();
		mTagDataVersion = payloadParser.getTagDataVersion();
		mFMVCustomizationNumber = payloadParser.getFirmwareCustomizationNumber();

		mIsTagIDSane = payloadParser.isTagIDSane();
		mUseCount = payloadParser.getUseCount();
		mGlobalCount = payloadParser.getGlobalCount();
		mStopGlobalCount = payloadParser.getStopGlobalCount();
		mStartTimestamp = payloadParser.getStartTimestamp();
		mStopTimestamp = payloadParser.getStopTimestamp();
		mEventCount = payloadParser.getEventCount();
		mEventCounts = payloadParser.getEventGlobalCounts();
		// From here the config label is parsed before mCorruptBufferFlags is built further down,
		// so isConfigLabelSane() still sees zero and passes. The buffer's own isBufferSane() check
		// inside getConfigLabel() is what turns a corrupt label into "".
		mConfigLabelBuffer = payloadParser.getConfigLabelBuffer();

		// Extract all of the regimen and config info
		if (null != mConfigLabelBuffer && isConfigLabelSane()) {
			String configLabel = getConfigLabel();
			// The pipe is escaped because split takes a regex. The first field is the layout
			// version and the rest are values, e.g. a version of 0x0013 followed by three values.
			String[] splitConfigLabel = configLabel.split("\\|");
			// We must have at least a version string
			if (splitConfigLabel.length > 0) {
				try {
					// A version that does not parse is logged and skipped, so every config field
					// keeps its default instead of failing construction.
					int configVersion = AppUtils.hexToInt(splitConfigLabel[0]);
					// The upper byte selects the label layout and only layout 0 is understood. Any
					// other layout leaves the config fields at their defaults. The lower byte is
					// passed on as the field-presence flags.
					int upperBits = (configVersion & 0xFF00) >> 8;
					if (0 == upperBits) {
						getConfigInfo_v0(configVersion & 0x00FF,
								splitConfigLabel);
					}
				} catch (NumberFormatException nfe) {
					MessageLogging.logException(nfe);
				}
			}
		}

		mPackageIDBuffer = payloadParser.getPackageIDBuffer();
		mKitIDBuffer = payloadParser.getKitIDBuffer();
		mSubjectIDBuffer = payloadParser.getSubjectIDBuffer();
		mSiteIDBuffer = payloadParser.getSiteIDBuffer();
		mStudyIDBuffer = payloadParser.getStudyIDBuffer();
		mCustomData1Buffer = payloadParser.getCustomData1Buffer();
		mCustomData2Buffer = payloadParser.getCustomData2Buffer();
		mECMLabelBuffer = payloadParser.getECMLabelBuffer();
		mManufacturerInfoBuffer = payloadParser.getManufacturerInfoBuffer();

		mMaxUseCount = payloadParser.getMaxUseCount();
		mEEPROMWriteCount = payloadParser.GetEEPROMWriteCount();
		mFlashWriteCount = payloadParser.GetFlashWriteCount();
		mEventDataSane = payloadParser.isEventDataSane();
		mIsPowerCycled = payloadParser.isTagPowerCycled();
		mEEPROMSane = payloadParser.isEEPROMSane();
		mActiveMinuteCount = payloadParser.getActiveMinuteCount();
		mStartActiveMinuteCount = payloadParser.getStartActiveMinuteCount();
		mMaxStartedExpirationDayCount = payloadParser.getMaxStartedExpirationDayCount();
		mUserExpirationRunDayCount = payloadParser.getUserExpirationRunDayCount();
		mIsTagReset = payloadParser.isTagReset();

		mLineMap = payloadParser.getLineMap();

		// Build the corruption information
		mCorruptBufferFlags = 0;
		if (null != mPackageIDBuffer) {
			mCorruptBufferFlags |= mPackageIDBuffer.getErrorFlag();
		}
		if (null != mKitIDBuffer) {
			mCorruptBufferFlags |= mKitIDBuffer.getErrorFlag();
		}
		if (null != mSubjectIDBuffer) {
			mCorruptBufferFlags |= mSubjectIDBuffer.getErrorFlag();
		}
		if (null != mSiteIDBuffer) {
			mCorruptBufferFlags |= mSiteIDBuffer.getErrorFlag();
		}
		if (null != mStudyIDBuffer) {
			mCorruptBufferFlags |= mStudyIDBuffer.getErrorFlag();
		}
		if (null != mCustomData1Buffer) {
			mCorruptBufferFlags |= mCustomData1Buffer.getErrorFlag();
		}
		if (null != mCustomData2Buffer) {
			mCorruptBufferFlags |= mCustomData2Buffer.getErrorFlag();
		}
		if (null != mECMLabelBuffer) {
			mCorruptBufferFlags |= mECMLabelBuffer.getErrorFlag();
		}
		if (null != mManufacturerInfoBuffer) {
			mCorruptBufferFlags |= mManufacturerInfoBuffer.getErrorFlag();
		}
		if (null != mConfigLabelBuffer) {
			mCorruptBufferFlags |= mConfigLabelBuffer.getErrorFlag();
		}

	}

	/**
	 * Extract the config label fields for version 0.
	 *
	 * @param flags     The flags telling which fields are present.
	 * @param configStr The split config label.
	 */
	private void getConfigInfo_v0(int flags, final String[] configStr) {
		// Sequentially grab out the values
		for (int i = 0, sequence = 1; i < CONFIG_FLAGS.length
				&& sequence < configStr.length; ++i) {
			// The switch value is either 0 or exactly the one flag bit being tested. sequence
			// advances only for set bits, so label values are consumed in flag-bit order. With
			// flags 0x0009, configStr[1] becomes the config ID and configStr[2] the total dose
			// count. The loop stops early when the label runs out of values.
			switch (flags & CONFIG_FLAGS[i]) {
			case 0x0001:
				mConfigID = configStr[sequence++];
				break;
			case 0x0002:
				mHardwareDescriptorID = configStr[sequence++];
				break;
			case 0x0004:
				try {
					// sequence++ runs before parseInt can throw, so a bad value still consumes its
					// slot and later fields stay aligned. Any value above 0 means generic, and an
					// unparsable value gives null.
					mIsGenericPackage = Integer.parseInt(configStr[sequence++]) > 0 ? true
							: false;
				} catch (NumberFormatException nfe) {
					mIsGenericPackage = null;
					MessageLogging.logException(nfe);
				}
				break;
			case 0x0008:
				try {
					// On a parse failure mTotalDoseCount stays null, and getPrescribedDoseCount
					// falls back to the expected event count.
					mTotalDoseCount = Integer
							.parseInt(configStr[sequence++]);
				} catch (NumberFormatException nfe) {
					MessageLogging.logException(nfe);
				}
				break;
			case 0x0010:
				mRegimenID = configStr[sequence++];
				break;

			case 0x0020:
				mRegimenLabel = configStr[sequence++];
				break;

			// Bits that are not set, and bits 0x40 and 0x80, take no value from the label.
			default:
				break;
			}
		}
	}

	/**
	 * Test if this ECM was reset in the field.
	 *
	 * return True if the ECM had reset, False otherwise.
	 */
	protected boolean isTagReset() {
		return mIsTagReset;
	}

	/**
	 * Returns the global counts of the dose events in chronological order.
	 *
	 * @return List of event global counts.
	 */
	public ArrayList<Integer> getEventCounts() {
		return mEventCounts;
	}

	/**
	 * Tests if the EEPROM is functioning normally.
	 *
	 * @return True if healthy.
	 */
	public boolean isEEPROMSane() {
		return mEEPROMSane;
	}

	/**
	 * Get the finalized timestamp or the latest computed timestamp, whichever is more relevant.
	 *
	 * @return	The finalized timestamp or the latest computed timestamp.
	 */
	public long getFinalizedTimestamp() {
		// Without a finalized time this is the start time plus 60 s per global count, e.g. start
		// 1000 and count 10 give 1600. That branch unboxes mStartTimestamp, so it needs a start
		// timestamp.
		if (mHasFinalizedTime) {
			return mFinalizedTime;
		}
        else {
        	// Counting in seconds.
            return this.mStartTimestamp + this.mGlobalCount * SECONDS_IN_ONE_GC;
        }
	}

	/**
	 * Gets the maximum elapsed time the tag can be in the started mode in
	 * seconds.
	 *
	 * @return The maximum elapsed time the tag can be in the started mode in
	 *         seconds.
	 */
	protected Long getMaxStartedExpirationDayCount() {
		if (null == this.mMaxStartedExpirationDayCount) {
			return null;
		}
		return new Long(this.mMaxStartedExpirationDayCount.intValue() * 24 * 60 * 60);
	}

	protected int getStartActiveMinuteCount() {
		return mStartActiveMinuteCount;
	}

	protected int getActiveMinuteCount() {
		return mActiveMinuteCount;
	}

	protected int getEEPROMWriteCount() {
		return mEEPROMWriteCount;
	}

	protected int getFlashWriteCount() {
		return mFlashWriteCount;
	}

	/**
	 * Returns a list of block clearing dose events in chronological order.
	 *
	 * @return List of dose events.
	 */
	public ArrayList<MedicDoseEvent> getMedicDoseEvents() {
		return mDoseEvents;
	}

	/**
	 * Gets the global count recorded for the event at the given index.
	 *
	 * @param index The event index.
	 * @return The event's global count, or 0 if the index is out of range.
	 */
	protected long getEventTimestampAtIndex(int index) {
		// An out-of-range index yields 0 instead of throwing. The value is a global count, not a
		// timestamp.
		if (index >= 0 && index < mEventCounts.size()) {
			return mEventCounts.get(index).intValue();
		}
		return 0;
	}

	protected final void addDoseEvent(int index, int invalidDoses, int flag,
			long startTime_unix, long stopTime_unix, TimePerGC.STATUS timePerGCStatus) {
		// Here index must be a valid position in mEventCounts, because it is read without a bounds
		// check.
		mDoseEvents.add(new MedicDoseEvent(index, this.getECMID(),
				this.getConfigLabel(), invalidDoses, flag,
				mEventCounts.get(index).intValue(), startTime_unix,
				stopTime_unix, getTagType(), getLineMap(), timePerGCStatus,
				isMedicECM()));
	}

	/**
	 * Gets the default nominal price.
	 *
	 * @return The nominal price in seconds.
	 */
	protected long getNominalPrice() {
		// This always returns 60.
		return Math.round(60.0f);
	}

	/**
	 * Get the <code>timePerGC</code> for this message.
	 *
	 * @return  An instance of {@link TimePerGC}.
	 */
	protected TimePerGC computeTimePerGC() {

		// The nominal price comes from MedicG2PayloadParser, not from this class's
		// SECONDS_IN_ONE_GC. The checks below run in order, and the first failing one sets the
		// status.
		final int nominalPriceInSeconds = MedicG2PayloadParser.SECONDS_IN_ONE_GC;

		// Without a finalized time we cannot compute the timePerGC.
		if (!this.mHasFinalizedTime) {
			return new TimePerGC(TimePerGC.STATUS.TIME_PER_GC_LFINALIZED_TIME_ERROR_RC, (double) nominalPriceInSeconds);
		}
        // If in this ECM had powerCycle the nominal price is returned.
        if (this.isTagPowerCycled()) {
            return new TimePerGC(TimePerGC.STATUS.TIME_PER_GC_POWER_CYCLE_ERROR_RC, (double) nominalPriceInSeconds);
        }
        // If there is no start timestamp we cannot compute the timePerGC
        if (null == this.getStartTimestamp()) {
            // With no start reference there is no price at all, so it is null rather than nominal.
            return new TimePerGC(TimePerGC.STATUS.TIME_PER_GC_REFERENCE_CORRUPTION_ERROR_RC, null);
        }

		long cStartTimestamp = this.getStartTimestamp();
		long cFinalizedTimeStamp;
		long gcCount;
		// With a stop timestamp, the price is measured to the stop timestamp and stop global count
		// (0 when absent). Otherwise it is measured to the finalized time and the current global
		// count.
		if (null == this.getStopTimestamp()) {
			cFinalizedTimeStamp = this.getFinalizedTimestamp();
			gcCount = this.getGlobalCount();
		}
		else {
			// Fall back to nominal.
			if (null == this.getStopTimestamp()) {
				return new TimePerGC(TimePerGC.STATUS.TIME_PER_GC_OK_RC, (double) nominalPriceInSeconds);
			}
			cFinalizedTimeStamp = this.getStopTimestamp();
			gcCount = this.getStopGlobalCount();
		}

		// From here cFinalizedTimeStamp holds elapsed seconds since start.
		cFinalizedTimeStamp -= cStartTimestamp;
		gcCount -= 0;

		// Beyond this check, the elapsed time is at least 259200 s.
		if (cFinalizedTimeStamp < MIN_RUNTIME_FOR_TIME_PER_GC_CHECK) {
			return new TimePerGC(TimePerGC.STATUS.TIME_PER_GC_OK_RC, (double) nominalPriceInSeconds);
		}

		// Ensure time has elapsed since the start time
		if (0 != cFinalizedTimeStamp) {
			// Compute per GC time in seconds
			double timePerGC = cFinalizedTimeStamp / (double) gcCount;

			// Detect invalid readings
			if (timePerGC < 0) {
				// A negative ratio means either the elapsed time or the count is negative, e.g. a
				// stop time before the start time.
				return new TimePerGC(TimePerGC.STATUS.TIME_PER_GC_REFERENCE_CORRUPTION_ERROR_RC, null);
			}

			// If the price is within the valid range return it.
			else if (isTimePerGCValid(timePerGC, cFinalizedTimeStamp)) {
                // For example, 259200 s over 4320 GCs gives 60.0, which is inside the bounds.
                return new TimePerGC(TimePerGC.STATUS.TIME_PER_GC_OK_RC, timePerGC);
			}

			// Crystal failure
			MessageLogging.logWarning(String.format("ECM ID: %s, Bad Time Per GC: %s, Operating Time: %s",
                    this.getECMID(), timePerGC, cFinalizedTimeStamp)
            );
            // A zero gcCount divides to positive infinity, fails the bound check and ends up here.
            return new TimePerGC(TimePerGC.STATUS.TIME_PER_GC_CRYSTAL_ERROR_RC, (double) nominalPriceInSeconds);

		}

		// No elapsed time since the start time
		if (cFinalizedTimeStamp > NON_STARTED_CRYSTAL_ELAPSED_TRESHOLD) {
            return new TimePerGC(TimePerGC.STATUS.TIME_PER_GC_CRYSTAL_NOT_STARTED_ERROR_RC, (double) nominalPriceInSeconds);
		}
        return new TimePerGC(TimePerGC.STATUS.TIME_PER_GC_OK_RC, (double) nominalPriceInSeconds);
	}

	/**
	 * Check if the <code>timePerGC</code> is valid by computing the uncertainty
	 * bounds and comparing against the nominal price.
	 *
	 * @param timePerGC
	 *            The <code>timePerGC</code> in seconds.
	 * @param operatingTime
	 *            The operating time in seconds.
	 * @return True if the <code>timePerGC</code> is within the bounds.
	 */
	protected boolean isTimePerGCValid(double timePerGC, long operatingTime) {

		// Compute the gcInitialBounds
		double gcInitialBounds = (double) ECMPayloadParser.SECONDS_IN_ONE_GC;
		// Compute the uncertainty on the GC count of a crystal oscillator
		long granularityGC = (long) (operatingTime / gcInitialBounds);

		// Here granularityGC = floor(operatingTime / 60), so the upper bound is 60 + 60 /
		// granularityGC. For 259200 s: granularityGC = 4320, upper = 60.0139 * 1.001 = 60.0739,
		// lower = 60 * 0.999 = 59.94. Callers pass at least MIN_RUNTIME_FOR_TIME_PER_GC_CHECK, so
		// granularityGC is never below 4320.
		double upperBound = ((gcInitialBounds * granularityGC) + NOMIAL_GC_INTERVAL)
				/ (double) granularityGC;

		// There is no slack below one nominal GC interval other than PRICE_TOLERANCE.
		double lowerBound = gcInitialBounds;

		// Apply the tolerance
		upperBound *= (1.0 + PRICE_TOLERANCE);
		lowerBound *= (1.0 - PRICE_TOLERANCE);

		return (lowerBound <= timePerGC) && (timePerGC <= upperBound);
	}

	/**
	 * Gets the total number of prescribed doses.
	 * <p>
	 * The total number of prescribed doses are derived with:
	 * <ul>
	 * <li>The total dose count from the config label, if present.</li>
	 * <li>The expected event count otherwise.</li>
	 * </ul>
	 *
	 * @return Returns the total number of prescribed doses or
	 *         <code>null</code> if it cannot be determined
	 */
	@Override
	public Integer getPrescribedDoseCount() {
		// A dose count from the config label takes priority. The result is null only when the
		// label gave none and no expected event count is available.
		if (null != mTotalDoseCount) {
			return mTotalDoseCount;
		}
		return getExpectedEventCount();
	}

	/**
	 * Test if the TAG ID is sane or not.
	 *
	 * @return True if the ID is valid, false otherwise.
	 */
	public boolean isTagIDSane() {
		return mIsTagIDSane;
	}

	/**
	 * Grab the tag age value.
	 *
	 * @return The age count for the ECM.
	 */
	public BigInteger getTagAgeCount() {

		// Return a zero for the value, as either this is a message or the data
		// is corrupt!
		if (!this.mIsTagReset || !this.isTagDataSane()) {
			// This returns zero unless the tag is reset and its event data is sane.
			return new BigInteger("0");
		}

		// The tag is pre-startup, so simply return count 1
		if (null == this.getStartTimestamp()) {
			return new BigInteger("1");
		}

		// The tag is neither started nor power cycled, so put it high in the order
		if (!this.isTagStarted() && !this.isTagPowerCycled()) {
			// 2^80 ranks this tag above any packed value whose dose count is below 256.
			return new BigInteger("1").shiftLeft(80);
		}

		// Each value gets its own bit slot: flash writes from bit 8, EEPROM writes from bit 24,
		// global count from bit 48 and dose count from bit 72. Ages therefore compare by dose
		// count first, then global count, EEPROM writes and flash writes. A count wider than its
		// slot carries into the next slot. For example, dose 3 and global count 100 give 3<<72 +
		// 100<<48 plus the write counts.
		BigInteger flashWriteFactor = new BigInteger(Integer
				.toString(this.mFlashWriteCount)).shiftLeft(8);
		BigInteger eepromWriteFactor = new BigInteger(Integer
				.toString(this.mEEPROMWriteCount)).shiftLeft(24);
		BigInteger globalCountFactor = new BigInteger(Integer
				.toString(getGlobalCount())).shiftLeft(48);
		BigInteger doseCountFactor;
		if (null == getDoseCount()) {
			doseCountFactor = new BigInteger("0");
		}
		else {
			doseCountFactor = new BigInteger(Integer
					.toString(getDoseCount()
					.intValue())).shiftLeft(72);
		}

		// Don't add up after power cycled, just use the dose count as the age
		if (this.isTagPowerCycled()) {
			// After a power cycle the other counters are dropped and only the dose count is used.
			return doseCountFactor;
		}

		return flashWriteFactor.add(eepromWriteFactor).add(globalCountFactor)
				.add(doseCountFactor);
	}

	/**
	 * Get the tag's Firmware Customization Number.
	 *
	 * @return	The Firmware Customization Number.
	 */
	protected int getFMVCustomizationNumber() {
		return mFMVCustomizationNumber;
	}

	/**
	 * Get the ECM product identifier.
	 *
	 * @return	The ECM product identifier.
	 */
	@Override
	public String getECMProductIdentifier() {

		getFMVCustomizationNumber();

		// The format is type:hardware.customization:firmware.subversion:commandAPI:dataAPI, e.g.
		// "2:3.1:4.5:6:7".
		return getTagType().getValue() + ":"
			+ mHardwareVersion + "." + getFMVCustomizationNumber() + ":"
			+ getFirmwareVersion() + "." + getFirmwareSubVersion() + ":"
				+ mCommandAPIVersion + ":" + getDataAPIVersion();
	}

	/**
	 * Test what mode the tag is in
	 *
	 * @return TAG_MODE_ON if the tag is started, TAG_MODE_OFF otherwise.
	 */
	public TAG_MODE getTagMode() {
		if (isTagStarted()) {
			return TAG_MODE.TAG_MODE_ON;
		}
		return TAG_MODE.TAG_MODE_OFF;
	}

	/**
	 * Test if the tag's event data is sane.
	 *
	 * @return True if the tag data is consistent, False otherwise.
	 */
	public boolean isTagDataSane() {
		return mEventDataSane;
	}

	/**
	 * Test if the tag was powered cycled.
	 *
	 * @return True if the tag was powered cycled, False otherwise.
	 */
	public boolean isTagPowerCycled() {
		return mIsPowerCycled;
	}

	/**
	 * Test what the usage count for this tag is
	 *
	 * @return The use count for this tag.
	 */
	public int getUseCount() {
		return mUseCount;
	}

	/**
	 * Test what the GC count for this tag is
	 *
	 * @return The global count for this tag
	 */
	public int getGlobalCount() {
		return mGlobalCount;
	}

	/**
	 * Test what the G2 Stop Global Count is.  Will return 0 if not available.
	 *
	 * @return  The G2 Stop Global Count or 0 as described above.
	 */
	public Integer getStopGlobalCount() {
		// An absent stop count and a zero stop count look the same to callers.
		return (null == mStopGlobalCount) ? 0 : mStopGlobalCount.intValue();
	}

	/**
	 * Returns if all of the data on the ECM was read properly
	 *
	 * @return If the ECM data is sane
	 */
	public boolean isTagSane() {
		return isTagDataSane() && isEEPROMSane() && isTagIDSane();
	}

	/**
	 * Test if the tag ID differs from the factory tag ID.
	 *
	 * @return True if the tag ID was set, False otherwise.
	 */
	protected boolean isTagIDSet() {
		// The raw ID is compared in its decimal string form.
		return !String.valueOf(getTagRawID()).equals(FACTORY_TAG_ID);
	}

	/**
	 * Get this ECM's config label.
	 *
	 * @return The config label, or an empty string if unavailable or corrupt.
	 */
	public String getConfigLabel() {
		// Every buffer getter below follows the same rule: "" when the buffer is missing, has no
		// string, or fails its own sanity check.
		if (null != mConfigLabelBuffer && null != mConfigLabelBuffer.getBufferStr()
				&& mConfigLabelBuffer.isBufferSane()) {
			return mConfigLabelBuffer.getBufferStr();
		}
		return "";
	}

	/**
	 * Get this ECM's commodity ID, taken from the config label.
	 *
	 * @return ECM's configuration product ID.
	 */
	@Override
	public String getCommodityID() {
        return mConfigID;
    }

	/**
	 * Get this ECM's regimen code.
	 *
	 * @return  The regimen code.
	 */
	@Override
	public String getRegimenCode() {
		return mRegimenID;
	}

    /**
     * Get this ECM's regimen label.
     *
     * @return  The regimen label.
     */
	@Override
	public String getRegimenLabel() {
		return mRegimenLabel;
	}

	/**
	 * Gets the value of the Max Use parameter.
	 *
	 * @return The Max Use count.
	 */
	protected int getMaxUseCount() {
		return mMaxUseCount;
	}

	/**
	 * Get the timestamp of the last GC encountered by the ECM.
	 *
	 * @return A {@code Long} value of the timestamp of the last GC. Note that
	 * this can be null. It is corner condition, so logging it would be
	 * valuable if it ever happens.
	 */
	protected Long getCurrentTimestamp() {
		// This is null after a power cycle or when the start timestamp is 0 or -1. mStartTimestamp
		// must not be null, since the comparison unboxes it.
		if (isTagPowerCycled()) {
			return null;
		}

		if (mStartTimestamp == 0 || mStartTimestamp == -1L) {
			return null;
		}
		else {
			long currentTS = this.mStartTimestamp
					+ this.mGlobalCount * MedicG2PayloadParser.SECONDS_IN_ONE_GC;
			return new Long(currentTS);
		}
	}

	/**
	 * Gets the TAG user expiration timestamp.
	 *
	 * @return Returns the TAG user expiration timestamp or will return
	 *         {@code null} if it is not set.
	 */
	public Long getUserExpirationTimestamp() {
		if (null == this.mUserExpirationRunDayCount) {
			return null;
		}

		// The run day count is days after AppUtils.YEAR_2009_DATE_OFFSET_SECONDS, so 10 gives that
		// offset plus 10 days of seconds.
		return new Long(AppUtils.YEAR_2009_DATE_OFFSET_SECONDS
				+ this.mUserExpirationRunDayCount.intValue()
				* AppUtils.DAY_IN_SECONDS);
	}

	/**
	 * Test what the start time for this tag is
	 *
	 * @return The start time for the tag
	 */
	@Override
	public Long getStartTimestamp() {
		return mStartTimestamp;
	}

	/**
	 * Test what the stop time for this tag is
	 *
	 * @return The stop time for the tag
	 */
	@Override
	public Long getStopTimestamp() {
		return mStopTimestamp;
	}

	/**
	 * Returns the Data Version.
	 *
	 * @return Data Version
	 */
	protected int getTagDataVersion() {
		return mTagDataVersion;
	}

	/**
	 * Return the event count.
	 *
	 * @return The event count
	 */
	@Override
	public Integer getDoseCount() {
		return mEventCount;
	}

	/**
	 * Test this ECM's package ID.
	 *
	 * @return Package ID.
	 */
	@Override
	public String getPackageID() {
		if (null != mPackageIDBuffer && null != mPackageIDBuffer.getBufferStr()
				&& mPackageIDBuffer.isBufferSane()) {
			return mPackageIDBuffer.getBufferStr();
		}
		return "";
	}

	/**
	 * Test this ECM's Kit ID.
	 *
	 * @return  The Kit ID.
	 */
	@Override
	public String getKitID() {
		if (null != mKitIDBuffer && null != mKitIDBuffer.getBufferStr()
				&& mKitIDBuffer.isBufferSane()) {
			return mKitIDBuffer.getBufferStr();
		}
		return "";
	}

	/**
	 * Test this ECM's patient ID.
	 *
	 * @return  The patient ID.
	 */
	@Override
	public String getPatientID() {
		if (null != mSubjectIDBuffer && null != mSubjectIDBuffer.getBufferStr()
				&& mSubjectIDBuffer.isBufferSane()) {
			return mSubjectIDBuffer.getBufferStr();
		}
		return "";
	}

	/**
	 * Test this ECM's site ID.
	 *
	 * @return  The site ID.
	 */
	@Override
	public String getSiteID() {
		if (null != mSiteIDBuffer && null != mSiteIDBuffer.getBufferStr()
				&& mSiteIDBuffer.isBufferSane()) {
			return mSiteIDBuffer.getBufferStr();
		}
		return "";
	}

	/**
	 * Test this ECM's study ID.
	 *
	 * @return  The study ID.
	 */
	@Override
	public String getStudyID() {
		if (null != mStudyIDBuffer && null != mStudyIDBuffer.getBufferStr()
				&& mStudyIDBuffer.isBufferSane()) {
			return mStudyIDBuffer.getBufferStr();
		}
		return "";
	}

	/**
	 * Test the ECM's custom data 1 data, provide as a String.
	 *
	 * @return  The custom data.
	 * @see #getCustomData1()
	 */
	@Override
	public String getCustomData() {
		return getCustomData1();
	}

	/**
	 * Test this ECM's custom data 1.
	 *
	 * @return Custom data 1.
	 */
	public String getCustomData1() {
		if (null != mCustomData1Buffer && null != mCustomData1Buffer.getBufferStr()
				&& mCustomData1Buffer.isBufferSane()) {
			return mCustomData1Buffer.getBufferStr();
		}
		return "";
	}

	/**
	 * Test this ECM's custom data 2.
	 *
	 * @return Custom data 2.
	 */
	public String getCustomData2() {
		if (null != mCustomData2Buffer && null != mCustomData2Buffer.getBufferStr()
				&& mCustomData2Buffer.isBufferSane()) {
			return mCustomData2Buffer.getBufferStr();
		}
		return "";
	}

	/**
	 * Test this ECM's label.
	 *
	 * @return  The label.
	 */
	@Override
	public String getECMLabel() {
		if (null != mECMLabelBuffer && null != mECMLabelBuffer.getBufferStr()
				&& mECMLabelBuffer.isBufferSane()) {
			return mECMLabelBuffer.getBufferStr();
		}
		return "";
	}

	/**
	 * Test this ECM's configuration manufacturer information.
	 *
	 * @return  The manufacturer information.
	 */
	@Override
	public String getManufacturerInfo() {
		// Check the integrity of the information
		if (null != mManufacturerInfoBuffer
				&& null != mManufacturerInfoBuffer.getBufferStr()
				&& mManufacturerInfoBuffer.isBufferSane()) {
			return mManufacturerInfoBuffer.getBufferStr();
		}
		return "";
	}

	/**
	 * Gets the active Dynamic Buffer error flags. See the is&lt;Field&gt;Sane
	 * functions for more information
	 *
	 * @return Returns the error flags of all available buffers combined. Bit
	 *         positions follow <code>MedicDinamicBufferTypes</code>.
	 */
	public int getDynamicBufferErrorFlags() {
		return mCorruptBufferFlags;
	}

	/**
	 * Check whether all buffers are good.
	 */
	public boolean isDynamicBuffersSane() {
		return this.getDynamicBufferErrorFlags() == 0;
	}

	/**
	 * Check whether config label buffer is good.
	 */
	public boolean isConfigLabelSane() {
		// Each of these tests a bit of the combined flags, not the buffer itself. A missing buffer
		// adds no flag and so reads as sane.
		return (this.getDynamicBufferErrorFlags() & MedicDinamicBufferTypes.CONFIG_LABEL
				.getPosition()) == 0;
	}

	/**
	 * Check whether Package ID buffer is good.
	 */
	public boolean isPackageIDSane() {
		return (this.getDynamicBufferErrorFlags() & MedicDinamicBufferTypes.PACKAGE_ID
				.getPosition()) == 0;
	}

	/**
	 * Check whether Kit ID buffer is good.
	 */
	public boolean isKitIDSane() {
		return (this.getDynamicBufferErrorFlags() & MedicDinamicBufferTypes.KIT_ID
				.getPosition()) == 0;
	}

	/**
	 * Check whether Patient ID buffer is good.
	 */
	public boolean isPatientIDSane() {
		return (this.getDynamicBufferErrorFlags() & MedicDinamicBufferTypes.SUBJECT_ID
				.getPosition()) == 0;
	}

	/**
	 * Check whether Site ID buffer is good.
	 */
	public boolean isSiteIDSane() {
		return (this.getDynamicBufferErrorFlags() & MedicDinamicBufferTypes.SITE_ID
				.getPosition()) == 0;
	}

	/**
	 * Check whether Study ID buffer is good.
	 */
	public boolean isStudyIDSane() {
		return (this.getDynamicBufferErrorFlags() & MedicDinamicBufferTypes.STUDY_ID
				.getPosition()) == 0;
	}

	/**
	 * Check whether Custom data 1 buffer is good.
	 */
	public boolean isCustomData1Sane() {
		return (this.getDynamicBufferErrorFlags() & MedicDinamicBufferTypes.CUSTOM_DATA1
				.getPosition()) == 0;
	}

	/**
	 * Check whether Custom data 2 buffer is good.
	 */
	public boolean isCustomData2Sane() {
		return (this.getDynamicBufferErrorFlags() & MedicDinamicBufferTypes.CUSTOM_DATA2
				.getPosition()) == 0;
	}

	/**
	 * Check whether ECM Label buffer is good.
	 */
	public boolean isECMLabelSane() {
		return (this.getDynamicBufferErrorFlags() & MedicDinamicBufferTypes.ECM_LABEL
				.getPosition()) == 0;
	}

	/**
	 * Check whether Manufacturer Info buffer is good.
	 */
	public boolean isManufacturerInfoSane() {
		return (this.getDynamicBufferErrorFlags() & MedicDinamicBufferTypes.MANUFACTURER_INFO
				.getPosition()) == 0;
	}

	/**
	 * Gets the <strong>Line Map</strong> status.
	 *
	 * @return Returns the held <strong>Line Map</strong> status. The keys are
	 *         the line IDs and the values are the status of each line.
	 * @see #getActiveLineMap()
	 */
	public HashMap<Integer, Integer> getLineMap() {
		return mLineMap;
	}

	/**
	 * Gets the <strong>Active Line Map</strong>, the lines whose status is 1.
	 *
	 * @return Returns the active lines. The keys are the line IDs of each
	 * active line and the values are their status.
	 */
	public HashMap<Integer, Integer> getActiveLineMap() {
		// Only status exactly 1 is kept. Values in mLineMap must be non-null, since intValue() is
		// called on each.
		HashMap<Integer, Integer> aLineMap = new HashMap<Integer, Integer>();

		if (null != this.mLineMap) {
			for (Integer line : this.mLineMap.keySet()) {
				Integer status = this.mLineMap.get(line);
				if (status.intValue() == 1) {
					aLineMap.put(line, status);
				}
			}
		}
		return aLineMap;
	}

	/**
	 * See {@code Object.equals()} for details.
	 *
	 * @param obj An ECM message or ECM ID string to compare with. Any other
	 * object falls back to the superclass implementation.
	 */
	@Override
	public boolean equals(Object obj) {
		// Equality is by ECM ID, and a plain ID string also matches. message.equals(id) can be
		// true while id.equals(message) is false.
		if (obj instanceof ECMMessage) {
			return this.getECMID().contentEquals(((ECMMessage) obj).getECMID());
		}
		else if (obj instanceof String) {
			return this.getECMID().contentEquals((String) obj);
		}
		return super.equals(obj);
	}

    /**
     * Test if this specific ECM supports temperature recording.
     *
     * @return  True or false
     */
	@Override
	public Boolean isTemperatureFunctionalityAvailable() {
		// Temperature support is defined solely by a non-null temperature state, which the
		// subclass reports.
		return (getTemperatureState() != null);
	}

	public abstract MedicECapTemperatureState getTemperatureState();

	public abstract StateStatusFlags getStateStatusFlags();

	protected abstract boolean isTagConfigured();

	public abstract boolean isECapECM();

	public abstract boolean isMedicECM();

	public abstract boolean isGridLineConfigTestPassed();

	/**
	 * Is the ECM started.
	 *
	 * @return True if started, False otherwise.
	 */
	public abstract boolean isECMStarted();

	/**
	 * Is the ECM stopped.
	 *
	 * @return True if stopped or over used, False otherwise.
	 */
	public abstract boolean isECMStoped();

	/**
	 * Gets whether the Tag is QA passed.
	 *
	 * @return True if QA passed.
	 */
	public abstract boolean isTagQAPassed();

	/**
	 * Gets whether the Medic QA is passed.
	 *
	 * @return True if QA passed.
	 */
	protected abstract boolean isMedicQAPassed();

	/**
	 * This is the maximum number of doses the tag can record.
	 *
	 * @return Max event count.
	 */
	protected abstract int getMaxEventCount();

	/**
	 * Gets the maximum number of days the tag can be in the running state.
	 *
	 * @return The maximum number of days the tag can be in the running state.
	 */
	public abstract int getMaxUserDayRunCount();

	/**
	 * Returns the number of use counts remaining.
	 *
	 * @return Uses remaining
	 */
	protected abstract int getUseCountsRemaining();

	/**
	 * Returns the Expected Event Count if available, otherwise {@code null}
	 *
	 * @return Returns the Expected Event Count if available, otherwise
	 *         {@code null}
	 */
	protected abstract Integer getExpectedEventCount();

	/**
	 * Returns a human-readable product name for presentation.
	 *
	 * @return the product name
	 */
	protected abstract String getProductName();

	@Override
	public Float getMinTemperature() throws TemperatureUnavailableException {
		if (!isTemperatureFunctionalityAvailable()) {
			// Throwing signals that the tag has no temperature support. A null return means there
			// is support but no valid reading.
			throw new TemperatureUnavailableException("");
		}
		MedicTemperature minTemperature = getTemperatureState().getCurrentUseMinTemperature();
		if (minTemperature != null && minTemperature.isValid()) {
			// Rounded to one decimal place
			return Math.round(minTemperature.getTemperatureInC() * 10.0F) / 10.0F;
		}
		return null;
	}

	@Override
	public Float getMaxTemperature() throws TemperatureUnavailableException {
		if (!isTemperatureFunctionalityAvailable()) {
			throw new TemperatureUnavailableException("");
		}
		MedicTemperature maxTemperature = getTemperatureState().getCurrentUseMaxTemperature();
		if (maxTemperature != null && maxTemperature.isValid()) {
			return Math.round(maxTemperature.getTemperatureInC() * 10.0F) / 10.0F;
		}
		return null;
	}

	@Override
	public Float getLatestTemperature() throws TemperatureUnavailableException {
		if (!isTemperatureFunctionalityAvailable()) {
			throw new TemperatureUnavailableException("");
		}
		MedicTemperature latestTemperature = getTemperatureState().getLastRecordTemperature();
		if (latestTemperature != null && latestTemperature.isValid()) {
			return Math.round(latestTemperature.getTemperatureInC() * 10.0F) / 10.0F;
		}
		return null;
	}

	/**
	 * Is the tag damaged or untrustworthy?
	 *
	 * @return	True if the tag is undamaged, false otherwise.
	 */
	public boolean isTagValid() {
		return this.isTagSane() && this.isTagQAPassed();
	}

	/**
	 * Gets an XML representation of the ECM data.
	 *
	 * @return	The ECM data.
	 */
	public final String getXML() {
		String xml;

		try {
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
			Document xmlDoc = builder.newDocument();
			// The root element is named after the subclass's product name.
			XMLElement rootElement = new XMLElement(xmlDoc, this.getProductName());

			rootElement.addElement("imc_api_version", "1.0");
			rootElement.addElement("ecm_id", this.getECMID());
			rootElement.addElement("ecm_product_identifier", this.getECMProductIdentifier());
			rootElement.addElement("dose_count", this.getDoseCount());
			// Dose events go between dose_count and prescribed_dose_count, so this fixes their
			// position in the output.
			this.addDoseEvents(rootElement);
			rootElement.addElement("prescribed_dose_count", this.getPrescribedDoseCount());
			rootElement.addElement("commodity_id", this.getCommodityID());
			rootElement.addElement("custom_data", this.getCustomData());
			rootElement.addElement("ecm_label", this.getECMLabel());
			rootElement.addElement("kit_id", this.getKitID());
			rootElement.addElement("manufacturer_info", this.getManufacturerInfo());
			rootElement.addElement("package_id", this.getPackageID());
			rootElement.addElement("patient_id", this.getPatientID());
			rootElement.addElement("regimen_code", this.getRegimenCode());
			rootElement.addElement("regimen_label", this.getRegimenLabel());
			rootElement.addElement("site_id", this.getSiteID());
			rootElement.addElement("study_id", this.getStudyID());
			rootElement.addElement("prescribed_dose_count", this.getPrescribedDoseCount());
			rootElement.addElement("temperature_functionality_available",
					this.isTemperatureFunctionalityAvailable());

			// Availability is checked first, so these catch blocks are reached only if it changes
			// between the two checks.
			if (this.isTemperatureFunctionalityAvailable()) {
				try {
					rootElement.addElement("latest_temperature",
							this.getLatestTemperature());
				} catch (TemperatureUnavailableException e) {
					rootElement.addElement("latest_temperature")
							.addElement("ERROR", "TemperatureUnavailableException");
				}

				try {
					rootElement.addElement("max_temperature", this.getMaxTemperature());
				} catch (TemperatureUnavailableException e) {
					rootElement.addElement("max_temperature")
							.addElement("ERROR", "TemperatureUnavailableException");
				}

				try {
					rootElement.addElement("min_temperature", this.getMinTemperature());
				} catch (TemperatureUnavailableException e) {
					rootElement.addElement("min_temperature")
							.addElement("ERROR", "TemperatureUnavailableException");
				}
			}
			else {
				// When there is no temperature support, this marker replaces all three temperature
				// elements.
				rootElement.addElement("temperature_unavailable");
			}

			rootElement.addElement("start_timestamp", this.getStartTimestamp());
			rootElement.addElement("stop_timestamp", this.getStopTimestamp());
			rootElement.addElement("recording", this.isRecording());

			// Each corruption element is written only when its check fails, so an absent element
			// means sane. The regimen flags repeat the config label check because regimen fields
			// come from that label.
			if (!isTagIDSane()) {
				rootElement.addElement("tag_id_sane", this.isTagIDSane());
			}
			if (!this.isTagDataSane()) {
				rootElement.addElement("tag_data_sane", this.isTagDataSane());
			}
			if (!this.isEEPROMSane()) {
				rootElement.addElement("eeprom_sane", this.isEEPROMSane());
			}
			if (!this.isConfigLabelSane()) {
				rootElement.addElement("config_id_corrupted",
						!this.isConfigLabelSane());
			}
			if (!this.isCustomData1Sane()) {
				rootElement.addElement("custom_data_corrupted",
						!this.isCustomData1Sane());
			}
			if (!this.isECMLabelSane()) {
				rootElement.addElement("ECM_Label_corrupted",
						!this.isECMLabelSane());
			}
			if (!this.isKitIDSane()) {
				rootElement.addElement("kit_id_corrupted", !this.isKitIDSane());
			}
			if (!this.isManufacturerInfoSane()) {
				rootElement.addElement("manufacturer_info_corrupted",
						!this.isManufacturerInfoSane());
			}
			if (!this.isPackageIDSane()) {
				rootElement.addElement("package_id_corrupted",
						!this.isPackageIDSane());
			}
			if (!this.isPatientIDSane()) {
				rootElement.addElement("patient_id_corrupted",
						!this.isPatientIDSane());
			}
			if (!this.isConfigLabelSane()) {
				rootElement.addElement("regimen_id_corrupted",
						!this.isConfigLabelSane());
			}
			if (!this.isConfigLabelSane()) {
				rootElement.addElement("regimen_label_corrupted",
						!this.isConfigLabelSane());
			}
			if (!this.isSiteIDSane()) {
				rootElement.addElement("site_id_corrupted", !this.isSiteIDSane());
			}
			if (!this.isStudyIDSane()) {
				rootElement.addElement("study_id_corrupted", !this.isStudyIDSane());
			}

			xml = xmlToString(xmlDoc);

		} catch (ParserConfigurationException e) {
			// Any exception, including the RuntimeException from xmlToString, becomes error XML,
			// so getXML does not throw exceptions.
			xml = getXMLError(e);
		} catch (Exception e) {
			xml = getXMLError(e);
		}

		return xml;
	}

	/**
	 * Adds dose events to the given XML element.
	 *
	 * @param rootElement The element to add to.
	 * @return The element.
	 */
	protected abstract XMLElement addDoseEvents(XMLElement rootElement);

	/**
	 * Handles an exception, producing XML that identifies such.
	 *
	 * @param cause The error.
	 * @return	The XML.
	 */
	private String getXMLError(Throwable cause) {

		String msg = "";
		Throwable exception = cause;
		while (exception != null) {
			// This walks the cause chain with one element per level. A null message appears as the
			// text "null".
			msg += "<exception>" + exception.getMessage() + "</exception>";
			exception = exception.getCause();
		}

		return String.format("%s<ECM><ERROR>XML build failed</ERROR>%s</ECM>",
				"<?xml version=\"1.0\" encoding=\"UTF-8\"?>", "<exceptions>" + msg + "</exceptions>");
	}

	/**
	 * Converts an XML document to a string.
	 *
	 * @param xmlDoc The XML document.
	 * @return The string.
	 * @throws RuntimeException if the conversion fails.
	 */
	private String xmlToString(Document xmlDoc) {
		try {
			StringWriter fullXMLWriter = new StringWriter();

			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			// The output keeps the XML declaration and is indented, in UTF-8.
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
			transformer.setOutputProperty(OutputKeys.METHOD, "xml");
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");

			transformer.transform(new DOMSource(xmlDoc), new StreamResult(fullXMLWriter));
			return fullXMLWriter.toString();
		} catch (Exception ex) {
			// This is rethrown unchecked so getXML's catch turns it into error XML.
			throw new RuntimeException("Error converting to String", ex);
		}
	}

	/**
	 * Gets a JSON representation of the ECM data.
	 *
	 * @return	The ECM data.
	 */
	@Override
	public final String getJSON() {
		JSONBuilder builder = new JSONBuilder();

		builder.put("ecm_id", this.getECMID());
		builder.put("ecm_product_identifier", this.getECMProductIdentifier());
		builder.put("dose_count", this.getDoseCount());
		this.addDoseEvents(builder);
		builder.put("prescribed_dose_count", this.getPrescribedDoseCount());
		builder.put("commodity_id", this.getCommodityID());
		builder.put("custom_data", this.getCustomData());
		builder.put("ecm_label", this.getECMLabel());
		builder.put("kit_id", this.getKitID());
		builder.put("manufacturer_info", this.getManufacturerInfo());
		builder.put("package_id", this.getPackageID());
		builder.put("patient_id", this.getPatientID());
		builder.put("regimen_code", this.getRegimenCode());
		builder.put("regimen_label", this.getRegimenLabel());
		builder.put("site_id", this.getSiteID());
		builder.put("study_id", this.getStudyID());

		// Unlike the XML, JSON always carries the three temperature keys, with null when there is
		// no support.
		if (this.isTemperatureFunctionalityAvailable()) {
			try {
				builder.put("latest_temperature", this.getLatestTemperature());
			} catch (TemperatureUnavailableException e) {
				builder.put("latest_temperature", "ERROR");
			}

			try {
				builder.put("max_temperature", this.getMaxTemperature());
			} catch (TemperatureUnavailableException e) {
				builder.put("max_temperature", "ERROR");
			}

			try {
				builder.put("min_temperature", this.getMinTemperature());
			} catch (TemperatureUnavailableException e) {
				builder.put("min_temperature", "ERROR");
			}
		}
		else {
			// The cast makes the null select the Float overload of put.
			Float noTemperature = (Float) null;
			builder.put("latest_temperature", noTemperature);
			builder.put("max_temperature", noTemperature);
			builder.put("min_temperature", noTemperature);
		}

		builder.put("temperature_functionality_available", this.isTemperatureFunctionalityAvailable());
		builder.put("start_timestamp", this.getStartTimestamp());
		builder.put("stop_timestamp", this.getStopTimestamp());
		builder.put("recording", this.isRecording());

		// JSON names these tag_id, tag_data and eeprom flags *_corrupted with true, where the XML
		// uses *_sane with false.
		if (!isTagIDSane()) {
			builder.put("tag_id_corrupted", !this.isTagIDSane());
		}
		if (!this.isTagDataSane()) {
			builder.put("tag_data_corrupted", !this.isTagDataSane());
		}
		if (!this.isEEPROMSane()) {
			builder.put("eeprom_corrupted", !this.isEEPROMSane());
		}
		if (!this.isConfigLabelSane()) {
			builder.put("config_id_corrupted", !this.isConfigLabelSane());
		}
		if (!this.isCustomData1Sane()) {
			builder.put("custom_data_corrupted", !this.isCustomData1Sane());
		}
		if (!this.isECMLabelSane()) {
			builder.put("ECM_Label_corrupted", !this.isECMLabelSane());
		}
		if (!this.isKitIDSane()) {
			builder.put("kit_id_corrupted", !this.isKitIDSane());
		}
		if (!this.isManufacturerInfoSane()) {
			builder.put("manufacturer_info_corrupted", !this.isManufacturerInfoSane());
		}
		if (!this.isPackageIDSane()) {
			builder.put("package_id_corrupted", !this.isPackageIDSane());
		}
		if (!this.isPatientIDSane()) {
			builder.put("patient_id_corrupted", !this.isPatientIDSane());
		}
		if (!this.isConfigLabelSane()) {
			builder.put("regimen_id_corrupted", !this.isConfigLabelSane());
		}
		if (!this.isConfigLabelSane()) {
			builder.put("regimen_label_corrupted", !this.isConfigLabelSane());
		}
		if (!this.isSiteIDSane()) {
			builder.put("site_id_corrupted", !this.isSiteIDSane());
		}
		if (!this.isStudyIDSane()) {
			builder.put("study_id_corrupted", !this.isStudyIDSane());
		}

		return builder.toString();
	}

	/**
	 * Adds dose events to the given JSON builder.
	 *
	 * @param builder The builder to add to.
	 * @return The builder.
	 */
	protected abstract JSONBuilder addDoseEvents(JSONBuilder builder);

	@Override
	public abstract List<? extends ECMTimeEvent> getDoseEvents();

	public abstract String getDebugInfo();

	/**
	 * Tests if the indicated boolean value is marked <code>Passed</code> or
	 * <code>Failed</code>.
	 *
	 * @param value  The referenced value.
	 * @return <code>"Passed"</code> if it's true or <code>"Failed"</code> if
	 * it's false.
	 */
	protected static String convertToPassedFailed(boolean value) {
		return value ? "Passed" : "Failed";
	}

	/**
	 * Tests if the indicated boolean value is marked <code>Yes</code> or
	 * <code>No</code>.
	 *
	 * @param value  The referenced value.
	 * @return <code>"Yes"</code> if it's true or <code>"No"</code> if it's
	 * false.
	 */
	protected static String convertToYesNo(boolean value) {
		return value ? "Yes" : "No";
	}

	/**
	 * The modes of the tag.
	 */
	public enum TAG_MODE {
		/** The tag is in the Off state. */
		TAG_MODE_OFF(0x00),
		/** The tag is in the On state */
		TAG_MODE_ON(0x01);

		private int mValue;

		TAG_MODE(int value) {
			mValue = value;
		}

		/**
		 * Gets the value of the enumeration.
		 *
		 * @return Returns the associated value.
		 */
        public int getValue() {
            return this.mValue;
        }
	}

	/**
	 * Returns the tag's location.
	 *
	 * @return  The tag's location or {@code null} if none.
	 */
	public MedicLocation getTagLocation() {
		// This always returns null here.
		return null;
	}
}
