/*
 * Schedules icon loads for cloud app entries, with at most two running at once. addExecutor wraps
 * an app in a DownloadExecute and pushes it on a shared stack unless the same package is already
 * queued or downloading, then runIt makes sure the worker thread is alive. The worker takes a
 * semaphore permit per task and hands the task to AsyncTaskExecuter. The task's exetuce reads the
 * icon from disk or downloads it, and in its finally block returns the permit and clears the name
 * from the downloading list. onUpdateUI then caches the bitmap and updates an ImageView, a
 * ListView through the handler, or the list item through an ID_ICON_UPDATE message. clean stops
 * the worker and empties both lists.
 */
package com.lenovo.leos.cloud.sync.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.lenovo.leos.cloud.sync.app.content.CloudAppInfo;
import com.lenovo.leos.cloud.sync.app.layout.ListItem;
import com.lenovo.leos.cloud.sync.app.utils.Lists;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.Semaphore;

public class IconDownloadManager {
	
	private static Thread thread;
	/**
	 * Tasks are popped last-in first-out, so the newest request is served first.
	 */
	private static Stack<DownloadExecute<? extends View>> waitExecutors = new Stack<DownloadExecute<? extends View>>();
	private static List<String> downloading = Lists.newList();
	/**
	 * Two permits cap the number of concurrent loads at two.
	 */
	private static Semaphore semaphore = new Semaphore(2);
	private static boolean started = false;
	
	static class InvokeThread extends Thread{		
		
		public InvokeThread() {
			super("IconCacheCaller");
		}

		public void run() {
			started = true;
			// The worker stays alive while started is true, polling every 300 ms even when the
			// stack is empty.
			while(started){
				try {
					while(!waitExecutors.isEmpty()){
						semaphore.acquire();
						// The stack may have been emptied while this thread waited for a permit,
						// so the permit is handed back.
						if(waitExecutors.isEmpty()){
							semaphore.release();
							break;
						}
						DownloadExecute<? extends View> pop = waitExecutors.pop();
						if(pop != null){
							// Recording the name before execution makes addExecutor reject
							// duplicates while the load runs.
							downloading.add(pop.name);
							AsyncTaskExecuter.execute(pop.ctx, pop);
						}else{
							semaphore.release();
						}
					}
					Thread.sleep(300);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}		
	}

	public static void clean(){
		started = false;
		// The interrupt lets a thread blocked in acquire return and see started set to false.
		Thread current = thread;
		if (current != null) {
			current.interrupt();
		}
		downloading.clear();
        waitExecutors.clear();
	}
	
	public static void addExecutor(Context ctx, ListItem app, Handler handler) {
		CloudAppInfo item = (CloudAppInfo) app;
		String name = item.getPackageName();
		DownloadExecute<View> excuter = new DownloadExecute<View>(ctx, app,
				null, handler);
		// contains relies on DownloadExecute.equals, which compares only package names.
		if (!waitExecutors.contains(excuter) && !downloading.contains(name)) {
			keep(15);
			waitExecutors.push(excuter);
			runIt();
		}
	}

	private static void keep(int size) {
		try {
			// Removes entries from index size upward before a push; any exception is ignored.
			for (int i = size; i < waitExecutors.size(); i++) {
				waitExecutors.remove(i);
			}
		} catch (Exception e) {
		}

	}

	public static synchronized void addExecutor(Context ctx, CloudAppInfo app,
			View view, Handler handler) {
		if (ctx != null) {
			// The application context is stored instead of the caller's context.
			ctx = ctx.getApplicationContext();
		} else {
			ctx = view.getContext().getApplicationContext();
		}
		if (ctx != null) {
			String name = app.getPackageName();
			DownloadExecute<View> excuter = new DownloadExecute<View>(ctx, app,
					view, handler);
			if (!waitExecutors.contains(excuter) && !downloading.contains(name)) {
				keep(15);
				waitExecutors.push(excuter);
				runIt();
			}
		}
	}

	static synchronized void runIt() {
		// A new worker is created only when none exists or the previous one has terminated.
		if (waitExecutors.size() > 0 && (thread == null || thread.getState() == Thread.State.TERMINATED)) {
			thread = new InvokeThread();
			thread.start();
		}
	}
	
	static class DownloadExecute<T> extends AsyncTaskExecuter.HttpExecute<Bitmap>{
		
		private String name;
		private CloudAppInfo app;
		private Context ctx;
		private T view;
		private ListItem item;
		private Handler handler;
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((name == null) ? 0 : name.hashCode());
			return result;
		}
		@SuppressWarnings("unchecked")
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if(obj instanceof String){
				return TextUtils.equals(name, (String)obj);
			}else if (getClass() != obj.getClass())
				return false;
			DownloadExecute<T> other = (DownloadExecute<T>) obj;
			if (name == null) {
				if (other.name != null)
					return false;
			} else if (!name.equals(other.name))
				return false;
			return true;
		}
		public DownloadExecute(Context ctx, CloudAppInfo app, T view, Handler handler) {
			this.app = app;
			this.view = view;
			this.ctx = ctx;
			this.handler = handler;
			this.name = app.getPackageName();
		}
		
