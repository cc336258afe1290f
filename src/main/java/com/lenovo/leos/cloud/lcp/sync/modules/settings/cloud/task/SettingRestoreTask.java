/*
 * Restores device settings from the cloud. problemResolver supplies the ProfilesBackupInfo, and
 * the record's JSON is fetched by its data id. The nested "data" object is parsed, the optional
 * attachment is downloaded into a package file, and both go to SettingService.putSettingValue. The
 * phases and ranges match the backup task, with the download reported inside BACKUP_DB. A
 * JSONException is only logged and the task still reaches the result check; other exceptions
 * propagate once the downloaded file is closed and removed.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.settings.cloud.task;

import android.net.http.AndroidHttpClient;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.LenovoId;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.httpclient.URIRoller;
import com.lenovo.leos.cloud.lcp.common.util.IOUtil;
import com.lenovo.leos.cloud.lcp.common.util.LDSUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.file.impl.profiles.ProfilesBackupInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.settings.pack.SettingFileUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.settings.pack.SettingPackageFileReader;
import com.lenovo.leos.cloud.lcp.sync.modules.settings.service.SettingService;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingRestoreTask extends SettingTaskAdapter {

	private static final String TAG = null;
	public static final String PROBLEM_GET_SETTING_CLOUD_BEAN = "PROBLEM_GET_SETTING_CLOUD_BEAN";

	private ProfilesBackupInfo restoreSetting;
	private SettingService service;
	private SettingPackageFileReader reader;

	public SettingRestoreTask() {
		super(TaskID.RestoreTaskID.SETTING);
	}

	@Override
	protected void startTask() throws BusinessException, IOException {
		start = System.currentTimeMillis();
		this.setProgressStatus(1);
		try {
			this.setProgressStatus(STATUS_ONGOING_DIFF_DB);
			service = new SettingService();
			// This throws IllegalArgumentException when no backup info can be resolved, before any
			// network call is made.
			Long settingId = getSettingCloudBean().getDataId();
			this.setProgressStatus(STATUS_ONGOING_DIFF_NET);

			JSONObject bean = getSettingDataById(settingId);

			this.restoreTask(bean);

			this.setProgressStatus(STATUS_ONGOING_BACKUP_NET);
		} catch (JSONException e) {
			LogUtil.w(TAG, "build json error :" + e.getMessage(), e);
		} finally {
		    // reader is null when the record had no attachment or the task failed before the
		    // download, so there is no file to remove.
		    if (reader != null) {
                reader.close();
                reader.removePackageFile();//don't leave junk file.
            }
			cost = System.currentTimeMillis() - start;
		}
		if(result == 0 || result == 110){
			setProgressStatus(Integer.MAX_VALUE);
		}
	}
	
	private void restoreTask(JSONObject bean) throws JSONException, IOException {
		// optString returns an empty string for a missing key, so a data_value that is absent or
		// empty is rejected here.
		String dataValue = bean.optString("data_value");
		if(TextUtils.isEmpty(dataValue)){
			throw new IllegalArgumentException("dataValue don't null");
		}
		String attachmenturl = bean.optString("attachment");
		// optLong gives 0 when size is missing; size only scales the download progress fraction.
		Long size = bean.optLong("size");
		this.setProgressStatus(STATUS_ONGOING_BACKUP_DB);
		// data_value holds a JSON document of its own as a string, and only its "data" object is
		// restored.
		JSONObject data = new JSONObject(dataValue).optJSONObject("data");
		if (data == null) {
			LogUtil.e("SettingProtocol.ITEM_DATA is null");
			return;
		}
		if (!TextUtils.isEmpty(attachmenturl)) {
			String packageFilePath = doDownload(attachmenturl, size);
			reader = new SettingPackageFileReader(packageFilePath);
		}
		// reader stays null when there is no attachment, so putSettingValue then gets only the
		// JSON values.
		service.putSettingValue(data, reader);
	}

	private String doDownload(String attachmenturl, Long size) throws IOException {
		URIRoller.DefaultURIRoller uri = new URIRoller.DefaultURIRoller(attachmenturl);
		InputStream is  = null;
		// The request is made before the try, so if it fails there is no stream to close.
		HttpEntity entity = this.getHttpMachine().get(uri).getEntity();
		try {
			is = AndroidHttpClient.getUngzippedContent(entity);
			String filePath = SettingFileUtil.getPackageFilePath();
			// fromTo closes both streams. The finally below still closes the response stream if
			// the file path or FileOutputStream fails before fromTo runs.
			fromTo(is, new FileOutputStream(filePath), size);
			return filePath;
		} finally {
			IOUtil.close(is);
		}
	}
	
	private void fromTo(InputStream is, OutputStream os, long size) throws IOException {
		// If either stream is null, nothing is copied and neither stream is closed here.
		if (is == null || os == null) {
			return;
		}
		try {
			long amount = 0;
			byte[] buffer = new byte[2 * 1024];
			int length = 0;
			length = is.read(buffer, 0, buffer.length);
			amount += length;
			// The loop stops when read returns 0 or -1. For example, a 6000-byte body with size
			// 6000, read in full 2048-byte chunks, reports fractions 2048/6000, 4096/6000 and 1.
			// During BACKUP_DB these show as about 42, 69 and 95.
			while (length > 0) {
				os.write(buffer, 0, length);
				this.notifySubProgress((float)amount / (float)size);
				length = is.read(buffer, 0, buffer.length);
				amount += length;
			}
			os.flush();
		} finally {
			IOUtil.close(is, os);
		}
	}
	
	private JSONObject getSettingDataById(Long dataId) throws IOException, JSONException {
		// The data id is sent as a query parameter on a path under the app config server.
		String uri = "v1/getdata" + "?data_id=" + dataId;
		LenovoId lenovoIdEntity = LcpConfigHub.init().getLenovoId();
		URIRoller roller = new BizURIRoller(LDSUtil.getAppConfigServer(),
				uri, lenovoIdEntity, "contact.cloud.example");
		String content = getForText(roller, false);
		return new JSONObject(content);
	}

	private ProfilesBackupInfo getSettingCloudBean() {
		// The resolver is asked only until it yields a bean, which is then cached for later calls.
		if (restoreSetting == null && problemResolver != null) {
			restoreSetting = (ProfilesBackupInfo) problemResolver.resolve(PROBLEM_GET_SETTING_CLOUD_BEAN,
					null);
		}
		if (restoreSetting == null) {
			throw new IllegalArgumentException(
					"Cant find SettingCloudBean, can't do restore task!");
		}
		return restoreSetting;
	}
	
	@Override
	protected void notifySubProgress(float stepProgress) {
		// Uses the same phase mapping as the backup task: 0 to 5, 5 to 15, 15 to 95, then 100.
		switch (progressStatus) {
		case 1:
			this.notifyProgress(0 * 1);
			break;
			
		case STATUS_ONGOING_DIFF_DB:
			this.notifyProgress(5 * stepProgress);
			break;
			
		case STATUS_ONGOING_DIFF_NET:
			this.notifyProgress(5+(stepProgress*10));
			break;
			
		case STATUS_ONGOING_BACKUP_DB:
			this.notifyProgress(15+(stepProgress*80));
			break;
			
		case STATUS_ONGOING_BACKUP_NET:
			this.notifyProgress(100 * 1);
			break;
			
		default:
			LogUtil.w(TAG, "notifyStepProgress stepProgress paramter ERROR");
			break;
		}
	}
}
