/*
 * Talks to the backup service over HTTP: it refreshes the backup configuration (app whitelist,
 * quota pair and upload host), lists and deletes backup devices, fetches per-app cloud file
 * records, and uploads or downloads backup files. Config state lives both in this instance
 * (configTime, UPDOWN_HOST) and under lbs_ keys in SettingTools, and is copied into the caller's
 * BackupConfigInfo, whose dataChanged flag reports whether anything moved. Uploads go to
 * UPDOWN_HOST, which only refreshConfig assigns, so a successful refreshConfig has to come first;
 * metadata calls go through the API host list from AmsRouter. Each network method catches its own
 * exceptions, logs them and reports failure through its return value.
 */
package com.lenovo.leos.cloud.sync.lebackup.manager;

import android.content.Context;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.LenovoId;
import com.lenovo.leos.cloud.lcp.common.exception.AuthenticationException;
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.common.httpclient.URIRoller;
import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.file.pilot2.PilotAPI;
import com.lenovo.leos.cloud.lcp.file.pilot2.PilotFuture;
import com.lenovo.leos.cloud.lcp.file.pilot2.pipe.FileInputPipe;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.PilotResultCodeUtil;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;
import com.lenovo.leos.cloud.sync.UIv5.inter.AmsRouter;
import com.lenovo.leos.cloud.sync.common.util.BackgroundDataTools;
import com.lenovo.leos.cloud.sync.lebackup.cloud.protocol.BackupConfigResponse;
import com.lenovo.leos.cloud.sync.lebackup.cloud.protocol.BackupDeleteDeviceResponse;
import com.lenovo.leos.cloud.sync.lebackup.cloud.protocol.BackupDeviceInfoResponse;
import com.lenovo.leos.cloud.sync.lebackup.cloud.protocol.BackupFileInfoResponse;
import com.lenovo.leos.cloud.sync.lebackup.model.BackupCloudFileInfo;
import com.lenovo.leos.cloud.sync.lebackup.model.BackupConfigInfo;
import com.lenovo.leos.cloud.sync.lebackup.model.BackupDeviceInfo;
import com.lenovo.leos.cloud.sync.lebackup.model.BackupLocalFileInfo;
import com.lenovo.leos.cloud.sync.lebackup.util.LeBackupSettings;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 云端管理类
 */
public class LeBackupCloudManager {
	
	private static final String TAG = "LeBackupCloudManager";
	
	// 配置更新时间戳，-1表示未初始化
	private long configTime = -1;
	// 白名单配置刷新时间间隔
	private long REFRESH_CONFIG_INTERVAL = 24 * 3600 * 1000;
	//上传下载Host
	private String UPDOWN_HOST;

	private HttpRequestMachine httpMachine;

	private PilotAPI pilot;
    private Context context = ContextUtil.getContext();
    
	/**
	 * The given machine serves every getForText and postForText call below; uploads and downloads
	 * do not use it and go through the pilot transfer APIs instead.
	 */
	public LeBackupCloudManager(HttpRequestMachine httpMachine) {
		this.httpMachine = httpMachine;
	}
	
	public LeBackupCloudManager() {
		this(new HttpRequestMachine());
	}
	
	/**
	 * 刷新app应用白名单
	 * @return 刷新成功或未到刷新时间为true，否则为false
	 */
	public boolean refreshConfig(BackupConfigInfo config) {
		// Non-forced refresh: within the refresh interval after the last successful fetch it
		// returns true without any network request.
		return refreshConfig(config, false);
	}
	
