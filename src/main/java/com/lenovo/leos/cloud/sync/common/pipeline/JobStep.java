/*
 * Links the steps of a job into a chain. exec wraps execute in a PriorityRunnable, hands it to the
 * subclass's execRunnable, and passes each result to the next step's exec. A canceled job stops
 * the chain before the next execute runs.
 */
package com.lenovo.leos.cloud.sync.common.pipeline;

public abstract class JobStep<P, R> {
    protected JobStep<?, ?> next = null;
    public Job job;

    /**
     * execute command
     * 
     * @param param
     */
    public abstract R execute(P param);

    /**
     * execute runnable,Don't use this method directly generally,except yourself! for example:
     * Android AsyncTask
     * 
     * @param runnable
     */
    public abstract void execRunnable(PriorityRunnable runnable);

    void exec(final Object param) {
        execRunnable(new PriorityRunnable() {

            @Override
            public void run() {
                if (!job.isCanceled) {
                    // The cast is unchecked, so a step whose P does not match the previous R fails
                    // only later, where the value is used.
                    R r = execute((P)param);
                    if (next != null) {
                        next.exec(r);
                    }
                }
            }

            @Override
            public int getPriority() {
                return job.priority;
            }

        });
    }

    void addNextJob(JobStep<?, ?> next) {
        this.next = next;
    }

    public Job getJob() {
        return job;
    }

}
