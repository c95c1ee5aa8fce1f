/*
 * Subtype of InternalServerRequestException, so catching that type also catches this.
 */
package imc.cloud.exceptions;

public class InternalDBIServerException extends InternalServerRequestException {
	public InternalDBIServerException(String message) {
		super(message);
	}
}
