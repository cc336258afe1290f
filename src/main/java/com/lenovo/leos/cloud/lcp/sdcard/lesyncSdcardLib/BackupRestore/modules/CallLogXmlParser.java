/*
 * Turns the call-log backup XML string into a list of CallLogXmlInfo, one per RECORD element. A
 * pull parser walks the events. Each start tag creates a fresh info object, and only a RECORD
 * start tag copies its attributes onto it by name. A RECORD end tag adds the current object to the
 * list. The class is static-only, and any parse or read failure ends the walk and returns the
 * records collected so far.
 */
package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.modules;

import android.content.Context;
import android.os.Build;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * @Ignore CallLogXmlParser: parse the calllog backup info to one List.
 */
public final class CallLogXmlParser {
    /**
     * The private constructor keeps the class from being instantiated; parse is its only entry
     * point.
     */
    private CallLogXmlParser() {
        // not for instantiated.
    };

    /**
     * @Ignore parse: parse calllog.xml info one by one.
     * @param context
     * @param xmlContent : the calllog file content
     * @return List<CallLogXmlInfo>
     */
    public static List<CallLogXmlInfo> parse(Context context, String xmlContent) {
        // Returned in every case, so callers never get null.
        List<CallLogXmlInfo> list = new ArrayList<CallLogXmlInfo>();
        CallLogXmlInfo mNoteBookInfo = null;
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            XmlPullParser parser = factory.newPullParser();
            // A null xmlContent makes the StringReader constructor throw, which the generic catch
            // turns into an empty list.
            StringReader sb = new StringReader(xmlContent);
            parser.setInput(sb);
            int type = parser.getEventType();

            while (type != XmlPullParser.END_DOCUMENT) {
                switch (type) {
                case XmlPullParser.START_TAG:
                    // Also runs for the root tag. That object is never added, because only a
                    // RECORD end tag adds one.
                    mNoteBookInfo = new CallLogXmlInfo();
                    /**
                     * @Ignore only RECORD tags carry attributes
                     */
                    if (parser.getName().equals(CallLogXmlInfo.RECORD)) {
                        int count = parser.getAttributeCount();
                        for (int i = 0; i < count; i++) {
                            String key = parser.getAttributeName(i);
                            String value = parser.getAttributeValue(i);
                            // Attribute names are matched exactly, case included. If the same name
                            // appears twice, the later value overwrites the earlier one.
                            if (key.equals("name")) {
                                mNoteBookInfo.setCachedName(value);
                            } else if (key.equals("numberlabel")) {
                                mNoteBookInfo.setCachedNumberLabel(value);
                            } else if (key.equals("numbertype")) {
                                mNoteBookInfo.setCachedNumberType(value);
                            } else if (key.equals("vnd.android.cursor.item/calls")) {
                                mNoteBookInfo.setContentItemType(value);
                            } else if (key.equals("vnd.android.cursor.dir/calls")) {
                                mNoteBookInfo.setContentType(value);
                            } else if (key.equals("date")) {
                                mNoteBookInfo.setDate(value);
                            } else if (key.equals("date DESC")) {
                                mNoteBookInfo.setDefaultSortOrder(value);
                            } else if (key.equals("duration")) {
                                mNoteBookInfo.setDuration(value);
                            } else if (key.equals("is_read")) {
                                mNoteBookInfo.setIsRead(value);
                            } else if (key.equals("new")) {
                                mNoteBookInfo.setCallLogNew(value);
                            } else if (key.equals("number")) {
                                mNoteBookInfo.setNumber(value);
                            } else if (key.equals("type")) {
                                mNoteBookInfo.setType(value);
                            } else if (Build.VERSION.SDK_INT>18&&"presentation".equals(key)) {
                             mNoteBookInfo.setPresentation(value);
                            } else {
                                // Names left after the common fields are checked against the
                                // optional columns; any name not listed here is ignored.
                                if (key.equals("simid")) {
                                    mNoteBookInfo.setSimId(value);
                                }

                                if (key.equals("vtcall")) {
                                    mNoteBookInfo.setVtcall(value);
                                }

                                if (key.equals("sub_id")) {
                                    mNoteBookInfo.setSubId(value);
                                }

                                if (key.equals("raw_contact_id")) {
                                    mNoteBookInfo.setRawContactId(value);
                                }

                                if (key.equals("data_id")) {
                                    mNoteBookInfo.setDataId(value);
                                }

                                if (key.equals("ip_prefix")) {
                                    mNoteBookInfo.setIpPrefix(value);
                                }
                            }
                        }
                    }
                    break;
                case XmlPullParser.END_TAG:
                    // A self-closing record such as <record number="123"/> is reported as a
                    // START_TAG followed by an END_TAG, so it is added here with number "123".
                    if (parser.getName().equals(CallLogXmlInfo.RECORD) && null != mNoteBookInfo) {
                        list.add(mNoteBookInfo);
                    }
                    break;
                default:
                    break;
                }
                // Advances to the next event; the loop stops at END_DOCUMENT.
                type = parser.next();
            }

        } catch (XmlPullParserException e) {
            // The error is logged and parsing stops, but records completed before the bad markup
            // stay in the list.
            LogUtil.w(e);
        } catch (IOException e) {
            LogUtil.w(e);
        } catch (Exception e) {
            LogUtil.w(e);
        }

        return list;
    }
}
