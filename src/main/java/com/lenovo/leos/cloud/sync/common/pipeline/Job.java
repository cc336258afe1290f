package com.lenovo.leos.cloud.sync.common.pipeline;

import java.util.concurrent.Future;

/**
 * A chain of steps: the first step gets the parameter given with it, each later step the result of
 * the one before. Each step runs where its kind says (IO pool, main thread, inline). A canceled job
 * runs no further step.
 */
public class Job {
    public volatile boolean isCanceled = false;
    public volatile int priority = 0;
    /** The future of the step last queued on a pool, for cancelling it. */
    public volatile Future<?> future;

    private JobStep<?, ?> firstStep;
    private JobStep<?, ?> lastStep;
    private Object firstParam;

    public <P, R> Job addFirstSetp(JobStep<P, R> step, P param) {
        step.job = this;
        firstStep = step;
        lastStep = step;
        firstParam = param;
        return this;
    }

    public <P, R> Job addNextStep(JobStep<P, R> step) {
        if (lastStep == null) {
            throw new IllegalStateException("addFirstSetp must come before addNextStep");
        }
        step.job = this;
        lastStep.addNextJob(step);
        lastStep = step;
        return this;
    }

    public void beginJob() {
        if (firstStep == null) {
            throw new IllegalStateException("no step to begin");
        }
        isCanceled = false;
        firstStep.exec(firstParam);
    }

    /**
     * The step running now ends its work; the steps after it are skipped, a queued step is dropped.
     */
    public void cancelJob() {
        isCanceled = true;
        Future<?> f = future;
        if (f != null) {
            f.cancel(false);
        }
    }

    /**
     * Lower values run first among queued IO steps.
     */
    public void setPriority(int priority) {
        this.priority = priority;
    }
}
