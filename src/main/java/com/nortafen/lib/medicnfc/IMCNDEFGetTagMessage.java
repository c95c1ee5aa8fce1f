/*
 * Reads a tag message delivered as NDEF, with no manifest step. process() takes the tag type from
 * bytes 11 and 12 of the response, read unsigned as protocol and product versions, and only when
 * the response has at least 13 bytes.
 */
package com.nortafen.lib.medicnfc;

import com.nortafen.lib.medicnfc.tagmessage.manifest.TagMessageManifest;

import imc.tag.ECMMessageFactory;
import imc.tag.MedicTagType;

public class IMCNDEFGetTagMessage extends IMCNFCGetTagMessage
{
	private MedicTagType mPostTagType;
	
	@Override
	public boolean isGetManifest()
	{
		return false;
	}

	@Override
	public TagMessageManifest getTagMessageManifest()
	{
		return null;
	}
	
	@Override
	public void process(IMCNFCResults response)
	{
		byte [] responseBytes = response.getReturnedBytes();
		if(responseBytes!=null)
		{
			if(responseBytes.length>12)
			{
				int protocolVersion = 0xFF & responseBytes[11];
				int productVersion = 0xFF & responseBytes[12];
				mPostTagType = ECMMessageFactory.getInstance().getECMType(protocolVersion, productVersion);
			}
		}
		// The type must be set before this call, because the base parse asks getTagType.
		super.process(response);
	}
	
	@Override
	public MedicTagType getTagType()
	{
		MedicTagType type;
		if(mPostTagType!=null)
		{
			type = mPostTagType;  //Type of the message taken from the POST response.
		}
		else
		{
			type = MedicTagType.UNKNOWN_TAG_TYPE;
		}
		return type;
	}

}
