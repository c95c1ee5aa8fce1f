/*
 * CloudAPIException subtype that can only be made without a message.
 */
package imc.cloud.exceptions;

public class PackageTDVDatedException extends CloudAPIException {
	public PackageTDVDatedException() {
	}
}
