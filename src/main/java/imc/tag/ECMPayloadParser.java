/*
 * Abstract base for tag payload parsers. A subclass decodes the bytes passed to the constructor
 * into the protected fields, and the getters here turn raw field values into usable ones, mapping
 * sentinel values such as 0, -1, 0xFFFF and 0xFFFFFF to null or zero. Sanity checks, the line map
 * and the expiration day count are left to subclasses. Temperature data is exposed only when the
 * firmware customization number enables it.
 */
package imc.tag;

import imc.exception.FatalParsingException;
import imc.tag.MedicDynamicBuffer.MedicDynamicBufferInfo;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class ECMPayloadParser extends MedicBaseParser {
	public static final int SECONDS_IN_ONE_GC = ECMMessage.SECONDS_IN_ONE_GC;

protected ECMPayloadParser(byte[] tagInfo) throws FatalParsingException {
		super(tagInfo);
	}

	protected abstract boolean isTagIDSane();
protected abstract boolean isTagReset();
protected abstract boolean isTagStopped();

	protected String mHardwareVersion;
	protected int mBatteryVersion;
	protected int mFirmwareCustomizationNumber;

	protected int mTagDataVersion;

	/**
	 * Packs two 4-bit versions: the high nibble is read as the maximum command or customer data
	 * API version, and the low nibble as the minimum command or internal data API version.
	 */
	protected int mCOMMAND_API_Version;
	protected int mDATA_API_Version;

	protected long mStartTimestamp;
	protected long mStopTimestamp;

	protected int mGlobalCount;
	protected int mStopGlobalCount;

	protected int mStartActiveMinuteCount;
	protected int mActiveMinuteCount;
	protected int mEEPROMStatusByte;
	protected int mMaxStartedExpirationDayCount;

	// dose
	protected ArrayList<Integer> mDoseEventCounts;
	protected int mDoseEventCount;
	protected int mMaxUseCount;
	protected int mUseCount;

	protected int mFlashWriteCount;
	protected int mEEPROMWriteCount;

	protected int mTagIDCRC;
	protected int mCalcEventDataCRC;
	protected int mRecvEventDataCRC;

	protected MedicDynamicBufferInfo mConfigLabelDynamicBuffer;
	protected MedicDynamicBufferInfo mCustomData1DynamicBuffer;
	protected MedicDynamicBufferInfo mCustomData2DynamicBuffer;
	protected MedicDynamicBufferInfo mECMLabelDynamicBuffer;
	protected MedicDynamicBufferInfo mKitIDDynamicBuffer;
	protected MedicDynamicBufferInfo mManufacturerInfoDynamicBuffer;
	protected MedicDynamicBufferInfo mPackageIDDynamicBuffer;
	protected MedicDynamicBufferInfo mSiteIDDynamicBuffer;
	protected MedicDynamicBufferInfo mStudyIDDynamicBuffer;
	protected MedicDynamicBufferInfo mSubjectIDDynamicBuffer;

	protected MedicDynamicBufferInfo mNDEFIntroRecordsDynamicBuffer;

	public static final int FEATURE_CONFIGURATION_TEMPERATURE_ENABLE_BITMASK = 0x01;

	protected Integer mTemperatureStatus = null;
	protected Integer mLastThermistorCount = null;
	protected Integer mLastReferenceCount = null;
	protected Integer mLastResistanceRatio = null;
	protected Integer mGlobalMinTemperatureRatio = null;
	protected Integer mGlobalMaxTemperatureRatio = null;
	protected Integer mCurrentUseMinTemperatureRatio = null;
	protected Integer mCurrentUseMaxTemperatureRatio = null;

	protected String GetHardwareVersion() {
		return(mHardwareVersion);
	}

	public int GetBatteryType() {
		return(mBatteryVersion);
	}

	/**
	 * For example, 0x21 gives 2 here and 1 from GetMinCommandAPIVersion.
	 */
	protected int GetMaxCommandAPIVersion() {
		return((mCOMMAND_API_Version >> 4) & 0xF);
	}

	protected int GetMinCommandAPIVersion() {
		return(mCOMMAND_API_Version & 0xF);
	}

	// mCOMMAND_API_Version is overloaded for both Command and Customer Data
	protected int GetCustomerDataAPIVersion() {
		return((mCOMMAND_API_Version >> 4) & 0xF);
	}

	protected int GetInternalDataAPIVersion() {
		return(mCOMMAND_API_Version & 0xF);
	}

	protected int GetCommandAPIVersion() {
		return(mCOMMAND_API_Version);
	}

	protected int getFirmwareCustomizationNumber() {
		return(mFirmwareCustomizationNumber);
	}

	protected int getUseCount() {
		return(mUseCount);
	}

	/**
	 * A value of 0 or -1 is treated as unset and maps to null.
	 */
	protected Long getStartTimestamp() {
		if((mStartTimestamp == 0) || (mStartTimestamp == -1)) { return null; }
		return(mStartTimestamp);
	}

	public Long getStopTimestamp() {
		if((mStopTimestamp == 0) || (mStopTimestamp == -1)) { return null; }
		return(mStopTimestamp);
	}

	protected int getTagDataVersion() {
		return(mTagDataVersion);
	}

	protected int getGlobalCount() {
		return(mGlobalCount);
	}

	/**
	 * 0xFFFFFF, with all 24 bits set, is treated as unset and maps to null; isTagPowerCycled
	 * depends on this.
	 */
	protected Integer getStopGlobalCount() {
		if(mStopGlobalCount == 0xFFFFFF) { return null; }
		return(mStopGlobalCount);
	}

	/**
	 * The stored value is multiplied by 256, so 3 becomes 768; 0xFFFF gives 0 rather than
	 * 16776960.
	 */
	protected int getStartActiveMinuteCount() {
		if(mStartActiveMinuteCount == 0xFFFF) { return(0); }
		return(mStartActiveMinuteCount * 256);
	}

	/**
	 * Uses the same scaling by 256 and the same 0xFFFF handling as the start count.
	 */
	protected int getActiveMinuteCount() {
		if(mActiveMinuteCount == 0xFFFF) { return(0); }
		return(mActiveMinuteCount * 256);
	}
	
	protected abstract Integer getUserExpirationRunDayCount();

	protected int getMaxUseCount() {
		return(mMaxUseCount);
	}

	/**
	 * Both 0 and 0xFFFF map to null, so callers cannot tell an unset value from a zero one.
	 */
	protected Integer getMaxStartedExpirationDayCount() {
		if(mMaxStartedExpirationDayCount == 0 || mMaxStartedExpirationDayCount == 0xffff) { return null; }
		return(mMaxStartedExpirationDayCount);
	}

	// This is a special condition when tag is started from Command mode and then started from
	// Button mode. In this case, StartTimeStamp is set to something other than 0 or -1 whereas
	// StopTimeStamp is set to 0 or -1. ONLY in that case, PowerCycle is True (Tag was power cycled).
	// In all other cases PowerCycle state will be decided by other characteristics (i.e. IsTagModeStarted, IsEventCountSane, etc.)
	protected boolean isTagPowerCycled() {
		boolean validStartTimestamp = (mStartTimestamp != 0) && (mStartTimestamp != -1);
		boolean validStopTimestamp = (mStopTimestamp != 0) && (mStopTimestamp != -1);
		boolean tagModeStarted = isTagModeStarted();
		// For example, start 1000, stop 0, mode not started and a stop global count of 0xFFFFFF
		// give true. Any valid stop timestamp or a recorded stop global count gives false.
		boolean powerCycled = validStartTimestamp && !validStopTimestamp && !tagModeStarted && (getStopGlobalCount() == null);

		return(powerCycled);
	}

	protected abstract boolean isEEPROMSane();

	/**
	 * 0xFFFF is treated as no events and returns 0.
	 */
	protected int getEventCount() {
		if(mDoseEventCount == 0xFFFF) {
			return(0);
		} else {
			return(mDoseEventCount);
		}
	}

	/**
	 * When no list was parsed, a new empty list is returned on each call, so adding to it does not
	 * change the parser; otherwise the stored list itself is returned.
	 */
	protected ArrayList<Integer> getEventGlobalCounts() {
		if(mDoseEventCounts != null) { return mDoseEventCounts; }
		return(new ArrayList<Integer>());
	}

	protected abstract HashMap<Integer, Integer> getLineMap();

	/**
	 * True only when the CRC computed over the event data equals the received one.
	 */
	protected boolean isEventDataSane() {
		return(mCalcEventDataCRC == mRecvEventDataCRC);
	}

	protected int GetEEPROMWriteCount() {
		return(mEEPROMWriteCount);
	}

	protected int GetFlashWriteCount() {
		return(mFlashWriteCount);
	}

	protected MedicDynamicBufferInfo getConfigLabelBuffer() {
		return this.mConfigLabelDynamicBuffer;
	}

	protected MedicDynamicBufferInfo getPackageIDBuffer() {
		return this.mPackageIDDynamicBuffer;
	}

	protected MedicDynamicBufferInfo getKitIDBuffer() {
		return this.mKitIDDynamicBuffer;
	}

	protected MedicDynamicBufferInfo getSubjectIDBuffer() {
		return this.mSubjectIDDynamicBuffer;
	}

	protected MedicDynamicBufferInfo getSiteIDBuffer() {
		return this.mSiteIDDynamicBuffer;
	}

	protected MedicDynamicBufferInfo getStudyIDBuffer() {
		return this.mStudyIDDynamicBuffer;
	}

	protected MedicDynamicBufferInfo getCustomData1Buffer() {
		return this.mCustomData1DynamicBuffer;
	}

	protected MedicDynamicBufferInfo getCustomData2Buffer() {
		return this.mCustomData2DynamicBuffer;
	}

	protected MedicDynamicBufferInfo getECMLabelBuffer() {
		return this.mECMLabelDynamicBuffer;
	}

	protected MedicDynamicBufferInfo getManufacturerInfoBuffer() {
		return this.mManufacturerInfoDynamicBuffer;
	}

	protected MedicDynamicBufferInfo getNDEFIntroRecordsDynamicBuffer() {
		return this.mNDEFIntroRecordsDynamicBuffer;
	}

	/**
	 * Bit 0 of the firmware customization number enables temperature support; for example, 3
	 * enables it and 2 does not.
	 */
	public boolean isTemperatureFunctionalityAvaialable() {
		return (getFirmwareCustomizationNumber() & FEATURE_CONFIGURATION_TEMPERATURE_ENABLE_BITMASK) > 0;
	}

	/**
	 * Returns null when temperature support is off; otherwise wraps the eight temperature fields,
	 * any of which may still be null if no value was set.
	 */
	public MedicECapTemperatureState getMedicECapTemperatureState() {
		if (!isTemperatureFunctionalityAvaialable()) {
			return null;
		}

		return new MedicECapTemperatureState(mTemperatureStatus,
				mLastThermistorCount, mLastReferenceCount,
				mLastResistanceRatio, mCurrentUseMinTemperatureRatio,
				mCurrentUseMaxTemperatureRatio, mGlobalMinTemperatureRatio,
				mGlobalMaxTemperatureRatio);
	}
}
