package com.nortafen.lib.medicnfc;

import com.nortafen.lib.medicnfc.tagmessage.manifest.TagMessageManifest;

import imc.tag.ECMMessage;

import org.json.JSONObject;

/**
 * Interface for any processes or Activity's which wants to get the updated response from a method sent by TagMessageNFC to the end-product tag issued GET method.
 */
public interface TagMessageListener
{
    /**
     * Called when a tag manifest is available.
     *
     * @param type Error type that occured during tag communication.
     * @param manifest
     */
    void displayManifest(ErrorCode type, TagMessageManifest manifest);

    /**
     * Reports the read progress.
     * @param ecmIDHex ecmid of tag.
     * @param currentSize packets have already read
     * @param totalSize total packets to be read
     * @param displayProgressBar show progress bar or not. If tag communication of each pack is too fast to show progress bar (which will flick too fast) set false.
     */
    void onProgressUpdate(String ecmIDHex, int currentSize, int totalSize, boolean displayProgressBar);

    /**
     * Called when a tag message has been read and assigned to a displayable data object.
     *
     * @param type Error code for tag communication error.
     * @param diagnosticData diagnostic tag response data in JSON format.
     * @param message ECMMessage object assigned
     */
    void displayMessage(ErrorCode type, JSONObject diagnosticData,ECMMessage message);

    /**
     * Called when a message error occurs.
     *
     * @param type type of error
     * @param error
     */
    void messageError(ErrorCode type, Exception error);

    /**
     * Called when a command has been properly canceled.
     */
    void onMessageCommandCanceled();
}
