/*
 * CloudAPIException subtype that can only be built with a message.
 */
package imc.cloud.exceptions;

public class NoAPIPublicKeysRequestException extends CloudAPIException {
	public NoAPIPublicKeysRequestException(String message) {
		super(message);
	}
}
