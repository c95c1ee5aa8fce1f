/*
 * Exercises go mode for a monitor who has two studies. After sign-in and consent, the monitor
 * picks the go study and reaches GoMainActivity. There, three scans move the result ViewFlipper:
 * an unstarted package, a started one that uploads, and a started one while the server is stopped.
 * The options menu then switches study, opens NFC settings and logs out. started() prepares tags
 * by exchanging two commands with the tag object, so they read as started an hour earlier.
 */
package imc.certiscan.go;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.provider.Settings;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.ViewFlipper;

import androidx.appcompat.view.menu.MenuBuilder;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import host.Host;
import imc.certiscan.LoginActivity;
import imc.certiscan.PackageActionActivity;
import imc.certiscan.PrivacyPolicyConsentDialog;
import imc.certiscan.R;
import imc.certiscan.SiteStudySelectionActivity;
import imc.cloud.api.IMCCloudServiceV2;
import imc.tag.security.NFCCommAuthentication;
import standin.ShadowStandInIsoDep;
import standin.StandInServer;
import standin.StandInTag;

/** Go mode, from the sign-in of a monitor of a "go-mode" study. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowStandInIsoDep.class)
public class GoModeJobTest {
    /**
     * Indices of the result ViewFlipper's children that the scans are expected to show.
     */
    private static final int SCAN = 0, UPLOADED = 1, UPLOAD_FAILED = 2, NOT_STARTED = 5;

    @After
    public void tearDown() {
        StandInServer.stop();
    }

    /** A package started before it reaches the user: a reader's start command, timestamp an hour ago. */
    private static StandInTag started(long id) {
        // The first exchange returns, in reply bytes 23 to 26, a value that the challenge response
        // for the second command is computed from.
        StandInTag tag = StandInTag.medicG2(id, 28);
        byte[] manifest = new byte[23];
        manifest[14] = 0x0F;
        byte[] reply = tag.transceive(manifest);
        long request = 0;
        // Builds the value big-endian from the four bytes: the byte at 23 ends up most
        // significant.
        for (int i = 23; i < 27; i++) request = (request << 8) | (reply[i] & 0xFF);
        byte[] start = new byte[15 + 34];
        // The 8-byte response for this tag id and value goes into bytes 6 to 13 of the second
        // command.
        System.arraycopy(NFCCommAuthentication.generateChallengeResponse(id, request), 0, start, 6, 8);
        start[14] = 0x01;
        long now = System.currentTimeMillis() / 1000 - 3600;
        // The timestamp, in seconds one hour back, is written big-endian into bytes 15 to 18; for
        // example 0x01020304 gives 01 02 03 04.
        for (int i = 0; i < 4; i++) start[15 + i] = (byte) (now >> (24 - 8 * i));
        tag.transceive(start);
        return tag;
    }

    /**
     * Signs in, accepts the privacy policy and returns the next activity the login screen starts,
     * waiting up to 20 s for each step.
     */
    private static Activity signIn(Activity login) throws Exception {
        Host.signIn(login, "erin@example.com", "erin-pass-1");
        assertTrue(Host.pumpUntil(() -> ShadowDialog.getLatestDialog() instanceof PrivacyPolicyConsentDialog, 20000));
        ShadowDialog.getLatestDialog().findViewById(R.id.privacy_policy_accept).performClick();
        Activity[] next = new Activity[1];
        assertTrue(Host.pumpUntil(() -> (next[0] = Host.next(login)) != null, 20000));
        return next[0];
    }

    @Test
    public void scansUploadAndResetAndTheMenuSwitchesStudyOpensNfcSettingsAndLogsOut() throws Exception {
        StandInServer.load(new String(Files.readAllBytes(Paths.get(StandInServer.DATA_FILE)), "UTF-8"));
        // erin monitors the go study and Study Beta: she picks the go study after sign-in
        StandInServer.data().getJSONArray("providers").put(new JSONObject().put("id", "pv-erin-beta")
                .put("account", "usr-erin").put("ref", "M-ERIN").put("ou", "prj-beta"));
        StandInServer.start();
        Host.install(0, IMCCloudServiceV2.class);
        ShadowStandInIsoDep.nfcOn();
        Activity selection = signIn(Host.launch());
        assertTrue(selection instanceof SiteStudySelectionActivity);
        Host.pump(500);
        Spinner studies = selection.findViewById(R.id.study_spinner);
        for (int i = 0; i < studies.getCount(); i++) {
            // Selects the spinner item equal to "Go Study"; if none matches, the selection stays
            // where it was.
            if ("Go Study".equals(studies.getItemAtPosition(i))) studies.setSelection(i);
        }
        selection.findViewById(R.id.enter_button).performClick();
        Activity go = Host.next(selection);
        assertTrue(go instanceof GoMainActivity);
        Host.pump(500);
        ViewFlipper screen = go.findViewById(R.id.result_layout_container);

        Host.tap(go, StandInTag.medicG2(0x00A1B2C3D4E5L, 28)); // a package nobody started
        // A package no reader has started shows the not-started result.
        assertTrue(Host.pumpUntil(() -> screen.getDisplayedChild() == NOT_STARTED, 10000));

        Host.tap(go, started(0x00A1B2C3D4E6L));
        assertTrue(Host.pumpUntil(() -> screen.getDisplayedChild() == UPLOADED, 20000));
        // The uploaded record carries the go study's project id.
        assertEquals("prj-go", StandInServer.data().getJSONArray("tags").getJSONObject(0).getString("project_uuid"));
        long uploaded = System.currentTimeMillis();
        assertTrue(Host.pumpUntil(() -> screen.getDisplayedChild() == SCAN, 10000));
        // The upload result stays on screen for more than 5 s before returning to the scan view.
        assertTrue(System.currentTimeMillis() - uploaded > 5000); // shown for its 7 s
        // nobody's package yet: the monitor is asked whose it is
        assertEquals(PackageActionActivity.class.getName(),
                shadowOf(go).getNextStartedActivityForResult().intent.getComponent().getClassName());

        StandInServer.stop();
        Host.tap(go, started(0x00A1B2C3D4E7L));
        // With the server stopped, the upload fails and the failure child is shown; the server is
        // restarted for the menu steps.
        assertTrue(Host.pumpUntil(() -> screen.getDisplayedChild() == UPLOAD_FAILED, 20000));
        StandInServer.start();

        MenuBuilder menu = new MenuBuilder(go);
        // The menu is built by hand so the visibility of the switch item can be checked.
        go.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.switch_study).isVisible()); // two studies
        shadowOf(go).clickMenuItem(R.id.switch_study);
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        ListView list = choice.getListView();
        assertEquals("Go Study", list.getItemAtPosition(list.getCheckedItemPosition()).toString());
        // The checked row is the current study; clicking the other row switches to Study Beta.
        shadowOf(choice).clickOnItem(list.getCheckedItemPosition() == 0 ? 1 : 0);
        IMCCloudServiceV2 service = Host.service(new Intent(go, IMCCloudServiceV2.class));
        // The registration data now holds the other study's project id.
        assertEquals("prj-beta", service.getRegistrationData().getStudyID(go));

        shadowOf(go).clickMenuItem(R.id.nfc_setting);
        assertEquals(Settings.ACTION_NFC_SETTINGS, shadowOf(go).getNextStartedActivity().getAction());
        shadowOf(go).clickMenuItem(R.id.logout);
        // Logging out finishes the go screen and starts the login screen.
        assertTrue(go.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(go).getNextStartedActivity().getComponent().getClassName());
    }
}
