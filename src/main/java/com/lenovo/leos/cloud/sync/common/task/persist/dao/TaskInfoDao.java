/*
 * Stores at most one task_info row per module through a typed database helper keyed on
 * task_module. Saving upserts: it looks the module up and either stores the given values as a new
 * row or copies them onto the found row. Writes are synchronized on the dao instance, while the
 * two queries are not. Most failures are logged and swallowed, so callers get no signal that a
 * write failed.
 */
package com.lenovo.leos.cloud.sync.common.task.persist.dao;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.persist.CustomDBHelper;

import java.util.Collections;
import java.util.List;

public class TaskInfoDao {

    private CustomDBHelper<TaskInfo> customDBHelper = new CustomDBHelper<TaskInfo>(TaskInfo.class);

    public TaskInfoDao(Context context) {

    }

    /**
     * A null argument is ignored.
     */
    public synchronized void save(TaskInfo info) {
        if (info == null)
            return;
        TaskInfo clone = info;
        // When the caller's object already carries an id, a copy is used instead, so the caller's
        // instance is never the one saved.
        if (info.getId() != null){
            clone = info.clone();
        }
        try {
            TaskInfo persist = customDBHelper.querySingleBy("task_module = ?", new Object[]{clone.taskModule}, true);
            if (persist == null) {
                persist = clone;
            } else {
                persist.status = clone.status;
                persist.resultCode = clone.resultCode;
                persist.startTime = clone.startTime;
                persist.isAuto = clone.isAuto;
                persist.taskType = clone.taskType;
                persist.flow = clone.flow;
                persist.realFlow = clone.realFlow;
                persist.successCount = clone.successCount;
                persist.totalCount = clone.totalCount;
                persist.finishTime = clone.finishTime;
            }
            persist.save();
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    public synchronized void delete(int taskModule) {
        try {
            customDBHelper.deleteBy("task_module = ?", new Object[]{taskModule});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unlike the other methods, this query has no try block, so any exception from the helper
     * reaches the caller.
     */
    public TaskInfo queryByModule(int taskModule) {
        return customDBHelper.querySingleBy("task_module = ?", new Object[]{taskModule}, false);
    }

    /**
     * 非自动任务，按完成时间倒序
     */
    public List<TaskInfo> queryAll() {
        // Only rows with is_auto equal to 0 are returned, newest finish_time first; if the query
        // throws, an empty list is returned instead.
        String where = "is_auto = ?";
        List<TaskInfo> list = null;
        try {
            list = customDBHelper.queryBy(
                    where, new Object[]{0},
                    "finish_time desc");
        } catch (Exception e) {
            LogUtil.e(e);
            return Collections.emptyList();
        }
        return list;
    }

    /**
     * Changes only success_count, for every row whose task_module matches, and leaves the other
     * columns as they are.
     */
    public synchronized void updateCount(int moduleId, int newSuccessCount) {
        try{
            customDBHelper.update(
                "success_count = ?",new Object[]{newSuccessCount},
                "task_module = ?",new Object[]{moduleId});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
