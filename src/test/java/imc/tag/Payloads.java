package imc.tag;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import imc.tag.security.CRC;

/**
 * Tag payloads built from the byte layouts the parsers read: one started tag per product with
 * dose events, a package ID and a config label.
 */
public final class Payloads {
    public static final long TAG_ID = 0xA1B2C3D4E5L;
    public static final int GLOBAL_COUNT = 900;
    static final int BTLE_EE = 120;          // BTLE 1.1.0 EE block, after the temperature add-on
    static final int BTLE_DIG_SIG = BTLE_EE + 71;
    static final int BTLE_PAGES = BTLE_EE + 128;
    static final int G2_PACKAGE_BUFFER = 236;  // after two G2 events

    static void put(byte[] b, int at, long v, int n) {
        for (int i = 0; i < n; i++) b[at + i] = (byte) (v >> (8 * (n - 1 - i)));
    }

    private static long f(long x) {
        return (((x & 0x0fffffffL) << 4) ^ ((x & 0xffffffe0L) >> 5)) + x;
    }

    /** Inverse of NFCCommAuthentication.decode as the library holds it (zero round keys). */
    static long[] encode(long y, long z) {
        for (int n = 0; n < 32; n++) {
            y = (y + f(z)) & 0xffffffffL;
            z = (z + f(y)) & 0xffffffffL;
        }
        return new long[]{y, z};
    }

    static void putEncoded(byte[] b, int at, long w0, long w1) {
        long[] e = encode(w0, w1);
        put(b, at, e[0], 4);
        put(b, at + 4, e[1], 4);
    }

    /** The event data signature: the CRC twice, in the high half of word 0 and low half of word 1. */
    static void putSignature(byte[] b, int at, int crc) {
        putEncoded(b, at, (long) crc << 16, crc);
    }

    static int crc(int... values) {
        return CRC.GenerateChecksumCRC16(values);
    }

    static int[] idBytes() {
        return idBytes(TAG_ID);
    }

    static int[] idBytes(long tagId) {
        int[] id = new int[6];
        for (int i = 0; i < 6; i++) id[i] = (int) (tagId >> (40 - 8 * i)) & 0xFF;
        return id;
    }

    /** Version 1 dynamic buffer: size, text, CRC over size and text. Size = text + 3. */
    static int buffer(byte[] b, int at, String text) {
        byte[] t = text.getBytes(StandardCharsets.US_ASCII);
        b[at] = (byte) (t.length + 3);
        System.arraycopy(t, 0, b, at + 1, t.length);
        put(b, at + t.length + 1, CRC.GenerateChecksumCRC16(b, at, t.length + 1), 2);
        return at + t.length + 3;
    }

    /** Version 2 dynamic buffer: size, flags, text padded to even, CRC over the byte-swapped rest. */
    static int bufferV2(byte[] b, int at, String text) {
        byte[] t = text.getBytes(StandardCharsets.US_ASCII);
        int padded = (t.length + 1) & ~1;
        b[at] = (byte) t.length;
        System.arraycopy(t, 0, b, at + 2, t.length);
        put(b, at + padded + 2, CRC.GenerateChecksumCRC16(CRC.ByteSwap(Arrays.copyOfRange(b, at, at + padded + 2))), 2);
        return at + padded + 4;
    }

    static int v1Size(String text) { return text.length() + 3; }

    static int v2Size(String text) { return ((text.length() + 1) & ~1) + 4; }

