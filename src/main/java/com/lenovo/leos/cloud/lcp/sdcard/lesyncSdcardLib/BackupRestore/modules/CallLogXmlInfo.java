package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.modules;

/**
 * @Ignore CallLogXmlInfo: calllog info class.This class is used to parse the
 *         calllog xml.
 */
public class CallLogXmlInfo {

    /**
     * @Ignore ROOT: calllog backup xml file root element tag.
     */
    public static final String ROOT = "NoteBook";

    /**
     * @Ignore RECORD: calllog file one record element tag.
     */
    public static final String RECORD = "record";

    /**
     * All fields hold raw attribute strings exactly as they appear in the XML, and null means the
     * attribute is absent. The composer writes no attribute for a null field, and the restore puts
     * no column for one.
     */
    private String mCachedName = null;

    private String mCachedNumberLabel = null;

    private String mCachedNumberType = null;

    private String mContentItemType = null;

    private String mContentType = null;

    private String mDate = null;

    private String mDefaultSortOrder = null;

    private String mDuration = null;

    private String mIsRead = null;

    private String mCallLogNew = null;

    private String mNumber = null;

    private String mType = null;

    /**
     * sub_id, simid, vtcall, raw_contact_id, data_id and ip_prefix are restored only when the
     * device provider has that column. All of them except ip_prefix are parsed as integers at
     * restore time.
     */
    private String mSubId = null;

    private String mSimid = null;

    private String mVtcall = null;

    private String mRawContactId = null;

    private String mDataId = null;

    private String mIpPrefix = null;
    
    /**
     * Set by the parser and written by the composer only on SDK 19 and above. The restore treats
     * null or empty as "1".
     */
    private String presentation=null;

    public CallLogXmlInfo() {
        super();
    }

    /**
     * Every parameter is a String, so arguments in the wrong order still compile and silently land
     * in the wrong fields. Note that noteBookNew fills mCallLogNew and mSimid comes before
     * mVtcall.
     */
    public CallLogXmlInfo(String cachedName, String mCachedNumberLabel, String cachedNumberType, String contentItemType, String contentType, String date,
            String defaultSortOrder, String duration, String isRead, String noteBookNew, String number, String mType, String mSubId, String mSimid,
            String mVtcall, String rawContactId, String dataId, String ipPrefix, String presentation) {
        super();
        this.mCachedName = cachedName;
        this.mCachedNumberLabel = mCachedNumberLabel;
        this.mCachedNumberType = cachedNumberType;
        this.mContentItemType = contentItemType;
        this.mContentType = contentType;
        this.mDate = date;
        this.mDefaultSortOrder = defaultSortOrder;
        this.mDuration = duration;
        this.mIsRead = isRead;
        this.mCallLogNew = noteBookNew;
        this.mNumber = number;
        this.mType = mType;
        this.mSubId = mSubId;
        this.mSimid = mSimid;
        this.mVtcall = mVtcall;
        this.mRawContactId = rawContactId;
        this.mDataId = dataId;
        this.mIpPrefix = ipPrefix;
        this.presentation=presentation;
    }

    /**
     * @Ignore CALL_LOG_TAG_ATTR_NAME: The name attribute of calllog
     */
    public final String getCachedName() {
        return this.mCachedName;
    }

    /**
     * @Ignore CALL_LOG_TAG_ATTR_NAME: The name attribute of calllog
     */
    public final void setCachedName(String cachedName) {
        this.mCachedName = cachedName;
    }

    /**
     * @Ignore CALL_LOG_TAG_ATTR_NUMBERLABEL: the numberlabel attribute of
     *         call_log
     */
    public final String getmCachedNumberLabel() {
        // The matching setter is setCachedNumberLabel, without the "m".
        return this.mCachedNumberLabel;
    }

    /**
     * @Ignore CALL_LOG_TAG_ATTR_NUMBERLABEL: the numberlabel attribute of
     *         call_log
     */
    public final void setCachedNumberLabel(String cachedNumberLabel) {
        this.mCachedNumberLabel = cachedNumberLabel;
    }

    /**
     * @Ignore CALL_LOG_TAG_ATTR_NUMBERTYPE: the numbertype attribute of
     *         call_log.
     */
    public final String getCachedNumberType() {
        return this.mCachedNumberType;
    }

    /**
     * @Ignore CALL_LOG_TAG_ATTR_NUMBERTYPE: the numbertype attribute of
     *         call_log.
     */
    public final void setCachedNumberType(String cachedNumberType) {
        this.mCachedNumberType = cachedNumberType;
    }

    /**
     * @Ignore CALL_LOG_TAG_ATTR_CONTENTITEMTYPE: the contentitemtype attribute
     *         of call_log.
     */
    public final String getContentItemType() {
        return this.mContentItemType;
    }

    /**
     * @Ignore CALL_LOG_TAG_ATTR_CONTENTITEMTYPE: the contentitemtype attribute
     *         of call_log.
     */
    public final void setContentItemType(String contentItemType) {
        this.mContentItemType = contentItemType;
    }

    /**
     * @Ignore CALL_LOG_TAG_ATTR_CONTENTTYPE: the contenttype attribute of
     *         call_log.
     */
    public final String getContentType() {
        return this.mContentType;
    }

