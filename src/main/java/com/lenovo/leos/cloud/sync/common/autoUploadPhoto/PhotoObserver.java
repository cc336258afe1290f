/*
 * Reacts to change notifications by asking the statistics data source to reload the local photo
 * count, and formats millisecond times as text.
 */
package com.lenovo.leos.cloud.sync.common.autoUploadPhoto;

import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.sync.common.activity.StatisticsInfoDataSource;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class PhotoObserver extends ContentObserver {
	private static final String TAG = "PhotoObserver";
	private Context context = null;
	private static PhotoObserver instance;
	private static final String DATE_FORAMAT = "yyyy-MM-dd HH:mm:ss";
	
	private PhotoObserver(Context context, Handler handler) {
		super(handler);
		this.context = context;
		LogUtil.i(TAG, "My Oberver on create");
	}

	/**
	 * Creates the single instance on first use; the arguments of later calls are ignored, so the
	 * first caller's handler and context stay in use.
	 */
	public static PhotoObserver getInstance(Handler handler, Context context) {
		if(instance == null)
			instance = new PhotoObserver(context, handler);
		return instance;
	}

	@Override
	public void onChange(boolean selfChange) {
		LogUtil.i(TAG, "Photo onChange = " + selfChange);
		StatisticsInfoDataSource.getInstance(context).loadLocalPhotoNumber();
		super.onChange(selfChange);
	}

	/**
	 * The argument is milliseconds since the epoch, formatted in the default time zone with a
	 * 24-hour clock.
	 */
	public String formatDate(long sum) {
		DateFormat dateFormat = new SimpleDateFormat(DATE_FORAMAT);
		Date date = new Date();
		date.setTime(sum);
		return dateFormat.format(date);
	}
}
