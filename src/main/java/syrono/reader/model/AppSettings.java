/*
 * Holds app-wide state: static fields shared across the app (context, screen size, preview host
 * and port, the current publication and view) and a lazily created singleton whose reader options
 * are read from the private "appconfig" preferences when it is built. Each option setter updates
 * its field and commits the same key to preferences at once, so memory and storage stay in step.
 * The static context must be assigned before getInstance or any static helper that reads it is
 * called.
 */
package syrono.reader.model;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;

import com.nostra13.universalimageloader.core.DisplayImageOptions;

import java.io.File;

import syrono.reader.utility.DisplayUtils;
import syrono.reader.view.browser.PageIndexMapper;

public class AppSettings {

	/**
	 * getInstance, every preference method, getAppDataDir, isTabletLayout and
	 * createThumbnailImageOptions all dereference this, so they throw NullPointerException while
	 * it is null.
	 */
	public static Context context;
	public static String defaultBase = "";
	public static Point screenSize;
	public static int previewPort;
	public static Activity mainActivity;

	public static boolean previewMode = false;

	public static String previewHost;
	public static Publication currentPublication;
	public static String appToken;
	public static PageIndexMapper currentView;

	/**
	 * Created on the first getInstance call and returned by every later call.
	 */
	private static AppSettings instance;

	
	/**
	 * These initializers equal the defaults passed in loadPreferences, so an empty preferences
	 * file yields the same values as a fresh object.
	 */
	private boolean coverflowMode = false;
	private boolean restoreLastView = true;
	private boolean rememberCurrentPage = true;
	private String lastView = "MainView";
	private boolean defaultDoublePage = true;
	private boolean publicationOpened = false;
	private String lastReadPublication = "";
	
	private String defaultPath = "";
	
	/**
	 * Kept only in memory: setApiKey does not write it to preferences.
	 */
	private String apiKey = "YOUR_API_KEY";
	private String prefsName = "appconfig";
	
	
	/**
	 * Reads stored preferences immediately, so the static context must already be set.
	 */
	public AppSettings() {
		loadPreferences();
	}
	
	
	public String getDefaultPath() {
		return defaultPath;
	}

	public boolean isPublicationOpened() {
		return publicationOpened;
	}

	/**
	 * Unlike the other setters, this flag is not written to preferences.
	 */
	public void setPublicationOpened(boolean value) {
		publicationOpened = value;
	}

	public String getLastReadPublication() {
		return lastReadPublication;
	}

	public void setLastReadPublication(String value) {
		lastReadPublication = value;
		// commit writes synchronously on the calling thread; its boolean result is ignored here.
		SharedPreferences settings = context.getSharedPreferences(prefsName,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("lastReadPublication", value);
		editor.commit();
	}

	public boolean isCoverflowMode() {
		return coverflowMode;
	}

	public void setCoverflowMode(boolean value) {

		coverflowMode = value;
		SharedPreferences settings = context.getSharedPreferences(prefsName,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("enableCoverflowMode", value);
		editor.commit();
	}

	public boolean isRestoreLastView() {
		return restoreLastView;
	}

	public void setRestoreLastView(boolean value) {

		restoreLastView = value;
		SharedPreferences settings = context.getSharedPreferences(prefsName,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("restoreLastView", restoreLastView);
		editor.commit();
	}

	public boolean isRememberCurrentPage() {
		return rememberCurrentPage;
	}

	public void setRememberCurrentPage(boolean value) {
		rememberCurrentPage = value;
		SharedPreferences settings = context.getSharedPreferences(prefsName,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("rememberCurrentPage", rememberCurrentPage);
		editor.commit();
	}

	public String getLastView() {
		return lastView;
	}

	public void setLastView(String value) {
		lastView = value;
		SharedPreferences settings = context.getSharedPreferences(prefsName,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("lastView", lastView);
		editor.commit();
	}

	public boolean isDefaultDoublePage() {
		return defaultDoublePage;
	}
	
	public void setDefaultDoublePage(boolean value) {
		defaultDoublePage = value;
		
		SharedPreferences settings = context.getSharedPreferences(prefsName,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// The key carries an "is" prefix; loadPreferences reads the same "isDefaultDoublePage"
		// key, and the two must change together.
		editor.putBoolean("isDefaultDoublePage", defaultDoublePage);
		editor.commit();
	}	

	/**
	 * Pages are keyed per title: title "Guide" with page 12 stores "Guide_LastPage" = 12, and
	 * equal titles share one slot.
	 */
	public void saveLastPage(String title, int lastPage) {
		SharedPreferences settings = context.getSharedPreferences(prefsName,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(title + "_" + "LastPage", lastPage);
		editor.commit();
	}

	public int getLastPage(String title) {
		SharedPreferences settings = context.getSharedPreferences(prefsName,
				Context.MODE_PRIVATE);
		// Returns 0 when nothing was saved for the title, which is also a valid page number.
		return settings.getInt(title + "_" + "LastPage", 0);
	}
	
	
	public static AppSettings getInstance() {
		if (instance != null)
			return instance;

		instance = new AppSettings();
		return instance;
	}

	/**
	 * Keys here must match those the setters write; a mismatch would make that setting revert to
	 * its default on the next load.
	 */
	private void loadPreferences() {
		SharedPreferences settings = context.getSharedPreferences(prefsName,
				Context.MODE_PRIVATE);
		coverflowMode = settings.getBoolean("enableCoverflowMode", false);
		restoreLastView = settings.getBoolean("restoreLastView", true);
		rememberCurrentPage = settings.getBoolean("rememberCurrentPage", true);
		lastView = settings.getString("lastView", "MainView");
		defaultDoublePage = settings.getBoolean("isDefaultDoublePage", true);
		lastReadPublication = settings.getString("lastReadPublication", "");
	}

	/**
	 * EXIF orientation applied, memory and disk caching both on, loading delayed by 100 ms.
	 */
	public static DisplayImageOptions createDefaultImageOptions() {
		return new DisplayImageOptions.Builder()
				.considerExifParams(true).cacheInMemory(true).cacheOnDisk(true).delayBeforeLoading(100).build();
	}
	
	/**
	 * Same as the default options but without the memory cache, so only the disk cache is used.
	 */
	public static DisplayImageOptions createPlainImageOptions() {
		return new DisplayImageOptions.Builder()
				.considerExifParams(true).cacheInMemory(false).cacheOnDisk(true).delayBeforeLoading(100).build();
	}	

	/**
	 * Adds a rounded-corner displayer whose radius is 20 dp converted to pixels through the static
	 * context.
	 */
	public static DisplayImageOptions createThumbnailImageOptions() {
		return new DisplayImageOptions.Builder()
				.considerExifParams(true).cacheInMemory(false).cacheOnDisk(true).delayBeforeLoading(100).displayer(new com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer(DisplayUtils.dpToPixels(20, context))).build();
	}	

	public static String getAppDataDir() {
		String dataDir = context.getApplicationInfo().dataDir;

		// Creates <dataDir>/syrono on first use. The mkdirs result is not checked, so the path is
		// returned either way.
		File dir = new File(dataDir + "/syrono");
		if (!dir.exists()) {
			dir.mkdirs();
		}

		return dir.getPath();
	}

	public static boolean isTabletLayout() {
		// Masking keeps only the size bits; the size constants rise from small to normal, large
		// and xlarge, so the comparison accepts large and xlarge screens.
		int screenLayout = context.getResources().getConfiguration().screenLayout;
		int size = screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

		return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}


	public String getApiKey() {
		return apiKey;
	}

	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}
}
