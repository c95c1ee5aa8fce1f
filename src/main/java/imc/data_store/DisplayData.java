/*
 * Keeps one subject's dose events and treatment regimens ready for display, with a fair lock
 * guarding the public changes. Regimens go into a MedicEventStore, and their compliance windows
 * are grouped by medication type indicator into selection entries. Tag messages go into the same
 * store, and their dose events are copied into a display list, an event-id map and a per-day map,
 * filtered by the selected indicator when one is set. The filter looks up each event's dose
 * configuration row in the stored regimens, so regimens should be loaded before messages, and a
 * regimen is kept only once setSubject has named a study and a subject. Adding or removing
 * messages, or rebuilding the selection, recomputes the first, last and first-relevant dates from
 * the display list.
 */
package imc.data_store;

import imc.cloud.api.SubjectTreatmentRegimenRecord;
import imc.cloud.api.TreatmentRegimenRecord;
import imc.compliance.treatment_regimen.ComplianceWindow;
import imc.compliance.treatment_regimen.MedicEventStore;
import imc.compliance.treatment_regimen.PackageConfig;
import imc.compliance.treatment_regimen.PackageDoseRegimen;
import imc.compliance.treatment_regimen.TreatmentRegimen;
import imc.compliance.types.ComplianceUnitType;
import imc.database.TagInfoRecord;
import imc.exception.ECMTimestampException;
import imc.tag.ECMMessage;
import imc.tag.MedicDoseEvent;
import imc.tag.PackageConfigLabelParser;
import imc.tag.utils.MedicDateToDataMap;
import imc.tag.values.MedicDateTime;
import imc.util.CertiSoreCalculator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import org.joda.time.DateTime;

public class DisplayData implements Serializable{

    
    /**
     * Set by setFirstLastTimestamps. Index 0 of mDisplayEvents gives mLastDateOfData and the final
     * index gives mFirstDateOfData, so the list is read as latest-first.
     */
    private DateTime mLastDateOfData;
    private DateTime mFirstDateOfData;
    
    /**
     * Per-day index of the displayed events, which is what getEventsOnDay reads. Every add and
     * remove below keeps it in step with mDisplayEvents and mDisplayEventMap.
     */
    private MedicDateToDataMap mMedicDateToDataMap = new MedicDateToDataMap();
    private ArrayList<MedicDoseEvent> mDisplayEvents = new ArrayList<MedicDoseEvent>();

    /**
     * Keyed by event id. It tells addPackageToMessage that an event id is already shown, so the
     * old list entry is removed before the new one is inserted.
     */
    private HashMap<String, MedicDoseEvent> mDisplayEventMap = new HashMap<String, MedicDoseEvent>();
    /**
     * Medication types in first-seen order. getMedicationTypeIndex returns positions in this list,
     * so an index stays the same until _clearRegimen empties it.
     */
    private ArrayList<String> mMedTypesStore = new ArrayList<String>();
    
    /**
     * Null means no filter: every dose event of every stored message is displayed.
     */
    private String mSelectedMedicationTypeIndicator = null;
    
    private String mSubjectId;
    private String mStudyId;
    
    /**
     * The lock is fair, so waiting threads acquire it in arrival order. It is reentrant, which
     * lets updateTimeZone call the locked helpers while already holding it.
     */
    private final ReentrantLock mDataLock = new ReentrantLock(true);
    
    /**
     * Indicator to the entries of its distinct windows, where windows are merged through
     * MedicationSelectionEntry.equals. The keys are the only values
     * selectedMedicationTypeIndicator accepts.
     */
    private HashMap<String, ArrayList<MedicationSelectionEntry>> mAllMedicationTypeIndicators = new HashMap<String, ArrayList<MedicationSelectionEntry>>();
    /**
     * Indicator to medication type label; when windows repeat an indicator, the last one written
     * wins. _clearRegimen does not empty this map.
     */
    private HashMap<String, String> mMedicationTypeIndicatorAndTypeMap = new HashMap<String, String>();
    
    /**
     * Timestamp of the first event in display order that has a dose configuration row.
     */
    private DateTime mFirstRelevantDoseData;
	
	
	private MedicEventStore mMedicEventStore = new MedicEventStore();
	
	
	
