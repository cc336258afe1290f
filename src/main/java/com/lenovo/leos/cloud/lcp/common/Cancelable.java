package com.lenovo.leos.cloud.lcp.common;

public interface Cancelable {
    void cancel();

    void cancel(boolean mayInterruptIfRunning);
}
