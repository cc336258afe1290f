package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.zip;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.StringReader;

/**
 * Reads backup.xml of a zip backup:
 * {@code <root><backupdate>yyyyMMddHHmmss</backupdate><devicetype>..</devicetype>
 * <component_list><component><name>sms</name><count>12</count><folder>..</folder></component>
 * ...</component_list></root>}.
 */
public final class BackupXmlParser {
    private static final String TAG = "BackupXmlParser";

    private BackupXmlParser() {
    }

    /**
     * Null when the text is no such document or is cut off.
     */
    public static BackupXmlInfo parse(String xml) {
        if (xml == null) {
            return null;
        }
        BackupXmlInfo info = new BackupXmlInfo();
        try {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(new StringReader(xml));
            boolean closedRoot = false;
            String name = null;
            String count = null;
            String tag = null;
            int type = parser.getEventType();
            while (type != XmlPullParser.END_DOCUMENT) {
                if (type == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                    if (BackupXml.COMPONENT.equals(tag)) {
                        name = null;
                        count = null;
                    }
                } else if (type == XmlPullParser.TEXT && tag != null) {
                    String text = parser.getText().trim();
                    if (BackupXml.BACKUPDATE.equals(tag)) {
                        info.setBackupDateString(text);
                    } else if (BackupXml.NAME.equals(tag)) {
                        name = text;
                    } else if (BackupXml.COUNT.equals(tag)) {
                        count = text;
                    }
                } else if (type == XmlPullParser.END_TAG) {
                    if (BackupXml.COMPONENT.equals(parser.getName()) && name != null) {
                        info.addCount(name, toInt(count));
                    } else if (BackupXml.ROOT.equals(parser.getName())) {
                        closedRoot = true;
                    }
                    tag = null;
                }
                type = parser.next();
            }
            // A document cut off before </root> is a damaged one.
            return closedRoot ? info : null;
        } catch (Exception e) {
            LogUtil.w(TAG, "parse backup.xml failed: " + e.getMessage());
            return null;
        }
    }

    private static int toInt(String s) {
        try {
            return s == null ? 0 : Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
