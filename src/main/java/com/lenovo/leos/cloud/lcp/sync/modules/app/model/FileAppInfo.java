/*
 * Stands in for an installed app whose package file is not at publicSourceDir. It scans that
 * file's directory for a file with the same leading name and, when that archive parses, takes the
 * app info from it. Size, checksum and asFile then use the found file. The constructor throws
 * IOException when nothing matches, and LocalAppInfo.newAppInfo catches it.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.app.model;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 应用程序在ROOT空间找不到apk文件时，在同一目录下按文件名前缀查找apk生成的对象
 */
public class FileAppInfo extends LocalAppInfo implements FileFilter {
	private static final String TAG = "FileAppInfo";
	private static final long serialVersionUID = -2077058754974661801L;
	private static final Pattern APK_NAME_REG = Pattern.compile("([a-zA-Z0-9_\\.]+)");
	private String base;
	private File file;

	public FileAppInfo(Context context, ApplicationInfo mApplicationInfo) throws IOException {
		super(context, mApplicationInfo);
		init();
	}

	private void init() throws IOException {
		File app = new File(mAppInfo.publicSourceDir);
		File parent = app.getParentFile();
		Matcher matcher = APK_NAME_REG.matcher(app.getName());
		// base is the leading run of letters, digits, underscores and dots, so "com.example-1.apk"
		// gives "com.example".
		if (matcher.find() && matcher.groupCount() > 0) {
			base = matcher.group(1);
		}
		Log.d(TAG, "Found file name = " + base);
		File[] list = parent.listFiles(this);
		if (list != null && list.length > 0) {
			file = list[0];
			packageInfo = pm.getPackageArchiveInfo(file.getPath(), PackageManager.GET_ACTIVITIES);
			if (packageInfo != null) {
				mAppInfo = packageInfo.applicationInfo;
			}
		} else {
			throw new IOException("Not found " + base + " apk file!");
		}
	}

	@Override
	public boolean accept(File pathname) {
		String name = pathname.getName();
		return name != null && pathname.isFile() && name.startsWith(base)
				&& (name.length() == base.length() || !APK_NAME_REG.matcher(
						name.substring(base.length(), base.length() + 1)).matches());
	}	

	@Override
	public long getSize() {
		return file.length();
	}

	@Override
	public String getChecksum() {
		String s;
		try {
			s = doChecksum(file.getPath());
		} catch (IOException e) {
			e.printStackTrace();
			s = "ERROR";
		}
		return s;
	}

	@Override
	public File asFile() {
		return file;
	}
}
