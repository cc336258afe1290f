/*
 * Turns an MMS backup XML string into a list of MmsXmlInfo objects, one per closed "record"
 * element, filled from that element's attributes. A pull parser walks the events in order, and the
 * composer's cancel flag is checked before each one. On cancel or a parse or read error, the
 * records finished so far are returned.
 */
package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.modules;

import android.util.Log;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public final class MmsXmlParser {
	/**
	 * Private so the class is used only through its static method.
	 */
	private MmsXmlParser() {
	}

	private static final String CLASS_TAG = "BackupRestore/MmsXmlParser";

	public static List<MmsXmlInfo> parse(String mmsXmlData, MmsRestoreComposer mmsComposer) {
		List<MmsXmlInfo> mmsXmlInfoList = new ArrayList<MmsXmlInfo>();
		MmsXmlInfo mmsXmlInfo = null;
		long startTime = System.currentTimeMillis();
		try {// 创建XMLPullParser实例
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser parser = factory.newPullParser();
			parser.setInput(new StringReader(mmsXmlData));
			int eventType = parser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				// Stopping here keeps any records already added, so a cancelled restore still gets
				// a partial list.
				if (mmsComposer.isCancel()) {
					break;
				}
				switch (eventType) {
				case XmlPullParser.START_DOCUMENT:
					break;
				case XmlPullParser.START_TAG:
					// Every start tag makes a fresh object, so the one added at a record end tag
					// is whichever was created last.
					mmsXmlInfo = new MmsXmlInfo();
					String name = parser.getName();
					if (name.equals("record")) {
						int attCount = parser.getAttributeCount();
						// Attribute names not matched below are ignored, and values stay as raw
						// strings.
						for (int i = 0; i < attCount; i++) {
							String attKey = parser.getAttributeName(i);
							String text = parser.getAttributeValue(i);
							if (attKey.equals("_id")) {
								mmsXmlInfo.setID(text);
							} else if (attKey.equals("isread")) {
								mmsXmlInfo.setIsRead(text);
							} else if (attKey.equals("msg_box")) {
								mmsXmlInfo.setMsgBox(text);
							} else if (attKey.equals("date")) {
								mmsXmlInfo.setDate(text);
							} else if (attKey.equals("m_size")) {
								mmsXmlInfo.setSize(text);
							} else if (attKey.equals("sim_id")) {
								mmsXmlInfo.setSimId(text);
							} else if (attKey.equals("islocked")) {
								mmsXmlInfo.setIsLocked(text);
							}
						}
					}
					break;
				case XmlPullParser.END_TAG:
					name = parser.getName();
					// The null test covers an end tag seen before any start tag.
					if (name.equals("record") && null != mmsXmlInfo) {
						mmsXmlInfoList.add(mmsXmlInfo);
					}
					break;
				default:
					break;
				}
				eventType = parser.next();
			}
		} catch (XmlPullParserException e) {
			// Errors are only logged, so the caller cannot tell a failed parse from a short
			// document.
			LogUtil.w(e);
		} catch (IOException e) {
			LogUtil.w(e);
		} finally {
			long endTime = System.currentTimeMillis();
			// Elapsed milliseconds are logged even after a cancel or an error.
			Log.d(CLASS_TAG, "parse use time: " + (endTime - startTime));
		}
		return mmsXmlInfoList;
	}
}
