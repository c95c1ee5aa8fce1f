/*
 * CloudAPIException subtype made either bare or with a message.
 */
package imc.cloud.exceptions;

public class DeprecatedRequestException extends CloudAPIException {
	public DeprecatedRequestException() {
	}
	public DeprecatedRequestException(String message) {
		super(message);
	}
}
