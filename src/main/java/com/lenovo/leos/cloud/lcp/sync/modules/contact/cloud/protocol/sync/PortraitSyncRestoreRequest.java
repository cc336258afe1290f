/*
 * Builds a restore request whose "pt" array, created in the constructor, lists server photo sids.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.sync;

import com.lenovo.leos.cloud.lcp.sync.modules.contact.ContactProtocol;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 本地图片回滚服务器上面的已备份图片
 */
public class PortraitSyncRestoreRequest extends ContactProtocol {

    /* package */ JSONArray pt;

    public PortraitSyncRestoreRequest() throws JSONException {
        pt = new JSONArray();
        root.put("pt", pt);
    }

    public void addSidList(List<Long> list) {
        // Sids are appended in list order with no de-duplication, and each call adds to what
        // earlier calls appended.
        for (Long sid : list) {
            pt.put(sid);
        }
    }

    public String toString() {
        return root.toString();
    }

}
