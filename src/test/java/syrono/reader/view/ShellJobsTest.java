/*
 * Robolectric tests that start the app as the launcher does and drive the main shell by taps:
 * Home's featured issue and ad carousel, search, the five tabs, the side menu, settings, deletion,
 * bookmarks, billing and the config reload. Each test begins with home(), which starts the content
 * server and then calls launch(), or with launch() alone, which waits until AppConfig reports
 * loaded. Views are located by walking the tree with find() and tapped through click(), which
 * idles the main looper so that posted work settles. Restart scenarios call shutdown() partway
 * through and then launch again; the @After runs it once more at the end.
 */
package syrono.reader.view;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.*;
import android.webkit.WebView;
import android.widget.*;

import apphost.AppHost;
import at.technikum.mti.fancycoverflow.FancyCoverFlow;
import com.laudmagazine.LAUDMAG.R;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;

import syrono.reader.model.*;
import syrono.reader.utility.ProgressHud;
import syrono.reader.view.browser.BrowserActivity;

/** The app shell's jobs (launcher, Home, tabs, side menu, settings, billing ends), driven from the launcher. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp-mdpi")
public class ShellJobsTest {

    /** Ends the screens and, as the device does for finished activities, their dialogs; then the server. */
    @After
    public void shutdown() {
        // Closing every dialog that is still shown means dismissedHud() and alert() see only
        // dialogs opened by the current launch.
        for (Dialog d : ShadowDialog.getShownDialogs())
            d.dismiss();
        AppHost.shutdown();
    }

    /** A start from the launcher (a new process) with the server up; MainActivity once the config is loaded. */
    private static AppCompatActivity home() throws Exception {
        AppHost.startServer();
        return launch();
    }

    /**
     * Does not start the server, so the restart tests can reopen from what the earlier online
     * start saved. If the config never loads, the idleUntil assertion fails after 20 s. The extra
     * 300 ms lets work posted after loading run before callers inspect the fragment.
     */
    private static AppCompatActivity launch() throws Exception {
        Activity a = AppHost.launch(null);
        assertTrue(a instanceof MainActivity);
        assertTrue(AppHost.idleUntil(() -> AppConfig.getInstance().isLoaded(), 20000));
        AppHost.idle(300);
        return (AppCompatActivity) a;
    }

    /**
     * Returns whatever fragment currently sits in R.id.container. Tab switches replace it, so
     * tests check which tab is showing by the class of this fragment.
     */
    private static Fragment frag(AppCompatActivity a) {
        return a.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    /**
     * Returns the custom view on the support action bar, which holds the menu, search, delete,
     * done and cancel controls that the tests tap.
     */
    private static View bar(AppCompatActivity a) {
        return a.getSupportActionBar().getCustomView();
    }

    /**
     * performClick returns true only when a listener handled the click, so a view with no listener
     * fails here. The 300 ms idle then lets handlers the click posted run before the next
     * assertion.
     */
    private static void click(View v) {
        assertTrue(v.performClick());
        AppHost.idle(300);
    }

    /**
     * Returns the first TextView in pre-order whose text equals the argument exactly. get() throws
     * when nothing matches, which fails the test.
     */
    private static View label(View root, String text) {
        return find(root, TextView.class).stream().filter(t -> t.getText().toString().equals(text)).findFirst().get();
    }

    /** Taps the row that shows this label. */
    private static void clickText(View root, String text) {
        // Labels sit inside rows that own the click listener, so the loop climbs parents until one
        // has a listener. It would fail once getParent returns something that is not a View.
        View v = label(root, text);
        while (!v.hasOnClickListeners())
            v = (View) v.getParent();
        click(v);
    }

    /**
     * Opens the bar's search field and types the query without any submit, so the tests expect the
     * list to filter on the text change alone. The idle lets the filtered list redraw.
     */
    private static void search(AppCompatActivity a, String query) {
        click(bar(a).findViewById(R.id.search));
        ((EditText) bar(a).findViewById(R.id.searchinput)).setText(query);
        AppHost.idle(300);
    }

    /**
     * Collects matches in pre-order, the root first and then each child subtree in order, so
     * get(0) is the top-most match. For a view that is not a group, the loop condition fails at
     * once and at most the view itself is returned.
     */
    private static <T> List<T> find(View v, Class<T> type) {
        List<T> out = new ArrayList<>();
        if (type.isInstance(v))
            out.add(type.cast(v));
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            out.addAll(find(((ViewGroup) v).getChildAt(i), type));
        return out;
    }

    /** The issues the current tab shows as cells. */
    private static List<String> titles(AppCompatActivity a) {
        // Returns titles in tree order. Home's featured issue is not a PublicationCell, so Home
        // yields only ["Issue 2", "Issue 3"] while Issue 1 appears in R.id.title.
        return find(frag(a).getView(), PublicationCell.class).stream().map(c -> c.getPublication().getTitle()).collect(Collectors.toList());
    }

    private static PublicationCell cell(AppCompatActivity a, String title) {
        // Throws when the title is filtered out or is not on the current tab.
        return find(frag(a).getView(), PublicationCell.class).stream().filter(c -> c.getPublication().getTitle().equals(title)).findFirst().get();
    }

    private static String text(int id, View root) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static Intent next() {
        // Pops the next start request recorded by the shadow application without launching it. It
        // returns null when nothing was requested, which the tests use to prove that an open was
        // refused.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static Intent assertReader(Intent i, String thumbId) {
        // An open sets the static AppSettings.currentPublication as well as requesting
        // BrowserActivity, so both are checked. The intent is returned so that extras such as
        // startPage can be read from it.
        assertEquals(BrowserActivity.class.getName(), i.getComponent().getClassName());
        assertEquals(thumbId, AppSettings.currentPublication.getThumbId());
        return i;
    }

    /** Starts the next screen the app asked for: an AppActivity hosting a view of this class. */
    private static View hosted(Class<?> viewClass) throws Exception {
        // Waits up to 5 s for a requested screen and creates it. The screen's single content child
        // must be exactly the given class; a subclass does not pass.
        Activity s = AppHost.startNext(5000);
        assertTrue(s instanceof AppActivity);
        View v = ((ViewGroup) s.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(viewClass, v.getClass());
        return v;
    }

    /** Delete mode from the bar, the cell's delete button, then Done. */
    private static void delete(AppCompatActivity a, String title) {
        // Entering delete mode makes each cell's R.id.deletebutton usable.
        click(bar(a).findViewById(R.id.delete));
        PublicationCell c = cell(a, title);
        click(c.findViewById(R.id.deletebutton));
        // A device animates only what it draws; Robolectric would step the gone cell's endless wobble forever.
        c.clearAnimation();
        // Done leaves delete mode; callers then expect the tab to list the issue no longer.
        click(bar(a).findViewById(R.id.done));
    }

    private static Dialog dismissedHud() {
        // The latest dialog must be the ProgressHud and already hidden, meaning the flow it
        // covered has ended. It is returned so that two flows can be told apart by identity.
        Dialog hud = ShadowDialog.getLatestDialog();
        assertTrue(hud instanceof ProgressHud);
        assertFalse(hud.isShowing());
        return hud;
    }

    private static Object field(Object o, String name) {
        try {
            // getDeclaredField looks only at the object's own class, not its superclasses;
            // reflection failures become assertion failures.
            java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The cover a carousel item (as its adapter returns it) draws. */
    private static Object cover(View item) {
        // A null value means the item draws no cover yet.
        return field(((ViewGroup) item).getChildAt(0), "bitmap");
    }

    private static String alert() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void startListsIssuesFromServerThenFromCacheOffline() throws Exception {
        AppCompatActivity a = (AppCompatActivity) AppHost.launch(null); // first start offline: no content, nothing to go back to
        // With no saved config, the container holds NoContentFragment and the back control is
        // GONE.
        assertTrue(frag(a) instanceof NoContentFragment && bar(a).findViewById(R.id.back).getVisibility() == View.GONE);
        a = home();
        assertEquals("Issue 1", text(R.id.title, frag(a).getView()));
        assertEquals(asList("Issue 2", "Issue 3"), titles(a));
        // Waits until all three cover thumbs are in the image loader's disk cache, keyed by their
        // server URLs, so that they are on disk before the offline run below.
        assertTrue("covers fetched", AppHost.idleUntil(() -> {
            for (int i = 1; i <= 3; i++)
                if (!ImageLoader.getInstance().getDiskCache().get(AppHost.BASE + "/data/pub_thumb/issue" + i + ".jpg").exists())
                    return false;
            return true;
        }, 15000));

        shutdown(); // the server too
        // launch() alone: the server is down, so the same three issues must come from data saved
        // during the online start.
        a = launch();
        assertEquals("Issue 1", text(R.id.title, frag(a).getView()));
        assertEquals(asList("Issue 2", "Issue 3"), titles(a));
    }

    @Test
    public void homeShowsFeaturedIssueAdsAndSearch() throws Exception {
        AppCompatActivity a = home();
        View v = frag(a).getView();
        assertEquals("Mar 2015", text(R.id.date, v));
        assertEquals("Free issue, PDF pages", text(R.id.description, v));
        assertEquals("View", text(R.id.buybutton, v));

        // Tapping position 1 of the banner carousel must open that banner's URL in a hosted
        // PopWebview.
        FancyCoverFlow ads = find(find(v, AdBannerView.class).get(0), FancyCoverFlow.class).get(0);
        assertTrue(ads.performItemClick(ads.getSelectedView(), 1, 1));
        AppHost.idle(300);
        WebView page = (WebView) hosted(PopWebview.class);
        assertEquals(AppConfig.getInstance().getAdBanners().get(1).getUrl(), shadowOf(page).getLastLoadedUrl());

        search(a, "IMAGE"); // Issue 2's description
        // While a query is active, Home hides the featured block and filters the cells; cancel
        // restores both.
        assertEquals(View.GONE, v.findViewById(R.id.firstcontent).getVisibility());
        assertEquals(asList("Issue 2"), titles(a));
        click(bar(a).findViewById(R.id.cancel));
        assertEquals(View.VISIBLE, v.findViewById(R.id.firstcontent).getVisibility());
        assertEquals(asList("Issue 2", "Issue 3"), titles(a));

        SearchActionBar bare = new SearchActionBar(a); // its listener is optional
        // Search, clear and cancel on a bar that has no listener must not throw, and must end with
        // the search view GONE.
        click(bare.findViewById(R.id.search));
        click(bare.findViewById(R.id.clear));
        click(bare.findViewById(R.id.cancel));
        assertEquals(View.GONE, bare.findViewById(R.id.searchview).getVisibility());

        // The banner's handler queues carousel steps as message 0; hasMessages(0) shows whether
        // stepping is scheduled.
        Handler stepping = (Handler) field(find(v, AdBannerView.class).get(0), "handler");
        // Tabs carry view ids 1 to 5, as the fragment checks in these tests show: 1 Home, 2
        // History, 3 Library, 4 Bookmarks, 5 Downloaded.
        click(a.findViewById(3)); // Library: the carousel leaves the window and stops stepping
        assertFalse(stepping.hasMessages(0));
        click(a.findViewById(1));
        assertTrue(stepping.hasMessages(0));
    }

    @Test
    public void settingsSwitchesPersistAndCoverFlowHomeOpensIssues() throws Exception {
        AppCompatActivity a = home();
        click(bar(a).findViewById(R.id.menu));
        // The side menu lives outside the fragment container, so it is searched for from the decor
        // view.
        clickText(find(a.getWindow().getDecorView(), LeftMenuView.class).get(0), "Settings");
        View settings = hosted(SettingsView.class);
        // Each switch is reached by climbing from its label to the first ancestor that contains
        // R.id.switchbutton, and is toggled once. The restart then expects cover flow on and the
        // other two off, so they started off, on, on.
        for (String label : new String[] { "Cover flow view", "Restore last view", "Remember current page" }) {
            View row = label(settings, label);
            while (row.findViewById(R.id.switchbutton) == null)
                row = (View) row.getParent();
            click(row.findViewById(R.id.switchbutton));
        }

        shutdown();
        a = home();
        // After the restart, the three values must match the toggled state.
        assertTrue(AppSettings.getInstance().isCoverflowMode());
        assertFalse(AppSettings.getInstance().isRestoreLastView());
        assertFalse(AppSettings.getInstance().isRememberCurrentPage());
        View v = frag(a).getView();
        // With cover flow on, the carousel holds all three issues, the featured one included. The
        // selected position drives the title, date and description fields.
        assertTrue(frag(a) instanceof PublicationCoverFlowFragment);
        FancyCoverFlow carousel = (FancyCoverFlow) v.findViewById(R.id.coverflow);
        assertEquals(3, carousel.getAdapter().getCount());
        carousel.setSelection(2);
        AppHost.idle(300);
        assertEquals("Issue 3", text(R.id.title, v));
        assertEquals("Jan 2015", text(R.id.date, v));
        assertEquals("Paid issue, two preview pages", text(R.id.description, v));
        // Preview on paid Issue 3 and the buy button on free Issue 1 both open the reader on that
        // issue.
        click(v.findViewById(R.id.preview));
        assertReader(next(), "issue3");
        carousel.setSelection(0);
        AppHost.idle(300);
        assertEquals("Issue 1", text(R.id.title, v));
        click(v.findViewById(R.id.buybutton));
        assertReader(next(), "issue1");

        // a reused cover drops its image at once and ignores a load it started for another issue
        View item = carousel.getAdapter().getView(0, null, carousel);
        assertTrue(AppHost.idleUntil(() -> cover(item) != null, 10000));
        // Rebinding the same item to position 1 starts a load for Issue 2; the 300 ms sleep lets
        // that load get under way on the loader's threads.
        carousel.getAdapter().getView(1, item, carousel);
        Thread.sleep(300);
        // With the loader paused, rebinding to position 2 must clear the cover at once. The load
        // still running for position 1 must not fill it in during the idle.
        ImageLoader.getInstance().pause();
        carousel.getAdapter().getView(2, item, carousel);
        assertNull(cover(item));
        AppHost.idle(1000);
        assertNull(cover(item));
        ImageLoader.getInstance().resume();
        // After resume, the cover for position 2 arrives.
        assertTrue(AppHost.idleUntil(() -> cover(item) != null, 10000));
    }

    @Test
    public void libraryListsOwnedIssuesAndDownloadedListsDownloadsUntilDeleted() throws Exception {
        AppCompatActivity a = home();
        Publication issue2 = cell(a, "Issue 2").getPublication();
        // Downloading Issue 2 from Home is what puts it under Downloaded later in this test.
        click(cell(a, "Issue 2").findViewById(R.id.download));
        assertTrue(AppHost.idleUntil(issue2::isDownloadCompleted, 30000));

        // Library lists Issue 1 and Issue 2, but not paid Issue 3.
        click(a.findViewById(3));
        assertTrue(frag(a) instanceof LibraryFragment);
        assertEquals(asList("Issue 1", "Issue 2"), titles(a));
        search(a, "march"); // Issue 1's month
        assertEquals(asList("Issue 1"), titles(a));
        click(bar(a).findViewById(R.id.cancel));
        assertEquals(asList("Issue 1", "Issue 2"), titles(a));

        click(a.findViewById(5));
        assertTrue(frag(a) instanceof DownloadedFragment);
        assertEquals(asList("Issue 2"), titles(a));
        delete(a, "Issue 2");
        assertEquals(asList(), titles(a));
        // Deleting empties the issue's folder under the app data dir. list() returns null when the
        // folder itself is gone, which counts as empty.
        String[] left = new File(AppSettings.getAppDataDir(), "issue2").list();
        assertEquals(0, left == null ? 0 : left.length);
    }

    @Test
    public void historyListsOpenedIssueAndStartRestoresLastIssueThenLastTab() throws Exception {
        AppCompatActivity a = home();
        click(a.findViewById(2));
        assertTrue(frag(a) instanceof HistoryFragment);
        // History starts empty because nothing has been opened yet.
        assertEquals(asList(), titles(a));
        click(a.findViewById(1));
        click(cell(a, "Issue 2").findViewById(R.id.view));
        assertTrue(AppHost.startNext(5000) instanceof BrowserActivity);
        // Advancing the clock 2.5 s lets the reader's timed work run, after which issue2 is stored
        // as the last read issue.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals("issue2", AppSettings.getInstance().getLastReadPublication());

        // the process dies with the reader open: its files stay as they are, no onDestroy clears them
        shutdown();
        // The value is set as the open reader left it, so the next start finds an issue to
        // restore.
        AppSettings.getInstance().setLastReadPublication("issue2");
        a = home();
        // Restore-last-view is on by default, so the start reopens issue2 in the reader and clears
        // the stored id, which makes the restore happen only once.
        assertReader(next(), "issue2");
        assertEquals("", AppSettings.getInstance().getLastReadPublication());

        click(a.findViewById(2));
        assertEquals(asList("Issue 2"), titles(a));
        delete(a, "Issue 2");
        assertEquals(asList(), titles(a));

        shutdown();
        // With the id cleared, a fresh start restores the last tab, History, and requests no
        // reader.
        a = home();
        assertTrue(frag(a) instanceof HistoryFragment);
        assertNull(next());
    }

    @Test
    public void bookmarksTabOpensReaderAtThePageAndDeletesAfterConfirm() throws Exception {
        AppCompatActivity a = home();
        Bookmark mark = new Bookmark();
        mark.setId("issue1");
        // Page index 2 is listed as "Page 3", so the displayed number is one-based.
        mark.setPageIndex(2);
        mark.setTitle("Cover story");
        BookmarkManager.getInstance().addBookmark(mark);

        click(a.findViewById(4));
        View v = frag(a).getView();
        // describe gives a text dump of the view tree, which also serves as the failure message.
        assertTrue(AppHost.describe(v), AppHost.describe(v).contains("Cover story | Issue 1 - Page 3"));
        ListView list = find(v, ListView.class).get(0);
        assertTrue(list.performItemClick(list.getChildAt(0), 0, 0));
        AppHost.idle(300);
        // The row's tap opens issue1 with the startPage extra equal to the stored index, 2.
        assertEquals(2, assertReader(next(), "issue1").getIntExtra("startPage", -1));

        click(bar(a).findViewById(R.id.delete));
        click(list.getChildAt(0).findViewById(R.id.deletebutton));
        // Deleting a bookmark needs the alert's positive button; only then is the manager's list
        // empty.
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(BookmarkManager.getInstance().getBookmarks().isEmpty());
        assertFalse(AppHost.describe(v).contains("Cover story"));

        // The same delete flow runs through the BookmarkListView limited to Issue 1, refreshed by
        // hand after the bookmark is re-added.
        BookmarkListView marks = find(v, BookmarkListView.class).get(0); // filtered to Issue 1
        BookmarkManager.getInstance().addBookmark(mark);
        marks.setPublication(AppConfig.getInstance().findPublicationByThumbId("issue1"));
        marks.refresh();
        AppHost.idle(300);
        click(list.getChildAt(0).findViewById(R.id.deletebutton));
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertFalse(AppHost.describe(v).contains("Cover story"));

        mark.setId("gone"); // an issue the catalog no longer lists
        BookmarkManager.getInstance().addBookmark(mark);
        // With no publication filter, the row falls back to the bookmark's id, "gone". Tapping it
        // requests no reader because no issue has that id.
        marks.setPublication(null);
        marks.refresh();
        AppHost.idle(300);
        assertTrue(AppHost.describe(v), AppHost.describe(v).contains("Cover story | gone - Page 3"));
        assertTrue(list.performItemClick(list.getChildAt(0), 0, 0));
        AppHost.idle(300);
        assertNull(next());
    }

    @Test
    public void sideMenuOpensTabsAndScreens() throws Exception {
        AppCompatActivity a = home();
        LeftMenuView menu = find(a.getWindow().getDecorView(), LeftMenuView.class).get(0);
        click(bar(a).findViewById(R.id.menu));
        // The menu button shows the menu, and picking an entry hides it again.
        assertTrue(menu.isShown());
        clickText(menu, "History");
        assertFalse(menu.isShown());
        assertTrue(frag(a) instanceof HistoryFragment);
        // The two arrays are parallel: tabs[i] must show shown[i].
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
        // Website opens the server's site page in a hosted PopWebview.
        assertEquals(AppHost.BASE + "/site/index.html", shadowOf((WebView) hosted(PopWebview.class)).getLastLoadedUrl());
    }

    @Test
    public void subscribingAndRestoringEndUnpaid() throws Exception {
        AppCompatActivity a = home();
        click(frag(a).getView().findViewById(R.id.subscribe));
        View view = hosted(SubscribeView.class);
        String shown = AppHost.describe(view);
        assertTrue(shown, shown.contains("All issues for one month") && shown.contains("All issues for one year"));
        // The second SubscribeButton is the yearly plan. The first tap turns it into a confirm
        // labelled Buy, and the second starts the purchase, whose HUD must have ended.
        SubscribeButton year = find(view, SubscribeButton.class).get(1);
        click(year);
        assertEquals("Buy", year.getText().toString());
        click(year);
        Dialog subscribing = dismissedHud();

        clickText(view, "Restore purchases");
        // Restore purchases shows a HUD of its own, a different instance. Afterwards no
        // subscription is active and issue3 stays paid.
        assertNotSame(subscribing, dismissedHud());
        assertNull(AppConfig.getInstance().getCurrentSubscription());
        assertFalse(AppConfig.getInstance().findPublicationByThumbId("issue3").isFree());
    }

    @Test
    public void buyingIssue3EndsUnpaidAndOpeningItShowsOnlyThePreview() throws Exception {
        AppCompatActivity a = home();
        PublicationCell cell = cell(a, "Issue 3");
        TextView buy = (TextView) cell.findViewById(R.id.view);
        assertEquals("Buy", buy.getText().toString());
        click(buy);
        dismissedHud();
        Publication issue3 = cell.getPublication();
        assertFalse(issue3.isFree());
        // The purchase ends unpaid, so the button still reads Buy.
        assertEquals("Buy", buy.getText().toString());

        click(cell.findViewById(R.id.preview));
        Activity reader = AppHost.startNext(5000);
        assertTrue(reader instanceof BrowserActivity);
        ViewPager pager = (ViewPager) reader.findViewById(R.id.view_pager);
        assertTrue(AppHost.idleUntil(() -> issue3.isIndexLoaded() && pager.getAdapter().getCount() > 1, 20000));
        assertEquals(4, issue3.getPageCount());
        // Issue 3 has 4 pages, but the pager holds only the 2 preview pages plus one buy page.
        assertEquals("2 preview pages and the buy page", 3, pager.getAdapter().getCount());
    }

    @Test
    public void sevenQuickHomeTapsReloadTheConfigAndAnEighthDoesNot() throws Exception {
        AppCompatActivity a = home();
        File cached = new File(AppSettings.getAppDataDir(), "publications.xml");
        // Deleting the saved config file gives the test its evidence: the file reappears only if
        // the config is fetched again.
        assertTrue(cached.delete());
        View homeTab = a.findViewById(1);
        // performClick is used without idling, so the taps count as quick. Six taps leave the
        // config alone; the seventh shows a ProgressHud, and an eighth while it runs opens no
        // second HUD.
        for (int i = 0; i < 6; i++)
            homeTab.performClick();
        assertTrue(AppConfig.getInstance().isLoaded());
        homeTab.performClick();
        Dialog hud = ShadowDialog.getLatestDialog();
        assertTrue(hud instanceof ProgressHud && hud.isShowing());
        homeTab.performClick();
        assertSame(hud, ShadowDialog.getLatestDialog());
        assertTrue(AppHost.idleUntil(() -> !hud.isShowing(), 20000));
        assertTrue(AppConfig.getInstance().isLoaded());
        assertTrue("fetched again", cached.exists());
        AppHost.idle(300);
        assertEquals(asList("Issue 2", "Issue 3"), titles(a));
    }

    /** Rules of MainActivity.openPublication, which every open (message 1000) goes through. */
    @Test
    public void openingIsRefusedOfflineForUnreadIssuesAndForPaidIssuesWithoutPreview() throws Exception {
        AppCompatActivity a = home();
        ConnectivityManager cm = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so it can be restored; a null active network makes the
        // app see the device as offline.
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        // Issue 2 was never read or downloaded, so opening it offline is refused with an alert and
        // no start request.
        click(cell(a, "Issue 2").findViewById(R.id.view));
        assertNull(next());
        assertEquals("No internet connection. Please check your network settings.", alert());

        shadowOf(cm).setActiveNetworkInfo(network);
        PublicationCell cell = cell(a, "Issue 3");
        // A preview count of 0 leaves nothing to show from paid Issue 3, so it is refused even
        // online.
        cell.getPublication().setPreviewCount(0);
        click(cell.findViewById(R.id.thumbimage));
        assertNull(next());
        assertEquals("Please purchase this issue to read it.", alert());
    }
}
