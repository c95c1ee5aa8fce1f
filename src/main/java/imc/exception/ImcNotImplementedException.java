/*
 * Unchecked unsupported-operation error with no message of its own.
 */
package imc.exception;

public class ImcNotImplementedException extends UnsupportedOperationException {
}
