/*
 * Runs a batch of BaseTask objects on a private ThreadPoolExecutor. Task status numbers change in
 * the pool's beforeExecute and afterExecute hooks, and an atomic ctl field holds the overall run
 * state: IDLE, RUNNING, PAUSE, STOP or CANCEL. Tasks come in through addTask or restoreTasks and
 * go both into the enqueueTasks list and into the pool. When the pool rejects a task, it is set to
 * status 5 and parked either in the persistence manager or in the in-memory pendingTasks set. For
 * non-DEFAULT holder types, a monitor thread refills the pool queue from those two sources about
 * once a second and shuts the pool down when nothing is left; this makes terminated call
 * onAllTaskFinish. Progress, start, finish and per-task events go to the shared MessageCenter, and
 * the center's own state is written through TaskPersistentManager so that a later instance can
 * restore it by uuid.
 */
package com.lenovo.leos.cloud.lcp.taskcenter;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AndroidRuntimeException;

import com.lenovo.base.lib.SpaceWarningDialog;
import com.lenovo.leos.cloud.lcp.common.AppLifeUtil;
import com.lenovo.leos.cloud.lcp.common.ProcessListener;
import com.lenovo.leos.cloud.lcp.common.TaskGroup;
import com.lenovo.leos.cloud.lcp.common.TaskNetworkKeeper;
import com.lenovo.leos.cloud.lcp.common.TaskParams;
import com.lenovo.leos.cloud.lcp.common.TaskUtils;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.dao.PersistentCenter;
import com.lenovo.leos.cloud.lcp.dao.PersistentTask;
import com.lenovo.leos.cloud.lcp.dao.TaskPersistentManager;
import com.lenovo.leos.cloud.lcp.dao.vo.TaskInfo;
import com.lenovo.leos.cloud.lcp.msgcenter.MessageCenterImpl;
import com.lenovo.leos.cloud.lcp.msgcenter.inter.MessageCenter;
import com.lenovo.leos.cloud.lcp.msgcenter.vo.TaskMessage;
import com.lenovo.leos.cloud.lcp.sync.modules.autosync.util.Networks;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.UploadRuleUtil;
import com.lenovo.leos.cloud.lcp.task.BaseTask;
import com.lenovo.leos.cloud.lcp.taskcenter.inter.TaskHolder;
import com.lenovo.leos.cloud.lcp.track.inter.Trackable;
import com.lenovo.leos.cloud.lcp.track.vo.TrackEvent;
import com.lenovo.leos.cloud.lcp.wrap.LsfWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Subclasses must override type(), because the base version throws and the constructor calls it.
 * They must also implement restoreTask, and they may change the thread counts and the cache hooks.
 * The instance is also the pool's rejection handler and an Observer of network changes.
 */
