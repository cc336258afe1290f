/*
 * Drives a two-level Android list for choosing what to back up to the SD card: plain data groups
 * carry one checkbox each, and the app and app-data groups expand into a select-all row followed
 * by one row per app. showGroupCode maps each display position to a group code, and hasCheckeds
 * records the checked flag of each group code. Apps and app data keep their own selection flags on
 * the LocalAppInfo items. Each item or select-all selection adds MB to selectedAppSize and is
 * refused once the total would pass sdcardAvailable. Subclasses supply the two lists through
 * loadApp and loadAppData and report load progress with setAppState and setAppDataState.
 */
package com.lenovo.leos.cloud.sync.common.view;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.appfeatrue.AppFeatrue;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.LocalAppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.LocalAppUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.SDCardBackupUtil;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.Config;
import com.lenovo.leos.cloud.sync.common.util.Devices;
import com.lenovo.leos.cloud.sync.common.util.OperationEnableTimer;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.sync.settings.activity.HowToRootActivity;

import java.util.ArrayList;
import java.util.List;

public abstract class SDcardAppExpandableAdatper extends BaseExpandableListAdapter {
    /**
     * Group codes 0 to 6 identify each data type shown as a group; the same codes index
     * hasCheckeds, so a group's flag lives at hasCheckeds[code] no matter where the group sits on
     * screen.
     */
    public static final int GROUP_CONTACT = 0;
    public static final int GROUP_SMS = 1;
    public static final int GROUP_CALLLOG = 2;
    public static final int GROUP_MMS = 3;
    public static final int GROUP_CALENDAR = 4;
    public static final int GROUP_APP = 5;
    public static final int GROUP_APP_DATA = 6;
    /**
     * Lists all seven group codes in numeric order.
     */
    public static final int[] GROUP_ALL = new int[] { GROUP_CONTACT, GROUP_SMS, GROUP_CALLLOG, GROUP_MMS, GROUP_CALENDAR, GROUP_APP, GROUP_APP_DATA };
    /**
     * Load states held in appState and appDataState; updateAppView picks which header parts are
     * visible from them, and DATA_FINISH or any other unlisted value takes its default branch.
     */
    public static final int DATA_LOADING = 0;
    public static final int DATA_FINISH = 1;
    public static final int DATA_ERROR = 2;
    public static final int SDCARD_ERROR = 3;
    /**
     * True only on API 14 or later when AppFeatrue.initSupportCalendar(context) also agrees; set
     * once in the constructor.
     */
    protected boolean showCalendar;
    /**
     * Replaced by the constructor arguments and may be null; selection is stored on each
     * LocalAppInfo item rather than in the adapter.
     */
    protected List<LocalAppInfo> appList = new ArrayList<LocalAppInfo>();
    protected List<LocalAppInfo> appDataList = new ArrayList<LocalAppInfo>();
    protected LayoutInflater mInflater;
    /**
     * Checked flags indexed by group code, not display position; it needs at least seven entries
     * because getHasChecked writes index GROUP_APP_DATA, and clearCheckState replaces it with
     * seven false entries.
     */
    protected boolean[] hasCheckeds;
    /**
     * Group code for each display position; getGroupCount returns its length, so it must hold a
     * value before the list asks for groups, and the constructor does not set it.
     */
    protected int[] showGroupCode;
    protected Context mContext;
    /**
     * Running total in MB of items picked through this adapter, compared with sdcardAvailable on
     * every single or select-all selection.
     */
    protected double selectedAppSize = 0;
    /**
     * Free space on the backup storage in MB, less a 10 MB reserve; refreshed by
     * updateSDAvailable.
     */
    protected double sdcardAvailable = 0;
    protected int appDataState;
    protected int appState;
    /**
     * Raised by reloadApp and reloadAppData; while a counter is 0, initGroupView hides the loading
     * spinner even in the loading state.
     */
    private int appDataRetryCount = 0;
    private int appRetryCount = 0;

