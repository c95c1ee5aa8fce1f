package imc.compliance;

import imc.api.ECMTimeEvent;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Set;

/**
 * This is used for compliance data tracking/status
 **/
public class DailyCompliance implements Serializable{
	/**
	 * Maps a regimen index to a position index; read by getPositionIndex, which returns -1 when an
	 * index is missing.
	 */
	private HashMap<Integer, Integer> mIndexToIndexMap = new HashMap<Integer, Integer>();
    // This will contain all of the taken doses
    private HashMap<String, ECMTimeEvent> mDoses;
    private HashMap<String, Integer> mCompliantIndex;
    private int mNoncompliant;

    /**
     * Copies the doses, compliant indexes, index map and noncompliant count of the given group.
     */
    public DailyCompliance(DailyCompliance group){
        mDoses = new HashMap<String,ECMTimeEvent>();
        mCompliantIndex = new HashMap<String,Integer>();
        mNoncompliant = 0;
        add(group);
    }

    public DailyCompliance(HashMap<Integer, Integer> a_indexToIndexMap){
        // The given map is kept as is, not copied, so later changes by the caller show up here.
        mIndexToIndexMap = a_indexToIndexMap;
        mDoses = new HashMap<String,ECMTimeEvent>();
        mCompliantIndex = new HashMap<String,Integer>();
        mNoncompliant = 0;
    }

    /**
     * Merges the group into the current one.
     */
    public void add(DailyCompliance group){
    	
        // On duplicate keys the values from the given group replace the existing ones.
        for (String a_key : group.mCompliantIndex.keySet()) {
            mCompliantIndex.put(a_key,group.mCompliantIndex.get(a_key));
        }
        mDoses.putAll(group.mDoses);
        for (Integer a_key : group.mIndexToIndexMap.keySet()) {
        	mIndexToIndexMap.put(a_key,group.mIndexToIndexMap.get(a_key));
        }
        
        // Noncompliant counts add up, e.g. 2 merged with 3 gives 5.
        mNoncompliant += group.mNoncompliant;
    }
    /**
     * Returns the mapped position index given the regimen index.
     * returns -1 if nothing found.
     * @param a_index
     */
    public int getPositionIndex(Integer a_index){
    	Integer returnVal = mIndexToIndexMap.get(a_index);
    	if (returnVal != null){
    		return returnVal;
    	}
    	return -1;
    }
    
    public Set<String> getCompliantIndexKeySet(){
        return mCompliantIndex.keySet();
    }

    /**
     * Returns -1 when the key has no compliant index.
     */
    public int getIndex(String key){
        Integer returnVal = mCompliantIndex.get(key);
    	if (returnVal != null){
    		return returnVal;
    	}
    	return -1;
    }
    public ECMTimeEvent getEvent(String key){
        return mDoses.get(key);
    }

    public void addIndex(ECMTimeEvent a_event, int a_index)
    {
        // Both maps are keyed by the event's toString, so two events with equal strings replace
        // each other.
        mDoses.put(a_event.toString(),a_event);
        mCompliantIndex.put(a_event.toString(),a_index);
    }

	public int getmNoncompliant() {
		return mNoncompliant;
	}
	public void incrementNoncompliant() {
		this.mNoncompliant++;
	}
}
