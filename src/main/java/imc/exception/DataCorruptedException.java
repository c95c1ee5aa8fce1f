/*
 * Base for corruption errors that keep their debug XML; the package-private constructor limits
 * subclasses to this package.
 */
package imc.exception;

public class DataCorruptedException extends ECMAPIException {

	private String mEcmDebugXML;

	DataCorruptedException(String message, String ecmDebugXML) {
		super(message);
		mEcmDebugXML = ecmDebugXML;
	}

	public String getECMDebugingXML() {
		return mEcmDebugXML;
	}

}
