/*
 * Turns raw tag bytes into parsed ECM messages. The version bytes at offsets 11 and 12 are
 * combined into one value and matched against the MedicTagType constants, and the resulting type
 * picks a payload parser and message class. getECMData then rejects a message whose sanity checks
 * fail, throwing the corruption exception for the first check that failed. Parsing failures are
 * logged through MessageLogging and rethrown as FatalParsingException subtypes, with array
 * overruns reported as incomplete messages. Firmware support is decided per type from the version
 * lists that the G2 and syringe parsers publish.
 */
package imc.tag;

import imc.api.ECMData;
import imc.exception.ClinicalMetadataCorruptionException;
import imc.exception.DataCorruptedException;
import imc.exception.DoseDataCorruptedException;
import imc.exception.ECMIDCorruptedException;
import imc.exception.FatalParsingException;
import imc.exception.IncompleteMessageException;
import imc.exception.NullMessageException;
import imc.exception.StateCorruptionException;
import imc.exception.UnknownParsingException;
import imc.exception.UnsupportedECMException;

public class ECMMessageFactory {

	public static final String ECM_NFC_NDEF_API_VERSION = "1.0";

	/**
	 * Created lazily by getInstance; the factory holds no instance fields, so every caller shares
	 * the one object.
	 */
	private static ECMMessageFactory INSTANCE;

	public static ECMMessageFactory getInstance() {
		if(INSTANCE == null) {
			INSTANCE = new ECMMessageFactory();
		}
		return(INSTANCE);
	}

	/**
	 * Combines the two version bytes into one 16-bit value, vByte in the high byte and lByte in
	 * the low byte, then matches it against the known types.
	 */
	public MedicTagType getECMType(int vByte, int lByte) {

		// Masking keeps only the low eight bits of each argument, so a sign-extended byte such as
		// -1 still gives 0xFF00 rather than a negative value; for example vByte 0x02 and lByte
		// 0x10 give 0x0210.
		int vb = (vByte << 8) & 0xFF00;
		int lb = lByte & 0xFF;

		return(getECMType((vb | lb)));
	}

	/**
	 * Maps the combined product and protocol version bytes to the matching
	 * tag type.
	 * 
	 * @param bytesAsInt
	 *            the version bytes combined into one value.
	 * @return the matching tag type, or UNKNOWN_TAG_TYPE if none matches.
	 */
	public static MedicTagType getECMType(int bytesAsInt) {

		// Find the protocol and product version
		if(bytesAsInt == MedicTagType.G2_MEDIC_TAG_TYPE.getValue()) { return MedicTagType.G2_MEDIC_TAG_TYPE; }
		if(bytesAsInt == MedicTagType.NFC_G2_MEDIC_TAG_TYPE.getValue()) { return MedicTagType.NFC_G2_MEDIC_TAG_TYPE; }
		if(bytesAsInt == MedicTagType.G2_ECAP_TAG_TYPE.getValue()) { return MedicTagType.G2_ECAP_TAG_TYPE; }
		if(bytesAsInt == MedicTagType.NFC_G2_ECAP_TAG_TYPE.getValue()) { return MedicTagType.NFC_G2_ECAP_TAG_TYPE; }
		if(bytesAsInt == MedicTagType.MEDIC_SYRINGE_TAG_TYPE.getValue()) { return MedicTagType.MEDIC_SYRINGE_TAG_TYPE; }
		if(bytesAsInt == MedicTagType.NFC_MEDIC_SYRINGE_TAG_TYPE.getValue()) { return MedicTagType.NFC_MEDIC_SYRINGE_TAG_TYPE; }
		if(bytesAsInt == MedicTagType.ECAP_BTLE_TAG_TYPE.getValue()) { return MedicTagType.ECAP_BTLE_TAG_TYPE; }
		if(bytesAsInt == MedicTagType.NFC_ECAP_BTLE_TAG_TYPE.getValue()) { return MedicTagType.NFC_ECAP_BTLE_TAG_TYPE; }
		if(bytesAsInt == MedicTagType.MEDIC_BTLE_TAG_TYPE.getValue()) { return MedicTagType.MEDIC_BTLE_TAG_TYPE; }
		if(bytesAsInt == MedicTagType.NFC_MEDIC_BTLE_TAG_TYPE.getValue()) { return MedicTagType.NFC_MEDIC_BTLE_TAG_TYPE; }

		// Unknown ECM type
		return MedicTagType.UNKNOWN_TAG_TYPE;
	}

