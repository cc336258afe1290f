/*
 * Calendar restore composer that reads from a file name fixed at construction instead of working
 * one out itself.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.sdcard;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.modules.CalendarRestoreComposer;

public class CalendarLscRestoreComposer extends CalendarRestoreComposer {

	private String fileName;

	public CalendarLscRestoreComposer(Context context, String fileName) {
		super(context);
		this.fileName = fileName;
	}

	@Override
	protected String getFileName() {
		// Returned exactly as passed in, null included.
		return fileName;
	}
}
