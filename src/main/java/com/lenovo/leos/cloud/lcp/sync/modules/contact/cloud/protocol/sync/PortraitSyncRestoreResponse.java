/*
 * Parses a reply listing server photos that are already backed up, and lets a visitor walk its
 * "pt" entries in order, each given as a sid and a path.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.sync;

import com.lenovo.leos.cloud.lcp.sync.modules.contact.ContactProtocol;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 服务器上已存在备份图片
 */
public class PortraitSyncRestoreResponse extends ContactProtocol {

    /* package */ JSONObject root;


    public PortraitSyncRestoreResponse(String jsonString) throws JSONException {
        root = new JSONObject(jsonString);
    }

    public interface PortraitSyncVisitor {
        /**
         * 如果返回false，表示避免继续遍历
         * @param sid
         * @param path
         * @return
         */
        public boolean onVisit(Long sid, String path);
    }

    public void tranverseServerPortrait(PortraitSyncVisitor visitor) {
        // An absent "pt" visits nothing.
        JSONArray pt = root.optJSONArray("pt");
        if (pt != null) {
            for (int i = 0; i < pt.length(); ++i) {
                JSONObject portrait = pt.optJSONObject(i);

                // A missing "sid" reads as 0 and a missing "path" as an empty string, so the
                // visitor must tolerate those defaults.
                boolean visitResult = visitor.onVisit(portrait.optLong("sid"), portrait.optString("path"));
                if (!visitResult) {
                    break;
                }
            }
        }
    }

    /**
     * Returns -1 when "result" is absent; otherwise it returns optInt's value, which is 0 for
     * non-numeric text.
     */
    public int getResult() {
        if (root != null && root.has("result")) {
            return root.optInt("result");
        }
        return -1;
    }

    public String toString() {
        return root.toString();
    }
}
