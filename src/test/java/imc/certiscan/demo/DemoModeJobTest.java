/*
 * Runs the app in demo mode under Robolectric, from DemoActivity with no sign-in. Both services
 * are installed and NFC is on; after the screen starts, the demo store lists two packages, and a
 * scanned G2 tag makes three. Reinstalling the services and starting the activity again stands for
 * a new process, and the store must still hold three. Any exception on another thread is caught by
 * a temporary default handler and fails the test.
 */
package imc.certiscan.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import host.Host;
import imc.certiscan.R;
import imc.cloud.api.IMCCloudServiceV2;
import standin.ShadowStandInIsoDep;
import standin.StandInTag;

/** Demo mode, started as Android starts DemoActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowStandInIsoDep.class)
public class DemoModeJobTest {
    /**
     * The study id the demo store uses, wrapped as the list the manifest query takes.
     */
    private static final ArrayList<String> SUBJECT = new ArrayList<>(Arrays.asList("7357"));

    /**
     * Counts the tag manifest entries for study 7357 in the demo service's database.
     */
    private static int packages() {
        IMCDemoService demo = Host.service(new Intent(RuntimeEnvironment.getApplication(), IMCDemoService.class));
        return demo.getDBInterface().getTagManifest("7357", SUBJECT).getTagManifestList().size();
    }

    @Test
    public void builtInStudyDetailScreenAndAScannedTagKeptAcrossARestart() throws Exception {
        Throwable[] crash = new Throwable[1]; // on a phone, an uncaught exception ends the app
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Records the first uncaught exception instead of ending the JVM, so background failures
        // fail the assertion below.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        try {
            run();
        } finally {
            // Restored even when run() throws, so later tests see the previous handler.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        assertNull(crash[0]);
    }

    private void run() throws Exception {
        Host.install(0, IMCCloudServiceV2.class, IMCDemoService.class);
        ShadowStandInIsoDep.nfcOn();
        Activity demo = Host.start(new Intent(RuntimeEnvironment.getApplication(), DemoActivity.class));
        // Gives the demo service a second to build its store before the title and count are read.
        Host.pump(1000);
        assertEquals("Demo Mode", ((TextView) demo.findViewById(R.id.app_title)).getText().toString());
        assertEquals(2, packages()); // study 7357's two generated packages

        Host.tap(demo, StandInTag.medicG2(0x00A1B2C3D4E5L, 28)); // a 48-bit tag id
        // The scan is processed asynchronously; the third package appears once it is stored.
        assertTrue(Host.pumpUntil(() -> packages() == 3, 10000));

        demo.findViewById(R.id.detailed_view_button).performClick();
        Activity detail = Host.next(demo);
        assertTrue(detail instanceof DemoDetailedActivity);

        // The app's process starts again: the demo store is rebuilt from what it kept.
        Host.install(0, IMCCloudServiceV2.class, IMCDemoService.class);
        Host.start(new Intent(RuntimeEnvironment.getApplication(), DemoActivity.class));
        Host.pump(500);
        assertEquals(3, packages());
    }
}
