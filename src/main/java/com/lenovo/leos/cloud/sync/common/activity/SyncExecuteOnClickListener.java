package com.lenovo.leos.cloud.sync.common.activity;

import android.os.Handler;
import android.os.Message;
import android.view.View;

/**
 * Turns a tap on a feature button into a message to the screen's handler: what is the button's id,
 * arg1 the module value the button was given. The handler applies the app's double-tap guard.
 */
public class SyncExecuteOnClickListener implements View.OnClickListener {
    private Handler handler;
    private int moduleValue;

    public SyncExecuteOnClickListener() {
    }

    public SyncExecuteOnClickListener(Handler handler) {
        this.handler = handler;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void setModuleValue(int moduleValue) {
        this.moduleValue = moduleValue;
    }

    @Override
    public void onClick(View v) {
        if (handler == null) {
            return;
        }
        Message msg = handler.obtainMessage(v.getId());
        msg.arg1 = moduleValue;
        msg.sendToTarget();
    }
}
