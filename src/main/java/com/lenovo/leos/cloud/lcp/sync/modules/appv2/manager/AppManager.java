/*
 * Declares local app queries: listing installed apps, optionally with per-package data usage,
 * building a package-name-to-size map for all or given apps, and fetching recommended apps. Each
 * may throw IOException.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.manager;

import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.RecommendAppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.RecommendParams;

import java.io.IOException;
import java.util.List;
import java.util.Map;

public interface AppManager {
	public List<AppInfo> queryLocalAppList(boolean statDataUsage) throws IOException;

	public Map<String, Long> queryAppDataSpaceSize() throws IOException;

	public Map<String, Long> queryAppDataSpaceSize(List<AppInfo> appList) throws IOException;

	public List<RecommendAppInfo> queryRecommendAppList(RecommendParams params, boolean cache) throws IOException;

}
