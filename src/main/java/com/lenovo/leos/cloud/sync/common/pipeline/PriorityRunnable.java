/*
 * A Runnable with a priority; compareTo orders lower values first, e.g. 3 before 5, since 3 - 5 =
 * -2.
 */
package com.lenovo.leos.cloud.sync.common.pipeline;

public abstract class PriorityRunnable implements Runnable, Comparable<PriorityRunnable> {

    @Override
    public int compareTo(PriorityRunnable another) {
        return getPriority() - another.getPriority();
    }

    public abstract int getPriority();

    @Override
    public abstract void run();

}
