/*
 * Maps one page of the publication to a page of a source document, holding its page index, source
 * page index, document id and pixel size as read from XML attributes by parse. The document itself
 * is attached afterwards with setDocument.
 */
package syrono.reader.model;

import android.graphics.Point;

import org.xmlpull.v1.XmlPullParser;

import syrono.reader.utility.FileLogger;

public class PageEntry {
	private PageSource document;
	private int pageIndex;
	private int sourcePageIndex;
	private Point size;
	private String docId;

	public PageSource getDocument() {
		return document;
	}
	
	public void setDocument(PageSource value){
		document = value;
	}
	
	public int getPageIndex(){
		return pageIndex;
	}
	
	public int getSourcePageIndex(){
		return sourcePageIndex;
	}
	
	public Point getSize(){
		return size;
	}
	
	public String getDocId(){
		return docId;
	}

	public PageEntry() {
		// size is created once here so parse can fill x and y in place.
		size = new Point();
	}

	public boolean parse(XmlPullParser parser) {
		boolean hr = false;

		// Attribute names are capitalised here, unlike Hotspot's; parsing stops with false at the
		// first missing required attribute, leaving earlier fields set.
		String strValue = parser.getAttributeValue(null, "PageIndex");
		if (strValue == null) {
			FileLogger.logObject(this, "fail to get page index");
			return hr;
		}
		pageIndex = Integer.parseInt(strValue);
		
		strValue = parser.getAttributeValue(null, "SourcePageIndex");
		if (strValue == null) {
			FileLogger.logObject(this, "fail to get SourcePageIndex");
			return hr;
		}
		sourcePageIndex = Integer.parseInt(strValue);

		// DocID is optional: when absent docId stays null and parsing continues.
		docId = parser.getAttributeValue(null, "DocID");

		strValue = parser.getAttributeValue(null, "Width");
		if (strValue == null) {
			FileLogger.logObject(this, "fail to get width");
			return hr;
		}
		size.x = Integer.parseInt(strValue);

		strValue = parser.getAttributeValue(null, "Height");
		if (strValue == null) {
			FileLogger.logObject(this, "fail to get height");
			return hr;
		}
		size.y = Integer.parseInt(strValue);

		hr = true;

		return hr;
	}

}
