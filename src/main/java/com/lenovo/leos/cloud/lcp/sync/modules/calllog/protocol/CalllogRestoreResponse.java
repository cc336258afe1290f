package com.lenovo.leos.cloud.lcp.sync.modules.calllog.protocol;

import com.lenovo.leos.cloud.lcp.sync.modules.calllog.CalllogProtocol;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.dao.po.Calllog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only parses a response, so toBytes returns null.
 */
public class CalllogRestoreResponse implements CalllogProtocol {

	   JSONObject root = null;
	 
	    private List<Calllog> calllogList;

	    /**
	     * Build a CalllogRestoreResponse by the server string
	     * 
	     * @param resp
	     */
	    public CalllogRestoreResponse(String resp) {
	        try {
	            // Malformed JSON becomes an unchecked IllegalStateException.
	            root = new JSONObject(resp);
	        } catch (JSONException e) {
	            throw new IllegalStateException("Unexcepted JSONException occured",
	                    e);
	        }
	        // The list starts empty and is filled only by getAllCalllog.
	        calllogList = instanceCalllog();
	    }

	    /**
	     * Get the calllog list
	     * 
	     * @return CalllogList
	     */
	    public List<Calllog> getCalllogList() {
	        return calllogList;
	    }

	    private List<Calllog> instanceCalllog() {
	        if (calllogList == null)
	            calllogList = new ArrayList<Calllog>();
	        return calllogList;
	    }

	    /**
	     * Restore calllog result
	     * 
	     * @return result
	     */
	    public int getResult() {
	        // -1 means the "result" key is absent.
	        if (root == null || !root.has("result"))
	            return -1;
	        return root.optInt("result");
	    }

	    /**
	     * Error information
	     * 
	     * @return errorString
	     */
	    public String getError() {
	        if (root == null)
	            return null;
	        // Returns "" when "error" is absent.
	        return root.optString("error");
	    }

	    /**
	     * How many new calllog added
	     * 
	     * @return 0 for none.
	     */
	    public int getAddNum() {
	        return root.optInt("add_num");
	    }

	    /**
	     * How many calllog updated
	     * 
	     * @return 0 for none.
	     */
	    public int getUpdateNum() {
	        return root.optInt("update_num");
	    }

	    /**
	     * How many calllog of the local user
	     * 
	     * @return 0 for empty
	     */
	    public int getLocalNumber() {
	        return root.optInt("local_number");
	    }

	    /**
	     * Get all restored calllog
	     * 
	     * @return CalllogList
	     */
	    public List<Calllog> getAllCalllog() {
	        // Each call appends to the same list, so a second call duplicates every entry. Only
	        // number, date, type, duration, new, is_read and presentation are read; other Calllog
	        // fields keep their defaults.
	        try {
	            JSONArray array = getDataArray();
	            int len = array == null ? 0 : array.length();
	            for (int i = 0; i < len; i++) {
	                JSONObject obj = array.getJSONObject(i);
	                Calllog calllog = new Calllog();
	                calllog.number = obj.optString("number");
	                calllog.date = obj.optLong("date");
	                calllog.type = obj.optInt("type");
	                calllog.duration = obj.optLong("duration");
	                calllog.isNew = obj.optInt("new");
	                calllog.isRead = obj.optInt("is_read");
	                calllog.presentation = obj.optInt("presentation");
	                calllogList.add(calllog);
	            }
	        } catch (JSONException e) {
	            e.printStackTrace();
	        }
	        return calllogList;
	    }

	    private JSONArray getDataArray() throws JSONException {
	        // Null when "data" is absent; getAllCalllog then adds nothing.
	        return root.optJSONArray("data");
	    }

	    @Override
	    public byte[] toBytes() {
	        return null;
	    }


}
