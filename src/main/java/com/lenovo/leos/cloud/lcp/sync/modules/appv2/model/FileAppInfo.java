/*
 * Local app entry that finds the APK file beside the package's public source file, then reloads
 * package and application info from that archive. The constructor runs init, which throws
 * IOException when no matching file exists, so construction fails rather than leaving the file
 * unset.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.model;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileAppInfo extends LocalAppInfo implements FileFilter {

	private static final String TAG = "FileAppInfo";
	private static final Pattern APK_NAME_REG = Pattern.compile("([a-zA-Z0-9_\\.]+)");
	private File file;
	private String base;

	public FileAppInfo(Context context, ApplicationInfo info) throws IOException {
		super(context, info);
		init(context);
	}

	void init(Context context) throws IOException {
		File apk = new File(this.appInfo.publicSourceDir);
		// new File('/my/dir/name.ext'); parent = '/my/dir'
		File folder = apk.getParentFile();
		// base is the first run of letters, digits, underscores and dots in the file name, so
		// "com.app-1.apk" gives "com.app". If nothing matches, base stays null, accept rejects
		// every file, and init throws.
		Matcher mUtil = APK_NAME_REG.matcher(apk.getName());
		if (mUtil.find() && mUtil.groupCount() > 0) {
			base = mUtil.group(1);
		}
		LogUtil.d(TAG, "Found file name = " + base);
		// /my/dir 目录可能有很多apk文件，这里只取以base开头的第一个apk文件
		File[] files = folder.listFiles(this);
		if (files != null && files.length > 0) {
			// Found it
			file = files[0];
			// update PackageInfo, ApplicationInfo after file set
			this.packageInfo = context.getPackageManager().getPackageArchiveInfo(file.getPath(), PackageManager.GET_ACTIVITIES);
			if (this.packageInfo != null)
				this.appInfo = this.packageInfo.applicationInfo;
			if (apk.exists())
				size = apk.length();
		} else {
			throw new IOException("Not found " + base + " apk file!");
		}
	}

	@Override
	public boolean accept(File pathname) {
		String name = pathname.getName();
		if (name == null || !pathname.isFile())
			return false;
		Matcher m = APK_NAME_REG.matcher(name);
		return m.lookingAt() && m.group(1).equals(base);
	}

	@Override
	public long getSize() {
		return file.length();
	}

	/**
	 * Returns the text "ERROR" instead of throwing when the file cannot be read.
	 */
	@Override
	public String getChecksum() {
		try {
			return doChecksum(file.getPath());
		} catch (IOException e) {
			e.printStackTrace();
		}
		return "ERROR";
	}

	@Override
	public File asFile() {
		return file;
	}
}
