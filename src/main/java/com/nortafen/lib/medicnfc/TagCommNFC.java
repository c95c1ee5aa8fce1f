/*
 * Declares what a tag channel offers: attaching a tag, probing presence, reporting its state, and
 * closing.
 */
package com.nortafen.lib.medicnfc;

import android.nfc.Tag;

public abstract interface TagCommNFC
{
	public boolean setTag( Tag tag );
	public boolean isTagPresent();
	public boolean isCommOk();
	public boolean isCommandInProgress();
	
	public void close();	
}
