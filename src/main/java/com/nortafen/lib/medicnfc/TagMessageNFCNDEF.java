/*
 * Reads NDEF messages from a tag, or sends product commands to it, through the TagCommNFCNDEF
 * passed in, and wraps every outcome in a TagCommandReturnData instead of throwing. On success the
 * payload of the last NDEF record is parsed into an ECMMessage by ECMMessageFactory, and the raw
 * records are attached as JSON diagnostics. Each checked exception from the communication layer or
 * the parser is caught, its stack trace printed, and mapped to an ErrorCode. getMessage and
 * doCommand share this mapping and differ in whether the request command is carried in the result.
 */
package com.nortafen.lib.medicnfc;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import com.instacart.library.truetime.TrueTime;
import com.nortafen.lib.medicnfc.exception.IncompatibleInputBytesException;
import com.nortafen.lib.medicnfc.exception.IncompatibleTechTagCommException;
import com.nortafen.lib.medicnfc.exception.MalformedManifestException;
import com.nortafen.lib.medicnfc.exception.MaxCommandTryTagCommException;
import com.nortafen.lib.medicnfc.exception.TagCommException;
import com.nortafen.lib.medicnfc.exception.TagFirmwareVersionNotSupportedExeption;
import com.nortafen.lib.medicnfc.exception.TagNotAuthenticatedExeption;
import com.nortafen.lib.medicnfc.exception.TagProductProtocolNotSupportedException;
import com.nortafen.lib.medicnfc.exception.TagReturnedErrorException;
import com.nortafen.lib.medicnfc.exception.UnknownTagCommException;

