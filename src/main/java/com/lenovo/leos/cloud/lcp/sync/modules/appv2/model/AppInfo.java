/*
 * Abstract base for an app entry in backup and restore lists, holding display data, sizes,
 * progress and selection state for its subclasses. Subclasses supply the version code and the JSON
 * form. Equality and hashing depend only on the package name and that version code, so two entries
 * for one package at different versions are distinct. The size helpers combine the package size
 * with the app data size, and the version text is shortened and cached on first use.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.model;

import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;
import android.os.Parcelable;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.StringUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.LocalAppUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.json.JSONObject;

public abstract class AppInfo implements Parcelable {
	
	public static final String TAG = "SelectableAppInfo";
	
	/**
	 * When false, setSelected ignores changes, so the entry is locked out of selection.
	 */
	protected boolean isSelectable = true;
	
	protected String name;
		
	protected String packageName;
	
	protected String versionName;
	
	protected long size;
	
	protected ApplicationInfo appInfo;
	
	protected Drawable icon;
	
	protected Long appDataSize;
	
	protected AppStatus appStatus;
	
	protected Long zipedDataSize;
	
	protected int currentProgress;
	
	protected boolean isProgressing;
	
	protected String dataBackupTime;
	
	protected String formatVersionName;
	
	protected int installStatus;
	
	protected String iconUrl;
	
	protected int index;
	
	protected int id;
	
	protected String versionAndSize;
 	
	protected boolean selected;
	
	protected boolean installing = false;
	
	/**
	 * Starts true; only ignoredNewVersion clears it, and nothing here sets it back.
	 */
	protected boolean needNewVersion = true;
	
	public void ignoredNewVersion(){
		this.needNewVersion = false;
	}
	
	public boolean isNeedNewVersion() {
		return needNewVersion;
	}

	public int getInstallStatus() {
		return installStatus;
	}
	
	public void setInstallStatus(int status) {
		this.installStatus = status;
	}
	
	public boolean isInstalling(){
		return this.installing;
	}
	
	public void setInstalling(boolean installing){
		this.installing = installing;
	}
	

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = StringUtil.trim(name);
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getFormatVersionName() {
		return formatVersionName;
	}
	
	public void setFormatVersionName(String formatVersionName){
		this.formatVersionName = formatVersionName;
	}

	public String getVersionAndSize() {
		return versionAndSize;
	}

	public void setVersionAndSize(String versionAndSize) {
		this.versionAndSize = versionAndSize;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public String getVersionName() {
		return versionName;
	}

	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public boolean isSelectable() {
		return isSelectable;
	}

	public void setSelectable(boolean isSelectable) {
		this.isSelectable = isSelectable;
	}
	
	public int getCurrentProgress() {
		return currentProgress;
	}

	public void setCurrentProgress(int currentProgress) {
		this.currentProgress = currentProgress;
	}

	public boolean isProgressing() {
		return isProgressing;
	}

	public void setProgressing(boolean isProgressing) {
		this.isProgressing = isProgressing;
	}

	public  AppStatus getAppStatus() {
		return appStatus;
	}
	
	/**
	 * A null data size reads as zero, so size arithmetic such as getMBSize never unboxes null.
	 */
	public Long getAppDataSize() {
		if(appDataSize == null){
			return 0l;
		}
		return appDataSize;
	}

	/**
	 * Null and zero both count as unknown and fall back to the raw data size. For example, a
	 * compressed size of 0 with a data size of 500 returns 500.
	 */
	public Long getZipedAppDataSize() {
		if(zipedDataSize != null && zipedDataSize != 0){
			return zipedDataSize;
		}else{
			return getAppDataSize();
		}
	}
	
	public void setAppDataSize(Long appDataSize) {
		this.appDataSize = appDataSize;
	}

	public void setZipedAppDataSize(Long zipedDataSize) {
		this.zipedDataSize = zipedDataSize;
	}

	public void setAppStatus(AppStatus appStatus) {
		this.appStatus = appStatus;
	}
	
	/**
	 * Adds the package size to the data size before converting, so the figure covers both the
	 * install package and its data.
	 */
	public double getMBSize(){
		return LocalAppUtils.getMBSize(getSize()+getAppDataSize());	
	}

	public void setIndex(int index) {
		this.index = index;
	}
	
	public int getIndex() {
		return index;
	}
	
	public abstract int getVersionCode();

	public String getDataBackupTime() {
		return dataBackupTime;
	}

	public void clearDataBackupTime() {
		dataBackupTime = null;
	}
	
	/**
	 * Parses the full timestamp pattern and keeps only the day part. Null input, or a string that
	 * fails to parse, leaves the previous value in place, and the parse error is only logged.
	 */
	public void setDataBackupTime(String date) {	  
		DateFormat sFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");  
		DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
		if(date != null)
			try {
				dataBackupTime = dateFormat.format(sFormat.parse(date));
			} catch (ParseException e) {
				LogUtil.d(TAG, e.getMessage());
			}  
    }
	
	public synchronized String getAppVersion(){
		String s = getVersionName();		
		if(!TextUtils.isEmpty(s)){
			if(formatVersionName == null){
				String[] splits = s.split("\\.");
				if( splits.length >= 4 ){
					formatVersionName = splits[0]+"."+splits[1]+"."+splits[2]+"...";
				}else{
					formatVersionName = s;
				}
			}
			return formatVersionName;
		}else{
			return "";
		}
	}

	public void setSelected(boolean selected) {
		if(isSelectable){
			this.selected = selected;
		}
	}
	
	public boolean isSelected() {
		return selected;
	}
	
	public boolean getSelected(){
		return selected;
	}

	public Drawable getIcon() {
		return icon;
	}
	
	public void setIcon(Drawable icon) {
		this.icon = icon;
	}

	public ApplicationInfo getAppInfo() {
		return appInfo;
	}

	public void setAppInfo(ApplicationInfo appInfo) {
		this.appInfo = appInfo;
	}

	public String getIconUrl() {
		return iconUrl;
	}
	
	public abstract JSONObject asJson();
	
	/**
	 * Matches any AppInfo, including one of a different subclass, by package name (null equals
	 * null) and version code.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof AppInfo))
			return false;
		AppInfo other = (AppInfo) obj;
		if (getPackageName() == null) {
			if (other.getPackageName() != null)
				return false;
		} else if (!getPackageName().equals(other.getPackageName()))
			return false;
		if(getVersionCode() != other.getVersionCode()){
			return false;
		}
		return true;
	}

	/**
	 * Hashes the same two fields that equals compares, which keeps the equals/hashCode contract.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((getPackageName() == null) ? 0 : getPackageName().hashCode());
		result = prime * result + getVersionCode();
		return result;
	}

	/**
	 * Drops only the compressed size, after which getZipedAppDataSize falls back to the raw data
	 * size.
	 */
	public void clearCacheData() {
		zipedDataSize = null;
	}
}
