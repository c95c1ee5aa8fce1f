/*
 * Message-only InternalServerRequestException subtype, caught together with its parent.
 */
package imc.cloud.exceptions;

public class InternalDBIServerParamsException extends InternalServerRequestException {
	public InternalDBIServerParamsException(String message) {
		super(message);
	}
}
