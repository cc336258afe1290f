/*
 * Wraps a Runnable so it can be started like a thread: start hands this object to LeRunnable with
 * the argument 2, and run forwards to the wrapped target when there is one. The class also builds
 * a shared static thread pool sized from the processor count.
 */
package com.lenovo.base.lib.ex;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ThreadSimEx implements Runnable {

	/**
	 * The pool's core size is the processor count and its maximum is twice that.
	 */
	static int NUMBER_OF_CORES = Runtime.getRuntime().availableProcessors();
	static int KEEP_ALIVE_TIME = 5;
	static TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.SECONDS;
	private static final ThreadFactory sThreadFactory = new ThreadFactory() {
		private final AtomicInteger mCount = new AtomicInteger(1);

		public Thread newThread(Runnable r) {
			// The counter is shared by every thread this factory makes, so names run
			// ThreadSimEx_#1, ThreadSimEx_#2 and so on.
			return new Thread(r, "ThreadSimEx_#" + mCount.getAndIncrement());
		}
	};
	static BlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<Runnable>();
	/**
	 * With an unbounded LinkedBlockingQueue, ThreadPoolExecutor queues tasks once the core threads
	 * are busy and does not create threads beyond NUMBER_OF_CORES, so the maximum and the
	 * five-second keep-alive only matter for threads above core.
	 */
	static ExecutorService executorService = new ThreadPoolExecutor(NUMBER_OF_CORES, NUMBER_OF_CORES * 2,
			KEEP_ALIVE_TIME, KEEP_ALIVE_TIME_UNIT, taskQueue, sThreadFactory);

	private volatile String name = "ThreadSimEx";
	private Runnable target = null;
	private volatile String callingClass = "NOClass";

	public ThreadSimEx() {
	}

	public ThreadSimEx(Runnable target) {
		this.name = this.name;
		this.target = target;
	}

	public ThreadSimEx(Runnable target, String name) {
		this.name = name;
		this.target = target;
	}

	public ThreadSimEx(String name, Runnable target) {
		this.name = name;
		this.target = target;
	}

	public void start() {
		new LeRunnable(this).start(2);
	}

	@Override
	public void run() {
		// A null target, as the no-argument constructor leaves it, makes run do nothing.
		if (target != null) {
			target.run();
		}
	}
}
