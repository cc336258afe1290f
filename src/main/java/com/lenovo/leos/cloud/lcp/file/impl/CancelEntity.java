package com.lenovo.leos.cloud.lcp.file.impl;

import com.lenovo.leos.cloud.lcp.file.pilot2.PilotFuture;

/**
 * 一个传输任务的取消状态，以及正在进行的 pilot 传输（取消时一并取消）。
 */
public class CancelEntity {
    private volatile boolean cancel = false;
    private volatile PilotFuture pilotFuture;

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public PilotFuture getPilotFuture() {
        return pilotFuture;
    }

    public void setPilotFuture(PilotFuture pilotFuture) {
        this.pilotFuture = pilotFuture;
    }
}
