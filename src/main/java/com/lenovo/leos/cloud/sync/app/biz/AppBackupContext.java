/*
 * Keeps one shared model of the apps on the backup screen, split into three Group lists.
 * updateBackupCheckup rebuilds it from BackupStatus entries. Each app that loads on the device,
 * other than this app itself, goes into apps and into unbackup or backuped by its status. A
 * separate copy goes into allApp, which keeps only apps whose data size from dataSizeMap is over 4
 * KB. Progress callbacks from AppContext then mark items in the current group as in progress or
 * failed, and move each finished app from unbackup to the head of backuped. A data size map
 * applies only if setDataSizeMap was called before updateBackupCheckup.
 */
package com.lenovo.leos.cloud.sync.app.biz;

import android.content.Context;
import android.text.TextUtils;

import com.lenovo.leos.cloud.sync.app.content.BackupStatus;
import com.lenovo.leos.cloud.sync.app.content.LocalAppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.app.OperateStatus;
import com.lenovo.leos.cloud.sync.app.content.Status;
import com.lenovo.leos.cloud.sync.app.layout.ListItem;
import com.lenovo.leos.cloud.sync.app.utils.AppLayoutUtils;
import com.lenovo.leos.cloud.sync.app.utils.Devices;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class AppBackupContext extends AppContext {

    public static final int GROUP_UNBACKUP = 1;
    public static final int GROUP_BACKUPED = 2;
    /**
     * Id of the allApp group; AppContext.Group.compare orders groups 2 and 3 by whether an item
     * has a data backup time.
     */
    public static final int GROUP_DATA_BACKUP = 3;

	/**
	 * Created lazily by getInstance and then shared by every caller.
	 */
	private static AppBackupContext self;
	private Group unbackup;
	private Group backuped;
    private Group allApp;
	/**
	 * Flat list of every app loaded by the last update, searched by getItem. It holds the same
	 * objects as unbackup and backuped, while allApp holds separate copies.
	 */
	private List<ListItem> apps = new ArrayList<ListItem>();

    /**
     * Stays null until setAvailableSpace is called; getAvailableSpace reports null as 0.
     */
    private Long availableSpace ; //可用空间大小
    protected Map<String,Long> dataSizeMap ; //包名对应的应用数据大小

	/**
	 * The second constructor argument is the group's initMode, which the Group keeps and passes on
	 * only through clone.
	 */
	private AppBackupContext() {
		super();
		unbackup = new Group(GROUP_UNBACKUP, 1);
		backuped = new Group(GROUP_BACKUPED, 0);
        allApp = new Group(GROUP_DATA_BACKUP, 1);
	}

    public static AppBackupContext getInstance() {
        // Locking on the class keeps two threads from each creating an instance while self is
        // still null.
        synchronized(AppBackupContext.class) {
            if(self==null) {
                self = new AppBackupContext();
            }
        }
        return self;
    }

    @Override
	public ListItem getItem(String packageName) {
		for (ListItem item : apps) {
			if (TextUtils.equals(item.getPackageName(), packageName)) {
				return item;
			}
		}
		return null;
	}


	public void updateBackupCheckup(Context context,List<BackupStatus> value) {
        // All four lists are emptied first so a repeated call does not duplicate entries; each
        // Group clear also sets its changed flag.
        apps.clear();
		unbackup.clear();
		backuped.clear();
        allApp.clear();

		int index = 0;
		for(BackupStatus backupStatus : value) {
			// index grows before the skip checks, so ids follow the position in value. If the
			// second entry fails to load, the third app still gets id 3.
			++index;
			String packageName = backupStatus.getPackageName();
			LocalAppInfo appInfo = Devices.tryToLoad(context, packageName);
			if(appInfo == null) {
				continue;
			}
			// 不显示本应用
			if(appInfo.getPackageName().equals(context.getPackageName())) {
				continue;
			}


			Status status = backupStatus.getStatus();
			appInfo.setStatus(status);
            appInfo.setDataBackupTime(backupStatus.getDataTime());
			appInfo.restore();
			appInfo.id = index;

            // A separate LocalAppInfo object, so the setUnbackup and setSelected calls below act
            // on it and not on the object placed in apps.
            allApp.add(new LocalAppInfo(appInfo));

            // Both NOT_EXISTS and EXISTS count as not backed up. Any other status still lands in
            // apps but in neither group.
            if (status == Status.NOT_EXISTS || status == Status.EXISTS) {
				AppLayoutUtils.setUnbackup(appInfo);
				unbackup.add(appInfo);
			} else if (status == Status.BACKUPED) {
				AppLayoutUtils.setBackuped(appInfo);
				backuped.add(appInfo);
			}
			apps.add(appInfo);
		}

        Iterator<ListItem> iterator = allApp.iterator();
        while(iterator.hasNext()){
            ListItem listItem = iterator.next();
            LocalAppInfo appInfo = (LocalAppInfo) listItem;

            // Without a map, sizes keep whatever LocalAppInfo already held. A package missing from
            // the map passes null to setAppDataSize.
            if(dataSizeMap != null){
                Long appDataSize = dataSizeMap.get(appInfo.getPackageName());
                appInfo.setAppDataSize(appDataSize);
            }

            //数据大小不超过4K的应用不显示
            if (appInfo.getAppDataSize() <= 4 * 1024) {
                iterator.remove();
            }else{
                // Kept entries are reset to the not-backed-up layout and start unselected.
                AppLayoutUtils.setUnbackup(listItem);
                listItem.setSelected(false);
            }
        }

        if(allApp.size() < 80){
            allApp.size();
        }

        // With group id 3, the comparator puts apps without a data backup time ahead of those with
        // one, after the uiMode and status keys.
        allApp.sort();
	}



	@Override
	public boolean isGroupChanged(int mGroupId) {
		boolean result = false;
		switch (mGroupId) {
			case GROUP_UNBACKUP:
				result = unbackup.isChanged();
				break;
			case GROUP_BACKUPED:
				result = backuped.isChanged();
				break;
            case GROUP_DATA_BACKUP:
                result = allApp.isChanged();
                break;
			default:
				break;
		}
		return result;
	}

	@Override
	public void resetChangeState(int mGroupId) {
		switch (mGroupId) {
			case GROUP_UNBACKUP:
				unbackup.reset();
				break;
			case GROUP_BACKUPED:
				backuped.reset();
				break;
            case GROUP_DATA_BACKUP:
                allApp.reset();
                break;
			default:
				break;
		}
	}


	public int[] groupSize() {
		// Only two counts are returned, unbackup then allApp; the backuped group is not counted.
		return new int[] { unbackup.size(), allApp.size()};
	}


	@Override
	public Group getGroupById(int groupId) {
		if (unbackup.groupId == groupId) {
			return unbackup.clone();
		}
		else if (backuped.groupId == groupId) {
			return backuped.clone();
		}else if (allApp.groupId == groupId) {
            return allApp.clone();
        }
		else {
			return null;
		}
	}



	private Group getCurrentGroupList() {
		Group currentGroupList = null;
		// Any value other than GROUP_DATA_BACKUP, including GROUP_BACKUPED and an unset 0, maps to
		// unbackup.
		switch (currentGroup) {
			case GROUP_UNBACKUP:
				currentGroupList = unbackup;
				break;
            case GROUP_DATA_BACKUP:
                currentGroupList = allApp;
                break;
			default:
				currentGroupList = unbackup;
		}
		return currentGroupList;
	}

	@Override
	public void onItemStarted(String packageName) {
		Group groupList = getCurrentGroupList();
		// A package not in the current group is ignored.
		ListItem item = findItem(groupList, packageName);
		if (item != null) {
			AppLayoutUtils.setProgressing(item, OperateStatus.DOING);
		}
	}

	@Override
	public void onItemEnded(String packageName, boolean result) {
		// On success the item is looked up in unbackup whatever the current group is. On failure
		// it is looked up in the current group.
		if (result) {
			moveToBackupGroup(packageName);
		} 
		else {
			setAppBackupError(packageName);
		}
	}

	public Group[] moveToBackupGroup(String packageName) {
		Group[] groups = null;
		// Returns the two changed groups, or null when the package is not in unbackup. Inserting
		// at index 0 puts the latest backup first.
		ListItem item = unbackup.getItem(packageName);
		if (item != null) {
			unbackup.remove(item);
			backuped.add(0, item);
			AppLayoutUtils.setBackuped(item);
			groups = new Group[] { unbackup, backuped };
		}
		return groups;
	}

	public void setSpecialState(List<ListItem> backupList) {
		Group currentGroupList = getCurrentGroupList();
		for (ListItem listItem : currentGroupList) {
			// contains relies on ListItem equality. Items not chosen for backup are set to ui mode
			// 3, waiting, and not selectable, so they can't be picked while the backup runs.
			if (backupList.contains(listItem)) {
				AppLayoutUtils.setProgressing(listItem, OperateStatus.WATTING);
			} 
			else {
				listItem.setUiMode(3);
                listItem.setOperateStatus(OperateStatus.WATTING);
				listItem.setSelectable(false);
			}
		}
	}

	@Override
	public void setReturnNormalState() {
		// Only the unbackup view is restored; with any other current group nothing changes.
		if (currentGroup == GROUP_UNBACKUP) {
			Group currentGroupList = getCurrentGroupList();
			for (ListItem listItem : currentGroupList) {
				AppLayoutUtils.setUnbackup(listItem);
			}
		}
	}

	public void setAppBackupError(String packageName) {
		// Only the current group is searched, so a package outside it is left unmarked.
		Group currentGroupList = getCurrentGroupList();
		ListItem item = currentGroupList.getItem(packageName);
		if (item != null) {
			AppLayoutUtils.setBackupError(item);
		}
	}


    public Map<String, Long> getDataSizeMap() {
        return dataSizeMap;
    }

    public void setDataSizeMap(Map<String, Long> dataSizeMap) {
        this.dataSizeMap = dataSizeMap;
    }

    public Long getAvailableSpace() {
        return availableSpace==null ? 0L:availableSpace;
    }

    public void setAvailableSpace(Long availableSpace) {
        this.availableSpace = availableSpace;
    }
}