import imc.command.CommandMessage;
import imc.exception.FatalParsingException;
import imc.tag.ECMMessage;
import imc.tag.ECMMessageFactory;
import imc.tag.MedicTagType;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class TagMessageNFCNDEF implements TagMessageNFC
{
	/**
	 * Sole link to the tag; set once by the constructor and used by both getMessage and doCommand.
	 */
	private TagCommNFCNDEF 	mTagComm;
	/**
	 * Upper-case hex digits indexed by nibble value 0 to 15, used by bytesToHex.
	 */
	private final static  char[] 	hexArray = "0123456789ABCDEF".toCharArray();
	
	public TagMessageNFCNDEF(TagCommNFCNDEF aTagComm)
	{
		super();
		mTagComm = aTagComm;
	}

	@Override
	public TagCommNFC getComm()
	{
		return mTagComm;
	}

	/**
	 * Reads the current message without sending a command, so every result carries a null command.
	 * A successful read reports NO_ERROR even when getECMMessage returns null because the last
	 * payload is 13 bytes or fewer.
	 */
	@Override
	public TagCommandReturnData getMessage()
	{
		try
		{
			NdefMessage raw_message = mTagComm.getMessage();
			TagCommandReturnData data = new TagCommandReturnData(null,getECMMessage(raw_message), ErrorCode.NO_ERROR);
			// Diagnostics come from the same raw message, so they are attached even when parsing
			// produced no ECMMessage.
			data.setCommDiagnostics(toJSON(raw_message));
			return data;
		}
		catch (IncompatibleTechTagCommException exception)
		{
			exception.printStackTrace();
			return new TagCommandReturnData(null,ErrorCode.INCOMPATIBLE_TECH);
		}
		catch (IncompatibleInputBytesException exception)
		{
			exception.printStackTrace();
			return new TagCommandReturnData(null,ErrorCode.INPUT_OVERFLOW_ERROR);
		}
		catch (MaxCommandTryTagCommException exception)
		{
			exception.printStackTrace();
			return new TagCommandReturnData(null,ErrorCode.TAG_COMMUNICATION_RETRY_FAILED);
		}
		catch (TagReturnedErrorException exception)
		{
			exception.printStackTrace();
			// Tag-reported error codes are translated one to one into the matching
			// TAG_ERROR_RETURN_ codes; a code not listed here falls to the default branch.
			switch (exception.getErrorCode())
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
				default :
					return new TagCommandReturnData(null,ErrorCode.TAG_ERROR_RETURN_SUCCESS);
			}
		}
		
		catch (TagNotAuthenticatedExeption exception)
		{
			exception.printStackTrace();
			return new TagCommandReturnData(null,ErrorCode.TAG_NOT_AUTHENTICATED);
		}
		catch (MalformedManifestException exception)
		{
			exception.printStackTrace();
			return new TagCommandReturnData(null,ErrorCode.TAG_MANIFEST_DATA_INCORRECT);
		}
		catch (TagProductProtocolNotSupportedException exception) {
			exception.printStackTrace();
			return new TagCommandReturnData(null,ErrorCode.PRODUCT_PROTOCOL_NOT_SUPPORTED);
		}
		catch (TagFirmwareVersionNotSupportedExeption exception)
		{
			exception.printStackTrace();
			return new TagCommandReturnData(null,ErrorCode.FIRMWARE_NOT_SUPPORTED);
		}
        catch (UnknownTagCommException exception)
        {
            exception.printStackTrace();
            return new TagCommandReturnData(null,ErrorCode.UNKNOWN_TAG_COMM_ERROR);
        }
        catch (TagCommException exception)
        {
            // Reached only by a TagCommException that no earlier clause caught, and it is reported
            // the same way as UnknownTagCommException.
            exception.printStackTrace();
            return new TagCommandReturnData(null,ErrorCode.UNKNOWN_TAG_COMM_ERROR);
        }
        catch (FatalParsingException exception)
        {
            // Parsing failures declared by getECMMessage map to TAG_DATA_INCORRECT.
            exception.printStackTrace();
            return new TagCommandReturnData(null,ErrorCode.TAG_DATA_INCORRECT);
        }
	}

	/**
	 * Sends aCommand as a product command and parses the tag's reply the same way getMessage does.
	 * Every result, on success or failure, carries aCommand so callers can match it to the
	 * request.
	 */
	@Override
	public TagCommandReturnData doCommand(CommandMessage aCommand)
	{
		try
		{
			NdefMessage raw_message = mTagComm.doProductCommand(aCommand);
			TagCommandReturnData data = new TagCommandReturnData(aCommand,getECMMessage(raw_message), ErrorCode.NO_ERROR);
			data.setCommDiagnostics(toJSON(raw_message));
			return data;
		}
		catch (IncompatibleInputBytesException exception)
		{
			exception.printStackTrace();
			return new TagCommandReturnData(aCommand,ErrorCode.INPUT_OVERFLOW_ERROR);
		}
		catch (MaxCommandTryTagCommException exception)
		{
			exception.printStackTrace();
			return new TagCommandReturnData(aCommand,ErrorCode.TAG_COMMUNICATION_RETRY_FAILED);
		}
		catch (TagReturnedErrorException exception)
		{
			exception.printStackTrace();
						
			switch (exception.getErrorCode())
			{
				case UNKNOWN_ERROR:
					return new TagCommandReturnData(aCommand,ErrorCode.TAG_ERROR_RETURN_UNKNOWN_ERROR);
				case BAD_TAG_ID_ERROR:
					return new TagCommandReturnData(aCommand,ErrorCode.TAG_ERROR_RETURN_BAD_TAG_ID_ERROR);													
				case INVALID_COMMAND_ERROR:
					return new TagCommandReturnData(aCommand,ErrorCode.TAG_ERROR_RETURN_INVALID_COMMAND_ERROR);
				case TAG_STATE_ERROR:
					return new TagCommandReturnData(aCommand,ErrorCode.TAG_ERROR_RETURN_TAG_STATE_ERROR);
				case MAX_USE_COUNT_ERROR:
					return new TagCommandReturnData(aCommand,ErrorCode.TAG_ERROR_RETURN_MAX_USE_COUNT_ERROR);
				case MAX_OPERATION_TIME_REACHED_ERROR:
					return new TagCommandReturnData(aCommand,ErrorCode.TAG_ERROR_RETURN_MAX_OPERATION_TIME_REACHED_ERROR);						
				case RETURN_COMMAND_CODE_GRID_CONNECTION_ERROR:
					return new TagCommandReturnData(aCommand,ErrorCode.TAG_ERROR_RETURN_RETURN_COMMAND_CODE_GRID_CONNECTION_ERROR);
				case TAG_NOT_CONFIGURED:
					return new TagCommandReturnData(aCommand,ErrorCode.TAG_ERROR_RETURN_TAG_NOT_CONFIGURED);
				case INPUT_NOT_VALID:
					return new TagCommandReturnData(aCommand,ErrorCode.TAG_ERROR_RETURN_INPUT_NOT_VALID);
				case AUTHENTICATION_FAILED:
					return new TagCommandReturnData(aCommand,ErrorCode.TAG_ERROR_RETURN_AUTHENTICATION_FAILED);
				case NOT_AUTHORIZATION:
					return new TagCommandReturnData(aCommand,ErrorCode.TAG_ERROR_RETURN_NOT_AUTHORIZATION);
				case NO_INPUT_PRESENCE_CHECK:
					return new TagCommandReturnData(aCommand,ErrorCode.TAG_ERROR_RETURN_NO_INPUT_PRESENCE_CHECK);
				default :
					return new TagCommandReturnData(aCommand,ErrorCode.TAG_ERROR_RETURN_SUCCESS);
			}
		}
		
		catch (TagNotAuthenticatedExeption exception)
		{
			exception.printStackTrace();
			return new TagCommandReturnData(aCommand,ErrorCode.TAG_NOT_AUTHENTICATED);
		}
		catch (MalformedManifestException exception)
		{
			exception.printStackTrace();
			return new TagCommandReturnData(aCommand,ErrorCode.TAG_MANIFEST_DATA_INCORRECT);
		}
		catch (TagProductProtocolNotSupportedException exception) {
			exception.printStackTrace();
			return new TagCommandReturnData(aCommand,ErrorCode.PRODUCT_PROTOCOL_NOT_SUPPORTED);
		}
		catch (TagFirmwareVersionNotSupportedExeption exception)
		{
			exception.printStackTrace();
			return new TagCommandReturnData(aCommand,ErrorCode.FIRMWARE_NOT_SUPPORTED);
		}
        catch (UnknownTagCommException exception)
        {
            exception.printStackTrace();
            return new TagCommandReturnData(aCommand,ErrorCode.UNKNOWN_TAG_COMM_ERROR);
        }
        catch (TagCommException exception)
        {
            exception.printStackTrace();
            return new TagCommandReturnData(aCommand,ErrorCode.UNKNOWN_TAG_COMM_ERROR);
        }
        catch (FatalParsingException exception)
        {
            exception.printStackTrace();
            return new TagCommandReturnData(aCommand,ErrorCode.TAG_DATA_INCORRECT);
        }
		
	}

    /**
     * Returns null when the message is null or the last record's payload is too short to hold the
     * two type bytes. Otherwise it asks ECMMessageFactory for the tag type and then for the parsed
     * message.
     */
    private ECMMessage getECMMessage(NdefMessage message) throws FatalParsingException
    {
        byte[] data = null;

        if(message != null) {
            NdefRecord[] records = message.getRecords();

            byte[][] raw_data_container = new byte[records.length][];
            if (records != null) {
                int count = 0;
                // Each iteration overwrites data, so after the loop it holds only the payload of
                // the last record.
                for (NdefRecord record : records) {
                    data = record.getPayload();
                    raw_data_container[count] = data;
                    count++;
                }
            }
        }

        // the payload of the last record is parsed; bytes 11 and 12 select the message type
        if (data==null ||  data.length<= 12)
        {
            // Indexing byte 12 needs at least 13 bytes, so a payload of exactly 12 bytes also
            // returns null here.
            return null;
        }
        else
        {
            // Masking with 0x00FF turns the signed byte into a value from 0 to 255; for example,
            // byte -1 becomes 255 instead of -1.
            int manufacturer_id = 0x00FF & data[11];
            int message_type_id = 0x00FF & data[12];
            MedicTagType tag_type = ECMMessageFactory.getInstance().getECMType(manufacturer_id, message_type_id);
            // The whole payload, not just the bytes after index 12, is passed to the factory
            // together with the value of TrueTime.getReaderTime().
            return ECMMessageFactory.getInstance().getECMMessage(data, tag_type, TrueTime.getReaderTime());
        }

    }

    /**
     * Builds a diagnostic object with one entry per record under the key ndef_record. A null
     * message gives an empty object.
     */
    private JSONObject toJSON(NdefMessage msg)
    {
        JSONObject resp_obj = new JSONObject();

        try
        {
            if(msg != null)
            {
                NdefRecord[] records = msg.getRecords();
                // Indexes are 1-based, so the first record is reported as index 1.
                int count = 1;
                for (NdefRecord record : records)
                {
                    JSONObject record_obj = new JSONObject();
                    record_obj.put("index", count);
                    // A null record is still added, holding only its index.
                    if (record != null)
                    {
                        record_obj.put("id", bytesToHex(record.getId()));
                        record_obj.put("payload", bytesToHex(record.getPayload()));
                        record_obj.put("tnf", record.getTnf());
                        try
                        {
                            // If UTF-8 decoding is unsupported, the type key is left out but the
                            // record is still added.
                            record_obj.put("type", new String(record.getType(), "UTF-8"));
                        }
                        catch (UnsupportedEncodingException exception)
                        {
                            exception.printStackTrace();
                        }
                    }
                    // Every record uses the same key; with more than one record the values are
                    // collected into an array.
                    resp_obj.accumulate("ndef_record", record_obj);
                    count++;
                }
            }
        }
        catch (JSONException exception)
        {
            // Records added before the failure stay in resp_obj, so the diagnostics may be partial
            // rather than absent.
            exception.printStackTrace();
        }
        return resp_obj;
    }

    /**
     * Writes two upper-case hex characters per byte, high nibble first; for example, {0x0A,
     * (byte)0xFF} gives "0AFF". An empty array gives an empty string.
     */
    private static String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        for ( int j = 0; j < bytes.length; j++ )
        {
            // Masking stops negative bytes from sign-extending, so v stays within 0 to 255 and
            // both nibble indexes stay within hexArray.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

}
