/*
 * Data error for a bad tag, carrying only a message.
 */
package imc.exception;

public class InvalidTagException extends ECMDataException {
    public InvalidTagException(final String message) {
        super(message);
    }
}
