/*
 * Carries one progress event for a task and hands it to a ProcessListener. The event holds a
 * combined type code, a main and a sub progress value, and an optional Bundle. Builder checks and
 * fills these values, then create takes an instance from a static pool of at most 20 reused
 * objects. notify calls exactly one listener callback, chosen from the progress values, and then
 * returns the instance to the pool, so a message must not be used after notify.
 */
package com.lenovo.leos.cloud.lcp.msgcenter.vo;

import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.common.ProcessListener;
import com.lenovo.leos.cloud.lcp.common.TaskUtils;
import com.lenovo.leos.cloud.lcp.dao.vo.TaskInfo;
import com.lenovo.leos.cloud.lcp.msgcenter.inter.MessageCenter;
import com.lenovo.leos.cloud.lcp.taskcenter.inter.TaskHolder;

import java.util.Vector;

public class TaskMessage {
    public int type;
    /**
     * -1 means unset, Integer.MIN_VALUE and Integer.MAX_VALUE mark start and finish, and 0..100 is
     * ordinary progress.
     */
    int process;
    int subProcess;
    Bundle extra;

    @Override
    public boolean equals(Object o) {
    	// The same reference skips the field checks; otherwise type, process and subProcess must
    	// all match, and extra is never compared.
    	if (! super.equals(o)) {
    		if (!(o instanceof TaskMessage)) {
    			return false;
    		}
    		TaskMessage message = (TaskMessage)o;
    		if (message.type != this.type
    				|| this.process != message.process
    				|| this.subProcess != message.subProcess) {
    			return false;
    		}
    	}
		return true;
	}

	/**
	 * Sets every field back to its unset value, so a pooled instance carries nothing over from its
	 * last use.
	 */
	private void reset() {
	    type = 0;
	    process = -1;
	    subProcess = -1;
	    this.extra = null;
	}

	private TaskMessage() {
        reset();
    }

	 /*  message pool  */
   private static final int MAX_POOL_SIZE = 20;

    private static final Object sPoolSync = new Object();
    private static final Vector<TaskMessage> objectPool = new Vector<TaskMessage>();

    /**
     * Under sPoolSync, takes the oldest pooled instance from the front of the Vector and resets
     * it; when the pool is empty, a fresh instance is built outside the lock.
     */
    static TaskMessage obtain() {
        synchronized (sPoolSync) {
            if (objectPool.size() > 0) {
                TaskMessage message =  objectPool.remove(0);
                message.reset();
                return message;
            }
        }
        return new TaskMessage();
    }

    /**
     * Keeps the instance only while the pool holds fewer than 20; extra stays attached until
     * obtain resets it, and past the limit the object is simply dropped.
     */
    private void recycle() {
        synchronized (sPoolSync) {
            if (objectPool.size() < MAX_POOL_SIZE) {
                objectPool.add(this);
            }
        }
    }
    /*  message pool  */

    public static class Builder {
        int process = -1;
        int subProcess = -1;
        MessageCenter.HolderType type;
        TaskHolder.TaskType taskType;
        Bundle extra;

        public Builder(MessageCenter.HolderType type, TaskHolder.TaskType taskType) {
            this.type = type;
            this.taskType = taskType;
            this.subProcess = -1;
            this.process = -1;
        }

        public Builder setProcess(int process) {
            // The range is inclusive: 0 and 100 pass, while -1 or 101 throw.
            if (process < 0 || process > 100) {
                throw new RuntimeException("process must in [0,100] current is " + process);
            }
            this.process = process;
            return this;
        }

        public Builder setSubProcess(int subProcess) {
            if (subProcess < 0 || subProcess > 100) {
                throw new RuntimeException("process must in [0,100] current is " + subProcess);
            }
            this.subProcess = subProcess;
            return this;
        }

        /**
         * A sentinel that notify reads as finish; it lies outside the 0..100 range that setProcess
         * allows.
         */
        private void setFinish() {
            this.process = Integer.MAX_VALUE;
        }

        private void setStart() {
            this.process = Integer.MIN_VALUE;
        }

        public Builder setExtra(String name, int extra) {
            if (this.extra == null) {
                this.extra = new Bundle();
            }
            this.extra.putInt(name, extra);
            return this;
        }

        public Builder setExtra(String name, String extra) {
            if (this.extra == null) {
                this.extra = new Bundle();
            }
            this.extra.putString(name, extra);
            return this;
        }

        public Builder setExtra(TaskInfo extra) {
            if (this.extra == null) {
                this.extra = new Bundle();
            }
            this.extra.putParcelable("taskInfo", extra);
            return this;
        }

        /**
         * Replaces rather than merges: entries added earlier by the other setExtra overloads are
         * discarded, and the given Bundle's mappings are copied into a new Bundle.
         */
        public Builder setExtra(Bundle extra) {
            this.extra = new Bundle(extra);
            return this;
        }

        /**
         * The message keeps the builder's own Bundle, so later setExtra calls on the same builder
         * also change the extra of messages already created.
         */
        public TaskMessage create() {
            TaskMessage message = TaskMessage.obtain();
            // Packs the holder index and the task-type ordinal into one code through TaskUtils.
            message.type = TaskUtils.getTypeWithHoldTypeAndTaskType(type.Index(), taskType.ordinal());
            message.process = process;
            message.subProcess = subProcess;
            message.extra = extra;
            return message;
        }

        /**
         * notify treats a message as a start only while subProcess is still -1; after
         * setSubProcess(30), createStart gives a message that notify delivers as onSubProcess(30,
         * Integer.MIN_VALUE, extra).
         */
        public TaskMessage createStart() {
            setStart();
            return create();
        }

        public TaskMessage createFinish() {
            setFinish();
            return create();
        }
    }

    public void notify(ProcessListener listener) {
        if (listener != null) {
            // Branch order matters: the start and finish sentinels are tested before the 0..100
            // range, and a set subProcess wins over any process value. A message with process and
            // subProcess both at -1 reaches the listener only if extra holds a TaskInfo under
            // "taskInfo".
            if (subProcess == -1 && process == Integer.MIN_VALUE) {   //this is a start message.
                listener.onStart(extra);
            } else if (subProcess == -1 && process == Integer.MAX_VALUE) { //this is finish message.
                listener.onFinish(extra);
            } else if (subProcess == -1 && process >= 0 && process <= 100) { //nomal process
                listener.onProcess(process, extra);
            } else if (subProcess >= 0 && subProcess <= 100) { //sub process
                listener.onSubProcess(subProcess, process, extra);
            } else if (extra != null && extra.getParcelable("taskInfo") != null) {  //the extra , such as TaskInfo status changed or updated.
                listener.onTaskEvent((TaskInfo) extra.getParcelable("taskInfo"));
            }
        }
        // Runs even when listener is null or no branch matched, so every notify returns the
        // instance to the pool.
        recycle();
    }
}
