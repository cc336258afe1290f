/*
 * Carries the summary of one backup: its time and, per data type, an item count and a file name,
 * all held as strings, plus its BackupInfoType. The SMS, call log, contact and app entries are
 * public fields as well as properties, while the MMS and calendar entries are reachable only
 * through accessors. Mycomparator orders these messages newest first by parsing time as a long,
 * and FileVisitor is a callback that receives a list of them.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard;

import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.restoreentity.BackupInfoType;

import java.io.Serializable;
import java.util.Comparator;
import java.util.List;

public class FileReadFinishMessage implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * The default "0" is always overwritten by the only constructor, so passing null leaves time
     * null.
     */
    public String time = "0";
    /**
     * Counts are strings and are never parsed in this class, so any text, including null, is kept
     * as given.
     */
    public String appCount;
    public String appDataCount;
    public String smsCount;
    public String calllogCount;
    public String contactCount;

    public String smsFileName;
    public String calllogFileName;
    public String contactFileName;
    public String appFileName;
    private String mmsCount;
    private String calendarCount;
    private String calendarReminderCount;
    private String calendarBirthdayCount;
    private String calendarFileName;
    /**
     * Carried as is; it is touched only by its accessors and toString.
     */
    private BackupInfoType backupInfoType;

    private String mmsFileName;

    public BackupInfoType getBackupInfoType() {
        return backupInfoType;
    }

    public void setBackupInfoType(BackupInfoType backupInfoType) {
        this.backupInfoType = backupInfoType;
    }

    public String getCalendarFileName() {
        return calendarFileName;
    }

    public void setCalendarFileName(String calendarFileName) {
        this.calendarFileName = calendarFileName;
    }

    public String getCalendarCount() {
        return calendarCount;
    }

    public void setCalendarCount(String calendarCount) {
        this.calendarCount = calendarCount;
    }

    public String getMmsCount() {
        return mmsCount;
    }

    public void setMmsCount(String mmsCount) {
        this.mmsCount = mmsCount;
    }

    public String getMmsFileName() {
        return mmsFileName;
    }

    public void setMmsFileName(String mmsFileName) {
        this.mmsFileName = mmsFileName;
    }

    /**
     * The time should be a string of decimal digits if the message is to be sorted by
     * Mycomparator, because that comparator parses it with Long.parseLong.
     */
    public FileReadFinishMessage(String time) {
        this.time = time;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    /**
     * Accessor names spell SMS in capitals while the field is smsFileName, so callers must use
     * these exact names.
     */
    public String getSMSFileName() {
        return smsFileName;
    }

    public void setSMSFileName(String smsFileName) {
        this.smsFileName = smsFileName;
    }

    public String getCalllogFileName() {
        return calllogFileName;
    }

    public void setCalllogFileName(String calllogFileName) {
        this.calllogFileName = calllogFileName;
    }

    public String getAppFileName() {
        return appFileName;
    }

    public void setAppFileName(String appFileName) {
        this.appFileName = appFileName;
    }

    public String getContactFileName() {
        return contactFileName;
    }

    public void setContactFileName(String contactFileName) {
        this.contactFileName = contactFileName;
    }

    public String getSMSCount() {
        return smsCount;
    }

    public String getCalllogCount() {
        return calllogCount;
    }

    public String getContactCount() {
        return contactCount;
    }

    public String getAppCount() {
        return appCount;
    }

    public String getAppDataCount() {
        return appDataCount;
    }

    public void setSMSCount(String smsCount) {
        this.smsCount = smsCount;
    }

    public void setCalllogCount(String calllogCount) {
        this.calllogCount = calllogCount;
    }

    public void setContactCount(String contactCount) {
        this.contactCount = contactCount;
    }

    public void setAppCount(String appCount) {
        this.appCount = appCount;
    }

    public void setAppDataCount(String appDataCount) {
        this.appDataCount = appDataCount;
    }

    public String getCalendarReminderCount() {
        return calendarReminderCount;
    }

    public void setCalendarReminderCount(String calendarReminderCount) {
        this.calendarReminderCount = calendarReminderCount;
    }

    public String getCalendarBirthdayCount() {
        return calendarBirthdayCount;
    }

    public void setCalendarBirthdayCount(String calendarBirthdayCount) {
        this.calendarBirthdayCount = calendarBirthdayCount;
    }

    @Override
    public String toString() {
        // Lists every field of the message, public and private alike.
        return "FileReadFinishMessage [time=" + time + ", smsCount=" + smsCount + ", calllogCount=" + calllogCount
                + ", contactCount=" + contactCount + ", appCount=" + appCount + ", appDataCount=" + appDataCount
                + ", smsFileName=" + smsFileName + ", calllogFileName=" + calllogFileName + ", contactFileName="
                + contactFileName + ", appFileName=" + appFileName + ", mmsCount=" + mmsCount + ", calendarCount="
                + calendarCount + ", calendarReminderCount=" + calendarReminderCount + ", calendarBirthdayCount="
                + calendarBirthdayCount + ", calendarFileName=" + calendarFileName + ", backupInfoType="
                + backupInfoType + ", mmsFileName=" + mmsFileName + "]";
    }

    /**
     * Sorts newest first: times "200" and "100" compare as -1, so the "200" message comes first;
     * equal times give 0.
     */
    public static class Mycomparator implements Serializable, Comparator<Object> {

        private static final long serialVersionUID = 9054013609609145524L;

        @Override
        public int compare(Object o1, Object o2) {
            // A null argument passes these casts, but an object of any other type throws
            // ClassCastException here.
            FileReadFinishMessage r1 = (FileReadFinishMessage) o1;
            FileReadFinishMessage r2 = (FileReadFinishMessage) o2;
            // Nulls sort last: a null o1 returns 1 before o2 is checked, so two nulls also give 1.
            if (o1 == null)
                return 1;
            if (o2 == null)
                return -1;
            // A time that is null or not a decimal long makes parseLong throw
            // NumberFormatException, which propagates out of the sort.
            long t1 = Long.parseLong(r1.time);
            long t2 = Long.parseLong(r2.time);
            return t1 > t2 ? -1 : (t1 < t2 ? 1 : 0);
        }

    }

    /**
     * Callback handed a whole list of messages in one call.
     */
    public interface FileVisitor {
        boolean onfinish(List<FileReadFinishMessage> backupinfos);
    }
}
