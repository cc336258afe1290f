package com.lenovo.leos.cloud.sync.app.utils;

import com.lenovo.leos.cloud.lcp.sync.modules.app.OperateStatus;
import com.lenovo.leos.cloud.sync.app.layout.ListItem;
import com.lenovo.leos.cloud.sync.app.layout.ListItemLayout;

/**
 * Puts an app row into one of its states: the layout mode ListItemLayout draws it in, whether it
 * can be ticked, and its operate status.
 */
public final class AppLayoutUtils {
    private AppLayoutUtils() {
    }

    private static void set(ListItem item, int mode, boolean selectable, OperateStatus status) {
        item.setUiMode(mode);
        item.setSelectable(selectable);
        item.setOperateStatus(status);
        item.installing = false;
    }

    /** Not backed up yet: can be ticked for backup. */
    public static void setUnbackup(ListItem item) {
        set(item, ListItemLayout.MODE_VERSION_CHECKBOX, true, OperateStatus.WATTING);
        item.restoreProgress();
    }

    /** Already in the cloud: shown with its version, the tick box disabled. */
    public static void setBackuped(ListItem item) {
        set(item, ListItemLayout.MODE_VERSION_ONLY, false, OperateStatus.DONE);
    }

    /** The backup failed: shows the error and can be ticked again. */
    public static void setBackupError(ListItem item) {
        set(item, ListItemLayout.MODE_PROGRESS_STATE, true, OperateStatus.ERROR);
    }

    /** A transfer in the given state; DOING shows the progress bar. */
    public static void setProgressing(ListItem item, OperateStatus status) {
        item.setUiMode(ListItemLayout.MODE_PROGRESS_STATE);
        item.setOperateStatus(status);
    }

    public static void setProgressing(ListItem item, OperateStatus status, int progress, int max) {
        setProgressing(item, status);
        item.max = max;
        item.progress = progress;
    }

    /** A newer version is in the cloud: offers the update button. */
    public static void setUnregain(ListItem item) {
        set(item, ListItemLayout.MODE_VERSION_BUTTON, false, OperateStatus.UPDATE);
    }

    /** In the cloud, not on the phone: can be ticked for restore. */
    public static void setNoinstall(ListItem item) {
        set(item, ListItemLayout.MODE_VERSION_CHECKBOX, true, OperateStatus.WATTING);
        item.restoreProgress();
    }

    /** App and data both in the cloud: can be ticked to restore both. */
    public static void setRestoreAppAndData(ListItem item) {
        set(item, ListItemLayout.MODE_VERSION_CHECKBOX, true, OperateStatus.WATTING);
    }

    public static void setInstalled(ListItem item) {
        set(item, ListItemLayout.MODE_VERSION_STATE, false, OperateStatus.INSTALLED);
    }

    public static void setInstalling(ListItem item) {
        set(item, ListItemLayout.MODE_VERSION_STATE, false, OperateStatus.INSTALLING);
        item.installing = true;
    }

    /** The silent install failed: offers the install button to install by hand. */
    public static void setInstallFail(ListItem item) {
        set(item, ListItemLayout.MODE_VERSION_BUTTON, false, OperateStatus.DONE);
    }
}
