/*
 * Runs the main screen: a sliding left menu, a bottom tab bar and one content fragment in
 * R.id.container. Menu picks, tab clicks and numbered messages all end in the show* methods. Each
 * show* method records the view name in AppSettings, moves the tab highlight and swaps the
 * fragment through switchFragment. switchFragment shows a NoContentFragment instead while
 * AppConfig reports the catalog as not loaded. Publications open in BrowserActivity, which
 * receives them through the static AppSettings.currentPublication. Secondary screens (subscribe,
 * help, website, paid-app settings) open in AppActivity, which is told which view class to host.
 */
package syrono.reader.view;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.laudmagazine.LAUDMAG.R;

import syrono.reader.billing.BillingManager;
import syrono.reader.model.AdBanner;
import syrono.reader.model.AppConfig;
import syrono.reader.model.AppSettings;
import syrono.reader.model.Bookmark;
import syrono.reader.model.ColorScheme;
import syrono.reader.model.LocalStrings;
import syrono.reader.model.PageRenderer;
import syrono.reader.model.Publication;
import syrono.reader.download.DiscoveryServer;
import syrono.reader.download.PublicationLoader;
import syrono.reader.utility.DialogHelper;
import syrono.reader.utility.MessageBroadcaster;
import syrono.reader.utility.ProgressHud;
import syrono.reader.view.browser.BrowserActivity;

/**
 * Gets onLoaded from the PublicationLoader that the home-tab tap gesture starts, and answers
 * numbered messages in onMessage.
 */
public class MainActivity extends BaseActivity implements PublicationLoader.LoadListener {
    private SlidingMenu slidingMenu;
    private ViewGroup toolbar;
    private CharSequence titleText;
    private ViewGroup tabBar;
    /**
     * Built at field initialisation so that setupTabs can attach it to each tab and onCreate can
     * call selectTab before any click.
     */
    private TabClickListener tabClickListener = new TabClickListener();
    private PublicationCoverFlowFragment coverFlowFragment;
    /**
     * Home and cover-flow fragments are both built in onCreate; the coverflow setting decides
     * which one showHome displays.
     */
    private HomeFragment homeFragment;
    /**
     * Library, history, bookmark and download fragments are created on their first show and then
     * reused; a new settingsFragment is built on every showSettings that switches to it.
     */
    private LibraryFragment libraryFragment;
    private HistoryFragment historyFragment;
    private BookmarkFragment bookmarkFragment;

    private SettingsFragment settingsFragment;
    private DownloadedFragment downloadFragment;
    /**
     * The HUD shown for a catalog reload or a purchase; onLoaded or messages 1005/1006 dismiss it.
     */
    private ProgressHud progressDialog;
    private NoContentFragment startFragment;
    /**
     * The fragment now in R.id.container. The show* methods compare against it to skip a swap to
     * the same fragment, and onCreateOptionsMenu reads it to choose the action bar view.
     */
    private Fragment currentFragment;

    private PublicationLoader publicationLoader;

    /**
     * Tab ids double as the view ids that createTab sets, so selectTab finds tabs with
     * findViewById and onClick branches on v.getId().
     */
    private final int homeTabId = 1;
    private final int historyTabId = 2;
    private final int libraryTabId = 3;
    private final int bookmarkTabId = 4;
    private final int downloadTabId = 5;
    private final int settingsTabId = 6;

    private Handler delayHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        // Without the shared context nothing below can run, so control returns to the launch
        // activity with CLEAR_TOP and this activity finishes early.
        if(AppSettings.context == null)
        {
            Intent intent = new Intent(getApplicationContext(), MRAppLaunchActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return;
        }
        PageRenderer.getInstance().initHandler();
        AppSettings.mainActivity = this;
        setContentView(R.layout.activity_main);
        // The discovery server runs while this activity is in front; onResume starts it again, and
        // onPause and onDestroy stop it.
        DiscoveryServer.getInstance().start();
        // Only phone layouts are locked to portrait.
        if(!AppSettings.isTabletLayout())
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);

