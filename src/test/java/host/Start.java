// Starts the app in its host, Robolectric, as the README says: the stand-in servers, then the
// application from the manifest and its launcher activity, then saves what the screen shows.
package host;

import android.app.Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import imc.cloud.api.IMCCloudServiceV2;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
    @Test
    public void start() throws Exception {
        StandInServer.start();
        Host.install(0, IMCCloudServiceV2.class);
        Activity screen = Host.launch();
        Host.pump(Long.getLong("start.seconds", 5) * 1000);
        Host.save(screen, "start");
        System.out.println("Started " + screen.getClass().getName() + "; screen saved in target/screens/start.png and start.txt");
    }

    @After
    public void stop() {
        StandInServer.stop();
    }
}
