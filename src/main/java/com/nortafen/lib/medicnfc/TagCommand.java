/*
 * Single unit of tag work that doTagCommand runs and retries.
 */
package com.nortafen.lib.medicnfc;

import com.nortafen.lib.medicnfc.exception.TagCommException;

interface TagCommand
{
	public Object execute() throws TagCommException;
}
