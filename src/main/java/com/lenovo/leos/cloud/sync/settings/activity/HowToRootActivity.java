/*
 * Shows a fixed help layout on rooting the device under its title, with no logic of its own.
 */
package com.lenovo.leos.cloud.sync.settings.activity;

import android.os.Bundle;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.activity.v4.BaseActivity;

public class HowToRootActivity extends BaseActivity {
    @Override
    protected void onCreateBody(Bundle savedInstanceState) {
        setContentView(R.layout.v4_how_to_root_layout);
        setTitle(R.string.konw_about_root);
    }

}
