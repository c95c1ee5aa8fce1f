/*
 * Informative dialog shown when login credentials are rejected, built from title, message and OK
 * string resources; its button handler performs no extra action.
 */
package imc.certiscan.logindialog;

import android.content.DialogInterface;

import com.nortafen.lib.medicnfc.dialog.MedicDialogInformative;

import imc.certiscan.R;

public class InvalidUsernameOrPassword extends MedicDialogInformative {

    public InvalidUsernameOrPassword() {
        super(R.string.invalid_username_or_password_title_string_id, R.string.invalid_username_or_password_message_string_id, R.string.dialog_choice_ok);
    }

    @Override
    protected void buttonClicked(DialogInterface dialog, int which) {

    }
}
