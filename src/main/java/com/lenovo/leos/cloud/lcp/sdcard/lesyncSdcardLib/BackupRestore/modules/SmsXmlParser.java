/*
 * Turns XML text into a list of SMS records by walking pull-parser events once, from start to end.
 * Each start tag begins a fresh SmsXmlInfo, and for a "record" tag the recognised attributes are
 * copied into it through setters. The matching end tag appends that object to the result list.
 * Parse and read failures are logged and are not passed to the caller. The records completed
 * before the failure are returned, so the list may be partial or empty.
 */
package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.modules;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.utils.MyLogger;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public final class SmsXmlParser {
    private final static String CLASS_TAG = "BackupRestore/SmsXmlParser";

    private SmsXmlParser() {
    }

    /**
     * Example: for <list><record _id="5" seen="1"/></list>, the "list" start tag creates an object
     * that is later replaced. The "record" tag creates a new one with ID "5" and Seen "1". The
     * empty-element tag still reports END_TAG "record", which adds it, and the closing "list" adds
     * nothing, so one record is returned.
     */
    public static List<SmsXmlInfo> parse(String xmlText) {
        List<SmsXmlInfo> results = new ArrayList<SmsXmlInfo>();
        try {
            XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = pullParserFactory.newPullParser();
            // The parser reads straight from the given string, with no encoding step.
            parser.setInput(new StringReader(xmlText));
            int eventType = parser.getEventType();
            SmsXmlInfo appInfo = null;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                switch (eventType) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        // The object carried to an end tag is the one made at the most recent
                        // start tag, so only its own attributes are in it.
                        appInfo = new SmsXmlInfo();
                        String name = parser.getName();
                        if (name.equals("record")) {
                            int count = parser.getAttributeCount();
                            // Attribute names not matched below are ignored, leaving those fields
                            // unset, but they are still logged.
                            for (int i = 0; i < count; i++) {
                                String attrName = parser.getAttributeName(i);
                                String attrValue = parser.getAttributeValue(i);
                                if (attrName.equals("category")) {
                                    appInfo.setCategory(attrValue);
                                }
                                else if (attrName.equals("_id")) {
                                    appInfo.setID(attrValue);
                                }
                                else if (attrName.equals("isread")) {
                                    appInfo.setIsRead(attrValue);
                                }
                                else if (attrName.equals("local_date")) {
                                    appInfo.setLocalDate(attrValue);
                                }
                                else if (attrName.equals("st")) {
                                    appInfo.setST(attrValue);
                                }
                                else if (attrName.equals("msg_box")) {
                                    appInfo.setMsgBox(attrValue);
                                }
                                else if (attrName.equals("date")) {
                                    appInfo.setDate(attrValue);
                                }
                                else if (attrName.equals("m_size")) {
                                    appInfo.setSize(attrValue);
                                }
                                else if (attrName.equals("seen")) {
                                    appInfo.setSeen(attrValue);
                                }
                                else if (attrName.equals("sim_id")) {
                                    appInfo.setSimID(attrValue);
                                }
                                MyLogger.logD(CLASS_TAG, "name:" + attrName + ",value:" + attrValue);
                            }
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        String endName = parser.getName();
                        // appInfo is null only before the first start tag has been seen.
                        if (endName.equals("record") && appInfo != null) {
                            results.add(appInfo);
                        }
                        break;
                    default:
                        break;
                }
                // next() moves to the following event; the loop stops once END_DOCUMENT is
                // reached.
                eventType = parser.next();
            }
        }
        catch (XmlPullParserException e) {
            // The list built so far is still returned after this catch.
            LogUtil.w(e);
        }
        catch (IOException e) {
            LogUtil.w(e);
        }
        return results;
    }

}
