/*
 * Turns a v4 recent-apps reply into a list of AppInfo built from each object in its data array.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.cloud.protocol;

import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.CloudAppInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppRecentResponse extends AbsResultJsonV4 {

	public AppRecentResponse(String jsonText) {
		super(jsonText);
	}

	public List<AppInfo> parseRecentAppList() throws JSONException {
		List<AppInfo> appInfos = new ArrayList<AppInfo>();
		// Failed replies and replies without data give an empty list, never null.
		if (getResult() != 0) {
			return appInfos;
		}

		JSONArray dataJsonArray = root.optJSONArray("data");
		if (dataJsonArray == null) {
			return appInfos;
		}
		for (int i = 0; i < dataJsonArray.length(); i++) {
			// A non-object entry throws JSONException, so one bad item drops the whole list.
			JSONObject appJsonObject = dataJsonArray.getJSONObject(i);
			CloudAppInfo appInfo = CloudAppInfo.fromJson(appJsonObject);
			appInfos.add(appInfo);
		}
		return appInfos;
	}

}
