/*
 * Parses the checksum reply, which holds three arrays: "s_add", "c_add" and "diff". Each array
 * lists month groups of the form {month, phone:[...]}. The has methods report whether an array is
 * present and non-empty, and the get methods return it raw. The traverse methods walk one array
 * and call a Visitor once for each usable month group, passing a progress fraction, the month and
 * its phones.
 */
package com.lenovo.leos.cloud.sync.calllog.protocol.v2;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 通话记录数据同步接口
	 * { 
		"result": 0, "error": "success",
		"s_add": [{"month": ..., "phone": [...]}, ...],
		"c_add": [{"month": ..., "phone": [...]},...],
		"diff": [{"month": ..., "phone": [...]},...],
		} 
 *
 */
public class ChecksumResponse implements Protocol {
    JSONObject root = null;

    public ChecksumResponse(String content) throws JSONException {
        root = new JSONObject(content);
    }

    public int getResult() {
        if(root != null && root.has(KEY_RESULT)) {
            return root.optInt(KEY_RESULT);
        }
        // -1 marks a missing "result" key; a bad parse throws from the constructor instead.
        return -1;
    }

    public String getError() {
        return root == null
                ? null : root.optString(KEY_ERROR);
    }

    public boolean hasSAdd(){
    	// A missing array and an empty one both report false.
    	JSONArray sadd = root.optJSONArray(KEY_S_ADD);
    	return (sadd!=null && sadd.length()>0);
    }
    
    public boolean hasCAdd(){
    	JSONArray cadd = root.optJSONArray(KEY_C_ADD);
    	return (cadd!=null && cadd.length()>0);
    }
    
    public boolean hasDiff(){
    	JSONArray diff = root.optJSONArray(KEY_DIFF);
    	return (diff!=null && diff.length()>0);
    }
    
    public void traverseContactSAdd(Visitor visitor) {
        // A null array from optJSONArray is tolerated by traverse, which then visits nothing.
        traverse(root.optJSONArray(KEY_S_ADD), visitor);
    }

    public void traverseContactDiff(Visitor visitor) {
        traverse(root.optJSONArray(KEY_DIFF), visitor);
    }

    public void traverseContactCAdd(Visitor visitor) {
        traverse(root.optJSONArray(KEY_C_ADD), visitor);
    }
    
    public JSONArray getSAdd(){
    	return root.optJSONArray(KEY_S_ADD);
    }
    
    public JSONArray getCAdd(){
    	return root.optJSONArray(KEY_C_ADD);
    }
    public JSONArray getDiff(){
    	return root.optJSONArray(KEY_DIFF);
    }
    
    /**
     * Skips null input, non-object elements, groups without a month and groups with no phones, and
     * calls the visitor for each group that remains.
     */
    private void traverse(JSONArray versionHolder, Visitor visitor) {
        if(versionHolder != null) {
            for(int i = 0, size = versionHolder.length(); i < size; i ++) {
                JSONObject monthAndVersion = versionHolder.optJSONObject(i);
                if(monthAndVersion == null) {
                    continue;
                }
                String month = monthAndVersion.optString(KEY_MONTH);
                JSONArray phoneversions = monthAndVersion.optJSONArray(KEY_PHONE);
                // Skipped groups still count in size, so progress can jump; the last value reaches
                // 1.0 only if the final group is visited.
                if(TextUtils.isEmpty(month) || phoneversions == null || phoneversions.length() == 0) {
                    continue;
                }
                int versionCount = phoneversions.length();
                String [] phones = new String[versionCount];
                for(int j = 0; j < versionCount; j ++) {
                    // optString renders non-string elements as text and yields "" for null ones.
                    phones[j] = phoneversions.optString(j);
                }
                // Progress is the 1-based index over the total. Example: with 4 groups, i = 1
                // gives 0.5.
                visitor.onVisit((i + 1) * 1.0f / size, month, phones);
            }
        }
    }
    
	@Override
	public byte[] toBytes() {
		return null;
	}

    /**
     * Callback receiving one month group at a time, in array order.
     */
    public interface Visitor {
        void onVisit(float progress, String month, String... phones);
    }

}
