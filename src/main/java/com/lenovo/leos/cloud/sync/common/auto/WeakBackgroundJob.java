/*
 * Queues one job through WeakRunUtil that has CloudAppManagerImpl query the cloud's custom app
 * data directory.
 */
package com.lenovo.leos.cloud.sync.common.auto;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.manager.CloudAppManagerImpl;
import com.lenovo.leos.cloud.sync.common.util.WeakRunUtil;

import java.io.IOException;

import org.json.JSONException;

/**
 * 弱后台任务集
 */
public class WeakBackgroundJob {

    public void execute(){
        WeakRunUtil.execute(new Runnable() {
            @Override
            public void run() {
                // Any exception, including the declared IOException and JSONException, is logged
                // as a warning and never reaches WeakRunUtil.
                try {
                    refreshCostomAppDataDir();
                } catch (Exception e) {
                    LogUtil.w(e);
                }
            }

            private void refreshCostomAppDataDir() throws IOException, JSONException {
                CloudAppManagerImpl cloudAppManager = new CloudAppManagerImpl();
                cloudAppManager.queryCloudCustomAppDataDir();
            }

        });
    }
}
