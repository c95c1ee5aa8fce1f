/*
 * A CloudAPIException with no message, built through the superclass's default constructor.
 */
package imc.cloud.exceptions;

public class UnknownCloudException extends CloudAPIException {
	public UnknownCloudException() {
	}
}
