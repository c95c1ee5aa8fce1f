package imc.certiscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.view.ViewGroup;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import host.Host;
import imc.certiscan.app.SubjectActivity;
import imc.cloud.api.IMCCloudServiceV2;
import imc.tag.Payloads;
import standin.StandInServer;

/** The user taps a package with the app closed, and the package reaches the screen for the role. */
@RunWith(RobolectricTestRunner.class)
public class TagLaunchJobTest {
    /**
     * Stored tag ids begin with this value in decimal plus a dash, which is how uploaded finds the
     * record.
     */
    private static final long PACKAGE = 0xC0FFEE21L;

    @Before
    public void setUp() throws Exception {
        StandInServer.load(new String(Files.readAllBytes(Paths.get(StandInServer.DATA_FILE)), StandardCharsets.UTF_8));
        StandInServer.start();
        Host.install(0, IMCCloudServiceV2.class);
    }

    @After
    public void tearDown() {
        StandInServer.stop();
    }

    @Test
    public void tappedPackageOpensTheAppAndIsHandedToThePatientScreen() throws Exception {
        // The tag is later handed to the screen this login lands on.
        assertTrue(Host.logIn("alice@example.com", "alice-pass-1") instanceof SubjectActivity);

        Activity login = Host.restart(ndefDiscovered(PACKAGE, "C@#MAP@#0"));
        assertTrue(login instanceof LoginActivity);
        // peek leaves the intent in place so that Host.next can still start the activity from it.
        assertTrue(Host.pumpUntil(() -> shadowOf(login).peekNextStartedActivity() != null, 30000));
        Intent handed = shadowOf(login).peekNextStartedActivity();
        assertTrue(handed.hasExtra(com.nortafen.lib.medicnfc.MedicAppCompatActivity.RAW_NDEF_TAG_IMPORT_FROM_INTENT));
        Activity subject = Host.next(login);
        assertTrue(subject instanceof SubjectActivity);

        // The patient's screen takes the package as a scan: it is added and uploaded as hers.
        ViewGroup card = subject.findViewById(R.id.tag_data_widjet_container);
        // Both the card and the upload must appear, since the scan adds the package and then sends
        // it to the cloud.
        assertTrue(Host.pumpUntil(() -> card.getChildCount() > 0 && uploaded(PACKAGE) != null, 30000));
        assertEquals("pt-alice", uploaded(PACKAGE));
    }

    /** The intent Android starts when a tag holding an NDEF text/plain record is tapped. */
    private static Intent ndefDiscovered(long tagId, String configLabel) {
        // Dividing milliseconds by 60000 and then multiplying by 60 gives whole-minute seconds.
        // For example, 1000000125000 ms becomes 16666668 minutes, which is 1000000080 s. That
        // value, moved back GLOBAL_COUNT minutes, is the start.
        long start = System.currentTimeMillis() / 60000 * 60 - Payloads.GLOBAL_COUNT * 60L;
        byte[] payload = Payloads.btle(tagId, true, start, new int[] {1}, new int[] {Payloads.GLOBAL_COUNT - 60}, configLabel);
        // The MIME type matches the type set on the intent, so the manifest's text/plain filter
        // can match it.
        NdefMessage message = new NdefMessage(NdefRecord.createMime("text/plain", payload));
        Bundle ndef = new Bundle();
        ndef.putParcelable(Ndef.EXTRA_NDEF_MSG, message);
        ndef.putInt(Ndef.EXTRA_NDEF_MAXLENGTH, 1024);
        ndef.putInt(Ndef.EXTRA_NDEF_CARDSTATE, Ndef.NDEF_MODE_READ_ONLY);
        ndef.putInt(Ndef.EXTRA_NDEF_TYPE, Ndef.TYPE_4);
        // Big-endian, the low 48 bits of tagId; higher bits are dropped. For PACKAGE, 0xC0FFEE21
        // becomes 00 00 C0 FF EE 21.
        byte[] id = {(byte) (tagId >> 40), (byte) (tagId >> 32), (byte) (tagId >> 24), (byte) (tagId >> 16), (byte) (tagId >> 8), (byte) tagId};
        // The extras bundle at index 0 belongs to the NDEF technology at the same index.
        Tag tag = Tag.createMockTag(id, new int[] {TagTechnology.NDEF}, new Bundle[] {ndef}, 0L);
        Intent intent = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED);
        intent.setType("text/plain");
        intent.putExtra(NfcAdapter.EXTRA_TAG, tag);
        intent.putExtra(NfcAdapter.EXTRA_ID, id);
        intent.putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[] {message});
        // The manifest's filter picks the activity, as Android's does.
        intent.setComponent(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0)
                .activityInfo.getComponentName());
        // The component resolved from the manifest is set on the intent, so the restart opens
        // whichever activity declares the filter.
        return intent;
    }

    /** The participant the cloud stand-in holds the package for, or null before it is uploaded. */
    private static String uploaded(long tagId) {
        JSONArray tags = StandInServer.data().optJSONArray("tags");
        for (int i = 0; i < tags.length(); i++) {
            if (tags.optJSONObject(i).optString("tag_id").startsWith(tagId + "-")) {
                // Returns null when the stored record has no participant_uuid yet, so the polling
                // in the test keeps waiting.
                return tags.optJSONObject(i).optString("participant_uuid", null);
            }
        }
        // Also null when no stored tag id starts with this tag's decimal id and a dash.
        return null;
    }
}
