/*
 * Static helpers that update, delete and read rows of a task-status content provider, one row per
 * module id. setTaskStatus writes the row for status.moduleId. clearTaskStatus deletes rows for
 * the given id, or without a filter when given null. getTaskStatus queries one module through a
 * different provider authority than the two write methods, and reports whether the stored status
 * is 1. Provider exceptions are caught and logged, so callers get -1 in logs or false rather than
 * an error.
 */
package com.lenovo.leos.cloud.sync.common.provider.dao;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.lenovo.base.lib.TheApp;
import com.lenovo.leos.cloud.lcp.wrap.LsfWrapper;
import com.lenovo.leos.cloud.sync.common.task.vo.TaskStatus;

public class TaskStatusManager {

    private static String TAG = "TaskStatusManager";
    /**
     * These columns match the table built by TaskStatusOpenHelper.
     */
    private static String[] ALL_PROJECTION = {"_id",
        "taskModule",
        "taskModuleId",
        "taskType",
        "taskStatus"};

    public static void setTaskStatus(Context mContext,TaskStatus status) {
        Uri contentUri = Uri.parse("content://com.lenovo.leos.cloud.sync.option/task_status/"+status.moduleId);
        ContentResolver resolver = mContext.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("taskModule", status.module);
        values.put("taskType", status.taskType);
        // Normalizes the status: 1 is stored as 1, and any other value, such as 2 or -1, is stored
        // as 0.
        values.put("taskStatus", status.taskStatus == 1?1:0);
        // Holds the row count returned by update, or stays -1 in the log if update throws.
        int rowId = -1;
        try {
            rowId = resolver.update(contentUri, values, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d(TAG, " setTaskStatus rowId === "+rowId+status.toString());
    }
    
    public static void clearTaskStatus(String[] moduleIds) {
        Uri contentUri = Uri.parse("content://com.lenovo.leos.cloud.sync.option/task_status/"+0);
        ContentResolver resolver = TheApp.getApp().getApplicationContext().getContentResolver();
        String where = null;
        // The clause has one placeholder, so moduleIds is expected to hold exactly one id. A null
        // array sends no filter at all.
        if(moduleIds != null)
            where = "taskModuleId = ?";
        int rowId = -1;
        try {
            rowId = resolver.delete(contentUri, where,moduleIds);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String info = " setTaskStatus rowId === " + rowId + " moduleIds : " + moduleIds;
        Log.d(TAG, info);
    }
    
    public static boolean getTaskStatus(Context context, int taskModuleId) {
        Uri contentUri = Uri.parse("content://com.syteza.cloudservice.option/task_status/" + taskModuleId);
        ContentResolver resolver = context.getContentResolver();
        String selection = "taskModuleId = ?";
        String[] selectionArgs = {String.valueOf(taskModuleId)};

        Cursor cursor = null;
        try {
            cursor = resolver.query(contentUri, ALL_PROJECTION, selection, selectionArgs, TaskStatusOpenHelper.DEFAULT_SORT_ORDER);
        } catch (Exception e) {
            e.printStackTrace();
        }
        String info = " cursor === " + cursor + " taskModuleId : " + taskModuleId;
        Log.d(TAG, info);
        if(cursor == null)
            return false;
        
        info = " cursor.getCount() === " + cursor.getCount() +" isLogin : "+ LsfWrapper.isUserLogin();
        Log.d(TAG, info);
        // With no matching rows this stays 0, giving false. With several rows, the last one in _id
        // ascending order decides.
        int taskStatus = 0;
        while(cursor.moveToNext()){
            int columnIndex = cursor.getColumnIndex("taskStatus");
            taskStatus = cursor.getInt(columnIndex);
            Log.d(TAG, " getTaskStatus status === " + taskStatus);
        }
        cursor.close();
        
        if(taskStatus == 1)
            return true;
        
        return false;
    }
    
    

}
