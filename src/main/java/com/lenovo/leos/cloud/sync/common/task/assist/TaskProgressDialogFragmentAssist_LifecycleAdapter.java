/*
 * Routes lifecycle events to a TaskProgressDialogFragmentAssist: ON_CREATE calls its onCreate and
 * ON_DESTROY its onDestroy, while other events and the onAny pass do nothing. When a
 * MethodCallsLogger is given, each call happens only if its approveCall agrees.
 */
package com.lenovo.leos.cloud.sync.common.task.assist;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class TaskProgressDialogFragmentAssist_LifecycleAdapter implements GeneratedAdapter {

    final TaskProgressDialogFragmentAssist mReceiver;

    TaskProgressDialogFragmentAssist_LifecycleAdapter(TaskProgressDialogFragmentAssist receiver) {
        this.mReceiver = receiver;
    }

    @Override
    public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny, MethodCallsLogger logger) {
        boolean hasLogger = logger != null;
        if (onAny) {
            return;
        }
        if (event == Lifecycle.Event.ON_CREATE) {
            if (!hasLogger || logger.approveCall("onCreate", 1)) {
                mReceiver.onCreate();
            }
            return;
        }
        if (event == Lifecycle.Event.ON_DESTROY) {
            if (!hasLogger || logger.approveCall("onDestroy", 1)) {
                mReceiver.onDestroy();
            }
            return;
        }
    }
}
