/*
 * CloudAPIException subtype with only a no-argument constructor, so no message.
 */
package imc.cloud.exceptions;

public class NoMembersException extends CloudAPIException {
	public NoMembersException() {
	}
}
