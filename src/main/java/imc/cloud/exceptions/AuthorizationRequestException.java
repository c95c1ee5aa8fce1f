/*
 * CloudAPIException subtype, with or without message; UnauthorizedException variants extend it.
 */
package imc.cloud.exceptions;

public class AuthorizationRequestException extends CloudAPIException {
	public AuthorizationRequestException() {
	}
	public AuthorizationRequestException(String message) {
		super(message);
	}
}
