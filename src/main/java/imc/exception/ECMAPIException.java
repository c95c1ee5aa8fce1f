/*
 * Root checked exception here; the cause is attached only when it is non-null.
 */
package imc.exception;

public class ECMAPIException extends Exception {

	public ECMAPIException(String message) {
		super(message);
	}

	public ECMAPIException(String message, Throwable e) {
		super(message);
		if (e != null)
			this.initCause(e);
	}

}
