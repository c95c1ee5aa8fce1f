package com.nortafen.lib.medicnfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.os.Bundle;
import android.os.Looper;

import com.nortafen.lib.medicnfc.tagmessage.manifest.TagMessageManifest;

import imc.tag.ECMMessage;
import imc.tag.Payloads;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import standin.ShadowStandInIsoDep;
import standin.StandInTag;

// A tag is read over IsoDep on a reading screen (manifest, packets, message), presence watched.
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, shadows = ShadowStandInIsoDep.class)
public class TagReadTest {

    /**
     * displayMessage and messageError both set code, so waiting on code ends on success or
     * failure. Only displayMessage sets message.
     */
    public static class Reader extends MedicAppCompatActivity {
        volatile ErrorCode code;
        volatile ECMMessage message;
        volatile boolean withdrawn;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light);
            super.onCreate(savedInstanceState);
        }

        @Override public void displayMessage(ErrorCode type, JSONObject diagnostics, ECMMessage m) {
            code = type;
            message = m;
        }
        @Override public void messageError(ErrorCode type, Exception error) {
            code = type;
        }
        @Override public void onTagWithdraw() {
            withdrawn = true;
        }
        @Override public void displayManifest(ErrorCode type, TagMessageManifest manifest) { }
        @Override public void onProgressUpdate(String id, int current, int total, boolean bar) { }
        @Override public void onMessageCommandCanceled() { }
        @Override protected void noNfcHardwareDetected() { }
        @Override protected void trueTimeSetup() { }
        @Override protected void discoveredTagMessage() { }
        @Override protected void onNfcHardwareEnabled(boolean enabled) { }
        @Override protected void onTimeZoneChanged() { }
    }

    private ActivityController<Reader> screen;

    @Before
    public void open() {
        ShadowStandInIsoDep.nfcOn();
        screen = Robolectric.buildActivity(Reader.class).setup();
    }

    @After
    public void leave() {
        ShadowStandInIsoDep.takeAway();
        screen.pause().stop().destroy();
    }

    /**
     * Polls every 20 ms and idles the main looper each time so posted work runs. It fails with
     * "timed out" once 10 seconds pass without the condition holding. It is package-private and
     * static so TagCommandTest reuses it.
     */
    static void await(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void tappedTagReachesDisplayMessageAndItsWithdrawalIsSeen() throws Exception {
        StandInTag tag = StandInTag.medicG2(0x00A1B2C3D4E5L, 28);
        tag.writeBuffer(2, "SUBJ-0042"); // stored after the first packet
        ShadowStandInIsoDep.tap(screen, tag);
        Reader reader = screen.get();
        await(() -> reader.code != null);

        assertEquals(ErrorCode.NO_ERROR, reader.code);
        assertNotNull(reader.message);
        assertEquals(0x00A1B2C3D4E5L, reader.message.getTagRawID());
        assertEquals("SUBJ-0042", reader.message.getPatientID());
        assertFalse(reader.message.isECMStarted());

        // Withdrawal is not reported while the tag is still present, only after takeAway.
        assertFalse(reader.withdrawn);
        ShadowStandInIsoDep.takeAway();
        await(() -> reader.withdrawn);

        // A second tag: its withdrawal is reported too.
        reader.code = null;
        ShadowStandInIsoDep.tap(screen, StandInTag.medicG2(0x00A1B2C3D4E6L, 28));
        await(() -> reader.code != null);
        assertEquals(0x00A1B2C3D4E6L, reader.message.getTagRawID());
        // withdrawn is reset because Reader never clears it, so the next await sees only this
        // tag's withdrawal.
        reader.withdrawn = false;
        ShadowStandInIsoDep.takeAway();
        await(() -> reader.withdrawn);
    }

    @Test
    public void corruptPacketEndsInTagDataIncorrect() throws Exception {
        StandInTag tag = StandInTag.medicG2(0x00A1B2C3D4E5L, 28);
        tag.corruptPacket(1);
        ShadowStandInIsoDep.tap(screen, tag);
        Reader reader = screen.get();
        await(() -> reader.code != null);

        assertEquals(ErrorCode.TAG_DATA_INCORRECT, reader.code);
        // No message is delivered for the corrupted read, so message keeps its initial null.
        assertNull(reader.message);
    }

    @Test
    public void ndefGetTagMessageGivesTheTagsMessage() {
        // The start time is GLOBAL_COUNT minutes before now (GLOBAL_COUNT * 60 seconds); the
        // remaining arguments are passed as given.
        byte[] payload = Payloads.btle(Payloads.TAG_ID, true, System.currentTimeMillis() / 1000 - Payloads.GLOBAL_COUNT * 60L,
                new int[] {1}, new int[] {60}, "C@#MAP@#0");
        IMCNDEFGetTagMessage get = new IMCNDEFGetTagMessage();
        // The payload is wrapped in one text/plain MIME record. The result is read as soon as
        // process returns, with no looper idling.
        get.process(new IMCNFCResultsNDEF(new NdefMessage(NdefRecord.createMime("text/plain", payload))));

        assertEquals(ErrorCode.NO_ERROR, get.getErrorCode());
        assertEquals(Payloads.TAG_ID, get.getECMMessage().getTagRawID());
    }
}
