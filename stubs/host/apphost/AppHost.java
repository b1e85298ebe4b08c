/*
 * Stand-in for the Android host (the device and its launcher): runs the app under Robolectric from
 * its launcher activity, against the content server stand-in on 127.0.0.1, starts each activity
 * the app asks for, prints what each screen shows and writes a PNG of it to target/screens/.
 * Run by the README's start command; tests use its helpers to drive the app the same way.
 */
package apphost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.laudmagazine.LAUDMAG.R;

import contentserver.ContentServer;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.testin.agent.crash.CrashHandler;

import syrono.reader.billing.BillingManager;
import syrono.reader.download.DiscoveryServer;
import syrono.reader.model.AppConfig;
import syrono.reader.model.AppSettings;
import syrono.reader.model.BookmarkManager;
import syrono.reader.model.PageRenderer;
import syrono.reader.model.ReadStatsUploader;
import syrono.reader.model.ReadingHistory;
import syrono.reader.view.MRAppLaunchActivity;
import syrono.reader.view.MainActivity;

/**
 * Keeps the content server and every started activity controller in static state, so launch,
 * start, startNext, snapshot and shutdown share them across a run. launch sets a loopback DHCP
 * reply, clears the listed singletons' instance fields and the image loader, starts
 * MRAppLaunchActivity, then waits for the activity it forwards to. startNext and idle drive
 * idleUntil, which runs up to 5000 main-looper tasks per pass and sleeps 50 ms between passes
 * until the condition holds or time runs out. Unlike a real new process, launch clears only those
 * listed static fields, so any other static state survives between launches.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class AppHost {
    public static final int PORT = 18080;
    public static final String BASE = "http://127.0.0.1:" + PORT;
    public static ContentServer server;
    static final List<ActivityController<?>> running = new ArrayList<>();

    /** Starts the content server stand-in and points the app's settings at this machine. */
    public static ContentServer startServer() throws Exception {
        if (server == null)
            server = ContentServer.start(PORT, new File("stubs/content"), "1234123412341234");
        AppSettings.defaultBase = BASE;
        return server;
    }

    public static void stopServer() {
        if (server != null)
            server.stop();
        server = null;
    }

    /** The launcher's start, as the device does it: fresh process state, then MRAppLaunchActivity. */
    public static Activity launch(Intent extras) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007f; // 127.0.0.1: the discovery reply stays on loopback
        dhcp.netmask = 0xffffffff;
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        // a new process: no app state survives but the files (and the discovery socket, which the
        // stopped server hands on to the next MainActivity)
        if (AppSettings.context != null)
            DiscoveryServer.getInstance().stop();
        AppSettings.context = null;
        for (Class<?> type : new Class<?>[] { AppSettings.class, AppConfig.class, ReadingHistory.class, BookmarkManager.class,
                PageRenderer.class, BillingManager.class, ReadStatsUploader.class, CrashHandler.class })
            reset(type, "instance");
        if (ImageLoader.getInstance().isInited())
            ImageLoader.getInstance().destroy();
        // Robolectric's native runtime fills its JNI class table on first use through one shared JNIEnv, so two
        // threads decoding first at once abort the JVM; a decode here fills it on this thread before the app's threads.
        BitmapFactory.decodeFile("pom.xml");
        Intent intent = new Intent(app, MRAppLaunchActivity.class);
        if (extras != null)
            intent.putExtras(extras);
        start(intent);
        return startNext(20000);
    }

    public static void reset(Class<?> type, String field) throws Exception {
        Field f = type.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    public static Activity start(Intent intent) throws Exception {
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        running.add(controller);
        idle(300);
        return controller.get();
    }

    /** Waits for the next activity the app starts and starts it; null if none came. */
    public static Activity startNext(long timeoutMs) throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        if (!idleUntil(() -> shadowOf(app).peekNextStartedActivity() != null, timeoutMs))
            return null;
        return start(shadowOf(app).getNextStartedActivity());
    }

    public static void idle(long ms) {
        idleUntil(() -> false, ms);
    }

    /** Runs the main looper while background work goes on, until the condition holds or time is up. */
    public static boolean idleUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            // due tasks only, a bounded number: an endless animation (a wobbling cell) never idles
            ShadowLooper looper = shadowOf(Looper.getMainLooper());
            for (int n = 0; n < 5000 && !looper.isIdle(); n++)
                looper.runOneTask();
            if (condition.getAsBoolean())
                return true;
            if (System.currentTimeMillis() > end)
                return false;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }

    /** The texts a person sees on the screen, in layout order. */
    public static String describe(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString().trim();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.append(((TextView) view).getText()).append(" | ");
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), out);
    }

    /** Prints the screen's texts and writes it as target/screens/NAME.png. */
    public static File snapshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screens/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[" + name + "] " + activity.getClass().getSimpleName() + ": " + describe(root) + "\n  -> " + file);
        return file;
    }

    @After
    public void after() {
        shutdown();
    }

    /** Ends every activity the host started, and the server. */
    public static void shutdown() {
        for (ActivityController<?> controller : running) {
            try {
                controller.pause().stop().destroy();
            } catch (RuntimeException e) {
                // already finished by the app
            }
        }
        running.clear();
        stopServer();
    }

    /** The README's start: Home, side menu, reader and bookmarks from the server, then a second start with the server down. */
    @Test
    public void run() throws Exception {
        startServer();
        Activity home = launch(null);
        idleUntil(() -> AppConfig.getInstance().isLoaded(), 20000);
        idle(3000);
        snapshot(home, "home");
        home.findViewById(R.id.menu).performClick();
        idle(500);
        snapshot(home, "menu");
        ((MainActivity) home).selectMenuItem(R.drawable.home);
        home.findViewById(R.id.buybutton).performClick();
        Activity reader = startNext(5000);
        idle(5000);
        snapshot(reader, "reader");
        reader.findViewById(R.id.bookmark).performClick();
        snapshot(startNext(5000), "bookmarks");
        String[] tabs = { "", "", "history", "library", "bookmarks-tab", "downloaded" };
        for (int tab = 2; tab <= 5; tab++) {
            home.findViewById(tab).performClick();
            idle(1000);
            snapshot(home, tabs[tab]);
        }
        int[] items = { R.drawable.settings, R.drawable.subscribe, R.drawable.help, R.drawable.websit };
        String[] names = { "settings", "subscribe", "help", "website" };
        for (int i = 0; i < items.length; i++) {
            ((MainActivity) home).selectMenuItem(items[i]);
            snapshot(startNext(5000), names[i]);
        }
        AppSettings.getInstance().setCoverflowMode(true);
        home.findViewById(1).performClick();
        idle(2000);
        snapshot(home, "coverflow");
        AppSettings.getInstance().setCoverflowMode(false);
        for (ActivityController<?> controller : running)
            controller.pause().stop().destroy();
        running.clear();
        stopServer();
        Activity offline = launch(null);
        idle(3000);
        snapshot(offline, "home-offline");
    }
}
