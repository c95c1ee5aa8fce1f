/*
 * Builds a JSON object text by appending key/value pairs to a growing string, with each put
 * returning the builder for chaining. Each put first writes the separator left by the previous
 * call, then sets it to a comma, so the first pair has none. Null values become JSON null, and
 * nested builders or lists of builders are inlined through their toString. Keys are inserted
 * verbatim; only String values pass through escape.
 */
package imc.tag.exports;

import java.util.ArrayList;

public class JSONBuilder {

	private String mJsonString;
	private String mSeporator;

	public JSONBuilder() {
		mJsonString = "";
		mSeporator = "";
	}

	/**
	 * An empty list gives "key":[]. Items are joined by commas, so two builders give
	 * [{...},{...}].
	 */
	public JSONBuilder put(String key, ArrayList<JSONBuilder> list) {
		if (list != null) {
			String valuesString = "";
			String seporator = "";
			for (JSONBuilder item : list) {
				valuesString += seporator + item.toString();
				seporator = ",";
			}
			mJsonString += mSeporator + "\"" + key + "\":[" + valuesString + "]";
		} else {
			mJsonString += mSeporator + "\"" + key + "\":null";
		}

		mSeporator = ",";
		return this;
	}

	public JSONBuilder put(String key, String value) {
		if (value != null) {
			mJsonString += mSeporator + "\"" + key + "\":\"" + escape(value) + "\"";
		} else {
			mJsonString += mSeporator + "\"" + key + "\":null";
		}
		mSeporator = ",";
		return this;
	}

	public JSONBuilder put(String key, Boolean value) {
		if (value != null) {
			mJsonString += mSeporator + "\"" + key + "\":" + (value ? "true" : "false");
		} else {
			mJsonString += mSeporator + "\"" + key + "\":null";
		}
		mSeporator = ",";
		return this;
	}


	public JSONBuilder put(String key, Integer value) {
		if (value != null) {
			mJsonString += mSeporator + "\"" + key + "\":" + value;
		} else {
			mJsonString += mSeporator + "\"" + key + "\":null";
		}
		mSeporator = ",";
		return this;
	}

	public JSONBuilder put(String key, Long value) {
		if (value != null) {
			mJsonString += mSeporator + "\"" + key + "\":" + value;
		} else {
			mJsonString += mSeporator + "\"" + key + "\":null";
		}
		mSeporator = ",";
		return this;
	}

	/**
	 * Written through Float.toString, so 1.5f gives 1.5 and 1e10f gives 1.0E10, unquoted.
	 */
	public JSONBuilder put(String key, Float value) {
		if (value != null) {
			mJsonString += mSeporator + "\"" + key + "\":" + value;
		} else {
			mJsonString += mSeporator + "\"" + key + "\":null";
		}
		mSeporator = ",";
		return this;
	}

	public JSONBuilder put(String key, Short value) {
		if (value != null) {
			mJsonString += mSeporator + "\"" + key + "\":" + value;
		} else {
			mJsonString += mSeporator + "\"" + key + "\":null";
		}
		mSeporator = ",";
		return this;
	}

	public JSONBuilder put(String key, JSONBuilder value) {
		if (value != null) {
			mJsonString += mSeporator + "\"" + key + "\":" + value.toString();
		} else {
			mJsonString += mSeporator + "\"" + key + "\":null";
		}

		mSeporator = ",";
		return this;
	}

	/**
	 * Wraps the current pairs in braces without changing state, so it can be called mid-build and
	 * repeatedly.
	 */
	@Override
	public String toString() {
		return "{" + mJsonString + "}";
	}

	private static String escape(String value) {
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				case '"': sb.append("\\\""); break;
				case '\\': sb.append("\\\\"); break;
				case '\b': sb.append("\\b"); break;
				case '\f': sb.append("\\f"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '\t': sb.append("\\t"); break;
				default:
					if (c < 0x20 || c == '\u2028' || c == '\u2029') {
						sb.append(String.format("\\u%04x", (int) c));
					} else {
						sb.append(c);
					}
			}
		}
		return sb.toString();
	}

}
