/*
 * Builds the per-category task holders that run backup, restore, install and sync jobs: each
 * nested subclass of the abstract TaskParams fixes a holder type, carries an optional TrackEvent
 * and creates a TaskCenter from its settings. A caller fills in the task type, network
 * environment, auto flag and other fields, then calls getHolderInstance, which copies those
 * settings into the new holder. keyInMap joins the holder type and task type into a lookup key.
 * Each holder's startSync turns caller arguments (app infos, file SyncData, photo infos, or
 * persisted tasks for retry) into BaseTask arrays, and restoreTask rebuilds tasks from
 * PersistentTask records by their stored task type ordinal.
 */
package com.lenovo.leos.cloud.lcp.common;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.dao.PersistentTask;
import com.lenovo.leos.cloud.lcp.msgcenter.inter.MessageCenter;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.CloudAppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.LocalAppInfo;
import com.lenovo.leos.cloud.lcp.task.BaseTask;
import com.lenovo.leos.cloud.lcp.task.PhotoTask.PhotoBackupTask;
import com.lenovo.leos.cloud.lcp.task.PhotoTask.PhotoRestoreTask;
import com.lenovo.leos.cloud.lcp.task.PhotoTask.PhotoTaskInfo;
import com.lenovo.leos.cloud.lcp.task.TaskStatusManager;
import com.lenovo.leos.cloud.lcp.task.apptask.AppBackupTask;
import com.lenovo.leos.cloud.lcp.task.apptask.AppInstallTask;
import com.lenovo.leos.cloud.lcp.task.apptask.AppRestoreTask;
import com.lenovo.leos.cloud.lcp.task.apptask.AppTaskUtils;
import com.lenovo.leos.cloud.lcp.task.apptask.NotificationAppDBUtil;
import com.lenovo.leos.cloud.lcp.task.filetasks.FileBackupTask;
import com.lenovo.leos.cloud.lcp.task.filetasks.FileRestoreTask;
import com.lenovo.leos.cloud.lcp.task.filetasks.SyncData;
import com.lenovo.leos.cloud.lcp.taskcenter.TaskCenter;
import com.lenovo.leos.cloud.lcp.taskcenter.inter.TaskHolder;
import com.lenovo.leos.cloud.lcp.track.vo.TrackEvent;
import com.lenovo.leos.cloud.sync.common.compnent.preload.PreloadTask;
import com.lenovo.leos.cloud.v5track.V5TraceEx;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Observable;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The constructors are private, so only the nested classes below can extend it. Each subclass must
 * say which holder type it is, which TrackEvent it reports and how its TaskHolder is built.
 */
public abstract class TaskParams {

    private static final String TAG = "TaskParams";

    /**
     * Holder category; together with the task type it forms keyInMap, and the holders below also
     * use it to tag tasks.
     */
    public abstract MessageCenter.HolderType type();

    /**
     * Values for networkEnv. A value of -1 on that field means no environment was chosen yet,
     * which most getHolderInstance implementations reject.
     */
    public static final int NETWORK_MOBILE = 0;
    public static final int NETWORK_WIFI = 1;
    /**
     * Marker passed as the first startSync argument to ask a holder to rebuild tasks from an array
     * of PersistentTask records instead of creating new ones. In Photo it shares the tag space
     * with ADD_BACKUP_TASK and ADD_RESTORE_TASK.
     */
    public static final int reTry_TASK = 5;

    public abstract TrackEvent trackEvent();

    /**
     * Handed to every TaskCenter built below and used by the holders for services, status records
     * and task creation.
     */
    Context context;
    String uuid;

    TaskHolder.TaskType taskType;

    String group;

    boolean isAuto;

    /**
     * Stays -1 until setNetworkEnv is called. Contact, Files and Photo throw when building a
     * holder while it is still -1; App throws only for BACK and RESTORE.
     */
    int networkEnv = -1;

    /**
     * Stays -1 until setTaskID is called; nothing in this class reads it besides the getter.
     */
    int taskID = -1;

    /**
     * Throws before formatting if either part is missing, so subclasses without a fixed task type
     * need setTaskType first. Example: App params with task type BACK give "APP&BACK". Default and
     * Thumbnail override getTaskType and give "DEFAULT&SYNC" and "THUMBNAIL&SYNC".
     */
    public String keyInMap() {
        if (getTaskType() == null || type() == null) {
            throw new RuntimeException("TaskParams  must contain taskType and type");
        }
        return String.format("%s&%s", type().name(), getTaskType().name());
    }

    public abstract TaskHolder getHolderInstance();

    public void setNetworkEnv(int env) {
        networkEnv = env;
    }

    public int getNetworkEnv() {
        return networkEnv;
    }

    private TaskParams(Context context) {
        this.context = context;
    }

    private TaskParams(Context context, String uuid) {
        this.context = context;
        this.uuid = uuid;
    }

    public TaskHolder.TaskType getTaskType() {
        return taskType;
    }

