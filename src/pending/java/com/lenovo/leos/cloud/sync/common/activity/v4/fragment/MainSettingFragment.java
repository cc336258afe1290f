/*
 * A settings screen lists contacts, SMS, call log, calendar, Wi-Fi and photo items, each tied to a
 * boolean auto-backup flag kept through SyncSwitcherManager under a fixed key. createBodyView runs
 * initData, which writes missing default flags and moves old photo flags over. initView then binds
 * the items, reads their flags and sets the bottom button for the current page mode. onResume
 * rereads flags and last-backup times into the items, so it needs initView to have run. setPage
 * and setTitleText only take effect if called before the view is built, because initData and
 * initView read them once.
 */
package com.lenovo.leos.cloud.sync.common.activity.v4.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.leos.cloud.lcp.common.util.PhotoSettingManager;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.root.RootUtils;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.boot.task.BootWizardTask;
import com.lenovo.leos.cloud.sync.common.Config;
import com.lenovo.leos.cloud.sync.common.activity.v4.MainPhotoSettingActivity;
import com.lenovo.leos.cloud.sync.common.auto.backup.AutoBackupTask;
import com.lenovo.leos.cloud.sync.common.util.PlatformUtil;
import com.lenovo.leos.cloud.sync.common.view.v4.SettingItemBase;
import com.lenovo.leos.cloud.sync.syncservice.SyncSwitcherManager;

import java.sql.Date;
import java.text.SimpleDateFormat;

public class MainSettingFragment extends BaseFragment implements View.OnClickListener {
	/**
	 * Action of the broadcast sent when the bottom button is pressed on the boot-wizard page.
	 */
	public static final String BOOTSET_BROADCAST_ACTION = "com.lenovo.leos.cloud.sync.action.BOOT_SET_FINISHED";
	
	// 开机向导用
	public static final int PAGE_BOOT_WIZARD = 1;
	// 同步服务列表页
	public static final int PAGE_SYNC_SERVICES = 2;
	// 服务列表页面
	public static final int PAGE_LE_SYNC = 3;
	
	// 服务列表页面, 首次进入
	public static final int PAGE_LE_SYNC_FIRST_ENTRY = 4;
	
	/**
	 * Bound in initView and null until then; setLastTime and onClick dereference them without
	 * checks.
	 */
	private SettingItemBase mContactItem, mSmsItem, mCalllogItem, mCalendarItem, mWifiItem, mPhotoItem;
	
	private TextView mButton;
	
	/**
	 * Kept so that initView can reapply an icon state set by showAllItemIcon before the views
	 * existed.
	 */
	private boolean mIconShow = true;
	private boolean mIsAnimate = false;
	
	private String mTitleText;
	private TextView mTitleTextView;
	
	private boolean mCanClick = true;
	
	/**
	 * The default page hides the whole bottom button bar in initView.
	 */
	private int mPage = PAGE_LE_SYNC;
	
	/**
	 * Set to true once the boot-wizard next button has sent its broadcast and started the restore
	 * tasks.
	 */
	public boolean waiting4finish = false;
	