	/**
	 * Returns true only when the study or subject really changed, in which case the tag and
	 * regimen data are cleared first. For example, moving from ("S1","P2") to ("S1","P1") clears
	 * and returns true, while repeating ("S1","P1") returns false and keeps everything. The
	 * selected indicator is left as it is here.
	 */
	public boolean setSubject(String studyId, String subjectId){
		
		mDataLock.lock();
		boolean ret = false;
		try{
			// Nothing to do when the same study and subject are already set
			if(!(mStudyId != null && studyId != null && mStudyId.contentEquals(studyId)
			&& mSubjectId != null && subjectId != null && mSubjectId.contentEquals(subjectId))){
				// Each clause is one way the pair can differ: a different non-empty value, a set
				// value replaced by null, or null replaced by a non-empty value. An empty string
				// counts as no change from null.
				if(((mStudyId != null && studyId != null && !mStudyId.contentEquals(studyId))
				 || (mSubjectId != null && subjectId != null && !mSubjectId.contentEquals(subjectId))
				 || (mStudyId != null && !mStudyId.isEmpty() && studyId == null)
				 || (mSubjectId != null && !mSubjectId.isEmpty() && subjectId == null)
				 || (mStudyId == null && studyId != null && !studyId.isEmpty())
				 || (mSubjectId == null && subjectId != null && !subjectId.isEmpty()))){
					mFirstDateOfData = null;
					mLastDateOfData = null;
					mFirstRelevantDoseData = null;
					
					_clearTags();
					_clearRegimen();
					
					ret = true;
					mStudyId = studyId;
					mSubjectId = subjectId;
				}else{
					// Reached when nothing meaningful changed, for example both old and new are
					// null. The ids are reset to null, but no data is cleared and false is
					// returned.
					mStudyId = null;
					mSubjectId = null;
				}
			}
		} finally{
			mDataLock.unlock();
		}
		
		return ret;
	}
	
	/**
	 * Unlike setSubject, this does not reset the selected indicator or the indicator-to-type map.
	 */
	public void clearAll(){
		mDataLock.lock();
		try{
			mStudyId = null;
			mSubjectId = null;
			
			_clearTags();
			_clearRegimen();
		} finally{
			mDataLock.unlock();
		}
	}
	
	public void clearTagData(){
		mDataLock.lock();
		try{
			_clearTags();
		} finally{
			mDataLock.unlock();
		}
	}
	
	public void clearTreatmentRegimen(){
		mDataLock.lock();
		try{
			_clearRegimen();
		} finally{
			mDataLock.unlock();
		}
	}
	
	/**
	 * Callers must already hold mDataLock, because the helper does no locking itself.
	 */
	private final void _clearTags(){
		mMedicDateToDataMap.clear();
		mDisplayEvents.clear();
		mDisplayEventMap.clear();
		
		mFirstDateOfData = null;
		mLastDateOfData = null;
		mFirstRelevantDoseData = null;
		
		mMedicEventStore.clearData();
		
	}
	
	/**
	 * mMedicationTypeIndicatorAndTypeMap is not cleared, so labels from earlier regimens remain
	 * available.
	 */
	private final void _clearRegimen(){
        mAllMedicationTypeIndicators.clear();
        mMedTypesStore.clear();
        
        mMedicEventStore.clearTreatmentRegimens();
	}
	
	
	/**
	 * Rebuilds all derived state in the current time zone. Regimens and messages are taken from
	 * the store before it is cleared, and then fed back through the same paths that built them the
	 * first time.
	 */
	public void updateTimeZone(){
			mDataLock.lock();
			try{
				ArrayList<TreatmentRegimen> trs = mMedicEventStore.getTreatmentRegimenList();
				// Copied into a list of its own before the store is cleared and refilled by the
				// loop below.
				ArrayList<ECMMessage> eml = new ArrayList<ECMMessage>(mMedicEventStore.getECMMessageList());
				mMedicEventStore.updateTimeZone();
				
				_clearTags();
				_clearRegimen();
				
				// Regimens are replayed first because addPackageToMessage filters events through
				// getDoseConfigRow, which looks regimens up in the store. Regimens are dropped
				// here if the study or subject is unset.
				for(TreatmentRegimen z: trs){
					addTreatmentRegimen(z);
				}
				
				for(ECMMessage m : eml){
					addPackageToMessage(m);
				}
				
				// Dates are computed once after all messages are replayed, because the private
				// addPackageToMessage does not compute them.
				setFirstLastTimestamps(mDisplayEvents);
			} finally{
				mDataLock.unlock();
			}
	}
	
