/*
 * Starts the worker tasks of a multi-threaded transfer on one cached thread pool held by a
 * process-wide singleton. Each call builds as many tasks as the odometer's thread count and gives
 * every task the same odometer, assistant and pipe, so the tasks share one set of pending ranges.
 * It submits them and returns the list, so the caller can wait on each task or cancel it. A cached
 * pool starts a new thread whenever none is idle, so tasks do not queue behind one another.
 */
package com.lenovo.leos.cloud.lcp.file.pilot2.mthread;

import com.lenovo.leos.cloud.lcp.file.pilot2.pipe.InputPipe;
import com.lenovo.leos.cloud.lcp.file.pilot2.pipe.OutputPipe;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * 多线程读写任务执行器
 */
public class MultiTaskExecutor{
    public static final int READ_THEAD_COUNT = 3;
	private static final MultiTaskExecutor single = new MultiTaskExecutor();
	private ExecutorService executorService;

	private MultiTaskExecutor() {
		this.executorService = Executors.newCachedThreadPool();
	}

	public static MultiTaskExecutor getInstance() {
		return single;
	}

	public List<ThreadTask> writeObject(InputPipe inputPipe,
			TaskAssistant taskAssitant, WriteOdometer odometer) {
			int threadCount = odometer.getThreadCount();
			List<ThreadTask> taskList = new ArrayList<ThreadTask>(threadCount);
			for(int ix=0; ix<threadCount; ix++){
				WriteTask writeTask = new WriteTask(taskAssitant,odometer,inputPipe);
				writeTask.setFuture(executorService.submit(writeTask));
				taskList.add(writeTask);
			}
			return taskList;
	}

    public List<ThreadTask> readObject(OutputPipe<Serializable> outputPipe,
            TaskAssistant taskAssitant) throws IOException {
        return readObject(outputPipe, taskAssitant, true);
    }

    public List<ThreadTask> readObject(OutputPipe<Serializable> outputPipe, TaskAssistant taskAssitant, boolean needConfirmOdometer)
			throws IOException {
		// With confirmation the pipe is asked for an odometer sized for READ_THEAD_COUNT threads,
		// otherwise for one thread; the task count is then read back from the returned odometer
		// rather than taken from that argument.
		ReadOdometer odometer = outputPipe.loadOdometer(needConfirmOdometer ? READ_THEAD_COUNT : 1);
		int threadCount = odometer.getThreadCount();
		List<ThreadTask> taskList = new ArrayList<ThreadTask>(threadCount);
		for(int ix=0; ix<threadCount; ix++){
			ReadTask readTask = new ReadTask(taskAssitant,odometer,outputPipe);
			Future<String> future = executorService.submit(readTask);
			// ReadTask's isDone, get and cancel all delegate to this future.
			readTask.setFuture(future);
			taskList.add(readTask);
		}
		return taskList;
	}

}