	/**
	 * 刷新app应用白名单
	 * @return 刷新成功或未到刷新时间为true，否则为false
	 */
	public boolean refreshConfig(BackupConfigInfo config, boolean force) {
		
		// Cleared first so that every return path, including the early false one, reports only
		// changes made by this call.
		config.dataChanged = false;

		
		//是否有权限去获取某些不便于获取的数据，默认不允许
		boolean systemParamGet = SettingTools.readBoolean("system_paramter_get", false);
        LogUtil.d(TAG, "systemParamGet is:"+systemParamGet);
		// 不允许获取后台数据，直接返回
		if (BackgroundDataTools.isNeedConfirm() || !systemParamGet) {
			return false;
		}
		
		// configTime starts at -1, so the first call on each instance loads the cached whitelist,
		// quota and host from settings (falling back to built-in defaults) and marks the config
		// changed; later calls skip this block.
		if (configTime < 0) {
			configTime = SettingTools.readLong("lbs_configtime", 0);
			// 从本地设置中读取白名单列表、配额
			String whiteListCache = SettingTools.readString("lbs_whitelist",
					"@pm@,android,com.syteza.zhealthy,com.syteza.launcher,com.android.vending");
            String quotaCache = SettingTools.readString("lbs_quota", "5242880,26214400");
			config.whiteListString = whiteListCache;
			config.quotaString = quotaCache;
			String udhost = SettingTools.readString("lbs_udhost", "https://updown.backup.example");
			UPDOWN_HOST = udhost;
			config.dataChanged = true;
		}
		// 小于24小时不重新获取白名单
		if (configTime > 0 && configTime + REFRESH_CONFIG_INTERVAL > System.currentTimeMillis()) {
			if (!force) {
				return true;
			}
		}
		
		// One candidate URL per API host is handed to the roller; an empty host list gives it no
		// URLs.
		String[] url = getConfigUrl();
		BackupConfigResponse httpResponse;
		URIRoller.DefaultURIRoller provider;
		try {
			provider = new URIRoller.DefaultURIRoller(url);
			String response = httpMachine.getForText(provider);
			httpResponse = new BackupConfigResponse(response);
            // Only result 0 is accepted; any other result falls through to return false, leaving
            // the config as the cache load above set it.
            if (httpResponse.getResult() == 0) {
                // Recording the time here starts a new refresh window both for this instance and
                // for later instances that read lbs_configtime.
                configTime = System.currentTimeMillis();
                SettingTools.saveLong("lbs_configtime", configTime);
                // 解析服务端返回数据
                Set<String> whiteList = new HashSet<String>();
                // parseWhiteList fills the set and returns the JSON array, which is stored
                // separately through LeBackupSettings under lbs_whitelist_data.
                JSONArray jsonArray = httpResponse.parseWhiteList(whiteList);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("whitelist", jsonArray);
                int size = whiteList.size();
                if (size > 0) {
                    int i = 0;
                    // Joins the set with commas, e.g. {a, b, c} becomes "a,b,c"; HashSet iteration
                    // order is unspecified, so the order can differ between runs.
                    StringBuilder sb = new StringBuilder();
                    for (String pkgName : whiteList) {
                        if (i > 0) {
                            sb.append(",");
                        }
                        sb.append(pkgName);
                        i++;
                    }
                    config.whiteListString = sb.toString();
                    config.dataChanged = true;
                    SettingTools.saveString("lbs_whitelist", sb.toString());
                    // 白名单数据持久化
                    LeBackupSettings.saveString("lbs_whitelist_data", jsonObject.toString());
                }
                else {
                    // An empty server whitelist clears the cached list instead of keeping the old
                    // one.
                    config.whiteListString = "";
                    config.dataChanged = true;
                    SettingTools.saveString("lbs_whitelist", "");
                    LeBackupSettings.saveString("lbs_whitelist_data", jsonObject.toString());
                }
                List<?> quotaArray = httpResponse.parseQuota();
                int len = quotaArray.size();
                // Any other entry count leaves the quota unchanged. With entries 10 and 20 the
                // string becomes "10,20", and it is stored only if it differs from the current
                // one.
                if (len == 2) {
                    String quotaString = quotaArray.get(0) + "," + quotaArray.get(1);
                    //比较缓存数据
                    if (!TextUtils.equals(quotaString, config.quotaString)) {
                        config.quotaString = quotaString;
                        config.dataChanged = true;
                        SettingTools.saveString("lbs_quota", quotaString);
                    }

                }
                String udhost = httpResponse.parseHost();
                // An empty host from the server keeps the current UPDOWN_HOST.
                if(!TextUtils.isEmpty(udhost)){
                    if(!TextUtils.equals(udhost, UPDOWN_HOST)){
                        UPDOWN_HOST = udhost;
                        config.dataChanged = true;
                        SettingTools.saveString("lbs_udhost", udhost);
                    }
                }
                return true;
            }
                
		} catch (Exception e) {
            LogUtil.w(e);
		} 
		return false;
	}
	
	private static String[] getConfigUrl() {
		return getUrl("/omsapi/v1/zuibak/whitelist");
	}
	
	/**
	 * Appends path to each API host; a null host list gives an empty array.
	 */
	private static String[] getUrl(String path) {
		List<String> urls = new ArrayList<String>();
		List<String> hosts = AmsRouter.INSTANCE.apiHostList();
		if (hosts != null) {
			for (int i = 0; i < hosts.size(); i++) {
				urls.add(hosts.get(i) + path);
			}
		}
		return urls.toArray(new String[0]);
	}
	
	/**
	 * 获取指定app所有备份文件
	 */
	public boolean getServerFilesInfo(String appPkgName, Map<String, BackupCloudFileInfo> mapServerFile) {
		// 查询镜像备份信息
        try{
        	
        	// A device id stored under lbs_deviceid takes precedence over the one LSFUtil reports.
        	String deviceId = SettingTools.readString("lbs_deviceid", LSFUtil.getDeviceId());
			
            String infoUrl = getBackupFileInfoUrl(deviceId, appPkgName);
			URIRoller provider = getBizURIRoller(infoUrl);
			
			String response = httpMachine.getForText(provider);
			BackupFileInfoResponse httpResponse = new BackupFileInfoResponse(response);
            if(httpResponse.getResult() == 0) {
                // 解析服务端返回数据
                mapServerFile.putAll(httpResponse.parseFileInfo());
                return true;
            }
        } catch(Exception e) {
            LogUtil.w(e);
        }
        return false;
	}

