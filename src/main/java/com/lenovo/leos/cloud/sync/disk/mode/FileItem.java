/*
 * Holds one entry of a cloud-disk listing or transfer queue: its parent path, name, size, type,
 * revision, thumbnail flag and a transfer state. Identity for equals and hashCode is the parent
 * path joined with the name, so two items with the same complete path are equal whatever their
 * other fields hold.
 */
package com.lenovo.leos.cloud.sync.disk.mode;

import com.lenovo.leos.cloud.sync.disk.util.DiskExtensionUtil;

import java.io.Serializable;

public class FileItem implements Serializable {
	
	private static final long serialVersionUID = -4229238946667095246L;
	
	private String mPath;
	private String name;
	private boolean isDirectory;
	private long size;
	private String desDir;
	private long lastModifyTime;
	private String mType;
	private String rev;
	private boolean thumbExist;
	private int neid;
	
	/**
	 * Every new item starts as waiting; all state codes are distinct negative values that callers
	 * set through setState.
	 */
	private int mState = STATE_WAITTING;
	
	public static final String TYPE_PIC = "pic";
	public static final String TYPE_DOC = "doc";
	
	public static final int STATE_FAILED = -99; // 失败
	public static final int STATE_WAITTING = -98;
	public static final int STATE_SUCCESS = -100; // 成功
	public static final int STATE_PROGRESS = -101; // 正在进行
	public static final int STATE_USER_PAUSE = -102;
	public static final int STATE_PENDING = -103; // 等待
	public static final int STATE_WAITTING_FOR_NETWORK = -104; // 等待网络
	
	/**
	 * The stored type goes through DiskExtensionUtil.getPreviewType, and equals is called on the
	 * constant, so a null preview type gives false instead of throwing.
	 */
	public boolean isPic(){
		return TYPE_PIC.equals(DiskExtensionUtil.getPreviewType(mType));
	}
	
	public void setUploadDir(String uploadDir){
		this.desDir = uploadDir;
	}
	
	public String getUploadDir(){
		return this.desDir;
	}
	
	public void setState(int state){
		mState = state;
	}
	
	public int getState(){
		return mState;
	}
	
	/**
	 * 设置所在父级目录路径
	 * @param path
	 */
	public void setPath(String path) {
		this.mPath = path;
	}

	/**
	 * 获得所在父级目录路径
	 * @return
	 */
	public String getPath() {
		return mPath;
	}
	
	/**
	 * No separator is inserted, so a path "/docs/" and name "a.txt" give "/docs/a.txt", while
	 * "/docs" would give "/docsa.txt"; a null part appears as "null".
	 */
	public String getCompletePath(){
		return mPath + name;
	}

	/**
	 * 获得文件类型
	 * @return
	 */
	public String getType() {
		return mType;
	}

	/**
	 * 设置文件类型
	 * @param type
	 */
	public void setType(String type) {
		this.mType = type;
	}

	/**
	 * 获得文件/文件夹名称
	 * @return
	 */
	public String getName() {
		return name;
	}

	/**
	 * 设置文件/文件夹名称
	 * @param name
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * 判断是否是文件夹
	 * @return
	 */
	public boolean isDirectory() {
		return isDirectory;
	}

	/**
	 * 设置是否是文件夹
	 * @param isDirectory
	 */
	public void setDirectory(boolean isDirectory) {
		this.isDirectory = isDirectory;
	}

	/**
	 * 获得文件大小
	 * @return
	 */
	public long getSize() {
		return size;
	}

	/**
	 * 设置文件大小
	 * @param size
	 */
	public void setSize(long size) {
		this.size = size;
	}

	/**
	 * 获得最后更改时间
	 * @return
	 */
	public long getLastModifyTime() {
		return lastModifyTime;
	}

	/**
	 * 设置最后更改时间
	 * @param lastModifyTime
	 */
	public void setLastModifyTime(long lastModifyTime) {
		this.lastModifyTime = lastModifyTime;
	}

	
	
	public String getRev() {
		return rev;
	}

	public void setRev(String rev) {
		this.rev = rev;
	}

	/**
	 * The exact class check means a subclass instance is never equal to a plain FileItem.
	 */
	@Override
	public boolean equals(Object o) {
		
		if(o == null || o.getClass() != getClass()){
			return false;
		}
		
		if(o == this){
			return true;
		}
		
		FileItem f = (FileItem) o;
		
		boolean result = getCompletePath().equals(f.getCompletePath());
		
		return result;
	}

	/**
	 * Hashes the same complete path as equals, so changing path or name while the item sits in a
	 * hash set or map key makes it unfindable.
	 */
	@Override
	public int hashCode() {
		return getCompletePath().hashCode();
	}

	public boolean isThumbExist() {
		return thumbExist;
	}

	public void setThumbExist(boolean thumbExist) {
		this.thumbExist = thumbExist;
	}

	public int getNeid() {
		return neid;
	}

	public void setNeid(int neid) {
		this.neid = neid;
	}

}
