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
import android.os.Looper;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;

import net.openid.appauth.AuthState;

import org.json.JSONException;
import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import host.Host;
import imc.certiscan.app.SubjectActivity;
import imc.certiscan.dialog.InvalidTokenInfoDialog;
import imc.certiscan.dialog.JoinStudyCancelConfirmDialog;
import imc.certiscan.dialog.JoinStudyDialog;
import imc.certiscan.dialog.LoginBlankEmailAlert;
import imc.certiscan.go.GoMainActivity;
import imc.certiscan.logindialog.InvalidUsernameOrPassword;
import imc.cloud.api.IMCCloudServiceV2;
import imc.cloud.api.RESTAPIG2;
import standin.StandInServer;

/** The login screen's jobs against the stand-in cloud and sign-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {
    @Before
    public void setUp() throws Exception {
        StandInServer.load(new String(Files.readAllBytes(Paths.get(StandInServer.DATA_FILE)), StandardCharsets.UTF_8));
        StandInServer.start();
        Host.install(0, IMCCloudServiceV2.class);
    }

    @After
    public void tearDown() {
        StandInServer.stop();
    }

    /**
     * A wrong password on the sign-in page is refused; the right one gives the app the ID
     * token's email and sub, and the cloud login follows.
     */
    @Test
    public void signInTakesEmailAndSubFromTheIdToken() throws Exception {
        Activity login = Host.launch();
        Host.signIn(login, "alice@example.com", "bob-pass-1");
        shown(login, "ecm_login_dialog", InvalidTokenInfoDialog.class);
        Host.signIn(login, "bob@example.com", "bob-pass-1");
        TextView email = login.findViewById(R.id.email);
        assertTrue(Host.pumpUntil(() -> email.getText().toString().equals("bob@example.com"), 20000));
        assertEquals("sub-bob", RESTAPIG2.getIDTokenSub());
        // the cloud login runs on that sign-in and ends at the privacy consent
        dialog(PrivacyPolicyConsentDialog.class);
    }

    /**
     * The cloud login opens the patient's screen and saves the credentials; a new process
     * logs in again with them, offline first and online once the cloud answers, or offline only.
     * A logout offline holds, and then a blank email and a wrong password are refused.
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
        Host.pump(2000);
        assertNull(service().getCurrentCredentialsEmail());
        login.findViewById(R.id.login_button).performClick();
        shown(login, "ecm_login_dialog", LoginBlankEmailAlert.class);
        ((TextView) login.findViewById(R.id.email)).setText("alice@example.com");
        ((TextView) login.findViewById(R.id.password)).setText("alice-pass-2");
        login.findViewById(R.id.login_button).performClick();
        shown(login, "ecm_login_dialog", InvalidUsernameOrPassword.class);
    }

    /** Declining the privacy policy logs out; the next login asks again, and accepting goes on. */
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
     * An account without a study is asked for an invite code; cancelling asks to confirm and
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

    /**
     * A monitor of two studies chooses one on the selection screen, then another in Main's
     * drawer; each choice syncs that study's patients. A Go monitor switches in Go's menu.
     */
    @Test
    public void chosenStudyIsSyncedFromSelectionDrawerAndGoMenu() throws Exception {
        Activity selection = Host.logIn("dave@example.com", "dave-pass-1");
        assertTrue(selection instanceof SiteStudySelectionActivity);
        choose(selection.findViewById(R.id.study_spinner), "Study Alpha");
        selection.findViewById(R.id.enter_button).performClick();
        Activity main = next(selection);
        assertEquals("Study Alpha", ((TextView) main.findViewById(R.id.app_title)).getText().toString());
        assertTrue(synced("prj-alpha", "pt-alice") && synced("prj-alpha", "pt-alan") && !synced("prj-beta", "pt-bob"));
        choose(main.findViewById(R.id.drawerSpinner), "Study Beta");
        assertEquals("Study Beta", ((TextView) main.findViewById(R.id.app_title)).getText().toString());
        assertTrue(Host.pumpUntil(() -> synced("prj-beta", "pt-bob"), 20000));

        main.findViewById(R.id.log_out_button).performClick();
        answer(main, "imc_demo_mode_exit_dialog", DialogInterface.BUTTON_POSITIVE);
        StandInServer.data().getJSONArray("providers").put(new JSONObject().put("id", "pv-erin-alpha").put("account", "usr-erin").put("ou", "prj-alpha"));
        selection = Host.logIn("erin@example.com", "erin-pass-1");
        choose(selection.findViewById(R.id.study_spinner), "Go Study");
        selection.findViewById(R.id.enter_button).performClick();
        Activity go = next(selection);
        assertTrue(go instanceof GoMainActivity);
        Host.pump(1000);
        shadowOf(go).clickMenuItem(R.id.switch_study);
        AlertDialog studies = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(studies).clickOnItem(Arrays.asList(shadowOf(studies).getItems()).indexOf("Study Alpha"));
        assertEquals("prj-alpha", service().getRegistrationData().getStudyID(go));
        // a patient new to Alpha comes with the next periodic sync
        StandInServer.data().getJSONArray("participants").put(new JSONObject().put("id", "pt-amy").put("account", "usr-frank").put("ou", "loc-alpha-1"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        assertTrue(Host.pumpUntil(() -> synced("prj-alpha", "pt-amy"), 20000));
    }

    /**
     * Logging out from Main's drawer, from Go's menu, and forced when the cloud refuses the
     * account, ends the service's login and the sign-in (session and token) and shows the login screen.
     */
    @Test
    public void logoutFromDrawerMenuAndAuthErrorEndsLoginAndSignIn() throws Exception {
        Activity main = Host.logIn("carol@example.com", "carol-pass-1");
        assertTrue(main instanceof MainActivity);
        String token = accessToken();
        assertEquals(200, cloud(token));
        main.findViewById(R.id.log_out_button).performClick();
        answer(main, "imc_demo_mode_exit_dialog", DialogInterface.BUTTON_POSITIVE);
        assertLoggedOut(main, token);

        Activity go = Host.logIn("gina@example.com", "gina-pass-1");
        assertTrue(go instanceof GoMainActivity);
        token = accessToken();
        shadowOf(go).clickMenuItem(R.id.logout);
        assertLoggedOut(go, token);

        Activity patient = Host.logIn("alice@example.com", "alice-pass-1");
        token = accessToken();
        // the cloud no longer lets this sign-in see the account: its periodic check is refused
        StandInServer.data().getJSONArray("accounts").getJSONObject(0).put("sub", "sub-alice-2");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertLoggedOut(patient, token);
    }

    private static void assertLoggedOut(Activity screen, String token) throws Exception {
        assertTrue(next(screen) instanceof LoginActivity);
        assertFalse(service().isRegistered());
        assertNull(service().getCurrentCredentialsEmail());
        assertTrue(Host.pumpUntil(() -> accessToken() == null, 10000));
        assertEquals(401, cloud(token));
    }

    /** The access token of the sign-in the app keeps, or null. */
    private static String accessToken() {
        String state = RuntimeEnvironment.getApplication().getSharedPreferences("auth", 0).getString("stateJson", null);
        try {
            return state == null ? null : AuthState.jsonDeserialize(state).getAccessToken();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The cloud's answer to a request with that bearer token. */
    private static int cloud(String token) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(StandInServer.BASE + "/acct/api/account/user/").openConnection();
        c.setRequestProperty("Authorization", "Bearer " + token);
        return c.getResponseCode();
    }

    private static boolean synced(String study, String patient) {
        return service().getDBInterface().getSubject(study, patient) != null;
    }

    /** Picks the item of that name in the spinner, as the user does. */
    private static void choose(Spinner spinner, String name) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (name.equals(spinner.getItemAtPosition(i))) spinner.setSelection(i);
        }
        Host.pump(500);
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
