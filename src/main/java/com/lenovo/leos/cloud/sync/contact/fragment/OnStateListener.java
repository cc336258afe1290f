/*
 * Declares integer state codes and the callbacks a listener implements to hear of state changes,
 * count updates and fragment refreshes.
 */
package com.lenovo.leos.cloud.sync.contact.fragment;

public interface OnStateListener {
    public static final int STATE_NORMAL = 0;
    public static final int STATE_LOADING = 1;
    public static final int RESULT_EXCEPTION_FILE_IMPORT = 5;

    public static final int STATE_INTO_LOADING = 10;
    public static final int STATE_NETWORK_ERROR = 4;
    public static final int STATE_AUTH_ERROR = 3;

    public void onStateChanged(int state);
    public void onUpdateCount();
    public void onFragmentUpdate();

}
