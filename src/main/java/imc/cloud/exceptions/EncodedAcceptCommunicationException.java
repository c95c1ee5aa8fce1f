/*
 * Message-only CloudAPIException subtype that adds no fields of its own.
 */
package imc.cloud.exceptions;

public class EncodedAcceptCommunicationException extends CloudAPIException {
	public EncodedAcceptCommunicationException(String message) {
		super(message);
	}
}
