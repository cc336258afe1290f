package com.lenovo.leos.cloud.sync.app;

/**
 * OnSurroundListener that ignores every event, so a task listens only to those it overrides
 * (the app transfers take only the progress).
 */
public class OnSurroundListenerAdapter implements AsyncTaskExecuter.OnSurroundListener<Integer> {

	@Override
	public void before(Object object) {
	}

	@Override
	public void after(Object object) {
	}

	@Override
	public void onProgressUpdate(Integer... progress) {
	}

	@Override
	public void onCancelled(Object object) {
	}

	@Override
	public void onAbort() {
	}
}
