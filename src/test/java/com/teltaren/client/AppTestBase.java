package com.teltaren.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.teltaren.client.main.Components;
import com.teltaren.client.main.HostManager;
import com.teltaren.client.ui.activities.LoginActivity;
import com.teltaren.client.ui.activities.projects.ProjectsActivity;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import backend.BackendServer;

/**
 * Base of the job tests: the backend replacement runs in-process for each test class, the app runs from its
 * manifest (OApplication) against it, and the static helpers drive its screens as a user would.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestBase {
    private static BackendServer s_backend;
    private static int s_shot;
    private static final List<Throwable> s_crashes = new CopyOnWriteArrayList<>();

    @BeforeClass
    public static void startBackend() throws Exception {
        // another build's tests may hold 127.0.0.1's ports: this JVM takes the first loopback address free on both
        for (int i = 1; System.getProperty(HostManager.BACKEND_HOST_PROPERTY) == null; i++) {
            try (ServerSocket ws = new ServerSocket(); ServerSocket http = new ServerSocket()) {
                ws.bind(new InetSocketAddress("127.0.0." + i, BackendServer.WS_PORT));
                http.bind(new InetSocketAddress("127.0.0." + i, BackendServer.HTTP_PORT));
                System.setProperty(HostManager.BACKEND_HOST_PROPERTY, "127.0.0." + i);
            } catch (IOException busy) {
                if (i == 64) throw busy;
            }
        }
        s_backend = BackendServer.start(BackendServer.WS_PORT, BackendServer.HTTP_PORT, new File("stubs/server/data.json"));
        // each class starts as a new process would: without the app's managers (and sockets) of the class before
        Components.m_components = null;
    }

    @AfterClass
    public static void stopBackend() throws Exception {
        s_backend.stop();
    }

    /** The backend replacement of this class's run. */
    public static BackendServer backend() {
        return s_backend;
    }

    @Before
    public void setUpApp() throws Exception {
        prepareApp();
    }

    @After
    public void checkNoCrash() {
        assertNoCrash();
    }

    /** Fails if a thread of the app died of an uncaught exception since prepareApp(). */
    public static void assertNoCrash() {
        if (!s_crashes.isEmpty()) throw new AssertionError("the app crashed", s_crashes.get(0));
    }

    /**
     * Points the app at the backend on this machine and sets the device up as a user keeps it: the manifest's
     * permissions granted (exact alarms too), automatic date and time zone, location on, no mock-location app.
     */
    public static void prepareApp() throws Exception {
        System.setProperty(HostManager.BACKEND_HOST_PROPERTY, BackendServer.HOST);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME, 1);
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AUTO_TIME_ZONE, 1);
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_MOCK_LOCATION,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        // location on, by GPS and by network
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setLocationEnabled(true);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Firebase's session service is not in the manifest: binding it fails, as it would on a device
        shadowOf(app).declareComponentUnbindable(new ComponentName(app, "com.google.firebase.sessions.SessionLifecycleService"));
        // the platform's last crash handler, under the app's own: records the crash and, like it, never returns
        s_crashes.clear();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            s_crashes.add(e);
            e.printStackTrace();
            throw new IllegalStateException("the app crashed in thread " + thread.getName());
        });
    }

    /** Runs the main looper (and its clock) until the condition holds; false after timeoutMs of real time. */
    public static boolean idleUntil(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(50);
        }
    }

    /** The intent of the next activity the app started, not yet followed (null if none). */
    public static Intent startedActivity() {
        return shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
    }

    /** Builds the next started activity with its intent as the host would, shows it; null if none was started. */
    public static Activity follow() throws Exception {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (intent == null || intent.getComponent() == null) return null;
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        idleUntil(() -> false, 300);
        return show(activity);
    }

    /** Waits for the next started activity and follows it. */
    public static Activity followNext(long timeoutMs) throws Exception {
        return idleUntil(() -> startedActivity() != null, timeoutMs) ? follow() : null;
    }

    /** Starts the app through its launcher intent and follows it past the splash to its first screen. */
    public static Activity launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        show(Robolectric.buildActivity(cls, intent).setup().get());
        return followNext(10000);
    }

    /** Types user and password into LoginActivity's own fields and presses its login button. */
    public static void submitLogin(Activity login, String user, String password) {
        ((EditText) login.findViewById(R.id.loginEditText)).setText(user);
        ((EditText) login.findViewById(R.id.passwordEditText)).setText(password);
        login.findViewById(R.id.loginButton).performClick();
    }

    /** Launches the app, logs in through the login screen and returns the projects list it reaches. */
    public static Activity login(String user, String password) throws Exception {
        Activity login = launch();
        if (!(login instanceof LoginActivity)) throw new AssertionError("the app did not open the login screen: " + login);
        submitLogin(login, user, password);
        Activity next = followNext(120000);
        if (!(next instanceof ProjectsActivity)) throw new AssertionError("login did not reach the projects list: " + next);
        return next;
    }

    /** The dialogs shown over the activity (alerts, progress). */
    public static List<Dialog> dialogs(Activity activity) {
        List<Dialog> shown = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing() && d.getOwnerActivity() == activity) shown.add(d);
        return shown;
    }

    /** Texts visible on the activity and on the dialogs shown over it. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        for (Dialog d : dialogs(activity)) collect(d.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View v, List<String> texts) {
        if (!v.isShown()) return;
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            String s = t.getText().length() > 0 ? t.getText().toString()
                    : t.getHint() != null && t.getHint().length() > 0 ? "[" + t.getHint() + "]" : "";
            if (!s.isEmpty()) texts.add(s.trim());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), texts);
        }
    }

    /** Prints the screen's name and visible texts and saves it (with its dialogs) as a PNG under screens.dir. */
    public static Activity show(Activity activity) throws IOException {
        String name = activity.getClass().getSimpleName();
        System.out.println("SCREEN " + name + ": " + String.join(" | ", texts(activity)));
        View decor = activity.getWindow().getDecorView();
        if (decor.getWidth() == 0) return activity;
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        decor.draw(canvas);
        for (Dialog d : dialogs(activity)) {
            View dv = d.getWindow().getDecorView();
            canvas.drawColor(0x99000000);
            canvas.save();
            canvas.translate((bitmap.getWidth() - dv.getWidth()) / 2f, (bitmap.getHeight() - dv.getHeight()) / 2f);
            dv.draw(canvas);
            canvas.restore();
        }
        File dir = new File(System.getProperty("screens.dir", "target/screens"));
        dir.mkdirs();
        File file = new File(dir, String.format("%02d-%s.png", ++s_shot, name));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("  saved " + file);
        return activity;
    }
}
