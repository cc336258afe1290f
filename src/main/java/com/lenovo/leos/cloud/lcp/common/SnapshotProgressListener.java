/*
 * Wraps another ProgressListener, records the latest arguments of each callback and then forwards
 * the call, so a caller can later read where a job last stood. Start, progress and finish share
 * one snapshot of bundle, current, total and step; sub-progress keeps its own bundle, current and
 * total and never changes the step. The delegate may be null, in which case calls are only
 * recorded. Setters let a caller overwrite any snapshot value, and reset returns all of them to
 * their starting state.
 */
package com.lenovo.leos.cloud.lcp.common;

import android.os.Bundle;

/**
 * 封装进度回调，提供对结果的快照拷贝
 */
public class SnapshotProgressListener implements ProgressListener {
        /*
         * =================================================
         *   for snapshot progress bundle
         * =================================================
         */
        public static final int STEP_BEFORE_START = 0;
        /**
         * Step moves from 0 before any callback to 1, 2 or 3 after onStart, onProgress or
         * onFinish, taken from whichever was called last; no order is enforced.
         */
        public static final int STEP_ON_START = 1;
        public static final int STEP_ON_PROGRESS = 2;
        public static final int STEP_ON_FINISH = 3;
        /**
         * cache step snapshot
         */
        private int step = STEP_BEFORE_START;
        /**
         * last bundle, maybe start/progress/finish bundle, null if before start
         */
        private Bundle lastBundle = null;
        /**
         * cache last bundle current snapshot
         */
        private long lastCurrent = 0L;
        /**
         * cache last bundle total snapshot
         */
        private long lastTotal = 0L;

        /*
         * =================================================
         *   for sub progress snapshot
         * =================================================
         */


        private Bundle lastSubBundle = null;
        /**
         * cache last bundle current snapshot
         */
        private long lastSubCurrent = 0L;
        /**
         * cache last bundle total snapshot
         */
        private long lastSubTotal = 0L;

    /**
     * A null delegate is allowed; every callback checks it before forwarding.
     */
    public SnapshotProgressListener(ProgressListener delegate) {
        this.delegate = delegate;
    }

    /**
     * Clears both snapshots but keeps the delegate, so the same wrapper can be reused for another
     * run.
     */
    public void reset(){
            /*
             * for progress snapshot
             */
            step = STEP_BEFORE_START;
            lastBundle = null;
            lastCurrent = 0L;
            lastTotal = 0L;
            /*
             * for sub progress snapshot
             */
            lastSubBundle = null;
            lastSubCurrent = 0L;
            lastSubTotal = 0L;
        }
        /**
         * Receives each callback only after its snapshot has been recorded.
         */
        private ProgressListener delegate;

        @Override
        public void onStart(Bundle bundle) {
            // for progress snapshot
            lastBundle = bundle;
            // Only the bundle and step change here; current and total keep whatever the last
            // onProgress stored.
            step = STEP_ON_START;
            // on step
            if (delegate != null) {
                delegate.onStart(bundle);
            }
        }

        @Override
        public void onProgress(long current, long total, Bundle bundle) {
            // for progress snapshot
            lastBundle = bundle;
            // Values are stored as given, with no check that current stays within total.
            lastCurrent = current;
            lastTotal = total;
            step = STEP_ON_PROGRESS;
            // on step
            if (delegate != null) {
                delegate.onProgress(current, total, bundle);
            }
        }

        @Override
        public void onSubProgress(long current, long total, Bundle bundle) {
            // for progress snapshot
            lastSubBundle = bundle;
            // Sub-progress has its own fields, so the main progress values and step stay
            // untouched.
            lastSubCurrent = current;
            lastSubTotal = total;
            // on sub step
            if (delegate != null) {
                delegate.onSubProgress(current, total, bundle);
            }
        }

        @Override
        public void onFinish(Bundle bundle) {
            // for progress snapshot
            lastBundle = bundle;
            // As with onStart, the last progress numbers remain readable after finish.
            step = STEP_ON_FINISH;
            // on step
            if (delegate != null) {
                delegate.onFinish(bundle);
            }
        }

        public int getStep() {
            return step;
        }

        /**
         * Accepts any step value; no range check is applied.
         */
        public void setStep(int step) {
            this.step = step;
        }

        /**
         * Returns the stored reference, so changes made to that bundle elsewhere show here too.
         */
        public Bundle getLastBundle() {
            return lastBundle;
        }

        public void setLastBundle(Bundle lastBundle) {
            this.lastBundle = lastBundle;
        }

        public long getLastCurrent() {
            return lastCurrent;
        }

        public void setLastCurrent(long lastCurrent) {
            this.lastCurrent = lastCurrent;
        }

        public long getLastTotal() {
            return lastTotal;
        }

        public void setLastTotal(long lastTotal) {
            this.lastTotal = lastTotal;
        }

        public Bundle getLastSubBundle() {
            return lastSubBundle;
        }

        public void setLastSubBundle(Bundle lastSubBundle) {
            this.lastSubBundle = lastSubBundle;
        }

        public long getLastSubCurrent() {
            return lastSubCurrent;
        }

        public void setLastSubCurrent(long lastSubCurrent) {
            this.lastSubCurrent = lastSubCurrent;
        }

        public long getLastSubTotal() {
            return lastSubTotal;
        }

        public void setLastSubTotal(long lastSubTotal) {
            this.lastSubTotal = lastSubTotal;
        }

        public ProgressListener getDelegate() {
            return delegate;
        }

        /**
         * A new delegate takes effect from the next callback; recorded snapshots stay as they are.
         */
        public void setDelegate(ProgressListener delegate) {
            this.delegate = delegate;
        }
}
