/*
 * Adds list-row state to AppInfo: whether the item can be selected and is selected, a UI mode, an
 * installing flag and install progress. Turning selectable off also clears the selection.
 * restore() resets progress to 0 of 100 and drops both selection flags. Data size reads as 0 until
 * one is set.
 */
package com.lenovo.leos.cloud.sync.appv2.view;

import android.os.Parcelable;

import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo;

import java.io.Serializable;

public abstract class ListItem extends AppInfo implements Serializable, Parcelable {
    private static final long serialVersionUID = 7598610907484724677L;
    private boolean selectable = false;
    private boolean selected = false;
    private int mode;
    public boolean installing = false;
    public int id;
    public int progress;
    public int max;

    /**
     * This stays null until set. getAppDataSize maps null to 0L, so callers always get a number.
     */
    protected Long appDataSize;

    @Override
    public boolean isSelectable() {
        return selectable;
    }

    @Override
    public boolean isSelected() {
        return selected;
    }

    public void restore() {
        restoreProgress();
        selected = false;
        selectable = false;
    }

    public void restoreProgress() {
        // Progress is measured against max, so a reset starts again at 0 of 100.
        max = 100;
        progress = 0;
    }

    @Override
    public void setSelectable(boolean selectable) {
        this.selectable = selectable;
        // An item that cannot be selected is kept unselected.
        if (!selectable) {
            setSelected(false);
        }
    }

    @Override
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setUiMode(int mode) {
        this.mode = mode;
    }

    public int uiMode() {
        return mode;
    }

    @Override
    public Long getAppDataSize() {
        if (appDataSize == null) {
            return 0L;
        } else {
            return appDataSize;
        }
    }

    @Override
    public void setAppDataSize(Long appDataSize) {
        this.appDataSize = appDataSize;
    }

    @Override
    public String toString() {
        return "ListItem [selectable=" + selectable + ", selected=" + selected + ", mode=" + mode
                + ", installing=" + installing + ", id=" + id + ", progress=" + progress + ", max="
                + max + ", appDataSize=" + appDataSize + "]";
    }
}
