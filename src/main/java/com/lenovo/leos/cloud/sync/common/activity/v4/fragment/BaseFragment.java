/*
 * Base for fragments that keeps the host activity and its application context, builds the body
 * view through a template method and hides the soft keyboard on resume, pause and stop.
 * onCreateView rejects a null inflater or container, then calls createBodyView and passes the view
 * to initView(View). By default that method falls through to the no-argument initView. stackTop is
 * true from onResume until onPause, so callers can ask whether the fragment is in front.
 */
package com.lenovo.leos.cloud.sync.common.activity.v4.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

public abstract class BaseFragment extends com.lenovo.leos.cloud.sync.common.fragment.BaseFragment {
    protected static final int REQ_CODE_BACKUP = 0;
    protected Activity context;
    protected Context applicationContext;
    /**
     * Starts true, so isStackTop reports true even before the first onResume.
     */
    boolean stackTop = true;

    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity;
        // The application context is taken only on the first attach that has an activity; later
        // attaches keep it.
        if (applicationContext == null && context != null) {
            applicationContext = context.getApplicationContext();
        }
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The same message is used when only the inflater is null.
        if (container == null || inflater == null) {
            throw new IllegalArgumentException("fragment container is null");
        }
        View view = createBodyView(inflater, container, savedInstanceState);
        initView(view);
        return view;
    }

    protected abstract View createBodyView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    /**
     * Subclasses override either form; overriding this one means the no-argument initView is no
     * longer called.
     */
    protected void initView(View view) {
        initView();
    }

    /** The older form: fragments that keep the body view they made find their views here. */
    protected void initView() {
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    public boolean isStackTop() {
        return stackTop;
    }

    public void onResume() {
        super.onResume();
        stackTop = true;
        hideKeyboard();
    }

    public void onPause() {
        // The flag is cleared before super.onPause, so it already reads false while the pause
        // runs.
        stackTop = false;
        hideKeyboard();
        super.onPause();
    }

    protected void hideKeyboard() {
        // Uses the context set in onAttach, so this works only after the fragment is attached.
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        View mCurrentFocus = context.getCurrentFocus();
        // With no focused view there is no window token to hide the keyboard from, so nothing is
        // done.
        if(imm!=null && mCurrentFocus!=null) {
            imm.hideSoftInputFromWindow(mCurrentFocus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    public void onStop() {
        hideKeyboard();
        super.onStop();
    }
}
