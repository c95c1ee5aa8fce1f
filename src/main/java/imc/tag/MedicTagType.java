package imc.tag;

import java.io.Serializable;

/*
	Indication of tag type, as read from gen2 tag.
	The high byte holds the protocol version, the low byte the product version.
*/
public enum MedicTagType implements Serializable {
	G2_MEDIC_TAG_TYPE				(0x0302),
	NFC_G2_MEDIC_TAG_TYPE			(0x8001),
	G2_ECAP_TAG_TYPE				(0x0300),
	NFC_G2_ECAP_TAG_TYPE			(0x8002),
	MEDIC_SYRINGE_TAG_TYPE			(0x0304),
	NFC_MEDIC_SYRINGE_TAG_TYPE		(0x8003),
	ECAP_BTLE_TAG_TYPE				(0x0400),
	NFC_ECAP_BTLE_TAG_TYPE			(0x8004),
	MEDIC_BTLE_TAG_TYPE				(0x0401),
	NFC_MEDIC_BTLE_TAG_TYPE			(0x8005),
	UNKNOWN_TAG_TYPE				(0x0000),;

	private int mValue;

	MedicTagType( int value ) {
		mValue = value;
	}

	public int getValue() {
		return mValue;
	}

	/**
	 * 0x0302 gives protocol 3 and product 2, while NFC values such as 0x8001 give protocol 0x80
	 * and product 1.
	 */
	public int getProtocolVersion() {
		return (mValue >> 8) & 0xFF;
	}

	public int getProductVersion() {
		return mValue & 0xFF;
	}
}
