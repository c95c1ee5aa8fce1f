/*
 * CloudAPIException subtype, constructed either bare or with a message.
 */
package imc.cloud.exceptions;

public class JSONResponseMalformedException extends CloudAPIException {
	public JSONResponseMalformedException() {
	}
	public JSONResponseMalformedException(String message) {
		super(message);
	}
}
