/*
 * Formatting helpers for debug text: one line per dynamic buffer tagged with its sanity state,
 * fixed-width binary strings, and Pass/Fail or Yes/No labels.
 */
package imc.tag;

import imc.tag.MedicDynamicBuffer.MedicDynamicBufferInfo;

import java.util.Locale;

public class ECMMessageUtils {
	/**
	 * Placeholder printed wherever a value is missing.
	 */
	public static String NULL_STR = "--";
	
	/**
	 * Builds one line with the name right-aligned to 26 characters. The tag is (s ) for sane, (rs)
	 * for recovered and sane, and (ns) for not sane, missing bytes or a failed decode.
	 */
	public static String generateBufferDebug(String name, MedicDynamicBufferInfo info) {
		StringBuilder returnString = new StringBuilder();
		
		if (info == null) {
			return String.format(Locale.US, "%26s: %s\n", name, handleNullString(null));
		}

		String str = null;
		if (info.getBufferBytes() == null) {
			str = handleNullString(info.getBufferStr());
			returnString.append(String.format(Locale.US, "%26s: (ns)%s\n", name, str));
			return returnString.toString();
		}
		str = info.getBufferStr();
		if (str == null) {
			returnString.append(String.format(Locale.US, "%26s: (ns)<Buffer Decode Error>\n", name));
		} else if (info.isBufferRecovered()) {
			if (info.isBufferSane()) {
				returnString.append(String.format(Locale.US, "%26s: (rs)%s\n", name, str));
			} else {
				returnString.append(String.format(Locale.US, "%26s: (ns)%s\n", name, str));
			}
		} else {
			if (info.isBufferSane()) {
				returnString.append(String.format(Locale.US, "%26s: (s )%s\n", name, str));
			} else {
				returnString.append(String.format(Locale.US, "%26s: (ns)%s\n", name, str));
			}
		}
		
		return returnString.toString();
	}
	
	/**
	 * Pads with 24 zeros and keeps the last bitCount characters, so value 5 with bitCount 8 gives
	 * 00000101. Wider values keep only their low bits, and a bitCount beyond the padded length
	 * throws StringIndexOutOfBoundsException.
	 */
	public static String convertIntegerToBinaryString(final int value, int bitCount) {
		String binary = "000000000000000000000000" + Integer.toBinaryString(value);
		return(binary.substring(binary.length() - bitCount));
	}
	
	private static String handleNullString(String str) {
		if (str == null) {
			return NULL_STR;
		}
		return str;
	}
	
	public static String convertBooleanToPassFailString(boolean flag) {
		String retVal = "Fail";
		if (flag) {
			retVal = "Pass";
		}
		return retVal;
	}
	
	public static String convertBooleanToYesNoString(boolean flag) {
		String retVal = "No";
		if (flag) {
			retVal = "Yes";
		}
		return retVal;
	}
}
