/*
 * Describes a rectangular touch area on a publication page, with normal and highlighted colours
 * and opacities, filled from the attributes of one XML element by parse. Callers read the result
 * through the getters; the owning publication is attached separately with setPublication.
 */
package syrono.reader.model;

import android.graphics.Color;
import android.graphics.Rect;

import org.xmlpull.v1.XmlPullParser;

import syrono.reader.utility.FileLogger;

public class Hotspot {

	private Rect bounds;
	private double opacityNormal;
	private double opacityHighlight;
	private int colorNormal;
	private int colorHighlight;
	private int page;
	private Publication publication;

	public Publication getPublication() {
		return publication;
	}
	
	public void setPublication(Publication publication){
		this.publication = publication;		
	}

	public Rect getBounds() {
		return bounds;
	}

	public double getOpacityNormal() {
		return opacityNormal;
	}

	public double getOpacityHighlight() {
		return opacityHighlight;
	}

	public int getColorNormal() {
		return colorNormal;
	}

	public int getColorHighlight() {
		return colorHighlight;
	}

	public int getPage() {
		return page;
	}

	public boolean parse(XmlPullParser parser) {
		boolean hr = false;

		// A fresh Rect is made on every call, so earlier bounds are dropped even when this parse
		// fails.
		bounds = new Rect();

		String strValue;
		// Attributes are read in a fixed order; the first missing one is logged and false is
		// returned, leaving fields read before it set and later ones unchanged.
		strValue = parser.getAttributeValue(null, "x");
		if (strValue == null) {
			FileLogger.logObject(this, "fail to get x");
			return hr;
		}
		// A value that is not a number throws NumberFormatException out of this method instead of
		// returning false.
		bounds.left = Integer.parseInt(strValue);

		strValue = parser.getAttributeValue(null, "y");
		if (strValue == null) {
			FileLogger.logObject(this, "fail to get y");
			return hr;
		}
		bounds.top = Integer.parseInt(strValue);

		strValue = parser.getAttributeValue(null, "width");
		if (strValue == null) {
			FileLogger.logObject(this, "fail to get width");
			return hr;
		}
		// Width and height become right and bottom edges: x=10 and width=50 give left 10, right
		// 60.
		bounds.right = bounds.left + Integer.parseInt(strValue);

		strValue = parser.getAttributeValue(null, "height");
		if (strValue == null) {
			FileLogger.logObject(this, "fail to get height");
			return hr;
		}
		bounds.bottom = bounds.top + Integer.parseInt(strValue);

		strValue = parser.getAttributeValue(null, "opacityNormal");
		if (strValue == null) {
			FileLogger.logObject(this, "fail to get opacityNormal");
			return hr;
		}
		opacityNormal = Double.parseDouble(strValue);

		strValue = parser.getAttributeValue(null, "opacityHighlight");
		if (strValue == null) {
			FileLogger.logObject(this, "fail to get opacityHighlight");
			return hr;
		}
		opacityHighlight = Double.parseDouble(strValue);

		strValue = parser.getAttributeValue(null, "colorNormal");
		if (strValue == null) {
			FileLogger.logObject(this, "fail to get colorNormal");
			return hr;
		}
		// The attribute holds hex digits without '#', so "FF0000" becomes "#FF0000";
		// Color.parseColor throws IllegalArgumentException on a bad value.
		colorNormal = Color.parseColor("#" + strValue);

		strValue = parser.getAttributeValue(null, "colorHighlight");
		if (strValue == null) {
			FileLogger.logObject(this, "fail to get colorHighlight");
			return hr;
		}
		colorHighlight = Color.parseColor("#" + strValue);

		strValue = parser.getAttributeValue(null, "page");
		if (strValue == null) {
			FileLogger.logObject(this, "fail to get page");
			return hr;
		}
		// XML pages count from 1 and are stored 0-based: page="3" gives 2.
		page = Integer.parseInt(strValue) - 1;

		hr = true;

		return hr;
	}

}
