/*
 * Talks to the cloud app backup service over HTTP and turns its replies into lists of apps grouped
 * by AppStatus. Each query builds a JSON body or query string from the locally installed apps,
 * sends it through the shared httpMachine to an endpoint resolved by AppUtil.getAppURIRoller, and
 * wraps the reply in a response object. Parsing uses visitors: anonymous DefAppVisitor subclasses
 * override one callback and append to final local lists that the response's traverse methods fill.
 * In the backup-check path the data-dir maps must be built before the category lists, because the
 * fill steps read those maps. The restore and recommend paths also compare cloud entries against
 * local installs and downloaded files, and the recommend list falls back to a local cache.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.manager;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.lenovo.base.lib.TheApp;
import com.lenovo.base.lib.ex.ApkEx;
import com.lenovo.base.lib.uss.PsDeviceInfo;
import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.LenovoId;
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.common.httpclient.URIRoller;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.cloud.protocol.AppChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.cloud.protocol.AppDeleteResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.cloud.protocol.AppRecentGroupResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.cloud.protocol.AppRecentResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.cloud.protocol.AppRevertResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.cloud.util.AppChooserUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.dao.AppDataPathDBDao;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.dao.AppDataPathDBDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppStatus;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.CloudAppGroupInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.CloudAppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.LocalAppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.RecommendAppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.RecommendParams;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.recommend.RecommendAppResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.AppUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.InstallAppLoader;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.LocalAppUtils;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.client.methods.HttpRequestBase;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reuses AppManagerImpl for local app queries and adds the cloud calls; the three fields below are
 * set once in the constructor and shared by every query.
 */
public class CloudAppManagerImpl extends AppManagerImpl implements CloudAppManager {
    private static final String TAG = "CloudAppManagerImpl";
    /**
     * Every network request in this class goes through this machine, so injecting one through the
     * second constructor redirects or stubs all traffic.
     */
    private HttpRequestMachine httpMachine;
    /**
     * Taken from ContextUtil at construction and used for local package lookups, installed-app
     * loaders and the path DAO.
     */
    private Context context;

    /**
     * Written only by queryCloudCustomAppDataDir, which stores the cloud's data-path reply here.
     */
    private AppDataPathDBDao pathDao;

    /**
     * Delegates to the injecting constructor with a fresh HttpRequestMachine.
     */
    public CloudAppManagerImpl() {
        this(new HttpRequestMachine());
    }

    /**
     * context must be assigned before pathDao, because the DAO is built from it.
     */
    public CloudAppManagerImpl(HttpRequestMachine httpMachine) {
        super();
        this.context = ContextUtil.getContext();
        this.httpMachine = httpMachine;
        this.pathDao = new AppDataPathDBDaoImpl(context);
    }

    /**
     * Builds the request from the full local app list, posts it to v3/backupcheck and sorts the
     * reply. isShowDatalist controls both the "datalist"/"datadir" body flags and the ?type=data
     * URL suffix. In the returned map, EXISTS, NOT_EXISTS and BACKUPED appear only when at least
     * one app of that kind was visited, because those lists are created lazily.
     */
    @Override
    public Map<AppStatus, List<AppInfo>> queryCheksumAppList(boolean isShowDatalist)
            throws IOException {
        long start = System.currentTimeMillis();
        LogUtil.devDebug(TAG, "appbackuptime queryCheksumAppList 1111");
        String requestBody = buildAppListReq(isShowDatalist);
        LogUtil.devDebug(TAG, "appbackuptime queryCheksumAppList 2222");
        LogUtil.d("CloudAppManagerImpl", "query local build request:"+(System.currentTimeMillis()-start));
        Map<AppStatus, List<AppInfo>> result = doQueryCheksumAppList(requestBody,isShowDatalist);
        LogUtil.devDebug(TAG, "appbackuptime queryCheksumAppList 3333");
        return result;
    }

    /**
     * Shared by both checksum queries. It times the network call and the parse separately. An
     * IOException from the POST propagates to the caller unchanged.
     */
    private Map<AppStatus, List<AppInfo>> doQueryCheksumAppList(String requestBody, boolean isShowDatalist) throws IOException {
        long start = System.currentTimeMillis();
        LogUtil.devDebug(TAG, "appbackuptime doQueryCheksumAppList 1111");
        AppChecksumResponse response = getAppChecksumResp(requestBody,isShowDatalist);
        long elapsed = System.currentTimeMillis() - start;
        LogUtil.i(TAG, "check response:"+elapsed);
        LogUtil.devDebug(TAG, "appbackuptime doQueryCheksumAppList 2222:" + elapsed);
        start = System.currentTimeMillis();
        Map<AppStatus, List<AppInfo>> catalogApps = parseAppListForResp(response);
        elapsed = System.currentTimeMillis() - start;
        LogUtil.i(TAG, "catalog app:"+elapsed);
        LogUtil.devDebug(TAG, "appbackuptime doQueryCheksumAppList 3333:" + elapsed);
        return catalogApps;
    }

    /**
     * Same flow as queryCheksumAppList, but the body holds only the given apps and isShowDatalist
     * is passed as false, so the URL carries no ?type=data suffix.
     */
    @Override
    public Map<AppStatus, List<AppInfo>> queryCheksumLocalNewAppList(List<LocalAppInfo> newLocalAppInfos) throws IOException {
        long start = System.currentTimeMillis();
        String requestBody = buildLocalNewAppListReq(newLocalAppInfos);
        LogUtil.d("CloudAppManagerImpl", "query new local build request:"+(System.currentTimeMillis()-start));
        Map<AppStatus, List<AppInfo>> result = doQueryCheksumAppList(requestBody,false);
        return result;
    }

