/*
 * Keeps the latest ECM message per ECM ID and the treatment regimens per regimen ID, and from them
 * builds a per-day schedule of dose windows and a compliant or not-compliant flag for each dose
 * event. Adding a regimen only records its compliance windows, while adding an ECM stores it and,
 * when regimens exist, schedules windows for the days its events span and assigns each event to a
 * matching window. The schedule is a year, month and day map of ComplianceDay objects, each
 * holding scheduled windows by window index, medication type indicator and regimen ID.
 * recalculateCompliance clears the flags and the schedule and replays every stored ECM, so regimen
 * changes show in results only after that call.
 */
package imc.compliance.treatment_regimen;

import android.util.Log;

import imc.compliance.types.ComplianceUnitType;
import imc.exception.ECMTimestampException;
import imc.tag.ECMMessage;
import imc.tag.MedicDoseEvent;
import imc.tag.PackageConfigLabelParser;
import imc.tag.utils.ComplianceUtils;
import imc.tag.utils.DstCorrector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * The class stores all MedicDoseEvents per ECM and their respective compliance (state)
 */
public class MedicEventStore {

    /**
     * Holds the latest message per ECM ID; put replaces an earlier message with the same ID.
     * recalculateCompliance replays these messages and isDataMissing compares against them.
     */
    private HashMap<String, ECMMessage> mMessageStore = new HashMap<>(); // < ECM- ID, ECM>
    /**
     * Maps an event ID to TRUE when the event was counted inside a window's dose count, and to
     * FALSE when no window matched or the window was full. An event with no entry reads as
     * NOT_DEFINED.
     */
    private HashMap<String, Boolean> mCompliantMap = new HashMap<>();
    /**
     * Maps year, then month (1 to 12, from getMonthOfYear), then day of month to a ComplianceDay.
     * Only addSchedualedBlister creates entries.
     */
    private HashMap<Integer, HashMap<Integer, HashMap<Integer, ComplianceDay>>> mComplianceSchedualedDays = new HashMap<>();
    private HashMap<String, TreatmentRegimen> mTreatmentRegimens = new HashMap<>();
    /**
     * Holds the windows of all added regimens in one list. The non-patient path of addEvents uses
     * it as the template it repeats on every scheduled day.
     */
    private ArrayList<ComplianceWindow> mComplianceWindows = new ArrayList<>();
    private SortEventTimeAscending mSortTimeAscending = new SortEventTimeAscending();
    /**
     * The zone used to turn event timestamps into local dates when looking up windows. It is set
     * at construction and changes only through updateTimeZone, while schedule days are built from
     * the current default zone on each call.
     */
    private DateTimeZone mTimeZone = DateTimeZone.forID(TimeZone.getDefault().getID());

    /**
     * Keeps the list ordered by the comparator, so the list must already be sorted. binarySearch
     * returns the index of an equal element or minus the insertion point minus one. For example, a
     * result of -3 inserts at index 2, and an equal element found at 4 gets the new event placed
     * before it.
     */
    public void insert(ArrayList<MedicDoseEvent> events, MedicDoseEvent event) {
        int index = Collections.binarySearch(events, event, mSortTimeAscending);
        if (index >= 0) // an equal item was found
            events.add(index, event);
        else
            events.add((-index) - 1, event);
    }

    public static void sortMedicEvents(ArrayList<MedicDoseEvent> events) {
        Collections.sort(events, new SortEventTimeAscending());
    }


    public void updateTimeZone() {
        mTimeZone = DateTimeZone.forID(TimeZone.getDefault().getID());
    }

    /**
     * An existing regimen with the same ID is removed first, so its windows leave the list before
     * the new windows are appended. Flags and the schedule are not recomputed here.
     */
    public synchronized void addTreatmentRegimen(TreatmentRegimen regimen) {
        if (mTreatmentRegimens.containsKey(regimen.getRegimenID())) {
            removeTreatmentRegimen(regimen.getRegimenID());
        }
        mTreatmentRegimens.put(regimen.getRegimenID(), regimen);
        mComplianceWindows.addAll(regimen.generateComplianceWindows());
    }

    /**
     * Regenerates the regimen's windows and removes each one by equality, one occurrence per
     * window. An unknown ID does nothing. The existing schedule and flags stay as they are.
     */
    public synchronized void removeTreatmentRegimen(String regimenID) {
        TreatmentRegimen regimen = mTreatmentRegimens.remove(regimenID);
        if (regimen == null)
            return;
        List<ComplianceWindow> windows = regimen.generateComplianceWindows();
        for (ComplianceWindow window : windows) {
            mComplianceWindows.remove(window);
        }
    }

