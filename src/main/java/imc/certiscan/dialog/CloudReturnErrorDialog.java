/*
 * Shows an informative dialog for an error returned by the cloud API, with an OK button whose
 * handler does nothing. A code passed to setErrorID before buildDialog is appended to the message.
 */
package imc.certiscan.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.nortafen.lib.medicnfc.dialog.MedicDialogInformative;

import imc.certiscan.R;
import imc.cloud.api.CLOUD_API_ERROR_CODE;

public class CloudReturnErrorDialog extends MedicDialogInformative
{
	private CLOUD_API_ERROR_CODE mErrorCode;

	public CloudReturnErrorDialog()
	{
		super(R.string.cloud_return_error_title_string_id,R.string.cloud_return_error_message_string_id,R.string.dialog_choice_ok);
	}

	public void setErrorID(CLOUD_API_ERROR_CODE errorCode)
	{
		mErrorCode = errorCode;
	}

	@Override
	protected void buttonClicked(DialogInterface dialog, int which) {
		/* Nothing to do for this dialog */
	}

	@Override
	public AlertDialog.Builder buildDialog(AlertDialog.Builder builder)
	{
		super.buildDialog(builder);
		// A null code leaves the parent's message as it is. A code of 12 turns it into the cloud
		// error message followed by "[Error Code: 12]".
		if (mErrorCode != null)
			builder.setMessage(getResources().getString(R.string.cloud_return_error_message_string_id) + "[Error Code: " + mErrorCode.getCode() + "]");

		return builder;
	}

}
