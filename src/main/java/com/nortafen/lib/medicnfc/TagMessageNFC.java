package com.nortafen.lib.medicnfc;

import imc.command.CommandMessage;

/**
 * Interface for reading message from a compatible tag.  This deals with Manifest and command data transactions only.
 */
public interface TagMessageNFC
{
    public TagCommNFC getComm();

    public TagCommandReturnData getMessage();

    /**
     * Sends one command and wraps the tag's reply with it.
     */
    public TagCommandReturnData doCommand(CommandMessage command);
}
