package imc.tag.utils;

import imc.compliance.treatment_regimen.SortEventTimeAscending;
import imc.exception.ECMTimestampException;
import imc.tag.MedicDoseEvent;
import imc.tag.values.MedicDateTime;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.locks.ReentrantLock;

import org.joda.time.DateTime;

/**
 * A map object containing a map of zoned dates to data.
 * 
 */
public class MedicDateToDataMap implements Serializable {

    /**
     * Map of ordered list objects by year, month, and day
     */
    private HashMap<Integer, HashMap<Integer,HashMap<Integer, ArrayList<MedicDoseEvent>>>> mDateToDataMap
            = new HashMap<Integer, HashMap<Integer,HashMap<Integer, ArrayList<MedicDoseEvent>>>>();
    /**
     * The mutex for multithreaded access
     */
    private final ReentrantLock mDateToDataMapLock = new ReentrantLock(true);
    /**
     * The total number of elements in the map
     */
    private int mCount = 0;
    
    /**
     * Comparator to sort messages by time
     */
    private SortEventTimeAscending mSortTimeDescending = new SortEventTimeAscending(true);
    
    /**
     * Abstract class for day iterator callback.
     */
    public static abstract class DayIteratorCallback {
        protected abstract void dayFound(int year, int month, int day);
    }

    /**
     * Abstract class for month iterator callback.
     */
    public static abstract class MonthIteratorCallback {
        protected abstract void monthFound(int year, int month);
    }

    /**
     * Constructs an instance of this class
     */
    public MedicDateToDataMap() {
    }

    /**
     * Routine to insert a MedicDoseEvent message into an ordered list.
     * 
     * @param list The ArrayList object to insert into
     * @param data The MedicDoseEvent object to insert
     */
    private void insert(ArrayList<MedicDoseEvent> list, MedicDoseEvent data) {
        // insert sorted
        int index = Collections.binarySearch(list, data, mSortTimeDescending);
        if (index >= 0) {
            list.add(index, data);
        } else {
            list.add(-index-1, data);
        }
    }
    
    /**
     * Add the zoned date in the MedicDoseEvent as a key in the map.
     *  
     * @param eventData The MedicDoseEvent object to parse and add
     * 
     */
    public void addDateToMap(MedicDoseEvent eventData) {
        // The lock is fair, so waiting threads take it in arrival order. The lock is reentrant, so
        // a callback from getDays or getMonths can call back into this map on the same thread.
        mDateToDataMapLock.lock();
        try {
            // Keys come from the timestamp as seen in MedicDateTime.getTimeZone().
            // removeDateFromMap must resolve the same zone to find the same year, month and day.
            DateTime timeString = new MedicDateTime(eventData.getTimestamp()).getDateTime(MedicDateTime.getTimeZone());
            int year = timeString.getYear();
            // Joda months run 1-12 and days 1-31, so the keys are calendar numbers, not
            // zero-based.
            int month = timeString.getMonthOfYear();
            int day = timeString.getDayOfMonth();
            // Each level is created only when first needed, so every stored year has at least one
            // month and every month has at least one day list.
            if (!(mDateToDataMap.containsKey(year))) {
                mDateToDataMap.put(year, new HashMap<Integer,HashMap<Integer,ArrayList<MedicDoseEvent>>>());
            }
            if (!(mDateToDataMap.get(year).containsKey(month))) {
                mDateToDataMap.get(year).put(month, new HashMap<Integer,ArrayList<MedicDoseEvent>>());
            } 
            if (!(mDateToDataMap.get(year).get(month).containsKey(day))) {
                mDateToDataMap.get(year).get(month).put(day, new ArrayList<MedicDoseEvent>());
            }
            // contains() uses equals(), so an equal event already stored for that day is skipped
            // and not counted. mCount therefore counts only distinct events.
            if (!mDateToDataMap.get(year).get(month).get(day).contains(eventData)) {
                insert(mDateToDataMap.get(year).get(month).get(day), eventData);
                mCount++;
            }
        } catch (ECMTimestampException tsEx) {
            // An event with an unparsable timestamp is dropped. The map and mCount are unchanged,
            // and the caller gets no exception.
            tsEx.printStackTrace();
        } finally {
            mDateToDataMapLock.unlock();
        }
    }
    
