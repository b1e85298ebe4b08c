/*
 * Video hotspot: after the base Hotspot attributes, it also requires a src attribute and builds
 * the video and thumbnail URLs under the server's data/video path.
 */
package syrono.reader.model;

import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;

import syrono.reader.utility.FileLogger;

public class VideoPage extends Hotspot {
	private String videoSource;
	
	public VideoPage(){
	}
	
	@Override
	public boolean parse(XmlPullParser xpp){
		if(!super.parse(xpp))
			return false;
		
		String source = xpp.getAttributeValue(null, "src");
		if(source == null){
			FileLogger.logObject(this, "fail to get action");
			return false;
		}
		
		this.videoSource = source;
	
		return true;
	}

	public String getVideoUrl(){
		return String.format(Locale.US, "%s/data/video/%s", AppConfig.getInstance().getServerUrl(), this.videoSource);
	}

	/**
	 * Cuts the source at its first dot, e.g. "intro.mp4" gives ".../data/video/intro.jpg". A
	 * source with no dot makes indexOf return -1 and substring throw.
	 */
	public String getThumbnailUrl(){
		String videoTitle = this.videoSource.substring(0, this.videoSource.indexOf("."));
		
		return String.format(Locale.US, "%s/data/video/%s.jpg", AppConfig.getInstance().getServerUrl(), videoTitle);
	}

}
