/*
 * Shared base for the app-regain pages. It marks the page as not a backup page, sends task and
 * context lookups to the regain task holder, and reacts to install outcomes. As an Observer,
 * update() gets install news either as a String[] package broadcast or as a Bundle install result.
 * Both paths mark the package in the holder's regain context and refresh the adapter. Bundle
 * results also show a toast on the UI thread.
 */
package com.lenovo.leos.cloud.sync.app.fragment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.app.NewIconCache;
import com.lenovo.leos.cloud.sync.app.biz.AppContext;
import com.lenovo.leos.cloud.sync.app.layout.ListItem;
import com.lenovo.leos.cloud.sync.app.layout.ListItemLayout;
import com.lenovo.leos.cloud.sync.app.task.AppTaskHolder;
import com.lenovo.leos.cloud.sync.app.utils.Toasts;
import com.lenovo.leos.cloud.sync.common.util.Devices;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;

import java.util.Observable;
import java.util.Observer;

public abstract class BaseRaginFragment extends BaseFragment implements Observer {

	public BaseRaginFragment() {
        // UnBackupListFragment sets this flag to true; every page built on this class keeps it
        // false.
        isBackup = false;
    }

	/**
	 * 设置确认下载/覆盖云备份对话框的提示消息.
	 */
	@Override
	protected String getNetworkConfirmMessage() {
		// The recovery action label is formatted into the suggestion string as its argument.
		return getString(R.string.regain_app_suggestion, getString(R.string.action_recovery));
	}

	@Override
	protected AppTaskHolder getHolder() {
		return AppTaskHolder
				.getRegainTaskHolder();
	}

	@Override
	protected AppContext getAppContext() {
        // This goes through getHolder(), so a subclass that overrides getHolder also changes which
        // app context is returned here.
        return getHolder().getAppContext();
	}

	@Override
	protected int getListItemStateResId() {
		return R.array.app_regain_states;
	}
	
	/**
	 * The mark call returns the regain context, so the adapter refresh chains onto it; install
	 * failure and download use the same pattern.
	 */
	protected void onInstalled(String pn) {
        holder.getRegainContext().markAppInstalled(pn).notifyAdapterDataChanged(adapter);
	}
	
	protected void onInstallFail(String pn) {
        holder.getRegainContext().markAppInstallFail(pn).notifyAdapterDataChanged(adapter);
    }
	
	protected void onAppDownloaded(String pn) {
        holder.getRegainContext().markAppDownloaded(pn).notifyAdapterDataChanged(adapter);
	}

    @Override
    protected Handler getIconUpdateHandler() {
        // A new Handler is built on each call, and with the no-argument constructor it binds to
        // the looper of the calling thread; messages with any other what value are ignored.
        return new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // icon loaded for a list item
                if (msg.what == NewIconCache.ID_ICON_UPDATE) {
                    ListItem item = (ListItem)msg.obj;
                    ListItemLayout.findAndUpdate(mListView, item);
                }
            }
            
        };
    }

	@Override
	public void update(Observable observable, Object data) {
		// Anything that is not a Bundle is treated as a String[] of action and package name; null
		// casts to null and is skipped by the length check before returning.
		if (data == null || !(data instanceof Bundle)) {
			String[] appInfo = (String[]) data;
			if (appInfo != null && appInfo.length == 2) {
				String action = appInfo[0];
				if (TextUtils.equals(
						Intent.ACTION_PACKAGE_ADDED, action) || TextUtils.equals(
						Intent.ACTION_PACKAGE_REPLACED, action)) {
					String pn = appInfo[1];
					onInstalled(pn);
					// Only ADDED or REPLACED actions count as installed, and only then does
					// Devices.recycleAppFileSpace run for that package.
					Devices.recycleAppFileSpace(pn);
				}
			}
			
			return;
		}
		// The context is captured now, before posting, and the runnable later uses it for the
		// toast.
		final Context context = getActivity();
		final String pn = ((Bundle) data).getString("packageName");
		final String desc = ((Bundle) data)
				.getString("resultDescription");

		ThreadUtil.runOnUiThread(new Runnable() {
			public void run() {
				int msg = 0;
				int duration = 0;
				// Only success sets duration to 1. Invalid APK gets its own message, while a
				// conflicting provider and any other description share the generic failure
				// message; every failure marks the package as failed.
				if ("INSTALL_SUCCEEDED".equals(desc)) {
					msg = R.string.app_installed_success;
					duration = 1;
					
					onInstalled(pn);

				} else if ("INSTALL_FAILED_CONFLICTING_PROVIDER".equals(desc)) {
					msg = R.string.app_installed_fail;

					onInstallFail(pn);

				} else if ("INSTALL_FAILED_INVALID_APK".equals(desc)) {
					msg = R.string.app_installed_apk_invalid_fail;
					
					onInstallFail(pn);

				} else {
					msg = R.string.app_installed_fail;
					
					onInstallFail(pn);

				}
				
				Toasts.toast(context, msg, duration);
			}
		});
	}
}
