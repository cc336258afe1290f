/* Stand-in for the account SDK's sign-in service (not served by any registry): ticks the one-key sign-in page's loading text (stage and dots). */
package com.lenovo.lsf.lenovoid.ui;

import java.util.TimerTask;

class DotTimerTask extends TimerTask {
    private final OnekeyLoginActivity activity;

    DotTimerTask(OnekeyLoginActivity activity, byte unused) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.uiHandler == null) {
            return;
        }
        activity.uiHandler.post(() -> {
            activity.elapsedTicks++;
            OnekeyLoginActivity.updateLoadingText(activity);
        });
    }
}
