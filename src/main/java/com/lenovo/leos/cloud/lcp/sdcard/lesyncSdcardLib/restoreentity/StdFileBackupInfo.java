/*
 * Extends BackupInfo with one file each for contacts, SMS, MMS, calendar and call log, plus lists
 * of files for apps and app data, and sets the type to STDFIlE on construction. These file
 * references are not part of the inherited equals and hashCode, so two records that differ only in
 * these files are equal and hash alike. toString reports only these files, not the inherited name,
 * counts or type.
 */
package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.restoreentity;

import java.io.File;
import java.util.List;

public class StdFileBackupInfo extends BackupInfo {
	private static final long serialVersionUID = 1L;

	private File contactFile;
	private File smsFile;
	private File mmsFile;
	private File calendarFile;
	private File callFile;
	/**
	 * The setters store the given list references, and the getters return them unchanged; both
	 * stay null until set.
	 */
	private List<File> appFiles;
	private List<File> appDataFiles;

	public StdFileBackupInfo() {
		this.setType(BackupInfoType.STDFIlE);
	}

	public File getContactFile() {
		return contactFile;
	}

	public void setContactFile(File contactFile) {
		this.contactFile = contactFile;
	}

	public File getSmsFile() {
		return smsFile;
	}

	public void setSmsFile(File smsFile) {
		this.smsFile = smsFile;
	}

	public File getMmsFile() {
		return mmsFile;
	}

	public void setMmsFile(File mmsFile) {
		this.mmsFile = mmsFile;
	}

	public File getCalendarFile() {
		return calendarFile;
	}

	public void setCalendarFile(File calendarFile) {
		this.calendarFile = calendarFile;
	}

	public File getCallFile() {
		return callFile;
	}

	public void setCallFile(File callFile) {
		this.callFile = callFile;
	}

	public List<File> getAppFiles() {
		return appFiles;
	}

	public void setAppFiles(List<File> appFiles) {
		this.appFiles = appFiles;
	}

	public List<File> getAppDataFiles() {
		return appDataFiles;
	}

	public void setAppDataFiles(List<File> appDataFiles) {
		this.appDataFiles = appDataFiles;
	}

	@Override
	public String toString() {
		// The inherited name and counts are left out, so two different backups with no files set
		// print the same.
		return "StdFileBackupInfo [contactFile=" + contactFile + ", smsFile="
				+ smsFile + ", mmsFile=" + mmsFile + ", calendarFile="
				+ calendarFile + ", callFile=" + callFile + ", appFiles="
				+ appFiles + ", appDataFiles=" + appDataFiles + "]";
	}

}