	public void addTreatmentRegimen(TreatmentRegimenRecord treatmentRegimenRecord){
		mDataLock.lock();
		try{
			addTreatmentRegimen(treatmentRegimenRecord.getTreatmentRegimen());
		} finally{
			mDataLock.unlock();
		}
	}
	 
	public void addTreatmentRegimen(SubjectTreatmentRegimenRecord subjectTreatmentRegimenRecord){
		mDataLock.lock();
		try{
			addTreatmentRegimen(subjectTreatmentRegimenRecord.getTreatmentRegimen());
		} finally{
			mDataLock.unlock();
		}
	}
	
	/**
	 * Does nothing unless setSubject has named both a study and a subject. A new entry starts its
	 * counter at the window's total dose count, so a window with 3 doses gives 3. A later window
	 * that is equal by entry but not the same window adds 1, giving 4.
	 */
	private void addTreatmentRegimen(TreatmentRegimen treatmentRegimen){
		 if(getStudyId() != null && getSubjectId() != null){
			mMedicEventStore.addTreatmentRegimen(treatmentRegimen);
			ArrayList<ComplianceWindow> windows = treatmentRegimen.generateComplianceWindows();
			
			for(ComplianceWindow window: windows){
				String id = window.getMedicationTypeIndicator();
				String medicationType = window.getMedicationType();
				MedicationSelectionEntry e = new MedicationSelectionEntry(window, treatmentRegimen.getStartTS(), treatmentRegimen.getStopTS());
				
				ArrayList<MedicationSelectionEntry> ee = null;
				mMedicationTypeIndicatorAndTypeMap.put(id, medicationType);
				
				if(!mAllMedicationTypeIndicators.containsKey(id)){
					ee = new ArrayList<MedicationSelectionEntry>();
					mAllMedicationTypeIndicators.put(id, ee);
				} else{
					ee = mAllMedicationTypeIndicators.get(id);
				}
				
				// Merging relies on MedicationSelectionEntry.equals, which compares only interval,
				// tolerance and window index.
				if(ee.contains(e)){
					MedicationSelectionEntry se = ee.get(ee.indexOf(e));
					if(!se.isMatching(window)){
						se.marckDoseWindow();
					}
				} else{
					ee.add(e);
					
					int t = window.getTotalDoseCountInWindow();
					while(t > 0){
						e.marckDoseWindow();
						t--;
					}
				}
			}
			
			// A selection that no loaded window uses falls back to null, which displays every
			// event.
			if(!mAllMedicationTypeIndicators.containsKey(mSelectedMedicationTypeIndicator))
				mSelectedMedicationTypeIndicator = null;
			
			// Compliance is recalculated after each regimen, so loading several regimens
			// recalculates it several times.
			mMedicEventStore.recalculateCompliance();
		}
	}
	
	public String getSubjectId(){
		return mSubjectId;
	}
	
	public String getStudyId(){
		return mStudyId;
	}

	/**
	 * A null record is ignored before the lock is taken. A record is accepted when its study and
	 * subject match this object's, or when either id is unset here.
	 */
	public void addPackageToMessage(TagInfoRecord tagInfo){
		
		if(tagInfo == null){
			return;
		}
		mDataLock.lock();
		try{
			// If no subject is set, a record from any subject is accepted.
			if((this.getStudyId() != null && tagInfo.getStudyID() != null && this.getStudyId().contentEquals(tagInfo.getStudyID()) && this.getSubjectId() != null && tagInfo.getSubjectID() != null && this.getSubjectId().contentEquals(tagInfo.getSubjectID())) || this.getStudyId() == null || this.getSubjectId() == null){
				addPackageToMessage(tagInfo.getTagMessage());
				setFirstLastTimestamps(mDisplayEvents);
			}
		} finally{
			mDataLock.unlock();
		}
	}
	
