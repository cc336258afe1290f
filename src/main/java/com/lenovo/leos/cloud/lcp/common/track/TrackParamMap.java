/*
 * Holds five positional key/value slots plus free-form extras for a tracked event. put writes
 * slots by 1-based index, and the getters hand back the stored arrays and map themselves, so
 * callers' writes change this object.
 */
package com.lenovo.leos.cloud.lcp.common.track;

import java.util.HashMap;
import java.util.Map;

public class TrackParamMap {

	private String[] paramKey = new String[5];
	private String[] paramValue =new String[5]; 
	private Map<String ,String> extraParam = new HashMap<String, String>();
	
	public  void putExtra(String key, String value) {
	    extraParam.put(key, value);
	}
	
	// index is 1-based; only positions 1..5 are stored
	public void put(int index,String key, String value) {
		// Indexes outside 1–5 are dropped silently, and writing the same index again overwrites
		// the earlier key and value.
		if(index > 0 && index < 6){
			paramKey[index - 1] = key;
			paramValue[index - 1] = value;
		}
	}
	
	public String[] getParamKey() {
		return paramKey;
	}

	public String[] getParamValue() {
		return paramValue;
	}
	
	public Map<String, String> getExtraParam() {
        return extraParam;
    }
}
