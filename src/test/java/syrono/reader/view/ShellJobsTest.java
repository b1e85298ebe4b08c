package syrono.reader.view;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import apphost.AppHost;
import at.technikum.mti.fancycoverflow.FancyCoverFlow;
import com.laudmagazine.LAUDMAG.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import syrono.reader.model.AppConfig;
import syrono.reader.model.AppSettings;
import syrono.reader.model.Bookmark;
import syrono.reader.model.BookmarkManager;
import syrono.reader.model.Publication;
import syrono.reader.utility.ProgressHud;
import syrono.reader.view.browser.BrowserActivity;

/** The app shell's jobs (MainActivity, its tabs, side menu, Home, settings, billing ends), from the launcher. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class ShellJobsTest {

    @After
    public void end() {
        shutdown();
    }

    /** Ends every screen, and (as the device does for a finished activity) its dialogs, and the server. */
    private static void shutdown() {
        for (Dialog d : ShadowDialog.getShownDialogs())
            d.dismiss();
        AppHost.shutdown();
    }

    // ---- the user's moves and what the screen shows ----

    private static AppCompatActivity home() throws Exception {
        AppHost.startServer();
        return relaunch();
    }

    /** A new process started from the launcher (whatever ran before is not told). */
    private static AppCompatActivity relaunch() throws Exception {
        Activity a = AppHost.launch(null);
        assertTrue(String.valueOf(a), a instanceof MainActivity);
        assertTrue(AppHost.idleUntil(() -> AppConfig.getInstance().isLoaded(), 20000));
        AppHost.idle(300);
        return (AppCompatActivity) a;
    }

    private static Fragment frag(AppCompatActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static View bar(AppCompatActivity a) {
        return a.getSupportActionBar().getCustomView();
    }

    private static void click(View v) {
        assertTrue(v.performClick());
        AppHost.idle(300);
    }

    /** Taps the row that shows this label. */
    private static void clickText(View root, String label) {
        View v = null;
        for (TextView t : find(root, TextView.class))
            if (t.getText().toString().equals(label))
                v = t;
        assertNotNull(label, v);
        while (!v.hasOnClickListeners())
            v = (View) v.getParent();
        click(v);
    }

    private static <T> List<T> find(View v, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(v))
            out.add(type.cast(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                out.addAll(find(((ViewGroup) v).getChildAt(i), type));
        return out;
    }

    private static List<String> codes(AppCompatActivity a) {
        List<String> out = new ArrayList<>();
        for (PublicationCell c : find(frag(a).getView(), PublicationCell.class))
            out.add(c.getPublication().getCode());
        return out;
    }

    private static PublicationCell cell(AppCompatActivity a, String code) {
        for (PublicationCell c : find(frag(a).getView(), PublicationCell.class))
            if (c.getPublication().getCode().equals(code))
                return c;
        throw new AssertionError(code + " not shown");
    }

    private static String text(int id, View root) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static void assertReader(Intent i, String thumbId) {
        assertEquals(BrowserActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(thumbId, AppSettings.currentPublication.getThumbId());
    }

    /** The next screen the app starts, and the view it hosts when it is an AppActivity. */
    private static View hosted(Class<?> viewClass) throws Exception {
        Activity s = AppHost.startNext(5000);
        assertTrue(String.valueOf(s), s instanceof AppActivity);
        View v = ((ViewGroup) s.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(viewClass, v.getClass());
        return v;
    }

    private static ProgressHud dismissedHud() {
        Dialog hud = ShadowDialog.getLatestDialog();
        assertTrue(String.valueOf(hud), hud instanceof ProgressHud);
        assertFalse(hud.isShowing());
        return (ProgressHud) hud;
    }

    // ---- jobs ----

    @Test
    public void startListsIssuesFromServerThenFromCacheOffline() throws Exception {
        AppCompatActivity a = home();
        assertTrue(frag(a) instanceof HomeFragment);
        assertEquals("Issue 1", text(R.id.title, frag(a).getView()));
        assertEquals(Arrays.asList("Issue 2", "Issue 3"), codes(a));
        assertTrue("covers fetched", AppHost.idleUntil(() -> {
            for (int i = 1; i <= 3; i++)
                if (ImageLoader.getInstance().getDiskCache().get(AppHost.BASE + "/data/pub_thumb/issue" + i + ".jpg") == null)
                    return false;
            return true;
        }, 15000));

        AppHost.shutdown(); // ends the screens and the server
        a = relaunch();
        assertEquals("Issue 1", text(R.id.title, frag(a).getView()));
        assertEquals(Arrays.asList("Issue 2", "Issue 3"), codes(a));
    }

    @Test
    public void homeShowsFeaturedIssueAdsAndSearch() throws Exception {
        AppCompatActivity a = home();
        View v = frag(a).getView();
        assertEquals("Mar 2015", text(R.id.date, v));
        assertEquals("Free issue, PDF pages", text(R.id.description, v));
        assertEquals("View", text(R.id.buybutton, v));

        // a tap on the second banner opens its page
        FancyCoverFlow ads = find(find(v, AdBannerView.class).get(0), FancyCoverFlow.class).get(0);
        assertTrue(ads.performItemClick(ads.getSelectedView(), 1, 1));
        AppHost.idle(300);
        WebView page = (WebView) hosted(PopWebview.class);
        assertEquals(AppConfig.getInstance().getAdBanners().get(1).getUrl(), shadowOf(page).getLastLoadedUrl());

        View search = bar(a);
        click(search.findViewById(R.id.search));
        ((EditText) search.findViewById(R.id.searchinput)).setText("IMAGE");
        AppHost.idle(300);
        assertEquals(View.GONE, v.findViewById(R.id.firstcontent).getVisibility());
        assertEquals(Arrays.asList("Issue 2"), codes(a));
        click(search.findViewById(R.id.cancel));
        assertEquals(View.VISIBLE, v.findViewById(R.id.firstcontent).getVisibility());
        assertEquals(Arrays.asList("Issue 2", "Issue 3"), codes(a));
    }

    @Test
    public void settingsSwitchesPersistAndCoverFlowHomeOpensIssues() throws Exception {
        AppCompatActivity a = home();
        click(bar(a).findViewById(R.id.menu));
        clickText(find(a.getWindow().getDecorView(), LeftMenuView.class).get(0), "Settings");
        View settings = hosted(SettingsView.class);
        for (String label : new String[] { "Cover flow view", "Restore last view", "Remember current page" }) {
            View row = find(settings, TextView.class).stream().filter(t -> t.getText().toString().equals(label)).findFirst().get();
            while (row.findViewById(R.id.switchbutton) == null)
                row = (View) row.getParent();
            click(row.findViewById(R.id.switchbutton));
        }

        AppHost.shutdown();
        a = home();
        assertTrue(AppSettings.getInstance().isCoverflowMode());
        assertFalse(AppSettings.getInstance().isRestoreLastView());
        assertFalse(AppSettings.getInstance().isRememberCurrentPage());
        assertTrue(String.valueOf(frag(a)), frag(a) instanceof PublicationCoverFlowFragment);
        View v = frag(a).getView();
        FancyCoverFlow carousel = (FancyCoverFlow) v.findViewById(R.id.coverflow);
        assertEquals(3, carousel.getAdapter().getCount());

        carousel.setSelection(2);
        AppHost.idle(300);
        assertEquals("Issue 3", text(R.id.title, v));
        assertEquals("Jan 2015", text(R.id.date, v));
        assertEquals("Paid issue, two preview pages", text(R.id.description, v));
        click(v.findViewById(R.id.preview));
        assertReader(next(), "issue3");

        carousel.setSelection(0);
        AppHost.idle(300);
        assertEquals("Issue 1", text(R.id.title, v));
        assertEquals(View.GONE, v.findViewById(R.id.preview).getVisibility());
        click(v.findViewById(R.id.buybutton));
        assertReader(next(), "issue1");
    }

    @Test
    public void libraryListsOwnedIssuesAndDownloadedListsDownloadsUntilDeleted() throws Exception {
        AppCompatActivity a = home();
        PublicationCell cell = cell(a, "Issue 2");
        Publication issue2 = cell.getPublication();
        click(cell.findViewById(R.id.download));
        assertTrue(AppHost.idleUntil(issue2::isDownloadCompleted, 30000));

        click(a.findViewById(3));
        assertTrue(frag(a) instanceof LibraryFragment);
        assertEquals(Arrays.asList("Issue 1", "Issue 2"), codes(a));
        View search = bar(a);
        click(search.findViewById(R.id.search));
        ((EditText) search.findViewById(R.id.searchinput)).setText("march"); // Issue 1's month
        AppHost.idle(300);
        assertEquals(Arrays.asList("Issue 1"), codes(a));
        click(search.findViewById(R.id.cancel));
        assertEquals(Arrays.asList("Issue 1", "Issue 2"), codes(a));

        click(a.findViewById(5));
        assertTrue(frag(a) instanceof DownloadedFragment);
        assertEquals(Arrays.asList("Issue 2"), codes(a));
        click(bar(a).findViewById(R.id.delete));
        click(cell(a, "Issue 2").findViewById(R.id.deletebutton));
        assertEquals(Arrays.asList(), codes(a));
        assertFalse(issue2.isDownloadCompleted());
        String[] left = new File(AppSettings.getAppDataDir(), "issue2").list();
        assertTrue(Arrays.toString(left), left == null || left.length == 0);
    }

    @Test
    public void historyListsOpenedIssueAndStartRestoresLastIssueThenLastTab() throws Exception {
        AppCompatActivity a = home();
        click(a.findViewById(2));
        assertTrue(frag(a) instanceof HistoryFragment);
        assertEquals(Arrays.asList(), codes(a));
        click(a.findViewById(1));
        click(cell(a, "Issue 2").findViewById(R.id.view));
        assertTrue(AppHost.startNext(5000) instanceof BrowserActivity);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals("issue2", AppSettings.getInstance().getLastReadPublication());

        // the process dies with the reader open: its files stay as they are, no onDestroy clears them
        shutdown();
        AppSettings.getInstance().setLastReadPublication("issue2");
        a = home();
        assertReader(next(), "issue2");
        assertEquals("", AppSettings.getInstance().getLastReadPublication());

        click(a.findViewById(2));
        assertEquals(Arrays.asList("Issue 2"), codes(a));
        click(bar(a).findViewById(R.id.delete));
        click(cell(a, "Issue 2").findViewById(R.id.deletebutton));
        assertEquals(Arrays.asList(), codes(a));

        shutdown();
        a = home();
        assertTrue(String.valueOf(frag(a)), frag(a) instanceof HistoryFragment);
        assertNull(next());
    }

    @Test
    public void bookmarksTabOpensReaderAtThePageAndDeletesAfterConfirm() throws Exception {
        AppCompatActivity a = home();
        Bookmark mark = new Bookmark();
        mark.setId("issue1");
        mark.setPageIndex(2);
        mark.setTitle("Cover story");
        BookmarkManager.getInstance().addBookmark(mark);

        click(a.findViewById(4));
        View v = frag(a).getView();
        assertTrue(AppHost.describe(v), AppHost.describe(v).contains("Cover story | Issue 1 - Page 3"));
        ListView list = find(v, ListView.class).get(0);
        assertTrue(list.performItemClick(list.getChildAt(0), 0, 0));
        AppHost.idle(300);
        Intent reader = next();
        assertReader(reader, "issue1");
        assertEquals(2, reader.getIntExtra("startPage", -1));

        click(bar(a).findViewById(R.id.delete));
        click(list.getChildAt(0).findViewById(R.id.deletebutton));
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(BookmarkManager.getInstance().getBookmarks().isEmpty());
        assertFalse(AppHost.describe(v).contains("Cover story"));
    }

    @Test
    public void sideMenuOpensTabsAndScreens() throws Exception {
        AppCompatActivity a = home();
        LeftMenuView menu = find(a.getWindow().getDecorView(), LeftMenuView.class).get(0);
        click(bar(a).findViewById(R.id.menu));
        assertTrue(menu.isShown());
        clickText(menu, "History");
        assertFalse(menu.isShown());
        assertTrue(frag(a) instanceof HistoryFragment);
        String[] tabs = { "Library", "Bookmarks", "Downloaded", "Home" };
        Class<?>[] shown = { LibraryFragment.class, BookmarkFragment.class, DownloadedFragment.class, HomeFragment.class };
        for (int i = 0; i < tabs.length; i++) {
            clickText(menu, tabs[i]);
            assertEquals(shown[i], frag(a).getClass());
        }
        clickText(menu, "Subscribe");
        hosted(SubscribeView.class);
        clickText(menu, "Help");
        hosted(HelpView.class);
        clickText(menu, "Website");
        WebView site = (WebView) hosted(PopWebview.class);
        assertEquals(AppHost.BASE + "/site/index.html", shadowOf(site).getLastLoadedUrl());
    }

    @Test
    public void subscribingAndRestoringEndUnpaid() throws Exception {
        AppCompatActivity a = home();
        click(frag(a).getView().findViewById(R.id.subscribe));
        View view = hosted(SubscribeView.class);
        String shown = AppHost.describe(view);
        assertTrue(shown, shown.contains("All issues for one month") && shown.contains("All issues for one year"));
        List<SubscribeButton> buttons = find(view, SubscribeButton.class);
        assertEquals(2, buttons.size());
        click(buttons.get(1));
        assertEquals("Buy", buttons.get(1).getText().toString());
        click(buttons.get(1));
        ProgressHud subscribing = dismissedHud();

        clickText(view, "Restore purchases");
        assertNotSame(subscribing, dismissedHud());
        assertNull(AppConfig.getInstance().getCurrentSubscription());
        assertFalse(AppConfig.getInstance().findPublicationByTitle("issue3").isFree());
    }

    @Test
    public void buyingIssue3EndsUnpaidAndOpeningItShowsOnlyThePreview() throws Exception {
        AppCompatActivity a = home();
        PublicationCell cell = cell(a, "Issue 3");
        Publication issue3 = cell.getPublication();
        TextView buy = (TextView) cell.findViewById(R.id.view);
        assertEquals("Buy", buy.getText().toString());
        click(buy);
        dismissedHud();
        assertFalse(issue3.isFree());
        assertEquals("Buy", buy.getText().toString());

        click(cell.findViewById(R.id.preview));
        Activity reader = AppHost.startNext(5000);
        assertTrue(String.valueOf(reader), reader instanceof BrowserActivity);
        ViewPager pager = (ViewPager) reader.findViewById(R.id.view_pager);
        assertTrue(AppHost.idleUntil(() -> issue3.isIndexLoaded() && pager.getAdapter().getCount() > 1, 20000));
        assertEquals(4, issue3.getPageCount());
        assertEquals("2 preview pages and the buy page", 3, pager.getAdapter().getCount());
    }

    @Test
    public void sevenQuickHomeTapsReloadTheConfigAndAnEighthDoesNot() throws Exception {
        AppCompatActivity a = home();
        File cached = new File(AppSettings.getAppDataDir(), "publications.xml");
        assertTrue(cached.delete());
        View homeTab = a.findViewById(1);
        for (int i = 0; i < 6; i++)
            homeTab.performClick();
        assertTrue(AppConfig.getInstance().isLoaded());
        homeTab.performClick();
        Dialog hud = ShadowDialog.getLatestDialog();
        assertTrue(String.valueOf(hud), hud instanceof ProgressHud && hud.isShowing());
        homeTab.performClick();
        assertSame(hud, ShadowDialog.getLatestDialog());
        assertTrue(AppHost.idleUntil(() -> !hud.isShowing(), 20000));
        assertTrue(AppConfig.getInstance().isLoaded());
        assertTrue("fetched again", cached.exists());
        AppHost.idle(300);
        assertTrue(frag(a) instanceof HomeFragment);
        assertEquals(Arrays.asList("Issue 2", "Issue 3"), codes(a));
    }

    // ---- rules the jobs rest on ----

    @Test
    public void openingIsRefusedOfflineForUnreadIssuesAndForPaidIssuesWithoutPreview() throws Exception {
        AppCompatActivity a = home();
        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        click(cell(a, "Issue 2").findViewById(R.id.view));
        assertNull(next());
        assertEquals("No internet connection. Please check your network settings.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        shadowOf(cm).setActiveNetworkInfo(network);
        PublicationCell cell = cell(a, "Issue 3");
        cell.getPublication().setPreviewCount(0);
        click(cell.findViewById(R.id.thumbimage));
        assertNull(next());
        assertEquals("Please purchase this issue to read it.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
