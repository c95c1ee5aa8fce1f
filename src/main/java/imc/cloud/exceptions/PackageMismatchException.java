/*
 * CloudAPIException subtype that only has a no-argument constructor, without any message.
 */
package imc.cloud.exceptions;

public class PackageMismatchException extends CloudAPIException {
	public PackageMismatchException() {
	}
}
