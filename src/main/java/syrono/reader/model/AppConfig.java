/*
 * Keeps app-wide configuration in a lazily created singleton: server URL, app name, ad banners,
 * publications, subscriptions and theme colors. refresh reads the bundled config.xml to find the
 * server, then downloads five XML documents in a fixed order. It parses each one and caches its
 * raw bytes encrypted in the app data directory. loadCached rebuilds the same state from those
 * cache files with no network. Both methods clear the lists first and stop with false at the first
 * document that fails. Lookup methods then search the parsed lists by IAP item, thumb ID or
 * publish date.
 */
package syrono.reader.model;

import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.provider.Settings;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import syrono.reader.billing.ProductEvent;
import syrono.reader.download.HttpFetcher;
import syrono.reader.utility.FileLogger;
import syrono.reader.utility.MessageBroadcaster;
import syrono.reader.utility.Md5Util;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AppConfig {
	/**
	 * Created on the first getInstance call and reused after that; nothing in this class resets
	 * it.
	 */
	private static AppConfig instance;
	private String appName;
	private String serverUrl;
	/**
	 * Stays empty until a Configuration element is parsed. It becomes null if that element has no
	 * Website attribute.
	 */
	private String website = "";
	private Subscription currentSubscription;
	private Date lastUpdated;
	/**
	 * loadCached sets this after all five caches parse. refresh sets it only when at least one
	 * publication was parsed.
	 */
	private boolean loaded = false;
	private ArrayList<AdBanner> adBanners = new ArrayList<AdBanner>();
	private ArrayList<Publication> publications = new ArrayList<Publication>();
	private ArrayList<Subscription> subscriptions = new ArrayList<Subscription>();
	
	private String key = "1234123412341234";
	/**
	 * getInstance replaces this through initKey before it returns a new instance, so the cipher
	 * calls never receive this initial value.
	 */
	private String  iv = "0000111100001111";
	private boolean encrypted = false;
	private boolean configured = false;
	
	public Subscription getCurrentSubscription() {
		return currentSubscription;
	}
	
	public void setCurrentSubscription(Subscription item) {
		currentSubscription = item;
	}
	
	public Date getLastUpdated() {
		return lastUpdated;
	}
	
	public void setLastUpdated(Date time) {
		lastUpdated = time;
	}
	
	public boolean isConfigured() {
		return this.configured;
	}
	
	public String getIv() {
		return iv;
	}
	
	public void setIv(String iv) {
		this.iv = iv;
	}
	

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}


	public ArrayList<AdBanner> getAdBanners() {
		return this.adBanners;
	}

	public String getServerUrl() {
		return this.serverUrl;
	}
	
	public String getAppName() {
		return this.appName;
	}
	
	public String getWebsite(){
		return this.website;
	}
	
	public ArrayList<Publication> getPublications() {
		return this.publications;
	}
	
	public Publication getPublication(int index) {
		return this.publications.get(index);
	}
	
	public boolean isLoaded() {
		return this.loaded;
	}
	
	public void setLoaded(boolean value) {
		this.loaded = value;
	}
	
	/**
	 * The first call needs AppSettings.context to be set already, because initKey reads the
	 * Android ID through its content resolver.
	 */
	public static AppConfig getInstance() {
		if (instance != null)
			return instance;
		instance = new AppConfig();
		instance.initKey();
		return instance;
	}
	
	// Derives the device-specific IV from the Android ID and device info
	public void initKey() {
		String androidId = Settings.Secure.getString(AppSettings.context.getContentResolver(), Settings.Secure.ANDROID_ID);
		// Keeps the first 16 characters of the digest string, so the IV stays the same on a given
		// device and build.
		setIv(Md5Util.md5(androidId + "mag" + Build.MANUFACTURER + "2go" + Build.MODEL).substring(0,16));
	}

	/**
	 * The five cache files sit side by side in the app data directory. refresh writes them and
	 * loadCached reads them back under the same names.
	 */
	private String publicationsFile() {
		File file = new File(AppSettings.getAppDataDir() + "/publications.xml");
	
		return file.getPath();
	}
	
	private String adBannerFile() {
		File file = new File(AppSettings.getAppDataDir() + "/adbanner.xml");
	
		return file.getPath();
	}
	
	private String serverFile() {
		File file = new File(AppSettings.getAppDataDir() + "/server.xml");
	
		return file.getPath();
	}

	private String subscriptionFile() {
		File file = new File(AppSettings.getAppDataDir() + "/subscription.xml");
	
		return file.getPath();
	}

	private String themeFile() {
		File file = new File(AppSettings.getAppDataDir() + "/theme.xml");
	
		return file.getPath();
	}

	/**
	 * Writes the plain bytes first and then has DataCipher encrypt the file in place with the
	 * device IV. Any exception is only printed, so refresh carries on even if caching fails.
	 */
	private void writeEncrypted(byte[] data, String file) {
		try {
			OutputStream stream;
			stream = new FileOutputStream(file);
			try {
				stream.write(data);
			} finally {
				stream.close();
			}
			
			DataCipher.getInstance().encryptFile(file, getIv());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Reads the whole file into memory and decrypts it with the same IV that writeEncrypted used.
	 * It returns null on any exception.
	 */
	public InputStream openEncrypted(String file) {
		try {
			InputStream stream;
			stream = new FileInputStream(file);
		
			byte[] bytes = new byte[stream.available()];
			stream.read(bytes);
			stream.close();
			byte[] data = DataCipher.getInstance().decryptAes(bytes, getIv());
			return new ByteArrayInputStream(data);
		} catch (Exception e) {
			e.printStackTrace();
            return null;
		}
	}
	
	/**
	 * The files are parsed in this order: server, ad banners, publications, subscriptions, theme.
	 * If a later step fails, the lists keep whatever earlier steps added, and loaded stays
	 * unchanged.
	 */
	public boolean loadCached() {
        boolean res;
		try {
			InputStream stream;
			XmlPullParser parser;
			
			// Clearing first keeps a reload from appending duplicates to the lists.
			publications.clear();
			adBanners.clear();
			subscriptions.clear();

			stream = openEncrypted(serverFile());
			parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(stream, null);
			res = parseConfiguration(parser);
			if (!res)
				return false;

			stream = openEncrypted(adBannerFile());
			parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(stream, null);
			res = parseAdBanners(parser);
			if (!res)
				return false;
			
			stream = openEncrypted(publicationsFile());
			parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(stream, null);
			res = parsePublications(parser);
			if (!res)
				return false;

			stream = openEncrypted(subscriptionFile());
			parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(stream, null);
			res = parseSubscriptions(parser);
			if (!res)
				return false;

			stream = openEncrypted(themeFile());
			parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(stream, null);
			res = parseThemes(parser);
			if (!res)
				return false;
			
		} catch (Exception e) {
			e.printStackTrace();
            return false;
		}
		
		this.setLoaded(true);
		return true;
	}
	
	/**
	 * Each document is parsed before it is cached, so a download that fails to parse is never
	 * written over the previous cache.
	 */
	public boolean refresh() {
        boolean res;
		try {
			InputStream stream;
			byte[] data;
			XmlPullParser parser;
			
			publications.clear();
			adBanners.clear();
			subscriptions.clear();
			
			stream = AppSettings.context.getAssets().open("config.xml");
			
			String url = null;
			parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(stream, null);
			// Only two elements matter here. The root element supplies ServerURL, and any Theme
			// element applies its colors at once, before the network is used.
			while (parser.next() != XmlPullParser.END_DOCUMENT) {
				if (parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}
				
				String name = parser.getName();
				
				if (name.equals("iMag2014Reader")) {
					url = parser.getAttributeValue(null, "ServerURL");
				} else if (name.equals("Theme")) {
			        parseTheme(parser);
				}
				
			}
			stream.close();
			
			if (url == null) {
                FileLogger.logObject(this, "fail to parse serverURL");
				return false;
			}
			
			// Replace the configured server with the one given by host and port
			if (AppSettings.previewMode) {
				url = String.format(Locale.US, "http://%s:%d", AppSettings.previewHost, AppSettings.previewPort);
				serverUrl = url;
			}
			
			// The fetch uses url from config.xml or preview mode. It does not use serverUrl, which
			// parseConfiguration is about to replace.
			data = HttpFetcher.fetchBytes(url + "/server.xml");
			if (data == null) {
				FileLogger.logObject(this, "fail to download server.xml");
                return false;
			}
			
			stream = new ByteArrayInputStream(data);
			parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(stream, null);
			res = parseConfiguration(parser);
			if (res == false)
				return false;
			
			// A non-empty default path replaces serverUrl, which getImagePath uses. The fetches
			// below still go to url.
			if (AppSettings.getInstance().getDefaultPath().length() > 0)
				serverUrl = AppSettings.getInstance().getDefaultPath();
			writeEncrypted(data, serverFile());
			
			// Preview mode is applied again because parseConfiguration has just overwritten
			// serverUrl with the ServerName value.
			if (AppSettings.previewMode) {
				url = String.format(Locale.US, "http://%s:%d", AppSettings.previewHost, AppSettings.previewPort);
				serverUrl = url;
			}
			
			data = HttpFetcher.fetchBytes(url + "/adbanner.xml");
			if (data == null) {
				FileLogger.logObject(this, "fail to download adbanner.xml");
                return false;
			}
			stream = new ByteArrayInputStream(data);
			parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(stream, null);
			res = parseAdBanners(parser);
			if (res == false)
				return false;
			writeEncrypted(data, adBannerFile());
			
			// The remote document is named publication.xml but is cached under publications.xml.
			data = HttpFetcher.fetchBytes(url + "/publication.xml");
			if (data == null) {
                FileLogger.logObject(this, "fail to download publications.xml");
                return false;
			}
			stream = new ByteArrayInputStream(data);
			parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(stream, null);
			res = parsePublications(parser);
			if (res == false)
				return false;
			writeEncrypted(data, publicationsFile());
			
			data = HttpFetcher.fetchBytes(url + "/subscription.xml");
			if (data == null) {
				FileLogger.logObject(this, "fail to download subscription.xml");
                return false;
			}
			stream = new ByteArrayInputStream(data);
			parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(stream, null);
			res = parseSubscriptions(parser);
			if (res == false)
				return false;
			writeEncrypted(data, subscriptionFile());
			
			data = HttpFetcher.fetchBytes(url + "/theme.xml");
			if (data == null) {
                FileLogger.logObject(this, "fail to download theme.xml");
                return false;
			}
			stream = new ByteArrayInputStream(data);
			parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(stream, null);
			res = parseThemes(parser);
			if (res == false)
				return false;
			writeEncrypted(data, themeFile());
			
		} catch (Exception e) {
			e.printStackTrace();
            FileLogger.logObject(this, "fail to initialize app");
			return false;
		}
		
		// A refresh with no publications returns true but leaves loaded as it was.
		if (publications.size() > 0)
			this.setLoaded(true);
		return true;
	}
	
	/**
	 * The last Configuration and ServerName elements in the document win. appName and serverUrl
	 * keep their values across calls, so the null checks fail only when no parse so far has set
	 * them.
	 */
	private boolean parseConfiguration(XmlPullParser parser) throws IOException, XmlPullParserException {
		while (parser.next() != XmlPullParser.END_DOCUMENT) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			
			String name = parser.getName();
			if (name.equals("Configuration")) {
				appName = parser.getAttributeValue(null, "AppName");
				website = parser.getAttributeValue(null, "Website");
				// The attribute only has to be present, whatever its value; only its absence
				// clears encrypted.
				String temp = parser.getAttributeValue(null, "Encrypted");
				if (temp == null)
					encrypted = false;
				else
					encrypted = true;
			} else if (name.equals("ServerName")) {
				serverUrl = parser.getAttributeValue(null, "URL");
			}
		}
		
		if (appName == null) {
            FileLogger.logObject(this, "fail to parse app name");
            return false;
		}
		
		if (serverUrl == null) {
			FileLogger.logObject(this, "fail to parse server url");
            return false;
		}
		
		return true;
	}
	
	/**
	 * All four attributes are required, and a missing one fails the whole document. A non-numeric
	 * Width or Height makes Integer.parseInt throw, and the caller catches that and returns false.
	 */
	private boolean parseAdBanners(XmlPullParser parser) throws IOException, XmlPullParserException {
		while (parser.next() != XmlPullParser.END_DOCUMENT) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			
			String name = parser.getName();
			if (name.equals("AdBanner")) {
				AdBanner banner = new AdBanner();
				String temp = parser.getAttributeValue(null, "Name");
				if (temp == null) {
                    FileLogger.logObject(this, "fail to parse adbanner name");
                    return false;
				}
				banner.setName(temp);
				
				temp = parser.getAttributeValue(null, "Width");
				if (temp == null) {
                    FileLogger.logObject(this, "fail to parse adbanner width");
                    return false;
				}
				banner.setWidth(Integer.parseInt(temp));
				
				temp = parser.getAttributeValue(null, "Height");
				if (temp == null) {
                    FileLogger.logObject(this, "fail to parse adbanner height");
                    return false;
				}
				banner.setHeight(Integer.parseInt(temp));
				
				temp = parser.getAttributeValue(null, "URL");
				if (temp == null) {
                    FileLogger.logObject(this, "fail to parse adbanner url");
                    return false;
				}
				banner.setUrl(temp);
				
				this.adBanners.add(banner);
			}
		}
		return true;
	}
	
	/**
	 * ID, Title, IAPItem, Date, UpdateDate, Description, MaxPreviewPages, thumbWidth and
	 * thumbHeight are all required. One missing attribute in any Publication rejects the whole
	 * document.
	 */
	private boolean parsePublications(XmlPullParser parser) throws IOException, ParseException, XmlPullParserException {
		while (parser.next() != XmlPullParser.END_DOCUMENT) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			
			String name = parser.getName();
			if (name.equals("Publication")) {
				Publication publication = new Publication();
				String id = parser.getAttributeValue(null, "ID");
				if (id == null) {
                    FileLogger.logObject(this, "fail to parse publication ID");
                    return false;
				}
				// The ID attribute becomes the thumb ID that findPublicationByThumbId matches on.
				publication.setThumbId(id);
				
				String title = parser.getAttributeValue(null, "Title");
				if (title == null) {
                    FileLogger.logObject(this, "fail to parse publication title");
                    return false;
				}
				publication.setTitle(title);
				
				String iapItem = parser.getAttributeValue(null, "IAPItem");
				if (iapItem == null) {
                    FileLogger.logObject(this, "fail to parse publication IAP");
                    return false;
				}
				// The IAP product ID is stored through setPrice. findPublicationById and
				// updateItem compare against this value, and an empty value is what isFree counts
				// as free.
				publication.setPrice(iapItem);
				
				String date = parser.getAttributeValue(null, "Date");
				if (date == null) {
                    FileLogger.logObject(this, "fail to parse publication date");
                    return false;
				}
				// Both dates must match this pattern exactly. Otherwise parse throws
				// ParseException, which propagates and fails the load.
				SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				publication.setPublishDate(format.parse(date));
				
				String updateDate = parser.getAttributeValue(null, "UpdateDate");
				if (updateDate == null) {
                    FileLogger.logObject(this, "fail to parse publication update date");
                    return false;
				}
				publication.setUpdateDate(format.parse(updateDate));
								
				String description = parser.getAttributeValue(null, "Description");
				if (description == null) {
                    FileLogger.logObject(this, "fail to parse publication description");
                    return false;
				}
				publication.setDescription(description);
				
				String temp = parser.getAttributeValue(null, "MaxPreviewPages");
				if (temp == null) {
                    FileLogger.logObject(this, "fail to parse publication max preview pages");
                    return false;
				}
				publication.setPreviewCount(Integer.parseInt(temp));
				
				String thumbWidth = parser.getAttributeValue(null, "thumbWidth");
				String thumbHeight = parser.getAttributeValue(null, "thumbHeight");
				if (thumbWidth == null || thumbHeight == null) {
                    FileLogger.logObject(this, "fail to parse publication thumb size");
                    return false;
				}

				Point thumbSize = new Point(Integer.parseInt(thumbWidth), Integer.parseInt(thumbHeight));
				publication.setThumbSize(thumbSize);
				
				// Each publication loads its local data and properties as it is parsed. The
				// hasUpdate pass runs only after the whole document has been read.
				publication.loadFromLocal();
				publication.loadProperties();
				
				this.publications.add(publication);
			}
		}
		
		// Publications that report an update lose their local data. This step is skipped entirely
		// when parsing returned false early.
		for (Publication pub : this.publications) {
			if (pub.hasUpdate())
				pub.removeLocalData();
		}

		return true;
	}
	
	/**
	 * Subscription.parse reads the current SubscribeType element. A parse failure rejects the
	 * document, while items of Unknown type are dropped without error.
	 */
	private boolean parseSubscriptions(XmlPullParser parser) throws IOException, XmlPullParserException {
		while (parser.next() != XmlPullParser.END_DOCUMENT) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			
			String name = parser.getName();
			if (name.equals("SubscribeType")) {
				Subscription item = new Subscription();
				boolean res = item.parse(parser);
				if (!res) {
                    FileLogger.logObject(this, "fail to parse subscribe item");
                    return false;
				}
				if (item.getType() != Subscription.SubscriptionType.Unknown) {
					this.subscriptions.add(item);
				}
			}
		}
		
		return true;
	}
	
	/**
	 * Reads the attributes of the current Theme start tag into the static ColorScheme fields. A
	 * missing attribute stops at that point, so colors already assigned stay changed.
	 */
	private boolean parseTheme(XmlPullParser parser) {
	
		String temp = parser.getAttributeValue(null, "BgColor");
		if (temp == null) {
			FileLogger.logObject(this, "fail to parse bg color");
			return false;
		}
		// The attribute holds the color digits without the hash, for example "FF0000" becomes
		// "#FF0000". Color.parseColor throws IllegalArgumentException on text it cannot read.
		ColorScheme.backgroundColor = Color.parseColor("#" + temp);
	
		temp = parser.getAttributeValue(null, "ToolbarColor");
		if (temp == null) {
			FileLogger.logObject(this, "fail to parse toolbar color");
			return false;
		}
		ColorScheme.toolbarColor = Color.parseColor("#" + temp);
	
		temp = parser.getAttributeValue(null, "TextColor");
		if (temp == null) {
			FileLogger.logObject(this, "fail to parse text color");
			return false;
		}
		ColorScheme.commonText = Color.parseColor("#" + temp);
	
		temp = parser.getAttributeValue(null, "BottomBarColor");
		if (temp == null) {
			FileLogger.logObject(this, "fail to parse BottomBarColor");
			return false;
		}
		ColorScheme.bottomBarColor = Color.parseColor("#" + temp);
	
		temp = parser.getAttributeValue(null, "BottomBarTextColor");
		if (temp == null) {
			FileLogger.logObject(this, "fail to parse BottomBarTextColor");
			return false;
		}
		ColorScheme.bottomBarTextColor = Color.parseColor("#" + temp);
	
		temp = parser.getAttributeValue(null, "BottomBarSelectedColor");
		if (temp == null) {
			FileLogger.logObject(this, "fail to parse BottomBarSelectedColor");
			return false;
		}
		ColorScheme.selectedColor = Color.parseColor("#" + temp);
	
		return true;
	}
	/**
	 * This always returns true because the result of parseTheme is not checked. A Theme with
	 * missing attributes therefore never fails the load.
	 */
	private boolean parseThemes(XmlPullParser parser) throws IOException, XmlPullParserException {
		while (parser.next() != XmlPullParser.END_DOCUMENT) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			
			String name = parser.getName();
			if (name.equals("Theme")) {
				parseTheme(parser);
			}
		}
		
		return true;
	}
	
	/**
	 * A publication match wins: its local price is set, one message is sent and the method
	 * returns. Otherwise every subscription with a matching IAP item is updated and broadcast
	 * separately.
	 */
	public void updateItem(ProductEvent event) {
		// Check if it's publication
		for (Publication publication : this.publications) {
			if (publication.getPrice().equals(event.getId())) {
				publication.setLocalPrice(event.getValue());
				MessageBroadcaster.getInstance().sendWithObject(1004, publication);
				return;
			}
		}
		
		// Check if it's subscription
		for (Subscription item : this.subscriptions) {
			if (item.getIapItem().equals(event.getId())) {
				item.setPrice(event.getValue());
				MessageBroadcaster.getInstance().sendWithObject(1013, item);
			}
		}
	}

	/**
	 * The match is on the value parsed from IAPItem, which parsePublications stored through
	 * setPrice.
	 */
	public Publication findPublicationById(String productId) {
		for (Publication item : this.publications) {
			if (item.getPrice().equals(productId))
				return item;
		}
		return null;
	}
	
	public Subscription findSubscriptionById(String productId) {
		for (Subscription item : this.subscriptions) {
			if (item.getIapItem().equals(productId))
				return item;
		}
		return null;
	}

	public boolean hasSubscriptions() {
		return this.subscriptions.size() != 0;
	}

	public ArrayList<Subscription> getSubscriptions() {
		return this.subscriptions;
	}
	
	// Latest publication published before the given date
	public Publication findPublicationByDate(Date date) {
		Publication publication = null;
		for (Publication item : this.publications) {
			// Publications dated at or after the given date are skipped, so the match is strictly
			// earlier.
			if (item.getPublishDate().compareTo(date) >= 0)
				continue;
			// For equal publish times the first one in list order is kept. For example, times 10,
			// 20 and 30 with a query of 25 return the one at 20.
			if (publication != null && item.getPublishDate().compareTo(publication.getPublishDate()) <= 0)
				continue;
			else
				publication = item;
		}
		
		return publication;
	}
	
	public Publication findPublicationByThumbId(String thumbId) {
		for (Publication item : this.publications) {
			if (item.getThumbId().equals(thumbId))
				return item;
		}
		return null;
	}

	// Judge if all publication is free
	// return true if all is free, otherwise return false
	public boolean isFree() {
		for (Publication item : this.publications) {
			// A non-empty IAP item means the publication is paid. An empty publication list also
			// returns true.
			if (item.getPrice().length() > 0)
				return false;
		}

		return true;
	}

}
