package com.nortafen.lib.medicnfc.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Adds a single positive button to the base dialog and routes its click to the abstract
 * buttonClicked.
 */
public abstract class MedicDialogInformative extends MedicDialog {

	protected int mButtonTextId;
	
	public MedicDialogInformative(int titleTextId, int messageTextId, int buttonTextId) {
		super(titleTextId, messageTextId);
		
		mButtonTextId = buttonTextId;
	}

	@Override
	public AlertDialog.Builder buildDialog(AlertDialog.Builder builder) {
		
        // The label is resolved to a String here so it can pass through replaceMedicationUnit like
        // the title and message; the binary dialog hands raw ids to the builder instead.
        String buttonText = replaceMedicationUnit(getString(mButtonTextId));
 
        return builder.setCancelable(false)
			           .setPositiveButton(buttonText, new DialogInterface.OnClickListener() {
			        	   public void onClick(DialogInterface dialog, int whichButton) {
			        		   buttonClicked(dialog, whichButton);
			        	   }
			           });
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
	}
	
	
	abstract protected void buttonClicked(DialogInterface dialog,
			int whichButton);

}