    /**
     * Remove the zoned date in the MedicDoseEvent as a key in the map.
     *  
     * @param eventData The MedicDoseEvent object to parse and remove
     * 
     */
    public void removeDateFromMap(MedicDoseEvent eventData) {
        mDateToDataMapLock.lock();
        try {
            DateTime timeString = new MedicDateTime(eventData.getTimestamp()).getDateTime(MedicDateTime.getTimeZone());
            int year = timeString.getYear();
            int month = timeString.getMonthOfYear();
            int day = timeString.getDayOfMonth();
            // If any level is missing there is nothing to remove. Removing the last event leaves
            // its empty day list and parent maps in place.
            if ( (mDateToDataMap.containsKey(year)) && (mDateToDataMap.get(year).containsKey(month)) 
                     && (mDateToDataMap.get(year).get(month).containsKey(day)) ) {
                    if (mDateToDataMap.get(year).get(month).get(day).remove(eventData)) {
                        mCount--;
                    }
            }
        } catch (ECMTimestampException tsEx) {
            tsEx.printStackTrace();
        } finally {
            mDateToDataMapLock.unlock();
        }
    }

    /**
     * Gets the data in the date date
     *  
     * @param year The year in the date
     * @param month The month in the date
     * @param day The day in the date
     * 
     * @return An ArrayList object with the data of that date
     */
    public ArrayList<MedicDoseEvent> getDate(int year, int month, int day) {
        mDateToDataMapLock.lock();
        try {
            // The stored list itself is returned when the day exists, otherwise a new empty list.
            if ( (mDateToDataMap.containsKey(year)) && (mDateToDataMap.get(year).containsKey(month)) 
                 && (mDateToDataMap.get(year).get(month).containsKey(day)) ) {
                return mDateToDataMap.get(year).get(month).get(day);
            } else{
                return (new ArrayList<MedicDoseEvent>());
            }
        } finally {
            mDateToDataMapLock.unlock();
        }
    }
    
    /**
     * Gets all the months in the map
     *  
     * @param callback The callback function after a new month is found
     */
    public void getMonths(MonthIteratorCallback callback) {
        mDateToDataMapLock.lock();
        try {
            // Years and months come in HashMap order, not sorted.
            for (Map.Entry<Integer, HashMap<Integer,HashMap<Integer, ArrayList<MedicDoseEvent>>>> yearEntry : 
                mDateToDataMap.entrySet()) {
                Integer year = yearEntry.getKey();
                for (Map.Entry<Integer, HashMap<Integer,ArrayList<MedicDoseEvent>>> monthEntry : 
                    yearEntry.getValue().entrySet()) {
                    Integer month = monthEntry.getKey();
                    callback.monthFound(year, month);
                }
            }
        } finally {
            mDateToDataMapLock.unlock();
        }
    }
    
    /**
     * Gets all the days in the map
     *  
     * @param callback The callback function after a new day is found
     */
    public void getDays(DayIteratorCallback callback) {
        mDateToDataMapLock.lock();
        try {
            // Keys are copied into TreeSets so dayFound is called in ascending year, month and day
            // order.
            for (Integer year : new TreeSet<Integer>(mDateToDataMap.keySet())) {
                HashMap<Integer,HashMap<Integer, ArrayList<MedicDoseEvent>>> yearHash = mDateToDataMap.get(year);
                for(Integer month : new TreeSet<Integer>(yearHash.keySet())) {
                    HashMap<Integer, ArrayList<MedicDoseEvent>> monthHash = yearHash.get(month);
                    for (Integer day : new TreeSet<Integer>(monthHash.keySet())) {
                        callback.dayFound(year, month, day);
                    }
                }
            }
        } finally {
            mDateToDataMapLock.unlock();
        }
    }
    
    /**
     * Clears the map
     */
    public void clear() {
        mDateToDataMapLock.lock();
        try {
            mDateToDataMap.clear();
        } finally {
            mDateToDataMapLock.unlock();
        }
        mCount = 0;
    }
    
    /**
     * Determines whether the map is empty
     */
    public boolean isEmpty() {
        mDateToDataMapLock.lock();
        try {
            // True only when no year key exists. Because emptied day lists are kept, this can be
            // false while getCount() is 0.
            return mDateToDataMap.isEmpty();
        } finally {
            mDateToDataMapLock.unlock();
        }
    }
    
    /**
     * Gets the total number os elements in the map
     */
    public int getCount() {
        return mCount;
    }
}
