/*
 * Serializable record that ties a package name to two path lists, each kept as one comma-separated
 * string and grown through the append methods. The getters turn a null list into an empty string,
 * so callers need no null check.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.model;

import android.text.TextUtils;

import java.io.Serializable;

public class AppDataPathDbInfo implements Serializable {
	private static final long serialVersionUID = -6572052081930643907L;
	private String packageName;
	private String packageLable;
	private String dataPath;
	private String removePath;
	
	public AppDataPathDbInfo(String packageName, String dataPath,
			String removePath) {
		super();
		this.packageName = packageName;
		this.dataPath = dataPath;
		this.removePath = removePath;
	}
	
	public AppDataPathDbInfo(String packageName) {
		super();
		this.packageName = packageName;
	}
	
	public String getPackageName() {
		return packageName;
	}
	
	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getPackageLable() {
		return packageLable;
	}

	public void setPackageLable(String packageLable) {
		this.packageLable = packageLable;
	}

	public String getDataPath() {
		return dataPath == null ? "" : dataPath;
	}
	
	public void setDataPath(String dataPath) {
		this.dataPath = dataPath;
	}
	
	public String getRemovePath() {
		return removePath == null ? "" : removePath;
	}
	
	public void setRemovePath(String removePath) {
		this.removePath = removePath;
	}
	
	/**
	 * Paths are joined with a comma. Empty or null input is skipped, and the first path replaces
	 * an empty list, so appending "a" then "b" gives "a,b" with no leading comma.
	 */
	public void appendDataPath(String path){
		if(TextUtils.isEmpty(path)){
			return;
		}
		if(TextUtils.isEmpty(this.dataPath)){
			this.dataPath = path;
		}else{
			this.dataPath += "," + path;
		}
	}
	
	/**
	 * Same joining rule as appendDataPath, applied to the remove list.
	 */
	public void appendRemovePath(String path){
		if(TextUtils.isEmpty(path)){
			return;
		}
		if(TextUtils.isEmpty(this.removePath)){
			this.removePath = path;
		}else{
			this.removePath += ","+path;
		}			
	}
	
	
}
