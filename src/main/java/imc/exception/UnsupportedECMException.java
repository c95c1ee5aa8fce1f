/*
 * Protocol failure for an unsupported ECM, with optional detected version.
 */
package imc.exception;

public class UnsupportedECMException extends ProductProtocolException {

	public UnsupportedECMException(String message) {
		super(message);
	}

	public UnsupportedECMException(String message, int version) {
		super(message, version);
	}

}