	/**
	 * Resolves the type from the raw version bytes first, so unknown bytes become UNKNOWN_TAG_TYPE
	 * and report unsupported.
	 */
	public boolean isFirmwareVersionSupported(String firmwareVS, int vByte, int lByte) {
		MedicTagType type = getECMType(vByte, lByte);
		return(isFirmwareVersionSupported(firmwareVS, type));
	}

	/**
	 * G2 and syringe types pass only when firmwareVS exactly equals one entry of their parser's
	 * FWVS list (case-sensitive String.equals), and unknown types always fail. A null productType
	 * makes the switch throw NullPointerException, and firmwareVS must be non-null whenever a list
	 * is scanned.
	 */
	public boolean isFirmwareVersionSupported(String firmwareVS, MedicTagType productType) {

		String[] versions = null;

		switch(productType) {
		case G2_MEDIC_TAG_TYPE:
		case NFC_G2_MEDIC_TAG_TYPE:
			versions = MedicG2PayloadParser.FWVS;
			break;

		case G2_ECAP_TAG_TYPE:
		case NFC_G2_ECAP_TAG_TYPE:
			versions = ECapG2PayloadParser.FWVS;
			break;

		case MEDIC_SYRINGE_TAG_TYPE:
		case NFC_MEDIC_SYRINGE_TAG_TYPE:
			versions = MedicSyringePayloadParser.FWVS;
			break;

		case ECAP_BTLE_TAG_TYPE:
		case NFC_ECAP_BTLE_TAG_TYPE:
		case MEDIC_BTLE_TAG_TYPE:
		case NFC_MEDIC_BTLE_TAG_TYPE:
			// Bluetooth tags accept any firmware version
			return(true);

		case UNKNOWN_TAG_TYPE:
		default:
			return (false);

		}

		// Anything to do
		if(versions != null) {
			// Check the firmware versions in the custom tag class
			for (String fws : versions) {
				if (firmwareVS.equals(fws)) {
					return (true);
				}
			}
		}

		// Firmware version not supported
		return(false);
	}

	/**
	 * Runs the sanity checks in a fixed order and throws on the first failure: EEPROM state, then
	 * tag ID, then dose data, then the clinical metadata group. A message failing several checks
	 * therefore reports only the earliest one. Each exception carries the message's XML, and when
	 * all checks pass the same object is returned as ECMData.
	 */
	private ECMData isECMDataCorruption(ECMMessage ecmMessage) throws DataCorruptedException {

		if (!ecmMessage.isEEPROMSane()) {
			throw new StateCorruptionException(ecmMessage.getXML());
		} else if (!ecmMessage.isTagIDSane()) {
			throw new ECMIDCorruptedException(ecmMessage.getXML());
		} else if (!ecmMessage.isTagDataSane()) {
			throw new DoseDataCorruptedException(ecmMessage.getXML());
		} else if (!ecmMessage.isConfigLabelSane() || !ecmMessage.isCustomData1Sane() || !ecmMessage.isECMLabelSane()
				|| !ecmMessage.isKitIDSane() || !ecmMessage.isManufacturerInfoSane() || !ecmMessage.isPackageIDSane()
				|| !ecmMessage.isPatientIDSane() || !ecmMessage.isSiteIDSane() || !ecmMessage.isStudyIDSane()) {
			throw new ClinicalMetadataCorruptionException(ecmMessage.getXML());
		}

		return ecmMessage;
	}

