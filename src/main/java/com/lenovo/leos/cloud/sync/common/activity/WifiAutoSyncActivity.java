/*
 * Shows a settings screen with three on/off items for contact, SMS and call-log auto sync, each
 * stored as a boolean preference under its own key. On creation it reads the stored values,
 * defaulting contacts to on and the other two to off, and sets each icon. Tapping a row flips that
 * stored value, redraws its icon, turns on the general auto-sync flag and logs a user action.
 * Several base-class hooks are overridden with empty bodies, and the top bar's right button is
 * hidden.
 */
package com.lenovo.leos.cloud.sync.common.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.common.util.SettingTools;

public class WifiAutoSyncActivity extends SingleTaskActivity {
	public static final String TAG = "tag";
	/**
	 * Icons reflect state: icon02 for on and icon01 for off, as set by updateSwitcher.
	 */
	private ImageView contactSwitcher,smsSwitcher,calllogSwitcher;
	private View contactLayout,smsLayout,calllogLayout;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wifi_auto_sync_setting_layout);
		contactSwitcher = (ImageView)findViewById(R.id.contact_sync_switcher);
		smsSwitcher = (ImageView)findViewById(R.id.sms_sync_switcher);
		calllogSwitcher = (ImageView)findViewById(R.id.calllog_sync_switcher);
		
		contactLayout = findViewById(R.id.contact_items);
		// Each row's listener is bound to its icon and preference key. The key must match the one
		// read in updateAllSwitcher, or the icon and the stored value drift apart.
		contactLayout.setOnClickListener(new SwitcherOnClicklistener(contactSwitcher, "CONTACT_IS_AUTO_SYNC"));
		smsLayout = findViewById(R.id.sms_items);
		smsLayout.setOnClickListener(new SwitcherOnClicklistener(smsSwitcher, "SMS_IS_AUTO_SYNC"));
		calllogLayout = findViewById(R.id.calllog_items);
		calllogLayout.setOnClickListener(new SwitcherOnClicklistener(calllogSwitcher, "CALLLOG_IS_AUTO_SYNC"));
		//初始化所有开关的状态
		updateAllSwitcher();
		initMainTopBar();
		initMainTopBarTitle();
		_mainTopBar.unvisibilityRightButton();//隐藏右边的开关按钮
	}
	/**
	 * 初始化所有开关，从配置文件读出开关状态
	 */
	private void updateAllSwitcher(){
		//1、读出每一个项目的状态值，默认值为true，false（联系人开，短信与通话记录关）
		boolean contactSync = SettingTools.readBoolean(this, "CONTACT_IS_AUTO_SYNC", true);
		boolean smsSync = SettingTools.readBoolean(this, "SMS_IS_AUTO_SYNC", false);
		boolean calllogSync = SettingTools.readBoolean(this, "CALLLOG_IS_AUTO_SYNC", false);
		//2、根据读出值修改开关图标
		updateSwitcher(contactSwitcher,contactSync);
		updateSwitcher(smsSwitcher,smsSync);
		updateSwitcher(calllogSwitcher,calllogSync);
	}
	/**
	 * 更新开关状态
	 * @param switcher 需要更新状态的开关
	 * @param sync 更新利用状态值
	 */
	protected void updateSwitcher(ImageView switcher,boolean sync){
		if(sync){
			switcher.setImageResource(R.drawable.icon02);
		}else{
			switcher.setImageResource(R.drawable.icon01);
		}
	}
	
	/**
	 * These base hooks do nothing on this screen.
	 */
	@Override
	protected void setCustomContentView() {
	}

	@Override
	protected void initSyncButton() {
	}

	@Override
	protected void initStatisticsData() {
	}

	@Override
    protected void initMainTopBarTitle() {
		super.initMainTopBarTitle();
		_mainTopBar.setTitle(R.string.wifi_auto_sync_setting_title);
    }
	
	@Override
	protected void initLeftForMainTopBar() {
		super.initLeftForMainTopBar();
		_mainTopBar.setOnClickLeftListener(true, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		}, R.string.top_bar_left_button);
	}
	@Override
	protected void refreshCloudData() {
	}
	@Override
	protected void showAccountName(String userName) {
	}
	/**
	 * 开关的事件处理
	 */
	private class SwitcherOnClicklistener implements View.OnClickListener{
		private String switcherKey;
		private ImageView switcher;
		/**
		 * Becomes true only for the contact key, matching the default in updateAllSwitcher. So
		 * when the contact setting has never been saved, the first tap reads true and saves false.
		 */
		private boolean defaultBoolean = false;
		public SwitcherOnClicklistener(ImageView switcher,String switcherKey) {
			this.switcher = switcher;
			this.switcherKey = switcherKey;
			if(switcherKey=="CONTACT_IS_AUTO_SYNC"){
				defaultBoolean = true;
			}
		}

		@Override
		public void onClick(View v) {
			//1、读取开关状态
			boolean sync = SettingTools.readBoolean(WifiAutoSyncActivity.this,switcherKey, defaultBoolean);
			//2、保存（反转后的）开关状态
			SettingTools.saveBoolean(WifiAutoSyncActivity.this,switcherKey, !sync);
			// The icon is set from the new value without rereading storage.
			updateSwitcher(switcher, !sync);
			String userAction;
			// Any key other than the contact and SMS keys falls through to the call-log action
			// name.
			if(switcherKey=="CONTACT_IS_AUTO_SYNC"){
				userAction = "setContactSyncBtn";
			}else if(switcherKey=="SMS_IS_AUTO_SYNC"){
				userAction = "setSMSBackupBtn";
			}else{
				userAction = "setCalllogBackupBtn";
			}
			//同时打开自动同步设置
			SettingTools.saveBoolean(WifiAutoSyncActivity.this,"EASY_SYNC_SETTING_AUTO_SYNC", true);
			ReaperUtil.trackUserAction(userAction, "setMain");
		}
	}
	
}
