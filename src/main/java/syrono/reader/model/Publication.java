/*
 * Models one publication: catalog metadata filled in through setters, a page index parsed from
 * XML, and download state kept in an encrypted JSON properties file. The index comes either from
 * the encrypted local copy or from the server; parseIndex fills the page, document and hotspot
 * lists, and server bytes are saved encrypted for later local loads. After a successful index
 * load, loadProperties restores the saved state and updateProgress recomputes progress from page
 * files on disk. startDownload hands the publication to a PageDownloader, which reports back
 * through onPageDone, onFinished or onFailed. The start, stop, remove and callback methods rewrite
 * the properties file and broadcast message 1003 with this object.
 */
package syrono.reader.model;

import android.graphics.Point;
import android.util.Xml;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import syrono.reader.download.HttpFetcher;
import syrono.reader.download.PageDownloader;
import syrono.reader.utility.FileLogger;
import syrono.reader.utility.FileUtils;
import syrono.reader.utility.MessageBroadcaster;

/**
 * Implements the downloader's listener so a PageDownloader created in startDownload reports page
 * and completion events back to this object.
 */
public class Publication implements PageDownloader.DownloadListener {
	/**
	 * thumbId keys every external resource: the thumbnail URL, the server index URL, the local
	 * .xml and .dat file names, and the page directory.
	 */
	private String thumbId;	
	private String description;
	private String title;
	private Date publishDate;
	private String price;
	private int previewCount;
	private Point thumbSize;
	/**
	 * Compared against lastDownloadDate in hasUpdate.
	 */
	private Date updateDate;
	
	/**
	 * Set only after parseIndex succeeds and cleared by removeLocalData.
	 */
	private boolean indexLoaded = false;
	
	private boolean downloadCompleted = false;
	private boolean downloading = false;
	private boolean autoDownload = false;
	private boolean purchased = false;
	/**
	 * diskSize and lastReadPage are only read from and written back to the properties file in this
	 * class.
	 */
	private int diskSize = 0;
	private String localPrice = "";
	private int lastReadPage = 0;
	private Date lastDownloadDate; 
	private float progress = 0;
	
	/**
	 * Pages point to documents by id; links holds both LinkHotspot and VideoPage entries.
	 */
	private ArrayList<PageEntry> pages = new ArrayList<PageEntry>();
	private ArrayList<PageSource> documents = new ArrayList<PageSource>();
	private ArrayList<Hotspot> links = new ArrayList<Hotspot>();
	
	public boolean isIndexLoaded() { return indexLoaded; }

	public Publication() {
	}
	
