/*
 * Pairs a remote ILPCSStatObserver with its LPCSManager as a binder death recipient, so that when
 * the remote process dies the manager is told to forget that observer.
 */
package com.syteza.cloudservice.album.lcps;

import android.os.IBinder;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.syteza.cloudservice.lpcs.ILPCSStatObserver;

public class LPCSStatObserver implements IBinder.DeathRecipient {
    boolean linkedToDeath = false;
    final LPCSManager lpcsManager;

    public final ILPCSStatObserver observer;

    public LPCSStatObserver(LPCSManager lpcsManager, ILPCSStatObserver observer) {
        this.lpcsManager = lpcsManager;
        this.observer = observer;
    }

    @Override
    public void binderDied() {
        LogUtil.d("LPCSStatObserver", "binderDied");
        // Cleared before the manager call, because the link to the dead binder no longer holds.
        this.linkedToDeath = false;
        lpcsManager.forgetSyncStat(observer);
    }
}
