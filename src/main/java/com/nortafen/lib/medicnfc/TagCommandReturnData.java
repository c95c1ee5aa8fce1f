/*
 * Holds the outcome of one tag exchange: the command sent (possibly null), an ErrorCode, and at
 * most one kind of payload (raw command output bytes, a decoded ECMMessage, or a manifest), plus
 * optional JSON diagnostics. Every constructor chains to the two-argument one, which clears all
 * payload fields, so each instance carries only the payload its own constructor received. The
 * success flag starts false and changes only when SET_COMMAND validates the stored message or
 * output against a command.
 */
package com.nortafen.lib.medicnfc;

import com.nortafen.lib.medicnfc.tagmessage.manifest.TagMessageManifest;

import imc.command.COMMAND_TYPE;
import imc.command.CommandMessage;
import imc.tag.ECMMessage;
import imc.tag.MedicTagType;

import org.json.JSONObject;

/**
 * Data object class which holds data about tag message (ECM) and tag command return data.
 */
public class TagCommandReturnData
{
    private CommandMessage mCommandMessage;
    private ErrorCode mErrorCode;
    private byte[] mCommandOutput;
    private ECMMessage mMessage;
    private TagMessageManifest mManifest;
    /**
     * Stays false until SET_COMMAND runs a validation; no constructor sets it true, so
     * isCommandSuccessful reports false even for error-free results built directly.
     */
    private boolean mCommandPassed = false;
    private JSONObject mCommDiagnostics;

    /**
     * Base constructor used by the others and by the error paths, where only the command and the
     * error code are known.
     */
    public TagCommandReturnData(CommandMessage commandMessage, ErrorCode code) {
        mCommandMessage = commandMessage;
        mErrorCode = code;

        mCommandOutput = null;
        mMessage = null;
        mManifest = null;
        mCommandPassed = false;
        mCommDiagnostics = null;
    }

    public TagCommandReturnData(CommandMessage commandMessage, byte[] data, ErrorCode code) {
        this(commandMessage, code);
        mCommandOutput = data;
        mCommandPassed = false;
    }

    public TagCommandReturnData(CommandMessage commandMessage, ECMMessage message, ErrorCode code) {
        this(commandMessage, code);
        mMessage = message;
    }

    public TagCommandReturnData(CommandMessage commandMessage,TagMessageManifest manifest,ErrorCode code) {
        this(commandMessage,code);
        mManifest = manifest;
        mCommandPassed = false;
    }

    /*
     This will set the command message and then validate the returned message or output
     against it, storing the result in mCommandPassed
     */
    public void SET_COMMAND(CommandMessage commandMessage)
    {
        mCommandMessage = commandMessage;

        // A decoded message takes priority over raw output; if the command is null or neither
        // payload is stored, mCommandPassed keeps its previous value.
        if(mCommandMessage != null)
        {
            if(mMessage != null)
            {
                mCommandPassed = mCommandMessage.validateReturnMessage(mMessage);
            }
            else if(mCommandOutput != null)
            {
                mCommandPassed = mCommandMessage.validateReturnMessage(mCommandOutput);
            }
        }
    }

    public byte[] getCommandOutput()
    {
        return mCommandOutput;
    }

    public boolean isCommandSuccessful()
    {
        return mCommandPassed;
    }

    public ErrorCode getCommandErrorCode()
    {
        return mErrorCode;
    }

    public COMMAND_TYPE getCommandCode()
    {
        // Falls back to COMMAND_TYPE.NONE so callers still get a value for message and manifest
        // reads built with a null command.
        if(mCommandMessage != null)
            return mCommandMessage.getCommandCode();

        return COMMAND_TYPE.NONE;
    }

    public MedicTagType getTagType()
    {
        // Manifest-only and error results have no decoded message, so the tag type is null for
        // them.
        if(mMessage==null) return null;
        return mMessage.getTagType();
    }

    public ECMMessage getECMMessage()
    {
        return mMessage;
    }

    public TagMessageManifest getECMManifest()
    {
        return mManifest;
    }

    public boolean isECMMessagePresent()
    {
        return (mMessage != null);
    }

    public boolean isTagManifestPresent()
    {
        return (mManifest != null);
    }

    public boolean isError()
    {
        // Any code other than NO_ERROR counts as an error, including every tag-returned code
        // mapped by TagMessageNFCISODEP.
        return (mErrorCode != ErrorCode.NO_ERROR);
    }

    public void setCommDiagnostics(JSONObject diagnostics){
        mCommDiagnostics = diagnostics;
    }

    public JSONObject getCommDiagnostics(){
        return mCommDiagnostics;
    }

}
