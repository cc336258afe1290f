/*
 * Serializable holder for one app's backup data: a package name and version code paired with a
 * file and a data size. It has plain getters and setters with no validation.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.model;

import java.io.File;
import java.io.Serializable;

/**
 *
 * 存储app应用apk的路径，包名等数据，用于备份应用
 *
 */
public class AppDataInfo implements Serializable {

	private static final long serialVersionUID = -5444569310527150238L;

	private File file;

	private int versionCode;

	private String packageName;

	/**
	 * Boxed, so it can be null when no size is known; getDataSize returns null unchanged.
	 */
	private Long dataSize;

	public Long getDataSize() {
		return dataSize;
	}

	public void setDataSize(Long dataSize) {
		this.dataSize = dataSize;
	}

	public void setFile(File file) {
		this.file = file;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public int getVersionCode() {
		return versionCode;
	}

	public String getPackageName() {
		return packageName;
	}

	public File getFile() {
		return file;
	}
}
