package com.lenovo.leos.cloud.sync.app.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.lenovo.leos.cloud.sync.app.content.CloudAppInfo;
import com.lenovo.leos.cloud.sync.app.content.Version;
import com.lenovo.leos.cloud.sync.app.layout.ListItem;

/**
 * Sorts a backed-up app into its restore group by comparing it with what the phone has:
 * 0 the phone holds an older version (can be updated), 1 not installed, 2 installed at the
 * same or a newer version, 3 the backed-up package does not suit this phone.
 */
public class RegainGroup {
    public static final int GROUP_UPDATABLE = 0;
    public static final int GROUP_NOT_INSTALLED = 1;
    public static final int GROUP_INSTALLED = 2;
    public static final int GROUP_INCOMPATIBLE = 3;

    private final PackageManager pm;

    public RegainGroup(Context context) {
        this.pm = context.getPackageManager();
    }

    public int determineGroup(ListItem item) {
        if (item instanceof CloudAppInfo) {
            Version version = ((CloudAppInfo) item).getVersion();
            if (version != null && version.getMatch() != Version.MATCH_OK) {
                return GROUP_INCOMPATIBLE;
            }
        }
        PackageInfo installed;
        try {
            installed = pm.getPackageInfo(item.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return GROUP_NOT_INSTALLED;
        }
        if (installed.versionCode < item.getVersionCode()) {
            return GROUP_UPDATABLE;
        }
        return GROUP_INSTALLED;
    }
}
