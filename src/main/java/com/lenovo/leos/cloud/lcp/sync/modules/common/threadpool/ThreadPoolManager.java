/*
 * Holds one lazily built, process-wide XExecutor for background tasks. getExecutor creates it on
 * first use with the current core size, at most five threads, a one-hour keep-alive, an unbounded
 * LinkedBlockingQueue and AbortPolicy. execute and remove both go through that single instance and
 * ignore null tasks.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.common.threadpool;

import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPoolManager {
		
		private static class Holder{
			private final static ThreadPoolManager instance = new ThreadPoolManager();
		}
		
	    private final static int MAX_POOL_SIZE = 5;
	    private final static int KEEP_ALIVE_TIME = 1;
	    private final static TimeUnit UNIT = TimeUnit.HOURS;
	    
	    private int corePoolSize = 3;
	    private volatile XExecutor executor;
	    
	    public static ThreadPoolManager getInstance(){
	    	return Holder.instance;
	    }
	    
	    public XExecutor getExecutor(){
	    	// Double-checked locking on the volatile field builds the executor only once, even
	    	// under concurrent first calls.
	    	if (executor == null) {
				synchronized (ThreadPoolManager.class) {
					if (executor == null) {
						executor = new XExecutor(corePoolSize,
								MAX_POOL_SIZE, KEEP_ALIVE_TIME,
								UNIT, 
								new LinkedBlockingQueue<Runnable>(),
								Executors.defaultThreadFactory(),
								new ThreadPoolExecutor.AbortPolicy());
					}
				}
			}
			return executor;
	    }
	    
	    public void setCorePoolSize(int p){
	    	if(p <=0){
	    		p = 1;
	    	}
	    	
	    	// Clamped to 1..5; for example, 0 becomes 1 and 8 becomes 5. The value only matters if
	    	// set before getExecutor first runs.
	    	corePoolSize = p > MAX_POOL_SIZE ? MAX_POOL_SIZE : p;
	    }
	    
	    public void execute(Runnable r){
	    	if(r != null){
	    		getExecutor().execute(r);
	    	}
	    }
	    
	    public void remove(Runnable r){
	    	if(r != null){
	    		getExecutor().remove(r);
	    	}
	    }
	
}
