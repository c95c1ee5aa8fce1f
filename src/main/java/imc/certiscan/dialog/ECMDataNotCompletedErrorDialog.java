/*
 * Shows an informative dialog saying the ECM data is incomplete, with a single OK button whose
 * click handler does nothing here.
 */
package imc.certiscan.dialog;

import android.content.DialogInterface;

import com.nortafen.lib.medicnfc.dialog.MedicDialogInformative;

import imc.certiscan.R;

public class ECMDataNotCompletedErrorDialog extends MedicDialogInformative
{
  public ECMDataNotCompletedErrorDialog()
  {
    super(R.string.incomplete_ecm_data_title_string_id,R.string.incomplete_ecm_data_message_string_id,R.string.dialog_choice_ok);
  }

  @Override
  protected void buttonClicked(DialogInterface dialog, int which) {
		/* Nothing to do for this dialog */
  }
}
