/*
 * Parsing failure for incomplete input. The version-taking form appends and records the version;
 * otherwise the version stays 0.
 */
package imc.exception;

public class IncompleteMessageException extends FatalParsingException {

    public IncompleteMessageException(String message) {
		super(message);
    }
    
    public IncompleteMessageException(String message, Throwable e) {
		super(message, e);
    }

    public IncompleteMessageException(String message, int version, Throwable e) {
    	super(message, version, e);
    }

}
