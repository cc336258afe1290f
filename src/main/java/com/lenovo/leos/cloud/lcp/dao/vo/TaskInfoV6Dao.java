package com.lenovo.leos.cloud.lcp.dao.vo;

import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.dao.PersistentTask;
import com.lenovo.leos.cloud.lcp.sync.modules.common.persist.CustomDBHelper;

import java.util.Collections;
import java.util.List;

public class TaskInfoV6Dao {

	private CustomDBHelper<TaskInfoV6> customDBHelper = new CustomDBHelper<TaskInfoV6>(TaskInfoV6.class);

	public boolean save(List<TaskInfoV6> taskInfoV6List) {
		// Null or empty input returns true without a database call; any nonzero value from the
		// helper's save returns false.
		boolean success = false;
		do {
			if (taskInfoV6List == null || taskInfoV6List.isEmpty()) {
				success = true;
				break;
			}
			long err = customDBHelper.save(taskInfoV6List);
			if (err != 0) {
				break;
			}
			success = true;
		} while (false);
		return success;

	}

	public void deleteByTaskId(int holderType, String puid, int taskId) {
		try {
			// Removes only the row matching all three keys.
			customDBHelper.deleteBy("holder_type = ? and puid = ? and task_id = ?", new Object[] { holderType, puid, taskId });
		} catch (Exception e) {
			LogUtil.w(e);
		}
	}

	public void deleteByHolderType(int holderType, String puid) {
		try {
			// A null or empty puid widens the delete to every row of the holder type, whatever its
			// puid.
			if(TextUtils.isEmpty(puid)){
				customDBHelper.deleteBy("holder_type = ?", new Object[] { holderType });
			}else{
				customDBHelper.deleteBy("holder_type = ? and puid = ?", new Object[] { holderType, puid });
			}
		} catch (Exception e) {
			LogUtil.w(e);
		}
		
	}

	public List<TaskInfoV6> queryByHolderType(int holderType, String puid, int[] status) {
		List<TaskInfoV6> taskInfoV6List = null;
		try {
			// status is read by its length. Two values give an exclusive range, so {0, 4} (INIT,
			// FINISH) matches 1 to 3: ADD, RUNNING and PAUSE. One value matches exactly. Null or
			// any other length drops the status filter.
			if(status != null && status.length == 2){
				taskInfoV6List = customDBHelper.queryBy("holder_type = ? and puid = ? and status > ? and status < ?", 
						new Object[] { holderType, puid, status[0], status[1] });
			}else if(status != null && status.length == 1){
				taskInfoV6List = customDBHelper.queryBy("holder_type = ? and puid = ? and status = ?", 
						new Object[] { holderType, puid, status[0] });
			}else{
				taskInfoV6List = customDBHelper.queryBy("holder_type = ? and puid = ?", 
						new Object[] { holderType, puid });
			}
		} catch (Exception e) {
			LogUtil.e("syncRestoreInterruptTask " + e);
		}
		return taskInfoV6List != null ? taskInfoV6List : Collections.<TaskInfoV6> emptyList();
	}

	public List<TaskInfoV6> queryByTaskType(int holderType, String puid, int type, int status) {
		List<TaskInfoV6> taskInfoV6List = null;
		try {
			// All four fields must match; the task type lives in the type column, separate from
			// holder_type.
			taskInfoV6List = customDBHelper.queryBy("holder_type = ? and puid = ? and type = ? and status = ?",
					new Object[] { holderType, puid, type, status });
		} catch (Exception e) {
			e.printStackTrace();
			LogUtil.e("queryByTaskType " + e);
		}
		
		
		return taskInfoV6List != null ? taskInfoV6List : Collections.<TaskInfoV6> emptyList();
	}

	public TaskInfoV6 queryByHolderType(int holderType, String puid, int taskId) {
		TaskInfoV6 taskInfoV6 = null;
		try {
			// Yields null when no row matches or the helper throws.
			taskInfoV6 = customDBHelper.querySingleBy("holder_type = ? and puid = ? and task_id = ?", new Object[] {
					holderType, puid, taskId }, false);
		} catch (Exception e) {
			LogUtil.e("syncRestoreInterruptTask " + e);
		}
		return taskInfoV6;
	}

	public List<TaskInfoV6> queryFailTaskByHolderType(int holderType, String puid) {
		List<TaskInfoV6> taskInfoV6List = null;
		try {
			// A failed task here is one with status FINISH_STATUS and a result other than 0.
			taskInfoV6List = customDBHelper.queryBy("holder_type = ? and puid = ? and result != ? and status = ?", new Object[] {
					holderType, puid, 0, PersistentTask.FINISH_STATUS });
		} catch (Exception e) {
			LogUtil.e(e);
		}
		return taskInfoV6List != null ? taskInfoV6List : Collections.<TaskInfoV6> emptyList();
	}

	public List<TaskInfoV6> queryFailTaskByHolderTypeAndTaskType(int holderType, int type, String puid) {
		List<TaskInfoV6> taskInfoV6List = null;
		try {
			// Same failure rule as queryFailTaskByHolderType, narrowed to one task type.
			taskInfoV6List = customDBHelper.queryBy("holder_type = ? and puid = ? and type = ? and result != ? and status = ?", new Object[] {
					holderType, puid, type, 0, PersistentTask.FINISH_STATUS });
		} catch (Exception e) {
			LogUtil.e(e);
		}
		return taskInfoV6List != null ? taskInfoV6List : Collections.<TaskInfoV6> emptyList();
	}
	
