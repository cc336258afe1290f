/*
 * Backs an app list with a shared List of AppInfo and draws each row according to the display mode
 * in state: a checkbox row while selecting, a checkbox or status image while uploading, and an
 * install or open button with a status label in any other mode. A running selectCount is kept
 * beside the per-app selected flags. changeSelection adjusts it by one, while selectAll and
 * setSelectCountChange overwrite it, and countChangeListener hears most changes. Task progress
 * comes from the inherited getStateByPackageName, and only apps in TaskState.IDE can be counted or
 * toggled through the public paths. The mode and checked packages survive recreation through
 * onSaveState and onRestoreSavedState.
 */
package com.lenovo.leos.cloud.sync.appv2.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.appv2.listener.AppInstallListener;
import com.lenovo.leos.cloud.sync.appv2.model.AppTaskState;
import com.lenovo.leos.cloud.sync.appv2.util.icon.AsyncImageLoader;
import com.lenovo.leos.cloud.sync.appv2.view.AppItemViewHolder;
import com.lenovo.leos.cloud.sync.common.util.Devices;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

public class AppListAdapter extends AppTaskState {

    private static final String TAG = "AppListAdapter";

    /**
     * 备份还原等状态
     */
    protected int state = STATE_SELECT;

    /**
     * getView draws the select row for STATE_SELECT and the upload row for STATE_UPLOADING; any
     * other value, STATE_INSTALL included, gets the install row.
     */
    public final static int STATE_SELECT = 0;
    public final static int STATE_INSTALL = 1;
    public final static int STATE_UPLOADING = 3;

    protected List<AppInfo> apps;
    protected Bitmap iconHolder;

    /**
     * Kept by adding or subtracting one per toggle and by overwrites elsewhere, never recounted
     * from apps, so it can drift from the flags if rows are removed by other paths.
     */
    protected int selectCount;

    protected Context mContext;

    protected SelectCountChangeListener countChangeListener;

    protected OnAppItemClickListener itemClickListener;

    private AppInstallListener appInstallListener;

    protected OnCheckListener mOnCheckListener;

