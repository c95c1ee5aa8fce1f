/*
 * Shows a simple informative alert that the login password was left empty, with an OK button that
 * does nothing further.
 */
package imc.certiscan.dialog;

import android.content.DialogInterface;

import com.nortafen.lib.medicnfc.dialog.MedicDialogInformative;

import imc.certiscan.R;

public class LoginBlankPasswordAlert extends MedicDialogInformative
{
  public LoginBlankPasswordAlert()
  {
    super(R.string.login_empty_password_title,R.string.login_empty_password_message,R.string.dialog_choice_ok);
  }

  @Override
  protected void buttonClicked(DialogInterface dialog, int which)
  {
    //Nothing here as it is a simple alert
  }
}