    /** Medic G2, firmware 2.2.1: lines 1 and 2 enabled, one event on each. */
    static byte[] medicG2(long start, int[] fw) {
        byte[] b = new byte[400];
        b[0] = (byte) fw[0]; b[1] = (byte) fw[1]; b[2] = (byte) fw[2];
        b[4] = 1;                                   // data API 1: event data signature
        put(b, 10, 0x0002, 2);                      // started
        put(b, 13, GLOBAL_COUNT, 3);
        b[16] = 2;                                  // RAM event count
        put(b, 21, crc(idBytes()), 2);
        put(b, 39, 0x0204, 2);                      // package ID and config label buffers
        b[52] = 1; b[53] = 1;                       // line map
        b[102] = 1;                                 // use count
        b[130] = (byte) 0xC0;                       // lines 1 and 2 enabled
        b[149] = (byte) v1Size("PKG-G2");
        b[156] = (byte) v1Size("0009|MEDG2|2");
        put(b, 161, 2, 2);
        put(b, 163, 0xFFFFFF, 3);                   // no stop
        put(b, 196, start, 4);
        putEncoded(b, 228, (1L << 24) | 70, (2L << 24) | 785);
        buffer(b, buffer(b, G2_PACKAGE_BUFFER, "PKG-G2"), "0009|MEDG2|2");
        putSignature(b, 186, crc(startBytes(start, 1, 0, 0, 70, 0, 1, 2, 0, 3, 0x11, 0, 2)));
        put(b, 19, sum(b, 100, 236), 2);
        return Arrays.copyOf(b, G2_PACKAGE_BUFFER + v1Size("PKG-G2") + v1Size("0009|MEDG2|2"));
    }

    /** Medic syringe, firmware 1.0.0: the G2 header, two events, no feedback events. */
    static byte[] medicSyringe(long start) {
        byte[] b = new byte[400];
        b[0] = 1;
        b[4] = 1;
        put(b, 10, 0x0002, 2);
        put(b, 13, GLOBAL_COUNT, 3);
        b[16] = 2;
        put(b, 21, crc(idBytes()), 2);
        put(b, 39, 0x0200, 2);                      // package ID buffer
        b[52] = 1; b[53] = 1;
        b[102] = 1;
        b[130] = (byte) 0xC0;
        b[149] = (byte) v1Size("PKG-SY");
        put(b, 161, 2, 2);
        put(b, 163, 0xFFFFFF, 3);
        put(b, 178, 0xFFFF, 2);                     // feedback checksum of no events
        put(b, 196, start, 4);
        putEncoded(b, 228, (1L << 24) | 70, (2L << 24) | 785);
        buffer(b, 236, "PKG-SY");
        putSignature(b, 186, crc(startBytes(start, 1, 0, 0, 70, 0, 1, 2, 0, 3, 0x11, 0, 2)));
        put(b, 19, sum(b, 100, 236), 2);
        return Arrays.copyOf(b, 236 + v1Size("PKG-SY"));
    }

    /** ECap G2, firmware 2.0.0: three events, the third delta-coded after the two plain ones. */
    static byte[] eCapG2(long start) {
        byte[] b = new byte[400];
        b[0] = 2;
        put(b, 10, 0x0002, 2);
        put(b, 13, GLOBAL_COUNT, 3);
        put(b, 21, crc(idBytes()), 2);
        put(b, 40, 0x0204, 2);
        put(b, 50, 0x3500 * 8 + 137, 3);            // flash write bit address
        b[102] = 1;
        b[149] = (byte) v1Size("PKG-EC");
        b[156] = (byte) v1Size("0001|ECAPG2");
        put(b, 161, 3, 2);
        put(b, 163, 0xFFFFFF, 3);
        put(b, 180, 137, 3);                        // event data bits: 2 x 64 + 9
        put(b, 196, start, 4);
        put(b, 19, sum(b, 100, 228), 2);
        putEncoded(b, 228, 100L << 8, 0);
        putEncoded(b, 236, 400L << 8, 0);
        b[244] = 0x4E;                              // code 2, +, 28: delta 60, so 400 + 300 + 60
        buffer(b, buffer(b, 246, "PKG-EC"), "0001|ECAPG2");
        return Arrays.copyOf(b, 246 + v1Size("PKG-EC") + v1Size("0001|ECAPG2"));
    }

    /**
     * Medic or ECap BTLE, firmware 1.1.0 with temperature, started and recording. The events sit
     * in one EE flash cache page: Medic events are a line byte and a 24-bit count, ECap events
     * (at most two) a 24-bit count.
     */
    static byte[] btle(boolean medic, long start, int[] lines, int[] counts, String configLabel) {
        return btle(TAG_ID, medic, start, lines, counts, configLabel);
    }

