package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.modules;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads notebook.xml as NoteBookXmlComposer writes it: one "record" element per note with the
 * note fields as attributes.
 */
public final class NoteBookXmlParser {

    private NoteBookXmlParser() {
    }

    /**
     * Never null; records finished before a parse error are kept.
     */
    public static List<NoteBookXmlInfo> parse(String xmlContent) {
        List<NoteBookXmlInfo> list = new ArrayList<NoteBookXmlInfo>();
        try {
            XmlPullParser parser = XmlPullParserFactory.newInstance().newPullParser();
            parser.setInput(new StringReader(xmlContent));
            int type = parser.getEventType();
            while (type != XmlPullParser.END_DOCUMENT) {
                if (type == XmlPullParser.START_TAG && NoteBookXmlInfo.RECORD.equals(parser.getName())) {
                    NoteBookXmlInfo info = new NoteBookXmlInfo();
                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                        set(info, parser.getAttributeName(i), parser.getAttributeValue(i));
                    }
                    list.add(info);
                }
                type = parser.next();
            }
        } catch (XmlPullParserException e) {
            LogUtil.w(e);
        } catch (IOException e) {
            LogUtil.w(e);
        }
        return list;
    }

    private static void set(NoteBookXmlInfo info, String key, String value) {
        if (NoteBookXmlInfo.NOTE_TYPE.equals(key)) {
            info.setNoteType(value);
        } else if (NoteBookXmlInfo.NOTE_TYPE_COUNT.equals(key)) {
            info.setNoteTypeCount(value);
        } else if (NoteBookXmlInfo.TITLE.equals(key)) {
            info.setTitle(value);
        } else if (NoteBookXmlInfo.NOTE.equals(key)) {
            info.setNote(value);
        } else if (NoteBookXmlInfo.NOTE_SIZE.equals(key)) {
            info.setNoteSize(value);
        } else if (NoteBookXmlInfo.CREATED_DATE.equals(key)) {
            info.setCreated(value);
        } else if (NoteBookXmlInfo.MODIFIED_DATE.equals(key)) {
            info.setModified(value);
        } else if (NoteBookXmlInfo.LAST_SYNC_TIME.equals(key)) {
            info.setLastSyncTime(value);
        } else if (NoteBookXmlInfo.NOTE_TYPE_ID.equals(key)) {
            info.setNoteTypeID(value);
        } else if (NoteBookXmlInfo.IS_SEARCH_MARKED.equals(key)) {
            info.setIsSearchMarked(value);
        }
    }
}
