/*
 * Specialises LPCSResult for a media-store query, carrying a count and a provider URI as JSON
 * inside the base class's extra string, with the same keys as LPCSCloudAlbums but with type 2.
 */
package com.syteza.cloudservice.lpcs;

import org.json.JSONException;
import org.json.JSONObject;

public class LPCSMediaStore  extends LPCSResult {
    private int count;                                 //相册/照片数量
    private String contentProviderAddress;             //相册/照片provider的URI

    public LPCSMediaStore() {
        // Type 2 sets this result apart from LPCSCloudAlbums, which uses 5.
        type = 2;
    }

    /**
     * Status fields are copied first, so they remain even when extra fails to parse; a parse
     * failure leaves count at 0 and the address null.
     */
    static LPCSMediaStore fromResult(LPCSResult result){
        LPCSMediaStore mediaStore = new LPCSMediaStore();
        mediaStore.setSuccess(result.isSuccess());
        mediaStore.setErrCode(result.getErrCode());
        mediaStore.setErrMsg(result.getErrMsg());
        mediaStore.setCache(result.isCache());
        if (result.extra != null) {
            try {
                JSONObject jsonObject = new JSONObject(result.extra);
                mediaStore.count = jsonObject.optInt("count");
                // The field is named contentProviderAddress but its JSON key is uri, so parsing
                // and generateExtra must both keep that key.
                mediaStore.contentProviderAddress = jsonObject.optString("uri");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return mediaStore;
    }

    /**
     * Returns null only if building the JSON throws.
     */
    protected String generateExtra(){
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("count",count);
            jsonObject.put("uri",contentProviderAddress);
            return jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public String getContentProviderAddress() {
        return contentProviderAddress;
    }

    public void setContentProviderAddress(String contentProviderAddress) {
        this.contentProviderAddress = contentProviderAddress;
    }
}
