/*
 * InternalServerRequestException subtype made either bare or with a message.
 */
package imc.cloud.exceptions;

public class InternalServerException extends InternalServerRequestException {
	public InternalServerException() {
	}
	public InternalServerException(String message) {
		super(message);
	}
}
