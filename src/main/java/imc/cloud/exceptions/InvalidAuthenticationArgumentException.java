/*
 * Message-only CloudAPIException subtype with no added state.
 */
package imc.cloud.exceptions;

public class InvalidAuthenticationArgumentException extends CloudAPIException {
	public InvalidAuthenticationArgumentException(String message) {
		super(message);
	}
}
