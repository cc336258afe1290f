package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.modules;

/**
 * One record of Mms/mms_backup.xml as MmsXmlParser reads it; values are kept as written.
 */
public class MmsXmlInfo {
    private String mId;
    private String mIsRead;
    private String mMsgBox;
    private String mDate;
    private String mSize;
    private String mSimId;
    private String mIsLocked;

    public void setID(String id) {
        mId = id;
    }

    public String getID() {
        return mId;
    }

    public void setIsRead(String isRead) {
        mIsRead = isRead;
    }

    public String getIsRead() {
        return mIsRead;
    }

    public void setMsgBox(String msgBox) {
        mMsgBox = msgBox;
    }

    public String getMsgBox() {
        return mMsgBox;
    }

    public void setDate(String date) {
        mDate = date;
    }

    public String getDate() {
        return mDate;
    }

    public void setSize(String size) {
        mSize = size;
    }

    public String getSize() {
        return mSize;
    }

    public void setSimId(String simId) {
        mSimId = simId;
    }

    public String getSimId() {
        return mSimId;
    }

    public void setIsLocked(String isLocked) {
        mIsLocked = isLocked;
    }

    public String getIsLocked() {
        return mIsLocked;
    }
}
