/*
 * Serializable record of one restore run: its start and end times and the list of restored app
 * entries. Entries added one at a time are de-duplicated by package name, while
 * setRestoredAppInfos replaces the whole list. getLastestRestoredAppInfos hands out a copy, while
 * getRestoredAppInfos returns the live list.
 */
package com.lenovo.leos.cloud.sync.app;

import android.util.Log;

import com.lenovo.leos.cloud.sync.app.content.RestoredAppInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RegainAppDB implements Serializable {
    private static final long serialVersionUID = -3489107004928271197L;
    private long lastRestoreStartTime;// 本次恢复开始时间
    private long lastRestoreEndTime;
    /**
     * The no-argument constructor wraps a synchronized list; the three-argument constructor stores
     * the caller's list as given, so its mutability and sharing follow the caller's.
     */
    private List<RestoredAppInfo> restoredAppInfos;

    public RegainAppDB() {
        restoredAppInfos = Collections
                .synchronizedList(new ArrayList<RestoredAppInfo>());
    }

    public RegainAppDB(long lastRestoreStartTime, long lastRestoreEndTime,
            List<RestoredAppInfo> restoredAppInfos) {
        this.lastRestoreStartTime = lastRestoreStartTime;
        this.lastRestoreEndTime = lastRestoreEndTime;
        this.restoredAppInfos = restoredAppInfos;
    }

    public void setRestoredAppInfos(List<RestoredAppInfo> restoredAppInfos) {
        // Clears and refills the existing list instead of replacing it, so the list keeps its
        // synchronized wrapper; the incoming entries are not de-duplicated.
        this.restoredAppInfos.clear();
        this.restoredAppInfos.addAll(restoredAppInfos);
    }

    public void setRestoreStartTime(long lastRestoreStartTime) {
        this.lastRestoreStartTime = lastRestoreStartTime;
    }
    
    public long getLastResotreStartTime() {
        return lastRestoreStartTime;
    }

    public void setRestoreEndTime(long lastRestoreEndTime) {
        this.lastRestoreEndTime = lastRestoreEndTime;
    }
    
    public List<RestoredAppInfo> getRestoredAppInfos(){
        return restoredAppInfos;
    }
    
    public void addRestoredAppInfo(RestoredAppInfo restoredAppInfo) {
        boolean isAdd = false;
        // Linear scan by package name; when a package is already present the first entry is kept
        // and the new one dropped.
        for (RestoredAppInfo old : restoredAppInfos) {
            if (old.getPackageName()
                    .equals(restoredAppInfo.getPackageName())) {
                isAdd = true;
                break;
            }
        }
        if (!isAdd)
            this.restoredAppInfos.add(restoredAppInfo);
    }
    
    public void clearRestoredAppInfo() {
        restoredAppInfos.clear();
    }

    public boolean hasData() {
        // The null check covers a list passed as null to the three-argument constructor.
        if (restoredAppInfos == null || restoredAppInfos.size() <= 0) {
            return false;
        } else {
            return true;
        }
    }

    public List<RestoredAppInfo> getLastestRestoredAppInfos() {
        Log.e("hsl", lastRestoreStartTime + "-" + lastRestoreEndTime);
        // Copies every entry into a new list regardless of the stored times, so callers can change
        // the result without touching this record.
        List<RestoredAppInfo> lastRestoredAppInfos = new ArrayList<RestoredAppInfo>();
        for (RestoredAppInfo restoreApp : restoredAppInfos) {
            lastRestoredAppInfos.add(restoreApp);
        }
        return lastRestoredAppInfos;
    }

}
