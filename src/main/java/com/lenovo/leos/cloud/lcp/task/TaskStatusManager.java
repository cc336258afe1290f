/*
 * Reads and writes per-module task status rows of a task_status table through content providers.
 * Writes and deletes go to AUTHORITY_SYNC, while getTaskStatus queries AUTHORITY_CLOUD; each URI
 * ends with a module id, or 0 for clearTaskStatus. Every provider call catches its exception and
 * only logs it, so callers see no failure, just a -1 count or a false status.
 */
package com.lenovo.leos.cloud.lcp.task;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;

import java.io.Serializable;

public class TaskStatusManager {

    public static final String TABLE_NAME = "task_status";

    public static final String TASK_MOD_APP = "app";
    public static final String TASK_MOD_PHOTO = "photo";

    public static final int TASK_MOD_INT_APP = 3;
    public static final int TASK_MOD_INT_PHOTO = 4;
    public static final int TASK_TYPE_BACKUP = 1;
    public static final int TASK_TYPE_RESTORE = 2;

    private static final String DEFAULT_SORT_ORDER = "_id ASC";
    private static final String AUTHORITY_SYNC = "com.lenovo.leos.cloud.sync.option";
    private static final String AUTHORITY_CLOUD = "com.syteza.cloudservice.option";

    /**
     * Columns requested by getTaskStatus, named by TaskStatusDbInfo.TableColumns.
     */
    private static String[] ALL_PROJECTION = { TaskStatusDbInfo.TableColumns.ID, TaskStatusDbInfo.TableColumns.TASK_MODULE,
            TaskStatusDbInfo.TableColumns.TASK_MODULE_ID, TaskStatusDbInfo.TableColumns.TASK_TYPE,
            TaskStatusDbInfo.TableColumns.TASK_STATUS };


    /**
     * Mutable value passed to setTaskStatus; only module, taskType and taskStatus are written as
     * values, and moduleId picks the URI.
     */
    public static class TaskStatus {
        /**
         * Only STATUS_PROGRESS survives a write unchanged; the other codes are stored as
         * STATUS_NOT_START.
         */
        public static final int STATUS_NOT_START = 0;
        public static final int STATUS_PROGRESS = 1;
        public static final int STATUS_FINISH = 2;
        public static final int STATUS_CANCEL = -1;

        public String module;

        public int moduleId;

        public int taskType;

        public int taskStatus;

        public Bundle bundle;
        public Bundle subBundle;
        public int bundleStatus;

        public int[] subProgressFactor;
        public int[] progressFactor;

        public TaskStatus() {

        }

        public TaskStatus(String module, int moduleId, int taskType, int taskStatus) {
            super();
            this.module = module;
            this.moduleId = moduleId;
            this.taskType = taskType;
            this.taskStatus = taskStatus;
        }

        @Override
        public String toString() {

            return " TaskStatus module : " + module + " moduleId : " + moduleId + " taskType : " + taskType + " taskStatus : " + taskStatus;
        }

    }

