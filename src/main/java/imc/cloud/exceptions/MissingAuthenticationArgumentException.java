/*
 * Message-only CloudAPIException subtype that adds no fields.
 */
package imc.cloud.exceptions;

public class MissingAuthenticationArgumentException extends CloudAPIException {
	public MissingAuthenticationArgumentException(String message) {
		super(message);
	}
}
