/*
 * CloudAPIException subtype whose single constructor takes a message string.
 */
package imc.cloud.exceptions;

public class UndefinedArgumentException extends CloudAPIException {
	public UndefinedArgumentException(String message) {
		super(message);
	}
}
