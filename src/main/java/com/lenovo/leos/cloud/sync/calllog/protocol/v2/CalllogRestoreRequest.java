package com.lenovo.leos.cloud.sync.calllog.protocol.v2;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 恢复通话记录时的发送请求
 *
 */
public class CalllogRestoreRequest implements Protocol {
	
	JSONObject requestBody;

	public CalllogRestoreRequest(String deviceID,String pid){
		requestBody = new JSONObject();
		try {
			requestBody.put(KEY_DEVICE_ID, deviceID);
			requestBody.put(KEY_PID, pid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * 添加要恢复的数据
	 * @param jsonObj
	 */
	public void addRestoreBody(JSONArray jsonObj) throws JSONException{
		JSONArray dataArray = this.getDataArray();
		int len=jsonObj.length();
		for(int i=0;i<len;i++){
			dataArray.put(jsonObj.get(i));
		}
	}
	/**
	 * 	let's construct the data array JSON Object for the
			whole requestBody,so that we may use it
			later even if we didn't need it at this time
	 * @throws JSONException
	 */
	private JSONArray getDataArray() throws JSONException{
		JSONArray dataArray = this.requestBody.optJSONArray(KEY_DATA);
		if(dataArray==null){
			dataArray = new JSONArray();
			this.requestBody.put(KEY_DATA, dataArray);
		}
		return dataArray;
	}
	/**
	 * let's make sure we are going to process the data,
	 * or we are going to return with minimum consuming
	 */
	public boolean hasRestoreData(){
        // True as soon as "data" exists, even if it holds no entries.
        return requestBody.opt(KEY_DATA) != null;
	}
	@Override
	public String toString(){
		return requestBody.toString();
	}
	@Override
	public byte[] toBytes() {
		String body = this.toString();
		byte[] bytes = null;
		try {
			bytes = body.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			bytes = body.getBytes();
		}
		return bytes; 
	}

}
