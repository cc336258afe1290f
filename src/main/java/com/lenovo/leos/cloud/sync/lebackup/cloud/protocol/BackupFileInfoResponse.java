/*
 * Parses the "data" array of a file-list reply into cloud file descriptions keyed by package name.
 * A TreeMap keeps iteration sorted by package name, and a repeated package keeps the last entry.
 */
package com.lenovo.leos.cloud.sync.lebackup.cloud.protocol;

import com.lenovo.leos.cloud.sync.lebackup.model.BackupCloudFileInfo;

import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackupFileInfoResponse extends AbsBackupServiceResult {

    Map<String, BackupCloudFileInfo> fileInfos = new TreeMap<String, BackupCloudFileInfo>();

    public BackupFileInfoResponse(String result) {
        super(result);
    }

    /**
     * Clears and reuses the same map on each call; a missing "data" array returns it empty.
     */
    public Map<String, BackupCloudFileInfo> parseFileInfo() throws JSONException {
        fileInfos.clear();
        if(root != null) {
            JSONArray data = root.optJSONArray(KEY_DATA);
            if(data != null) {
                for(int i = 0; i <data.length(); i++){
                    JSONObject json = data.getJSONObject(i);
                    BackupCloudFileInfo bfi = parseFileInfo(json);
                    fileInfos.put(bfi.packageName, bfi);
                }
            }
        }
        return fileInfos;
    }

    /**
     * Every field is required, so one missing key throws JSONException and stops the whole list
     * parse.
     */
    private static BackupCloudFileInfo parseFileInfo(JSONObject json) throws JSONException {
        BackupCloudFileInfo bfi = new BackupCloudFileInfo();
        bfi.packageName = json.getString(KEY_PKG);
        bfi.fileName = json.getString("fileName");
        bfi.md5 = json.getString("md5");
        bfi.fileSize = json.getLong("size");
        bfi.downloadUrl = json.getString("url");
        return bfi;
    }
}
