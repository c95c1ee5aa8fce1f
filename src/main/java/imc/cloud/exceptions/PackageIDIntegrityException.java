/*
 * CloudAPIException subtype whose only constructor takes a message string.
 */
package imc.cloud.exceptions;

public class PackageIDIntegrityException extends CloudAPIException {
	public PackageIDIntegrityException(String message) {
		super(message);
	}
}
