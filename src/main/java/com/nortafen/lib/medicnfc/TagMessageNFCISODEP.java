/*
 * Reads a complete tag message or runs a product command over an ISO-DEP connection and turns
 * every outcome, success or failure, into a TagCommandReturnData. getMessage loops: it fetches and
 * checks a manifest whenever the TagMessageManager needs one, asks the manager for the lowest
 * missing packet and fetches it, until the manager reports the message finalized; the joined
 * payload is then decoded by ECMMessageFactory. doCommand sends one CommandMessage and wraps the
 * returned bytes. Both methods map transport and tag exceptions to ErrorCodes, attach raw bytes as
 * hex JSON diagnostics, and getMessage honours a volatile cancel flag.
 */
package com.nortafen.lib.medicnfc;

import com.instacart.library.truetime.TrueTime;
import com.nortafen.lib.medicnfc.exception.IncompatibleInputBytesException;
import com.nortafen.lib.medicnfc.exception.IncompatibleTechTagCommException;
import com.nortafen.lib.medicnfc.exception.MalformedManifestException;
import com.nortafen.lib.medicnfc.exception.MaxCommandTryTagCommException;
import com.nortafen.lib.medicnfc.exception.TagCommException;
import com.nortafen.lib.medicnfc.exception.TagFirmwareVersionNotSupportedExeption;
import com.nortafen.lib.medicnfc.exception.TagMessageManagerException;
import com.nortafen.lib.medicnfc.exception.TagNotAuthenticatedExeption;
import com.nortafen.lib.medicnfc.exception.TagProductProtocolNotSupportedException;
import com.nortafen.lib.medicnfc.exception.TagReturnedErrorException;
import com.nortafen.lib.medicnfc.exception.UnknownTagCommException;
import com.nortafen.lib.medicnfc.tagmessage.GetTagMessageProgress;
import com.nortafen.lib.medicnfc.tagmessage.manifest.TagMessageManifest;

import imc.command.CommandMessage;
import imc.exception.FatalParsingException;
import imc.tag.ECMMessage;
import imc.tag.ECMMessageFactory;
import imc.tag.MedicTagType;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * NFC Tag Message class which handles NFC tag translation for message data requests and tag command requests. This acts as a bridge between the conversion of tag generated raw message data to the ECMMessage or TagCommandReturnData data.
 */
public class TagMessageNFCISODEP implements TagMessageNFC
{
    /**
     * Transport that supplies manifests and packets and runs product commands.
     */
    private TagCommNFCISODEP mTagComm;
    /**
     * When true, getMessage returns right after the first manifest passes its checks, without
     * reading any packets.
     */
    private boolean mManifestOnly;
    /**
     * Volatile so a cancelCommand call from another thread is seen by the polling loop in
     * getMessage.
     */
    private volatile boolean mCanceled;

    public TagMessageNFCISODEP(boolean manifestOnly, TagCommNFCISODEP tagComm)
    {
        mTagComm = tagComm;
        mManifestOnly = manifestOnly;
    }

    public TagMessageNFCISODEP(TagCommNFCISODEP tagComm)
    {
        mTagComm = tagComm;
        mManifestOnly = false;
    }

    @Override
    public TagCommNFC getComm()
    {
        return mTagComm;
    }

