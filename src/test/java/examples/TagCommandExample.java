// Example of the tag commands of the NFC library, used as another program uses it:
// a screen of its own extends MedicCommandAppCompalActivity and, for a tag held to the phone,
// sends a buffer upload, start, a second start (which the started tag refuses), stop and echo,
// printing what the tag answered. It runs in the app's host, Robolectric, with the tag stand-in:
//     mvn -B -q test -Dtest=TagCommandExample
package examples;

import android.content.Intent;
import android.os.Bundle;

import com.nortafen.lib.medicnfc.ErrorCode;
import com.nortafen.lib.medicnfc.MedicCommandAppCompalActivity;
import com.nortafen.lib.medicnfc.tagmessage.TagCommandReturnCode;
import com.nortafen.lib.medicnfc.tagmessage.manifest.TagMessageManifest;

import host.Host;
import imc.command.COMMAND_TYPE;
import imc.command.MedicDynamicBufferUploadData;
import imc.tag.ECMMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.ShadowStandInIsoDep;
import standin.StandInTag;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, shadows = ShadowStandInIsoDep.class)
public class TagCommandExample {

    /** The example's screen: prints the tag it read and the answer to each command. */
    public static class CommandScreen extends MedicCommandAppCompalActivity {
        volatile ECMMessage read;
        volatile COMMAND_TYPE answered;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(androidx.appcompat.R.style.Theme_AppCompat_Light);
            super.onCreate(savedInstanceState);
        }

        @Override public void commandResultMessage(ErrorCode type, ErrorCode code, JSONObject data, ECMMessage m) {
            System.out.println("Read " + m.getECMID() + ": " + type + ", commands " + code + ", started " + m.isECMStarted());
            read = m;
        }
        @Override public void commandResultCommand(ErrorCode type, TagCommandReturnCode code, COMMAND_TYPE command,
                boolean performed, ECMMessage m) {
            System.out.println(command + ": " + type + (code == null ? "" : " (" + code + ")") + ", performed " + performed
                    + (m == null ? "" : ", started " + m.isECMStarted() + ", patient " + m.getPatientID()));
            answered = command;
        }
        @Override public void messageError(ErrorCode type, Exception e) { System.out.println("Error: " + type); }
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

    @Test
    public void sendCommandsToATag() {
        ShadowStandInIsoDep.nfcOn();
        CommandScreen screen = (CommandScreen) Host.start(new Intent(RuntimeEnvironment.getApplication(), CommandScreen.class));
        Host.tap(screen, StandInTag.medicG2(0x000102030405L, 28));
        Host.pumpUntil(() -> screen.read != null, 10000);

        MedicDynamicBufferUploadData buffers = new MedicDynamicBufferUploadData("PKG-1", null, "S-7", null, null,
                null, null, null, null, null, null);
        send(screen, () -> screen.uploadMultibuffer(buffers, false));
        send(screen, () -> screen.startCommand(null, buffers, false));
        send(screen, () -> screen.startCommand(null, buffers, false));
        send(screen, () -> screen.stopCommand(null));
        send(screen, () -> screen.echoCommand(new byte[] { 1, 2, 3 }));
        ShadowStandInIsoDep.takeAway();
    }

    private static void send(CommandScreen screen, Runnable command) {
        screen.answered = null;
        command.run();
        Host.pumpUntil(() -> screen.answered != null, 10000);
    }
}
