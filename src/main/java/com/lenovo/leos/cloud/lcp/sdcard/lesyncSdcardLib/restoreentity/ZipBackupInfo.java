/*
 * A BackupInfo whose type is set to ZIP on construction and that adds no fields.
 */
package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.restoreentity;

public class ZipBackupInfo extends BackupInfo {
	private static final long serialVersionUID = 1L;

	public ZipBackupInfo() {
		this.setType(BackupInfoType.ZIP);
	}

}