    /**
     * Stored messages are kept. With no regimens left, a later recalculateCompliance builds no
     * schedule and sets no flags.
     */
    public synchronized void clearTreatmentRegimens() {
        mComplianceWindows.clear();
        mTreatmentRegimens.clear();
        mCompliantMap.clear();
        mComplianceSchedualedDays.clear();
    }

    /**
     * Every ECM is assigned again into a fresh schedule. Events from different ECMs can fill the
     * same window, so which of them fit within its dose count depends on the HashMap iteration
     * order of the messages.
     */
    public synchronized void recalculateCompliance() {
        mCompliantMap.clear();
        mComplianceSchedualedDays.clear();
        for (ECMMessage ecm : mMessageStore.values()) {
            addEvents(ecm);
        }
    }

    public synchronized void add(ECMMessage ecm) {
        if (ecm == null)
            return;
        // The message is stored before the regimen and event checks, so a later
        // recalculateCompliance can still process an ECM that arrives before any regimen.
        mMessageStore.put(ecm.getECMID(), ecm);
        if (mTreatmentRegimens.isEmpty())
            return; // do nothing
        if (ecm.getMedicDoseEvents() == null || ecm.getMedicDoseEvents().isEmpty())
            return; // do nothing

        addEvents(ecm);
    }

    /**
     * Only the removed ECM's events are taken out of windows and flags. Other events that were
     * rejected because a window was full keep their FALSE flag until recalculateCompliance runs.
     */
    public synchronized void remove(String ID) {
        ECMMessage ecm = mMessageStore.remove(ID);
        if (ecm == null)
            return;

        if (mTreatmentRegimens.isEmpty())
            return; // do nothing

        removeEvents(ecm);
    }

    /**
     * Returns a new list on each call, so callers can change it without changing the store.
     */
    public ArrayList<TreatmentRegimen> getTreatmentRegimenList() {
        return new ArrayList<>(mTreatmentRegimens.values());
    }


    public ArrayList<ECMMessage> getECMMessageList() {
        return new ArrayList<>(mMessageStore.values());
    }

