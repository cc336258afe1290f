/*
 * Lists app states, each with a fixed int code read through value(); only NOT_EXISTS is negative.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.app;

public enum Status {
    NOT_EXISTS(-1),
    EXISTS(0),
    BACKUPED(1),
    NEW_VERSION(2),
    //可以安装
    NOT_INSTALL(3),
    INSTALLED(4),
    NOT_COMPATIBLE(5);

    private int value;

    Status(int value) {
        this.value = value;
    }

    public int value() {
        return this.value;
    }
}
