/*
 * WifiConfCloud keeps the wifi config in cloud profile storage, using a file in the app's files
 * directory as staging. load() deletes that file, downloads the latest profile attachment into it
 * and parses it. persist() writes the config to the file and uploads it with metadata carrying
 * lastModify and version. Those two fields are filled lazily from the latest profile's metadata
 * JSON on the first getLastMeta() call. They can be changed with newModifyTime/newVersion before
 * persist() so that the upload carries the new values.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.wifi;

import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.wificfg.WifiConf;
import com.lenovo.leos.cloud.lcp.file.entity.FileEntity;
import com.lenovo.leos.cloud.lcp.file.entity.MetadataEntity;
import com.lenovo.leos.cloud.lcp.file.impl.profiles.ProfilesBackupInfo;
import com.lenovo.leos.cloud.lcp.file.impl.profiles.ProfilesFileAPIImpl;
import com.lenovo.leos.cloud.lcp.file.impl.profiles.ProfilesFileQueryAPI;
import com.lenovo.leos.cloud.lcp.file.impl.profiles.ProfilesMetaInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.wifi.exception.WifiConfEx;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;

import java.io.File;
import java.io.IOException;

import org.antlr.runtime.RecognitionException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 操作云端的wifiConf
 */
public class WifiConfCloud extends WifiConfFile {
	
	/**
	 * Both stay 0 until metadata is fetched, and also when no profile exists or its JSON lacks the
	 * keys.
	 */
	int version = 0;
	long lastModify = 0;
	
	ProfilesBackupInfo lastMeta = null;
	
	/**
	 * Computed once and then reused; the check and assignment are not synchronized.
	 */
	public static String cloudCachePath(){
		if(cloudCachePath_ == null)
			cloudCachePath_ = ContextUtil.getContext().getFilesDir().getAbsolutePath() + "/" + WifiConfConst.CONF_CLOUD_DL_NAME;
		return cloudCachePath_;
	}
	
	static String cloudCachePath_ = null;
	
	
	public WifiConfCloud() {
	}

	@Override
	public void persist(WifiConf obj) throws IOException, WifiConfEx{
		if(obj != null){
			// keepLineProp is false, so only the groups are written, not the line properties.
			persistObjTo(obj, cloudCachePath(), false);
			uploadCache2Cloud();
		}
		
	}


	@Override
	public WifiConf load() throws IOException, RecognitionException, WifiConfEx {
		
		// Deleting first means a staging file left from an earlier call is never parsed when no
		// download happens.
		removeCache(cloudCachePath());
		
		//每次都直接下载
		if(downloadCacheFromCloud() == 0){
			return loadFrom(cloudCachePath());
		}
		return null;
	}

	/**
	 * Only the first call, or a later one while no profile exists, queries the service; after that
	 * the cached lastMeta is returned. A non-zero error code from the service is turned into a
	 * WifiConfEx.
	 */
	synchronized ProfilesBackupInfo getLastMeta() throws WifiConfEx {
		
		if(lastMeta == null){
			ProfilesFileQueryAPI service = ProfilesFileQueryAPI.getInstance(ContextUtil.getContext());
			
			lastMeta = service.queryLatestProfile(WifiConfConst.CONF_META_KEY,WifiConfConst.CONF_META_CATEGORY);
			int ret = service.getLastError();
			if(ret != 0)
				throw new WifiConfEx(ret,"get lastmeta error , result code=" + ret);
			
			if(ret == 0 && lastMeta != null){
				// MetaJson parses lastMeta, so it must be built only after lastMeta is assigned.
				MetaJson j = new MetaJson();
				lastModify = j.lastModifyTime();
				version  = j.version();
			}
		}
		
		return lastMeta;
	}
	
	/**
	 * 从meta里得到最后修改时间
	 */
	@Override
	public long lastModifyTime() throws WifiConfEx {
		// Fetching here can overwrite lastModify. A value set by newModifyTime before the first
		// fetch is therefore replaced by the cloud's value.
		getLastMeta();
		return lastModify;
	}

	/**  得到最后的版本  */
	@Override
	public int lastVersion() throws WifiConfEx{
		getLastMeta();
		return version;
	}

	
	@Override
	public void newModifyTime(long timelong) {
		lastModify = timelong;
	}