    /**
     * Decides which assignment path addEvents takes. The result is true as soon as any regimen
     * reports isPatientRegimen.
     */
    private boolean hasPatientRegimen() {
        List<TreatmentRegimen> regimens = getTreatmentRegimenList();
        if (regimens != null) {
            for (TreatmentRegimen regimen : regimens) {
                if (regimen.isPatientRegimen()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Drops messages and derived state but keeps regimens and their windows, so new messages can
     * be scored against the same regimens.
     */
    public synchronized void clearData() {
        mMessageStore.clear();
        mCompliantMap.clear();
        mComplianceSchedualedDays.clear();
    }

    /**
     * Removes the medic events of the ECM from the scheduled windows around their day and from the compliance map.
     */
    private synchronized void removeEvents(ECMMessage ecm) {
        // Reused for each event and cleared before it is filled.
        ArrayList<SchedualedMedicationWindow> blisters = new ArrayList<>();
        final ArrayList<MedicDoseEvent> events = ecm.getMedicDoseEvents();
        if (events == null)
            return;
        for (MedicDoseEvent e : events) {
            try {
                // Throws ECMTimestampException for a bad timestamp. That event is skipped and the
                // loop continues with the next one.
                DateTime timestamp = e.getDoseMedicDateTime().getDateTime(mTimeZone);
                DateTime lastDay = timestamp.minusDays(1);
                DateTime nextDay = timestamp.plusDays(1);
                blisters.clear();
                // Searches the event's own local day and the days before and after, the same three
                // days addEvents searches, because an event can be assigned to a window scheduled
                // on an adjacent day.
                blisters.addAll(getSchedualedBlistersOnDay(timestamp.getYear(), timestamp.getMonthOfYear(), timestamp.getDayOfMonth()));
                blisters.addAll(getSchedualedBlistersOnDay(nextDay.getYear(), nextDay.getMonthOfYear(), nextDay.getDayOfMonth()));
                blisters.addAll(getSchedualedBlistersOnDay(lastDay.getYear(), lastDay.getMonthOfYear(), lastDay.getDayOfMonth()));
                if(!blisters.isEmpty()) {
                    for(SchedualedMedicationWindow blister : blisters) {
                        blister.removeEvent(e);
                    }
                }
                // The flag is removed even when no window held the event, so the event reads
                // NOT_DEFINED afterwards.
                mCompliantMap.remove(e.getEventId());
            } catch (ECMTimestampException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Builds the schedule for the days covered by the ECM's medic events and
     * assigns each event to a matching scheduled window.
     */
    private synchronized void addEvents(ECMMessage ecm) {
        final ArrayList<MedicDoseEvent> events = ecm.getMedicDoseEvents();
        if (events == null || events.isEmpty())
            return;
        // When any regimen is a patient regimen, the filtered path below handles the whole ECM
        // instead of this one.
        if (hasPatientRegimen()) {
            addEventsWithPatientRegimenFilter(ecm);
            return;
        }
        final PackageConfigLabelParser parser = new PackageConfigLabelParser(ecm.getConfigLabel(), ecm.isMedicECM());
        final HashMap<Integer, Integer> lineMap = ecm.getLineMap();

        DateTimeZone zone = DateTimeZone.forID(TimeZone.getDefault().getID());

        // The first and last events bound the span, so events are expected in time order.
        // Timestamps are in seconds and are multiplied by 1000 to give milliseconds.
        DateTime startDay = (new DateTime(events.get(0).getTimestamp() * 1000l, zone)).withTimeAtStartOfDay();
        // The last millisecond of the last event's day. For events on 1 Mar 08:00 and 3 Mar 20:00,
        // startDay is 1 Mar 00:00 and stopDay is 3 Mar 23:59:59.999, so the loop schedules 1, 2
        // and 3 Mar.
        DateTime stopDay = (new DateTime(events.get(events.size() - 1).getTimestamp() * 1000l, zone)).plusDays(1).withTimeAtStartOfDay().minusMillis(1);

        //Build the schedule
        while (stopDay.isAfter(startDay)) {
            for (ComplianceWindow window : mComplianceWindows) {
                // Every template window is placed on every day of the span. addSchedualedBlister
                // keeps an entry that already exists for the same index, indicator and regimen, so
                // scheduling a day again keeps the events already assigned to it.
                addSchedualedBlister(startDay, new SchedualedMedicationWindow(startDay, window));
            }
            startDay = startDay.plusDays(1);
        }

        ArrayList<SchedualedMedicationWindow> blisters = new ArrayList<>();
        // Returns the regimens whose package config matches this ECM's label and line map. The
        // first one, in HashMap order, becomes the main regimen that windows must belong to.
        List<TreatmentRegimen> regimens = getTreatmentRegimen(parser, lineMap);
        if (regimens == null || regimens.isEmpty())
            return;
        TreatmentRegimen mainRegimen = regimens.get(0);
        if (mainRegimen == null)
            return;
        if (mainRegimen.getRegimenID() == null)
            return;
        PackageDoseRegimen regimen = new PackageDoseRegimen(ecm);
        PackageConfig mainConfig = mainRegimen.getPackageConfigByConfigLabelParser(parser, lineMap);
        PackageConfig.DoseConfiguration mConfig = mainConfig.getDoseConfiguration(regimen);

        if (mainConfig == null || mConfig == null)
            return;
        for (MedicDoseEvent e : events) {
            try {
                // An event whose dose line has no index in the configuration is skipped and gets
                // no flag, so it reads NOT_DEFINED.
                Integer index = mConfig.getIndex(e.getDoseLine());
                if (index == null) {
                    continue;
                }
                DateTime timestamp = e.getDoseMedicDateTime().getDateTime(mTimeZone);
                DateTime lastDay = timestamp.minusDays(1);
                DateTime nextDay = timestamp.plusDays(1);
                blisters.clear();
                blisters.addAll(getSchedualedBlistersOnDay(timestamp.getYear(), timestamp.getMonthOfYear(), timestamp.getDayOfMonth()));
                blisters.addAll(getSchedualedBlistersOnDay(nextDay.getYear(), nextDay.getMonthOfYear(), nextDay.getDayOfMonth()));
                blisters.addAll(getSchedualedBlistersOnDay(lastDay.getYear(), lastDay.getMonthOfYear(), lastDay.getDayOfMonth()));

                if (blisters.isEmpty())
                    continue;

                PackageConfig.DoseConfigurationRow row = mConfig.getDoseConfigurationRow(index);

                SchedualedMedicationWindow found_sched_blister = null;
                // A missing row or a row without a medication type indicator skips the search, and
                // the event is flagged FALSE below.
                if (row != null && row.getMedicationTypeIndicator() != null) {
                    //Checking if the medication type indicator is the same.
                    for (SchedualedMedicationWindow w : blisters) {
                        // A window matches when its indicator equals the row's indicator, the
                        // event falls within the interval plus or minus tolerance from that day's
                        // local midnight, and the window belongs to the main regimen. The first
                        // match in the order day, next day, previous day wins.
                        if (w.mWindow.getMedicationTypeIndicator() != null && w.mWindow.getMedicationTypeIndicator().contentEquals(row.getMedicationTypeIndicator())) {
                            // Calculate if the event time inside the search window
                            DateTimeZone format = DateTimeZone.forID(TimeZone.getDefault().getID());
                            //Reset the time
                            DateTime start = new DateTime(w.mStartOfDay.getYear(), w.mStartOfDay.getMonthOfYear(), w.mStartOfDay.getDayOfMonth(), 0, 0, 0, 0, format);
                            // The offsets are applied through DstCorrector from the rebuilt
                            // midnight. For example, an interval of 480 with a tolerance of 60
                            // gives limits at offsets 420 and 540 from midnight.
                            DateTime lower_limit = DstCorrector.getDateTimeCorrected(start, format, w.mWindow.getAjustedInterval() - w.mWindow.getTolerance());
                            DateTime upper_limit = DstCorrector.getDateTimeCorrected(start, format, w.mWindow.getAjustedInterval() + w.mWindow.getTolerance());
                            // The limits are converted to seconds to compare with getTimestamp,
                            // and both ends are inclusive.
                            long l_lower_limit = lower_limit.getMillis() / 1000l;
                            long l_upper_limit = upper_limit.getMillis() / 1000l;

                            if (l_lower_limit <= e.getTimestamp() && e.getTimestamp() <= l_upper_limit) {
                                // make sure the treatment regimen ID exist and is equal
                                if (w.mWindow.getTreatmentRegimenID() != null && w.mWindow.getTreatmentRegimenID().contentEquals(mainRegimen.getRegimenID())) {
                                    found_sched_blister = w;
                                    break;
                                }
                            }
                        }
                    }
                }

                if (found_sched_blister == null) {
                    Log.i("medic_debug_eventtime","--------------------------" + " NO found_sched_blister");
                    mCompliantMap.put(e.getEventId(), Boolean.FALSE);
                } else {
                    Log.i("medic_debug_eventtime","--------------------------" + " YES found_sched_blister");
                    // The event is removed first, so running the same event again through a replay
                    // or a re-added ECM does not count it against its own window's capacity.
                    found_sched_blister.removeFromCompliantOrder(e);
                    // The window accepts up to getTotalDoseCountInWindow compliant events in
                    // processing order. With a count of 2, the first two matching events become
                    // TRUE and a third becomes FALSE and is recorded as non-compliant.
                    if (found_sched_blister.mCompliantOrder.size() < found_sched_blister.mWindow.getTotalDoseCountInWindow()) {
                        found_sched_blister.setCompliant(e);
                        mCompliantMap.put(e.getEventId(), Boolean.TRUE);
                    } else {
                        found_sched_blister.setNotCompliant(e);
                        mCompliantMap.put(e.getEventId(), Boolean.FALSE);
                    }
                }

            }
            catch (ECMTimestampException e1) {
                e1.printStackTrace();
            }
        }
    }

    private synchronized void addEventsWithPatientRegimenFilter(ECMMessage ecm) {
        final ArrayList<MedicDoseEvent> events = ecm.getMedicDoseEvents();
        if (events.isEmpty())
            return;
        final PackageConfigLabelParser parser = new PackageConfigLabelParser(ecm.getConfigLabel(), ecm.isMedicECM());
        final HashMap<Integer, Integer> lineMap = ecm.getLineMap();

        DateTimeZone zone = DateTimeZone.forID(TimeZone.getDefault().getID());

        DateTime startDay = (new DateTime(events.get(0).getTimestamp() * 1000l, zone)).withTimeAtStartOfDay();
        DateTime stopDay = (new DateTime(events.get(events.size() - 1).getTimestamp() * 1000l, zone)).plusDays(1).withTimeAtStartOfDay().minusMillis(1);

        // Schedules one extra day on each side so events matched to windows on adjacent days have
        // entries. For a span of 1 to 3 Mar, the loop schedules 28 Feb through 4 Mar, five days.
        DateTime earlierDay = startDay.minusDays(1);
        DateTime laterDay = stopDay.plusDays(1);
        //Build the schedule
        ArrayList<TreatmentRegimen> regimenList = getTreatmentRegimenList();
        while (laterDay.isAfter(earlierDay)) {
            Date date = new Date(earlierDay.getMillis());
            // Windows come per date from the regimen list through ComplianceUtils rather than from
            // the flat template list, so each day gets the windows that ComplianceUtils returns
            // for that date.
            List<ComplianceWindow> windows = ComplianceUtils.getComplianceWindowOnSelectedDate(regimenList, date);
            for (ComplianceWindow window : windows) {
                addSchedualedBlister(earlierDay, new SchedualedMedicationWindow(earlierDay, window));
            }
            earlierDay = earlierDay.plusDays(1);
        }

        ArrayList<SchedualedMedicationWindow> blisters = new ArrayList<>();
        List<TreatmentRegimen> regimens = getTreatmentRegimen(parser, lineMap);
        if (regimens == null || regimens.isEmpty())
            return;

        List<PackageConfig.DoseConfiguration> mConfigs = new ArrayList<>();
        // Builds one dose configuration per matching regimen, stamped with that regimen's start,
        // stop, ID and patient flag, so each event can later be matched to the configuration for
        // its own time. Regimens with no ID or no dose configuration are skipped.
        for (TreatmentRegimen regimen : regimens) {
            if (regimen.getRegimenID() == null)
                continue;

            PackageDoseRegimen packageDoseRegimen = new PackageDoseRegimen(ecm);
            PackageConfig packageConfig = regimen.getPackageConfigByConfigLabelParser(parser, lineMap);
            PackageConfig.DoseConfiguration doseConfig = packageConfig.getDoseConfiguration(packageDoseRegimen);
            if (doseConfig == null)
                continue;
            doseConfig.setStartTS(regimen.getStartTS());
            doseConfig.setStopTS(regimen.getStopTS());
            doseConfig.setRegimenID(regimen.getRegimenID());
            doseConfig.setPatientRegimen(regimen.isPatientRegimen());

            mConfigs.add(doseConfig);
        }
        if (mConfigs.isEmpty())
            return;

        for (MedicDoseEvent e : events) {
            // Picks the configuration for the event's time in milliseconds. An event outside every
            // configuration is skipped and gets no flag.
            PackageConfig.DoseConfiguration mConfig = ComplianceUtils.getDoseConfigurationAtTime(mConfigs, e.getTimestamp() * 1000l);
            if (mConfig == null) {
                continue;
            }
            if (e.getTimestamp() > 1590638400l) {
                Log.i("test","teset");
            }

            try {
                Integer index = mConfig.getIndex(e.getDoseLine());
                if (index == null) {
                    continue;
                }
                DateTime timestamp = e.getDoseMedicDateTime().getDateTime(mTimeZone);
                DateTime lastDay = timestamp.minusDays(1);
                DateTime nextDay = timestamp.plusDays(1);
                blisters.clear();
                blisters.addAll(getSchedualedBlistersOnDay(timestamp.getYear(), timestamp.getMonthOfYear(), timestamp.getDayOfMonth()));
                blisters.addAll(getSchedualedBlistersOnDay(nextDay.getYear(), nextDay.getMonthOfYear(), nextDay.getDayOfMonth()));
                blisters.addAll(getSchedualedBlistersOnDay(lastDay.getYear(), lastDay.getMonthOfYear(), lastDay.getDayOfMonth()));

                if (blisters.isEmpty())
                    continue;

                PackageConfig.DoseConfigurationRow row = mConfig.getDoseConfigurationRow(index);

                SchedualedMedicationWindow found_sched_blister = null;
                if (row != null && row.getMedicationTypeIndicator() != null) {
                    //Checking if the medication type indicator is the same.
                    for (SchedualedMedicationWindow w : blisters) {
                        if (w.mWindow.getMedicationTypeIndicator() != null && w.mWindow.getMedicationTypeIndicator().contentEquals(row.getMedicationTypeIndicator())) {
                            // Calculate if the event time inside the search window
                            DateTimeZone format = DateTimeZone.forID(TimeZone.getDefault().getID());
                            //Reset the time
                            DateTime start = new DateTime(w.mStartOfDay.getYear(), w.mStartOfDay.getMonthOfYear(), w.mStartOfDay.getDayOfMonth(), 0, 0, 0, 0, format);
                            DateTime lower_limit = DstCorrector.getDateTimeCorrected(start, format, w.mWindow.getAjustedInterval() - w.mWindow.getTolerance());
                            DateTime upper_limit = DstCorrector.getDateTimeCorrected(start, format, w.mWindow.getAjustedInterval() + w.mWindow.getTolerance());
                            long l_lower_limit = lower_limit.getMillis() / 1000l;
                            long l_upper_limit = upper_limit.getMillis() / 1000l;

                            if (l_lower_limit <= e.getTimestamp() && e.getTimestamp() <= l_upper_limit) {
                                // make sure the treatment regimen ID exist and is equal
                                if (w.mWindow.getTreatmentRegimenID() != null && w.mWindow.getTreatmentRegimenID().contentEquals(mConfig.getRegimenID())) {
                                    found_sched_blister = w;
                                    // Records the matched window's local midnight on the event. It
                                    // is set before the capacity check and cleared below if the
                                    // window turns out to be full.
                                    e.setComplianceWindowDayAnchor(start);
                                    break;
                                }
                            }
                        }
                    }
                }

                if (found_sched_blister == null) {
                    Log.i("medic_debug_eventtime","--------------------------" + " NO found_sched_blister");
                    mCompliantMap.put(e.getEventId(), Boolean.FALSE);
                } else {
                    Log.i("medic_debug_eventtime","--------------------------" + " YES found_sched_blister");
                    found_sched_blister.removeFromCompliantOrder(e);
                    if (found_sched_blister.mCompliantOrder.size() < found_sched_blister.mWindow.getTotalDoseCountInWindow()) {
                        found_sched_blister.setCompliant(e);
                        mCompliantMap.put(e.getEventId(), Boolean.TRUE);
                    } else {
                        found_sched_blister.setNotCompliant(e);
                        mCompliantMap.put(e.getEventId(), Boolean.FALSE);
                        // A rejected event keeps no day anchor.
                        e.setComplianceWindowDayAnchor(null);
                    }
                }

            }
            catch (ECMTimestampException e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * An unknown ECM ID counts as missing. Otherwise only the event counts are compared, so two
     * messages with equal counts but different events count as complete.
     */
    public synchronized boolean isDataMissing(ECMMessage ecm) {
        if (!mMessageStore.containsKey(ecm.getECMID())) {
            return true; // not available, get everything
        }
        ECMMessage old = mMessageStore.get(ecm.getECMID());
        return !(old.getMedicDoseEvents().size() == ecm.getMedicDoseEvents().size()); // everything was not sent
    }

    /**
     * Get treatment regimen.
     *
     * @param parser  parser to pass
     * @param lineMap line map of the ECM
     * @return list of treatment regimen or empty list
     */
    public synchronized List<TreatmentRegimen> getTreatmentRegimen(PackageConfigLabelParser parser, Map<Integer, Integer> lineMap) {
        // May be empty but is never null. The order follows HashMap iteration, and callers that
        // take the first element depend on it.
        List<TreatmentRegimen> regimens = new ArrayList<>();
        for (TreatmentRegimen regimen : mTreatmentRegimens.values()) {
            if (regimen.getPackageConfigByConfigLabelParser(parser, lineMap) != null) {
                regimens.add(regimen);
            }
        }
        return regimens;
    }


    /**
     * One compliance window placed on one day. It records compliant events both by ID and in a
     * time-ordered list, and rejected events by ID. It is an inner class because setCompliant uses
     * the store's insert and comparator.
     */
    public class SchedualedMedicationWindow {
        /**
         * Kept in time order by insert. Its size is the count checked against the window's total
         * dose count.
         */
        private ArrayList<MedicDoseEvent> mCompliantOrder = new ArrayList<>();
        private HashMap<String, MedicDoseEvent> mEvents = new HashMap<>();
        /**
         * Rejected events are kept apart from the ordered list, so they do not use up the window's
         * capacity.
         */
        private HashMap<String, MedicDoseEvent> mNonComplianct = new HashMap<>();
        private ComplianceWindow mWindow;
        private DateTime mStartOfDay;

        public SchedualedMedicationWindow(DateTime startOfDay, ComplianceWindow window) {
            mWindow = window;
            mStartOfDay = startOfDay;
        }

        /**
         * Clears the event from all three collections: the list by equality and the two maps by
         * event ID.
         */
        public void removeFromCompliantOrder(MedicDoseEvent e) {
            mCompliantOrder.remove(e);
            mEvents.remove(e.getEventId());
            mNonComplianct.remove(e.getEventId());
        }

        /**
         * When the ID is already recorded, the event is taken out of the list first so that
         * reinserting it at its sorted position does not add a second copy.
         */
        public void setCompliant(MedicDoseEvent e) {
            if (mEvents.containsKey(e.getEventId())) {
                mCompliantOrder.remove(e);
            }
            MedicEventStore.this.insert(mCompliantOrder, e);
            mEvents.put(e.getEventId(), e);
        }

        public void setNotCompliant(MedicDoseEvent e) {
            mNonComplianct.put(e.getEventId(), e);
        }

        public boolean containsEvent(MedicDoseEvent e) {
            return mEvents.containsKey(e.getEventId()) || mNonComplianct.containsKey(e.getEventId());
        }

        public void removeEvent(MedicDoseEvent e) {
            mCompliantOrder.remove(e);
            mEvents.remove(e.getEventId());
            mNonComplianct.remove(e.getEventId());
        }


        /**
         * Positions start at 1, the earliest compliant event. A position of 0 or beyond the list
         * size returns null.
         */
        public MedicDoseEvent getEventAt(int pos) {
            if (pos > 0 && pos <= mCompliantOrder.size()) {
                return mCompliantOrder.get(pos - 1);
            }
            return null;
        }

        /**
         * Counts by event ID, so an event counted twice under one ID adds only once.
         */
        public int getCompliantCount() {
            return mEvents.size();
        }

        public int getNotCompliantCount() {
            return mNonComplianct.size();
        }

        public ComplianceWindow getComplianceWindow() {
            return mWindow;
        }

        public DateTime getStartOfDay() {
            return mStartOfDay;
        }

    }

    /**
     * The windows scheduled on one calendar day, keyed by window index, medication type indicator
     * and regimen ID, so each combination holds at most one window per day.
     */
    public class ComplianceDay {
        // window index -> medication type indicator -> regimen id -> medication window (schedualed)
        private HashMap<Integer, HashMap<String, HashMap<String, SchedualedMedicationWindow>>> mSchedualedBlisters = new HashMap<>();

        /**
         * The first window stored for an index, indicator and regimen wins. A later one for the
         * same keys is discarded and the stored window is returned, so callers must use the return
         * value. Null indicators or IDs work as HashMap keys.
         */
        public SchedualedMedicationWindow addBlister(SchedualedMedicationWindow blister) {
            int windowIndex = blister.mWindow.getWindowIndex();
            String medIndicator = blister.mWindow.getMedicationTypeIndicator();
            String regimenID = blister.mWindow.getTreatmentRegimenID();

            if (!mSchedualedBlisters.containsKey(windowIndex)) {
                mSchedualedBlisters.put(windowIndex, new HashMap<String, HashMap<String, SchedualedMedicationWindow>>());
            }
            if (!mSchedualedBlisters.get(windowIndex).containsKey(medIndicator)) {
                mSchedualedBlisters.get(windowIndex).put(medIndicator, new HashMap<String, SchedualedMedicationWindow>());
            }
            if (!mSchedualedBlisters.get(windowIndex).get(medIndicator).containsKey(regimenID)) {
                mSchedualedBlisters.get(windowIndex).get(medIndicator).put(regimenID, blister);
            }
            return mSchedualedBlisters.get(windowIndex).get(medIndicator).get(regimenID);
        }

        /**
         * Finds the scheduled blister for the window index, medication indicator and regimen ID.
         */
        public SchedualedMedicationWindow getSchedualedBlister(int windowIndex, String medIndicator, String regimenID) {
            // Returns null when the index or indicator is absent, and also when no window exists
            // for that regimen.
            if (mSchedualedBlisters.containsKey(windowIndex) && mSchedualedBlisters.get(windowIndex).containsKey(medIndicator)) {
                return mSchedualedBlisters.get(windowIndex).get(medIndicator).get(regimenID);
            }
            return null;
        }

        /**
         * Find all the regimen ID windows with matching the medIndicator and window index.
         */
        public ArrayList<SchedualedMedicationWindow> getSchedualedBlisters(int windowIndex, String medIndicator) {
            // Returns null rather than an empty list when the index or indicator is absent.
            // Otherwise it returns a new list of the stored window objects.
            if (mSchedualedBlisters.containsKey(windowIndex) && mSchedualedBlisters.get(windowIndex).containsKey(medIndicator)) {
                ArrayList<SchedualedMedicationWindow> windows = new ArrayList<>();
                windows.addAll(mSchedualedBlisters.get(windowIndex).get(medIndicator).values());
                return windows;
            }
            return null;
        }

        /**
         * Passes each stored window to the looper once. The visiting order follows HashMap
         * iteration, not window index order.
         */
        public void startBlisterLooper(BlisterLooper looper) {
            for (Integer windowIndex : mSchedualedBlisters.keySet()) {
                for (String medIndicator : mSchedualedBlisters.get(windowIndex).keySet()) {
                    for (String regimenID : mSchedualedBlisters.get(windowIndex).get(medIndicator).keySet()) {
                        SchedualedMedicationWindow window = mSchedualedBlisters.get(windowIndex).get(medIndicator).get(regimenID);
                        looper.blisterFound(window);
                    }

                }
            }
        }

    }

    public interface BlisterLooper {
        void blisterFound(SchedualedMedicationWindow blister);
    }

    /**
     * Creates the year, month and day levels on demand, using the local date fields of the given
     * day in its own zone, and returns the window kept for that day.
     */
    private synchronized SchedualedMedicationWindow addSchedualedBlister(DateTime day, SchedualedMedicationWindow blister) {
        int year = day.getYear();
        int month = day.getMonthOfYear();
        int date = day.getDayOfMonth();
        if (!mComplianceSchedualedDays.containsKey(year)) {
            mComplianceSchedualedDays.put(year, new HashMap<Integer, HashMap<Integer, ComplianceDay>>());
        }

        if (!mComplianceSchedualedDays.get(year).containsKey(month)) {
            mComplianceSchedualedDays.get(year).put(month, new HashMap<Integer, ComplianceDay>());
        }
        if (!mComplianceSchedualedDays.get(year).get(month).containsKey(date)) {
            mComplianceSchedualedDays.get(year).get(month).put(date, new ComplianceDay());
        }
        return mComplianceSchedualedDays.get(year).get(month).get(date).addBlister(blister);
    }


    /**
     * Returns an empty list for a day with no schedule. The anonymous looper receives the target
     * list through init and appends each window. The list holds the live window objects, so
     * changing them changes the schedule.
     */
    public ArrayList<SchedualedMedicationWindow> getSchedualedBlistersOnDay(int year, int mont, int date) {
        final ArrayList<SchedualedMedicationWindow> schedualedBlisters = new ArrayList<>();
        ComplianceDay day = getCompliancesOnDay(year, mont, date);
        if (day != null) {
            day.startBlisterLooper(new BlisterLooper() {

                private ArrayList<SchedualedMedicationWindow> mSchedualedBlisters;

                public BlisterLooper init(ArrayList<SchedualedMedicationWindow> schedualedBlisters) {
                    mSchedualedBlisters = schedualedBlisters;
                    return this;
                }

                @Override
                public void blisterFound(SchedualedMedicationWindow blister) {
                    mSchedualedBlisters.add(blister);
                }
            }.init(schedualedBlisters));

        }
        return schedualedBlisters;
    }

    /**
     * Returns null when the year, month or day level is missing.
     */
    public synchronized ComplianceDay getCompliancesOnDay(int year, int mont, int date) {
        if (mComplianceSchedualedDays.containsKey(year) && mComplianceSchedualedDays.get(year).containsKey(mont) && mComplianceSchedualedDays.get(year).get(mont).containsKey(date))
            return mComplianceSchedualedDays.get(year).get(mont).get(date);
        return null;
    }

    /**
     * Check the compliance state of the medic event
     */
    public synchronized ComplianceUnitType getComplianceUnitType(MedicDoseEvent e) {
        // Returns COMPLIANT or NOT_COMPLIANT from the stored flag, or NOT_DEFINED when the event
        // was never flagged.
        Boolean compliant = mCompliantMap.get(e.getEventId());
        if (compliant != null) {
            if (compliant) {
                return ComplianceUnitType.COMPLIANT;
            } else {
                return ComplianceUnitType.NOT_COMPLIANT;
            }
        } else {
            return ComplianceUnitType.NOT_DEFINED;
        }
    }

    /**
     * Returns the store's own map, not a copy. Changes to it skip synchronization and the
     * schedule.
     */
    public HashMap<String, ECMMessage> getMessageStore() {
        return mMessageStore;
    }
}