	/**
	 * Callers must hold mDataLock. The store receives every message whatever the filter, so a
	 * later setSelectedONUIThread can rebuild the view from it. Only the display indexes are
	 * filtered.
	 */
	private void addPackageToMessage(ECMMessage ecmMessage){
		mMedicEventStore.add(ecmMessage);
		String medicationTypeIndicator = mSelectedMedicationTypeIndicator;
		ArrayList<MedicDoseEvent> msgs = ecmMessage.getMedicDoseEvents();
		
		for(MedicDoseEvent d: msgs){
			if(medicationTypeIndicator == null){
				mMedicDateToDataMap.addDateToMap(d);
				if(mDisplayEventMap.containsKey(d.getEventId())){
					// remove(d) takes out the first list element equal to d, so the list holds one
					// entry when insert places the new one.
					mDisplayEvents.remove(d);
				}
				mDisplayEventMap.put(d.getEventId(), d);
				// Where d lands in the list is decided by MedicEventStore.insert.
				mMedicEventStore.insert(mDisplayEvents, d);
			} else{
				PackageConfig.DoseConfigurationRow c = getDoseConfigRow(d);
				if((c != null && c.getMedicationTypeIndicator() != null) && c.getMedicationTypeIndicator().contentEquals(medicationTypeIndicator)){
					mMedicDateToDataMap.addDateToMap(d);
					if(mDisplayEventMap.containsKey(d.getEventId())){
						mDisplayEvents.remove(d);
					}
					mDisplayEventMap.put(d.getEventId(), d);
					mMedicEventStore.insert(mDisplayEvents, d);
				}else{
					// An event that fails the filter, or has no configuration row, is taken out of
					// all three indexes even if an earlier pass added it.
					mMedicDateToDataMap.removeDateFromMap(d);
					mDisplayEventMap.remove(d.getEventId());
					mDisplayEvents.remove(d);
				}
			}
		}
		
	}
	
	/**
	 * The message is dropped from the store by its ECM id, and each of its dose events is dropped
	 * from the three display indexes. The dates are recomputed after each event, so an empty
	 * message leaves them unchanged.
	 */
	public void removePackageToMessage(ECMMessage ecmMessage){
		
		mDataLock.lock();
		try{
			mMedicEventStore.remove(ecmMessage.getECMID());
			ArrayList<MedicDoseEvent> msgs = ecmMessage.getMedicDoseEvents();
			
			for(MedicDoseEvent d: msgs){
				mMedicDateToDataMap.removeDateFromMap(d);
				mDisplayEventMap.remove(d.getEventId());
				mDisplayEvents.remove(d);
				setFirstLastTimestamps(mDisplayEvents);
			}
		} finally{
			mDataLock.unlock();
		}
		
	}
	
	/**
	 * Uses the object's monitor rather than mDataLock.
	 */
	public synchronized boolean isDataMissing(ECMMessage ecm){
		return mMedicEventStore.isDataMissing(ecm);
	}
	
	/**
	 * Rebuilds the display indexes from every stored message under the current selection.
	 * selectedMedicationTypeIndicator only sets the field, so this call is what makes a new
	 * selection visible.
	 */
	public synchronized void setSelectedONUIThread(){
		mDataLock.lock();
		try{
			ArrayList<MedicDoseEvent> events = new ArrayList<MedicDoseEvent>();
			
			String medicationTypeIndicator = mSelectedMedicationTypeIndicator;
			
			Collection<ECMMessage> msgs = mMedicEventStore.getMessageStore().values();
			for(ECMMessage msg:msgs){
				ArrayList<MedicDoseEvent> event = msg.getMedicDoseEvents();
				for(MedicDoseEvent d: event){
					if(medicationTypeIndicator == null){
						events.add(d);
					} else{
						PackageConfig.DoseConfigurationRow c = getDoseConfigRow(d);
						if((c != null && c.getMedicationTypeIndicator() != null) && c.getMedicationTypeIndicator().contentEquals(medicationTypeIndicator)){
							events.add(d);
						}
					}
				}
			}
			mMedicDateToDataMap.clear();
			for(MedicDoseEvent e: events){
				mMedicDateToDataMap.addDateToMap(e);
			}
			
			mDisplayEventMap.clear();
			mDisplayEvents.clear();
			for(MedicDoseEvent e: events){
				mDisplayEventMap.put(e.getEventId(), e);
				mDisplayEvents.add(e);
			}
			// Events are gathered in message-store order, so they are sorted before the dates are
			// read from the list ends.
			MedicEventStore.sortMedicEvents(mDisplayEvents);
			setFirstLastTimestamps(mDisplayEvents);
		} finally{
			mDataLock.unlock();
		}
	}
	
