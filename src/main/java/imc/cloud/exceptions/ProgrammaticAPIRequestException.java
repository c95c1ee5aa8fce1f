/*
 * CloudAPIException subtype constructed bare or with a message string.
 */
package imc.cloud.exceptions;

public class ProgrammaticAPIRequestException extends CloudAPIException {
	public ProgrammaticAPIRequestException() {
	}
	public ProgrammaticAPIRequestException(String message) {
		super(message);
	}
}
