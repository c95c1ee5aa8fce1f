/*
 * Informative dialog telling the user NFC is turned off, using title, message and OK string
 * resources; the button handler adds nothing.
 */
package imc.certiscan.logindialog;

import android.content.DialogInterface;

import com.nortafen.lib.medicnfc.dialog.MedicDialogInformative;

import imc.certiscan.R;

public class NfcHardwareDeactivated extends MedicDialogInformative {

    public NfcHardwareDeactivated() {
        super(R.string.nfc_disabled_title, R.string.nfc_disabled_message, R.string.dialog_choice_ok);
    }

    @Override
    protected void buttonClicked(DialogInterface dialog, int which) {
    }
}
