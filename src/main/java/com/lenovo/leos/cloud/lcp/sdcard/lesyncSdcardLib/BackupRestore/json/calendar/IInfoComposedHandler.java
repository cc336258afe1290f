/*
 * Declares callbacks for a run's start and end, and for each backup info's begin, creation and
 * finish.
 */
package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json.calendar;

public interface IInfoComposedHandler {
	public void onStart();
	public void onOneBackupInfoBegin();
	public void onOneBackupInfoCreated();
	public void onOneBackupInfoFinish();
	public void onEnd();
}
