/*
 * Shared base for the app backup and restore tasks that work on SD card storage. Before work
 * starts it makes sure a busybox binary exists in the app's private files, copying it from the
 * assets if absent, and runs a root chmod on it. Subclasses count the apps they handle in
 * countOfAdd, which getParams reports as result_add.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.app.sdcard.task;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.sync.modules.app.model.AppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.app.util.RootUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.common.task.LocalTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public abstract class AppSDCardTask extends LocalTask {
	public static final int STATUS_PROGRESS = 2;
	public static final String MODE_NAME = "APP-";
	public static final String DFT_EXPORT_FORMAT = ".zip";
	protected static final String TAG = "AppSDCardTask";
	public static final String APP_DIR = "app";

	private static final int BUFFER_CACHE = 1024;

	protected int countOfAdd = 0;
	protected List<AppInfo> appInfos;

	public AppSDCardTask(TaskID taskId, Context context) {
		super(taskId);
		mContext = context;
	}

	/** The root tools (busybox) must be in place before the apps are read or written. */
	@Override
	protected void beforeTask() throws IOException {
		checkIfBusyboxExists(mContext);
	}

	@Override
	protected void startTask() throws IOException, BusinessException {
		// Subclasses call this first, so the busybox check runs again right before their work.
		checkIfBusyboxExists(mContext);
	}

	protected void checkIfBusyboxExists(Context ctx) throws IOException {
		// Only the file name is checked, not its content. A file that is found just has its
		// permission reset.
		String[] names = ctx.fileList();
		for (String name : names) {
			if (name.equals("busybox")) {
				changeBusyboxPermission(ctx);
				return;
			}
		}
		prepareBusybox(ctx);
	}

	private void changeBusyboxPermission(Context ctx) throws IOException {
		String busybox = ctx.getFilesDir() + "/busybox";
		String cmd = "chmod 777 " + busybox;
		RootUtils.runRootCommand(ctx, cmd);
	}

	private void prepareBusybox(Context ctx) {
		try {
			InputStream ins = ctx.getAssets().open("busybox");
			FileOutputStream fos = null;
			try {
				fos = ctx.openFileOutput("busybox",
						Context.MODE_PRIVATE);
				byte[] buffer = new byte[BUFFER_CACHE];
				int len = 0;
				// Copies in 1024-byte chunks until read returns zero or -1.
				while ((len = ins.read(buffer)) > 0) {
					fos.write(buffer, 0, len);
				}
			} finally {
				// The nested finally closes the output even when closing the asset stream throws.
				try {
					ins.close();
				} finally {
					if (fos != null) {
						fos.close();
					}
				}
			}
			changeBusyboxPermission(ctx);
		} catch (IOException e) {
			Log.w(TAG, e);
			// On any copy or chmod failure the partial binary is deleted, so the next check copies
			// it afresh rather than reusing it.
			String filePath = ctx.getFilesDir() + "/busybox";
			File f = new File(filePath);
			if (!f.delete()) {
				Log.d(TAG, "delete file fail,path:" + filePath);
			}
		}
	}

	@Override
	public Bundle getParams() {
		Bundle bundle = super.getParams();
		bundle.putInt("result_add", countOfAdd);
		return bundle;
	}

}
