// Example of the NDEF command records of the NFC library, used as another program
// uses it: the Medic and ECap start and stop records, each printed with its bytes, the time it
// carries and its CRC. NFCCommandManager sits in the unnamed package, so this example does too.
// Android's NDEF classes come from the app's host, Robolectric:
//     mvn -B -q test -Dtest=NFCCommandManagerExample
import android.nfc.NdefMessage;

import imc.tag.utils.AppUtils;

import java.time.Instant;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class NFCCommandManagerExample {

    @Test
    public void printStartAndStopRecords() {
        print("Medic start", NFCCommandManager.getMedicStartNDEFMessage());
        print("Medic stop ", NFCCommandManager.getMedicStopNDEFMessage());
        print("ECap start ", NFCCommandManager.getECapStartNDEFMessage());
        print("ECap stop  ", NFCCommandManager.getECapStopNDEFMessage());
    }

    /** The record as written to the tag; its payload is the code, the time, the command's bytes and the CRC. */
    private static void print(String name, NdefMessage message) {
        byte[] p = message.getRecords()[0].getPayload();
        long time = ((p[1] & 0xFFL) << 24) | ((p[2] & 0xFF) << 16) | ((p[3] & 0xFF) << 8) | (p[4] & 0xFF);
        int crc = ((p[p.length - 2] & 0xFF) << 8) | (p[p.length - 1] & 0xFF);
        System.out.println(name + ": record " + AppUtils.bytesToHex(message.toByteArray()) + ", time " + time
                + " (" + Instant.ofEpochSecond(time) + "), CRC " + String.format("%04X", crc));
    }
}
