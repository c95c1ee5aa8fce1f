package com.nortafen.lib.medicnfc.dialog;

import android.content.DialogInterface;
import android.content.Intent;

import com.nortafen.lib.medicnfc.R;

/**
 * Two-choice alert shown when NFC is off: one choice opens the system NFC settings screen, and the
 * other only closes the alert.
 */
public class NfcDisabledAlert extends MedicDialogBinaryChoice {

	/**
	 * The no-argument constructor lets the fragment manager recreate this dialog.
	 */
	public NfcDisabledAlert() {	
		super(R.string.nfc_disabled_title, R.string.nfc_disabled_message, R.string.nfc_negative_option, R.string.nfc_positive_option);
	}

	@Override
	protected void positiveButtonClicked(DialogInterface dialog, int which) {
		
	}

	@Override
	protected void negativeButtonClicked(DialogInterface dialog, int which) {
		Intent nfcSettingsIntent = new Intent(android.provider.Settings.ACTION_NFC_SETTINGS);
		getContext().startActivity(nfcSettingsIntent);
		
	}

}
