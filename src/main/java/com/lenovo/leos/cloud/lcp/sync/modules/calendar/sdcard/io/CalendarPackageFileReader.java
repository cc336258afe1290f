/*
 * Reads summary information from a calendar backup folder without restoring it. getInfos counts
 * event end markers in calendar.vcs, takes device details from the folder name and, when calendar
 * support sync is available, reads reminder and birthday counts from the meta info of two zip
 * files beside it. Counting goes line by line through findAndCount, which checks a cancel flag
 * shared with cancal(); readCalendarCount clears that flag first and findAndCount sets it again on
 * exit.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.sdcard.io;

import android.os.Build;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.CalendarSupportUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.sdcard.CalendarSDcardTask;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.io.PackageFileReader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class CalendarPackageFileReader {
    protected static final String TAG = "CalendarPackageFileReader";
    private String filePath;
    private File file;
    /**
     * Cancel flag; stays true after any count finishes, until the next readCalendarCount clears
     * it.
     */
    private boolean cancal = false;

    public CalendarPackageFileReader(String fileParentPath) {
        filePath = fileParentPath;
        // The folder path is kept for the zip files; the calendar file is fixed as calendar.vcs
        // inside it.
        file = new File(fileParentPath, CalendarSDcardTask.CALENDAR_FILE_NAME);
    }

    protected int readCalendarCount() throws IOException {
        cancal = false;
        // Counts lines starting with END:VEVENT, one per event.
        return findAndCount(file, "END:VEVENT", "readCalendarCount");
    }
    
    public String[] getInfos() {
        if(Build.VERSION.SDK_INT < 14 || !file.exists() || file.length() == 0) {
            return null;
        }
        // Slots: 0 event count, 1 and 2 folder name parts, 3 file path, 4 reminder count and 5
        // birthday count, the last two left null when sync is unavailable.
        String[] results = new String[6];
        try {
            results[0] = "" + readCalendarCount();
            // the backup folder name is dash-separated and carries the device info
            String[] devicesInfo = file.getParentFile().getName().split("-");
            // Fewer than six parts returns null; for a folder named a-b-c-d-e-f, slots 1 and 2 get
            // d and e.
            if(devicesInfo != null && devicesInfo.length >=6) {
                results[1] = devicesInfo[3];
                results[2] = devicesInfo[4];
                results[3] = file.getAbsolutePath();
                if(CalendarSupportUtils.isSyncAvailable()) {
                    results[4] = String.valueOf(getRemindTotalCount());
                    results[5] = String.valueOf(getBirthdayTotalCount());
                }
                return results;
            }
        } catch (IOException e) {
            LogUtil.w("CalendarPackageFileReader:getInfos error");
        }
        // Reached on a short folder name or a read failure.
        return null;
    }

    private String getBirthdayFilePath() {
        return filePath + File.separator + "calendarSupportBirthday.zip";
    }
    
    private String getReminderFilePath() {
        return filePath + File.separator + "calendarSupportReminder.zip";
    }
    
    private int getBirthdayTotalCount() {
        return readDataFromFile(getBirthdayFilePath());
    }
    
    private int getRemindTotalCount() {
        return readDataFromFile(getReminderFilePath());
    }
    
    private int readDataFromFile(String filePath) {
        File remindFile = new File(filePath);
        // A missing or empty zip counts as zero.
        if (!remindFile.exists() || remindFile.length() == 0) {
            return 0;
        }
        PackageFileReader reader = new PackageFileReader(filePath);
        String desc = null;
        try {
            desc = reader.readMetaInfo();
        } catch (IOException e) {
            e.printStackTrace();
            return 0;
        }
        // meta info holds three ';'-separated parts, the last one "key:count"
        String[] descArray = desc.split(";");
        // Example: meta info x;y;total:12 has three parts, and the third split on ':' gives 12;
        // any other part count gives 0.
        if(descArray == null || descArray.length != 3) {
            return 0;
        }
        String dw = descArray[2];
        dw = dw.split(":")[1]; 
        if(!TextUtils.isEmpty(dw)) {
            return Integer.valueOf(dw);
        }
        return 0;
    }

    protected boolean isCancel() {
        return cancal;
    }

    public void cancal() {
        cancal = true;
    }

    protected int findAndCount(File file, String filter, String taskName) throws IOException {
        FileReader r = null;
        BufferedReader lnr = null;
        try {
            r = new FileReader(file);
            lnr = new BufferedReader(r);
            int sum = 0;
            while (true) {
                String line = lnr.readLine();
                if (line == null) {
                    return sum;
                }
                // a cancelled read reports no events
                if (isCancel()) {
                    return 0;
                }
                if (line.startsWith(filter)) {
                    sum++;
                }
            }
        } finally {
            // Set on every exit, normal or exceptional, so a second count without
            // readCalendarCount resetting the flag always returns 0.
            cancal = true;
            // The BufferedReader is closed before its underlying FileReader; close failures are
            // logged, not thrown.
            if (lnr != null) {
                try {
                    lnr.close();
                } catch (IOException e) {
                    LogUtil.d(TAG, taskName + ":" + file, e);
                }
            }
            if (r != null) {
                try {
                    r.close();
                } catch (IOException e2) {
                    LogUtil.d(TAG, taskName + ":" + file, e2);
                }
            }
        } 
    }
}
