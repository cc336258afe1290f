package com.lenovo.leos.cloud.sync.zuiguide.util;

import android.graphics.drawable.Drawable;

/**
 * An app that registers its own data for backup: package, shown name, description and icon,
 * whether it registered itself and whether its backup is switched on.
 */
public class AppSelfRegisterInfo {
	private String packageName;
	private String name;
	private String desc;
	private Drawable icon;
	private boolean selfRegister;
	private boolean backupStatus;

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public Drawable getIcon() {
		return icon;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	public boolean isSelfRegister() {
		return selfRegister;
	}

	public void setSelfRegister(boolean selfRegister) {
		this.selfRegister = selfRegister;
	}

	public boolean isBackupStatus() {
		return backupStatus;
	}

	public void setBackupStatus(boolean backupStatus) {
		this.backupStatus = backupStatus;
	}
}
