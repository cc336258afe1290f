/*
 * Wraps one shared Apache HttpClient for the photo auto-upload code. It reports the current
 * network type, uploads an image file as a multipart POST, and sends a bodiless GET or POST. Both
 * request methods turn their outcome into a small code: 100 for invalid input, 0 for HTTP 200, and
 * -1 for any other status or no response. After reading the status, they drain the response body
 * through consumeContent. The client lives in a lazily created singleton, so all callers share it.
 */
package com.lenovo.leos.cloud.sync.common.autoUploadPhoto;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpHelper {
    
    HttpClient httpClient = new DefaultHttpClient();
    private static final String TAG = "HttpHelper";
    private static final int READ_BUFFER_SIZE = 2*1024;
    
    public enum NetworkState {NOTHING,MOBILE,WIFI};
    
    private static HttpHelper mInstance;
    
    /**
     * Creates the instance on the first call and returns that same instance on every later call.
     */
    public static HttpHelper getInstance(){
        if(mInstance == null){
            mInstance = new HttpHelper();
        }
        return mInstance;
    }
    public NetworkState getNetworkState(Context context){
        ConnectivityManager connectivitymanager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkinfo = connectivitymanager.getActiveNetworkInfo();
        NetworkState networkstate = NetworkState.NOTHING;
        // No active network, or one that is not available, gives NOTHING.
        if(networkinfo == null || !networkinfo.isAvailable())
        {
            return networkstate;
        }
        // Any active network type other than mobile is reported as WIFI.
        if(networkinfo.getType() == ConnectivityManager.TYPE_MOBILE)
            networkstate = NetworkState.MOBILE;
        else
            networkstate = NetworkState.WIFI;
        return networkstate;
    }

    public int postImage(String url, File f) throws Exception{
        // Returns 100 before any network work when the URL is empty or the file is null or
        // missing.
        if(TextUtils.isEmpty(url)||null == f || !f.exists()){
            return 100;
        }
        long currentTime = System.currentTimeMillis();
        int result = -1;
        HttpPost postRequest = new HttpPost(url);
        HttpResponse response = null;
        try{
            MultipartEntity reqEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);
            // The file is sent under the part name image and is always labelled image/jpeg.
            FileBody fileBody = new FileBody(f, "image/jpeg");
            reqEntity.addPart("image", fileBody);
            postRequest.setEntity(reqEntity);
            response = httpClient.execute(postRequest);
        }catch(Exception e){
            Log.i("PhotoObserver", "Exception");
            // Failures while building or executing the request are wrapped and rethrown, whereas
            // doHttpRequest only logs them.
            throw new Exception(e);
        }
        if(null != response){
            result = response.getStatusLine().getStatusCode();
            Log.i("PhotoObserver","f.getName() = " + f.getName() + " Status = " + result);
            consumeContent(response, "PhotoObserver");
            Log.i("PhotoObserver", "http time : " + (System.currentTimeMillis() - currentTime));
        }else{
            Log.i("PhotoObserver", "response == null");
        }
        // Example: status 200 returns 0, while status 404 or a null response returns -1.
        return result == 200 ? 0:-1;
    }
    
    public int doHttpRequest(String url, boolean usePost){
        if(TextUtils.isEmpty(url)){
            return 100;
        }
        long currentTime = System.currentTimeMillis();
        int result = -1;
        // Neither form carries a body; usePost only picks the HTTP method.
        HttpUriRequest request = usePost ? new HttpPost(url) : new HttpGet(url);
        HttpResponse response = null;
        try{
            response = httpClient.execute(request);
        }catch(Exception e){
            // The error is logged and response stays null, so the method returns -1 instead of
            // throwing.
            Log.i(TAG, "Exception : ", e);
        }
        if(null != response){
            result = response.getStatusLine().getStatusCode();
            Log.i(TAG," Status = " + result);
            consumeContent(response, TAG);
            Log.i(TAG, "http time : " + (System.currentTimeMillis() - currentTime));
        }else{
            Log.i(TAG, "response == null");
        }
        return result == 200 ? 0:-1;
    }

    /** Reads the rest of the body so the connection can be reused; a failure is only logged. */
    private static void consumeContent(HttpResponse response, String tag){
        try{
            if(null != response.getEntity()){
                response.getEntity().consumeContent();
            }
        }catch(Exception e){
            Log.i(tag, "Exception : ", e);
        }
    }
}
