/*
 * Turns a TaskID into a Task, refuses a second task with the same id value while one is
 * registered, and runs each accepted task on ConcurrentExecutor. dispatch goes in order: duplicate
 * check, subclass factory, null check, listener wiring, registration, start. The worker removes
 * the task from the shared map when start returns or throws.
 */
package com.lenovo.leos.cloud.lcp.sync.dispatcher;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.ProblemResolver;
import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.common.util.ConcurrentExecutor;
import com.lenovo.leos.cloud.lcp.sync.exception.DuplicateTaskException;
import com.lenovo.leos.cloud.lcp.sync.exception.UnSupportedTaskTypeException;
import com.lenovo.leos.cloud.lcp.sync.modules.common.Task;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class TaskDispatcher {
    public final static int TASK_TYPE_STANDBY = -1;
    public final static int TASK_TYPE_BACKUP = 0;
    public final static int TASK_TYPE_RESTORE = 1;
    public final static int TASK_TYPE_SYNC = 2;

    /**
     * Holds registered tasks only. Entries are added in dispatch and removed by the worker, both
     * while holding this object's lock.
     */
    private Map<TaskID, Task> taskList = new ConcurrentHashMap<TaskID, Task>();
    protected Context mContext;

    public TaskDispatcher(Context context){
        this.mContext = context;
    }

    public abstract int getCount(TaskID taskID) throws UnSupportedTaskTypeException;

    /**
     * Synchronized, so the duplicate check and the put can't interleave with another dispatch or
     * with a worker's removal.
     */
    synchronized public void dispatch(final TaskID taskID,
                                      ProgressListener progressListener,
                                      ProblemResolver problemResolver) throws UnSupportedTaskTypeException, DuplicateTaskException {
        dispatchBefore(taskID);
        Task task = dispatchTask(mContext, taskID);
        dispatchAfter(task);

        task.setProgressListener(progressListener);
        task.setProblemResolver(problemResolver);

        taskList.put(taskID, task);

        startTask(task);
    }

    protected void dispatchBefore(TaskID taskID) throws DuplicateTaskException{
         Iterator<TaskID> itr = taskList.keySet().iterator();
        while(itr.hasNext()){
            TaskID task = itr.next();
            // Compares by getValue rather than equals, so any registered id returning the same
            // number blocks the new one, whatever its subtype.
            if(task.getValue() == taskID.getValue()){
                throw new DuplicateTaskException();
            }
        }
    }

    protected void dispatchAfter(Task task) throws UnSupportedTaskTypeException{
        // A null from dispatchTask means the subclass has no task for this id.
        if(task == null) {
            throw new UnSupportedTaskTypeException();
        }
    }

    protected abstract Task dispatchTask(Context context, TaskID taskID);

    /**
     * Only signals cancel. Entries stay in the map until each worker's finally block removes them.
     */
    synchronized public void cancelTask(){
        if(this.taskList != null){
            for(Task task : taskList.values()){
                task.cancel();
            }
        }
    }

    synchronized public void cancelTask(TaskID taskID) {
        if(this.taskList != null) {
            Task task = taskList.get(taskID);
            if (task != null) {
                task.cancel();
            }
        }
    }

    private void startTask(final Task task){
        ConcurrentExecutor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    task.start();
                } finally {
                    synchronized (TaskDispatcher.this) {
                        taskList.remove(task.getTaskId());
                    }
                }
            }
        });
    }
}