    public void setTaskType(TaskHolder.TaskType taskType) {
        this.taskType = taskType;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    /**
     * Returns this so the call can be chained, unlike the other setters.
     */
    public TaskParams setTaskID(int id) {
        this.taskID = id;
        return this;
    }

    public int getTaskID() {
        return taskID;
    }

    public void setAuto(boolean isAuto) {
        this.isAuto = isAuto;
    }

    public boolean isAuto() {
        return isAuto;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getUuid() {
        return uuid;
    }

    /**
     * SMS params only name the category and carry the event; no holder is produced from them.
     */
    public static class Sms extends TaskParams {
        TrackEvent trackEvent;

        public Sms(Context context) {
            super(context);
        }

        public Sms(Context context, TrackEvent trackEvent) {
            this(context);
            this.trackEvent = trackEvent;
        }

        public Sms(Context context, String uuid, TrackEvent trackEvent) {
            super(context, uuid);
            this.trackEvent = trackEvent;
        }

        @Override
        public MessageCenter.HolderType type() {
            return MessageCenter.HolderType.SMS;
        }

        @Override
        public TrackEvent trackEvent() {
            return trackEvent;
        }

        /**
         * Returns null, so a caller cannot get a working holder from SMS params.
         */
        @Override
        public TaskHolder getHolderInstance() {
            return null;
        }
    }

    /**
     * Contact params produce a holder that does no real work. Its tracking hooks are empty and its
     * tasks are MockTask instances.
     */
    public static class Contact extends TaskParams {
        TrackEvent trackEvent;

        public Contact(Context context) {
            super(context);
        }

        public Contact(Context context, TrackEvent trackEvent) {
            this(context);
            this.trackEvent = trackEvent;
        }

        public Contact(Context context, String uuid, TrackEvent trackEvent) {
            super(context, uuid);
            this.trackEvent = trackEvent;
        }

        @Override
        public MessageCenter.HolderType type() {
            return MessageCenter.HolderType.CONTACT;
        }

        @Override
        public TrackEvent trackEvent() {
            return trackEvent;
        }

        @Override
        public TaskHolder getHolderInstance() {
            TaskHolder holder = new TaskCenter(context) {

                @Override
                public MessageCenter.HolderType type() {
                    return Contact.this.type();
                }

                @Override
                public void trackEventStart(TrackEvent trackEvent) {

                }

                @Override
                public void trackEventEnd(TrackEvent trackEvent) {

                }

                @Override
                public BaseTask[] startSync(TaskParams taskParams, Object... objects) {
                    // Ignores the arguments and returns exactly one MockTask, tagged with the
                    // CONTACT holder type.
                    BaseTask[] baseTasks = new BaseTask[]{new BaseTask.MockTask()};
                    baseTasks[0].type(type());
                    return baseTasks;
                }

                @Override
                public BaseTask restoreTask(PersistentTask task) {
                    // Wraps the persisted record in a MockTask rather than rebuilding a real
                    // contact task.
                    return BaseTask.MockTask.create(task);
                }

                @Override
                public void resolveTrackType(TrackEvent trackEvent) {

                }

                @Override
                public String getTrackEvent() {
                    return null;
                }
            };
            holder.setAuto(isAuto());
            // Checked after setAuto but before setNetworkEnv, so a missing environment aborts
            // holder creation with a RuntimeException.
            if (networkEnv == -1) {
                throw new RuntimeException("TaskParams  must setNetworkEnv when holder created");
            }
            holder.setNetworkEnv(networkEnv);
            holder.setTaskType(this.taskType);
            return holder;
        }
    }

    /**
     * Call log params, like SMS params, name the category and carry the event but give no holder.
     */
    public static class CallLog extends TaskParams {
        TrackEvent trackEvent;

        public CallLog(Context context) {
            super(context);
        }

        public CallLog(Context context, TrackEvent trackEvent) {
            this(context);
            this.trackEvent = trackEvent;
        }

        public CallLog(Context context, String uuid, TrackEvent trackEvent) {
            super(context, uuid);
            this.trackEvent = trackEvent;
        }

        @Override
        public MessageCenter.HolderType type() {
            return MessageCenter.HolderType.CALLLOG;
        }

        @Override
        public TrackEvent trackEvent() {
            return trackEvent;
        }

        /**
         * Returns null, so a caller cannot get a working holder from call log params.
         */
        @Override
        public TaskHolder getHolderInstance() {
            return null;
        }
    }


    /**
     * App params also carry the isAppData flag and a storage directory. The holder reads both
     * fields each time startSync builds tasks, so changes made after getHolderInstance still reach
     * later tasks.
     */
    public static class App extends TaskParams {
        TrackEvent trackEvent;
        private boolean isAppData;

        public boolean isAppData() {
            return isAppData;
        }

        public void setAppData(boolean appData) {
            isAppData = appData;
        }

        public void setStorageDir(String storageDir) {
            this.storageDir = storageDir;
        }

        String getStorageDir() {
            return this.storageDir;
        }

        private String storageDir;

        public App(Context context) {
            super(context);
        }

        public App(Context context, TrackEvent trackEvent) {
            this(context);
            this.trackEvent = trackEvent;
        }

        public App(Context context, String uuid, TrackEvent trackEvent) {
            super(context, uuid);
            this.trackEvent = trackEvent;
        }

        @Override
        public MessageCenter.HolderType type() {
            return MessageCenter.HolderType.APP;
        }

        @Override
        public TrackEvent trackEvent() {
            return trackEvent;
        }

        @Override
        public TaskHolder getHolderInstance() {
            // Builds a TaskCenter that keeps its own set of running task UUIDs and starts the
            // running service for backup and restore. It reports start and end events and turns
            // caller arguments into app backup, restore or install tasks.
            TaskHolder holder = new TaskCenter(context) {

                // UUIDs of tasks the TaskCenter has marked running through addCache and
                // removeCache. The copy-on-write set lets notifyImmediately iterate over a
                // snapshot while tasks start or finish, without a ConcurrentModificationException.
                private CopyOnWriteArraySet<String> runningTasks = new CopyOnWriteArraySet<String>();

                @Override
                protected void addCache(BaseTask task) {
                    runningTasks.add(task.getUUID());
                }

                @Override
                protected void removeCache(BaseTask task) {
                    runningTasks.remove(task.getUUID());
                }

                @Override
                protected void clearCache() {
                    runningTasks.clear();
                }

                @Override
                public boolean isTaskRunning(String taskId) {
                    // True only while the UUID sits between addCache and removeCache, and until
                    // clearCache empties the set.
                    return runningTasks.contains(taskId);
                }

                @Override
                public void notifyImmediately() {
                    // Re-sends the current event of each running task, then asks the base class to
                    // report the queued ones too.
                    for (String uuid : runningTasks) {
                        LogUtil.d(TAG, "notifyImmediately uuid " + uuid);
                        notifyTaskEvent(uuid);
                    }
                    notifyEnqueueTasks();
                }

                @Override
                protected void onFirstTaskStart() {
                    // Inside this anonymous TaskCenter, getTaskType() is the holder's own method
                    // and yields an ordinal. That is why it is compared with ordinal() and turned
                    // back into a TaskType by valueOf. Only BACK and RESTORE start
                    // TaskRunningService; an AUTO install run starts without it. The base hook
                    // runs afterwards in every case.
                    if (getTaskType() == TaskHolder.TaskType.BACK.ordinal() || getTaskType() == TaskHolder.TaskType.RESTORE.ordinal()) {
                        TaskRunningService.startTaskService(App.this.context, type(), TaskHolder.TaskType.valueOf(getTaskType()));
                    }
                    super.onFirstTaskStart();
                }

                @Override
                public MessageCenter.HolderType type() {
                    return App.this.type();
                }

                @Override
                public void trackEventStart(TrackEvent trackEvent) {
                    LogUtil.d(TAG, " trackEventStart event : " + (trackEvent != null ? trackEvent.toString() : null));
                    // Choice is "0" for an automatic run and "1" for a manual one. Action is
                    // "Start_Back" for BACK and "Start_recover" for any other type, including
                    // AUTO. Every field taken from the event falls back to null when the event is
                    // null.
                    V5TraceEx.INSTANCE.performanceEventC("__PROPERTY__",
                            trackEvent == null ? null : trackEvent.getParamSourcePN(),//GuidPn
                            App.this.taskType == TaskHolder.TaskType.BACK ? "Start_Back" : "Start_recover",//Action
                            null,
                            "App",//Type
                            String.valueOf(isAuto() ? 0 : 1),//Choice
                            String.valueOf(getStatus()),//Command
                            null,//Type2
                            getCount().toString(),//Count
                            null,//Value
                            null,//Property
                            buildCenterUUID(),
                            trackEvent == null ? null : trackEvent.getParamTab(), null, null,
                            trackEvent == null ? null : trackEvent.getParamStatus(),
                            trackEvent == null ? null : trackEvent.getParamForm(),
                            trackEvent != null ? (trackEvent.isRetry() ? "1" : "0") : null
                    );
                    // Records the run in TaskStatusManager. The third argument is 1 for BACK and 2
                    // otherwise; the last is 1 here and 2 in trackEventEnd, marking start and end.
                    TaskStatusManager.TaskStatus taskStatus = new TaskStatusManager.TaskStatus("app", 3
                            , App.this.taskType == TaskHolder.TaskType.BACK ? 1 : 2
                            , 1);
                    TaskStatusManager.setTaskStatus(App.this.context, taskStatus);
                }

                @Override
                public void trackEventEnd(TrackEvent trackEvent) {

                    // Only a RESTORE run with at least one success updates the install
                    // notification records and shows the notification. This happens before the end
                    // event is sent.
                    if (App.this.taskType == TaskHolder.TaskType.RESTORE && getCount()
                        .success.get() > 0){
                        saveNotificationAppDBUtil();
                    }
                    LogUtil.d(TAG, " trackEventEnd event : " + (trackEvent != null ? trackEvent.toString() : null));
                    // Same fields as the start event, except that Action is "End_Back" or
                    // "End_recover" and Value is the time since getTime(). Example: with getTime()
                    // at 1000 and the clock at 4500, Value is "3500".
                    V5TraceEx.INSTANCE.performanceEventC("__PROPERTY__",
                            trackEvent == null ? null : trackEvent.getParamSourcePN(),//GuidPn
                            App.this.taskType == TaskHolder.TaskType.BACK ? "End_Back" : "End_recover",//Action
                            null,
                            "App",//Type
                            String.valueOf(isAuto() ? 0 : 1),//Choice
                            String.valueOf(getStatus()),//Command
                            null,//Type2
                            getCount().toString(),//Count
                            String.valueOf(System.currentTimeMillis() - getTime()),//Value
                            null,//Property
                            buildCenterUUID(),
                            trackEvent == null ? null : trackEvent.getParamTab(), null, null,
                            trackEvent == null ? null : trackEvent.getParamStatus(),
                            trackEvent == null ? null : trackEvent.getParamForm(),
                            trackEvent != null ? (trackEvent.isRetry() ? "1" : "0") : null
                    );
                    // Runs before the end status is written, so the preload caches are already
                    // marked stale when TaskStatusManager records the end.
                    notifyEnd();
                    TaskStatusManager.TaskStatus taskStatus = new TaskStatusManager.TaskStatus("app", 3
                            , App.this.taskType == TaskHolder.TaskType.BACK ? 1 : 2
                            , 2);
                    TaskStatusManager.setTaskStatus(App.this.context, taskStatus);
                }

                private void saveNotificationAppDBUtil(){
                    LogUtil.d(TAG, "saveNotificationAppDBUtil");
                    NotificationAppDBUtil notificationAppDBUtil = NotificationAppDBUtil.getInstance(App.this.context);
                    // The id is 100 for a plain app restore and 101 when isAppData is set, so the
                    // two kinds keep separate records and notifications.
                    final int id = App.this.isAppData ?101:100;
                    // Earlier runs' saved records join this run's; all are saved under the id, where
                    // the report screen (NotificationAppReportActivity) reads them.
                    notificationAppDBUtil.updata(id);
                    // Both counts are read after updata and passed to the notification. save(id)
                    // then stores the records under the same id.
                    final int sum =notificationAppDBUtil.getCount();
                    final int successSum = notificationAppDBUtil.getSuccessInstallCount();
                    NotificationUtil.showAppNotification(App.this.context, App.this.isAppData, id, sum, successSum);
                    notificationAppDBUtil.save(id);
                }

                // Marks the app lists as stale after at least one task succeeded
                private void notifyEnd() {
                    if (getCount()
                        .success.get() > 0) {
                        LogUtil.d(TAG, "notifyEnd");
                        // All eight keys are marked together whenever at least one task succeeded,
                        // whether the run was a backup, a restore or an install.
                        PreloadTask.getInstance().setDirty("PRELOAD_TYPE_CLOUD_APP_DATA");
                        PreloadTask.getInstance().setDirty("PRELOAD_TYPE_LOCAL_APP_DATA");
                        PreloadTask.getInstance().setDirty("PRELOAD_TYPE_CLOUD_APP");
                        PreloadTask.getInstance().setDirty("PRELOAD_TYPE_LOCAL_APP");
                        PreloadTask.getInstance().setDirty("PRELOAD_TYPE_APP_INSTALL");
                        PreloadTask.getInstance().setDirty("PRELOAD_TYPE_APP_DATA_INSTALL");
                        PreloadTask.getInstance().setDirty("PRELOAD_TYPE_CLOUD_APP_V5");
                        PreloadTask.getInstance().setDirty("PRELOAD_TYPE_RECENT_APP_V5");
                    }
                }

                @Override
                public void resolveTrackType(TrackEvent trackEvent) {

                }

                @Override
                public String getTrackEvent() {
                    // Uses the params' own event, not the one passed to the hooks, and returns
                    // null when none was given.
                    return App.this.trackEvent == null ? null : App.this.trackEvent.toString();
                }

                @Override
                public BaseTask restoreTask(PersistentTask task) {
                    // Picks the task class from the stored ordinal: BACK maps to backup, RESTORE
                    // to restore and AUTO to install. Any other value is logged with the record's
                    // extra and yields null.
                    int type = task.getTaskType();
                    if (type == TaskHolder.TaskType.BACK.ordinal()) {
                        return AppBackupTask.Companion.restore(App.this.context, task);
                    } else if (type == TaskHolder.TaskType.RESTORE.ordinal()) {
                        return AppRestoreTask.Companion.restore(App.this.context, task);
                    } else if (type == TaskHolder.TaskType.AUTO.ordinal()) {
                    	return AppInstallTask.Companion.restore(App.this.context, task);
                    }
                    LogUtil.w(TAG, "App restoreTask null " + task.getExtra());
                    return null;
                }

                @Override
                public BaseTask[] startSync(TaskParams taskParams, Object... objects) {
                    // Retry form: exactly two arguments, the reTry_TASK marker and then a
                    // PersistentTask array. Each entry is rebuilt through restoreTask, so an entry
                    // of unknown type stays null in the result.
                    if (objects != null && objects.length == 2 && objects[0] == (Integer) reTry_TASK) {

                        PersistentTask[] tasks = (PersistentTask[]) objects[1];
                        BaseTask[] baseTasks = new BaseTask[tasks.length];
                        for (int i = 0; i < tasks.length; i++) {
                            baseTasks[i] = restoreTask(tasks[i]);
                        }
                        return baseTasks;
                    } else if (objects != null && objects.length > 0) {
                        // The result keeps one slot per argument, and an argument of the wrong
                        // class for the task type leaves its slot null. Example for BACK with
                        // [LocalAppInfo, String, LocalAppInfo]: two AppBackupTask objects with
                        // null between them.
                        int size = objects.length;
                        BaseTask[] tasks = new BaseTask[size];
                        if (taskParams.getTaskType() == TaskHolder.TaskType.BACK) {
                            for (int i = 0; i < size; i++) {
                                Object object = objects[i];
                                if (object instanceof LocalAppInfo) {
                                    AppBackupTask backup = new AppBackupTask((LocalAppInfo) object);
                                    // The storage directory and app-data flag are read from the
                                    // params at this moment, not when the holder was built.
                                    backup.setOpStorage(storageDir);
                                    backup.setAppData(isAppData);
                                    tasks[i] = backup;
                                }
                            }
                            return tasks;
                        } else if (taskParams.getTaskType() == TaskHolder.TaskType.RESTORE) {
                            for (int i = 0; i < size; i++) {
                                Object object = objects[i];
                                if (object instanceof CloudAppInfo) {
                                    // Restore and install tasks get the application context;
                                    // backup tasks are built without a context.
                                    AppRestoreTask restore = new AppRestoreTask(App.this.context.getApplicationContext(), (CloudAppInfo) object);
                                    restore.setOpStorage(storageDir);
                                    restore.setAppData(isAppData);
                                    tasks[i] = restore;
                                }
                            }
                            return tasks;
                        } else if (taskParams.getTaskType() == TaskHolder.TaskType.AUTO) {
                            for (int i = 0; i < size; i++) {
                                Object object = objects[i];
                                if (object instanceof String) {
                                    // An install argument must deserialize into exactly two
                                    // non-null parts. Anything else is skipped, which leaves its
                                    // slot null.
                                    String [] info = AppTaskUtils.INSTANCE.deserializeInstallInfo((String) object);
                                    if(info == null || info.length !=2 || info[0] == null || info[1] == null){
                                        continue;
                                    }
                                    AppInstallTask install = new AppInstallTask(App.this.context.getApplicationContext(), info[0], info[1], storageDir);
                                    tasks[i] = install;
                                }
                            }
                        }
                        // Reached for AUTO, and for any task type other than BACK, RESTORE and
                        // AUTO; in that last case every slot is null.
                        return tasks;
                    } else {
                        // Null or empty arguments produce an empty array.
                        return new BaseTask[0];
                    }
                }

                @Override
                public void update(Observable observable, Object data) {
                    // Notifications from the observed source reach the base TaskCenter only for
                    // backup and restore holders. For AUTO and other types they are logged and
                    // dropped.
                    if(getTaskType() == TaskHolder.TaskType.BACK.ordinal() || getTaskType() == TaskHolder.TaskType.RESTORE.ordinal()){
                        super.update(observable, data);
                    }else{
                        LogUtil.w(TAG, "APP netobserver ignord");
                    }
                }

            };
            holder.setAuto(isAuto());

            // Unlike the other holders, an App holder for AUTO or any other non-backup,
            // non-restore type may be built with networkEnv still -1, and that -1 is passed on.
            if (networkEnv == -1 && (taskType == TaskHolder.TaskType.BACK || taskType == TaskHolder.TaskType.RESTORE)) {
                throw new RuntimeException("TaskParams  must setNetworkEnv when holder created");
            }
            holder.setNetworkEnv(networkEnv);
            holder.setTaskType(this.taskType);
            // Every new App holder calls clearNotificationAppInfo on the shared
            // NotificationAppDBUtil before it is returned, whatever the task type.
            NotificationAppDBUtil.getInstance(context).clearNotificationAppInfo();
            return holder;
        }
    }


    /**
     * File params build holders that back up or restore SyncData items and send LeDrive
     * performance events.
     */
    public static class Files extends TaskParams {

        TrackEvent trackEvent;

        public Files(Context context) {
            super(context);
        }

        public Files(Context context, String uuid) {
            super(context, uuid);
        }

        public Files(Context context, TrackEvent trackEvent) {
            this(context);
            this.trackEvent = trackEvent;
        }

        public Files(Context context, String uuid, TrackEvent trackEvent) {
            super(context, uuid);
            this.trackEvent = trackEvent;
        }

        @Override
        public MessageCenter.HolderType type() {
            return MessageCenter.HolderType.FILE;
        }

        @Override
        public TrackEvent trackEvent() {
            return trackEvent;
        }

        @Override
        public TaskHolder getHolderInstance() {
            // Uses the same running-UUID bookkeeping as the App holder. It sends no
            // TaskStatusManager records and starts no running service.
            TaskHolder holder = new TaskCenter(context) {

                @Override
                public MessageCenter.HolderType type() {
                    // Returns FILE directly, the same value Files.type() gives.
                    return MessageCenter.HolderType.FILE;
                }

                private CopyOnWriteArraySet<String> runningTasks = new CopyOnWriteArraySet<String>();

                @Override
                public void notifyImmediately() {
                    for (String uuid : runningTasks) {
                        LogUtil.d(TAG, "notifyImmediately uuid " + uuid);
                        notifyTaskEvent(uuid);
                    }
                    notifyEnqueueTasks();
                }

                @Override
                protected void addCache(BaseTask task) {
                    runningTasks.add(task.getUUID());
                }

                @Override
                protected void removeCache(BaseTask task) {
                    runningTasks.remove(task.getUUID());
                }

                @Override
                protected void clearCache() {
                    runningTasks.clear();
                }

                @Override
                public boolean isTaskRunning(String taskId) {
                    return runningTasks.contains(taskId);
                }

                @Override
                public void trackEventStart(TrackEvent event) {

                    // The event is dereferenced without a null check, so a Files run must be
                    // tracked with a non-null event. This start event has no status field.
                    V5TraceEx.INSTANCE.performanceEvent(
                            event.getParamSourcePN(),
                            Files.this.taskType == TaskHolder.TaskType.BACK ? "Start_Back" : "Start_recover",//Action
                            null,
                            "LeDrive",
                            null,
                            null,
                            event.getParamForm(),
                            getCount().toString(),
                            null,
                            null,
                            buildCenterUUID()
                    );
                }

                @Override
                public void trackEventEnd(TrackEvent trackEvent) {
                    // Action is "End_Back" for BACK and "End_recover" otherwise. The sixth
                    // argument is the holder status and the ninth the milliseconds since
                    // getTime().
                    V5TraceEx.INSTANCE.performanceEvent(

                            trackEvent.getParamSourcePN(),
                            Files.this.taskType == TaskHolder.TaskType.BACK ? "End_Back" : "End_recover",//Action
                            null,
                            "LeDrive",
                            null,
                            String.valueOf(getStatus()),
                            trackEvent.getParamForm(),
                            getCount().toString(),
                            String.valueOf(System.currentTimeMillis() - getTime()),
                            null,
                            buildCenterUUID()
                    );

                }

                @Override
                public void resolveTrackType(TrackEvent trackEvent) {

                }

                @Override
                public BaseTask restoreTask(PersistentTask task) {
                    // Only BACK and RESTORE ordinals are known. The backup task is rebuilt with
                    // the context, the restore task from the record alone, and any other type
                    // gives null.
                    if (task.getTaskType() == TaskHolder.TaskType.BACK.ordinal()) {
                        return FileBackupTask.Companion.create(Files.this.context, task);
                    } else if (task.getTaskType() == TaskHolder.TaskType.RESTORE.ordinal()) {
                        return FileRestoreTask.Companion.create(task);
                    }
                    return null;
                }

                @Override
                public String getTrackEvent() {
                    return Files.this.trackEvent == null ? null : Files.this.trackEvent.toString();
                }

                @Override
                public BaseTask[] startSync(TaskParams taskParams, Object... objects) {
                    // Same retry form as the App holder: two arguments, the reTry_TASK marker and
                    // a PersistentTask array.
                    if (objects != null && objects.length == 2 && objects[0] == (Integer) reTry_TASK) {
                        PersistentTask[] tasks = (PersistentTask[]) objects[1];
                        BaseTask[] baseTasks = new BaseTask[tasks.length];
                        for (int i = 0; i < tasks.length; i++) {
                            baseTasks[i] = restoreTask(tasks[i]);
                        }
                        return baseTasks;
                    }

                    if (objects != null && objects.length > 0) {

                        // Arguments are flattened: only Collection arguments are read, and only
                        // their SyncData elements become tasks. The result therefore has no null
                        // slots and can be shorter than the input. Example for BACK with ([a, b,
                        // "x"], "y"), where a and b are SyncData: two FileBackupTask objects.
                        ArrayList<BaseTask> list = new ArrayList<BaseTask>();
                        for (Object object : objects) {
                            if (object instanceof Collection) {
                                Collection<?> collection = (Collection<?>) object;
                                for (Object t : collection) {
                                    if (t instanceof SyncData) {
                                        // The task kind comes from the taskParams argument, not
                                        // from this Files object. A type other than BACK or
                                        // RESTORE adds nothing and is only logged.
                                        if (taskParams.taskType == TaskHolder.TaskType.BACK) {
                                            list.add(new FileBackupTask(Files.this.context.getApplicationContext(), (SyncData) t));
                                        } else if (taskParams.taskType == TaskHolder.TaskType.RESTORE) {
                                            list.add(new FileRestoreTask((SyncData) t));
                                        } else {
                                            LogUtil.d(TAG, "startSync file cannot support " + taskParams.taskType);
                                        }

                                    }
                                }

                            }
                        }
                        LogUtil.d(TAG, "startSync file " + taskParams.taskType + " want " + list.size());
                        return list.toArray(new BaseTask[]{});
                    } else {
                        return new BaseTask[0];
                    }
                }
            };
            holder.setAuto(isAuto());

            if (networkEnv == -1) {
                throw new RuntimeException("TaskParams  must setNetworkEnv when holder created");
            }
            holder.setNetworkEnv(networkEnv);
            holder.setTaskType(this.taskType);
            return holder;
        }
    }


    /**
     * Photo params build holders for photo backup and restore, driven by an Integer tag as the
     * first startSync argument.
     */
    public static class Photo extends TaskParams {
        TrackEvent trackEvent;

        public Photo(Context context) {
            super(context);
        }

        /**
         * Sets the task type at construction, so keyInMap works without a later setTaskType.
         */
        public Photo(Context context, TaskHolder.TaskType type) {
            super(context);
            setTaskType(type);
        }

        public Photo(Context context, TrackEvent trackEvent) {
            this(context);
            this.trackEvent = trackEvent;
        }

        public Photo(Context context, String uuid, TrackEvent trackEvent) {
            super(context, uuid);
            this.trackEvent = trackEvent;
        }

        public MessageCenter.HolderType type() {
            return MessageCenter.HolderType.PHOTO;
        }

        @Override
        public TrackEvent trackEvent() {
            return trackEvent;
        }

        @Override
        public TaskHolder getHolderInstance() {
            // Starts the running service on the first task, records photo start and end events and
            // status, and builds tasks by tag.
            TaskHolder holder = new TaskCenter(context) {

                @Override
                public MessageCenter.HolderType type() {
                    return Photo.this.type();
                }

                @Override
                protected void onFirstTaskStart() {
                    // Unlike the App holder, the service is started for every task type.
                    TaskRunningService.startTaskService(Photo.this.context, type(), TaskHolder.TaskType.valueOf(getTaskType()));
                    super.onFirstTaskStart();
                }

                @Override
                public void trackEventStart(TrackEvent trackEvent) {
                    LogUtil.d(TAG, " trackEventStart event : " + (trackEvent != null ? trackEvent.toString() : null));
                    V5TraceEx.INSTANCE.performanceEventC("__PROPERTY__",
                            trackEvent == null ? null : trackEvent.getParamSourcePN(),//GuidPn
                            Photo.this.taskType == TaskHolder.TaskType.BACK ? "Start_Back" : "Start_recover",//Action
                            null,
                            "PhotoAlbum",//Type
                            String.valueOf(isAuto() ? 0 : 1),//Choice
                            String.valueOf(getStatus()),//Command
                            null,//Type2
                            getCount().toString(),//Count
                            null,//Value
                            null,//Property
                            buildCenterUUID(),
                            trackEvent == null ? null : trackEvent.getParamTab(), null, null,
                            trackEvent == null ? null : trackEvent.getParamStatus(),
                            trackEvent == null ? null : trackEvent.getParamForm(),
                            trackEvent != null ? (trackEvent.isRetry() ? "1" : "0") : null
                    );
                    // Same status scheme as the App holder, with "photo" and 4 in place of "app"
                    // and 3. The last argument is 1 here and 2 in trackEventEnd.
                    TaskStatusManager.TaskStatus taskStatus = new TaskStatusManager.TaskStatus("photo", 4
                            , Photo.this.taskType == TaskHolder.TaskType.BACK ? 1 : 2
                            , 1);
                    TaskStatusManager.setTaskStatus(Photo.this.context, taskStatus);
                }

                @Override
                public void trackEventEnd(TrackEvent trackEvent) {
                    LogUtil.d(TAG, " trackEventEnd event : " + (trackEvent != null ? trackEvent.toString() : null));
                    V5TraceEx.INSTANCE.performanceEventC("__PROPERTY__",
                            trackEvent == null ? null : trackEvent.getParamSourcePN(),//GuidPn
                            Photo.this.taskType == TaskHolder.TaskType.BACK ? "End_Back" : "End_recover",//Action
                            null,
                            "PhotoAlbum",//Type
                            String.valueOf(isAuto() ? 0 : 1),//Choice
                            String.valueOf(getStatus()),//Command
                            null,//Type2
                            getCount().toString(),//Count
                            String.valueOf(System.currentTimeMillis() - getTime()),//Value
                            null,//Property
                            buildCenterUUID(),
                            trackEvent == null ? null : trackEvent.getParamTab(), null, null,
                            trackEvent == null ? null : trackEvent.getParamStatus(),
                            trackEvent == null ? null : trackEvent.getParamForm(),
                            trackEvent != null ? (trackEvent.isRetry() ? "1" : "0") : null
                    );
                    TaskStatusManager.TaskStatus taskStatus = new TaskStatusManager.TaskStatus("photo", 4
                            , Photo.this.taskType == TaskHolder.TaskType.BACK ? 1 : 2
                            , 2);
                    TaskStatusManager.setTaskStatus(Photo.this.context, taskStatus);
                }

                @Override
                public void resolveTrackType(TrackEvent trackEvent) {

                }

                @Override
                public String getTrackEvent() {
                    return Photo.this.trackEvent == null ? null : Photo.this.trackEvent.toString();
                }

                @Override
                public BaseTask restoreTask(PersistentTask tsk) {
                    // RESTORE and BACK ordinals map to the photo task factories; any other stored
                    // type returns null.
                    int type = tsk.getTaskType();
                    if (type == TaskHolder.TaskType.RESTORE.ordinal()) {
                        return PhotoRestoreTask.create(Photo.this.context, tsk);

                    } else if (type == TaskHolder.TaskType.BACK.ordinal()) {
                        return PhotoBackupTask.create(Photo.this.context, tsk);
                    }
                    return null;
                }

                @Override
                public BaseTask[] startSync(TaskParams taskParams, Object... objects) {
                    // The first argument must be an Integer tag, so null or empty arguments fail
                    // with an exception before any branch is taken. The comparisons below unbox
                    // and compare the numbers.
                    int tag = (Integer) objects[0];

                    // Tags 3 and 4 expect a List of PhotoTaskInfo as the second argument and give
                    // one task per element, in list order.
                    if (tag == (Integer) ADD_BACKUP_TASK) {
                        List<PhotoTaskInfo> infos = (List<PhotoTaskInfo>) objects[1];
                        BaseTask[] tasks = new BaseTask[infos.size()];
                        for (int i = 0; i < infos.size(); i++) {
                            tasks[i] = new PhotoBackupTask(Photo.this.context, infos.get(i));
                        }
                        return tasks;
                    } else if (tag == (Integer) ADD_RESTORE_TASK) {
                        List<PhotoTaskInfo> infos = (List<PhotoTaskInfo>) objects[1];
                        BaseTask[] tasks = new BaseTask[infos.size()];
                        for (int i = 0; i < infos.size(); i++) {
                            tasks[i] = new PhotoRestoreTask(Photo.this.context, infos.get(i));
                        }
                        return tasks;
                    } else if (tag == (Integer) reTry_TASK) {
                        PersistentTask[] tsks = (PersistentTask[]) objects[1];
                        BaseTask[] tasks = new BaseTask[tsks.length];
                        for (int i = 0; i < tsks.length; i++) {
                            tasks[i] = restoreTask(tsks[i]);
                        }
                        return tasks;
                    } else {
                        // Any other tag, such as BACKUP_PRETASK (1) or RESTORE_PRETASK (2), gives
                        // one MockTask tagged with PHOTO.
                        BaseTask[] baseTasks = new BaseTask[]{new BaseTask.MockTask()};
                        baseTasks[0].type(type());
                        return baseTasks;
                    }

                }
            };
            holder.setAuto(isAuto());

            if (networkEnv == -1) {
                throw new RuntimeException("TaskParams  must setNetworkEnv when holder created");
            }
            holder.setNetworkEnv(networkEnv);
            holder.setTaskType(this.taskType);
            return holder;
        }

        /**
         * Tags for the first startSync argument of a Photo holder. Retry uses reTry_TASK, whose
         * value 5 is not among them.
         */
        public static final int BACKUP_PRETASK = 1;
        public static final int RESTORE_PRETASK = 2;
        public static final int ADD_BACKUP_TASK = 3;
        public static final int ADD_RESTORE_TASK = 4;
    }

    /**
     * Default params stand for a general sync holder with a fixed task type.
     */
    public static class Default extends TaskParams {

        TrackEvent trackEvent;

        public Default(Context context) {
            super(context);
        }

        public Default(Context context, TrackEvent trackEvent) {
            this(context);
            this.trackEvent = trackEvent;
        }

        /**
         * Fixed to SYNC, so setTaskType has no effect on what this class reports, and keyInMap
         * gives "DEFAULT&SYNC".
         */
        @Override
        public TaskHolder.TaskType getTaskType() {
            return TaskHolder.TaskType.SYNC;
        }

        @Override
        public MessageCenter.HolderType type() {
            return MessageCenter.HolderType.DEFAULT;
        }

        @Override
        public TrackEvent trackEvent() {
            return trackEvent;
        }

        @Override
        public TaskHolder getHolderInstance() {
            // Builds a DefaultTaskCenter with only the task type set. The auto flag and network
            // environment are not copied, and no -1 check is made.
            TaskHolder holder = new DefaultTaskCenter(context);
            holder.setTaskType(this.getTaskType());
            return holder;
        }
    }


    /**
     * Thumbnail params stand for a sync holder fixed to Wi-Fi, with no track event.
     */
    public static class Thumbnail extends TaskParams {

        public Thumbnail(Context context) {
            super(context);
        }

        /**
         * Fixed to SYNC, like Default, so keyInMap gives "THUMBNAIL&SYNC".
         */
        @Override
        public TaskHolder.TaskType getTaskType() {
            return TaskHolder.TaskType.SYNC;
        }

        @Override
        public MessageCenter.HolderType type() {
            return MessageCenter.HolderType.THUMBNAIL;
        }

        @Override
        public TrackEvent trackEvent() {
            return null;
        }

        @Override
        public TaskHolder getHolderInstance() {
            // The holder receives NETWORK_WIFI from the override below, whatever setNetworkEnv
            // stored.
            TaskHolder holder = new ThumbnailTaskCenter(context);
            holder.setTaskType(this.getTaskType());
            holder.setNetworkEnv(getNetworkEnv());
            return holder;
        }

        /**
         * Always reports NETWORK_WIFI (1). The inherited networkEnv field may hold another value,
         * but this getter never reads it.
         */
        @Override
        public int getNetworkEnv() {
            return NETWORK_WIFI;
        }
    }


}
