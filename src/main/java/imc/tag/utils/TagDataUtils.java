package imc.tag.utils;

/**
 * Tag label helpers. A tag label is stored in the 12 EPC ID bytes as 16 six-bit characters
 * (SIXBIT: code + 0x20, i.e. ' ' to '_'), first character in the top bits of the first byte.
 */
public class TagDataUtils {

    /**
     * Unpacks the six-bit characters and drops trailing spaces, e.g. the codes 0x21 0x22 then
     * spaces give "AB".
     */
    public static String DecompressTagLabel(byte[] packed) {
        StringBuilder label = new StringBuilder();
        int bits = 0;
        int bitCount = 0;
        for (byte b : packed) {
            bits = (bits << 8) | (b & 0xFF);
            bitCount += 8;
            while (bitCount >= 6) {
                bitCount -= 6;
                label.append((char) (((bits >> bitCount) & 0x3F) + 0x20));
            }
        }
        int end = label.length();
        while (end > 0 && label.charAt(end - 1) == ' ') {
            end--;
        }
        return label.substring(0, end);
    }
}
