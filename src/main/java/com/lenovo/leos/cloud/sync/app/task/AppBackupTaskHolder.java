/*
 * Prepares app backup work and the check that comes before it. getAppContext lazily binds the
 * shared backup context. onStartBackupTask builds an app-data or app backup task from the selected
 * items and routes its progress through one proxy. loadData asks the server for backup status on a
 * background executor. On a rooted device with free external storage, loadData also measures each
 * package's data size with busybox du and stores the totals in the context. Outcomes go to the
 * caller's Handler as message 0 on success, 500 passed through, 401 when unauthorized and 1
 * otherwise.
 */
package com.lenovo.leos.cloud.sync.app.task;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;

import com.lenovo.leos.cloud.sync.app.AppBackupService;
import com.lenovo.leos.cloud.sync.app.AsyncTaskExecuter;
import com.lenovo.leos.cloud.sync.app.biz.AppBackupContext;
import com.lenovo.leos.cloud.sync.app.biz.AppBackupTask;
import com.lenovo.leos.cloud.sync.app.biz.AppContext;
import com.lenovo.leos.cloud.sync.app.content.BackupStatus;
import com.lenovo.leos.cloud.sync.app.data.task.biz.AppdataBackupTask;
import com.lenovo.leos.cloud.sync.app.data.util.BackupUtils;
import com.lenovo.leos.cloud.sync.app.data.util.RootUtils;
import com.lenovo.leos.cloud.sync.app.http.result.BackupCheckResult;
import com.lenovo.leos.cloud.sync.app.http.result.HttpResult;
import com.lenovo.leos.cloud.sync.app.layout.ListItem;
import com.lenovo.leos.cloud.sync.common.exception.STAuthorizationException;
import com.lenovo.leos.cloud.sync.common.task.ProgressableTask;
import com.lenovo.leos.cloud.sync.common.util.ExternalStorage;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppBackupTaskHolder extends AppTaskHolder {

    /**
     * One proxy per holder, set as the progress listener of every task this holder starts.
     */
    private ProgressProxy proxy = new ProgressProxy();
    /**
     * Stays null until getAppContext runs, so that call must precede onStartBackupTask, which uses
     * the field directly.
     */
    private AppBackupContext backupContext;

    @Override
    public AppContext getAppContext() {
        if (backupContext == null) {
            this.backupContext = AppBackupContext.getInstance();
        }
        return backupContext;
    }

    @Override
    protected ProgressableTask onStartBackupTask(Context context, Object... params) {
        List<ListItem> backupList = getParams(params);
        // The context is told which items are being backed up before the task exists.
        backupContext.setSpecialState(backupList);

        ProgressableTask task;
        String taskMod = getTaskModle(params);
        // Any non-empty mode other than "APP_BACKUP_MOD" selects the app-data task; a null or
        // empty mode, or exactly that string, selects the plain app backup task.
        if (!TextUtils.isEmpty(taskMod) && !"APP_BACKUP_MOD".equals(taskMod)) {
            task = new AppdataBackupTask(context, backupList);
        } else {
            task = new AppBackupTask(context, backupList);
        }
        task.setProgressListener(proxy);
        return task;
    }

    // Parses "du -s" output (size in KB, tab, path) and adds or subtracts each package's size
    private void fillCacheMap(String resultString, int cutSize, boolean increase,  Map<String, Long> dataSizeMap){
        if (!TextUtils.isEmpty(resultString)) {
            getAppContext();
            // Splitting on tab or newline turns "400\t/data/data/com.x\n" into alternating size
            // and path tokens, which is why the loop steps by two and relies on an even token
            // count.
            String result[] = resultString.split("\t|\n");
                for(int i=0;i<result.length;i+=2){
                    // cutSize removes the directory prefix: with a data directory of "/data" it is
                    // 5 + 6 = 11, so "/data/data/com.x/lib" becomes "com.x/lib", then "com.x"
                    // after the slash cut below.
                    String packageName = result[i+1].substring(cutSize);
                    if(packageName.contains("/")){
                        packageName = packageName.substring(0,packageName.indexOf("/"));
                    }
                    // A package seen for the first time starts from zero, so a subtraction pass
                    // can leave a negative entry.
                    Long currentSize = dataSizeMap.get(packageName);
                    if(currentSize == null){
                        currentSize = 0l;
                    }
                    if(increase){
                        // The du figure is in kilobytes, so it is scaled by 1024 to give bytes.
                        currentSize += Long.parseLong(result[i])*1024;
                    }else{
                        currentSize -= Long.parseLong(result[i])*1024;
                    }
                    
                    dataSizeMap.put(packageName, currentSize);
                }
        }
    }
    
    @Override
    public AsyncTaskExecuter loadData(final Context context, final Handler handler) {
        AsyncTaskExecuter.AppExecute<BackupCheckResult> invoke = new AsyncTaskExecuter.AppExecute<BackupCheckResult>() {

            @Override
            protected BackupCheckResult newResult() {
                return new BackupCheckResult();
            }

            @Override
            protected BackupCheckResult exetuce(AppBackupService service) throws IOException, STAuthorizationException {
                
                BackupUtils backupUtils = new BackupUtils(context);
                backupUtils.deleteDataFile(null);
                
                // Runs before the commands below, which call the busybox binary in the app files
                // directory.
                checkIfBusyboxExists(context);
                
                // Ensures backupContext is set before setDataSizeMap uses it further down.
                getAppContext();
                BackupCheckResult result = service.backupCheck(RootUtils.isRooted());
                long availableSize = ExternalStorage.getAvailableSize();
                // The size scan runs only when the device is rooted and external storage reports
                // more than zero bytes free; otherwise the context's size map is left as it was.
                if(RootUtils.isRooted()){
                    if(availableSize > 0){
                        Map<String, Long> dataSizeMap = new HashMap<String, Long>();
                        String busyboxPath = context.getFilesDir().getAbsolutePath() + "/busybox";
                        // First pass adds the whole /data/data/<package> directory of every app.
                        String command = busyboxPath + " du -s " + Environment.getDataDirectory() + "/data/*";
                        String resultString = RootUtils.runRootCommandForResult(command);
                        int cutSize = Environment.getDataDirectory().getAbsolutePath().length() + 6;
                        fillCacheMap(resultString, cutSize, true, dataSizeMap);
                        
                        // Second pass subtracts each package's lib and cache directories. With 400
                        // KB total, 100 KB lib and 50 KB cache, the entry becomes 250 KB.
                        command = busyboxPath + " du -s " + Environment.getDataDirectory() + "/data/*/lib " + Environment.getDataDirectory() + "/data/*/cache";
                        resultString = RootUtils.runRootCommandForResult(command);
                        cutSize = Environment.getDataDirectory().getAbsolutePath().length() + 6;
                        fillCacheMap(resultString, cutSize, false, dataSizeMap);
    
                        command = busyboxPath + " du -s " + Environment.getExternalStorageDirectory() + "/Android/data/*";
                        // 14 is the length of "/Android/data/". The third pass adds each package's
                        // external data: 20 KB more turns the example into 270 KB, stored as
                        // 276480 bytes.
                        cutSize = Environment.getExternalStorageDirectory().getAbsolutePath().length() + 14;
                        resultString = RootUtils.runRootCommandForResult(command);
                        fillCacheMap(resultString, cutSize, true, dataSizeMap);
                        
                        backupContext.setDataSizeMap(dataSizeMap);
                    }          
                }
                return result;
            }

            @Override
            protected void onUnauthorized(HttpResult r) {
                handler.sendEmptyMessage(401);
            }

            @Override
            protected void onUpdateUI(Context context, BackupCheckResult result) {
                if (result != null) {
                    int code = result.getResult();
                    // Code 0 stores the returned app statuses in the backup context before
                    // signalling 0. Code 500 is forwarded as is, and any other code becomes 1. A
                    // null result sends nothing.
                    switch (code) {
                        case 0:
                            List<BackupStatus> s = result.getAppstatus();
                            getBackupContext().updateBackupCheckup(context, s);
                            handler.sendEmptyMessage(0);
                            break;
                        case 500:
                            handler.sendEmptyMessage(code);
                            break;
                        default:
                            handler.sendEmptyMessage(1);
                    }
                }
            }

            @Override
            public void cancel() {
            }
        };
        return AsyncTaskExecuter.execute(context, invoke);
    }

}
