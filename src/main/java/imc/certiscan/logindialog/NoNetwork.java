/*
 * Informative dialog reporting that no network is available, with title, message and OK string
 * resources; clicking the button triggers no extra action.
 */
package imc.certiscan.logindialog;

import android.content.DialogInterface;

import com.nortafen.lib.medicnfc.dialog.MedicDialogInformative;

import imc.certiscan.R;

public class NoNetwork extends MedicDialogInformative {

    public NoNetwork() {
        super(R.string.no_network_title_string_id, R.string.no_network_message_string_id, R.string.dialog_choice_ok);
    }

    @Override
    protected void buttonClicked(DialogInterface dialog, int which) {

    }
}
