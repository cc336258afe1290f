/*
 * Implements IShareAPI for Weibo by starting ShareActivity. The ShareData travels as a
 * serializable extra under EXTRA_NAME_SHARE_DATA, the key ShareActivity.onCreate reads. The
 * activity does the actual send.
 */
package com.lenovo.leos.cloud.sync.common.openapi.weibo;

import android.app.Activity;
import android.content.Intent;

import com.lenovo.leos.cloud.sync.common.openapi.IShareAPI;
import com.lenovo.leos.cloud.sync.common.openapi.ShareData;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;

public class WeiboShareAPI implements IShareAPI {
    private Activity activity;
    private IWeiboShareAPI weiboShareAPI;

    /**
     * The activity is kept only to build the intent and start ShareActivity from.
     */
    public WeiboShareAPI(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void shareContent(ShareData shareData) {
        Intent intent = new Intent();
        intent.putExtra("EXTRA_NAME_SHARE_DATA", shareData);
        intent.setClass(activity, ShareActivity.class);
        activity.startActivity(intent);
    }
}
