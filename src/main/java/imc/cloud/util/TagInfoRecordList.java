/*
 * Groups TagInfoRecords in a two-level map keyed by study ID and then by subject ID, each holding
 * a list of records, and keeps a running count of adds. Lookups return null when the study or the
 * subject is absent.
 */
package imc.cloud.util;

import imc.database.TagInfoRecord;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class TagInfoRecordList implements Serializable {
	private HashMap<String, HashMap<String, ArrayList<TagInfoRecord>>> mList;
	private int mCount;
	
	public TagInfoRecordList() {
		mList = new HashMap<String, HashMap<String,ArrayList<TagInfoRecord>>>();
		mCount = 0;
	}
		
	/**
	 * The study map and the subject list are created on first use. Records are never deduplicated,
	 * so adding the same record twice stores it twice and counts it twice.
	 */
	public void add(TagInfoRecord record) {
		String studyID = record.getStudyID();
		String subjectID = record.getSubjectID();
		
		if (!mList.containsKey(studyID)) {
			mList.put(studyID, new HashMap<String, ArrayList<TagInfoRecord>>());
		}
		if (!mList.get(studyID).containsKey(subjectID)) {
			mList.get(studyID).put(subjectID, new ArrayList<TagInfoRecord>());
		}
		
		mList.get(studyID).get(subjectID).add(record);
		mCount++;
	}
	
	public int size() {
		return mCount;
	}

	/**
	 * A match relies on the list's contains, and so on TagInfoRecord.equals.
	 */
	public boolean contains(TagInfoRecord record) {
		String studyID = record.getStudyID();
		String subjectID = record.getSubjectID();
		
		if (!mList.containsKey(studyID)) return false;
		if (!mList.get(studyID).containsKey(subjectID)) return false;
		
		return (mList.get(studyID).get(subjectID).contains(record));		
	}

	public boolean contains(String studyID, String subjectID, String siteID) {
		if (!mList.containsKey(studyID)) return false;
		if (!mList.get(studyID).containsKey(subjectID)) return false;
		
		return (mList.get(studyID).get(subjectID).contains(siteID));
	}

	/**
	 * Returns the outer keys, which are the study IDs taken from the added records.
	 */
	public Set<String> getSiteSet() {
		return mList.keySet();
	}
	
	public Set<String>  getSubjectSet(String studyID) {
		if (mList.containsKey(studyID)) {
			return mList.get(studyID).keySet();
		}
		return null;
	}
	
	/**
	 * Returns the stored list itself rather than a copy, so records added to it are not counted by
	 * size.
	 */
	public ArrayList<TagInfoRecord> getTagInfoRecords(String studyID, String subjectID) {
		if (mList.containsKey(studyID)) {
			if (mList.get(studyID).containsKey(subjectID)) {
				return mList.get(studyID).get(subjectID); 
			}
		}
		return null;
		
	}
	
	
}
