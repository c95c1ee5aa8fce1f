/*
 * CloudAPIException subtype with only a no-argument constructor, so no message.
 */
package imc.cloud.exceptions;

public class ResponseDecodingException extends CloudAPIException {
	public ResponseDecodingException() {
	}
}
