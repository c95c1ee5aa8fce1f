/*
 * Runs one tag command off the UI thread and reports its outcome to a TagCommandListener.
 * doInBackground sends the CommandMessage through the first TagCommController's message channel,
 * may read a follow-up message, and returns a TagCommandReturnData. onPostExecute then picks which
 * listener call to make from whether an ECM message and an error are present. Cancellation and
 * transfer progress are forwarded to the same listener.
 */
package com.nortafen.lib.medicnfc;

import android.os.AsyncTask;

import com.nortafen.lib.medicnfc.exception.IncompatibleTechTagCommException;
import com.nortafen.lib.medicnfc.tagmessage.GetTagMessageProgress;
import com.nortafen.lib.medicnfc.tagmessage.TagCommandReturnCode;

import imc.command.CommandMessage;

public class CommandProcessor extends AsyncTask<TagCommController, GetTagMessageProgress, TagCommandReturnData> implements TagComm.MessageListner {

	private CommandMessage mMessage;
	private TagCommandListener mTagCommandListener;
	/**
	 * When true, a second read follows the command, but only if the first reply had no error and
	 * the tag is not NDEF.
	 */
	private boolean mGetFollowupMessage;
	
	public CommandProcessor(TagCommandListener listener, CommandMessage message, boolean getFollowupMessage) {
		this.mMessage = message;
		this.mTagCommandListener = listener;
		this.mGetFollowupMessage = getFollowupMessage;
	}
	
	@Override
	protected TagCommandReturnData doInBackground(TagCommController... tagcommControllers) {

		TagCommandReturnData result;
		// Only the first controller passed to execute is used, so execute must receive at least
		// one.
		TagCommController tagCommController = tagcommControllers[0];

		try {
			result = tagCommController.getMessageComm().doCommand(mMessage);
			// The command is attached to the result so the listener later receives its command
			// code.
			result.SET_COMMAND(mMessage);
			if (!result.isError() && tagCommController.getNfcType() != NFC_TYPE.NDEF && mGetFollowupMessage) {
				TagCommandReturnData followup = tagCommController.getMessageComm().getMessage();
				followup.SET_COMMAND(mMessage);
				// The follow-up replaces the first reply only when it carries an ECM message;
				// otherwise the command's own reply is kept.
				if (followup.isECMMessagePresent()) {
					result = followup;
				}
			}
		} catch (IncompatibleTechTagCommException e) {
			e.printStackTrace();
			// An incompatible tag technology becomes an error result rather than an exception, so
			// onPostExecute still runs.
			result = new TagCommandReturnData(mMessage, ErrorCode.INCOMPATIBLE_TECH);
		}
		return result;
	}

	@Override
	protected void onPostExecute(TagCommandReturnData result) {
	
		// With an ECM message and no error, that message goes to the listener. A result without
		// command output is reported as UNKNOWN_ERROR and as unsuccessful.
		if (result.isECMMessagePresent() && result.isError() == false) {
			ErrorCode ecmErrorCode = result.getCommandErrorCode();
			mTagCommandListener.commandResultCommand(ecmErrorCode, null,
					result.getCommandCode(), result.isCommandSuccessful(),
					result.getECMMessage());
		} else {
			if (result.getCommandOutput() == null) {
				mTagCommandListener.commandResultCommand(result.getCommandErrorCode(),
						TagCommandReturnCode.UNKNOWN_ERROR, result.getCommandCode(), false, null);
			} else {
				ErrorCode ecmErrorCode = result.getCommandErrorCode();
				mTagCommandListener.commandResultCommand(ecmErrorCode, null,
						result.getCommandCode(), result.isCommandSuccessful(), null);
			}
		}
		super.onPostExecute(result);
	}
	
	@Override
	protected void onCancelled(TagCommandReturnData results) {
		mTagCommandListener.onMessageCommandCanceled();
		super.onCancelled(results);
	}

	@Override
	public void commProgressUpdateNotifyer(String type, int currentValue,
			int maxValue) {
		// The last argument is true only when maxValue is positive, meaning the progress has a
		// known end.
		mTagCommandListener.onProgressUpdate(type, currentValue, maxValue, (maxValue > 0));
	}

}
