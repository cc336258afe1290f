/*
 * Implements every ProgressReporter callback as an empty body, so a caller can subclass it and
 * override only the events it needs, as the anonymous reporter in SDCardLocalTask does.
 */
package com.lenovo.leos.cloud.lcp.sdcard.task;

import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.BackupEngine;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.ProgressReporter;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json.Iterpreter;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.modules.Composer;

import java.io.IOException;

public class DefProgressReporter implements ProgressReporter {

	@Override
	public void onStart(Composer composer) {
	}

	@Override
	public void onStart(Iterpreter composer) {
	}

	/**
	 * The Composer and Iterpreter variants are separate overloads, so overriding one leaves the
	 * other a no-op.
	 */
	@Override
	public void onOneFinished(Composer composer, boolean fianlly) {
	}

	@Override
	public void onOneFinished(Iterpreter composer, boolean fianlly) {
	}

	@Override
	public void onEnd(Composer composer, BackupEngine.BackupResultType cancel) {
	}

	@Override
	public void onEnd(Iterpreter composer, BackupEngine.BackupResultType cancel) {
	}

	@Override
	public void onErr(IOException e) {
	}

}
