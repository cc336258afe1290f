/*
 * Turns a backup-check response into one flat list of BackupStatus entries, one entry per package
 * name across the four arrays shown in the class comment. KEYS and KEYS_STATUS are parallel
 * arrays: each key read from the JSON tags all of its entries with the Status at the same index.
 */
package com.lenovo.leos.cloud.sync.app.http.result;

import com.lenovo.leos.cloud.sync.app.content.BackupStatus;
import com.lenovo.leos.cloud.sync.app.content.Status;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * {
 *  "not_exist" : ["pn1", "pn2"],
 *  "exist" : ["pn1", "pn2"],
 *  "backuped" : [{"pn":"","dbt":"2000"}],
 *  "new_version" : ["pn1", "pn2"]
 * }
 */
public class BackupCheckResult extends HttpResult {

    /**
     * Order matters here, because parse treats index 2, "backuped", as an array of objects rather
     * than strings.
     */
    private static final String[] KEYS = new String[]{"not_exist", "exist", "backuped", "new_version"};
    private static final Status[] KEYS_STATUS = new Status[]{Status.NOT_EXISTS, Status.EXISTS, Status.BACKUPED, Status.NEW_VERSION};

    private List<BackupStatus> appstatus;

    public List<BackupStatus> getAppstatus() {
        return appstatus;
    }

    public void setAppstatus(List<BackupStatus> appstatus) {
        this.appstatus = appstatus;
    }

    @Override
    public HttpResult parse(JSONObject json) throws Exception {
        super.parse(json);
        // A new list replaces any earlier one on every parse. Missing keys add nothing, so a
        // response without them yields an empty list.
        appstatus = new ArrayList<BackupStatus>();
        JSONArray array;
        for(int i = 0; i < KEYS.length; i++) {
            String key = KEYS[i];
            if(json.has(key) ) {
                array = json.getJSONArray(key);
                if(array != null) {
                    String name;
                    for(int j = 0; j < array.length(); j++) {
                        // Backuped entries are objects whose "pn" and "dbt" fields are read with
                        // optString. For example, {"pn":"a","dbt":"2000"} becomes
                        // BackupStatus("a", BACKUPED, "2000").
                        if(i == 2) {
                            JSONObject backupedJson = array.optJSONObject(j);
                            name = backupedJson.optString("pn");
                            String dbt = backupedJson.optString("dbt");
                            appstatus.add(new BackupStatus(name, BackupCheckResult.KEYS_STATUS[i], dbt));
                        }else {
                            // The other three arrays are read as plain package-name strings.
                            name = array.getString(j);
                            appstatus.add(new BackupStatus(name, BackupCheckResult.KEYS_STATUS[i]));
                        }
                    }
                }
            }
        }

        return this;
    }
}
