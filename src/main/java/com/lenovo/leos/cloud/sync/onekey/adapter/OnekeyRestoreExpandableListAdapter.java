/*
 * Restore-side adapter for the one-key expandable list: groups 0 to 2 are plain checkbox rows,
 * group 3 holds albums of photos and group 4 holds apps. The constructor trims the preselected
 * groups by write permissions, and app selection keeps a running selectedAppSize that triggers a
 * warning when it nears sdcardAvailable. getGroupView picks a layout, sets the expand arrow, then
 * hands off to initGroupView for names, counts and loading state. updateNumber fetches cloud-side
 * counts on a worker thread and posts a refresh, and getHasChecked rebuilds the flags for groups 3
 * and 4 from the live selection.
 */
package com.lenovo.leos.cloud.sync.onekey.adapter;

import android.Manifest;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.CalllogUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.Album;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsUtil;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.UIv5.util.PermissionHelper;
import com.lenovo.leos.cloud.sync.common.util.PermissionUtil;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.sync.photo.task.ImageLoadTask;
import com.lenovo.leos.cloud.sync.smsv2.util.DefaultSMSUtil;

import java.util.ArrayList;
import java.util.List;

public class OnekeyRestoreExpandableListAdapter extends OnekeyExpandableListAdapter {

	protected Handler iconHandler;

