/*
 * Fetches a JSON configuration from a remote endpoint on a background thread and keeps its "data"
 * string in shared preferences. It later parses that stored string into a map from names to lists
 * of paths. getLastAppFiles returns an empty map until some earlier saveLastFilePath run has
 * stored a value. Both methods use the context held in a static field, which is the one passed to
 * the first getInstance call.
 */
package com.lenovo.leos.cloud.sync.clouddisk.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.lenovo.base.lib.LogHelper;
import com.lenovo.base.lib.ex.ThreadSimEx;
import com.syteza.net.OkHttpFacade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConfigUtil {

    private static final String TAG = "LastHttp";
    private static ConfigUtil instance;
    private static Context mContext;

    private ConfigUtil(Context c) {
        mContext = c;
    }

    /**
     * The whole check-and-create runs under the class lock, so only one instance is ever built.
     * Contexts passed on later calls are ignored.
     */
    public static ConfigUtil getInstance(Context c) {

        synchronized (ConfigUtil.class) {
            if (instance == null) {
                synchronized (ConfigUtil.class) {
                    instance = new ConfigUtil(c);
                }
            }
            return instance;
        }
    }

    public void saveLastFilePath(){
        new ThreadSimEx() {

            @Override
            public void run() {
                try {
                    // The request and parsing run on a ThreadSimEx thread, so this method returns
                    // at once and reports no result to the caller.
                    String apiUrl = "https://config.example/omsapi/v1/uniconfig/client?path=/fileManager/commonPathConfig";
                    String response = OkHttpFacade.get(apiUrl).executeWithStrResponse();
                    JSONObject rspJsonObj = new JSONObject(response);
                    // optBoolean yields false when "result" is missing or not boolean-like, so
                    // such a response takes the logging branch and stores nothing.
                    boolean isOk = rspJsonObj.optBoolean("result");
                    String errorCode = rspJsonObj.optString("errcode");
                    if (isOk){
                        // The raw string is stored without checking its shape. A malformed value
                        // only shows up later, as a JSONException from getLastAppFiles.
                        String data = rspJsonObj.optString("data");
                        SharedPreferences.Editor editor = mContext.getSharedPreferences(
                                "Perference.Setting", Context.MODE_PRIVATE).edit();

                        editor.putString("Perference_Setting_app_filepath_value",data);

                        // apply commits asynchronously, so a read issued right after this line may
                        // still see the old value.
                        editor.apply();
                    }else{
                        LogHelper.e(TAG,"getLastFilePath" + errorCode);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    LogHelper.e(TAG,"getLastFilePath" + e);
                }
            }
        }.start();
    }

    /**
     * Expects a JSON array of objects with "name" and "paths". For example,
     * [{"name":"a","paths":["/x",""]},{"name":"","paths":["/y"]}] yields {a=[/x]}: the empty path
     * and the unnamed entry are dropped. A repeated name keeps only its last entry. A stored value
     * that is not an array of objects throws JSONException.
     */
    public Map<String,List<String>> getLastAppFiles() throws JSONException {

        Map<String,List<String>> files = new HashMap<String,List<String>>();
        SharedPreferences prefs = mContext.getSharedPreferences("Perference.Setting", Context.MODE_PRIVATE);
        String dataString = prefs.getString("Perference_Setting_app_filepath_value", "");

        if (!TextUtils.isEmpty(dataString)){
            JSONArray baseArray = new JSONArray(dataString);
            int len = baseArray.length();
            for(int i=0;i<len;i++){
                JSONObject obj = baseArray.getJSONObject(i);
                String name = obj.optString("name");
                JSONArray filesArray = obj.optJSONArray("paths");

                // A missing or non-array "paths" counts as zero, so the entry is skipped.
                int filesLen = filesArray == null ? 0 : filesArray.length();
                if (filesLen > 0){
                    List<String> list = new ArrayList<String>();
                    for(int j=0;j<filesLen;j++){
                        String path = filesArray.optString(j);
                        if (!TextUtils.isEmpty(path))
                            list.add(path);
                    }

                    if (!TextUtils.isEmpty(name) && list.size()>0) {
                        files.put(name, list);
                    }
                }
            }
        }
        return files;
    }
}