	@Override
	protected View createBodyView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.v4_fragment_main_setting, container, false);

		// Runs before the items are bound, so the defaults it writes are already stored when
		// initView reads the flags.
		initData();
	
		return rootView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Rereads every flag and timestamp on each resume, so changes made on other screens show
		// here.
		setLastTime();
		// The photo item has no check state; instead its tip text shows whether photo auto sync is
		// open, or is cleared with null.
		if (PlatformUtil.isPhotoCanAutoSync()) {
			// 定时备份打开时, 显示 照片定时备份开关状态
			mPhotoItem.setTipText(PhotoSettingManager.readPhotoAutoSyncIsOpen(false) ?
					getString(R.string.photo_setting_auto_sync_opened) : null);
		}
	}
	
	/**
	 * Records the requested state, then applies it to each bound item. Photo, calendar and Wi-Fi
	 * items are touched only when the platform supports auto sync for them, matching the items
	 * initView leaves visible.
	 */
	public void showAllItemIcon(boolean show, boolean isAnimate) {
		mIconShow = show;
		mIsAnimate = isAnimate;
		if (show) {
			setItemVisibility(mContactItem, show, mIsAnimate);
			setItemVisibility(mSmsItem, show, mIsAnimate);
			if (PlatformUtil.isPhotoCanAutoSync()) {
				// 定时备份打开时, 相册类方显示开关图标
				setItemVisibility(mPhotoItem, show, mIsAnimate);
			}
			setItemVisibility(mCalllogItem, show, mIsAnimate);
			if (PlatformUtil.isCalendarCanAutoSync()) {
				setItemVisibility(mCalendarItem, show, mIsAnimate);
			}
			if (PlatformUtil.isWifiCanAutoSync()) {
				setItemVisibility(mWifiItem, show, mIsAnimate);
			}
		} else {
			setItemVisibility(mContactItem, show, mIsAnimate);
			setItemVisibility(mSmsItem, show, mIsAnimate);
			if (PlatformUtil.isPhotoCanAutoSync()) {
				// 定时备份打开时, 相册类方显示开关图标
				setItemVisibility(mPhotoItem, show, mIsAnimate);
			}
			setItemVisibility(mCalllogItem, show, mIsAnimate);
			if (PlatformUtil.isCalendarCanAutoSync()) {
				setItemVisibility(mCalendarItem, show, mIsAnimate);
			}
			if (PlatformUtil.isWifiCanAutoSync()) {
				setItemVisibility(mWifiItem, show, mIsAnimate);
			}
		}
	}
	
	public boolean canClick() {
		return mCanClick;
	}
	
	/**
	 * The null check lets showAllItemIcon run before initView has bound the items.
	 */
	private void setItemVisibility(SettingItemBase item, boolean show, boolean isAnim) {
		if (item != null) {
			item.setIconVisible(show, isAnim);
		}
	}
	/**
	 * Missing flags read as true here, but initData has normally stored a value already.
	 */
	private void setLastTime(){
		mContactItem.setChecked(SyncSwitcherManager.readBoolean("CONTACT_IS_AUTO_SYNC", true));
		mSmsItem.setChecked(SyncSwitcherManager.readBoolean("SMS_IS_AUTO_SYNC", true));
		mCalllogItem.setChecked(SyncSwitcherManager.readBoolean("CALLLOG_IS_AUTO_SYNC", true));
		mCalendarItem.setChecked(SyncSwitcherManager.readBoolean("CALENDAR_IS_AUTO_SYNC", true));
		mWifiItem.setChecked(SyncSwitcherManager.readBoolean("WIFI_IS_AUTO_SYNC", true));
		
		long lastBackupContact = SyncSwitcherManager.readLong("LAST_CONTACT_AUTO_BACKUP_TIME", 0L);//上次联系人备份时间
		long lastBackupSms     = SyncSwitcherManager.readLong("LAST_SMS_AUTO_BACKUP_TIME", 0L);//上次短信备份时间
		long lastBackupCalendar     = SyncSwitcherManager.readLong("LAST_CALENDAR_AUTO_BACKUP_TIME", 0L);//上次日历备份时间
		long lastBackupPhoto    = SyncSwitcherManager.readLong("LAST_PHOTO_AUTO_BACKUP_TIME", 0L);
		long lastBackupCalllog     = SyncSwitcherManager.readLong("LAST_CALLLOG_AUTO_BACKUP_TIME", 0L);//上次通话记录备份时间
		long lastBackupWifi      = SyncSwitcherManager.readLong("LAST_WIFI_AUTO_BACKUP_TIME", 0L);//wifi 同步
		
		// A stored time of 0 means no backup yet and clears the note to an empty string. Any other
		// value is read as epoch milliseconds and shown as local date and time to the minute.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		if (lastBackupContact != 0){
			mContactItem.setNoteText(df.format(new Date(lastBackupContact)));
		} else {
			mContactItem.setNoteText("");
		}
		if (lastBackupSms != 0) {
			mSmsItem.setNoteText(df.format(new Date(lastBackupSms)));
		} else {
			mSmsItem.setNoteText("");
		}
		if (lastBackupCalllog != 0){
			mCalllogItem.setNoteText(df.format(new Date(lastBackupCalllog)));
		} else {
			mCalllogItem.setNoteText("");
		}
		if (lastBackupPhoto != 0) {
			mPhotoItem.setNoteText(df.format(new Date(lastBackupPhoto)));
		} else {
			mPhotoItem.setNoteText("");
		}
		if (lastBackupCalendar != 0) {
			mCalendarItem.setNoteText(df.format(new Date(lastBackupCalendar)));
		} else {
			mCalendarItem.setNoteText("");
		}
		
		if(lastBackupWifi != 0) {
			mWifiItem.setNoteText(df.format(new Date(lastBackupWifi)));
		} else {
			mWifiItem.setNoteText("");
		}
	}

	/**
	 * Fills in only the flags that are absent, so values the user has chosen are never
	 * overwritten. Calendar and Wi-Fi flags are created only when the platform supports them.
	 */
	public void initData() {
		boolean isFirstInit = false;
		// Only the absence of the contact flag marks a first run; the other flags do not affect
		// isFirstInit.
		if (!SyncSwitcherManager.existsConfigItem("CONTACT_IS_AUTO_SYNC")) {
			isFirstInit = true;
			SyncSwitcherManager.saveBoolean("CONTACT_IS_AUTO_SYNC", true);
		}
		if (!SyncSwitcherManager.existsConfigItem("SMS_IS_AUTO_SYNC")) {
			SyncSwitcherManager.saveBoolean("SMS_IS_AUTO_SYNC", true);
		}
		if (!SyncSwitcherManager.existsConfigItem("CALLLOG_IS_AUTO_SYNC")) {
			SyncSwitcherManager.saveBoolean("CALLLOG_IS_AUTO_SYNC", true);
		}
		if (PlatformUtil.isCalendarCanAutoSync()) {
			if (!SyncSwitcherManager.existsConfigItem("CALENDAR_IS_AUTO_SYNC")) {
				SyncSwitcherManager.saveBoolean("CALENDAR_IS_AUTO_SYNC", true);
			}
		}
		if (PlatformUtil.isWifiCanAutoSync()) {
			if (!SyncSwitcherManager.existsConfigItem("WIFI_IS_AUTO_SYNC")) {
				// Unlike the other modules, a newly created Wi-Fi flag starts off.
				SyncSwitcherManager.saveBoolean("WIFI_IS_AUTO_SYNC", false);
			}
		}
		// When no photo settings exist yet, the older PHOTO_IS_AUTO_SYNC flags are copied into
		// PhotoSettingManager, and a missing old flag becomes false.
		if (!PhotoSettingManager.checkContainsPhotoSettings()) {
			// 当老版本升级上来时，加载照片设置状态
			boolean oldPhotoIsAutoSync = SyncSwitcherManager.readBoolean("PHOTO_IS_AUTO_SYNC", false);
			PhotoSettingManager.writePhotoAutoSyncIsOpen(oldPhotoIsAutoSync);
			
			boolean oldPhotoIsAutoSyncWlan= SyncSwitcherManager.readBoolean("PHOTO_IS_AUTO_SYNC_WLAN", false);
			PhotoSettingManager.writePhotoAutoSyncWlanIsOpen(oldPhotoIsAutoSyncWlan);
		}
		// The default modules are backed up at once only on a first run shown as the sync-services
		// page; other pages wait for the user.
		if(isFirstInit && mPage == PAGE_SYNC_SERVICES){
			//自动备份
			AutoBackupTask.getIntance(applicationContext).startSyncDefualtModulesWhenInit();
		}
	}

	@Override
	protected void initView(View root) {
		// 隐藏控件
		((View)root.findViewById(R.id.middle_line)).setVisibility(View.GONE);
		((TextView)root.findViewById(R.id.bottom_right_btn)).setVisibility(View.GONE);
		
		mButton = ((TextView) root.findViewById(R.id.bottom_left_btn));
		
		// The boot wizard shows a next button, the sync-services and first-entry pages show a
		// login-out button, and every other page hides the bar.
		if (mPage == PAGE_BOOT_WIZARD) {
			
			mButton.setText(R.string.bw_bottom_txt_next);
			mButton.setOnClickListener(this);
			mButton.setVisibility(View.VISIBLE);
			
		} else if (mPage == PAGE_SYNC_SERVICES || mPage == PAGE_LE_SYNC_FIRST_ENTRY) {
			
			mButton.setText(R.string.bw_bottom_btn_txt_loginout);
			mButton.setOnClickListener(this);
			mButton.setVisibility(View.VISIBLE);
		} else {
			root.findViewById(R.id.bottom_btn_layout).setVisibility(View.GONE);
		}
		
		mTitleTextView = (TextView) root.findViewById(R.id.title);
		// A title is shown only if setTitleText was called before this point; otherwise the
		// layout's own text stays.
		if (!TextUtils.isEmpty(mTitleText)) {
			mTitleTextView.setText(mTitleText);
		}

		mContactItem = (SettingItemBase) root
				.findViewById(R.id.main_setting_item_contact);
		mContactItem.setChecked(SyncSwitcherManager.readBoolean("CONTACT_IS_AUTO_SYNC", true));
		mContactItem.setOnClickListener(this);

		mSmsItem = (SettingItemBase) root.findViewById(R.id.main_setting_item_sms);
		mSmsItem.setChecked(SyncSwitcherManager.readBoolean("SMS_IS_AUTO_SYNC", true));
		mSmsItem.setOnClickListener(this);

		mPhotoItem = (SettingItemBase) root
				.findViewById(R.id.main_setting_item_photo);
		mPhotoItem.setOnClickListener(this);
		// The photo item never reads a check flag here, because a click opens
		// MainPhotoSettingActivity instead of toggling.
		if (!PlatformUtil.isPhotoCanAutoSync()) {
			mPhotoItem.setVisibility(View.GONE);
		}

		mCalllogItem = (SettingItemBase) root
				.findViewById(R.id.main_setting_item_calllog);
		mCalllogItem.setChecked(SyncSwitcherManager.readBoolean("CALLLOG_IS_AUTO_SYNC", true));
		mCalllogItem.setOnClickListener(this);
		
		mCalendarItem = (SettingItemBase) root
				.findViewById(R.id.main_setting_item_calendar);
		mCalendarItem.setChecked(SyncSwitcherManager.readBoolean("CALENDAR_IS_AUTO_SYNC", true));
		mCalendarItem.setOnClickListener(this);
		if (!PlatformUtil.isCalendarCanAutoSync()) {
			// 定时备份关闭时, 日历类项不显示
			mCalendarItem.setVisibility(View.GONE);
		}
		
		mWifiItem = (SettingItemBase) root
				.findViewById(R.id.main_setting_item_wifi);
		mWifiItem.setChecked(SyncSwitcherManager.readBoolean("WIFI_IS_AUTO_SYNC", true));
		mWifiItem.setOnClickListener(this);
		
		if(!PlatformUtil.isWifiCanAutoSync()) {
			mWifiItem.setVisibility(View.GONE);
		}
		
		// Applies the stored icon state now that the items exist.
		showAllItemIcon(mIconShow, mIsAnimate);
	}

	@Override
	public void onClick(View v) {
		// When clicks are disabled, every item and the button ignore taps.
		if (!mCanClick)
			return;
		switch (v.getId()) {
		case R.id.main_setting_item_contact:
			// Each toggle item works the same way: flip the item, store the new state, and start
			// that module's backup only when it was switched on.
			mContactItem.toggle();
			SyncSwitcherManager.saveBoolean("CONTACT_IS_AUTO_SYNC", mContactItem.isChecked());
			if(mContactItem.isChecked()){
				AutoBackupTask.getIntance(applicationContext).startSyncContactWhenOpenSetting();
			}
			break;
			
		case R.id.main_setting_item_sms:
			mSmsItem.toggle();
			SyncSwitcherManager.saveBoolean("SMS_IS_AUTO_SYNC", mSmsItem.isChecked());
			if(mSmsItem.isChecked()){
				AutoBackupTask.getIntance(applicationContext).startBackupSmsWhenOpenSetting();
			}
			break;

		case R.id.main_setting_item_photo:
			Intent intent = new Intent();
			intent.setClass(context, MainPhotoSettingActivity.class);
			if(mPage == PAGE_LE_SYNC){
			}
			context.startActivity(intent);
			break;

		case R.id.main_setting_item_calllog:
			mCalllogItem.toggle();
			SyncSwitcherManager.saveBoolean("CALLLOG_IS_AUTO_SYNC", mCalllogItem.isChecked());
			if(mCalllogItem.isChecked()){
				AutoBackupTask.getIntance(applicationContext).startBackupCalllogWhenOpenSetting();
			}
			break;
			
		case R.id.main_setting_item_calendar:
			mCalendarItem.toggle();
			SyncSwitcherManager.saveBoolean("CALENDAR_IS_AUTO_SYNC", mCalendarItem.isChecked());
			if(mCalendarItem.isChecked()){
				AutoBackupTask.getIntance(applicationContext).startSyncCalendarWhenOpenSetting();
			}
			break;
			
		case R.id.main_setting_item_wifi:
			// While a root process is running, the Wi-Fi item gives a toast and stays as it is.
			// Without root it also stays unchanged and gives a different toast.
			if(RootUtils.getInstance().isRootRunning()) {
				Toast.makeText(getActivity(), getActivity().getString(R.string.wificonf_rooting), Toast.LENGTH_SHORT).show();
				return;
			}
			if(RootUtils.getInstance().isRooted()) {
				mWifiItem.toggle();
				SyncSwitcherManager.saveBoolean("WIFI_IS_AUTO_SYNC", mWifiItem.isChecked());
				if(mWifiItem.isChecked()){
					AutoBackupTask.getIntance(applicationContext).startSyncWifiWhenOpenSetting();
				}
			} else {
				Toast.makeText(getActivity(), getActivity().getString(R.string.wificonf_noroot), Toast.LENGTH_SHORT).show();
			}
			break;
			
			
		case R.id.bottom_left_btn:
			// On the boot wizard the button announces the finished setup, marks the fragment as
			// waiting, and starts the restore tasks.
			if(mPage == PAGE_BOOT_WIZARD){
				Intent broad = new Intent(BOOTSET_BROADCAST_ACTION);
				context.sendBroadcast(broad);
				waiting4finish = true;
				BootWizardTask.startRestoreTasks();
			}else if (mPage == PAGE_SYNC_SERVICES || mPage == PAGE_LE_SYNC_FIRST_ENTRY) {
				// Clearing app_first_entry before the main activity opens keeps the first-entry
				// flow from showing again. Finishing the host activity removes this screen from
				// the back stack.
				SyncSwitcherManager.saveBoolean("app_first_entry", false);
				Intent intent2 = new Intent(context, Config.sMAIN_ACTIVITY);
				context.startActivity(intent2);
				context.finish();
			} 
			break;
		default:
			break;
		}
	}
	
	/**
	 * Must be called before the view is created, since initData and initView each read the page
	 * once.
	 */
	public void setPage(int page) {
		this.mPage = page;
	}

	public void setTitleText(String titleText) {
		this.mTitleText = titleText;
	}
	
}
