package com.lenovo.leos.cloud.sync.common.openapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;

import com.lenovo.leos.cloud.sync.clouddisk.utils.ShareUtils;
import com.lenovo.leos.cloud.sync.common.openapi.weibo.ShareActivity;
import com.sina.weibo.sdk.api.share.BaseResponse;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ShareHelperTest {

    private static ShareData data(int type) {
        ShareData data = new ShareData();
        data.shareType = type;
        data.title = "Photos";
        data.description = "My album";
        data.webPageUrl = "https://share.example/a";
        return data;
    }

    @Test
    public void routesEachTargetToItsIntent() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShareHelper helper = new ShareHelper();
        helper.handleActivityCreate(activity, null);

        // QQ text goes straight to QQ's jump activity with the description, not the title.
        helper.share(data(ShareData.SHARE_TYPE_TEXT), ShareHelper.SHARE_SNS_QQ);
        Intent qq = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, qq.getAction());
        assertEquals("com.tencent.mobileqq.activity.JumpActivity", qq.getComponent().getClassName());
        assertEquals("My album", qq.getStringExtra(Intent.EXTRA_TEXT));

        helper.share(data(ShareData.SHARE_TYPE_WEB_PAGE), ShareHelper.SHARE_SNS_SMS);
        Intent sms = shadowOf(activity).getNextStartedActivity();
        assertEquals("Photos:https://share.example/a", sms.getStringExtra("sms_body"));

        helper.share(data(ShareData.SHARE_TYPE_WEB_PAGE), ShareHelper.SHARE_SNS_WEIBO);
        Intent weibo = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), weibo.getComponent().getClassName());
        assertEquals("Photos", ((ShareData) weibo.getSerializableExtra("EXTRA_NAME_SHARE_DATA")).title);

        // An unknown target does nothing.
        helper.share(data(ShareData.SHARE_TYPE_TEXT), 99);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void weiboAnswerShowsOnlySuccessAndFailure() {
        ShareActivity activity = Robolectric.buildActivity(ShareActivity.class).setup().get();
        BaseResponse resp = new BaseResponse();
        resp.errCode = 1;
        activity.onResponse(resp);
        assertNull(ShadowToast.getLatestToast());

        resp.errCode = 2;
        resp.errMsg = "quota";
        activity.onResponse(resp);
        assertEquals(activity.getString(com.lenovo.leos.cloud.sync.R.string.disk_file_tip_share_fail, "quota"),
                ShadowToast.getTextOfLatestToast());
    }

    /** A cloud-disk file handed to other apps is granted for reading only. */
    @Test
    public void aSharedFileIsGrantedForReadingOnly() {
        final List<Integer> grants = new ArrayList<>();
        ContextWrapper context = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public void grantUriPermission(String toPackage, Uri uri, int modeFlags) {
                grants.add(modeFlags);
            }
        };
        ShareUtils.grantPermissionForUri(context,
                Uri.parse("content://com.lenovo.leos.cloud.sync/external/Download/a.jpg"), Intent.ACTION_SEND);
        assertFalse(grants.isEmpty());
        for (int grant : grants) {
            assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, grant);
        }
    }
}
