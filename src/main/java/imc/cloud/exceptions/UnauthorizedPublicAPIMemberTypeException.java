/*
 * Message-only AuthorizationRequestException subtype; catching the parent also catches this.
 */
package imc.cloud.exceptions;

public class UnauthorizedPublicAPIMemberTypeException extends AuthorizationRequestException {
	public UnauthorizedPublicAPIMemberTypeException(String message) {
		super(message);
	}
}
