/*
 * Settings screen with two switches for photo auto sync: the cloud album switch and a Wi-Fi-only
 * switch. Both are read from PhotoSettingManager when the screen is built, and the Wi-Fi switch is
 * enabled only while the cloud switch is on. Each tap toggles its item, writes the new state back
 * and sends a broadcast with a fixed action, so listeners elsewhere can reload the settings.
 * Changing the cloud switch also sets the Wi-Fi switch to the same value.
 */
package com.lenovo.leos.cloud.sync.common.activity.v4;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.lenovo.leos.cloud.lcp.common.util.PhotoSettingManager;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.view.v4.SettingItemBase;

public class MainPhotoSettingActivity extends BaseActivity implements View.OnClickListener {
    private static final String PHOTO_SETTING_BROADCAST_ACTION = "com.lenovo.leos.cloud.sync.broadcast.PHOTO_SETTING_CHANGED";
    private SettingItemBase mCloudItem;
    private SettingItemBase mWifiItem;
    
    private void initView() {
        setTitle(R.string.photo_title);
        mCloudItem = (SettingItemBase)findViewById(R.id.photo_setting_cloud_album);
        mCloudItem.setOnClickListener(this);
        // The stored cloud state also decides below whether the Wi-Fi item can be tapped.
        mCloudItem.setChecked(PhotoSettingManager.readPhotoAutoSyncIsOpen(false));
        
        mWifiItem = (SettingItemBase)findViewById(R.id.photo_setting_aotu_sync_wifi);
        mWifiItem.setOnClickListener(this);
        mWifiItem.setChecked(PhotoSettingManager.readPhotoAutoSyncWlanIsOpen(false));
        
        mWifiItem.setEnabled(mCloudItem.isChecked());
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.photo_setting_cloud_album :
                // The item is toggled before the write, so the stored value is the new state and
                // not the old one.
                mCloudItem.toggle();
                PhotoSettingManager.writePhotoAutoSyncIsOpen(mCloudItem.isChecked());
                // The Wi-Fi preference is overwritten with the cloud value. Turning the album on
                // therefore also turns Wi-Fi-only on, and turning it off clears it, so an earlier
                // Wi-Fi choice is not kept.
                PhotoSettingManager.writePhotoAutoSyncWlanIsOpen(mCloudItem.isChecked());
                mWifiItem.setChecked(mCloudItem.isChecked());
                mWifiItem.setEnabled(mCloudItem.isChecked());
                sendBroadcast(new Intent(PHOTO_SETTING_BROADCAST_ACTION));
                break;
            case R.id.photo_setting_aotu_sync_wifi :
                mWifiItem.toggle();
                PhotoSettingManager.writePhotoAutoSyncWlanIsOpen(mWifiItem.isChecked());
                // The broadcast is sent on both branches, after the write, so a receiver that
                // reads the settings sees the new values.
                sendBroadcast(new Intent(PHOTO_SETTING_BROADCAST_ACTION));
                break;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // A slide-out animation is set each time the screen pauses, including when it is leaving.
        overridePendingTransition(R.anim.common_slide_left_in, R.anim.common_slide_right_out);
    }

    @Override
    public void onBackPressed() {
        finish();
    }

	@Override
	protected void onCreateBody(Bundle savedInstanceState) {
		// The layout must be set before initView, because initView looks up both items in it.
		setContentView(R.layout.v4_photo_main_setting);
		initView();
	}

}