	@Override
	public void newVersion(int newVersion) {
		version = newVersion;
	}

	int downloadCacheFromCloud() throws WifiConfEx {

		ProfilesBackupInfo lmeta = getLastMeta();
		
		int ret = 8;
		if (lmeta != null) {
			ProfilesFileAPIImpl service = ProfilesFileAPIImpl
					.getInstance(ContextUtil.getContext());
			// The timeout is 20 000 ms.
			service.setDefaulTimeout(20 * 1000);

			UpDownEvent download = new UpDownEvent();

			// The success check uses the returned code; the result recorded by the UpDownEvent
			// listener is not read.
			ret = service.download2File(lmeta.getAttachment(), lmeta.getSize(),
					cloudCachePath(), download, null);
			if (ret != 0) {
				LogUtil.i(WifiConfConst.LOGTAG, "download wifi conf from cloud resultcode:" + ret);
				throw new WifiConfEx(ret, "download wifi conf from cloud resultcode:" + ret);
			}
		}

		return ret;
	}
	
	
	void uploadCache2Cloud() throws WifiConfEx {

		UpDownEvent upload = new UpDownEvent();
		ProfilesFileAPIImpl service = ProfilesFileAPIImpl
				.getInstance(ContextUtil.getContext());
		service.setDefaulTimeout(20 * 1000);

		ProfilesMetaInfo pmeta = buildUploadMeta();
		MetadataEntity<ProfilesMetaInfo> pmetaEntity = new MetadataEntity<ProfilesMetaInfo>(
				pmeta);

		File uploadfile = new File(cloudCachePath());
		// If the staging file is missing, nothing is uploaded and no error is raised.
		if(uploadfile.exists()){
			FileEntity uploadEntity = new FileEntity(
				uploadfile, pmeta);
			
			int code = service.upload(upload, uploadEntity);
			
			if(code != 0){
				LogUtil.i(WifiConfConst.LOGTAG, "upload wifi conf failed:" + code);
				throw new WifiConfEx(code,"uploadCache2Cloud failed with code:" + code);
			}
		}
	}

	ProfilesMetaInfo buildUploadMeta() {
		ProfilesMetaInfo pmeta = new ProfilesMetaInfo(WifiConfConst.CONF_META_KEY);
		pmeta.setCategory(WifiConfConst.CONF_META_CATEGORY);

		// These are the same keys MetaJson reads, so uploaded values come back on the next load of
		// metadata.
		pmeta.set(WifiConfConst.META_LAST_MODIFY_TIME, lastModify);
		pmeta.set(WifiConfConst.META_VERSION, version);
		return pmeta;
	}

	/**
	 * Records the "result" int from the finish bundle; the other callbacks do nothing.
	 */
	public static class UpDownEvent implements ProgressListener {

		int resultCode;
		
		@Override
		public void onFinish(Bundle arg0) {
			this.resultCode = arg0.getInt("result");
		}

		@Override
		public void onProgress(long arg0, long arg1, Bundle arg2) {
		}

		@Override
		public void onStart(Bundle arg0) {
		}

		@Override
		public void onSubProgress(long arg0, long arg1, Bundle arg2) {
			onProgress(arg0, arg1, arg2);
		}
	}

	/**
	 * Parses the data value of the enclosing lastMeta as JSON; a parse error is only logged.
	 */
	class MetaJson {
		JSONObject jObj;

		public MetaJson() {
			try {
				jObj = new JSONObject(lastMeta.getDataValue());
			} catch (JSONException e) {
				LogUtil.w(e);
			}
		}

		/**
		 * Returns 0 when the key is missing or not numeric. version() follows the same rule.
		 */
		public long lastModifyTime() {
			long ret = 0;
			try {
				ret = jObj.getLong(WifiConfConst.META_LAST_MODIFY_TIME);
			} catch (JSONException e) {
				LogUtil.w(e);
			}
			return ret;
		}

		public int version() {
			int ret = 0;
			try {
				ret = jObj.getInt(WifiConfConst.META_VERSION);
			} catch (JSONException e) {
				LogUtil.w(e);
			}
			return ret;
		}
	}
}
