/*
 * Turns the "data" array of a device-list reply into BackupDeviceInfo objects. Each object also
 * gets its content entries: one per package, with titles per language parsed by LeBackupHelper.
 * The static single-object parser is public, so a device JSON object from elsewhere can be parsed
 * the same way.
 */
package com.lenovo.leos.cloud.sync.lebackup.cloud.protocol;

import com.lenovo.leos.cloud.sync.lebackup.model.BackupDeviceContentInfo;
import com.lenovo.leos.cloud.sync.lebackup.model.BackupDeviceInfo;
import com.lenovo.leos.cloud.sync.lebackup.util.LeBackupHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackupDeviceInfoResponse extends AbsBackupServiceResult {

    List<BackupDeviceInfo> deviceInfos = new ArrayList<BackupDeviceInfo>();

    public BackupDeviceInfoResponse(String result) {
        super(result);
    }

    /**
     * Clears and refills the same list on each call, so the returned list is replaced by a later
     * call. A missing "data" array gives an empty list, and a non-object element throws
     * JSONException.
     */
    public List<BackupDeviceInfo> parseDeviceInfo() throws JSONException {
        deviceInfos.clear();
        if(root != null) {
            JSONArray data = root.optJSONArray(KEY_DATA);
            if(data != null) {
                for(int i = 0; i <data.length(); i++){
                    JSONObject json = data.getJSONObject(i);
                    BackupDeviceInfo ddi = parseDeviceInfo(json);
                    deviceInfos.add(ddi);
                }
            }
        }
        return deviceInfos;
    }

    /**
     * deviceId, deviceName, updateTime, totalSize and id are required, and a missing one throws
     * JSONException. The model is optional, and content entries are appended to the object's
     * contentInfoList only when the "content" array exists.
     */
    public static BackupDeviceInfo parseDeviceInfo(JSONObject json) throws JSONException {
        BackupDeviceInfo ddi = new BackupDeviceInfo();

        ddi.deviceId = json.getString("deviceId");
        ddi.deviceName = json.getString("deviceName");
        ddi.deviceModel = json.optString("model");
        ddi.updateTime = json.getLong("updateTime");
        ddi.totalSize = json.getLong("totalSize");
        ddi.id = json.getInt("id");
        ddi.id = json.getInt("id");
        JSONArray contents = json.optJSONArray("content");
        if(contents != null) {
            parseContentList(ddi.contentInfoList, contents);
        }
        return ddi;
    }

    /**
     * Appends one entry per array element in order. "pkg" is required, while the title object is
     * optional and, when present, filled into titleMap by language.
     */
    private static void parseContentList(List<BackupDeviceContentInfo> contentList, JSONArray array) throws JSONException{
        for(int i = 0 ; i < array.length(); i++){
            JSONObject jsonObject = array.getJSONObject(i);
            BackupDeviceContentInfo di = new BackupDeviceContentInfo();
            di.pn = jsonObject.getString(KEY_PKG);
            JSONObject titleObject = jsonObject.optJSONObject(KEY_TITLE);
            if(titleObject != null) {
               LeBackupHelper.parseLanguageObject(di.titleMap, titleObject);
            }
            contentList.add(di);
        }
    }
}
