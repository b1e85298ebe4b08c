/*
 * A hotspot that also carries an action read from the same XML element, which execute turns into a
 * broadcast message carrying the action target.
 */
package syrono.reader.model;

import org.xmlpull.v1.XmlPullParser;

import syrono.reader.utility.FileLogger;
import syrono.reader.utility.MessageBroadcaster;

public class LinkHotspot extends Hotspot {

	private String actionType;
	private String actionTarget;

	/**
	 * Each known action type sends its target under its own message code; any other type sends
	 * nothing. actionType is set only by parse, so parse must have run first.
	 */
	public void execute() {
		if (actionType.equals("URL")) {
			MessageBroadcaster.getInstance().sendWithObject(
					1016, actionTarget);
		} else if (actionType.equals("Email")) {
			MessageBroadcaster.getInstance().sendWithObject(
					1017, actionTarget);
		}else if (actionType.equals("Page")) {
			MessageBroadcaster.getInstance().sendWithObject(
					1018, actionTarget);
		}
	}

	@Override
	public boolean parse(XmlPullParser parser) {
		boolean hr = false;
		// Base attributes are read first; if any is missing this returns false before the action
		// is looked at.
		if (!super.parse(parser)) {
			return hr;
		}

		String strValue;
		strValue = parser.getAttributeValue(null, "action");
		if (strValue == null) {
			FileLogger.logObject(this, "fail to get action");
			return hr;
		}
		actionType = strValue;

		// Only URL, Page and Email read a target attribute; any other action string still returns
		// true with actionTarget left null.
		if (actionType.equals("URL")) {
			strValue = parser.getAttributeValue(null, "url");
			if (strValue == null) {
				FileLogger.logObject(this, "fail to get url");
				return hr;
			}

			actionTarget = strValue;
		} else if (actionType.equals("Page")) {
			// Kept as the raw attribute string, not converted or shifted to 0-based as Hotspot
			// does with its page.
			strValue = parser.getAttributeValue(null, "destPage");
			if (strValue == null) {
				FileLogger.logObject(this, "fail to get destPage");
				return hr;
			}

			actionTarget = strValue;
		} else if (actionType.equals("Email")) {
			strValue = parser.getAttributeValue(null, "mailto");
			if (strValue == null) {
				FileLogger.logObject(this, "fail to get mailto");
				return hr;
			}

			actionTarget = strValue;
		}

		hr = true;
		return hr;
	}
}