    /**
     * Deletes rows whose taskModuleId matches the arguments, or sends no selection at all when
     * moduleIds is null. The logged value is the deleted-row count, or -1 if the call threw.
     */
    public static void clearTaskStatus(String[] moduleIds) {
        Uri task_uri = Uri.parse("content://" + AUTHORITY_SYNC + "/" + TABLE_NAME + "/" + 0);
        final ContentResolver task_resolver = ContextUtil.getContext().getContentResolver();
        int rowId = -1;
        String where = "taskModuleId = ?";
        if (moduleIds == null) {
            where = null;
        }

        try {
            rowId = task_resolver.delete(task_uri, where, moduleIds);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        LogUtil.d("TaskStatusManager", " clearTaskStatus rowId === " + rowId + " moduleIds : " + moduleIds);
    }

    /**
     * Updates the module's URI with no selection, storing taskStatus as 1 for STATUS_PROGRESS and
     * 0 otherwise, so STATUS_FINISH (2) is written as 0.
     */
    public static void setTaskStatus(Context context, TaskStatus taskStatus) {
        Uri task_uri = Uri.parse("content://" + AUTHORITY_SYNC + "/" + TABLE_NAME + "/" + taskStatus.moduleId);
        final ContentResolver task_resolver = context.getContentResolver();
        ContentValues values = new ContentValues();

        values.put(TaskStatusDbInfo.TableColumns.TASK_MODULE, taskStatus.module);
        values.put(TaskStatusDbInfo.TableColumns.TASK_TYPE, taskStatus.taskType);
        values.put(TaskStatusDbInfo.TableColumns.TASK_STATUS, taskStatus.taskStatus == TaskStatus.STATUS_PROGRESS ? TaskStatus.STATUS_PROGRESS : TaskStatus.STATUS_NOT_START);
        int rowId = -1;
        try {
            rowId = task_resolver.update(task_uri, values, null, null);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        LogUtil.d("TaskStatusManager", " setTaskStatus rowId === " + rowId + taskStatus.toString());
    }

    /**
     * Uses the app-wide context from ContextUtil.
     */
    public static boolean getTaskStatus(int taskModuleId) {

        return getTaskStatus(ContextUtil.getContext(), taskModuleId);
    }

    /**
     * True only when the last matching row has STATUS_PROGRESS; a failed or null query and an
     * empty result both give false, and rows with statuses 1 then 0 also give false.
     */
    public static boolean getTaskStatus(Context context, int taskModuleId) {
        Uri task_uri = Uri.parse("content://" + AUTHORITY_CLOUD + "/" + TABLE_NAME + "/" + taskModuleId);
        final ContentResolver task_resolver = context.getContentResolver();
        Cursor cursor = null;
        String where = TaskStatusDbInfo.TableColumns.TASK_MODULE_ID + " = ?";
        String[] where_args = { String.valueOf(taskModuleId) };
        try {
            cursor = task_resolver.query(task_uri, ALL_PROJECTION, where, where_args, DEFAULT_SORT_ORDER);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        LogUtil.d("TaskStatusManager", " cursor === " + cursor + " taskModuleId : " + taskModuleId);
        if (cursor == null) {
            return false;
        }
        LogUtil.d("TaskStatusManager", " cursor.getCount() === " + cursor.getCount());

        // the status of the last row wins
        int status = TaskStatus.STATUS_NOT_START;
        while (cursor.moveToNext()) {
            status = cursor.getInt(cursor.getColumnIndex(TaskStatusDbInfo.TableColumns.TASK_STATUS));
            LogUtil.d("TaskStatusManager", " getTaskStatus status === " + status);
        }
        cursor.close();
        return status == TaskStatus.STATUS_PROGRESS;
    }

    /**
     * Serializable record of a task's id, name, type and status flag; its TableColumns hold the
     * provider column names that the queries use.
     */
    public static class TaskStatusDbInfo implements Serializable {

        public interface TableColumns {
            public static final String ID = "_id";

            public static final String TASK_MODULE = "taskModule";

            public static final String TASK_MODULE_ID = "taskModuleId";

            public static final String TASK_TYPE = "taskType";

            public static final String TASK_STATUS = "taskStatus";
        }

        /**
         * Starts at 1 until setId is called.
         */
        private long id = 1;

        private String taskName;

        private String taskType;

        private boolean taskStatus;

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        public String getTaskName() {
            return taskName;
        }

        public void setTaskName(String taskName) {
            this.taskName = taskName;
        }

        public String getTaskType() {
            return taskType;
        }

        public void setTaskType(String taskType) {
            this.taskType = taskType;
        }

        public boolean getTaskStatus() {
            return taskStatus;
        }

        public void setTaskStatus(boolean taskStatus) {
            this.taskStatus = taskStatus;
        }

        @Override
        public String toString() {

            return " taskStatus : id == " + getId() + " taskName == " + getTaskName() + " taskType == " + getTaskType() + " taskStatus == "
                    + getTaskStatus();
        }

    }
}
