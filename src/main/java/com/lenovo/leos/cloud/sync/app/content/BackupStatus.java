package com.lenovo.leos.cloud.sync.app.content;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The server's backup state of one package, from the backup check reply. dataTime is the time
 * of the data backup ("dbt"), set only for packages already backed up. Parcelable, so the older
 * backup list hands the chosen ones to its operation screen in an intent.
 */
public class BackupStatus implements Parcelable {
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

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(packageName);
		dest.writeString(status == null ? null : status.name());
		dest.writeString(dataTime);
	}

	public static final Parcelable.Creator<BackupStatus> CREATOR = new Parcelable.Creator<BackupStatus>() {
		public BackupStatus createFromParcel(Parcel source) {
			String packageName = source.readString();
			String status = source.readString();
			return new BackupStatus(packageName, status == null ? null : Status.valueOf(status), source.readString());
		}

		public BackupStatus[] newArray(int size) {
			return new BackupStatus[size];
		}
	};
}
