package imc.tag.utils;

import java.util.Locale;

/**
 * Time bases and hex helpers shared by the tag messages, parsers and command builders. Tag day
 * counts are whole days after YEAR_2009_DATE_OFFSET_SECONDS; reader times are seconds since the
 * epoch.
 */
public class AppUtils {

    public static final long DAY_IN_SECONDS = 24L * 60L * 60L;

    // 2009-01-01 00:00:00 UTC in seconds since the epoch.
    public static final long YEAR_2009_DATE_OFFSET_SECONDS = 1230768000L;

    /**
     * The phone's time in whole seconds since the epoch.
     */
    public static Long getReaderTime() {
        return System.currentTimeMillis() / 1000L;
    }

    /**
     * Reads a hex string such as "0013" (no prefix); throws NumberFormatException otherwise.
     */
    public static int hexToInt(String hex) {
        return Integer.parseInt(hex, 16);
    }

    /**
     * Two upper-case hex digits per byte, e.g. {0x0A, -1} gives "0AFF".
     */
    public static String bytesToHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(String.format(Locale.US, "%02X", b & 0xFF));
        }
        return sb.toString();
    }

    /**
     * The reverse of bytesToHex. An odd-length string gives null; a non-hex digit throws
     * NumberFormatException.
     */
    public static byte[] hexStringToByteArray(String hex) {
        if (hex.length() % 2 != 0) {
            return null;
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /**
     * A ratio as a percentage with two decimals, e.g. 0.5 gives "50.00"; null gives "N/A".
     */
    public static String formatPercentage(Double ratio) {
        if (ratio == null) {
            return "N/A";
        }
        return String.format(Locale.US, "%.2f", ratio * 100.0);
    }
}
