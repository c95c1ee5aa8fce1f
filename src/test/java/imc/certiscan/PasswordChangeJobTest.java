package imc.certiscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import host.Host;
import imc.certiscan.app.SubjectActivity;
import imc.cloud.api.IMCCloudServiceV2;
import standin.StandInServer;

/** The forced password change; the G2 cloud never asks for it. */
@RunWith(RobolectricTestRunner.class)
public class PasswordChangeJobTest {
    /**
     * Runs after the test whether or not an assertion failed, so the server the test started is
     * always stopped.
     */
    @After
    public void tearDown() {
        StandInServer.stop();
    }

    /**
     * The same text goes into both fields, so a mismatch is never tried; only the length and digit
     * rules are exercised.
     */
    private static void type(Activity screen, String password) {
        ((EditText) screen.findViewById(R.id.password)).setText(password);
        ((EditText) screen.findViewById(R.id.confirm_password)).setText(password);
        screen.findViewById(R.id.login_button).performClick();
    }

    @Test
    public void g2LoginGoesPastItAndTheScreenWantsEightCharactersWithADigit() throws Exception {
        StandInServer.load(new String(Files.readAllBytes(Paths.get(StandInServer.DATA_FILE)), "UTF-8"));
        StandInServer.start();
        Host.install(0, IMCCloudServiceV2.class);
        Activity login = Host.launch();
        Host.signIn(login, "alice@example.com", "alice-pass-1");
        assertTrue(Host.pumpUntil(() -> ShadowDialog.getLatestDialog() instanceof PrivacyPolicyConsentDialog, 20000));
        ShadowDialog.getLatestDialog().findViewById(R.id.privacy_policy_accept).performClick();
        assertTrue(Host.pumpUntil(() -> shadowOf(login).peekNextStartedActivity() != null, 20000));
        // getNextStartedActivity consumes the intent that the previous line only peeked at.
        assertEquals(SubjectActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());

        // The screen the login opens when the server asks for a new password.
        Activity screen = Host.start(new Intent(login, UpdatePasswordActivity.class));
        Host.pump(300);
        TextView error = screen.findViewById(R.id.error_message);
        // Eight characters but no digit: the check fails and its message is shown.
        type(screen, "abcdefgh");
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals("Passwords does not contain a number.", error.getText().toString());

        type(screen, "abcdefg1"); // goes to the cloud service, which has nothing to change on G2
        View progress = screen.findViewById(R.id.progress_bar_container);
        // The progress container shows as soon as the click is handled, before any reply.
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertTrue(Host.pumpUntil(() -> progress.getVisibility() == View.GONE, 10000));
        // On success the error ends INVISIBLE, not GONE, so it still keeps its place in the
        // layout.
        assertEquals(View.INVISIBLE, error.getVisibility());
    }
}
