/*
 * Specializes the grouped list for restoring by choosing section bars and row controls from each
 * app's AppStatus. Bar positions assume the list is ordered with restorable apps first, then
 * passNum already restored apps, then invalidAppNum apps at the end. Rows that cannot be restored
 * are unchecked and made unselectable each time they are bound.
 */
package com.lenovo.leos.cloud.sync.appv2.adapter;

import android.content.Context;
import android.view.View;

import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppStatus;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.appv2.view.AppGroupHolder;

import java.util.List;

public class AppRestoreGroupListAdapter extends AppGroupListAdapter {

    /**
     * Size of the final block of rows, counted from the end of the list.
     */
    private int invalidAppNum; //已存在不能恢复的数目

    public AppRestoreGroupListAdapter(Context context, List<AppInfo> appList,
            SelectCountChangeListener countChangeListener, int passNum, int invalidAppNum) {
        super(context, appList, countChangeListener, passNum);
        this.invalidAppNum = invalidAppNum;
    }

    @Override
    public int getInValidCount() {
        // For example, passNum 2 and invalidAppNum 3 give 5 rows that cannot be restored.
        return passNum + invalidAppNum ;
    }

    @Override
    protected void initItemBar(AppGroupHolder holder, AppInfo app, int position) {
        // With 10 apps, passNum 2 and invalidAppNum 3, bars appear at positions 0, 5 and 7. The
        // first matching check wins.
        if (isFirstItemForRestore(position)) {
                holder.getItemBar().setText(R.string.app_list_bar_restore);
                holder.getItemBar().setVisibility(View.VISIBLE);
        }  else if (isFirstItemForAlreadyRestore(position)) {
                holder.getItemBar().setText(R.string.app_list_bar_already_restore);
                holder.getItemBar().setVisibility(View.VISIBLE);
        } else if (isFirstItemForError(position)) {
            holder.getItemBar().setText(R.string.app_list_bar_not_compatible);
            holder.getItemBar().setVisibility(View.VISIBLE);
        } else {
            holder.getItemBar().setVisibility(View.GONE);
        }
    }

    @Override
    protected void initSelectView(AppGroupHolder holder, AppInfo app) {

        // Only rows passing isValid keep a checkbox; every other row loses its selection on each
        // bind.
        if (isValid(app)) {  //可恢复
            holder.getCheckbox().setVisibility(View.VISIBLE);
            holder.getButton().setVisibility(View.GONE);
            holder.getStatus().setVisibility(View.GONE);
        } else if (isInstalled(app)) { //不可恢复
            app.setSelected(false);
            app.setSelectable(false);
            holder.getStatus().setVisibility(View.VISIBLE);
            holder.getCheckbox().setVisibility(View.GONE);
            holder.getButton().setVisibility(View.GONE);
            holder.getStatus().setText(R.string.already_resotre);
        } else {
            app.setSelected(false);
            app.setSelectable(false);
            holder.getCheckbox().setVisibility(View.GONE);
            holder.getButton().setVisibility(View.GONE);
            holder.getStatus().setVisibility(View.GONE);
        }
        // The checkbox is synced even when hidden, so a recycled row does not show a stale check.
        holder.getCheckbox().setChecked(app.isSelected());
    }

    //显示LIST BAR条件
    private boolean isFirstItemForRestore(int position) { //第一项
        // No restore bar is shown when every row is in the two trailing blocks.
        return apps.size() != getInValidCount() && position == 0;
    }
    private boolean isFirstItemForAlreadyRestore(int position) { //第一个已恢复项
        // Needs passNum above 0, so an empty middle block gets no bar.
        return position == apps.size() - getInValidCount() && passNum > 0;
    }
    private boolean isFirstItemForError(int position) {
        return position == apps.size() - invalidAppNum;
    }
    //是否可选
    @Override
    protected boolean isValid(AppInfo app) {
        // Selectable only for NOT_INSTALL or NEW_VERSION.
        return app.getAppStatus() == AppStatus.NOT_INSTALL
                || app.getAppStatus() == AppStatus.NEW_VERSION;
    }
    //是否已恢复
    protected boolean isInstalled(AppInfo app) {
        // True for NOT_EXISTS or NOT_COMPATIBLE; initSelectView shows the already_resotre text for
        // these rows.
        return app.getAppStatus() == AppStatus.NOT_EXISTS
                || app.getAppStatus() == AppStatus.NOT_COMPATIBLE;
    }

}
