/*
 * Runs upload and download tasks on one shared cached thread pool, which creates threads as needed
 * and reuses idle ones. Each method attaches the submitted Future to the task and returns the task
 * in a list for PilotFuture.
 */
package com.lenovo.leos.cloud.sync.disk.pilot.thread;

import com.lenovo.leos.cloud.lcp.file.pilot2.mthread.ThreadTask;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 上传/下载任务调度器
 */
public class TaskExecutor {
	
	private static final TaskExecutor single = new TaskExecutor();
	
	private ExecutorService executorService;
	
	private TaskExecutor() {
		executorService = Executors.newCachedThreadPool();
	}
	
	public static TaskExecutor getInstance() {
		return single;
	}
	
	public final static int WRITE_THEAD_COUNT =1; 
	/**
	 * With WRITE_THEAD_COUNT at 1, the task is submitted once and the list holds it once.
	 */
	public List<ThreadTask> writeObject(Write4FileTask task) {
		List<ThreadTask> tasks = new ArrayList<ThreadTask>(WRITE_THEAD_COUNT);
		for (int i=0; i<WRITE_THEAD_COUNT; i++) {
			task.setFuture(executorService.submit(task));
			tasks.add(task);
		}
		return tasks;
	}

	public final static int READ_THEAD_COUNT =1;
	public List<ThreadTask> readObject(Read4FileTask task) throws IOException{
		List<ThreadTask> tasks = new ArrayList<ThreadTask>(READ_THEAD_COUNT);
		for (int i=0; i<READ_THEAD_COUNT; i++) {
			// setFuture must run here, because isDone, get and cancel on the task all delegate to
			// this future.
			task.setFuture(executorService.submit(task));
			tasks.add(task);
		}
		return tasks;
	}

}
