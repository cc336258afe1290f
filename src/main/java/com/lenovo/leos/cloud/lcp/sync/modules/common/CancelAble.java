package com.lenovo.leos.cloud.lcp.sync.modules.common;

/**
 * Something long-running that loops over data can ask whether it should stop.
 */
public interface CancelAble {

	boolean isCancelled();
}
