/*
 * Shows an informative dialog reporting a configuration label error under the ECM error title,
 * with an OK button whose handler does nothing.
 */
package imc.certiscan.dialog;

import android.content.DialogInterface;

import com.nortafen.lib.medicnfc.dialog.MedicDialogInformative;

import imc.certiscan.R;

public class ECMConfigLabelMismatch extends MedicDialogInformative
{
  public ECMConfigLabelMismatch()
  {
    super(R.string.ecm_error_title_string_id,R.string.config_label_error,R.string.dialog_choice_ok);
  }

  @Override
  protected void buttonClicked(DialogInterface dialog, int which)
  {}
}
