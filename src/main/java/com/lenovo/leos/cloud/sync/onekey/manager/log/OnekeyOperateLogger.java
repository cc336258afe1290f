/*
 * Turns the per-module finish results of a one-key backup or restore into one user log entry and
 * saves it. saveOperateLog builds the entry with buildUserLog, then hands it to
 * OperateLogTools.save. Building also fires the matching analytics event through
 * OnekeyReaperLogger, so each saved log comes with one tracked event. Each TaskInfo must carry a
 * finishBundle holding a "result" int and a "realFlow" long.
 */
package com.lenovo.leos.cloud.sync.onekey.manager.log;

import android.content.Context;
import android.os.Bundle;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.userlog.UserLog;
import com.lenovo.leos.cloud.sync.common.util.Devices;
import com.lenovo.leos.cloud.sync.common.util.OperateLogTools;
import com.lenovo.leos.cloud.sync.onekey.manager.vo.TaskInfo;

import java.util.Map;

public class OnekeyOperateLogger {

    public static void saveOperateLog(Context context, int taskType, 
            Map<String, TaskInfo> taskMap, int timeCost){
        UserLog userLog = buildUserLog(context, taskType, taskMap, timeCost);
        OperateLogTools.save(context, userLog);
    }
    
    private static UserLog buildUserLog(Context context, int taskType, 
            Map<String, TaskInfo> taskMap, int timeCost){
        UserLog userLog = new UserLog();
        StringBuilder detail = new StringBuilder();
        boolean isSuccess = true;
        boolean isCanceled = false;
        long realFlow = 0;
        for(Map.Entry<String, TaskInfo> taskEntry : taskMap.entrySet()){
            String identifier = taskEntry.getKey();
            TaskInfo taskHolder = taskEntry.getValue();
            Bundle finishBundle = taskHolder.finishBundle;
            // Bundle.getInt returns 0 when the key is absent, so a module with no "result" counts
            // as a success.
            int taskResult = finishBundle.getInt("result");
            // 0: success, 110: no change, 100: already canceled
            if(0 != taskResult &&
                    110 != taskResult &&
                    100 != taskResult){
                isSuccess = false;
            }
            // 1: canceled
            if(1 == taskResult){
                isCanceled = true;
            }
            // Bytes moved are summed over all modules, and a cancel later resets the total to
            // zero.
            realFlow += taskHolder.finishBundle.getLong("realFlow");
            // Only six identifiers get a label; any other module adds just its message. For
            // example, contact then sms builds "<contact label><msg>;<sms label><msg>;".
            if("contact".equals(identifier)){
                detail.append(context.getString(R.string.onekey_module_contact));
            }else if("sms".equals(identifier)){
                detail.append(context.getString(R.string.onekey_module_sms));
            }else if("calllog".equals(identifier)){
                detail.append(context.getString(R.string.onekey_module_calllog));
            }else if("photo".equals(identifier)){
                detail.append(context.getString(R.string.onekey_module_photo));
            }else if("app".equals(identifier)){
                detail.append(context.getString(R.string.onekey_module_app));
            }else if("mms".equals(identifier)){
                detail.append(context.getString(R.string.onekey_module_mms));
            }
            detail.append(taskHolder.message).append(";");
        }
        // Remove the last ';'.
        if(detail.length() > 1){
            detail.deleteCharAt(detail.length()-1);
        }
        
        // Any taskType other than 1 is described as a restore.
        StringBuilder statusDescription = new StringBuilder();
        // 1: backup
        if(1 == taskType){
            statusDescription.append(context.getString(R.string.onekey_operate_name_backup));
        }else{
            statusDescription.append(context.getString(R.string.onekey_operate_name_restore));
        }
        // Success and cancel cannot both hold, because a result of 1 also clears isSuccess. A
        // plain failure appends no result text, so only the operation name remains. A cancel
        // replaces the module detail with the no-change text and reports zero flow.
        if(isSuccess){
            statusDescription.append(context.getString(R.string.result_success));
        }else if(isCanceled){
            statusDescription.append(context.getString(R.string.result_cancel));
            detail = new StringBuilder(context.getString(R.string.result_nochange));
            realFlow = 0;
        }
        
        userLog.setSuccess(isSuccess);
        // The summed byte count is formatted by Devices.toLargeUnit with 2 as its second argument.
        userLog.setFlux(Devices.toLargeUnit(realFlow, 2));
        userLog.setOperate(detail.toString());
        userLog.setStatusDescription(statusDescription.toString());
        
        // Send event to reaper
        OnekeyReaperLogger.trackEvent(context, taskType, taskMap, isSuccess, timeCost);
        
        return userLog;
    }
    
}
