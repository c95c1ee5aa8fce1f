/*
 * Obtains the AppAuthManager instance with this application as context, right after the base NFC
 * application setup has run.
 */
package imc.certiscan;

import com.nortafen.lib.medicnfc.MedicNfcApp;

import imc.cloud.appauth.AppAuthManager;

public class CertiScanApp extends MedicNfcApp {
    @SuppressWarnings("unused")
    private static final String TAG = CertiScanApp.class.getSimpleName();

    @Override
    public void onCreate() {
        super.onCreate();

        AppAuthManager.getInstance(this);
    }
}
