/*
 * Data error carrying only a message; the null cause is skipped.
 */
package imc.exception;

public class TemperatureUnavailableException extends ECMDataException {

    public TemperatureUnavailableException(String message) {
		super(message, null);
    }
}
