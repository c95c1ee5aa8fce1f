/*
 * Stores a medication reminder as a Realm object: a time of day, the medication it belongs to and
 * a notification ID as primary key. getNextScheduledTimestamp turns the stored time into the next
 * matching moment in the device's default time zone. copyTo and getOneCopy duplicate the fields
 * into another instance.
 */
package imc.database.model.gopher;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class MedicationNotification extends RealmObject{

    private static final String Tag ="GMedicationNotification";

    /**
     * The primary key. copyTo leaves the target's key untouched when copyID is false, so a copy
     * can keep its own key.
     */
    @PrimaryKey
    private int notificationID;
    private int hour;
    private int minute;
    private String medicationID;

    public MedicationNotification() {
    }

    public int getNotificationID() {
        return notificationID;
    }

    public void setNotificationID(int notificationID) {
        this.notificationID = notificationID;
    }

    public String getMedicationID() {
        return medicationID;
    }

    public void setMedicationID(String medicationID) {
        this.medicationID = medicationID;
    }

    public int getHour() {
        return hour;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public int getMinute() {
        return minute;
    }

    public void setMinute(int minute) {
        this.minute = minute;
    }

    @Override
    public String toString() {
        return "GMedicationNotification" +
                "{notificationID=" + notificationID +
                ", hour=" + hour +
                ", minute=" + minute +
                ", medicationID='" + medicationID  + '\'' +
                '}';
    }

    /**
     * Builds today's date at hour%24:minute%60 with zero seconds, so an hour of 25 wraps to 1. It
     * moves to tomorrow when forced or when now is strictly after that time. At 14:30 with hour 9
     * you get tomorrow 09:00, and with hour 16 you get today 16:00. A negative hour keeps a
     * negative remainder, which Joda rejects.
     */
    public DateTime getNextScheduledTimestamp(boolean forceNextDay){
        // The Joda zone is looked up from the JVM default TimeZone ID.
        DateTime now = DateTime.now(DateTimeZone.forID(TimeZone.getDefault().getID()));
        DateTime time = now.withTimeAtStartOfDay().withHourOfDay(hour % 24).withMinuteOfHour(minute%60).withSecondOfMinute(0).withMillisOfSecond(0);
        if(forceNextDay || now.isAfter(time)) {
            if(forceNextDay || now.isAfter(time)){
                time = time.plusDays(1);
            }
        }
        return time;
    }

    public void copyTo(MedicationNotification notification, boolean copyID){
        if(copyID){
            notification.setNotificationID(notificationID);
        }
        notification.setHour(hour);
        notification.setMinute(minute);
        notification.setMedicationID(medicationID);
    }

    /**
     * Comes from the plain constructor, so it is a separate object, and it includes the ID.
     */
    public MedicationNotification getOneCopy(){
        MedicationNotification copy = new MedicationNotification();
        copyTo(copy,true);
        return copy;
    }
}
