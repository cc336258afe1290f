package com.lenovo.leos.cloud.sync.contact.icc.task;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lenovo.leos.cloud.sync.contact.icc.entity.IccContact;
import com.lenovo.leos.cloud.sync.contact.icc.service.IccContactsService;
import com.lenovo.leos.cloud.sync.contact.icc.service.IccContactsServiceImpl;

import java.util.List;

/**
 * Reads the SIM contacts on a background thread and reports them on the main thread: code 0
 * with the list, or 1 with null when the read failed.
 */
public class IccContactQueryTask {

	public interface IccContactQueryCallback {
		void onCallback(int errorCode, List<IccContact> contacts);
	}

	public void queryIccContacts(final Context context, final IccContactQueryCallback callback) {
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				int code = 0;
				List<IccContact> contacts = null;
				try {
					IccContactsService service = new IccContactsServiceImpl(context);
					contacts = service.queryAllIccContacts();
				} catch (Exception e) {
					code = 1;
				}
				final int resultCode = code;
				final List<IccContact> result = contacts;
				main.post(new Runnable() {
					@Override
					public void run() {
						if (callback != null) {
							callback.onCallback(resultCode, result);
						}
					}
				});
			}
		}, "IccContactQuery").start();
	}
}
