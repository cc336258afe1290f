/*
 * Turns a BackupInfo read from an sdcard backup into a FileReadFinishMessage. The constructor
 * copies the backup name and each category count as a string, and tags the message with a
 * BackupInfoType chosen by the concrete BackupInfo subclass. Each get*FileName override finds
 * where that category's data lives. A StdFileBackupInfo has one file per category, while a Zip or
 * Json backup returns its single getFile() path whenever that category's count is positive. All
 * other cases defer to the superclass.
 */
package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.proxy;

import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.restoreentity.BackupInfo;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.restoreentity.BackupInfoType;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.restoreentity.DBBackupInfo;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.restoreentity.JsonBackupInfo;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.restoreentity.StdFileBackupInfo;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.restoreentity.ZipBackupInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.FileReadFinishMessage;


public class SdcardFileReadFinishMessage extends FileReadFinishMessage {
    private static final long serialVersionUID = 1L;
    /**
     * All of the file-name overrides below dispatch on the runtime subclass of this object.
     */
    private BackupInfo backupInfo;

    public SdcardFileReadFinishMessage(BackupInfo backupInfo) {
        // backupInfo must not be null, because getName is called on it before anything else runs.
        super(backupInfo.getName());
        this.backupInfo = backupInfo;
        initBackupInfoType();
        // Counts are stored as decimal text, so 12 apps becomes "12".
        setAppCount(String.valueOf(backupInfo.getApp()));
        setCalllogCount(String.valueOf(backupInfo.getCall()));
        setContactCount(String.valueOf(backupInfo.getContact()));
        setSMSCount(String.valueOf(backupInfo.getSms()));
        setMmsCount(String.valueOf(backupInfo.getMms()));
        setCalendarCount(String.valueOf(backupInfo.getCalendar()));
    }

    private void initBackupInfoType() {
        if (backupInfo == null) {
            return;
        }

        if (backupInfo instanceof DBBackupInfo) {
            setBackupInfoType(BackupInfoType.DB);
        } else if (backupInfo instanceof StdFileBackupInfo) {
            setBackupInfoType(BackupInfoType.STDFIlE);
        } else if (backupInfo instanceof JsonBackupInfo) {
            setBackupInfoType(BackupInfoType.JSON);
        } else if (backupInfo instanceof ZipBackupInfo) {
            // A BackupInfo of any other subclass leaves the type unset here.
            setBackupInfoType(BackupInfoType.ZIP);
        }
    }

    @Override
    public String getAppFileName() {
        if (backupInfo != null
                && backupInfo instanceof StdFileBackupInfo) {
            // App files are looked at only when the app count is positive. A count of zero falls
            // through to the superclass.
            if (backupInfo.getApp() > 0) {
                StdFileBackupInfo sdInfo = (StdFileBackupInfo) backupInfo;
                // A null list, an empty list or a null first entry each give null rather than the
                // superclass value.
                if (sdInfo.getAppFiles() == null || sdInfo.getAppFiles().size() == 0 || sdInfo.getAppFiles().get(0) == null) {
                    return null;
                }

                // Only the first app file's path is returned, even when several app files are
                // listed.
                return sdInfo.getAppFiles().get(0).getAbsolutePath();
            }
        } else if (backupInfo != null
                && (backupInfo instanceof ZipBackupInfo || backupInfo instanceof JsonBackupInfo)) {
            if (backupInfo.getApp() > 0) {
                // Every category of a Zip or Json backup resolves to this same getFile() path.
                return backupInfo.getFile().toString();
            }
        }

        // This is reached for DB backups, for unknown subclasses and for zero counts in the
        // branches above.
        return super.getAppFileName();
    }

    @Override
    public String getSMSFileName() {
        // Unlike apps, the SMS count is not checked for a StdFileBackupInfo, and a missing SMS
        // file returns null rather than deferring to the superclass.
        if (backupInfo != null && backupInfo instanceof StdFileBackupInfo) {
            StdFileBackupInfo sdInfo = (StdFileBackupInfo) backupInfo;
            if (sdInfo.getSmsFile() == null) {
                return null;
            }

            return sdInfo.getSmsFile().getAbsolutePath();
        } else if (backupInfo != null
                && (backupInfo instanceof ZipBackupInfo || backupInfo instanceof JsonBackupInfo)) {
            // For example, a Zip backup with 0 SMS skips this branch and returns the superclass
            // value.
            if (backupInfo.getSms() > 0) {
                return backupInfo.getFile().toString();
            }
        }

        return super.getSMSFileName();
    }

    @Override
    public String getMmsFileName() {
        if (backupInfo != null && backupInfo instanceof StdFileBackupInfo) {
            StdFileBackupInfo sdInfo = (StdFileBackupInfo) backupInfo;
            if (sdInfo.getMmsFile() == null) {
                return null;
            }

            return sdInfo.getMmsFile().getAbsolutePath();
        } else if (backupInfo != null
                && (backupInfo instanceof ZipBackupInfo || backupInfo instanceof JsonBackupInfo)) {
            if (backupInfo.getMms() > 0) {
                return backupInfo.getFile().toString();
            }
        }

        return super.getMmsFileName();
    }

    @Override
    public String getCalllogFileName() {
        // This follows the same rule as SMS: an absent call-log file gives null, and the count is
        // checked only for Zip and Json backups.
        if (backupInfo != null && backupInfo instanceof StdFileBackupInfo) {
            StdFileBackupInfo sdInfo = (StdFileBackupInfo) backupInfo;
            if (sdInfo.getCallFile() == null) {
                return null;
            }

            return sdInfo.getCallFile().getAbsolutePath();
        } else if (backupInfo != null
                && (backupInfo instanceof ZipBackupInfo || backupInfo instanceof JsonBackupInfo)) {
            if (backupInfo.getCall() > 0) {
                return backupInfo.getFile().toString();
            }
        }

        return super.getCalllogFileName();
    }

    @Override
    public String getCalendarFileName() {
        if (backupInfo != null && backupInfo instanceof StdFileBackupInfo) {
            StdFileBackupInfo sdInfo = (StdFileBackupInfo) backupInfo;
            if (sdInfo.getCalendarFile() == null) {
                return null;
            }

            return sdInfo.getCalendarFile().getAbsolutePath();
        } else if (backupInfo != null
                && (backupInfo instanceof ZipBackupInfo || backupInfo instanceof JsonBackupInfo)) {
            if (backupInfo.getCalendar() > 0) {
                return backupInfo.getFile().toString();
            }
        }

        return super.getCalendarFileName();
    }

    @Override
    public String getContactFileName() {
        if (backupInfo != null && backupInfo instanceof StdFileBackupInfo) {
            StdFileBackupInfo sdInfo = (StdFileBackupInfo) backupInfo;
            if (sdInfo.getContactFile() == null) {
                return null;
            }

            return sdInfo.getContactFile().getAbsolutePath();
        } else if (backupInfo != null
                && (backupInfo instanceof ZipBackupInfo || backupInfo instanceof JsonBackupInfo)) {
            if (backupInfo.getContact() > 0) {
                return backupInfo.getFile().toString();
            }
        }

        return super.getContactFileName();
    }

    /**
     * Returns the wrapped object itself, so callers can reach subclass data such as the
     * per-category files.
     */
    public BackupInfo getBackupInfo() {
        return backupInfo;
    }

}
