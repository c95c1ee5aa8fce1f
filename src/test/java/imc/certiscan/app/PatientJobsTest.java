/*
 * Drives the patient's screens end to end under Robolectric. Each test signs in the patient
 * account and waits for its two dose-window rows, then scans simulated Medic BTLE packages and
 * checks what the app logs, uploads, schedules and shows. setUp loads and extends the server data,
 * starts the server and shifts the default Java and Joda time zones so the local hour reads 8;
 * tearDown restores the zone. scan builds package memory from plain dose times. The assertions
 * read state back through the cloud service, the notification database, the shadowed alarm and
 * notification managers and the server's JSON data.
 */
package imc.certiscan.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import host.Host;
import imc.certiscan.PackageConfigurationSelectionDialog;
import imc.certiscan.R;
import imc.certiscan.dialog.ECMConfigLabelMismatch;
import imc.certiscan.dialog.ECMMissmatch;
import imc.certiscan.wiget.AddingPackageWidget;
import imc.certiscan.wiget.TagDataCardView;
import imc.cloud.api.IMCCloudServiceV2;
import imc.gui.cardlayout.cardview.DoseCalendarCard;
import imc.gui.cardlayout.cardview.DoseHistogramCard;
import imc.gui.graphs.calendarwidget.CalendarView;
import imc.notification.IMCNotificationManagerDB;
import imc.notification.RegimenNotification;
import imc.tag.MedicTagType;
import imc.tag.Payloads;
import standin.ShadowStandInIsoDep;
import standin.StandInServer;
import standin.StandInTag;

