/*
 * Protocol parsing failure, optionally recording the detected version through the superclass.
 */
package imc.exception;

public class ProductProtocolException extends FatalParsingException {

    public ProductProtocolException(String message) {
		super(message);
    }
    
    public ProductProtocolException(String message, int version) {
    	super(message, version);
    }

}
