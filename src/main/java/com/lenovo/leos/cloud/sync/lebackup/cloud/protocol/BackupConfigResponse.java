/*
 * Reads the "data" object of a configuration reply: the package whitelist minus blocked packages,
 * the two space quotas and the upload/download host. Each parse method reads the shared root
 * independently and treats missing sections as empty, returning nothing parsed rather than
 * failing.
 */
package com.lenovo.leos.cloud.sync.lebackup.cloud.protocol;

import com.lenovo.leos.cloud.sync.lebackup.util.LeBackupConstants;
import com.lenovo.leos.cloud.sync.lebackup.util.LeBackupHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackupConfigResponse extends AbsBackupServiceResult {

    List<String> whiteList = new ArrayList<String>();
    List<Long> quotaList = new ArrayList<Long>();

    public BackupConfigResponse(String result){
        super(result);
    }

    /**
     * Clears the caller's set and fills it with the mapped real package names of allowed entries.
     * It returns those entries' raw JSON in reply order. The block check uses the name as sent,
     * before mapping. An element that is not an object or lacks "pkg" throws JSONException.
     */
    public JSONArray parseWhiteList(Set<String> whiteSet) throws JSONException {
        JSONArray array = new JSONArray();
        whiteSet.clear();
        if(root != null) {
            JSONObject data = root.optJSONObject(KEY_DATA);
            if(data != null) {
                JSONArray whites = data.optJSONArray(KEY_WHITELIST);
                if(whites != null) {
                    for(int i = 0; i < whites.length(); i++){
                        JSONObject json = whites.getJSONObject(i);
                        String pn = json.getString(KEY_PKG);
                        if(!LeBackupConstants.BLOCK_PN_SET.contains(pn)){
                            whiteSet.add(LeBackupHelper.getRealPackageName(pn));
                            array.put(json);
                        }
                    }
                }
            }
        }
        return array;
    }

    /**
     * Yields [keyValueQuota, fullBackQuota] only when both are positive, since missing keys read
     * as 0; otherwise the list is empty. The same list instance is cleared and returned on each
     * call.
     */
    public List<Long> parseQuota() throws JSONException {
        quotaList.clear();
        if(root != null) {
            JSONObject data = root.optJSONObject(KEY_DATA);
            if(data != null) {
                JSONObject space = data.optJSONObject(KEY_SPACEQUOTA);
                if(space != null) {
                    long keyValueQuota = space.optLong(KEY_KEYVALUEQUOTA);
                    long fullBackQuota = space.optLong(KEY_FULLBACKQUOTA);
                    if(keyValueQuota >0 && fullBackQuota >0) {
                        quotaList.add(keyValueQuota);
                        quotaList.add(fullBackQuota);
                    }
                }
            }
        }
        return quotaList;
    }

    /**
     * Null when "data" is absent; an absent host key gives the empty string from optString.
     */
    public String parseHost(){
        String host = null;
        if(root != null) {
            JSONObject data = root.optJSONObject(KEY_DATA);
            if(data != null) {
                host = data.optString(KEY_UDHOST);
            }
        }
        return host;
    }

}
