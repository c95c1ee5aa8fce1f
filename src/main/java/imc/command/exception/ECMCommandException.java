/*
 * Checked exception with a message; the two-argument form attaches the cause only when it is
 * non-null.
 */
package imc.command.exception;

public class ECMCommandException extends Exception
{
	public ECMCommandException(String message)
	{
		super(message);
	}
	
	public ECMCommandException(String message, Throwable cause)
	{
		super(message);
		
		if (cause != null)
			this.initCause(cause);
	}
}
