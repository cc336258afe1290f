/*
 * Shows a fixed contact layout under the same about title string that the about page uses, with no
 * logic of its own.
 */
package com.lenovo.leos.cloud.sync.settings.activity;

import android.os.Bundle;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.activity.v4.BaseActivity;

public class ContactUsActivity extends BaseActivity {

    @Override
    protected void onCreateBody(Bundle savedInstanceState) {
        setTitle(R.string.setting_about);
        setContentView(R.layout.v4_setting_contact_us);
    }

}