/**
 * The patient's jobs, from the launcher: Alice signs in
 * through the stand-ins; her regimen RX-BID (a capsule in 6:00-10:00 and one in 18:00-22:00) comes
 * from the cloud stand-in; her packages are Medic BTLE tags of the tag stand-in. The phone is in a
 * zone where its clock reads between 8 and 9 in the morning, so today's morning window is open and
 * the evening one is still to come.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowStandInIsoDep.class)
public class PatientJobsTest {
    /** Packages of the regimen's package config C (lines 1 and 2 of dose map MAP); Alan's is his. */
    private static final long OWN = 0xC0FFEE01L, ALANS = 0xC0FFEE02L, OTHER_PRODUCT = 0xC0FFEE03L;
    /**
     * Fields are separated by "@#"; the foreign-product scan reuses this label with only the first
     * field changed, which is what makes the app see a different configuration.
     */
    private static final String LABEL = "C@#MAP@#0";
    /**
     * Reminder triggers are milliseconds after local midnight, so 9 * HOUR + HOUR / 2 is 9:30 and
     * leads to an alarm at 9:30 today.
     */
    private static final long HOUR = 3600000L;

    /**
     * The zone in force before setUp changed it, so tearDown can put it back for later tests.
     */
    private TimeZone mZone;

    @Before
    public void setUp() throws Exception {
        // The data file is read fresh for each test, so records a test adds or changes do not leak
        // into the next one.
        StandInServer.load(new String(Files.readAllBytes(Paths.get(StandInServer.DATA_FILE)), StandardCharsets.UTF_8));
        // The other participant's package is registered on the server before it starts; scanning
        // it must then raise a mismatch and leave its owner unchanged. The tag_id form matches the
        // one serverTag looks up.
        JSONObject alans = new JSONObject().put("tag_id", ALANS + "-PR1").put("project_uuid", "prj-alpha")
                .put("location_uuid", "loc-alpha-2").put("participant_uuid", "pt-alan").put("data_version", "0");
        StandInServer.data().getJSONArray("tags").put(alans);
        StandInServer.start();
        // Hours to add to UTC so the local hour becomes 8. For example, UTC 14 gives floorMod(-6,
        // 24) = 18; UTC 2 gives 6.
        int offset = Math.floorMod(8 - new DateTime(DateTimeZone.UTC).getHourOfDay(), 24);
        mZone = TimeZone.getDefault();
        // Etc/GMT names invert the sign and only go east to -14. So offset 6 becomes "Etc/GMT-6"
        // (UTC+6), and offset 18 becomes 24 - 18 = 6, "Etc/GMT+6" (UTC-6); both turn 14:00 or 2:00
        // UTC into 8:00 local.
        setZone(TimeZone.getTimeZone(String.format("Etc/GMT%+d", offset > 14 ? 24 - offset : -offset)));
        // The first argument is the network-time offset; 0 keeps the network clock equal to the
        // phone's, so no time-mismatch dialog interferes.
        Host.install(0, IMCCloudServiceV2.class);
        ShadowStandInIsoDep.nfcOn();
    }

    @After
    public void tearDown() {
        // The tag is taken away before the server stops and the zone is restored, so nothing still
        // running sees a half-torn-down setup.
        ShadowStandInIsoDep.takeAway();
        StandInServer.stop();
        setZone(mZone);
    }

    /**
     * Both defaults are set because at() and the app's dates use Joda's default zone while Android
     * formatting uses Java's; if they differed, "7:00 AM" and the window texts would disagree.
     */
    private static void setZone(TimeZone zone) {
        TimeZone.setDefault(zone);
        DateTimeZone.setDefault(DateTimeZone.forTimeZone(zone));
    }

    /** A new package is added and its doses logged and uploaded; then own, Alan's and a foreign product's. */
    @Test
    public void scanningPackagesLogsOwnDosesOnly() throws Exception {
        SubjectActivity subject = signInAlice();
        ViewGroup card = subject.findViewById(R.id.tag_data_widjet_container);

        scan(subject, OWN, LABEL, at(-1, 20), at(0, 7));
        // A package unknown to the phone first shows the adding widget, and only later, once
        // processed, the scan card.
        assertTrue(Host.pumpUntil(() -> card.getChildAt(0) instanceof AddingPackageWidget, 10000));
        assertTrue(Host.pumpUntil(() -> card.getChildAt(0) instanceof TagDataCardView, 20000));
        // The upload must have assigned the package to the signed-in patient and carried its
        // memory contents.
        JSONObject uploaded = serverTag(OWN);
        assertEquals("pt-alice", uploaded.getString("participant_uuid"));
        assertTrue(uploaded.getString("storage_data").length() > 0);
        assertNotNull(service().getDBInterface().getTagData(OWN + "-PR1"));
        // Two events, one for each scanned dose.
        assertEquals(2, service().getDisplayData().getEvents().size());

        // Her own package now, with one more dose: the scan card at once, no adding card.
        View before = card.getChildAt(0);
        scan(subject, OWN, LABEL, at(-1, 20), at(0, 7), at(0, 8));
        // A known package replaces the card directly; waiting for a different child catches the
        // new card even though it has the same class.
        assertTrue(Host.pumpUntil(() -> card.getChildAt(0) != before, 10000));
        assertTrue(card.getChildAt(0) instanceof TagDataCardView);
        // Only the new 8:00 dose is added, so the count goes from 2 to 3 rather than to 5.
        assertTrue(Host.pumpUntil(() -> service().getDisplayData().getEvents().size() == 3, 10000));

        scan(subject, ALANS, LABEL, at(0, 7));
        // dialog() finds the fragment under the tag the app uses for these dialogs; another
        // participant's package must raise ECMMissmatch.
        assertTrue(Host.pumpUntil(() -> dialog(subject) instanceof ECMMissmatch, 20000));
        // The other participant's server record keeps its owner, so the scan did not reassign it.
        assertEquals("pt-alan", serverTag(ALANS).getString("participant_uuid"));

        scan(subject, OTHER_PRODUCT, "X@#MAP@#0", at(0, 7));
        assertTrue(Host.pumpUntil(() -> dialog(subject) instanceof ECMConfigLabelMismatch, 20000));
        // Neither rejected scan added events; the count stays at the 3 from the own package.
        assertEquals(3, service().getDisplayData().getEvents().size());
    }

    /** Today's two windows, the morning one taken, and the 7-day score of the scanned doses. */
    @Test
    public void todaysWindowsAndWeeklyScoreFollowTheScannedDoses() throws Exception {
        SubjectActivity subject = signInAlice();
        ListView windows = subject.findViewById(R.id.dose_schedules);
        // Row order follows the regimen: the morning window first, the evening one second.
        assertEquals("6:00 AM to 10:00 AM", text(windows.getChildAt(0), R.id.compliance_threshold));
        assertEquals("6:00 PM to 10:00 PM", text(windows.getChildAt(1), R.id.compliance_threshold));

        scanOwnPackage(subject);
        // The morning row shows the taken text because the 7:00 dose falls in 6:00 to 10:00; the
        // 20:00 dose of yesterday does not count for today's evening row.
        assertTrue(Host.pumpUntil(() -> text(windows.getChildAt(0), R.id.taken_indicator).contains(subject.getString(R.string.dose_taken)), 10000));
        assertEquals("", text(windows.getChildAt(1), R.id.taken_indicator));
        // Clicking the morning row opens its detail dialog, which shows the time of the scanned
        // dose.
        windows.performItemClick(windows.getChildAt(0), 0, windows.getItemIdAtPosition(0));
        Host.pump(100);
        assertEquals(String.format(subject.getString(R.string.schedualed_dose_taken_at), "7:00 AM"),
                text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.schedualed_dose_taken));
        ShadowDialog.getLatestDialog().dismiss();
        // The score is counted as the week's rings are drawn: yesterday the evening dose of two,
        // today the morning one of two.
        Host.save(subject, "patient-today");
        // 2 of 4: yesterday one of two windows was taken (20:00) and today one of two (7:00).
        assertEquals("2", text(subject.getWindow().getDecorView(), R.id.weekly_compliance_score));
        assertEquals("4", text(subject.getWindow().getDecorView(), R.id.weekly_compliance_total));
        assertEquals(subject.getString(R.string.seven_day_score), text(subject.getWindow().getDecorView(), R.id.weekly_compliance_label));
    }

    /** Reminders set through a dose window's dialog and the settings screen become alarms, and go off again. */
    @Test
    public void remindersSetOnDoseWindowsBecomeAlarms() throws Exception {
        SubjectActivity subject = signInAlice();
        // Morning window: quick setup, twice between 6:00 and 10:00.
        Activity settings = openReminderSettings(subject, 0);
        ((Switch) settings.findViewById(R.id.reminder_switch)).setChecked(true);
        ((Spinner) settings.findViewById(R.id.btn_reminder_me_times)).setSelection(1);
        // Spinner selection 1 is the choice that yields two triggers, 6:00 and 8:00, as checked at
        // the loop below.
        Host.pump(100);
        // Saving hands the settings result back and closes the round trip; the dose dialog then
        // shows the reminder state.
        saveReminder(subject, settings);
        assertEquals(subject.getString(R.string.schedualed_dose_reminder_on), reminderShown());

        // Evening window: manual setup, a reminder picked at 12:00, outside 18:00-22:00.
        settings = openReminderSettings(subject, 1);
        ((Switch) settings.findViewById(R.id.reminder_switch)).setChecked(true);
        // Manual setup is chosen before adding, so the picked time becomes a manual trigger.
        settings.findViewById(R.id.btn_manual_setup).performClick();
        settings.findViewById(R.id.btn_add_reminder).performClick();
        TimePicker picker = settings.findViewById(R.id.datePicker);
        picker.setHour(12);
        picker.setMinute(0);
        settings.findViewById(R.id.picker_done).performClick();
        // The 12:00 pick lies outside 18:00 to 22:00; the saved trigger checked below is 18:00,
        // the window's start.
        saveReminder(subject, settings);

        // Reminders are read back from the app's notification database for the study and account.
        List<RegimenNotification> kept = reminders(subject);
        assertEquals(2, kept.size());
        for (RegimenNotification reminder : kept) {
            boolean morning = reminder.getWindowIndex() == 0;
            assertEquals(morning ? RegimenNotification.NOTIFICATION_PREFERENCE.QUICK_SETUP : RegimenNotification.NOTIFICATION_PREFERENCE.MANUAL_SETUP,
                    reminder.getNotificationPreference());
            // Quick setup stored both 6:00 and 8:00; the manual 12:00 pick was stored as 18:00.
            assertEquals(morning ? Arrays.asList(6 * HOUR, 8 * HOUR) : Arrays.asList(18 * HOUR), reminder.getReminderAttributes().getTriggers());
        }
        // Only two alarms for three triggers: one pending alarm per window.
        List<DateTime> times = alarmTimes(subject);
        assertEquals(2, times.size());
        assertTrue(times.contains(at(0, 18)));
        // The local clock is 8 o'clock, so 6:00 today has passed; depending on whether 8:00 today
        // still counts, the morning alarm is today 8:00 or tomorrow 6:00, and either is accepted.
        assertTrue(times.contains(at(1, 6)) || times.contains(at(0, 8)));

        // The morning reminder switched off again.
        settings = openReminderSettings(subject, 0);
        ((Switch) settings.findViewById(R.id.reminder_switch)).setChecked(false);
        saveReminder(subject, settings);
        // Turning the switch off removes the morning reminder from the database and its alarm,
        // leaving only the evening one at 18:00 today.
        assertEquals(subject.getString(R.string.schedualed_dose_reminder_off), reminderShown());
        assertEquals(1, reminders(subject).size());
        assertEquals(Arrays.asList(at(0, 18)), alarmTimes(subject));
    }

    /** A fired alarm re-arms and reminds only of the dose not scanned; a reboot restores the alarms. */
    @Test
    public void alarmsRemindOfUnscannedDosesAndSurviveAReboot() throws Exception {
        SubjectActivity subject = signInAlice();
        scanOwnPackage(subject);
        IMCCloudServiceV2 service = service();
        // Window 0 gets 9:30 and window 1 19:00; both lie after the local 8 o'clock, so both
        // alarms fall on today.
        for (int window = 0; window < 2; window++) {
            RegimenNotification.ReminderAttributes reminder = new RegimenNotification.ReminderAttributes();
            reminder.setReminderType(RegimenNotification.ReminderAttributes.Reminder_Type_Manual_Setup);
            reminder.getTriggers().add(window == 0 ? 9 * HOUR + HOUR / 2 : 19 * HOUR);
            // setComplianceWindowSelect is the call the settings result leads to; calling it
            // directly skips the screens and must report success.
            assertTrue(subject.setComplianceWindowSelect(RegimenNotification.NOTIFICATION_PREFERENCE.MANUAL_SETUP,
                    service.getNotificationAtPosition(window), reminder));
        }
        List<DateTime> set = alarmTimes(subject);
        // alarmTimes is sorted, so the morning alarm comes first.
        assertEquals(Arrays.asList(at(0, 9).plusMinutes(30), at(0, 19)), set);

        // The morning dose was scanned at 7:00, the evening one not yet.
        AlarmManager alarmManager = subject.getSystemService(AlarmManager.class);
        ShadowAlarmManager alarms = shadowOf(alarmManager);
        ShadowNotificationManager notifications = shadowOf(subject.getSystemService(NotificationManager.class));
        // Each alarm is fired by hand: it is cancelled, and its saved broadcast is sent as the
        // alarm manager would.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            alarmManager.cancel(alarm.operation);
            Host.broadcast(shadowOf(alarm.operation).getSavedIntent());
            // The receiver holds a wake lock while it works; its release marks that the reminder
            // handling has finished.
            assertTrue(Host.pumpUntil(() -> !ShadowPowerManager.getLatestWakeLock().isHeld(), 20000));
            // After firing, the window's alarm is set again, so the total stays at 2.
            assertEquals(2, alarms.getScheduledAlarms().size());
        }
        // Two alarms fired but only one notification: the morning dose was scanned at 7:00, so
        // only the unscanned evening window reminds.
        assertEquals(1, notifications.size());
        Notification reminder = notifications.getAllNotifications().get(0);
        // The reminder text names the product and the evening window.
        assertEquals("Scan in your Study capsule between 6:00 PM and 10:00 PM", reminder.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // A reboot drops every alarm.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) alarmManager.cancel(alarm.operation);
        // Every alarm is cancelled first, as a reboot would drop them; the boot broadcast must
        // rebuild them from the stored reminders.
        Host.broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertTrue(Host.pumpUntil(() -> alarms.getScheduledAlarms().size() == 2, 20000));
        // The rebuilt alarms fall at the same 9:30 and 19:00 as before.
        assertEquals(set, alarmTimes(subject));
    }

    /** For a patient: calendar and histogram of the doses, a day's doses in the panel, the medication filter. */
    @Test
    public void doseHistoryShowsCalendarHistogramAndADaysDoses() throws Exception {
        SubjectActivity subject = signInAlice();
        scanOwnPackage(subject);
        subject.findViewById(R.id.detailed_view_button).performClick();
        Activity history = Host.next(subject);
        View screen = history.getWindow().getDecorView();
        // The history screen loads its cards asynchronously, so the calendar is awaited before the
        // other cards are checked.
        assertTrue(Host.pumpUntil(() -> find(screen, CalendarView.class) != null, 10000));
        assertNotNull(find(screen, DoseCalendarCard.class));
        assertNotNull(find(screen, DoseHistogramCard.class));
        ListView all = history.findViewById(R.id.main_event_list);
        // The full event list holds the two scanned doses.
        assertEquals(2, all.getCount());
        // with the panel open, pulling down at the top of the list hands the drag back to the panel
        SlidingUpPanelLayout panel = find(screen, SlidingUpPanelLayout.class);
        // The panel slides open over animation frames; the loop below advances the main looper by
        // 16 ms steps and calls computeScroll so the slide completes, about 960 ms in all.
        panel.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
        for (int frame = 0; frame < 60; frame++) { // the frames that draw the panel's slide
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            panel.computeScroll();
        }
        long t = SystemClock.uptimeMillis();
        all.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
        // A 40-pixel downward move from near the list's top must not be consumed by the list
        // (false), leaving the drag to the panel.
        assertFalse(all.onTouchEvent(MotionEvent.obtain(t, t + 40, MotionEvent.ACTION_MOVE, 100, 60, 0)));

        TextView title = history.findViewById(R.id.sliding_up_panel_title);
        // The panel title format for a day, for example "Mon, June 3, 2024"-style text built from
        // today's 7:00.
        String today = at(0, 7).toString("EE, MMMM d, yyyy");
        // Cell positions are not known in advance, so the calendar is tapped across until the
        // title names today.
        tapUntil(find(screen, CalendarView.class), () -> title.getText().toString().equals(today));
        Host.pump(500);
        // Day pages in the strip are tagged with that day's midnight DateTime, so at(0, 0) finds
        // today's page.
        View page = history.findViewById(R.id.dose_list_strip).findViewWithTag(at(0, 0));
        ListView day = page.findViewById(R.id.daily_dose_list);
        // Today holds just the 7:00 dose; yesterday's 20:00 dose belongs to another page.
        assertEquals(1, day.getCount());
        assertEquals("7:00 AM", text(day.getChildAt(0), R.id.time));

        // Tapping the title opens the medication filter.
        history.findViewById(R.id.title_layout).performClick();
        PackageConfigurationSelectionDialog filter = (PackageConfigurationSelectionDialog) ShadowDialog.getLatestDialog();
        RadioGroup choices = filter.findViewById(R.id.medication_selection_group);
        // Two choices; the second is the regimen's product, the first is the other option the
        // dialog offers.
        assertEquals(2, choices.getChildCount());
        assertEquals("Study capsule", ((RadioButton) choices.getChildAt(1)).getText().toString());
        choices.getChildAt(1).performClick();
        Host.pump(500);
        // Picking the product shows its name as the screen's subtitle.
        assertEquals("Study capsule", text(screen, R.id.app_sub_title));
    }

    /**
     * Signs in through Host and waits up to 20 s until the regimen's two window rows exist; later
     * steps index rows 0 and 1.
     */
    private static SubjectActivity signInAlice() {
        SubjectActivity subject = (SubjectActivity) Host.logIn("alice@example.com", "alice-pass-1");
        ListView windows = subject.findViewById(R.id.dose_schedules);
        assertTrue(Host.pumpUntil(() -> windows.getChildCount() == 2, 20000));
        return subject;
    }

    /** Today (0) or another day, at the hour, on the phone's clock. */
    private static DateTime at(int day, int hour) {
        // Uses Joda's default zone set in setUp, for example at(-1, 20) is yesterday 20:00:00.000
        // local time.
        return DateTime.now().plusDays(day).withTime(hour, 0, 0, 0);
    }

    /** Alice's package with yesterday's evening dose and today's morning one, scanned until its card shows. */
    private static void scanOwnPackage(SubjectActivity subject) {
        scan(subject, OWN, LABEL, at(-1, 20), at(0, 7));
        ViewGroup card = subject.findViewById(R.id.tag_data_widjet_container);
        assertTrue(Host.pumpUntil(() -> card.getChildAt(0) instanceof TagDataCardView, 30000));
    }

    /** Holds a package with these doses (morning ones on line 1, evening ones on line 2) to the phone. */
    private static void scan(Activity screen, long tagId, String configLabel, DateTime... doses) {
        // Start time in seconds: the current time cut down to a whole minute, then
        // Payloads.GLOBAL_COUNT minutes earlier; every dose must lie after it, or its count goes
        // negative.
        long start = System.currentTimeMillis() / 60000 * 60 - Payloads.GLOBAL_COUNT * 60L;
        int[] lines = new int[doses.length];
        int[] counts = new int[doses.length];
        for (int i = 0; i < doses.length; i++) {
            lines[i] = doses[i].getHourOfDay() < 12 ? 1 : 2;
            // Whole minutes from start to the dose; a dose 90 minutes after start gives 90.
            counts[i] = (int) ((doses[i].getMillis() / 1000 - start) / 60);
        }
        // The memory image is built for this tag id, line list, minute counts and configuration
        // label.
        byte[] memory = Payloads.btle(tagId, true, start, lines, counts, configLabel);
        ShadowStandInIsoDep.tap(Host.controller(screen), new StandInTag(tagId, MedicTagType.NFC_MEDIC_BTLE_TAG_TYPE, memory));
    }

    /** Taps the dose window and, in its dialog, the reminder button; returns the settings screen. */
    private static Activity openReminderSettings(SubjectActivity subject, int window) {
        ListView windows = subject.findViewById(R.id.dose_schedules);
        // The click is sent to the row's view, its position and its adapter id, as a real tap
        // would.
        windows.performItemClick(windows.getChildAt(window), window, windows.getItemIdAtPosition(window));
        Host.pump(100);
        ShadowDialog.getLatestDialog().findViewById(R.id.schedualed_dose_reminder_button).performClick();
        // Peeking leaves the request queued, so saveReminder can later take it and check its
        // request code.
        return Host.start(shadowOf(subject).peekNextStartedActivityForResult().intent);
    }

    /** Saves on the settings screen and hands its result back to the patient's screen. */
    private static void saveReminder(SubjectActivity subject, Activity settings) {
        settings.findViewById(R.id.btn_save).performClick();
        // Takes the request that openReminderSettings only peeked at.
        ShadowActivity.IntentForResult request = shadowOf(subject).getNextStartedActivityForResult();
        assertEquals(ReminderSettingsActivity.request_code, request.requestCode);
        // The subject gets the settings screen's own result code and intent, as Android would
        // deliver them.
        shadowOf(subject).receiveResult(request.intent, shadowOf(settings).getResultCode(), shadowOf(settings).getResultIntent());
        Host.pump(100);
    }

    /** The user looks for a day on the calendar: taps across it until the screen shows that day. */
    private static void tapUntil(View view, BooleanSupplier shown) {
        // Columns are stepped by one fourteenth of the width from x = 4 and rows every 4 pixels
        // from y = 2; each point gets a down and an up at once.
        for (int x = 4; x < view.getWidth(); x += view.getWidth() / 14) {
            for (int y = 2; y < view.getHeight(); y += 4) {
                long t = SystemClock.uptimeMillis();
                view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
                view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
                // Stops at the first tap after which the supplier reports the wanted day.
                if (shown.getAsBoolean()) return;
            }
        }
        // Fails the test once the whole view has been tapped without the day showing.
        throw new AssertionError("not on the calendar");
    }

    private static String reminderShown() {
        return text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.schedualed_dose_reminder);
    }

    /**
     * Opens the notification database on the screen's context and closes it after reading.
     */
    private static List<RegimenNotification> reminders(Activity screen) {
        IMCNotificationManagerDB db = new IMCNotificationManagerDB(screen);
        // Keyed by the study's project id and the signed-in account.
        List<RegimenNotification> kept = db.getAllNotifications("prj-alpha", "alice@example.com");
        db.close();
        return kept;
    }

    /**
     * Trigger times of all pending alarms as DateTime, in ascending order, so tests can compare
     * against fixed lists.
     */
    private static List<DateTime> alarmTimes(Activity screen) {
        List<DateTime> times = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(screen.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            times.add(new DateTime(alarm.getTriggerAtMs()));
        }
        // A null comparator sorts by DateTime's natural order.
        times.sort(null);
        return times;
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * The cast is checked by isInstance before it is made.
     */
    @SuppressWarnings("unchecked")
    private static <T extends View> T find(View view, Class<T> type) {
        // Depth-first, parent before children; the first match wins, the root included, and null
        // comes back if none matches.
        if (type.isInstance(view)) return (T) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * The mismatch dialogs are looked up under this fragment tag.
     */
    private static androidx.fragment.app.Fragment dialog(SubjectActivity screen) {
        return screen.getSupportFragmentManager().findFragmentByTag("nfc_disabled_dialog");
    }

    /**
     * The running cloud service, reached through Host by its intent.
     */
    private static IMCCloudServiceV2 service() {
        return Host.service(new Intent(RuntimeEnvironment.getApplication(), IMCCloudServiceV2.class));
    }

    /**
     * Finds the server record whose tag_id is the decimal id with "-PR1", as the app uploads it.
     */
    private static JSONObject serverTag(long tagId) throws Exception {
        JSONArray tags = StandInServer.data().getJSONArray("tags");
        for (int i = 0; i < tags.length(); i++) {
            if (tags.getJSONObject(i).getString("tag_id").equals(tagId + "-PR1")) return tags.getJSONObject(i);
        }
        // null when the server has no record for that id.
        return null;
    }
}
