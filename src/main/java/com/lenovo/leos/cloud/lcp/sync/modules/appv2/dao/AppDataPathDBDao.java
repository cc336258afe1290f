package com.lenovo.leos.cloud.lcp.sync.modules.appv2.dao;

import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppDataPathDbInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo;

import java.util.List;
import java.util.Map;

/**
 * Stores data paths per package name. One package can own several rows, and getPackageDataPath
 * joins their paths with commas, e.g. rows "/a" and "/b" give "/a,/b". The array and list variants
 * answer with a map keyed by package name. Every variant returns null for null or empty input.
 */
public interface AppDataPathDBDao {
	/**
	 * 插入一条数据
	 * @param info
	 */
	public void insert(AppDataPathDbInfo info);
	/**
	 * 插入多条数据
	 * @param lists
	 */
	public void insert(List<AppDataPathDbInfo> lists);
	/**
	 * 删除指定数据
	 * @param list
	 */
	public void deleteByList(List<AppInfo> list);
	/**
	 * 删除指定数据
	 * @param packageName
	 */
	public void deleteByPackageName(String[] packageName);
	/**
	 * 删除指定数据
	 * @param packageName
	 */
	public void deleteByPackageName(String packageName);
	/**
	 * 删除所有数据
	 */
	public void deleteAll();
	
	/**
	 * 返回指定数据的InstallpackagePath(A comma (",") between each InstallpackagePath),如果没有返回则返回null
	 * @param packageName
	 * @return
	 */
	public Map<String, String> getPackageDataPath(String[] packageName);
	/**
	 * 返回指定数据的InstallpackagePath(A comma (",") between each InstallpackagePath),如果没有返回则返回null
	 * @param appInfo
	 * @return
	 */
	public Map<String, String> getPackageDataPath(List<AppInfo> appInfo);
	/**
	 * 返回指定数据的InstallpackagePath(A comma (",") between each InstallpackagePath),如果没有返回则返回null
	 * @param packageName
	 * @return
	 */
	public String getPackageDataPath(String packageName);
	/**
	 * 返回指定数据的InstallpackagePath(A comma (",") between each InstallpackagePath),如果没有返回则返回null
	 * @param appInfo
	 * @return
	 */
	public String getPackageDataPath(AppInfo appInfo);
	
	/**
	 * 返回指定数据的AppDataPathDbInfo,如果没有返回则返回null
	 * @param packageName
	 * @return
	 */
	public Map<String, AppDataPathDbInfo> getAppDataPathDbInfo(String[] packageName);
	/**
	 * 返回指定数据的AppDataPathDbInfo,如果没有返回则返回null
	 * @param appInfo
	 * @return
	 */
	public Map<String, AppDataPathDbInfo> getAppDataPathDbInfo(List<AppInfo> appInfo);
	/**
	 * 返回指定数据的AppDataPathDbInfo,如果没有返回则返回null
	 * @param packageName
	 * @return
	 */
	public AppDataPathDbInfo getAppDataPathDbInfo(String packageName);
	/**
	 * 返回指定数据的AppDataPathDbInfo,如果没有返回则返回null
	 * @param appInfo
	 * @return
	 */
	public AppDataPathDbInfo getAppDataPathDbInfo(AppInfo appInfo);
}
