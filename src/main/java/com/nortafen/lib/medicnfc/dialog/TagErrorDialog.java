package com.nortafen.lib.medicnfc.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import com.nortafen.lib.medicnfc.ErrorCode;
import com.nortafen.lib.medicnfc.R;

import imc.tag.ECMMessage;

import java.io.Serializable;

/**
 * Informative error dialog about a tag. onCreate reads an error code and an optional ECMMessage
 * from the saved state, or from the fragment arguments when the saved state lacks them, and
 * buildDialog formats these values into the title and message. The device name shown is the tag's
 * ECM label when that label is non-empty, and a default string resource otherwise.
 */
public class TagErrorDialog extends MedicDialogInformative {
	
	/**
	 * These keys are looked up in both the saved state and the arguments.
	 */
	public static final String ERRORCODE_KEY = "error_code_key";
	public static final String TAG_MESSAGE_KEY = "tag_message_key";
	private int mErrorCode;
	private String mTagIdentifyerName;
	private ECMMessage mTagMessage;
	
	public TagErrorDialog() {
		super(R.string.tag_error_dialog_title, R.string.tag_error_dialog_message, R.string.medic_dialog_ok);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When there is no saved state holding these values, they are read from the fragment
		// arguments instead.
		if (savedInstanceState == null || (!savedInstanceState.containsKey(ERRORCODE_KEY) && !savedInstanceState.containsKey(TAG_MESSAGE_KEY)))
			savedInstanceState = getArguments();
		
		if(savedInstanceState != null){
			
			// A missing code falls back to the code of ErrorCode.NO_ERROR.
			if (savedInstanceState.containsKey(ERRORCODE_KEY)) {
				mErrorCode = savedInstanceState.getInt(ERRORCODE_KEY);
			} else {
				mErrorCode = ErrorCode.NO_ERROR.getCode();
			}
			mTagIdentifyerName = getResources().getString(R.string.tag_error_default_device_name);
			
			if(savedInstanceState.containsKey(TAG_MESSAGE_KEY)){
				Serializable obj = savedInstanceState.getSerializable(TAG_MESSAGE_KEY);
				// Any other serialized type is ignored, which leaves mTagMessage null and keeps
				// the default name.
				if (obj instanceof ECMMessage){
					mTagMessage = (ECMMessage)obj;
					if (mTagMessage.getECMLabel() != null && !mTagMessage.getECMLabel().isEmpty()) mTagIdentifyerName = mTagMessage.getECMLabel();
				}
			}
		}
	}
	
	@Override
	public AlertDialog.Builder buildDialog(AlertDialog.Builder builder) {
		
		AlertDialog.Builder dialogBuilder = super.buildDialog(builder);
		setCancelable(false);
		// Replaces the unformatted title and message set by the base class. The title format
		// receives the name; the message format receives the name, the ECM id (or null), and the
		// code as text.
		dialogBuilder.setTitle(String.format(getResources().getString(mTitleTextId), mTagIdentifyerName));
		dialogBuilder.setMessage(String.format(getResources().getString(mMessageTextId), mTagIdentifyerName, mTagMessage != null ? mTagMessage.getECMID() : null, String.valueOf(mErrorCode)));
		return dialogBuilder;
	}

	@Override
	protected void buttonClicked(DialogInterface dialog, int whichButton) {
		
	}
}
