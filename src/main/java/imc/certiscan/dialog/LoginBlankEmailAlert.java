/*
 * Shows a simple informative alert that the email field on login was left empty, with an OK button
 * that does nothing more.
 */
package imc.certiscan.dialog;

import android.content.DialogInterface;

import com.nortafen.lib.medicnfc.dialog.MedicDialogInformative;

import imc.certiscan.R;

public class LoginBlankEmailAlert extends MedicDialogInformative
{
    public LoginBlankEmailAlert()
    {
        super(R.string.login_empty_email_title,R.string.login_empty_email_message,R.string.dialog_choice_ok);
    }

    @Override
    protected void buttonClicked(DialogInterface dialogInterface, int i)
    {
        //Nothing here as it is a simple alert
    }
}
