/*
 * Shows an informative dialog titled with the app name and an OK button whose handler does
 * nothing.
 */
package imc.certiscan.dialog;

import android.content.DialogInterface;

import com.nortafen.lib.medicnfc.dialog.MedicDialogInformative;

import imc.certiscan.R;

public class InvalidTokenInfoDialog extends MedicDialogInformative
{

  public InvalidTokenInfoDialog()
  {
    super(R.string.app_name,R.string.no_network_message_string_id,R.string.dialog_choice_ok);
  }

  /**
   * Lets the caller choose any string resource as the message instead of the no-network default.
   */
  public InvalidTokenInfoDialog(int messageId)
  {
    super(R.string.app_name,messageId,R.string.dialog_choice_ok);
  }

  @Override
  protected void buttonClicked(DialogInterface dialog, int which)
  {
  }

}
