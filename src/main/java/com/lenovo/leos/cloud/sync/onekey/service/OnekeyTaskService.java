/*
 * An Android service whose static methods report and cancel the one-key task held in a shared
 * static TaskManager. Its own start command only logs, and destroying the service cancels any
 * running task.
 */
package com.lenovo.leos.cloud.sync.onekey.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.lenovo.leos.cloud.sync.onekey.manager.TaskManager;

public class OnekeyTaskService extends Service {

    private static TaskManager taskManager;
    
    @Override
    public void onCreate() {
        
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.e("service", "service: onekey");
        // Returning 0 equals START_STICKY_COMPATIBILITY.
        return 0;
    }
    
    // -1: no task, 2: canceled
    public static int getTaskStatus(){
        // A canceled manager reports 2 before its own status is consulted.
        return (taskManager == null) ? -1 
                : taskManager.isCanceled() ? 2 
                        : taskManager.getTaskStatus();
    }
    
    public static void cancelTask(){
        cancelDoingTask();
    }
    
    @Override
    public void onDestroy() {
        cancelDoingTask();
    }
    
    // Cancels only a running task (status 1).
    private static void cancelDoingTask() {
        if(taskManager != null && taskManager.getTaskStatus() 
                == 1){
            taskManager.cancel();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; callers use the static methods instead.
        return null;
    }
    
}
