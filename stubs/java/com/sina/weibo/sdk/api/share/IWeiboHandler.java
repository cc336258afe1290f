/* Stand-in for the old Weibo SDK (com.sina.weibo.sdk), which no registry serves. */
package com.sina.weibo.sdk.api.share;

/** Receivers of what Weibo sends back. */
public interface IWeiboHandler {
    interface Response {
        void onResponse(BaseResponse response);
    }
}
