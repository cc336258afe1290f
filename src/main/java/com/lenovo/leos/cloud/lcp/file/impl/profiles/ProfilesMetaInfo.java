/*
 * Holds the metadata for one profile entry: an app key, category and entity name in fields, plus
 * arbitrary key/value pairs in a JSON object. set routes the key "appKey" to the field and every
 * other key into the JSON, and text serializes only that JSON, so the three fields are not part of
 * its output.
 */
package com.lenovo.leos.cloud.lcp.file.impl.profiles;

import com.lenovo.leos.cloud.lcp.file.entity.MetaInfo;

import org.json.JSONException;
import org.json.JSONObject;

public class ProfilesMetaInfo implements MetaInfo {
    
    protected JSONObject storage = new JSONObject();
    
    private String appKey;
    
    private String category;
    
    private String entityName;
    
    public ProfilesMetaInfo(String appKey) {
        super();
        this.appKey = appKey;
    }

    public String getAppKey() {
        return appKey;
    }
    
    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }
    
    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    @Override
    public void set(String key,Object value) {
        try {
            if(key != null && key.equals("appKey")){
                this.appKey = String.valueOf(value);
            }  else {
                storage.put(key, value);
            }
        } catch (JSONException e) {
            throw new IllegalStateException("Unexcepted JSONException");
        }
    }
    
    public String text() {
        return storage.toString();
    }
	
}
