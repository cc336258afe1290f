/*
 * Backup version of the grouped app list: apps that can be backed up show a checkbox, and the rest
 * are marked as already backed up and cannot be selected. Section headers assume the passNum
 * invalid apps sit at the end of the list.
 */
package com.lenovo.leos.cloud.sync.appv2.adapter;

import android.content.Context;
import android.view.View;

import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppStatus;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.appv2.view.AppGroupHolder;

import java.util.List;

/**
 * 仅用于app的backup的二级列表适配器
 */
public class AppBackupGroupListAdapter extends AppGroupListAdapter {
    public AppBackupGroupListAdapter(Context context, List<AppInfo> apps,
                                     SelectCountChangeListener countChangeListener, int passNum) {
        super(context, apps, countChangeListener,passNum);
    }


    @Override
    protected void initItemBar(AppGroupHolder holder, AppInfo info, int position) {
        // With 10 apps and passNum 3, the backup header shows at position 0 and the
        // already-backed-up header at position 7; with passNum 10 only the second header appears,
        // at position 0.
        if (isFirstItemForBackup(position)) {
            holder.getItemBar().setText(R.string.app_list_bar_backup);
            holder.getItemBar().setVisibility(View.VISIBLE);
        } else if (isFirstItemForAlreadyBackup(position)) {
            holder.getItemBar().setText(R.string.app_list_bar_already_backup);
            holder.getItemBar().setVisibility(View.VISIBLE);
        } else {
            holder.getItemBar().setVisibility(View.GONE);
        }
    }

    @Override
    protected void initSelectView(AppGroupHolder holder, AppInfo info) {
        if (isValid(info)) {
            holder.getCheckbox().setVisibility(View.VISIBLE);
            holder.getButton().setVisibility(View.GONE);
            holder.getStatus().setVisibility(View.GONE);
        } else {
            // Invalid apps are forced unselected and unselectable, and show a status text in place
            // of the checkbox.
            info.setSelected(false);
            info.setSelectable(false);
            holder.getStatus().setVisibility(View.VISIBLE);
            holder.getCheckbox().setVisibility(View.GONE);
            holder.getButton().setVisibility(View.GONE);
            holder.getStatus().setText(R.string.already_backup);

        }
        // Set even when the checkbox is hidden, because recycled rows carry over the state of an
        // earlier item.
        holder.getCheckbox().setChecked(info.isSelected());
    }

    private boolean isFirstItemForAlreadyBackup(int position) {
        // With passNum 0 this equals apps.size(), a position never passed in, so no
        // already-backed-up header is shown.
        return position == apps.size() - passNum;
    }

    private boolean isFirstItemForBackup(int position) {
        return apps.size() != passNum && position == 0;
    }

    @Override
    protected boolean isValid(AppInfo info) {
        // Only NOT_EXISTS and EXISTS count as valid; any other status makes the app unselectable
        // here.
        return info.getAppStatus() == AppStatus.NOT_EXISTS
                || info.getAppStatus() == AppStatus.EXISTS;
    }
}
