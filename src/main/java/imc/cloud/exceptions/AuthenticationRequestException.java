/*
 * Message-only CloudAPIException; MessageNotAuthenticException extends it and is caught with it.
 */
package imc.cloud.exceptions;

public class AuthenticationRequestException extends CloudAPIException {
	public AuthenticationRequestException(String message) {
		super(message);
	}
}
