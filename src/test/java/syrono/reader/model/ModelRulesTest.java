package syrono.reader.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import apphost.AppHost;
import contentserver.ContentServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import syrono.reader.billing.BillingManager;
import syrono.reader.download.HttpFetcher;
import syrono.reader.model.Publication.PublicationStatus;

/** The rules, branches and error paths under the app's jobs: config, transport, filters, storage, billing, downloads. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class ModelRulesTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final List<ContentServer> servers = new ArrayList<>();

    @After
    public void after() {
        AppHost.shutdown();
        servers.forEach(ContentServer::stop);
        AppSettings.previewMode = false;
        AppSettings.previewHost = null;
        AppSettings.previewPort = 0;
    }

    private static AppConfig config() {
        return AppConfig.getInstance();
    }

    private static List<String> ids(List<Publication> list) {
        return list.stream().map(Publication::getThumbId).collect(Collectors.toList());
    }

    /** A server on a free port serving stubs/content with edits: file, text, replacement (first match), ... */
    private ContentServer serverWith(String... edits) throws Exception {
        Path src = new File("stubs/content").toPath(), dst = tmp.newFolder().toPath();
        try (Stream<Path> files = Files.walk(src)) {
            for (Path f : (Iterable<Path>) files::iterator) {
                Path to = dst.resolve(src.relativize(f).toString());
                if (Files.isDirectory(f)) Files.createDirectories(to); else Files.copy(f, to);
            }
        }
        for (int i = 0; i < edits.length; i += 3) {
            Path f = dst.resolve(edits[i]);
            String text = Files.readString(f);
            assertTrue(edits[i + 1], text.contains(edits[i + 1]));
            int at = text.indexOf(edits[i + 1]);
            Files.writeString(f, text.substring(0, at) + edits[i + 2] + text.substring(at + edits[i + 1].length()));
        }
        ContentServer s = ContentServer.start(0, dst.toFile(), "1234123412341234");
        servers.add(s);
        return s;
    }

    /** The app started in preview mode on that server, as MainActivity does it on a discovery datagram. */
    private static Activity launchPreview(ContentServer s) throws Exception {
        Intent extras = new Intent().putExtra("preview", true).putExtra("ip", "127.0.0.1").putExtra("port", s.port());
        return AppHost.launch(extras);
    }

    @Test
    public void aConfigMissingARequiredAttributeFailsTheRefreshAndTheCacheIsUsed() throws Exception {
        AppHost.startServer();
        AppHost.launch(null);
        assertEquals("Issue 1", config().getPublication(0).getTitle());
        String cached = new String(Files.readAllBytes(new File(AppSettings.getAppDataDir(), "publications.xml").toPath()), StandardCharsets.ISO_8859_1);
        assertFalse("the cache is stored encrypted", cached.contains("Publication"));

        String[][] breaks = {
                { "aes/server.xml", " AppName=\"LAUDMAG\"" },
                { "aes/adbanner.xml", " URL=\"http://127.0.0.1:18080/site/index.html\"" },
                { "aes/publication.xml", " IAPItem=\"issue3_sku\"" } };
        for (String[] broken : breaks) {
            launchPreview(serverWith("aes/publication.xml", "Title=\"Issue 1\"", "Title=\"Changed\"", broken[0], broken[1], ""));
            assertTrue(broken[0], config().isLoaded());
            assertEquals(broken[0], List.of("issue1", "issue2", "issue3"), ids(config().getPublications()));
            assertEquals(broken[0], "Issue 1", config().getPublication(0).getTitle());
            assertEquals(broken[0], "issue3_sku", config().getPublication(2).getPrice());
            assertEquals(broken[0], "LAUDMAG", config().getAppName());
            assertEquals(broken[0], 2, config().getAdBanners().size());
        }
        // the same server without a break is taken, and unknown subscription types are skipped
        launchPreview(serverWith("aes/publication.xml", "Title=\"Issue 1\"", "Title=\"Changed\"",
                "aes/subscription.xml", "type=\"month\"", "type=\"quarter\"", "aes/subscription.xml", "type=\"year\"", "type=\"weekly\""));
        assertEquals("Changed", config().getPublication(0).getTitle());
        assertEquals(1, config().getSubscriptions().size());
        assertEquals(Subscription.SubscriptionType.QuarterSubscribe, config().getSubscriptions().get(0).getType());
    }

    @Test
    public void transportAcceptsOnlyTheServersAesBodiesWithStatus200() throws Exception {
        AppHost.startServer();
        AppHost.launch(null);
        String index = new String(HttpFetcher.fetchBytes(AppHost.BASE + "/pub/issue1.xml"), StandardCharsets.UTF_8);
        assertTrue(index, index.contains("<Document") && index.contains("DocID=\"d1\""));
        assertNull("plain body", HttpFetcher.fetchBytes(AppHost.BASE + "/site/index.html"));
        assertNull("404", HttpFetcher.fetchBytes(AppHost.BASE + "/pub/issue9.xml"));
        AppHost.stopServer();
        assertNull("no server", HttpFetcher.fetchBytes(AppHost.BASE + "/pub/issue1.xml"));
    }

    @Test
    public void filtersPickByModeAndSearchTitleDescriptionAndDate() throws Exception {
        AppHost.startServer();
        AppHost.launch(null);
        assertEquals(List.of("issue2", "issue3"), ids(PublicationFilter.skippingFirst().applyFilter()));
        assertEquals(List.of("issue1", "issue2"), ids(PublicationFilter.owned().applyFilter()));
        assertEquals(List.of(), ids(PublicationFilter.started().applyFilter()));
        String[][] searches = { { "iSSUE 2", "issue2" }, { "IMAGE pages", "issue2" }, { "2015-01-01", "issue3" }, { "march", "issue1" } };
        for (String[] search : searches) {
            PublicationFilter all = PublicationFilter.all();
            all.setQuery(search[0]);
            assertEquals(search[0], List.of(search[1]), ids(all.applyFilter()));
        }
        PublicationFilter ownedPaid = PublicationFilter.owned();
        ownedPaid.setQuery("Issue 3");
        assertEquals(List.of(), ids(ownedPaid.applyFilter()));

        ReadingHistory.getInstance().addToHistory(config().getPublication(2));
        ReadingHistory.getInstance().addToHistory(config().getPublication(0));
        PublicationFilter favorites = PublicationFilter.favorites();
        favorites.setQuery("paid");
        assertEquals(List.of("issue3"), ids(favorites.applyFilter()));
        assertEquals(List.of("issue1", "issue3"), ids(PublicationFilter.favorites().applyFilter()));
    }

    @Test
    public void bookmarksAndHistorySurviveANewProcess() throws Exception {
        AppHost.startServer();
        AppHost.launch(null);
        BookmarkManager marks = BookmarkManager.getInstance();
        for (Object[] b : new Object[][] { { "issue2", 3 }, { "issue1", 2 }, { "issue1", 0 }, { "issue2", 1 } }) {
            Bookmark bookmark = new Bookmark();
            bookmark.setId((String) b[0]);
            bookmark.setPageIndex((Integer) b[1]);
            bookmark.setTitle(b[1].equals(3) ? null : "Issue"); // an entry stored without a title is skipped alone
            marks.addBookmark(bookmark);
        }
        marks.removeBookmark(config().getPublication(0), 0);
        ReadingHistory history = ReadingHistory.getInstance();
        history.addToHistory(config().getPublication(0));
        history.addToHistory(config().getPublication(1));
        history.addToHistory(config().getPublication(2));
        history.addToHistory(config().getPublication(0));
        history.removeFromHistory(config().getPublication(1));

        AppHost.launch(null);
        Publication issue1 = config().getPublication(0), issue2 = config().getPublication(1);
        marks = BookmarkManager.getInstance();
        assertTrue(marks.hasBookmark(issue1, 2));
        assertFalse(marks.hasBookmark(issue1, 0));
        assertTrue(marks.hasBookmark(issue2, 1));
        assertFalse(marks.hasBookmark(issue2, 2));
        assertEquals(1, marks.findBookmarks(issue1).size());
        assertEquals(List.of("issue1", "issue3"), ids(ReadingHistory.getInstance().getHistory()));
    }

    @Test
    public void withoutAStoreSetupPurchasesFailAndThePaidIssueStaysLocked() throws Exception {
        AppHost.startServer();
        Activity home = AppHost.launch(null);
        List<Integer> messages = new ArrayList<>();
        Handler listener = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                messages.add(msg.what);
            }
        };
        syrono.reader.utility.MessageBroadcaster.getInstance().addHandler(listener);
        try {
            Publication paid = config().getPublication(2);
            BillingManager.getInstance().purchase(paid, home);
            BillingManager.getInstance().subscribe(config().getSubscriptions().get(0), home);
            BillingManager.getInstance().queryInventory();
            AppHost.idle(200);
            assertEquals(List.of(1006, 1011, 1009), messages);
            assertFalse(BillingManager.getInstance().handleActivityResult(30001, Activity.RESULT_OK, new Intent()));
            assertFalse(paid.isFree());
            assertEquals(PublicationStatus.Preview, paid.getStatus());
        } finally {
            syrono.reader.utility.MessageBroadcaster.getInstance().removeHandler(listener);
        }
    }

    @Test
    public void aFailedPageDownloadStopsTheDownloadAndALaterOneCompletes() throws Exception {
        AppHost.startServer();
        AppHost.launch(null);
        Publication issue1 = config().getPublication(0);
        assertTrue(issue1.loadFromServer());
        AppHost.stopServer();
        issue1.startDownload();
        Publication issue2 = config().getPublication(1);
        issue2.startDownload(); // its index is neither cached nor reachable
        assertTrue(issue1.isDownloading());
        assertTrue(AppHost.idleUntil(() -> !issue1.isDownloading(), 20000));
        assertFalse(issue1.isDownloadCompleted());
        assertFalse(issue2.isDownloading() || issue2.isDownloadCompleted());
        assertEquals(0f, issue1.getProgress(), 0);
        assertEquals(PublicationStatus.Bought, issue1.getStatus());

        AppHost.startServer();
        issue1.setAutoDownload(true);
        issue1.startDownload();
        assertEquals(PublicationStatus.Downloading, issue1.getStatus());
        assertTrue(AppHost.idleUntil(issue1::isDownloadCompleted, 60000));
        assertEquals(PublicationStatus.Downloaded, issue1.getStatus());
        assertEquals(List.of("issue1"), ids(PublicationFilter.started().applyFilter()));
        issue1.startDownload(); // a finished download does not block the next one
        assertTrue(issue1.isDownloading());
        assertTrue(AppHost.idleUntil(() -> !issue1.isDownloading(), 20000));
        assertTrue(issue1.isDownloadCompleted());

        AppHost.stopServer();
        AppHost.launch(null);
        Publication again = config().getPublication(0);
        assertTrue(again.isDownloadCompleted());
        assertEquals(1f, again.getProgress(), 0.001f);
        assertEquals(PublicationStatus.Downloaded, again.getStatus());

        launchPreview(serverWith()); // the last page of issue2 has no thumbnail there
        Files.delete(tmp.getRoot().listFiles()[0].toPath().resolve("plain/pub/issue2/3.jpg"));
        Publication thumbless = config().getPublication(1);
        thumbless.startDownload();
        assertTrue(AppHost.idleUntil(() -> !thumbless.isDownloading(), 30000));
        AppHost.idle(1000);
        assertFalse(thumbless.isDownloadCompleted());
    }
}
