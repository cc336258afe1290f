/*
 * Holds two static FileInfo lists shared by every caller, with no locking around them.
 */
package com.lenovo.leos.cloud.sync.clouddisk.utils;

import com.lenovo.leos.cloud.sync.clouddisk.absstorage.FileInfo;

import java.util.ArrayList;

public class TempData {
	public static ArrayList<FileInfo> mChooseFiles = new ArrayList<FileInfo>();
	public static ArrayList<FileInfo> currentFiles = new ArrayList<FileInfo>();
}
