/*
 * Holds one advertising banner's name, link and size, and builds the path of its image on the
 * configured server.
 */
package syrono.reader.model;

import java.util.Locale;

public class AdBanner {
	private String name;
	private String url;
	private int width;
	private int height;
	
	public void setName(String name) {
		this.name = name;
	}
	
	public String getUrl() {
		return url;
	}
	
	public void setUrl(String url) {
		this.url = url;
	}
	
	public void setWidth(int width) {
		this.width = width;
	}
	
	public void setHeight(int height) {
		this.height = height;
	}
	
	/**
	 * The server URL must already be parsed. For example, name "top" gives
	 * "<serverUrl>/data/adbanner/top.jpg".
	 */
	public String getImagePath() {
		return String.format(Locale.US, "%s/data/adbanner/%s.jpg", AppConfig.getInstance().getServerUrl(), name);
	}
}
