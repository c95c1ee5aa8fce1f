/*
 * A CloudAPIException that only passes its message to the superclass.
 */
package imc.cloud.exceptions;

public class UnknownAPIIDRequestException extends CloudAPIException {
	public UnknownAPIIDRequestException(String message) {
		super(message);
	}
}
