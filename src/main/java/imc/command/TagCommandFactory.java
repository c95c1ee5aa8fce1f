/*
 * Chooses the command interface for a tag from the type the tag message reports, through a single
 * factory instance created on first use and then reused.
 */
package imc.command;

import imc.exception.InvalidTagException;
import imc.tag.ECMMessage;

public class TagCommandFactory {

	private static TagCommandFactory INSTANCE;
	
	public static TagCommandFactory getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new TagCommandFactory();
		}
		return INSTANCE;
	}
	
	public TagCommandInterface getMedicTagCommandInterface(ECMMessage tagMessage, Long timeMillis) throws InvalidTagException {
		// Each plain tag type and its NFC variant share one interface; any other type throws
		// InvalidTagException, so a null interface is never returned.
		switch(tagMessage.getTagType()) {
		case G2_MEDIC_TAG_TYPE:
		case NFC_G2_MEDIC_TAG_TYPE:
			return new MedicG2CommandInterface(tagMessage, timeMillis);
		case G2_ECAP_TAG_TYPE:
		case NFC_G2_ECAP_TAG_TYPE:
			return new ECapG2CommandInterface(tagMessage, timeMillis);
		case MEDIC_SYRINGE_TAG_TYPE:
		case NFC_MEDIC_SYRINGE_TAG_TYPE:
			return new MedicSyringeCommandInterface(tagMessage, timeMillis);
		case ECAP_BTLE_TAG_TYPE:
		case NFC_ECAP_BTLE_TAG_TYPE:
			return new ECapBTLECommandInterface(tagMessage, timeMillis);
		case MEDIC_BTLE_TAG_TYPE:
		case NFC_MEDIC_BTLE_TAG_TYPE:
			return new MedicBTLECommandInterface(tagMessage, timeMillis);
		default:
			throw new InvalidTagException("tag product protocol version dose not match existing command rules.");
		}
	}
}
