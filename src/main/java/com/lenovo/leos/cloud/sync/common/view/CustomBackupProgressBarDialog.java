/*
 * Shows backup progress in a dialog. A message set before showing is kept in a field, and onCreate
 * applies it when it inflates the layout and resets the bar to 0. In auto-run mode, on API 11 and
 * up, the bar animates to 100 over 2 seconds with deceleration, and setProgress is ignored.
 * Otherwise setProgress drives the bar. updateMessage writes straight to the message view once it
 * exists.
 */
package com.lenovo.leos.cloud.sync.common.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.R;

public class CustomBackupProgressBarDialog extends CustomDialog {
    private ProgressBar mProgressBar;
    private TextView mMessage;
    private boolean mAutoRun = false;
    private String message;
    private TextView dialogTitleText;
    private String dialogTitle;
    private Context context;

    public CustomBackupProgressBarDialog(Context context) {
        super(context,false, null);
        this.context = context;
    }

    /**
     * Auto-run is turned on or off according to the autoRun value.
     */
    public CustomBackupProgressBarDialog(Context context, boolean autoRun) {
        super(context,false, null);
        this.context = context;
        mAutoRun = autoRun;
    }

    /**
     * Before onCreate, mProgressBar is null, so the value is dropped, not queued.
     */
    public void setProgress(int progress) {
        if (mProgressBar != null) {
            if(!mAutoRun)
                mProgressBar.setProgress(progress);
        }
    }
    
    /**
     * This needs onCreate first, since mMessage is assigned there. A null or empty msg leaves the
     * current text.
     */
    public void updateMessage(String msg){
    	if(!TextUtils.isEmpty(msg)){
    		mMessage.setVisibility(View.VISIBLE);
            mMessage.setText(msg);
    	}
    }

    /**
     * An unknown id makes getString throw, which sets message to null, so onCreate shows no
     * message.
     */
    @Override
    public void setMessage(int resid) {
        try {
            message = context.getResources().getString(resid);
        } catch (Exception e) {
            message = null;
        }
    }

    public void setMessage(String message) {
        this.message = message;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.v5_backup_dialog_progress_bar, null);
        setView(view);

        mProgressBar = (ProgressBar) view.findViewById(R.id.backup_v5_progress_bar);
        mProgressBar.setProgress(0);
        if (mAutoRun) {
            // ObjectAnimator exists from API 11; below that, auto-run leaves the bar at 0.
            if (android.os.Build.VERSION.SDK_INT >= 11) {
                ObjectAnimator anim = ObjectAnimator
                        .ofInt(mProgressBar, "progress", 100);
                anim.setDuration(2000);
                anim.setInterpolator(new DecelerateInterpolator());
                anim.start();
            }
        }

        mMessage = (TextView) view.findViewById(R.id.backup_dialog_msg);
        // With an empty message, the view keeps the visibility given in the layout.
        if (!TextUtils.isEmpty(message)) {
            mMessage.setVisibility(View.VISIBLE);
            mMessage.setText(message);
        }
        dialogTitleText = (TextView) view.findViewById(R.id.backup_dialog_title);
        super.onCreate(savedInstanceState);
    }

}