    /** As above, for the tag with the given 48-bit id. */
    public static byte[] btle(long tagId, boolean medic, long start, int[] lines, int[] counts, String configLabel) {
        byte[] b = new byte[512];
        b[0] = 1; b[1] = 1; b[2] = 0;
        b[4] = 1;                                   // customization: temperature
        b[11] = (byte) 0x80; b[12] = (byte) (medic ? 5 : 4);
        if (medic) b[16] = 4;                       // grid line count
        for (int i = 0; i < 6; i++) b[18 + i] = (byte) idBytes(tagId)[i];
        put(b, 24, CRC.GenerateChecksumCRC16(CRC.ByteSwap(Arrays.copyOfRange(b, 18, 24))), 2);
        put(b, 62, GLOBAL_COUNT, 3);
        b[90] = (byte) v2Size("PKG-BT");
        b[97] = (byte) v2Size(configLabel);
        put(b, 106, 1548, 2);                       // last resistance ratio
        int e = BTLE_EE;
        put(b, e, 10, 2);                           // active minutes / 256
        put(b, e + 2, 1, 2);                        // use count
        put(b, e + 14, 30, 2);                      // max started expiration days
        b[e + 30] = 4;                              // started, recording
        put(b, e + 42, 3189, 2);                    // global min / max ratios
        put(b, e + 44, 1000, 2);
        b[e + 46] = 0x50;                           // lines 1 and 2 enabled, 3 and 4 disabled
        put(b, e + 64, 0xFFFFFF, 3);
        put(b, e + 94, 2, 2);                       // start active minutes / 256
        put(b, e + 96, start, 4);
        put(b, e + 110, 2373, 2);                   // current use min / max ratios
        put(b, e + 112, 1000, 2);

        int bytesPerEvent = medic ? 4 : 3;
        byte[] plain = new byte[(counts.length * bytesPerEvent + 7) & ~7];
        int[] crcInput = new int[4 + counts.length * bytesPerEvent];
        int[] startBytes = startBytes(start);
        System.arraycopy(startBytes, 0, crcInput, 0, 4);
        for (int i = 0, at = 0; i < counts.length; i++) {
            if (medic) plain[at++] = (byte) lines[i];
            put(plain, at, counts[i], 3);
            at += 3;
        }
        for (int i = 0; i < counts.length * bytesPerEvent; i++) crcInput[4 + i] = plain[i] & 0xFF;
        putSignature(b, BTLE_DIG_SIG, crc(crcInput));

        int page = BTLE_PAGES;
        put(b, page + 6, counts.length * bytesPerEvent * 8, 2);
        for (int i = 0; i < plain.length; i += 8) {
            long[] w = encode(word(plain, i), word(plain, i + 4));
            for (int k = 0; k < 4; k++) {               // the page decoders read words low byte first
                b[page + 8 + i + k] = (byte) (w[0] >> (8 * k));
                b[page + 12 + i + k] = (byte) (w[1] >> (8 * k));
            }
        }
        int end = page + 8 + plain.length;
        put(b, page, CRC.GenerateChecksumCRC16(CRC.ByteSwap(Arrays.copyOfRange(b, page + 2, end))), 2);
        b[89] = (byte) (end - page);               // EE flash cache byte count
        return Arrays.copyOf(b, bufferV2(b, bufferV2(b, end, "PKG-BT"), configLabel));
    }

    private static long word(byte[] b, int at) {
        return ((b[at] & 0xFFL) << 24) | ((b[at + 1] & 0xFFL) << 16) | ((b[at + 2] & 0xFFL) << 8) | (b[at + 3] & 0xFFL);
    }

    private static int[] startBytes(long start, int... rest) {
        int[] r = new int[4 + rest.length];
        for (int i = 0; i < 4; i++) r[i] = (int) (start >> (24 - 8 * i)) & 0xFF;
        System.arraycopy(rest, 0, r, 4, rest.length);
        return r;
    }

    private static int sum(byte[] b, int from, int to) {
        int s = 0;
        for (int i = from; i < to; i++) s += b[i] & 0xFF;
        return s;
    }
}
