/*
 * Describes a trash bin (item count, size, an outdate value and a content URI string) and carries
 * it through the base result's extra as JSON. fromResult parses that JSON after copying the status
 * fields, and generateExtra writes it back. The URI is stored under the key "uri", not under its
 * field name, and both methods must agree on that key.
 */
package com.syteza.cloudservice.lpcs;

import org.json.JSONException;
import org.json.JSONObject;

public class LPCSTrashBin extends LPCSResult {
    long count;
    long size;
    int outdate;
    String contentProviderAddress;

    public LPCSTrashBin() {
        super();
        type = TYPE_TRASHBIN;
    }

    /**
     * Absent keys become 0 or "". A null extra leaves the defaults, and malformed JSON is logged,
     * so the object is returned with status fields only.
     */
    static LPCSTrashBin fromResult(LPCSResult result) {
        LPCSTrashBin trashBin = new LPCSTrashBin();
        trashBin.setSuccess(result.isSuccess());
        trashBin.setErrCode(result.getErrCode());
        trashBin.setErrMsg(result.getErrMsg());
        trashBin.setCache(result.isCache());

        if (result.extra != null) {
            try {
                JSONObject jo = new JSONObject(result.extra);
                trashBin.count = jo.optLong("count");
                trashBin.size = jo.optLong("size");
                trashBin.outdate = jo.optInt("outdate");
                trashBin.contentProviderAddress = jo.optString("uri");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return trashBin;
    }

    @Override
    protected String generateExtra() {
        JSONObject jo = new JSONObject();
        try {
            jo.put("count", count);
            jo.put("size", size);
            jo.put("outdate", outdate);
            // A null address drops the "uri" key, and the value reads back as "" on the other
            // side.
            jo.put("uri", contentProviderAddress);
            return jo.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public long getCount() {
        return count;
    }

    public void setCount(long count) {
        this.count = count;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public int getOutdate() {
        return outdate;
    }

    public void setOutdate(int outdate) {
        this.outdate = outdate;
    }

    public String getContentProviderAddress() {
        return contentProviderAddress;
    }

    public void setContentProviderAddress(String contentProviderAddress) {
        this.contentProviderAddress = contentProviderAddress;
    }
}
