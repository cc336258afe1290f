/*
 * Adapter for one-key backup that refreshes the device's call log, SMS and contact counts on a new
 * background thread. Once the counts are read, it redraws the list on the UI thread.
 */
package com.lenovo.leos.cloud.sync.common.view;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsUtil;
import com.lenovo.leos.cloud.sync.calllog.util.CalllogUtil;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.contact.util.ContactUtil;
import com.lenovo.leos.cloud.sync.photo.task.ImageLoadTask;

public class OnekeyBackupExpandableListAdapter extends OnekeyExpandableListAdapter{
	
	public OnekeyBackupExpandableListAdapter(Context mContext,
			ImageLoadTask imageLoadTask, OnekeyDataLoader dataLoader) {
		super(mContext, imageLoadTask, dataLoader,false);
	}
	
	@Override
	public void updateNumber() {
		// Each call starts its own thread, so repeated calls may run at the same time. The counts
		// are read off the UI thread because they query local data, and the redraw is posted back
		// to the UI thread.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				calllogNumber = CalllogUtil.doQueryLocalCalllogNumber(mContext);
				smsNumber = SmsUtil.doQueryLocalSmsNumber();
				contactNumber = ContactUtil.doQueryLocalContactNumber(mContext);
				ThreadUtil.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						notifyDataSetChanged();
					}
				});
			}
		});
		thread.start();
	}
}
