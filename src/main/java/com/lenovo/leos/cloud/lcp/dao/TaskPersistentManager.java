/*
 * Stores task and task-center records through two DAOs and reads them back as PersistentTask and
 * PersistentCenter objects. Writes are asynchronous: persistTask and persistTaskCenter start a
 * Persistor thread on demand, one for tasks and one for centers, which queues items, replaces
 * equal ones and hands each batch to savePersistentTask or savePersistentCenter. Reads that must
 * see queued writes first call waitSaveTaskFinish or waitSaveCenterFinish, which block until that
 * Persistor's queued and saving lists are both empty or a timeout ends. The cancel methods rewrite
 * stored status values, most of them on threads of their own. One shared instance holds both DAOs
 * and both worker threads.
 */
package com.lenovo.leos.cloud.lcp.dao;

import com.lenovo.base.lib.ex.LeRunnable;
import com.lenovo.leos.cloud.lcp.TaskCenterManager;
import com.lenovo.leos.cloud.lcp.common.TaskParams;
import com.lenovo.leos.cloud.lcp.common.TaskUtils;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.dao.vo.TaskCenterInfoV6;
import com.lenovo.leos.cloud.lcp.dao.vo.TaskCenterInfoV6Dao;
import com.lenovo.leos.cloud.lcp.dao.vo.TaskInfoV6;
import com.lenovo.leos.cloud.lcp.dao.vo.TaskInfoV6Dao;
import com.lenovo.leos.cloud.lcp.msgcenter.inter.MessageCenter;
import com.lenovo.leos.cloud.lcp.taskcenter.inter.TaskHolder;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class TaskPersistentManager {

    private static final String TAG = "TaskPersistentManager";

    /**
     * Created eagerly; the private constructor below means this is the only instance, so both DAOs
     * and both Persistor threads are shared by all callers.
     */
    private static final TaskPersistentManager instance = new TaskPersistentManager();

    private TaskInfoV6Dao taskInfoV6Dao = new TaskInfoV6Dao();

    private TaskCenterInfoV6Dao centerInfoV6Dao = new TaskCenterInfoV6Dao();

    /**
     * Created on demand under synchronized(this) and replaced when the thread is no longer alive;
     * other methods read it without the lock, so they first copy it into a local variable.
     */
    private TaskPersistor persistentTaskThread;
    private CenterPersistor persistentCenterThread;

    public static TaskPersistentManager getInstance() {
        return instance;
    }

    private TaskPersistentManager() {

    }

    /**
     * Counts rows for the holder type's Index() and parent uuid through the DAO's exclude-result
     * query with the arguments 4 and 0; the elapsed query time is logged.
     */
    public int queryFailTaskCount(MessageCenter.HolderType type, String pUUID) {
        long start = System.currentTimeMillis();
        int result = taskInfoV6Dao.queryTaskCountByStatusExcludeResult(type.Index(), pUUID,
                4, 0);
        LogUtil.d("TaskCenterActivity", "queryFailTaskCount query db " + (System.currentTimeMillis() - start));
        return result;
    }

    /**
     * Same arguments as queryFailTaskCount, but through the include-result query, so the two
     * counts come from complementary DAO queries.
     */
    public int getSuccessTaskCount(MessageCenter.HolderType type, String pUUID) {
        return taskInfoV6Dao.queryTaskCountByStatusIncludeResult(type.Index(), pUUID,
                4, 0);
    }

    /**
     * Counts by holder Index(), the task type's ordinal and parent uuid, with no status filter.
     */
    public int getTotalTaskCount(MessageCenter.HolderType type, TaskHolder.TaskType taskType, String pUUID) {
        return taskInfoV6Dao.queryCount(type.Index(), taskType.ordinal(), pUUID);
    }

    /**
     * Builds one map entry for every HolderType and TaskType pair: a live snapshot for a running
     * center, otherwise the rows stored for that type at the given version. For example, with 3
     * holder types and 2 task types there are 6 pairs; if 1 is running, 5 DAO queries follow.
     */
    public Map<String, List<TaskCenterInfoV6>> getTaskCenters(int version) {
        long start = System.currentTimeMillis();
        Map<String, List<TaskCenterInfoV6>> centerMap = new HashMap<>();
        List<Integer> noRunningTaskCenters = new ArrayList<>();
        TaskParams taskParams;
        // Holder types not matched below fall back to TaskParams.Default.
        for (MessageCenter.HolderType holderType : MessageCenter.HolderType.values()) {
            if (holderType == MessageCenter.HolderType.PHOTO) {
                taskParams = new TaskParams.Photo(ContextUtil.getContext());
            } else if (holderType == MessageCenter.HolderType.CONTACT) {
                taskParams = new TaskParams.Contact(ContextUtil.getContext());
            } else if (holderType == MessageCenter.HolderType.SMS) {
                taskParams = new TaskParams.Sms(ContextUtil.getContext());
            } else if (holderType == MessageCenter.HolderType.APP) {
                taskParams = new TaskParams.App(ContextUtil.getContext());
            } else if (holderType == MessageCenter.HolderType.CALLLOG) {
                taskParams = new TaskParams.CallLog(ContextUtil.getContext());
            } else if (holderType == MessageCenter.HolderType.FILE) {
                taskParams = new TaskParams.Files(ContextUtil.getContext());
            } else {
                taskParams = new TaskParams.Default(ContextUtil.getContext());
            }
            for (TaskHolder.TaskType taskType : TaskHolder.TaskType.values()) {
                // The same TaskParams object is reused for every task type, so keyInMap is read
                // before the next setTaskType call changes it.
                taskParams.setTaskType(taskType);
                PersistentCenter persistentCenter = TaskCenterManager.getCenterInstance(taskParams);
                // Both conditions are needed: a running flag without a center instance takes the
                // stored-row path instead.
                if (TaskCenterManager.isTaskRunning(taskParams)
                        && persistentCenter != null) {
                    // The snapshot is copied from the in-memory center and put in a one-element
                    // list, matching the list type of the stored-row entries.
                    TaskCenterInfoV6 taskCenterInfoV6 = new TaskCenterInfoV6();
                    taskCenterInfoV6.groupInfo = persistentCenter.getGroupInfo();
                    taskCenterInfoV6.time = persistentCenter.getTime();
                    taskCenterInfoV6.status = persistentCenter.getStatus();
                    taskCenterInfoV6.type = TaskUtils.getTypeWithHoldTypeAndTaskType(persistentCenter.type().Index(),
                            persistentCenter.getTaskType());
                    taskCenterInfoV6.uuid = persistentCenter.buildCenterUUID();
                    taskCenterInfoV6.extra = persistentCenter.getExtra();
                    taskCenterInfoV6.failedCount = persistentCenter.getFailedTasks();
                    taskCenterInfoV6.isAuto = (persistentCenter.isAuto() ? 1 : 0);
                    taskCenterInfoV6.successCount = persistentCenter.getSuccessTasks();
                    taskCenterInfoV6.taskCount = persistentCenter.getTaskCount();
                    taskCenterInfoV6.typeOpsState = persistentCenter.getTypeOpsState();
                    List<TaskCenterInfoV6> taskCenterInfoV6List = new ArrayList<>();
                    taskCenterInfoV6List.add(taskCenterInfoV6);
                    centerMap.put(taskParams.keyInMap(), taskCenterInfoV6List);
                } else {
                    noRunningTaskCenters.add(TaskUtils.getTypeWithHoldTypeAndTaskType(
                            holderType.Index(), taskType.ordinal()));
                }
            }
        }
        // One DAO query per non-running combined type code; its result is stored under the key
        // TaskUtils builds from that code.
        for (int holderType : noRunningTaskCenters) {
            long start1 = System.currentTimeMillis();
            List<TaskCenterInfoV6> taskCenterInfoV6List = centerInfoV6Dao.queryByHolderType(new Integer[]{holderType}, version);
            LogUtil.d("TaskCenterActivity", "getTaskCenters query db " + (System.currentTimeMillis() - start1));
            centerMap.put(TaskUtils.createKeyByCenterType(holderType), taskCenterInfoV6List);
        }
        LogUtil.d("TaskCenterActivity", "getTaskCenters query " + (System.currentTimeMillis() - start));
        return centerMap;
    }

    /**
     * Queries the combined type code with version 1 and returns the first row, or null when the
     * DAO returns null or an empty list.
     */
    public TaskCenterInfoV6 queryInfoByParams(MessageCenter.HolderType type, TaskHolder.TaskType taskType) {
        List<TaskCenterInfoV6> taskCenterInfoV6List = centerInfoV6Dao.queryByHolderType(new Integer[]{
                TaskUtils.getTypeWithHoldTypeAndTaskType(type.Index(), taskType.ordinal())}, 1);
        if (taskCenterInfoV6List != null && !taskCenterInfoV6List.isEmpty()) {
            return taskCenterInfoV6List.get(0);
        }
        return null;
    }

    public List<TaskInfoV6> getFailedTasks(int holderType, String pUUID){
       return taskInfoV6Dao.queryFailTaskByHolderType(holderType, pUUID);
    }
    /**
     * A null parent uuid returns null without querying; the overload above does no such check.
     */
    public List<TaskInfoV6> getFailedTasks(int holderType,int taskType ,String pUUID){
        if(pUUID  == null){
            return null;
        }
        return taskInfoV6Dao.queryFailTaskByHolderTypeAndTaskType(holderType,taskType,pUUID);
    }

    public void deleteTask(int holderType, String uuid, int result) {
        taskInfoV6Dao.deleteByTaskId(holderType, uuid, result);
    }

    /**
     * True only when the DAO count for that task uuid under the holder type and parent is
     * positive.
     */
    public boolean isExist(MessageCenter.HolderType type, String pUUID, String uuid) {
        return (taskInfoV6Dao.queryTaskCountByUUID(type.Index(), pUUID, uuid) > 0);
    }

    /**
     * True only when the DAO count for the list of uuids is positive.
     */
    public boolean isExist(MessageCenter.HolderType type, String pUUID, String[] uuidList) {
        return (taskInfoV6Dao.queryTaskCountByUUID(type.Index(), pUUID, uuidList) > 0);
    }

    /**
     * The synchronized block stops two callers from starting two threads at once; persist is
     * called after the lock is released, on whichever thread the field holds.
     */
    public void persistTask(PersistentTask task) {
        LogUtil.d(TAG, "persistTask " + task);
        synchronized (this) {
            if (persistentTaskThread == null || !persistentTaskThread.isAlive()) {
                persistentTaskThread = new TaskPersistor();
                persistentTaskThread.setName("PersistentTaskThread");
                persistentTaskThread.start();
            }
        }
        persistentTaskThread.persist(task);
    }

    /**
     * doPersist runs on this Persistor's own thread; cancelPersistTasksByType does not, since it
     * starts a separate LeRunnable.
     */
    class TaskPersistor extends Persistor<PersistentTask> {

        @Override
        void doPersist(List<PersistentTask> taskList) {
            savePersistentTask(taskList);
        }

        public void cancelPersistTasksByType(final MessageCenter.HolderType type, final String pUUID) {
            new LeRunnable(new Runnable() {
                @Override
                public void run() {
                    cancelPersistTasks(type, pUUID);
                }
            }, "cancelPersistTasksByType").start(1);
        }
    }

    /**
     * Turns a batch of queued tasks into TaskInfoV6 rows and saves them in one DAO call; an empty
     * batch returns before any query.
     */
    private void savePersistentTask(List<PersistentTask> taskList) {
        List<TaskInfoV6> taskInfoV6List = new ArrayList<>();
        int size = taskList.size();
        if (size <= 0)
            return;
        LogUtil.d(TAG, "savePersistentTask size " + size);
        // Walks from the end, so when contains (by TaskInfoV6.equals) finds an equal row already
        // added, the task from the later queue position is the one kept.
        for (int i = size - 1; i >= 0; i--) {
            PersistentTask task = taskList.get(i);
            // Loads the stored row by holder type, parent uuid and task id; a missing row becomes
            // a new record, so the save acts as insert or update.
            TaskInfoV6 taskInfoV6 = taskInfoV6Dao.queryByHolderType(task.getHolderType(), task.getParentUUID(), task.getTaskId());
            if (taskInfoV6 == null) {
                taskInfoV6 = new TaskInfoV6();
            }
            // Every field is overwritten from the task snapshot; only status depends on the value
            // already stored.
            taskInfoV6.taskId = task.getTaskId();
            taskInfoV6.holderType = task.getHolderType();
            // a cancelled task keeps its cancelled status
            taskInfoV6.status = (taskInfoV6.status == 6)
                    ? 6 : task.getCurrentStatus();
            taskInfoV6.trackEvent = task.getTrackEvent();
            taskInfoV6.extra = task.getExtra();
            taskInfoV6.uuid = task.getUUID();
            taskInfoV6.puid = task.getParentUUID();
            taskInfoV6.group = task.getGroup();
            taskInfoV6.type = task.getTaskType();
            taskInfoV6.result = task.getResult();
            if (!taskInfoV6List.contains(taskInfoV6)) {
                taskInfoV6List.add(taskInfoV6);
                LogUtil.d(TAG, "savePersistentTask id " + taskInfoV6.getId() + " taskId " + taskInfoV6.taskId + " puid " + taskInfoV6.puid
                        + " status " + taskInfoV6.status + " result " + taskInfoV6.result);
            }
        }
        // A failed save is only logged; the batch is not queued again.
        if (!taskInfoV6Dao.save(taskInfoV6List)) {
            LogUtil.w(TAG, "savePersistentTask failed:" + taskList.size());
        }
    }

    /**
     * Does nothing until persistTask has created the thread at least once; the local copy keeps
     * the null check and the call on the same object.
     */
    public void cancelPersistTasksByType(MessageCenter.HolderType type, String pUUID) {
        TaskPersistor persistentTaskThread = this.persistentTaskThread;
        if (persistentTaskThread != null) {
            persistentTaskThread.cancelPersistTasksByType(type, pUUID);
        }
    }

    /**
     * Loads every row for the holder and parent (null task id), gives status 6 to each row whose
     * status is not 4, and saves them together; a null list skips all of it.
     */
    private void cancelPersistTasks(MessageCenter.HolderType type, String puuid) {
        List<TaskInfoV6> taskInfoV6List = taskInfoV6Dao.queryByHolderType(type.Index(), puuid, null);
        if (taskInfoV6List != null) {
            for (TaskInfoV6 taskInfoV6 : taskInfoV6List) {
                if (taskInfoV6.status != 4)
                    taskInfoV6.status = 6;
            }
            if (!taskInfoV6Dao.save(taskInfoV6List)) {
                LogUtil.w(TAG, "cancelPersistTasks failed:" + taskInfoV6List.size());
            }
        }
    }

    /**
     * Deletes directly without waiting for the task Persistor, so tasks still queued are saved
     * afterwards and create new rows.
     */
    public void clearPersistTasks(MessageCenter.HolderType type, String puuid) {
        taskInfoV6Dao.deleteByHolderType(type.Index(), puuid);
    }

    /**
     * Sets status 6 on every row the DAO returns for this task type with status 5, then saves them
     * in one call.
     */
    private void cancelPersistTasksByType(MessageCenter.HolderType type, String pUUID, int taskType) {
        List<TaskInfoV6> taskInfoV6List = taskInfoV6Dao.queryByTaskType(
                type.Index(), pUUID, taskType, 5);
        for (TaskInfoV6 taskInfoV6 : taskInfoV6List) {
            taskInfoV6.status = 6;
        }
        if (!taskInfoV6Dao.save(taskInfoV6List)) {
            LogUtil.w(TAG, "cancelPersistTasksByType failed:" + taskInfoV6List.size());
        }
    }

    /**
     * Changes a single row, found by holder, parent and task id, and saves it through the row's
     * own save; a missing row is skipped.
     */
    private void cancelPersistOneTask(MessageCenter.HolderType type, String pUUID, int taskId) {
        TaskInfoV6 taskInfoV6 = taskInfoV6Dao.queryByHolderType(type.Index(), pUUID, taskId);
        if (taskInfoV6 != null) {
            taskInfoV6.status = 6;
            taskInfoV6.save();
        }
    }

    /**
     * Blocks with no time limit until the task Persistor has nothing queued or being saved;
     * returns at once if the thread was never created.
     */
    private void waitSaveTaskFinish() {
        TaskPersistor persistentTaskThread = this.persistentTaskThread;
        if (persistentTaskThread != null) {
            persistentTaskThread.waitPersistFinish();
        }
    }

    /**
     * Same as the overload above, but gives up after time milliseconds.
     */
    private void waitSaveTaskFinish(int time) {
        TaskPersistor persistentTaskThread = this.persistentTaskThread;
        if (persistentTaskThread != null) {
            persistentTaskThread.waitPersistFinish(time);
        }
    }

    /**
     * Runs on a new thread so the caller is not blocked while queued saves finish; waiting first
     * means the status 6 written here is not overwritten by an older snapshot still in the queue.
     * Returns true at once, before any row changes.
     */
    public boolean cancelPendingTaskByType(final MessageCenter.HolderType type, final String pUUID, final TaskHolder.TaskType taskType) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                waitSaveTaskFinish();
                cancelPersistTasksByType(type, pUUID, taskType.ordinal());
            }
        }).start();
        return true;
    }

    /**
     * Same wait-then-update order as cancelPendingTaskByType, for one task id; the true result
     * also comes before the work is done.
     */
    public boolean cancelPendingTask(final MessageCenter.HolderType type, final String pUUID, final int taskId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                waitSaveTaskFinish();
                cancelPersistOneTask(type, pUUID, taskId);
            }
        }).start();
        return true;
    }


    /**
     * Reads without waiting for the Persistor, so tasks still queued are not included.
     */
    public PersistentTask[] syncRestorePendingTask(MessageCenter.HolderType type, String pUUID, int limitCount) {
        LogUtil.d(TAG, "syncRestorePendingTask " + type.name() + " uuid " + pUUID + " limit " + limitCount);
        PersistentTask persistentTask;
        List<PersistentTask> list = new ArrayList<>();
        for (TaskInfoV6 taskInfoV6 : taskInfoV6Dao.queryPendingByHolderType(type.ordinal(),
                5, pUUID, limitCount)) {
            persistentTask = convertTaskInfoV6ToPersistentTask(taskInfoV6);
            list.add(persistentTask);
        }
        return list.toArray(new PersistentTask[0]);
    }

    /**
     * Stops after count rows: with count 2 and 5 stored rows the loop converts rows 0 and 1 and
     * breaks on the third; a count of 0 or less gives an empty array.
     */
    public PersistentTask[] syncQueryAllTask(MessageCenter.HolderType type, String pUUID, int count) {
        LogUtil.d(TAG, "syncQueryAllTask " + type.name() + " uuid " + pUUID + " limit " + count);
        PersistentTask persistentTask;
        List<PersistentTask> list = new ArrayList<>();
        int i = 0;
        for (TaskInfoV6 taskInfoV6 : taskInfoV6Dao.queryByHolderType(type.ordinal(), pUUID, null)) {
            if (i < count) {
                persistentTask = convertTaskInfoV6ToPersistentTask(taskInfoV6);
                list.add(persistentTask);
            } else {
                break;
            }
            i++;
        }
        return list.toArray(new PersistentTask[0]);
    }

    /**
     * Waits with no time limit for queued task saves before the query, so the result includes
     * them.
     */
    public PersistentTask[] syncRestorePendingTask(MessageCenter.HolderType type, TaskHolder.TaskType taskType, String pUUID, int limitCount) {
        LogUtil.d(TAG, "syncRestorePendingTask " + type.name() + " uuid " + pUUID + " limit " + limitCount);
        waitSaveTaskFinish();
        PersistentTask persistentTask;
        List<PersistentTask> list = new ArrayList<>();
        for (TaskInfoV6 taskInfoV6 : taskInfoV6Dao.queryPendingByHolderTypeAndTaskType(type.ordinal(),
                taskType.ordinal(), 5, pUUID, limitCount)) {
            persistentTask = convertTaskInfoV6ToPersistentTask(taskInfoV6);
            list.add(persistentTask);
        }
        return list.toArray(new PersistentTask[0]);
    }

    /**
     * Waits at most expire milliseconds, then queries even if saves are still pending.
     */
    public PersistentTask[] syncRestorePendingTaskExpire(MessageCenter.HolderType type, TaskHolder.TaskType taskType, String pUUID, int limitCount, int expire) {
        LogUtil.d(TAG, "syncRestorePendingTask " + type.name() + " uuid " + pUUID + " limit " + limitCount);
        waitSaveTaskFinish(expire);
        PersistentTask persistentTask;
        List<PersistentTask> list = new ArrayList<>();
        for (TaskInfoV6 taskInfoV6 : taskInfoV6Dao.queryPendingByHolderTypeAndTaskType(type.ordinal(),
                taskType.ordinal(), 5, pUUID, limitCount)) {
            persistentTask = convertTaskInfoV6ToPersistentTask(taskInfoV6);
            list.add(persistentTask);
        }
        return list.toArray(new PersistentTask[0]);
    }

    /**
     * Same wait and query as the task-type overload, but the DAO call leaves out the given task
     * type.
     */
    public PersistentTask[] syncRestorePendingTaskExcludeTaskType(MessageCenter.HolderType type, TaskHolder.TaskType taskType, String pUUID, int limitCount) {
        LogUtil.d(TAG, "syncRestorePendingTask " + type.name() + " uuid " + pUUID + " limit " + limitCount);
        waitSaveTaskFinish();
        PersistentTask persistentTask;
        List<PersistentTask> list = new ArrayList<>();
        for (TaskInfoV6 taskInfoV6 : taskInfoV6Dao.queryPendingByHolderTypeExcludeTaskType(type.ordinal(),
                taskType.ordinal(), 5, pUUID, limitCount)) {
            persistentTask = convertTaskInfoV6ToPersistentTask(taskInfoV6);
            list.add(persistentTask);
        }
        return list.toArray(new PersistentTask[0]);
    }

    /**
     * Waits up to 100 ms for queued saves, then counts rows with status 5 for the holder, task
     * type and parent.
     */
    public int getPendingTaskCount(MessageCenter.HolderType type, TaskHolder.TaskType taskType,
                                   String pUUID) {
        LogUtil.d(TAG, "getPendingTaskCount " + type.name() + " uuid " + pUUID);
        waitSaveTaskFinish(100);
        return taskInfoV6Dao.queryCount(type.Index(), taskType.ordinal(),
                5, pUUID);
    }

    /**
     * Wraps a stored row in a PersistentTask whose getters read the row's fields on each call;
     * isAuto is always false, needPersisted always true, and changeStatus always refuses with
     * false.
     */
    private PersistentTask convertTaskInfoV6ToPersistentTask(final TaskInfoV6 taskInfoV6) {
        return new PersistentTask() {
            @Override
            public boolean isAuto() {
                return false;
            }

            @Override
            public boolean needPersisted() {
                return true;
            }

            @Override
            public int getTaskId() {
                return taskInfoV6.taskId;
            }

            @Override
            public String getTrackEvent() {
                return taskInfoV6.trackEvent;
            }

            @Override
            public int getCurrentStatus() {
                return taskInfoV6.status;
            }

            @Override
            public String getParentUUID() {
                return taskInfoV6.puid;
            }

            @Override
            public String getExtra() {
                return taskInfoV6.extra;
            }

            @Override
            public String getUUID() {
                return taskInfoV6.uuid;
            }

            @Override
            public String getGroup() {
                return taskInfoV6.group;
            }

            @Override
            public int getHolderType() {
                return taskInfoV6.holderType;
            }

            @Override
            public int getResult() {
                return taskInfoV6.result;
            }

            @Override
            public int getTaskType() {
                return taskInfoV6.type;
            }

            @Override
            public boolean changeStatus(int oldStatus, int newStatus) {
                return false;
            }
        };
    }

    /**
     * Queries with the status array {0, 4} and converts the rows in the DAO's order into an array
     * of the same size; there is no wait for queued saves.
     */
    public PersistentTask[] syncRestoreInterruptTask(MessageCenter.HolderType type, String puid) {
        List<TaskInfoV6> taskInfoV6list = taskInfoV6Dao.queryByHolderType(
                type.Index(), puid, new int[]{0, 4});
        PersistentTask[] task = new PersistentTask[taskInfoV6list.size()];
        for (int i = 0; i < taskInfoV6list.size(); i++) {
            task[i] = convertTaskInfoV6ToPersistentTask(taskInfoV6list.get(i));
        }
        return task;
    }

    /**
     * Same lazy start and restart pattern as persistTask, for the center Persistor.
     */
    public void persistTaskCenter(PersistentCenter persistentCenter) {
        LogUtil.d(TAG, "persistTaskCenter " + persistentCenter + " onThread " + Thread.currentThread());
        synchronized (this) {
            if (persistentCenterThread == null || !persistentCenterThread.isAlive()) {
                persistentCenterThread = new CenterPersistor();
                persistentCenterThread.setName("persistentCenterThread");
                persistentCenterThread.start();
            }
        }
        persistentCenterThread.persist(persistentCenter);
    }

    /**
     * doPersist runs on the center Persistor's own thread.
     */
    class CenterPersistor extends Persistor<PersistentCenter> {

        @Override
        void doPersist(List<PersistentCenter> centers) {
            savePersistentCenter(centers);
        }
    }

    /**
     * Turns a batch of queued centers into TaskCenterInfoV6 rows and saves them in one call;
     * walking from the end keeps the later of two equal rows, as in savePersistentTask.
     */
    private void savePersistentCenter(List<PersistentCenter> centerList) {
        List<TaskCenterInfoV6> taskCenterInfoV6List = new ArrayList<>();
        int size = centerList.size();
        if (size <= 0)
            return;
        LogUtil.d(TAG, "savePersistentCenter size " + size);
        for (int i = size - 1; i >= 0; i--) {
            PersistentCenter persistentCenter = centerList.get(i);
            // Looks up the stored row by holder Index() and center uuid; a missing row becomes a
            // new record.
            TaskCenterInfoV6 taskCenterInfoV6 = centerInfoV6Dao.queryByHolderType(
                    persistentCenter.type().Index(), persistentCenter.buildCenterUUID());
            if (taskCenterInfoV6 == null) {
                taskCenterInfoV6 = new TaskCenterInfoV6();
            }
            taskCenterInfoV6.type =
                    TaskUtils.getTypeWithHoldTypeAndTaskType(
                            persistentCenter.type().Index(), persistentCenter.getTaskType());
            taskCenterInfoV6.uuid = persistentCenter.buildCenterUUID();
            taskCenterInfoV6.isAuto = (persistentCenter.isAuto() ? 1 : 0);
            // A stored status of 4 is kept; otherwise the center's current status is written.
            taskCenterInfoV6.status = (taskCenterInfoV6.status == 4)
                    ? 4 : persistentCenter.getStatus();
            taskCenterInfoV6.taskCount = persistentCenter.getTaskCount();
            taskCenterInfoV6.successCount = persistentCenter.getSuccessTasks();
            taskCenterInfoV6.failedCount = persistentCenter.getFailedTasks();
            taskCenterInfoV6.extra = persistentCenter.getExtra();
            taskCenterInfoV6.typeOpsState = persistentCenter.getTypeOpsState();
            taskCenterInfoV6.time = persistentCenter.getTime();
            taskCenterInfoV6.groupInfo = persistentCenter.getGroupInfo();
            taskCenterInfoV6.networkEnv = persistentCenter.getNetworkEnv();
            taskCenterInfoV6.isUserPause = persistentCenter.isUserPause() ? 1 : 0;
            if (!taskCenterInfoV6List.contains(taskCenterInfoV6)) {
                taskCenterInfoV6List.add(taskCenterInfoV6);
            }
        }
        // A failed save is only logged; the batch is not queued again.
        if (!centerInfoV6Dao.save(taskCenterInfoV6List)) {
            LogUtil.w(TAG, "savePersistentCenter failed:" + taskCenterInfoV6List.size());
        }
    }

    /**
     * Blocks with no time limit until the center Persistor has nothing queued or being saved;
     * returns at once if it was never created.
     */
    private void waitSaveCenterFinish() {
        CenterPersistor persistentCenterThread = this.persistentCenterThread;
        if (persistentCenterThread != null) {
            persistentCenterThread.waitPersistFinish();
        }
    }

    /**
     * Same as the overload above, bounded by time milliseconds.
     */
    private void waitSaveCenterFinish(int time) {
        CenterPersistor persistentCenterThread = this.persistentCenterThread;
        if (persistentCenterThread != null) {
            persistentCenterThread.waitPersistFinish(time);
        }
    }

    /**
     * Waits with no time limit for queued center saves, then returns each row matching the
     * combined type code and uuid as a PersistentCenter.
     */
    public PersistentCenter[] syncRestoreTaskCenter(MessageCenter.HolderType type, TaskHolder.TaskType taskType, String uuid) {
        waitSaveCenterFinish();
        PersistentCenter persistentCenter;
        List<PersistentCenter> list = new ArrayList<>();
        for (TaskCenterInfoV6 taskCenterInfoV6 : centerInfoV6Dao.queryByHolderTypeAndUUID(
                TaskUtils.getTypeWithHoldTypeAndTaskType(type.Index(), taskType.ordinal()), uuid)) {
            persistentCenter = convertTaskCenterInfoV6ToPersistentCenter(taskCenterInfoV6);
            list.add(persistentCenter);
        }
        return list.toArray(new PersistentCenter[0]);
    }

    /**
     * Wraps a stored center row; isAuto and isUserPause are true only for the value 1, and the
     * holder type and task type are derived again from the stored combined type through TaskUtils.
     */
    private PersistentCenter convertTaskCenterInfoV6ToPersistentCenter(final TaskCenterInfoV6 taskCenterInfoV6) {
        return new PersistentCenter() {
            @Override
            public boolean isAuto() {
                return taskCenterInfoV6.isAuto == 1;
            }

            @Override
            public boolean isUserPause() {
                return taskCenterInfoV6.isUserPause == 1;
            }

            @Override
            public int getNetworkEnv() {
                return taskCenterInfoV6.networkEnv;
            }

            @Override
            public int getStatus() {
                return taskCenterInfoV6.status;
            }

            @Override
            public MessageCenter.HolderType type() {
                return TaskUtils.getHolderType(taskCenterInfoV6.type);
            }

            @Override
            public String buildCenterUUID() {
                return taskCenterInfoV6.uuid;
            }

            @Override
            public int getTaskCount() {
                return taskCenterInfoV6.taskCount;
            }

            @Override
            public int getSuccessTasks() {
                return taskCenterInfoV6.successCount;
            }

            @Override
            public int getFailedTasks() {
                return taskCenterInfoV6.failedCount;
            }

            @Override
            public int getTypeOpsState() {
                return taskCenterInfoV6.typeOpsState;
            }

            @Override
            public String getExtra() {
                return taskCenterInfoV6.extra;
            }

            @Override
            public long getTime() {
                return taskCenterInfoV6.time;
            }

            @Override
            public String getGroupInfo() {
                return taskCenterInfoV6.groupInfo;
            }

            @Override
            public int getTaskType() {
                return TaskUtils.getTaskType(taskCenterInfoV6.type).ordinal();
            }
        };
    }

    /**
     * A worker thread that batches items: persist adds to queuedList, run moves them into
     * savingList while doPersist writes them, and waiters watch both lists. An item stays in one
     * of the two lists until its batch has been written, which is what lets waitPersistFinish
     * treat two empty lists as done.
     */
    public static abstract class Persistor<T> extends Thread {

        ReentrantLock persistLock = new ReentrantLock();

        Condition hasDataCondition = persistLock.newCondition();
        Condition noDataCondition = persistLock.newCondition();

        List<T> queuedList = new ArrayList<>();
        List<T> savingList = new ArrayList<>();

        abstract void doPersist(List<T> list);

        @Override
        public void run() {
            // Owned only by this thread, so doPersist can use it after the lock is released and
            // persist can keep queuing during a write.
            List<T> dataList = new ArrayList<>();
            // The loop has no exit, so the thread runs until the process ends or an exception
            // escapes doPersist.
            for (; ; ) {
                try {
                    persistLock.lock();
                    try {
                        // Wakes when persist signals or after 200 ms at most; either way the queue
                        // is checked, so a missed signal costs at most one interval.
                        hasDataCondition.await(200, TimeUnit.MILLISECONDS);
                        int queuedSize = queuedList.size();
                        if (queuedSize > 0) {
                            // Items go into savingList before queuedList is cleared, so a waiter
                            // never sees both lists empty while a batch is still unwritten.
                            savingList.addAll(queuedList);
                            dataList.addAll(queuedList);
                            queuedList.clear();
                        }
                    } catch (InterruptedException ignore) {

                    }
                } finally {
                    persistLock.unlock();
                }

                // Written outside the lock, so slow DAO calls do not block persist or
                // waitPersistFinish.
                if (dataList.size() > 0) {
                    doPersist(dataList);
                    dataList.clear();
                }

                try {
                    persistLock.lock();
                    // Waiters are signalled only when nothing new was queued during the write;
                    // otherwise they keep waiting for the next batch.
                    savingList.clear();
                    if (queuedList.size() <= 0) {
                        noDataCondition.signalAll();
                    }
                } finally {
                    persistLock.unlock();
                }
            }
        }

        /**
         * Runs on the caller's thread. Equality comes from T.equals: with a queue of [A, B],
         * persisting A2 equal to A leaves [A2, B] and keeps A's position.
         */
        public void persist(T item) {
            LogUtil.d(TAG, "persist " + item);
            try {
                persistLock.lock();
                // an equal item already queued is replaced in place
                int index = queuedList.indexOf(item);
                if (index >= 0) {
                    queuedList.remove(index);
                    queuedList.add(index, item);
                } else {
                    queuedList.add(item);
                }
                // Wakes run at once instead of letting it sleep out the rest of its 200 ms wait.
                hasDataCondition.signalAll();
            } finally {
                persistLock.unlock();
            }
        }

        /**
         * Returns at once when both lists are empty. A positive time in milliseconds becomes a
         * nanosecond budget (100 ms is 100,000,000 ns) that each awaitNanos call reduces, ending
         * the wait when it runs out; 0 or less waits with no limit. An interrupt is logged and the
         * wait goes on with the budget last returned.
         */
        void waitPersistFinish(long time) {
            try {
                persistLock.lock();
                long nanos = TimeUnit.MILLISECONDS.toNanos(time);
                for (; ; ) {
                    if (queuedList.size() <= 0 && savingList.size() <= 0) {
                        break;
                    }
                    try {
                        if (time > 0) {
                            nanos = noDataCondition.awaitNanos(nanos);
                            if (nanos <= 0) {
                                break;
                            }
                        } else {
                            noDataCondition.await();
                        }
                    } catch (InterruptedException ignore) {
                        LogUtil.d(TAG, "wait" + getName() + "InterruptedException");
                    }
                }
            } finally {
                persistLock.unlock();
            }
        }

        /**
         * Waits with no time limit, since 0 takes the untimed branch.
         */
        void waitPersistFinish() {
            waitPersistFinish(0);
        }
    }

}