	public String getSelectedMedicationTypeIndicator(){
		return mSelectedMedicationTypeIndicator;
	}
	
	public String getSelectedMedicationTypeLabel(){
		String ret = null;
		if(mSelectedMedicationTypeIndicator != null){
			ret = mMedicationTypeIndicatorAndTypeMap.get(mSelectedMedicationTypeIndicator);
		}
		return ret;
	}
	
	/**
	 * A null indicator clears the selection. An indicator with no loaded window keeps the previous
	 * selection. The display is not rebuilt and no lock is taken.
	 */
	public void selectedMedicationTypeIndicator(String medicationTypeIndicator, boolean b){
		
	
		if(medicationTypeIndicator == null){
			mSelectedMedicationTypeIndicator = null;
		}
		
		if(mAllMedicationTypeIndicators.containsKey(medicationTypeIndicator))
			mSelectedMedicationTypeIndicator = medicationTypeIndicator;
	}
	
	/**
	 * Returns null for a null or unknown indicator. The list returned is the one held in the map,
	 * so changes to it affect this object.
	 */
	public ArrayList<MedicationSelectionEntry> getMedicationSelectionEntryFromMedicationTypeIndicator(String medicationTypeIndicator){
		ArrayList<MedicationSelectionEntry> ret = null;
		if(medicationTypeIndicator != null)
			ret = mAllMedicationTypeIndicators.get(medicationTypeIndicator);
		return ret;
	}
	
	public String getMedicationTypeByMedicationTypeIndicator(String medicationTypeIndicator){
		String ret = null;
		if(medicationTypeIndicator != null)
			ret = mMedicationTypeIndicatorAndTypeMap.get(medicationTypeIndicator);
		return ret;
	}
	
	/**
	 * Parses the event's configuration label and finds the stored regimens that match it and the
	 * event's line map. With several matches the choice goes to CertiSoreCalculator. With exactly
	 * one, its package config gives the dose configuration for a regimen built from the event. It
	 * returns null when nothing matches or the package config is missing.
	 */
	public PackageConfig.DoseConfiguration getDoseConfig(MedicDoseEvent msg){
		PackageConfigLabelParser configParser = new PackageConfigLabelParser(msg.getConfigLabel(), msg.isMedic());
		HashMap<Integer, Integer> linesMap = msg.getLineMap();
		
		List<TreatmentRegimen> treatmentRegimenList = mMedicEventStore.getTreatmentRegimen(configParser, linesMap);

		if(treatmentRegimenList != null && !treatmentRegimenList.isEmpty()){
			if(treatmentRegimenList.size() != 1){
				return CertiSoreCalculator.getDoseConfig(treatmentRegimenList, msg);
			} else{
				PackageConfig packageConfig = treatmentRegimenList.get(0).getPackageConfigByConfigLabelParser(configParser, linesMap);	
				PackageDoseRegimen doseRegimen = new PackageDoseRegimen(msg);
				if(packageConfig != null){
					return packageConfig.getDoseConfiguration(doseRegimen);
				}
			}
			
		}
		return null;
	}
	
	/**
	 * Maps the event's dose line to a row index in its dose configuration. It returns null when
	 * there is no configuration or the line has no index.
	 */
	public PackageConfig.DoseConfigurationRow getDoseConfigRow(MedicDoseEvent msg){
		
			PackageConfig.DoseConfiguration c = getDoseConfig(msg);
			
			if(c != null){
				Integer index = c.getIndex(msg.getDoseLine());
				if(index != null){
					PackageConfig.DoseConfigurationRow r = c.getDoseConfigurationRow(index);
					return r;
				}
			}
			
		return null;
	}
	
