package imc.certiscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import host.Host;
import imc.certiscan.app.SubjectActivity;
import imc.certiscan.dialog.JoinStudyCancelConfirmDialog;
import imc.certiscan.dialog.JoinStudyDialog;
import imc.certiscan.dialog.LoginBlankEmailAlert;
import imc.certiscan.logindialog.InvalidUsernameOrPassword;
import imc.cloud.api.IMCCloudServiceV2;
import imc.cloud.api.RESTAPIG2;
import standin.StandInServer;

/** The login screen's jobs (JOBS.md 2, 3, 4, 5, 7, 20) against the stand-in cloud and sign-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {
    @Before
    public void setUp() throws Exception {
        if (System.getProperty("log") != null) org.robolectric.shadows.ShadowLog.stream = System.out;
        StandInServer.load(new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get(StandInServer.DATA_FILE)), "UTF-8"));
        StandInServer.start();
        Host.install(0, IMCCloudServiceV2.class);
    }

    @After
    public void tearDown() {
        StandInServer.stop();
    }

    /** Job 2: the browser sign-in gives the app the ID token's email and sub, and the cloud login follows. */
    @Test
    public void signInTakesEmailAndSubFromTheIdToken() throws Exception {
        Activity login = Host.launch();
        Host.signIn(login, "bob@example.com", "bob-pass-1");
        TextView email = login.findViewById(R.id.email);
        assertTrue(Host.pumpUntil(() -> email.getText().toString().equals("bob@example.com"), 20000));
        assertEquals("sub-bob", RESTAPIG2.getIDTokenSub());
        // the cloud login of job 3 runs on that sign-in and ends at the consent of job 4
        assertTrue(Host.pumpUntil(() -> ShadowDialog.getLatestDialog() instanceof PrivacyPolicyConsentDialog, 20000));
    }

    /**
     * Job 3: the cloud login opens the patient's screen and saves the credentials; a new process
     * logs in again with them, offline first and online once the cloud answers, or offline only.
     * Logged out and offline, a blank email and a wrong password are refused.
     */
    @Test
    public void cloudLoginSavesCredentialsForAutoAndOfflineLogin() throws Exception {
        assertTrue(Host.logIn("alice@example.com", "alice-pass-1") instanceof SubjectActivity);
        assertTrue(next(Host.restart()) instanceof SubjectActivity);
        assertTrue(Host.pumpUntil(() -> service().isRegistered(), 20000));
        StandInServer.stop();
        Activity patient = next(Host.restart());
        assertTrue(patient instanceof SubjectActivity);
        Host.pump(1000);
        assertFalse(service().isRegistered());

        patient.findViewById(R.id.app_exit).performClick();
        answer(patient, "imc_demo_mode_exit_dialog", DialogInterface.BUTTON_POSITIVE);
        AppCompatActivity login = (AppCompatActivity) next(patient);
        login.findViewById(R.id.login_button).performClick();
        shown(login, "ecm_login_dialog", LoginBlankEmailAlert.class);
        ((TextView) login.findViewById(R.id.email)).setText("alice@example.com");
        ((TextView) login.findViewById(R.id.password)).setText("alice-pass-2");
        login.findViewById(R.id.login_button).performClick();
        shown(login, "ecm_login_dialog", InvalidUsernameOrPassword.class);
    }

    /** Job 4: declining the privacy policy logs out; the next login asks again, and accepting goes on. */
    @Test
    public void declinedConsentLogsOutAndAcceptedGoesOn() throws Exception {
        Activity login = Host.launch();
        Host.signIn(login, "alan@example.com", "alan-pass-1");
        dialog(PrivacyPolicyConsentDialog.class).findViewById(R.id.privacy_policy_decline).performClick();
        Host.pump(1000);
        assertFalse(service().isRegistered());
        assertNull(service().getCurrentCredentialsEmail());
        assertNull(shadowOf(login).peekNextStartedActivity());
        assertTrue(Host.logIn("alan@example.com", "alan-pass-1") instanceof SubjectActivity);
    }

    /**
     * Job 5: an account without a study is asked for an invite code; cancelling asks to confirm and
     * then logs out, a joined code logs in again into its study.
     */
    @Test
    public void inviteCodeJoinsAStudyAndCancelLogsOut() throws Exception {
        Activity login = Host.launch();
        Host.signIn(login, "frank@example.com", "frank-pass-1");
        dialog(JoinStudyDialog.class).findViewById(R.id.negative_button).performClick();
        dialog(JoinStudyCancelConfirmDialog.class).findViewById(R.id.negative_button).performClick();
        Host.pump(1000);
        assertFalse(service().isRegistered());
        assertNull(service().getCurrentCredentialsEmail());

        Host.signIn(login, "frank@example.com", "frank-pass-1");
        Dialog join = dialog(JoinStudyDialog.class);
        ((TextView) join.findViewById(R.id.input_invite_code)).setText("ALPHA-JOIN");
        join.findViewById(R.id.positive_button).performClick();
        dialog(PrivacyPolicyConsentDialog.class).findViewById(R.id.privacy_policy_accept).performClick();
        assertTrue(next(login) instanceof SubjectActivity);
    }

    /** The dialog of that kind, once it shows. */
    private static Dialog dialog(Class<? extends Dialog> kind) {
        assertTrue(Host.pumpUntil(() -> kind.isInstance(ShadowDialog.getLatestDialog()) && ShadowDialog.getLatestDialog().isShowing(), 20000));
        return ShadowDialog.getLatestDialog();
    }

    private static IMCCloudServiceV2 service() {
        return Host.service(new Intent(RuntimeEnvironment.getApplication(), IMCCloudServiceV2.class));
    }

    /** The screen the given one opens next, once it asks for one. */
    private static Activity next(Activity from) {
        assertTrue(Host.pumpUntil(() -> shadowOf(from).peekNextStartedActivity() != null, 20000));
        return Host.next(from);
    }

    /** The dialog fragment of that kind the screen shows under that tag, once it shows. */
    private static Fragment shown(Activity screen, String tag, Class<? extends Fragment> kind) {
        FragmentManager fragments = ((AppCompatActivity) screen).getSupportFragmentManager();
        assertTrue(Host.pumpUntil(() -> kind.isInstance(fragments.findFragmentByTag(tag)), 10000));
        return fragments.findFragmentByTag(tag);
    }

    /** Taps a button of the alert dialog the screen shows under that tag. */
    private static void answer(Activity screen, String tag, int button) {
        ((AlertDialog) ((DialogFragment) shown(screen, tag, DialogFragment.class)).getDialog()).getButton(button).performClick();
        Host.pump(100);
    }
}
