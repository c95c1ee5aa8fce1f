/*
 * Models one scheduled medication reminder for a patient's regimen dose and works out when it
 * should next fire. The constructor turns the interval, tolerance and preference into a minute
 * offset with getNotificationTime, then resolves that offset to a local hour and minute through
 * DstCorrector. getNextScheduledTimestamp uses only those two fields for the ERLY, ON_TIME and
 * LATE preferences. QUICK_SETUP and MANUAL_SETUP instead read trigger offsets from the nested
 * ReminderAttributes, which round-trips through a JSON string, and return the earliest upcoming
 * triggers keyed by IDs built from the alarm ID. equals and hashCode identify a notification by
 * study, regimen, medication type, window index and dose index.
 */
package imc.notification;

import imc.compliance.treatment_regimen.ComplianceWindow;
import imc.tag.utils.DstCorrector;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegimenNotification implements Serializable{

    /**
     * An enum to represent what time of the tollerance window the notification should fall on.  The early option will fall exactly at the start of the tollerance window,
     * on time will fall exactly on beginning of the interval for the dose, and late will fall after the interval by the tolerance minus 10 minutes
     * (or by half the tolerance when the tolerance is 10 minutes or less).
     */
    public enum NOTIFICATION_PREFERENCE{
        ERLY, ON_TIME, LATE, QUICK_SETUP, MANUAL_SETUP, NONE
    }

    /**
     * Holds the reminder schedule for the setup preferences and converts it to and from a JSON
     * object with five keys. The Key_ fields are the JSON names, so changing one stops strings
     * written earlier from being read back.
     */
    public static class ReminderAttributes implements Serializable {
        private String Key_Number_Reminders = "numberOfReminders";
        private String Key_Begin_Time = "begin_time";
        private String Key_End_Time = "end_time";
        private String Key_Triggers = "triggers";
        private String Key_Reminder_Type = "reminder_type";

        /**
         * These are the values stored in reminder_type, but parsing does not check that a value
         * read from JSON is one of them.
         */
        public static int Reminder_Type_None = 0;
        public static int Reminder_Type_Quick_Setup = 1;
        public static int Reminder_Type_Manual_Setup = 2;

        private int numberOfReminders;
        private long begin_time;
        private long end_time;
        // time in millis since midnight
        private List<Long> triggers = new ArrayList<>();
        private int reminder_type;

        public ReminderAttributes() {};

        /**
         * Fills only the fields whose key is present, and missing keys leave zero or an empty
         * trigger list. Null input gives an all-default object. A JSONException, such as malformed
         * text or a value of the wrong type, is printed and stops parsing. Fields read before the
         * failure keep their values and the rest stay at their defaults.
         */
        public ReminderAttributes (String data_json){
            if (data_json == null) return;

            try {
                JSONObject jsonObject = new JSONObject(data_json);
                if (jsonObject.has(Key_Number_Reminders)) {
                    numberOfReminders = jsonObject.getInt(Key_Number_Reminders);
                }
                if (jsonObject.has(Key_Begin_Time)) {
                    begin_time = jsonObject.getLong(Key_Begin_Time);
                }
                if (jsonObject.has(Key_End_Time)) {
                    end_time = jsonObject.getLong(Key_End_Time);
                }
                if (jsonObject.has(Key_Triggers)) {
                    JSONArray triggerArray = jsonObject.getJSONArray(Key_Triggers);
                    for (int i = 0; i < triggerArray.length(); i++) {
                        triggers.add(triggerArray.getLong(i));
                    }
                }
                if (jsonObject.has(Key_Reminder_Type)) {
                    reminder_type = jsonObject.getInt(Key_Reminder_Type);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Writes all five keys, each in its own try block, so a failure on one key does not drop
         * the others. Triggers are written in the list's current order, which
         * getNextScheduledTimestamp may already have sorted.
         */
        public String getJsonString() {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put(Key_Number_Reminders, numberOfReminders);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                jsonObject.put(Key_Begin_Time, begin_time);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                jsonObject.put(Key_End_Time, end_time);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                jsonObject.put(Key_Reminder_Type, reminder_type);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                JSONArray triggerArray = new JSONArray();
                for (Long t : triggers) {
                    triggerArray.put(t.longValue());
                }
                jsonObject.put(Key_Triggers, triggerArray);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return jsonObject.toString();
        }


        public int getNumberOfReminders() {
            return numberOfReminders;
        }

        public void setNumberOfReminders(int numberOfReminders) {
            this.numberOfReminders = numberOfReminders;
        }

        public long getBeginTime() {
            return begin_time;
        }

        public void setBeginTime(long begin_time) {
            this.begin_time = begin_time;
        }

        public long getEndTime() {
            return end_time;
        }

        public void setEndTime(long end_time) {
            this.end_time = end_time;
        }

        /**
         * Returns the field itself rather than a copy, so changes made by the caller alter this
         * object's triggers.
         */
        public List<Long> getTriggers() {
            return triggers;
        }

        /**
         * Keeps the given list itself. getNextScheduledTimestamp later sorts this list in place,
         * which reorders the caller's list too, and so the list must be modifiable.
         */
        public void setTriggers(List<Long> triggers) {
            this.triggers = triggers;
        }

        public void removeAllTriggers() {
            this.triggers.clear();
        }

        public int getReminderType() {
            return reminder_type;
        }

        public void setReminderType(int reminder_type) {
            this.reminder_type = reminder_type;
        }
    }

    /**
     * The study the PAtient is enrolled in
     */
    private String mStudyID;

    /**
     * the patients medication treatment
     */
    private String mRegimenID;

    /**
     * The notification preference for this regimen
     */
    private NOTIFICATION_PREFERENCE mNotificationPreference;

    /**
     * The index of the window withen the regimen
     */
    private int mWindowIndex;

    /**
     * The medication type identifier for this regimens compliance window
     */
    private String mMedicationTypeIndicator;

    /**
     * The particular dose for the regimen this notification represents
     */
    private int mDoseIndex;

    /**
     * The id of this alarm in the alarm database
     */
    private int mAlarmID;

    /**
     * The patient the regimen corosonds to
     */
    private String mUserID;

    /**
     * The interval for which the next dose would be taken
     */
    private int mInterval;

    /**
     * The tolerance window associated with this notification
     */
    private int mTolorance;

    /**
     * The hour the alarm will run on
     */
    private int mHour;

    /**
     * The minute the alarm will run on
     */
    private int mMinute;

    /**
     * Trigger data for QUICK_SETUP and MANUAL_SETUP. It stays null when the constructor gets no
     * JSON string, and those preferences then schedule nothing.
     */
    private ReminderAttributes mReminderAttributes;

    /**
     * The activity to be launched when this notification is sent to the device
     */
    private Class<?> mLauncher;

    /**
     * Row identifier supplied by the caller; it is only read back through getTableId.
     */
    private long mTableId;

    /**
     * Milliseconds in 24 hours, used to fold trigger offsets into a single day.
     */
    public static long OneDay = 86400000L;

    /**
     * A null preference becomes ON_TIME before anything else, because the hour and minute computed
     * next depend on the preference. mHour and mMinute are fixed here from the start of today in
     * the default zone and are never recomputed.
     */
    public RegimenNotification(long tableId, int alarmId, String studyID, String userID, String regimenID, int windowIndex, String medicationTypeIndicator,
                               int doseIndex, int interval, int tolorance, NOTIFICATION_PREFERENCE preference, Class<?> launcher, String remindersJsonString) {
        mTableId = tableId;
        mAlarmID = alarmId;
        mStudyID = studyID;
        mUserID = userID;
        mRegimenID = regimenID;
        mWindowIndex = windowIndex;
        mMedicationTypeIndicator = medicationTypeIndicator;
        mDoseIndex = doseIndex;
        mInterval = interval;
        mTolorance = tolorance;

        if (preference != null) {
            mNotificationPreference = preference;
        } else {
            mNotificationPreference = NOTIFICATION_PREFERENCE.ON_TIME;
        }
        DateTimeZone zone = DateTimeZone.forID(TimeZone.getDefault().getID());
        DateTime localTime = DateTime.now(zone).withTimeAtStartOfDay();

        // The offset in minutes from getNotificationTime is resolved against today's midnight by
        // DstCorrector. Only the hour and minute of the result are kept; the date is discarded.
        DateTime dateTime = DstCorrector.getDateTimeCorrected(localTime, zone, getNotificationTime());

        mHour = dateTime.getHourOfDay();
        mMinute = dateTime.getMinuteOfHour();

        mLauncher = launcher;

        if (remindersJsonString != null) {
            mReminderAttributes = new ReminderAttributes(remindersJsonString);
        }
    }

    protected long getTableId() {
        return mTableId;
    }

    public String getStudyID(){
        return mStudyID;
    }

    public String getRegimen(){
        return mRegimenID;
    }

    public int getWindowIndex(){
        return mWindowIndex;
    }

    public int getNotificationTime(){
        return getNotificationTime(mNotificationPreference);
    }

    /**
     * Gives the alarm offset in the same unit as interval and tolerance. Example with interval 480
     * and tolerance 30: ERLY gives 450, ON_TIME gives 480, and LATE gives 480 + 20 = 500. With
     * tolerance 8, LATE gives 480 + 4 = 484 because of integer division. QUICK_SETUP, MANUAL_SETUP
     * and NONE fall to the default and return the interval.
     */
    public int getNotificationTime(NOTIFICATION_PREFERENCE pref){
        switch(pref){
            case ERLY:
                return mInterval - mTolorance;
            case LATE:
                int addTime = mTolorance > 10? mTolorance - 10: mTolorance / 2;
                return mInterval + addTime;
            default:
                return mInterval;
        }
    }

    public NOTIFICATION_PREFERENCE getNotificationPreference(){
        return mNotificationPreference;
    }

    public String getMedicationTypeIndicator(){
        return mMedicationTypeIndicator;
    }

    public int getDoseIndex(){
        return mDoseIndex;
    }

    public String getUserID(){
        return mUserID;
    }

    public int getNotificationId(){
        return mAlarmID;
    }

    public Class<?> getLauncher(){
        return mLauncher;
    }

    public int getInterval(){
        return mInterval;
    }

    public int getTolorance(){
        return mTolorance;
    }

    public int getHour() {
        return mHour;
    }

    public int getMinute() {
        return mMinute;
    }

    /**
     * Reads the string's bytes, in the platform default charset, as a big-endian two's-complement
     * integer. It does not parse the text as digits.
     */
    public static BigInteger stringToBigInteger(String bigIntString){
        return new BigInteger(bigIntString.getBytes());
    }

    public ReminderAttributes getReminderAttributes(){
        return mReminderAttributes;
    }

    public void setReminderAttributes(ReminderAttributes attributes) {
        mReminderAttributes = attributes;
    }

    /**
     * Returns the next fire time or times keyed by notification ID. The map is empty for NONE, or
     * for the setup preferences when there are no reminder attributes. A positive
     * timeFromNowInMinutes acts as a look-ahead for the fixed-time preferences.
     */
    public Map<Integer, DateTime> getNextScheduledTimestamp(int timeFromNowInMinutes /*in minutes*/) {

        Map<Integer, DateTime> idToTimestampMap = new HashMap<>();
        DateTimeZone zone = DateTimeZone.forID(TimeZone.getDefault().getID());
        DateTime now = DateTime.now(zone);

        // Fixed-time preferences use the single hour and minute computed in the constructor and
        // produce exactly one entry, stored under the alarm ID.
        if ((mNotificationPreference == NOTIFICATION_PREFERENCE.ERLY) ||
            (mNotificationPreference == NOTIFICATION_PREFERENCE.LATE) ||
            (mNotificationPreference == NOTIFICATION_PREFERENCE.ON_TIME)) {

            DateTime midnightCurrentDay = now.withTimeAtStartOfDay();
            DateTime currentTriggerDate = midnightCurrentDay.withHourOfDay(mHour).withMinuteOfHour(mMinute).withSecondOfMinute(0).withMillisOfSecond(0);

            if (timeFromNowInMinutes > 0) { // Only schedule notification for next day if the time added to the current time is after the current regimen trigger time
                // Example with a trigger at 08:00 and now at 07:50: a look-ahead of 15 minutes
                // reaches 08:05, which is after 08:00, so tomorrow at 08:00 is returned. A
                // look-ahead of 5 minutes reaches only 07:55, so today's 08:00 stays.
                if (now.plusMinutes(timeFromNowInMinutes).isAfter(currentTriggerDate)) {
                    currentTriggerDate = currentTriggerDate.plusDays(1);
                }
            // If no additional timeFromNowInMinutes is specified then the notification is scheduled for the next day if the current time is after
            // the scheduled trigger time.
            } else {
                // A trigger exactly equal to now is not after it, so it stays on today.
                if (now.isAfter(currentTriggerDate)) {
                    currentTriggerDate = currentTriggerDate.plusDays(1);
                }
            }

            idToTimestampMap.put(getNotificationId(), currentTriggerDate);

        } else if ((mNotificationPreference == NOTIFICATION_PREFERENCE.QUICK_SETUP) || (mNotificationPreference == NOTIFICATION_PREFERENCE.MANUAL_SETUP)) {

            DateTime midnightCurrentDay = now.withTimeAtStartOfDay();

            if(mReminderAttributes == null) {
                // Early return
                return idToTimestampMap;
            }

            // Sorting the stored list in place makes the index i below a position in the sorted
            // list. The IDs from generateNotificationID therefore follow the order of the raw
            // offsets, not the order in which they were saved.
            Collections.sort(mReminderAttributes.triggers);

            // Tiny time slack to allow scheduling notifications for the current minute if they
            // haven't been delivered yet.
            DateTime slackedNow = now;
            // Here the look-ahead minutes themselves are never added. A positive value only moves
            // now 30 seconds forward, so a trigger less than 30 seconds away rolls over to the
            // next day.
            if (timeFromNowInMinutes > 0) {
                // Only add time slack if threshold minutes greater than 0
                slackedNow = now.plusSeconds(30);
            }

            List<TriggerIndex> triggerIndexList = new ArrayList<>();
            for (int i=0;i<mReminderAttributes.triggers.size();i++) {
                Long t = mReminderAttributes.triggers.get(i);
                DateTime dt = null;
                // Offsets of a day or more are reduced modulo one day. For example, 90,000,000
                // becomes 3,600,000, which is one hour after midnight.
                if (t >= OneDay) {
                    t = t % OneDay;
                }
                // The offset is added as elapsed milliseconds, not as wall-clock fields, so on a
                // day with a DST shift the local clock time can differ from the offset. The loop
                // then moves forward one day at a time until the time is no longer before
                // slackedNow.
                dt = midnightCurrentDay.withDurationAdded(t, 1);
                while(slackedNow.isAfter(dt)) {
                    dt = dt.plusDays(1);
                }
                TriggerIndex ti = new TriggerIndex();
                ti.trigger_dt = dt;
                ti.index = i;
                triggerIndexList.add(ti);
            }

            // Orders entries by resolved date-time, so the earliest upcoming trigger comes first.
            // With triggers at 09:00 and 20:00 and now at 10:00, today's 20:00 sorts ahead of
            // tomorrow's 09:00.
            Collections.sort(triggerIndexList, new Comparator<TriggerIndex>() {
                @Override public int compare(TriggerIndex p1, TriggerIndex p2) {
                    if (p1.trigger_dt.isAfter(p2.trigger_dt)) {
                        return 1;
                    } else {
                        return -1;
                    }
                }
            });

            // Only the first date-time is scheduled, together with any following entries equal to
            // it. The loop stops at the first later time, so the map holds one instant under one
            // or more IDs.
            TriggerIndex prevTI = null;
            for (TriggerIndex ti : triggerIndexList) {
                if (prevTI == null) {
                    idToTimestampMap.put(generateNotificationID(ti.index), ti.trigger_dt);
                    prevTI = ti;
                } else {
                    if (ti.trigger_dt.isEqual(prevTI.trigger_dt)) {
                        // Handle case where notification with same time fires
                        idToTimestampMap.put(generateNotificationID(ti.index), ti.trigger_dt);
                    } else {
                        // Only schedule the earliest trigger time
                        break;
                    }
                }
            }
        }

        return idToTimestampMap;
    }

    /**
     * Packs the trigger position into the alarm ID; for example, alarm 7 with index 2 gives 702.
     * getAllPossibleNotificationID covers indexes 0 to 99 of this scheme.
     */
    private Integer generateNotificationID(int index) {
        return this.mAlarmID * 100 + index;
    }

    /**
     * Pairs a resolved trigger date-time with the trigger's position in the sorted list, so the ID
     * can still be built after sorting by time.
     */
    class TriggerIndex {
        DateTime trigger_dt;
        int index;
    }

    /**
     * Against another RegimenNotification, matches on study, regimen, medication type, window
     * index and dose index, the same fields hashCode uses. Against a ComplianceWindow, the regimen
     * is compared with the patient regimen DB ID when the window is a patient regimen, otherwise
     * with the treatment regimen ID. In that case the dose index is compared with the window's
     * dose count. Any other object falls back to identity.
     */
    @Override
    public boolean equals(Object object){

        if(object instanceof RegimenNotification){

            RegimenNotification newNotification = (RegimenNotification)object;

            return (getStudyID().contentEquals(newNotification.getStudyID()) &&
                    getRegimen().contentEquals(newNotification.getRegimen()) &&
                    getMedicationTypeIndicator().contentEquals(newNotification.getMedicationTypeIndicator()) &&
                    getWindowIndex() == newNotification.getWindowIndex() &&
                    getDoseIndex() == newNotification.getDoseIndex());
        } else if (object instanceof ComplianceWindow) {

            ComplianceWindow complianceWindow = (ComplianceWindow)object;

            return (getStudyID().contentEquals(complianceWindow.getStudyID()) &&
                    getRegimen().contentEquals(complianceWindow.isPatientRegimen() ? complianceWindow.getPatientRegimenDBID() : complianceWindow.getTreatmentRegimenID()) &&
                    getMedicationTypeIndicator().contentEquals(complianceWindow.getMedicationTypeIndicator()) &&
                    getWindowIndex() == complianceWindow.getWindowIndex() &&
                    getDoseIndex() == complianceWindow.getDoseCount());
        }

        return super.equals(object);
    }

    /**
     * Combines the same five fields as the RegimenNotification branch of equals, using the usual
     * multiply-by-31 scheme, with null strings counted as 0.
     */
    @Override
    public int hashCode() {
        int result = mStudyID != null ? mStudyID.hashCode() : 0;
        result = 31 * result + (mRegimenID != null ? mRegimenID.hashCode() : 0);
        result = 31 * result + (mMedicationTypeIndicator != null ? mMedicationTypeIndicator.hashCode() : 0);
        result = 31 * result + mWindowIndex;
        result = 31 * result + mDoseIndex;
        return result;
    }

    /**
     * Matches when the window's adjusted interval equals this interval and this dose index does
     * not exceed the window's dose count. For example, dose index 2 matches a dose count of 3.
     */
    public boolean isMatchingComplianceWindow(ComplianceWindow complianceWindow) {
        return ((complianceWindow.getAjustedInterval() == mInterval) && (mDoseIndex <= complianceWindow.getDoseCount()) );
    }

    /**
     * Lists the 100 IDs that generateNotificationID yields for indexes 0 to 99, such as 700 to 799
     * for alarm 7, covering every setup-trigger ID however many triggers exist.
     */
    public List<Integer> getAllPossibleNotificationID() {
        List<Integer> notificationIDList = new ArrayList<>();
        for (int i=0; i<100;i++) {
            notificationIDList.add(generateNotificationID(i));
        }
        return notificationIDList;
    }
}
