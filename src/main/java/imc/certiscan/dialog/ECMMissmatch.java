/*
 * Shows an informative dialog under the package error title reporting an ECM mismatch, with an OK
 * button that does nothing here.
 */
package imc.certiscan.dialog;

import android.content.DialogInterface;

import com.nortafen.lib.medicnfc.dialog.MedicDialogInformative;

import imc.certiscan.R;

public class ECMMissmatch extends MedicDialogInformative
{
  public ECMMissmatch()
  {
    super(R.string.package_error,R.string.ecm_missmatch_message_string_id,R.string.dialog_choice_ok);
  }

  @Override
  protected void buttonClicked(DialogInterface dialog, int which)
  {}
}
