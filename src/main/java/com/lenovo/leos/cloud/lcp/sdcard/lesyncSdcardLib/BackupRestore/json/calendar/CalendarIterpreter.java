/*
 * Restores calendar records from a backup. When the calendar section begins, it wipes the device's
 * calendar events, reminders and attendees. It then turns each entry's JSON into a CalendarEntity.
 * The wipe in onNewEntityTypeBeginIternal clears existing rows ahead of the entries that follow in
 * that section.
 */
package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json.calendar;

import android.content.Context;
import android.net.Uri;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json.BackupEntity;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json.IEntity;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json.Iterpreter;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.category.calendar.protocal.CalendarSupport;

import org.json.JSONObject;

public class CalendarIterpreter extends Iterpreter {

	private int mCount = 0;
	public CalendarIterpreter(Context context,int count) {
		super(context);
		mCount = count;
	}

	@Override
	protected IEntity implentIterpeter(BackupEntity param) {
		if (param==null|| param.getEntityJsonObj()==null) {
			return null;
		}
		JSONObject jsonObject = param.getEntityJsonObj();
		CalendarEntity callogEntity = new CalendarEntity();
		callogEntity.unpack(jsonObject.toString());
		return callogEntity;
	}

	@Override
	public void onNewEntityTypeBeginIternal(BackupEntity.EntityType type) {
		deleteCalendarDataByURI(CalendarSupport.CALANDEREVENTURI);
		deleteCalendarDataByURI(CalendarSupport.Reminders.CONTENT_URI);
		deleteCalendarDataByURI(CalendarSupport.Attendees.CONTENT_URI);
	}

	private void deleteCalendarDataByURI(Uri uri) {
		try {
			// The selection "1 = 1" is true for every row, so each call deletes the whole table
			// behind the URI. A failure is logged and swallowed so the remaining deletes still
			// run.
			mContext.getContentResolver().delete(uri, "1 = 1", null);
		} catch (Exception e) {
			LogUtil.w(e);
		}
	}

	@Override
	public BackupEntity.EntityType getEntityType() {
		return BackupEntity.EntityType.CALENDAR;
	}

	@Override
	public int getModuleType() {
		return 8;
	}

	@Override
	public void onNewEntityTypeEndIternal(BackupEntity.EntityType type) {

	}

	@Override
	public int getCount() {
		return mCount;
	}


}
