/*
 * CloudAPIException subtype that is built either bare or with a message.
 */
package imc.cloud.exceptions;

public class NotRegisteredException extends CloudAPIException {
	public NotRegisteredException() {
	}
	public NotRegisteredException(String message) {
		super(message);
	}
}
