/*
 * Parses a backup-check reply into one BackupStatus per package, tagged by the list the package
 * appeared in.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.cloud.protocol;

import com.lenovo.leos.cloud.lcp.sync.modules.app.Status;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackupCheckResult extends HttpResult {
	
	/**
	 * KEYS and KEYS_STATUS are matched by index, so "exist" maps to Status.EXISTS; the two must
	 * keep the same length and order.
	 */
	private final static String [] KEYS = {AppProtocol.KEY_NOT_EXIST, AppProtocol.KEY_EXIST, AppProtocol.KEY_BACKUPED, "new_version"};
	
	private final static Status[] KEYS_STATUS = {Status.NOT_EXISTS, Status.EXISTS, Status.BACKUPED, Status.NEW_VERSION};
	
	private List<BackupStatus> appstatus;

	public List<BackupStatus> getAppstatus() {
		return appstatus;
	}

	public void setAppstatus(List<BackupStatus> appstatus) {
		this.appstatus = appstatus;
	}

	@Override
	public HttpResult parse(JSONObject json) throws JSONException {
		// Base fields are parsed first from the same object.
		super.parse(json);
		
		appstatus = new  ArrayList<BackupStatus>();
		// Results are grouped in KEYS order: all not_exist packages first, then exist, backuped
		// and new_version.
		for (int i = 0 ; i < KEYS.length ; i++)  {
			String key = KEYS[i];
			if (json.has(key)) {
				// getJSONArray throws if a key that is present does not hold an array.
				JSONArray jsonArray = json.getJSONArray(key);
			
				if (jsonArray != null) {
					for (int  j = 0 ; j < jsonArray.length() ; j++) {
						// "backuped" entries are objects carrying pn and dbt
						if (i == 2) {
							JSONObject backupApp = jsonArray.optJSONObject(j);
							String pn = backupApp.optString("pn");
							String dbt = backupApp.optString("dbt");
							appstatus.add(new BackupStatus(pn, KEYS_STATUS[i], dbt));
							
						} else {
							String pn = jsonArray.getString(j);
							appstatus.add(new BackupStatus(pn, KEYS_STATUS[i]));
						}
						
					}
				}
			}
		}
		
		return this;
	}

}
