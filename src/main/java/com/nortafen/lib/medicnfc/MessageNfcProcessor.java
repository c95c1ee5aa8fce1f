/*
 * Reads one tag message off the UI thread and routes the outcome to a TagMessageListener.
 * doInBackground asks the controller's message communicator for the data. Back on the UI thread,
 * onPostExecute makes a single listener call: displayMessage when a message was decoded,
 * displayManifest when only a manifest came back, and messageError otherwise. toJSON wraps the
 * diagnostics with device details first, and commProgressUpdateNotifyer relays progress from the
 * communicator.
 */
package com.nortafen.lib.medicnfc;

import android.os.AsyncTask;
import android.os.Build;

import com.nortafen.lib.medicnfc.exception.IncompatibleTechTagCommException;
import com.nortafen.lib.medicnfc.tagmessage.GetTagMessageProgress;

import imc.tag.ECMMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageNfcProcessor extends AsyncTask<TagCommController, GetTagMessageProgress, TagCommandReturnData>
		implements TagComm.MessageListner {
	 
	private TagMessageListener mTagMessageListener = null;
	private boolean mManifestOnly;

	public MessageNfcProcessor(TagMessageListener tagMessageListener, boolean manifestOnly) {
		mTagMessageListener = tagMessageListener;
		mManifestOnly = manifestOnly;
	}

	@Override
	protected TagCommandReturnData doInBackground(TagCommController... params) {
		// runCommand passes the one shared controller, so only the first parameter is used. An
		// incompatible tech becomes a result with no message and TAG_NOT_SUPPORTED, which takes
		// the no-message branch in onPostExecute.
		TagCommController tagCommController = params[0];
		try {
			TagCommandReturnData tagCommandReturnData = tagCommController.getMessageComm().getMessage();
			return tagCommandReturnData;
		} catch (IncompatibleTechTagCommException e) {
			e.printStackTrace();
			return new TagCommandReturnData(null, ErrorCode.TAG_NOT_SUPPORTED);
		}
	}

	@Override
	protected void onPostExecute(TagCommandReturnData tagCommandReturnData) {
		ECMMessage medicTag = tagCommandReturnData.getECMMessage();
		if (medicTag!=null) {
			// The checks run in a fixed order and the first failure sets the code: a communication
			// error, then EEPROM, tag ID, tag data and dynamic buffers. Example: no communication
			// error, a sane EEPROM, a corrupt ID and corrupt data give ECM_ID_CORRUPTED. The
			// message is passed on in every case.
			if (tagCommandReturnData.getCommandErrorCode() != ErrorCode.NO_ERROR){
				mTagMessageListener.displayMessage(tagCommandReturnData.getCommandErrorCode(), 
								toJSON(tagCommandReturnData.getCommDiagnostics()), 
								medicTag );
			} else if(!medicTag.isEEPROMSane()){
				mTagMessageListener.displayMessage(ErrorCode.EEPROM_CORRUPTED, toJSON(tagCommandReturnData.getCommDiagnostics()), medicTag);
			} else if(!medicTag.isTagIDSane()){
				mTagMessageListener.displayMessage(ErrorCode.ECM_ID_CORRUPTED, toJSON(tagCommandReturnData.getCommDiagnostics()), medicTag);
			} else if(!medicTag.isTagDataSane()){
				mTagMessageListener.displayMessage(ErrorCode.TAG_DATA_CORRUPTED, toJSON(tagCommandReturnData.getCommDiagnostics()), medicTag);
			} else if (!medicTag.isDynamicBuffersSane()){
				mTagMessageListener.displayMessage(ErrorCode.DYNAMIC_BUFFERS_CORRUPTED, toJSON(tagCommandReturnData.getCommDiagnostics()), medicTag);
			} else {
				// Reached only after every check passed, so the code passed here is NO_ERROR.
				mTagMessageListener.displayMessage(tagCommandReturnData.getCommandErrorCode(), 
						toJSON(tagCommandReturnData.getCommDiagnostics()), 
						medicTag );
			}
		} else {
			if (tagCommandReturnData.isTagManifestPresent()) {
				mTagMessageListener.displayManifest(tagCommandReturnData.getCommandErrorCode(), tagCommandReturnData.getECMManifest());
			} else{	
				mTagMessageListener.messageError(tagCommandReturnData.getCommandErrorCode(),
						null
						);
			}
		}
		super.onPostExecute(tagCommandReturnData);
	}

	@Override
	protected void onCancelled(TagCommandReturnData tagCommandReturnData) {
		mTagMessageListener.onMessageCommandCanceled();
		super.onCancelled(tagCommandReturnData);
	}
	
	protected void printDebugInfo (JSONObject jsonObject) {
		try {
			JSONObject jsonObjectpProcessed = new JSONObject();
			JSONObject deviceDesc = new JSONObject();
			deviceDesc.put("manufacturer", Build.MANUFACTURER);
			deviceDesc.put("model", Build.MODEL);
			jsonObjectpProcessed.put("device_hardware_descriptor", deviceDesc);
			JSONObject softDeviceDesc = new JSONObject();
			softDeviceDesc.put("release", Build.VERSION.RELEASE);
			jsonObjectpProcessed.put("device_software_descriptor", softDeviceDesc);			
			jsonObjectpProcessed.put("result", jsonObject);
		} catch (JSONException e) {
		}
	}

	@Override
	public void commProgressUpdateNotifyer(String message, int count,
			int lenght) {

		// The last argument is true only for a positive length; count 3 with length 0 passes
		// false.
		mTagMessageListener.onProgressUpdate(message, count, lenght,
				lenght>0
						);

	}

	/**
	 * Puts the diagnostics under isodep_record, next to manufacturer, model and OS release. On a
	 * JSONException the partly filled object is still returned.
	 */
	private JSONObject toJSON(JSONObject jsonObject) {
		JSONObject jsonObjectpProcessed = new JSONObject();
		try {
			JSONObject deviceDesc = new JSONObject();
			deviceDesc.put("manufacturer", Build.MANUFACTURER);
			deviceDesc.put("model", Build.MODEL);
			jsonObjectpProcessed.put("device_hardware_descriptor", deviceDesc);
			JSONObject softDeviceDesc = new JSONObject();
			softDeviceDesc.put("release", Build.VERSION.RELEASE);
			jsonObjectpProcessed.put("device_software_descriptor", softDeviceDesc);			
			jsonObjectpProcessed.put("isodep_record", jsonObject);
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObjectpProcessed;
	}
}