    /**
     * Body has the shape {"applist":[...], "datalist":false, "datadir":false}. An empty input list
     * gives an empty applist array. A JSONException is rethrown unchecked, so callers see only
     * IOException from the network.
     */
    private String buildLocalNewAppListReq(List<LocalAppInfo> newLocalAppInfos) {
        try {
            JSONObject requestBody = new JSONObject();
            JSONArray applist = new JSONArray();
            for (AppInfo localAppInfo : newLocalAppInfos) {
                applist.put(localAppInfo.asJson());
            }
            requestBody.put("applist", applist);
            requestBody.put("datalist", false);
            requestBody.put("datadir", false);
            return requestBody.toString();
        } catch (JSONException e) {
            throw new IllegalStateException("Unexcepted JSONException occured", e);
        }
    }

    /**
     * Keeps system apps in the result by passing isShowSystemApp as true.
     */
    @Override
    public Map<AppStatus, List<AppInfo>> queryRestoreAppList(boolean showDataList) throws IOException {
    	return queryRestoreAppList(showDataList,true);
    }

    /**
     * Sends a GET with the options in the query string. For example, showDataList=false on SDK
     * level 30 gives "v3/appquery?dl=false&lang=<lang>&os_version=30". The reply is classified
     * once, and for non-dl requests a second pass adds CLOUD_RECOMMEND_APP to the same map.
     */
    @Override
    public Map<AppStatus, List<AppInfo>> queryRestoreAppList(boolean showDataList,boolean isShowSystemApp) throws IOException {
    	long start = System.currentTimeMillis();
    	StringBuilder urlBuilder = new StringBuilder()
    			.append("v3/appquery")
    			.append("?dl=").append(showDataList)
    			.append("&lang=").append(LocalAppUtils.getLanguage())
    			.append("&os_version=").append(Build.VERSION.SDK_INT) ;
    	AppChecksumResponse response = getAppRestoreChecksumResp(urlBuilder.toString());
    	long end = System.currentTimeMillis();
    	LogUtil.d("CloudAppManagerImpl", "v3/appquery checksum time:"+(end-start));
    	Map<AppStatus, List<AppInfo>> map = parseRestoreAppListForResp(response, showDataList, isShowSystemApp);
    	if(!showDataList){//非dl请求时，另外加入推荐列表
    	    // The two-argument overload adds its list to the map it is given and returns that same
    	    // map, so reassigning here changes nothing but is harmless.
    	    map = parseRestoreAppListForResp(map,response);
    	}
    	LogUtil.d("CloudAppManagerImpl", "parse time:"+(System.currentTimeMillis()-end));
		return map;
	}

	/**
	 * True when the app is not installed locally or the cloud versionCode is strictly greater.
	 * Equal versions count as not newer: cloud 12 and local 12 gives false.
	 */
	private boolean isAppNewer(CloudAppInfo cloudAppInfo, LocalAppInfo localAppInfo){
    	return localAppInfo == null || cloudAppInfo.getVersionCode() > localAppInfo.getVersionCode();
    }

    /**
     * Returns false at once when the local copy is the same or a newer version. Otherwise,
     * including when the app is not installed, it looks for a downloaded file matched by package
     * name and size, and counts it only if that file exists on disk.
     */
    private boolean isAppDownloaded(AppInfo cloudAppInfo, LocalAppInfo localAppInfo){
    	if(localAppInfo != null && localAppInfo.getVersionCode() >= cloudAppInfo.getVersionCode()){
    		return false ;
    	}
    	File downloadFile = LocalAppUtils.findDownloadFileApp(cloudAppInfo.getPackageName(), cloudAppInfo.getSize());
    	return downloadFile != null && downloadFile.exists();
    }

