/*
 * Corruption error for the ECM ID, keeping the debug XML.
 */
package imc.exception;

public class ECMIDCorruptedException extends DataCorruptedException {
	public ECMIDCorruptedException(String ecmDebugXML) {
		super("Corruption was discovered in ECM ID.", ecmDebugXML);
	}
}
