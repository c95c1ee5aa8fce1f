// Stand-in for the NFC tag of a medication package: answers the reader's IsoDep frames from its memory.
package standin;

import com.nortafen.lib.medicnfc.IMCNFCResultsIsoDep;

import imc.tag.MedicTagType;
import imc.tag.security.CRC;
import imc.tag.security.NFCCommAuthentication;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.TreeMap;

/**
 * The tag holds its 48-bit id and its memory; the memory is the message the reader assembles from
 * packets. A reader frame is 6 host-ID bytes, 8 authentication bytes, a command code and its input.
 * The manifest command (0x0F) takes an 8-byte host challenge, answers it and opens a session with a
 * new challenge request; every later frame must carry the response to that request, as
 * NFCCommAuthentication computes it. The packet command (0x10) gives packet n of the memory with
 * the session number, which changes whenever the memory does. A G2 Medic tag (medicG2) also takes
 * start, stop, buffer upload and echo; any tag takes echo. Command replies are the return code,
 * 14 overhead bytes (tag id, authentication bytes) and the command output.
 */
public class StandInTag {

    public static final int PACKET_DATA_BYTES = 128;

    private static final int MANIFEST = 0x0F, PACKET = 0x10;
    private static final int START = 0x01, STOP = 0x02, ECHO = 0x11, UPLOAD_BUFFERS = 0x1C;
    private static final byte OK = 0x00, INVALID_COMMAND = 0x02, TAG_STATE = 0x03,
            INPUT_NOT_VALID = 0x08, AUTHENTICATION_FAILED = 0x09;

    // G2 Medic memory (firmware 2.1.0 and later) at the offsets MedicG2PayloadParser reads.
    private static final int G2_STATUS = 10, G2_EEPROM_CHECKSUM = 19, G2_TAG_ID_CHECKSUM = 21,
            G2_BUFFERS_PRESENT = 39, G2_LINE_MAP = 52, G2_EEPROM = 100, G2_MAX_USER_DAY_RUN = 112,
            G2_CONFIG_CHECKSUM = 128, G2_LINE_ENABLE = 130, G2_BUFFER_LENGTHS = 149,
            G2_STOP_GC = 163, G2_STOP_TS = 166, G2_EVENT_SIGNATURE = 186, G2_START_TS = 196,
            G2_EVENTS = 228;
    private static final int G2_START_BIT = 0x0002, BUFFERS_WITH_START = 0x04, BUFFER_COUNT = 10;

    private static final SecureRandom RANDOM = new SecureRandom();

    private final long mTagId;
    private final MedicTagType mType;
    private byte[] mMemory;
    private boolean mG2;
    private final TreeMap<Integer, byte[]> mBuffers = new TreeMap<>();
    private int mSession = 1;
    private long mChallengeRequest = -1;
    private int mCorruptPacket = -1;

    public StandInTag(long tagId, MedicTagType type, byte[] memory) {
        mTagId = tagId & 0xFFFFFFFFFFFFL;
        mType = type;
        mMemory = memory;
    }

    /**
     * A configured, not yet started G2 Medic tag (firmware 2.2.1, data API 1) whose lines 1 to
     * lineCount map to doses 1 to lineCount.
     */
    public static StandInTag medicG2(long tagId, int lineCount) {
        byte[] m = new byte[G2_EVENTS];
        m[0] = 2; m[1] = 2; m[2] = 1;
        m[4] = 1;
        m[7] = 1;
        m[8] = 48; m[9] = 32;
        put(m, G2_TAG_ID_CHECKSUM, CRC.GenerateChecksumCRC16(idBytes(tagId)), 2);
        put(m, G2_MAX_USER_DAY_RUN, 30, 2);
        for (int line = 1; line <= lineCount; line++) {
            m[G2_LINE_MAP + line - 1] = (byte) line;
            m[G2_LINE_ENABLE + (line - 1) / 8] |= 0x80 >> ((line - 1) % 8);
        }
        byte[] config = new byte[54];
        System.arraycopy(m, G2_LINE_ENABLE, config, 0, 6);
        System.arraycopy(m, G2_LINE_MAP, config, 6, 48);
        put(m, G2_CONFIG_CHECKSUM, CRC.GenerateChecksumCRC16(config), 2);
        put(m, G2_STOP_GC, 0xFFFFFF, 3);
        StandInTag tag = new StandInTag(tagId, MedicTagType.NFC_G2_MEDIC_TAG_TYPE, m);
        tag.mG2 = true;
        tag.layoutG2();
        return tag;
    }

