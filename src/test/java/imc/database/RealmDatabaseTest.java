/*
 * Tests the tag, patient, regimen, user and notification stores against a fresh database for each
 * test. setUp clears the singletons' cached instances, selects the store used when no one is
 * signed in, and empties it, so no test sees rows left by another. Tag tests store a record parsed
 * from a fixed Medic payload, and regimen tests store one JSON template at successive versions.
 * One test switches the signed-in user to show that each user keeps separate tag data.
 */
package imc.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import imc.cloud.api.SubjectTreatmentRegimenRecord;
import imc.cloud.api.TreatmentRegimenRecord;
import imc.cloud.appauth.AppAuthManager;
import imc.cloud.util.IDList;
import imc.database.model.CG2User;
import imc.database.model.gopher.MedicationNotification;
import imc.tag.ECMMessageFactory;
import imc.tag.MedicTagType;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The app's database (TagDBRealmImplement, CG2User, GopherCapDBInterface) on the Realm stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RealmDatabaseTest {
    /** IMCDemoService's Medic package payload: tag 100326-PR1, patient "Test 1". */
    private static final String MEDIC_PAYLOAD = "0100000901010000010401800500010017b60000000187e623df000000000000005d10287a0200a05e050000"
            + "00000000000000000000bdc14716ca84cca30027a205016e0000002005002fca0000000000001d0000000002"
            + "004000000a000000002c0a000004b50e2b055000000000270001000e12071810100001f402da164e00003f20"
            + "950000020e9fff0f04000006000000002706000592035b5544401111540000000000130000003800000effff"
            + "ff000000006699f22908f6dcef00000000000000000000000000000000005d5efb9c00200800005fa17a0000"
            + "0592035b00000000000000000000000088908890310ef10001c021bff63a31a7234107083a11352a67ad115d"
            + "845cb7bbb2bda3bdaecf2f3e558032ec0360745be9fd7b4f292dea9e84f812cf08c03f10638b060054657374"
            + "20310b2c27004d65642d69635f4b65792d50616b5f313440237036686d64626e313030663130302e31304023"
            + "30fff88406004d65642d69635685";
    /**
     * One window named Morning with an 86400 interval and 3600 tolerance, giving one aspirin dose,
     * so a regimen built from it yields exactly one compliance window.
     */
    private static final String REGIMEN = "{\"id\":\"R1\",\"ver\":\"1\",\"win_names\":{\"0\":\"Morning\"},"
            + "\"win_intvls\":{\"0\":86400},\"win_tols\":{\"0\":3600},\"med_labels\":{\"A\":\"Aspirin\"},"
            + "\"regimen\":{\"0\":{\"A\":1}},\"win0_time\":[8,0],\"pack_conf\":{}}";

    private Context context;
    private TagDBDBInterface db;

    @Before
    public void setUp() throws Exception {
        // Each test has a new Application; the app's singletons keep the first one they see.
        for (Class<?> c : new Class<?>[]{RealmDBManager.class, GopherCapDBInterface.class}) {
            // Setting the static instance field to null makes the next getInstance build a new
            // object against this test's Application.
            Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        context = RuntimeEnvironment.getApplication();
        AppAuthManager.AppContext = context;
        // A null user selects the store that is also used after logout.
        RealmDBManager.saveConfigurationUser(context, null);
        db = TagDBManager.getInstance(context, null);
        // Empties only the store selected above.
        db.clearAll();
    }

    private TagInfoRecord scannedPackage(String study) throws Exception {
        // Each pair of hex digits gives one byte: it is parsed as 0 to 255 and narrowed by the
        // cast, so values above 127 become negative bytes.
        byte[] payload = new byte[MEDIC_PAYLOAD.length() / 2];
        for (int i = 0; i < payload.length; i++)
            payload[i] = (byte) Integer.parseInt(MEDIC_PAYLOAD.substring(2 * i, 2 * i + 2), 16);
        return new TagInfoRecord(study, null,
                ECMMessageFactory.getECMMessage(payload, MedicTagType.NFC_MEDIC_BTLE_TAG_TYPE, 0L, 1700000000L), false);
    }

    @Test
    public void scannedPackageIsStoredAndFoundByTagAndPatient() throws Exception {
        TagInfoRecord scanned = scannedPackage("S1");
        db.setTagData(scanned);

        TagInfoRecord stored = db.getTagData("100326-PR1");
        assertEquals("Test 1", stored.getSubjectID());
        assertEquals(scanned.getConfigLabel(), stored.getTagMessage().getConfigLabel());
        assertEquals("Test 1", db.getTagDataSubject("100326-PR1").getSubject());
        // Tags are filtered by study as well as by patient, so the same patient under S2 finds
        // none.
        assertEquals(1, db.getSubjectTags("S1", "Test 1").size());
        assertEquals(0, db.getSubjectTags("S2", "Test 1").size());
        assertTrue(db.getTagManifest("S1", new ArrayList<>(Arrays.asList("Test 1"))).hasTag("100326-PR1"));
        // An empty patient list gives an empty manifest rather than every tag.
        assertEquals(0, db.getTagManifest("S1", new ArrayList<>()).getTagManifestList().size());

        db.deleteTagData(stored);
        assertNull(db.getTagData("100326-PR1"));
    }

    @Test
    public void rescannedTagReplacesItsRecord() throws Exception {
        db.setTagData(scannedPackage("S1"));
        TagInfoRecord again = scannedPackage("S1");
        again.setKitID("K2");
        // A second setTagData with the same tag ID replaces the first record, so one row remains
        // and it holds the later kit ID K2.
        db.setTagData(again);

        ArrayList<TagInfoRecord> tags = db.getSubjectTags("S1", "Test 1");
        assertEquals(1, tags.size());
        assertEquals("K2", tags.get(0).getKitID());
    }

    @Test
    public void pickedPatientHasSiteAndRegimen() {
        db.setSubject("S1", "site1", "P1", false);
        db.setSubject("S1", "site1", "P2", false);
        assertEquals(2, db.getSubjectList("S1", new IDList(new ArrayList<>(Arrays.asList("site1")))).size());
        // Setting P2 again with a new site moves it, leaving only P1 under site1.
        db.setSubject("S1", "site2", "P2", false);
        IDList site1 = db.getSubjectIDs("S1", new IDList(new ArrayList<>(Arrays.asList("site1"))));
        assertEquals(Arrays.asList("P1"), site1.getList());
        assertEquals("site2", db.getSubject("S1", "P2").getSite());
        assertNull(db.getSubject("S2", "P2"));

        db.setSubjectTreatmentRegimenTemplate(new SubjectTreatmentRegimenRecord("42", "S1", "P1", 0L, 0L, "R1", REGIMEN, 1, 0, false, "UTC"));
        // A second record with the same ID "42" replaces the first, so one row remains and it
        // holds data version 2.
        db.setSubjectTreatmentRegimenTemplate(new SubjectTreatmentRegimenRecord("42", "S1", "P1", 0L, 0L, "R1", REGIMEN, 2, 0, false, "UTC"));
        assertEquals(1, db.getSubjectsTreatmentRegimen("S1", "P1").size());
        assertEquals(2, db.getSubjectsTreatmentRegimen("42").getDataVersion());
        // The stored regimen's ID joins the template ID and the record ID with "@".
        assertEquals("R1@42", db.getSubjectsTreatmentRegimen("42").getTreatmentRegimen().getRegimenID());
        // Only P1 has a regimen, so a manifest asked for P1 and P2 counts one subject.
        assertEquals(1, db.getSubjectTreatmentRegimenManifest("S1", new ArrayList<>(Arrays.asList("P1", "P2"))).getSubjectCount());
        db.deleteSubjectTreatmentRegimens("42");
        assertNull(db.getSubjectsTreatmentRegimen("42"));
    }

    @Test
    public void studyRegimenSyncKeepsOneVersion() {
        db.setTreatmentRegimenTemplate(new TreatmentRegimenRecord("S1", "R1", REGIMEN, 1, 0, false));
        // Version 2 replaces version 1, and the manifest maps the regimen ID to its current
        // version.
        db.setTreatmentRegimenTemplate(new TreatmentRegimenRecord("S1", "R1", REGIMEN, 2, 0, false));
        assertEquals(Integer.valueOf(2), db.getTreatmentRegimenManifest("S1").getRegimenList().get("R1"));
        assertEquals(1, db.getTreatmentRegimenTemplate("S1").size());
        assertEquals(1, db.getTreatmentRegimenTemplate("S1", "R1").getTreatmentRegimen().generateComplianceWindows().size());
        db.deleteTreatmentRegimen("S1", "R1");
        assertNull(db.getTreatmentRegimenTemplate("S1", "R1"));
    }

    @Test
    public void signedInUserIsTheOnlyOneKept() {
        CG2User first = new CG2User();
        first.email = "a@example.org";
        first.save();
        CG2User second = new CG2User();
        second.email = "b@example.org";
        second.provider_urls.add("https://localhost:8443/acct/api/member/provider/7/");
        // Saving a second user leaves only that user, and getCurrentUser returns it with its
        // provider URLs intact.
        second.save();

        CG2User current = CG2User.getCurrentUser();
        assertEquals("b@example.org", current.email);
        assertEquals(second.provider_urls, current.provider_urls);
    }

    @Test
    public void tagsLiveInTheSignedInUsersFileUntilLogout() throws Exception {
        RealmDBManager.saveConfigurationUser(context, "user-a");
        db.setTagData(scannedPackage("S1"));
        RealmDBManager.saveConfigurationUser(context, "user-b");
        // With user-b selected, user-a's tag is not visible.
        assertNull(db.getTagData("100326-PR1"));
        RealmDBManager.saveConfigurationUser(context, null);       // what logout does
        assertNull(db.getTagData("100326-PR1"));
        RealmDBManager.saveConfigurationUser(context, "user-a");
        assertNotNull(db.getTagData("100326-PR1"));
        // setUp clears only the store used when no one is signed in, so this removes the tag from
        // user-a's store before later tests run.
        db.deleteAllTagData();
    }

    @Test
    public void medicationNotificationKeepsOneRowPerID() {
        GopherCapDBInterface gopher = GopherCapDBInterface.getInstance(context);
        MedicationNotification notification = new MedicationNotification();
        notification.setNotificationID(5);
        notification.setHour(8);
        gopher.saveMedicationNotification(notification);
        notification.setHour(9);
        // Saving the same notification ID again updates the existing row, so the hour reads 9 and
        // not 8.
        gopher.saveMedicationNotification(notification);
        assertEquals(9, gopher.getMedicationNotificationByID(5).getHour());

        // Lookup takes the ID as an int, while delete takes it as a String.
        gopher.deleteMedicationNotificationByID("5");
        assertNull(gopher.getMedicationNotificationByID(5));
        // deleting it again finds nothing, and the store stays usable
        gopher.deleteMedicationNotificationByID("5");
        gopher.saveMedicationNotification(notification);
        assertEquals(9, gopher.getMedicationNotificationByID(5).getHour());
    }
}
