/*
 * Runs posted Runnables on one HandlerThread that is started on first use. With a positive count
 * it keeps a deque of wrapped tasks holding at most that many, dropping the oldest when full. A
 * finished task hands off to the newest one still waiting. The instance monitor guards thread
 * creation, the deque and its posted flags. The optional uncaught-exception handler can rebuild
 * the thread after a crash.
 */
package com.lenovo.base.lib.util;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

import com.lenovo.base.lib.LogHelper;

import java.util.concurrent.LinkedBlockingDeque;

public class HandlerDeputy {

	final static String TAG = "HandlerDeputy";

	private String workerName;
	private int workerPriority = 0;

	boolean wantRestart = false;
	boolean wantHandleUncaughtEx = false;

	class CountedRunnerWrap implements Runnable {
		Runnable runer = null;
		/**
		 * Set once the wrap has been handed to the handler, so completion and cancel do not post
		 * the same wrap again.
		 */
		boolean posted = false;

		public CountedRunnerWrap(Runnable runer) {
			this.runer = runer;
		}

		@Override
		public void run() {
			try {
				if (null != runer) {
					runer.run();
				}
			} catch (Exception e) {
				LogHelper.d("err counted runner wrap", e);
			} finally {
				// After each run the wrap removes itself from the deque and posts the newest wrap
				// not yet posted, which keeps the chain going. It locks the outer instance because
				// handle and cancel change the same deque.
				synchronized (HandlerDeputy.this) {
					if (runnerCount > 0) {
						countedRunners.remove(this);
						// execute the last
						CountedRunnerWrap last = countedRunners.peekLast();
						if (last != null && !last.posted) {
							last.posted = true;
							handler().post(last);
						}
						// trim
						if (countedRunners.size() > runnerCount) {
							countedRunners.pollFirst();
						}
					}
				}
			}
		}
	}

	private HandlerThread worker;
	private volatile Handler workerHand;

	private LinkedBlockingDeque<CountedRunnerWrap> countedRunners = new LinkedBlockingDeque<CountedRunnerWrap>();
	/**
	 * if you checked count, the later one wrap will replace the previous one.
	 * beyond the limit, the earliest will be discarded.
	 */
	private volatile int runnerCount = 0;

	public HandlerDeputy(int count, String workerName) {
		this.workerName = workerName;
		runnerCount = count;
	}

	public HandlerDeputy(String workerName, int priority) {
		this.workerName = workerName;
		workerPriority = priority;
	}

	public HandlerDeputy(String workerName) {
		this.workerName = workerName;
	}

	/**
	 * Restart forces uncaught handling on, because only the installed handler performs the
	 * rebuild.
	 */
	public HandlerDeputy(String workerName, boolean uncaught, boolean restart) {
		this.workerName = workerName;
		this.wantRestart = restart;
		wantHandleUncaughtEx = uncaught;
		if (restart) {
			wantHandleUncaughtEx = true;
		}
	}

	public Handler handler() {
		// Double-checked creation: workerHand is volatile, so other threads see the fully built
		// handler. A priority of 0 selects HandlerThread's default constructor.
		if (null == workerHand) {
			synchronized (this) {
				if (null == workerHand) {
					if (workerPriority == 0) {
						worker = new HandlerThread(workerName);
					} else {
						worker = new HandlerThread(workerName, workerPriority);
					}

					if (wantHandleUncaughtEx) {
						handleUncaughtException(worker);
					}
					worker.start();
					workerHand = new Handler(worker.getLooper());
				}
			}
		}
		return workerHand;
	}

	public synchronized boolean handle(Runnable r) {
		if (runnerCount > 0) {
			// when only one need be done, use the last one. so we replace
			// the previous one.
			CountedRunnerWrap wrap = new CountedRunnerWrap(r);
			countedRunners.add(wrap);
			// trim
			if (countedRunners.size() > runnerCount)
				countedRunners.pollFirst();

			// Example with count 2: handle(a) posts a. handle(b) makes [a,b] and returns true
			// without posting. handle(c) trims the deque to [b,c]. When a finishes it posts c, the
			// newest, and b runs after c finishes.
			if (countedRunners.size() > 1) {
				return true;
			} else {
				// only one, so do submit it
				wrap.posted = true;
				return (handler().post(wrap));
			}
		} else {
			return handler().post(r);
		}
	}

	/**
	 * Delayed posts bypass the counted deque even when a count is set.
	 */
	public boolean handleDelayed(Runnable r, long delay) {
		return handler().postDelayed(r, delay);
	}

	public boolean handleDelay(long delay, Runnable r) {
		return handleDelayed(r, delay);
	}

	public void cancel(Runnable r) {
		handler().removeCallbacks(r);
		countedRunners.remove(r);
		synchronized (this) {
			// Wraps holding r are removed and their callbacks cleared. If no remaining wrap is
			// marked posted, the newest one is posted so the queue does not stall.
			boolean anyPosted = false;
			for (CountedRunnerWrap w : countedRunners) {
				if (w.runer == r) {
					countedRunners.remove(w);
					handler().removeCallbacks(w);
				} else if (w.posted) {
					anyPosted = true;
				}
			}
			CountedRunnerWrap last = countedRunners.peekLast();
			if (!anyPosted && last != null) {
				last.posted = true;
				handler().post(last);
			}
		}
	}

	public synchronized void stop() {
		if (worker != null) {
			if (android.os.Build.VERSION.SDK_INT >= 18) {
				worker.quitSafely();
			} else {
				worker.quit();
			}
		}

	}

	private void handleUncaughtException(HandlerThread fromThread) {
		fromThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread thread, Throwable ex) {
				LogHelper.e(TAG,
						"uncaughtException:" + thread.toString(), ex);

				// Quits the crashed looper, clears the handler and calls handler(), which starts a
				// fresh thread with the same name and priority and installs this handler again.
				if (wantRestart && thread instanceof HandlerThread) {
					HandlerThread handle = (HandlerThread) thread;
					handle.quit();
					synchronized (HandlerDeputy.this) {
						workerHand = null;
						handler();
					}
				}
			}
		});
	}
}
