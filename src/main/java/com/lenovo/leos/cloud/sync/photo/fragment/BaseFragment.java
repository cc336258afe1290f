package com.lenovo.leos.cloud.sync.photo.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.common.activity.v4.BaseActivity;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;

public abstract class BaseFragment extends com.lenovo.leos.cloud.sync.common.fragment.BaseFragment{

    protected static final int REQ_CODE_BACKUP = 0;
    protected Context applicationContext;
    
    protected BaseActivity context;
    protected RelativeLayout progressLayout;
    protected RelativeLayout blankLayout;
    protected TextView blankText;
    protected ViewGroup operationLayout;
    protected ImageView smsBG;
    protected TextView backupButton;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host must be a BaseActivity, or this cast throws ClassCastException.
        context = (BaseActivity) activity;
        // Set only once, so it keeps the first application context across later attaches.
        if(applicationContext==null && context!=null){
            applicationContext = context.getApplicationContext();
        }
    }
    
    /**
     * backupButton and operationLayout must be assigned by a subclass first, or this throws
     * NullPointerException.
     */
    public void setBottomLayoutVisibility(int v) {
    	backupButton.setVisibility(v);
        operationLayout.setVisibility(v);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        //container==null 或 inflater==null 都会导致 view=inflater.inflate(resId, container, false)错误
        if (container == null || inflater == null) {
            throw new IllegalArgumentException("fragment container is null");
        }
        return createBodyView(inflater, container, savedInstanceState);
    }

    protected abstract View createBodyView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Runs before onActivityCreated, so views found here exist when the no-argument initView()
        // runs.
        initView(view);
    }

    /**
     * Called when the fragment's activity has been created and this
     * fragment's view hierarchy instantiated.  It can be used to do final
     * initialization once these pieces are in place, such as retrieving
     * views or restoring state.  It is also useful for fragments that use
     * {@link #setRetainInstance(boolean)} to retain their instance,
     * as this callback tells the fragment when it is fully associated with
     * the new activity instance.  This is called after {@link #onCreateView}
     * and before {@link #onViewStateRestored(Bundle)}.
     *
     * @param savedInstanceState If the fragment is being re-created from
     * a previous saved state, this is the state.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Progress, blank and operation layouts are set up before initView(), so subclasses can
        // use them there.
        initProgressLayout();
        initBlankLayout();
        initOperationLayout();
        initView();
    }

    public abstract void showCheckAllButton();
    
    public abstract void toggleChecked();

    protected void initView() {

    }
    protected void initProgressLayout(){

    }
    protected void initBlankLayout(){

    }
    protected void initOperationLayout(){

    }
    protected void initView(View view){

    }
    /**
     * True between onResume and onPause, false while paused or stopped.
     */
    boolean stackTop = true;
    public boolean isStackTop() {
        return stackTop;
    }
    
    @Override
    public void onResume() {
    	super.onResume();
        stackTop = true;
        hideKeyboard();
      }
      
      @Override
      public void onPause() {
        stackTop = false;
        hideKeyboard();
        super.onPause();
      }
    
    protected void toast(int resourceId, int duration) {
        ToastUtil.showMessage(getActivity(), resourceId, duration);
    }

    protected void toast(String text, int duration) {
        ToastUtil.showMessage(getActivity(), text, duration);
    }


    public void dismissDialog(DialogInterface ...dialogInterfaces){
        // A null array returns at once. A null element or a failing dismiss() is swallowed, so the
        // remaining dialogs are still dismissed.
        if(dialogInterfaces==null){
            return;
        }
        for (DialogInterface dialogInterface: dialogInterfaces){
            try {
                dialogInterface.dismiss();
            } catch (Exception e) { }
        }
    }


    protected void hideKeyboard(){
    	// Needs context, so this must only run while attached.
    	InputMethodManager inputmanger = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
    	View view = context.getCurrentFocus();
    	if(inputmanger != null && view != null){
    		inputmanger.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    	}
    }

    @Override
    public void onStop() {
        hideKeyboard();
        super.onStop();
      }
}
