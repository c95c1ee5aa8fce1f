package imc.certiscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import host.Host;
import imc.cloud.api.IMCCloudServiceV2;
import imc.cloud.api.RESTAPIG2;
import imc.cloud.cloudsync.schedualed_sync.SchedualedDataSync;
import imc.cloud.cloudsync.schedualed_sync.TestJobService;
import imc.database.TagInfoRecord;
import imc.database.TagMessageStorageV1;
import imc.gui.graphs.calendarwidget.CalendarView;
import imc.tag.ECMMessage;
import imc.tag.ECMMessageFactory;
import imc.tag.MedicTagType;
import imc.tag.Payloads;
import standin.ShadowStandInIsoDep;
import standin.StandInServer;
import standin.StandInTag;

/** The monitor's jobs on MainActivity, from the app's start, with the stand-ins. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowStandInIsoDep.class)
public class MonitorJobsTest {
    private static final long ALICE_PKG = 0xA10001L, AMY_PKG = 0xA30001L, NEW_PKG = 0xB00001L;

    @Before
    public void setUp() throws Exception {
        StandInServer.load(new String(Files.readAllBytes(Paths.get(StandInServer.DATA_FILE)), StandardCharsets.UTF_8));
        StandInServer.start();
        Host.install(0, IMCCloudServiceV2.class);
        ShadowStandInIsoDep.nfcOn();
    }

    @After
    public void tearDown() {
        ShadowStandInIsoDep.takeAway();
        StandInServer.stop();
    }

    /**
     * A package started GLOBAL_COUNT minutes ago (config C, map MAP) with a dose on line 1 800
     * minutes ago and one on line 2 100 minutes ago.
     */
    private static byte[] memory(long tagId) {
        long start = System.currentTimeMillis() / 1000 - Payloads.GLOBAL_COUNT * 60;
        return Payloads.btle(tagId, true, start, new int[] {1, 2}, new int[] {100, 800}, "C@#MAP@#0");
    }

    private static void scan(Activity screen, long tagId) {
        ShadowStandInIsoDep.tap(Host.controller(screen), new StandInTag(tagId, MedicTagType.NFC_MEDIC_BTLE_TAG_TYPE, memory(tagId)));
    }

    /** Another phone: the patient signs in to the stand-in and uploads her own package. */
    private static void uploadFromPatientsPhone(String email, long tagId) throws Exception {
        String redirect = StandInServer.authorize(StandInServer.ISSUER + "/authorize?response_type=code&client_id="
                + StandInServer.CLIENT_ID + "&redirect_uri=" + StandInServer.REDIRECT_URI, email, email.replaceAll("@.*", "-pass-1"));
        String token = new JSONObject(post("/auth/token", "grant_type=authorization_code&client_id=" + StandInServer.CLIENT_ID
                + "&redirect_uri=" + StandInServer.REDIRECT_URI + "&code=" + redirect.replaceAll(".*code=([^&]*).*", "$1"), null))
                .getString("access_token");
        ECMMessage m = ECMMessageFactory.getECMMessage(memory(tagId), MedicTagType.NFC_MEDIC_BTLE_TAG_TYPE, 0, System.currentTimeMillis() / 1000);
        JSONObject body = new JSONObject().put("tag_id", m.getECMID()).put("project_uuid", "prj-alpha").put("package_id", m.getPackageID())
                .put("tag_data", Base64.encodeToString(new TagMessageStorageV1(m).getSerializedBytesForCloudStore(), Base64.NO_WRAP));
        assertTrue(new JSONObject(post("/data/api/tag/storage/", body.toString(), token)).getBoolean("success"));
    }

    private static String post(String path, String body, String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(StandInServer.BASE + path).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", token == null ? "application/x-www-form-urlencoded" : "application/json");
        if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
        c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        try (InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The stand-in's record of an uploaded package, by its tag id. */
    private static JSONObject stored(long tagId) {
        JSONArray tags = StandInServer.data().optJSONArray("tags");
        for (int i = 0; i < tags.length(); i++) {
            if (tags.optJSONObject(i).optString("tag_id").equals(tagId + "-PR1")) return tags.optJSONObject(i);
        }
        return null;
    }

    /** Carol, a monitor of Alpha Site 1 only, logs in: MainActivity. */
    private static Activity monitorSignsIn() {
        Activity main = Host.logIn("carol@example.com", "carol-pass-1");
        assertTrue(main instanceof MainActivity);
        return main;
    }

    /** The package as the phone's database holds it, or null. */
    private static TagInfoRecord local(long tagId) {
        IMCCloudServiceV2 service = Host.service(new Intent(RuntimeEnvironment.getApplication(), IMCCloudServiceV2.class));
        return service.getDBInterface().getTagData(tagId + "-PR1");
    }

    private static String title(Activity main) {
        return ((TextView) main.findViewById(R.id.app_title)).getText().toString();
    }

    /** Scanned packages are stored and uploaded; the scan card and tabs show each one's patient. */
    @Test
    public void scanningAPackageShowsItsPatientsDoses() throws Exception {
        uploadFromPatientsPhone("alice@example.com", ALICE_PKG);
        Activity main = monitorSignsIn();
        // the monitor's phone syncs its patients' packages from the cloud
        assertTrue(Host.pumpUntil(() -> local(ALICE_PKG) != null, 20000));
        // Amy uploads hers after that sync: the monitor's upload names no patient, the cloud's reply does
        uploadFromPatientsPhone("amy@example.com", AMY_PKG);
        // the scan card shows at once for a package the phone knew
        for (Object[] pkg : new Object[][] {{AMY_PKG, "Patient A-003", "pt-amy", 0}, {ALICE_PKG, "Patient A-001", "pt-alice", 1}}) {
            long id = (Long) pkg[0];
            scan(main, id);
            assertTrue(Host.pumpUntil(() -> title(main).equals(pkg[1]) && stored(id).has("kit_id"), 20000));
            assertEquals(pkg[2], stored(id).getString("participant_uuid"));
            assertEquals(pkg[2], local(id).getSubjectID());
            assertEquals(pkg[3], ((ViewGroup) main.findViewById(R.id.tag_data_widjet_container)).getChildCount());
            assertEquals(2, ((ListView) main.findViewById(R.id.main_event_list)).getAdapter().getCount());
        }
    }

    /** A package no patient holds is assigned on PackageActionActivity, the patient picked twice. */
    @Test
    public void assigningAnUnheldPackageUploadsItsPatient() throws Exception {
        Activity main = monitorSignsIn();
        Host.pump(3000);
        for (Object[] pkg : new Object[][] {{NEW_PKG, 2, "pt-amy", "Patient A-003"}, {NEW_PKG + 1, 1, "pt-alice", "Patient A-001"}}) {
            long id = (Long) pkg[0];
            int patient = (Integer) pkg[1];
            scan(main, id);
            assertTrue(Host.pumpUntil(() -> shadowOf(main).peekNextStartedActivity() != null, 20000));
            Activity assign = Host.next(main);
            assertTrue(assign instanceof PackageActionActivity);
            ((Spinner) assign.findViewById(R.id.site_spinner)).setSelection(1);
            Host.pump(500);
            Spinner first = assign.findViewById(R.id.patient_spinner_1), second = assign.findViewById(R.id.patient_spinner_2);
            assertEquals(3, first.getCount()); // "--", A-001, A-003 of Alpha Site 1
            // a harmless mistake: the second pick is another patient
            first.setSelection(patient);
            second.setSelection(3 - patient);
            Host.pump(500);
            assign.findViewById(R.id.btn_assign).performClick();
            Host.pump(500);
            assertEquals(assign.getString(R.string.patient_ids_not_match),
                    shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
            assertTrue(stored(id).isNull("participant_uuid"));
            second.setSelection(patient);
            Host.pump(500);
            assign.findViewById(R.id.btn_assign).performClick();
            assertTrue(Host.pumpUntil(assign::isFinishing, 20000));
            assertEquals(pkg[2], stored(id).getString("participant_uuid"));
            Host.back(assign, main);
            assertTrue(Host.pumpUntil(() -> title(main).equals(pkg[3]), 20000));
            assertEquals(pkg[2], local(id).getSubjectID());
        }
    }

    /** The user pulls the list down with a finger. */
    private static void pullDown(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 20, 0));
        for (int y = 40; y <= 600; y += 40) view.dispatchTouchEvent(MotionEvent.obtain(t, t + y, MotionEvent.ACTION_MOVE, 100, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 640, MotionEvent.ACTION_UP, 100, 600, 0));
        Host.endAnimations(view);
    }

    /** Taps the row of a list that shows the text. */
    private static void tapRow(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (text.equals(((TextView) row.findViewById(R.id.subject_id)).getText().toString())) {
                list.performItemClick(row, i, i);
                return;
            }
        }
        throw new AssertionError(text + " is not in the list");
    }

    /** A patient picked from the list (pulled from the cloud), by scan, or from the recent ones loads and syncs. */
    @Test
    public void pickingAPatientLoadsAndSyncsTheirData() throws Exception {
        uploadFromPatientsPhone("alice@example.com", ALICE_PKG);
        Activity main = monitorSignsIn();
        assertTrue(Host.pumpUntil(() -> local(ALICE_PKG) != null, 20000));
        uploadFromPatientsPhone("amy@example.com", AMY_PKG); // the monitor's phone does not have it yet

        main.findViewById(R.id.subject_list_button).performClick();
        Activity picker = Host.next(main);
        ListView list = picker.findViewById(R.id.subject_list);
        assertTrue(Host.pumpUntil(() -> list.getAdapter().getCount() == 2, 20000));
        Host.pump(3000); // the list's own refresh from the cloud, a second after it opens
        // a patient joins Alpha Site 1 in the cloud; pulling the list down fetches it
        StandInServer.data().getJSONArray("participants").put(new JSONObject()
                .put("id", "pt-ann").put("account", "usr-alan").put("ref", "A-004").put("ou", "loc-alpha-1"));
        SwipeRefreshLayout pull = picker.findViewById(R.id.subject_list_pull_to_refresh);
        pullDown(pull);
        assertTrue(Host.pumpUntil(() -> list.getAdapter().getCount() == 3 && !pull.isRefreshing(), 20000));
        tapRow(list, "A-003");
        Host.back(picker, main);
        assertTrue(Host.pumpUntil(() -> title(main).equals("Patient A-003") && local(AMY_PKG) != null, 20000));
        ListView doses = main.findViewById(R.id.main_event_list);
        assertTrue(Host.pumpUntil(() -> doses.getAdapter().getCount() == 2, 20000));

        // scan to pick: alice's package, scanned on the patient list
        main.findViewById(R.id.subject_list_button).performClick();
        picker = Host.next(main);
        Host.pump(1000);
        scan(picker, ALICE_PKG);
        Activity scanned = picker;
        assertTrue(Host.pumpUntil(scanned::isFinishing, 20000));
        Host.back(picker, main);
        assertTrue(Host.pumpUntil(() -> title(main).equals("Patient A-001"), 20000));

        // the recent patients in the drawer
        tapRow(main.findViewById(R.id.subject_history_list), "A-003");
        assertTrue(Host.pumpUntil(() -> title(main).equals("Patient A-003") && doses.getAdapter().getCount() == 2, 20000));
    }

    /** A recent patient added while the history list is not yet on screen is kept when it shows. */
    @Test
    public void recentPatientAddedBeforeTheListShowsIsKept() {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        SubjectHistoryListView earlier = new SubjectHistoryListView(screen);
        earlier.setStudyId("prj-alpha");
        earlier.addSubject("prj-alpha", "pt-alice");
        screen.setContentView(earlier);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        screen.setContentView(new View(screen)); // taken off screen, it saves alice
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        SubjectHistoryListView history = new SubjectHistoryListView(screen);
        history.setStudyId("prj-alpha");
        history.addSubject("prj-alpha", "pt-amy");
        screen.setContentView(history);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(history.isAttachedToWindow());
        assertEquals(Arrays.asList("pt-amy", "pt-alice"), history.getSubjectList());
    }

    private static void tap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Calendar and histogram tabs, a day's doses in the sliding panel, the medication filter. */
    @Test
    public void browsingTheDoseHistory() throws Exception {
        uploadFromPatientsPhone("amy@example.com", AMY_PKG);
        Activity main = monitorSignsIn();
        assertTrue(Host.pumpUntil(() -> local(AMY_PKG) != null, 20000));
        scan(main, AMY_PKG);
        ListView doses = main.findViewById(R.id.main_event_list);
        assertTrue(Host.pumpUntil(() -> title(main).equals("Patient A-003") && doses.getAdapter().getCount() == 2, 20000));
        Host.pump(1000);

        // the tabs: the histogram, then back to the calendar
        TabLayout tabs = main.findViewById(R.id.customTabStrip);
        ViewPager cards = main.findViewById(R.id.imc_card_manager_layout);
        assertEquals("Histogram", tabs.getTabAt(1).getText().toString());
        tabs.getTabAt(1).select();
        Host.pump(500);
        assertEquals(1, cards.getCurrentItem());
        tabs.getTabAt(0).select();
        Host.pump(500);
        assertEquals(0, cards.getCurrentItem());

        // a day on the calendar: the panel shows that day's doses; the package's doses are 800
        // and 100 minutes before it was read
        DateTime evening = new DateTime().minusMinutes(100);
        int onThatDay = new DateTime().minusMinutes(800).getDayOfYear() == evening.getDayOfYear() ? 2 : 1;
        String day = evening.toString("EE, MMMM d, yyyy");
        TextView panelTitle = main.findViewById(R.id.sliding_up_panel_title);
        View calendar = null;
        for (View v : views(main.findViewById(R.id.calendar_view_pager))) {
            if (v instanceof CalendarView && evening.withDayOfMonth(1).withTimeAtStartOfDay().equals(v.getTag())) calendar = v;
        }
        // the user finds the day on the month's grid
        for (int y = calendar.getHeight() - 6; y > 0 && !panelTitle.getText().toString().equals(day); y -= 12) {
            for (int x = 6; x < calendar.getWidth() && !panelTitle.getText().toString().equals(day); x += 12) tap(calendar, x, y);
        }
        assertEquals(day, panelTitle.getText().toString());
        Host.pump(500);
        ViewPager dayPages = main.findViewById(R.id.dose_list_strip);
        ListView dayList = null;
        for (View v : views(dayPages)) {
            if (evening.withTimeAtStartOfDay().equals(v.getTag())) dayList = v.findViewById(R.id.daily_dose_list);
        }
        assertEquals(onThatDay, dayList.getAdapter().getCount());

        // the medication filter: only the evening tablet
        main.findViewById(R.id.title_layout).performClick();
        Host.pump(500);
        PackageConfigurationSelectionDialog filter = (PackageConfigurationSelectionDialog) ShadowDialog.getLatestDialog();
        RadioGroup choices = filter.findViewById(R.id.medication_selection_group);
        assertEquals(3, choices.getChildCount()); // all medications, the capsule, the tablet
        for (View v : views(choices)) {
            if (v instanceof RadioButton && ((RadioButton) v).getText().toString().equals("Study tablet")) v.performClick();
        }
        Host.pump(1000);
        assertEquals("Study tablet", ((TextView) main.findViewById(R.id.app_sub_title)).getText().toString());
        assertEquals(1, doses.getAdapter().getCount());
    }

    private static List<View> views(View root) {
        List<View> all = new ArrayList<>();
        all.add(root);
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) all.addAll(views(((ViewGroup) root).getChildAt(i)));
        return all;
    }

    /**
     * The service's periodic sync brings packages another phone uploaded, and the "new data"
     * banner shows; the scheduled sync that login joins runs as JobScheduler and AlarmManager run it.
     */
    @Test
    public void periodicAndScheduledSyncsKeepDataInStep() throws Exception {
        uploadFromPatientsPhone("alice@example.com", ALICE_PKG);
        Activity main = monitorSignsIn();
        assertTrue(Host.pumpUntil(() -> local(ALICE_PKG) != null, 20000));
        scan(main, ALICE_PKG);
        ListView doses = main.findViewById(R.id.main_event_list);
        assertTrue(Host.pumpUntil(() -> title(main).equals("Patient A-001") && doses.getAdapter().getCount() == 2, 20000));

        // alice's and amy's phones upload new packages; the service's sync comes every 10 minutes
        uploadFromPatientsPhone("alice@example.com", NEW_PKG);
        uploadFromPatientsPhone("amy@example.com", NEW_PKG + 1);
        // a minute on, the screen's own sync of alice brings hers: the banner counts it in
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        TextView countdown = main.findViewById(R.id.data_display_countdown);
        assertTrue(Host.pumpUntil(() -> countdown.getText().toString().equals("2"), 20000));
        assertEquals(View.VISIBLE, main.findViewById(R.id.data_changed_notifyer).getVisibility());
        assertTrue(Host.pumpUntil(() -> doses.getAdapter().getCount() == 4, 20000));
        // ten minutes on, the service's sync of all the site's patients brings amy's
        for (int minute = 0; minute < 10; minute++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
            Host.pump(500);
        }
        assertTrue(Host.pumpUntil(() -> local(NEW_PKG + 1) != null, 20000));

        // the scheduled sync: a daily job and an alarm every 3 hours
        Application app = RuntimeEnvironment.getApplication();
        JobInfo job = app.getSystemService(JobScheduler.class).getPendingJob(0);
        assertEquals(TestJobService.class.getName(), job.getService().getClassName());
        assertEquals(TimeUnit.DAYS.toMillis(1), job.getIntervalMillis());
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(SchedualedDataSync.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        assertEquals(TimeUnit.HOURS.toMillis(3), alarm.getIntervalMs());
        // the job stores a patient who joined Alpha Site 1 in the cloud meanwhile
        StandInServer.data().getJSONArray("participants").put(new JSONObject()
                .put("id", "pt-ann").put("account", "usr-alan").put("ref", "A-004").put("ou", "loc-alpha-1"));
        IMCCloudServiceV2 service = Host.service(new Intent(app, IMCCloudServiceV2.class));
        Host.runJobs();
        assertTrue(Host.pumpUntil(() -> service.getDBInterface().getSubject("prj-alpha", "pt-ann") != null, 20000));
        // and tells the scheduler it is done
        TestJobService jobService = Host.service(new Intent(app, TestJobService.class));
        assertTrue(Host.pumpUntil(() -> shadowOf(jobService).getIsJobFinished(), 20000));
        // the alarm's registration takes the site's new name from the cloud
        StandInServer.data().getJSONArray("ous").getJSONObject(1).put("name", "Alpha Site One");
        assertEquals("Alpha Site 1", RESTAPIG2.getNameByUUID("loc-alpha-1"));
        Host.broadcast(shadowOf(alarm.operation).getSavedIntent());
        assertTrue(Host.pumpUntil(() -> "Alpha Site One".equals(RESTAPIG2.getNameByUUID("loc-alpha-1")), 20000));
    }
}