	/**
	 * Validates the length, reads the version bytes at offsets 11 and 12, builds the message with
	 * the instance getECMMessage and then applies the corruption checks.
	 */
	public ECMData getECMData(byte[] tagInfo, Long nfcTagReadTimestamp) throws FatalParsingException, DataCorruptedException {

		// A null array and an empty array both raise NullMessageException, differing only in the
		// text.
		if (tagInfo == null || tagInfo.length == 0) {
			if (tagInfo == null) {
				throw new NullMessageException("Unable to process data, NULL byte data given.");
			} else {
				throw new NullMessageException("Unable to process data, no byte data given.");
			}
		} else if (tagInfo.length <= 12) {
			// Offset 12 is the last byte read here, so at least 13 bytes are required; a 12-byte
			// array is rejected here rather than failing with an index error.
			throw new IncompleteMessageException(
					"Unable to process byte data " + "given. byte array finishes before the protocol version"
							+ " version bytes.");
		}

		int vByte = tagInfo[11] & 0xFF;
		int lByte = tagInfo[12] & 0xFF;
		MedicTagType tagType = getECMType(vByte, lByte);

		// This overload builds only the Bluetooth types; every other type, G2 and syringe
		// included, ends in UnsupportedECMException, which leaves this method uncaught.
		ECMMessage tempMessage = getECMMessage(tagInfo, tagType, nfcTagReadTimestamp);

		return isECMDataCorruption(tempMessage);

	}

	public ECMMessage getECMMessage(byte[] tagInfo, int vByte, int lByte, Long nfcTagReadTimestamp)
	throws FatalParsingException {
		MedicTagType tagType = getECMType(vByte, lByte);
		return(getECMMessage(tagInfo, tagType, nfcTagReadTimestamp));
	}

	/**
	 * Builds a message for the Bluetooth types only, whose parsers take no initial LED count. Any
	 * other type, and a null type, raises UnsupportedECMException, which carries the type value
	 * when one is known.
	 */
	public ECMMessage getECMMessage(byte[] tagInfo, MedicTagType tagType, Long nfcTagReadTimestamp)
	throws FatalParsingException {

		FatalParsingException outputException = null;
		ECMMessage message = null;

		try {
			if(tagType == null) {
				throw new UnsupportedECMException("Unable to process byte data given. No ECM type.");
			}

			switch(tagType) {
			case ECAP_BTLE_TAG_TYPE:
			case NFC_ECAP_BTLE_TAG_TYPE:
				message = new ECapBTLEMessage(new ECapBTLEPayloadParser(tagInfo), tagType.getProtocolVersion(), tagType.getProductVersion(), nfcTagReadTimestamp);
				break;

			case MEDIC_BTLE_TAG_TYPE:
			case NFC_MEDIC_BTLE_TAG_TYPE:
				message = new MedicBTLEMessage(new MedicBTLEPayloadParser(tagInfo), tagType.getProtocolVersion(), tagType.getProductVersion(), nfcTagReadTimestamp);
				break;

			default:
				throw new UnsupportedECMException(
						"Unable to process byte data given. Unknown product and protocol version.",
						tagType.getValue());
			}

		} catch(FatalParsingException e) {
			// Exceptions already of the fatal-parsing kind are logged and rethrown unchanged.
			MessageLogging.logException(e);
			throw(e);

		} catch(ArrayIndexOutOfBoundsException e) {
			// An index overrun means a parser read past the end of tagInfo, so it is reported as
			// an incomplete message; the type value is attached only when a type is known.
			if(tagType == null) {
				outputException = new IncompleteMessageException("Unable to process byte data given.", e);
			} else {
				outputException = new IncompleteMessageException("Unable to process byte data given.",
						tagType.getValue(), e);
			}
			MessageLogging.logException(outputException);
			throw(outputException);

		} catch(Exception e) {
			// Any other Exception, such as a runtime error inside a parser, is wrapped as
			// UnknownParsingException and logged before being thrown.
			if(tagType == null) {
				outputException = new UnknownParsingException("Unable to process byte data given.", e);
			} else {
				outputException = new UnknownParsingException("Unable to process byte data given.",
						tagType.getValue(), e);
			}
			MessageLogging.logException(outputException);
			throw(outputException);
		}

		return(message);
	}

