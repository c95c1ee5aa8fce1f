/*
 * Builds synthetic tag payloads with Payloads, parses them through ECMMessageFactory and checks
 * the resulting ECMMessage against the minute offsets and values the payloads were built with.
 * Every parse stamps its read at READ_TIME, so dose timestamps are expected as START plus minutes
 * times 60. The success cases share assertParsed, which checks that the model, the JSON export and
 * the XML export agree. The failure cases use assertRefused for parses given a tag type and
 * assertCorrupt for getECMData, which is given no type; both compare the exact exception class.
 */
package imc.tag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.w3c.dom.Document;

import imc.exception.ClinicalMetadataCorruptionException;
import imc.exception.DoseDataCorruptedException;
import imc.exception.ECMIDCorruptedException;
import imc.exception.FatalParsingException;
import imc.exception.IncompatibleFirmwareVersionException;
import imc.exception.IncompleteMessageException;
import imc.exception.NullMessageException;
import imc.exception.StateCorruptionException;
import imc.exception.TemperatureUnavailableException;
import imc.exception.UnsupportedECMException;

// Each product's payload through ECMMessageFactory, with doses, temperatures, dynamic
// buffers and the JSON/XML export; then the factory's error paths.
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class TagPayloadParsingTest {
    private static final long START = 1709622000L; // 2024-03-05 07:00 UTC
    /**
     * The read happens GLOBAL_COUNT minutes after START, in the same minute unit that the dose
     * offsets use.
     */
    private static final Long READ_TIME = START + Payloads.GLOBAL_COUNT * 60L;

    /**
     * Every typed parse uses the same tag ID and read time, so only the payload bytes and the
     * declared tag type differ between cases.
     */
    private static ECMMessage parse(byte[] payload, MedicTagType type) throws FatalParsingException {
        return ECMMessageFactory.getECMMessage(payload, type, Payloads.TAG_ID, READ_TIME);
    }

    /**
     * minutes lists each expected dose as minutes after START, in the order getDoseEvents returns
     * them; an empty list asserts that there are no doses. The XML is reparsed with a standard DOM
     * builder, so malformed XML fails here, and only the first package_id and ecm_id elements are
     * compared.
     */
    private static void assertParsed(ECMMessage m, String packageID, long... minutes) throws Exception {
        assertTrue(m.isTagSane());
        assertEquals(packageID, m.getPackageID());
        assertEquals(Integer.valueOf(minutes.length), m.getDoseCount());
        assertEquals(minutes.length, m.getDoseEvents().size());
        JSONObject json = new JSONObject(m.getJSON());
        Document xml = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(m.getXML().getBytes(StandardCharsets.UTF_8)));
        assertEquals(packageID, json.getString("package_id"));
        assertEquals(packageID, xml.getElementsByTagName("package_id").item(0).getTextContent());
        assertEquals(m.getECMID(), json.getString("ecm_id"));
        assertEquals(m.getECMID(), xml.getElementsByTagName("ecm_id").item(0).getTextContent());
        for (int i = 0; i < minutes.length; i++) {
            // Example: minute 70 gives START + 4200 seconds, and that value must appear both on
            // the event and in the JSON array at the same index.
            long expected = START + minutes[i] * 60;
            assertEquals(expected, m.getDoseEvents().get(i).getTimestamp());
            assertEquals(expected, json.getJSONArray("dose_events").getJSONObject(i).getLong("timestamp"));
        }
    }

    @Test
    public void eachProductsPayloadParsesWithDosesBuffersAndExport() throws Exception {
        ECMMessage medicG2 = parse(Payloads.medicG2(START, new int[]{2, 2, 1}), MedicTagType.NFC_G2_MEDIC_TAG_TYPE);
        assertParsed(medicG2, "PKG-G2", 70, 785);
        assertEquals("MEDG2", medicG2.getCommodityID());
        assertEquals(Integer.valueOf(2), medicG2.getPrescribedDoseCount());
        assertEquals(2, ((MedicDoseEvent) medicG2.getDoseEvents().get(1)).getDoseLine());
        assertFalse(medicG2.isECMStoped());

        ECMMessage eCapG2 = parse(Payloads.eCapG2(START), MedicTagType.NFC_G2_ECAP_TAG_TYPE);
        assertParsed(eCapG2, "PKG-EC", 100, 400, 760);
        assertEquals("ECAPG2", eCapG2.getCommodityID());
        assertFalse(eCapG2.isECMStoped());

        ECMMessage syringe = parse(Payloads.medicSyringe(START), MedicTagType.NFC_MEDIC_SYRINGE_TAG_TYPE);
        assertParsed(syringe, "PKG-SY", 70, 785);
        // The syringe's ECM ID joins the tag ID, the text -PR and the use count, and each dose
        // event carries that combined ID as its tag ID rather than the bare tag ID.
        assertEquals(Payloads.TAG_ID + "-PR" + syringe.getUseCount(), syringe.getECMID());
        assertEquals(syringe.getECMID(), ((MedicDoseEvent) syringe.getDoseEvents().get(0)).getTagId());

        ECMMessage medicBTLE = parse(Payloads.btle(true, START, new int[]{1, 2}, new int[]{70, 785}, "0001|MEDBT"),
                MedicTagType.NFC_MEDIC_BTLE_TAG_TYPE);
        assertParsed(medicBTLE, "PKG-BT", 70, 785);
        assertEquals("MEDBT", medicBTLE.getCommodityID());

        // No tag type is given here, so the factory must recognise the eCap BTLE product from the
        // bytes alone, as getTagType confirms below; this variant is built with no dose-line
        // array.
        ECMMessage eCapBTLE = (ECMMessage) ECMMessageFactory.getInstance().getECMData(
                Payloads.btle(false, START, null, new int[]{70, 785}, "0001|ECBT"), READ_TIME);
        assertEquals(MedicTagType.NFC_ECAP_BTLE_TAG_TYPE, eCapBTLE.getTagType());
        assertParsed(eCapBTLE, "PKG-BT", 70, 785);
        assertEquals("ECBT", eCapBTLE.getCommodityID());
    }

    @Test
    public void btleTemperaturesComeFromTheCalibratedTable() throws Exception {
        // Ratios near the thermistor's calibration points (20, 0 and -20 C) read back as those
        // temperatures; a lower ratio is warmer.
        ECMMessage m = parse(Payloads.btle(true, START, new int[]{1}, new int[]{70}, "0001|MEDBT"),
                MedicTagType.NFC_MEDIC_BTLE_TAG_TYPE);
        // The latest and minimum readings must match exactly, while the global minimum is allowed
        // a tolerance of 0.05.
        assertEquals(20.0f, m.getLatestTemperature(), 0f);
        assertEquals(0.0f, m.getMinTemperature(), 0f);
        assertTrue(m.getMaxTemperature() > 20f);
        assertEquals(-20.0f, m.getTemperatureState().getGlobalMinTemperature().getTemperatureInC(), 0.05f);
        JSONObject json = new JSONObject(m.getJSON());
        assertEquals(20.0, json.getDouble("latest_temperature"), 0);
        assertTrue(json.getBoolean("temperature_functionality_available"));

        // This tag has no temperature, so the JSON holds null and the getter throws instead of
        // returning a default value.
        ECMMessage g2 = parse(Payloads.medicG2(START, new int[]{2, 1, 0}), MedicTagType.G2_MEDIC_TAG_TYPE);
        assertTrue(new JSONObject(g2.getJSON()).isNull("latest_temperature"));
        try {
            g2.getLatestTemperature();
            fail();
        } catch (TemperatureUnavailableException expected) {
        }
    }

    @Test
    public void btleCountersKeepTheirOwnMeaning() throws Exception {
        // 10 x 256 active minutes now, 2 x 256 at start; 30 started days as seconds.
        ECMMessage m = parse(Payloads.btle(false, START, null, new int[]{70}, "0001|ECBT"),
                MedicTagType.NFC_ECAP_BTLE_TAG_TYPE);
        assertEquals(2560, m.getActiveMinuteCount());
        assertEquals(512, m.getStartActiveMinuteCount());
        // 30 * 86400 = 2,592,000 seconds, compared as a Long.
        assertEquals(Long.valueOf(30L * 86400), m.getMaxStartedExpirationDayCount());
    }

    @Test
    public void unsupportedFirmwareAndProductAreRefused() {
        assertRefused(Payloads.medicG2(START, new int[]{3, 0, 0}), MedicTagType.NFC_G2_MEDIC_TAG_TYPE,
                IncompatibleFirmwareVersionException.class);
        byte[] btle = Payloads.btle(true, START, new int[]{1}, new int[]{70}, "0001|MEDBT");
        // Byte 1 is set to 9. When the same array is parsed as UNKNOWN_TAG_TYPE, it is refused as
        // unsupported even though its firmware byte is also bad, so the product decides the
        // outcome first.
        btle[1] = 9;
        assertRefused(btle, MedicTagType.NFC_MEDIC_BTLE_TAG_TYPE, IncompatibleFirmwareVersionException.class);
        assertRefused(btle, MedicTagType.UNKNOWN_TAG_TYPE, UnsupportedECMException.class);
    }

    /**
     * Compares the class with equals, so a subclass of the expected exception fails the test; any
     * exception that is not a FatalParsingException propagates and also fails it.
     */
    private static void assertRefused(byte[] payload, MedicTagType type, Class<?> refusal) {
        try {
            parse(payload, type);
            fail("parsed " + type);
        } catch (FatalParsingException e) {
            assertEquals(refusal, e.getClass());
        }
    }

    @Test
    public void corruptDataIsReportedByWhatIsCorrupt() throws Exception {
        // Each case flips bits in a fresh clone of this one good eCap BTLE payload, so only one
        // field is damaged at a time.
        byte[] good = Payloads.btle(false, START, null, new int[]{70, 785}, "0001|ECBT");
        assertCorrupt(good, 72, 0xC0, StateCorruptionException.class);             // EEPROM status
        assertCorrupt(good, 24, 0x01, ECMIDCorruptedException.class);               // tag ID CRC
        assertCorrupt(good, Payloads.BTLE_DIG_SIG, 0x01, DoseDataCorruptedException.class);
        // The byte three from the end must fall in the clinical metadata, which this test expects
        // at the tail of the payload.
        assertCorrupt(good, good.length - 3, 0x01, ClinicalMetadataCorruptionException.class);

        try {
            // A payload cut to its first 100 bytes must be refused as incomplete, and an empty
            // array as a null message.
            ECMMessageFactory.getInstance().getECMData(Arrays.copyOf(good, 100), READ_TIME);
            fail();
        } catch (IncompleteMessageException expected) {
        }
        try {
            ECMMessageFactory.getInstance().getECMData(new byte[0], READ_TIME);
            fail();
        } catch (NullMessageException expected) {
        }

        // A G2 tag whose event signature does not match keeps its events out and says so.
        byte[] g2 = Payloads.medicG2(START, new int[]{2, 2, 1});
        // Flipping the low bit of byte 186 breaks the G2 event signature. Unlike the BTLE cases,
        // parsing still succeeds, and the damage shows only through isTagDataSane, the empty event
        // list and the JSON flag.
        g2[186] ^= 0x01;
        ECMMessage m = parse(g2, MedicTagType.NFC_G2_MEDIC_TAG_TYPE);
        assertFalse(m.isTagDataSane());
        assertTrue(m.getDoseEvents().isEmpty());
        assertTrue(new JSONObject(m.getJSON()).getBoolean("tag_data_corrupted"));
    }

    private static void assertCorrupt(byte[] good, int at, int flip, Class<?> expected) throws Exception {
        byte[] bad = good.clone();
        // flip is an int mask narrowed to a byte, so 0xC0 toggles the top two bits of the byte.
        bad[at] ^= (byte) flip;
        try {
            ECMMessageFactory.getInstance().getECMData(bad, READ_TIME);
            fail("no " + expected.getSimpleName());
        } catch (Exception e) {
            // Catches every Exception so that the class comparison reports a wrong exception type
            // as well as a missing one.
            assertEquals(expected, e.getClass());
        }
    }
}
