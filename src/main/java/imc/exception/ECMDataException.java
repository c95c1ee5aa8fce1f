/*
 * Checked data error under ECMAPIException, with or without a cause.
 */
package imc.exception;

public class ECMDataException extends ECMAPIException {
    public ECMDataException(final String message, final Throwable e) {
        super(message, e);
    }
    public ECMDataException(final String message) {
        super(message);
    }
}
