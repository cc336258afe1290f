/*
 * Restore engine that carries a file name to the calendar composer it creates, so restoring reads
 * that specific file.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.sdcard;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.ProgressReporter;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.RestoreEngine;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.modules.CalendarRestoreComposer;

public class CalendarRestoreEngine extends RestoreEngine {

	private String fileName;

	public CalendarRestoreEngine(Context context, ProgressReporter progressReporter, String fileName) {
		super(context, progressReporter);
		this.fileName = fileName;
	}

	@Override
	protected CalendarRestoreComposer getCalendarComposer(Context context) {
		// Each call builds a new composer, each given the same stored file name.
		return new CalendarLscRestoreComposer(context, fileName);
	}

}
