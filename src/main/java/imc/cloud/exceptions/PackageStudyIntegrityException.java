/*
 * Message-only CloudAPIException subtype that adds no state of its own.
 */
package imc.cloud.exceptions;

public class PackageStudyIntegrityException extends CloudAPIException {
	public PackageStudyIntegrityException(String message) {
		super(message);
	}
}
