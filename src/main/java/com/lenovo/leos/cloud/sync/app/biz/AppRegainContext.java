/*
 * Holds the restore screen's app lists as one shared instance and sorts backed-up apps into groups
 * that the UI and restore tasks read and update. updateRecoveryCheck fills apps, numbers each item
 * and splits the items into updatable, not-installed, installed and incompatible groups, while
 * updateDataRecoveryCheck fills the separate app-and-data group. The group that currentGroup
 * selects is the one the start, end, error and normal-state callbacks work on. The mark and move
 * methods then shift items between groups by package name and set each item's layout state through
 * AppLayoutUtils, so the grouping has to be built before they run.
 */
package com.lenovo.leos.cloud.sync.app.biz;

import android.content.Context;
import android.text.TextUtils;
import android.widget.BaseAdapter;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.app.content.AppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.app.OperateStatus;
import com.lenovo.leos.cloud.sync.app.layout.ListItem;
import com.lenovo.leos.cloud.sync.app.utils.AppLayoutUtils;
import com.lenovo.leos.cloud.sync.app.utils.RegainGroup;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * App::恢复::生命周期控制
 */
public class AppRegainContext extends AppContext {

	/**
	 * Group ids compared with currentGroup and passed to isGroupChanged, resetChangeState and
	 * getGroupById; any other id reaches no group there.
	 */
	public static final int GROUP_NOT_INSTALL = 5;
	public static final int GROUP_UPDATEABLE = 4;
	public static final int GROUP_DATA_APP = 6;
	private static AppRegainContext self;

	/**
	 * Every item from the last updateRecoveryCheck, in input order; getItem searches only this
	 * list, not the app-and-data group.
	 */
	private List<ListItem> apps = new ArrayList<ListItem>();
	private Group noinstall = new Group(GROUP_NOT_INSTALL, 2);
	private Group updatable = new Group(GROUP_UPDATEABLE, 1);
	private Group dataAndApp = new Group(GROUP_DATA_APP, 1);
	/**
	 * Installed and incompatible items are collected here, but no method hands these two groups
	 * out by id or counts them in groupSize.
	 */
	private Group installed = new Group(R.string.app_is_installed, 0);
	private Group uncompatibilities = new Group(R.string.app_not_compatible, 0);

	private AppRegainContext() {
		super();
	}

	/**
	 * Creates the shared instance on the first call and takes the lock only while it is still
	 * null, so later calls skip the lock.
	 */
	public static AppRegainContext getInstance() {
		if (self == null) {
			synchronized (AppRegainContext.class) {
				if (self == null) {
					self = new AppRegainContext();
				}
			}
		}
		return self;
	}

	public void updateDataRecoveryCheck(Context context, List<AppInfo> dataBaklist) {
		// Skips the running app's own package and numbers only the kept items, so for the list [A,
		// this app, B], A gets id 1 and B gets id 2.
		int id = 1;
		dataAndApp.clear();
		for (AppInfo dataBakInfo : dataBaklist) {
			ListItem item = (ListItem) dataBakInfo;
			if (!dataBakInfo.getPackageName().equals(context.getPackageName())) {
				item.id = id++;
				item.restore();
				AppLayoutUtils.setRestoreAppAndData(item);
				dataAndApp.add(item);
			}
		}

	}

	/**
	 * 预处理，设置分组
	 * @param baklist
	 */
	public void updateRecoveryCheck(Context context, List<AppInfo> baklist, boolean isAllUpdate) {
		// Rebuilds the full list with ids counting from 1, then regroups it; each AppInfo is cast
		// to ListItem, so every element passed in must be one.
		int id = 1;
		apps.clear();
		for (AppInfo bak : baklist) {
			ListItem item = (ListItem) bak;
			item.id = id++;
			item.restore();
			apps.add(item);
		}
		updateGroupList(context, isAllUpdate);
	}

	/**
	 * 预处理，设置分组
	 * @param baklist
	 */
	public void updateRecoveryCheck(Context context, List<AppInfo> baklist) {
		updateRecoveryCheck(context, baklist, false);
	}

	/**
	 * 获取各组大小.
	 */
	@Override
	public int[] groupSize() {
		// The order is fixed: index 0 is updatable, 1 is not installed and 2 is app and data, and
		// callers read the sizes by position.
		return new int[] { updatable.size(), noinstall.size(), dataAndApp.size() };
	}

	@Override
	public boolean isGroupChanged(int mGroupId) {
		// Any id other than the three group constants reports false.
		boolean isChanged = false;
		switch (mGroupId) {
		case GROUP_NOT_INSTALL:
			isChanged = noinstall.isChanged();
			break;
		case GROUP_DATA_APP:
			isChanged = dataAndApp.isChanged();
			break;
		case GROUP_UPDATEABLE:
			isChanged = updatable.isChanged();
			break;
		}
		return isChanged;
	}

