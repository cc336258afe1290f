/*
 * Variant of the task tracker for external transfers that also records file size and a shortened
 * error message. track wraps the arguments in a timestamped TaskEventTrackInfo and queues a
 * Runnable on the track pool. The Runnable reuses the inherited network-check helpers and shares
 * their connectivity snapshot.
 */
package com.lenovo.leos.cloud.lcp.common.track;

import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.httpclient.AuthorizationUtil;
import com.lenovo.leos.cloud.lcp.common.util.BackgroundTaskUtil;
import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.resultCode.ResultCodeUtil;
import com.lenovo.lps.reaper.sdk.api.ParamMap;

public class AsyncExternalTrackUtil extends AsyncTaskEventTrackUtil{
	/**
	 * Caps the errorMsg slot at 200 characters; for example, a 350-character root cause is cut to
	 * its first 200.
	 */
	private static final int MAX_PARAMMAP_SIZE = 200;
	private static Runnable getRunnable(final TaskEventTrackInfo trackInfo, final String fileSize) {
        return new Runnable() {
            @Override
			public void run() {
                ParamMap paramMap = new ParamMap();
                try {
                    paramMap.put(1, "userName", LSFUtil.getUserName());
                    paramMap.put(2, "dataNumber", trackInfo.getNumber());
                    // The result code picks one branch. A network error or 404 gets the
                    // connectivity diagnosis in slots 3–5, an auth error gets the version in slot
                    // 3, and any other code gets file size in slot 4 and the error message in slot
                    // 5.
                    if (ResultCodeUtil.isResultNetErr(trackInfo.getResultCode())
                            || 404 == trackInfo.getResultCode()) {
                        if (isNeedCheck(trackInfo)) {
                            checkNetwork(trackInfo);
                        }
                        paramMap = addNetwordErrorParam(paramMap, trackInfo);
                    }else if (ResultCodeUtil.isAuthError(trackInfo.getResultCode())){
                    	String lsfApkVersion =AuthorizationUtil.getLenovoIdApkVersion();
                    	 int index = 3; 
                    	 paramMap.put(index, "lsfApkVersion", lsfApkVersion);
                    	 paramMap.putExtra("lsfApkVersion", lsfApkVersion);
                    }else {
                    	 if (!TextUtils.isEmpty(fileSize)) {
                    		 int index = 4;
                             paramMap.put(index, "uploadDownloadFileSize", String.valueOf(fileSize));
                         }
                    	 // The message is added only for a nonzero code, so a success with a
                    	 // leftover root cause still reports no errorMsg.
                    	 if(!TextUtils.isEmpty(trackInfo.getRootCauseMsg()) && trackInfo.getResultCode() != 0){
                			 int index = 5;
                 			
                 			String rootCauseMsg =trackInfo.getRootCauseMsg();
                 			if(rootCauseMsg.length() > MAX_PARAMMAP_SIZE){
                 				rootCauseMsg = rootCauseMsg.substring(0, MAX_PARAMMAP_SIZE);
                 			}
                            paramMap.put(index, "errorMsg", rootCauseMsg);
                			}
                	 }
                } catch (Exception e) {
					 LogUtil.w(e);
                } finally {
                    TrackServiceImpl.getInstance().trackEvent(trackInfo.getEvent(), String.valueOf(trackInfo.getResultCode()),
                            trackInfo.getCost(), paramMap);
                    BackgroundTaskUtil.getInstance().decreaseBackgroundTask();
                }
            }
        };
    }

	public static void track(String event, int resultCode, int cost, int number, String urlStr, String fileSize,String rootCauseMsg) {
        // fileSize is passed to the Runnable separately because TaskEventTrackInfo has no field
        // for it.
        TrackThreadPoolExecutor.getInstance().execute(getRunnable(new TaskEventTrackInfo(event, resultCode, cost, number, urlStr,rootCauseMsg), fileSize));
    }
}
