/*
 * Base for one tag command: it builds the outgoing bytes and checks a reply given either as an
 * ECMMessage or as raw bytes.
 */
package imc.command;

import imc.tag.ECMMessage;

public abstract class CommandMessage {
	abstract public COMMAND_TYPE getCommandCode();
	abstract public boolean validateReturnMessage(ECMMessage message);
	abstract public boolean validateReturnMessage(byte[] bytes);
	abstract public byte[] getCommandInput() throws Exception;
	
	public int getCommandTimeout() {
		return 0;
	}
}
