package com.nortafen.lib.medicnfc.dialog;

/**
 * Registered through MedicDialog.show. Both methods are called from fragment lifecycle callbacks
 * on the main thread.
 */
public interface TagWarningMessageDetachedListner {

	/**
	 *  Called when the DialogFragment is destroyed
	 */
	public void messageDestroyed();

	/**
	 *  Called when the DialogFragment is detached
	 */
	public void messageDismissed();
}