	@Override
	public void resetChangeState(int mGroupId) {
		switch (mGroupId) {
		case GROUP_NOT_INSTALL:
			noinstall.reset();
			break;
		case GROUP_DATA_APP:
			dataAndApp.reset();
			break;
		case GROUP_UPDATEABLE:
			updatable.reset();
			break;
		}
	}

	public void setUnregainListItemMode(int mode) {
		// Applies the unregained layout to every item of the current group; the mode argument is
		// not read.
		Group items = getCurrentGroupList();
		for (ListItem item : items) {
			AppLayoutUtils.setUnregain(item);
		}
	}

	private void updateGroupList(Context context, boolean isAllUpdate) {
		updatable.clear();
		noinstall.clear();
		installed.clear();
		uncompatibilities.clear();
		RegainGroup regainGroup = new RegainGroup(context);
		// With isAllUpdate true, determineGroup is never called and reason stays 0, so every item
		// lands in updatable; a reason outside 0 to 3 puts an item in no group.
		int reason = 0;
		for (ListItem item : apps) {
			if (!isAllUpdate)
				reason = regainGroup.determineGroup(item);
			switch (reason) {
			// 可以恢复
			case 0:
				updatable.add(item);
				break;
			// 未安装
			case 1:
				noinstall.add(item);
				break;
			// 已安装
			case 2:
				installed.add(item);
				break;
			// 不兼容
			case 3:
				uncompatibilities.add(item);
				break;
			}
		}
		// Layout states are applied only after all groups are filled, and app-and-data items are
		// refreshed as well even though this method does not rebuild that group.
		setGroupItemStatus();
		// If update all, the apps checkbox should be unselected
		if (isAllUpdate) {
			// Clears the selection on every item in apps, which covers all groups built above.
			Iterator<ListItem> app = apps.iterator();
			while (app.hasNext()) {
				ListItem item = app.next();
				item.setSelected(false);
			}
		}
	}

	@Override
	public Group getGroupById(int groupId) {
		// Returns whatever clone() gives for the matching group, or null for any other id,
		// including the installed and incompatible groups.
		Group tempGroup = null;
		switch (groupId) {
		case GROUP_NOT_INSTALL:
			tempGroup = noinstall.clone();
			break;
		case GROUP_DATA_APP:
			tempGroup = dataAndApp.clone();
			break;
		case GROUP_UPDATEABLE:
			tempGroup = updatable.clone();
			break;
		}
		return tempGroup;
	}

	/**
	 * 置分组状态
	 */
	private void setGroupItemStatus() {
		Iterator<ListItem> app = updatable.iterator();
		while (app.hasNext()) {
			ListItem item = app.next();
			AppLayoutUtils.setUnregain(item);
		}
		app = noinstall.iterator();
		while (app.hasNext()) {
			ListItem item = app.next();
			AppLayoutUtils.setNoinstall(item);
		}

		app = installed.iterator();
		while (app.hasNext()) {
			ListItem item = app.next();
			AppLayoutUtils.setInstalled(item);
		}

		app = dataAndApp.iterator();
		while (app.hasNext()) {
			ListItem item = app.next();
			AppLayoutUtils.setRestoreAppAndData(item);
		}
	}

	/**
	 * 已安装（成功）
	 */
	public AppRegainContext markAppInstalled(String pn) {
		// Looks in not-installed first, then in updatable; a package found in neither is ignored
		// and the instance is returned unchanged for chaining.
		ListItem item = noinstall.getItem(pn);
		if (item != null) {
			noinstall.remove(item);
		} else {
			item = updatable.getItem(pn);
			if (item != null) {
				updatable.remove(item);
			} else {
				return this;
			}
		}
		AppLayoutUtils.setInstalled(item);
		installed.add(item);
		return this;
	}

	/**
	 * 标记APP安装失败
	 * @param pn
	 * @return
	 */
	public AppRegainContext markAppInstallFail(String pn) {
		// Only the layout changes here; the item stays in whichever group it was found in.
		ListItem item = noinstall.getItem(pn);
		if (item == null) {
			item = updatable.getItem(pn);
			if (item == null) {
				return this;
			} else {
				AppLayoutUtils.setInstallFail(item);
			}
		} else {
			AppLayoutUtils.setInstallFail(item);
		}

		return this;
	}

	/**
	 * 未安装
	 */
	public AppRegainContext markAppNoinstall(String pn) {
		ListItem item = noinstall.getItem(pn);
		if (item == null) {
			item = updatable.getItem(pn);
			if (item == null) {
				return this;
			} else {
				AppLayoutUtils.setNoinstall(item);
				return this;
			}
		} else {
			AppLayoutUtils.setNoinstall(item);
			return this;
		}
	}

