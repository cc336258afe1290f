/*
 * Declares callbacks for state changes, count refreshes and fragment updates, with int state codes
 * kept as interface constants.
 */
package com.lenovo.leos.cloud.sync.contact.activity;

public interface OnStateChangeListener {

    int STATE_NORMAL = 0;
    int STATE_LOADING = 1;
    int STATE_AUTH_ERROR = 3;
    int STATE_NETWORK_ERROR = 4;
    int STATE_EMPTY = 5;
    int STATE_INTO_LOADING = 10;

    void onStateChanged(int state);
    void onUpdateCount();
    void onUpdateCount(int count);
    void onFragmentUpdate();

    /**
     * Set far above the other state codes, so it cannot collide with them.
     */
    int STATE_NOT_INIT = 1000;

}
