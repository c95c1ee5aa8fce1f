/*
 * Base for the library's non-cancelable alert dialogs: onCreateDialog resolves the constructor's
 * title and message resource ids, fills an AlertDialog.Builder and hands it to the subclass hook
 * buildDialog before creating the dialog. show records a TagWarningMessageDetachedListner that
 * receives messageDismissed on detach and messageDestroyed on destroy.
 */
package com.nortafen.lib.medicnfc.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

public abstract class MedicDialog extends DialogFragment{

	/**
	 * Set only by show(listener, manager, tag); while it is null, both lifecycle callbacks are
	 * skipped.
	 */
	private TagWarningMessageDetachedListner mTagWarningMessageDetachedListner;
	protected int mTitleTextId;
	protected int mMessageTextId;
	
	/**
	 * The ids are resolved later in onCreateDialog, once the fragment has a context.
	 */
	public MedicDialog(int titleTextId, int messageTextId){
		mTitleTextId = titleTextId;
		mMessageTextId = messageTextId;
	}
	
	/**
	 * Build Dialog AlertDialog.Builder instance.
	 * 
	 * @param builder
	 * 
	 * @return builer instance to construct the dialog
	 */
	public abstract AlertDialog.Builder buildDialog(AlertDialog.Builder builder);
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		String title = replaceMedicationUnit(getString(mTitleTextId));
        String message = replaceMedicationUnit(getString(mMessageTextId));
        
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
				.setTitle(title)
				.setMessage(message);
		
		// setCancelable(false) is applied after the subclass hook, so it overrides whatever the
		// hook set.
		return buildDialog(builder)
		.setCancelable(false)
		   .create();
	}
	
	@Override
	public void onDetach() {
	
		Log.i("medic_debug_time", "------------- MedicDialog onDetach");
		
		if (mTagWarningMessageDetachedListner != null)
			mTagWarningMessageDetachedListner
				.messageDismissed();
		
		super.onDetach();
	}
	
	@Override
	public void onDestroy() {
		
		if (mTagWarningMessageDetachedListner != null){
			Log.i("medic_debug_time", "------------- MedicDialog onDestroy is invalid: " + (mTagWarningMessageDetachedListner == null));
			mTagWarningMessageDetachedListner
				.messageDestroyed();
		}
		
		super.onDestroy();
	}
		
	public void show(TagWarningMessageDetachedListner detachedListner, FragmentManager manager, String tag){
		// Stored before super.show so that the lifecycle callbacks that follow can reach it.
		mTagWarningMessageDetachedListner = detachedListner;
		super.show(manager, tag);
	}
	
    static public String replaceMedicationUnit(String str) {
    	
        // A null input comes back as null.
        if (str != null) {

            if (str.contains("dose")) str.replaceAll("dose", "dose");
            if (str.contains("doses")) str.replaceAll("doses", "doses");
            if (str.contains("Dose")) str.replaceAll("Dose", "Dose");
            if (str.contains("Doses")) str.replaceAll("Doses", "Doses");
        }
 
        return str;
    }

}
