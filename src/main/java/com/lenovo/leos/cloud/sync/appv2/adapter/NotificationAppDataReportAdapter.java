/*
 * Data-report variant of NotificationAppReportAdapter: status 5 shows a gray success text, status
 * 1 shows an enabled open button, and every other status, including 2, shows a red failure text
 * with no install button. updataChange does nothing here, so the list stays exactly as set, with
 * no install checks and no removal.
 */
package com.lenovo.leos.cloud.sync.appv2.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import com.lenovo.leos.cloud.lcp.task.apptask.NotificationAppInfo;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.appv2.view.AppItemViewHolder;

public class NotificationAppDataReportAdapter extends NotificationAppReportAdapter {
	
	public NotificationAppDataReportAdapter(Context context) {
		super(context);
	}

	@Override
	protected void setAppStatus(NotificationAppInfo info, AppItemViewHolder viewHolder) {
		int status = info.getInstallStatus();
		viewHolder.getCheckbox().setVisibility(View.GONE);
		viewHolder.getButton().setVisibility(View.GONE);
		viewHolder.getStatus().setVisibility(View.GONE);
		switch (status) {
		case 5:
			viewHolder.getStatus().setTextColor(Color.GRAY);
			viewHolder.getStatus().setText(context.getString(R.string.app_installed_success));
			viewHolder.getStatus().setVisibility(View.VISIBLE);
			break;
		case 1:
			viewHolder.getButton().setText(context.getString(R.string.app_open));
			viewHolder.getButton().setEnabled(true);
			viewHolder.getButton().setVisibility(View.VISIBLE);
			break;
		default:
			viewHolder.getStatus().setTextColor(Color.RED);
			viewHolder.getStatus().setText(context.getString(R.string.app_installed_fail));
			viewHolder.getStatus().setVisibility(View.VISIBLE);
			break;
		}
	}
        
    @Override
    public void updataChange() {
        
    }
}