    /** The NFC-A id the phone sees, and the historical bytes: both the 6 id bytes. */
    public byte[] getIdBytes() {
        return idBytes(mTagId);
    }

    public synchronized boolean isStarted() {
        return mG2 && (get(mMemory, G2_STATUS, 2) & G2_START_BIT) != 0;
    }

    /** From now on packet n goes out with every data byte inverted, as over a noisy link. */
    public synchronized void corruptPacket(int n) {
        mCorruptPacket = n;
    }

    /**
     * Writes dynamic buffer index (0 package ID, 1 kit ID, 2 subject ID, 3 site ID, 4 study ID,
     * 5 and 6 custom data, 7 config label, 8 ECM label, 9 manufacturer info) as the tag stores an
     * uploaded one: length byte, UTF-8 text, CRC-16.
     */
    public synchronized void writeBuffer(int index, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        byte[] record = new byte[bytes.length + 3];
        record[0] = (byte) record.length;
        System.arraycopy(bytes, 0, record, 1, bytes.length);
        put(record, record.length - 2, CRC.GenerateChecksumCRC16(record, 0, record.length - 2), 2);
        storeBuffer(index, record);
        layoutG2();
    }

    public synchronized byte[] transceive(byte[] frame) {
        if (frame.length < 15) {
            return new byte[] { INVALID_COMMAND };
        }
        int code = frame[14] & 0xFF;
        byte[] input = Arrays.copyOfRange(frame, 15, frame.length);
        if (code == MANIFEST) {
            return manifest(input);
        }
        byte[] auth = Arrays.copyOfRange(frame, 6, 14);
        if (mChallengeRequest < 0
                || !Arrays.equals(auth, NFCCommAuthentication.generateChallengeResponse(mTagId, mChallengeRequest))) {
            return new byte[] { AUTHENTICATION_FAILED };
        }
        if (code == PACKET) {
            return input.length < 1 ? new byte[] { INPUT_NOT_VALID } : packet(input[0] & 0xFF);
        }
        byte result;
        byte[] output = new byte[0];
        if (code == ECHO) {
            output = input;
            result = OK;
        } else if (!mG2) {
            result = INVALID_COMMAND;
        } else if (code == START) {
            result = start(input);
        } else if (code == STOP) {
            result = stop(input);
        } else if (code == UPLOAD_BUFFERS) {
            result = writeBuffers(input, 1) ? OK : INPUT_NOT_VALID;
        } else {
            result = INVALID_COMMAND;
        }
        if (result != OK) {
            return new byte[] { result };
        }
        if (code != ECHO) {
            layoutG2();
        }
        byte[] reply = new byte[IMCNFCResultsIsoDep.TAG_COMMAND_OVERHEAD_BYTE_COUNT + output.length];
        System.arraycopy(getIdBytes(), 0, reply, 1, 6);
        System.arraycopy(auth, 0, reply, 7, 8);
        System.arraycopy(output, 0, reply, IMCNFCResultsIsoDep.TAG_COMMAND_OVERHEAD_BYTE_COUNT, output.length);
        return reply;
    }

