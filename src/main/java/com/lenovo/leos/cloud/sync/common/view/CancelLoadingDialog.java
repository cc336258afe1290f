/*
 * Shows a non-cancellable, indeterminate progress dialog with a fixed message and dismisses it by
 * itself 15000 ms after each show. The constructor stores the context and then calls init, which
 * sets the message and registers a show listener that starts a Timer. onStop cancels the most
 * recent timer if the dialog closes first.
 */
package com.lenovo.leos.cloud.sync.common.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.lenovo.leos.cloud.sync.R;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 取消同步的提示框，15秒后自动消失
 */
public class CancelLoadingDialog extends ProgressDialog {
    private Context context;

    private Timer autoDismissTimer;

    protected void init() {
        setMessage(context.getString(R.string.cancel_dialog_text));
        setIndeterminate(true);// 是否不确定
        setCancelable(false);// 是否取消
        setOnShowListener(new OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                // Each show starts its own timer. The timer is cancelled after the one run,
                // or on dismiss if that comes first.
                final Timer timer = new Timer();
                // Only the latest timer is kept, so onStop can cancel just that one.
                autoDismissTimer = timer;
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // 15秒后还未取消成功的自动关闭进度提示框
                        if (CancelLoadingDialog.this != null && CancelLoadingDialog.this.isShowing()) {
                            // Runs on the Timer's thread; any exception from dismiss is printed
                            // and swallowed.
                            try {
                                dismiss();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        timer.cancel();
                    }
                }, 15000);
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (autoDismissTimer != null) {
            autoDismissTimer.cancel();
            autoDismissTimer = null;
        }
    }

    public CancelLoadingDialog(Context context) {
        super(context);
        // Must be set before init, which reads the message string through it.
        this.context = context;
        init();
    }
}
