/*
 * Reports a finished one-key operation through the ReaperUtil analytics helper. Two parameters are
 * set first: slot 1 holds the user name and slot 2 a comma-separated list of module codes. Only
 * after that is a "PCMOnekey" event tracked with the action, the result and the time cost.
 */
package com.lenovo.leos.cloud.sync.onekey.manager.log;

import android.content.Context;

import com.lenovo.leos.cloud.sync.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.onekey.manager.vo.TaskInfo;

import java.util.Map;

public class OnekeyReaperLogger {
    
    
    public static void trackEvent(Context context, int taskType, 
            Map<String, TaskInfo> taskMap, boolean isSuccess, int timeCost){
        
        // Set reaper param.
        // Current input user name.
        ReaperUtil.setParam(1, 
                "userName", Utility.getUserName(context));
        ReaperUtil.setParam(2,
                "checkItems", parseCheckItems(taskMap));
        
        // Parse taskType
        String action = parseUserAction(taskType);
        // Parse result
        String result = parseResult(isSuccess);
        // Track the event
        ReaperUtil.trackEvent("PCMOnekey", action, result, timeCost);
    }
    
    private static String parseResult(boolean isSuccess){
        // Success maps to "0" and anything else to "2". A canceled operation also reports "2",
        // since OnekeyOperateLogger passes isSuccess false for it.
        return isSuccess ? String.valueOf(0)
                : String.valueOf(2);
    }
    
    private static String parseCheckItems(Map<String, TaskInfo> taskMap){
        StringBuilder itemBuilder = new StringBuilder();
        // Codes follow the map's iteration order, so contact then photo gives "1,4". Mms and
        // unknown identifiers add no code.
        for(String identifier : taskMap.keySet()){
            if("contact".equals(identifier)){
                itemBuilder.append(1).append(",");
            }
            if("sms".equals(identifier)){
                itemBuilder.append(2).append(",");
            }
            if("calllog".equals(identifier)){
                itemBuilder.append(3).append(",");
            }
            if("photo".equals(identifier)){
                itemBuilder.append(4).append(",");
            }
            if("app".equals(identifier)){
                itemBuilder.append(5).append(",");
            }
        }
        // Each code adds two characters, so this drops only the trailing comma; an empty map
        // yields "".
        return itemBuilder.length() > 1 ? 
                itemBuilder.substring(0, itemBuilder.length() - 1) : "";
    }
    
    private static String parseUserAction(int taskType){
        String action;
        // 1: backup
        if(1 == taskType){
            action = "OKB";
        }else{
            action = "OKR";
        }
        return action;
    }

}