	public List<TaskInfoV6> queryPendingByHolderType(int holderType, int status, String puid, int limit){
		List<TaskInfoV6> taskInfoV6List = null;
		try {
			// The status is the caller's argument, not fixed to PENDING_STATUS; 0 and limit go
			// straight to the helper.
			taskInfoV6List = customDBHelper.queryBy("holder_type = ? and status = ? and puid = ?", new Object[] { holderType, status, puid }, 0, limit);
		} catch (Exception e) {
			LogUtil.e(e);
		}
		return taskInfoV6List != null ? taskInfoV6List : Collections.<TaskInfoV6> emptyList();
	}
	
	public List<TaskInfoV6> queryPendingByHolderTypeAndTaskType(int holderType, int type, int status, String puid, int limit){
		List<TaskInfoV6> taskInfoV6List = null;
		try {
			// Placeholders follow the clause order, so type is the fourth argument even though it
			// is the second parameter.
			taskInfoV6List = customDBHelper.queryBy("holder_type = ? and status = ? and puid = ? and type =?", new Object[] { holderType, status, puid, type }, 0, limit);
		} catch (Exception e) {
			LogUtil.e(e);
		}
		
		return taskInfoV6List != null ? taskInfoV6List : Collections.<TaskInfoV6> emptyList();
	}
	
	public List<TaskInfoV6> queryPendingByHolderTypeExcludeTaskType(int holderType, int type, int status, String puid, int limit){
		List<TaskInfoV6> taskInfoV6List = null;
		try {
			// Matches every task type except the given one, with the same status and puid filters.
			taskInfoV6List = customDBHelper.queryBy("holder_type = ? and status = ? and puid = ? and type !=?", new Object[] { holderType, status, puid, type }, 0, limit);
		} catch (Exception e) {
			LogUtil.e(e);
		}
		return taskInfoV6List != null ? taskInfoV6List : Collections.<TaskInfoV6> emptyList();
	}

	public List<TaskInfoV6> queryAll() {
		List<TaskInfoV6> taskInfoV6List = null;
		try {
			taskInfoV6List = customDBHelper.queryBy("1 = 1", new Object[0]);
		} catch (Exception e) {
			LogUtil.e(e);
		}
		return taskInfoV6List != null ? taskInfoV6List : Collections.<TaskInfoV6> emptyList();
	}

	public int queryCount(int holderType, int type, int status, String puid) {
		int count = 0;
		try {
			// Returns 0 when the helper throws, which callers cannot tell apart from no matches.
			count = customDBHelper.queryCount("holder_type = ? and type = ? and status = ? and puid = ?", new Object[] { holderType, type, status, puid });
		} catch (Exception e) {
			LogUtil.e(e);
		}
		return count;
	}
	
	public int queryCount(int holderType, int type, String puid) {
		int count = 0;
		try {
			count = customDBHelper.queryCount("holder_type = ? and type = ? and puid = ?", new Object[] { holderType, type, puid });
		} catch (Exception e) {
			LogUtil.e(e);
		}
		return count;
	}
	

	public int queryTaskCountByStatusExcludeResult(int holderType, String puid, int status, int result) {
		int count = 0;
		try {
			// Counts rows in the given status whose result differs from the argument; with
			// FINISH_STATUS and result 0 this counts the failed tasks that
			// queryFailTaskByHolderType lists.
			count = customDBHelper.queryCount("holder_type = ? and status = ? and result != ? and puid = ?", new Object[] { holderType, status, result, puid });
		} catch (Exception e) {
			LogUtil.e(e);
		}
		return count;
	}
	
	public int queryTaskCountByStatusIncludeResult(int holderType, String puid, int status, int result){
		int count = 0;
		try {
			// The counterpart of the count above for the same status: only rows whose result
			// equals the argument.
			count = customDBHelper.queryCount("holder_type = ? and status = ? and result = ? and puid = ?", new Object[] { holderType, status, result, puid });
		} catch (Exception e) {
			LogUtil.e(e);
		}
		return count;
	}

	public int queryTaskCountByUUID(int holderType, String puid, String uuid) {
		int count = 0;
		try {
			count = customDBHelper.queryCount("holder_type = ? and uuid = ? and puid = ?", new Object[] { holderType, uuid, puid });
		} catch (Exception e) {
			LogUtil.e(e);
		}
		return count;
	}

	public int queryTaskCountByUUID(int holderType, String puid, String[] uuids) {
		int count = 0;
		try {
			StringBuilder sb = new StringBuilder();
			// Two slots hold holder type and puid, then one slot per uuid, matching the
			// placeholders built below.
			Object[] args = new Object[2 + (uuids != null ? uuids.length : 0)];
			args[0] = holderType;
			args[1] = puid;
			if (uuids != null && uuids.length > 0) {
				// Builds "and uuid in (?,?," and then swaps the final comma for a closing
				// parenthesis, so two uuids give "and uuid in (?,?)". The fragment follows the
				// base clause, which ends in a space.
				sb.append("and uuid in (");
				int argIndex = 2;
				for (String uuid : uuids) {
					sb.append("?");
					sb.append(",");
					args[argIndex++] = uuid;
				}
				int lastIndexOf = sb.lastIndexOf(",");
				sb.replace(lastIndexOf, sb.length(), ")");
			}
			LogUtil.d("queryTaskCountByUUID", sb.toString());
			// With null or empty uuids the fragment stays empty, and the count covers every uuid
			// for the holder type and puid.
			count = customDBHelper.queryCount("holder_type = ? and puid = ? " + sb.toString(), args);
		} catch (Exception e) {
			LogUtil.e(e);
		}
		return count;
	}

}