	/**
	 * All five lists are put into the map even when empty, so callers can read any of these keys
	 * without a null check. Each cloud entry lands in at most one list, or in none if it is a
	 * hidden system app or fails to parse.
	 */
	private Map<AppStatus, List<AppInfo>> parseRestoreAppListForResp(AppChecksumResponse response, boolean showDataList, final boolean isShowSystemApp) {
		long start = System.currentTimeMillis();
		Map<AppStatus, List<AppInfo>> appList = new HashMap<AppStatus, List<AppInfo>>();
		final List<AppInfo> updateableAppInfos = new ArrayList<AppInfo>();// 有新版本
		final List<AppInfo> notInstallAppInfos = new ArrayList<AppInfo>();// 待安装
		final List<AppInfo> otherAppInfos = new ArrayList<AppInfo>();
		final List<AppInfo> notCompatibleAppInfos = new ArrayList<AppInfo>();
		final List<AppInfo> notCompatibleNewAppInfos = new ArrayList<AppInfo>();

		// Checks run in a fixed order: incompatibility first, then the system-app filter, then the
		// version and download state. An incompatible app is therefore never hidden by the
		// system-app filter.
		DefAppVisitor defAppVisitor = new DefAppVisitor() {
			@Override
			public void onVisitPkname(float percent, String pkInfo) {
				try {
					CloudAppInfo cloudAppInfo = CloudAppInfo.fromJson(new JSONObject(pkInfo));
					// The entry counts as incompatible when getMatch() is non-zero, or when the
					// app is installed locally with a PKMD5 different from the cloud's.
					LocalAppInfo localAppInfo = LocalAppUtils.tryToLoad(context, cloudAppInfo.getPackageName());
					//match==0 兼容，否则不兼容
					if(cloudAppInfo.getMatch() != 0 || (localAppInfo != null && !cloudAppInfo.getCloudPKMD5().equals(localAppInfo.getPKMD5())) ){
                        LogUtil.i("NOT_COMPATIBLE: "+cloudAppInfo.getName()+", "+cloudAppInfo.getPackageName()+", " +
                                "Match="+cloudAppInfo.getMatch()+", CloudPKMD5="+cloudAppInfo.getCloudPKMD5()+
                                ", LocalPKMD5="+(localAppInfo != null ? localAppInfo.getPKMD5() : ""));
						// Incompatible apps are split by version: a cloud copy newer than the
						// local one, or an app missing locally, goes to NOT_COMPATIBLE_NEW;
						// otherwise it goes to NOT_COMPATIBLE.
						if(isAppNewer(cloudAppInfo, localAppInfo)){
						    cloudAppInfo.setAppStatus(AppStatus.NOT_COMPATIBLE_NEW);
					        notCompatibleNewAppInfos.add(cloudAppInfo);
						}else{
	                        cloudAppInfo.setAppStatus(AppStatus.NOT_COMPATIBLE);
	                        notCompatibleAppInfos.add(cloudAppInfo);
						}
        				return;
					}
					// System apps are dropped only when the caller asked to hide them and the app
					// is actually installed. A system app that is missing locally still passes
					// through.
					if(!isShowSystemApp && localAppInfo != null && LocalAppUtils.isSystemApp(localAppInfo.getAppInfo())){
						LogUtil.i("isShowSystemApp"+cloudAppInfo.getName()+", "+cloudAppInfo.getPackageName());
						return ;
					}
					// Example: local v5 and cloud v7 with a matching downloaded file gives
					// NOT_INSTALL; the same without the file gives NEW_VERSION; local v7 and cloud
					// v7 gives NOT_EXISTS.
					if(isAppNewer(cloudAppInfo, localAppInfo)){
						if(isAppDownloaded(cloudAppInfo, localAppInfo)){
							cloudAppInfo.setAppStatus(AppStatus.NOT_INSTALL);
							notInstallAppInfos.add(cloudAppInfo);
						}else{
						    cloudAppInfo.setAppStatus(AppStatus.NEW_VERSION);
						    updateableAppInfos.add(cloudAppInfo);
						}
					}else{
						cloudAppInfo.setAppStatus(AppStatus.NOT_EXISTS);
						otherAppInfos.add(cloudAppInfo);
					}
				} catch (JSONException e) {
					LogUtil.w(e);
				}
			}
		};
		// The dl flag picks which part of the reply to walk: the data list or the plain app list.
		if(showDataList){
			response.traverseResotoreAppDataList(defAppVisitor);
		}else{
			response.traverseRestoreAppList(defAppVisitor);
		}
		appList.put(AppStatus.NEW_VERSION, updateableAppInfos);
		appList.put(AppStatus.NOT_INSTALL, notInstallAppInfos);
		appList.put(AppStatus.NOT_COMPATIBLE, notCompatibleAppInfos);
        appList.put(AppStatus.NOT_COMPATIBLE_NEW, notCompatibleNewAppInfos);
		appList.put(AppStatus.NOT_EXISTS, otherAppInfos);
		LogUtil.i("parseRestoreAppListForResp: NEW_VERSION="+updateableAppInfos.size()+", NOT_INSTALL="+
                notInstallAppInfos.size()+", NOT_COMPATIBLE="+notCompatibleAppInfos.size()+
                ", NOT_COMPATIBLE_NEW="+notCompatibleNewAppInfos.size()+
                ", NOT_EXISTS="+otherAppInfos.size());
		LogUtil.d("CloudAppManagerImpl", "parseRestoreAppListForResp end time:"+(System.currentTimeMillis()-start)+",data="+showDataList);
    	return appList;
    }

	/**
	 * Walks the recommend section of the same reply. An entry is kept when the app is not
	 * installed, or when it is installed with the same PKMD5 and the cloud version is newer. Kept
	 * entries are tagged NEW_VERSION but stored under CLOUD_RECOMMEND_APP.
	 */
	private Map<AppStatus, List<AppInfo>> parseRestoreAppListForResp(Map<AppStatus, List<AppInfo>> appList, AppChecksumResponse response) {
		final List<AppInfo> recommendAppInfos = new ArrayList<AppInfo>();//推荐安装
		DefAppVisitor defAppVisitor = new DefAppVisitor() {
			@Override
			public void onVisitPkname(float percent, String pkInfo) {
				try {
					CloudAppInfo cloudAppInfo = CloudAppInfo.fromJson(new JSONObject(pkInfo));
					LocalAppInfo localAppInfo = LocalAppUtils.tryToLoad(context, cloudAppInfo.getPackageName());
					if(localAppInfo == null || (cloudAppInfo.getCloudPKMD5().equals(localAppInfo.getPKMD5()) && isAppNewer(cloudAppInfo, localAppInfo))){
						cloudAppInfo.setAppStatus(AppStatus.NEW_VERSION);
						recommendAppInfos.add(cloudAppInfo);
					}
				} catch (JSONException e) {
                    LogUtil.w(e);
				}
			}
		} ;
		response.traverseRecommendList(defAppVisitor);
		appList.put(AppStatus.CLOUD_RECOMMEND_APP, recommendAppInfos);
		LogUtil.i("parseRestoreAppListForResp: CLOUD_RECOMMEND_APP="+recommendAppInfos.size());
    	return appList ;
    }

    /**
     * Order matters here. The data-dir and exclude maps are filled first, and the three fill steps
     * then copy values from those maps into each LocalAppInfo they classify. The fills run in the
     * order exist, not-exist, backed-up, each adding to the shared result map.
     */
    private Map<AppStatus, List<AppInfo>> parseAppListForResp(AppChecksumResponse response) {
        Map<String, String> checksumAppDataDirMap = new HashMap<String, String>();
        // 存放手机上的应用的数据目录，不可备份应用目录
        Map<String, String> checksumAppDataExcludeMap = new HashMap<String, String>();
        buildAppDataDirMap(response, checksumAppDataDirMap, checksumAppDataExcludeMap);
        Map<AppStatus, List<AppInfo>> appList = new HashMap<AppStatus, List<AppInfo>>();
        fillExistApp2CategoryList(response, appList, checksumAppDataDirMap, checksumAppDataExcludeMap);
        fillNoExistApp2CategoryList(response, appList, checksumAppDataDirMap, checksumAppDataExcludeMap);
        fillBackupedApp2CategoryList(response, appList, checksumAppDataDirMap, checksumAppDataExcludeMap);
        return appList;
    }

