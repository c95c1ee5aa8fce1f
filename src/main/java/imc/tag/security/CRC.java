/*
 * Computes a 16-bit CRC over a run of bytes held as int[], byte[] or ArrayList<Byte>, and also
 * offers a helper that swaps neighbouring byte pairs. The whole-buffer forms delegate to the
 * ranged forms. Those run the same bitwise loop and differ only in how they fetch each byte. The
 * result comes back in the low 16 bits of an int, with no final XOR.
 */
package imc.tag.security;

import java.util.ArrayList;

public class CRC {
    // CRC-16/CCITT: polynomial 0x1021, initial value 0xFFFF, MSB first.
    public static int GenerateChecksumCRC16(int[] RawBuffer) {
        return GenerateChecksumCRC16(RawBuffer, 0, RawBuffer.length);
    }

    public static int GenerateChecksumCRC16(byte[] RawBuffer) {
        return GenerateChecksumCRC16(RawBuffer, 0, RawBuffer.length);
    }

    public static int GenerateChecksumCRC16(ArrayList<Byte> RawBuffer) {
        return GenerateChecksumCRC16(RawBuffer, 0, RawBuffer.size());
    }

    /**
     * Entries are used as given, without masking, so each must lie in 0..255 for the result to
     * match the byte[] form. Larger or negative values change the top-bit test on the first pass
     * through the bit loop.
     */
    public static int GenerateChecksumCRC16(int[] RawBuffer, int offset, int length) {
        int lPolynom = 0x1021;
        int lAccumulator = 0xFFFF;

        for (int i = offset; i < (offset + length); i++) {
            int lByte = RawBuffer[i];
            for (int j = 0; j < 8; j++) {
                if ((lAccumulator >> 15 ^ lByte >> 7) > 0) {
                    lAccumulator = (lAccumulator << 1)^ lPolynom;
                }
                else
                {
                    lAccumulator = (lAccumulator << 1);
                }
                // Masking back to 16 bits after each shift keeps bit 15 meaningful for the next
                // test.
                lAccumulator = 0xFFFF & lAccumulator;
                lByte = (0xFF & (lByte << 1));
            }
        }

        return lAccumulator;
    }
    /**
     * Masks each signed byte with 0xFF, so -1 feeds in as 255. Over the ASCII bytes of "123456789"
     * the result is 0x29B1, the standard check value for these parameters.
     */
    public static int GenerateChecksumCRC16(byte[] RawBuffer, int offset, int length) {
        int lPolynom = 0x1021;
        int lAccumulator = 0xFFFF;

        for (int i = offset; i < (offset + length); i++) {
            int lByte = RawBuffer[i] & 0xFF;
            for (int j = 0; j < 8; j++) {
                // Shift binds tighter than XOR, so this compares the accumulator's bit 15 with the
                // byte's bit 7, each 0 or 1, and applies the polynomial when they differ. Example:
                // with 0xFFFF and a zero byte the bits differ, giving (0x1FFFE ^ 0x1021) & 0xFFFF
                // = 0xEFDF.
                if ((lAccumulator >> 15 ^ lByte >> 7) > 0) {
                    lAccumulator = (lAccumulator << 1)^ lPolynom;
                }
                else
                {
                    lAccumulator = (lAccumulator << 1);
                }
                lAccumulator = 0xFFFF & lAccumulator;
                lByte = (0xFF & (lByte << 1));    // keep the shifted byte within 8 bits
            }
        }
        return lAccumulator;
    }

    /**
     * Same loop as the byte[] form; a null element in the list makes the unboxing throw.
     */
    public static int GenerateChecksumCRC16(ArrayList<Byte> RawBuffer, int offset, int length) {
        int lPolynom = 0x1021;
        int lAccumulator = 0xFFFF;

        for (int i = offset; i < (offset + length); i++) {
            int lByte = RawBuffer.get(i) & 0xFF;
            for (int j = 0; j < 8; j++) {
                if ((lAccumulator >> 15 ^ lByte >> 7) > 0) {
                    lAccumulator = (lAccumulator << 1)^ lPolynom;
                }
                else
                {
                    lAccumulator = (lAccumulator << 1);
                }
                lAccumulator = 0xFFFF & lAccumulator;
                lByte = (0xFF & (lByte << 1));    // keep the shifted byte within 8 bits
            }
        }
        return lAccumulator;
    }

    /**
     * Returns a new array with each pair of neighbouring bytes exchanged and leaves the input
     * untouched. For example, {1,2,3,4} becomes {2,1,4,3}, which turns 16-bit values from one byte
     * order to the other.
     */
    public static byte[] ByteSwap(byte[] buffer) {
        int len = buffer.length / 2;
        byte[] tmp = new byte[buffer.length];
        for (int i = 0; i < len; ++i) {
            tmp[2 * i] = buffer[2 * i + 1];
            tmp[2 * i + 1] = buffer[2 * i];
        }
        return tmp;
    }
}
