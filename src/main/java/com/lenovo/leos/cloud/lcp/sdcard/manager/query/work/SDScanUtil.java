/*
 * Runs the five backup-format scanners with one shared listener and reports a single merged,
 * sorted list once all of them have succeeded. scan starts each scanner unless cancel was already
 * requested. cancel sets the flag on this object and calls cancal on every scanner.
 */
package com.lenovo.leos.cloud.lcp.sdcard.manager.query.work;

import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.restoreentity.BackupInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SDScanUtil {
	private AppSdCardScanWork app;
	private JsonSdScanWork json;
	private ZipSdCardScanWork zip;
	private StdFileSdCardScanWork std;
	private BjSdCardScanWork db;
	private SdCardScanWorkListener listener;
	private List<String> scanPathList;
	private boolean cancel = false;

	public SDScanUtil(SdCardScanWorkListener listener,List<String> scanPathList) {
		this.scanPathList = scanPathList;
		json = new JsonSdScanWork(scanPathList);
		std = new StdFileSdCardScanWork(scanPathList);
		zip = new ZipSdCardScanWork(scanPathList);
		app = new AppSdCardScanWork(scanPathList);
		db = new BjSdCardScanWork(scanPathList);
		this.listener = listener;
	}

	public void scan() {
		SdCardScanWorkListener orderLis = new SdCardScanWorkListener() {
			// This countdown matches the five scanners started below. The merged list is delivered
			// only after five successful finish calls, and the sort relies on BackupInfo being
			// Comparable.
			int time = 5;
			List<BackupInfo> allBackupItems = new ArrayList<BackupInfo>();

			@Override
			public void finish(List<BackupInfo> items, boolean isCancel,
					Exception exception) {
				if (exception == null && !isCancel) {
					time--;
					allBackupItems.addAll(items);
					if (time == 0) {
						Collections.sort(allBackupItems);
						listener.finish(allBackupItems, false, null);
					}
				} else {
					// A cancelled or failed scanner is passed on at once with only its own items,
					// without waiting for the others.
					listener.finish(items, isCancel, exception);
				}
			}
		};
		if (!cancel){
			json.setListener(orderLis);
			json.start();
		}
		if (!cancel){
			app.setListener(orderLis);
			app.start();
		}
		if (!cancel){
			std.setListener(orderLis);
			std.start();
		}
		if (!cancel){
			zip.setListener(orderLis);
			zip.start();
		}
		if (!cancel){
			db.setListener(orderLis);
			db.start();
		}
		}

	public void cancel() {
		cancel = true;
		json.cancal();
		app.cancal();
		std.cancal();
		zip.cancal();
		db.cancal();
	}
}
