package com.lenovo.leos.cloud.lcp.sync.modules.common.threadpool;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The pool ThreadPoolManager hands out: a ThreadPoolExecutor whose core threads also time out, so
 * an idle pool gives its threads back.
 */
public class XExecutor extends ThreadPoolExecutor {

	public XExecutor(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit,
			BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory, RejectedExecutionHandler handler) {
		super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory, handler);
		allowCoreThreadTimeOut(true);
	}
}