	public OnekeyRestoreExpandableListAdapter(Context context,
			ImageLoadTask imageLoader, OnekeyDataLoader onekeyDataLoader) {
		super(context, imageLoader, onekeyDataLoader, true);

		// Without SMS write permission the whole flag array is replaced, leaving SMS (index 1)
		// off; the steps below then apply to this new array.
		if (!DefaultSMSUtil.hasWriteSMSPermission()) {
			hasCheckeds = new boolean[] { true, false, true, false, false };
		}
		// Index 0 is cleared unconditionally.
		hasCheckeds[0] = false;

		// Photos (index 3) and apps (index 4) both depend on storage write permission; each is
		// checked separately.
		if (!PermissionUtil.checkPermissionGranted(mContext,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			hasCheckeds[3] = false;
		}

		if (!PermissionUtil.checkPermissionGranted(mContext,
				Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			hasCheckeds[4] = false;
		}

		if (!PermissionHelper.isCalllogCanWrite(mContext)) {
			hasCheckeds[2] = false;
		}
	}

	@Override
	public void selectChange(boolean isSelected) {
		// Nothing changes, and no warning is shown, when the app list is null or empty.
		if (appList == null || appList.size() == 0) {
			return;
		}
		for (AppInfo app : appList) {
			app.setSelected(isSelected);
		}
		// Select-all sets the running total to the sum of every app's size; clearing resets it to
		// 0 rather than subtracting.
		if (isSelected) {
			selectedAppSize = getAllAppSize();

		} else {
			selectedAppSize = 0;
		}
		// The warning compares the selected size with sdcardAvailable minus 100, only when
		// selecting. This uses the same units as getMBSize: with sdcardAvailable 500 and a total
		// of 400, it shows.
		if (isSelected && selectedAppSize >= (sdcardAvailable - 100)) {
			ToastUtil.showMessage(mContext,
					R.string.app_restore_diskfull_msg);
		}

	}

	/**
	 * Keeps selectedAppSize as a running sum for single-app toggles. Example: at 350 with
	 * sdcardAvailable 500, selecting an app of size 60 gives 410, which is at least 400, so the
	 * disk-full toast shows; deselecting never warns, even above the limit.
	 */
	@Override
	protected void setSelectedAppSize(AppInfo appInfo, boolean isSelected) {
		if (isSelected) {
			selectedAppSize += appInfo.getMBSize();

		} else {
			selectedAppSize -= appInfo.getMBSize();
		}
		if (isSelected && selectedAppSize >= (sdcardAvailable - 100)) {
			ToastUtil.showMessage(mContext,
					R.string.app_restore_diskfull_msg);
		}
	}

	/**
	 * Sums getMBSize over appList; the only call here follows selectChange's non-empty check.
	 */
	private double getAllAppSize() {
		double size = 0;
		for (AppInfo app : appList) {
			size += app.getMBSize();
		}
		return size;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Group 4 has one extra child, the select-all row at position 0, ahead of the apps; group
		// 3 reports getPhotoCount; any other group, or a group whose data is still null, has no
		// children.
		if (appList != null && groupPosition == 4) {
			return getAppCount() + 1;
		} else if (albums != null && groupPosition == 3) {
			return getPhotoCount();
		}
		return 0;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		// A recycled view is reused only when its id matches this group's id, since groups use
		// different layouts; otherwise a fresh one is inflated.
		if (convertView == null
				|| convertView.getId() != getGroupId(groupPosition)) {
			convertView = mInflater.inflate(getGroupRes(groupPosition), null);
		}

		// In groups 3 and 4 the item_checkbox view serves as the expand arrow instead of a
		// checkbox.
		GroupHolder holder = new GroupHolder();
		if (groupPosition == 3 || groupPosition == 4) {
			holder.setExpandImage((ImageView) convertView
					.findViewById(R.id.item_checkbox));
		}

		if (groupPosition == 3) {
			// The arrow is hidden when album data is still null after at least one retry, and
			// shown otherwise.
			if (albums == null && albumRetryCount > 0) {
				convertView.findViewById(R.id.item_checkbox).setVisibility(
						View.GONE);
			} else {
				convertView.findViewById(R.id.item_checkbox).setVisibility(
						View.VISIBLE);
			}
		}

		if (groupPosition == 4) {
			// Same rule for apps, driven by appList and appRetryCount.
			if (appList == null && appRetryCount > 0) {
				convertView.findViewById(R.id.item_checkbox).setVisibility(
						View.GONE);
			} else {
				convertView.findViewById(R.id.item_checkbox).setVisibility(
						View.VISIBLE);
			}
		}
		if (holder.getExpandImage() != null) {
			if (isExpanded) {
				holder.getExpandImage().setBackgroundResource(
						R.drawable.v4_arrow_up_gray);
			} else {
				holder.getExpandImage().setBackgroundResource(
						R.drawable.v4_arrow_down_gray);
			}
		}

		// The holder returned by initGroupView is not kept; views are rebound on every call.
		initGroupView(groupPosition, convertView);
		return convertView;
	}

	@Override
	public NoChildGroupHolder initGroupView(final int groupPosition, View view) {
		NoChildGroupHolder holder = new NoChildGroupHolder();
		holder.rowLayout = (RelativeLayout) view.findViewById(R.id.item_row);
		holder.groupText = (TextView) view.findViewById(R.id.item_count);
		holder.groupSlectText = (TextView) view
				.findViewById(R.id.item_select_count);
		holder.groupName = (TextView) view.findViewById(R.id.item_name);
		holder.groupName.setText(getGroupName(groupPosition));
		holder.groupText.setVisibility(View.VISIBLE);
		// Groups 0 to 2 carry their position as the row tag and mirror hasCheckeds in the
		// checkbox.
		if (groupPosition < 3) {
			holder.rowLayout.setTag(Integer.valueOf(groupPosition));
			holder.selectCheckBox = (CheckBox) view
					.findViewById(R.id.item_checkbox);
			holder.selectCheckBox.setChecked(hasCheckeds[groupPosition]);
		} else if (groupPosition == 4) {
			holder.progress = (ProgressBar) view.findViewById(R.id.item_loading);
			holder.error = (TextView) view.findViewById(R.id.item_error);
			holder.imageButtom = (ImageView) view
					.findViewById(R.id.item_checkbox);
			// While appList is null both count texts are hidden; otherwise the total and selected
			// counts show, or a no-permission text when storage write is not granted.
			if (appList == null) {
				holder.groupText.setVisibility(View.GONE);
				holder.groupSlectText.setVisibility(View.GONE);
			} else {
				int selectCount = 0;
				for (AppInfo appInfo : appList) {
					if (appInfo.isSelected()) {
						selectCount++;
					}
				}

				boolean hasPermission = PermissionUtil
						.checkPermissionGranted(mContext,
								Manifest.permission.WRITE_EXTERNAL_STORAGE);
				if (!hasPermission) {
					holder.groupSlectText.setVisibility(View.GONE);
					holder.groupText.setText(mContext
							.getString(R.string.v53_no_permission));
				} else {
					holder.groupSlectText.setVisibility(View.VISIBLE);
					holder.groupText.setText(mContext.getString(
							R.string.app_selected, appList.size()));
					holder.groupSlectText.setText(mContext.getString(
							R.string.app_count_selected, selectCount));
				}
			}

			// A state of 0 with no retries yet is shown as state 3; any other state is shown as
			// is.
			updateDataView(holder, appState);
			if (appState == 0
					&& appRetryCount == 0) {
				updateDataView(holder, 3);
			} else {
				updateDataView(holder, appState);
			}
		} else if (groupPosition == 3) {
			holder.progress = (ProgressBar) view.findViewById(R.id.item_loading);
			holder.error = (TextView) view.findViewById(R.id.item_error);
			holder.imageButtom = (ImageView) view
					.findViewById(R.id.item_checkbox);
			if (albums == null) {
				holder.groupText.setVisibility(View.GONE);
				holder.groupSlectText.setVisibility(View.GONE);
			} else {
				// Totals sum image counts and chooser choice counts per album: albums of 10 and 5
				// images with 2 and 0 chosen show 15 and 2.
				int bucketCount = 0;
				int selectCount = 0;
				for (Album album : albums) {
					bucketCount += album.getImagesCount();
					selectCount += getChooser(album).getChoiceCount();
				}

				boolean hasPermission = PermissionUtil
						.checkPermissionGranted(mContext,
								Manifest.permission.WRITE_EXTERNAL_STORAGE);
				if (!hasPermission) {

					holder.groupSlectText.setVisibility(View.GONE);
					holder.groupText.setText(mContext
							.getString(R.string.v53_no_permission));

				} else {
					holder.groupSlectText.setVisibility(View.VISIBLE);
					holder.groupText.setText(mContext.getString(
							R.string.app_selected, bucketCount));
					holder.groupSlectText.setText(mContext.getString(
							R.string.app_count_selected, selectCount));

				}
			}
			// Same state mapping as for apps: 0 with no retries is shown as state 3.
			if (albumState == 0
					&& albumRetryCount == 0) {
				updateDataView(holder, 3);
			} else {
				updateDataView(holder, albumState);
			}
		}
		updateGroupNumber(holder, groupPosition);
		return holder;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		if (groupPosition == 4) {
			AppChildHoder hoder = new AppChildHoder();
			// Child 0 of groups 3 and 4 is the select-all row, so app and photo rows start at
			// child 1.
			if (childPosition == 0) {
				convertView = buildSelectAllAppRow(convertView, hoder);
			} else {
				convertView = buildAppChildView(convertView, hoder,
						groupPosition, childPosition);
			}
		} else if (groupPosition == 3) {
			PhotoChildHoder hoder = new PhotoChildHoder();
			if (childPosition == 0) {
				convertView = buildSelectAllPhotoRow(convertView, hoder);
			} else {
				// Photo rows are built with null in place of convertView, so a recycled view is
				// not handed on.
				convertView = buildPhotoChildView(null, hoder, groupPosition,
						childPosition);
			}
		}

		// Groups other than 3 and 4 return convertView unchanged.
		return convertView;
	}

	@Override
	public void updateNumber() {
		new Thread(new Runnable() {
			public void run() {
				// Counts come from the cloud side, each passed through getNumber.
				contactNumber = getNumber(String.valueOf(ContactUtil
						.doQueryCloudContactNumber()));
				smsNumber = getNumber(String.valueOf(SmsUtil
						.doQuerySmsCloudCount()));
				calllogNumber = getNumber(String.valueOf(CalllogUtils
						.doQueryCloudCalllogNumber()));
				if (appList != null) {
					appNumber = String.valueOf(appList.size());
					if ("0".equals(appNumber)) {
						appNumber = "0";
					}
				} else {
					appNumber = "0";
				}
				ThreadUtil.runOnUiThread(new Runnable() {
					public void run() {
						notifyDataSetChanged();
					}
				});
			}

			// null, "-1" and the empty string all become "0", so such values display as zero.
			private String getNumber(String number) {
				if (number == null || "-1".equals(number) || "".equals(number)) {
					number = "0";
				}
				return number;
			}
		}).start();
	}

	@Override
	protected void updateBackupedTag(PhotoChildHoder hoder, Album album) {
		hoder.albumBackuped.setVisibility(View.GONE);
	}

	@Override
	public List<AppInfo> getSelectedApp() {
		// Returns a new list every time, empty when appList is null, so callers never receive
		// null.
		if (appList == null)
			return new ArrayList<AppInfo>();
		List<AppInfo> list = new ArrayList<AppInfo>();
		for (AppInfo appInfo : appList) {
			if (appInfo.isSelected()) {
				list.add(appInfo);
			}
		}

		return list;
	}

	@Override
	public boolean[] getHasChecked() {
		// Flags 3 and 4 are recomputed from the current selection on every call; flags 0 to 2 are
		// returned as stored.
		if (getSelectedApp() != null && getSelectedApp().size() > 0) {
			hasCheckeds[4] = true;
		} else {
			hasCheckeds[4] = false;
		}
		if (albums != null) {
			hasCheckeds[3] = false;
			for (Album album : albums) {
				// Group 3 counts as checked when isCheckedPart is true for at least one album.
				if (getChooser(album).isCheckedPart()) {
					hasCheckeds[3] = true;
				}
			}
		} else {
			hasCheckeds[3] = false;
		}
		return hasCheckeds;
	}

	@Override
	public int getGroupRes(int groupPosition) {
		// Groups 3 and 4 use the expandable group layout; the others use the plain row layout.
		if (groupPosition == 3 || groupPosition == 4) {
			return R.layout.v4_onekey_group_row;
		}
		return R.layout.v4_onekey_row;
	}

	@Override
	protected int getSdcardFullString() {
		return R.string.sdcard_not_enough_space_restore;
	}
}