	public ComplianceUnitType getComplianceUnitType(MedicDoseEvent msg){
		
		return mMedicEventStore.getComplianceUnitType(msg);
	}
	
	public MedicEventStore.ComplianceDay getCompliancesOnDay(int year, int month, int day){
		
		return mMedicEventStore.getCompliancesOnDay(year, month, day);
	}
	
	public ArrayList<MedicEventStore.SchedualedMedicationWindow> getSchedualedBlistersOnDay(int year, int month, int day){
		
		return mMedicEventStore.getSchedualedBlistersOnDay(year, month, day);
	}
	
	public List<TreatmentRegimen> getAllTreatmentRegimen(){
		return mMedicEventStore.getTreatmentRegimenList();
	}

	/**
	 * Callers must hold mDataLock. An empty list makes all three dates null.
	 */
	private void setFirstLastTimestamps(ArrayList<MedicDoseEvent> events){
	 		int fi = 0;
			int li = events.size()-1;
			DateTime fd = null;
			DateTime ld = null;
			
			MedicDateTime md;
			
			DateTime rd = null;
		 
			// Walk from both ends: the first element gives the last date, the last element the first date
			while((ld == null || fd == null) && fi <= li){
				if(ld == null){
					md = new MedicDateTime(events.get(fi).getTimestamp());
					try {
						ld =  md.getDateTime(MedicDateTime.getTimeZone());
					} catch (ECMTimestampException e) {
						e.printStackTrace();
					}
				}
			 
				if(fd == null){
					md = new MedicDateTime(events.get(li).getTimestamp());
					try {
						fd = md.getDateTime(MedicDateTime.getTimeZone());
					} catch (ECMTimestampException e) {
						e.printStackTrace();
					}
				}
			 	 
				fi++;
				li--;
			}
		 
			fi = 0;
			// Takes the first event in list order that has a dose configuration row. Events
			// without a row, or with an unparseable timestamp, move the search on.
			while(fi < events.size() && rd == null){
				if(getDoseConfigRow(events.get(fi)) != null){
					md = new MedicDateTime(events.get(fi).getTimestamp());
					try {
						rd = md.getDateTime(MedicDateTime.getTimeZone());
					} catch (ECMTimestampException e) {
						e.printStackTrace();
					}
				}
				fi++;
			}
		 
			mFirstRelevantDoseData = rd;
			mFirstDateOfData = fd;
			mLastDateOfData = ld;
	 }
	
	/**
	 * Returns the live display list, so callers see later changes made under the lock.
	 */
	public ArrayList<MedicDoseEvent> getEvents(){
		if(mDisplayEvents == null){
			return new ArrayList<MedicDoseEvent>();
		}
		return mDisplayEvents;
	}
	
	/**
	 * The key set is a live view of the map, so it changes as regimens are added or cleared.
	 */
	public Set<String> getAllMedicationTypeIndicators(){
		return mAllMedicationTypeIndicators.keySet();
	}
	
	/**
	 * Returns -1 when the event has no configuration row. Otherwise its type is registered on
	 * first sight and its position is returned, so types A then B give 0 and 1, and A again gives
	 * 0.
	 */
	public int getMedicationTypeIndex(MedicDoseEvent d){
		int ret = -1;
		
		PackageConfig.DoseConfigurationRow r = getDoseConfigRow(d);
		
		if(r!= null){
			if(!mMedTypesStore.contains(r.getMedicationType()))
				mMedTypesStore.add(r.getMedicationType());
			ret = mMedTypesStore.indexOf(r.getMedicationType());
		}
		return ret;
	}
	
	public ArrayList<MedicDoseEvent> getEventsOnDay(int year, int month, int day){
		return mMedicDateToDataMap.getDate(year, month, day);
	}
	
	public DateTime getFirstDateOfData(){
		return mFirstDateOfData;
	}
	
	public DateTime getLastDateOfData(){
		return mLastDateOfData;
	}
	
	public DateTime getFirstReleventDataDate(){
		return mFirstRelevantDoseData;
	}

}
