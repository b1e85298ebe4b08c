/*
 * Robolectric tests of the reader, reached as a user reaches it: home() starts the content server
 * and launches the app, and open() taps an issue and waits until its page index is loaded and the
 * pager holds more than one item. Helpers locate pages by the pager's "pageview_" tags and advance
 * the main looper clock with later(). They also send synthetic touches, so taps and double taps go
 * through the views' own gesture detection. after() resets the process state the tests share:
 * AppHost, AppSettings.previewMode, and the extra ContentServer and temporary content folder that
 * one test creates.
 */
package syrono.reader.view.browser;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.*;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.*;

import androidx.test.platform.app.InstrumentationRegistry;

import com.laudmagazine.LAUDMAG.R;

import contentserver.ContentServer;

import java.io.File;
import java.nio.file.*;
import java.time.Duration;
import java.util.Comparator;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

import apphost.AppHost;
import it.sephiroth.android.library.widget.HListView;
import syrono.reader.model.*;
import syrono.reader.view.*;

/** The reader's jobs, reached as the app does: launcher → Home → tap an issue → BrowserActivity. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class ReaderJobsTest {
    /**
     * Landscape qualifiers used by the spread tests: 800dp wide by 480dp high.
     */
    static final String LAND = "w800dp-h480dp-land-mdpi";
    /**
     * Set only by the missing-page download test; after() stops and deletes these only when they
     * are non-null.
     */
    ContentServer previewServer;
    Path previewDir;

    @After
    public void after() throws Exception {
        AppHost.shutdown();
        AppSettings.previewMode = false; // preview mode is process state
        if (previewServer != null)
            previewServer.stop();
        if (previewDir != null)
            try (Stream<Path> s = Files.walk(previewDir)) {
                // Files.walk yields each folder before its contents; reverse order deletes files
                // before their folders, because a folder must be empty before it can be deleted.
                s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
    }

    /**
     * The launch intent may carry extras, which the preview-mode test uses; the 500 ms idle gives
     * Home's posted work time to run before any tap.
     */
    static Activity home(Intent extras) throws Exception {
        AppHost.startServer();
        Activity home = AppHost.launch(extras);
        assertTrue(AppHost.idleUntil(() -> AppConfig.getInstance().isLoaded(), 20000));
        AppHost.idle(500);
        return home;
    }

    /** Taps the issue on Home (the featured thumb for issue1, its cell's thumb otherwise) and starts the reader. */
    static BrowserActivity open(Activity home, String id) throws Exception {
        (id.equals("issue1") ? home.findViewById(R.id.thumbview) : cell(home.getWindow().getDecorView(), id).findViewById(R.id.thumbimage)).performClick();
        // The tap sets AppSettings.currentPublication before the reader starts. The wait requires
        // the index to be loaded and at least two pager items before any test looks at pages.
        BrowserActivity reader = (BrowserActivity) AppHost.startNext(10000);
        Publication pub = AppSettings.currentPublication;
        assertEquals(id, pub.getThumbId());
        assertTrue(AppHost.idleUntil(() -> pub.isIndexLoaded() && pager(reader).getAdapter() != null && pager(reader).getAdapter().getCount() > 1, 20000));
        AppHost.idle(300);
        return reader;
    }

    static View cell(View v, String id) {
        // Depth-first search for the PublicationCell bound to the thumb id; it returns null when
        // none is found. On a hit in a child, it searches that child again to return the match.
        if (v instanceof PublicationCell && ((PublicationCell) v).getPublication().getThumbId().equals(id))
            return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            if (cell(((ViewGroup) v).getChildAt(i), id) != null)
                return cell(((ViewGroup) v).getChildAt(i), id);
        return null;
    }

    static ViewPager pager(Activity reader) {
        return (ViewPager) reader.findViewById(R.id.view_pager);
    }

    static PageView page(Activity reader, int position) {
        // Returns null when the pager holds no view for that position.
        return (PageView) pager(reader).findViewWithTag("pageview_" + position);
    }

    static void later(long ms) {
        // Advances the main looper's clock by ms and runs the delayed messages that fall due in
        // that span; gesture timeouts and timed recording depend on it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static void swipe(Activity reader, int position) {
        // Jumps without animation, so the page change applies at once.
        pager(reader).setCurrentItem(position, false);
        AppHost.idle(300);
    }

    /** The page's bitmap once PageRenderer's render (fitted to the view, not the 300x400 server JPEG) is shown. */
    static Bitmap rendered(Activity reader, int position) {
        // The server's JPEG is 300 px wide, so any other width means the fitted render has
        // replaced it. The wait allows up to 30 s.
        assertTrue(AppHost.idleUntil(() -> {
            Bitmap b = page(reader, position) == null ? null : page(reader, position).getContentImage();
            return b != null && b.getWidth() != 300;
        }, 30000));
        return page(reader, position).getContentImage();
    }

    /** Share of sampled pixels that are not near white: 0 for a blank page. */
    static double ink(Bitmap b) {
        int n = 0, all = 0;
        // Samples every fourth pixel in each direction, and a sample counts when its darkest
        // channel is below 200. For example, 480x640 gives 120x160 = 19200 samples, so a share
        // above 0.05 needs more than 960 dark ones.
        for (int y = 0; y < b.getHeight(); y += 4)
            for (int x = 0; x < b.getWidth(); x += 4, all++)
                n += Math.min(Math.min(Color.red(b.getPixel(x, y)), Color.green(b.getPixel(x, y))), Color.blue(b.getPixel(x, y))) < 200 ? 1 : 0;
        return (double) n / all;
    }

    /** Taps (once or twice) at a fraction of the page, through the view's own gesture detection. */
    static void tap(PageView v, float fx, float fy, int times) {
        // Fractions become drawable coordinates and are then mapped through the image matrix to
        // view coordinates, so the tap hits the same page spot at any zoom or offset. For example,
        // 0.5 of a 768 px drawable is 384 before mapping.
        float[] p = { fx * v.getDrawable().getIntrinsicWidth(), fy * v.getDrawable().getIntrinsicHeight() };
        v.getImageMatrix().mapPoints(p);
        // 60 ms between taps keeps a double tap inside the detector's window; the final 600 ms
        // lets a single tap's confirmation fire.
        for (int i = 0; i < times; i++) {
            touch(v, p[0], p[1], 50);
            later(60);
        }
        later(600);
    }

    static void touch(View v, float x, float y, long hold) {
        // Sends DOWN, advances the clock by hold, then sends UP at the same point, with the UP
        // event's time matching the advanced clock.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        later(hold);
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + hold, MotionEvent.ACTION_UP, x, y, 0));
    }

    static Intent nextStarted() {
        // The wait's result is not checked; if nothing was requested, the pop below returns null
        // and the caller's assertion fails.
        AppHost.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null, 10000);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); // not started: checked only
    }

    // ---- 9. reader ----

    @Test
    public void pdfPageRendersWithItsContent() throws Exception {
        Bitmap b = rendered(open(home(null), "issue1"), 0);
        assertEquals(480, b.getWidth()); // the 768x1024 page fitted into the 480dp-wide view
        // A share above 5% of dark samples shows that page content was drawn.
        assertTrue("blank page", ink(b) > 0.05);
    }

    @Test
    public void imagePageRendersWithItsContent() throws Exception {
        // Same ink check, here for the issue whose pages are images.
        assertTrue("blank page", ink(rendered(open(home(null), "issue2"), 0)) > 0.05);
    }

    @Test
    public void swipedPageIsRememberedOnReopen() throws Exception {
        Activity home = home(null);
        BrowserActivity reader = open(home, "issue1");
        swipe(reader, 2);
        // A swipe records the page both in the current view state and, keyed by title, in
        // settings.
        assertEquals(2, AppSettings.currentView.currentPage);
        assertEquals(2, AppSettings.getInstance().getLastPage(AppSettings.currentPublication.getTitle()));
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(reader); // away briefly, e.g. in the bookmarks
        later(2100);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(reader);
        later(2100); // back: page 3's time is recorded again (idling here stays under Home's 5 s ad step)
        // The read log stores one-based page numbers: page index 2 is pageNumber 3, with 2 whole
        // seconds counted from the 2.1 s after resume.
        assertTrue(reader.getSharedPreferences("LAUDMAG", 0).getString("appReadData", "").contains("{\"pageNumber\":3,\"timeElapsed\":2}"));
        reader.findViewById(R.id.back).performClick();
        // Back finishes the reader; reopening must land on the remembered page.
        assertTrue(reader.isFinishing());
        BrowserActivity again = open(home, "issue1");
        assertEquals(2, pager(again).getCurrentItem());
        assertEquals(2, page(again, 2).getPage().getPageIndex());
    }

    @Test
    @Config(qualifiers = LAND)
    public void landscapeShowsSpreadsAndPageModeButtonToggles() throws Exception {
        BrowserActivity reader = open(home(null), "issue1");
        View mode = reader.findViewById(R.id.pagemode);
        assertEquals(View.VISIBLE, mode.getVisibility());
        assertEquals(2, pager(reader).getAdapter().getCount()); // the cover, then pages 2-3
        // Spread 1 pairs pages 1 and 2, with index 2 on the right.
        assertEquals(2, page(reader, 1).getRightPage().getPageIndex());
        rendered(reader, 0);
        tap(page(reader, 0), 0.75f, 660f / 1024, 1); // the cover's URL link: the cover is the right half
        // Only the requested intent's url extra is checked; the web screen is not started.
        assertEquals("http://127.0.0.1:18080/site/index.html", nextStarted().getStringExtra("url"));
        // Switching to single pages swaps in PageImageView, gives 3 pager items and stores single
        // as the default; a second tap restores spreads and the default.
        mode.performClick();
        AppHost.idle(300);
        assertTrue(page(reader, 0) instanceof PageImageView);
        assertEquals(3, pager(reader).getAdapter().getCount());
        assertFalse(AppSettings.getInstance().isDefaultDoublePage());
        mode.performClick();
        AppHost.idle(300);
        assertTrue(page(reader, 0) instanceof SpreadPageView);
        assertTrue(AppSettings.getInstance().isDefaultDoublePage());
    }

    @Test
    public void doubleTapZoomsInAndOut() throws Exception {
        BrowserActivity reader = open(home(null), "issue1");
        rendered(reader, 0);
        // A double tap at the upper middle zooms to 2x; a second double tap returns to 1x.
        tap(page(reader, 0), 0.5f, 0.2f, 2);
        assertEquals(2f, page(reader, 0).getCurrentScale(), 0.01f);
        tap(page(reader, 0), 0.5f, 0.2f, 2);
        assertEquals(1f, page(reader, 0).getCurrentScale(), 0.01f);
    }

    @Test
    public void thumbnailStripAndGridJumpThePager() throws Exception {
        BrowserActivity reader = open(home(null), "issue1");
        HListView strip = (HListView) reader.findViewById(R.id.listview);
        assertTrue(AppHost.idleUntil(() -> strip.getChildCount() == 3, 5000));
        View third = strip.getChildAt(2);
        // Touching the centre of the third thumb, in the strip's coordinates, moves the pager to
        // index 2.
        touch(strip, (third.getLeft() + third.getRight()) / 2f, third.getHeight() / 2f, 10);
        AppHost.idle(300);
        assertEquals(2, pager(reader).getCurrentItem());

        // maxthumb hides the strip and shows the grid; picking grid item 1 moves the pager and
        // collapses the grid after the 700 ms advance.
        reader.findViewById(R.id.maxthumb).performClick();
        GridView grid = (GridView) reader.findViewById(R.id.gridview);
        assertEquals(View.GONE, strip.getVisibility());
        assertTrue(AppHost.idleUntil(() -> grid.getChildCount() == 3, 5000));
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        later(700);
        AppHost.idle(300);
        assertEquals(1, pager(reader).getCurrentItem());
        assertEquals(View.GONE, grid.getVisibility()); // picking a page collapses the grid
    }

    @Test
    public void paidIssueStopsAtPreviewEndPage() throws Exception {
        BrowserActivity reader = open(home(null), "issue3");
        // The pager holds the preview pages plus one buy page.
        assertEquals(AppSettings.currentPublication.getPreviewCount() + 1, pager(reader).getAdapter().getCount());
        swipe(reader, 2);
        assertTrue(page(reader, 2).isPreviewEnd());
        assertFalse(page(reader, 1).isPreviewEnd());
        assertEquals("Subscribe to read all", ((TextView) reader.findViewById(R.id.subscribebutton)).getText().toString());
        reader.findViewById(R.id.share).performClick(); // the buy page has no image to share
        assertTrue(AppHost.idleUntil(() -> "Fail to create share image".equals(ShadowToast.getTextOfLatestToast()), 5000));
    }

    // ---- 10. hotspots (issue1: page 1 URL link above a video, page 2 Email, page 3 Page link to page 1) ----

    @Test
    public void linkHotspotsOpenUrlEmailAndPage() throws Exception {
        BrowserActivity reader = open(home(null), "issue1");
        rendered(reader, 0);
        // The link sits at 660 of the page's 1024 px height, centred horizontally.
        tap(page(reader, 0), 0.5f, 660f / 1024, 1);
        Activity web = AppHost.startNext(5000);
        WebView view = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://127.0.0.1:18080/site/index.html", shadowOf(view).getLastLoadedUrl());

        swipe(reader, 1);
        tap(page(reader, 1), 0.5f, 660f / 1024, 1); // no email app yet
        assertEquals("Please install email app first", ShadowToast.getTextOfLatestToast());
        // Registering an activity for ACTION_SENDTO with this mailto URI gives the package manager
        // an app to resolve, so the second tap sends instead of showing the toast.
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = "mail.app";
        app.activityInfo.name = "mail.app.Compose";
        shadowOf(reader.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:editor@example.com")), app);
        tap(page(reader, 1), 0.5f, 660f / 1024, 1);
        Intent sent = nextStarted();
        assertEquals(Intent.ACTION_SENDTO, sent.getAction());
        assertEquals("mailto:editor@example.com", sent.getDataString());

        swipe(reader, 2);
        // The page link on index 2 jumps to index 0 and updates the current view state too.
        tap(page(reader, 2), 0.5f, 660f / 1024, 1);
        assertEquals(0, pager(reader).getCurrentItem());
        assertEquals(0, AppSettings.currentView.currentPage);
    }

    @Test
    public void videoHotspotOpensPlayerWithWorkingControls() throws Exception {
        BrowserActivity reader = open(home(null), "issue1");
        rendered(reader, 0);
        // Lower on page 1, at 860 of 1024, the video hotspot starts VideoPlayerActivity with the
        // clip's URL.
        tap(page(reader, 0), 0.5f, 860f / 1024, 1);
        VideoPlayerActivity player = (VideoPlayerActivity) AppHost.startNext(5000);
        VideoView video = (VideoView) player.findViewById(R.id.videoview);
        ShadowVideoView state = shadowOf(video);
        assertEquals("http://127.0.0.1:18080/data/video/clip.mp4", state.getVideoURIString());
        assertTrue(video.isPlaying()); // starts by itself
        player.findViewById(R.id.playpause).performClick();
        assertEquals(ShadowVideoView.PAUSE, state.getCurrentVideoState());
        player.findViewById(R.id.playpause).performClick();
        assertTrue(video.isPlaying());

        // With a 60 s duration set, the 600 ms advance lets the periodic updater read it: max
        // becomes 60000 and the time label reads "00:01:00".
        state.setDuration(60000);
        later(600); // the progress updater takes the duration
        SeekBar seek = (SeekBar) player.findViewById(R.id.progress);
        assertEquals(60000, seek.getMax());
        assertEquals("00:01:00", ((TextView) player.findViewById(R.id.videotime)).getText().toString());
        // Touches the middle of the track between its paddings: 60000 / 2 = 30000 ms, with ±1500
        // ms allowed.
        touch(seek, seek.getPaddingLeft() + (seek.getWidth() - seek.getPaddingLeft() - seek.getPaddingRight()) / 2f, seek.getHeight() / 2f, 10);
        assertEquals(30000, video.getCurrentPosition(), 1500); // the user put the knob in the middle

        player.findViewById(R.id.closevideo).performClick();
        assertTrue(player.isFinishing());
    }

    // ---- 11. bookmarks ----

    @Test
    public void bookmarkEditorAddsListsRemovesAndJumps() throws Exception {
        BrowserActivity reader = open(home(null), "issue1");
        Publication pub = AppSettings.currentPublication;
        swipe(reader, 2);
        reader.findViewById(R.id.bookmark).performClick();
        Activity editor = AppHost.startNext(5000);
        assertTrue(editor instanceof MRBookmarkCreateActivity);
        ((EditText) editor.findViewById(R.id.bookmark_title)).setText("Contents");
        Button current = (Button) editor.findViewById(R.id.bookmark_currnet);
        // The current-page button toggles. The first press adds a bookmark titled Contents for
        // page index 2, the second removes it, and the third adds it again before leaving.
        current.performClick();
        AppHost.idle(200);
        assertTrue(BookmarkManager.getInstance().hasBookmark(pub, 2));
        assertTrue(AppHost.describe(editor.findViewById(R.id.listview)).contains("Contents"));
        current.performClick(); // now "Remove bookmark"
        AppHost.idle(200);
        assertFalse(BookmarkManager.getInstance().hasBookmark(pub, 2));
        assertFalse(AppHost.describe(editor.findViewById(R.id.listview)).contains("Contents"));
        current.performClick();
        editor.onBackPressed();

        // From page 0, the editor lists that one bookmark; tapping it finishes the editor and
        // moves the reader to index 2.
        swipe(reader, 0);
        reader.findViewById(R.id.bookmark).performClick();
        Activity second = AppHost.startNext(5000);
        ListView list = (ListView) second.findViewById(R.id.listview);
        AppHost.idleUntil(() -> list.getChildCount() == 1, 3000);
        list.performItemClick(list.getChildAt(0), 0, 0);
        AppHost.idle(300);
        assertTrue(second.isFinishing());
        assertEquals(2, pager(reader).getCurrentItem());
        assertEquals(2, AppSettings.currentView.currentPage);
    }

    // ---- 12. share ----

    @Test
    public void shareSendsCurrentPageAsJpeg() throws Exception {
        BrowserActivity reader = open(home(null), "issue1");
        Bitmap shown = rendered(reader, 0);
        reader.findViewById(R.id.share).performClick();
        Intent chooser = nextStarted();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        // The stream URI's path gives the file, which must sit in the external cache's share
        // folder and have a name ending in 1 followed by two digits and .jpg.
        File file = new File(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
        assertEquals(new File(reader.getExternalCacheDir(), "share"), file.getParentFile());
        assertTrue(file.getName().matches("mag2goshare_1\\d\\d\\.jpg"));
        byte[] bytes = Files.readAllBytes(file.toPath());
        Bitmap jpeg = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        // Decoding the JPEG must give the shown render's width and visible ink.
        assertEquals(shown.getWidth(), jpeg.getWidth());
        assertTrue(ink(jpeg) > 0.05);
    }

    // ---- 13. download for offline ----

    @Test
    public void downloadStopsAndCompletesFromHome() throws Exception {
        Activity home = home(null);
        Publication pub = AppConfig.getInstance().findPublicationByThumbId("issue1");
        Button download = (Button) home.findViewById(R.id.download);
        ProgressBar progress = (ProgressBar) home.findViewById(R.id.progress);
        // The first tap starts the download and the button reads Stop. The second stops it, the
        // button reads Download, and 1.5 s later it is still incomplete.
        download.performClick();
        AppHost.idle(100);
        assertTrue(pub.isDownloading());
        assertEquals("Stop", download.getText().toString());
        assertTrue(AppHost.idleUntil(() -> progress.getProgress() > 0, 20000));
        download.performClick();
        AppHost.idle(100);
        assertFalse(pub.isDownloading());
        assertEquals("Download", download.getText().toString());
        AppHost.idle(1500);
        assertFalse(pub.isDownloadCompleted());

        // A third tap runs the download to completion: progress 100, the button GONE, and every
        // page's source file stored.
        download.performClick();
        assertTrue(AppHost.idleUntil(pub::isDownloadCompleted, 30000));
        AppHost.idle(200);
        assertEquals(100, progress.getProgress());
        assertEquals(View.GONE, download.getVisibility());
        for (int i = 0; i < pub.getPageCount(); i++)
            assertTrue(pub.getPage(i).getDocument().hasPageFile(pub.getPage(i).getSourcePageIndex()));
    }

    // ---- rules the jobs rest on ----

    @Test
    public void spreadsPutTheCoverAloneThenPairs() throws Exception {
        home(null);
        PageIndexMapper map = new PageIndexMapper();
        map.publication = AppConfig.getInstance().findPublicationByThumbId("issue3"); // 4 pages: [0] [1 2] [3]
        assertTrue(map.publication.loadFromServer());
        int[][] spreads = { { 0, 0, 0 }, { 1, 1, 2 }, { 2, 3, 3 } }; // spread, its first page, its second (clamped)
        for (int[] s : spreads) {
            // spreadStartPage(s, true) gives a spread's first page and false its second, clamped
            // to the last page. Spread 0 is the cover alone, giving 0 twice; spread 2 holds only
            // page 3, giving 3 twice.
            assertEquals(s[1], map.spreadStartPage(s[0], true));
            assertEquals(s[2], map.spreadStartPage(s[0], false));
        }
        // spreadForPage inverts the mapping: pages 1 and 2 share spread 1.
        int[] spreadOfPage = { 0, 1, 1, 2 };
        for (int page = 0; page < 4; page++)
            assertEquals(spreadOfPage[page], map.spreadForPage(page));
    }

    @Test
    @Config(qualifiers = LAND)
    public void previewCapHoldsInSpreadMode() throws Exception {
        BrowserActivity reader = open(home(null), "issue3");
        assertTrue(page(reader, 0) instanceof SpreadPageView);
        assertEquals(3, pager(reader).getAdapter().getCount()); // cover, pages 2-3, buy spread
        swipe(reader, 2);
        assertTrue(page(reader, 2).isPreviewEnd());
        HListView strip = (HListView) reader.findViewById(R.id.listview);
        // Strip thumbs stop at the preview, so only 2 spread thumbs appear.
        AppHost.idleUntil(() -> strip.getChildCount() > 0, 5000);
        assertEquals(2, strip.getChildCount()); // thumbs stop at the preview
    }

    @Test
    public void downloadWithPageMissingOnServerEndsFailed() throws Exception {
        // Copies the stub content tree into a temporary folder, recreating each file's parent path
        // relative to the source, so files can be removed without touching the stubs.
        previewDir = Files.createTempDirectory("reader-preview");
        Path src = new File("stubs/content").toPath();
        try (Stream<Path> s = Files.walk(src)) {
            for (Path p : (Iterable<Path>) s::iterator)
                if (!Files.isDirectory(p))
                    Files.copy(p, Files.createDirectories(previewDir.resolve(src.relativize(p.getParent()).toString())).resolve(p.getFileName()));
        }
        // Removing one encrypted PDF page and one plain image makes the download stop before the
        // image.
        Files.delete(previewDir.resolve("aes/pub/issue1/d1-2.pdf"));
        Files.delete(previewDir.resolve("plain/pub/issue1/3.jpg")); // the download stops before it
        // The port actually used is read back with port() and passed in the launch extras.
        previewServer = ContentServer.start(0, previewDir.toFile(), "1234123412341234");
        Intent preview = new Intent().putExtra("preview", true).putExtra("ip", "127.0.0.1").putExtra("port", previewServer.port());
        Activity home = home(preview); // the app's own preview mode points it at that server
        assertEquals("http://127.0.0.1:" + previewServer.port(), AppConfig.getInstance().getServerUrl());
        Publication pub = AppConfig.getInstance().findPublicationByThumbId("issue1");
        Button download = (Button) home.findViewById(R.id.download);
        download.performClick();
        // The download stops without completing, and the button returns to Download and stays
        // visible.
        assertTrue(AppHost.idleUntil(() -> !pub.isDownloading(), 30000));
        assertFalse(pub.isDownloadCompleted());
        assertEquals("Download", download.getText().toString());
        assertEquals(View.VISIBLE, download.getVisibility());
        // The document behind page index 1 has no file for its source page 1.
        assertFalse(pub.getPage(1).getDocument().hasPageFile(1));

        BrowserActivity reader = open(home, "issue1");
        swipe(reader, 2);
        assertTrue(ink(rendered(reader, 2)) > 0.05); // its image failed: the page renders from its file
    }
}
