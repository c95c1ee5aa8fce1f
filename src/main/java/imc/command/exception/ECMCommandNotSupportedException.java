/*
 * Checked exception whose message names the unsupported command type and product identifier.
 */
package imc.command.exception;

import imc.command.COMMAND_TYPE;

public class ECMCommandNotSupportedException extends ECMCommandException
{
	public ECMCommandNotSupportedException (COMMAND_TYPE commandType, String productIdentifier)
	{
		super("Command " + commandType + " not supported with ECM (product identifier: " + productIdentifier + ").");
	}
}
