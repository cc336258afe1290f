package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore;

/**
 * Result of one restored module (or one app of the app module): the module type, the result code
 * (0 success, -1 fail, -2 empty, -3 partly) and, for apps, the key of the item.
 */
public class ResultEntity {
    private int mType;
    private int mResult;
    private String mKey;

    public ResultEntity(int type, int result) {
        mType = type;
        mResult = result;
    }

    public void setKey(String key) {
        mKey = key;
    }
}
