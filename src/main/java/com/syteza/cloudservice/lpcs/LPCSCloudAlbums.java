/*
 * Specialises LPCSResult for a cloud album query, carrying an album count and a provider URI
 * inside the base class's extra string as JSON.
 */
package com.syteza.cloudservice.lpcs;

import org.json.JSONException;
import org.json.JSONObject;

public class LPCSCloudAlbums extends LPCSResult{
    private int count;                                 //专辑数量
    private String uri;                                //相册provider的URI

    public LPCSCloudAlbums() {
        // Type 5 marks this kind of result; LPCSMediaStore uses 2.
        type = 5;
    }

    /**
     * Copies the base status fields, then parses extra. A null extra or malformed JSON leaves
     * count at 0 and uri null, while missing keys give 0 and an empty string through optInt and
     * optString.
     */
    static LPCSCloudAlbums fromResult(LPCSResult result){
        LPCSCloudAlbums albums = new LPCSCloudAlbums();
        albums.setSuccess(result.isSuccess());
        albums.setErrCode(result.getErrCode());
        albums.setErrMsg(result.getErrMsg());
        albums.setCache(result.isCache());
        if (result.extra != null) {
            try {
                JSONObject jsonObject = new JSONObject(result.extra);
                albums.count = jsonObject.optInt("count");
                albums.uri = jsonObject.optString("uri");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return albums;
    }

    /**
     * Turns the two fields into JSON text for extra; returns null only if put throws.
     */
    protected String generateExtra(){
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("count",count);
            jsonObject.put("uri",uri);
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

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }
}
