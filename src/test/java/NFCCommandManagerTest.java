/*
 * Round-trips each start and stop NDEF message through its byte form and checks that it holds a
 * single record of type TNF_UNKNOWN. It also checks the payload layout: a one-byte code, a
 * four-byte big-endian time, a command tail, then a CRC16 over everything before it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import imc.tag.security.CRC;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

// NDEF start/stop command records, as a tag writer sends them, with their CRC.
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class NFCCommandManagerTest {

    @Test
    public void startAndStopRecordsCarryCodeTimestampAndCrc() throws Exception {
        // Both bounds are truncated to whole seconds like the tag time, so the time must fall in
        // [before, after] inclusive.
        long before = System.currentTimeMillis() / 1000;
        NdefMessage[] messages = {
                NFCCommandManager.getMedicStartNDEFMessage(), NFCCommandManager.getECapStartNDEFMessage(),
                NFCCommandManager.getMedicStopNDEFMessage(), NFCCommandManager.getECapStopNDEFMessage() };
        long after = System.currentTimeMillis() / 1000;
        // Tails pair with messages by index: both starts carry four zero bytes and both stops a
        // single 0xFF.
        byte[][] tails = { { 0, 0, 0, 0 }, { 0, 0, 0, 0 }, { (byte) 0xFF }, { (byte) 0xFF } };

        for (int i = 0; i < messages.length; i++) {
            // What a tag receives: the message as written, parsed back.
            NdefRecord[] records = new NdefMessage(messages[i].toByteArray()).getRecords();
            assertEquals(1, records.length);
            assertEquals(NdefRecord.TNF_UNKNOWN, records[0].getTnf());
            byte[] p = records[0].getPayload();
            // Indexes 0 and 1 are the two start messages and use code 2; indexes 2 and 3 are stops
            // and use code 3.
            assertEquals(i < 2 ? 2 : 3, p[0]);
            // Bytes 1 to 4 hold the time, most significant first. The top byte is masked as a
            // long, so a time at or above 2^31 stays positive.
            long time = ((p[1] & 0xFFL) << 24) | ((p[2] & 0xFF) << 16) | ((p[3] & 0xFF) << 8) | (p[4] & 0xFF);
            assertTrue(time >= before && time <= after);
            assertArrayEquals(tails[i], Arrays.copyOfRange(p, 5, p.length - 2));
            int crc = ((p[p.length - 2] & 0xFF) << 8) | (p[p.length - 1] & 0xFF);
            // The CRC covers bytes 0 to length-3 (code, time and tail) and is stored high byte
            // first.
            assertEquals(CRC.GenerateChecksumCRC16(p, 0, p.length - 2), crc);
        }
    }
}
