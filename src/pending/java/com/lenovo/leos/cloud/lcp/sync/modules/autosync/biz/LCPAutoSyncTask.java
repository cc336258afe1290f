/*
 * Runs the automatic cloud backup and sync of contacts, SMS and calendar as one guarded batch.
 * execute checks the three master switches and the login state, then startAutoSyncTask hands off
 * to a LeRunnable job. That job starts a poster download, builds a map of the tasks whose setting,
 * network, interval and local-change checks all pass, and runs those tasks one at a time. Each
 * task registers a VirtualProgress listener, whose onFinish saves the success state, forwards the
 * event to any listener registered through put, and removes the task ID from runTaskIDSet, which
 * lets the worker move on. bRunningCheck is set on entry and cleared when the batch is empty,
 * fails or finishes its last task, so overlapping runs are refused.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.autosync.biz;

import android.content.Context;
import android.os.Bundle;

import com.lenovo.base.lib.LogHelper;
import com.lenovo.base.lib.ex.LeRunnable;
import com.lenovo.leos.cloud.lcp.common.ProblemResolver;
import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.common.util.CrcAdlerUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sync.LCPSyncAPI;
import com.lenovo.leos.cloud.lcp.sync.exception.DuplicateTaskException;
import com.lenovo.leos.cloud.lcp.sync.exception.UnSupportedTaskTypeException;
import com.lenovo.leos.cloud.lcp.sync.impl.LCPSyncAPICloudImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.autosync.service.BackupRemindManager;
import com.lenovo.leos.cloud.lcp.sync.modules.autosync.service.config.PosterDownloadRun;
import com.lenovo.leos.cloud.lcp.sync.modules.autosync.util.NetworkStrategyEnum;
import com.lenovo.leos.cloud.lcp.sync.modules.autosync.util.Networks;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.CalendarDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.vo.Attendee;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.vo.Calendar;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.vo.Event;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.vo.Reminder;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.utils.CalendarUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.impl.RawContactDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.manager.impl.ContactMetadataManagerImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactUtil;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;
import com.lenovo.leos.cloud.lcp.wrap.LsfWrapper;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LCPAutoSyncTask {

    private static final String TAG = "LCPAutoSyncTask";

    /**
     * Created lazily in getIntance under the class lock; the private constructor allows no other
     * instance.
     */
    private static LCPAutoSyncTask instance;

    /**
     * Shared by all tasks; filled by put and read by VirtualProgress on every event, so a listener
     * added or cleared mid-run affects only the events still to come.
     */
    private static Map<TaskID, ProgressListener> progressListenerMap = new HashMap<TaskID, ProgressListener>();
    private AutoSyncParameter params;
    /**
     * Busy flag: written by execute, by the worker and by progress callbacks on other threads,
     * hence volatile; true from execute until the batch ends.
     */
    private volatile boolean bRunningCheck = false;
    /**
     * IDs of tasks in the current batch that still await onFinish; waitThreadFinish polls it and
     * stateAssig drains it.
     */
    Set<TaskID> runTaskIDSet = null;
    /**
     * CRC taken in checkForCalendarAutoBackup and saved as CALENDAR_CRC only after a successful
     * calendar sync, so the saved value describes the data as it was checked, not as it was after
     * syncing.
     */
    private String calendarTaskCRC;
    private Context context;

    private LCPAutoSyncTask(){
        context = ContextUtil.getContext();
        backupRemind = new  BackupRemindManager();
    }

    /**
     * Lazily creates the singleton under the class lock, so concurrent first calls get the same
     * object.
     */
    public static LCPAutoSyncTask getIntance(){
        synchronized (LCPAutoSyncTask.class) {
            if(instance==null){
                instance = new LCPAutoSyncTask();
            }
            return instance;
        }
    }

    /**
     * The flag test and set happen inside a synchronized method, so two calls can't both pass.
     * When a run starts, the flag is left true here and cleared later by the worker or by the last
     * onFinish; when no run starts, or startCheckAndBackup throws, finally clears it at once.
     */
    public synchronized void execute() {
        if (bRunningCheck)
            return;// 避免重复任务
        bRunningCheck = true;
        boolean started = false;
        try {
            started = startCheckAndBackup();
        } finally {
            if (!started)
                bRunningCheck = false;
        }
    }

    /**
     * Listeners are keyed by task ID: a second put for the same ID replaces the first, and a null
     * listener means events for that ID are dropped.
     */
    public static void put(TaskID taskId, ProgressListener listener) {
        if(taskId==null)
            throw new IllegalArgumentException("taskId not null");
        progressListenerMap.put(taskId, listener);
    }
    public static void clearProgressListener(){
        progressListenerMap.clear();
    }
    private BackupRemindManager backupRemind;

    /**
     * Returns true as soon as the worker is launched, which does not mean any task will run: if
     * every per-type check fails, the worker finds an empty map and clears the flag itself.
     * Returns false when all three switches are off or no user is logged in, and execute then
     * clears the flag.
     */
    public boolean startCheckAndBackup() {

        boolean isAutoSyncContact = params.get(AutoSyncParameter.ParameterName.CONTACT);
        boolean isAutoSyncSms = params.get(AutoSyncParameter.ParameterName.SMS);
        boolean isAutoSyncCalendar = params.get(AutoSyncParameter.ParameterName.CALENDAR);
        if (!isAutoSyncContact && !isAutoSyncSms && !isAutoSyncCalendar) {
            LogUtil.d(TAG,"应用程序设置—自动备份总开关关闭，退出自动备份");
            return false;
        }
        if(!LsfWrapper.isUserLogin()){
            LogUtil.d(TAG,"PsAuthenServiceL检查当前用户不在线，退出自动备份");
            return false;
        }

        startAutoSyncTask();
        return true;
    }

    /**
     * Any exception from the poster download, the checks or a task start is caught here and clears
     * the busy flag, so a later execute can run.
     */
    private void startAutoSyncTask() {

        new LeRunnable(new Runnable() {
            @Override
            public void run() {
                try {

                    PosterDownloadRun.getInstance(context).start();

                    Map<TaskID, CallBackTask> map = buildRunTask();

                    sequenceRunTaskMap(map);

                } catch (Exception e) {
                    e.printStackTrace();
                    bRunningCheck = false;
                }
            }
        }, "startAutoSyncTask").start(2);
    }
    /**
     * Runs tasks strictly one after another: each is started, then the loop blocks until its
     * onFinish removes the ID. HashMap iteration order is not insertion order, so buildRunTask
     * does not fix the order among contact, SMS and calendar.
     */
    protected void sequenceRunTaskMap(Map<TaskID, CallBackTask> map) throws UnSupportedTaskTypeException, DuplicateTaskException {
        if (null == map || map.isEmpty()) {
            bRunningCheck = false;
            return;
        }
        // Marks the batch busy even when this protected method is called without going through
        // execute.
        bRunningCheck = true;

        Set<TaskID> keySet = map.keySet();
        // The copy is made before any task starts, so an onFinish that arrives during startRunTask
        // already finds its ID, and the set empties only after the last task finishes.
        runTaskIDSet = new HashSet<TaskID>(keySet);

        for (TaskID taskID : keySet) {
            map.get(taskID).startRunTask();
            waitThreadFinish(taskID);
        }
    }

    /**
     * Polls every 100 ms with no time limit and returns only when the ID has left runTaskIDSet or
     * the set is null; an interrupt is logged and polling continues.
     */
    private void waitThreadFinish(TaskID taskID) {
        while (runTaskIDSet != null && runTaskIDSet.contains(taskID)) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each builder adds its entry only when its own need check passes, so the map holds zero to
     * three tasks; an empty map ends the run in sequenceRunTaskMap.
     */
    protected Map<TaskID, CallBackTask> buildRunTask() {

        Map<TaskID, CallBackTask> map = new HashMap<TaskID, CallBackTask>();

        buildContactRunTask(map);
        buildSmsRunTask(map);
        buildCalendarRunTask(map);

        return map;
    }

    /**
     * The task only requests the sync; completion is reported later through
     * VirtualProgress.onFinish.
     */
    private void buildCalendarRunTask(Map<TaskID, CallBackTask> map) {
        if(needAutoSyncCalendar()){
            LogUtil.d(TAG,"日历符合所有自动同步条件，准备同步");
            CallBackTask task =  new CallBackTask() {
                @Override
                public void startRunTask() throws UnSupportedTaskTypeException, DuplicateTaskException {
                    syncCalendar(context);
                }
            };
            map.put(TaskID.SyncTaskID.CALENDAR,task);
        }
    }

    private void buildSmsRunTask(Map<TaskID, CallBackTask> map) {
        if(needAutoBackupSms()){
            LogUtil.d(TAG,"短信符合所有自动备份条件，准备备份");
            CallBackTask task =  new CallBackTask() {
                @Override
                public void startRunTask() throws UnSupportedTaskTypeException, DuplicateTaskException {
                    backupSMS(context);
                }
            };
            // SMS is keyed as a backup task, unlike contact and calendar, which are sync tasks;
            // saveTaskState uses this type to decide where the success state goes.
            map.put(TaskID.BackupTaskID.SMS,task);
        }

    }

    private void buildContactRunTask(Map<TaskID, CallBackTask> map) {
        if(needAutoBackupContact()){
            LogUtil.d(TAG,"联系人符合所有自动备份条件，准备同步");
           CallBackTask task =  new CallBackTask() {
                @Override
                public void startRunTask() throws UnSupportedTaskTypeException, DuplicateTaskException {
                    backupContact(context);
                }
            };
            map.put(TaskID.SyncTaskID.CONTACT,task);
        }
    }

    private void backupSMS(Context context) throws UnSupportedTaskTypeException, DuplicateTaskException {
        LCPSyncAPI api = LCPSyncAPICloudImpl.getInstance();
        TaskID.BackupTaskID taskID = TaskID.BackupTaskID.SMS;
        api.setProgressListenter(taskID,new VirtualProgress(taskID));
        api.backup(taskID);
    }

    private void backupBookmark() throws UnSupportedTaskTypeException, DuplicateTaskException {
        LCPSyncAPI api = LCPSyncAPICloudImpl.getInstance();
        TaskID.SyncTaskID taskID = TaskID.SyncTaskID.BOOKMARK;
        api.setProgressListenter(taskID,new VirtualProgress(taskID));
        api.sync(taskID);
    }

    private void backupContact(Context context) throws UnSupportedTaskTypeException, DuplicateTaskException {
        ContactMetadataManagerImpl.getInstance().resetLastestLocalChange();
        LCPSyncAPI api = LCPSyncAPICloudImpl.getInstance();
        TaskID.SyncTaskID taskID = TaskID.SyncTaskID.CONTACT;
        api.setProgressListenter(taskID,new VirtualProgress(taskID));
        // The sync asks this resolver about contact photos: for problemSyncContactPhoto it answers
        // with the CONTACT_PHOTO setting (true when unset), and for any other problem it returns
        // null.
        api.setProblemResolver(taskID, new ProblemResolver() {
            @Override
            public Object resolve(String s, Map<String, Object> map) {
                if(s.equals("problemSyncContactPhoto")){
                    return needAutoBackupProtrait();
                }
                return null;
            }
        });
        api.sync(taskID);
    }

    private void syncCalendar(Context context) throws UnSupportedTaskTypeException, DuplicateTaskException {
        LCPSyncAPI api = LCPSyncAPICloudImpl.getInstance();
        TaskID.SyncTaskID taskID = TaskID.SyncTaskID.CALENDAR;
        api.setProgressListenter(taskID, new VirtualProgress(taskID));
        api.sync(taskID);
    }

    /**
     * Checks run in order and stop at the first failure: server switch, Wi-Fi-only setting and
     * live network, interval since the last success, at least 10 local contacts, then local
     * changes since the last backup. Once one check fails, later ones such as the contact count
     * are not run.
     */
    private  boolean needAutoBackupContact(){
        LogUtil.d(TAG,"开始检查联系人自动备份条件");
        {
            boolean isAutoBackupContact = SettingTools.readBoolean("CONTACT_IS_AUTO_SYNC_SERVER_CONFIG", false);
            if (!isAutoBackupContact) {
                LogUtil.d(TAG,"服务器自动备份配置-联系人自动备份开关-关闭， 检查失败退出");
                return false;
            }
        }
        {
            NetworkStrategyEnum nse = null;

            // The network strategy is set only when this setting is true; when it is false or
            // unset, nse stays null and the check fails, so auto backup needs this setting on.
            boolean netStrategyIsOnlyWifi = SettingTools.readBoolean("ONLINE_CONTACT_AUTO_BACKUP_KEY", false);
            if (netStrategyIsOnlyWifi) {
                nse = NetworkStrategyEnum.getEnum(1);
            }
            if (nse == null) {
                LogUtil.d(TAG,"应用程序设置-网络策略，不允许任何网络情况下自动备份联系人，检查失败退出");
                return false;
            }
            if (!Networks.isConnectionByNetworkStrategy(context, nse)) {
                LogUtil.d(TAG,"当前联系人自动备份网络策略不适用于当前实际网络，检查失败退出");
                return false;
            }
        }
        {
            boolean internal = checkContactInternal();
            if (!internal) {
                LogUtil.d(TAG,"距上次备份联系人成功后时间没有超过服务器自动备份配置的间隔时间，检查失败退出");
                return false;
            }
        }
        {
            int count = queryContactCount();
            // Example: 9 contacts, or a query error clamped to 0 by queryContactCount, fails here,
            // while 10 passes.
            if (count < 10) {
                LogUtil.d(TAG,"本地联系人数量小于10个，检查失败退出");
                return false;
            }
        }
        {
            boolean hasData = backupRemind.checkForContactAutoBackup();
            if (!hasData) {
                LogUtil.d(TAG,"上次联系人备份后，本地没有修改， 检查失败退出");
                return false;
            }
        }
        return true;
    }
    /**
     * Same chain as for contacts, without the contact-count step.
     */
    private boolean needAutoBackupSms(){
        LogUtil.d(TAG,"开始检查短信自动备份条件");
        {
            boolean isAutoBackupContact = SettingTools.readBoolean("SMS_IS_AUTO_SYNC_SERVER_CONFIG", false);
            if (!isAutoBackupContact) {
                LogUtil.d(TAG,"服务器自动备份配置-短信自动备份开关-关闭， 检查失败退出");
                return false;
            }
        }
        {
            NetworkStrategyEnum nse = null;

            // As for contacts, a false or unset value leaves nse null and fails the check.
            boolean netStrategyIsOnlyWifi = SettingTools.readBoolean("ONLINE_SMS_AUTO_BACKUP_KEY", false);
            if (netStrategyIsOnlyWifi) {
                nse = NetworkStrategyEnum.getEnum(1);
            }
            if (nse == null) {
                LogUtil.d(TAG,"应用程序设置-网络策略，不允许任何网络情况下自动备份短信，检查失败退出");
                return false;
            }
            if (!Networks.isConnectionByNetworkStrategy(context, nse)) {
                LogUtil.d(TAG,"当前短信自动备份网络策略不适用于当前实际网络，检查失败退出");
                return false;
            }
        }
        {
            boolean internal = checkSMSInternal();
            if (!internal) {
                LogUtil.d(TAG,"距上次备份短信成功后时间没有超过服务器自动备份配置的间隔时间，检查失败退出");
                return false;
            }
        }

        {
            boolean hasData = backupRemind.checkForSmsAutoBackup();
            if (!hasData) {
                LogUtil.d(TAG,"上次短信备份后，本地没有修改， 检查失败退出");
                return false;
            }
        }
        return true;
    }

    /**
     * Same chain again, with the change test done by CRC and calendar version in
     * checkForCalendarAutoBackup.
     */
    private boolean needAutoSyncCalendar(){
        LogUtil.d(TAG,"开始检查日历自动同步条件");
        {
            boolean isAutoSyncCalendar = SettingTools.readBoolean("CALENDAR_IS_AUTO_SYNC_SERVER_CONFIG", false);
            if (!isAutoSyncCalendar) {
                LogUtil.d(TAG,"服务器自动备份配置-日历自动同步开关-关闭， 检查失败退出");
                return false;
            }
        }
        {
            NetworkStrategyEnum nse = null;

            boolean isOnlyWIFI = SettingTools.readBoolean("ONLINE_CALENDAR_AUTO_SYNC_KEY", false);
            if (isOnlyWIFI) {
                nse = NetworkStrategyEnum.getEnum(1);
            }
            if (nse == null) {
                LogUtil.d(TAG,"应用程序设置-网络策略，不允许任何网络情况下自动同步日历，检查失败退出");
                return false;
            }
            if (!Networks.isConnectionByNetworkStrategy(context, nse)) {
                LogUtil.d(TAG,"当前日历自动同步网络策略不适用于当前实际网络，检查失败退出");
                return false;
            }
        }
        {
            boolean internal = checkCalendarInternal();
            if (!internal) {
                LogUtil.d(TAG,"距上次同步日历成功后时间没有超过服务器自动备份配置的间隔时间，检查失败退出");
                return false;
            }
        }
        {
            // This call also stores calendarTaskCRC, which the calendar's onFinish saves after a
            // success.
            boolean hasData = checkForCalendarAutoBackup();
            if (!hasData) {
                LogUtil.d(TAG,"上次日历同步后，本地没有修改， 检查失败退出");
                return false;
            }
        }
        return true;
    }

    /**
     * Reports no change only when the combined CRC equals the saved CALENDAR_CRC and the calendar
     * version also equals the saved local_version. The version falls back to -1 if reading it
     * throws, while an unsaved local_version reads as -2, so before any state is saved the
     * versions can't match and the check reports a change.
     */
    private boolean checkForCalendarAutoBackup() {

        try {
            // The input is the per-calendar CRC string followed by the per-event CRC string; utf-8
            // is a charset every Java platform must support, so the catch is not expected to run.
            calendarTaskCRC = CrcAdlerUtil.crc32((getCalendarCRC()+getEventsCRC()).getBytes("utf-8"));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        if(calendarTaskCRC.equals(SettingTools.readString("CALENDAR_CRC", ""))) {
            int version = -1;
            try {
                version = CalendarUtil.getCalendarVersion();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if(version == SettingTools.readInt("local_version", -2)) {
                return false;
            }
         }
        return true ;
    }


    /**
     * Builds a string of one CRC per calendar, in query order, each taken over that calendar's
     * fields run together; a changed field, or an added, removed or reordered calendar, changes
     * the string. No calendars gives an empty string.
     */
    private String getCalendarCRC() {

        CalendarDaoImpl helper = new CalendarDaoImpl();
        List<Calendar> calendars = helper.queryCalendars();

        if (calendars == null || calendars.size() == 0){
            LogUtil.devDebug(TAG, "No calendars.");
            return "";
        }

        StringBuilder calendarsBuilder = new StringBuilder();
        for(Calendar calendar : calendars){
            StringBuilder calendarBuilder = new StringBuilder();
            calendarBuilder.append(calendar.get_id())
                    .append(calendar.getName())
                    .append(calendar.getDisplayName())
                    .append(calendar.getAccountName())
                    .append(calendar.getAccountType())
                    .append(calendar.getCalendarColor())
                    .append(calendar.getCalendarAccessLevel())
                    .append(calendar.getOwnerAccount())
                    .append(calendar.getVisible())
                    .append(calendar.getMaxReminder())
                    .append(calendar.getCalendarTimezone());
            try {
                String calendarCRC = CrcAdlerUtil.crc32(calendarBuilder.toString().getBytes("utf-8"));
                calendarsBuilder.append(calendarCRC);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }

        return calendarsBuilder.toString();
    }

    /**
     * Same scheme per event, except that each event's input also includes the toString of every
     * attendee and reminder, so a change to either changes that event's CRC.
     */
    private String getEventsCRC() {

        CalendarDaoImpl helper = new CalendarDaoImpl();
        List<Event> events = helper.queryEvents();

        StringBuilder eventsBuilder = new StringBuilder();
        for (Event event : events) {

            StringBuilder eventBuilder = new StringBuilder();
            eventBuilder.append(event.get_id());
            eventBuilder.append(event.getTitle());
            eventBuilder.append(event.getEventLocation());
            eventBuilder.append(event.getDtStart());
            eventBuilder.append(event.getDtEnd());
            eventBuilder.append(event.getDescription());
            eventBuilder.append(event.getDuration());
            eventBuilder.append(event.getHasAttendeeData());
            eventBuilder.append(event.getAccessLevel());
            eventBuilder.append(event.getAvailability());
            eventBuilder.append(event.getEventTimezone());
            eventBuilder.append(event.getAllDay());
            eventBuilder.append(event.getrRule());
            eventBuilder.append(event.getCalendarId());

            List<Attendee> attendees = event.getAttendees();
            for (Attendee attendee : attendees) {
                eventBuilder.append(attendee.toString());
            }
            List<Reminder> reminders = event.getReminders();
            for (Reminder reminder : reminders) {
                eventBuilder.append(reminder.toString());
            }

            try {
                String eventCRC = CrcAdlerUtil.crc32(eventBuilder.toString().getBytes("utf-8"));
                eventsBuilder.append(eventCRC);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

        }

        return eventsBuilder.toString();
    }

    /**
     * Answer for the contact photo problem: true when CONTACT_PHOTO is absent from params,
     * otherwise its stored value.
     */
    private boolean needAutoBackupProtrait(){
        AutoSyncParameter.ParameterName key = AutoSyncParameter.ParameterName.CONTACT_PHOTO;
        if(!params.exist(key)){
            return true;
        }
        return params.get(key);
    }

    /**
     * A negative count from the DAO is clamped to 0, so it fails the 10-contact minimum instead of
     * being passed on.
     */
    private int queryContactCount() {
        RawContactDaoImpl impl =  new RawContactDaoImpl();
        int localContactNumber = impl.queryLocalContactNumber();
        if(localContactNumber<0)
            localContactNumber=0;
        return localContactNumber;
    }

    /**
     * One deferred task step; startRunTask only launches the work, and sequenceRunTaskMap waits
     * for the matching onFinish.
     */
    private interface CallBackTask{

        public void startRunTask() throws UnSupportedTaskTypeException, DuplicateTaskException;

    }

    /**
     * 联系人备份，时间间隔策略是否满足
     */
    private boolean checkContactInternal() {
        long now = System.currentTimeMillis();
        // Elapsed whole minutes since the last successful backup; an unsaved time reads as 0, so
        // the count runs from the epoch and passes. Example: 90 minutes ago gives 5,400,000 ms,
        // then /1000 = 5400 and /60 = 90, which passes a configured 60; 59 seconds gives 0, which
        // fails even a configured 0 because the test is strictly greater.
        long internal = (now - SettingTools.readLong(
                "LAST_CONTACT_AUTO_BACKUP_TIME", 0)) / 1000 / 60;
        long autoBackupInternal=SettingTools.readInt("CONTACT_AUTO_SYNC_INTERNAL_SERVER_CONFIG", 0);
        return internal > autoBackupInternal;
    }
    private boolean checkBOOKMARKInternal() {
        long now = System.currentTimeMillis();
        long internal = (now - SettingTools.readLong(
                "LAST_BOOKMARK_AUTO_BACKUP_TIME", 0)) / 1000 / 60;
        long autoBackupInternal=SettingTools.readInt("BOOKMARK_AUTO_SYNC_INTERNAL_SERVER_CONFIG", 0);
        return internal > autoBackupInternal;
    }
    /**
     * Same minute rule as for contacts, using the SMS time and interval keys.
     */
    private boolean checkSMSInternal() {
        long now = System.currentTimeMillis();
        long internal = (now - SettingTools.readLong("LAST_SMS_AUTO_BACKUP_TIME", 0)) / 1000 / 60;
        long autoBackupInternal=SettingTools.readInt("SMS_AUTO_SYNC_INTERNAL_SERVER_CONFIG", 0);
        return internal > autoBackupInternal;
    }
    /**
     * Same rule with the calendar keys; the time is saved after a successful calendar sync.
     */
    private boolean checkCalendarInternal() {
        long now = System.currentTimeMillis();
        long internal = (now - SettingTools.readLong("LAST_CALENDAR_AUTO_BACKUP_TIME", 0)) / 1000 / 60;
        long autoBackupInternal=SettingTools.readInt("CALENDAR_AUTO_SYNC_INTERNAL_SERVER_CONFIG", 0);
        return internal > autoBackupInternal;
    }


    /**
     * Progress listener handed to the sync API for one task ID. It forwards each event to whatever
     * listener progressListenerMap holds for that ID at that moment and does nothing when none is
     * registered; on finish it also saves state and releases the waiting worker.
     */
    class VirtualProgress implements ProgressListener {
        private TaskID taskID;
        public VirtualProgress(TaskID taskID){
            this.taskID = taskID;
        }

        @Override
        public void onStart(Bundle extras) {
            if(progressListenerMap.get(taskID)==null)
                return;
            progressListenerMap.get(taskID).onStart(extras);
        }

        @Override
        public void onProgress(long total, long finish, Bundle extras) {
            if(progressListenerMap.get(taskID)==null)
                return;
            progressListenerMap.get(taskID).onProgress(total, finish, extras);
        }

        @Override
        public void onSubProgress(long total, long finish, Bundle extras) {
            if(progressListenerMap.get(taskID)==null)
                return;
            progressListenerMap.get(taskID).onSubProgress(total, finish, extras);
        }

        /**
         * State is saved before the outside listener is told. A failure in either is logged, and
         * finally always releases the task, so an exception here can't leave the worker blocked.
         */
        @Override
        public void onFinish(Bundle bundle) {

            try {
                doFinishTask(bundle);

                if(progressListenerMap.get(taskID)!=null)
                    progressListenerMap.get(taskID).onFinish(bundle);

            }catch (Exception e){
                LogUtil.e(e);
            }finally {
               stateAssig();
            }
        }

        /**
         * Removing the ID ends waitThreadFinish for this task; emptying the set clears the busy
         * flag so the next execute can run.
         */
        private void stateAssig() {
            if (runTaskIDSet != null) {
                runTaskIDSet.remove(taskID);
                if (runTaskIDSet.isEmpty()) {
                    bRunningCheck = false;
                }
            }
        }

        /**
         * Bundle.getInt returns 0 for a missing key, so a bundle without result counts as success.
         * A nonzero result is only logged and the last saved time is left as it was, so the
         * interval check lets the next run retry.
         */
        private void doFinishTask(Bundle bundle) {
            int result = bundle.getInt("result");
            if (result == 0){
                saveTaskState(bundle);
                LogUtil.d(TAG,"自动备份-"+taskID+"-成功，保存状态");
            }else{
                LogUtil.d(TAG,"自动备份-"+taskID+"-失败，原因:"+result);
            }
        }

        /**
         * Backup IDs and sync IDs are handled separately; any other ID type saves nothing.
         */
        private void saveTaskState(Bundle bundle) {
            if (taskID instanceof TaskID.BackupTaskID) {
                switchBackupTaskId((TaskID.BackupTaskID) taskID, bundle);
            } else if (taskID instanceof TaskID.SyncTaskID) {
                switchSyncTaskId((TaskID.SyncTaskID) taskID, bundle);
            }
        }

        /**
         * Only CONTACT, CALENDAR and BOOKMARK save anything; any other sync ID falls through.
         */
        private void switchSyncTaskId(TaskID.SyncTaskID tID, Bundle extras) {

            switch (tID) {
                case CONTACT:
                    saveContactState(extras);
                    break;
                case CALENDAR:
                    SettingTools.saveLong("LAST_CALENDAR_AUTO_BACKUP_TIME", System.currentTimeMillis());
                    // If reading the version throws, local_version keeps its old value, while the
                    // time and the CRC are still saved.
                    try {
                        SettingTools.saveInt("local_version", CalendarUtil.getCalendarVersion());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Saves the CRC from the last check, not one taken after the sync.
                    SettingTools.saveString("CALENDAR_CRC", calendarTaskCRC);
                    break;
                case BOOKMARK:
                    SettingTools.saveLong("LAST_BOOKMARK_AUTO_BACKUP_TIME", System.currentTimeMillis());
                    break;
            }
        }

        /**
         * Records the success time used by checkContactInternal, and stores the server version
         * from ContactUtil under CONTACT_AUTO_SYNC_LAST_LOCAL_VERSION.
         */
        private void saveContactState(Bundle extras) {
            SettingTools.saveLong(
                    "LAST_CONTACT_AUTO_BACKUP_TIME", System.currentTimeMillis());
            SettingTools.saveLong(
                    "CONTACT_AUTO_SYNC_LAST_LOCAL_VERSION",ContactUtil.getServerVersion().longValue());
        }

        private void switchBackupTaskId(TaskID.BackupTaskID tID, Bundle extras){

            switch (tID) {
                case SMS:
                    saveSmsState(extras);
                    break;
            }
        }

        /**
         * Copies the value held in TEMP_CHECK_SMS_SUMTIME into CHECK_SMS_SUMTIME and then zeroes
         * the temporary key. For example, a stored temporary 500 becomes the saved sum and the
         * temporary key becomes 0, so a later success with no new temporary value stores 0.
         */
        private void saveSmsState(Bundle extras) {
            LogHelper.d("LAST_SMS_AUTO_BACKUP_TIME", "saveSmsState");
            SettingTools.saveLong("LAST_SMS_AUTO_BACKUP_TIME", System.currentTimeMillis());
            SettingTools.saveLong("CHECK_SMS_SUMTIME", SettingTools.readLong("TEMP_CHECK_SMS_SUMTIME", 0));
            SettingTools.saveLong("TEMP_CHECK_SMS_SUMTIME", 0);
            LogUtil.d(TAG, "短信时间总和已保存");
        }
    }
}
