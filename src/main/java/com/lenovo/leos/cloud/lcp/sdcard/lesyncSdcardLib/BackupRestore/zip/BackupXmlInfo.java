package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.zip;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * What the backup.xml of a zip backup says: when it was made and how many items each component
 * (contact, sms, mms, app, calendar, picture, music, notebook) holds.
 */
public class BackupXmlInfo {
    private String mBackupDate;
    private final Map<String, Integer> mCounts = new HashMap<String, Integer>();

    void setBackupDateString(String date) {
        mBackupDate = date;
    }

    /** Adds to the count of a component; names are compared without case. */
    void addCount(String component, int count) {
        String key = component.toLowerCase(Locale.US);
        Integer old = mCounts.get(key);
        mCounts.put(key, (old == null ? 0 : old) + count);
    }

    private int count(String name) {
        Integer n = mCounts.get(name);
        return n == null ? 0 : n;
    }

    /** The backup time as yyyyMMddHHmmss, or null. */
    public String getBackupDateString() {
        return mBackupDate;
    }

    public int getContactNum() {
        return count(BackupXml.CONTACT) + count(BackupXml.CONTACTS);
    }

    public int getSmsNum() {
        return count(BackupXml.SMS);
    }

    public int getMmsNum() {
        return count(BackupXml.MMS);
    }

    public int getAppNum() {
        return count(BackupXml.APP);
    }

    public int getCalendarNum() {
        return count(BackupXml.CALENDAR);
    }

    public int getPictureNum() {
        return count(BackupXml.PICTURE);
    }

    public int getMusicNum() {
        return count(BackupXml.MUSIC);
    }

    public int getNoteBookNum() {
        return count(BackupXml.NOTEBOOK);
    }
}
