/*
 * Checks that the manifest's launcher activity, started on a new phone through the host, is the
 * login screen of the app's own application, with its email, password and sign-in button all
 * visible.
 */
package imc.certiscan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Host;
import imc.cloud.api.IMCCloudServiceV2;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @Test
    public void launcherFromTheManifestShowsTheLoginFields() throws Exception {
        // The cloud service is named so the login screen's bind receives its binder; offset 0
        // keeps network time equal to the phone clock.
        Host.install(0, IMCCloudServiceV2.class);
        Activity screen = Host.launch();
        assertTrue(screen instanceof LoginActivity);
        assertTrue(screen.getApplication() instanceof CertiScanApp);
        for (int id : new int[] {R.id.email, R.id.password, R.id.login_with_app_auth_button}) {
            assertEquals(View.VISIBLE, screen.findViewById(id).getVisibility());
        }
    }
}
