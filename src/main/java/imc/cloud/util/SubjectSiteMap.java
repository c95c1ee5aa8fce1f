/*
 * Serializable map from each subject ID to a single site ID, carrying the study ID given at
 * construction.
 */
package imc.cloud.util;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Set;

public class SubjectSiteMap implements Serializable {
	private HashMap<String, String> mMap;
	private String mStudyId;
	
	public SubjectSiteMap(String studyId) {
		mMap = new HashMap<String, String>();
		mStudyId = studyId;
	}
	
	/**
	 * Adding a subject again replaces its earlier site.
	 */
	public void add(String subject, String site) {
		mMap.put(subject, site);
	}
	
	public String getSite(String subject) {
		return mMap.get(subject);
	}
	
	public boolean containsSubject(String subject) {
		return mMap.containsKey(subject);
	}
	
	public int size() {
		return mMap.size();
	}
	
	/**
	 * Returns the map's live key view, so removing a key from it removes that entry.
	 */
	public Set<String> getKeySet() {
		return mMap.keySet();
	}
	
	public String getStudyId() {
		return mStudyId;
	}
	
}
