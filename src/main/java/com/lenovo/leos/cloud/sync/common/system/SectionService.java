/*
 * Keeps the service alive for a limited time after each start. Every start calls
 * ServiceUtil.setForcegroundIL and restarts a one-minute check cycle on the main looper. The
 * service stops itself once that cycle runs out.
 */
package com.lenovo.leos.cloud.sync.common.system;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil;
import com.lenovo.leos.cloud.sync.common.util.ServiceUtil;

public class SectionService extends Service {

	public static final int MSG_CHECK = 0;
	private static final int DELAY_TIME = 60 * 1000;
	private int mCheckCount;
	
	private Handler mHandler = new Handler(
			ApplicationUtil.getAppContext().getMainLooper()) {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_CHECK:
				// The first 60 checks each schedule another. The 61st message, about 61 minutes
				// after the last start, calls stopSelf().
				if(mCheckCount<60){
					mCheckCount ++;
					mHandler.sendEmptyMessageDelayed(MSG_CHECK, DELAY_TIME);	
				}else {
					stopSelf();
				}
				break;
			}
		}
		
	};
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		ServiceUtil.setForcegroundIL(this, true);
		mCheckCount = 0;
		// Dropping any pending check keeps a repeated start from running two cycles at once.
		mHandler.removeMessages(MSG_CHECK);
		mHandler.sendEmptyMessageDelayed(MSG_CHECK, DELAY_TIME);
	}

}
