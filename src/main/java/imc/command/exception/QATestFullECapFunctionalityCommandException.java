/*
 * Checked command exception that passes its message straight to its parent.
 */
package imc.command.exception;

public class QATestFullECapFunctionalityCommandException extends ECMCommandException
{
	public QATestFullECapFunctionalityCommandException (String message)
	{
		super(message);
	}
}
