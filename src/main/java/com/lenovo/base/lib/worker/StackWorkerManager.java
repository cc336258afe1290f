/*
 * Reuses the queue pool but runs the newest pending command first. Pushing a Runnable that is
 * already pending moves it to the top instead of adding it twice, and pushing one that is
 * currently running is ignored.
 */
package com.lenovo.base.lib.worker;

public class StackWorkerManager extends QueueWorkerManager {
	protected void pushCmd(Runnable pushCmd) {
		if (pushCmd != null) {
			synchronized(pendingCommands) {
				if (pendingCommands.contains(pushCmd)) {
					if (!runningCommands.contains(pushCmd)) {
						// Moving an entry keeps the pending count the same, so no new permit is
						// released.
						pendingCommands.remove(pushCmd);
						pendingCommands.addLast(pushCmd);
					}
				} else if (!runningCommands.contains(pushCmd)) {
					pendingCommands.addLast(pushCmd);
					// limitation
					if (cmdLimitation > 0 && pendingCommands.size() + runningCommands.size() > cmdLimitation) {
						// When full, the oldest entry at the bottom of the stack is evicted.
						pendingCommands.removeFirst();
					}
					snapLock.release();
				}
			}
		}
	}
	
	protected Runnable popCmd() {
		Runnable ret = null;
		synchronized(pendingCommands) {
			if (pendingCommands.size() > 0) {
				ret = pendingCommands.removeLast();
				runningCommands.add(ret);
			}
		}
		return ret;
	}
	
	@Override
	protected void enqueueCmd(Runnable runn) {
		pushCmd(runn);
	}
	
	@Override
	protected Runnable dequeueCmd() {
		return popCmd();
	}
}
