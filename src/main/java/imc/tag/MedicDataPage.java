package imc.tag;

import java.io.Serializable;

/**
 * 
 * Internal Medic data representation of a page of memory in the tag.
 * 
 * 
 */
public abstract class MedicDataPage implements Serializable {

    /**
     * Page type codes. The IsEEFlashCachePage, IsFlashPage and GetPageTypeStr methods compare the
     * type against these values. Any other type reads as "Flash" in GetPageTypeStr, yet
     * IsFlashPage returns false for it.
     */
    public static final int MEDIC_PAGE_EE_FLASH_CACHE_DOSE_EVENT_TYPE = 0;

    public static final int MEDIC_PAGE_FLASH_DOSE_EVENT_TYPE = 1;

    // Used to differentiate pages read from the main flash and the backup

    public static final int FLAG_FLASH_PAGE_SOURCE_BIT_MASK = 0x0001;

    /**
     * Only the bit selected by FLAG_FLASH_PAGE_SOURCE_BIT_MASK decides the source. Other flag bits
     * do not change whether a page counts as main or backup.
     */
    public static final int FLAG_FLASH_PAGE_SOURCE_MAIN = 0x0000;

    public static final int FLAG_FLASH_PAGE_SOURCE_BACKUP = 0x0001;

    /**
     * This bit is kept in the page flags and read by isTagRecovered. It is separate from the ECC
     * recovery state, which has its own boolean.
     */
    public static final int FLAG_FLASH_PAGE_TAG_RECOVERED_BIT_MASK = 0x0002;

    private int mIndex;

    private int mType;

    private int mPageFlags;

    private int mDataBitCount;

    private int[] mDataBytes;

    private boolean mCorrupted;

    private boolean mECCRecovered;

    private boolean mTagRecovered;

    // Dose event values - null when not set

    private int[] mEventTypes;

    private int[] mEventGCs;

    /**
     * A page uses 24 bits per event until a subclass calls setMaxEventBitCount.
     */
    private int mMaxEventBitCount = 24;

    protected MedicDataPage(int index, int type) {
        mIndex = index;
        mType = type;
        mPageFlags = 0;
        mDataBitCount = 0;
        mCorrupted = false;
        mECCRecovered = false;
        mTagRecovered = false;
    }

    public int GetIndex() {
        return mIndex;
    }

    public int GetType() {
        return mType;
    }

    public String GetStatusStr() {
        boolean tagRecovered = isTagRecovered();
        StringBuilder s = new StringBuilder();

        // EE cache pages always report "Main (Good)". Their flags and the corrupted and ECC states
        // are ignored.
        if( IsEEFlashCachePage() ) {
            s.append("Main (Good)");
            return s.toString();
        }

        // Page Source
        if( (mPageFlags & FLAG_FLASH_PAGE_SOURCE_BIT_MASK) == FLAG_FLASH_PAGE_SOURCE_BACKUP ) {
            s.append("Backup (");
            // Precedence is corrupted, then ECC recovered, then tag recovered. A page that is both
            // corrupted and recovered shows only "Corrupted".
            if( mCorrupted ) {
                s.append("Corrupted)");
            } else if( mECCRecovered ) {
                s.append("ECC Recovered)");
            } else if( tagRecovered ) {
                s.append("Tag Recovered)");
            } else {
                s.append("Good)");
            }

        } else {
            s.append("Main (");
            if( mCorrupted ) {
                s.append("Corrupted)");
            } else if( mECCRecovered ) {
                s.append("ECC Recovered)");
            } else if( tagRecovered ) {
                s.append("Tag Recovered)");
            } else {
                s.append("Good)");
            }
        }
        return s.toString();
    }

    public void SetPageFlags(int flags) {
        mPageFlags = flags;
    }

    public int GetPageFlags() {
        return mPageFlags;
    }

    public void SetDataBitCount(int bitCount) {
        mDataBitCount = bitCount;
    }

    public int GetDataBitCount() {
        return mDataBitCount;
    }

    /**
     * The array is stored as given, not copied, so later changes by the caller show through.
     */
    protected void SetDataBytes(int[] dataArray) {
        mDataBytes = dataArray;
    }

    public int[] GetDataBytes() {
        return mDataBytes;
    }

    /**
     * Used internally to calculate the page compression ratio.
     *
     * @param maxEventBitCount maximum number of bits to represent a dose event
     *
     */
    protected void setMaxEventBitCount(int maxEventBitCount) {
        this.mMaxEventBitCount = maxEventBitCount;
    }

    /**
     * Returns maximum number of bits to represent a dose event.
     *
     * @return int maximum number of bits to represent a dose event
     */
    public int getMaxEventBitCount() {
        return mMaxEventBitCount;
    }

    /**
     * Ratio of the data bits of this page to the bits needed for its dose events
     * at the maximum number of bits per event.
     *
     * @return Double representing the page compression ratio, or null if the page has no dose events.
     */
    public Double GeDoseEventCompressionRatio() {
        // With no events, the method returns null instead of dividing by zero.
        if( GetDoseEventCount() == 0 ) {
            return null;
        }

        // Example: 96 data bits, 4 events and 24 bits per event give 96 / 96 = 1.0. The same page
        // with 48 data bits gives 0.5.
        return (double) mDataBitCount * 1.0 / (double) (GetDoseEventCount() * mMaxEventBitCount);
    }

    public void SetDoseEventGlobalCounts(int gcs[]) {
        mEventGCs = gcs;
    }

    public void SetDoseEventTypes(int types[]) {
        mEventTypes = types;
    }

    public int[] GetDoseEventTypes() {
        return mEventTypes;
    }

    public int[] GetDoseEventGlobalCounts() {
        return mEventGCs;
    }

    /**
     * The count comes only from the global-count array. The length of the types array is not
     * consulted.
     */
    public int GetDoseEventCount() {
        if( mEventGCs == null ) {
            return 0;
        } else {
            return mEventGCs.length;
        }
    }

    /**
     * Once set, these states are never cleared on the page.
     */
    public void SetCorrupted() {
        mCorrupted = true;
    }

    public boolean IsCorrupted() {
        return mCorrupted;
    }

    public void SetECCRecovered() {
        mECCRecovered = true;
    }

    public boolean IsECCRecovered() {
        return mECCRecovered;
    }

    public boolean IsEEFlashCachePage() {
        return (mType == MEDIC_PAGE_EE_FLASH_CACHE_DOSE_EVENT_TYPE);
    }

    public boolean isTagRecovered() {
        return (mPageFlags & FLAG_FLASH_PAGE_TAG_RECOVERED_BIT_MASK) > 0;
    }

    public boolean IsFlashPage() {
        return (mType == MEDIC_PAGE_FLASH_DOSE_EVENT_TYPE);
    }

    public String GetPageTypeStr() {
        if( mType == MEDIC_PAGE_EE_FLASH_CACHE_DOSE_EVENT_TYPE ) {
            return "EE Cache";
        } else {
            return "Flash";
        }
    }
}
