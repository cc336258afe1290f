/*
 * Abstract base for app list adapters that hold passNum non-selectable items next to the
 * selectable ones. getView reuses or inflates a row holder, then calls the item-bar hook, the
 * shared initView and the selection hook in that order on each bind. Single toggles and select-all
 * skip invalid items, and counts reported to the listener leave the passNum invalid items out.
 */
package com.lenovo.leos.cloud.sync.appv2.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.appv2.view.AppGroupHolder;

import java.util.List;

/**
 * 针对app2,带二级列表的adapter基类
 */
public abstract class AppGroupListAdapter extends AppListAdapter {
    /**
     * Taken as given from the caller; getValidCount is apps.size() minus this, so 10 apps with
     * passNum 3 gives 7.
     */
    protected int passNum = 0;//标识无效数据的个数

    public AppGroupListAdapter(Context context, List<AppInfo> apps,
                               SelectCountChangeListener countChangeListener, int passNum) {
        super(context, apps, countChangeListener);
        this.passNum = passNum;
    }


    @Override
    public int getValidCount() {
        return apps.size() - getInValidCount();
    }

    public int getInValidCount() {
        return passNum;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AppInfo info = apps.get(position);
        AppGroupHolder holder = null;
        // Rows are recycled: a new row is inflated with its holder stored as the tag, otherwise
        // the tag's holder is reused.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.v4_app_list_item_g, parent, false);
            holder = new AppGroupHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (AppGroupHolder) convertView.getTag();
        }
        initItemBar(holder, info, position);
        initView(holder, info);
        initSelectView(holder, info);
        return convertView;
    }

    protected abstract void initItemBar(AppGroupHolder holder, AppInfo info, int position);

    protected abstract void initSelectView(AppGroupHolder holder, AppInfo info);

    protected abstract boolean isValid(AppInfo info);

    @Override
    public void changeSelection(int position) {
        AppInfo appInfo = apps.get(position);
        // Taps on invalid items are ignored, so they can never become selected.
        if (isValid(appInfo)) {
            super.changeSelection(position);
        }
    }

    @Override
    public void selectAll(boolean isSelect) {
        // When every item is invalid, the listener gets 0 and 0 and the method returns without
        // touching the items or refreshing the list.
        if (apps.size() == getInValidCount()) {
            countChangeListener.onCountChange(0, 0);
            return;
        }
        int selectCount = 0;
        // With 10 apps of which 3 are invalid, selecting all gives selectCount 7 and reports 7 of
        // 7; clearing reports 0 of 7.
        for (AppInfo info : apps) {
            if (isValid(info)) {
                info.setSelected(isSelect);
                if (isSelect)
                    selectCount++;
            } else {
                info.setSelected(false);
            }
        }
        this.selectCount = selectCount;
        countChangeListener.onCountChange(this.selectCount, this.getValidCount());
        //按下全选时调用mOnCheckListener
        if (mOnCheckListener != null) {
            mOnCheckListener.onCheck();
        }

        // Redraws every row so the checkboxes match the new selection.
        this.notifyDataSetChanged();
    }
}
