package com.lenovo.leos.uss.push;

import android.content.Context;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.Reader;

/**
 * Reads the user server's XML answers.
 */
public class PsXmlDataToolkit {

	/**
	 * The error code of a fault answer: the text of its "Code" element (any letter case), for
	 * example "USS-0100". Returns null for a missing reader or an answer without one.
	 */
	public static String parseFault(Context context, Reader reader) {
		if (reader == null) {
			return null;
		}
		String code = null;
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XmlPullParser xrp = factory.newPullParser();
			xrp.setInput(reader);
			int eventType = xrp.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG && xrp.getName().equalsIgnoreCase("code")) {
					code = xrp.nextText();
				}
				eventType = xrp.next();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return code == null || code.length() == 0 ? null : code.trim();
	}
}