    private byte[] manifest(byte[] hostChallenge) {
        if (hostChallenge.length < 8) {
            return new byte[] { INPUT_NOT_VALID };
        }
        mChallengeRequest = RANDOM.nextInt() & 0xFFFFFFFFL;
        byte[] reply = new byte[49];
        put(reply, 1, mTagId, 6);
        reply[7] = (byte) mType.getProtocolVersion();
        reply[8] = (byte) mType.getProductVersion();
        reply[9] = (byte) mSession;
        System.arraycopy(mMemory, 0, reply, 16, 3);
        reply[20] = 1;
        put(reply, 21, packetCount(), 2);
        put(reply, 23, mChallengeRequest, 4);
        put(reply, 39, isStarted() ? 1 : 0, 2);
        // The reader checks this against its challenge stepped 32 times through the LFSR.
        long a = lfsr32(get(hostChallenge, 0, 4));
        long b = lfsr32(get(hostChallenge, 4, 4));
        System.arraycopy(sealForReader(a, b), 0, reply, 41, 8);
        return reply;
    }

    private int packetCount() {
        return (mMemory.length + PACKET_DATA_BYTES - 1) / PACKET_DATA_BYTES;
    }

    private byte[] packet(int n) {
        if (n >= packetCount()) {
            return new byte[] { INPUT_NOT_VALID };
        }
        int from = n * PACKET_DATA_BYTES;
        int to = Math.min(mMemory.length, from + PACKET_DATA_BYTES);
        byte[] reply = new byte[2 + to - from];
        reply[1] = (byte) mSession;
        System.arraycopy(mMemory, from, reply, 2, to - from);
        if (n == mCorruptPacket) {
            for (int i = 2; i < reply.length; i++) {
                reply[i] = (byte) ~reply[i];
            }
        }
        return reply;
    }

    // Start: timestamp, flags, 27 bytes of start configuration, day count offset, then buffers.
    private byte start(byte[] input) {
        if (input.length < 34 || isStarted()) {
            return input.length < 34 ? INPUT_NOT_VALID : TAG_STATE;
        }
        if ((input[4] & BUFFERS_WITH_START) != 0 && !writeBuffers(input, 34)) {
            return INPUT_NOT_VALID;
        }
        put(mMemory, G2_STATUS, get(mMemory, G2_STATUS, 2) | G2_START_BIT, 2);
        System.arraycopy(input, 0, mMemory, G2_START_TS, 4);
        put(mMemory, G2_STOP_TS, 0, 4);
        put(mMemory, G2_STOP_GC, 0xFFFFFF, 3);
        return OK;
    }

    // Stop: timestamp and ten configuration bytes.
    private byte stop(byte[] input) {
        if (input.length < 4 || !isStarted()) {
            return input.length < 4 ? INPUT_NOT_VALID : TAG_STATE;
        }
        put(mMemory, G2_STATUS, get(mMemory, G2_STATUS, 2) & ~G2_START_BIT, 2);
        System.arraycopy(input, 0, mMemory, G2_STOP_TS, 4);
        put(mMemory, G2_STOP_GC, 0, 3);
        return OK;
    }

    // Upload records from offset on: buffer index, then length byte, text, CRC-16; 0xFF ends them.
    private boolean writeBuffers(byte[] input, int offset) {
        int i = offset;
        while (i < input.length && (input[i] & 0xFF) != 0xFF) {
            int index = input[i] & 0xFF;
            int length = i + 1 < input.length ? input[i + 1] & 0xFF : 0;
            if (length < 3 || i + 1 + length > input.length) {
                return false;
            }
            byte[] record = Arrays.copyOfRange(input, i + 1, i + 1 + length);
            if (CRC.GenerateChecksumCRC16(record, 0, length - 2) != get(record, length - 2, 2)) {
                return false;
            }
            storeBuffer(index, record);
            i += 1 + length;
        }
        return true;
    }

    private void storeBuffer(int index, byte[] record) {
        if (index < BUFFER_COUNT) {
            mBuffers.put(index, record);
        }
    }