    /**
     * Only the onVisitDataDir callback is overridden. An entry whose dataDir fails
     * AppUtil.validateDir is dropped entirely, including its exclude dir. The exclude dir is
     * stored only when non-empty. A repeated package overwrites the earlier value, since the key
     * is the package alone.
     */
    private void buildAppDataDirMap(
    AppChecksumResponse response,
    final Map<String, String> checksumAppDataDirMap,
    final Map<String, String> checksumAppDataExcludeMap) {

        DefAppVisitor visitor = new DefAppVisitor() {
            @Override
            public void onVisitDataDir(float percent, String pkname, int versioncode,
            String md5, String dataDir, String excludeDataDir) {
                if (!AppUtil.validateDir(dataDir)) {
                    return;
                }
                checksumAppDataDirMap.put(getDataDirKey(pkname, versioncode, md5), dataDir);
                if (!TextUtils.isEmpty(excludeDataDir)) {
                    checksumAppDataExcludeMap.put(getDataDirKey(pkname, versioncode, md5), excludeDataDir);
                }

                if ("com.tencent.mm".equals(pkname)) {
                }
            }
        };
        response.traverseAppDataDir(visitor);
    }

    // 目前只用包名作为key
    private String getDataDirKey(String pkname, int versioncode, String md5) {
        return pkname ;
    }
    /**
     * Builds the lookup key from a LocalAppInfo, so putAppDataDir and putAppDataExcludeDir use the
     * same key form as buildAppDataDirMap. With the current key, a version or MD5 difference still
     * matches.
     */
    private String getDataDirKey(LocalAppInfo appInfo) {
        return getDataDirKey(appInfo.getPackageName(), appInfo.getVersionCode(),
        appInfo.getPKMD5());
    }

    /**
     * Packages missing from the local app cache are skipped. The others get BACKUPED status, the
     * server's display time, and their data and exclude dirs.
     */
    private void fillBackupedApp2CategoryList(
    AppChecksumResponse response,
    final Map<AppStatus, List<AppInfo>> result,
    final Map<String, String> checksumAppDataDirMap,
    final Map<String, String> checksumAppDataExcludeMap) {

        DefAppVisitor visitor = new DefAppVisitor() {
            @Override
            public void onVisitBackuped(float percent, String pkname, String displayTime) {
                LocalAppInfo appInfo = LocalAppUtils.getAppInfoFromCache(context, pkname);
                if (appInfo == null) {
                    return;
                }
                putAppDataDir(checksumAppDataDirMap, appInfo);
                putAppDataExcludeDir(checksumAppDataExcludeMap, appInfo);
                appInfo.setAppStatus(AppStatus.BACKUPED);
                appInfo.setDataBackupTime(displayTime);
                // The list is created on the first hit. Putting it back on every visit only
                // rebinds the same list, so repeated hits accumulate.
                List<AppInfo> tmpDataList = result.get(AppStatus.BACKUPED);
                if (tmpDataList == null) {
                    tmpDataList = new ArrayList<AppInfo>();
                }

                tmpDataList.add(appInfo);
                result.put(AppStatus.BACKUPED, tmpDataList);
            }

        };
        response.traverseAppBackuped(visitor);
    }

    /**
     * Apps missing from the local cache are skipped as well as system apps, so NOT_EXISTS here
     * only holds installed non-system apps the server reported.
     */
    private void fillNoExistApp2CategoryList(
    AppChecksumResponse response,
    final Map<AppStatus, List<AppInfo>> result,
    final Map<String, String> checksumAppDataDirMap,
    final Map<String, String> checksumAppDataExcludeMap) {

        // 跳过系统应用
        DefAppVisitor defAppVisitor = new DefAppVisitor() {
            @Override
            public void onVisitPkname(float percent, String pkname) {
                LocalAppInfo appInfo = LocalAppUtils.getAppInfoFromCache(context,
                    pkname);
                if (appInfo == null || appInfo.isSystemApp()) {
                    return;
                }
                putAppDataDir(checksumAppDataDirMap, appInfo);
                putAppDataExcludeDir(checksumAppDataExcludeMap, appInfo);
                appInfo.setAppStatus(AppStatus.NOT_EXISTS);

                List<AppInfo> noexistAppList = result.get(AppStatus.NOT_EXISTS);
                if (noexistAppList == null) {
                    noexistAppList = new ArrayList<AppInfo>();
                }
                noexistAppList.add(appInfo);
                result.put(AppStatus.NOT_EXISTS, noexistAppList);
            }

        };
        response.traverseAppNotExist(defAppVisitor);

    }

    /**
     * Unlike the not-exist pass, system apps are not filtered here. Any cached app the server
     * reports as existing is tagged EXISTS.
     */
    private void fillExistApp2CategoryList(
    AppChecksumResponse response,
    final Map<AppStatus, List<AppInfo>> result,
    final Map<String, String> checksumAppDataDirMap,
    final Map<String, String> checksumAppDataExcludeMap) {

        DefAppVisitor defAppVisitor = new DefAppVisitor() {

            @Override
            public void onVisitPkname(float percent, String pkname) {
                LocalAppInfo appInfo = LocalAppUtils.getAppInfoFromCache(context,
                    pkname);
                if (appInfo == null) {
                    return;
                }
                putAppDataDir(checksumAppDataDirMap, appInfo);
                putAppDataExcludeDir(checksumAppDataExcludeMap, appInfo);
                appInfo.setAppStatus(AppStatus.EXISTS);

                List<AppInfo> appList = result.get(AppStatus.EXISTS);
                if (appList == null) {
                    appList = new ArrayList<AppInfo>();
                }
                appList.add(appInfo);
                result.put(AppStatus.EXISTS, appList);
            }


        };

        response.traverseAppExist(defAppVisitor);

    }

