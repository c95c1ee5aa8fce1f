package imc.tag;

import imc.api.ECMTimeEvent;
import imc.api.ECMTimeTypeEvent;
import imc.tag.values.MedicDateTime;

import java.util.HashMap;

import org.joda.time.DateTime;

/**
 *
 * Medical representation of a dose event of a Medic Tag.
 *
 */
public class MedicDoseEvent implements ECMTimeEvent, ECMTimeTypeEvent {
	private static final long serialVersionUID = 1L;

	/** Mapped dose line value for an undefined mapping */
	public static final int DOSE_LINE_MAPPED_UNDEFINED = 255;

	private HashMap<Integer, Integer> mLineMap;

	private MedicTagType mTagType;

	private boolean isMedic;

	private String mConfigLabelID;

	private int mDoseLine;

	private int mDoseLineMapped;

    private int mIndex;

    private String mTagID;

    private int mDoseGlobalCount;

	 /**
	  * The raw value is the tag's own increasing counter. The used timestamp is the aligned UTC
	  * value derived from it.
	  */
	 private long mRawDoseTimestamp; // Unaligned increasing time value UTC

	 private long mDoseTimestamp; // Used date/time UTC

	 /**
	  * Anchor day of the compliance window.
	  */
	 private DateTime complianceWindowDayAnchor;

     private TimePerGC.STATUS mTimePerGCStatus;

	/**
	 * Constructor method.
	 *
	 * @param index the index of the event on the tag.
	 * @param tagId the tag identifier.
	 * @param configLabelId
	 * @param doseLine the source dose line.
	 * @param doseLineMapped the destination a destination for this dose line entity.
	 * @param doseGlobalCount the dose value counter.
	 * @param rawDoseTimestamp the raw counter value.
	 * @param timestamp the calculated date/time value.
	 */
	protected MedicDoseEvent(int index, String tagId, String configLabelId, int doseLine, int doseLineMapped,
					  int doseGlobalCount, long rawDoseTimestamp, long timestamp, MedicTagType tagType, HashMap<Integer, Integer> lineMap,
                      TimePerGC.STATUS timePerGCStatus, boolean isMedic) {
		mIndex = index;
		mTagID = tagId;
		mDoseLine = doseLine;
		mDoseLineMapped = doseLineMapped;
		mDoseGlobalCount = doseGlobalCount;
		mRawDoseTimestamp = rawDoseTimestamp;
		mDoseTimestamp = timestamp;
		mConfigLabelID = configLabelId;
		mLineMap = lineMap;
		mTagType = tagType;
		mTimePerGCStatus = timePerGCStatus;
		this.isMedic = isMedic;
	}

	/**
	 * Returns the line map.
	 *
	 * @return HashMap the line map.
	 */
	public HashMap<Integer, Integer> getLineMap(){
		return mLineMap;
	}

	/**
	 * Returns the tag type.
	 *
	 * @return MedicTagType the tag type.
	 */
	public MedicTagType getTagType(){
		return mTagType;
	}

	/**
	 * Flag indicating if this is a Medic dose event.
	 *
	 * @return boolean flag.
	 */
	public boolean isMedic() {
		return isMedic;
	}

	/**
	 * Returns the config label.
	 *
	 * @return String the config label.
	 */
	public String getConfigLabel() {
		return mConfigLabelID;
	}

	/**
	 * Returns the dose line.
	 *
	 * @return int the dose line.
	 */
	public int getDoseLine() {
		return mDoseLine;
	}

	/**
	 * Returns the tag identifier (UID).
	 *
	 * @return String representing the tag identifier (UID).
	 */
	public String getTagId() {
		return mTagID;
	}

	/**
	 * Returns the index of the event as appears on the tag.
	 *
	 * @return int value.
	 */
	public int getIndex() {
		return mIndex;
	}

	/**
	 * Returns the event identifier, built from the tag identifier and the event index.
	 *
	 * @return String value.
	 */
	public String getEventId() {
		// Example: tag "A1" and index 3 give "A1[3]". Equality depends only on this string.
		return getTagId() + "[" + getIndex() + "]";
	}

	/**
	 * Get the global counter associated with this dose event.
	 *
	 * @return int the global counter.
	 */
	public int getDoseGlobalCount() {
		return mDoseGlobalCount;
	}

	/**
	 * @return the dose line.
	 */
	@Override
	public int getType() {
		// This is the source dose line as read from the tag, not the mapped line.
		return mDoseLine;
	}

	/**
	 * Returns the date/time value as a UTC timestamp.
	 *
	 * @return the UTC timestamp representation.
	 */
	@Override
	public long getTimestamp() {
		return mDoseTimestamp;
	}

    public MedicDateTime getDoseMedicDateTime() {
    	// A new MedicDateTime is built on every call.
    	MedicDateTime medicDateTime = new MedicDateTime(mDoseTimestamp);

    	return medicDateTime;
    }

	/**
	 * Returns the counter value as recorded by the tag.
	 *
	 * @return long representing the counter value as recorded by the tag.
	 */
	@Override
	public long getUnadjustedTimestamp() {
        return mRawDoseTimestamp;
    }

    /**
     * The anchor is null until setComplianceWindowDayAnchor is called.
     */
    public DateTime getComplianceWindowDayAnchor() {
		return complianceWindowDayAnchor;
	}

	public void setComplianceWindowDayAnchor(DateTime complianceWindowDayAnchor) {
		this.complianceWindowDayAnchor = complianceWindowDayAnchor;
	}

	/**
	 * Equal to another dose event or a String with the same event identifier.
	 */
	@Override
    public boolean equals(Object obj) {
		// Two events with the same tag identifier and index are equal, even if their timestamps or
		// lines differ.
		if( obj instanceof MedicDoseEvent) {
			MedicDoseEvent eventObj = (MedicDoseEvent) obj;

			return getEventId().equals(eventObj.getEventId());
		} else if( obj instanceof String) {
			String eventStr = (String) obj;

			return getEventId().equals(eventStr);
		} else {
			// Here obj is neither an event nor a String, null included, so the Object identity
			// check returns false.
			return super.equals(obj);
		}
    }

	@Override
	public int hashCode() {
		return getEventId().hashCode();
	}
}