		/**
		 * Casts the item to CloudAppInfo and keeps it for the ID_ICON_UPDATE message in
		 * onUpdateUI; the view is always null here.
		 */
		public DownloadExecute(Context ctx, ListItem item, Object obj, Handler handler) {
			this(ctx, (CloudAppInfo)item, null, handler);
			this.item = item;
		}

		@Override
		public void cancel() {
			
		}

		/**
		 * Decodes the stored icon file and, if found, also puts it in the memory cache.
		 */
		private Bitmap loadFromLocalDb(Context ctx, String packageName) {
			Bitmap bitmap = NewIconCache.readFile(ctx, packageName);
			if(bitmap != null){
				NewIconCache.put(ctx, packageName, bitmap);
			}
			return bitmap;
		}
		
		@Override
		protected Bitmap exetuce(AppBackupService service) throws IOException {
			Bitmap bitmap = null;
			try {
				bitmap = loadFromLocalDb(ctx, name);
				if (bitmap == null) {
					long begin = System.currentTimeMillis();
					File file = service.downloadIcon(name, app.getIconUrl());
					if (file != null && file.exists()) {
						bitmap = loadFromLocalDb(ctx, name);
					}
					Log.d("AsyncLoadIcon", "Async load icon from "
							+ app.getIconUrl() + " -> "
							+ (System.currentTimeMillis() - begin));
				}
			} finally {
				downloading.remove(name);
				semaphore.release();
			}
			return bitmap;
		}
		
		void notifyDataChanged(ListView listView){	
			try {
				if (handler != null) {
					// The message's what is the app's list index and its obj is the list view.
					Message msg = handler.obtainMessage(app.getIndex(), listView);
					handler.sendMessage(msg);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		@Override
		protected void onUpdateUI(Context context, Bitmap result) {
			try {
				if(result != null){
					NewIconCache.put(context, app.getPackageName(), result);
					
					// A null view with a handler is the list-item path, where item was set by the
					// ListItem constructor.
					if(view == null && handler != null){
						CloudAppInfo as = (CloudAppInfo)item;
						as.setIcon(new BitmapDrawable(result));
						Message message = handler.obtainMessage(IconProvider.ID_ICON_UPDATE, item);
						if(message != null){
							message.sendToTarget();
						}
					}else{
						if(view instanceof ImageView){
							// The icon is applied only if the view's tag still equals this app's
							// icon URL, so a view now showing another app keeps its image.
							if(app.getIconUrl().equals(((ImageView)view).getTag())){
								((ImageView)view).setImageBitmap(result);
							}
						}
						
						if(view instanceof ListView){
							ListView listView = (ListView)view;
							notifyDataChanged(listView);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
