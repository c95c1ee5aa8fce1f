/*
 * Shows an informative dialog for an ECM error reported by the NFC library, with an OK button
 * whose handler does nothing. An ErrorCode set through setErrorID before buildDialog is shown
 * after the message.
 */
package imc.certiscan.dialog;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.nortafen.lib.medicnfc.ErrorCode;
import com.nortafen.lib.medicnfc.dialog.MedicDialogInformative;

import imc.certiscan.R;

public class ECMErrorDialog extends MedicDialogInformative
{
  private ErrorCode mErrorCode;

  public ECMErrorDialog()
  {
    super(R.string.ecm_error_title_string_id,R.string.ecm_error_message_string_id,R.string.dialog_choice_ok);
  }

  public void setErrorID(ErrorCode errorCode)
  {
    mErrorCode = errorCode;
  }

  @Override
  protected void buttonClicked(DialogInterface dialog, int which)
  {
    /* Nothing to do for this dialog */
  }

  @Override
  public AlertDialog.Builder buildDialog(AlertDialog.Builder builder)
  {
    super.buildDialog(builder);
    // When no code was set, the parent's message stands. A code of 3 yields the ECM error message
    // followed by "[Error Code: 3]".
    if (mErrorCode != null)
      builder.setMessage(getResources().getString(R.string.ecm_error_message_string_id) + "[Error Code: " + mErrorCode.getCode() + "]");

    return builder;
  }

}