    // Toggles the checked state of the group whose position is stored in the view's tag
    protected View.OnClickListener oncheckedListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v.getTag() instanceof Integer) {
                Integer _pos = (Integer) v.getTag();
                if (_pos != null) {
                    // The tag holds the display position; showGroupCode turns it into the group
                    // code that indexes hasCheckeds.
                    int groupPostion = showGroupCode[_pos];
                    hasCheckeds[groupPostion] = !hasCheckeds[groupPostion];
                }
            }
            // Runs even when the tag is not an Integer, so the rows always redraw from the current
            // flags.
            notifyDataSetChanged();
        }
    };

    /**
     * Reads the calendar flag and measures free space once; showGroupCode and hasCheckeds still
     * need values before the adapter is attached to a list.
     */
    public SDcardAppExpandableAdatper(Context context, List<LocalAppInfo> appList, List<LocalAppInfo> appDataList) {
        super();
        this.showCalendar = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) &&  AppFeatrue.initSupportCalendar(context);
        this.appList = appList;
        this.appDataList = appDataList;
        this.mContext = context;
        mInflater = LayoutInflater.from(context);
        updateSDAvailable();
    }

    public void updateSDAvailable() {
        // Resets the running total to 0 without clearing item selection flags, then recomputes the
        // budget; for example 500 MB free gives sdcardAvailable of 490.
        selectedAppSize = 0;
        // reserve 10 MB of the sd card space
        sdcardAvailable = getSDAvailable() - 10;
    }

    /**
     * Uses the backup root path from settings, falling back to external storage when that path is
     * empty, and returns free space in MB.
     */
    protected double getSDAvailable() {
        String path = SDCardBackupUtil.getRootPathFromSetting();
        if (TextUtils.isEmpty(path)) {
            path = Environment.getExternalStorageDirectory().getAbsolutePath();
        }
        StatFs statfs = new StatFs(path);
        // The cast applies to the block count before the multiply, so the product is computed in
        // double and large cards do not overflow int; for example 2,560 blocks of 4,096 bytes is
        // 10,485,760 bytes, divided by 1,048,576 gives 10 MB.
        return  (double) (statfs.getAvailableBlocks()) * statfs.getBlockSize() / (1024 * 1024);
    }

    @Override
    public int getGroupCount() {
        return showGroupCode.length;
    }

    /**
     * The app group defers to appHasCheckAll; the app-data group needs a non-empty list with every
     * item selected; any other group code returns true.
     */
    protected boolean hasCheckAll(int groupPostion) {
        if (showGroupCode[groupPostion] == GROUP_APP) {
            return appHasCheckAll();
        } else if (showGroupCode[groupPostion] == GROUP_APP_DATA) {
            if (appDataList == null || appDataList.size() == 0) {
                return false;
            }
            for (LocalAppInfo app : appDataList) {
                if (!app.isSelected()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns false for a null or empty list, so an empty group never shows as fully selected.
     */
    public boolean appHasCheckAll() {
        if (appList == null || appList.size() == 0) {
            return false;
        }
        for (LocalAppInfo app : appList) {
            if (!app.isSelected()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Sets the flag on every item of the app or app-data group at this display position; other
     * codes, a position at or past the end, or an empty data list change nothing. selectedAppSize
     * is not touched here; SelectAllListener adjusts it itself.
     */
    public void selectChange(int postion, boolean cheched) {
        if (postion + 1 <= showGroupCode.length) {
            if (showGroupCode[postion] == GROUP_APP) {
                selectAppChange(cheched);
            } else if (showGroupCode[postion] == GROUP_APP_DATA) {
                if (appDataList == null || appDataList.size() == 0) {
                    return;
                }
                for (LocalAppInfo app : appDataList) {
                    app.setSelected(cheched);
                }
            }
        }
    }

    public void selectAppChange(boolean cheched) {
        if (appList == null || appList.size() == 0) {
            return;
        }
        for (LocalAppInfo app : appList) {
            app.setSelected(cheched);
        }
    }

    @Override
    public boolean isChildSelectable(int arg0, int arg1) {
        return false;
    }

    /**
     * Only the two app groups have children; other groups, or a null list, give 0.
     */
    @Override
    public int getChildrenCount(int groupPostion) {
        if (appList != null && showGroupCode[groupPostion] == GROUP_APP) {
            return getAppCount();
        } else if (appDataList != null && showGroupCode[groupPostion] == GROUP_APP_DATA) {
            return getAppDataCount();
        }
        return 0;
    }

    /**
     * A null array or a position past the end gives 0, which is also the GROUP_CONTACT code.
     */
    public int getGroupCode(int groupPos) {
        if (showGroupCode == null || showGroupCode.length <= groupPos) {
            return 0;
        }
        return showGroupCode[groupPos];

    }

    /**
     * Adds one row for the select-all header: 3 apps give 4 children, while an empty or null list
     * gives 0, so no header appears either.
     */
    public int getAppCount() {
        return appList != null && appList.size() > 0 ? appList.size() + 1 : 0;
    }

    public int getAppDataCount() {
        return appDataList != null && appDataList.size() > 0 ? appDataList.size() + 1 : 0;
    }

    /**
     * Child 1 maps to list index 0 because child 0 is the select-all row.
     */
    protected int getAppPosition(int postion) {
        return postion - 1;
    }

    @Override
    public Object getGroup(int groupPostion) {
        return null;
    }

    /**
     * Callers must pass child positions of 1 or more; position 0 maps to list index -1.
     */
    @Override
    public LocalAppInfo getChild(int groupPostion, int childPostion) {
        if (appList != null || appDataList != null) {
            if (showGroupCode[groupPostion] == GROUP_APP) {
                return appList == null ? null : appList.get(getAppPosition(childPostion));
            } else if (showGroupCode[groupPostion] == GROUP_APP_DATA) {
                return appDataList == null ? null : appDataList.get(getAppPosition(childPostion));
            }
        }
        return null;
    }

    /**
     * The id acts as a layout marker: getGroupView compares it with the recycled view's own id and
     * inflates a fresh row when they differ, keeping app rows and plain rows apart.
     */
    @Override
    public long getGroupId(int groupPostion) {
        if (showGroupCode[groupPostion] == GROUP_APP || showGroupCode[groupPostion] == GROUP_APP_DATA) {
            return R.id.group_items;
        }
        return R.id.appdata_row;
    }

    /**
     * A call-log group gets the hint layout when Config.isCalllogEnabled() is false; initGroupView
     * skips its view lookups for that same case.
     */
    public int getGroupRes(int postion) {
        if (showGroupCode[postion] == GROUP_APP || showGroupCode[postion] == GROUP_APP_DATA) {
            return R.layout.v4_onekey_group_row;
        } else if (showGroupCode[postion] == GROUP_CALLLOG && !Config.isCalllogEnabled()) {
            return R.layout.v4_onekey_hint_view;
        } else {
            return R.layout.v4_onekey_row;
        }
    }

    /**
     * Maps a group code to its title string resource; an unknown code returns 0.
     */
    public int getGroupName(int postion) {
        int res = 0;
        switch (showGroupCode[postion]) {
        case GROUP_CONTACT:
            res = R.string.contact_text;
            break;
        case GROUP_SMS:
            res = R.string.sms_text;
            break;
        case GROUP_MMS:
            res = R.string.mms_text;
            break;
        case GROUP_CALENDAR:
            res = R.string.calendar_text;
            break;
        case GROUP_CALLLOG:
            res = R.string.calllog_text;
            break;
        case GROUP_APP:
            res = R.string.navigation_app;
            break;
        case GROUP_APP_DATA:
            res = R.string.app_and_data;
            break;
        default:
            break;

        }
        return res;
    }

    @Override
    public long getChildId(int groupPostion, int childPostion) {
        return 0;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPostion, boolean isExpanded, View fConvertView, ViewGroup paranet) {
        View convertView = fConvertView;
        long id = getGroupId(groupPostion);
        if (convertView == null || convertView.getId() != id) {
            convertView = mInflater.inflate(getGroupRes(groupPostion), null);
        }
        // A fresh holder is built on every call and not stored on the view.
        GroupHolder grouphHolder = new GroupHolder();

        // Only app groups set an arrow view, taken from the view with id item_checkbox; for other
        // groups the holder's image stays null and the arrow step below is skipped.
        if (showGroupCode[groupPostion] == GROUP_APP || showGroupCode[groupPostion] == GROUP_APP_DATA) {
            grouphHolder.setExpandImage((ImageView) convertView.findViewById(R.id.item_checkbox));
        }

        if (grouphHolder.getExpandImage() != null) {
            if (isExpanded) {
                grouphHolder.getExpandImage().setBackgroundResource(R.drawable.v4_arrow_up_gray);
            } else {
                grouphHolder.getExpandImage().setBackgroundResource(R.drawable.v4_arrow_down_gray);
            }
        }

        initGroupView(groupPostion, convertView);

        return convertView;
    }

    /**
     * Fills the header texts and checkbox for one group row and returns the holder it built.
     */
    public NoChildGroupHolder initGroupView(int postion, View fConvertView) {
        NoChildGroupHolder noChildGroupviewHolder = new NoChildGroupHolder();
        // Returns an empty holder before any view lookup, matching the hint layout that
        // getGroupRes picks for a disabled call log.
        if (!Config.isCalllogEnabled() && showGroupCode[postion] == GROUP_CALLLOG) {
            return noChildGroupviewHolder;
        }
        noChildGroupviewHolder.rowLayout = (RelativeLayout) fConvertView.findViewById(R.id.item_row);
        noChildGroupviewHolder.groupText = (TextView) fConvertView.findViewById(R.id.item_count);
        noChildGroupviewHolder.groupSlectText = (TextView) fConvertView.findViewById(R.id.item_select_count);

        noChildGroupviewHolder.groupName = (TextView) fConvertView.findViewById(R.id.item_name);
        noChildGroupviewHolder.groupName.setText(getGroupName(postion));

        // Codes below GROUP_APP are the simple checkbox groups; the row tag stores the display
        // position that onGroupClick and oncheckedListener read, and the checkbox mirrors
        // hasCheckeds[code].
        if (showGroupCode[postion] < GROUP_APP) {
            noChildGroupviewHolder.rowLayout.setTag(Integer.valueOf(postion));
            noChildGroupviewHolder.selectCheckBox = (CheckBox) fConvertView.findViewById(R.id.item_checkbox);
            noChildGroupviewHolder.selectCheckBox.setChecked(hasCheckeds[showGroupCode[postion]]);
        } else if (showGroupCode[postion] == GROUP_APP) {
            // Shows the total item count and the selected count; a null list shows 0 for both.
            int hasCheckedcount = 0;
            if (appList == null) {
                noChildGroupviewHolder.groupText.setText(mContext.getString(R.string.app_selected, 0));
                noChildGroupviewHolder.groupSlectText.setText(mContext.getString(R.string.app_count_selected, hasCheckedcount));
            } else {
                for (LocalAppInfo appInfo : appList) {
                    if (appInfo.isSelected()) {
                        hasCheckedcount++;
                    }
                }
                noChildGroupviewHolder.groupText.setText(mContext.getString(R.string.app_selected, appList.size()));
                noChildGroupviewHolder.groupSlectText.setText(mContext.getString(R.string.app_count_selected, hasCheckedcount));
            }

            // Example: with appState DATA_LOADING and appRetryCount 0, updateAppView hides the
            // count, selected text and checkbox and shows the spinner, then this block hides the
            // spinner and shows the selected text and checkbox again while item_count stays
            // hidden. After one reloadApp the spinner stays visible.
            updateAppView(fConvertView, appState);
            if (appState == DATA_LOADING && (appRetryCount == 0)) {
                fConvertView.findViewById(R.id.item_loading).setVisibility(View.GONE);
                noChildGroupviewHolder.groupSlectText.setVisibility(View.VISIBLE);
                fConvertView.findViewById(R.id.item_checkbox).setVisibility(View.VISIBLE);
            }

        } else if (showGroupCode[postion] == GROUP_APP_DATA) {
            int hasCheckedcount = 0;
            if (appDataList == null) {
                noChildGroupviewHolder.groupText.setText(mContext.getString(R.string.app_selected, 0));
                noChildGroupviewHolder.groupSlectText.setText(mContext.getString(R.string.app_count_selected, hasCheckedcount));
            } else {
                for (LocalAppInfo appInfo : appDataList) {
                    if (appInfo.isSelected()) {
                        hasCheckedcount++;
                    }
                }
                noChildGroupviewHolder.groupText.setText(mContext.getString(R.string.app_selected, appDataList.size()));
                noChildGroupviewHolder.groupSlectText.setText(mContext.getString(R.string.app_count_selected, hasCheckedcount));
            }

            // Mirrors the app branch using appDataState and appDataRetryCount.
            updateAppView(fConvertView, appDataState);
            if (appDataState == DATA_LOADING && (appDataRetryCount == 0)) {
                fConvertView.findViewById(R.id.item_loading).setVisibility(View.GONE);
                noChildGroupviewHolder.groupSlectText.setVisibility(View.VISIBLE);
                fConvertView.findViewById(R.id.item_checkbox).setVisibility(View.VISIBLE);
            }

        }
        return noChildGroupviewHolder;
    }

    /**
     * Sets the visibility of the header parts of an app group row from a load state; the error
     * text is always reset to the root-needed string first.
     */
    private void updateAppView(View fConvertView, int state) {
        View groupText = fConvertView.findViewById(R.id.item_select_count);
        View cheCheckBox = fConvertView.findViewById(R.id.item_checkbox);
        View itemText = fConvertView.findViewById(R.id.item_count);
        View load = fConvertView.findViewById(R.id.item_loading);
        TextView tw = (TextView) fConvertView.findViewById(R.id.item_error);
        tw.setText(R.string.sdcard_backup_needroot);

        // Case order does not matter in a switch, so DATA_FINISH and any unlisted state reach the
        // default branch, which shows counts and checkbox and hides the spinner and error text.
        switch (state) {
        default:
            groupText.setVisibility(View.VISIBLE);
            cheCheckBox.setVisibility(View.VISIBLE);
            itemText.setVisibility(View.VISIBLE);
            tw.setVisibility(View.GONE);
            load.setVisibility(View.GONE);
            break;
        case DATA_LOADING:
            groupText.setVisibility(View.GONE);
            cheCheckBox.setVisibility(View.GONE);
            itemText.setVisibility(View.GONE);
            tw.setVisibility(View.GONE);
            load.setVisibility(View.VISIBLE);
            break;
        // Shows only the error text; a tap opens HowToRootActivity when OperationEnableTimer
        // reports enabled, disabling it before the launch.
        case DATA_ERROR:
            groupText.setVisibility(View.GONE);
            cheCheckBox.setVisibility(View.GONE);
            itemText.setVisibility(View.GONE);
            load.setVisibility(View.GONE);
            tw.setVisibility(View.VISIBLE);
            tw.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    if (OperationEnableTimer.isEnable()) {
                        OperationEnableTimer.disableOperation();
                        mContext.startActivity(new Intent(mContext, HowToRootActivity.class));
                    }
                }
            });

            break;
        // Hides every header part, the error text included.
        case SDCARD_ERROR:
            groupText.setVisibility(View.GONE);
            cheCheckBox.setVisibility(View.GONE);
            itemText.setVisibility(View.GONE);
            load.setVisibility(View.GONE);
            tw.setVisibility(View.GONE);
            tw.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View arg0) {
                    if (OperationEnableTimer.isEnable()) {
                        OperationEnableTimer.disableOperation();
                        mContext.startActivity(new Intent(mContext, HowToRootActivity.class));
                    }
                }
            });
                
            break;
        }
    }

    /**
     * Calls loadApp only from DATA_ERROR, but raises the retry counter on every call, which lets
     * later loading states show the spinner in initGroupView.
     */
    public void reloadApp() {
        if (appState == DATA_ERROR) {
            loadApp();
        }
        appRetryCount++;
        notifyDataSetChanged();
    }

    public void reloadAppData() {
        if (appDataState == DATA_ERROR) {
            loadAppData();
        }
        appDataRetryCount++;
        notifyDataSetChanged();
    }

    /**
     * Implemented by subclasses to fill the lists; reloadApp and reloadAppData call them only from
     * an error state.
     */
    protected abstract void loadApp();

    protected abstract void loadAppData();

    /**
     * Builds the select-all row for child 0 and an app row for every later child of the two app
     * groups; other groups return the recycled view unchanged.
     */
    @SuppressWarnings("deprecation")
    @Override
    public View getChildView(final int groupPostion, final int childPostion, boolean isLastChild, View fConvertView, ViewGroup paranet) {
        View convertView = fConvertView;
        final ChildHolder childHolder = new ChildHolder();
        if (showGroupCode[groupPostion] == GROUP_APP || showGroupCode[groupPostion] == GROUP_APP_DATA) {
            // Child 0 is the select-all row; a recycled view is reused only when its id is
            // select_all_row, and its click is handed to a SelectAllListener bound to this display
            // position.
            if (childPostion == 0) {
                if (convertView == null || convertView.getId() != R.id.select_all_row) {
                    convertView = mInflater.inflate(R.layout.v4_onekey_frist_item, null);
                }
                childHolder.appCheckBox = (CheckBox) convertView.findViewById(R.id.group_all_checkbox);
                childHolder.appCheckBox.setChecked(hasCheckAll(groupPostion));
                childHolder.itemLayout = convertView.findViewById(R.id.select_all_row);
                childHolder.itemLayout.setOnClickListener(new SelectAllListener(groupPostion, childHolder.appCheckBox));
            } else {
                // A recycled view is reused only when its id is item_layout, so a select-all row
                // is never rebound as an app row.
                if (convertView == null || convertView.getId() != R.id.item_layout) {
                    convertView = mInflater.inflate(R.layout.v4_onekey_app_item, null);
                }
                childHolder.itemLayout = convertView.findViewById(R.id.item_layout);
                childHolder.appCheckBox = (CheckBox) convertView.findViewById(R.id.app_checkbox);
                childHolder.appButton = (TextView) convertView.findViewById(R.id.app_btn);
                childHolder.appName = (TextView) convertView.findViewById(R.id.app_name);
                childHolder.appIcon = (ImageView) convertView.findViewById(R.id.app_icon);
                childHolder.appVersion = (TextView) convertView.findViewById(R.id.app_version);
                childHolder.appSize = (TextView) convertView.findViewById(R.id.app_size);
                childHolder.appDataSize = (TextView) convertView.findViewById(R.id.app_data_size);
                
                LocalAppInfo appInfo = getChild(groupPostion, childPostion);
                // Label and icon are read from the package's resources; any exception falls back
                // to the item's stored name and icon.
                try {
                    childHolder.appName.setText(appInfo.getResources().getText(appInfo.getAppInfo().labelRes));
                    childHolder.appIcon.setImageDrawable(appInfo.getResources().getDrawable(appInfo.getAppInfo().icon));
                } catch (Exception e) {
                    childHolder.appName.setText(getChild(groupPostion, childPostion).getName());
                    childHolder.appIcon.setImageDrawable(getChild(groupPostion, childPostion).getIcon(convertView.getContext()));
                }

                // The size line appends "MB" to the value from LocalAppUtils.getMBSize.
                childHolder.appVersion.setText(mContext.getResources().getString(R.string.app_recommend_version, getChild(groupPostion, childPostion).getVersionName()));
                childHolder.appSize.setText(mContext.getResources().getString(R.string.app_recommend_size, LocalAppUtils.getMBSize(getChild(groupPostion, childPostion).getSize())) + "MB");

                if (showGroupCode[groupPostion] == GROUP_APP) {
                    LocalAppInfo localinfo = appList.get(getAppPosition(childPostion));
                    // install status 1 shows the button instead of the checkbox
                    if (1 == localinfo.getInstallStatus()) {
                        childHolder.appCheckBox.setVisibility(View.GONE);
                        childHolder.appButton.setVisibility(View.VISIBLE);
                        // Clearing the listener stops taps on this row from changing its
                        // selection.
                        childHolder.itemLayout.setOnClickListener(null);
                       
                    } else {
                        // The flag is captured when the row binds; the click flips relative to it,
                        // and notifyDataSetChanged rebinds the row so the next tap sees the new
                        // value.
                        final boolean checked = localinfo.isSelected();
                        childHolder.appCheckBox.setChecked(checked);
                        childHolder.appButton.setVisibility(View.GONE);
                        childHolder.appCheckBox.setVisibility(View.VISIBLE);
                        childHolder.itemLayout.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                CheckBox checkBox = (CheckBox) v.findViewById(R.id.app_checkbox);
                                LocalAppInfo local = appList.get(getAppPosition(childPostion));
                                // Example: budget 100, total 70 and an unchecked 40 MB app give
                                // 110, which is not below 100, so a toast shows and the total
                                // drops back to 70. Deselecting is always accepted and subtracts
                                // the size.
                                selectedAppSize = !checked ? selectedAppSize + local.getMBSize() : selectedAppSize - local.getMBSize();
                                if (checked || selectedAppSize < sdcardAvailable) {
                                    appList.get(getAppPosition(childPostion)).setSelected(!checked);
                                    checkBox.setChecked(checked ? false : true);
                                } else {
                                    ToastUtil.showMessage(mContext, getSdcardFullString());
                                    selectedAppSize -= local.getMBSize();
                                }
                                hasCheckAll(groupPostion);
                                notifyDataSetChanged();
                            }
                        });
                    }
                    // App rows never show a data size.
                    childHolder.appDataSize.setVisibility(View.GONE);
                    
                } else {
                    // App-data rows share the same running total and budget as app rows; the
                    // displayed data size comes from getAppDataSize, while the budget step still
                    // uses getMBSize.
                    final boolean checked = appDataList.get(getAppPosition(childPostion)).isSelected();
                    LocalAppInfo localinfo = appDataList.get(getAppPosition(childPostion));
                    childHolder.appCheckBox.setChecked(checked);
                    childHolder.appDataSize.setVisibility(View.VISIBLE);
                    childHolder.appDataSize.setText(mContext.getString(R.string.app_data_size_text, Devices.toLargeUnit(localinfo.getAppDataSize().longValue(), 2)));
                    
                    childHolder.itemLayout.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            CheckBox checkBox = (CheckBox) v.findViewById(R.id.app_checkbox);
                            LocalAppInfo local = appDataList.get(getAppPosition(childPostion));
                            selectedAppSize = !checked ? selectedAppSize + local.getMBSize() : selectedAppSize - local.getMBSize();
                            if (checked || selectedAppSize < sdcardAvailable) {
                                appDataList.get(getAppPosition(childPostion)).setSelected(!checked);
                                checkBox.setChecked(checked ? false : true);
                            } else {
                                ToastUtil.showMessage(mContext, getSdcardFullString());
                                selectedAppSize -= local.getMBSize();
                            }
                            hasCheckAll(groupPostion);
                            notifyDataSetChanged();
                        }
                    });
                }
            }
        }
        return convertView;
    }
    
    /**
     * Subclasses can override this to show a different out-of-space message.
     */
    protected int getSdcardFullString(){
        return R.string.sdcard_not_enough_space;
    }

    /**
     * Sums getMBSize over the selected items of a list; a null list gives 0.
     */
    private double selectedSizeOf(List<LocalAppInfo> list) {
        double size = 0;
        if (list != null) {
            for (LocalAppInfo info : list) {
                if (info.isSelected()) {
                    size += info.getMBSize();
                }
            }
        }
        return size;
    }

    /**
     * Returns null when the list is null; otherwise a new list of the selected items in list
     * order, empty when none are selected.
     */
    public List<AppInfo> getSelectedAppData() {
        if (appDataList == null) {
            return null;
        }
        List<AppInfo> selectedAppData = new ArrayList<AppInfo>();
        for (LocalAppInfo app : appDataList) {
            if (app.isSelected()) {
                selectedAppData.add(app);
            }
        }
        return selectedAppData;
    }

    /**
     * Same contract as getSelectedAppData, applied to appList.
     */
    public List<AppInfo> getSelectedApp() {
        if (appList == null) {
            return null;
        }
        List<AppInfo> selectedApp = new ArrayList<AppInfo>();
        for (LocalAppInfo app : appList) {
            if (app.isSelected()) {
                selectedApp.add(app);
            }
        }
        return selectedApp;
    }
    
    /**
     * Recomputes the two app flags from the item selections before returning; the returned array
     * is the field itself, so a caller's changes reach the adapter.
     */
    public boolean[] getHasChecked(){
        List<AppInfo> selectedApp = getSelectedApp();
        if(selectedApp != null && selectedApp.size() > 0){
            hasCheckeds[GROUP_APP] = true;
        }else{
            hasCheckeds[GROUP_APP] = false;
        }
        
        List<AppInfo> selectedAppData = getSelectedAppData();
        if(selectedAppData != null && selectedAppData.size() > 0){
            hasCheckeds[GROUP_APP_DATA] = true;
        }else{
            hasCheckeds[GROUP_APP_DATA] = false;
        }
        
        return hasCheckeds;
    }

    /**
     * True when any group flag is set after getHasChecked refreshes the app flags, or when any app
     * item is selected.
     */
    public boolean isItemSelected() {
        boolean[] haChecked = getHasChecked();
        for (boolean cheked : haChecked) {
            if (cheked) {
                return true;
            }
        }
        if (appList != null) {
           for(LocalAppInfo info : appList){
               if(info.isSelected()){
                   return true;
               }
           }
        }
        return false;
    }
    
    /**
     * Clears every item and all seven group flags; selectedAppSize is left unchanged.
     */
    public void clearCheckState(){
        selectAppChange(false);
        if (appDataList != null) {
            for (LocalAppInfo app : appDataList) {
                app.setSelected(false);
            }
        }
        hasCheckeds = new boolean[] { false, false, false, false, false, false, false };
        notifyDataSetChanged();
    }

    /**
     * Same toggle as oncheckedListener, but it finds item_row inside the given root; initGroupView
     * sets that tag only on rows for codes below GROUP_APP.
     */
    public void onGroupClick(View viewRoot) {
        View view = viewRoot.findViewById(R.id.item_row);
        if (view.getTag() instanceof Integer) {
            Integer _pos = (Integer) view.getTag();
            if (_pos != null) {
                int groupPostion = showGroupCode[_pos];
                hasCheckeds[groupPostion] = !hasCheckeds[groupPostion];
            }
        }

        notifyDataSetChanged();
    }

    /**
     * Selected app data comes first, then selected apps not already present by equals, so an item
     * selected in both lists appears once, at its data position.
     */
    public List<AppInfo> getSelectedAppAndData() {
        List<AppInfo> infos = new ArrayList<AppInfo>();
        List<AppInfo> appDatas = getSelectedAppData();
        if (appDatas != null) {
            infos.addAll(appDatas);
        }
        List<AppInfo> apps = getSelectedApp();
        if (apps == null) {
            return infos;
        }
        for (AppInfo appinfo : apps) {
            if (!infos.contains(appinfo)) {
                infos.add(appinfo);
            }
        }
        return infos;
    }

    /**
     * Holds the views of one group row; initGroupView fills and returns a new one on each call.
     */
    protected static class NoChildGroupHolder {
        private TextView groupName;
        private TextView groupText;
        private TextView groupSlectText;
        private CheckBox selectCheckBox;
        private RelativeLayout rowLayout;

        public TextView getGroupName() {
            return groupName;
        }

        public void setGroupName(TextView groupName) {
            this.groupName = groupName;
        }

        public RelativeLayout getRowLayout() {
            return rowLayout;
        }

        public void setRowLayout(RelativeLayout rowLayout) {
            this.rowLayout = rowLayout;
        }

        public CheckBox getSelectCheckBox() {
            return selectCheckBox;
        }

        public void setSelectCheckBox(CheckBox selectCheckBox) {
            this.selectCheckBox = selectCheckBox;
        }

        public TextView getGroupText() {
            return groupText;
        }

        public void setGroupText(TextView groupText) {
            this.groupText = groupText;
        }

        public TextView getGroupSlectText() {
            return groupSlectText;
        }

        public void setGroupSlectText(TextView groupSlectText) {
            this.groupSlectText = groupSlectText;
        }

    }

    /**
     * Views of one child row, built fresh on each getChildView call.
     */
    protected static class ChildHolder {
        private CheckBox appCheckBox;
        private TextView appButton;
        private TextView appName;
        private ImageView appIcon;
        private TextView appVersion;
        private TextView appSize;
        public TextView appDataSize;
        private View itemLayout;

    }

    /**
     * Holds the expand arrow of a group row; it stays null for groups without children.
     */
    public static class GroupHolder {

        private ImageView expandImage;

        public void setExpandImage(ImageView expandImage) {
            this.expandImage = expandImage;
        }

        public ImageView getExpandImage() {
            return expandImage;
        }

    }

    /**
     * Handles a tap on a select-all row, bound to the group's display position and the row's
     * checkbox.
     */
    protected class SelectAllListener implements View.OnClickListener {

        private int groupPostion;
        private CheckBox checkBox;

        public SelectAllListener(int groupPostion, CheckBox checkBox) {
            this.checkBox = checkBox;
            this.groupPostion = groupPostion;
        }

        @Override
        public void onClick(View arg0) {
            // Select-all recounts this group on top of the other group's selected sizes, and a full
            // deselect leaves only the other group's sizes in the total.
            double previousSize = selectedAppSize;
            selectedAppSize = selectedSizeOf(showGroupCode[groupPostion] == GROUP_APP ? appDataList : appList);
            // When all items are already selected, the group is deselected; the total set on the
            // line above already leaves this group out.
            if (hasCheckAll(groupPostion)) {
                selectChange(groupPostion, false);
            } else {
                if (showGroupCode[groupPostion] == GROUP_APP) {
                    // Sums every item, selected or not. If the total reaches the budget, nothing
                    // is selected and the total is restored. For example, with a 90 MB budget and apps
                    // of 50 and 40 MB, the total hits 90, which is at least 90, so the select-all
                    // is refused.
                    for (LocalAppInfo info : appList) {
                        selectedAppSize += info.getMBSize();
                        if (selectedAppSize >= sdcardAvailable) {
                            selectedAppSize = previousSize;
                            ToastUtil.showMessage(mContext, getSdcardFullString());
                            return;
                        }
                    }
                } else if (showGroupCode[groupPostion] == GROUP_APP_DATA) {
                    for (LocalAppInfo info : appDataList) {
                        selectedAppSize += info.getMBSize();
                        if (selectedAppSize >= sdcardAvailable) {
                            selectedAppSize = previousSize;
                            ToastUtil.showMessage(mContext, getSdcardFullString());
                            return;
                        }
                    }
                }
                // Reached only when the whole group fits, so selectedAppSize now holds the other
                // group's selected total plus every item of this one.
                selectChange(groupPostion, true);
            }
            // Syncs the checkbox with the resulting state, which stays unchanged when the
            // select-all was refused.
            checkBox.setChecked(hasCheckAll(groupPostion));
            notifyDataSetChanged();
        }
    }
    /**
     * With update false the state is stored without a redraw, so several changes can share one
     * notifyDataSetChanged.
     */
    public void setAppState(int state, boolean update) {
        this.appState = state;
        if (update) {
            notifyDataSetChanged();
        }
    }

    public int getAppState() {
        return appState;
    }

    public void setAppDataState(int state, boolean update) {
        this.appDataState = state;
        if (update) {
            notifyDataSetChanged();
        }
    }

    public int getAppDataState() {
        return appDataState;
    }
    
    /**
     * Returns true for null, empty or a parsed value below 1: "0" gives true, "5" gives false, and
     * non-numeric text makes Integer.parseInt throw NumberFormatException.
     */
    public boolean isLessEqualZero(String str) {
        if (str == null || str.length() == 0 || Integer.parseInt(str) < 1) {
            return true;
        }
        return false;
    }

}
