/*
 * Checks that two warning dialogs lead to the right system settings. With network time set 5
 * minutes ahead and NFC present but off, a monitor signs in while network time is not yet
 * reachable, then accepts the privacy policy and reaches MainActivity. The NFC-off dialog's
 * negative button must start the NFC settings screen. When network time answers later, the
 * time-mismatch dialog appears, and its button must start the date settings screen. tearDown stops
 * the server that the test started.
 */
package imc.certiscan.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.provider.Settings;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.instacart.library.truetime.TrueTime;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;

import host.Host;
import imc.certiscan.MainActivity;
import imc.certiscan.PrivacyPolicyConsentDialog;
import imc.certiscan.R;
import imc.cloud.api.IMCCloudServiceV2;
import standin.StandInServer;

/** The phone-clock and NFC-off dialogs send the user to the settings screens they name. */
@RunWith(RobolectricTestRunner.class)
public class SettingsDialogsJobTest {
    @After
    public void tearDown() {
        StandInServer.stop();
    }

    @Test
    public void clockFiveMinutesOffAndNfcOffLeadToDateAndNfcSettings() throws Exception {
        // The server data is read from the shared data file before the server starts.
        StandInServer.load(new String(Files.readAllBytes(Paths.get(StandInServer.DATA_FILE)), "UTF-8"));
        StandInServer.start();
        Host.install(5 * 60 * 1000, IMCCloudServiceV2.class); // network time 5 minutes ahead of the phone
        // Network time is not reachable yet when the app starts and the monitor signs in; it answers later.
        String ntp = System.getProperty(TrueTime.NTP_HOST_PROPERTY);
        // The network-time host is pointed at a local address so the first sync fails while the
        // app starts; the old value is put back right after sign-in.
        System.setProperty(TrueTime.NTP_HOST_PROPERTY, "127.0.0.1:9");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter.setNfcHardwareExists(true);
        // The feature flag and hardware exist but the adapter is disabled, which is the state that
        // raises the NFC-off dialog.
        shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication())).setEnabled(false);
        Activity login = Host.launch();
        Host.signIn(login, "carol@example.com", "carol-pass-1");
        System.setProperty(TrueTime.NTP_HOST_PROPERTY, ntp);
        assertTrue(Host.pumpUntil(() -> ShadowDialog.getLatestDialog() instanceof PrivacyPolicyConsentDialog, 20000));
        ShadowDialog.getLatestDialog().findViewById(R.id.privacy_policy_accept).performClick();
        Activity[] main = new Activity[1];
        // Host.next is polled until the login screen has started its next activity.
        assertTrue(Host.pumpUntil(() -> (main[0] = Host.next(login)) != null, 20000));
        assertTrue(main[0] instanceof MainActivity);

        DialogFragment nfcOff = (DialogFragment) ((FragmentActivity) main[0]).getSupportFragmentManager()
                .findFragmentByTag("nfc_disabled_dialog");
        ((AlertDialog) nfcOff.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(Host.pumpUntil(() -> shadowOf(main[0]).peekNextStartedActivity() != null, 5000));
        // getNextStartedActivity removes the intent it returns, so the date-settings check below
        // reads the next one started.
        assertEquals(Settings.ACTION_NFC_SETTINGS, shadowOf(main[0]).getNextStartedActivity().getAction());

        // The clock dialog comes only after network time has answered with its 5-minute
        // difference.
        assertTrue(Host.pumpUntil(() -> ShadowDialog.getLatestDialog() instanceof PhoneTimeMissmatchDialog, 20000));
        ShadowDialog.getLatestDialog().findViewById(R.id.time_missmatch_fix).performClick();
        assertEquals(Settings.ACTION_DATE_SETTINGS, shadowOf(main[0]).getNextStartedActivity().getAction());
    }
}
