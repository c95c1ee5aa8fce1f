/*
 * Checked exception that carries no message or state of its own.
 */
package imc.exception;

public class ECMTimestampException extends Exception {
    private static final long serialVersionUID = 6761744412871608474L;
}
