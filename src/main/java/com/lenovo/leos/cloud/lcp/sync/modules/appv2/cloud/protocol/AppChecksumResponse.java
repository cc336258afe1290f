/*
 * Walks the package lists in a checksum reply and reports each entry to a caller's Visitor. Plain
 * string lists go through traverse to onVisitPkname, the backuped list goes to onVisitBackuped
 * with pn and dbt, and the data-dir list goes to onVisitDataDir with all its fields. Each callback
 * gets the fraction of the list walked so far.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.cloud.protocol;

import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppChecksumResponse extends AbsResultJson {
	
	/**
	 * Callbacks fire in list order on the calling thread, with progress running from 1/n up to
	 * 1.0.
	 */
	public interface Visitor {
		
		public void onVisitPkname(float progress, String pkname);
		
		public void onVisitDataDir(float progress, String pn, int vc, String pk, String dir, String exclude);
		
		public void onVisitBackuped(float progress, String pn, String dbt);

		
	}
	
	public AppChecksumResponse(String jsonText) {
		super(jsonText);
	}
	
	/**
	 * A missing or non-array key gives null from optJSONArray, so the visitor is simply not
	 * called.
	 */
	public void traverseRestoreAppList(Visitor visitor) {
		JSONArray appList = this.root.optJSONArray(KEY_APPLIST);
		traverse(appList, visitor);
	}
	
	public void traverseRecommendList(Visitor visitor) {
		JSONArray appList = this.root.optJSONArray(KEY_RECOMMEND);
		traverse(appList, visitor);
	}
	
	public void traverseResotoreAppDataList(Visitor visitor) {
		JSONArray appList = this.root.optJSONArray(KEY_DATA_LIST);
		traverse(appList, visitor);
	}
	
	public void traverseAppNotExist(Visitor visitor) {
		JSONArray appList = this.root.optJSONArray(KEY_NOT_EXIST);
		traverse(appList, visitor);
	} 
	
	public void traverseAppExist(Visitor visitor) {
		JSONArray appList = this.root.optJSONArray(KEY_EXIST);
		traverse(appList, visitor);
	}
	
	public void traverseAppBackuped(Visitor visitor) {
		JSONArray appList = this.root.optJSONArray(KEY_BACKUPED);
		traverseBackuped(appList, visitor);
	}
	
	public void traverseAppDataDir(Visitor visitor) {
		JSONArray appList = this.root.optJSONArray(KEY_DATA_DIR);
		traverseDataDir(appList, visitor);
	}
	
	private void traverseDataDir(JSONArray array, Visitor visitor) {
		if (array != null) {
			// Progress is (i+1)/total: with 4 entries the visitor sees 0.25, 0.5, 0.75 and 1.0.
			float total = array.length();
			for (int i = 0, len = array.length() ; i < len; i++) {
				JSONObject pkDataObject = array.optJSONObject(i);
				// Absent string fields come back as empty strings and an absent vc as 0.
				String pn = pkDataObject.optString("pn");
				int vc = pkDataObject.optInt("vc");
				String pk = pkDataObject.optString("pk");
				String dir = pkDataObject.optString("dir");
				String exclude = pkDataObject.optString("exclude");
				visitor.onVisitDataDir((i+1) * 1.0f/total, pn, vc, pk, dir, exclude);
			}
		}
	}

	private void traverseBackuped(JSONArray array, Visitor visitor) {
		if (array != null) {
			float total = array.length();
			for (int i = 0, len = array.length() ; i < len; i++) {
				JSONObject pkDataObject = array.optJSONObject(i);
				String pn = pkDataObject.optString("pn");
				String dbt = pkDataObject.optString("dbt");
				visitor.onVisitBackuped((i+1) * 1.0f/total, pn, dbt);
			}
		}
	}
	
	protected void traverse(JSONArray pkNameArray, Visitor visitor) {
		if (pkNameArray != null) {
			int total = pkNameArray.length();
			for (int i = 0, len = pkNameArray.length(); i < len; i++) {
				String pkName = pkNameArray.optString(i);
				// Empty names are skipped but still counted, so with ["a","","b"] the two calls
				// get 1/3 and 1.0.
				if (!TextUtils.isEmpty(pkName)) {
					visitor.onVisitPkname((i+1) / (float)total, pkName);
				}
			}
		}
	}

}
