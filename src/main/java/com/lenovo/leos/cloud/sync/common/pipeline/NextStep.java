/*
 * Runs each step inline on the calling thread, which continues the previous step's thread.
 */
package com.lenovo.leos.cloud.sync.common.pipeline;

public abstract class NextStep<P, R> extends JobStep<P, R> {

    @Override
    public void execRunnable(PriorityRunnable runnable) {
        runnable.run();
    }

}
