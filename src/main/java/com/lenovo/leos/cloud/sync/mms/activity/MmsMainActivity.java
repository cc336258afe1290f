package com.lenovo.leos.cloud.sync.mms.activity;

import android.content.Intent;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.activity.BaseBoxActivity;
import com.lenovo.leos.cloud.sync.common.compnent.SyncButton;
import com.lenovo.leos.cloud.sync.common.util.ReaperUtil;

import java.util.Map;

/**
 * Hosts the MMS home page on BaseBoxActivity, supplying its layout, labels and button resources;
 * the restore and backup buttons log a user action and then open MmsRestoreActivity or
 * MmsBackupActivity.
 */
public class MmsMainActivity extends BaseBoxActivity {

	@Override
	protected void onStartRestore() {
		ReaperUtil.trackUserAction("mmsRestoreBtn", "mmsMain");
		Intent intent = new Intent(this, MmsRestoreActivity.class);
		startActivity(intent);
	}

	@Override
	protected void onStartBackup() {
		ReaperUtil.trackUserAction("mmsBackupBtn", "mmsMain");
		Intent intent = new Intent(this, MmsBackupActivity.class);
		startActivity(intent);
	}

	@Override
	protected int getContentViewRes() {
		return R.layout.main_pager_mms;
	}

	@Override
	protected int getCloudNumberRes() {
		return R.id.mmsCloudNumber;
	}

	@Override
	protected int getLocalNumberRes() {
		return R.id.mmsLocalNumber;
	}

	@Override
	protected int getTitleRes() {
		return R.string.backup_mms;
	}

	@Override
	protected void onRefreshCloudData(Map<String, String> statisticsData) {
		// Counts come from the MMS_LOCAL and MMS_REMOTE keys; a missing key shows an empty label
		// rather than the text null.
		String localNumber = statisticsData.get("MMS_LOCAL");
		String cloudNumber = statisticsData.get("MMS_REMOTE");
		localNumberLabel.setText(localNumber == null ? "" : localNumber);
		cloudNumberLabel.setText(cloudNumber == null ? "" : cloudNumber);
	}

	@Override
	protected SyncButton getRestoreSyncButton() {
		// Each button is built from an icon, a title and a description resource and attached to
		// its view id.
		return fillSyncButton(R.id.restoreBtn, new SyncButton.Field(R.drawable.item_regain_mms, R.string.regain_mms, R.string.regain_mms_desc));
	}

	@Override
	protected SyncButton getBackupSyncButton() {
		return fillSyncButton(R.id.backupBtn, new SyncButton.Field(R.drawable.item_backup_mms, R.string.backup_mms, R.string.backup_mms_desc));
	}

}
