/*
 * A standard-file backup record that also carries a string id and is marked DB.
 */
package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.restoreentity;

public class DBBackupInfo extends StdFileBackupInfo {
	private static final long serialVersionUID = 6518009405844104704L;
	
	private String id;

	public DBBackupInfo() {
		// Runs after the StdFileBackupInfo constructor has set STDFIlE, so DB replaces it.
		this.setType(BackupInfoType.DB);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

}
