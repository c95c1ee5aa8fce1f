/*
 * AuthenticationRequestException subtype; catching its parent also catches this.
 */
package imc.cloud.exceptions;

public class MessageNotAuthenticException extends AuthenticationRequestException {
	public MessageNotAuthenticException(String message) {
		super(message);
	}
}
