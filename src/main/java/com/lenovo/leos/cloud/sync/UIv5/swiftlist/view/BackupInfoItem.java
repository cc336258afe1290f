/*
 * Drives a main-list card with three backup rows, for contacts, messages and call logs, each shown
 * or hidden according to the bound BackupInfoData. Array index ties the parts together: slot i of
 * cardBackupViews, titleStrings and backupItemInfos, and the i-th event label, all refer to the
 * same kind. findViews wires each row so that a tap on its body opens that kind's screen and a tap
 * on its button starts a backup through MainViewModel, each logged first. Each bind refreshes the
 * rows and schedules one delayed show event, and closing marks the data closed and notifies the
 * list.
 */
package com.lenovo.leos.cloud.sync.UIv5.swiftlist.view;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.UIv5.swiftlist.data.BackupInfoData;
import com.lenovo.leos.cloud.sync.UIv5.viewmodel.MainViewModel;
import com.lenovo.leos.cloud.sync.calllog.activity.CalllogMainActivity;
import com.lenovo.leos.cloud.sync.common.system.HandlerHelper;
import com.lenovo.leos.cloud.sync.contact.activity.v5.ContactMainActivityV2;
import com.lenovo.leos.cloud.sync.smsv2.activity.SmsMainActivity;
import com.lenovo.leos.cloud.v5track.V5TraceEx;

