/*
 * Headless activity that reads a JSON string from the launching intent's "params" extra and parses
 * it into a VersionUtilResponse. It hands that response to VersionUpdateUtil.downloadUpdateApk and
 * then finishes, whether or not parsing succeeded.
 */
package com.lenovo.leos.cloud.sync.common.activity;

import android.app.Activity;
import android.os.Bundle;

import com.lenovo.leos.cloud.sync.common.util.VersionUpdateUtil;
import com.lenovo.leos.cloud.sync.common.util.VersionUtilResponse;

import org.json.JSONException;

public class AutoDownloadUpdate extends Activity{
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String params = this.getIntent().getStringExtra("params");
        try {
            VersionUtilResponse versionResp = new VersionUtilResponse(params);
            // All three fields must be set, and a size of 0 counts as missing, so such a response
            // never starts a download.
            if( (versionResp.getDownloadURL()!=null)&&(versionResp.getFileName()!=null)&&(versionResp.getSize()!=0) ){
                VersionUpdateUtil.downloadUpdateApk(getApplicationContext(), versionResp);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        finish();
    }
}
