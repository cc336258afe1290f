/*
 * Lists operation states, each tied to a fixed int code in its public value field.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.app;

public enum OperateStatus {
    WATTING(0),
    DOING(1),
    DONE(2),
    ERROR(3),
    UPDATE(4),
    INSTALLED(5),
    CANCELED(6),
    INSTALLING(7);
    public final int value;
    OperateStatus(int value){
        this.value = value;
    }
}
