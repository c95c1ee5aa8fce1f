/*
 * InternalServerRequestException subtype taking a message; caught together with its parent.
 */
package imc.cloud.exceptions;

public class ResponseBodyEncodingException extends InternalServerRequestException {
	public ResponseBodyEncodingException(String message) {
		super(message);
	}
}
