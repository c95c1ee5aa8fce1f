/*
 * CloudAPIException subtype built only with a message; it adds no fields.
 */
package imc.cloud.exceptions;

public class APIVersionDeprecationException extends CloudAPIException {
	public APIVersionDeprecationException(String message) {
		super(message);
	}
}
