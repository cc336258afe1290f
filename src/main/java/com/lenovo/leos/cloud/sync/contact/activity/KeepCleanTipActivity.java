/*
 * Shows a static tip screen with its own title and layout, and on destroy tells ApplicationUtil to
 * decrease the background task count before the base teardown runs.
 */
package com.lenovo.leos.cloud.sync.contact.activity;

import android.os.Bundle;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.activity.v4.BaseActivity;
import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil;

public class KeepCleanTipActivity extends BaseActivity {
    @Override
    protected void onCreateBody(Bundle savedInstanceState) {
        setTitle(R.string.keep_clean_tip_title);
        setContentView(R.layout.v4_keep_clean_tip_layout);
    }

    @Override
    public void onDestroy() {
        ApplicationUtil.decreaseBackgroundTask(this);
        super.onDestroy();
    }

}