	public String getThumbId() { return thumbId; }
	public void setThumbId(String thumbId) { this.thumbId = thumbId; }
	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }
	public Date getPublishDate() { return publishDate; }
	public void setPublishDate(Date date) { this.publishDate = date; }
	public String getPrice() { return price; }
	public void setPrice(String price) { this.price = price; }
	public Point getThumbSize() { return thumbSize; }
	public void setThumbSize(Point thumbSize) { this.thumbSize = thumbSize; }
	
	public String getDescription() { return description; }
	
	public void setDescription(String description) { this.description = description; }

	public void setUpdateDate(Date updateDate) {
		this.updateDate = updateDate;
	}
	
	public int getPreviewCount() { return previewCount; }

	public void setPreviewCount(int count) { this.previewCount = count; }
	
	public boolean isDownloadCompleted() { return downloadCompleted; }
	
	public boolean isDownloading() { return downloading; }

	public boolean isAutoDownload() { return this.autoDownload; }
	
	public void setAutoDownload(boolean value) { this.autoDownload = value; }

	public String getLocalPrice() { return this.localPrice; }
	/**
	 * Unlike the plain setters, this setter and setPurchased write the properties file at once.
	 */
	public void setLocalPrice(String value) {
		this.localPrice = value;
		saveProperties();
	}

	public void setPurchased(boolean value) {
		this.purchased = value;
		saveProperties();
	}
	
	public float getProgress() { return progress; }
	
	/**
	 * With thumbId "abc" this gives "<server>/data/pub_thumb/abc.jpg".
	 */
	public String getThumbUrl() {
		return AppConfig.getInstance().getServerUrl() + "/data/pub_thumb/" + thumbId + ".jpg";
	}

	private String getIndexFilePath() {
		return new File(AppSettings.getAppDataDir() + "/" + getThumbId() + ".xml").getPath();
	}
	private String getPropertiesFilePath() {
		return new File(AppSettings.getAppDataDir() + "/" + getThumbId() + ".dat").getPath();
	}
	
	/**
	 * Writes plaintext, then encrypts the file in place with the configured IV; any failure is
	 * only printed, so callers are never told the save failed.
	 */
	private void saveBytes(byte[] bytes, String filePath) {
		try {
			OutputStream os = new FileOutputStream(filePath);
			try {
				os.write(bytes);
			} finally {
				os.close();
			}
			DataCipher.getInstance().encryptFile(filePath, AppConfig.getInstance().getIv());
		} catch (Exception e) {
			e.printStackTrace();			
		}
	}
	
	
	/**
	 * Synchronized on this, as is loadFromServer, so two index loads never fill the lists at the
	 * same time.
	 */
	public boolean loadFromLocal() {
		synchronized (this) {
			try {
				InputStream response = AppConfig.getInstance().openEncrypted(getIndexFilePath());
				XmlPullParser parser = Xml.newPullParser();
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				parser.setInput(response, null);
				// Properties and progress are loaded only after the index, because updateProgress
				// needs the parsed pages and documents; a failed loadProperties does not change
				// the return value.
				if (parseIndex(parser)) {
					indexLoaded = true;
					loadProperties();
					updateProgress();
					return true;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				FileLogger.logObject(this, "fail to load publication from local");
			}
			return false;
		}
	}
	
	public boolean loadFromServer() {
		synchronized (this) {
			try {
				byte[] bytes = HttpFetcher.fetchBytes(AppConfig.getInstance().getServerUrl() + "/pub/" + getThumbId() + ".xml");
				// A null result from fetchBytes is treated as a failed download.
				if (bytes == null) {
					FileLogger.logObject(this, "fail to download publication index");
					return false;
				}
				ByteArrayInputStream is = new ByteArrayInputStream(bytes);
				
				XmlPullParser parser = Xml.newPullParser();
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
				parser.setInput(is, null);
				if (parseIndex(parser)) {
					indexLoaded = true;
					// loadProperties below replaces this date with the stored one whenever the
					// properties file holds a non-empty date.
					lastDownloadDate = new Date();
					// Saved only after parsing succeeded, so an index that fails to parse never
					// overwrites the local copy.
					saveBytes(bytes, getIndexFilePath());
					loadProperties();
					updateProgress();
					return true;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				FileLogger.logObject(this, "fail to load publication from server");
			}
			return false;
		}
	}
	
	/**
	 * Walks start tags, handling Page, Document, Link and Video and skipping all others. Any
	 * failed child parse returns false at once, leaving entries added so far in the lists.
	 * Afterwards each page is linked to its document by id.
	 */
	private boolean parseIndex(XmlPullParser parser) throws IOException, XmlPullParserException {
		while (true) {
			if (parser.next() == XmlPullParser.END_DOCUMENT)
				break;
			if (parser.getEventType() != XmlPullParser.START_TAG)
				continue;
			
			String name = parser.getName();
			if (name.equals("Page")) {
				PageEntry entry = new PageEntry();
				if (entry.parse(parser)) {
					pages.add(entry);
				} else {
					return false;
				}
			} else if (name.equals("Document")) {
				PageSource doc;
				// A missing Class attribute gives null here, and the resulting
				// NullPointerException reaches the catch in loadFromLocal or loadFromServer.
				String docType = parser.getAttributeValue(null, "Class");
				if (docType.equals("PDF")) {
					doc = new PdfPage();
				} else if (docType.equals("Image")) {
					doc = new ImagePage();
				} else {
					FileLogger.logObject(this, "fail to get document type");
					return false;
				}
				if (doc.parseId(parser)) {
					doc.setPublication(this);
					documents.add(doc);
				} else {
					return false;
				}
			} else if (name.equals("Link")) {
				LinkHotspot link = new LinkHotspot();
				if (link.parse(parser)) {
					link.setPublication(this);
					links.add(link);
				} else {
					FileLogger.logObject(this, "fail to parse link entity");
					return false;
				}
			} else if (name.equals("Video")) {
				VideoPage video = new VideoPage();
				if (video.parse(parser)) {
					video.setPublication(this);
					// Videos share the links list, so getLinksOnPage returns them alongside link
					// hotspots.
					links.add(video);
				} else {
					FileLogger.logObject(this, "fail to parse video entity");
					return false;
				}
			}
		}
		
		// resolve id
		for(PageEntry page : pages) {
			for(PageSource doc : documents) {
				if (doc.getId().equals(page.getDocId())) {
					page.setDocument(doc);
					break;
				}
			}
		}
		return true;
		
	}
	
	public int getPageCount() { return pages.size(); }
	
	/**
	 * Out-of-range indexes, including any index on an empty list, return null.
	 */
	public PageEntry getPage(int pageIndex) {
		if (pageIndex < 0 || pageIndex >= pages.size())
			return null;
		return pages.get(pageIndex);				
	}
	
	/**
	 * Page numbers in the URL are 1-based: pageIndex 0 gives "<server>/pub/<thumbId>/1.jpg".
	 */
	public String getPageImageUrl(int pageIndex) {
		return String.format(Locale.US, "%s/pub/%s/%d.jpg", AppConfig.getInstance().getServerUrl(), getThumbId(),
				pageIndex + 1);
	}
	
	/**
	 * Creates the directory as a side effect when it does not exist yet.
	 */
	public String getDirectory() {
		File dir = new File(AppSettings.getAppDataDir() + "/" + getThumbId());
		if (!dir.exists())
			dir.mkdirs();
		return dir.getPath();
	}
	
	/**
	 * Unlike getPage, there is no range check, so a bad index throws IndexOutOfBoundsException;
	 * returns null when no document id matches.
	 */
	public PageSource getDocumentForPage(int pageIndex) {
		PageEntry page = pages.get(pageIndex);
		for(PageSource doc : documents) {
			if (doc.getId().equals(page.getDocId())) {
				return doc;
			}
		}
		return null;
	}
	
	/**
	 * Deletes the page directory, index and properties files, then resets state and cancels any
	 * running downloader. saveProperties at the end writes a fresh properties file with the reset
	 * state, so a .dat file exists again afterwards.
	 */
	public void removeLocalData() {		
		FileUtils.deleteRecursively(new File(getDirectory()));
		new File(getIndexFilePath()).delete();
		new File(getPropertiesFilePath()).delete();
		
		PageRenderer.getInstance().clearCachedPages(this);
		indexLoaded = false; pages.clear(); documents.clear(); links.clear();
		autoDownload = false;
		downloading = false;
		downloadCompleted = false;
		if (downloader != null) {
			downloader.cancel();
			downloader = null;
		}
		progress = 0;
		lastDownloadDate = new Date();
		saveProperties();
		MessageBroadcaster.getInstance().sendWithObject(1003, this);
	}
	
	/**
	 * Any missing required key makes getBoolean, getInt or getString throw, so it returns false
	 * with the fields read before that key already assigned. isPurchased is optional and defaults
	 * to false, and an empty date leaves lastDownloadDate unchanged.
	 */
	public boolean loadProperties() {
		try {
			InputStream response = AppConfig.getInstance().openEncrypted(getPropertiesFilePath());			
			BufferedReader reader = new BufferedReader(new InputStreamReader(response));
			StringBuilder json = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null) {
				json.append(line +"\n");
			}
			
			JSONObject obj = new JSONObject(json.toString());
			downloadCompleted = obj.getBoolean("isDownloadCompleted");
			downloading = obj.getBoolean("isDownloading");
			diskSize = obj.getInt("diskSize");
			localPrice = obj.getString("priceLocal");
			autoDownload = obj.getBoolean("autoDownload");
			lastReadPage = obj.getInt("lastReadedPage");
			String downloadDate = obj.getString("lastDownloadDate");
			if (downloadDate.length() > 0) {
				lastDownloadDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(downloadDate);
			}
			if (obj.has("isPurchased"))
				purchased = obj.getBoolean("isPurchased");
			else
				purchased = false;
			return true;
		} catch (Exception ex) {
			ex.printStackTrace();
			FileLogger.logObject(this, "fail to load local property " + getThumbId());			
		}
		return false;		
	}
	
	/**
	 * A missing lastDownloadDate is filled with now before writing, so the file always holds a
	 * date. The key names must match those read in loadProperties, including "lastReadedPage".
	 */
	private void saveProperties() {
		try {
			JSONObject obj = new JSONObject();
			obj.put("isDownloadCompleted", downloadCompleted);
			obj.put("isDownloading", downloading);
			obj.put("diskSize", diskSize);
			obj.put("priceLocal", localPrice);
			obj.put("autoDownload", autoDownload);
			obj.put("lastReadedPage",lastReadPage);
			if (lastDownloadDate == null) {
				lastDownloadDate = new Date();
			}
			obj.put("lastDownloadDate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(lastDownloadDate));
			obj.put("isPurchased", purchased);
						
			OutputStream os = new FileOutputStream(getPropertiesFilePath());
			try {
				os.write(obj.toString().getBytes());
			} finally {
				os.close();
			}
			DataCipher.getInstance().encryptFile(getPropertiesFilePath(), AppConfig.getInstance().getIv());			
		} catch (Exception ex) {
			ex.printStackTrace();
			FileLogger.logObject(this, "fail to save local property " + getThumbId());
		}
		
	}
	
	/**
	 * Non-null while a download runs; onFinished, onFailed, stopDownload and removeLocalData set
	 * it back to null so a later startDownload can begin again.
	 */
	private PageDownloader downloader;
	
	public void startDownload() {
		// A second call while a downloader exists does nothing, so only one download runs per
		// publication.
		if (downloader == null) {
			downloader = new PageDownloader(this, this);
			downloader.start();
			downloading = true;
			lastDownloadDate = new Date();
			saveProperties();
		
			MessageBroadcaster.getInstance().sendWithObject(1003, this);	
		}
	}
	
	/**
	 * Saves and broadcasts even when no download was running.
	 */
	public void stopDownload() {
		if (downloader != null) {
			downloader.cancel();
			downloader = null;
		}
		downloading = false;		
		saveProperties();
		
		MessageBroadcaster.getInstance().sendWithObject(1003, this);
	}
	
	/**
	 * Progress is the fraction of pages whose file exists: 3 of 12 present gives 0.25. A page that
	 * got no PageSource from parseIndex counts as missing. Summing 1/n in float can end slightly below
	 * 1.0, which is why onFinished sets 1 directly.
	 */
	private void updateProgress() {
		progress = 0;
		if (pages.size() == 0)
			return;
		for(int i = 0; i < pages.size(); i++) {
			PageEntry p = pages.get(i);
			if (p.getDocument() != null && p.getDocument().hasPageFile(p.getSourcePageIndex())) { 
				progress += 1.0f / pages.size();
			}
		}
	}

	@Override
	public void onFailed(PageDownloader sender) {
		downloading = false;
		downloadCompleted = false;
		saveProperties();		
		downloader = null;
		MessageBroadcaster.getInstance().sendWithObject(1003, this);
	}

	@Override
	public void onPageDone(PageDownloader sender, int pageIndex)  {
		updateProgress();
		saveProperties();
		MessageBroadcaster.getInstance().sendWithObject(1003, this);
	}

	@Override
	public void onFinished(PageDownloader sender) {
		downloadCompleted = true;
		downloading = false;
		progress = 1;
		lastDownloadDate = new Date();
		saveProperties();
		downloader = null;
		MessageBroadcaster.getInstance().sendWithObject(1003, this);
	}
	
	public boolean isFree() {
		// A publication with an empty price, or one marked purchased, counts as free and owned.
		return price.length() == 0 || purchased;
	}

	
	public enum PublicationStatus {
		Buy,
		Preview,
		Bought,
		Downloading,
		Downloaded		
	}
	
	/**
	 * A free publication reports Downloading only when both downloading and autoDownload are true;
	 * otherwise Downloaded if complete, else Bought. A paid one reports Preview when it has any
	 * preview pages, else Buy.
	 */
	public PublicationStatus getStatus() {
		if (isFree()) {
			if (downloading && isAutoDownload())
				return PublicationStatus.Downloading;
			else if (downloadCompleted)
				return PublicationStatus.Downloaded;
			else
				return PublicationStatus.Bought;
		} else {
			if (this.getPreviewCount() == 0)
				return PublicationStatus.Buy;
			else
				return PublicationStatus.Preview;
		}
	}

	public void requestDownload() {
		startDownload();
	}

	/**
	 * Auto-downloads keep running; any other download is stopped.
	 */
	public void stopUnlessAutoDownload() {
		if (!autoDownload) {
			stopDownload();			
		}
	}
	
	/**
	 * Matches pageIndex against each hotspot's getPage() value and returns a new list.
	 */
	public ArrayList<Hotspot> getLinksOnPage(int pageIndex) {
		ArrayList<Hotspot> result = new ArrayList<Hotspot>();
		for(Hotspot spot : links) {
			if (spot.getPage() == pageIndex) {
				result.add(spot);
			}
		}
		return result;
	}
	
	public boolean hasUpdate() {
		// False when either date is missing; true only when updateDate is strictly later than the
		// last download.
		return updateDate != null && this.lastDownloadDate != null && updateDate.compareTo(lastDownloadDate) > 0;
	}
}
