/*
 * Enumerates the buffer kinds, pairing each constant with a lowercase key string and its own
 * single-bit flag, one power of two per constant.
 */
package imc.tag.MedicDynamicBuffer;

public enum MedicDinamicBufferTypes {
	PACKAGE_ID("package_id", 1 << 0),
	KIT_ID("kit_id", 1 << 1),
	SUBJECT_ID("subject_id", 1 << 2),
	SITE_ID("site_id", 1 << 3),
	STUDY_ID("study_id", 1 << 4),
	CUSTOM_DATA1("custom_data1", 1 << 5),
	CUSTOM_DATA2("custom_data2", 1 << 6),
	CONFIG_LABEL("config_label", 1 << 7),
	ECM_LABEL("ecm_label", 1 << 8),
	MANUFACTURER_INFO("manufacturer_info", 1 << 9),
	NDEF_INTRO_RECORDS("ndef_intro_records", 1 << 10);
	
	private String mName;
	private int mFlag;
	
	MedicDinamicBufferTypes(String name, int flag) {
		mName = name;
		mFlag = flag;
	}
	
	/**
	 * Returns the bit flag rather than an ordinal, so flags of different types can be OR-ed into
	 * one mask without clashing.
	 */
	public int getPosition() {
		return mFlag;
	}
	
	public String getName() {
		return mName;
	}
}
