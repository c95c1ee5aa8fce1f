package imc.tag;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import imc.compliance.treatment_regimen.ComplianceWindow;
import imc.compliance.treatment_regimen.MedicEventStore;
import imc.compliance.treatment_regimen.TreatmentRegimen;
import imc.compliance.types.ComplianceUnitType;

// A regimen gives compliance windows and a scanned package's dose events are matched to
// them.
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ComplianceMatchingTest {

    private static HashMap<String, Object> map(Object... keyValues) {
        HashMap<String, Object> m = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) m.put((String) keyValues[i], keyValues[i + 1]);
        return m;
    }

    /**
     * Aspirin at the given hour and 12 hours later, one dose each, an hour either side; package
     * PKG, lines 1 and 2, and with an inactive row a third, unused line.
     */
    private static TreatmentRegimen regimen(int hour, int minute, boolean inactiveRow) {
        HashMap<String, Object> rows = map(
                "0", new ArrayList<Object>(Arrays.asList(1, "MEDA", "A", "AM", "0", 1)),
                "1", new ArrayList<Object>(Arrays.asList(2, "MEDA", "A", "PM", "1", 1)));
        if (inactiveRow) rows.put("2", new ArrayList<Object>(Arrays.asList(3, "MEDA", "A", "XX", "1", 0)));
        HashMap<String, Object> packageConfig = map("product", 1, "generic", 0, "aliases", new ArrayList<String>(),
                "dose_conf", map("MAP<MEDA>", rows));
        return new TreatmentRegimen("7357", map("id", "R1", "ver", "1", "desc", "twice a day",
                "win0_time", new ArrayList<Object>(Arrays.asList(hour, minute)),
                "win_names", map("0", "Morning", "1", "Evening"),
                "win_intvls", map("0", 720, "1", 720),
                "win_tols", map("0", 60, "1", 60),
                "med_labels", map("MEDA", "Aspirin"),
                "regimen", map("0", map("MEDA", 1), "1", map("MEDA", 1)),
                "pack_conf", map("PKG", packageConfig)), false, "", 0, Long.MAX_VALUE);
    }

    /** A Medic BTLE package of PKG started at the hour (local) on 2024-06-05, doses on the lines at the minutes after. */
    private static ECMMessage packageStartedOnJune5(int hour, int[] lines, int[] minutes) throws Exception {
        DateTimeZone zone = DateTimeZone.forID(TimeZone.getDefault().getID());
        long start = new DateTime(2024, 6, 5, hour, 0, zone).getMillis() / 1000;
        byte[] payload = Payloads.btle(true, start, lines, minutes, "PKG@#MAP<MEDA>@#0");
        return ECMMessageFactory.getECMMessage(payload, MedicTagType.NFC_MEDIC_BTLE_TAG_TYPE, 0,
                start + Payloads.GLOBAL_COUNT * 60L);
    }

    private static MedicEventStore storeOf(TreatmentRegimen regimen, ECMMessage ecm) {
        MedicEventStore store = new MedicEventStore();
        store.addTreatmentRegimen(regimen);
        store.add(ecm);
        return store;
    }

    @Test
    public void doseEventsAreMatchedToTheRegimensWindows() throws Exception {
        TreatmentRegimen regimen = regimen(8, 0, false);
        List<ComplianceWindow> windows = regimen.generateComplianceWindows();
        assertEquals(2, windows.size());
        assertEquals("Aspirin", windows.get(0).getMedicationType());
        assertEquals((8 * 60 - 60) * 60_000L, windows.get(0).getBeginTimeInMs());
        assertEquals((20 * 60 + 60) * 60_000L, windows.get(1).getEndTimeInMs());

        // Tag started 07:00 local; doses at 07:10 (line 1), 14:00, 20:05 and 20:10 (line 1).
        ECMMessage ecm = packageStartedOnJune5(7, new int[]{1, 2, 2, 1}, new int[]{10, 420, 785, 790});
        MedicEventStore store = storeOf(regimen, ecm);
        List<MedicDoseEvent> events = ecm.getMedicDoseEvents();
        assertEquals(4, events.size());
        assertEquals(ComplianceUnitType.COMPLIANT, store.getComplianceUnitType(events.get(0)));
        assertEquals(ComplianceUnitType.NOT_COMPLIANT, store.getComplianceUnitType(events.get(1)));
        assertEquals(ComplianceUnitType.COMPLIANT, store.getComplianceUnitType(events.get(2)));
        // The evening window holds one dose, so a second one in it does not count.
        assertEquals(ComplianceUnitType.NOT_COMPLIANT, store.getComplianceUnitType(events.get(3)));
        assertEquals(1, store.getSchedualedBlistersOnDay(2024, 6, 5).stream()
                .filter(w -> w.getComplianceWindow().getWindowIndex() == 1)
                .findFirst().get().getCompliantCount());
    }

    @Test
    public void aDoseAfterMidnightCountsForTheLateWindowOfAPackageWithAnInactiveRow() throws Exception {
        TreatmentRegimen regimen = regimen(11, 30, true);
        // Tag started 10:00 local; doses at 11:40 (line 1) and 00:15 the next day (line 2), in
        // the window from 22:30 to 00:30.
        ECMMessage ecm = packageStartedOnJune5(10, new int[]{1, 2}, new int[]{100, 855});
        MedicEventStore store = storeOf(regimen, ecm);
        List<MedicDoseEvent> events = ecm.getMedicDoseEvents();
        assertEquals(ComplianceUnitType.COMPLIANT, store.getComplianceUnitType(events.get(0)));
        assertEquals(ComplianceUnitType.COMPLIANT, store.getComplianceUnitType(events.get(1)));
    }
}
