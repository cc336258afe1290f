/*
 * Converts the backup header, a flat JSON object of named summary strings, to and from a list of
 * BackupSummary entries. unpack parses a string and rebuilds the list from six fixed keys. pack
 * writes each valid entry back as a key/value pair. Between those calls, callers read or change a
 * value by its key name.
 */
package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.utils.MyLogger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class HeaderInfos implements IPackable,IUnpackable{
    private static final String CLASS_TAG = "BackupRestore/HeaderInfos";
    private List<BackupSummary> mSumarys ;
    /**
     * Keeps the given list itself, so unpack clears and refills the caller's list.
     */
    public HeaderInfos(List<BackupSummary> sumarys){
    	mSumarys = sumarys;
    }
    public HeaderInfos(){
    	mSumarys = new ArrayList<BackupSummary>();
    }
	@Override
	public boolean unpack(String buf) {
		
		// Returns false only when buf cannot be parsed as a JSON object. Missing keys still count
		// as success.
		boolean unpackOk = true;
		try {
			extractFromJson(new JSONObject(buf));
		} catch (JSONException e) {
			LogUtil.w(e);
			 unpackOk = false;
		}
		return unpackOk;
	}

	
	private void extractFromJson(JSONObject jsonObject){
		// Clearing first means a second unpack replaces the earlier summaries instead of appending
		// to them.
		mSumarys.clear();
		// APP_REALLY_SIZE is not in this array, so it is never read back from a header.
		String[] summarys= new String[]{SummaryType.CONTACT_SIZE,SummaryType.SMS_SIZE,SummaryType.CALLLOG_SIZE,SummaryType.APP_SIZE,SummaryType.BACKUP_TIME,SummaryType.CALENDAR_SIZE};
		for (String s : summarys) {
			BackupSummary  sumary = getSummary(jsonObject,s);
			if(sumary != null){
				mSumarys.add(sumary);
			}
			
		}
		
	}
	/**
	 * Returns null when the key is absent, and the caller then skips it.
	 */
	private BackupSummary getSummary(JSONObject jsonObject,String summeryName){
		BackupSummary summary = null;
		try {
			String value = jsonObject.getString(summeryName);
			summary = new BackupSummary(summeryName, value);
		} catch (JSONException e) {
			LogUtil.w(e);
		}
		
		return summary;
	}
	@Override
	public JSONObject pack() {
        JSONObject jsonObject = new JSONObject();
        
        
        // The boolean result is ignored, so pack always returns an object, even when some entries
        // are left out.
        summarysTrans2JsonObj(jsonObject,mSumarys);
        
        
        return jsonObject;
	}
	
	private boolean summarysTrans2JsonObj(JSONObject outObj,List<BackupSummary> summarys){
		
		boolean result = true;
		for (BackupSummary backupSummary : summarys) {
			// An entry with a null type or value is skipped and makes the result false, but later
			// entries are still written.
			if(backupSummary != null&&backupSummary.getType() != null&&backupSummary.getValue() != null){
				try {
					outObj.put(backupSummary.getType(), backupSummary.getValue());
				} catch (JSONException e) {
					
					MyLogger.logE(CLASS_TAG, "BackupHeaderGenerater->summaryTrans2JsonObj error!");
					result = false;
				}
			}else{
				MyLogger.logE(CLASS_TAG, "BackupHeaderGenerater->summaryTrans2JsonObj error!");
				result = false;
			}
			
		}
		
		return result;
	}
    /**
     * The key match ignores case. The first matching entry wins, and null is returned when none
     * matches.
     */
    public String getSummaryValue(String summeryName){
    	if(mSumarys != null&&mSumarys.size() > 0){
    		for (BackupSummary backupSummary : mSumarys) {
				if(backupSummary.getType().equalsIgnoreCase(summeryName)){
					return backupSummary.getValue();
				}
			}
    	}
    	
    	return null;
    }
    /**
     * Changes only the first match, in place, and reports whether one was found. It never adds a
     * new key.
     */
    public boolean modifySummaryValue(String summeryName,String newValue){
    	if(mSumarys != null&&mSumarys.size() > 0){
    		for (BackupSummary backupSummary : mSumarys) {
				if(backupSummary.getType().equalsIgnoreCase(summeryName)){
					backupSummary.setValue(newValue);
					return true;
				}
			}
    	}
    	
    	return false;
    	
    }
	public static class SummaryType{
		private SummaryType(){};
		public static final String CONTACT_SIZE= "contact_size";
		public static final String SMS_SIZE="sms_size";
		public static final String CALLLOG_SIZE = "calllog_size";
		public static final String APP_SIZE = "app_size";
		public static final String APP_REALLY_SIZE = "app_really_size";
		public static final String BACKUP_TIME = "backup_time";
		public static final String CALENDAR_SIZE = "calendar_size";
	}
	
	
	
}