        // Menu picks go to selectMenuItem. onConfigurationChanged repeats this setup after
        // detaching the old menu, but with margin touch mode instead of full-screen.
        LeftMenuView leftMenuView = new LeftMenuView(this);
        slidingMenu = new SlidingMenu(this);
        slidingMenu.setMode(SlidingMenu.LEFT);
        slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
        slidingMenu.setShadowWidthRes(R.dimen.shadow_size);
        slidingMenu.setShadowDrawable(R.drawable.shadow);
        slidingMenu.setBehindWidth((int) getResources().getDimension(R.dimen.navigation_drawer_width));
        slidingMenu.setFadeEnabled(true);
        slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);
        slidingMenu.setMenu(leftMenuView);
        slidingMenu.setOnOpenedListener(new SlidingMenu.OnOpenedListener() {
            @Override
            public void onOpened() {

            }
        });
        leftMenuView.setListener(new LeftMenuView.MenuItemListener() {
            @Override
            public void onItemSelected(int id) {
                selectMenuItem(id);
            }
        });

        titleText = getTitle();

        homeFragment = new HomeFragment();

        coverFlowFragment = new PublicationCoverFlowFragment();
        FragmentManager fragmentManager = getSupportFragmentManager();
        // One of the two home fragments is added first and becomes currentFragment, so
        // switchFragment has a fragment to remove from the start.
        if(AppSettings.getInstance().isCoverflowMode())
        {
            currentFragment = coverFlowFragment;
            fragmentManager.beginTransaction().add(R.id.container, coverFlowFragment).commit();
        }
        else
        {
            currentFragment = homeFragment;
            fragmentManager.beginTransaction().add(R.id.container, homeFragment).commit();
        }

        // Tabs must exist before selectTab runs, because it looks the home tab up by id.
        setupTabs();
        tabClickListener.selectTab(homeTabId);

        setTitle(AppConfig.getInstance().getAppName());
        getSupportActionBar().setCustomView(new ActionBarView(this));

        // the menu button toggles the sliding menu
        View view = getSupportActionBar().getCustomView();

        // The menu button and hidden back button belong to this ActionBarView, which stays only
        // until onCreateOptionsMenu installs a fragment's view.
        ImageButton menuButton = (ImageButton)view.findViewById(R.id.menu);
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                slidingMenu.toggle();
            }
        });
        // this bar has nothing to go back to
        view.findViewById(R.id.back).setVisibility(View.GONE);
        toolbar = (ViewGroup)view.findViewById(R.id.toolbar);
        // Triggers onCreateOptionsMenu. Unless the start view is current, that method replaces the
        // ActionBarView just set up with the view the current fragment builds.
        invalidateOptionsMenu();

        // open the last viewed publication
        final View rootView = findViewById(R.id.drawer_layout);
        // Runs once, after the first layout pass, because the listener removes itself on its first
        // call.
        if(AppSettings.getInstance().isRestoreLastView())
            rootView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    rootView.removeOnLayoutChangeListener(this);
                    // A stored publication thumb id takes priority over the stored view. It is
                    // cleared after opening, so the publication is reopened only once.
                    if(AppSettings.getInstance().getLastReadPublication().length() > 0)
                    {
                        Publication pub = AppConfig.getInstance().findPublicationByThumbId(AppSettings.getInstance().getLastReadPublication());
                        if(pub != null)
                        {
                            openPublication(pub);
                            AppSettings.getInstance().setLastReadPublication("");
                            return;
                        }
                    }

                    // Values match those written by the show* methods. showHome writes "MainView",
                    // which falls to the final else. Library is restored only in the paid layout,
                    // the only one in which setupTabs creates a library tab.
                    String view = AppSettings.getInstance().getLastView();
                    if(view.equals("History"))
                        showHistory();
                    else if(view.equals("Bookmark"))
                        showBookmarks();
                    else if(view.equals("Download"))
                        showDownloads();
                    else if(view.equals("Library") && !AppConfig.getInstance().isFree())
                        showLibrary();
                    else if(view.equals("Settings"))
                        showSettings();
                    else
                        showHome();
                }
            });
        // Without a loaded catalog, the start view replaces the fragment that was just added.
        if(!AppConfig.getInstance().isLoaded())
            showStartView();
    }

    /**
     * Handles a left-menu pick, keyed by the item's drawable id. Items that stay in this activity
     * close the menu with toggle first. Subscribe, settings, help and website skip the toggle; all
     * of them except free-mode settings open AppActivity with the view class it should host.
     */
    public void selectMenuItem(int id)
    {
        if(id != R.drawable.subscribe && id != R.drawable.settings && id != R.drawable.help && id!= R.drawable.websit)
            slidingMenu.toggle();

        if(id == R.drawable.home)
        {
            showHome();
        }
        else if(id == R.drawable.settings)
        {
            // Paid apps show settings in a separate AppActivity. Free apps, whose tab bar has a
            // settings tab, switch to the in-activity settings fragment.
            if(!AppConfig.getInstance().isFree())
            {
                Intent popIntent = new Intent(this, AppActivity.class);
                popIntent.putExtra("ViewClass", SettingsView.class.getName());
                popIntent.putExtra("autoShowMenu", true);
                startActivity(popIntent);
            }
            else
                showSettings();
        }
        else if(id == R.drawable.subscribe)
        {
            Intent popIntent = new Intent(this, AppActivity.class);
            popIntent.putExtra("ViewClass", SubscribeView.class.getName());
            popIntent.putExtra("autoShowMenu", true);
            startActivity(popIntent);
        }
        else if(id == R.drawable.help)
        {
            Intent popIntent = new Intent(this, AppActivity.class);
            popIntent.putExtra("ViewClass", HelpView.class.getName());
            popIntent.putExtra("autoShowMenu", true);
            startActivity(popIntent);
        }
        else if(id == R.drawable.history)
            showHistory();
        else if(id == R.drawable.library)
            showLibrary();
        else if(id == R.drawable.downloaded)
            showDownloads();
        else if(id == R.drawable.bookmark)
            showBookmarks();
        else if(id == R.drawable.websit)
        {
            Intent popIntent = new Intent(this, AppActivity.class);
            popIntent.putExtra("ViewClass", PopWebview.class.getName());
            popIntent.putExtra("autoShowMenu", true);
            // The website address from AppConfig is passed to PopWebview as the url extra.
            popIntent.putExtra("url", AppConfig.getInstance().getWebsite());
            startActivity(popIntent);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The start fragment is excluded from the cast. Any other fragment stored in
        // currentFragment must implement ViewFactory, and the view it creates becomes the action
        // bar's custom view.
        if(currentFragment != null && currentFragment != startFragment)
        {
            View view = ((ViewFactory)currentFragment).createView(this);
            getSupportActionBar().setCustomView(view);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Consumed without any action.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /* Updates the tab state */
    private class TabClickListener implements View.OnClickListener {
        private long lastTapTime = 0;
        private int tapCount = 0;
        private View selectedTab;

        /**
         * Moves the highlight without a click and does not call a show* method, so the show*
         * methods can use it without recursion.
         */
        public void selectTab(int tabId)
        {
            if(selectedTab != null)
                updateTabState(selectedTab, false);
            View tab = findViewById(tabId);
            updateTabState(tab, true);
            selectedTab = tab;
        }

        @Override
        public void onClick(View v) {
            if(selectedTab != null)
                updateTabState(selectedTab, false);
            updateTabState(v, true);
            selectedTab = v;
            if(v.getId() == homeTabId)
            {
                // The clock starts at the first home tap. Each tap within 1000 ms of the previous
                // one increments tapCount: taps at 0, 400, 900 … ms reach 7 on the seventh tap,
                // which starts a reload. A tap after a longer gap resets the count to 0 without
                // counting itself, so seven more quick taps are then needed.
                if(lastTapTime == 0)
                    lastTapTime = System.currentTimeMillis();
                if(System.currentTimeMillis() - lastTapTime <= 1000)
                {
                    tapCount++;
                    lastTapTime = System.currentTimeMillis();
                    // seven times tap to refresh the home screen
                    if(tapCount >= 7)
                    {
                        // With the catalog marked unloaded, any switchFragment call shows the
                        // start view until something marks the catalog loaded again.
                        AppConfig.getInstance().setLoaded(false);
                        tapCount = 0;
                        publicationLoader = new PublicationLoader(MainActivity.this);
                        publicationLoader.start();
                        progressDialog = ProgressHud.show(MainActivity.this, "");
                    }
                }
                else
                {
                    lastTapTime = System.currentTimeMillis();
                    tapCount = 0;
                }
                // Every home tap ends on home, whether or not it started a reload.
                showHome();
            }
            else if(v.getId() == libraryTabId)
                showLibrary();
            else if(v.getId() == downloadTabId)
                showDownloads();
            else if(v.getId() == historyTabId)
                showHistory();
            else if(v.getId() == bookmarkTabId)
                showBookmarks();
            else if(v.getId() == settingsTabId)
                showSettings();
        }
    }

    /**
     * True when there is any active network at all.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo() != null;
    }

    /**
     * The dialog cannot be dismissed by back or an outside tap; only OK closes it. Title and
     * message come from LocalStrings keys.
     */
    private void showNoInternetDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(LocalStrings.translate("NoInternetConnection"));
        builder.setCancelable(false);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });
        builder.setTitle(LocalStrings.translate("NetworkUnavailable"));
        builder.create().show();
    }

    /**
     * Opens a publication if it can be read.
     *
     * @param publication the publication
     */

    private void openPublication(Publication publication)
    {
        // A publication with zero progress is refused when offline; one with any progress opens
        // without a network check.
        if(publication.getProgress() == 0 && !isNetworkAvailable())
        {
            showNoInternetDialog();
            return;
        }
        // A paid publication with no preview pages is not opened. A free publication, or a paid
        // one with at least one preview page, is opened.
        if(!publication.isFree() && publication.getPreviewCount() <= 0)
        {
            DialogHelper.showMessage(this, LocalStrings.translate("PleasePurchaseToRead"));
        }
        else
        {
            // The publication reaches BrowserActivity only through the shared
            // AppSettings.currentPublication field; the intent does not carry it.
            AppSettings.currentPublication = publication;
            Intent intent = new Intent(this, BrowserActivity.class);
            startActivity(intent);
        }
    }

    private void openPublicationAtPage(Publication publication, int page)
    {
        if(publication.getProgress() == 0 && !isNetworkAvailable())
        {
            showNoInternetDialog();
            return;
        }
        AppSettings.currentPublication = publication;
        Intent intent = new Intent(this, BrowserActivity.class);
        // startPage carries the bookmark's page index to BrowserActivity.
        intent.putExtra("startPage", page);
        startActivity(intent);
    }

    /**
     * Dispatches on message.what. The type of message.obj is fixed per code: Publication for 1000
     * and 1007, Bookmark for 1014 and AdBanner for 1023.
     */
    @Override
    protected void onMessage(Message message)
    {
        super.onMessage(message);
        if(message.what == 1000)
        {
            Publication publication = (Publication)message.obj;
            openPublication(publication);
        }
        else if(message.what == 1007)
        {
            Publication publication = (Publication)message.obj;
            // This HUD stays up until message 1005 or 1006 dismisses it.
            progressDialog = ProgressHud.show(this, "");
            BillingManager.getInstance().purchase(publication, this);
        }
        else if(message.what == 1005 || message.what == 1006)
        {
            // The null check lets a dismiss message arrive when no HUD is showing.
            if(progressDialog != null)
            {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
        else if(message.what == 1014)
        {
            Bookmark bookmark = (Bookmark)message.obj;
            Publication publication = AppConfig.getInstance().findPublicationByThumbId(bookmark.getId());
            // A bookmark of an issue that the loaded catalog no longer lists has nothing to open.
            if(publication != null)
                openPublicationAtPage(publication, bookmark.getPageIndex());
        }
        else if(message.what == 1020)
        {
            // Opens the subscribe view without the autoShowMenu extra that the menu's subscribe
            // item sets.
            Intent popIntent = new Intent(this, AppActivity.class);
            popIntent.putExtra("ViewClass", SubscribeView.class.getName());
            startActivity(popIntent);
        }
        else if(message.what == 1021) {

        }
        else if(message.what == 1022)
            slidingMenu.showMenu();
        else if(message.what == 1023)
        {
            // The banner's url is shown in PopWebview inside AppActivity.
            AdBanner banner = (AdBanner)message.obj;
            Intent popIntent = new Intent(this, AppActivity.class);
            popIntent.putExtra("ViewClass", PopWebview.class.getName());
            popIntent.putExtra("url", banner.getUrl());
            startActivity(popIntent);
        }
        else if(message.what == 1024)
        {
            // Goes back to the launch activity in preview mode with the current preview host and
            // port, then finishes this one.
            Intent intent = new Intent(AppSettings.context, MRAppLaunchActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("preview", true);
            intent.putExtra("port", AppSettings.previewPort);
            intent.putExtra("ip", AppSettings.previewHost);
            startActivity(intent);
            finish();
        }
        else if(message.what == 1026)
            showHome();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Only request code 30001 is passed to BillingManager; its boolean result changes nothing
        // here.
        if (requestCode == 30001) {
            if(BillingManager.getInstance().handleActivityResult(requestCode, resultCode, data))
            {
            }
        }
    }

    /**
     * Inflates one tab and appends it to tabBar. Weight 1 makes all tabs share the bar's width
     * equally, and each tab starts unselected. The caller attaches the click listener.
     */
    private View createTab(int id, int res, String text)
    {
        LinearLayout tabButton = (LinearLayout) getLayoutInflater().inflate(R.layout.main_tabbutton, null);
        tabButton.setId(id);
        ImageView imgView = (ImageView)tabButton.findViewById(R.id.icon);

        imgView.setImageResource(res);
        TextView titleView = (TextView)tabButton.findViewById(R.id.title);
        titleView.setText(text);
        tabBar.addView(tabButton);
        tabButton.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f));
        updateTabState(tabButton, false);
        return tabButton;
    }

    /**
     * Tints icon and title with the selected color or the bar's text color. Matching tab ids also
     * get their icon swapped to the _press drawable when selected and back when not. The settings
     * tab matches no branch, so it only gets the tint.
     */
    private void updateTabState(View v, boolean selected)
    {
        ImageView icon = (ImageView)v.findViewById(R.id.icon);
        TextView title = (TextView)v.findViewById(R.id.title);
        if(selected)
        {
            icon.setColorFilter(ColorScheme.selectedColor);
            title.setTextColor(ColorScheme.selectedColor);
            if(v.getId() == downloadTabId)
                icon.setImageDrawable(getResources().getDrawable(R.drawable.downloaded_press));
            else if(v.getId() == homeTabId)
                icon.setImageDrawable(getResources().getDrawable(R.drawable.home_press));
            else if(v.getId() == libraryTabId)
                icon.setImageDrawable(getResources().getDrawable(R.drawable.library_press));
            else if(v.getId() == historyTabId)
                icon.setImageDrawable(getResources().getDrawable(R.drawable.history_press));
            else if(v.getId() == bookmarkTabId)
                icon.setImageDrawable(getResources().getDrawable(R.drawable.bookmark_press));
        }
        else
        {
            icon.setColorFilter(ColorScheme.bottomBarTextColor);
            title.setTextColor(ColorScheme.bottomBarTextColor);
            if(v.getId() == downloadTabId)
                icon.setImageDrawable(getResources().getDrawable(R.drawable.downloaded));
            else if(v.getId() == homeTabId)
                icon.setImageDrawable(getResources().getDrawable(R.drawable.home));
            else if(v.getId() == libraryTabId)
                icon.setImageDrawable(getResources().getDrawable(R.drawable.library));
            else if(v.getId() == historyTabId)
                icon.setImageDrawable(getResources().getDrawable(R.drawable.history));
            else if(v.getId() == bookmarkTabId)
                icon.setImageDrawable(getResources().getDrawable(R.drawable.bookmark));
        }
    }

    /**
     * Free apps get home, history, bookmarks, downloaded and settings tabs; paid apps get home,
     * history, library, bookmarks and downloaded. Bar order follows creation order.
     */
    private void setupTabs()
    {
        // tabBar is the activity layout's R.id.toolbar. The toolbar field is a different view,
        // found inside the action bar's custom view.
        tabBar = (ViewGroup)findViewById(R.id.toolbar);
        tabBar.setBackgroundColor(ColorScheme.bottomBarColor);

        if(AppConfig.getInstance().isFree())
        {
            createTab(homeTabId, R.drawable.home, LocalStrings.translate("Home")).setOnClickListener( tabClickListener );
            createTab(historyTabId, R.drawable.history, LocalStrings.translate("History")).setOnClickListener( tabClickListener );
            createTab(bookmarkTabId, R.drawable.bookmark, LocalStrings.translate("Bookmarks")).setOnClickListener( tabClickListener );
            createTab(downloadTabId, R.drawable.downloaded, LocalStrings.translate("Downloaded")).setOnClickListener( tabClickListener );
            createTab(settingsTabId, R.drawable.settings, LocalStrings.translate("Settings")).setOnClickListener( tabClickListener );
        }
        else
        {
            createTab(homeTabId, R.drawable.home, LocalStrings.translate("Home")).setOnClickListener( tabClickListener );
            createTab(historyTabId, R.drawable.history, LocalStrings.translate("History")).setOnClickListener( tabClickListener );
            createTab(libraryTabId, R.drawable.library, LocalStrings.translate("Library")).setOnClickListener( tabClickListener );
            createTab(bookmarkTabId, R.drawable.bookmark, LocalStrings.translate("Bookmarks")).setOnClickListener( tabClickListener );
            createTab(downloadTabId, R.drawable.downloaded, LocalStrings.translate("Downloaded")).setOnClickListener( tabClickListener );
        }
    }

    /**
     * Every show* method follows the same order: record the view name for restore, move the tab
     * highlight, then swap fragments only when a different one is current.
     */
    private void showHome()
    {
        AppSettings.getInstance().setLastView("MainView");
        tabClickListener.selectTab(homeTabId);
        if(AppSettings.getInstance().isCoverflowMode())
        {
            if(currentFragment != coverFlowFragment)
                switchFragment(coverFlowFragment);
        }
        else
        {
            if(currentFragment != homeFragment)
                switchFragment(homeFragment);
        }
    }

    private void showLibrary()
    {
        AppSettings.getInstance().setLastView("Library");
        tabClickListener.selectTab(libraryTabId);

        if(currentFragment != libraryFragment)
        {
            if(libraryFragment == null)
                libraryFragment = new LibraryFragment();
            switchFragment(libraryFragment);
        }
    }

    private void showHistory()
    {
        AppSettings.getInstance().setLastView("History");
        tabClickListener.selectTab(historyTabId);

        if(currentFragment != historyFragment)
        {
            if(historyFragment == null)
                historyFragment = new HistoryFragment();
            switchFragment(historyFragment);
        }
    }

    private void showBookmarks()
    {
        AppSettings.getInstance().setLastView("Bookmark");
        tabClickListener.selectTab(bookmarkTabId);

        if(currentFragment != bookmarkFragment)
        {
            if(bookmarkFragment == null)
                bookmarkFragment = new BookmarkFragment();
            switchFragment(bookmarkFragment);
        }
    }

    private void showSettings()
    {
        AppSettings.getInstance().setLastView("Settings");

        tabClickListener.selectTab(settingsTabId);

        // A fresh SettingsFragment is created on each switch.
        if(currentFragment != settingsFragment)
        {
            settingsFragment = new SettingsFragment();
            switchFragment(settingsFragment);
        }
    }

    private void showDownloads()
    {
        AppSettings.getInstance().setLastView("Download");

        tabClickListener.selectTab(downloadTabId);
        if(currentFragment != downloadFragment)
        {
            if(downloadFragment == null)
                downloadFragment = new DownloadedFragment();
            switchFragment(downloadFragment);
        }

    }

    /**
     * Bypasses switchFragment's loaded check and skips invalidateOptionsMenu; onCreateOptionsMenu
     * leaves the custom view as it is while this fragment is current.
     */
    private void showStartView()
    {
        if(startFragment == null)
            startFragment = new NoContentFragment();

        if(currentFragment != startFragment)
        {
            getSupportFragmentManager().beginTransaction().replace(R.id.container, startFragment).remove(currentFragment).commit();
            currentFragment = startFragment;
        }
    }

    /**
     * While the catalog is not loaded, every switch lands on the start view. Otherwise the
     * container gets newFragment, currentFragment is updated before the menu is invalidated, and
     * onCreateOptionsMenu installs the new fragment's action bar view.
     */
    private void switchFragment(Fragment newFragment)
    {
        if(!AppConfig.getInstance().isLoaded())
        {
            showStartView();
        }
        else
        {
            getSupportFragmentManager().beginTransaction().replace(R.id.container, newFragment).remove(currentFragment).commit();
            currentFragment = newFragment;

            invalidateOptionsMenu();
        }
    }

    /**
     * On success this posts 1026, which onMessage answers with showHome to bring in the home
     * fragment now that the catalog is loaded.
     */
    @Override
    public void onLoaded(boolean loaded) {
        progressDialog.dismiss();
        if(loaded)
        {
            MessageBroadcaster.getInstance().sendWithObject(1026, null);
        }
    }

    /**
     * Brings the home screen in line with a coverflow setting changed while this activity was
     * away. showHome swaps in the matching fragment, and because fragment commits run
     * asynchronously, the new fragment's view is laid out again 200 ms later.
     */
    @Override
    protected void onResume() {
        super.onResume();
        DiscoveryServer.getInstance().start();

        if(currentFragment == homeFragment || currentFragment == coverFlowFragment)
        {
            if(currentFragment == homeFragment && AppSettings.getInstance().isCoverflowMode())
            {
                showHome();
                delayHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        coverFlowFragment.getView().requestLayout();
                        // The cover flow also refreshes its content after the swap.
                        coverFlowFragment.refresh();
                    }
                }, 200);
            }
            else if(currentFragment == coverFlowFragment && !AppSettings.getInstance().isCoverflowMode())
            {
                showHome();
                delayHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        homeFragment.getView().requestLayout();
                    }
                }, 200);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Clearing the loaded flag makes a later MainActivity start on the start view until the
        // catalog is loaded again.
        AppConfig.getInstance().setLoaded(false);
        DiscoveryServer.getInstance().stop();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        DiscoveryServer.getInstance().stop();
    }


    /**
     * Undoes attachToActivity: the content view is taken out of the sliding menu, put back at the
     * bottom of the decor view, and the sliding menu is removed. Called on the UI thread,
     * runOnUiThread runs this at once, before onConfigurationChanged attaches the new menu.
     */
    private void detachMenu()
    {
        if(slidingMenu != null)
        {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    View content = slidingMenu.getContent();
                    ((ViewGroup)content.getParent()).removeAllViews();
                    ViewGroup decor = ((ViewGroup)getWindow().getDecorView());
                    decor.removeView(slidingMenu);
                    decor.addView(content, 0);
                }
            });
        }
    }

    /**
     * Rebuilds the left menu after a configuration change so that its width and layout come from
     * the new resources. Unlike onCreate, touch opening is limited to the margin.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        detachMenu();
        LeftMenuView leftMenuView = new LeftMenuView(this);
        slidingMenu = new SlidingMenu(this);
        slidingMenu.setMode(SlidingMenu.LEFT);
        slidingMenu.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
        slidingMenu.setShadowWidthRes(R.dimen.shadow_size);
        slidingMenu.setShadowDrawable(R.drawable.shadow);
        slidingMenu.setBehindWidth((int) getResources().getDimension(R.dimen.navigation_drawer_width));
        slidingMenu.setFadeEnabled(true);
        slidingMenu.attachToActivity(this, SlidingMenu.SLIDING_WINDOW);
        slidingMenu.setMenu(leftMenuView);
        slidingMenu.setOnOpenedListener(new SlidingMenu.OnOpenedListener() {
            @Override
            public void onOpened() {

            }
        });
        leftMenuView.setListener(new LeftMenuView.MenuItemListener() {
            @Override
            public void onItemSelected(int id) {
                selectMenuItem(id);
            }
        });
    }
}
