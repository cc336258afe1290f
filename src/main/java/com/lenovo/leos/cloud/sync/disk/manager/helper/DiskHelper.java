/*
 * Wraps DiskManager calls and turns their outcome into simple codes: 0 when the call returns
 * without throwing, 2 when it throws. Subclasses choose the manager by setting mManager, which
 * must be set before any method is used.
 */
package com.lenovo.leos.cloud.sync.disk.manager.helper;

import com.lenovo.leos.cloud.sync.disk.manager.DiskManager;
import com.lenovo.leos.cloud.sync.disk.manager.DiskManager.Result;
import com.lenovo.leos.cloud.sync.disk.mode.DiskFileInfo;

public abstract class DiskHelper {
	
	protected DiskManager mManager;
	
	public Result<DiskFileInfo> getFileList(String path, int currentPage, int pageSize) {
		Result<DiskFileInfo> o;
		try {
			o = mManager.getFileList(path, currentPage, pageSize, 0);
			// Any code the manager returned is overwritten with 0; a null result throws here and
			// ends as code 2 with an empty Result.
			o.resultCode = 0;
		} catch (Exception e) {
			o = new Result<DiskFileInfo>();
			o.resultCode = 2;
		}
		return o;
	}
	
	public int moveFile(String[] src, String dest) {
		int resultCode;
		try {
			mManager.moveFile(src, dest);
			resultCode = 0;
		} catch (Exception e) {
			resultCode = 2;
		}
		return resultCode;
	}

	public int createDirectory(String parent, String fileName) {
		int resultCode = 2;
		try {
			mManager.createDirectory(parent, fileName);
			resultCode = 0;
		} catch (Exception e) {
		}
		return resultCode;
	}

	/**
	 * Not wrapped in try, so exceptions reach the caller; pageSize is passed as 0.
	 */
	public Result<DiskFileInfo> getDirectoryList(String path, int page) {
		Result<DiskFileInfo> out = mManager.getDirectoryList(path, page, 0);
		return out;
	}

	public int delete(String[] paths) {
		int resultCode = 2;
		try {
			mManager.delete(paths);
			resultCode = 0;
		} catch (Exception e) {
		}
		return resultCode;
	}

	public int rename(String src, String dest) {
		int resultCode = 2;
		try {
			mManager.rename(src, dest);
			resultCode = 0;
		} catch (Exception e) {
		}
		return resultCode;
	}

}
