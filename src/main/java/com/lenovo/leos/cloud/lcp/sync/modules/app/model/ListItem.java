/*
 * Holds the UI state that an app's list row needs: mode, whether it can be selected and is
 * selected, its operation status, progress values and the app's data size. Subclasses supply the
 * AppInfo methods.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.app.model;

import com.lenovo.leos.cloud.lcp.sync.modules.app.OperateStatus;

/**
 * 项目中列表Item的实体对象基础抽象模版类。
 * 应用管理中的列表项，维护了一些UI操作需要的一些状态
 * 和UI逻辑作密切联系的一些特殊基础类。UI代码中会有所耦合
 * (备份应用和应用管理中的列表ITEM)
 */
public abstract class ListItem implements AppInfo {
    /**
     * 状态
     */
    private int mode;
    /**
     * 是否可以操作(备份APP时APP处于安装中状态不可操作)
     */
    private boolean selectable = false;
    /**
     * 是否选中标记
     */
    private boolean selected = false;

    /**
     * 项目操作状态
     */
    private OperateStatus operate = OperateStatus.WATTING;

    /**
     * 在备份应用的安装失败列表中有用到，记录进度关系
     */
    public int id;
    public int max;
    public int progress;
    public boolean installing = false;

    protected Long appDataSize;

    public boolean isSelectable() {
        return selectable;
    }

    public boolean isSelected() {
        return selected;
    }

    /**
     * 设置是否可选，设置为false时，会取消选中
     *
     * @param selectable
     */
    public void setSelectable(boolean selectable) {
        // Clearing the selection here means that turning selectability off never leaves the item
        // selected.
        this.selectable = selectable;
        if (!selectable)
            setSelected(false);
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setUiMode(int mode) {
        this.mode = mode;
    }

    public int uiMode() {
        return this.mode;
    }

    /**
     * 设置操作状态
     *
     * @param operate
     *            包括 已完成、进行中、等待中、失败
     */
    public void setOperateStatus(OperateStatus operate) {
        this.operate = operate;
    }

    /**
     * @return OperateStatus
     *
     */
    public OperateStatus getOperateStatus() {
        return operate;
    }

    /**
     * 还原初始状态
     */
    public void restore() {
        // Resets progress to 0 of 100 and clears both flags, but leaves the mode and operation
        // status as they were.
        restoreProgress();
        selected = false;
        selectable = false;
    }

    public void restoreProgress() {
        max = 100;
        progress = 0;
    }

    public Long getAppDataSize() {
        // A null data size is reported as 0.
        return appDataSize == null ? 0 : appDataSize;
    }

    public void setAppDataSize(Long appDataSize) {
        this.appDataSize = appDataSize;
    }
}
