/*
 * Routes lifecycle events to a NotifyHeaderView. ON_DESTROY calls destroy() and ON_RESUME calls
 * resume(). Other events, and the on-any pass, call nothing.
 */
package com.lenovo.leos.cloud.sync.appv2.view;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

/** Forwards lifecycle events (ON_DESTROY, ON_RESUME) to {@link NotifyHeaderView}.
 */
public class NotifyHeaderView_LifecycleAdapter implements GeneratedAdapter {
    final NotifyHeaderView mReceiver;
    NotifyHeaderView_LifecycleAdapter(NotifyHeaderView receiver) {
        this.mReceiver = receiver;
    }

    @Override
    public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny,
            MethodCallsLogger logger) {
        boolean hasLogger = logger != null;
        // Nothing is bound to the on-any pass, so it returns before any event is checked.
        if (onAny) {
            return;
        }
        if (event == Lifecycle.Event.ON_DESTROY) {
            // With a logger present, the call runs only if approveCall allows it for that name.
            // Without a logger it always runs.
            if (!hasLogger || logger.approveCall("destroy", 1)) {
                mReceiver.destroy();
            }
            return;
        }
        if (event == Lifecycle.Event.ON_RESUME) {
            if (!hasLogger || logger.approveCall("resume", 1)) {
                mReceiver.resume();
            }
            return;
        }
    }
}
