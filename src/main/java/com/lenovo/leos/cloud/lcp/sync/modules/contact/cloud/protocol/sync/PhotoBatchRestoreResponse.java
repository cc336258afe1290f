/*
 * Parses a batch photo restore reply and rejects it unless its "result" is 0, then exposes the
 * "nfs_pt" and "object_key" arrays. Either getter returns null when the reply lacks that key or
 * holds a non-array value there.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.sync;

import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.ContactProtocol;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoBatchRestoreResponse extends ContactProtocol {
    private JSONObject root;
    private JSONArray nfsPtArray;
    private JSONArray pilotArray;

    public PhotoBatchRestoreResponse(String response) throws BusinessException {
        try {
            root = new JSONObject(response);
            // getInt throws JSONException when "result" is missing or not convertible to an int,
            // and the catch below wraps that in a BusinessException.
            int result = root.getInt("result");
            // A non-zero result carries the whole raw reply text in the exception.
            if (result != 0)
                throw new BusinessException(response);

            nfsPtArray = root.optJSONArray("nfs_pt");
            pilotArray = root.optJSONArray("object_key");
        } catch (JSONException e) {
            throw new BusinessException(e);
        }

    }

    public String toString() {
        return root.toString();
    }

    public JSONArray getNfsArray() {
        return nfsPtArray;
    }

    public JSONArray getPilotArray() {
        return pilotArray;
    }
}