    /**
     * Sends a plain GET. The raw reply is logged and handed to AppChecksumResponse without a
     * status check, so any error handling happens in that class.
     */
    private AppChecksumResponse getAppRestoreChecksumResp(String url)
    throws IOException {
        URIRoller URIRoller = AppUtil.getAppURIRoller(url);
        String respStr = httpMachine.getForText(URIRoller);
        LogUtil.d(TAG, "getAppRestoreChecksumResp:url="+url+", respStr="+respStr);
        return new AppChecksumResponse(respStr);
    }
    /**
     * isShowDataList 为 true 时请求 backupcheck?type=data
     */
    private AppChecksumResponse getAppChecksumResp(String requestBody,boolean isShowDataList)
    throws IOException {

        // With the data flag set the endpoint becomes "v3/backupcheck?type=data". The body is sent
        // as bytes produced by AppUtil.getBytes.
        String url="v3/backupcheck";
        if (isShowDataList){
            url = url+"?type=data";
        }
        long start = System.currentTimeMillis();
        URIRoller uri = AppUtil.getAppURIRoller(url);
        LogUtil.devDebug(TAG, "appbackuptime getAppChecksumResp 1111");
        String responseBody = httpMachine.postForText(uri,
                AppUtil.getBytes(requestBody));
        LogUtil.devDebug(TAG, "appbackuptime getAppChecksumResp 2222:" + (System.currentTimeMillis() - start));
        LogUtil.d(TAG, "isShowDatalist:"+isShowDataList+",getAppChecksumResp:"+(responseBody==null?"null":responseBody));
        return new AppChecksumResponse(responseBody);
    }

    /**
     * Serializes every local app with asJson. One flag sets both "datalist" and "datadir", so the
     * server is asked for data lists and data dirs together or not at all.
     */
    private String buildAppListReq(boolean isShowDatalist) {
        try {
            JSONObject requestBody = new JSONObject();
            LogUtil.devDebug(TAG, "appbackuptime buildAppListReq 1111");
            List<AppInfo> localAppInfos = LocalAppUtils.localAppList(context, false, true);
            LogUtil.devDebug(TAG, "appbackuptime buildAppListReq 2222");
            JSONArray applist = new JSONArray();
            for (AppInfo localAppInfo : localAppInfos) {
                applist.put(localAppInfo.asJson());
            }
            requestBody.put("applist", applist);
            requestBody.put("datalist", isShowDatalist);
            requestBody.put("datadir", isShowDatalist);
            LogUtil.devDebug(TAG, "appbackuptime buildAppListReq 3333");
            return requestBody.toString();
        } catch (JSONException e) {
            throw new IllegalStateException("Unexcepted JSONException occured", e);
        }
    }


    /**
     * A null map gives an empty string, while a package absent from a non-null map gives null from
     * HashMap.get. The app's data dir can therefore end up as "" or null depending on the case.
     */
    private void putAppDataDir(final Map<String, String> checksumAppDataDirMap,
                               LocalAppInfo appInfo) {
        if (checksumAppDataDirMap != null) {
            String dataDir = checksumAppDataDirMap.get(getDataDirKey(appInfo));
            appInfo.setDataDir(dataDir);
        } else {
            appInfo.setDataDir("");
        }
    }

    /**
     * Same null and absent rules as putAppDataDir, applied to the exclude dir.
     */
    private void putAppDataExcludeDir(final Map<String, String> checksumAppDataExcludeMap,
                                      LocalAppInfo appInfo) {
        if (checksumAppDataExcludeMap != null) {
            String excludeDir = checksumAppDataExcludeMap.get(getDataDirKey(appInfo));
            appInfo.setExcludeDataDir(excludeDir);
        } else {
            appInfo.setExcludeDataDir("");
        }
    }

    /**
     * Removes the app entries of the given packages from the cloud through v3/removelink.
     */
    @Override
    public AppDeleteResponse deleteAppList(List<AppInfo> appInfos) throws IOException {
        return getDeleteResp("v3/removelink", appInfos);
    }

    /**
     * Same request shape as deleteAppList, sent to v3/removedatalink for the app data entries.
     */
    @Override
    public AppDeleteResponse deleteAppDataList(List<AppInfo> appInfos) throws IOException {
        return getDeleteResp("v3/removedatalink", appInfos);
    }

    /**
     * Posts the body and wraps the raw reply. An IOException propagates, and any result code is
     * left for AppDeleteResponse to interpret.
     */
    private AppDeleteResponse getDeleteResp(String url,List<AppInfo> appInfos)throws IOException{
        URIRoller URIRoller = AppUtil.getAppURIRoller(url);
        String requestBody = buildDeleteRequestBody(appInfos);
        String responseBody = httpMachine.postForText(URIRoller,
        AppUtil.getBytes(requestBody));
        AppDeleteResponse response = new AppDeleteResponse(responseBody);
        return response;
    }

    /**
     * Each item is a JSON object serialized to a string before it is added, so applist holds
     * strings, not nested objects: for package a.b the body is {"applist":["{\"pn\":\"a.b\"}"]}.
     */
    private String buildDeleteRequestBody(List<AppInfo> appInfos) {
        try {
            JSONObject requestBody = new JSONObject();
            JSONArray applist = new JSONArray();
            for (AppInfo appInfo : appInfos) {
                JSONObject appItem = new JSONObject();
                appItem.put("pn", appInfo.getPackageName());
                applist.put(appItem.toString());
            }
            requestBody.put("applist", applist);
            return requestBody.toString();
        } catch (JSONException e) {
            throw new IllegalStateException("Unexcepted JSONException occured", e);
        }
    }

