/*
 * CloudAPIException subtype that takes only a message string.
 */
package imc.cloud.exceptions;

public class EncodedContentTypeCommunicationException extends CloudAPIException {
	public EncodedContentTypeCommunicationException(String message) {
		super(message);
	}
}
