/*
 * Builds JSON request bodies that describe a profile entry and posts them to the app-config
 * server, either to create a backup record or to update an existing one by id, then parses the
 * reply into an UploadMetaInfoResult. Both public methods take the same path: build the body from
 * the device identity and the missile's key, category, optional name and text, mark the calling
 * thread's requests as on, post through the shared machine, log the request and response, and
 * parse. The two body builders differ only in the extra data_id field. JSON errors become
 * IllegalStateException, while I/O failures propagate to the caller.
 */
package com.lenovo.leos.cloud.lcp.file.impl.profiles;

import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.LenovoId;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.common.util.DeviceUtil;
import com.lenovo.leos.cloud.lcp.common.util.LDSUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.file.entity.Entity;
import com.lenovo.leos.cloud.lcp.file.impl.PilotSupport;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfilesPilotSupport extends PilotSupport<Entity<ProfilesMetaInfo>> {
	/**
	 * One request machine is reused for every post made by this instance, so concurrent calls on
	 * the same instance share it.
	 */
	private HttpRequestMachine machine = new HttpRequestMachine();

	public ProfilesPilotSupport(LenovoId lenovoId, String realmId) {
		// Passes the fixed module name appconfig up to PilotSupport, together with the caller's
		// account and realm.
		super(lenovoId, realmId, "appconfig");
	}

	public UploadMetaInfoResult uploadMetaInfo(ProfilesMetaInfo missile, boolean have_file) throws IOException,
			UserCancelException {
		try {
			String requestString = buildRequestString(missile, have_file);

			BizURIRoller roller = new BizURIRoller(LDSUtil.getAppConfigServer(), "v1/backup", lenovoId, realmId);
			// Marks requests from the calling thread's id as on; LCPFileAPIImpl.cancel calls
			// turnOffRequest with a task id that is likewise taken from the thread id.
			HttpRequestMachine.turnOnRequest(Thread.currentThread().getId());
			String response = machine.postForText(roller, requestString);
			LogUtil.d("AppConfFileService", "requestString:" + requestString + ",response:" + response);
			// A reply that lacks result or data_id yields 0 for that field rather than an error;
			// only malformed JSON reaches the catch below.
			return UploadMetaInfoResult.createFromJson(response);
		} catch (JSONException e) {
			throw new IllegalStateException("Unexcepted JSONException ocurrs", e);
		}
	}

	private String buildRequestString(ProfilesMetaInfo missile, boolean have_file) {
		try {
			JSONObject requestJson = new JSONObject();
			requestJson.put("device_id", DeviceUtil.getDeviceId());
			requestJson.put("device_model", DeviceUtil.getDeviceModel());
			requestJson.put("data_key", missile.getAppKey());
			requestJson.put("data_category", missile.getCategory());
			// The name key is sent only when the entity name is non-null and non-empty; otherwise
			// the body has no name field at all.
			if (!TextUtils.isEmpty(missile.getEntityName())) {
				requestJson.put("name", missile.getEntityName());
			}
			requestJson.put("data_value", missile.text());
			requestJson.put("have_file", have_file);
			return requestJson.toString();
		} catch (JSONException e) {
			throw new IllegalStateException("Unexcepted JSONException ocurrs", e);
		}
	}

	/**
	 * Same flow as uploadMetaInfo, but it targets v1/updateById with the target record's id, and
	 * it does not declare UserCancelException.
	 */
	public UploadMetaInfoResult updateMetaInfo(String dataId, ProfilesMetaInfo missile, boolean have_file)
			throws IOException {
		try {
			String requestString = buildUpdateRequestString(dataId, missile, have_file);
			HttpRequestMachine.turnOnRequest(Thread.currentThread().getId());
			BizURIRoller roller = new BizURIRoller(LDSUtil.getAppConfigServer(), "v1/updateById", lenovoId, realmId);
			String response = machine.postForText(roller, requestString);
			LogUtil.d("AppConfFileService", "requestString:" + requestString + ",response:" + response);
			return UploadMetaInfoResult.createFromJson(response);
		} catch (JSONException e) {
			throw new IllegalStateException("Unexcepted JSONException ocurrs", e);
		}
	}

	private String buildUpdateRequestString(String dataId, ProfilesMetaInfo missile, boolean have_file) {
		try {
			JSONObject requestJson = new JSONObject();
			requestJson.put("device_id", DeviceUtil.getDeviceId());
			requestJson.put("device_model", DeviceUtil.getDeviceModel());
			requestJson.put("data_key", missile.getAppKey());
			requestJson.put("data_category", missile.getCategory());
			if (!TextUtils.isEmpty(missile.getEntityName())) {
				requestJson.put("name", missile.getEntityName());
			}
			requestJson.put("data_value", missile.text());
			requestJson.put("have_file", have_file);
			// data_id is the only field that separates an update body from a create body; with a
			// null dataId, JSONObject.put removes the key instead of storing null.
			requestJson.put("data_id", dataId);
			return requestJson.toString();
		} catch (JSONException e) {
			throw new IllegalStateException("Unexcepted JSONException ocurrs", e);
		}
	}

}
