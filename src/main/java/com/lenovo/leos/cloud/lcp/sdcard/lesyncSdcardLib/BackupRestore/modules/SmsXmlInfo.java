/*
 * Holds one SMS record as strings for SmsXmlComposer, which takes its attribute names and record
 * tag from the nested SmsXml. Every getter replaces an unset or null field with a fixed default,
 * so callers never receive null.
 */
package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.modules;

public class SmsXmlInfo {
    /** category:短信分类，默认“0”*/
    private String mCategory;
    /** _id:短信ID*/
    private String mId;
    /** isread:是否已读，默认0*/
    private String mIsRead;
    /** local_date:短信本地时间*/
    private String mLocalDate;
    /** st:短信内容编码，默认0*/
    private String mST;
    /** msg_box:短信所在信箱，默认1*/
    private String mMsgBox;
    /** date:短信时间戳*/
    private String mDate;
    /** m_size:短信内容长度，默认0*/
    private String mSize;
    /** seen：是否已看见*/
    private String mSeen;
    /** simid:短信SIM卡ID，默认-1*/
    private String mSimID;

    /**
     * Attribute names that SmsXmlComposer.addOneSmsRecord writes in this order, plus the name of
     * the record element.
     */
    public static class SmsXml {
        public static final String CATEGORY = "category";
        public static final String ID = "_id";
        public static final String ISREAD = "isread";
        public static final String LOCALDATE = "local_date";
        public static final String ST = "st";
        public static final String MSGBOX = "msg_box";
        public static final String DATE = "date";
        public static final String SIZE = "m_size";
        public static final String SEEN = "seen";
        public static final String SIMID = "sim_id";
        
        public static final String RECORD = "record";
    }
    
    public void setCategory(String category) {
        mCategory = category;
    }
    
    public String getCategory() {
        // Setters store values unchanged, null included; defaults are applied only when a getter
        // reads the field.
        return mCategory == null ? "0" : mCategory;
    }
    
    public void setID(String id) {
        mId = id;
    }
    
    public String getID() {
        // The id, local date and date default to an empty string rather than a number.
        return mId == null ? "" : mId;
    }
    
    public void setIsRead(String isRead) {
        mIsRead = isRead;
    }
    
    public String getIsRead() {
        return mIsRead == null ? "0" : mIsRead;
    }
    
    public void setLocalDate(String localDate) {
        mLocalDate = localDate;
    }
    
    public String getLocalDate() {
        return mLocalDate == null ? "" : mLocalDate;
    }
    
    public void setST(String st) {
        mST = st;
    }
    
    public String getST() {
        return mST == null ? "0" : mST;
    }

    public void setMsgBox(String msgBox) {
        mMsgBox = msgBox;
    }
    
    public String getMsgBox() {
        return mMsgBox == null ? "1" : mMsgBox;
    }
    
    public void setDate(String date) {
        mDate = date;
    }

    public String getDate() {
        return mDate == null ? "" : mDate;
    }
    
    public void setSize(String size) {
        mSize = size;
    }

    public String getSize() {
        return mSize == null ? "0" : mSize;
    }
    
    public void setSeen(String seen) {
        mSeen = seen;
    }

    public String getSeen() {
        return mSeen == null ? "0" : mSeen;
    }
    
    public void setSimID(String simId) {
        mSimID = simId;
    }
    
    public String getSimID() {
        return mSimID == null ? "-1" : mSimID;
    }
}
