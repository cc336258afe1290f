/*
 * Wraps a Runnable with a name and submits it to an executor from AppExecutors chosen by a flag.
 */
package com.lenovo.base.lib.ex;

import com.lenovo.base.lib.LogHelper;

public class LeRunnable implements Runnable {
    /**
     * Flags for start: LOCAL uses diskIO, NETWORK uses networkIO and MAIN_THRAD uses mainThread.
     */
    public static final int LOCAL = 1;
    public static final int NETWORK = 2;
    public static final int MAIN_THRAD = 3;
    private volatile String name = "LeRunnable";
    private Runnable target = null;
    /**
     * Filled lazily by toString from the current stack trace; until then it holds "NOClass".
     */
    private volatile String callingClass = "NOClass"; // 调用的起源类

    public LeRunnable() {

    }

    public LeRunnable(Runnable r) {
        this.target = r;
    }

    public LeRunnable(Runnable r, String name) {
        this.name = name;
        this.target = r;
    }

    public LeRunnable(String name, Runnable r) {
        this.name = name;
        this.target = r;
    }

    /**
     * Submits the wrapped target, not this object, so the name logging in run() is skipped;
     * without a target, submits this object.
     * Unknown flags do nothing.
     */
    public void start(int flag) {
        switch (flag) {
            case LeRunnable.NETWORK:
                AppExecutors.getInstance().networkIO().execute(target != null ? target : this);
                break;
            case LeRunnable.LOCAL:
                AppExecutors.getInstance().diskIO().execute(target != null ? target : this);
                break;
            case LeRunnable.MAIN_THRAD:
                AppExecutors.getInstance().mainThread().execute(target != null ? target : this);
                break;
        }
    }

    @Override
    public void run() {
        // The name is logged only when this object itself runs, for example when start had no
        // target or the wrapper is run directly.
        LogHelper.d("LeRunnable", "name is:" + name);
        if (target != null) {
            target.run();
        }
    }


    @Override
    public String toString() {
        StackTraceElement[] st = Thread.currentThread().getStackTrace();
        if (st != null && st.length > 3) {
            // Takes the class name at depth 3 of the current thread's trace; a shorter trace keeps
            // the previous value.
            callingClass = st[3].getClassName();
        }
        return "name is" + name + "is called by " + callingClass;
    }

    public String getName() {
        return name;
    }


}
