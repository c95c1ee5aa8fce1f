/*
 * CloudAPIException made bare or wrapping a cause passed to Exception.
 */
package imc.cloud.exceptions;

public class NetworkIOException extends CloudAPIException {
	public NetworkIOException() {
	}
	public NetworkIOException(Throwable cause) {
		super(cause);
	}
}
