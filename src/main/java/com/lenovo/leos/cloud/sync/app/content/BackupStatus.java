package com.lenovo.leos.cloud.sync.app.content;

/**
 * The server's backup state of one package, from the backup check reply. dataTime is the time
 * of the data backup ("dbt"), set only for packages already backed up.
 */
public class BackupStatus {
	private final String packageName;
	private final Status status;
	private final String dataTime;

	public BackupStatus(String packageName, Status status) {
		this(packageName, status, null);
	}

	public BackupStatus(String packageName, Status status, String dataTime) {
		this.packageName = packageName;
		this.status = status;
		this.dataTime = dataTime;
	}

	public String getPackageName() {
		return packageName;
	}

	public Status getStatus() {
		return status;
	}

	public String getDataTime() {
		return dataTime;
	}
}
