/*
 * Singleton that runs SIM contact imports on a background thread and reuses one import task while
 * it is live. startImport gets a task, sets the listener on it, and starts a thread only if the
 * task has not begun. A caller who reaches a running task gets that task back. The two-argument
 * overload supplies a listener that saves an auto-import flag on success.
 */
package com.lenovo.leos.cloud.sync.contact.icc.manager;

import android.content.Context;
import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.sync.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.common.task.ProgressableTask;
import com.lenovo.leos.cloud.sync.contact.icc.entity.IccContact;
import com.lenovo.leos.cloud.sync.contact.icc.task.IccContactImportTask;

import java.util.List;

public final class IccContactManagerImpl implements IccContactManager {
	private static IccContactManager iccMng = new IccContactManagerImpl();

	private IccContactManagerImpl() {
	}

	public static IccContactManager getInstance() {
		return iccMng;
	}

	private IccContactImportTask importTask;

	@Override
	public ProgressableTask startImport(Context context,
			List<IccContact> condis, ProgressListener listener) {
		final IccContactImportTask task = getImportTask(context, condis);
		task.setProgressListener(listener);

		// 0: the task has not been executed yet
		if (task.getProgressStatus() == 0) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					task.start();
				}
			}).start();
		}
		return task;
	}

	private IccContactImportTask getImportTask(Context context,
			List<IccContact> contacts) {
		// A new task is built only if none exists, the last was cancelled, or its progress reached
		// 10000. Otherwise the existing task is returned and the contacts passed in are ignored.
		if (hasNewTask(importTask)) {
			importTask = new IccContactImportTask(context, contacts);
		}
		return importTask;
	}

	private boolean hasNewTask(IccContactImportTask task) {
		return task == null || task.isCancelled()
				|| task.getProgressStatus() == 10000;
	}

	@Override
	public ProgressableTask startImport(Context context,
			List<IccContact> condis) {
		return this.startImport(context, condis, new ProgressListener() {
			@Override
			public void onTransferProgress(int progress, int[] total,
					Bundle data) {
			}

			@Override
			public void onProgress(int progress, int[] total, Bundle data) {
			}

			@Override
			public void onFinish(Bundle data) {
				// The result defaults to 699 when the key is absent, so a missing key never counts
				// as success. The flag is saved only for result 0 with at least one contact added.
				int reuslt = data.getInt("result", 699);
				int countOfAdd = data.getInt("countOfAdd");
				if (reuslt == 0 && countOfAdd > 0) {
					SettingTools.saveBoolean(
							"CONTACT_SIM_HAS_AUTO_IMPORT_FLAG",
							true);
				}
			}
		});
	}
}
