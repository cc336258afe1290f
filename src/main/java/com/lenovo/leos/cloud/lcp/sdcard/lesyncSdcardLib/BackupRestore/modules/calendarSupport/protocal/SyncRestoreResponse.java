/*
 * Parses a sync-metadata restore body into SyncMetadata objects. The constructor parses the JSON
 * and prepares an empty list, and getAllSyncMetadata fills that list from the data array.
 * getSyncMetadataList returns the same list.
 */
package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.modules.calendarSupport.protocal;

import com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.dao.vo.SyncMetadata;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncRestoreResponse extends CalendarSupportProtocol {
	
	private List<SyncMetadata> dataList;
	JSONObject root = null;
	
	/**
	 * Malformed JSON fails here with an IllegalStateException.
	 */
	public SyncRestoreResponse(String body) {
		try {
			root = new JSONObject(body);
		} catch (JSONException e) {
			throw new IllegalStateException("Unexcepted JSONException occured", e);
		}
		dataList=instanceSyncMetadata();
	}
	/**
	 * Empty until getAllSyncMetadata has run.
	 */
	public List<SyncMetadata> getSyncMetadataList(){
		return dataList;
	}
	private List<SyncMetadata> instanceSyncMetadata(){
		if(dataList==null){
			dataList=new ArrayList<SyncMetadata>();
		}
		return dataList;
	}
	public int getLocalNumber(){
		// Returns 0 when local_number is absent.
		return root.optInt(LOCAL_NUMBER);
	}
	/**
	 * Missing keys give 0 or an empty string. Each call appends again, so repeated calls duplicate
	 * records. An entry that is not an object stops the loop, and the earlier records are kept.
	 */
	public List<SyncMetadata> getAllSyncMetadata(){
		try {
			JSONArray dataArray = getDataArray();
			JSONObject JSONdata = null;
			SyncMetadata canlendar = null;
			int i = 0;
			// No data array means a length of 0, so nothing is added.
			int length = dataArray == null ? 0 : dataArray.length();
			while(i < length){
				JSONdata = dataArray.getJSONObject(i);
				canlendar = new SyncMetadata();
				canlendar.setId(JSONdata.optInt("_id"));
				canlendar.setCid(JSONdata.optInt("cid"));
				canlendar.setSid(JSONdata.optLong("sid"));
				canlendar.setUserName(JSONdata.optString("username"));
				canlendar.setType(JSONdata.optInt("type"));
				canlendar.setEx1(JSONdata.optString("ex1"));
				canlendar.setEx2(JSONdata.optString("ex2"));
				canlendar.setEx3(JSONdata.optString("ex3"));
				canlendar.setEx4(JSONdata.optString("ex4"));
				canlendar.setEx5(JSONdata.optString("ex5"));
				dataList.add(canlendar);
				i++;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return dataList;
	}
	private JSONArray getDataArray() throws JSONException {
		return root.optJSONArray(KEY_DATA);
	}
	
	@Override
	public String toString() {
		return root.toString();
	}
}
