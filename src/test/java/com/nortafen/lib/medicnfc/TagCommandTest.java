package com.nortafen.lib.medicnfc;

import static com.nortafen.lib.medicnfc.TagReadTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.nortafen.lib.medicnfc.tagmessage.TagCommandReturnCode;
import com.nortafen.lib.medicnfc.tagmessage.manifest.TagMessageManifest;

import imc.command.COMMAND_TYPE;
import imc.command.MedicDynamicBufferUploadData;
import imc.tag.ECMMessage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import standin.ShadowStandInIsoDep;
import standin.StandInTag;

// Start, stop, buffer upload and echo sent to a tag from a command screen.
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, shadows = ShadowStandInIsoDep.class)
public class TagCommandTest {

    /**
     * Records the last read message and the last command's result; every other callback does
     * nothing.
     */
    public static class Commander extends MedicCommandAppCompalActivity {
        /**
         * Volatile, so values written on another thread are seen by the polling loop in await.
         */
        volatile ECMMessage read;
        volatile COMMAND_TYPE command;
        volatile ErrorCode error;
        volatile boolean performed;
        volatile ECMMessage after;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light);
            super.onCreate(savedInstanceState);
        }

        @Override public void commandResultMessage(ErrorCode type, ErrorCode code, JSONObject data, ECMMessage m) {
            read = m;
        }
        @Override public void commandResultCommand(ErrorCode type, TagCommandReturnCode code, COMMAND_TYPE c,
                boolean done, ECMMessage m) {
            error = type;
            performed = done;
            after = m;
            command = c;
        }
        @Override public void messageError(ErrorCode type, Exception e) { }
        @Override public void onTagWithdraw() { }
        @Override public void displayManifest(ErrorCode type, TagMessageManifest manifest) { }
        @Override public void onProgressUpdate(String id, int current, int total, boolean bar) { }
        @Override public void onMessageCommandCanceled() { }
        @Override protected void noNfcHardwareDetected() { }
        @Override protected void trueTimeSetup() { }
        @Override protected void discoveredTagMessage() { }
        @Override protected void onNfcHardwareEnabled(boolean enabled) { }
        @Override protected void onTimeZoneChanged() { }
    }

    private ActivityController<Commander> screen;

    @After
    public void leave() {
        ShadowStandInIsoDep.takeAway();
        screen.pause().stop().destroy();
    }

    /**
     * Clears command first so await waits for this command's own answer and not the previous one.
     * It then checks the command type, NO_ERROR and that the tag reported the command as
     * performed.
     */
    private void send(Runnable command, COMMAND_TYPE type) throws InterruptedException {
        Commander c = screen.get();
        c.command = null;
        command.run();
        await(() -> c.command != null);
        assertEquals(type, c.command);
        assertEquals(ErrorCode.NO_ERROR, c.error);
        assertTrue(c.performed);
    }

    @Test
    public void uploadStartStopAndEchoAreDoneByTheTag() throws Exception {
        ShadowStandInIsoDep.nfcOn();
        screen = Robolectric.buildActivity(Commander.class).setup();
        Commander c = screen.get();
        StandInTag tag = StandInTag.medicG2(0x000102030405L, 28);
        ShadowStandInIsoDep.tap(screen, tag);
        // Commands are sent only after the tap's read has reached commandResultMessage.
        await(() -> c.read != null);

        // Only the first and third arguments are set; the third, S-7, comes back as the patient ID
        // after the upload.
        MedicDynamicBufferUploadData ids = new MedicDynamicBufferUploadData("PKG-1", null, "S-7", null, null,
                null, null, null, null, null, null);
        send(() -> c.uploadMultibuffer(ids, false), COMMAND_TYPE.UPLOAD_MULTI_BUFFER);
        assertEquals("S-7", c.after.getPatientID());

        send(() -> c.startCommand(null, ids, false), COMMAND_TYPE.START);
        assertTrue(c.after.isECMStarted());
        assertTrue(tag.isStarted());

        send(() -> c.stopCommand(null), COMMAND_TYPE.STOP);
        assertFalse(c.after.isECMStarted());
        assertFalse(tag.isStarted());

        send(() -> c.echoCommand(new byte[] { 1, 2, 3 }), COMMAND_TYPE.ECHO);
        // Echo succeeds but hands back no message, so after is set to null.
        assertNull(c.after);
    }
}
