/*
 * Builds a list of publications from the AppConfig catalog, or from ReadingHistory for favorites,
 * according to mode flags, then optionally narrows it with a text query. The factory methods each
 * set one mode; applyFilter checks all, owned, started and favorite in that order, so the first
 * true flag wins. The result is kept in the publications field and also returned.
 */
package syrono.reader.model;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class PublicationFilter {
	private ArrayList<Publication> publications; 
	
	/**
	 * all defaults to true, so the factories for other modes must clear it or it would take
	 * precedence.
	 */
	private boolean all = true;
	private boolean owned = false;
	private boolean started = false;
	private boolean favorite = false;
	
	private boolean skipFirst = false;
	
	private String query = "";
	public ArrayList<Publication> getPublications() {
		return publications;
	}

	public boolean isAll() {
		return all;
	}

	public void setAll(boolean all) {
		this.all = all;
	}

	public boolean isOwned() {
		return owned;
	}

	public void setOwned(boolean owned) {
		this.owned = owned;
	}

	public boolean isStarted() {
		return started;
	}

	public void setStarted(boolean started) {
		this.started = started;
	}
	
	
	
	public void setSkipFirst(boolean skipFirst) {
		this.skipFirst = skipFirst;
	}

	public void setQuery(String query) {
		this.query = query;
	}
	
	public static PublicationFilter all() {
		return new PublicationFilter();
	}
	
	public static PublicationFilter skippingFirst() {
		PublicationFilter filter = new PublicationFilter();
		filter.setSkipFirst(true);
		return filter;
	}

	public boolean isFavorite() {
		return favorite;
	}

	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}

	public static PublicationFilter owned() {
		PublicationFilter filter = new PublicationFilter();
		filter.setAll(false);
		filter.setOwned(true);
		return filter;
	}
	
	public static PublicationFilter started() {
		PublicationFilter filter = new PublicationFilter();
		filter.setAll(false);
		filter.setStarted(true);
		return filter;
	}

	public static PublicationFilter favorites() {
		PublicationFilter filter = new PublicationFilter();
		filter.setAll(false);
		filter.setFavorite(true);
		return filter;
	}
	

	/**
	 * When no mode flag is set, publications keeps whatever the previous call left there, which is
	 * null before the first call.
	 */
	public ArrayList<Publication> applyFilter() {
		if (isAll()) {
			// Without skipFirst, the field holds the very list getPublications returned; no copy
			// is made here.
			if (!skipFirst)
				publications = AppConfig.getInstance().getPublications();
			else {
				publications = new ArrayList<Publication>();
				// Starts at index 1, so with five publications this collects indices 1 to 4; with
				// zero or one the result is empty.
				for(int i = 1; i < AppConfig.getInstance().getPublications().size(); i++) {
					publications.add(AppConfig.getInstance().getPublication(i));
				}
			}
		} else if (isOwned()) {
			ArrayList<Publication> result = new ArrayList<Publication>();
			for(Publication p : AppConfig.getInstance().getPublications()) {
				if (p.isFree()) {
					result.add(p);
				}
			}
			publications = result;
		} else if (isStarted()) {
			ArrayList<Publication> result = new ArrayList<Publication>();
			for(Publication p : AppConfig.getInstance().getPublications()) {
				// A publication counts as started once it is complete, set to auto-download, or at
				// least 10% on disk, e.g. 2 of 20 pages.
				if (p.isDownloadCompleted() || p.isAutoDownload() || p.getProgress() >= 0.1) {
					result.add(p);
				}
			}
			publications = result;
		} else if (isFavorite()) {
			publications = ReadingHistory.getInstance().getHistory();
		} 
		// Case-insensitive substring match on the title, the description, the full publish timestamp, and
		// a year, month-name and weekday-name string.
		if (query.length() > 0) {
			ArrayList<Publication> result = new ArrayList<Publication>();
			SimpleDateFormat sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// Month and weekday names use the default locale, so a query such as a month name only
			// matches in the device's language.
			SimpleDateFormat sdf2 = new SimpleDateFormat("yyyy MMMM EEEE");
			String q = query.toLowerCase();
			// The query narrows whichever list the mode step produced.
			for(Publication p : publications) {
				String title = p.getTitle().toLowerCase();
				String description = p.getDescription().toLowerCase();
				String date = sdf1.format(p.getPublishDate()).toLowerCase();
				String month = sdf2.format(p.getPublishDate()).toLowerCase();
				if (title.indexOf(q) >= 0 || description.indexOf(q) >= 0 || date.indexOf(q) >= 0 || month.indexOf(q) >= 0) {
					result.add(p);
				}
			}
			publications = result;
		}
		
		return publications;		
	}
}