	public List<BackupDeviceInfo> getBackupDevicesInfo() {
		try {
			String url = "/zuibakapi/v1/devices";
			URIRoller provider = getBizURIRoller(url);
			String response = httpMachine.getForText(provider);
			BackupDeviceInfoResponse httpResponse = new BackupDeviceInfoResponse(response);
			if(httpResponse.getResult() == 0) {
				// A copy is returned on success; any failure returns null rather than an empty
				// list, so callers must check for null.
				return new ArrayList<>(httpResponse.parseDeviceInfo());
			}
		} catch (Exception e) {
			LogUtil.w(e);
		}
		return null;
	}

	public boolean deleteDeviceData(int deviceId){
		try {
			String url = "/zuibakapi/v1/devices/delete/" + deviceId;
			URIRoller provider = getBizURIRoller(url);
			// The device id travels in the path, so the POST body is empty.
			String response = httpMachine.postForText(provider, "");
			BackupDeleteDeviceResponse httpResponse = new BackupDeleteDeviceResponse(response);
			if(httpResponse.getResult() == 0) {
				return true;
			}
		} catch (Exception e) {
			LogUtil.w(e);
		}
		return false;
	}
	
	private static String getBackupFileInfoUrl(String deviceId, String pkg) {
		// Example: deviceId "d1" and pkg "com.a" give
		// "/zuibakapi/v1/config/download?deviceId=d1&pkg=com.a"; with an empty pkg the pkg
		// parameter is left off.
		String url = "/zuibakapi/v1/config/download?deviceId=" + deviceId;
		if(!TextUtils.isEmpty(pkg))
			url += "&pkg=" + pkg;
		return url;
	}
	
	private static URIRoller getBizURIRoller(String path) {
		LenovoId lenovoid = LcpConfigHub.init().getLenovoId();
		// Unlike getUrl, this passes the bare path, the host list and the account id from
		// LcpConfigHub to BizURIRoller rather than full URLs.
		BizURIRoller provider = new BizURIRoller(AmsRouter.INSTANCE.apiHostList().toArray(new String[0]), path, lenovoid, "contact.cloud.lps.lenovo.com");
		return provider;
	}
	
	/**
	 * 上传
	 */
	public boolean uploadFile(BackupLocalFileInfo localFile) {
        try {	
			// Blocks until the chunked upload finishes; the headers built by LeBackupTaskUtil
			// describe the file's size, MD5, name and package.
			PilotFuture.PilotResult result = LeBackupUploadAPI.getInstance().upload(UPDOWN_HOST, new FileInputPipe(new File(localFile.filePath)), LeBackupTaskUtil.buildUploadHeaders(localFile) ).get();
        	if (!result.isOK()) {
                int errorCode = resolveFailedResult(result);
                // The failure code is persisted under lbs_errorcode; a successful upload leaves
                // the previous value in place.
                SettingTools.saveInt("lbs_errorcode", errorCode);
        	}
            return result.isOK();
        }catch (Exception e) {
        	LogUtil.w(e);
			return false;
		}
	}

    private static int resolveFailedResult(PilotFuture.PilotResult result) {
        // Only code 1 is remapped below; every other parsed code is returned unchanged.
        int failedCode = PilotResultCodeUtil.parsePilotResult(result);
        // 超时取消的任务按网络错误处理
        if (failedCode == 1){
            LogUtil.devDebug(TAG, "TimeOut cancel Task. set result RESULT_ERROR_NETWORK");
            failedCode = 699;
        }
        return failedCode;
    }

	/**
	 * 下载
	 */
	public boolean downloadFile(BackupCloudFileInfo localFile, String filePath) {
		try {
			// No breakpoint support or progress listener is given, and the pipe's own task
			// assistant decides whether a Range header is sent.
			LeBackupFileOutputPipe output = new LeBackupFileOutputPipe(localFile.downloadUrl, localFile.fileSize, filePath, null, null);
			PilotFuture result = getPilot().download(output); 
			return result.get().isOK();
		} catch (Exception e) {
        	LogUtil.w(e);
		}
		return false;
	}
	
	/**
	 * Created on first use and reused afterwards; a creation failure is thrown to the caller, and
	 * downloadFile catches it.
	 */
	public PilotAPI getPilot() throws IOException, AuthenticationException {
		if (pilot == null) {
			pilot = PilotAPI.getInstance(null);
		}
		return pilot;
	}
}
