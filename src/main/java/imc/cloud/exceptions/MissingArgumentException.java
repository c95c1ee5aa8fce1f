/*
 * CloudAPIException subtype whose only constructor takes a message.
 */
package imc.cloud.exceptions;

public class MissingArgumentException extends CloudAPIException {
	public MissingArgumentException(String message) {
		super(message);
	}
}
