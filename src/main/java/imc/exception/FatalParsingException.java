/*
 * Parsing failure that can record a detected version. Constructors given one append it, so "Bad
 * header" with 3 becomes "Bad header [version detected: 3]".
 */
package imc.exception;

public class FatalParsingException extends ECMAPIException {
	private static final long serialVersionUID = -3348572387549394514L;

	/**
	 * Stays 0 when no version is given.
	 */
	private int mVersion;

    public FatalParsingException(String message) {
		super(message);
    }
    
    public FatalParsingException(String message, Throwable e) {
		super(message, e);
    }
    
    public FatalParsingException(String message, int version) {
    	this(message, version, null);
    }

    public FatalParsingException(String message, int version, Throwable e) {
    	this(message + " [version detected: " + version + "]", e);
    	mVersion = version;
    }

	public int getVersionDetected() {
		return mVersion;
	}
}
