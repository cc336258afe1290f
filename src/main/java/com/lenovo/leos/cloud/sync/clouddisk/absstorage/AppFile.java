package com.lenovo.leos.cloud.sync.clouddisk.absstorage;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.lenovo.leos.cloud.sync.R;

/**
 * A quick entry to the folder where one app keeps its received files (WeChat, QQ, Bluetooth,
 * downloads...). appName is the entry's key; getAppName(Context, key) gives the shown name.
 * useType 1 marks a common entry and 2 a latest-files entry; sort orders the entries.
 */
public class AppFile {
	private final String appName;
	private String filePath;
	private Drawable icon;
	private int fileCount;
	private int useType;
	private int sort;
	private boolean systemApp;

	public AppFile(String appName) {
		this.appName = appName;
	}

	/** The shown name of an entry key; an unknown key is shown as it is. */
	public static String getAppName(Context context, String key) {
		int res = nameRes(key);
		if (res == 0 || context == null) {
			return key;
		}
		return context.getString(res);
	}

	private static int nameRes(String key) {
		if (key == null) {
			return 0;
		}
		switch (key) {
			case "weixin_file": return R.string.entry_weixin_file;
			case "qq_file": return R.string.entry_qq_file;
			case "tim_file": return R.string.entry_tim_file;
			case "weibo": return R.string.entry_weibo;
			case "uc_browser": return R.string.entry_uc_browser;
			case "qq_music": return R.string.entry_qq_music;
			case "cloud_music": return R.string.entry_cloud_music;
			case "kuwo_music": return R.string.entry_kuwo_music;
			case "kugou_music": return R.string.entry_kugou_music;
			case "baidu": return R.string.entry_baidu;
			case "qq_browser": return R.string.entry_qq_browser;
			case "ding_ding": return R.string.entry_ding_ding;
			case "system_download": return R.string.entry_system_download;
			case "blue_tooth": return R.string.entry_blue_tooth;
			default: return 0;
		}
	}

	public String getAppName() {
		return appName;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public Drawable getIcon() {
		return icon;
	}

	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	public int getFileCount() {
		return fileCount;
	}

	public void setFileCount(int fileCount) {
		this.fileCount = fileCount;
	}

	public int getUseType() {
		return useType;
	}

	public void setUseType(int useType) {
		this.useType = useType;
	}

	public int getSort() {
		return sort;
	}

	public void setSort(int sort) {
		this.sort = sort;
	}

	public boolean isSystemApp() {
		return systemApp;
	}

	public void setSystemApp(boolean systemApp) {
		this.systemApp = systemApp;
	}
}