    @Override
    public TagCommandReturnData getMessage()
    {
        TagCommandReturnData data;

        // Clears any earlier cancel, so cancelCommand only affects a read already in progress; a
        // cancel issued before this call is lost.
        mCanceled = false;

        try
        {
            TagMessageManager messageManager = new TagMessageManager();
            TagMessageManifest tagMessageManifest = null;

            int endCount, packetCount;
            TagMessagePacket packet;

            //keep polling and assigning data to manager until message is complete
            while(!messageManager.isFinalized())
            {
                // Checked once per loop pass, before each manifest or packet request, so a cancel
                // takes effect between tag transfers and makes the method return null instead of a
                // result object; callers must handle null.
                if(isCancelled())
                {
                    return null;
                }

                // True on the first pass and again whenever addPacket saw a packet from another
                // session, so the manifest is re-read and the manager re-armed with the new
                // session ID and packet count.
                if(messageManager.isNewManifestRequired())
                {
                    //get the new manifest
                    tagMessageManifest = mTagComm.getTagManifest();

                    // The tag type is resolved from the protocol and product versions first
                    // because the firmware check below is made per type.
                    MedicTagType tagProtocolEnum = ECMMessageFactory.
                            getInstance().getECMType(tagMessageManifest.getProtocolVersion(),
                            tagMessageManifest.getProductVersion());

                    //handle the firmware check for smart tags
                    if(!ECMMessageFactory.getInstance().isFirmwareVersionSupported(tagMessageManifest.getFirmwareVersion(),tagProtocolEnum))
                    {
                        // A failed firmware check on UNKNOWN_TAG_TYPE is reported as an
                        // unsupported protocol rather than as a firmware problem.
                        if(tagProtocolEnum == MedicTagType.UNKNOWN_TAG_TYPE)
                            throw new TagProductProtocolNotSupportedException("Tag type not supported");

                        throw new TagFirmwareVersionNotSupportedExeption("Tag firmware version not supported");
                    }

                    // Authentication is checked after the version checks, so a tag that is both
                    // unsupported and unauthenticated reports the version error.
                    if(!tagMessageManifest.isTagAuthenticated())
                        throw new TagNotAuthenticatedExeption("Tag not authenticated");

                    //manifest only!
                    if(mManifestOnly)
                    {
                        // Manifest-only results carry the manifest, a null command and the
                        // manifest payload as hex diagnostics.
                        data = new TagCommandReturnData(null,tagMessageManifest,ErrorCode.NO_ERROR);
                        data.setCommDiagnostics(toJSON(tagMessageManifest.getPayload()));
                        return data;
                    }

                    //get packet count we need here now
                    packetCount = tagMessageManifest.getPacketCount();

                    //assign valid data to manager
                    messageManager.setMessageMetaData(tagMessageManifest);

                    //send progress data out
                    new GetTagMessageProgress(tagMessageManifest.getECMID(), 0, packetCount);
                }

                // getOneNeededPacketNumber throws only when the manager is already finalized, so
                // the catch just leaves the loop and lets assembly below proceed.
                try
                {
                    endCount = messageManager.getOneNeededPacketNumber();
                }
                catch (TagMessageManagerException ex)
                {
                    //not an error just force out of loop
                    break;
                }

                // Requests the lowest missing packet; addPacket may instead reset the manager if
                // the packet belongs to a new session.
                packet = mTagComm.getTagPacket(endCount);
                messageManager.addPacket(packet);

                //send progress data out
                if(tagMessageManifest != null)
                    new GetTagMessageProgress(tagMessageManifest.getECMID(), messageManager.getPacketCount(), 0);
            }

            try
            {
                //assemble the final tag
                RawTagMessage rawTagMessage = messageManager.getRawTagMessage();
                // The tag type is recomputed from the raw message's versions, which were copied
                // from the last manifest given to the manager.
                byte[] payloadData = rawTagMessage.getMessagePayload();

                //Get the tag type so we pass it to ECMMessageFactory.
                MedicTagType tagType = ECMMessageFactory.getInstance().getECMType(
                        rawTagMessage.getProtocolVersion(), rawTagMessage.getProductVersion());

                //Transform the raw message into the tag model (ECMMessage)
                ECMMessage ecmMessage = ECMMessageFactory.getInstance().getECMMessage(
                        payloadData, tagType, rawTagMessage.getTagID(), TrueTime.getReaderTime());

                // Decoded results carry the ECMMessage and the whole payload as hex diagnostics;
                // the command is null, so getCommandCode reports NONE.
                data = new TagCommandReturnData(null,ecmMessage,ErrorCode.NO_ERROR);
                data.setCommDiagnostics(toJSON(payloadData));

                return data;
            }
            catch(TagMessageManagerException ex)
            {
                // Manager exceptions become error codes; MAINFETS_ERROR_DETECTED and any unlisted
                // type both map to COMPLETE_MESSAGE_MANAGER_EXCEPTION.
                switch(ex.getType())
                {
                    case MESSAGE_COMPLETED:
                        return new TagCommandReturnData(null,ErrorCode.TAG_MESSAGE_MANAGER_OVERFILL_ERROR);
                    case MESSAGE_INCOMPLETE:
                        return new TagCommandReturnData(null,ErrorCode.INCOMPLETE_MESSAGE_MANAGER_EXCEPTION);
                    case MAINFETS_ERROR_DETECTED:
                        return new TagCommandReturnData(null,ErrorCode.COMPLETE_MESSAGE_MANAGER_EXCEPTION);
                    default:
                        return new TagCommandReturnData(null,ErrorCode.COMPLETE_MESSAGE_MANAGER_EXCEPTION);
                }
            }
        }
        catch(IncompatibleTechTagCommException ex1)
        {
            // Transport and tag failures are returned, not thrown, as results with a null command
            // and no payload, so callers check isError; each handler prints the stack trace first.
            ex1.printStackTrace();
            return new TagCommandReturnData(null,ErrorCode.INCOMPATIBLE_TECH);
        }
        catch(IncompatibleInputBytesException ex2)
        {
            ex2.printStackTrace();
            return new TagCommandReturnData(null,ErrorCode.INPUT_OVERFLOW_ERROR);
        }
        catch(MaxCommandTryTagCommException ex3)
        {
            ex3.printStackTrace();
            return new TagCommandReturnData(null,ErrorCode.TAG_COMMUNICATION_RETRY_FAILED);
        }
        catch(TagReturnedErrorException ex4)
        {
            ex4.printStackTrace();
            // Each tag-reported error code is mapped to the TAG_ERROR_RETURN_ code of the same
            // name.
            switch(ex4.getErrorCode())
            {
                case UNKNOWN_ERROR:
                    return new TagCommandReturnData(null,ErrorCode.TAG_ERROR_RETURN_UNKNOWN_ERROR);
                case BAD_TAG_ID_ERROR:
                    return new TagCommandReturnData(null,ErrorCode.TAG_ERROR_RETURN_BAD_TAG_ID_ERROR);
                case INVALID_COMMAND_ERROR:
                    return new TagCommandReturnData(null,ErrorCode.TAG_ERROR_RETURN_INVALID_COMMAND_ERROR);
                case TAG_STATE_ERROR:
                    return new TagCommandReturnData(null,ErrorCode.TAG_ERROR_RETURN_TAG_STATE_ERROR);
                case MAX_USE_COUNT_ERROR:
                    return new TagCommandReturnData(null,ErrorCode.TAG_ERROR_RETURN_MAX_USE_COUNT_ERROR);
                case MAX_OPERATION_TIME_REACHED_ERROR:
                    return new TagCommandReturnData(null,ErrorCode.TAG_ERROR_RETURN_MAX_OPERATION_TIME_REACHED_ERROR);
                case RETURN_COMMAND_CODE_GRID_CONNECTION_ERROR:
                    return new TagCommandReturnData(null,ErrorCode.TAG_ERROR_RETURN_RETURN_COMMAND_CODE_GRID_CONNECTION_ERROR);
                case TAG_NOT_CONFIGURED:
                    return new TagCommandReturnData(null,ErrorCode.TAG_ERROR_RETURN_TAG_NOT_CONFIGURED);
                case INPUT_NOT_VALID:
                    return new TagCommandReturnData(null,ErrorCode.TAG_ERROR_RETURN_INPUT_NOT_VALID);
                case AUTHENTICATION_FAILED:
                    return new TagCommandReturnData(null,ErrorCode.TAG_ERROR_RETURN_AUTHENTICATION_FAILED);
                case NOT_AUTHORIZATION:
                    return new TagCommandReturnData(null,ErrorCode.TAG_ERROR_RETURN_NOT_AUTHORIZATION);
                case NO_INPUT_PRESENCE_CHECK:
                    return new TagCommandReturnData(null,ErrorCode.TAG_ERROR_RETURN_NO_INPUT_PRESENCE_CHECK);
                default:
                    return new TagCommandReturnData(null,ErrorCode.TAG_ERROR_RETURN_SUCCESS);
            }
        }
        catch(TagNotAuthenticatedExeption ex5)
        {
            ex5.printStackTrace();
            return new TagCommandReturnData(null,ErrorCode.TAG_NOT_AUTHENTICATED);
        }
        catch(MalformedManifestException ex6)
        {
            ex6.printStackTrace();
            return new TagCommandReturnData(null,ErrorCode.TAG_MANIFEST_DATA_INCORRECT);
        }
        catch(TagProductProtocolNotSupportedException ex7)
        {
            ex7.printStackTrace();
            return new TagCommandReturnData(null,ErrorCode.PRODUCT_PROTOCOL_NOT_SUPPORTED);
        }
        catch(TagFirmwareVersionNotSupportedExeption ex8)
        {
            ex8.printStackTrace();
            return new TagCommandReturnData(null,ErrorCode.FIRMWARE_NOT_SUPPORTED);
        }
        catch(UnknownTagCommException ex9)
        {
            ex9.printStackTrace();
            return new TagCommandReturnData(null,ErrorCode.UNKNOWN_TAG_COMM_ERROR);
        }
        catch(TagCommException ex10)
        {
            ex10.printStackTrace();
            return new TagCommandReturnData(null,ErrorCode.UNKNOWN_TAG_COMM_ERROR);
        }
        catch(FatalParsingException ex)
        {
            ex.printStackTrace();
            // Parsing failures are reported as TAG_DATA_INCORRECT.
            return new TagCommandReturnData(null,ErrorCode.TAG_DATA_INCORRECT);
        }
    }

