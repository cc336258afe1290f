/*
 * Parses a reply listing call summaries per address and turns each entry into a
 * CalllogConversaion. The constructor converts a parse failure into an unchecked
 * IllegalStateException, so callers need no JSONException handling. Each getCalllogConversations
 * call builds a fresh list from the stored root.
 */
package com.lenovo.leos.cloud.sync.calllog.protocol.v2;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.sync.calllog.dao.po.CalllogConversaion;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 正在通话中 返回的通话记录数据
 *{"result": 0, 
         "data": [{"address": ..., "date": ..., "type": ..., "count": ...}, ...]
 *
 */
public class CalllogConversationResponse implements Protocol {
	
	public byte[] toBytes() {
		return null;
	}
	JSONObject root = null;
	public CalllogConversationResponse(String content){
		try {
			root = new JSONObject(content);
		} catch (JSONException e) {
			// Wrapped as unchecked so a malformed reply fails at construction rather than leaving
			// root null.
			throw new IllegalStateException("Unexcepted JSONException occured", e);
		}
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
	private JSONArray getDataArray() throws JSONException{
		return root.optJSONArray(KEY_DATA);
	}
	public List<CalllogConversaion> getCalllogConversations(){
		List<CalllogConversaion> calllogConversaionList = new ArrayList<CalllogConversaion>();
		try
		{
		 JSONArray data = getDataArray();
	     // A missing or empty "data" yields an empty list, never null.
	     if(data==null||data.length()<=0){
		     return calllogConversaionList;
	     }
	     int n = data.length();
	     for(int i=0;i<n;i++){
		    // getJSONObject throws for a non-object element; the catch then logs it and returns
		    // only the items converted before it.
		    JSONObject data_item = data.getJSONObject(i);
		    CalllogConversaion item = new CalllogConversaion();
		    // Absent keys fall back to "" for the address and 0 for count, date and type.
		    item.setAddress(data_item.optString(KEY_ADDRESS));
		    item.setCount(data_item.optInt(KEY_COUNT));
		    item.setDate(data_item.optLong(KEY_DATE));
		    item.setType(data_item.optInt(KEY_TYPE));
	        calllogConversaionList.add(item);
	     }
		}catch(JSONException e)
		{
			LogUtil.e(e);
		}
		return calllogConversaionList;
	}
}
