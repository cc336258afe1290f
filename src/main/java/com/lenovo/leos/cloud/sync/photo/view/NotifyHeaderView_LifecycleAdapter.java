/*
 * Passes lifecycle events on to a NotifyHeaderView, calling its onDestroy, onResume or onStop for
 * the matching event. Events sent as the "any" pass return at once, as does any other event. When
 * a logger is supplied, it must approve each call first, which stops the same method from running
 * twice for one event.
 */
package com.lenovo.leos.cloud.sync.photo.view;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class NotifyHeaderView_LifecycleAdapter implements GeneratedAdapter {

  /**
   * The view that receives the calls. It is fixed at construction.
   */
  final NotifyHeaderView mReceiver;

  NotifyHeaderView_LifecycleAdapter(NotifyHeaderView receiver) {
    this.mReceiver = receiver;
  }

  @Override
  public void callMethods(LifecycleOwner owner, Lifecycle.Event event,
                          boolean onAny, MethodCallsLogger logger) {
    boolean hasLogger = logger != null;
    if (onAny) {
      // The receiver has no handler for every event, so the "any" pass does nothing.
      return;
    }
    if (event == Lifecycle.Event.ON_DESTROY) {
      // Without a logger the call always runs; with one, it runs only if approved.
      if (!hasLogger || logger.approveCall("onDestroy", 1)) {
        mReceiver.onDestroy();
      }
      return;
    }
    if (event == Lifecycle.Event.ON_RESUME) {
      if (!hasLogger || logger.approveCall("onResume", 1)) {
        mReceiver.onResume();
      }
      return;
    }
    if (event == Lifecycle.Event.ON_STOP) {
      if (!hasLogger || logger.approveCall("onStop", 1)) {
        mReceiver.onStop();
      }
      return;
    }
  }
}
