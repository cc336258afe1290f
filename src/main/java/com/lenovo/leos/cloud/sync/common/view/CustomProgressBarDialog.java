/*
 * Shows progress in a dialog that survives recreation: progress and message text are saved under
 * "Progress" and "Message" and restored in onCreate. The message can be given as a resource id, a
 * String or a CharSequence. It is kept in a field, shown on create, and hidden when empty.
 * Auto-run animates from the restored progress to 100 over 2 seconds on Honeycomb and up, and then
 * setProgress is ignored. With no visible buttons, the window is narrowed to the screen size minus
 * twice the side margin.
 */
package com.lenovo.leos.cloud.sync.common.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.util.DeviceUtil;

public class CustomProgressBarDialog extends CustomDialog {
    private String message;
    private boolean mAutoRun = false;
    private Context context;
    private ProgressBar mProgressBar;
    private TextView mMessage;

    public CustomProgressBarDialog(Context context) {
        super(context, false, null);
        this.context = context;
    }

    public CustomProgressBarDialog(Context context, boolean autoRun) {
        super(context, false, null);
        this.context = context;
        mAutoRun = autoRun;
    }

    public void setProgressBarTitle(String title) {
       getTitleView().setText(title);
    }

    public void setProgress(int progress) {
        // Before onCreate, the bar is null and the value is dropped.
        if (mProgressBar != null) {
            if(!mAutoRun)
                mProgressBar.setProgress(progress);
        }
    }
    
    public void updateMessage(String msg){
    	// mMessage is assigned in onCreate, so this needs the dialog to be created first; null or
    	// empty text is ignored.
    	if(!TextUtils.isEmpty(msg)){
    		mMessage.setVisibility(View.VISIBLE);
            mMessage.setText(msg);
    	}
    }

    @Override
    public void setMessage(int resid) {
        try {
            message = context.getResources().getString(resid);
        } catch (Exception e) {
            message = null;
        }
    }

    @Override
    public Bundle onSaveInstanceState() {
    	Bundle state = super.onSaveInstanceState();
    	// This reads the bar and message views, which exist only after onCreate.
    	state.putInt("Progress", mProgressBar.getProgress());
    	state.putString("Message", mMessage.getText().toString());
    	return state;
    }
    
    /**
     * A String argument binds to this overload, which only stores the field and does not reach the
     * base setMessage.
     */
    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    public void setMessage(CharSequence message) {
       // The string copy is kept for onCreate, and the base dialog gets the message too; null
       // clears the field.
       this.message = (message != null ? message.toString() : null);
	super.setMessage(message);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.v5_dialog_progress_bar, null);
        setView(view);
        if (savedInstanceState != null) {
        	 // The getString default keeps the current field value when the key is absent.
        	 message = savedInstanceState.getString("Message", message);
        }
        mProgressBar = (ProgressBar) view.findViewById(R.id.v4_progress_bar);
        int progress = 0;
        if (savedInstanceState == null) {
        	progress = 0;
        } else {
        	// getInt gives 0 when "Progress" is absent.
        	progress = savedInstanceState.getInt("Progress");
        }
        mProgressBar.setProgress(progress);
        if (mAutoRun) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                ObjectAnimator anim = ObjectAnimator
                        .ofInt(mProgressBar, "progress", progress, 100);
                anim.setDuration(2000);
                anim.setInterpolator(new DecelerateInterpolator());
                anim.start();
            }
        }

        mMessage = (TextView) view.findViewById(R.id.v4_progress_tips_view);

        if(TextUtils.isEmpty(message)){
        	mMessage.setVisibility(View.GONE);
        } else {
        	mMessage.setVisibility(View.VISIBLE);
        	mMessage.setText(message);
        }

        super.onCreate(savedInstanceState);
    }

    protected int setupButtons() {
        int visibleBtnCounts = super.setupButtons();
        // This width change applies only when the base reports no visible buttons.
        if (visibleBtnCounts == 0) {
            if (getWindow() != null) {
                WindowManager.LayoutParams p = getWindow().getAttributes();
                int[] sizes = DeviceUtil.getScreenSize(this.context);
                // The width is narrowed only when sizes[0] is smaller than sizes[1]. For example,
                // sizes 1080 and 1920 with a 40px margin give 1080 − 80 = 1000.
                if (sizes[0] < sizes[1]) {
                    p.width = (int) (sizes[0] - this.context.getResources()
                            .getDimension(R.dimen.v52_dialog_left_right_margin) * 2);
                }
                // The attributes are written back even when the width was left unchanged.
                getWindow().setAttributes(p);
            }
        }
        return visibleBtnCounts;
    }

}
