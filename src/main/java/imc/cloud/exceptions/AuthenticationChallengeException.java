/*
 * Message-only CloudAPIException subtype with no other state.
 */
package imc.cloud.exceptions;

public class AuthenticationChallengeException extends CloudAPIException {
	public AuthenticationChallengeException(String message) {
		super(message);
	}
}
