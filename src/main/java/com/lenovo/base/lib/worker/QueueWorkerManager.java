/*
 * Runs submitted Runnables on a pool of worker threads in first-in, first-out order. issue appends
 * to pendingCommands and releases a snapLock permit. Each Worker waits up to snapSeconds for a
 * permit, then calls workChance, which moves the head command to runningCommands, runs it and
 * removes it. pendingCommands is also the lock that guards runningCommands. While pausing is set,
 * workers wait on pauseLock in pauseMillis slices until resumeWork wakes them, and subclasses can
 * change the order through enqueueCmd and dequeueCmd or the thread type through newWorker.
 */
package com.lenovo.base.lib.worker;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class QueueWorkerManager {
	protected List<IWorker> workers = new ArrayList<IWorker>();
	/**
	 * One permit per issued command wakes an idle worker; because workChance also runs after a
	 * timed-out wait, queued commands are picked up by polling as well.
	 */
	protected Semaphore snapLock = new Semaphore(0);
	protected Object pauseLock = new Object();
	protected boolean working = false;
	boolean pausing = false;
	/**
	 * Caps pending plus running commands; a value of 0 or less turns the cap off.
	 */
	protected int cmdLimitation = 2048;
	protected int snapSeconds = 10;
	protected int pauseMillis = 5000;
	
	protected LinkedList<Runnable> pendingCommands = new LinkedList<Runnable>();
	protected LinkedList<Runnable> runningCommands = new LinkedList<Runnable>();
	
	public boolean isWorking() {
		return working;
	}
	
	/**
	 * 
	 * @param count  0 for no limit
	 */
	public void setCmdsLimitation(int count) {
		cmdLimitation = count;
	}
	
	public void setSnapSeconds(int seconds) {
		snapSeconds = seconds;
	}
	
	/**
	 * Only queued commands are dropped, and running ones finish. Permits already released stay, so
	 * workers later wake to an empty queue and do nothing.
	 */
	public void clearCommands() {
		synchronized(pendingCommands) {
			pendingCommands.clear();
		}
	}
	
	public void issue(Runnable runn) {
		enqueueCmd(runn);
	}
	
	public void startWorking(int numberOfWorkers) {
		doStartWorking(numberOfWorkers);
	}
	
	public void stopWorking() {
		doStopWorking();
	}
	
	/**
	 * Checked only at the top of each worker loop, so a worker already inside tryAcquire can still
	 * start one more command after this call.
	 */
	public void pauseWork() {
		pausing = true;
	}
	
	public void resumeWork() {
		pausing = false;
		synchronized(pauseLock) {
			pauseLock.notifyAll();
		}
	}
	
	protected void enqueueCmd(Runnable runn) {
		if (runn != null) {
			synchronized(pendingCommands) {
				pendingCommands.addLast(runn);
				// limitation
				if (cmdLimitation > 0 && pendingCommands.size() + runningCommands.size() > cmdLimitation) {
					pendingCommands.removeFirst();
				}
			}
			snapLock.release();
		}
	}
	
	protected Runnable dequeueCmd() {
		Runnable ret = null;
		synchronized(pendingCommands) {
			if (pendingCommands.size() > 0) {
				ret = pendingCommands.removeFirst();
				runningCommands.add(ret);
			}
		}
		return ret;
	}
	
	protected boolean hasMoreCmds() {
		return pendingCommands.size() > 0;
	}
	
	protected void doneCmd(Runnable done) {
		if (done != null) {
			synchronized(pendingCommands) {
				runningCommands.remove(done);
			}
		}
	}
	
	/**
	 * A start while already working is ignored; zero workers still marks the pool as working.
	 */
	protected synchronized void doStartWorking(int numberOfWorkers) {
		if (working) {
			return;
		}
		working = true;	
		pausing = false;
		for (int i=0; i<numberOfWorkers; i++) {
			IWorker worker = newWorker("Q.worker." + i);
			worker.startWork();
			workers.add(worker);		
		}
	}
	
	/**
	 * stopWork only clears a flag, so each thread exits after its current wait of up to
	 * snapSeconds or its current command. The queue is kept for a later start.
	 */
	protected synchronized void doStopWorking() {
		if (workers != null) {
			for (IWorker w : workers) {
				w.stopWork();
			}
			workers.clear();
		}
		working = false;
	}
	
	protected IWorker newWorker(String name) {
		return new Worker(name);
	}
	
	/**
	 * An exception from the command is printed and does not end the worker; the finally block
	 * removes the command from runningCommands so it no longer counts toward the cap.
	 */
	protected void workChance(boolean snapLocked) {
		Runnable runn = dequeueCmd();
		if (runn != null) {
			try {
				runn.run();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				doneCmd(runn);
			}
		}
	}
	
	public interface IWorker {
		void startWork();
		void stopWork();
	}
	
	class Worker extends Thread implements IWorker {
		volatile boolean running = true;
		
		public Worker(String name) {
			super(name);
		}
		
		@Override
		public void run() {
			while(running) {
				boolean snapLocked = false ;
				if (pausing) {
					synchronized (pauseLock) {
						try {
							// The timed wait lets a worker notice a missed notify or a stopWork
							// within pauseMillis.
							pauseLock.wait(pauseMillis);
						} catch (InterruptedException e) {
						}
					}
					continue;
				}
				try {
					snapLocked = snapLock.tryAcquire(snapSeconds, TimeUnit.SECONDS);
				} catch (InterruptedException e) {
				}
				workChance(snapLocked);
			}
		}
		
		@Override
		public void stopWork() {
			running = false;
		}
		
		@Override
		public void startWork() {
			// A new Thread inherits daemon status and priority from its creator, so both are
			// reset; as non-daemon threads, workers keep the JVM alive until they are stopped.
			if (isDaemon()) {
				setDaemon(false);
			}
			if (getPriority() != Thread.NORM_PRIORITY) {
				setPriority(Thread.NORM_PRIORITY);
			}
			start();
		}

	}
}