	/**
	 * Covers every known type. The G2, G2 ECap and syringe parsers receive initialPayloadLEDCount,
	 * while the Bluetooth parsers ignore it. Error handling matches the instance overload:
	 * fatal-parsing exceptions pass through, index overruns become IncompleteMessageException, and
	 * other exceptions become UnknownParsingException, each logged once.
	 */
	public static ECMMessage getECMMessage(byte[] tagInfo, MedicTagType tagType, long initialPayloadLEDCount,
			Long nfcTagReadTimestamp)
	throws FatalParsingException {

		FatalParsingException outputException = null;
		ECMMessage message = null;

		try {
			if(tagType == null) {
				throw new UnsupportedECMException("Unable to process byte data given. No ECM type.");
			}

			switch(tagType) {
			case G2_MEDIC_TAG_TYPE:
			case NFC_G2_MEDIC_TAG_TYPE:
				message = new MedicG2Message(new MedicG2PayloadParser(tagInfo, initialPayloadLEDCount),
						tagType.getProtocolVersion(), tagType.getProductVersion(), nfcTagReadTimestamp);
				break;

			case G2_ECAP_TAG_TYPE:
			case NFC_G2_ECAP_TAG_TYPE:
				message = new ECapG2Message(new ECapG2PayloadParser(tagInfo, initialPayloadLEDCount),
						tagType.getProtocolVersion(), tagType.getProductVersion(), nfcTagReadTimestamp);
				break;

			case MEDIC_SYRINGE_TAG_TYPE:
			case NFC_MEDIC_SYRINGE_TAG_TYPE:
				message = new MedicSyringeMessage(new MedicSyringePayloadParser(tagInfo, initialPayloadLEDCount),
						tagType.getProtocolVersion(), tagType.getProductVersion(), nfcTagReadTimestamp);
				break;

			case ECAP_BTLE_TAG_TYPE:
			case NFC_ECAP_BTLE_TAG_TYPE:
				message = new ECapBTLEMessage(new ECapBTLEPayloadParser(tagInfo), tagType.getProtocolVersion(), tagType.getProductVersion(), nfcTagReadTimestamp);
				break;

			case MEDIC_BTLE_TAG_TYPE:
			case NFC_MEDIC_BTLE_TAG_TYPE:
				message = new MedicBTLEMessage(new MedicBTLEPayloadParser(tagInfo), tagType.getProtocolVersion(), tagType.getProductVersion(), nfcTagReadTimestamp);
				break;

			// Reached by UNKNOWN_TAG_TYPE and by any type not listed above.
			default:
				throw new UnsupportedECMException(
						"Unable to process byte data given. Unknown product and protocol version.",
						tagType.getValue());
			}

		} catch(FatalParsingException e) {
			MessageLogging.logException(e);
			throw(e);

		} catch(ArrayIndexOutOfBoundsException e) {
			if(tagType == null) {
				outputException = new IncompleteMessageException("Unable to process byte data given.", e);
			} else {
				outputException = new IncompleteMessageException("Unable to process byte data given.",
						tagType.getValue(), e);
			}
			MessageLogging.logException(outputException);
			throw(outputException);

		} catch(Exception e) {
			if(tagType == null) {
				outputException = new UnknownParsingException("Unable to process byte data given.", e);
			} else {
				outputException = new UnknownParsingException("Unable to process byte data given.",
						tagType.getValue(), e);
			}
			MessageLogging.logException(outputException);
			throw(outputException);
		}

		return(message);
	}
}
