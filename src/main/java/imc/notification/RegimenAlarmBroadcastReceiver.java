/*
 * Runs at each scheduled dose alarm, reschedules the next alarm, and posts a reminder only when
 * the subject has not yet scanned that dose. onReceive takes a partial wake lock and hands the
 * work to an OffThreadRunner processor, which releases the lock in its finished or canceled
 * callback. The processor loads the stored RegimenNotification by table id and resolves its
 * regimen, first from the study template and otherwise from the subject's own regimen. It then
 * finds the matching compliance window, loads the subject's scans and asks isDoseTaken before
 * calling createNotification. scheduleAlarm and removeAlarm share the intent extras and use
 * notification ids as PendingIntent request codes, so they must stay in step.
 */
package imc.notification;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.PowerManager;
import android.text.format.DateFormat;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import imc.cloud.R;
import imc.cloud.api.CloudCredentials;
import imc.cloud.api.SubjectTreatmentRegimenRecord;
import imc.cloud.api.TreatmentRegimenRecord;
import imc.cloud.util.OffThreadRunner;
import imc.compliance.treatment_regimen.ComplianceWindow;
import imc.compliance.treatment_regimen.MedicEventStore;
import imc.compliance.treatment_regimen.TreatmentRegimen;
import imc.database.TagDBDBInterface;
import imc.database.TagDBManager;
import imc.database.TagInfoRecord;
import imc.tag.security.KeyStoreManager;
import imc.tag.utils.DstCorrector;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class RegimenAlarmBroadcastReceiver extends BroadcastReceiver {

    /**
     * Extras keys for the alarm intent: the notification's table row id, the fire time in whole
     * minutes since the epoch, and the notification id used as the request code.
     */
    private static final String ALARM_ID_KEY = "alarm_id";
    private static final String ALARM_SET_TIMESTAMP_KEY = "alarm_set_timestamp";
    private static final String ALARM_Notification_ID = "alarm_notification_id";

    /**
     * Passed as grace_period to getNextScheduledTimestamp when an alarm reschedules itself;
     * scheduleAlarm without a grace period passes zero instead.
     */
    private static final int GRACE_PERION_FOR_TIMERS = 2;

    /**
     * The builder and the Android O channel must use the same id, or on O and later the
     * notification is posted to a channel that was never created.
     */
    private static final String CHANNEL_ID = "imc_channel_01";
    private static final CharSequence CHANNEL_NAME = "IMC Channel 1";

    /**
     * Does the alarm's database and scan work off the main thread, because onReceive returns at
     * once; holds the wake lock taken in onReceive until finished or canceled runs.
     */
    class GetMonitorSubjects implements OffThreadRunner.OffThreadRunnerProccessor {

        private Context mContext;
        private android.os.PowerManager.WakeLock mWl;
        private Intent mIntent;

        GetMonitorSubjects(Context context, Intent intent, android.os.PowerManager.WakeLock wl) {
            mWl = wl;
            mContext = context;
            mIntent = intent;
        }

        @Override
        public void doProccessing() {

          // Intents without a table id are ignored, so nothing is rescheduled or shown for them.
          if (mIntent.hasExtra(ALARM_ID_KEY)) {

                RegimenNotification notification;
                // Defaults mark missing extras: -1 for the table id and timestamp, -999 for the
                // notification id.
                long notification_table_id = mIntent.getLongExtra(ALARM_ID_KEY, -1);
                long alarm_time_stamp = mIntent.getLongExtra(ALARM_SET_TIMESTAMP_KEY, -1);
                int notification_id = mIntent.getIntExtra(ALARM_Notification_ID , -999);


              Log.i("medic_debug_alarms_sch", "------------ ALARM TABLE ID: " + notification_table_id);

                // A negative table id means no stored notification to look up, so the alarm does
                // nothing.
                if (notification_table_id >= 0) {
                    IMCNotificationManagerDB notificationDB = new IMCNotificationManagerDB(mContext);
                    try {
                        //using the table id we can look up the notification
                        notification = notificationDB.getNotification(notification_table_id);
                    } finally {
                        // Closed in finally so the notification database is released even if the
                        // lookup throws.
                        notificationDB.close();
                    }
                    // Nothing is rescheduled or shown when the row is gone or no user data is
                    // stored.
                    if (notification != null && IMCNotificationManagerDB.isUserDataPresent(mContext)) {
                        int current_notification_id;

                        Log.i("medic_debug_alarms_sch", "------------ Notification ID: " + notification.getNotificationId());
                        // -999 means the intent carried no notification id extra, so the id stored
                        // with the notification is used instead.
                        if (notification_id == -999)
                            current_notification_id = notification.getNotificationId();
                        else
                            current_notification_id = notification_id;

                        //just incase the local time changed as we set repeating alarms
                        //we need to clear and reset the next alarm
                        //but it has to be scheduled a couple min after the next alarm
                        scheduleAlarm(mContext, notification, GRACE_PERION_FOR_TIMERS);

                        //get user id for the the study
                        KeyStoreManager keyStore = new KeyStoreManager(mContext);
                        // The tag database is registered as a key store listener here and
                        // unregistered just before it is closed at the end of this block.
                        TagDBDBInterface tagDB = TagDBManager.getInstance(mContext, keyStore);
                        keyStore.addKeyStoarListner(tagDB);

                        // The study template is tried first; when it is absent, the subject's own
                        // regimen is used in the else branch, which also honours a stop time.
                        TreatmentRegimenRecord treatmentRegimenRecord = tagDB.getTreatmentRegimenTemplate(notification.getStudyID(), notification.getRegimen());
                        if (treatmentRegimenRecord != null) {
                            //yes we should do the following
                            // Using notifications windows retrive scans for the given day.
                            // calculate the time window has in local time
                            // based on time-zones. So if there are scan for that time window
                            // then dont create notifications.
                            // may need is DST for edge conditions.

                            ArrayList<ComplianceWindow> windows = treatmentRegimenRecord.getTreatmentRegimen().generateComplianceWindows();
                            //this notification should have index, but we will search
                            //in led the compliance windows for notification with
                            //equal medication index and window index
                            int matching_compliance_window = windows.indexOf(notification);

                            // ArrayList.indexOf calls notification.equals on each
                            // ComplianceWindow, so the match depends on RegimenNotification's
                            // equals accepting a window; -1 means no window matched and nothing is
                            // shown.
                            if (matching_compliance_window >= 0) {
                                ComplianceWindow complianceWindow = windows.get(matching_compliance_window);

                                // A second, explicit check that the window found really fits this
                                // notification before scans are read.
                                if (notification.isMatchingComplianceWindow(complianceWindow)) {


                                    // Credentials map the stored user id to the subject id that
                                    // tags are filed under; the listener is removed and the
                                    // credentials closed once the check is done.
                                    CloudCredentials cloudCredentials = new CloudCredentials(mContext, keyStore);
                                    keyStore.addKeyStoarListner(cloudCredentials);
                                    String userId = IMCNotificationManagerDB.getUserId(mContext);
                                    String u_id = cloudCredentials.getUsersSubjectId(userId);

                                    // Scans for the subject in the user's study; these are the
                                    // only evidence isDoseTaken uses.
                                    ArrayList<TagInfoRecord> scans = tagDB.getSubjectTags(IMCNotificationManagerDB.getUserStudyId(mContext), u_id);

                                    // alarm_time_stamp is still in minutes here; isDoseTaken
                                    // converts it to milliseconds.
                                    if (!isDoseTaken( scans, treatmentRegimenRecord.getTreatmentRegimen(), notification, alarm_time_stamp)) {
                                        // The medication indicator selects the medication name
                                        // shown in the reminder text.
                                        String medication = treatmentRegimenRecord.getTreatmentRegimen().getMedicationType(notification.getMedicationTypeIndicator());
                                        createNotification(mContext, medication, notification, current_notification_id);
                                    }

                                    keyStore.removeKeyStoarListner(cloudCredentials);
                                    cloudCredentials.close();
                                }
                            }
                        } else {

                            Log.i("medic_debug_alarms_sch", "------------ 1111111111 ");
                            // Subject regimen lookup by the notification's regimen; when it is
                            // null nothing is shown.
                            SubjectTreatmentRegimenRecord reg = tagDB.getSubjectsTreatmentRegimen(notification.getRegimen());

                            if (reg != null) {
                                //yes we should do the following
                                // Using notifications windows retrive scans for the given day.
                                // calculate the time window has in local time
                                // based on time-zones. So if there are scan for that time window
                                // then dont create notifications.
                                // may need is DST for edge conditions.
                                Log.i("medic_debug_alarms_sch", "------------ 222222222 ");

                                // Same window matching as in the template branch, but against the
                                // subject's regimen.
                                ArrayList<ComplianceWindow> windows = reg.getTreatmentRegimen().generateComplianceWindows();
                                //this notification should have index, but we will search
                                //in led the compliance windows for notification with
                                //equal medication index and window index
                                int matching_compliance_window = windows.indexOf(notification);

                                Log.i("medic_debug_alarms_sch", "------------ matching_compliance_window = "+ matching_compliance_window);
                                if (matching_compliance_window >= 0) {
                                    ComplianceWindow complianceWindow = windows.get(matching_compliance_window);

                                    Log.i("medic_debug_alarms_sch", "------------ complianceWindow = "+ complianceWindow);
                                    if (notification.isMatchingComplianceWindow(complianceWindow)) {

                                        Log.i("medic_debug_alarms_sch", "------------ 3333333333333333333");

                                        CloudCredentials cloudCredentials = new CloudCredentials(mContext, keyStore);
                                        keyStore.addKeyStoarListner(cloudCredentials);
                                        String u_id = cloudCredentials.getUsersSubjectId(IMCNotificationManagerDB.getUserId(mContext));
                                        ArrayList<TagInfoRecord> scans = tagDB.getSubjectTags(IMCNotificationManagerDB.getUserStudyId(mContext), u_id);

                                        // A stop time of zero or less means the regimen has no
                                        // end, so only a positive value can suppress the reminder.
                                        long stop_ts = reg.getStopTS();
                                        DateTimeZone timeZone = DateTimeZone.forID(TimeZone.getDefault().getID());
                                        // Today's local midnight plus the window's adjusted
                                        // interval, corrected for DST, gives the dose time that is
                                        // compared with the stop time.
                                        DateTime date_time_stamp = DateTime.now(timeZone).withTimeAtStartOfDay();
                                        DateTime time_supposed_to_take_dose = DstCorrector.getDateTimeCorrected(date_time_stamp, timeZone, complianceWindow.getAjustedInterval());

                                        Log.i("medic_debug_alarms_sch", "------------ alarm_time_stamp: " + alarm_time_stamp);
                                        // Only logs; this recomputes the same result that the
                                        // check below uses.
                                        Log.i("medic_debug_alarms_sch", "------------ isDoseTaken: " + isDoseTaken( scans, reg.getTreatmentRegimen(), notification, alarm_time_stamp));
                                        Log.i("medic_debug_alarms_sch", "------------ stopTS: " + stop_ts);
                                        Log.i("medic_debug_alarms_sch", "------------ time_supposed_to_take_dose (ms): " + time_supposed_to_take_dose.getMillis());


                                        if (!isDoseTaken( scans, reg.getTreatmentRegimen(), notification, alarm_time_stamp)) {
                                            // Example: stop_ts 0 shows the reminder; a stop_ts
                                            // earlier than today's dose time suppresses it, and a
                                            // dose time equal to stop_ts is suppressed too because
                                            // the comparison is strict.
                                            if (stop_ts <= 0 || time_supposed_to_take_dose.getMillis() < stop_ts) {
                                                Log.i("medic_debug_alarms_sch", "createNotification " );
                                                String medication = reg.getTreatmentRegimen().getMedicationType(notification.getMedicationTypeIndicator());
                                                createNotification(mContext, medication, notification, current_notification_id);
                                            }
                                        }

                                        keyStore.removeKeyStoarListner(cloudCredentials);
                                        cloudCredentials.close();
                                    }

                                }

                            }
                        }

                        // Unregister before close so the key store no longer calls into a closed
                        // database.
                        keyStore.removeKeyStoarListner(tagDB);
                        tagDB.close();

                    } else {
                        // Reached when the stored row is missing or no user data is present.
                        Log.i("medic_debug_alarms_sch", "------------ not logged in, or no NOTIFICATION");
                    }
                }
            }
        }

        @Override
        public void finished() {
            // Releasing here and in canceled ends the wake lock whichever way the background work
            // ends.
            mWl.release();
        }

        @Override
        public void canceled() {
            mWl.release();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // A partial wake lock keeps the CPU running while the background work runs after onReceive
        // has returned; it has no timeout, so only the processor's callbacks release it.
        PowerManager mgr = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wl = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "regimen_notification_alarm:");
        wl.acquire();

        Log.i("medic_debug_alarms_sch", "------------ ALARM onReceive");

        (new OffThreadRunner()).execute(new GetMonitorSubjects(context, intent, wl));

    }

    /**
     * Builds an event store from the regimen and the subject's scans, then checks whether the
     * scheduled slot for this notification's window and medication already has enough compliant
     * scans for the dose index. The alarm time arrives in minutes since the epoch.
     */
    public boolean isDoseTaken(ArrayList<TagInfoRecord> tags, TreatmentRegimen treatmentRegimen, RegimenNotification regimenNotification, long alarm_time_stamp_in_min) {
        // this may sound long but it not a very heavy call as there
        // will be few records to go over.
        // this algorithm also Compensates for DST errors
        MedicEventStore eventStore = new MedicEventStore();
        // The regimen must be added before the tag messages so the store can place scans into its
        // windows.
        eventStore.addTreatmentRegimen(treatmentRegimen);

        if (tags != null) {
            // we should not need to sort the data coming in.
            for (TagInfoRecord tagInfo : tags) {
                eventStore.add(tagInfo.getTagMessage());
            }
        } else {
            // No scan list means no evidence of a dose, so the reminder goes ahead.
            return false;
        }


        //check todays interval to see if there is a tag taken
        //so get a tag with the matching medication id and interval id
        //we also need to look back and forward by a day, incase we are off by day boundary
        //also check the day we are in looking that dose index vs number scanned in for the day/interval


        long alarm_time_stamp =  alarm_time_stamp_in_min * 60000;

        // Example: a stored value of 28,000,000 minutes becomes 1,680,000,000,000 ms, read in the
        // default time zone.
        DateTime date_time_stamp = new DateTime(alarm_time_stamp);

        // i runs over -1, 0 and 1, checking the day before, the alarm's day and the day after, so
        // a window that crosses a day boundary is still found.
        for (int i = -1; i < 2; i++) {
            DateTime adjacent_date_time_stamp = date_time_stamp.plusDays(i);
            MedicEventStore.ComplianceDay complianceDay = eventStore.getCompliancesOnDay(adjacent_date_time_stamp.getYear(), adjacent_date_time_stamp.getMonthOfYear(), adjacent_date_time_stamp.getDayOfMonth());

            if (complianceDay != null) {
                // The slot is found by window index, medication indicator and regimen id; a day
                // without that slot is skipped.
                MedicEventStore.SchedualedMedicationWindow schedualedBlister = complianceDay.getSchedualedBlister(regimenNotification.getWindowIndex(), regimenNotification.getMedicationTypeIndicator(), treatmentRegimen.getRegimenID());
                if (schedualedBlister != null) {
                    ComplianceWindow complianceWindow = schedualedBlister.getComplianceWindow();
                    DateTime start_of_day_date_time_stamp = schedualedBlister.getStartOfDay();

                    if (complianceWindow != null) {
                        DateTimeZone timeZone = DateTimeZone.forID(TimeZone.getDefault().getID());
                        // Rebuilds that day's midnight from its calendar fields in the current
                        // default zone, so the window is measured in today's local time even if
                        // the stored start of day used another offset.
                        DateTime date_time_stamp_corrected = new DateTime(start_of_day_date_time_stamp.getYear(), start_of_day_date_time_stamp.getMonthOfYear(), start_of_day_date_time_stamp.getDayOfMonth(), 0, 0, 0, 0, timeZone);
                        // The window runs from the adjusted interval minus the tolerance to the
                        // adjusted interval plus the tolerance, each passed through DstCorrector
                        // from local midnight.
                        long corrected_compliance_window_start_time = DstCorrector.getDateTimeCorrected(date_time_stamp_corrected, timeZone, complianceWindow.getAjustedInterval() - complianceWindow.getTolerance()).getMillis();
                        long corrected_compliance_window_end_time = DstCorrector.getDateTimeCorrected(date_time_stamp_corrected, timeZone, complianceWindow.getAjustedInterval() + complianceWindow.getTolerance()).getMillis();

                        // Both ends are inclusive; an alarm outside the window on all three days
                        // returns false.
                        if (alarm_time_stamp >= corrected_compliance_window_start_time && alarm_time_stamp <= corrected_compliance_window_end_time) {
                            // Example: dose index 2 with one compliant scan is not taken; with two
                            // or more it counts as taken.
                            if (regimenNotification.getDoseIndex() <= schedualedBlister.getCompliantCount()) {
                                return true;
                            }
                        }
                    }

                }
            }
        }

        return false;
    }


    /**
     * Schedules with no grace period; the receiver itself passes GRACE_PERION_FOR_TIMERS instead.
     */
    protected static void scheduleAlarm(Context context, RegimenNotification regimenNotification) {
        scheduleAlarm(context, regimenNotification, 0);
    }

    protected static void scheduleAlarm(Context context, RegimenNotification regimenNotification, int grace_period) {
        if (regimenNotification == null)
            return;


        int current_notification_id;
        // Existing alarms for every id of this notification are cancelled first, so a changed
        // clock or schedule leaves no stale alarm behind.
        removeAlarm(context, regimenNotification);

        // Each map entry pairs a notification id with its next fire time and becomes its own
        // one-shot alarm.
        Map<Integer, DateTime> notificationMap = regimenNotification.getNextScheduledTimestamp(grace_period);
        for (Map.Entry<Integer, DateTime> entry : notificationMap.entrySet()) {

            DateTime date_time_stamp = entry.getValue();
            current_notification_id = entry.getKey();
            //repeating alarm does not seem to work very well
            Intent alarmIntent = new Intent(context, RegimenAlarmBroadcastReceiver.class);
            alarmIntent.putExtra(ALARM_ID_KEY, regimenNotification.getTableId());
            // Stored in whole minutes; example: 1,680,000,000,000 ms becomes 28,000,000.
            alarmIntent.putExtra(ALARM_SET_TIMESTAMP_KEY, date_time_stamp.getMillis() / 60000);
            alarmIntent.putExtra(ALARM_Notification_ID, current_notification_id);

            DateTimeZone tz = DateTimeZone.forID(TimeZone.getDefault().getID());
            Log.i("medic_debug_alarms_sch", "------------ (current:" + DateTime.now(tz).toString("YYYY/MM/dd @ HH:mm:ss") +  ") [" +current_notification_id  + "] next interval: ["  + date_time_stamp.toString("YYYY/MM/dd @ HH:mm:ss" ));

            // The notification id is the request code, which lets removeAlarm find this alarm
            // again; FLAG_UPDATE_CURRENT replaces the extras of a matching pending intent.
            PendingIntent pending_intent = PendingIntent.getBroadcast(context, current_notification_id, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            // not that we are using exact times we need to be certain the time is correct
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT){
                // Below KitKat set is already exact; KitKat through L need setExact, and M and
                // later use setExactAndAllowWhileIdle so the alarm also fires in Doze.
                alarmManager.set(AlarmManager.RTC_WAKEUP, date_time_stamp.getMillis(), pending_intent);
            } else if (Build.VERSION_CODES.KITKAT <= Build.VERSION.SDK_INT && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                alarmManager.setExact(AlarmManager.RTC_WAKEUP, date_time_stamp.getMillis(), pending_intent);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, date_time_stamp.getMillis(), pending_intent);
            }

        }
    }

    /**
     * Cancels the alarm under the notification's own id and then under every id it may have used.
     */
    protected static void removeAlarm(Context context, RegimenNotification regimenNotification) {
        if (regimenNotification == null)
            return;

        Intent alarmIntentRemove  = new Intent(context, RegimenAlarmBroadcastReceiver.class);
        // An intent with the same component and request code matches the scheduled one, because
        // intent matching ignores extras.
        PendingIntent pending_intent_to_remove = PendingIntent.getBroadcast(context, regimenNotification.getNotificationId(), alarmIntentRemove , 0);
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pending_intent_to_remove);


        // A null list leaves only the base id cancelled.
        List<Integer> notificationIponId_list = regimenNotification.getAllPossibleNotificationID();
        if (notificationIponId_list !=null)
            for (Integer notification_id: notificationIponId_list) {
                pending_intent_to_remove = PendingIntent.getBroadcast(context, notification_id, alarmIntentRemove, 0);
                alarmManager.cancel(pending_intent_to_remove);
            }
    }

    /**
     * Posts a reminder naming the medication and today's window, using notification_id so a later
     * reminder with the same id replaces the earlier one.
     */
    private static void createNotification(Context context, String medication, RegimenNotification regimenNotification, int notification_id) {

        Bitmap icon = BitmapFactory.decodeResource(context.getResources(),
                R.drawable.notification_icon);

        DateTimeZone tz = DateTimeZone.forID(TimeZone.getDefault().getID());
        DateTime today = DateTime.now(tz).withTimeAtStartOfDay();
        // The shown window is today's interval minus and plus the tolerance, corrected for DST
        // from local midnight.
        DateTime interval_alpha = DstCorrector.getDateTimeCorrected(today, tz, regimenNotification.getInterval() - regimenNotification.getTolorance());
        DateTime interval_omega = DstCorrector.getDateTimeCorrected(today, tz, regimenNotification.getInterval() + regimenNotification.getTolorance());

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, CHANNEL_ID)
                        .setSmallIcon(R.drawable.notification_icon)
                        .setBadgeIconType(NotificationCompat.BADGE_ICON_SMALL)
                        .setContentTitle(context.getString(R.string.app_name_certiscan))
                        .setSubText(context.getString(R.string.do_not_forget))
                        .setWhen(System.currentTimeMillis())
                        .setLargeIcon(icon)
                        .setAutoCancel(true)
                        .setLights(Color.BLUE, 1000, 5000)
                        .setVibrate(new long[]{100, 500, 200, 800});


        String text;
        // Follows the device clock setting, for example 14:05 in 24-hour format or 2:05 PM
        // otherwise.
        if (DateFormat.is24HourFormat(context)) {
            text = String.format(context.getString(R.string.scan_in_your_medication_in_time), medication, interval_alpha.toString("H:mm"), interval_omega.toString("H:mm"));
        } else {
            text = String.format(context.getString(R.string.scan_in_your_medication_in_time), medication, interval_alpha.toString("h:mm aa"), interval_omega.toString("h:mm aa"));
        }


        mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(text));


        mBuilder.setContentText(text);


        // Without a launcher activity the notification opens nothing when tapped; the request code
        // matches the notification id.
        if (regimenNotification.getLauncher() != null) {
            // Creates an Intent for the Activity
            Intent notifyIntent = new Intent(context, regimenNotification.getLauncher());
            PendingIntent notifyPendingIntent =
                    PendingIntent.getActivity(
                            context,
                            notification_id,
                            notifyIntent,
                            0
                    );
            mBuilder.setContentIntent(notifyPendingIntent);
        }

        // On O and later the channel is created before each post; Android keeps an existing
        // channel's importance and user settings when it is created again.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);

            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.createNotificationChannel(notificationChannel);
            mNotificationManager.notify(notification_id, mBuilder.build());
        }else {
            // notificationId is a unique int for each notification that you must define
            NotificationManagerCompat nm = NotificationManagerCompat.from(context);
            nm.notify(notification_id, mBuilder.build());
        }
    }

    /**
     * Removes every notification this app has posted; scheduled alarms are left in place.
     */
    public static void cancelAllNotifications(Context context) {
        NotificationManagerCompat nm = NotificationManagerCompat.from(context);
        nm.cancelAll();
    }
}
