/*
 * Parses a recovery-check response into two lists of cloud app records, each item built with
 * CloudAppInfo.fromJson. Entries under "applist" go into baklist and entries under "datalist" go
 * into dataBaklist. An item that fails to parse is logged and skipped, so one bad entry does not
 * drop the rest of its list.
 */
package com.lenovo.leos.cloud.sync.app.http.result;

import android.util.Log;

import com.lenovo.leos.cloud.sync.app.content.AppInfo;
import com.lenovo.leos.cloud.sync.app.content.CloudAppInfo;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecoveryCheckResult extends HttpResult {

    private List<AppInfo> baklist;

    private List<AppInfo> dataBaklist;

    public List<AppInfo> getBaklist() {
        return baklist;
    }

    public void setBaklist(List<AppInfo> baklist) {
        this.baklist = baklist;
    }

    public List<AppInfo> getDataBaklist() {
        return dataBaklist;
    }

    public void setDataBaklist(List<AppInfo> dataBaklist) {
        this.dataBaklist = dataBaklist;
    }

    @Override
    public HttpResult parse(JSONObject json) throws Exception {
        super.parse(json);
        String key = "applist";
        // A missing "applist" key leaves baklist unchanged, which is null on a new object.
        if (json.has(key)) {
            JSONArray jsonArray = json.getJSONArray(key);
            if (jsonArray != null) {
                JSONObject bean;
                baklist = new ArrayList<AppInfo>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    // The try covers one element only, so a failure moves on to the next index.
                    try {
                        bean = jsonArray.getJSONObject(i);
                        baklist.add(CloudAppInfo.fromJson(bean));
                    } catch (Exception e) {
                        Log.e("Json", e.getMessage(), e);
                    }
                }
            }
        }
        key = "datalist";
        if (json.has(key)) {
            // optJSONArray returns null when the value is not an array, so a non-array "datalist"
            // is skipped. The "applist" branch uses getJSONArray, which throws for such a value
            // instead.
            JSONArray jsonArray = json.optJSONArray(key);
            if (jsonArray != null) {
                JSONObject bean;
                dataBaklist = new ArrayList<>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    try {
                        bean = jsonArray.getJSONObject(i);
                        dataBaklist.add(CloudAppInfo.fromJson(bean));
                    } catch (Exception e) {
                        Log.e("Json", e.getMessage(), e);
                    }
                }

            }
        }
        return this;
    }

}
