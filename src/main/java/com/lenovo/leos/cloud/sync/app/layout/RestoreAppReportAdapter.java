/*
 * Binds a list of restored-app records to rows of a report list, one row per record. Each row
 * shows the app name, an icon looked up by package name in a map the caller supplies, and an
 * install state. getView inflates or reuses a row, caches its child views in a Holder tag, then
 * passes the record's install status to setAppStatus. setAppStatus picks the state text, its
 * color, and which of the open button, failure text and status text are visible. The open button
 * launches the app for that row's package.
 */
package com.lenovo.leos.cloud.sync.app.layout;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.app.content.RestoredAppInfo;
import com.lenovo.leos.cloud.sync.app.installer.AppInstallerProxy;
import com.lenovo.leos.cloud.sync.app.utils.Installer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RestoreAppReportAdapter extends BaseAdapter {
	
	/**
	 * The constructor replaces this with the caller's list, and the adapter reads it by reference,
	 * so getCount and getView follow later changes to that list.
	 */
	private List<RestoredAppInfo> restoredAppInfos = new ArrayList<RestoredAppInfo>();
	private AppInstallerProxy installer = new AppInstallerProxy();
	private Context context;
	private LayoutInflater inflater;
	/**
	 * Icons keyed by package name; the constructor also replaces this with the caller's map.
	 */
	private Map<String, Drawable> allDrawable = new HashMap<String, Drawable>();
	public RestoreAppReportAdapter(List<RestoredAppInfo> infos, Context context, Map<String, Drawable> allDrawable) {
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		restoredAppInfos = infos;
		this.context = context;
		this.allDrawable = allDrawable;
	}
	
	public int getCount() {
		return restoredAppInfos.size();
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}
	
	/**
	 * Statuses 1 and 5 both show the installed text in gray: 1 also shows the open button, while 5
	 * shows the status text instead. Status 2 shows the failure label in red with the failure text
	 * visible. Any other value changes none of the four views, so they keep whatever state the
	 * reused row last had.
	 */
	private void setAppStatus(int installStatus, Holder holder) {
		switch (installStatus) {
			case 1:
				holder.installState.setText(context
						.getString(R.string.app_recommend_installed));
				holder.installState.setTextColor(Color.GRAY);
				holder.openButton.setVisibility(View.VISIBLE);
				holder.installFaliedText.setVisibility(View.GONE);
				holder.itemStatus.setVisibility(View.GONE);
				break;
			case 5:
				holder.installState.setText(context
						.getString(R.string.app_recommend_installed));
				holder.installState.setTextColor(Color.GRAY);
				holder.openButton.setVisibility(View.GONE);
				holder.installFaliedText.setVisibility(View.GONE);
				holder.itemStatus.setVisibility(View.VISIBLE);
				break;
			case 2:
				holder.installState.setText(context
						.getString(R.string.app_installed_fail));
				holder.installState.setTextColor(Color.RED);
				holder.openButton.setVisibility(View.GONE);
				holder.installFaliedText.setVisibility(View.VISIBLE);
				holder.itemStatus.setVisibility(View.GONE);
				break;
		}
	}
	

	public View getView(final int position, View convertView, ViewGroup parent) {
		final RestoredAppInfo info = restoredAppInfos.get(position);
		Holder holder;
		// A fresh row is inflated once and its child lookups are stored as the row's tag, so
		// recycled rows skip findViewById.
		if (convertView == null) {
			holder = new Holder();
			convertView = inflater.inflate(R.layout.restore_app_report_item, null);
			holder.icon = (ImageView) convertView.findViewById(R.id.app_icon);
			holder.appName = (TextView) convertView.findViewById(R.id.item_name);
			holder.installState = (TextView) convertView.findViewById(R.id.installed_state);
			holder.openButton = (TextView) convertView.findViewById(R.id.open_button);
			holder.installFaliedText = (TextView) convertView.findViewById(R.id.install_failed_text);
			holder.itemStatus = (TextView) convertView.findViewById(R.id.item_status);
			convertView.setTag(holder);
		} else {
			holder = (Holder)convertView.getTag();
		}
		holder.appName.setText(info.getAppName());
		// A package with no entry in the map clears the ImageView.
		Drawable drawable = allDrawable.get(info.getPackageName());
		if (drawable != null) {
			holder.icon.setImageDrawable(drawable);
		} else {
			holder.icon.setImageDrawable(null);
		}
		// A new listener is attached on every bind so a recycled row opens the package of the
		// record it now shows, not the one it was first built for.
		holder.openButton.setOnClickListener(new OnButtonClickListener(info));
		setAppStatus(info.getInstallStatus(), holder);
		return convertView;
	}

	class OnButtonClickListener implements View.OnClickListener {
		private RestoredAppInfo info;

		public OnButtonClickListener(RestoredAppInfo info) {
			this.info = info;
		}

		public void onClick(View v) {
			// Only the open button's id acts; a click from any other view is ignored.
			switch (v.getId()) {
			case R.id.open_button:
				Installer.runApp(context, info.getPackageName());
				break;
			}
		}
	}

	/**
	 * Per-row cache of child views, kept as the row view's tag.
	 */
	class Holder {
		ImageView icon;
		TextView appName;
		TextView installFaliedText;
		TextView installState;
		TextView openButton;
		TextView itemStatus ;
	}
}
