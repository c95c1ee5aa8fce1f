/*
 * CloudAPIException subtype that can only be made without any message.
 */
package imc.cloud.exceptions;

public class AuthenticationResponseException extends CloudAPIException {
	public AuthenticationResponseException() {
	}
}
