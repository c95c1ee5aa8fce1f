package imc.tag;

import java.io.Serializable;
import java.util.ArrayList;

/** 
 * 
 * The "file system" for a tag contains pages of various types:
 * - Pages containing dose event data
 * - EE flash cache pages
 * - Flash pages
 *
 */
public class MedicTagFileSystem implements Serializable {

	/**
	 * Pages stay in the order they were added; no sorting by index happens anywhere in this class.
	 */
	private ArrayList<MedicDataPage> mDataPages = new ArrayList<MedicDataPage>();	            // stores dose event and flash pages
	private int mMaxEventBitCount;                                                              // maximum bit count for dose events, by product version

	protected MedicTagFileSystem() {
		// Without a product version value, each dose event is taken as 24 bits when working out
		// the uncompressed size.
		mMaxEventBitCount = 24;
	}

	protected MedicTagFileSystem(int maxEventBitCountForProductVersion) {
		mMaxEventBitCount = maxEventBitCountForProductVersion;
	}

	public void AddPage(MedicDataPage page) {
		mDataPages.add(page);
		// Every page gets the same bit count, fixed when the file system is built, so it matches
		// the one used in GetUncompressedDoseEventDataBitCount.
		page.setMaxEventBitCount(mMaxEventBitCount);
	}

	public int GetPageCount() {
		return mDataPages.size();
	}

	public ArrayList<MedicDataPage> GetPagesOrderedByIndex() {
		// Hands out the internal list itself in insertion order, so changes made by the caller
		// change this file system.
		return mDataPages;
	}

	public static class FlashDoseEventPage extends MedicDataPage {
		public FlashDoseEventPage(int index) {
			// The second argument is 1 here and 0 for EEFlashCacheDoseEventPage; that is the only
			// difference between the two page types.
			super(index, 1);
		}
	}

	public static class EEFlashCacheDoseEventPage extends MedicDataPage {
		public EEFlashCacheDoseEventPage(int index) {
			super(index, 0);
		}
	}

	/**
	 * Returns Total Data Bit Count
	 * for all non-corrupted pages (filesystem pages)
	 */
	public int GetTotalDataBitCount() {
		int result = 0;

		for (MedicDataPage page : mDataPages) {
			// Corrupted pages add no bits to the total.
			if (!page.IsCorrupted()) {
				result += page.GetDataBitCount();
			}
		}
		
		return result;
	}

	/**
	 * Returns a list containing the dose event global counts of all pages in the tag file system,
	 * in page order. Pages without dose event counts are skipped.
	 */
	public ArrayList<Integer> GetTotalDoseEventPageCounts() {
		ArrayList<Integer> result = new ArrayList<Integer>();
		for (int i = 0; i < mDataPages.size(); i++) {
			if (mDataPages.get(i).GetDoseEventGlobalCounts() != null) {
				int[] pageEventCountForIndex = mDataPages.get(i).GetDoseEventGlobalCounts();

				for (int count : pageEventCountForIndex) {
					result.add(count);
				}
			}
		}

		return result;
	}

	/**
	 * Returns a list containing the dose event types of all pages in the tag file system,
	 * in page order. Pages without dose event types are skipped.
	 */
	public ArrayList<Integer> GetTotalDoseEventPageTypes() {
		ArrayList<Integer> result = new ArrayList<Integer>();
		for (int i = 0; i < mDataPages.size(); i++) {
			if (mDataPages.get(i).GetDoseEventTypes() != null) {
				int[] pageEventTypeForIndex = mDataPages.get(i).GetDoseEventTypes();

				for (int type : pageEventTypeForIndex) {
					result.add(type);
				}
			}
		}

		return result;
	}

	/**
	 * Total dose event count of tag history, i.e. the number of dose event counts of all pages.
	 */
	public int GetTotalDoseEventCount() {
		ArrayList<Integer> pageCountArray = GetTotalDoseEventPageCounts();
		// Counts entries, not their sum: two pages holding three and four global counts give 7.
		return pageCountArray.size();
	}

	/**
	 * total compressed bit count for all non-corrupted pages, regardless whether they
	 * contain dose event or user data    
	 */
	public int GetTotalCompressedDoseEventDataBitCount() {		
		return GetTotalDataBitCount();
	}

	public int GetUncompressedDoseEventDataBitCount() {
		// For example, 10 dose events at 24 bits give 240 uncompressed bits.
		return GetTotalDoseEventCount() * mMaxEventBitCount;
	}

	public Double GetTotalDoseEventCompressionRatio() {
		int totalBitCount = GetTotalCompressedDoseEventDataBitCount();
		int uncompressedBitCount = GetUncompressedDoseEventDataBitCount();

		// With no dose events this returns null rather than dividing by zero.
		if (uncompressedBitCount == 0) {
			return null;
		} else {
			// For example, 120 compressed bits over 240 uncompressed bits give 0.5.
			return ((double) totalBitCount) * 1d / ((double) uncompressedBitCount); 
		}
	}

	/**
	 * Returns true if any page is an EE Flash Cache page
	 */
	public boolean IsFlashCachePagePresent() {
		for(MedicDataPage page : mDataPages) {
			if (page.IsEEFlashCachePage()) {
				return true;
			}
		}

		return false;
	}
}