    /**
     * Runs one product command; it does no manifest, firmware or authentication checks itself,
     * ignores the cancel flag, and keeps the command in every result, errors included.
     */
    @Override
    public TagCommandReturnData doCommand(CommandMessage command)
    {
        TagCommandReturnData data;

        try
        {
            //now send the command to the Tag and get return bytes
            byte[] commandReturnData = mTagComm.doProductCommand(command);

            // The success flag stays false here; it is only set once SET_COMMAND validates these
            // bytes against a command.
            data = new TagCommandReturnData(command,commandReturnData, ErrorCode.NO_ERROR);
            data.setCommDiagnostics(toJSON(commandReturnData));

            return data;
        }
        catch(IncompatibleInputBytesException ex2)
        {
            ex2.printStackTrace();
            return new TagCommandReturnData(command,ErrorCode.INPUT_OVERFLOW_ERROR);
        }
        catch(MaxCommandTryTagCommException ex3)
        {
            ex3.printStackTrace();
            return new TagCommandReturnData(command,ErrorCode.TAG_COMMUNICATION_RETRY_FAILED);
        }
        catch(TagReturnedErrorException ex4)
        {
            // Same tag error mapping as getMessage, except that the command is kept in the result.
            ex4.printStackTrace();
            switch(ex4.getErrorCode())
            {
                case UNKNOWN_ERROR:
                    return new TagCommandReturnData(command,ErrorCode.TAG_ERROR_RETURN_UNKNOWN_ERROR);
                case BAD_TAG_ID_ERROR:
                    return new TagCommandReturnData(command,ErrorCode.TAG_ERROR_RETURN_BAD_TAG_ID_ERROR);
                case INVALID_COMMAND_ERROR:
                    return new TagCommandReturnData(command,ErrorCode.TAG_ERROR_RETURN_INVALID_COMMAND_ERROR);
                case TAG_STATE_ERROR:
                    return new TagCommandReturnData(command,ErrorCode.TAG_ERROR_RETURN_TAG_STATE_ERROR);
                case MAX_USE_COUNT_ERROR:
                    return new TagCommandReturnData(command,ErrorCode.TAG_ERROR_RETURN_MAX_USE_COUNT_ERROR);
                case MAX_OPERATION_TIME_REACHED_ERROR:
                    return new TagCommandReturnData(command,ErrorCode.TAG_ERROR_RETURN_MAX_OPERATION_TIME_REACHED_ERROR);
                case RETURN_COMMAND_CODE_GRID_CONNECTION_ERROR:
                    return new TagCommandReturnData(command,ErrorCode.TAG_ERROR_RETURN_RETURN_COMMAND_CODE_GRID_CONNECTION_ERROR);
                case TAG_NOT_CONFIGURED:
                    return new TagCommandReturnData(command,ErrorCode.TAG_ERROR_RETURN_TAG_NOT_CONFIGURED);
                case INPUT_NOT_VALID:
                    return new TagCommandReturnData(command,ErrorCode.TAG_ERROR_RETURN_INPUT_NOT_VALID);
                case AUTHENTICATION_FAILED:
                    return new TagCommandReturnData(command,ErrorCode.TAG_ERROR_RETURN_AUTHENTICATION_FAILED);
                case NOT_AUTHORIZATION:
                    return new TagCommandReturnData(command,ErrorCode.TAG_ERROR_RETURN_NOT_AUTHORIZATION);
                case NO_INPUT_PRESENCE_CHECK:
                    return new TagCommandReturnData(command,ErrorCode.TAG_ERROR_RETURN_NO_INPUT_PRESENCE_CHECK);
                default:
                    return new TagCommandReturnData(command,ErrorCode.TAG_ERROR_RETURN_SUCCESS);
            }
        }
        catch(TagNotAuthenticatedExeption ex5)
        {
            ex5.printStackTrace();
            return new TagCommandReturnData(command,ErrorCode.TAG_NOT_AUTHENTICATED);
        }
        catch(MalformedManifestException ex6)
        {
            ex6.printStackTrace();
            return new TagCommandReturnData(command,ErrorCode.TAG_MANIFEST_DATA_INCORRECT);
        }
        catch(TagProductProtocolNotSupportedException ex7)
        {
            ex7.printStackTrace();
            return new TagCommandReturnData(command,ErrorCode.PRODUCT_PROTOCOL_NOT_SUPPORTED);
        }
        catch(TagFirmwareVersionNotSupportedExeption ex8)
        {
            ex8.printStackTrace();
            return new TagCommandReturnData(command,ErrorCode.FIRMWARE_NOT_SUPPORTED);
        }
        catch(UnknownTagCommException ex9)
        {
            ex9.printStackTrace();
            return new TagCommandReturnData(command,ErrorCode.UNKNOWN_TAG_COMM_ERROR);
        }
        catch(TagCommException ex10)
        {
            ex10.printStackTrace();
            return new TagCommandReturnData(command,ErrorCode.UNKNOWN_TAG_COMM_ERROR);
        }
    }

    /**
     * Lookup table indexed by a nibble value from 0 to 15.
     */
    private final static char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * Wrap the hex form of the bytes in a JSON object under "response"
     * @param bytes
     * @return
     */
    private JSONObject toJSON(byte[] bytes){

        // On JSONException the stack trace is printed and an empty object is returned, so a read
        // never fails on its diagnostics.
        JSONObject dataObject = new JSONObject();
        try {
            dataObject.put("response", bytesToHex(bytes));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return dataObject;
    }

    /**
     * Convert the bytes to HEX format and return as a string
     */
    private static String bytesToHex(byte[] bytes) {
        // Two characters per byte, high nibble first; & 0xFF drops the sign so byte -1 becomes 255
        // and yields "FF", while 0x0A yields "0A".
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    private boolean isCancelled()
    {
        return mCanceled;
    }

    /**
     * Sets the flag polled by getMessage; meant to be called from another thread while a read
     * runs, and it has no effect on doCommand.
     */
    public void cancelCommand()
    {
        mCanceled = true;
    }

}