    // Rebuilds a G2 memory after a change: buffers, their lengths and present bits, the sealed
    // event data CRC, the EEPROM checksum; the session moves on.
    private void layoutG2() {
        if (!mG2) {
            return;
        }
        byte[] m = Arrays.copyOf(mMemory, G2_EVENTS);
        ByteArrayOutputStream buffers = new ByteArrayOutputStream();
        int present = 0;
        for (int i = 0; i < BUFFER_COUNT; i++) {
            byte[] record = mBuffers.get(i);
            m[G2_BUFFER_LENGTHS + i] = (byte) (record == null ? 0 : record.length);
            if (record != null) {
                present |= 1 << (BUFFER_COUNT - 1 - i);
                buffers.write(record, 0, record.length);
            }
        }
        put(m, G2_BUFFERS_PRESENT, present, 2);
        long startTs = get(m, G2_START_TS, 4);
        long stopTs = get(m, G2_STOP_TS, 4);
        long stopGc = get(m, G2_STOP_GC, 3);
        if (startTs != 0) {
            ByteArrayOutputStream crcInput = new ByteArrayOutputStream();
            crcInput.write(m, G2_START_TS, 4);
            if (stopTs != 0) {
                crcInput.write(m, G2_STOP_TS, 4);
            }
            if (stopTs != 0 || stopGc != 0xFFFFFF) {
                crcInput.write(m, G2_STOP_GC, 3);
            }
            long crc = CRC.GenerateChecksumCRC16(crcInput.toByteArray());
            System.arraycopy(sealForReader(crc << 16, crc), 0, m, G2_EVENT_SIGNATURE, 8);
        } else {
            Arrays.fill(m, G2_EVENT_SIGNATURE, G2_EVENT_SIGNATURE + 8, (byte) 0);
        }
        int sum = 0;
        for (int i = G2_EEPROM; i < G2_EVENTS; i++) {
            sum += m[i] & 0xFF;
        }
        put(m, G2_EEPROM_CHECKSUM, sum, 2);
        byte[] tail = buffers.toByteArray();
        mMemory = Arrays.copyOf(m, m.length + tail.length);
        System.arraycopy(tail, 0, mMemory, m.length, tail.length);
        mSession = (mSession % 255) + 1;
    }

    /**
     * The inverse of NFCCommAuthentication.decode: its rounds run forwards with the round table the
     * reader holds, so that the reader's decode gives back (a, b).
     */
    static byte[] sealForReader(long a, long b) {
        long[][] rounds = (long[][]) reflect("_CommLFSRCalculatedValueArray");
        long y = a & 0xFFFFFFFFL;
        long z = b & 0xFFFFFFFFL;
        for (long[] round : rounds) {
            y = (y + (mix(z) ^ round[0])) & 0xFFFFFFFFL;
            z = (z + (mix(y) ^ round[1])) & 0xFFFFFFFFL;
        }
        byte[] out = new byte[8];
        put(out, 0, y, 4);
        put(out, 4, z, 4);
        return out;
    }

    private static long mix(long v) {
        return (((v << 4) ^ (v >> 5)) + v) & 0xFFFFFFFFL;
    }

    private static long lfsr32(long value) {
        try {
            Method step = NFCCommAuthentication.class.getDeclaredMethod("getNextLFSRValue", long.class);
            step.setAccessible(true);
            for (int i = 0; i < 32; i++) {
                value = (Long) step.invoke(null, value);
            }
            return value;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object reflect(String field) {
        try {
            Field f = NFCCommAuthentication.class.getDeclaredField(field);
            f.setAccessible(true);
            return f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] idBytes(long id) {
        byte[] b = new byte[6];
        put(b, 0, id, 6);
        return b;
    }

    private static void put(byte[] b, int at, long value, int n) {
        for (int i = 0; i < n; i++) {
            b[at + i] = (byte) (value >> (8 * (n - 1 - i)));
        }
    }

    private static long get(byte[] b, int at, int n) {
        long v = 0;
        for (int i = 0; i < n; i++) {
            v = (v << 8) | (b[at + i] & 0xFF);
        }
        return v;
    }
}
