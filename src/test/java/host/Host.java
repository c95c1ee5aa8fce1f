// The host's part of a run under Robolectric: what Android and the phone around the app do for it
// (network stack, services, activity starts, the screen), and no more.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Network;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.PersistableBundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import imc.certiscan.PrivacyPolicyConsentDialog;
import imc.certiscan.R;
import imc.cloud.appauth.AppAuthManager;
import imc.database.GopherCapDBInterface;
import imc.database.RealmDBManager;
import io.realm.Realm;
import net.openid.appauth.AuthorizationManagementActivity;
import net.openid.appauth.RedirectUriReceiverActivity;

import standin.SntpStandIn;
import standin.StandInServer;

public final class Host {
    private static final Map<String, ServiceController<? extends Service>> sServices = new HashMap<>();
    private static final Map<Activity, ActivityController<? extends Activity>> sActivities = new HashMap<>();
    private static Class<? extends Service>[] sBound;
    private static SntpStandIn sNtp;
    private static int sStartId;

    private Host() {}

    /**
     * Readies the host for the application Robolectric has just created, on a new phone: Android's
     * own HttpURLConnection (PATCH, error bodies), network time from this machine's SNTP stand-in set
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
        ((Map<?, ?>) ReflectionHelpers.getStaticField(Realm.class, "STORES")).clear(); // a new phone
        if (sNtp != null) sNtp.close();
        // Android tells a connection of a lost service, never of an unbind.
        shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
        sBound = bound;
        newProcess();
        // Network time answers once the host is up: the application's first try, made while the
        // services were created, does not reach it, and the application tries again 10 s later.
        sNtp = new SntpStandIn(0, clockOffsetMs);
        System.setProperty("truetime.ntp.host", "127.0.0.1:" + sNtp.getPort());
    }

    /**
     * The phone ends the app's process, whose files stay, and the user opens the app again:
     * returns the launcher screen of the new process.
     */
    public static Activity restart() {
        Application app = RuntimeEnvironment.getApplication();
        return restart(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** As restart, the app opened again by the intent (a tag's, say) instead of the launcher. */
    public static Activity restart(Intent intent) {
        for (ActivityController<? extends Activity> a : sActivities.values()) {
            if (!a.get().isDestroyed()) end(a);
        }
        for (ServiceController<? extends Service> c : sServices.values()) c.destroy();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        while (app.getNextStartedService() != null) {
            // requests of the old process
        }
        newProcess();
        return start(intent);
    }

    /**
     * A new process: the app's singletons (made for an earlier test's application, as tests share
     * one JVM) start again, and the services the screens bind are created.
     */
    private static void newProcess() {
        ReflectionHelpers.setStaticField(AppAuthManager.class, "instance", null);
        AppAuthManager.AppContext = null;
        ReflectionHelpers.setStaticField(RealmDBManager.class, "instance", null);
        ReflectionHelpers.setStaticField(GopherCapDBInterface.class, "instance", null);
        // An earlier process's screens stay registered with it and would answer this one's broadcasts.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        AppAuthManager.getInstance(RuntimeEnvironment.getApplication()); // as this process's application made it
        sServices.clear();
        sActivities.clear();
        sStartId = 0;
        Application app = RuntimeEnvironment.getApplication();
        grantInstallPermissions(app);
        for (Class<? extends Service> cls : sBound) {
            Intent intent = new Intent(app, cls);
            Service service = service(intent);
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                    new ComponentName(app, cls), service.onBind(intent));
        }
    }

    /**
     * Android grants the install-time permissions the manifest asks for when the app is installed;
     * the runtime one (notifications) and the special one (exact alarms) wait for the user.
     */
    private static void grantInstallPermissions(Application app) {
        try {
            for (String name : app.getPackageManager().getPackageInfo(app.getPackageName(),
                    PackageManager.GET_PERMISSIONS).requestedPermissions) {
                if (!name.equals(Manifest.permission.POST_NOTIFICATIONS) && !name.equals(Manifest.permission.SCHEDULE_EXACT_ALARM)) {
                    shadowOf(app).grantPermissions(name);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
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
        long last = System.currentTimeMillis();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        do {
            // The phone's clock runs as the real one does, so delayed posts come due.
            long now = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
            last = now;
            Intent started;
            while ((started = app.getNextStartedService()) != null) {
                service(started);
                sServices.get(started.getComponent().getClassName()).withIntent(started).startCommand(0, ++sStartId);
                shadowOf(Looper.getMainLooper()).idle();
            }
            endFinished();
            if (condition.getAsBoolean()) return true;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } while (System.currentTimeMillis() < end);
        return condition.getAsBoolean();
    }

    /**
     * Delivers a broadcast to the receivers the manifest declares for it, as Android does for an
     * alarm's intent or the boot broadcast (Robolectric hands broadcasts only to registered ones).
     */
    public static void broadcast(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        for (ResolveInfo info : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            try {
                ((BroadcastReceiver) Class.forName(info.activityInfo.name).getDeclaredConstructor().newInstance()).onReceive(app, intent);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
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
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
            sActivities.put(controller.get(), controller);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The controller of an activity this host started: what Android uses to hand it new intents and results. */
    public static ActivityController<? extends Activity> controller(Activity activity) {
        return sActivities.get(activity);
    }

    /**
     * Android goes back from a finished activity to the one that started it: the finished one is
     * destroyed, and the caller, behind it meanwhile, gets its result and comes to the front.
     */
    public static void back(Activity finished, Activity caller) {
        ActivityController<? extends Activity> to = sActivities.get(caller);
        if (stage(caller) == Stage.RESUMED) to.pause();
        to.stop();
        if (!finished.isDestroyed()) end(sActivities.get(finished));
        to.restart().start();
        shadowOf(caller).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        to.resume();
    }

    /**
     * The screen's view animations run to their end, as on Android once their frames are drawn;
     * Robolectric runs none of them, so a listener waiting for the end waits forever.
     */
    public static void endAnimations(View view) {
        if (view.getAnimation() != null) ReflectionHelpers.callInstanceMethod(view, "onAnimationEnd");
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) endAnimations(((ViewGroup) view).getChildAt(i));
        }
    }

    /** The phone's JobScheduler starts the app's pending jobs, as when their time and network have come. */
    public static void runJobs() {
        Application app = RuntimeEnvironment.getApplication();
        for (JobInfo job : app.getSystemService(JobScheduler.class).getAllPendingJobs()) {
            JobService service = service(new Intent().setComponent(job.getService()));
            service.onStartJob(ReflectionHelpers.callConstructor(JobParameters.class, ClassParameter.from(IBinder.class, null),
                    ClassParameter.from(String.class, null), ClassParameter.from(int.class, job.getId()),
                    ClassParameter.from(PersistableBundle.class, job.getExtras()), ClassParameter.from(Bundle.class, job.getTransientExtras()),
                    ClassParameter.from(ClipData.class, null), ClassParameter.from(int.class, 0), ClassParameter.from(boolean.class, false),
                    ClassParameter.from(boolean.class, false), ClassParameter.from(boolean.class, false), ClassParameter.from(Uri[].class, null),
                    ClassParameter.from(String[].class, null), ClassParameter.from(Network.class, null)));
        }
    }

    /** Starts the activity that from asked for last, or returns null when it asked for none. */
    public static Activity next(Activity from) {
        ShadowActivity.IntentForResult started = take(from);
        if (started == null || started.intent.getComponent() == null) return null;
        ActivityController<? extends Activity> leaving = sActivities.get(from);
        if (leaving != null && from.isFinishing() && stage(from) == Stage.RESUMED) leaving.pause();
        Activity next = start(started.intent);
        endFinished();
        return next;
    }

    /** Android ends the activities that finished. */
    private static void endFinished() {
        for (ActivityController<? extends Activity> a : new ArrayList<>(sActivities.values())) {
            if (a.get().isFinishing() && !a.get().isDestroyed()) end(a);
        }
    }

    /** Pauses, stops and destroys the activity, from the stage it is in. */
    private static void end(ActivityController<? extends Activity> a) {
        if (stage(a.get()) == Stage.RESUMED) a.pause();
        if (stage(a.get()) == Stage.PAUSED) a.stop();
        a.destroy();
    }

    private static Stage stage(Activity activity) {
        return ActivityLifecycleMonitorRegistry.getInstance().getLifecycleStageOf(activity);
    }

    /** The start the activity asked for first, taken off both of Robolectric's lists of starts. */
    private static ShadowActivity.IntentForResult take(Activity from) {
        shadowOf(from).getNextStartedActivity();
        return shadowOf(from).getNextStartedActivityForResult();
    }

    /** Holds the tag to the phone while the activity is in front (its foreground dispatch gets it). */
    public static void tap(Activity activity, standin.StandInTag tag) {
        standin.ShadowStandInIsoDep.tap(sActivities.get(activity), tag);
    }

    /**
     * The user taps Sign in on the login screen and signs in on the page the app opens in the
     * browser; the browser goes back to the app's redirect URI, and the app's screen gets AppAuth's
     * result. The app goes on from there (tokens, then the cloud login); pump to let it.
     */
    public static void signIn(Activity login, String email, String password) {
        installBrowser();
        ShadowActivity screen = shadowOf(login);
        while (take(login) != null) {
            // starts asked for before the tap
        }
        login.findViewById(R.id.login_with_app_auth_button).performClick();
        if (!pumpUntil(() -> screen.peekNextStartedActivityForResult() != null, 20000)) {
            throw new IllegalStateException("the app opened no sign-in page");
        }
        ShadowActivity.IntentForResult request = take(login);
        ActivityController<? extends Activity> app = sActivities.get(login);
        app.pause().stop();
        // AppAuth's activity opens the browser and waits for the redirect.
        ActivityController<AuthorizationManagementActivity> auth =
                Robolectric.buildActivity(AuthorizationManagementActivity.class, request.intent).setup();
        Intent page = take(auth.get()).intent;
        auth.pause().stop();
        String redirect;
        try {
            redirect = StandInServer.authorize(page.getData().toString(), email, password);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        ActivityController<RedirectUriReceiverActivity> receiver = Robolectric.buildActivity(RedirectUriReceiverActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(redirect))).setup();
        auth.newIntent(take(receiver.get()).intent).restart().start().resume();
        receiver.destroy();
        if (auth.get().isFinishing()) end(auth);
        ShadowActivity result = shadowOf(auth.get());
        app.restart().start();
        screen.receiveResult(request.intent, result.getResultCode(), result.getResultIntent());
        app.resume();
    }

    /**
     * The user opens the app and logs in: signs in, accepts the privacy policy when asked, and
     * gets the screen the app opens for the account (null when it opens none).
     */
    public static Activity logIn(String email, String password) {
        Activity login = launch();
        signIn(login, email, password);
        ShadowActivity screen = shadowOf(login);
        pumpUntil(() -> screen.peekNextStartedActivity() != null || consent() != null, 30000);
        if (consent() != null) consent().findViewById(R.id.privacy_policy_accept).performClick();
        pumpUntil(() -> screen.peekNextStartedActivity() != null, 30000);
        return next(login);
    }

    private static Dialog consent() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof PrivacyPolicyConsentDialog && d.isShowing() ? d : null;
    }

    /** A browser on the phone: an app that views every http and https page. */
    private static void installBrowser() {
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName page = new ComponentName("standin.browser", "standin.browser.Page");
        PackageInfo info = new PackageInfo();
        info.packageName = page.getPackageName();
        info.signatures = new Signature[] {new Signature("00")};
        pm.installPackage(info);
        pm.addActivityIfNotPresent(page);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        pm.addIntentFilterForActivity(page, filter);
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
