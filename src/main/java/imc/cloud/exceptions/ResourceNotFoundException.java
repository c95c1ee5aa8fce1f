/*
 * Declares no constructors, so only the implicit no-argument one exists.
 */
package imc.cloud.exceptions;

public class ResourceNotFoundException extends CloudAPIException {
}
