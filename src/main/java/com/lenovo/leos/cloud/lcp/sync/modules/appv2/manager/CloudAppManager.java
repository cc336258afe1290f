/*
 * Extends the local app queries with cloud operations. These include reading the restore backup
 * time, restore lists grouped by AppStatus, checksum comparisons against local apps, remote
 * deletion of apps or their data, recent apps and groups, uploading installed-app groups and cloud
 * counts. Only signatures are declared, so all behaviour lies with implementations.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.manager;

import com.lenovo.leos.cloud.lcp.sync.modules.appv2.cloud.protocol.AppDeleteResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppStatus;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.CloudAppGroupInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.LocalAppInfo;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public interface CloudAppManager extends AppManager {

	public long queryRestoreAppBackupTime() throws IOException, JSONException;

	/**
	 * The overload below adds a checkDataUpdate flag; which value this form implies is left to the
	 * implementation.
	 */
	public Map<AppStatus, List<AppInfo>> queryRestoreAppList(boolean override) throws IOException;

	public List<CloudAppGroupInfo> queryRestoreAppListV4(boolean override) throws IOException, JSONException;

	public Map<AppStatus, List<AppInfo>> queryCheksumLocalNewAppList(List<LocalAppInfo> localAppInfos) throws IOException;

	public AppDeleteResponse deleteAppList(List<AppInfo> appList) throws IOException;

	public AppDeleteResponse deleteAppDataList(List<AppInfo> appList) throws IOException;

	public List<AppInfo> queryRecentAppList();

	public List<CloudAppGroupInfo> queryRecentAppGroup();

	public Map<AppStatus, List<AppInfo>> queryRestoreAppList(boolean override, boolean checkDataUpdate) throws IOException;

	/**
	 * AppManagerImpl already has a public method with this exact signature.
	 */
	public void queryCloudCustomAppDataDir() throws IOException, JSONException;

	public void uploadInstalledAppGroup();

	public int getCloudAppCount();

	public int getCloudAppDataCount();

	public Map<AppStatus, List<AppInfo>> queryCheksumAppList(boolean checkDataUpdate) throws IOException;

}
