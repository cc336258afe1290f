/*
 * Entry activity that logs the external one-key restore click before the base class's onCreate
 * runs, and names CloudOnekeyRestoreFromOutSideActivity as the activity to launch.
 */
package com.lenovo.leos.cloud.sync.onekey.activity;

import android.content.Intent;
import android.os.Bundle;

import com.lenovo.leos.cloud.sync.common.activity.BaseCheckCTAActivity;

public class CheckCTACloudOnekeyRestoreFromOutSideActivity extends BaseCheckCTAActivity {

    @Override
    protected void onCreate(Bundle bundle) {
        trackOnCreate(CheckCTACloudOnekeyRestoreFromOutSideActivity.this, "V2_EXTERNAL_RESTORE_ONEKEY_CLICK");
        super.onCreate(bundle);
    }

    @Override
    protected Intent getActionIntent() {
        return new Intent(this, CloudOnekeyRestoreFromOutSideActivity.class);
    }
}
