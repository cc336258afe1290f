/*
 * Future over the worker tasks of one upload or download that gathers their outcome into a single
 * PilotResult. The first get() waits on each task in turn, records every failure and every task
 * URL, and caches the result. Callers that arrive during that collection wait on a lock condition
 * for the cached result instead of waiting on the tasks again. A failed future starts out done
 * with its result already set.
 */
package com.lenovo.leos.cloud.lcp.file.pilot2;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.file.pilot2.mthread.ThreadTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class PilotFuture implements Future<PilotFuture.PilotResult> {
    private CosObject uploadObject;
    private List<ThreadTask> multiTasks;
    private volatile PilotResult pilotResult=null;
    private volatile boolean cancelled=false;
    private volatile boolean done=false;
    private final ReentrantLock getLock = new ReentrantLock();
    private final Condition getCondition = getLock.newCondition();
    /**
     * True while one thread is collecting task results; it is guarded by getLock and is cleared
     * with a signal to waiting callers.
     */
    private volatile boolean geting = false;

    public static PilotFuture createFailFuture(Exception exception){
        PilotFuture pilotFuture = new PilotFuture(null, null);
        PilotResult pilotResult=new PilotResult(null,0);
        pilotResult.getExceptions().add(exception);
        // The result's thread count is 0, so isOK is false with the one exception.
        pilotFuture.pilotResult=pilotResult;
        pilotFuture.cancelled=false;
        pilotFuture.done=true;
        return pilotFuture;
    }

    public PilotFuture(CosObject uploadObject, List<ThreadTask> multiTasks) {
        this.uploadObject = uploadObject;
        if(multiTasks==null){
            this.multiTasks = Collections.<ThreadTask>emptyList();
        }else{
            this.multiTasks = multiTasks;
        }
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        // Returns true only when there are no tasks; with any task it asks each one to cancel and
        // returns false.
        boolean done = true;
        for (ThreadTask task : multiTasks) {
            task.cancel(mayInterruptIfRunning);
            done=false;
        }
        cancelled=true;
        return done;
    }

    @Override
    public PilotResult get(){
        // Fast path once the result is cached, without taking the lock.
        if(pilotResult!=null){
            return pilotResult;
        }
        getLock.lock();
        try {
            while (geting) {
                try {
                    getCondition.await();
                } catch (InterruptedException e) {
                    // An interrupt is logged and the wait resumes, so get() keeps waiting until
                    // the collecting thread signals.
                    LogUtil.w(e);
                }
            }
            if(pilotResult!=null){
                return pilotResult;
            }
            // Claims the collection under the lock, then releases the lock so the slow waits on
            // tasks run unlocked.
            geting=true;
        } finally {
            getLock.unlock();
        }
        // publish the result only after all tasks have finished
        PilotResult result=new PilotResult(uploadObject,multiTasks.size());
        for(ThreadTask task:multiTasks){
            try {
                task.get();
            } catch (Exception e){
                result.addException(e);
            }
            // A URL is added for every task, failed or not, so the list follows the task order.
            result.addPilotUrl(task.getTaskUrl());
        }
        // The result is published before the flag is cleared, so woken waiters find it set.
        pilotResult=result;
        getLock.lock();
        try {
            geting=false;
            getCondition.signalAll();
        } finally {
            getLock.unlock();
        }
        LogUtil.d("findtime","PilotResult.get:"+(System.currentTimeMillis()));
        return pilotResult;
    }

    @Override
    public PilotResult get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {

        // Timed waiting always throws IllegalStateException.
        throw new IllegalStateException("没有被实现");
    }



    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public boolean isDone() {
        // Done is cached once all tasks report done; with no tasks the future is done at once.
        if(!this.done){
            for(ThreadTask p:multiTasks){
                if(!p.isDone()){
                    return false;
                }
            }
            this.done=true;
        }
        return done;
    }

    public static class PilotResult{
        private CosObject uploadObject;
        private List<Exception> exceptions= new ArrayList<Exception>();
        private List<String> lastPilotUrls=new ArrayList<String>();
        private int threadCount;
        public PilotResult(CosObject uploadObject, int threadCount){
            this.uploadObject =uploadObject;
            this.threadCount=threadCount;
        }

        public CosObject getUploadObject() {
            return uploadObject;
        }

        public void setUploadObject(CosObject uploadObject) {
            this.uploadObject = uploadObject;
        }

        public List<Exception> getExceptions() {
            return exceptions;
        }

        public void addException(Exception exception) {
            this.exceptions.add(exception);
        }

        public void addException(int index, Exception exception) {
            this.exceptions.add(index,exception);
        }

        public void addPilotUrl(String pilotUrl) {
            lastPilotUrls.add(pilotUrl);
        }

        public List<String> getPilotUrls() {
            return lastPilotUrls;
        }

        /**
         * OK when fewer tasks failed than ran: with 3 tasks and 2 exceptions it is OK, and with 3
         * of 3 failed it is not.
         */
        public boolean isOK() {
            return exceptions.size()<threadCount;
        }


    }

}