    public void setItemClickListener(OnAppItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public AppListAdapter(Context context, List<AppInfo> appList, SelectCountChangeListener changeListener) {
        mContext = context;
        apps = appList;
        countChangeListener = changeListener;
        // Decoded once and passed as the placeholder bitmap to AsyncImageLoader for every row.
        iconHolder = BitmapFactory.decodeResource(context.getResources(), R.drawable.v4_default_icon);
    }

    /**
     * 根据包名查找应用
     */
    private com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo findAppInfo(String packageName){
        // Searches every app and returns the first package match, or null when apps is null or
        // nothing matches. getAppInfoByPackageName, by contrast, looks only at selected apps in
        // TaskState.IDE.
        if (this.apps != null) {
            for (com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo appInfo : apps) {
                if (appInfo.getPackageName().equals(packageName)) {
                    return appInfo;
                }
            }
        }
        return null;
    }

    @Override
    public void notifyDataSetChanged(final String packageName, boolean isUploaded) {
        // The call is dropped unless isUploaded is true and the context is an Activity that is not
        // finishing; the work is posted to its UI thread.
        if (isUploaded && mContext instanceof Activity && !((Activity) mContext).isFinishing()) {
            ((Activity) mContext).runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    //状态结束后重置选择状态
                    if (getStateByPackageName(packageName) != TaskState.IDE) {
                        // For a package no longer in TaskState.IDE, a still-checked app is
                        // unchecked with notNotify true. That path skips the task-state guard and
                        // lowers selectCount without calling countChangeListener.
                        com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo appInfo = findAppInfo(packageName);
                        if (appInfo != null && appInfo.getSelected()) {
                            changeSelection(appInfo, true);
                        }
                    }
                    // Entering STATE_UPLOADING for the first time clears checks on TaskState.IDE
                    // apps silently; later callbacks find the same state, so setState returns
                    // early.
                    setState(STATE_UPLOADING);
                    AppListAdapter.this.notifyDataSetChanged();
                }
            });
        }
    }

    public void setApps(List<AppInfo> apps) {
        this.apps = apps;
    }

    /**
     * Merges by AppInfo.equals so apps ends with the same elements as data, keeping surviving
     * instances in their old order. For example, apps [A,B] and data [B,C] become [A,B,C] and then
     * [B,C]. If either list is null, apps simply takes the data reference. Neither selectCount nor
     * the view is refreshed here.
     */
    public void updateData(List<AppInfo> data) {
        if (data == null || apps == null) {
            apps = data;
            return;
        }
        for (AppInfo appInfo : data) {
            if (!apps.contains(appInfo)) {
                apps.add(appInfo);
            }
        }
        Iterator<AppInfo> iterator = apps.iterator();
        while (iterator.hasNext()) {
            AppInfo appInfo = iterator.next();
            if (!data.contains(appInfo)) {
                iterator.remove();
            }
        }
    }

    //保存选中项
    @Override
    public void onSaveState(Bundle savedInstanceState) {
        super.onSaveState(savedInstanceState);
        // The mode is always saved. The package list is written only in select mode when not every
        // TaskState.IDE app is counted as selected.
        savedInstanceState.putInt("State", state);
        if(apps==null|| state != STATE_SELECT || selectCount == getValidCount()) return;
        ArrayList<String> selectedPackages = new ArrayList<String>();
        for (AppInfo app : apps) {
            if (app.isSelected())
                selectedPackages.add(app.getPackageName());
        }
        savedInstanceState.putStringArrayList("SELECTED_PACKAGE", selectedPackages);
    }

    //回复选中项
    @Override
    public void onRestoreSavedState(Bundle savedInstanceState) {
        super.onRestoreSavedState(savedInstanceState);
        if (savedInstanceState != null) {
            // state is set directly, so setState(state) below sees no change and returns without
            // clearing the selections restored here.
            this.state = savedInstanceState.getInt("State");
            int tempSelectCount = 0;
            if (state == STATE_SELECT) {
                ArrayList<String> selectedPackages = savedInstanceState.getStringArrayList("SELECTED_PACKAGE");
                boolean isSelectAll = savedInstanceState.getBoolean("SELECTED_ALL");
                // With no saved list and SELECTED_ALL true, every TaskState.IDE app is checked and
                // the resulting count is reported.
                if (selectedPackages == null && isSelectAll) {
                    selectAll(true);
                    tempSelectCount = selectCount;
                } else if (selectedPackages != null && selectedPackages.size() > 0) {
                    if (apps != null) {
                        // Nested scan over apps times saved packages. The count includes every app
                        // checked afterwards, not only those matched from the bundle.
                        for (com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo info : apps) {
                            for (String packageName : selectedPackages) {
                                if (Objects.equals(packageName, info.getPackageName())) {
                                    info.setSelected(true);
                                }
                            }
                            if (info.isSelected()) tempSelectCount++;
                        }
                        AppListAdapter.this.notifyDataSetChanged();
                    }
                }
            }
            setState(state);
            // In any state other than STATE_SELECT, or with an empty list, tempSelectCount stays
            // 0, so the reported count is reset.
            setSelectCountChange(tempSelectCount);
        }
    }

    /**
     * A real change unchecks TaskState.IDE apps, sets selectCount to 0 and refreshes the list, all
     * without calling countChangeListener.
     */
    public void setState(int state) {
        if (state == this.state) {
            return;
        }
        this.state = state;
        if (state == STATE_INSTALL) {
            selectCount = getSelectedApps().size();
        }
        selectAll(false, true);
    }

    public int getState() {
        return state;
    }

    /**
     * Recomputed on every call by asking getStateByPackageName about each app, so the cost grows
     * with the list size.
     */
    public int getValidCount() {  //可选计数
        int result = 0;
        if (apps != null) {
            for (AppInfo appinfo : apps) {
                TaskState taskState = getStateByPackageName(appinfo.getPackageName());
                if (taskState == TaskState.IDE) {
                    result++;
                }
            }
        }
        return result;
    }

    public int getBusyCount() {  //正在恢复计数
        // For example, 10 rows with 7 in TaskState.IDE gives 3.
        return getCount() - getValidCount();
    }


    public int getSelectCount() {   //已选中计数
        return selectCount;
    }

    public void setAppInstallListener(AppInstallListener appInstallListener) {
        this.appInstallListener = appInstallListener;
    }

    /**
     * Progress is matched only among selected apps in TaskState.IDE, so updates for other packages
     * are ignored.
     */
    private AppInfo getAppInfoByPackageName(String packageName) {
        List<AppInfo> appInfos = getSelectedApps();
        for (AppInfo item : appInfos) {
            if (item.getPackageName().equals(packageName)) {
                return item;
            }
        }
        return null;
    }

    /**
     * At 100 the app leaves apps and the row disappears; selectCount is not changed here.
     */
    public synchronized void updateProgress(int progress, String packageName) {
        AppInfo appInfo = getAppInfoByPackageName(packageName);
        if (appInfo != null) {
            appInfo.setCurrentProgress(progress);
            if(progress==100){
                apps.remove(appInfo);
            }
            notifyDataSetChanged();
        }
    }

    /**
     * After removal the count is rebuilt from getSelectedApps and reported, so it matches the
     * flags again.
     */
    public void removeItem(int position) {
        apps.remove(position);
        setSelectCountChange(getSelectedApps().size());
        notifyDataSetChanged();
    }


    /**
     * Returns a new list, so callers can modify it freely. Checked apps whose task is not in
     * TaskState.IDE are left out.
     */
    public List<AppInfo> getSelectedApps() {
        List<AppInfo> selectedApps = new ArrayList<AppInfo>();
        if (apps != null) {
            for (AppInfo app : apps) {
                if (app.isSelected()) {
                    TaskState taskState = getStateByPackageName(app.getPackageName());
                    if (taskState == TaskState.IDE) {
                        selectedApps.add(app);
                    }
                }
            }
        }
        return selectedApps;
    }

    /**
     * Resets per-app flags only; selectCount and countChangeListener are left untouched.
     */
    public void clearOperatingStatus() {
        if (apps != null) {
            for (AppInfo app : apps) {
                app.setProgressing(false);
                app.setCurrentProgress(0);
                app.setSelectable(true);
                app.setSelected(false);
            }
        }
        notifyDataSetChanged();
    }

    public void selectAll(boolean isCheck) {
        selectAll(isCheck, false);
    }

    /**
     * Compares the running count, so an empty list with 0 selected returns true.
     */
    public boolean isSelectedAll() {
        return selectCount == getValidCount();
    }

    private void selectAll(boolean isCheck, boolean notNotify) {
        // Only logs a warning; the selection still changes.
        if(!notNotify && state==STATE_UPLOADING){
            LogUtil.w("selectAll when STATE_UPLOADING");
        }
        if (apps == null) {
            return;
        }
        for (AppInfo appInfo : apps) {
            TaskState taskState = getStateByPackageName(appInfo.getPackageName());
            // Apps not in TaskState.IDE keep whatever flag they had.
            if (taskState == TaskState.IDE) {
                appInfo.setSelected(isCheck);
            }
        }
        if (isCheck == true) {
            // Assumes every TaskState.IDE app is now checked, so the count equals getValidCount.
            selectCount =  getValidCount();
        } else {
            selectCount = 0;
        }
        // notNotify suppresses both listeners, but the list is still redrawn below.
        if (!notNotify) {
        	countChangeListener.onCountChange(selectCount, getValidCount());
            if(mOnCheckListener!=null)mOnCheckListener.onCheck();
        }
        this.notifyDataSetChanged();
    }

    public void setSelectCountChange(int newSelectCount) {
        // Negative values are clamped to 0. countChangeListener must be non-null here.
        if(newSelectCount<0){
            newSelectCount=0;
        }
    	selectCount = newSelectCount;
    	countChangeListener.onCountChange(selectCount, getValidCount());
    }

    private void selectCountChange(int newSelectCount) {
        // Adds a signed delta with no clamping, unlike setSelectCountChange.
        selectCount += newSelectCount;
    	countChangeListener.onCountChange(selectCount, getValidCount());
    }

    public void changeSelection(int position) {
    	// Only logs a warning; the toggle still proceeds.
    	if(state==STATE_UPLOADING){
            LogUtil.w("changeSelection when STATE_UPLOADING");
        }
        if (apps == null) {
            return;
        }
        // position must lie within apps.
        changeSelection(apps.get(position), false);
    }

    private void changeSelection(AppInfo app, boolean notNotify){
        // With notNotify true, the TaskState.IDE guard and both listeners are skipped, so internal
        // callers can toggle any app.
        if(!notNotify){
            TaskState taskState = getStateByPackageName(app.getPackageName());
            if (taskState != TaskState.IDE) {
                LogUtil.w(TAG,"app "+app.getName()+" is uploading");
                return;
            }
        }
        app.setSelected(!app.getSelected());
        if(!notNotify){
            if(mOnCheckListener!=null){
                // onCheck fires only when the app became checked, not when it was unchecked.
                if(app.getSelected())mOnCheckListener.onCheck();
            }
            selectCountChange(app.getSelected() ? 1 : -1);
        }else{
            // Adjusts the count directly so countChangeListener is not called.
            selectCount+=(app.getSelected() ? 1 : -1);
        }
        this.notifyDataSetChanged();
    }

    private void onItemClick(View view) {
        // The view tag must be the AppInfo. A click only ever checks an unchecked app, never
        // unchecks one, and nothing happens without itemClickListener.
        Object tag = view.getTag();
        if(tag instanceof AppInfo && itemClickListener !=null){
            AppInfo app = (AppInfo) tag;
            if (!app.isSelected()) {
                changeSelection(app, true);
            }
            itemClickListener.onItemClick();
        }
    }

    @Override
    public int getCount() {
        return apps == null ? 0 : apps.size();
    }

    @Override
    public Object getItem(int position) {
        // apps must be non-null.
        return apps.get(position);
    }

    @Override
    public long getItemId(int position) {
        // IDs are positions, so they change when rows are added or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // When the list has shrunk before the redraw, convertView is returned as is, possibly
        // null.
        if (position >= apps.size()) { //位置超出列表范围时直接返回
            return convertView;
        }
        AppItemViewHolder holder;
        View resultView;
        AppInfo app = apps.get(position);
        // Recycled row views carry their AppItemViewHolder in the tag.
        if (convertView == null) {
            resultView = LayoutInflater.from(mContext).inflate(R.layout.v4_app_list_item, parent, false);
            holder = new AppItemViewHolder((resultView));
            resultView.setTag(holder);
        } else {
            resultView = convertView;
            holder = (AppItemViewHolder) convertView.getTag();
        }
        // Name, text and icon are shared by every mode; visibility below depends on state.
        initView(holder, app);

        if (state == STATE_SELECT) {
            holder.getButton().setVisibility(View.GONE);
            holder.getStatus().setVisibility(View.GONE);
            holder.getStatusImg().setVisibility(View.GONE);
            holder.getCheckbox().setVisibility(View.VISIBLE);
            holder.getCheckbox().setChecked(app.isSelected());
        } else if (state == STATE_UPLOADING) { //uploading
                // In uploading mode, TaskState.IDE apps keep a checkbox and busy apps show the
                // status image.
                TaskState taskState = getStateByPackageName(app.getPackageName());
                if (taskState == TaskState.IDE) {
                    holder.getCheckbox().setVisibility(View.VISIBLE);
                    holder.getStatusImg().setVisibility(View.GONE);
                    holder.getButton().setVisibility(View.GONE);
                    holder.getCheckbox().setChecked(app.isSelected());
                } else {
                    holder.getCheckbox().setVisibility(View.GONE);
                    holder.getButton().setVisibility(View.GONE);
                    holder.getStatusImg().setVisibility(View.VISIBLE);
                }

        } else {
            // Any state other than the two above, STATE_INSTALL included, lands here.
            initInstallView(holder, app);
        }
        // The data size line is shown or hidden in every mode.
        initDataSizeView(holder, app);
        return resultView;
    }

    protected void initView(AppItemViewHolder holder, AppInfo app) {
        holder.getName().setText(app.getName());

        String text;
        // Backup time is shown only when a time exists and the zipped data size is positive;
        // otherwise version and size are shown.
        if (app.getDataBackupTime() != null && app.getZipedAppDataSize() > 0) {
            text = mContext.getString(R.string.moudle_last_backup_time, app.getDataBackupTime());
        } else {
            // The formatted version and size string is built once and cached on the AppInfo.
            if (app.getVersionAndSize() == null) {
                String sizeStr = Devices.toLargeUnit(app.getSize());
                String versionAndSize = mContext.getString(R.string.app_meta_info, app.getAppVersion(), sizeStr);
                app.setVersionAndSize(versionAndSize);
                text = app.getVersionAndSize();
            } else {
                text = app.getVersionAndSize();
            }
        }
        holder.getVersion().setText(text);

        // The icon tag is package plus "#" plus version, so a recycled row already showing the
        // same app version skips reloading.
        if (!(app.getPackageName() + "#" + app.getAppVersion()).equals(holder.getIcon().getTag())) {
            holder.getIcon().setTag(app.getPackageName() + "#" + app.getAppVersion());
            AsyncImageLoader.getInstance(mContext).loadImage(app, holder.getIcon(), iconHolder, true);
        }
    }

    protected void initDataSizeView(AppItemViewHolder holder, AppInfo app) {
        // Hidden when the zipped size is null or not positive.
        if (app.getZipedAppDataSize() != null && app.getZipedAppDataSize() > 0) {
            holder.getDataSizeTextView().setVisibility(View.VISIBLE);
            holder.getDataSizeTextView().setText(mContext.getString(R.string.app_data_size_text, Devices.toLargeUnit(app.getZipedAppDataSize())));
        } else {
            holder.getDataSizeTextView().setVisibility(View.GONE);
        }
    }

    protected void initInstallView(AppItemViewHolder holder, AppInfo app) {
        // Recycled rows may carry state from another status, so the checkbox, button, status and
        // status background are reset before the switch shows what is needed.
        holder.getCheckbox().setVisibility(View.GONE);
        holder.getButton().setVisibility(View.GONE);
        holder.getStatus().setVisibility(View.GONE);
        holder.getStatus().setBackgroundResource(0);
        // The lambda captures this row's app; appInstallListener must be set before a click.
        holder.getButton().setOnClickListener(v->appInstallListener.installApp(app));
        // Statuses 0 and 3 show the install button only for TaskState.IDE apps (busy ones get a
        // status label). 1 and 4 show an open label, 2 and 5 show red failure text, 6 shows an
        // in-progress label with background, 7 shows gray success text, and any other value shows
        // nothing. The button click still calls installApp in every case.
        switch (app.getInstallStatus()) {
            case 0:
            case 3:
                TaskState taskState = getStateByPackageName(app.getPackageName());
                if (taskState == TaskState.IDE) {
                    holder.getButton().setVisibility(View.VISIBLE);
                    holder.getButton().setText(R.string.app_install);
                    holder.getButton().setTag(app);
                    holder.getStatus().setVisibility(View.GONE);
                } else {
                    holder.getButton().setVisibility(View.GONE);
                    holder.getStatus().setVisibility(View.VISIBLE);
                }
                break;
            case 1:
            case 4:
                holder.getButton().setText(R.string.app_open);
                holder.getButton().setVisibility(View.VISIBLE);
                break;
            case 2:
            case 5:
                holder.getStatus().setTextColor(Color.RED);
                holder.getStatus().setText(R.string.app_installed_fail);
                holder.getStatus().setVisibility(View.VISIBLE);
                break;
            case 6:
                holder.getStatus().setTextColor(mContext.getResources().getColor(R.color.app_install_status_text_color_blue));
                holder.getStatus().setBackgroundResource(R.drawable.app_installing_button_bg_selector);
                holder.getStatus().setText(R.string.v56_install_ongoing);
                holder.getStatus().setVisibility(View.VISIBLE);
                break;
            case 7:
                holder.getStatus().setTextColor(Color.GRAY);
                holder.getStatus().setText(R.string.app_installed_success);
                holder.getStatus().setVisibility(View.VISIBLE);
                break;
            default:
                break;
        }
    }

    public void updateInstallApp(AppInfo app, int status) {
        if (app == null) {
            return;
        }
        // Status 1 drops the app and lowers the count by one through the listener; any other
        // status only clears the installing flag.
        if (status == 1) {
            removeAppInfo(app);
            selectCountChange(-1);
        } else {
            app.setInstalling(false);
        }
        notifyDataSetChanged();
    }

    private void removeAppInfo(AppInfo app) {
        apps.remove(app);
    }

    public void clear() {
        // Clears the list in place, so the List passed in by the caller is emptied too. The
        // reported valid count is then 0.
        if (this.apps != null) {
            this.apps.clear();
            selectCount = 0;
            this.state = STATE_SELECT;
            if (countChangeListener != null){
            	countChangeListener.onCountChange(0, getValidCount());
            }

        }
        notifyDataSetChanged();
    }

    public AppInfo[] getAllApps() {
        if (apps == null) {
            return null;
        }
        // Returns a copy, so edits to the array do not touch the adapter.
        return apps.toArray(new AppInfo[]{});
    }

    public List<AppInfo> getAllAppsList() {
        if (apps == null) {
            return null;
        }else{
            // Returns the live list, so changes made by the caller alter what the adapter shows.
            return apps;
        }
    }

    public void setOnCheckListener(OnCheckListener onCheckListener) {
        this.mOnCheckListener = onCheckListener;
    }
}
