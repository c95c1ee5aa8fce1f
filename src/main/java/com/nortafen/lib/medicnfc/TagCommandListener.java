package com.nortafen.lib.medicnfc;

import com.nortafen.lib.medicnfc.tagmessage.TagCommandReturnCode;

import imc.command.COMMAND_TYPE;
import imc.tag.ECMMessage;

import org.json.JSONObject;

/**
 * Interface for any processes or Activity's which wants to get the updated response from a COMMAND sent by TagMessageNFC to the end-product tag issued command.
 */
public interface TagCommandListener extends TagMessageListener
{
    /**
     * Called when a tag command result is available.
     *
     * @param errorType the type of error that occurred during tag communication
     * @param message
     */
    void commandResultCommand(ErrorCode errorType,
                              TagCommandReturnCode errorCode,
                              COMMAND_TYPE returnedCommandCode,
                              boolean actionPerformed,
                              ECMMessage message);

    /**
     * Message-result counterpart of commandResultCommand. It carries the tag's diagnostic JSON and
     * the decoded ECMMessage, and both error arguments are ErrorCode values.
     */
    void commandResultMessage(ErrorCode errorType,
                              ErrorCode errorCode,
                              JSONObject diagnosticData,
                              ECMMessage message);

}
