/*
 * Mutable holder for one listing result: the total entry count, the directory count and the list
 * of FileItem entries. VideoDiskMgrImpl fills all three and always sets the directory count to 0.
 */
package com.lenovo.leos.cloud.sync.disk.mode;

import java.util.List;

public class DiskFileInfo {
	
	private int mCount;
	private int mDirCount;
	private List<FileItem> mFileList;
	
	public void setCount(int count) {
		mCount = count;
	}
	
	public int getCount() {
		return mCount;
	}
	
	public void setDirCount(int count) {
		mDirCount = count;
	}
	
	public int getDirCount() {
		return mDirCount;
	}
	
	public void setFileList(List<FileItem> fileList) {
		mFileList = fileList;
	}
	public List<FileItem> getFileList() {
		return mFileList;
	}
}
