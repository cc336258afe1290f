/*
 * Builds a checksum response locally from a set of contact changes instead of asking a server. The
 * result is JSON with result 0 and a pt object, whose c_diff array lists changed contact ids
 * followed by deleted ones.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.performer.photo;

import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.sync.SyncChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.IChecksumMocker;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.manager.vo.LocalChange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoChecksumMocker implements IChecksumMocker {

    @Override
    public SyncChecksumResponse checksum(LocalChange change) throws BusinessException {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("result", 0);

            JSONObject portraitObject = new JSONObject();
            jsonObject.put("pt", portraitObject);
            // c_diff is left out entirely when both lists are empty, so pt stays an empty object.
            // For example, diffList [5] and delList [9] yield c_diff [5,9].
            if (change.delList.size() > 0 || change.diffList.size() > 0) {
                JSONArray cDiffArray = new JSONArray();
                portraitObject.put("c_diff", cDiffArray);
                for (Long cid : change.diffList) {
                    cDiffArray.put(cid);
                }
                for (Long cid : change.delList) {
                    cDiffArray.put(cid);
                }
            }
            return new SyncChecksumResponse(jsonObject.toString());
        } catch (JSONException e) {
            throw new BusinessException(e);
        }
    }
}
