/*
 * Backup engine that swaps in a calendar composer writing to its own file location, leaving the
 * rest of the base engine's backup flow unchanged.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.sdcard;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.BackupEngine;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.ProgressReporter;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.modules.CalendarBackupComposer;

public class CalendarBackupEngine extends BackupEngine {

	public CalendarBackupEngine(Context context, ProgressReporter progressReporter) {
		super(context, progressReporter);
	}

	@Override
	protected CalendarBackupComposer getCalendarComposer(Context context) {
		// Each call builds a new composer bound to the given context.
		return new CalendarLscBackupComposer(context);
	}

}
