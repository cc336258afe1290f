/*
 * Builds an XML document in memory with one sms root element and one empty record element per
 * message, whose attributes come from SmsXmlInfo getters. startCompose must be called first,
 * because it creates the serializer and writer the other methods use. endCompose closes the root
 * and the document, and getXmlInfo returns whatever text has been written so far. Each step logs
 * serializer errors and returns false instead of throwing.
 */
package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.modules;

import android.util.Xml;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;

import java.io.IOException;
import java.io.StringWriter;

import org.xmlpull.v1.XmlSerializer;

public class SmsXmlComposer{
    XmlSerializer mSerializer = null;
    StringWriter mWriter = null;
    public boolean startCompose() {
        boolean ret = false;
        mSerializer = Xml.newSerializer();
        mWriter = new StringWriter();
        try {
            mSerializer.setOutput(mWriter);
            // No encoding is declared, and standalone is false.
            mSerializer.startDocument(null, false);
            mSerializer.startTag("", "sms");
            ret = true;
        } catch (Exception e) {
            LogUtil.w(e);
        }
        
        return ret;
    } 

    public boolean endCompose() {
        boolean ret = false;
        try {
            mSerializer.endTag("", "sms");
            mSerializer.endDocument();
            ret = true;
        } catch (IllegalArgumentException e) {
            LogUtil.w(e);
        } catch (IllegalStateException e) {
            LogUtil.w(e);
        } catch (IOException e) {
            LogUtil.w(e);
        }
        return ret;
    }
    
    public boolean addOneSmsRecord(SmsXmlInfo info) {
        boolean ret = false;
        try {
            // Attributes must come between startTag and endTag, so each record is an empty element
            // such as <record category="0" ... />.
            mSerializer.startTag("", SmsXmlInfo.SmsXml.RECORD);
            
            mSerializer.attribute("", SmsXmlInfo.SmsXml.CATEGORY, info.getCategory());
            mSerializer.attribute("", SmsXmlInfo.SmsXml.ID, info.getID());
            mSerializer.attribute("", SmsXmlInfo.SmsXml.ISREAD, info.getIsRead());
            mSerializer.attribute("", SmsXmlInfo.SmsXml.LOCALDATE, info.getLocalDate());
            mSerializer.attribute("", SmsXmlInfo.SmsXml.ST, info.getST());
            mSerializer.attribute("", SmsXmlInfo.SmsXml.MSGBOX, info.getMsgBox());
            mSerializer.attribute("", SmsXmlInfo.SmsXml.DATE, info.getDate());
            mSerializer.attribute("", SmsXmlInfo.SmsXml.SIZE, info.getSize());
            mSerializer.attribute("", SmsXmlInfo.SmsXml.SEEN,info.getSeen());
            mSerializer.attribute("", SmsXmlInfo.SmsXml.SIMID, info.getSimID());
            
            mSerializer.endTag("", SmsXmlInfo.SmsXml.RECORD);
            ret = true;
        } catch (IllegalArgumentException e) {
            LogUtil.w(e);
        } catch (IllegalStateException e) {
            LogUtil.w(e);
        } catch (IOException e) {
            LogUtil.w(e);
        }
        return ret;
    }
    
    public String getXmlInfo() {
        // Null before startCompose; if called before endCompose, the text is an unclosed document.
        if (mWriter != null) {
            return mWriter.toString();
        }
        return null;
    }
}
