/*
 * CloudAPIException subtype built only from a message, with no fields.
 */
package imc.cloud.exceptions;

public class RequestBodyDecodingException extends CloudAPIException {
	public RequestBodyDecodingException(String message) {
		super(message);
	}
}