public class BackupInfoItem extends MainListItem
		implements
			View.OnClickListener {
	private View root;
	/**
	 * Fixed at three slots in the order contact, message, call log; backupItemInfos must hold at
	 * least this many entries.
	 */
	private CardBackupView[] cardBackupViews = new CardBackupView[3];
	private int[] titleStrings = {
			R.string.v5_backupinfocard_contact_info,
			R.string.v5_backupinfocard_sms_info,
			R.string.v5_backupinfocard_calllog_info,
	};
	private MainViewModel mainViewModel;
	private BackupInfoData backupInfoData;

	/**
	 * Lists the shown kinds in order, separated by '/'. For example, rows 0 and 2 visible give
	 * Addressbook/calllogs. It reads whatever data is bound when it runs.
	 */
	private Runnable eventReport = new Runnable() {
		@Override
		public void run() {
			StringBuilder needShowBuilder = new StringBuilder();
			for (int i = 0; i < cardBackupViews.length; i++) {
				if (backupInfoData.backupItemInfos[i].needShow()) {
					if (i == 0) {
						needShowBuilder.append("Addressbook");
					} else if (i == 1) {
						if (needShowBuilder.length() > 0) {
							needShowBuilder.append("/");
						}
						needShowBuilder.append("Message");
					} else {
						if (needShowBuilder.length() > 0) {
							needShowBuilder.append("/");
						}
						needShowBuilder.append("calllogs");
					}
				}
			}
			V5TraceEx.INSTANCE.contentShowEvent("Mainpage", "Group", backupInfoData.itemType().name(), needShowBuilder.toString());
		}
	};

	/**
	 * Leaves mainViewModel null, so the backup buttons need the constructor that takes a
	 * MainViewModel.
	 */
	public BackupInfoItem() {

	}

	public BackupInfoItem(MainViewModel mainViewModel) {
		this.mainViewModel = mainViewModel;
		LogUtil.d("BackupInfoItem", "mainViewModel " + mainViewModel);
	}

	@Override
	public int layoutResId() {
		return R.layout.v5_main_backupinfo_row;
	}

	@Override
	protected void findViews() {
		CardTitleView cv = (CardTitleView)findViewById(R.id.card_title);
		cv.setOnCloseListener(this);
		root = findViewById(R.id.root);
		root.setOnClickListener(this);
		View close = findViewById(R.id.iv_close);
		close.setOnClickListener(this);

		cardBackupViews[0] = (CardBackupView)findViewById(R.id.card_contact);
		// Only the contact row uses the contact-specific button strings.
		cardBackupViews[0].setIsContact(true);
		cardBackupViews[0].setClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// CardBackupView passes on clicks from both its root and its btn view, so the id
				// chooses between opening the screen and starting a backup.
				switch (v.getId()) {
					case R.id.root :
						V5TraceEx.INSTANCE.clickEventGroup(backupInfoData.itemType().name(), "card", "Cinfo", "ITEM_CONTACT", null);
						
						Intent intent = new Intent(backupInfoData.activity, ContactMainActivityV2.class);
						backupInfoData.activity.startActivity(intent);
						break;
					case R.id.btn :
						V5TraceEx.INSTANCE.clickEventGroup(backupInfoData.itemType().name(), "card", "Operate", "ITEM_CONTACT", "back");
						
						mainViewModel.backupContact(backupInfoData.activity);
						break;
				}
			}
		});

		cardBackupViews[1] = (CardBackupView)findViewById(R.id.card_sms);
		cardBackupViews[1].setClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
					case R.id.root :
						
						V5TraceEx.INSTANCE.clickEventGroup(backupInfoData.itemType().name(), "card", "Cinfo", "ITEM_SMS", null);
						
						Intent intent = new Intent(backupInfoData.activity, SmsMainActivity.class);
						backupInfoData.activity.startActivity(intent);
						break;
					case R.id.btn :
						V5TraceEx.INSTANCE.clickEventGroup(backupInfoData.itemType().name(), "card", "Operate", "ITEM_SMS", "back");
						
						mainViewModel.backupSms(backupInfoData.activity);
						break;
				}
			}
		});

		cardBackupViews[2] = (CardBackupView)findViewById(R.id.card_calllog);
		cardBackupViews[2].setClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
					case R.id.root :
						V5TraceEx.INSTANCE.clickEventGroup(backupInfoData.itemType().name(), "card", "Cinfo", "ITEM_CALLLOG", null);
						
						Intent intent = new Intent(backupInfoData.activity, CalllogMainActivity.class);
						backupInfoData.activity.startActivity(intent);
						break;
					case R.id.btn :
						V5TraceEx.INSTANCE.clickEventGroup(backupInfoData.itemType().name(), "card", "Operate", "ITEM_CALLLOG", "back");

						mainViewModel.backupCalllog(backupInfoData.activity);
						break;
				}
			}
		});
	}

	@Override
	protected void bindOnMainThread(Object data) {
		if (data instanceof BackupInfoData) {
			backupInfoData = (BackupInfoData)data;
			refreshViewStatus();
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.iv_close) {
			// The close event carries no item or action, unlike the row events.
			V5TraceEx.INSTANCE.clickEventGroup(backupInfoData.itemType().name(), "card", "Close", null, null);
			
			backupInfoData.setClosed(true);
			notifyViewChanged(backupInfoData.activity);
		}
	}

	private void refreshViewStatus() {
		Context ctx = backupInfoData.activity;
		BackupInfoData.BackupItemInfo item;
		boolean needShow;
		for (int i = 0; i < cardBackupViews.length; i++) {
			item = backupInfoData.backupItemInfos[i];
			needShow = item.needShow();
			
			// Hidden rows keep whatever text they had before; only visible rows are refreshed.
			cardBackupViews[i].setVisibility(needShow ? View.VISIBLE : View.GONE);
			if (needShow) {
				// The title string is formatted with diffCount as its argument, and the counts are
				// turned into strings for the text views.
				cardBackupViews[i].setCardInfo(ctx.getString(titleStrings[i], item.diffCount),
						String.valueOf(item.localCount), String.valueOf(item.cloudCount),
						item.status);
			}
		}
		
		// Removing the pending report before posting it again 2000 ms later means several
		// refreshes within two seconds send one show event, built from the last bound data.
		HandlerHelper.getMainHandler().removeCallbacks(eventReport);
		HandlerHelper.getMainHandler().postDelayed(eventReport, 2000);
	}

}
