/*
 * Parsing failure that takes a cause, optionally with a detected version.
 */
package imc.exception;

public class UnknownParsingException extends FatalParsingException {

    public UnknownParsingException(String message, Throwable e) {
		super(message, e);
    }
    
    public UnknownParsingException(String message, int version, Throwable e) {
    	super(message, version, e);
    }
}
