package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json;

/**
 * One summary entry of a JSON backup header: its type (a HeaderInfos.SummaryType name) and value.
 */
public class BackupSummary {
    private final String mType;
    private String mValue;

    public BackupSummary(String type, String value) {
        mType = type;
        mValue = value;
    }

    public String getType() {
        return mType;
    }

    public String getValue() {
        return mValue;
    }

    public void setValue(String value) {
        mValue = value;
    }
}
