package com.lenovo.leos.cloud.lcp.dao.vo;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.dao.PersistentTask;
import com.lenovo.leos.cloud.lcp.sync.modules.common.persist.CustomDBHelper;

import java.util.Collections;
import java.util.List;

public class TaskCenterInfoV6Dao {

	private CustomDBHelper<TaskCenterInfoV6> customDBHelper = new CustomDBHelper<TaskCenterInfoV6>(TaskCenterInfoV6.class);

	public boolean save(List<TaskCenterInfoV6> centerInfoV6List) {
		// The do-while(false) lets each check break out to one return. A null or empty list counts
		// as success without touching the database, and any nonzero value from the helper's save
		// counts as failure.
		boolean success = false;
		do {
			if (centerInfoV6List == null || centerInfoV6List.isEmpty()) {
				success = true;
				break;
			}
			long err = customDBHelper.save(centerInfoV6List);
			if (err != 0) {
				break;
			}
			success = true;
		} while (false);
		return success;

	}

	public void deleteByHolderType(int holderType) {
		try {
			// the holder type is stored in the "type" column of this table
			customDBHelper.deleteBy("type = ?", new Object[] { holderType });
		} catch (Exception e) {
			LogUtil.w(e);
		}
	}

	public List<TaskCenterInfoV6> queryByHolderType(int holderType) {
		List<TaskCenterInfoV6> centerInfoV6List = null;
		try {
			centerInfoV6List = customDBHelper.queryBy("type = ?", new Object[] { holderType });
		} catch (Exception e) {
			LogUtil.e(e);
		}
		return centerInfoV6List != null ? centerInfoV6List : Collections.<TaskCenterInfoV6> emptyList();
	}

	public List<TaskCenterInfoV6> queryByHolderType(Integer[] types, int limited) {
		List<TaskCenterInfoV6> centerInfoV6List = null;
		try {
			// The first type starts the clause and each later type appends an or-term, with params
			// kept in the same order. Results are sorted newest first by time. Null or empty types
			// skip the query and yield an empty list.
			if (types != null && types.length > 0) {
				StringBuilder whereClause = new StringBuilder();
				Object[] params = new Object[types.length];
				for (int i = 0; i < types.length; i++) {
					if (whereClause.length() > 0) {
						whereClause.append("or type = ?");
					}else{
						whereClause = new StringBuilder("type = ?");
					}
					params[i] = types[i];
				}
				centerInfoV6List = customDBHelper.queryBy(whereClause.toString(), params,"time desc", limited);
			}
		} catch (Exception e) {
			LogUtil.e(e);
		}
		return centerInfoV6List != null ? centerInfoV6List : Collections.<TaskCenterInfoV6> emptyList();
	}

	public List<TaskCenterInfoV6> queryByHolderType(int holderType,int limit) {
		List<TaskCenterInfoV6> centerInfoV6List = null;
		try {
			// Excludes only FINISH_STATUS (4), so tasks in every other status, including PENDING
			// and CANCEL, are returned; 0 and the limit are passed straight to the helper.
			centerInfoV6List = customDBHelper.queryBy("type = ? and status != ?", new Object[] { holderType, PersistentTask.FINISH_STATUS }, 0, limit);
		} catch (Exception e) {
			LogUtil.e(e);
		}
		return centerInfoV6List != null ? centerInfoV6List : Collections.<TaskCenterInfoV6> emptyList();
	}

	public List<TaskCenterInfoV6> queryByHolderTypeAndUUID(int holderType, String uuid) {
		List<TaskCenterInfoV6> centerInfoV6List = null;
		try {
			centerInfoV6List = customDBHelper.queryBy("type = ? and uuid = ?", new Object[] { holderType, uuid });
		} catch (Exception e) {
			LogUtil.e(e);
		}
		return centerInfoV6List != null ? centerInfoV6List : Collections.<TaskCenterInfoV6> emptyList();
	}

	public TaskCenterInfoV6 queryByHolderType(int holderType, String uuid) {
		TaskCenterInfoV6 centerInfoV6 = null;
		try {
			// Returns null both when nothing matches and when the helper throws, unlike the list
			// queries.
			centerInfoV6 = customDBHelper.querySingleBy("type = ? and uuid = ?", new Object[] { holderType, uuid }, false);
		} catch (Exception e) {
			LogUtil.e(e);
		}
		return centerInfoV6;
	}

	public List<TaskCenterInfoV6> queryAll() {
		List<TaskCenterInfoV6> centerInfoV6List = null;
		try {
			// The always-true clause 1 = 1 with no arguments selects every row.
			centerInfoV6List = customDBHelper.queryBy("1 = 1", new Object[0]);
		} catch (Exception e) {
			LogUtil.e(e);
		}
		return centerInfoV6List != null ? centerInfoV6List : Collections.<TaskCenterInfoV6> emptyList();
	}

}
