package com.lenovo.leos.cloud.sync.disk.manager;

import android.graphics.Bitmap;

import com.lenovo.leos.cloud.sync.disk.mode.DiskFileInfo;
import com.lenovo.leos.cloud.sync.disk.mode.FileItem;

/**
 * File operations on a disk addressed by relative paths. Every call except getPageCount returns a
 * Result.
 */
public interface DiskManager {
	
	/**
	 * Carrier for a code, a payload and a message. The DiskHelper callers treat resultCode 0 as
	 * success and 2 as failure.
	 */
	public static class Result<T> {
		public int resultCode;
		public T result;
		public String message;
	}
	

	/**
	 * 获取文件列表（包括目录）
	 * @param path 相对路径
	 * @param currentPage 当前页面
	 */
	public Result<DiskFileInfo> getFileList(String path, int currentPage, int pageSize, int orderBy); 

	/**
	 * 获取文件列表（包括目录）
	 * @param path 相对路径
	 * @param currentPage 当前页面
	 */
	public Result<DiskFileInfo> getFileList(String path, int currentPage, int pageSize); 
	
	/**
	 * 获取文件夹目录列表
	 * @param path 相对路径
	 */
	public Result<DiskFileInfo> getDirectoryList(String path, int pageIndex, int pageSize, int orderBy);
	
	/**
	 * 获取文件夹目录列表
	 * @param path 相对路径
	 */
	public Result<DiskFileInfo> getDirectoryList(String path, int pageIndex, int pageSize);
	
	/**
	 * 移动文件
	 * @param src 相对路径
	 * @param dest 相对文件路径
	 */
	public Result<Object> moveFile(String[] src, String dest);
	
	/**
	 * 创建文件目录
	 */
	public Result<Object> createDirectory(String parent, String fileName);
	
	/**
	 * 删除文件
	 */
	public Result<Object> delete(String[] paths);
	
	/**
	 * 重命名
	 */
	public Result<Object> rename(String src, String newFileName);
	
	/**
	 * 搜索文件
	 */
	public Result<DiskFileInfo> searchFile(String paths, String key, int pageOffset);
	
	public Result<byte[]> getPreviewData(FileItem data);
	
	public Result<Bitmap> getPreviewBitmapBySize(FileItem data, int width, int height); 
	
	/**
	 * @return 最大的页面数
	 */
	public int getPageCount();
	
}
