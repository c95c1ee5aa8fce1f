/*
 * Message-only CloudAPIException subtype with no extra fields.
 */
package imc.cloud.exceptions;

public class NotFound404RequestException extends CloudAPIException {
	public NotFound404RequestException(String message) {
		super(message);
	}
}
