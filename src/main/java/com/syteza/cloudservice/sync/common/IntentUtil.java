package com.syteza.cloudservice.sync.common;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;

/**
 * Opens targets for the user.
 */
public final class IntentUtil {

    private IntentUtil() {
    }

    /** Opens the web address in a browser, as a new task. */
    public static void onClickGoTarget(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            LogUtil.w("IntentUtil", "no activity for " + url);
        }
    }
}