public abstract class TaskCenter implements TaskHolder, Trackable, RejectedExecutionHandler,
        PersistentCenter, Observer {

    /**
     * The single monitor thread. It is created, or recreated after it dies, in ensureMonitorThread
     * under monitorLock, and quitMonitorThread interrupts it.
     */
    private Thread serviceMonitor;
    /**
     * Makes startNetMonitorIfNeeded start the network keeper and register only once until
     * stopNetMonitor clears it.
     */
    private boolean hasNetMonitor = false;
    private final Object monitorLock = new Object();
    /**
     * Serialises reading and changing a task's status among add, start, finish, cancel and the
     * pause/resume helpers, so that a check and the change that follows it are not split.
     */
    private final Object statusLock = new Object();
    /**
     * Guards enqueueTasks. Code that holds it may also take statusLock inside, in that order.
     */
    private final Object enqueueLock = new Object();
    /**
     * pauseLock with unPaused: worker threads in beforeExecute and the monitor thread wait on
     * unPaused while ctl is PAUSE, and resume and shutDown call signalAll.
     */
    private ReentrantLock pauseLock = new ReentrantLock();
    private Condition unPaused = pauseLock.newCondition();

    protected TaskPersistentManager dbManager;

    private ThreadPoolExecutor mExecutorService;
    private final static String TAG = "TaskCenter";

    /**
     * Bounded to CAPACITY. When it is full and no further thread may be added, execute goes to
     * rejectedExecution instead of queueing.
     */
    private final BlockingQueue<Runnable> sPoolWorkQueue = new LinkedBlockingQueue<Runnable>(
            CAPACITY);

    /**
     * Run state, one of IDLE, RUNNING, PAUSE, STOP, CANCEL. It moves only by compareAndSet, except
     * where onRestoreCenter copies a saved state.
     */
    private final AtomicInteger ctl = new AtomicInteger(IDLE);
    /**
     * Source of per-task ids. It starts at 0 for each instance, and onTaskAdd assigns the ids.
     */
    private final AtomicInteger taskID = new AtomicInteger(0);
    /**
     * Number of tasks added through onTaskAdd, or the total read back from the database on
     * restore. It is the denominator in getProcess.
     */
    private final AtomicInteger taskCount = new AtomicInteger(0);
    private volatile int typeOpsState = 0;
    /**
     * Sum of getSize over tasks that finished with status 4 or 6. It is added to under finishLock
     * in onTaskFinish.
     */
    private long totalSize = 0L;

    private final Object finishLock = new Object();
    /**
     * Maps a task id to {status, result} for tasks that ended with status 4 or 6. The monitor
     * checks it so that a task reloaded from storage, whose id is already here, is not run again.
     */
    private Map<Integer, int[]> finishedID = new HashMap<Integer, int[]>();

    private static final int IDLE = 0;
    private static final int RUNNING = 1;
    private static final int PAUSE = 2;
    private static final int STOP = 3;
    private static final int CANCEL = 4;
    /**
     * Size limit of the pool's work queue. It is also the most the monitor reloads per pass,
     * because its budget is the queue's remaining capacity.
     */
    private static final int CAPACITY = 200;
    /**
     * How long an idle thread lives. For non-DEFAULT types core threads also time out, so
     * getPoolSize reaches 0 once the work runs out, which needTerminated and ensureAllTaskExec
     * check.
     */
    private static final long KEEP_ALIVE_MILLISECONDS = 200L;
    private static final boolean DEBUG = false;
    protected Context mContext;
    private boolean auto;
    
    /**
     * Set in onTaskFinish when a task ends with result 12019. showSpaceDialogIfNeed reads it after
     * all tasks are finished, and nothing in this class sets it back to false.
     */
    private boolean pendingShowSpaceDialog = false;

    /**
     * Tasks this center has accepted and not yet removed. It drives progress, per-task pause,
     * resume and cancel, the termination check and getTaskInfo.
     */
    private final ArrayList<BaseTask> enqueueTasks = new ArrayList<BaseTask>();
    /**
     * Rejected tasks that do not need persisting, kept in memory until the monitor has queue room.
     * Being a HashSet, it holds one entry per equal task.
     */
    private final HashSet<BaseTask> pendingTasks = new HashSet<BaseTask>();
    private final Object pendingLock = new Object();

    private AtomicInteger successTasks = new AtomicInteger(0);
    private AtomicInteger failedTasks = new AtomicInteger(0);
    private TaskHolder.TaskType taskType;
    private TaskGroup taskGroup = new TaskGroup();

    private MessageCenter messageCenter;
    /**
     * Network setting as used here: with 1, a mobile-only connection triggers autoPause; with 0,
     * the center resumes on mobile too, unless the user paused it.
     */
    private int networkEnv;
    /**
     * Random for each new instance and replaced by the saved center's uuid on restore. Tasks
     * belong to this center when their parent UUID equals it.
     */
    private String uuid;
    private long time;
    private TaskNetworkKeeper mTaskNetworkKeeper;
    /**
     * Set true by pause() or by restoring a paused center, and false by autoPause. While it is
     * true, update() does not resume on network changes.
     */
    private boolean isUserPause;

    /**
     * Records a finished task's final status and result under finishLock. A later call for the
     * same id overwrites the entry.
     */
    private void addFinishId(int taskId ,int[] values){
    	synchronized (finishLock) {
    		finishedID.put(taskId, values);
		}
    }
    
    /**
     * Returns the {status, result} pair recorded for the id, or null when the task has not
     * finished with status 4 or 6.
     */
    private int[] isFinished(int taskId){
       synchronized (finishLock) {
    	   return finishedID.get(taskId);
	    }
    }
    
    @Override
    public int getTypeOpsState() {
		return typeOpsState;
	}
    
    @Override
    public long getSize() {
    	return totalSize;
    }
    
    protected String getStateDesc() {
        switch (ctl.get()) {
            case IDLE:
                return "IDLE";
            case RUNNING:
                return "RUNNING";
            case PAUSE:
                return "PAUSE";
            case STOP:
                return "STOP";
            case CANCEL:
                return "CANCEL";
        }
        return "unknown";
    }

    private void addPendingSoftCache(BaseTask task) {
        synchronized (pendingLock) {
            pendingTasks.add(task);
        }
    }

    /**
     * Takes out up to max tasks from pendingTasks, in HashSet iteration order, and returns them.
     * For example, with 5 pending and max 3 it returns 3 and leaves 2. A max of zero or less
     * returns an empty array without taking the lock, which happens when the monitor's budget is
     * already used up.
     */
    private BaseTask[] removeSoftCachePendingTasks(int max) {
        if (max <= 0) {
            return new BaseTask[0];
        }
        int total = 0, remain = 0;
        BaseTask[] tasks;
        synchronized (pendingLock) {
            total = pendingTasks.size();
            if (total < max) {
                tasks = new BaseTask[total];
            } else {
                tasks = new BaseTask[max];
            }
            int index = 0;
            for (Iterator<?> iter = pendingTasks.iterator(); (iter.hasNext() && index < tasks.length); index++) {
                tasks[index] = (BaseTask) iter.next();
                iter.remove();
            }
            remain = pendingTasks.size();
        }
        LogUtil.d(TAG, "removeSoftCachePendingTasks total " + total + " remain " + remain);
        return tasks;
    }

    /**
     * Uses the application context so the center does not hold an Activity. The executor is built
     * here, and that build calls type() and getCoreThreadCount(), so these overrides run before
     * the subclass's own fields are initialised.
     */
    public TaskCenter(Context context) {
        mContext = context.getApplicationContext();
        dbManager = TaskPersistentManager.getInstance();
        mTaskNetworkKeeper = TaskNetworkKeeper.getInstance();
        messageCenter = MessageCenterImpl.getInstance();
        ensureExecutorServiceAvailable();
        uuid = UUID.randomUUID().toString();
        time = System.currentTimeMillis();
    }

    /**
     * Builds the pool once. Its hooks tie each BaseTask's status to the pool's lifecycle:
     * beforeExecute leads to onTaskStart, afterExecute to onTaskFinish, and terminated to
     * onAllTaskFinish.
     */
    private void ensureExecutorServiceAvailable() {
        if (mExecutorService == null) {
            // Thread names are the holder type name, the tag and a counter starting at 1, for
            // example "PHOTO TaskCenter #1".
            ThreadFactory mThreadFactory = new ThreadFactory() {
                private final AtomicInteger mCount = new AtomicInteger(1);

                @Override
                public Thread newThread(Runnable runnable) {
                    return new Thread(runnable, type().name() + " " + TAG + " #"
                            + mCount.getAndIncrement());
                }
            };

            mExecutorService = new ThreadPoolExecutor(getCoreThreadCount(), getMaxThreadCount(),
                    KEEP_ALIVE_MILLISECONDS, TimeUnit.MILLISECONDS, sPoolWorkQueue, mThreadFactory,
                    this) {

                @SuppressWarnings("rawtypes")
                @Override
                protected void afterExecute(Runnable r, Throwable t) {
                    super.afterExecute(r, t);
                    if (r instanceof BaseTask) {
                        onTaskFinish((BaseTask) r);
                    }
                }

                @SuppressWarnings("rawtypes")
                @Override
                protected void beforeExecute(Thread t, Runnable r) {
                    super.beforeExecute(t, r);
                    pauseLock.lock();
                    try {
                        while (ctl.get() == PAUSE) {
                            unPaused.await();
                        }
                    } catch (InterruptedException ie) {
                        if (ctl.compareAndSet(PAUSE, RUNNING)) {
                            persistTasks();
                            notifyProcess();
                        }
                        LogUtil.d(TAG, "pause interrupt by " + "thread InterruptedException " + ie);
                        t.interrupt();
                    } finally {
                        pauseLock.unlock();
                    }
                    LogUtil.d(TAG, "beforeExecute " + r);
                    if (r instanceof BaseTask) {
                        onTaskStart((BaseTask) r);
                    }
                }

                @Override
                protected void terminated() {
                    super.terminated();
                    onAllTaskFinish(successTasks.get(), failedTasks.get());
                    clearCache();
                }

            };

            // For DEFAULT holders the core threads stay alive; for other types they time out after
            // KEEP_ALIVE_MILLISECONDS, letting the pool fall to zero threads when it is idle.
            mExecutorService.allowCoreThreadTimeOut(type() != MessageCenter.HolderType.DEFAULT);
        }
    }

    /**
     * Each non-null task gets the tracking event, holder type, task type and group, with an empty
     * group becoming "default". params must not be null when any task is non-null. A task whose
     * parent UUID is already this center's uuid keeps its id: it is persisted and re-enqueued, and
     * failedTasks drops by one if that works. Any other task is forced to status 0 and goes
     * through enqueueTask, where it gets a new id.
     */
    @Override
    public int addTask(TaskParams params, BaseTask... tasks) {
        int added = 0;
        if (tasks != null) {
            LogUtil.d(TAG, "addTask will " + tasks.length);
            for (BaseTask task : tasks) {
                if (task != null) {
                    task.setEvent(params.trackEvent());
                    task.type(type());
                    task.setTaskType(taskType);
                    task.setGroup(TextUtils.isEmpty(params.getGroup()) ? "default" : params.getGroup());
                    if (task.getParentUUID() != null && task.getParentUUID().equals(uuid)) {
                        task.changeStatus(0, 1);
                        LogUtil.e(TAG, "addTask " + task);
                        dbManager.persistTask(task);
                        if (reEnqueueTask(task)) {
                            failedTasks.decrementAndGet();
                            added++;
                        }
                    } else {
                        // Retries the compare-and-set until the status reads 0 or the change to 0
                        // succeeds, so a concurrent status change cannot leave the task in another
                        // status.
                        while (task.getCurrentStatus() != 0) {
                            if (task.changeStatus(task.getCurrentStatus(), 0)) {
                                break;
                            }
                        }
                        if (enqueueTask(task)) {
                            added++;
                        }
                    }
                }
            }
        }
        // New work wakes a paused center only when some network exists. If either the request or
        // the center has networkEnv 0, forceContinue resumes at once. Otherwise resuming needs
        // Wi-Fi; for example, with both at 1 on mobile only, the center stays paused. This happens
        // even after a user pause.
        if (added > 0 && ctl.get() == PAUSE && isNetConnected(mContext)) {
            if (params.getNetworkEnv() == 0 || networkEnv == 0) {
                forceContinue();
            } else {
                if (isWifiConnected(mContext)) {
                    resume();
                }
            }
        }
        // Runs last so that a center set to networkEnv 1 is paused again if only mobile data is
        // available.
        tryAutoPause();
        LogUtil.d(TAG, "addTask real " + added);
        return added;
    }

    /**
     * Setting networkEnv to 0 before resuming stops tryAutoPause and update() from pausing it
     * again on mobile.
     */
    @Override
    public void forceContinue() {
        setNetworkEnv(0);
        resume();
    }

    /**
     * Returns -1 when the pool is shut down or the id is not found anywhere. For a listed task of
     * this center: status 2 is cancelled and returns 1. Status 1 or 3 is cancelled and returns 0
     * if it could be taken out of the pool queue; if not, 1 is returned for status 1 and 2 for
     * status 3. Status 4 returns -2. Other statuses fall through to the database, and 2 is
     * returned if the stored pending row was cancelled there.
     */
    @Override
    public int cancelTask(int taskID) {
        synchronized (this) {
            if (mExecutorService.isShutdown())
                return -1;
        }
        Thread.yield();
        synchronized (enqueueLock) {
            for (Iterator<BaseTask> i = enqueueTasks.iterator(); i.hasNext();) {
                BaseTask task = i.next();
                if (task.getTaskId() == taskID && uuid.equals(task.getParentUUID())) {
                    LogUtil.d(TAG, "cancel " + task);
                    synchronized (statusLock) {
                        if (task.getCurrentStatus() == 2) {
                            task.cancel(true);
                            return 1;
                        } else if (task.getCurrentStatus() == 1) {
                            task.cancel(true);
                            // Removing the task from the pool queue means it will never reach
                            // afterExecute. That is why the event, the group total and the list
                            // entry are all handled here.
                            if (mExecutorService.remove(task)) {
                                notifyTaskEvent(task);
                                taskGroup.decrementTotal(task.getGroup());
                                enqueueTasks.remove(task);
                                return 0;
                            }
                            return 1;
                        } else if (task.getCurrentStatus() == 3) {
                            task.cancel(true);
                            if (mExecutorService.remove(task)) {
                                notifyTaskEvent(task);
                                taskGroup.decrementTotal(task.getGroup());
                                enqueueTasks.remove(task);
                                return 0;
                            }
                            return 2;
                        } else if (task.getCurrentStatus() == 4) {
                            return -2;
                        }
                    }
                }
            }
        }
        if (dbManager.cancelPendingTask(type(), uuid, taskID)) {
            LogUtil.d(TAG, "cancel " + taskID);
            return 2;
        }
        synchronized (this) {
            if (mExecutorService.isShutdown()) {
                return -1;
            }
        }
        return -1;
    }

    /**
     * Order matters. Listed and stored tasks are cancelled first, then shutDown sets CANCEL and
     * stops the pool, and last the monitor is interrupted. After that, terminated runs
     * onAllTaskFinish, which sees CANCEL.
     */
    @Override
    public void clearTask() {
        cancelEnqueueTasks();
        dbManager.cancelPersistTasksByType(type(), uuid);
        shutDown();
        quitMonitorThread();
    }

    @Override
    public void registerListener(ProcessListener listener) {
        messageCenter.registerListener(type(), taskType, listener);
    }

    @Override
    public void unRegisterListener() {
        messageCenter.unRegisterListener(type(), taskType);
    }

    /**
     * True for both RUNNING and PAUSE, since PAUSE lies between IDLE and STOP.
     */
    @Override
    public boolean isRunning() {
        return ctl.get() < STOP && ctl.get() > IDLE;
    }

    @Override
    public boolean isTaskRunning(String uuids) {
        return false;
    }

    @Override
    public boolean isTaskFinish(String uuids, int taskId) {
        // True only when the uuid names this center and the id has a recorded final status.
        return uuid.equals(uuids) && isFinished(taskId) != null;
    }

    @Override
    public int getStatus() {
        return ctl.get();
    }

    /**
     * Reads the three counters one by one, so the snapshot may mix values from concurrent updates.
     */
    @Override
    public TaskGroup.Count getCount() {
        return new TaskGroup.Count(taskCount.get(), successTasks.get(), failedTasks.get());
    }

    /**
     * Empty once the state is STOP or CANCEL. Stored rows for this center are added first, then
     * in-memory tasks whose TaskInfo is not equal to one already in the list, so a task both
     * stored and listed appears once.
     */
    @Override
    public TaskInfo[] getTaskInfo() {
        if (ctl.get() >= STOP)
            return new TaskInfo[0];
        Set<PersistentTask> tasks = null;
        synchronized (enqueueLock) {
        	tasks = new HashSet<PersistentTask>(enqueueTasks);
        }
        List<TaskInfo> enqueue = new ArrayList<TaskInfo>();
        PersistentTask[] sync = dbManager.syncQueryAllTask(type(), uuid,
                Integer.MAX_VALUE);
        if (sync != null && sync.length > 0) {
            for (PersistentTask task : sync) {
                enqueue.add(TaskUtils.createInfo(task));
            }
        }
        for (Iterator<PersistentTask> i = tasks.iterator(); i.hasNext();) {
            TaskInfo task = TaskUtils.createInfo(i.next());
            if (!enqueue.contains(task)) {
                enqueue.add(task);
            }

        }
        return enqueue.toArray(new TaskInfo[0]);
    }

    /**
     * Runs on the thread that called execute, when the queue is full and no thread can be added.
     * Only a task that moves from status 1 to 5 is parked: in the database if it needs persisting,
     * otherwise in pendingTasks. It is then taken off enqueueTasks so the monitor can feed it back
     * later.
     */
    @Override
    public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
        if (!executor.isShutdown() && r instanceof BaseTask) {
            LogUtil.d(TAG, "rejectedExecution " + r);
            BaseTask task = (BaseTask) r;
            if (task.changeStatus(1, 5)) {
                if (task.needPersisted()) {
                    dbManager.persistTask(task);
                } else {
                    addPendingSoftCache(task);
                }
                removeEnqueueTask(task);
                notifyTaskEvent(task);
            }
        }
    }

    /**
     * Takes over the saved state of an earlier center with that uuid. An empty uuid, or this
     * center's own uuid, is ignored. The first saved center below STOP (IDLE, RUNNING or PAUSE) is
     * adopted. Its interrupted tasks are then rebuilt by the subclass and re-enqueued, keeping
     * their ids, and tasks that cannot be rebuilt are skipped.
     */
    @Override
    public final void restoreTasks(String uuid) {
        synchronized (this) {
            if (mExecutorService.isShutdown()) {
                return;
            }
        }
        LogUtil.d(TAG, "restoreTasks uuid " + uuid + " " + this);
        if (TextUtils.isEmpty(uuid) || uuid.equals(this.uuid)) {
            LogUtil.d(TAG, "restoreTasks is running");
            return;
        }
        PersistentCenter[] center = dbManager.syncRestoreTaskCenter(type(),
                taskType, uuid);
        if (center == null || center.length <= 0) {
            return;
        }

        PersistentCenter ct = null;
        for (PersistentCenter persistentCenter : center) {
            if (persistentCenter.getStatus() < STOP) {
                ct = persistentCenter;
                break;
            }
        }
        if (ct == null) {
            return;
        }

        onRestoreCenter(ct);

        // Reassigns the uuid parameter, not the field, which onRestoreCenter has already set to
        // the same value.
        uuid = ct.buildCenterUUID();
        PersistentTask[] tasks = dbManager.syncRestoreInterruptTask(
                ct.type(), uuid);
        if (tasks != null && tasks.length > 0) {
            for (PersistentTask task : tasks) {
                BaseTask ret = restoreTask(task);
                if (ret == null) {
                    LogUtil.w(TAG, "restoreTask failed " + task.getExtra() + " taskType " + task.getTaskType());
                    continue;
                }
                ret.type(type());
                reEnqueueTask(ret);
            }
        }
        tryAutoPause();
    }

    /**
     * Copies the saved run state and settings into this instance. A saved PAUSE counts as a user
     * pause unless networkEnv is 1, so with 1 a later network change can resume it. The counters
     * come from database counts; the saved center's own counters are only logged. The restored
     * center then starts its monitor, its network watch and its tracking just as a fresh one does.
     */
    private void onRestoreCenter(PersistentCenter ct) {
        ctl.set(ct.getStatus());
        if (ctl.get() == PAUSE) {
            isUserPause = true;
        }
        setTaskType(TaskType.valueOf(ct.getTaskType()));
        uuid = ct.buildCenterUUID();
        typeOpsState = ct.getTypeOpsState();
        taskCount.set(dbManager.getTotalTaskCount(type(), taskType, ct.buildCenterUUID()));
        successTasks.set(dbManager.getSuccessTaskCount(type(), ct.buildCenterUUID()));
        failedTasks.set(dbManager.queryFailTaskCount(type(), uuid));
        networkEnv = ct.getNetworkEnv();
        LogUtil.d(TAG, "onRestoreCenter total " + ct.getTaskCount()
                + " success " + ct.getSuccessTasks() + " failed "
                + ct.getFailedTasks() + " networkEnv : " + networkEnv);
        if (networkEnv == 1) {
            isUserPause = false;
        }
        ensureMonitorThread();
        notifyStart();
        startNetMonitorIfNeeded();
        trackEventStart(new TrackEvent(getTrackEvent()));
        LogUtil.d(TAG, "onRestoreCenter " + this);
    }

    /**
     * Called once, when the first enqueueTask moves ctl from IDLE to RUNNING. addObserver runs
     * after startNetMonitorIfNeeded as well, because that method does nothing for DEFAULT holders.
     * java.util.Observable ignores an observer it already has.
     */
    protected void onFirstTaskStart() {
        LogUtil.d(TAG, "onFirstTaskStart exec on " + Thread.currentThread());
        notifyStart();
        startNetMonitorIfNeeded();
        mTaskNetworkKeeper.addObserver(this);
        trackEventStart(new TrackEvent(getTrackEvent()));
        persistTasks();
    }

    /**
     * Runs on the worker in beforeExecute. Only the change from 1 to 2 attaches the message center
     * and this center. A task already moved to 3 or cancelled starts without them, but it is still
     * persisted if needed.
     */
    protected void onTaskStart(BaseTask task) {
        synchronized (statusLock) {
            if (task.changeStatus(1, 2)) {
                task.attach(messageCenter);
                task.assignTaskCenter(this);
                notifyTaskEvent(task);
            }
        }
        if (task.needPersisted()) {
            dbManager.persistTask(task);
        }
    }

    /**
     * The id and parent uuid are set only on the change from 0 to 1. The group total, taskCount
     * and the list entry are added in every case.
     */
    protected void onTaskAdd(BaseTask task) {
        synchronized (statusLock) {
            if (task.changeStatus(0, 1)) {
                task.setTaskId(buildTaskID());
                task.setPuuid(uuid);
                notifyTaskEvent(task);
            }
        }
        taskGroup.incrementTotal(TextUtils.isEmpty(task.getGroup()) ? "default" :
            task.getGroup(), 1);
        taskCount.incrementAndGet();
        addEnqueueTask(task);
        if (task.needPersisted()) {
            dbManager.persistTask(task);
        }
    }

    /**
     * Runs on the worker in afterExecute. A task moving from 2 to 4, or a cancelled task, is
     * detached and reported. A task that reports isPause goes straight back into the pool queue;
     * if the queue refuses it, it is taken off the list and set to status 5. Statuses 4 and 6 are
     * recorded as finished. Only status 4 adds to a success or failure count: isSuccess adds to
     * successTasks, otherwise to failedTasks. Status 6 adds to neither.
     */
    protected void onTaskFinish(BaseTask task) {
        synchronized (statusLock) {
            if (task.changeStatus(2, 4)) {
                task.attach(null);
                task.assignTaskCenter(null);
                notifyTaskEvent(task);
            } else if (task.isCanceled()) {
                task.attach(null);
                task.assignTaskCenter(null);
                notifyTaskEvent(task);
            }
        }
        notifyProcess();
        LogUtil.d(TAG, "onTaskFinish " + task + " " + Thread.currentThread() + " holder " + type().name());
        if (task.isPause()) {
            if (reEnqueueTaskNoCheck(task)) {
                LogUtil.d(TAG, "enqueue task " + task + " because of pause");
            } else {
                LogUtil.d(TAG, "removeEnqueueTask task " + task + " because of pause");
                removeEnqueueTask(task);
                while (true) {
                    // Retries until the status becomes 5 whatever it was, so a concurrent change
                    // cannot leave the task out of step.
                    if (task.changeStatus(task.getCurrentStatus(), 5)) {
                        break;
                    }
                }
                notifyTaskEvent(task);
            }
        }
        if (task.getCurrentStatus() == 4 || task.getCurrentStatus() == 6) {
        	synchronized (finishLock) {
        		totalSize += task.getSize();
        	}
        			
            removeEnqueueTask(task);
            addFinishId(task.getTaskId(), new int[] { task.getCurrentStatus(),
                    task.getResult() });
            removeCache(task);
            if (task.isSuccess() && task.getCurrentStatus() != 6) {
                successTasks.incrementAndGet();
                LogUtil.d(TAG, "onTaskFinish successTasks " + successTasks.get() + " holder " + type().name());
                taskGroup.incrementSuccess(task.getGroup());
            } else if (task.getCurrentStatus() != 6) {
                failedTasks.incrementAndGet();
                taskGroup.incrementFail(task.getGroup());
            }
        }
        if (task.needPersisted()) {
            dbManager.persistTask(task);
        }
        // user space not enough
        if (task.getResult() == 12019) {
            LogUtil.w(TAG, "RESULT_USERSPACE_NOT_ENOUGH cancelAll before");
            // Runs on this worker thread: the stop cancels every listed and stored task and shuts
            // the pool down. The dialog flag is read later by onAllTaskFinish.
            clearTask();
            pendingShowSpaceDialog = true;
            LogUtil.w(TAG, "RESULT_USERSPACE_NOT_ENOUGH cancelAll after");
        }
    }

    /**
     * Called by terminated, and by enqueueTask with (-1, 0) when it finds the pool shut down. If
     * advanceRunStateStop sees CANCEL, every listed task still below status 4 gets a cancel event.
     * After that the center sends finish, stops its network watch, saves itself, ends tracking,
     * unregisters listeners, and may start a sync and the space dialog.
     */
    protected void onAllTaskFinish(int success, int failed) {
        LogUtil.d(TAG, "onAllTaskFinish exec on " + Thread.currentThread());
        LogUtil.d(TAG, "all count " + getTaskCount() + " success " + success
                + " failed  " + (failed));
        if (advanceRunStateStop()) {
            LogUtil.d(TAG, "all finished " + getStateDesc());
        } else {
            LogUtil.d(TAG, "all already finished " + getStateDesc());
            notifyQueueTaskCancel();
        }
        notifyFinish();
        stopNetMonitor();
        if (ctl.get() > IDLE) {
            persistTasks();
        }

        trackEventEnd(new TrackEvent(getTrackEvent()));
        unRegisterListener();
        
        requestSync();

		showSpaceDialogIfNeed();
    }

    /**
     * Only for BACK task types on the PHOTO holder with a logged-in user. It asks the Android sync
     * framework for an expedited sync of the user's account, passing the sync_operation extra.
     */
    private void requestSync() {
        if (taskType == TaskHolder.TaskType.BACK && type() == MessageCenter.HolderType.PHOTO && LsfWrapper.isUserLogin(mContext)) {
            String accountName = LsfWrapper.getUserName(mContext);
            Bundle options = new Bundle();
            options.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
            options.putInt("sync_operation", 31);
            ContentResolver.requestSync(new Account(accountName, "com.lenovo.lsf.account"), "com.lenovo.leos.cloud.sync.CloudAlbum", options);
            LogUtil.d(TAG, "requestSync");
        }
    }

	/**
	 * Shows the dialog only when the flag is set and the app is in the foreground. The start is
	 * posted to the main looper, and FLAG_ACTIVITY_NEW_TASK is needed because mContext is the
	 * application context, not an Activity.
	 */
	private void showSpaceDialogIfNeed() {
		if(pendingShowSpaceDialog){
			LogUtil.d(TAG, "showSpaceDialogIfNeed");
			if(AppLifeUtil.isAppForeground()){
				LogUtil.d(TAG, "showSpaceDialogIfNeed 2");
				Handler handler = new Handler(Looper.getMainLooper());
				handler.post(new Runnable() {
					@Override
					public void run() {
						LogUtil.d(TAG, "showSpaceDialogIfNeed confirm");
						Intent intent = new Intent(mContext, SpaceWarningDialog.class);
						intent.putExtra("action", taskType.ordinal());
						intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						mContext.startActivity(intent);
					}
				});
			}
		}
	}
    
    /**
     * The status is checked under statusLock, but cancel, notify and persist run after that lock
     * is released, while enqueueLock is still held.
     */
    private void notifyQueueTaskCancel() {
        synchronized (enqueueLock) {
            for (BaseTask task : enqueueTasks) {
                boolean cancel = false;
                synchronized (statusLock) {
                    if (task.getCurrentStatus() < 4) {
                        cancel = true;
                    }
                }
                if (cancel) {
                    task.cancel();
                    notifyTaskEvent(task);
                    if (task.needPersisted()) {
                        dbManager.persistTask(task);
                    }
                }
            }
        }
    }

    /**
     * Moves any state except CANCEL to STOP and returns true. For example, PAUSE becomes STOP and
     * the call returns true. CANCEL is left as it is and the call returns false, so a cancelled
     * run keeps its state.
     */
    private boolean advanceRunStateStop() {
        for (;;) {
            int c = ctl.get();
            if (c == CANCEL)
                return false;
            if (ctl.compareAndSet(c, STOP))
                return true;
        }
    }

    /**
     * Synchronised on this, the same monitor that guards pool shutdown checks. DEFAULT holders
     * never watch the network.
     */
    private synchronized void startNetMonitorIfNeeded() {
        if (type().Index() == MessageCenter.HolderType.DEFAULT.Index())
            return;
        if (mTaskNetworkKeeper != null && !hasNetMonitor) {
            mTaskNetworkKeeper.startMonitor(mContext);
            hasNetMonitor = true;
            mTaskNetworkKeeper.addObserver(this);
        }
    }

    private synchronized void stopNetMonitor() {
        if (type().Index() == MessageCenter.HolderType.DEFAULT.Index())
            return;
        if (mTaskNetworkKeeper != null && hasNetMonitor) {
            mTaskNetworkKeeper.stopMonitor(mContext);
            mTaskNetworkKeeper.removeObserver(this);
        }
        hasNetMonitor = false;
    }

    /**
     * CANCEL is set first, whatever the previous state. That way workers woken by signalAll leave
     * their pause loop, and advanceRunStateStop later keeps CANCEL. shutdownNow then interrupts
     * running workers and drops what is still queued; the dropped list is not used.
     */
    private void shutDown() {
        for (;;) {
            int c = ctl.get();
            if (ctl.compareAndSet(c, CANCEL))
                break;
        }
        pauseLock.lock();
        try {
            unPaused.signalAll();
        } catch (Exception ensure) {
            ensure.printStackTrace();
        } finally {
            pauseLock.unlock();
        }

        notifyProcess();
        persistTasks();
        synchronized (this) {
            mExecutorService.shutdownNow();
        }
    }

    /**
     * Path for fresh tasks. It fails if the pool is shut down, or if an equal task is already
     * listed and not in status 4. The first task moves IDLE to RUNNING and calls onFirstTaskStart.
     * In STOP or CANCEL nothing is added. In PAUSE the task is added and submitted, and its worker
     * then waits in beforeExecute.
     */
    private boolean enqueueTask(BaseTask task) {
        synchronized (this) {
            if (mExecutorService.isShutdown()) {
                LogUtil.d(TAG, "before enqueueTask when ExecutorService is shutdown");
                return false;
            }
        }
        if (hasEnqueue(task)) {
            LogUtil.d(TAG, "enqueueTask task " + task + " already enqueue ");
            return false;
        }
        if (!ctl.compareAndSet(IDLE, RUNNING)) {
            LogUtil.d(TAG, "enqueueTask when service status " + ctl.get());
        } else {
            onFirstTaskStart();
        }
        if (isRunning()) {
            onTaskAdd(task);
            // The shutdown check and execute share the this lock with shutDown, so execute is not
            // called on a pool that is already shut down. If the pool was shut down after the
            // earlier check, the run is finished here.
            synchronized (this) {
                if (mExecutorService.isShutdown()) {
                    LogUtil.d(TAG, "enqueueTask when ExecutorService is shutdown");
                    onAllTaskFinish(-1, 0);
                    return false;
                }
                mExecutorService.execute(task);
            }
            ensureMonitorThread();
            return true;
        }
        return false;
    }

    /**
     * Path for tasks that already have an id, such as retried or restored ones. onTaskAdd is
     * skipped, so counts and ids stay as they are. It returns true if an equal unfinished task is
     * already listed. The task is listed before execute so that rejectedExecution can find it and
     * take it off again.
     */
    private boolean reEnqueueTask(BaseTask task) {
        task.type(type());
        if (hasEnqueue(task)) {
            LogUtil.d(TAG, "reEnqueueTask task " + task + " already enqueue ");
            return true;
        }
        addEnqueueTask(task);
        synchronized (this) {
            if (mExecutorService.isShutdown()) {
                LogUtil.d(TAG, "reEnqueueTask when ExecutorService is shutdown");
                removeEnqueueTask(task);
                return false;
            }
            LogUtil.d(TAG, "reEnqueueTask " + task + " holderType " + type().name());
            mExecutorService.execute(task);
        }
        return true;
    }

    /**
     * Puts the task straight into the pool's queue, so execute, thread creation and the rejection
     * handler are all bypassed. It returns false if the pool is shut down or the queue is full.
     * The task then runs only if some worker takes it; ensureAllTaskExec pre-starts core threads
     * for that case.
     */
    private boolean reEnqueueTaskNoCheck(BaseTask task) {
        synchronized (this) {
            if (mExecutorService.isShutdown()) {
                LogUtil.d(TAG, "reEnqueueTaskNoCheck when ExecutorService is shutdown");
                return false;
            }
        }
        synchronized (this) {
            if (mExecutorService.isShutdown()) {
                LogUtil.d(TAG, "reEnqueueTaskNoCheck when ExecutorService is shutdown retry");
                return false;
            }
        }
        return mExecutorService.getQueue().offer(task);
    }

    /**
     * Compares by equals. An equal listed task counts only if its status is not 4, so a finished
     * twin does not block a new entry. The call can run while enqueueLock is already held, because
     * intrinsic locks are reentrant.
     */
    private boolean hasEnqueue(BaseTask task) {
        synchronized (enqueueLock) {
            for (Iterator<BaseTask> i = enqueueTasks.iterator(); i.hasNext();) {
                BaseTask base = i.next();
                synchronized (statusLock) {
                    if (base.equals(task)) {
                        return base.getCurrentStatus() != 4;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Only acts when the queue is empty, the pool has no threads and the center is not paused, and
     * it checks these again after yielding. Listed tasks in status 1 or 3 are set to 1 and offered
     * to the queue until an offer fails. Core threads are then pre-started, since offering alone
     * starts no thread.
     */
    private void ensureAllTaskExec() {
        if (mExecutorService.getQueue().isEmpty() && mExecutorService.getPoolSize() <= 0
                && ctl.get() != PAUSE) {
            Thread.yield();
            if (!mExecutorService.isShutdown()) {
                if (mExecutorService.getQueue().isEmpty()
                        && mExecutorService.getPoolSize() <= 0) {
                    synchronized (enqueueLock) {
                        for (Iterator<BaseTask> i = enqueueTasks.iterator(); i
                                .hasNext();) {
                            BaseTask task = i.next();
                            if (task.getCurrentStatus() == 1
                                    || task.getCurrentStatus() == 3) {
                                while (true) {
                                    if (task.changeStatus(task.getCurrentStatus(), 1)) {
                                        break;
                                    }
                                }
                                if (!mExecutorService.getQueue().offer(task)) {
                                    break;
                                }
                            }
                        }
                    }
                    mExecutorService.prestartAllCoreThreads();
                }
            }
        }
    }

    /**
     * Not used for DEFAULT holders, or once the pool is shut down. If a monitor thread is still
     * alive, no new one is started. Each pass works out a budget, waits while the center is
     * paused, refills the pool from storage and then from pendingTasks, and checks for
     * termination.
     */
    private void ensureMonitorThread() {
        if (type().Index() == MessageCenter.HolderType.DEFAULT.Index())
            return;
        synchronized (this) {
            if (mExecutorService.isShutdown()) {
                return;
            }
        }
        synchronized (monitorLock) {
            if (serviceMonitor == null || !serviceMonitor.isAlive()) {
                serviceMonitor = new Thread(new Runnable() {

                    @Override
                    public void run() {
                        for (;;) {
                            // The budget for this pass is the queue's free capacity, read under
                            // the same lock that shutDown uses.
                            int tobeUsed = 0;
                            synchronized (TaskCenter.this) {
                                if (!mExecutorService.isShutdown()) {
                                    if (mExecutorService.getQueue().remainingCapacity() > 0) {
                                        tobeUsed = mExecutorService.getQueue()
                                                .remainingCapacity();
                                    }
                                }
                            }
                            pauseLock.lock();
                            try {
                                // While the center is paused it waits up to 5 seconds for resume
                                // and then carries on with the pass anyway. An interrupt, such as
                                // the one from quitMonitorThread, ends the thread.
                                if (ctl.get() == PAUSE) {
                                    unPaused.await(5, TimeUnit.SECONDS);
                                }
                            } catch (InterruptedException ie) {
                                LogUtil.d(TAG, "ensureMonitorThread interrupted by " + "thread InterruptedException " + ie);
                                break;
                            } finally {
                                pauseLock.unlock();
                            }
                            LogUtil.d(TAG, "ensureMonitorThread " + tobeUsed);
                            // Stored pending rows come first. Status-5 entries are cleared from
                            // the list, and each rebuilt task must move from 5 to 1. If its id is
                            // already in finishedID, the recorded status and result are written
                            // back instead of running the task again. Otherwise it is re-enqueued,
                            // persisted and reported, and the loop stops at the first failure.
                            if (tobeUsed > 0) {
                                PersistentTask[] sync = dbManager.syncRestorePendingTask(type(), uuid, tobeUsed);
                                LogUtil.d(TAG, "ensureMonitorThread syncRestorePendingTask");
                                if (sync != null && sync.length > 0) {
                                    LogUtil.d(TAG, "enqueueTask from db pending " + type().name());
                                    removePendingTasks();
                                    for (PersistentTask task : sync) {
                                        BaseTask enque = restoreTask(task);
                                        if (enque == null) {
                                            LogUtil.w(TAG, "restoreTask failed " + task.getExtra() + " taskType " + task.getTaskType());
                                            continue;
                                        }
                                        enque.type(type());
                                        if (enque.changeStatus(5, 1)) {
                                            int[] ret = isFinished(task.getTaskId());
                                            if (ret != null && ret.length == 2) {
                                                while (true) {
                                                    if (enque.changeStatus(enque.getCurrentStatus(), ret[0])) {
                                                        break;
                                                    }
                                                }
                                                enque.setResult(ret[1]);
                                                dbManager.persistTask(enque);
                                            } else {
                                                if (reEnqueueTask(enque)) {
                                                    dbManager
                                                            .persistTask(enque);
                                                    notifyTaskEvent(enque);
                                                } else {
                                                    break;
                                                }
                                            }
                                        } else {
                                            LogUtil.d(
                                                    TAG,
                                                    task
                                                            + " enqueue failed ");
                                        }
                                    }
                                }
                                // What is left of the budget goes to the in-memory cache. For
                                // example, 200 free slots with 150 stored rows leaves up to 50
                                // from pendingTasks. A budget at or below zero takes nothing.
                                tobeUsed -= sync == null ? 0 : sync.length;
                                BaseTask[] softCache = removeSoftCachePendingTasks(tobeUsed);
                                if (softCache.length > 0) {
                                    removePendingTasks();
                                }
                                for (BaseTask task : softCache) {
                                    if (task.changeStatus(5, 1)) {
                                        // A cached task whose id has already finished is moved to
                                        // 1 but not queued again.
                                        if (isFinished(task.getTaskId()) == null) {
                                            if (reEnqueueTask(task)) {
                                                dbManager.persistTask(task);
                                                notifyTaskEvent(task);
                                            } else {
                                                break;
                                            }
                                        }
                                    } else {
                                        LogUtil.d(TAG, task + "softCache enqueue failed ");
                                    }
                                }
                            }
                            LogUtil.d(TAG, "ensureMonitorThread needTerminated");
                            // When nothing is left, every listed task gets a final event and the
                            // pool is shut down gracefully. terminated then fires after the
                            // workers exit. Otherwise, tasks that are listed but have no thread
                            // are resubmitted.
                            if (needTerminated()) {
                                LogUtil.d(TAG, "MonitorThread shutdown");
                                notifyEnqueueTasks();
                                mExecutorService.shutdown();
                                break;
                            } else {
                                LogUtil.d(TAG, "ensureMonitorThread needTerminated");
                                ensureAllTaskExec();
                            }
                            // Passes are about a second apart. An interrupt during the sleep also
                            // ends the thread.
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                                LogUtil.d(TAG, e.toString());
                                break;
                            }
                        }

                    }
                });
                serviceMonitor.setName("MonitorThread");
                serviceMonitor.start();
            }
        }
    }

    /**
     * Only interrupts a live monitor thread that is not already interrupted. The monitor leaves
     * its loop at its next wait or sleep.
     */
    private void quitMonitorThread() {
        if (type().Index() == MessageCenter.HolderType.DEFAULT.Index())
            return;
        synchronized (monitorLock) {
            if (serviceMonitor != null && serviceMonitor.isAlive()
                    && !(serviceMonitor.isInterrupted())) {
                try {
                    serviceMonitor.interrupt();
                    LogUtil.d(TAG, "quitMonitorThread interrupt by "
                            + Thread.currentThread());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * With the default maximum equal to this core count, at most 3 tasks run at once and 200 more
     * can queue. Anything beyond that goes to rejectedExecution.
     */
    protected int getCoreThreadCount() {
        return 3;
    }

    protected int getMaxThreadCount() {
        return getCoreThreadCount(); // Default Max Thread count equal to Core
                                     // thread
    }

    /**
     * Percent done is the finished successes over taskCount, plus each status-2 task's getProcess
     * divided by taskCount, which treats task progress as 0 to 100. For example, 4 tasks with 1
     * success and one task at 50 give 25 + 12.5 = 37.5, which becomes 37. Failed tasks add
     * nothing. A taskCount of 0 gives 0, and the result is clamped to 0 to 100.
     */
    public int getProcess() {
        float total = 0;
        if (getTaskCount() > 0) {
            total = getSuccessTasks() * 100.0f / getTaskCount();
            synchronized (enqueueLock) {
                for (Iterator<BaseTask> i = enqueueTasks.iterator(); i
                        .hasNext();) {
                    BaseTask task = i.next();
                    if (task.getCurrentStatus() == 2) {
                        total += (task.getProcess() * 1.0f) / getTaskCount();
                    }
                }
            }
        }
        if (total < 0 || total > 100) {
            LogUtil.e(TAG, "process value error [" + total + "]");
        }
        return (int) (Math.min(100.0f, Math.max(0.0f, total)));
    }

    /**
     * DEFAULT holders send no progress, start or finish messages. Per-task events from
     * notifyTaskEvent are sent for every holder type.
     */
    protected void notifyProcess() {
        if (type().Index() == MessageCenter.HolderType.DEFAULT.Index())
            return;
        messageCenter.sendMsg(new TaskMessage.Builder(type(), taskType)
                .setProcess(getProcess()).setExtra(getExtraBundle()).create());
    }

    private void notifyStart() {
        if (type().Index() == MessageCenter.HolderType.DEFAULT.Index())
            return;
        messageCenter.sendMsg(new TaskMessage.Builder(type(), taskType)
                .setExtra(getExtraBundle()).createStart());
    }

    // just notify task group status
    protected void notifyFinish() {
        if (type().Index() == MessageCenter.HolderType.DEFAULT.Index())
            return;
        messageCenter.sendMsg(new TaskMessage.Builder(type(), taskType)
                .setExtra(getExtraBundle()).createFinish());
    }

    protected void notifyTaskEvent(PersistentTask task) {
        if (task == null)
            return;
        messageCenter.sendMsg(new TaskMessage.Builder(type(), taskType)
                .setExtra(TaskUtils.createInfo(task)).create());
    }

    /**
     * Null or empty reasons are dropped. The reason is wrapped by TaskUtils into a task-shaped
     * payload tied to this center.
     */
    protected void notifyTaskEvent(String reason) {
        if (reason == null || reason.length() == 0)
            return;
        messageCenter.sendMsg(new TaskMessage.Builder(type(), taskType)
                .setExtra(TaskUtils.wrapMockTask(reason, this)).create());
    }

    /**
     * Bundle attached to progress, start and finish messages: counters, the center uuid and time,
     * run state, holder and task type, the Parcelable task group, and the ids of finished tasks.
     */
    private Bundle getExtraBundle() {
        Bundle extra = new Bundle();
        extra.putInt("key_total_task", getTaskCount());
        extra.putInt("key_success_task", getSuccessTasks());
        extra.putInt("key_failed_task", getFailedTasks());
        extra.putString("key_uuid", buildCenterUUID());
        extra.putLong("key_task_time", getTime());
        extra.putInt("key_task_status", ctl.get());
        extra.putInt("key_task_holder_type", type().Index());
        extra.putInt("key_task_task_type", taskType.ordinal());
        extra.putParcelable("key_task_group", taskGroup);
        extra.putIntArray("key_task_finish_taskid", createFinishArray());
        return extra;
    }

    /**
     * The keys are copied under finishLock and the array is built outside it. Order follows
     * HashSet iteration, not id order.
     */
    private int[] createFinishArray() {
        Set<Integer> sets = null;
        synchronized (finishLock) {
            sets = new HashSet<Integer>(finishedID.keySet());
        }
        int[] taskid = new int[sets.size()];
        int i = 0;
        for(Integer id : sets){
            taskid[i++] =  id;
        }
        return taskid;
    }

    @Override
    public int getTaskCount() {
        return taskCount.get();
    }

    @Override
    public int getSuccessTasks() {
        return successTasks.get();
    }

    @Override
    public int getFailedTasks() {
        return failedTasks.get();
    }

    private int buildTaskID() {
        return taskID.getAndIncrement();
    }

    @Override
    public String buildCenterUUID() {
        return uuid;
    }

    protected boolean isShutdown() {
        return mExecutorService != null && mExecutorService.isShutdown();
    }

    /**
     * The addCache hook runs even when the task is already listed. The duplicate check and the add
     * happen under one hold of enqueueLock.
     */
    private void addEnqueueTask(BaseTask task) {
        LogUtil.d(TAG, "addEnqueueTask " + task);
        addCache(task);
        synchronized (enqueueLock) {
            if (!hasEnqueue(task)) {
                boolean ret = enqueueTasks.add(task);
                LogUtil.d(TAG, "addEnqueueTask " + enqueueTasks.size() + " add " + ret);
            }
        }
    }

    /**
     * Removes only the first equal entry.
     */
    private void removeEnqueueTask(BaseTask task) {
        LogUtil.d(TAG, "removeEnqueueTask " + task + " size " + enqueueTasks.size());
        synchronized (enqueueLock) {
            for (Iterator<BaseTask> i = enqueueTasks.iterator(); i.hasNext();) {
                BaseTask t = i.next();
                if (t.equals(task)) {
                    i.remove();
                    break;
                }
            }
            LogUtil.d(TAG, "removeEnqueueTask " + enqueueTasks.size());
        }
    }

    /**
     * Steps the index back after each removal so that the element shifted into that slot is still
     * checked.
     */
    private void removePendingTasks() {
        synchronized (enqueueLock) {
            for (int i = 0; i < enqueueTasks.size(); i++) {
                synchronized (statusLock) {
                    if (enqueueTasks.get(i).getCurrentStatus() == 5) {
                        enqueueTasks.remove(i--);
                    }
                }
            }
        }
    }

    /**
     * Returns -1 if no task of this center has the id, 1 if its status is above 2, and 0
     * otherwise, even when the change to 3 fails. A status-2 task keeps its thread; only its
     * status changes.
     */
    private int pauseEnqueueTaskById(int taskID) {
        synchronized (enqueueLock) {
            for (Iterator<BaseTask> i = enqueueTasks.iterator(); i.hasNext();) {
                BaseTask t = i.next();
                if (t.getTaskId() == taskID && uuid.equals(t.getParentUUID())) {
                    synchronized (statusLock) {
                        if (t.getCurrentStatus() <= 2) {
                            LogUtil.d(TAG, "pauseEnqueueTaskById " + t);
                            if (t.changeStatus(t.getCurrentStatus(), 3)) {
                                notifyTaskEvent(t);
                            }
                            return 0;
                        }
                        return 1;
                    }
                }
            }
            return -1;
        }
    }

    /**
     * Returns 0 when a status-3 task is moved to 1, 1 for any other status, and -1 if not found.
     * The task is not resubmitted to the pool here.
     */
    private int resumeEnqueueTaskById(int taskID) {
        synchronized (enqueueLock) {
            for (Iterator<BaseTask> i = enqueueTasks.iterator(); i.hasNext();) {
                BaseTask t = i.next();
                if (t.getTaskId() == taskID && uuid.equals(t.getParentUUID())) {
                    synchronized (statusLock) {
                        if (t.getCurrentStatus() == 3) {
                            LogUtil.d(TAG, "resumeEnqueueTaskById " + t);
                            if (t.changeStatus(t.getCurrentStatus(), 1)) {
                                notifyTaskEvent(t);
                            }
                            return 0;
                        }
                        return 1;
                    }
                }
            }
            return -1;
        }
    }

    /**
     * Moves every listed task with status 0 to 2 into 3. It is called while pauseLock is held by
     * pause or autoPause.
     */
    private void pauseAllEnqueueTask() {
        synchronized (enqueueLock) {
            for (Iterator<BaseTask> i = enqueueTasks.iterator(); i.hasNext();) {
                BaseTask t = i.next();
                synchronized (statusLock) {
                    if (t.getCurrentStatus() <= 2) {
                        LogUtil.d(TAG, "pauseAllEnqueueTask " + t);
                        if (t.changeStatus(t.getCurrentStatus(), 3)) {
                            notifyTaskEvent(t);
                        }
                    }
                }
            }
        }
    }

    /**
     * Gives each listed task one last event just before the monitor shuts the pool down.
     */
    protected void notifyEnqueueTasks() {
        synchronized (enqueueLock) {
            for (Iterator<BaseTask> i = enqueueTasks.iterator(); i.hasNext();) {
                BaseTask t = i.next();
                notifyTaskEvent(t);

            }
        }
    }

    private void resumeAllEnqueueTask() {
        synchronized (enqueueLock) {
            for (Iterator<BaseTask> i = enqueueTasks.iterator(); i.hasNext();) {
                BaseTask t = i.next();
                synchronized (statusLock) {
                    if (t.getCurrentStatus() == 3) {
                        LogUtil.d(TAG, "resumeAllEnqueueTask " + t);
                        if (t.changeStatus(t.getCurrentStatus(), 1)) {
                            notifyTaskEvent(t);
                        }
                    }
                }
            }
        }
    }

    /**
     * Cancels only tasks whose parent UUID is this center's, but clears the whole list.
     */
    private void cancelEnqueueTasks() {
        synchronized (enqueueLock) {
            for (Iterator<BaseTask> i = enqueueTasks.iterator(); i.hasNext();) {
                BaseTask t = i.next();
                synchronized (statusLock) {
                    if (uuid.equals(t.getParentUUID())) {
                        LogUtil.d(TAG, "cancelEnqueueTasksByType " + t);
                        t.cancel();
                    }
                }
            }
            enqueueTasks.clear();
        }
    }

    /**
     * True only when the pool is not shut down, has no threads and has an empty queue, no listed
     * task has status 3 or below, pendingTasks is empty and storage has no pending tasks for this
     * center. For example, a list holding only status 4 and 5 entries does not block it. A pool
     * that is already shut down returns false.
     */
    private boolean needTerminated() {
        boolean isIdle = false;
        synchronized (this) {
            if (!mExecutorService.isShutdown()) {
                isIdle = mExecutorService.getPoolSize() <= 0 && mExecutorService.getQueue().isEmpty();
            }
        }
        if (isIdle) {
            synchronized (enqueueLock) {
                for (Iterator<BaseTask> i = enqueueTasks.iterator(); i.hasNext();) {
                    BaseTask t = i.next();
                    synchronized (statusLock) {
                        if (t.getCurrentStatus() <= 3) {
                            isIdle = false;
                            break;
                        }
                    }
                }
            }
        }
        if (isIdle) {
            synchronized (pendingLock) {
                isIdle = pendingTasks.size() <= 0;
            }
        }
        return isIdle ? (dbManager
                .getPendingTaskCount(type(), taskType, uuid) > 0 ? false : true)
                : isIdle;
    }

    /**
     * Empty hook, called when a task is listed.
     */
    protected void addCache(BaseTask task) {
    }

    /**
     * Empty hook, called when a task finishes with status 4 or 6.
     */
    protected void removeCache(BaseTask task) {
    }

    /**
     * Empty hook, called from terminated after onAllTaskFinish.
     */
    protected void clearCache() {
    }

    /**
     * Rebuilds a runnable task from a stored row. Returning null makes the caller log the row and
     * skip it.
     */
    public abstract BaseTask restoreTask(PersistentTask task);

    @Override
    public boolean isAuto() {
        return auto;
    }

    @Override
    public long getTime() {
        return time;
    }

    @Override
    public void setAuto(boolean isAuto) {
        this.auto = isAuto;
    }

    @Override
    public String getGroupInfo() {
        return taskGroup.toJson();
    }

    @Override
    public String getExtra() {
        return null;
    }

    /**
     * Must be overridden. The constructor's executor setup calls this, so a subclass that does not
     * override it cannot be constructed.
     */
    @Override
    public MessageCenter.HolderType type() {
        throw new AndroidRuntimeException("type must impl");
    }

    /**
     * True for the same object, or for another TaskCenter with an equal uuid and the same holder
     * type index.
     */
    @Override
    public boolean equals(Object o) {
        if (!super.equals(o)) {
            if (o instanceof TaskCenter) {
                if (uuid.equals(((TaskCenter) o).uuid)
                        && type().Index() == ((TaskCenter) o).type().Index()) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * The new value is saved only while the state is RUNNING or PAUSE. Otherwise it stays in
     * memory until the next persistTasks.
     */
    @Override
    public void setNetworkEnv(int networkEnv) {
        this.networkEnv = networkEnv;
        if (isRunning()) {
            LogUtil.d(TAG, "change network env " + networkEnv);
            persistTasks();
        }
    }
    
    @Override
	public void setTaskType(TaskType taskType) {
		this.taskType = taskType;
	}

    @Override
    public int getNetworkEnv() {
        return networkEnv;
    }

    @Override
    public boolean isUserPause() {
        return isUserPause;
    }

    @Override
    public int getTaskType() {
        return taskType.ordinal();
    }

    /**
     * DEFAULT holders are never written to storage.
     */
    private void persistTasks() {
        if (type() != MessageCenter.HolderType.DEFAULT) {
            dbManager.persistTaskCenter(this);
        }
    }

    /**
     * Called by TaskNetworkKeeper; the arguments are not used. With no network it auto-pauses. On
     * mobile only, networkEnv 0 resumes unless the user paused, and networkEnv 1 auto-pauses. On
     * any other connection it resumes unless the user paused.
     */
    @Override
    public void update(Observable observable, Object data) {
        LogUtil.d(TAG, "TaskCenterUpdateNetwork change network " + this + " on Thread " + Thread.currentThread());
        if (isNetConnected(mContext)) {
            if (UploadRuleUtil.justMobileConnection()) {
                if (networkEnv == 0) {
                    if(!isUserPause){
                        resume();
                        LogUtil.d(TAG, "TaskCenterUpdateNetwork resume when mobile connected");
                    }
                } else {
                    autoPause();
                }
            } else {
                if(!isUserPause){
                    resume();
                    LogUtil.d(TAG, "TaskCenterUpdateNetwork resume when wifi connected");
                }
            }
        } else {
            autoPause();
        }
    }

    @Override
    public void notifyImmediately() {

    }

    /**
     * Pauses only when networkEnv is 1 and the sole connection is mobile data.
     */
    protected void tryAutoPause() {
        if (networkEnv == 1 && isNetConnected(mContext) && UploadRuleUtil.justMobileConnection()) {
            LogUtil.i(TAG, "tryAutoPause");
            autoPause();
        }
    }

    /**
     * Changes RUNNING to PAUSE under pauseLock, so workers about to start a task will wait.
     * isUserPause is cleared so that a later connection change can resume the center. Progress is
     * sent even when the state did not change.
     */
    protected void autoPause(){
        boolean ret = false;
        pauseLock.lock();
        try {
            ret = ctl.compareAndSet(RUNNING, PAUSE);
            if (ret) {
                pauseAllEnqueueTask();
            }
        } finally {
            pauseLock.unlock();
        }
        if (ret) {
            isUserPause = false;
            persistTasks();
        }
        notifyProcess();
        LogUtil.d(TAG, "TaskCenterUpdateNetwork autoPause because of netchange");
    }

    /**
     * A non-null network strategy counts as connected.
     */
    private boolean isNetConnected(Context context) {
        return UploadRuleUtil.getNetworkStrategy(context) != null;
    }

    private boolean isWifiConnected(Context context) {
        return Networks.isWIFI(context);
    }

    @Override
    public int pause(int taskID) {
        return pauseEnqueueTaskById(taskID);
    }

    /**
     * Returns 0 only if the state moved from RUNNING to PAUSE; otherwise it returns -1, for
     * example when already paused or idle. A user pause stops update() from resuming the center,
     * though addTask can still resume it.
     */
    @Override
    public int pause() {
        boolean pause = false;
        pauseLock.lock();
        try {
            pause = ctl.compareAndSet(RUNNING, PAUSE);
            if (pause) {
                pauseAllEnqueueTask();
            }
        } finally {
            pauseLock.unlock();
        }
        if (pause) {
            isUserPause = true;
            persistTasks();
            notifyProcess();
            return 0;
        }
        return -1;
    }

    @Override
    public int resume(int taskID) {
        return resumeEnqueueTaskById(taskID);
    }

    /**
     * Changes PAUSE to RUNNING, moves listed status-3 tasks back to 1 and wakes waiters in
     * beforeExecute and the monitor. It returns -1 if the center was not paused. isUserPause is
     * left unchanged.
     */
    @Override
    public int resume() {
        boolean resume = false;
        pauseLock.lock();
        try {
            resume = ctl.compareAndSet(PAUSE, RUNNING);
            if (resume) {
                resumeAllEnqueueTask();
                unPaused.signalAll();
            }
        } finally {
            pauseLock.unlock();
        }
        if (resume) {
            persistTasks();
            notifyProcess();
            return 0;
        }
        return -1;
    }

    @Override
    public boolean isPaused() {
        return (ctl.get() == PAUSE);
    }

    /**
     * The success and failure counters are printed through AtomicInteger.toString, which shows
     * their current values.
     */
    @Override
    public String toString() {
        return String.format(
                "[uuid:%s type:%s status:%s taskType:%s auto:%s tasks:%s successTasks:%s failTasks:%s] group:%s",
                uuid, type().name(), getStateDesc(), taskType.name(),
                String.valueOf(isAuto()), String.valueOf(taskCount.get()),
                String.valueOf(successTasks), String.valueOf(failedTasks),
                taskGroup.toString());
    }

}
