/*
 * Counts and describes the local contact changes that a backup would send. Each instance owns its
 * own metadata manager. checkPrepareLocal returns lists under the keys "ptadd", "ptmodif" and
 * "ptdelete". getPrepareLocalSize sums the lengths of those lists. getPrepareLocalMetadata passes
 * the same lists to getPrepareMetadata to get full contact entries, and
 * getPrepareLocalMetadataSize counts those entries instead.
 */
package com.lenovo.leos.cloud.sync.contact.service;

import android.content.Context;

import com.lenovo.leos.cloud.sync.contact.manager.impl.ContactMetadataManagerImpl;
import com.lenovo.leos.cloud.sync.contact.manager.vo.PrepareOperationContact;

import java.util.List;
import java.util.Map;

public class ContactPrepareLoaclService {

	private ContactMetadataManagerImpl manager;

	public ContactPrepareLoaclService() {
		manager = new ContactMetadataManagerImpl();
	}

	/**
	 * 获得需要备份的本地联系人记录数。
	 * 
	 * @param context
	 * @return
	 */
	public int getPrepareLocalSize(Context context) {
		// A null map or a missing list adds nothing, so the result is 0 when the manager reports
		// nothing; e.g. 3 adds, no "ptmodif" list and 2 deletes give 5.
		Map<String, List<Integer>> allData = manager.checkPrepareLocal(context);
		int allCount = 0;
		if (allData != null) {
			List<Integer> addList = allData.get("ptadd");
			List<Integer> updateList = allData.get("ptmodif");
			List<Integer> delList = allData.get("ptdelete");
			if (addList != null) {
				allCount = allCount + addList.size();
			}
			if (updateList != null) {
				allCount = allCount + updateList.size();
			}
			if (delList != null) {
				allCount = allCount + delList.size();
			}
		}
		return allCount;
	}

	/**
	 * 获得需要备份的元数据（新增、修改、删除），单位：个。
	 * 
	 * @param context
	 * @return
	 * @throws Exception
	 */
	public int getPrepareLocalMetadataSize(Context context) throws Exception {
		// Builds full metadata before counting, so it does more work than getPrepareLocalSize and
		// can throw; here the map itself must not be null.
		Map<String, List<PrepareOperationContact>> allData = getPrepareLocalMetadata(context);
		int allCount = 0;
		List<PrepareOperationContact> addList = allData.get("ptadd");
		List<PrepareOperationContact> updateList = allData.get("ptmodif");
		List<PrepareOperationContact> delList = allData.get("ptdelete");
		if (addList != null) {
			allCount = allCount + addList.size();
		}
		if (updateList != null) {
			allCount = allCount + updateList.size();
		}
		if (delList != null) {
			allCount = allCount + delList.size();
		}
		return allCount;
	}

	/**
	 * 获得需要备份的元数据
	 * 
	 * @param context
	 * @return
	 * @throws Exception
	 */
	public Map<String, List<PrepareOperationContact>> getPrepareLocalMetadata(Context context) throws Exception {
		// The check runs again on every call, so the metadata reflects the contacts as they are
		// now.
		Map<String, List<Integer>> allData = manager.checkPrepareLocal(context);
		return manager.getPrepareMetadata(context, allData);
	}

}
