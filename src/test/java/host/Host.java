// The host's part of a run under Robolectric: what Android and the phone around the app do for it
// (network stack, services, activity starts, the screen), and no more.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import standin.SntpStandIn;

public final class Host {
    private static final Map<String, ServiceController<? extends Service>> sServices = new HashMap<>();
    private static SntpStandIn sNtp;
    private static int sStartId;

    private Host() {}

    /**
     * Readies the host for the application Robolectric has just created: Android's own
     * HttpURLConnection (PATCH, error bodies), network time from this machine's SNTP stand-in set
     * off the phone clock by clockOffsetMs, and the services that the screens will bind (Robolectric
     * hands a bound service's binder over only when it is known before the bind).
     */
    @SafeVarargs
    public static void install(long clockOffsetMs, Class<? extends Service>... bound) throws IOException {
        try {
            URL.setURLStreamHandlerFactory(p -> "http".equals(p) ? new com.android.okhttp.HttpHandler()
                    : "https".equals(p) ? new com.android.okhttp.HttpsHandler() : null);
        } catch (Error alreadySet) {
            // once a JVM
        }
        if (sNtp != null) sNtp.close();
        sNtp = new SntpStandIn(0, clockOffsetMs);
        System.setProperty("truetime.ntp.host", "127.0.0.1:" + sNtp.getPort());
        sServices.clear();
        sStartId = 0;
        Application app = RuntimeEnvironment.getApplication();
        for (Class<? extends Service> cls : bound) {
            Intent intent = new Intent(app, cls);
            Service service = service(intent);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(app, cls), service.onBind(intent));
        }
    }

    /** The running instance of the service the intent names, created as Android creates it. */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T service(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = sServices.get(name);
        if (controller == null) {
            try {
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            sServices.put(name, controller);
        }
        return (T) controller.get();
    }

    /** Runs the main looper and the services started meanwhile, for about ms milliseconds. */
    public static void pump(long ms) {
        pumpUntil(() -> false, ms);
    }

    /** As pump, until the condition holds; returns whether it did. */
    public static boolean pumpUntil(BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started;
            while ((started = app.getNextStartedService()) != null) {
                service(started);
                sServices.get(started.getComponent().getClassName()).withIntent(started).startCommand(0, ++sStartId);
                shadowOf(Looper.getMainLooper()).idle();
            }
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } while (System.currentTimeMillis() < end);
        return condition.getAsBoolean();
    }

    /** Starts the launcher activity of the manifest, as the home screen does. */
    public static Activity launch() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return start(intent);
    }

    /** Starts the activity the intent names. */
    @SuppressWarnings("unchecked")
    public static Activity start(Intent intent) {
        try {
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(cls, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the activity that from asked for last, or returns null when it asked for none. */
    public static Activity next(Activity from) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return intent == null || intent.getComponent() == null ? null : start(intent);
    }

    /** Saves what the activity shows under target/screens: name.png and the view tree, name.txt. */
    public static void save(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        File dir = new File("target/screens");
        dir.mkdirs();
        int width = root.getWidth() > 0 ? root.getWidth() : 480;
        int height = root.getHeight() > 0 ? root.getHeight() : 800;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        StringBuilder tree = new StringBuilder();
        describe(root, "", tree);
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".txt"))) {
            out.write(tree.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void describe(View view, String indent, StringBuilder tree) {
        if (view.getVisibility() != View.VISIBLE) return;
        tree.append(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            try {
                tree.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException noName) {
                // an id made at run time
            }
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            tree.append(" \"").append(((TextView) view).getText()).append('"');
        }
        tree.append('\n');
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) describe(group.getChildAt(i), indent + "  ", tree);
        }
    }
}
