/*
 * Results of reading an NDEF message, whose byte form is one record's payload. The return code is
 * always SUCCESS, so IMCNFCMessage.process always passes that payload to processReturn.
 */
package com.nortafen.lib.medicnfc;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import com.nortafen.lib.medicnfc.tagmessage.TagCommandReturnCode;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class IMCNFCResultsNDEF extends IMCNFCResults<NdefMessage>
{
	
	public IMCNFCResultsNDEF(NdefMessage ndefMessage)
	{
		super(ndefMessage);
	}

	@Override
	protected byte[] setReturnMessage(NdefMessage ndefMessage)
	{
		// The loop overwrites on each record, so only the last payload remains; with two records
		// the first is lost. A null message or record array gives null.
		byte [] byteArray = null;
		if(ndefMessage!=null)
		{
			NdefRecord [] recordArray = ndefMessage.getRecords();
			if(recordArray!=null)
			{
				for(NdefRecord ndefRecord : recordArray)
				{
					byteArray = ndefRecord.getPayload();
				}
			}
		}
		return byteArray;
	}
	
	@Override
	public boolean containsMessage()
	{
		// One byte is enough here, since NDEF data carries no leading return code.
		boolean responseContainsTagData = false;
		if(getReturnedBytes()!=null)
		{
			if(getReturnedBytes().length>0)
			{
				responseContainsTagData = true;
			}
		}
		return responseContainsTagData;
	}
	
	@Override
	protected TagCommandReturnCode processReturnCode(byte[] returnedBytes) 
	{
		return TagCommandReturnCode.SUCCESS;
	}

	/**
	 * Every record is put under the key "ndef_record"; with more than one record the values are
	 * collected into an array. The index counts from 1. A JSON failure returns whatever was built
	 * so far.
	 */
	@Override
	public JSONObject toJSON()
	{
		JSONObject ndefMessageJSON = new JSONObject();
		NdefMessage ndefMessage = getResponse();
		// A null message gives an empty object.
		if(ndefMessage!=null)
		{
			try 
			{
				NdefRecord [] ndefRecordArray = ndefMessage.getRecords();
				int index = 1;
				for(NdefRecord ndefRecord : ndefRecordArray)
				{
					JSONObject ndefRecordJSON = new JSONObject();
					ndefRecordJSON.put("index", index);
					// A null record still gets an entry holding only its index.
					if(ndefRecord!=null)
					{
						ndefRecordJSON.put("id", bytesToHex(ndefRecord.getId()));
						ndefRecordJSON.put("payload", bytesToHex(ndefRecord.getPayload()));
						ndefRecordJSON.put("tnf", ndefRecord.getTnf());
						try
						{
							// The type is decoded as UTF-8 text, while id and payload are written
							// as hex and tnf as a number.
							ndefRecordJSON.put("type", new String(ndefRecord.getType(), "UTF-8"));
						} 
						catch (UnsupportedEncodingException e)
						{
							e.printStackTrace();
						}
					}
					ndefMessageJSON.accumulate("ndef_record", ndefRecordJSON);
					index++;
				}
			} catch (JSONException e)
			{
			}
		}
		return ndefMessageJSON;
	}

	/**
	 * The payload carries no overhead to strip, so it is returned as is.
	 */
	@Override
	protected byte [] getReturnedCommandBytes() 
	{
		return getReturnedBytes();
	}
}
