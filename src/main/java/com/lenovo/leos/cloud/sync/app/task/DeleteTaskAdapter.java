/*
 * Deletes the cloud backups of the chosen apps by posting their package names to a server
 * endpoint, then builds a message for the user and reports it through the finish bundle. start
 * chooses the work by delUrl: "v3/removelink" sends one request, while "v3/removedatalink" first
 * removes the app links and then the data links. Each request overwrites the shared result and may
 * set msg. Exceptions replace msg with an error text. notifyFinish runs in a finally block, so it
 * is reached on every path.
 */
package com.lenovo.leos.cloud.sync.app.task;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.app.layout.ListItem;
import com.lenovo.leos.cloud.sync.common.activity.StatisticsInfoDataSource;
import com.lenovo.leos.cloud.sync.common.exception.BadHttpCodeException;
import com.lenovo.leos.cloud.sync.common.exception.ResourceNotFoundException;
import com.lenovo.leos.cloud.sync.common.exception.STAuthorizationException;
import com.lenovo.leos.cloud.sync.common.exception.ServiceException;
import com.lenovo.leos.cloud.sync.common.exception.UserCancelException;
import com.lenovo.leos.cloud.sync.common.task.TaskAdapter;
import com.lenovo.leos.cloud.sync.common.util.BaseNetWorker;
import com.lenovo.leos.cloud.sync.common.util.HttpURIMaker;
import com.lenovo.leos.cloud.sync.common.util.Utility;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeleteTaskAdapter extends TaskAdapter{
    /**
     * Items whose package names make up the "applist" request body.
     */
    private List<ListItem> restoreList;
    private String delUrl;
    /**
     * Set when the adapter is created and sent back under "restoredTime" in the finish bundle.
     */
    private long restoredTime;
    private Resources resources;
    private int allSuccessCount;
    /**
     * Set from the "result" field of the most recent response, where 0 means success, and returned
     * by start. An exception leaves the value from the last completed request, which starts at 0.
     */
    private int result=0;
    /**
     * Stays empty when delUrl matches neither endpoint, so start then returns 0 with no message.
     */
    private String msg="";
    
    public DeleteTaskAdapter(Context context,String delUrl, List<ListItem> restoreList) {
        super(context);
        this.delUrl = delUrl;
        this.restoreList = restoreList;
        this.restoredTime = System.currentTimeMillis();
        resources = context.getResources();
    }

    @Override
    public int start() {
        try {
            // Any other delUrl skips both branches, but the count refresh and notifyFinish still
            // run.
            if("v3/removelink".equals(delUrl)){
                int appCount = deleteAppLink(delUrl);
                if(result==0){
                    msg = resources.getString(R.string.document_delete_success, appCount);
                    msg += resources.getString(R.string.app_count) + resources.getString(R.string.onekey_module_app);
                }
            }
            // Data removal reuses the same package list to remove the app links first. It posts to
            // delUrl only when that first request reports success.
            if("v3/removedatalink".equals(delUrl)){
                String delAppUrl = "v3/removelink";
                int appCount = deleteAppLink(delAppUrl);
                if(result==0){
                    msg = resources.getString(R.string.document_delete_success, appCount);
                    msg += resources.getString(R.string.app_count) + resources.getString(R.string.onekey_module_app);
                    
                    int appDataCount = deleteAppLink(delUrl);
                    // The "and app data" part is added only when both counts match: counts of 3
                    // and 3 add it, while 3 and 2 leave a message that names only the apps. The
                    // second request also overwrites result.
                    if(appCount==appDataCount){
                        msg += resources.getString(R.string.and) + resources.getString(R.string.onekey_module_app_data);
                    }
                }
            }
            // Starts the cloud app count refresh without waiting for it, even when the server
            // reported a failure. It is skipped if an exception was thrown earlier.
            aysnUpdateState();
        } catch (final STAuthorizationException e) {
                msg = resources.getString(R.string.dialog_authorization_error_message);
        } catch (UserCancelException e) {
            msg = resources.getString(R.string.lenovouser_psauthen_error9);
        } catch (final ServiceException e) {
                msg = resources.getString(R.string.unknown_exception);
        } catch (final ResourceNotFoundException e) {
            msg = resources.getString(R.string.unknown_exception);
        } catch (final BadHttpCodeException e) {
            msg = resources.getString(R.string.unknown_exception);
        } catch (IOException e) {
            msg = resources.getString(R.string.net_not_connect);
        } catch (JSONException e) {
            msg = resources.getString(R.string.unknown_exception);
        } finally {
            notifyFinish();
        }
        return result;
    }

    /**
     * Posts the JSON body to the URI built for url and parses the reply. optInt reads a missing
     * "result" as 0. For example, {"result":0,"count":2} returns 2, while a non-zero result sets
     * the failure message and returns 0. Network, auth and JSON errors propagate to start.
     */
    private int deleteAppLink(String url)throws STAuthorizationException, IOException, ServiceException, ResourceNotFoundException, BadHttpCodeException, UserCancelException, JSONException {
        int successCount=0;
        HttpURIMaker maker = Utility.getAppURIMaker(context, url);
        String requestData = buildRequestBody();
        String response = BaseNetWorker.doPost(context, maker, requestData);
        JSONObject respJson = new JSONObject(response);
        result = respJson.optInt("result");
        if(result==0){
            successCount = respJson.optInt("count");
        }else{
            msg = resources.getString(R.string.photo_album_operate_delete_msg_failed);
        }
        return successCount;
    }

    /**
     * Creates a fresh thread on each call and never joins it, so start returns before the count is
     * reloaded.
     */
    private void aysnUpdateState(){
        Thread updateState = new Thread(new Runnable() {
            
            @Override
            public void run() {
                StatisticsInfoDataSource.getInstance(context).doLoadCloudAppNumber();
            }
        });
        updateState.start();
    }
    
    /**
     * Produces a body such as {"applist":[{"pn":"a.b"},{"pn":"c.d"}]}. An empty restoreList gives
     * {"applist":[]}.
     */
    private String buildRequestBody() throws JSONException {
        JSONObject json = new JSONObject();

        JSONArray applist = new JSONArray();
        String pn = null;
        for (ListItem listItem : restoreList) {
             JSONObject pnJson = new JSONObject();
            pn = listItem.getPackageName();
            pnJson.put("pn", pn);
            applist.put(pnJson);
        }
        json.put("applist", applist);

        return json.toString();
    }
    
    @Override
    public String getStatusDiscription(int progressStatus) {
        // Delete reports no progress text, so null is returned for every status.
        return null;
    }
    @Override
    protected void addOtherFinishParam(Bundle bundle) {
        // Only the message and restoredTime carry data; every count key is fixed at 0.
        bundle.putString("message", msg);
        bundle.putInt("countOfAdd", 0);
        bundle.putInt("countOfUpdate", 0);
        bundle.putInt("countOfDel", 0);
        bundle.putInt("countOfLocalMerge", 0);
        bundle.putInt("countOfCloudMerge", 0);
        bundle.putLong("restoredTime", restoredTime);
    }

}
