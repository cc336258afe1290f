package com.lenovo.leos.cloud.sync.app.fragment;

/** The app list screens tell their activity about list and task changes through this. */
public interface OnStateListener {

    /** The list content changed and the screen should reload it. */
    void onFragmentUpdate();

    /** The task state changed: 1 cancelled, 10 finished. */
    void onStateChanged(int state);

    /** The number of ticked items changed. */
    void onUpdateCount();
}