	/**
	 * 已下载
	 */
	public AppRegainContext markAppDownloaded(String pn) {
		// Gives the same not-installed layout as markAppNoinstall and moves nothing.
		ListItem item = noinstall.getItem(pn);
		if (item == null) {
			item = updatable.getItem(pn);
			if (item == null) {
				return this;
			} else {
				AppLayoutUtils.setNoinstall(item);
				return this;
			}
		} else {
			AppLayoutUtils.setNoinstall(item);
			return this;
		}
	}

	/**
	 * 条目开始运行
	 * @param pn
	 */
	@Override
	public void onItemStarted(String pn) {
		// Looks only in the current group, so an item started from another group gets no progress
		// state.
		ListItem item = findItem(getCurrentGroupList(), pn);
		if (item != null) {
			AppLayoutUtils.setProgressing(item, OperateStatus.DOING);
		}
	}

	/**
	 * 条目结束
	 * @param pn
	 * @param isSuccess
	 */
	@Override
	public void onItemEnded(String pn, boolean isSuccess) {
		// On success the item's status decides the target: INSTALLED moves it to installed from
		// either group, and any other status moves it to not-installed, which takes it only from
		// updatable.
		if (isSuccess) {
			ListItem item = findItem(getCurrentGroupList(), pn);
			if (item != null) {
				OperateStatus s = item.getOperateStatus();
				if (s == OperateStatus.INSTALLED) {
					moveToInstalled(pn);
				} else {
					moveToNotInstall(pn);
				}
			}
		} else {
			setAppRegainError(pn);
		}
	}

	public AppRegainContext notifyAdapterDataChanged(BaseAdapter adapter) {
		adapter.notifyDataSetChanged();
		return this;
	}

	/**
	 * 移到“未安装”中
	 * @param pn
	 */
	public void moveToNotInstall(String pn) {
		ListItem item = updatable.getItem(pn);
		if (item != null) {
			updatable.remove(item);
			// Inserted at index 0, so the most recently moved item sits at the top of
			// not-installed.
			noinstall.add(0, item);
			AppLayoutUtils.setNoinstall(item);
		}
	}

	/**
	 * 移到“已安装”中
	 * @param pn
	 */
	public void moveToInstalled(String pn) {
		// Tries both groups, and each group that holds the package gives its item up to installed.
		moveToInstalled(updatable, pn);
		moveToInstalled(noinstall, pn);
	}

	public void moveToInstalled(Group group, String pn) {
		ListItem item = group.getItem(pn);
		if (item != null) {
			group.remove(item);
			installed.add(item);
			AppLayoutUtils.setInstalled(item);
		}
	}

	/**
	 * 设置 条目 正在恢复中时的 错误
	 * @param pn
	 */
	public void setAppRegainError(String pn) {
		// Marks the failure with the backup error layout; a package not in the current group is
		// ignored.
		ListItem item = getCurrentGroupList().getItem(pn);
		if (item != null) {
			AppLayoutUtils.setBackupError(item);
		}
	}

	/**
	 * 所有__条目__设置为正常状态
	 */
	@Override
	public void setReturnNormalState() {
		Group items = getCurrentGroupList();
		for (ListItem item : items) {
			AppLayoutUtils.setUnregain(item);
		}
	}

	/**
	 * 所有__条目恢复中__设置为不可点击状态
	 */
	public void intoRegaining(List<ListItem> restoreList) {
		Group items = getCurrentGroupList();
		for (ListItem item : items) {
			// Items chosen for restore wait with progress shown; the rest are put into UI mode 3
			// with a waiting status and made unselectable.
			if (restoreList.contains(item)) {
				AppLayoutUtils.setProgressing(item, OperateStatus.WATTING);
			} else {
				item.setUiMode(3);
				item.setOperateStatus(OperateStatus.WATTING);
				item.setSelectable(false);
			}
		}
	}

	private Group getCurrentGroupList() {
		Group items = null;
		switch (currentGroup) {
		case AppRegainContext.GROUP_DATA_APP:
			items = dataAndApp;
			break;
		case AppRegainContext.GROUP_UPDATEABLE:
			items = updatable;
			break;
		case AppRegainContext.GROUP_NOT_INSTALL:
			items = noinstall;
			break;
		// Any other currentGroup value falls back to updatable.
		default:
			items = updatable;
			break;
		}
		return items;
	}

	@Override
	public ListItem getItem(String pn) {
		for (ListItem item : apps) {
			// TextUtils.equals treats two nulls as equal, so a null pn matches an item whose
			// package name is also null.
			if (TextUtils.equals(item.getPackageName(), pn)) {
				return item;
			}
		}
		return null;
	}

	public void moveToUpdatable() {
		// Empties not-installed into updatable, then sorts the merged list in Group's own order.
		updatable.addAll(noinstall);
		noinstall.clear();
		updatable.sort();
	}
}
