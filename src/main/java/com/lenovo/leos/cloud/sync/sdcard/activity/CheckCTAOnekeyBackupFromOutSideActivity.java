/*
 * Tracks an external one-key SD card backup click before the base CTA check runs, and supplies an
 * intent to OnekeyBackupFromOutSideActivity as the base class's action.
 */
package com.lenovo.leos.cloud.sync.sdcard.activity;

import android.content.Intent;
import android.os.Bundle;

import com.lenovo.leos.cloud.sync.common.activity.BaseCheckCTAActivity;

public class CheckCTAOnekeyBackupFromOutSideActivity extends BaseCheckCTAActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        trackOnCreate(this, "V2_EXTERNAL_SDCARD_BACKUP_ONEKEY_CLICK");
        super.onCreate(savedInstanceState);
    }

    @Override
    protected Intent getActionIntent() {
        Intent intent = new Intent(this, OnekeyBackupFromOutSideActivity.class);
        return intent;
    }
}
