/*
 * Builds a sync checksum response locally from a LocalChange, with no server call. It reports
 * result 0 plus a "ct" object holding c_add (local cids), c_del and c_diff (sids). For example,
 * caddList [5, 7] with empty other lists gives result 0 and ct containing only c_add [5, 7]. A
 * JSONException is wrapped in BusinessException.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.contact;

import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.sync.SyncChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.IChecksumMocker;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.manager.vo.LocalChange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactChecksumMocker implements IChecksumMocker  {

    @Override
    public SyncChecksumResponse checksum(LocalChange localChange) throws BusinessException {
        try {
            JSONObject result = new JSONObject();
            result.put("result", 0);

            JSONObject ct = new JSONObject();
            result.put("ct", ct);
            // An empty list leaves its key out entirely instead of writing an empty array.
            if (localChange.caddList.size() > 0) {
                JSONArray jsonArray = new JSONArray();
                ct.put("c_add", jsonArray);
                for (Integer add : localChange.caddList) {
                    jsonArray.put(add);
                }
            }
            if (localChange.delList.size() > 0) {
                JSONArray jsonArray = new JSONArray();
                ct.put("c_del", jsonArray);
                for (Long add : localChange.delList) {
                    jsonArray.put(add);
                }
            }

            if (localChange.diffList.size() > 0) {
                JSONArray jsonArray = new JSONArray();
                ct.put("c_diff", jsonArray);
                for (Long add : localChange.diffList) {
                    jsonArray.put(add);
                }

            }

            // Passed through the same String constructor used for text replies.
            SyncChecksumResponse res = new SyncChecksumResponse(result.toString());
           return res;
        } catch (JSONException e) {
           throw new BusinessException(e);
        }

    }
}
