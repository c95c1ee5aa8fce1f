/*
 * AuthorizationRequestException subtype, built either bare or with a message.
 */
package imc.cloud.exceptions;

public class UnauthorizedException extends AuthorizationRequestException {
	public UnauthorizedException() {
	}
	public UnauthorizedException(String message) {
		super(message);
	}
}
