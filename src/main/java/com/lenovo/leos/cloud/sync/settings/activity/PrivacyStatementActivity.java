/*
 * Shows the privacy statement: the base class's body hook loads its static layout and sets the
 * screen's title.
 */
package com.lenovo.leos.cloud.sync.settings.activity;

import android.os.Bundle;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.activity.v4.BaseActivity;

/**
 * 显示隐私声明
 */
public class PrivacyStatementActivity extends BaseActivity {

    @Override
    protected void onCreateBody(Bundle savedInstanceState) {
        setContentView(R.layout.v4_setting_privacy_statement);
        this.setTitle(R.string.setting_privacy);
    }

}
