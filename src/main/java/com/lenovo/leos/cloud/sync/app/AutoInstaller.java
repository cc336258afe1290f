/*
 * Queues app package files by package name and installs them one at a time from a background
 * "InstallWatcher" thread. addPackage records the file and starts the worker if none is alive. run
 * takes the single semaphore permit before each install, then hands the install to the UI thread.
 * The permit comes back when update or onInstalled reports the package now installing, or the
 * worker moves on after a 30 second wait. destroy sets the stop flag and releases the permit so a
 * waiting worker can leave; the worker also exits once the queue is empty.
 */
package com.lenovo.leos.cloud.sync.app;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.sync.app.utils.Installer;

import java.io.File;
import java.lang.Thread.State;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class AutoInstaller implements Runnable, Observer {
	
	/**
	 * One permit means at most one install is outstanding. It is released by onInstalled, by a
	 * skipped file, by an interrupt or by destroy; tryAcquire's result is not checked, so a
	 * timeout also lets the next install start.
	 */
	private Semaphore semaphore = new Semaphore(1);
	private Map<String, File> waitInstalls = new ConcurrentHashMap<String, File>();
	private Thread thread;
	private Activity mContext;
	private boolean stopInstall = false;
	private String installing;
	private File installFile;
	private int times = 0;

	public AutoInstaller(Activity context){
		init(context);
	}
	
	void init(Activity context){
		mContext = context;
	}
	
	public void destroy(){
		try {
			if(thread != null && thread.getState() != State.TERMINATED){
				stopInstall = true;
			}
			semaphore.release();
		} catch (Exception e) {		
			e.printStackTrace();
		}
	}
	
	@Override
	public void update(Observable observable, Object data) {
		String[] data1 = (String[])data;
		if(data1 != null && data1.length == 2){
			onInstalled(data1[1]);
		}
	}
	
	public void addPackage(String packageName, String appPath){
		addPackage(packageName, new File(appPath));
	}
	
	public synchronized void addPackage(String packageName, File file){
		// A second request for a queued package keeps the first file.
		if(!waitInstalls.containsKey(packageName)){
			waitInstalls.put(packageName, file);
		}
		if(waitInstalls.size() > 0){
			String threadName = "InstallWatcher";
			if(thread == null){
				thread = new Thread(this, threadName);
				thread.start();
			}else{
				State state = thread.getState();
				// A terminated Thread cannot be started again, so a fresh one replaces it.
				if(state == State.TERMINATED){
					thread = new Thread(this, threadName);
					thread.start();
				}else{
					Log.d(thread.getName(), "state: " + state.name());
				}
			}
		}
	}
	
	public void onInstalled(String packageName){
		// Only a report for the package currently installing frees the permit; reports for any
		// other package are ignored.
		if(TextUtils.equals(installing, packageName)){
			installing = null;
			installFile = null;
			semaphore.release();
		}
	}

	@Override
	public void run() {
		while(!isDone()){
			Set<String> waitKeys = waitInstalls.keySet();
			for(String key : waitKeys){
				try {
					// Wait until the previous install finished or timed out
					semaphore.tryAcquire(30, TimeUnit.SECONDS);
					if(stopInstall) break;
					// installFile still set here means the previous install never reported back
					// before the acquire timed out.
					if(installFile != null){
						Log.w("AutoInstaller", "Install time out: " + installing);
					}
					installing = key;
					installFile = waitInstalls.remove(key);
					// Waits one second before each install once an install has been launched.
					if(times > 0) Thread.sleep(1000);
					if(installFile != null && installFile.exists() && installFile.isFile()){
						final File file = installFile;
						mContext.runOnUiThread(new Runnable() {
							public void run() {
								times++;
								Installer.install(mContext, file, true);
							}
						});
					}else{
						// A missing or non-regular file is dropped and the permit returned at
						// once, so the next key does not wait 30 seconds.
						installFile = null;
						semaphore.release();
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
					semaphore.release();
				}					
			}
		}
	}

	private synchronized boolean isDone(){
		if(stopInstall || waitInstalls.isEmpty()){
			// Clearing the field under the same lock as addPackage lets a later call start a new
			// worker.
			if(thread == Thread.currentThread()) thread = null;
			return true;
		}
		return false;
	}
}
