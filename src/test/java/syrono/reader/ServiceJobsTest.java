package syrono.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Gallery;

import com.laudmagazine.LAUDMAG.R;
import com.testin.agent.crash.CrashHandler;

import apphost.AppHost;
import contentserver.ContentServer;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import syrono.reader.model.AppConfig;
import syrono.reader.model.AppSettings;
import syrono.reader.view.MRAppLaunchActivity;
import syrono.reader.view.MainActivity;
import syrono.reader.view.browser.BrowserActivity;

/** The app's services as it starts them: preview discovery, read statistics, crash reporting. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class ServiceJobsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private ContentServer preview;
    private final Thread.UncaughtExceptionHandler platformHandler = Thread.getDefaultUncaughtExceptionHandler();

    @After
    public void after() {
        AppHost.shutdown();
        if (preview != null)
            preview.stop();
        // preview mode is process state: the next test is a new process
        AppSettings.previewMode = false;
        AppSettings.previewHost = null;
        AppSettings.previewPort = 0;
        Thread.setDefaultUncaughtExceptionHandler(platformHandler);
    }

    /** A copy of stubs/content with server.xml's AppName changed. */
    private File contentNamed(String appName) throws Exception {
        Path src = new File("stubs/content").toPath(), dst = tmp.newFolder().toPath();
        try (Stream<Path> files = Files.walk(src)) {
            for (Path f : (Iterable<Path>) files::iterator) {
                Path to = dst.resolve(src.relativize(f).toString());
                if (Files.isDirectory(f)) Files.createDirectories(to); else Files.copy(f, to);
            }
        }
        Path server = dst.resolve("aes/server.xml");
        Files.writeString(server, Files.readString(server).replace("AppName=\"LAUDMAG\"", "AppName=\"" + appName + "\""));
        return dst.toFile();
    }

    /**
     * Robolectric's clock stands still while a message runs, so the ad carousel's fling (Home advances it every 5 s)
     * would repost itself forever under idleFor; on a device the clock moves on and the fling ends.
     */
    private static void settleCarousels(View view) {
        if (view instanceof Gallery)
            ((Gallery) view).setAnimationDuration(0);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                settleCarousels(((ViewGroup) view).getChildAt(i));
    }

    // 15
    @Test
    public void previewDatagramRestartsTheAppOnTheSendersServer() throws Exception {
        AppHost.startServer();
        preview = ContentServer.start(0, contentNamed("PREVIEWMAG"), "1234123412341234");
        Activity home = AppHost.launch(null);
        assertTrue(home instanceof MainActivity);
        settleCarousels(home.getWindow().getDecorView());
        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        String reply = null;
        try (DatagramSocket socket = new DatagramSocket(0, loopback)) {
            socket.setSoTimeout(1000);
            byte[] probe = "{\"server\":\"probe\"}".getBytes(StandardCharsets.UTF_8), junk = "hello".getBytes(StandardCharsets.UTF_8);
            socket.send(new DatagramPacket(junk, junk.length, loopback, 28282)); // not JSON: the server starts again
            // a discovery socket of an earlier start (or of one that failed) may still hold the port: the app retries each second
            for (int i = 0; i < 15 && reply == null; i++) {
                socket.send(new DatagramPacket(probe, probe.length, loopback, 28282));
                try {
                    DatagramPacket in = new DatagramPacket(new byte[1000], 1000);
                    socket.receive(in);
                    reply = new String(in.getData(), 0, in.getLength(), StandardCharsets.UTF_8);
                } catch (SocketTimeoutException e) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
                }
            }
            assertEquals("{\"client\":\"Android\",\"model\":\"test\"}", reply);
            assertTrue(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() == null);
            byte[] msg = ("{\"server\":\"preview\",\"port\":\"" + preview.port() + "\",\"previewID\":\"x\"}").getBytes(StandardCharsets.UTF_8);
            socket.send(new DatagramPacket(msg, msg.length, loopback, 28282));
            DatagramPacket in = new DatagramPacket(new byte[1000], 1000);
            socket.setSoTimeout(5000);
            socket.receive(in);
            assertEquals(reply, new String(in.getData(), 0, in.getLength(), StandardCharsets.UTF_8));
        }
        assertTrue(AppHost.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 5000));
        Intent restart = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
        assertEquals(MRAppLaunchActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(restart.getBooleanExtra("preview", false));
        assertEquals("127.0.0.1", restart.getStringExtra("ip"));
        assertEquals(preview.port(), restart.getIntExtra("port", 0));
        assertTrue(home.isFinishing());

        assertTrue(AppHost.startNext(1000) instanceof MRAppLaunchActivity);
        Activity previewHome = AppHost.startNext(20000);
        assertTrue(previewHome instanceof MainActivity);
        assertEquals("http://127.0.0.1:" + preview.port(), AppConfig.getInstance().getServerUrl());
        assertEquals("PREVIEWMAG", AppConfig.getInstance().getAppName());
        assertTrue(AppHost.describe(previewHome.getWindow().getDecorView()).contains("PREVIEWMAG"));
    }

    // 17
    @Test
    public void readingTimeIsUploadedAfterTheInstallPing() throws Exception {
        ContentServer server = AppHost.startServer();
        Activity home = AppHost.launch(null);
        assertTrue(AppHost.idleUntil(() -> !server.posts("/syrono/app/install").isEmpty(), 10000));
        assertTrue(server.posts("/syrono/app/install").get(0).contains("appName=LAUDMAG"));

        home.findViewById(R.id.thumbview).performClick();
        Activity reader = AppHost.startNext(10000);
        assertTrue(reader instanceof BrowserActivity);
        settleCarousels(home.getWindow().getDecorView());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        String saved = home.getSharedPreferences("LAUDMAG", Context.MODE_PRIVATE).getString("appReadData", "");
        assertTrue(saved, saved.contains("\"issueToken\":\"issue1\"") && saved.contains("{\"pageNumber\":1,\"timeElapsed\":6}"));
        assertTrue(server.posts("/syrono/app/statistics/read").isEmpty());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertTrue(AppHost.idleUntil(() -> !server.posts("/syrono/app/statistics/read").isEmpty(), 10000));
        String upload = server.posts("/syrono/app/statistics/read").get(0);
        assertTrue(upload, upload.contains("\"issueToken\":\"issue1\"") && upload.contains("\"readData\":[{\"pageNumber\":1,\"timeElapsed\":"));
    }

    // 18
    @Test
    public void crashesReachTheCrashServerAndSavedOnesGoWithTheNext() throws Exception {
        ContentServer server = AppHost.startServer();
        crashInNewProcess("first crash");
        assertEquals(1, server.posts("/cpi/crash").size());
        String first = server.posts("/cpi/crash").get(0);
        assertTrue(first, first.contains("IllegalStateException: first crash") && first.contains("at syrono.reader.ServiceJobsTest"));

        AppHost.stopServer();
        crashInNewProcess("offline crash");

        server = AppHost.startServer();
        crashInNewProcess("third crash");
        assertEquals(1, server.posts("/cpi/crash").size());
        String third = server.posts("/cpi/crash").get(0);
        assertTrue(third, third.contains("third crash") && third.contains("\"type\":\"cached\"") && third.contains("offline crash"));
        assertTrue(!third.contains("first crash"));
    }

    /** Starts the app as a new process (the platform's handler is the default), then lets a crash reach its handler. */
    private void crashInNewProcess(String message) throws Exception {
        List<Throwable> passedOn = new ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.add(e));
        AppHost.launch(null);
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(handler instanceof CrashHandler);
        Throwable crash = new IllegalStateException(message);
        handler.uncaughtException(Thread.currentThread(), crash);
        assertEquals(List.of(crash), passedOn);
    }
}
