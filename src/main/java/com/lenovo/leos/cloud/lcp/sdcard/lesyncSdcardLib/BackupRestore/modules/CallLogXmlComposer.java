/*
 * Builds the call-log backup XML in memory as text. startCompose creates a serializer bound to a
 * StringWriter and opens the document and its ROOT element. addOneMmsRecord then writes one RECORD
 * element per CallLogXmlInfo, with every field as an attribute. endCompose closes the root and the
 * document, and getXmlInfo returns the accumulated text. The calls must follow that order, since
 * the other methods use the serializer that startCompose creates. The attribute names are the ones
 * CallLogXmlParser reads back.
 */
package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.modules;

import android.content.Context;
import android.os.Build;
import android.util.Xml;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;

import java.io.IOException;
import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

public class CallLogXmlComposer {
    /**
     * Created anew by each startCompose call, which discards any earlier output.
     */
    private XmlSerializer mSerializer = null;

    /**
     * Receives everything the serializer writes; getXmlInfo reads it.
     */
    private StringWriter mStringWriter = null;

    public boolean startCompose() {
        boolean result = false;
        mSerializer = Xml.newSerializer();
        mStringWriter = new StringWriter();

        try {
            mSerializer.setOutput(mStringWriter);
            // No encoding is declared, and standalone is passed as false.
            mSerializer.startDocument(null, Boolean.valueOf(false));
            // Opened here and closed only by endCompose, so records written in between nest inside
            // it.
            mSerializer.startTag("", CallLogXmlInfo.ROOT);
            result = true;
        } catch (Exception e) {
            LogUtil.w(e);
            result = false;
        }
        return result;
    }

    public boolean endCompose() {
        try {
            // Closing the root and ending the document completes and flushes the output, so
            // getXmlInfo should be called afterwards to get the full text.
            mSerializer.endTag("", CallLogXmlInfo.ROOT);
            mSerializer.endDocument();
            return true;
        } catch (IllegalArgumentException e) {
            LogUtil.w(e);
        } catch (IllegalStateException e) {
            LogUtil.w(e);
        } catch (IOException e) {
            LogUtil.w(e);
        }
        return false;
    }

    /**
     * @Ignore addOneMmsRecord:
     * @Ignore add one calllog record to the xml.
     * @param context
     * @param mInfo
     * @return boolean
     */
    public boolean addOneMmsRecord(Context context, CallLogXmlInfo mInfo) {
        
        try {
            // Each record is an element with no body; all of its data travels in attributes. A
            // null field is left out, and the parser then leaves it null.
            mSerializer.startTag("", CallLogXmlInfo.RECORD);
            if (mInfo.getCachedName() != null) {
                mSerializer.attribute("", "name", mInfo.getCachedName());
            }
            if (mInfo.getmCachedNumberLabel() != null) {
                mSerializer.attribute("", "numberlabel", mInfo.getmCachedNumberLabel());
            }
            if (mInfo.getCachedNumberType() != null) {
                mSerializer.attribute("", "numbertype", mInfo.getCachedNumberType());
            }
            if (mInfo.getContentItemType() != null) {
                mSerializer.attribute("", "vnd.android.cursor.item/calls", mInfo.getContentItemType());
            }
            if (mInfo.getContentType() != null) {
                mSerializer.attribute("", "vnd.android.cursor.dir/calls", mInfo.getContentType());
            }
            if (mInfo.getDate() != null) {
                mSerializer.attribute("", "date", mInfo.getDate());
            }
            if (mInfo.getDefaultSortOrder() != null) {
                mSerializer.attribute("", "date DESC", mInfo.getDefaultSortOrder());
            }
            if (mInfo.getDuration() != null) {
                mSerializer.attribute("", "duration", mInfo.getDuration());
            }
            if (mInfo.getIsRead() != null) {
                mSerializer.attribute("", "is_read", mInfo.getIsRead());
            }
            if (mInfo.getCallLogNew() != null) {
                mSerializer.attribute("", "new", mInfo.getCallLogNew());
            }
            if (mInfo.getNumber() != null) {
                mSerializer.attribute("", "number", mInfo.getNumber());
            }
            if (mInfo.getType() != null) {
                mSerializer.attribute("", "type", mInfo.getType());
            }
            if (mInfo.getSimId() != null) {
                mSerializer.attribute("", "simid", mInfo.getSimId());
            }
            if (mInfo.getVtcall() != null) {
                mSerializer.attribute("", "vtcall", mInfo.getVtcall());
            }

            if (mInfo.getSubId() != null) {
                mSerializer.attribute("", "sub_id", mInfo.getSubId());
            }

            if (mInfo.getRawContactId() != null) {
                mSerializer.attribute("", "raw_contact_id", mInfo.getRawContactId());
            }

            if (mInfo.getDataId() != null) {
                mSerializer.attribute("", "data_id", mInfo.getDataId());
            }

            if (mInfo.getIpPrefix() != null) {
                mSerializer.attribute("", "ip_prefix", mInfo.getIpPrefix());
            }
            // Presentation is written only above API 18, matching the guards in the parser and in
            // the restore composer.
            if (Build.VERSION.SDK_INT > 18&& mInfo.getPresentation() != null) {
                mSerializer.attribute("", "presentation", mInfo.getPresentation());
            }
            /**
             * @Ignore end the record tag.
             */
            mSerializer.endTag("", CallLogXmlInfo.RECORD);

            return true;
        } catch (IllegalArgumentException e) {
            LogUtil.w(e);
        } catch (IllegalStateException e) {
            LogUtil.w(e);
        } catch (IOException e) {
            LogUtil.w(e);
        }
        // Reached only when the serializer threw; the error has already been logged.
        return false;
    }

    /**
     * @Ignore getXmlInfo: get the composed calllog xml.
     * @return String: calllog xml info.
     */
    public String getXmlInfo() {
        // Returns null before the first startCompose.
        if (null != mStringWriter) {
            return mStringWriter.toString();
        }
        return null;
    }
}
