/*
 * CloudAPIException subtype; parent of four internal server error classes.
 */
package imc.cloud.exceptions;

public class InternalServerRequestException extends CloudAPIException {
	public InternalServerRequestException() {
	}
	public InternalServerRequestException(String message) {
		super(message);
	}
}
