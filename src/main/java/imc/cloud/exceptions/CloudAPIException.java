package imc.cloud.exceptions;

/**
 * Base of every error the cloud client reports; the subclasses follow the API's status and code.
 */
public class CloudAPIException extends Exception {
	public CloudAPIException() {
	}
	public CloudAPIException(String message) {
		super(message);
	}
	public CloudAPIException(Throwable cause) {
		super(cause);
	}
}
