/*
 * Wraps a CustomDBHelper bound to AppSelectItem and keys its deletes and single lookups on the
 * package_name column. Writes are synchronized on the dao, so they never interleave through one
 * instance; reads are not synchronized.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.persist;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.sync.modules.common.persist.CustomDBHelper;

import java.util.Collections;
import java.util.List;

public class AppSelectItemDao {
	
	private CustomDBHelper<AppSelectItem> customDBHelper;

	public AppSelectItemDao(Context context) {
		customDBHelper = new CustomDBHelper<AppSelectItem>(AppSelectItem.class);
	}

	public AppSelectItem queryByFirst() {
		return customDBHelper.queryByFirst(true);
	}

	/**
	 * Replaces any earlier row for the same package before saving; the list insert below makes no
	 * such check.
	 */
	public synchronized void insert(AppSelectItem appSelectItem) {
		if(null != appSelectItem) {
			this.delete(appSelectItem.packageName);
			customDBHelper.save(appSelectItem);
		}
	}

	public synchronized void insert(List<AppSelectItem> appSelectItems) {
		if(null != appSelectItems) {
			customDBHelper.save(appSelectItems);
		}
	}
	
	public synchronized void delete(String packageName) {
		customDBHelper.deleteBy("package_name = ?", new Object[]{packageName});
	}
	
	public synchronized void deleteAll() {
		customDBHelper.deleteAll();
	}

	public AppSelectItem queryByPackageName(String packageName) {
		return customDBHelper.querySingleBy("package_name = ?", new Object[]{packageName}, false);
	}

	/**
	 * A failure is printed and becomes an immutable empty list, so callers cannot tell an error
	 * from an empty table.
	 */
	public List<AppSelectItem> queryAll() {
		try {
			return customDBHelper.queryAll();
		}catch(Exception e) {
			e.printStackTrace();
		}
		return Collections.<AppSelectItem>emptyList();
	}
}
