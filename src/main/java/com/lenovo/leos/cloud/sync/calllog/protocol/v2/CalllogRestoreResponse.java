/*
 * Parses the reply to a restore request: result, error, the add, update and local counters, and a
 * "data" array of call records. The constructor parses the text and creates an empty list.
 * getAllCalllog fills that list from "data" and returns it, and getCalllogList returns the same
 * list, which stays empty until getAllCalllog has run. Each getAllCalllog call appends again, so
 * calling it twice lists every record twice.
 */
package com.lenovo.leos.cloud.sync.calllog.protocol.v2;

import com.lenovo.leos.cloud.sync.calllog.dao.po.Calllog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 恢复通话记录时返回结果
 *{"result": 0, "error": "success", "add_num": 123456, "update_num": 567890, "local_number": 666666, 
        "data": [{"client_id": 15, "number": 1001, "date": 8601321, "type": 1, "duration": 1001, "new": 1, "is_read": 1}, 
        {"client_id": 15, "number": 1002, "date": 8601322, "type": 1, "duration": 1002, "new": 1, "is_read": 1}]
 *
 */
public class CalllogRestoreResponse implements Protocol {
	
	 JSONObject root = null;
	 /**
	  * Shared by getCalllogList and getAllCalllog; created once in the constructor.
	  */
	 private List<Calllog> calllogList;

	public CalllogRestoreResponse(String content) throws JSONException{
		root = new JSONObject(content);
		 // calllogList is still null at this point, so instanceCalllog always creates a new empty
		 // list here.
		 calllogList = instanceCalllog();
	}
	
    public List<Calllog> getCalllogList() {
		return calllogList;
	}
	private List<Calllog> instanceCalllog() {
		if (calllogList == null) {
			calllogList = new ArrayList<Calllog>();
		}
		return calllogList;
	}
	public int getResult(){
        if(root != null && root.has(KEY_RESULT)) {
            return root.optInt(KEY_RESULT);
        }
        return -1;
    }
	public String getError(){
        return root == null
                ? null : root.optString(KEY_ERROR);
    }
	public int getAddNum(){
		return root.optInt(KEY_ADD_NUM);	
	}
	
	public int getUpdateNum(){
		return root.optInt(KEY_UPDATE_NUM);	
	}
	
	public int getLocalNumber(){
		return root.optInt(LOCAL_NUMBER);	
	}
	
	public List<Calllog> getAllCalllog(){ 
		try {
			 JSONArray data = this.getDataArray();
			 // A missing "data" gives zero iterations, and the list is returned unchanged.
			 int n = data == null ? 0 : data.length();
			 for(int i=0;i<n;i++){
				 JSONObject data_item = data.getJSONObject(i);
				 Calllog  item = new Calllog();
				 // Only number, date, type, duration, new and is_read are copied; client_id is not
				 // read, and absent keys give "" or 0.
				 item.number = data_item.optString(KEY_NUMBER);
				 item.date = data_item.optLong(KEY_DATE);
				 item.type = data_item.optInt(KEY_TYPE);
				 item.duration = data_item.optLong(KEY_DURATION);
				 item.isNew = data_item.optInt(KEY_NEW);
				 item.isRead = data_item.optInt(KEY_IS_READ);
				 calllogList.add(item);
			 }
		} catch (JSONException e) {
			// On a non-object element the records added before it stay in the list.
			e.printStackTrace();
		}
		
		return calllogList;
	}
	
	private JSONArray getDataArray() throws JSONException{
		return root.optJSONArray(KEY_DATA);
	}
	@Override
	public byte[] toBytes() {
		return null;
	}

}
