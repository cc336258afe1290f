/*
 * A BackupInfo whose type is set to JSON on construction and that adds no fields.
 */
package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.restoreentity;

public class JsonBackupInfo extends BackupInfo {
	private static final long serialVersionUID = 1L;

	public JsonBackupInfo(){
		this.setType(BackupInfoType.JSON);
	}
}
