/*
 * Parses a v4 restore reply whose data object holds grouped apps and the last backup time.
 * parseCloudAppGroupInfo walks data.appgrouplist, builds one CloudAppGroupInfo per entry, and
 * fills each group's app list through parseCloudAppInfo.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.cloud.protocol;

import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.CloudAppGroupInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.CloudAppInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppRevertResponse  extends AbsResultJsonV4 {

	/**
	 * Shared by every parseCloudAppGroupInfo call: it is cleared and refilled each time, so a list
	 * returned earlier changes on the next call.
	 */
	List<CloudAppGroupInfo> list = new ArrayList<CloudAppGroupInfo>();
	public AppRevertResponse(String jsonText) {
		super(jsonText);
	}
	
    /**
     * 应用分组取数据
     * @throws JSONException
     */
	public List<CloudAppGroupInfo> parseCloudAppGroupInfo() throws JSONException {
		list.clear();
		if(null != root){
			// A missing data object or appgrouplist gives an empty list, not an error.
			JSONObject dataJsonObject = root.optJSONObject("data");
			if(null != dataJsonObject){
				JSONArray listJsonArray = dataJsonObject.optJSONArray(KEY_APPGROUPLIST);
				if(null != listJsonArray){
					for(int i=0;i<listJsonArray.length();i++){
						CloudAppGroupInfo appGroupInfo = parseCloudAppGroupInfo(listJsonArray.getJSONObject(i));
						list.add(appGroupInfo);
					}
				}	
			}		
		}
		return list;
	}
	
	public String parseLastBackUpTime() throws JSONException{
		// Returns an empty string when data or the time field is missing.
		String lastBackTime = "";
		if(null != root){
			JSONObject dataJsonObject = root.optJSONObject("data");
			if(null != dataJsonObject){
				lastBackTime = dataJsonObject.optString(KEY_LAST_BACK_TIME);
			}		
		}
		return lastBackTime;
	}
	 /**
	 * 应用分组取数据
	 * @param jsonObject
	 * @throws JSONException
	 */
	CloudAppGroupInfo parseCloudAppGroupInfo(JSONObject jsonObject) throws JSONException{
		CloudAppGroupInfo appGroupInfo = new CloudAppGroupInfo();
		// Title, order and app count use strict getters, so a group missing any of them throws
		// JSONException, while isSelect defaults to false.
		appGroupInfo.setTitle(jsonObject.getString(KEY_GROUP_TITLE));
		appGroupInfo.setOrder(jsonObject.getInt(KEY_GROUP_ORDER));
		appGroupInfo.setNum(jsonObject.getInt(KEY_GROUP_APPNUM));
		boolean isSelect = jsonObject.optBoolean(KEY_GROUP_ISSELECT, false);
		List<CloudAppInfo> applist = parseCloudAppInfo(jsonObject.getJSONArray(KEY_GROUP_APPLIST), isSelect);
		appGroupInfo.setAppList(applist);
		return appGroupInfo;
	}
	
	/**
	 * 应用分组中的应用取数据
	 * @param appJsonArray
	 * @throws JSONException
	 */
	private List<CloudAppInfo> parseCloudAppInfo(JSONArray appJsonArray, boolean isRecommend) throws JSONException {
		List<CloudAppInfo> list = new ArrayList<CloudAppInfo>();
		for (int i = 0; i < appJsonArray.length(); i++) {
			CloudAppInfo appInfo = CloudAppInfo.fromJson(appJsonArray.getJSONObject(i));
			// Every app in a group takes the group's isSelect flag as its selected state.
			appInfo.setSelected(isRecommend);
			list.add(appInfo);
		}
		return list;
	}
}
