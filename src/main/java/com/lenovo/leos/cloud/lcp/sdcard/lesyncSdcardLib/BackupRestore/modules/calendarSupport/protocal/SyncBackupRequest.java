/*
 * Builds the JSON body of a sync-metadata backup. Each add turns one SyncMetadata into an object
 * appended under the data key, and the put methods set the count, time and category on the same
 * root that toString serializes.
 */
package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.modules.calendarSupport.protocal;

import com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.dao.vo.SyncMetadata;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncBackupRequest extends CalendarSupportProtocol {
	
	JSONObject requestBody = new JSONObject();
	
	/**
	 * True once add has attached the array, even if that add then failed.
	 */
	public boolean hasBackupData() {
		return requestBody.opt(KEY_DATA) != null;
	}
	
	@Override
	public String toString() {
		return requestBody.toString();
	}
	
	/**
	 * Keys must match those SyncRestoreResponse reads; a JSONException is rethrown as an
	 * IllegalArgumentException.
	 */
	public void add(SyncMetadata syncdata) {
		try {
			JSONArray dataArray = getDataArray();
			JSONObject object = new JSONObject();
			object.put("_id", syncdata.getId());
			object.put("cid", syncdata.getId());
			object.put("sid", syncdata.getSid());
			object.put("username", syncdata.getUserName());
			object.put("type", syncdata.getType());
			object.put("ex1", syncdata.getEx1());
			object.put("ex2", syncdata.getEx2());
			object.put("ex3", syncdata.getEx3());
			object.put("ex4", syncdata.getEx4());
			object.put("ex5", syncdata.getEx5());
			dataArray.put(object);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}
	
	/**
	 * Creates the array on first use and reuses it, so entries keep their call order.
	 */
	private JSONArray getDataArray() throws JSONException {
		JSONArray dataArray = requestBody.optJSONArray(KEY_DATA);
		if (dataArray == null) {
			dataArray = new JSONArray();
			requestBody.put(KEY_DATA, dataArray);
		}
		return dataArray;
	}
	
	public void putLocalTotalNumber(int localtotalnumber) throws JSONException {
		requestBody.put(LOCAL_NUMBER, localtotalnumber);
	}
	
	public void putTimeToJSONroot(long time) throws JSONException {
		requestBody.put(LOCAL_TIME, time);
	}
	public void putCatogaryToJSONroot(String Catogary) throws JSONException {
		requestBody.put(LOCAL_CATOGARY, Catogary);
	}
	
}