    /**
     * @Ignore CALL_LOG_TAG_ATTR_CONTENTTYPE: the contenttype attribute of
     *         call_log.
     */
    public final void setContentType(String contentType) {
        this.mContentType = contentType;
    }

    /**
     * @Ignore CALL_LOG_TAG_ATTR_DATE: the date attribute of call_log.
     */
    public final String getDate() {
        return this.mDate;
    }

    /**
     * @Ignore CALL_LOG_TAG_ATTR_DATE: the date attribute of call_log.
     */
    public final void setDate(String date) {
        this.mDate = date;
    }

    /**
     * @Ignore CALL_LOG_TAG_ATTR_DEFAULTSORTORDER: the defaultsortorder
     *         attribute of call_log.
     */
    public final String getDefaultSortOrder() {
        // Stored under the XML attribute and content key "date DESC".
        return this.mDefaultSortOrder;
    }

    /**
     * @Ignore CALL_LOG_TAG_ATTR_DEFAULTSORTORDER: the defaultsortorder
     *         attribute of call_log
     */
    public final void setDefaultSortOrder(String defaultSortOrder) {
        this.mDefaultSortOrder = defaultSortOrder;
    }

    /**
     * @Ignore CALL_LOG_TAG_ATTR_DURATION: the duration attribute of call_log.
     */
    public final String getDuration() {
        return this.mDuration;
    }

    /**
     * @Ignore CALL_LOG_TAG_ATTR_DURATION: the duration attribute of call_log.
     */
    public final void setDuration(String duration) {
        this.mDuration = duration;
    }

    /**
     * @Ignore CALL_LOG_TAG_ATTR_IS_READ: the is_read attribute of call_log.
     */
    public final String getIsRead() {
        return this.mIsRead;
    }

    /**
     * @Ignore CALL_LOG_TAG_ATTR_IS_READ: the is_read attribute of call_log.
     */
    public final void setIsRead(String isRead) {
        this.mIsRead = isRead;
    }

    /**
     * @Ignore CALL_LOG_TAG_ATTR_NEW: the new attribute of call_log.
     */
    public final String getCallLogNew() {
        // Stored under the XML attribute and content key "new".
        return this.mCallLogNew;
    }

    /**
     * @Ignore CALL_LOG_TAG_ATTR_NEW: the new attribute of call_log.
     */
    public final void setCallLogNew(String callLogNew) {
        this.mCallLogNew = callLogNew;
    }

    /**
     * @Ignore CALL_LOG_TAG_ATTR_NUMBER: the number attribute of call_log.
     */
    public final String getNumber() {
        return this.mNumber;
    }

    /**
     * @Ignore CALL_LOG_TAG_ATTR_NUMBER: the number attribute of call_log.
     */
    public final void setNumber(String number) {
        this.mNumber = number;
    }

    /**
     * @Ignore CALL_LOG_TAG_ATTR_TYPE: the type attribute of call_log.
     */
    public final String getType() {
        return this.mType;
    }

    /**
     * @Ignore CALL_LOG_TAG_ATTR_TYPE: the type attribute of call_log.
     */
    public final void setType(String type) {
        this.mType = type;
    }

    /*
     * @Ignore the subId attribute of call_log
     */
    public final String getSubId() {
        return this.mSubId;
    }

    /*
     * @Ignore the subId attribute of call_log
     */
    public final void setSubId(String mSubId) {
        this.mSubId = mSubId;
    }

    /*
     * @Ignore the ipPrefix attribute of call_log
     */
    public final String getIpPrefix() {
        return this.mIpPrefix;
    }

    /*
     * @Ignore the ipPrefix attribute of call_log
     */
    public final void setIpPrefix(String mIpPrefix) {
        this.mIpPrefix = mIpPrefix;
    }

    /*
     * @Ignore the dataId attribute of call_log
     */
    public final String getDataId() {
        return this.mDataId;
    }

    /*
     * @Ignore the dataId attribute of call_log
     */
    public final void setDataId(String mDataId) {
        this.mDataId = mDataId;
    }

    /*
     * @Ignore the rawContactId attribute of call_log
     */
    public final String getRawContactId() {
        return this.mRawContactId;
    }

    /*
     * @Ignore the rawContactId attribute of call_log
     */
    public final void setRawContactId(String mRawContactId) {
        this.mRawContactId = mRawContactId;
    }

    /*
     * @Ignore the vtCall attribute of call_log
     */
    public final String getVtcall() {
        return this.mVtcall;
    }

    /*
     * @Ignore the vtCall attribute of call_log
     */
    public final void setVtcall(String mVtcall) {
        this.mVtcall = mVtcall;
    }

    /*
     * @Ignore the simId attribute of call_log
     */
    public final String getSimId() {
        // Stored under the XML attribute and column name "simid".
        return this.mSimid;
    }

    /*
     * @Ignore the simId attribute of call_log
     */
    public final void setSimId(String mSimid) {
        this.mSimid = mSimid;
    }
    
    /**
     * The field is named presentation, not mPresentation like the others. The attribute and column
     * name is "presentation".
     */
    public void setPresentation(String presentation){
    	this.presentation=presentation;
    }
    
    public String getPresentation(){
    	return presentation;
    }
}
