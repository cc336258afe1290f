/*
 * Shows cloud app groups in a list where each row holds up to four apps, so the adapter's
 * positions are rows, not apps. setData flattens the groups, computes per-group row counts with
 * updateCountInfo and derives the selection count. getView then maps a row position back to a
 * group and a row, reports a show event once per app per data load, and binds the cells. Selection
 * is stored on each CloudAppInfo, while selectCount is kept in step by the click listener,
 * selectAll and clear, which pass each change with the app total to the SelectCountChangeListener.
 */
package com.lenovo.leos.cloud.sync.appv2.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.lenovo.base.lib.LogHelper;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppStatus;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.CloudAppGroupInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.CloudAppInfo;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.appv2.util.icon.AsyncImageLoader;
import com.lenovo.leos.cloud.sync.appv2.view.AppRestoreLineViewHolder;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.v5track.V5TraceEx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class AppV5ListAdapter extends BaseAdapter {

    private static final int STYLE_DEFAULT = 0;
    public static final int STYLE_V52 = 1;

    protected List<CloudAppGroupInfo> appGroups;

    protected OnCheckListener mOnCheckListener;

    protected Context mContext;

    protected Bitmap iconHolder;

    /**
     * Changed by one on each click rather than recounted; only setData and selectAll set it from
     * the actual data.
     */
    protected int selectCount;//选中计数

    protected SelectCountChangeListener countChangeListener;

    /**
     * Rows needed by each group, in group order; every row position is resolved against this list.
     */
    private List<Integer> lineCountList = new ArrayList<Integer>();

    /**
     * Number of apps across all groups, reported together with selectCount.
     */
    private int totalCount = 0;

    private int appPerLine = 4; // 每行显示的app数;

    private int viewResId = R.layout.v5_app_restore_line;

    private List<CloudAppInfo> appList = new ArrayList<CloudAppInfo>();
    /**
     * Maps a package name to a Boolean telling whether its show event has been sent; showAppInfo
     * unboxes the value, so every displayed package needs an entry.
     */
    private HashMap<String, Object> appMap = new HashMap<String, Object>();

    public AppV5ListAdapter (Context context,List<CloudAppGroupInfo> appGroups, SelectCountChangeListener listener, int style) {
        this(context, appGroups, listener);
    }
    public AppV5ListAdapter (Context context,List<CloudAppGroupInfo> appGroups, SelectCountChangeListener listener) {
        this.mContext = context;
        this.countChangeListener = listener;
        // Decoded once and handed to the image loader as the placeholder for every icon while it
        // loads.
        iconHolder = BitmapFactory.decodeResource(this.mContext.getResources(), R.drawable.v4_default_icon);
        setData(appGroups);
    }


    public void setData(List<CloudAppGroupInfo> appGroups) {
        // A null list is ignored, and the previous data, counts and selection stay as they were.
        if (appGroups != null) {
            this.appGroups = appGroups;

            updateCountInfo();
            // 先更新CountInfo，再统计已选中的数量；
            selectCount = getSelectedApps().size();

            // The flattened list only seeds appMap; each package in the new data is reset to not
            // shown, so a reload reports show events again.
            appList.clear();
            for(int i=0;i < appGroups.size();i++) {
                appList.addAll(appGroups.get(i).getAppList());
            }
            for (int i = 0;i<appList.size();i++) {
                AppInfo appInfo = appList.get(i);
                appMap.put(appInfo.getPackageName(), false);
            }
        }
    }

    private void updateCountInfo() {
        lineCountList.clear();
        totalCount = 0;
        if (appGroups != null) {
            for (CloudAppGroupInfo group : appGroups) {
                // Ceiling division: a group of 9 apps with 4 per line gives (9 + 3) / 4 = 3 rows,
                // and an empty group gives 0 rows.
                lineCountList.add((group.getAppList().size() + appPerLine - 1) / appPerLine);
                totalCount += group.getAppList().size();
            }
        }
    }

    public int getSelectCount() {
        return selectCount;
    }

    /**
     * Rebuilt on every call by walking all groups, so the result is in group order, then list
     * order.
     */
    public List<AppInfo> getSelectedApps() {
        List<AppInfo> list = new ArrayList<AppInfo>();
        if (appGroups != null) {
            for (CloudAppGroupInfo group : appGroups) {
                for (CloudAppInfo item : group.getAppList()) {
                    if (item.isSelected()) {
                        list.add(item);
                    }
                }
            }
        }
        return list;
    }

    public void checkSelectCount() {
        // Posts the listener call to the UI thread, so this method can be called from another
        // thread.
        ThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifySelectCountChanged();
            }
        });
    }

    /**
     * appGroups must be non-null here, so setData must first have received a list. Selecting all
     * sets selectCount to the number of apps.
     */
    public void selectAll(boolean isSelected) {
        int count = 0;
        for (CloudAppGroupInfo group : appGroups) {
            for (CloudAppInfo item : group.getAppList()) {
                item.setSelected(isSelected);
                count++;
            }
        }
        if (isSelected) {
            selectCount = count;
        } else {
            selectCount = 0;
        }
        if (mOnCheckListener != null) {
            mOnCheckListener.onCheck();
        }
        notifySelectCountChanged();

        // Redraws the rows so that every checkbox shows the new state.
        super.notifyDataSetChanged();
    }

    /**
     * Sum of all rows; for example, groups of 9 and 5 apps give 3 + 2 = 5 rows.
     */
    public int getCount() {
        int count = 0;
        for (Integer c : lineCountList) {
            count += c;
        }
        return count;
    }

    public Object getItem(int position) {
        // A row spans several apps, so no single item is returned.
        return null;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View v, ViewGroup parent) {
        AppRestoreLineViewHolder holder = null;
        if (v == null) {
            v = LayoutInflater.from(mContext).inflate(viewResId, parent, false);
            holder = new AppRestoreLineViewHolder(v, onItemClickListener, appPerLine);
            v.setTag(holder);
        } else {
            holder = (AppRestoreLineViewHolder) v.getTag();
        }
        // Runs on every bind before the cells are filled, but appMap limits each app to one
        // report.
        showAppInfo(position);
        initView(position, holder);
        return v;
    }

    /**
     * Entries past the end of the row's group end the loop. Each package must already be in
     * appMap, or unboxing its flag throws.
     */
    private void showAppInfo(int position) {
        // Turns the row position into a group and a row within it. With rows [3, 2], position 4
        // passes group 0 (4 - 3 = 1) and stops at group 1 because 1 - 2 < 0, giving row 1 of group
        // 1, which holds apps 4 to 7. A position at or past getCount runs off lineCountList and
        // throws.
        int groupIndex = 0;
        while (position - lineCountList.get(groupIndex) >= 0) {
            position -= lineCountList.get(groupIndex);
            groupIndex++;
        }
        List<CloudAppInfo> currList = appGroups.get(groupIndex).getAppList();
        for (int i = position*appPerLine; i < (position+1)*appPerLine; i++) {
            if (i >= currList.size()) {
                break;
            }
            if (!(Boolean)appMap.get(currList.get(i).getPackageName())) {
                V5TraceEx.INSTANCE.contentShowEventApp("__CONTENT_APP6.5__", "Reapp", "App", "App_add", getAppInfo(currList.get(i)));
                appMap.put(currList.get(i).getPackageName(), true);
            }
        }
    }

    /**
     * Builds the event payload as package:code; for example, an app with no status gives name:1.
     */
    private String getAppInfo(CloudAppInfo info) {
        StringBuilder sb = new StringBuilder();
        sb.append(info.getPackageName());
        sb.append(":");
        String status = getAppStatus(info.getAppStatus());
        sb.append(status);
        return sb.toString();
    }


    /**
     * Maps a status to its event code: null gives "1", either not-installed status gives "2", and
     * any other status gives "3".
     */
    private String getAppStatus(AppStatus status) {
        if (status == null) {
            return "1";
        }
        if (status == AppStatus.NOT_INSTALL || status == AppStatus.LOCAL_NOT_INSTALL) {
            return "2";
        } else {
            return "3";
        }
    }


    private void notifySelectCountChanged() {
        if (countChangeListener != null) {
            countChangeListener.onCountChange(selectCount, totalCount);
        }
    }

    protected void initView(int position, AppRestoreLineViewHolder holder) {
        // 先算出所在的组及组内的行号;
        int groupIndex = 0;
        // Same row-to-group walk as in showAppInfo; afterwards position is the row within the
        // group.
        while (position - lineCountList.get(groupIndex) >= 0) {
            position -= lineCountList.get(groupIndex);
            groupIndex++;
        }
        int index = position * appPerLine;

        List<CloudAppInfo> currList = appGroups.get(groupIndex).getAppList();

        // 每一组塞第一个line的时候总是显示标题
        if (position == 0) {
            holder.mGropTitle.setVisibility(View.VISIBLE);
            holder.groupTitle.setText(appGroups.get(groupIndex).getTitle());
        } else {
            holder.mGropTitle.setVisibility(View.GONE);
        }

        int i = 0;
        for (i = 0; i < appPerLine; i++) {
            int childIndex = index + i;
            if (childIndex >= currList.size()) {
                break;
            }
            // Each cell carries its group and list index as tags, so the one shared click listener
            // can find the app.
            holder.layout[i].setVisibility(View.VISIBLE);
            holder.layout[i].setTag(R.id.group_index, groupIndex);
            holder.layout[i].setTag(R.id.list_index, childIndex);
            CloudAppInfo appInfo = appGroups.get(groupIndex).getAppList().get(childIndex);
            LogHelper.d("Appinstallact", "Appinstallact-onResumepkname="+holder.icon[i].getTag());
            String iconFlag = appInfo.getPackageName() + "#" + appInfo.getVersion();
            // The icon tag holds package#version. A recycled cell that already shows the same app
            // skips the reload, and a different app starts a new async load with the placeholder.
            if (!iconFlag.equals(holder.icon[i].getTag())) {
                holder.icon[i].setTag(appInfo.getPackageName() + "#" + appInfo.getVersion());
                AsyncImageLoader.getInstance(mContext).loadImage(appInfo, holder.icon[i], iconHolder);
            }
            holder.name[i].setText(appInfo.getName());
            holder.checkbox[i].setChecked(appInfo.isSelected());
        }
        // Unused cells in a group's short last row are made INVISIBLE rather than GONE, so they
        // still take up their space in the row.
        for (; i < appPerLine; i++) {
            holder.layout[i].setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Shared by every cell. It flips the tapped app's selection and moves selectCount by one; the
     * guard keeps the count from going below zero.
     */
    private View.OnClickListener onItemClickListener = new View.OnClickListener() {

        public void onClick(View v) {
            int groupIndex = (Integer) v.getTag(R.id.group_index);
            int index = (Integer) v.getTag(R.id.list_index);
            CloudAppInfo item = appGroups.get(groupIndex).getAppList().get(index);
            item.setSelected(!item.getSelected());
            if (item.isSelected()) {
                selectCount++;
            } else if (selectCount > 0) {
                selectCount--;
            }
            // Expects the cell's plain tag to be the row holder and its line_position tag to be
            // the cell's column in that row.
            AppRestoreLineViewHolder holder = (AppRestoreLineViewHolder) v.getTag();
            holder.checkbox[(Integer) v.getTag(R.id.line_position)].setChecked(item.isSelected());
            // onCheck fires only when the app becomes selected, not when it is cleared.
            if (mOnCheckListener != null) {
                if (item.getSelected()) {
                    mOnCheckListener.onCheck();
                }
            }
            notifySelectCountChanged();
        }
    };


    /**
     * Empties the caller's own list, since appGroups is the list given to setData, then resets the
     * counts and reports 0 of 0 to the listener.
     */
    public void clear() {
        if (null != appGroups) {
            appGroups.clear();
            updateCountInfo();
            selectCount = 0;
            notifySelectCountChanged();
        }
        super.notifyDataSetChanged();
    }

    public void setOnCheckListener(OnCheckListener l) {
        mOnCheckListener = l;
    }

}
