/*
 * Base for screen models that hold app groups and react to task progress. As a ProgressListener,
 * onProgress reads item_status and item_id from the Bundle, sending "start" to onItemStarted and
 * "end" to onItemEnded. onFinish calls setReturnNormalState; subclasses supply the groups and
 * these reactions. currentGroup chooses which group the callbacks work on. The nested Group is an
 * ArrayList of ListItem that flags any add, remove or clear until reset, and serves as its own
 * Comparator for sort and clone.
 */
package com.lenovo.leos.cloud.sync.app.biz;

import android.os.Bundle;
import android.text.TextUtils;

import com.lenovo.leos.cloud.sync.app.content.LocalAppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.app.OperateStatus;
import com.lenovo.leos.cloud.sync.app.layout.ListItem;
import com.lenovo.leos.cloud.sync.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.common.util.Devices;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

public abstract class AppContext implements ProgressListener {

	/**
	 * Stays 0 until setCurrentGroup is called.
	 */
	protected int currentGroup;

	/**
	 * Returns the first item with this package name, or null. TextUtils.equals treats two nulls as
	 * equal, so a null name matches an item with no package name.
	 */
	public static ListItem findItem(Group groupList, String packageName) {
		for (ListItem item : groupList) {
			if (TextUtils.equals(item.getPackageName(), packageName)) {
				return item;
			}
		}
		return null;
	}

	public abstract ListItem getItem(String packageName);

	 public abstract boolean isGroupChanged(int mGroupId);
	 
	 public abstract void resetChangeState(int mGroupId);

	 public abstract int[] groupSize();

	// 由 groupid 返回 group list 副本
	 public abstract Group getGroupById(int groupId);



	public void setCurrentGroup(int currentGroup) {
		this.currentGroup = currentGroup;
	}

	public int getCurrentGroup() {
		return currentGroup;
	}


	/*ProgressListener 接口*/
	@Override
	public void onProgress(int which, int[] progress, Bundle args) {
		// A null Bundle is ignored.
		if (args != null) {
			String itemStatus = args.getString("item_status");
			String packageName = args.getString("item_id");
			if ("start".equals(itemStatus)) {
				onItemStarted(packageName);
			}
			if ("end".equals(itemStatus)) {
				// A missing item_result defaults to true, so an end event without a result counts
				// as a success.
				boolean result = args.getBoolean("item_result", true);
				onItemEnded(packageName, result);
			}
		}
	}
	
	@Override
	public void onTransferProgress(int which, int[] progress, Bundle args) {
		
	}
	
	@Override
	public void onFinish(Bundle args) {
		// A null Bundle skips the return to normal state.
		if (args != null) {
			setReturnNormalState();
		}
	}

	public abstract void onItemStarted(String packageName);

	public abstract void onItemEnded(String packageName, boolean result);

	public abstract void setReturnNormalState();
	

	/**
	 * groupId selects the ordering used by compare, and changed records edits since the last
	 * reset.
	 */
	public static class Group extends ArrayList<ListItem> implements Comparator<ListItem> {
		private static final long serialVersionUID = 9018681343729870903L;
		public int groupId;
		private boolean changed = false;
		private int initMode;

		public Group(int groupId, int initMode) {
			super();
			this.groupId = groupId;
			this.initMode = initMode;
		}
		
		/**
		 * initMode stays 0 here. A non-null list is added through addAll, which marks the new
		 * group changed.
		 */
		public Group(int groupId, List<ListItem> items) {
			super();
			this.groupId = groupId;
			if (items != null) {
				addAll(items);
			}
		}
		
		public boolean isChanged() {
			return changed;
		}
		
		public void reset() {
			changed = false;
		}
		
		public ListItem getItem(String packageName) {
			for (ListItem item : this) {
				if (TextUtils.equals(item.getPackageName(), packageName)) {
					return item;
				}
			}
			return null;
		}

		@Override
		public Group clone() {
			// The copy shares the item objects, is sorted while the original order stays as it
			// was, and starts flagged changed because of addAll.
			Group other = new Group(this.groupId, this.initMode);
			other.addAll(this);
			other.sort();
			return other;
		}
		
		public void sort() {
			Collections.sort(this, this);
		}
		
		@Override
		public int compare(ListItem object1, ListItem object2) {
			if (object1 == null || object2 == null) {
				return 0;
			}
			if (object1.uiMode() != object2.uiMode()) {
				Integer m1 = object1.uiMode(), m2 = object2.uiMode();
				// For modes 3 and 1, 1.compareTo(3) is -1, so the mode 3 item sorts first.
				return m2.compareTo(m1); 
			}
			if (object1.getOperateStatus() != object2.getOperateStatus()) {
				return object1.getOperateStatus().value > object2.getOperateStatus().value ? -1 : 1;
			}

			if(object1.getOperateStatus() == object2.getOperateStatus() && object1.getOperateStatus() == OperateStatus.DONE){
				File apkfile1 = Devices.getDownloadFile(object1.getPackageName());
				File apkfile2 = Devices.getDownloadFile(object2.getPackageName());
				// If either download file is missing, the group rule below decides.
				if(apkfile1 != null && apkfile2!= null){
					Long modified2 = apkfile2.lastModified();
					Long modified1 = apkfile1.lastModified();
					return modified2.compareTo(modified1);
				}
			}

			switch (groupId) {
				case 1:
					// The casts require group 1 to hold only LocalAppInfo items. If either file is
					// null, the pair compares equal.
					LocalAppInfo app1 = (LocalAppInfo)object1;
					LocalAppInfo app2 = (LocalAppInfo)object2;
					File file1 = app1.asFile();
					File file2 = app2.asFile();
					if(file1!=null && file2!=null){
						Long modified2 = file2.lastModified();
						Long modified1 = file1.lastModified();
						System.out.println("app name = " + app1.getName() + " lastModified = " + new Date(modified1));
						return modified2.compareTo(modified1);
					}
					break;

				//只有一方有数据备份时间时，有备份时间的排在后面
				case 2:
				case 3:
					LocalAppInfo appTemp1 = (LocalAppInfo)object1;
					LocalAppInfo appTemp2 = (LocalAppInfo)object2;
                    // When both have a time the pair compares equal; the times themselves are not
                    // compared.
                    if(appTemp1.getDataBackupTime()!=null && appTemp2.getDataBackupTime()!= null){
						break;
					}else if(appTemp1.getDataBackupTime()!=null){
						return 1;
					}else if(appTemp2.getDataBackupTime()!=null){
						return -1;
					}
					break;

				default:
					String name1 = null, name2 = null;
					name1 = object1.getName();
					name2 = object2.getName();
					// A missing name makes the pair equal; otherwise names sort by
					// String.compareTo.
					if(name1 == null || name2 == null){
						return 0;
					}
					return name1.compareTo(name2);
			}
			return 0;
		}
		

		@Override
		public void add(int location, ListItem object) {
			// Each mutator sets changed before delegating, so even a remove that finds nothing, or
			// clear on an empty list, marks the group changed.
			changed = true;
			super.add(location, object);
		}

		@Override
		public boolean add(ListItem object) {
			changed = true;
			return super.add(object);
		}

		@Override
		public boolean addAll(Collection<? extends ListItem> collection) {
			changed = true;
			return super.addAll(collection);
		}

		@Override
		public ListItem remove(int location) {
			changed = true;
			return super.remove(location);
		}

		@Override
		public boolean remove(Object object) {
			changed = true;
			return super.remove(object);
		}

		@Override
		public void clear() {
			changed = true;
			super.clear();
		}

	}

}
