/*
 * Loads name/value pairs from the bundled strings.xml into a static map, which translate then
 * looks up. Keys missing from the map fall back to the key itself.
 */
package syrono.reader.model;

import android.util.Xml;

import java.io.InputStream;
import java.util.HashMap;

import syrono.reader.utility.FileLogger;

import org.xmlpull.v1.XmlPullParser;

public class LocalStrings {
	private static HashMap<String,String> strings = new HashMap<String,String>();
	
	public static void loadStrings() {
		try {
			XmlPullParser parser;
			InputStream stream = AppSettings.context.getAssets().open("strings.xml");
			parser = Xml.newPullParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
			parser.setInput(stream, null);
			
			while (parser.next() != XmlPullParser.END_DOCUMENT) {
				if (parser.getEventType() != XmlPullParser.START_TAG) {
					continue;
				}
				if (parser.getName().equals("string")) {
					String key = parser.getAttributeValue(null, "name");
					String value = parser.getAttributeValue(null, "value");
					// Entries missing either attribute are skipped. A repeated name keeps the last
					// value read, and entries read before a parse error stay in the map.
					if (key != null && value != null) {
						strings.put(key, value);
					}
				}
			}
			stream.close();
		} catch (Exception e) {
			e.printStackTrace();
            FileLogger.logTagged("Lang","fail to parse lang");
		}
	}
	
	/**
	 * Before loadStrings runs, or for an unknown key, the key itself is returned.
	 */
	public static String translate(String key) {
		if (strings.containsKey(key))
			return strings.get(key);
		
		return key;
	}
}