    /**
     * Returns -1 on an IOException, a JSONException, a non-zero result, or a missing "count".
     * optInt gives 0 when "result" is absent, so a reply without it is treated as success.
     */
    @Override
    public int getCloudAppCount() {
        URIRoller uri = AppUtil.getAppURIRoller("v3/appcount" + "?mc=true");

        try {
            String response = httpMachine.getForText(uri);
            JSONObject responseObject = new JSONObject(response);
            int result = responseObject.optInt("result");
            if (result == 0) {
                return responseObject.optInt("count", -1);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * Same rules as getCloudAppCount, but without the mc=true parameter and reading "data_count"
     * instead of "count".
     */
    @Override
    public int getCloudAppDataCount() {
        URIRoller uri = AppUtil.getAppURIRoller("v3/appcount");
        try {
            String response = httpMachine.getForText(uri);
            JSONObject responseObject = new JSONObject(response);
            int result = responseObject.optInt("result");
            if (result == 0) {
                return responseObject.optInt("data_count", -1);
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return -1;
    }
    /**
     * Posts the data-dir request for the local app list and stores the parsed reply through
     * pathDao. Network and JSON errors propagate to the caller, and nothing is inserted when they
     * occur.
     */
    @Override
    public void queryCloudCustomAppDataDir() throws IOException, JSONException {
        String requestBody;
        requestBody = AppUtil.buildAppDataDirRequest(LocalAppUtils.localAppList(context, false, false));

        URIRoller uri = AppUtil.getAppURIRoller("v3/appdatadir");
        String responseBody = httpMachine.postForText(uri, AppUtil.getBytes(requestBody));
        pathDao.insert(AppUtil.buildPathDbInfo(responseBody));
    }

    /**
     * Fetches v5/apprevert with the common client arguments. A JSON parse failure or a null result
     * becomes an empty list, so callers never get null. Then it either strips apps already on the
     * device or updates statuses in place, depending on needRemoveLocal.
     */
    @Override
    public List<CloudAppGroupInfo> queryRestoreAppListV4(boolean needRemoveLocal) throws IOException {
        long nowTime = System.currentTimeMillis() ;
        String url = "v5/apprevert" + "?" + buildCommonArgs(context);
        URIRoller uri = AppUtil.getAppURIRoller(url);
        String resp = httpMachine.getForText(uri);
        LogUtil.d(TAG, "Restore--queryRestoreAppListV4:url=" + url + ", respStr=" + resp);
        AppRevertResponse response = new AppRevertResponse(resp);
        long time1 = System.currentTimeMillis() - nowTime ;
        LogUtil.d(TAG, "queryRestoreAppListV4 get time:" + time1);
        List<CloudAppGroupInfo> groupInfoList = null ;
        try{
            groupInfoList = response.parseCloudAppGroupInfo();
        }catch(JSONException e){
            LogUtil.w("Restore-"+e);
        }
        if(groupInfoList == null){
            groupInfoList = new ArrayList<CloudAppGroupInfo>() ;
        }
        if (needRemoveLocal){
            filterLocalApp(groupInfoList);
        } else {
            checkAppInstallStatus(groupInfoList);
        }

        // time1 held the fetch duration, so subtracting it from the total elapsed time leaves only
        // the parse and filter time.
        time1 = System.currentTimeMillis() - nowTime - time1 ;
        LogUtil.d(TAG, "queryRestoreAppListV4 parse time:" + time1);
        return groupInfoList ;
    }

    /**
     * Uses the same endpoint as queryRestoreAppListV4 but only reads the last backup time. The
     * catch covers every step, so a network error, an unparseable reply or a null time string all
     * give 0.
     */
    @Override
    public long queryRestoreAppBackupTime() {
        long nowTime = System.currentTimeMillis() ;
        String url = "v5/apprevert" + "?" + buildCommonArgs(context);
        AppRevertResponse response ;
        String backupTimeStr ;
        long backupTime = 0L;
        long parseStart = nowTime;
        try {
            URIRoller uri = AppUtil.getAppURIRoller(url);
            String resp = httpMachine.getForText(uri);
            LogUtil.d(TAG, "queryRestoreAppListV4:url=" + url + ", respStr=" + resp);
            response = new AppRevertResponse(resp);
            parseStart = System.currentTimeMillis();
            long time1 = parseStart - nowTime;
            LogUtil.d(TAG, "queryRestoreAppListV4 get time:" + time1);

            backupTimeStr = response.parseLastBackUpTime();
            // The pattern is parsed in the device's default time zone, so the epoch millis
            // returned depend on that zone.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            backupTime = sdf.parse(backupTimeStr).getTime();
        } catch (Exception e) {
            LogUtil.w(e);
            backupTime = 0L;
        }

        long time1 = System.currentTimeMillis() - parseStart;
        LogUtil.d(TAG, "queryRestoreAppListV4 parse time:" + time1);
        return backupTime;
    }

    /**
     * 获取本地应用的包名，生成Json数组请求数据
     */
    private String generateV56Request() {
        // Builds a flat JSON array of package names, such as ["a.b","c.d"]. If queryLocalAppList
        // throws, the exception is swallowed and the array stays empty, giving "[]".
        JSONArray jsonArray = new JSONArray();
        try {
            List<AppInfo> list = queryLocalAppList(false);
            for (AppInfo appInfo : list) {
            jsonArray.put(appInfo.getPackageName());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return jsonArray.toString();
    }

    /**
     * Posts the local package list and parses the reply. Entries whose package appears in
     * InstallAppLoader's list are tagged LOCAL_NOT_INSTALL and take that entry's appInfo. Any
     * exception is logged and an empty list is returned. The parse-time log runs only on that
     * failure path, because success returns inside the try.
     */
    @Override
    public List<AppInfo> queryRecentAppList() {
        long reqtime = System.currentTimeMillis();
        String url = "v5/oftenUseAppList"+"?"+buildCommonArgs(context);
        long parseStart = reqtime;
        AppRecentResponse response = null;
        try {
            String request = generateV56Request();
            LogUtil.d(TAG, "queryRecentAppList request "+request);
            URIRoller uri = AppUtil.getAppURIRoller(url);
            String resp = httpMachine.postJsonForJson(uri, request);
            LogUtil.d(TAG, "queryRecentAppList:url="+url+", respStr="+resp);
            response = new AppRecentResponse(resp);
            parseStart = System.currentTimeMillis();
            long time1 = parseStart-reqtime;
            LogUtil.d(TAG, "queryRecentAppList get time:"+time1);
            List<AppInfo> list =  response.parseRecentAppList();

            List<AppInfo> localApps = InstallAppLoader.getInstallAppList(context, false);
            if (list != null && list.size() > 0) {
                if (localApps != null && localApps.size() > 0) {
                    for (AppInfo app : list) {
                        // Compares every reply entry against every loader entry. A match does not
                        // break the loop, so on duplicates the last matching local entry wins.
                        for (AppInfo localApp : localApps) {
                            if (app.getPackageName() != null && app.getPackageName().equals(localApp.getPackageName())) {
                                app.setAppStatus(AppStatus.LOCAL_NOT_INSTALL);
                                app.setAppInfo(localApp.getAppInfo());
                            }
                        }
                    }
                }
            }
            return list;
        } catch (Exception e) {
            LogUtil.e(TAG, "queryRecentAppList "+e);
        }

        long time1 = System.currentTimeMillis()-parseStart;
        LogUtil.d(TAG, "queryRecentAppList parse time:"+time1);
        return Collections.emptyList();
    }

    /**
     * Same flow as queryRecentAppList, applied to each group's app list. Groups with null or empty
     * lists are left untouched. Any exception during the request or the parse ends in an empty
     * list.
     */
    @Override
    public List<CloudAppGroupInfo> queryRecentAppGroup() {
        long reqtime = System.currentTimeMillis();
        String url = "v5/oftenUseAppGroup"+"?"+buildCommonArgs(context);
        long parseStart = reqtime;
        AppRecentGroupResponse response = null;
        try {
            String request = generateV56Request();
            LogUtil.d(TAG, "queryRecentAppGroup request "+request);
        URIRoller uri = AppUtil.getAppURIRoller(url);
        String resp = httpMachine.postJsonForJson(uri, request);
        LogUtil.d(TAG, "queryRecentAppGroup:url="+url+", respStr="+resp);
        response = new AppRecentGroupResponse(resp);
        parseStart = System.currentTimeMillis();
        long time = parseStart-reqtime;
        LogUtil.d(TAG, "queryRecentAppGroup get time:"+time);
        List<CloudAppGroupInfo> list = response.parseCloudAppGroupInfo();
            List<AppInfo> localApps = InstallAppLoader.getInstallAppList(context, false);
            if(list.size() > 0) {
                if (localApps != null && localApps.size() > 0) {
                    for (CloudAppGroupInfo groupInfo : list) {
                        List<CloudAppInfo> appList = groupInfo.getAppList();
                        if (appList != null && !appList.isEmpty()) {
                            for (CloudAppInfo app : appList) {
                                for (AppInfo localApp : localApps) {
                                    if (app.getPackageName() != null && app.getPackageName().equals(localApp.getPackageName())) {
                                        app.setAppStatus(AppStatus.LOCAL_NOT_INSTALL);
                                        app.setAppInfo(localApp.getAppInfo());
                                    }
                                }
                            }
                        }
                    }
                }
            }
        return list;
        } catch (Exception e) {
            LogUtil.e(TAG, "queryRecentAppGroup "+e);
        }
        long time1 = System.currentTimeMillis()-parseStart;
        LogUtil.d(TAG, "queryRecentAppGroup parse time:"+time1);
        return Collections.emptyList();
    }

    /**
     * Reports the local package list to the server. The reply is only logged, and every failure is
     * logged and swallowed, so callers get no signal of success.
     */
    @Override
    public void uploadInstalledAppGroup() {
        long reqtime = System.currentTimeMillis();
        String url = "v5/installedAppReport"+"?"+buildCommonArgs(context);
        try {
            String request = generateV56Request();
            LogUtil.d(TAG, "uploadInstalledAppGroup"+request);
            URIRoller uri = AppUtil.getAppURIRoller(url);
            String resp = httpMachine.postJsonForJson(uri, request);
            LogUtil.d(TAG, "uploadInstalledAppGroup:url="+url+", respStr="+resp);
            long time1 = System.currentTimeMillis() - reqtime;
            LogUtil.d(TAG, "uploadInstalledAppGroup get time:" + time1);
        } catch (Exception e) {
            LogUtil.e(TAG, "uploadInstalledAppGroup "+e);
        }
    }
    /**
     * Removes each cloud app whose package is in the local set, then drops any group left empty.
     * Removal goes through the iterators, so the group list and each app list must support remove.
     */
    private void filterLocalApp(List<CloudAppGroupInfo> groupInfoList) {
        if(groupInfoList == null){
            return ;
        }
        Set<String> localApps = getLocalApps();
        Iterator<CloudAppGroupInfo> iterator = groupInfoList.iterator() ;
        while(iterator.hasNext()){
            CloudAppGroupInfo groupInfo = iterator.next() ;
            Iterator<CloudAppInfo> iChildren = groupInfo.getAppList().iterator() ;
            while(iChildren.hasNext()){
                CloudAppInfo cloudAppInfo = iChildren.next() ;
                if(localApps.contains(cloudAppInfo.getPackageName())){
                    iChildren.remove();
                }
            }
            if(groupInfo.getAppList().size() <= 0){
                iterator.remove();
            }
        }
    }

    /**
     * For each app, first clears NOT_INSTALL, LOCAL_NOT_INSTALL, PAUSING and INSTALLED, so
     * statuses left from a previous pass do not survive. It then sets LOCAL_NOT_INSTALL for
     * packages in the loader list. INSTALLED comes last, so it wins over LOCAL_NOT_INSTALL. Other
     * statuses, such as NEW_VERSION, are kept unless one of these steps overwrites them.
     */
    public void checkAppInstallStatus(List<CloudAppGroupInfo> groupInfoList) {
        List<AppInfo> notInstalledList = InstallAppLoader.getInstallAppList(context, false);
        LogUtil.d(TAG, " checkAppInstallStatus, notInstalledList.size() = " + notInstalledList.size() + ", list.size() = " + groupInfoList.size());
        if(groupInfoList.size() > 0) {
            for (CloudAppGroupInfo groupInfo : groupInfoList) {
                List<CloudAppInfo> appList = groupInfo.getAppList();
                if (appList != null && !appList.isEmpty()) {
                    for (CloudAppInfo app : appList) {
                        if (app.getAppStatus() == AppStatus.NOT_INSTALL || app.getAppStatus() == AppStatus.LOCAL_NOT_INSTALL || app.getAppStatus() == AppStatus.PAUSING || app.getAppStatus() == AppStatus.INSTALLED) {
                            app.setAppStatus(null);
                        }
                        if (notInstalledList.size() > 0) {
                            for (AppInfo localNotApp : notInstalledList) {
                                if (app.getPackageName() != null && app.getPackageName().equals(localNotApp.getPackageName())) {
                                    app.setAppStatus(AppStatus.LOCAL_NOT_INSTALL);
                                    app.setAppInfo(localNotApp.getAppInfo());
                                }
                            }
                        }
                        if (LocalAppUtils.isAppInstalledV56(context, app)) {
                            app.setAppStatus(AppStatus.INSTALLED);
                        }
                    }
                }
            }
        }
    }
    /**
     * Takes the union of package names from the chooser list, the local app list and the
     * InstallAppLoader list. The set removes duplicates across the three sources.
     */
    private Set<String> getLocalApps(){
        Set<String> packages = new HashSet<String>();
        for(AppInfo appInfo : AppChooserUtils.getAppList()){
            packages.add(appInfo.getPackageName());
        }
        for(AppInfo appInfo : LocalAppUtils.localAppList(context, true, true)){
            packages.add(appInfo.getPackageName());
        }

        for(AppInfo appInfo : InstallAppLoader.getInstallAppList(context, false)){
            packages.add(appInfo.getPackageName());
        }

        return packages ;
    }

    /**
     * Yields "cvern=<version>&cverc=<code>&cpkg=<package>&chid=<channel>". Callers add the leading
     * "?" themselves.
     */
    private static String buildCommonArgs(Context mContext){
        StringBuilder argsBuilder = new StringBuilder();
        argsBuilder.append("cvern=").append(ApkEx.getVersion());
        argsBuilder.append("&cverc=").append(ApkEx.getVersionCode());
        argsBuilder.append("&cpkg=").append(ApkEx.getPackageName());
        argsBuilder.append("&chid=").append(PsDeviceInfo.getChannelId());
        return argsBuilder.toString();
    }

    /**
     * When reqServer is true it fetches fresh data and, on success, replaces the cache. A failed
     * result, or reqServer false, reads from the cache instead. Only apps not installed locally
     * are returned. Duplicates are skipped through List.contains, which relies on
     * RecommendAppInfo.equals.
     */
    @Override
    public List<RecommendAppInfo> queryRecommendAppList(final RecommendParams params,
    boolean reqServer) throws IOException {
        long nowTime = System.currentTimeMillis();
        RecommendAppResponse response ;
        RecommendAppArrayCacheManager recommendAppArrayCacheManager = RecommendAppArrayCacheManager.getInstance(context);
        if(reqServer){
            String url = "/appapi/v4/recommendapplist" + params.createParams();
            response = getAppRecommendResp(url);
            if (response.result()){
                recommendAppArrayCacheManager.clearCache();
                recommendAppArrayCacheManager.saveCache(response.getJson());
            }else{
                response = new RecommendAppResponse(recommendAppArrayCacheManager.getCache());
            }
        }else{
            response = new RecommendAppResponse(recommendAppArrayCacheManager.getCache());
        }
        long time1 = System.currentTimeMillis() - nowTime;
        LogUtil.d(TAG, "v3/appquery checksum time:"+time1);
        final List<RecommendAppInfo> infos = new ArrayList<RecommendAppInfo>();
        DefAppVisitor visitor = new DefAppVisitor(){
            @Override
            public void onVisitPkname(float percent, String pkInfo) {
                RecommendAppInfo info = RecommendAppInfo.fromJson(pkInfo);
                if(infos.contains(info)){
                    return ;
                }
                File downloadFile = LocalAppUtils.findDownloadFileApp(info.getPackageName(), info.getSize());
                // An app with a downloaded file gets downloading=2 and the file path, and one
                // without a file gets -1. tryToLoad may run twice for the same package when no
                // file is found.
                if(downloadFile != null && LocalAppUtils.tryToLoad(context, info.getPackageName()) == null ){
                    info.setDownloading(2);
                    info.setZipFile(downloadFile.getAbsolutePath());
                    infos.add(info);
                }else if(LocalAppUtils.tryToLoad(context, info.getPackageName()) == null ){
                    info.setDownloading(-1);
                    infos.add(info);
                }
            }
        };
        response.traverseRecommendAppList(visitor);
        return infos ;
    }

    /**
     * Builds a BizURIRoller whose wrapReqAuthorization adds device headers after the base
     * authorization. The base call must stay first so the standard headers are present. X-mac
     * carries the device id, or the MAC address when the id is empty. The request is a GET.
     */
    private RecommendAppResponse getAppRecommendResp(String url)
    throws IOException {

        LenovoId lenovoId = LcpConfigHub.init().getLenovoId();
        BizURIRoller uri = new BizURIRoller(new String[] {"https://pimapi.example"},
        url, lenovoId, "contact.cloud.example") {
            @Override
            public void wrapReqAuthorization(HttpRequestBase req) {
                super.wrapReqAuthorization(req);
                String imei = PsDeviceInfo.getDeviceId(TheApp.getApp());
                String mac = TextUtils.isEmpty(imei) ? PsDeviceInfo.getMacAddr(TheApp.getApp())
                : imei;
                req.addHeader("X-imei", PsDeviceInfo.getDeviceId(TheApp.getApp()));
                req.addHeader("X-mac", mac);
            }
        };

        String responseBody = httpMachine.getForText(uri);
        RecommendAppResponse response = new RecommendAppResponse(responseBody);
        return response;
    }
    /**
     * Supplies empty implementations of every Visitor callback, so each anonymous subclass above
     * overrides only the callback its traversal fires. It is an inner class, so subclasses can
     * reach context and the helper methods.
     */
    class DefAppVisitor implements AppChecksumResponse.Visitor {

        @Override
        public void onVisitPkname(float percent, String pkInfo) {
        }

        @Override
        public void onVisitBackuped(float percent, String pkname, String backupTime) {

        }

        @Override
        public void onVisitDataDir(float percent, String pkname, int versionCode, String pkMD5,
        String dataDir, String dataExcludeDir) {

        }
    }

}
