/*
 * Decides once per process whether a root shell works, caches the answer in the static isRoot, and
 * runs commands through the first usable shell. tryRoot probes the shells on a one-thread executor
 * with a ten-second limit. It then ensures a busybox binary with mode 755 sits in the app's files
 * directory. While isRoot is null, getShell returns null and the run methods return null or false;
 * initRoot starts detection on a background thread.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.root;

import android.content.Context;
import android.os.Looper;

import com.lenovo.leos.cloud.lcp.common.util.IOUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class RootUtils {
	private static final String TAG = "RootUtils";
	/**
	 * Volatile so the unlocked first check in getInstance sees a fully built instance published by
	 * another thread.
	 */
	private static volatile RootUtils root = null;
	private static RootShell rootShell;
	private static LenovoShell lenovoShell;
	private static final int BUFFER_CACHE = 1024;
	
	/**
	 * Null means undecided; tryRoot sets it to true or false and nothing sets it back to null, so
	 * the first result holds until the process ends.
	 */
	private static Boolean isRoot = null;
	private boolean tryingRoot = false;
	private boolean inited = false;
	
	private RootUtils(Context context) {
		rootShell = new RootShell();
		lenovoShell = new LenovoShell();
		lenovoShell.setGaldevioContext(context);
	}

	public static RootUtils getInstance() {
		if (root == null) {
			synchronized (RootUtils.class) {
				if (root == null) {
					Context context = ContextUtil.getContext().getApplicationContext();
					root = new RootUtils(context);
				}
			}
		}
		return root;
	}

	public synchronized ShellInterface getShell() {
		// Both null and false give no shell, so commands run only after detection has succeeded.
		if (isRoot==null||!isRoot)
			return null;
		if (lenovoShell.shellUsable())
			return lenovoShell;
		if (rootShell.shellUsable())
			return rootShell;
		return null;
	}

	private boolean doRoot(){
		try{
			boolean ret = lenovoShell.shellUsable(); //初始化lenovo shell
			return (ret|| rootShell.shellUsable()); //初始化su shell
		}catch(Exception e){
			LogUtil.e(e);
			return false;
		}
	}
	
	public synchronized boolean isRootRunning(){
		LogUtil.i(TAG, "isRootRunning:"+(isRoot==null));
		return (isRoot==null);
	}
	
	public synchronized boolean isRooted(){
		if(isRoot==null){
			// On the main thread an undecided state returns false without caching it, so this call
			// never blocks the main thread on the probe and a later background call can still
			// detect.
			if(Looper.myLooper()==Looper.getMainLooper()){
				LogUtil.i(TAG, "isRooted:isRoot=null,mainLooper!");
				return false;
			}
			return tryRoot();
		}
		return isRoot;
	}	
	public boolean isInitialized(){
		return inited;
	}
	public void initRoot(){
		// Set before the thread starts, so isInitialized reports true even while detection is
		// still pending.
		inited = true;
		new Thread(new Runnable(){
			@Override
			public void run() {
				tryRoot();
			}}).start();
	}
	public synchronized boolean isTryingRoot(){
		return tryingRoot;
	}
	private synchronized boolean tryRoot(){
		tryingRoot = true;
		try{
			// Later calls return the cached answer; because the method is synchronized on the
			// singleton, a concurrent caller waits for the first probe and then takes this branch.
			if(isRoot!=null){
				LogUtil.i(TAG, "tryRoot:isRoot="+isRoot);
				return isRoot;
			}
			LogUtil.i(TAG, "tryRoot start:isRoot=null");
			ExecutorService exec = Executors.newFixedThreadPool(1);  	   
			Future<Boolean> task  = exec.submit(new TryRootThread()); //获取Future对象  
			try {  
				isRoot = task.get(10000, TimeUnit.MILLISECONDS); //设置10秒内必须完成
			} catch (InterruptedException e) {
				LogUtil.w(e);
				isRoot = false;
			} catch (ExecutionException e) {
				LogUtil.w(e);
				isRoot = false;
			} catch (TimeoutException e) {  
				task.cancel(true); 
				LogUtil.i(TAG, "tryRoot:time out!");
				isRoot = false;
			} finally{
				exec.shutdown();
				// Covers any path that leaves isRoot unset, such as an unchecked exception from
				// get, so it is never null after this block.
				isRoot = isRoot==null ? false : isRoot;
			}
			// isRoot must already be true here, because the chmod goes through getShell, which
			// returns null otherwise; only an IOException from the copy or chmod turns the result
			// back to false.
			if(isRoot)//检测busybox
				try {
					checkIfBusyboxExists(ContextUtil.getContext());
				} catch (IOException e) {
					LogUtil.i(TAG, "tryRoot:checkIfBusyboxExists failed!");
					isRoot =  false;
				}
			LogUtil.i(TAG, "tryRoot end:isRoot="+isRoot);
		}finally{
			tryingRoot = false;
		}
		return isRoot;
	}
	
	/*
	 *检测系统中是否有busybox
	 */
	public void checkIfBusyboxExists(Context context) throws IOException {
			String[] filenames = context.fileList();
			boolean flag = false;
			for (String name : filenames) {
				if (name.equals("busybox")) {
					flag = true;
					break;
				}
			}
			if (!flag) {
				prepareBusybox(context);
			} else {
				changeBusyboxPermission(context);
			}
	}
	/*
	 * 将busybox的权限改为755
	 */
	private void changeBusyboxPermission(Context context) throws IOException {
		String pathBusybox = context.getFilesDir() + "/" + "busybox";
		String command = "chmod 755 " + pathBusybox;
		getInstance().runRootCommand(command);
	}
	/*
	 * 将busybox从assets复制到应用文件目录中，并赋予755权限
	 */
	private void prepareBusybox(Context context) throws IOException {
		try {
			InputStream in = context.getAssets().open("busybox");

			FileOutputStream fos = context.openFileOutput("busybox",
					Context.MODE_PRIVATE);
			byte[] buffer = new byte[BUFFER_CACHE];
			int read;
			try {
				while ((read = in.read(buffer)) > 0) {
					fos.write(buffer, 0, read);
				}
			} finally {
				IOUtil.close(in, fos);
			}
			changeBusyboxPermission(context);
		} catch (IOException e) {
			LogUtil.w(TAG, e);
			String pathBusybox = context.getFilesDir() + "/" + "busybox";
			File df = new File(pathBusybox);
			// The partial copy is removed so the next check finds no busybox and copies it again;
			// the exception is rethrown to tryRoot.
			if (!df.delete()) {
				LogUtil.d(TAG, "delete file fail,path:" + pathBusybox);
			}
			throw e;
		}
	}
	
	/**
	 * Returns the shell's standard output lines, or null when no shell is usable or runWaitFor
	 * gives null.
	 */
	public String[] runRootCommandForResult(String command) throws IOException {
		ShellInterface shell = getShell();
		if(shell!=null){
			CommandResult ret = shell.runWaitFor(command);
			if(ret!=null)
				return ret.getStandardOutput();
		}
		return null;
	}
	
	public boolean runRootCommand(String command) throws IOException {
		ShellInterface shell = getShell();
		if(shell!=null){
			CommandResult ret = shell.runWaitFor(command);
			if(ret!=null)
				return ret.success();
		}
		return false;
	}
	
	public boolean runRootCommands(List<String> commands) throws IOException {
		ShellInterface shell = getShell();
		if(shell!=null){
			CommandResult ret = shell.runWaitFor(commands);
			if(ret!=null)
				return ret.success();
		}
		return false;
	}
	
	/**
	 * Inner class so call can reach the instance's doRoot, which catches every exception and
	 * returns false.
	 */
	class TryRootThread implements Callable<Boolean>{

		@Override
		public Boolean call() {
			return doRoot();
		}
		
	}
}
