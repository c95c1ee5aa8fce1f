/*
 * Shows an informative dialog for an app-side cloud error with a single OK button whose handler
 * does nothing here. If setErrorID is called before buildDialog, the error code is appended to the
 * standard message.
 */
package imc.certiscan.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.nortafen.lib.medicnfc.dialog.MedicDialogInformative;

import imc.certiscan.R;
import imc.cloud.api.CLOUD_APP_ERROR_CODE;

public class AppErrorDialog extends MedicDialogInformative
{
  private CLOUD_APP_ERROR_CODE mErrorCode;

  public AppErrorDialog()
  {
    super(R.string.app_error_title_string_id,R.string.app_error_message_string_id,R.string.dialog_choice_ok);
  }

  public void setErrorID(CLOUD_APP_ERROR_CODE errorCode)
  {
    mErrorCode = errorCode;
  }

  @Override
  protected void buttonClicked(DialogInterface dialog, int which) {
		/* Nothing to do for this dialog */
  }

  @Override
  public AlertDialog.Builder buildDialog(android.app.AlertDialog.Builder builder)
  {
    super.buildDialog(builder);
    // Without a code, the message from the parent build stays unchanged. With one whose getCode
    // gives 7, the text becomes the error message followed by "[Error Code: 7]".
    if (mErrorCode != null)
      builder.setMessage(getResources().getString(R.string.app_error_message_string_id) + "[Error Code: " + mErrorCode.getCode() + "]");

    return builder;
  }
}
