/*
 * Service that, on each start request, deletes conversation rows with thread_id below 1 from the
 * mms-sms provider on a worker thread. Each start queues a token, and doWork, synchronized on the
 * service, runs at most one worker at a time. When a worker finishes, it clears isRunning and
 * calls doWork again, so tokens queued meanwhile cause further runs, and the service stops itself
 * once the queue is empty. isServiceRunning checks whether a class name is among up to 30 running
 * services.
 */
package com.lenovo.leos.cloud.sync.sms.task;

import android.app.ActivityManager;
import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class SmsUpdateConversations extends Service {

	private static final String TAG = "SmsUpdateConversations";
	private Queue<Object> queue;

	private boolean isRunning = false;

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		queue = new LinkedList<Object>();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Queues under the same lock doWork holds, so a token cannot be lost while a worker is
		// finishing.
		synchronized (this) {
			queue.add(true);
		}
		doWork();
		return super.onStartCommand(intent, flags, startId);
	}

	private synchronized void doWork() {
		if (!isRunning) {
			// An empty queue with no worker running means every request has been handled, so the
			// service stops.
			if (null != queue.poll()) {
				isRunning = true;
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							updateConversations(getApplicationContext());
						} catch (NoSuchFieldException e) {
							Log.d(TAG, "", e);
						}
						// Taking the lock before clearing the flag keeps a concurrent
						// onStartCommand from starting a second worker.
						synchronized (SmsUpdateConversations.this) {
							isRunning = false;
							doWork();
						}
					}
				}).start();
			} else {
				stopSelf();
			}
		}
	}

	private void updateConversations(Context ctx) throws NoSuchFieldException {
		try {
			Uri conversationUri = Uri.parse("content://mms-sms/conversations");
			ContentResolver resolver = ctx.getContentResolver();
			// Any failure of the delete is swallowed, so the NoSuchFieldException handler in run
			// is never reached from here.
			resolver.delete(conversationUri, "thread_id<1", null);
		} catch (Exception e) {
		}
	}

	public static boolean isServiceRunning(Context mContext, String className) {
		boolean isRunning = false;
		ActivityManager activityManager = (ActivityManager) mContext
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> serviceList = activityManager
				.getRunningServices(30);
		if (serviceList.size() <= 0) {
			return false;
		}
		for (int i = 0; i < serviceList.size(); i++) {
			String serviceclassName = serviceList.get(i).service.getClassName();
			if (serviceclassName.equals(className)) {
				isRunning = true;
				break;
			}
		}
		return isRunning;
	}
}
