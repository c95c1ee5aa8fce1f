/*
 * Checked exception with a message, outside the ECMAPIException hierarchy.
 */
package imc.exception;

public class NoTimestampAvailable extends Exception {

	public NoTimestampAvailable(String message) {
		super(message);
	}
}
