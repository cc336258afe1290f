package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.modules;

import android.util.Xml;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;

import java.io.Writer;

import org.xmlpull.v1.XmlSerializer;

public class AppXmlComposer{
    private XmlSerializer mSerializer;

    public AppXmlComposer() {
        mSerializer = null;
    }

    public boolean startCompose(Writer writer) {
        boolean iRet = false;
        mSerializer = Xml.newSerializer();
        try {
            mSerializer.setOutput(writer);
            // A null encoding omits the encoding declaration, and false writes standalone="no".
            mSerializer.startDocument(null, false);
            mSerializer.startTag("", AppXmlInfo.ROOT);
            iRet = true;
        } catch (Exception e) {
            LogUtil.w(e);
        }
        return iRet;
    }

    public boolean endCompose() {
        boolean iRet = false;
        try {
            mSerializer.endTag("", AppXmlInfo.ROOT);
            mSerializer.endDocument();
            mSerializer.flush();
            iRet = true;
        } catch (Exception e) {
            LogUtil.w(e);
        }
        return iRet;
    }

    public boolean addOneMmsRecord(AppXmlInfo app)
    {
        boolean iRet = false;
        try {
            mSerializer.startTag("", AppXmlInfo.RECORD);
            
            // Null attributes are left out rather than written empty, so a record may have no
            // attributes at all.
            if (null != app.getName()) {
            	mSerializer.attribute("", AppXmlInfo.APP_NAME, app.getName());
            }
            if (null != app.getAppIsExternal()) {
            	mSerializer.attribute("", AppXmlInfo.APP_IS_EXTERNAL, app.getAppIsExternal());
            }
            mSerializer.endTag("", AppXmlInfo.RECORD);
            // Flushing after each record pushes it to the writer immediately rather than waiting
            // for endCompose.
            mSerializer.flush();
            iRet = true;
        } catch (Exception e) {
            LogUtil.w(e);
        }
        return iRet;
    }

}
