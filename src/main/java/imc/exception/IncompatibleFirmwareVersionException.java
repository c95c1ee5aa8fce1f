/*
 * Parsing failure naming the firmware string; the superclass appends and records the version.
 */
package imc.exception;

public class IncompatibleFirmwareVersionException extends FatalParsingException {

    public IncompatibleFirmwareVersionException(String firmwareVersion, int version) {
		super("Incompatible firmware version: " + firmwareVersion + ".", version);
	}

}
