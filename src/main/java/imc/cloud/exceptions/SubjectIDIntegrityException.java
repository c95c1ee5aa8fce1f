/*
 * Message-only CloudAPIException subtype that adds no fields of its own.
 */
package imc.cloud.exceptions;

public class SubjectIDIntegrityException extends CloudAPIException {
	public SubjectIDIntegrityException(String message) {
		super(message);
	}
}
