/*
 * Parsing failure whose message may be null; the null cause passed up is never attached.
 */
package imc.exception;

public class NullMessageException extends FatalParsingException {

    private static final long serialVersionUID = 1L;

    public NullMessageException(String message) {
		super(message, null);
    }
    
    public NullMessageException() {
		super(null, null);
    }
}
