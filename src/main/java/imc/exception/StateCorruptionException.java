/*
 * Corruption error raised for EEPROM state, keeping the debug XML.
 */
package imc.exception;

public class StateCorruptionException extends DataCorruptedException {

	public StateCorruptionException(String ecmDebugXML) {
		super("Corruption was discovered in the EEPROM.", ecmDebugXML);
	}

}
