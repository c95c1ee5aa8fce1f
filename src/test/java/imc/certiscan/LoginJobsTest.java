package imc.certiscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import host.Host;
import imc.cloud.api.IMCCloudServiceV2;
import imc.cloud.api.RESTAPIG2;
import standin.StandInServer;

/** The login screen's jobs (JOBS.md 2, 3, 4, 5, 7, 20) against the stand-in cloud and sign-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {
    @Before
    public void setUp() throws Exception {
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
}
