package com.nortafen.lib.medicnfc.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * Adds a positive and a negative button, labelled by resource ids, to the base dialog. Each click
 * is routed to an abstract handler that the subclass implements.
 */
public abstract class MedicDialogBinaryChoice extends MedicDialog {

	protected int mPositiveTextId;
	protected int mNegativeTextId;
	
	public MedicDialogBinaryChoice(int titleTextId, int messageTextId, int positiveTextId, int negativeTextId) {
		super(titleTextId, messageTextId);

		mPositiveTextId = positiveTextId;
		mNegativeTextId = negativeTextId;

	}

	@Override
	public AlertDialog.Builder buildDialog(AlertDialog.Builder builder) {
		
		// Marks the fragment itself non-cancelable as well, alongside the builder flag that the
		// base class sets.
		setCancelable(false);
		builder.setPositiveButton(mPositiveTextId, 
				new DialogInterface.OnClickListener(){
				
					public void onClick(DialogInterface dialog, int which){
						
						positiveButtonClicked(dialog, which);
					}
			});
		
		builder.setNegativeButton(mNegativeTextId, 
				new DialogInterface.OnClickListener(){
				
					public void onClick(DialogInterface dialog, int which){
						
						negativeButtonClicked(dialog, which);
					}
			});
		
		return builder;
	}
	
	/**
	 * Called from the positive button's listener; the alert closes itself after the click.
	 */
	abstract protected void positiveButtonClicked(DialogInterface dialog,
			int which);
	
	abstract protected void negativeButtonClicked(DialogInterface dialog,
			int which);

}
