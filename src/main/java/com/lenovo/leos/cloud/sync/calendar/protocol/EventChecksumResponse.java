/*
 * Reads a checksum reply whose top level holds one object per module name, such as "event" or
 * "partevent". Each module object may carry up to five arrays named by the c_add, diff, s_add,
 * s_delete and dup keys. Each traverse method walks one array for a given module and calls the
 * visitor with the ids it has, passing null in the other slot, and stops early when the visitor
 * returns false. Each size getter counts the same array and returns 0 when the module or the array
 * is missing.
 */
package com.lenovo.leos.cloud.sync.calendar.protocol;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * <br>类说明：日程校验和响应协议
 */
public class EventChecksumResponse extends BaseCalendarProtocol {
    
    JSONObject root = null;
    
    
    public EventChecksumResponse(String jsonResp) throws JSONException {
        root = new JSONObject(jsonResp);        
    }
    
    /**
     * Returns 2 when "result" is absent or cannot be read as an int.
     */
    public int getResult(){
        return root.optInt(KEY_RESULT, 2);
    }
    
    
    /**
     * c_add entries are plain cids passed as (cid, null). optLong(i) turns a non-numeric entry
     * into 0.
     */
    public void tranverseCAdd(String module, ChecksumVisitor visitor){
        JSONObject jsonMod = root.optJSONObject(module);
        if(jsonMod != null){
            JSONArray cadds = jsonMod.optJSONArray(KEY_OP_C_ADD);
            if(cadds != null ){
              int len = cadds.length();
              for(int i=0; i< len; i++){
                  Long cid =cadds.optLong(i);
                  if (!visitor.onVisit(cid, null)) {
						return;
				  }
              }
            }
        }
    }
    
    /**
     * For example, {"event":{"c_add":[3,4]}} gives 2 for module "event" and 0 for "partevent".
     */
    public int getCAddSize(String module){
        int size = 0;
        JSONObject jsonMod = root.optJSONObject(module);
        if(jsonMod != null){
            JSONArray cadds = jsonMod.optJSONArray(KEY_OP_C_ADD);
            if(cadds != null ){
              size = cadds.length();
            }
        }
        return size;
    }
    
    /**
     * diff entries are plain sids passed as (null, sid), and a non-numeric entry becomes 0.
     */
    public void tranverseDiff(String module, ChecksumVisitor visitor){
        JSONObject jsonMod = root.optJSONObject(module);
        if(jsonMod != null){
            JSONArray cadds = jsonMod.optJSONArray(KEY_OP_DIFF);
            if(cadds != null ){
              int len = cadds.length();
              for(int i=0; i< len; i++){
                  Long sid =cadds.optLong(i);
                  if (!visitor.onVisit(null, sid)) {
						return;
				  }
              }
            }
        }
    }
    
    
    /**
     * Counts raw array entries, including any that traversal would read as 0.
     */
    public int getDiffSize(String module){
        int size = 0;
        JSONObject jsonMod = root.optJSONObject(module);
        if(jsonMod != null){
            JSONArray cadds = jsonMod.optJSONArray(KEY_OP_DIFF);
            if(cadds != null ){
              size = cadds.length(); 
            }
        }
        return size;
    }
    
    /**
     * Same walk as tranverseDiff, but over the s_delete array.
     */
    public void tranverseSDelete(String module, ChecksumVisitor visitor){
        JSONObject jsonMod = root.optJSONObject(module);
        if(jsonMod != null){
            JSONArray cadds = jsonMod.optJSONArray(KEY_OP_S_DELETE);
            if(cadds != null ){
              int len = cadds.length();
              for(int i=0; i< len; i++){
                  Long sid =cadds.optLong(i);
                  if (!visitor.onVisit(null, sid)) {
						return;
				  }
              }
            }
        }
    }
    
    /**
     * Returns 0 when the module or its s_delete array is absent.
     */
    public int getSDeleteSize(String module){
        int size = 0;
        JSONObject jsonMod = root.optJSONObject(module);
        if(jsonMod != null){
            JSONArray cadds = jsonMod.optJSONArray(KEY_OP_S_DELETE);
            if(cadds != null ){
              size = cadds.length();
            }
        }
        return size;
    }
    
    /**
     * Same walk over s_add, with each sid passed as (null, sid).
     */
    public void tranverseSAdd(String module, ChecksumVisitor visitor){
        JSONObject jsonMod = root.optJSONObject(module);
        if(jsonMod != null){
            JSONArray cadds = jsonMod.optJSONArray(KEY_OP_S_ADD);
            if(cadds != null ){
              int len = cadds.length();
              for(int i=0; i< len; i++){
                  Long sid =cadds.optLong(i);
                  if (!visitor.onVisit(null, sid)) {
						return;
				  }
              }
            }
        }
    }
    
    public int getSAddSize(String module){
        int size = 0;
        JSONObject jsonMod = root.optJSONObject(module);
        if(jsonMod != null){
            JSONArray cadds = jsonMod.optJSONArray(KEY_OP_S_ADD);
            if(cadds != null ){
              size = cadds.length();
            }
        }
        return size;
    }
    
    /**
     * dup entries are objects, so both ids are read by key and both slots are filled. A missing
     * key yields 0 rather than null.
     */
    public void tranverseDup(String module, ChecksumVisitor visitor){
        JSONObject jsonMod = root.optJSONObject(module);
        if(jsonMod != null){
            JSONArray cadds = jsonMod.optJSONArray(KEY_OP_DUP);
            if(cadds != null ){
              int len = cadds.length();
              for(int i=0; i< len; i++){
                  JSONObject dup = cadds.optJSONObject(i);
                  Long cid =dup.optLong(KEY_CID);
                  Long sid =dup.optLong(KEY_SID);
                  if (!visitor.onVisit(cid, sid)) {
						return;
				  }
              }
            }
        }
    }
    
    /**
     * Counts dup objects, each of which produces one visitor call with two ids.
     */
    public int getDupSize(String module){
        int size = 0;
        JSONObject jsonMod = root.optJSONObject(module);
        if(jsonMod != null){
            JSONArray cadds = jsonMod.optJSONArray(KEY_OP_DUP);
            if(cadds != null ){
              size = cadds.length();
            }
        }
        return size;
    }
    
   
    
	@Override
	protected Object getProtocolRoot() {
		return root;
	}
	
	/**
	 * Return true to go on to the next entry and false to stop. Which slot is null depends on the
	 * array being walked.
	 */
	public interface ChecksumVisitor {
	    
		public boolean onVisit(Long cid, Long sid);
	}

}
