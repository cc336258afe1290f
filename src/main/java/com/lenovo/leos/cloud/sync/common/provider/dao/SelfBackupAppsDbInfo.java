/*
 * Serializable holder for one row of the toggle table, with the row id, the package name and the
 * status integer. SelfBackupAppsInfoDao treats the status as on only when it equals 1.
 */
package com.lenovo.leos.cloud.sync.common.provider.dao;

import java.io.Serializable;

public class SelfBackupAppsDbInfo implements Serializable {

	/**
	 * This key is the text "ID", while the database column is "_id"; queries take their column
	 * names from TableColumns.
	 */
	public static final String ID = "ID";
	private static final long serialVersionUID = -2320692249661015158L;
	public interface TableColumns {
		String ID = "_id";
		String PACKAGE_NAME = "pkgName";
		String IS_AUTO_BACKUP = "status";
	}

	/**
	 * Starts at 1 until a query copies in the stored _id.
	 */
	private long id = 1;
	private String pkgName;
	private int autoBackupToggleStatus;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getPkgName() {
		return pkgName;
	}

	public void setPkgName(String pkgName) {
		this.pkgName = pkgName;
	}

	public int getAutoBackupToggleStatus() {
		return autoBackupToggleStatus;
	}

	public void setAutoBackupToggleStatus(int autoBackupToggleStatus) {
		this.autoBackupToggleStatus = autoBackupToggleStatus;
	}

	@Override
	public String toString() {
		return " appDbInfo : id == " + getId() + " pkgName == " + getPkgName()
				+ " autoBackupToggleStatus == " + getAutoBackupToggleStatus();
	}

}
