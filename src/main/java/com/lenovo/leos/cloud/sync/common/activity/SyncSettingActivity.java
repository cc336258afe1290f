/*
 * Drives a settings screen whose rows are HashMaps read by the inner GroupListAdapter. onCreate
 * sets the layout and top bar, then buildSettingListAdapter gathers rows from getData plus fixed
 * entries and binds the ListView. Each row's integer tag picks its status text through getStatus
 * and its click action, while spacer rows are listed in groupList so the adapter inflates a
 * separate layout for them and disables them. Preferences go through SettingTools keys; the period
 * dialogs run through showDialog, onCreateDialog and onPrepareDialog, and their confirm buttons
 * save the choice, refresh the list and log an event via reaperRecord. The account label comes
 * from StatisticsInfoDataSource, whose listener is registered in onResume and removed in onPause.
 */
package com.lenovo.leos.cloud.sync.common.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.blacklist.activity.BlackListActivity;
import com.lenovo.leos.cloud.sync.combine.activitys.CombineSelectActivity2;
import com.lenovo.leos.cloud.sync.common.Config;
import com.lenovo.leos.cloud.sync.common.authenticator.LoginAuthenticator;
import com.lenovo.leos.cloud.sync.common.compnent.MainTopBar;
import com.lenovo.leos.cloud.sync.common.util.AppManagerUtil;
import com.lenovo.leos.cloud.sync.common.util.OperateLogTools;
import com.lenovo.leos.cloud.sync.common.util.OperationEnableTimer;
import com.lenovo.leos.cloud.sync.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.common.util.SettingTools;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.common.util.WeakRunUtil;
import com.lenovo.leos.cloud.sync.common.view.BackupContactPeriodDialog;
import com.lenovo.leos.cloud.sync.common.view.BackupSmsPeriodDialog;
import com.lenovo.leos.cloud.sync.common.view.Dialogs;
import com.lenovo.leos.cloud.sync.common.view.DownLocalDialog;
import com.lenovo.leos.cloud.sync.common.view.PhotoBackupDialog;
import com.lenovo.leos.cloud.sync.share.view.ShareDialog;
import com.lenovo.lsf.account.PsAuthenServiceL;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The page name set in onCreate is the same "setMain" string passed as the page to every
 * trackUserAction call in this class.
 */
public class SyncSettingActivity extends SyncReaperActivity {

	protected MainTopBar _mainTopBar;

	/**
	 * Dialog instances are built lazily by onCreateDialog or onPrepareDialog, whichever runs first
	 * for an id, and are reused on later shows.
	 */
	private BackupSmsPeriodDialog backupSmsDialog;
	private DownLocalDialog downLocalDialog;

	private BackupContactPeriodDialog backupContactDialog;

	private PhotoBackupDialog photoBackDialog;

	private LoginAuthenticator loginAuthenticator;

	private AsyncTask<Void, Void, GroupListAdapter> mLoadTask;

	public static final String INTENT_ACTION = "com.lenovo.leos.cloud.sync.intent.action.SyncSettingActivity";
	
    /**
     * Row tags: each row map stores one of these under TAG, and getView, getStatus and the click
     * switch branch on it. They form a separate number space from the dialog ids below, so equal
     * numbers across the two groups do not clash.
     */
    private static final int SYSN_CONTACT = 0;
    private static final int MSGBACKUPPERIOD = 1;
    private static final int PHOTOTBACKUP = 2;
    private static final int CONTACTPHOTO = 3;

    // account setting
    private static final int SETTINGACCOUNT = 11;
    
    
    private static final int CHECKCLOUD = 5; 
    private static final int CHECKOPERATE = 6;
    private static final int USERFEEDBACK = 8;
    private static final int SHARE = 7;
    public static final int MAX = 20;
    private static final int ABOUT = 9;
    private static final int SDCARDBACKUP = 4;
    private static final int AUTOMERGERCONTACT = 10;
    private static final int COMMON_PROBLEM = 14;
    private static final int PRIVACY_STATEMENT = 13;
    private static final int WIFI_AUTO_SYNC = 22;
    
    private static final int AUTO_CONTACT = 15;
    private static final int AUTO_SMS = 16;
    private static final int AUTO_CALLLOG = 17;
    private static final int DOWNLOAD_LOCATION = 18;
    
    private static final int TYPE_BLACKLIST = 45;
    
    private static final String TEXT = "text";
    private static final String VALUE = "value";
    private static final String TYPE = "type";

    private static final String TAG = "tag";

	public static final String NEW_SHARE_SHOW = "NEW_SHARE_SHOW";
	public static final String NEW_SDCARD_SHOW = "NEW_SDCARD_SHOW";


	public static final String TAG1 = "SyncSettingActivity";
    public static final int SETTING_SYNC = 2;
    public static final int SETTING_NETWORK = 3;
    public static final int SETTING_CLOUD_DATA = 4;
    public static final int SETTING_LOG = 5;
    public static final int SETTING_ADVICE = 6;
    public static final int SETTING_VERSION_UPDATE = 7;
    public static final int SETTING_DAILY_LOTTERY = 8;
    public static final int SETTING_ABOUT = 9;
    public static final int SETTING_CONNECT = 10;
    public static final int SETTING_ACCOUNT = 1;

    /**
     * Values stored under the TYPE key of a row. getView picks its layout from the tag and from
     * groupList membership, not from this value.
     */
    public static final String TYPE_ON_OFF = "0";
    public static final String TYPE_DIALOG = "1";
    public static final String TYPE_TEXT = "2";
    public static final String TYPE_SPACE = "3";
    

    /**
     * Ids passed to showDialog and switched on in onCreateDialog and onPrepareDialog. The
     * download-location dialog uses the row tag DOWNLOAD_LOCATION as its id instead.
     */
    public static final int AUTO_MSG_BACKUP_PERIOD_DIALOG = 1;
    public static final int AUTO_CONTACT_BACKUP_DIALOG = 3;
    public static final int AUTO_PHOTO_BACKUP_DIALOG = 4;
    public static final int AUTO_PHOTO_QUALITY_DIALOG = 2;
    
    private static final String PHOTOUPLOAD = "2";
    private static final String MSGBACKUP = "0";
    private static final String PHOTOQUALITY = "3";

    /**
     * Same defaults that the SettingTools reads use: -1 means the periodic backup is off, and 6 is
     * the photo value that getStatus shows with sync_setting_text1.
     */
    public static final int DFT_AUTO_MSG_BACKUP_PERIOD = -1;
    public static final int DFT_AUTO_PHOTO_QUALITY = 6;
    public static final int DFT_AUTO_CONTACT_BACKUP = -1;

    /**
     * Tag of the spacer rows. getStatus returns an empty string for it, and the click switch has
     * no case for it.
     */
    private static final int SPACE = -1;
    
    protected boolean autoPhotoUpload;
    protected boolean autoMsgBackup;
    protected boolean autoContactPhoto;

    protected int autoMsgBackupPeriod;
    protected int autoPhotoBackup;
	protected int autoContactBackup;
    protected int photoQuality;
    protected int autoMergetContat;

    protected ListView settingListView;
    /**
     * Rows that the adapter treats as separators. Only the shared space map is added here, once in
     * getData and once in buildSettingListAdapter, so every spacer row matches through contains.
     */
    private List<Map<String, Object>> groupList = new ArrayList<Map<String, Object>>();
    protected GroupListAdapter groupListAdapter;

    /**
     * Replaced as a whole by the StatisticsInfoDataSource listener; freshAccountLabel reads its
     * "USERNAME" entry.
     */
    protected Map<String, String> statisticsData = new HashMap<String, String>();

    /**
     * Assigned in registerStatisticsListener during onResume; getStatus and the onResume runnable
     * call it and need that assignment first.
     */
    private StatisticsInfoDataSource dataSource;

    /**
     * Set by getView when it binds the account row, so freshAccountLabel does nothing until that
     * row has been drawn.
     */
    private TextView accountTextView;
    private int tag;

    private List<Map<String,Object>> dataList;

    /**
     * Row maps kept as fields and refilled by getData, so the same instances stay in the list
     * across rebuilds.
     */
    private Map<String, Object> msgBackupPeriodSettingMap = new HashMap<String, Object>();
    
    private Map<String, Object> contactBackup = new HashMap<String, Object>();
    
    private Map<String, Object> settingPhotoQuality = new HashMap<String, Object>();
    
    private Map<String, Object> contactPhoto = new HashMap<String, Object>();
    
    private Map<String, Object> photoBackup = new HashMap<String, Object>();
    
    private Map<String, Object> settingAccount = new HashMap<String, Object>();
    
    private Map<String, Object> autoMerger = new HashMap<String, Object>();
    
    /**
     * One map reused for every spacer row. Putting a new value into it changes all spacer rows at
     * once.
     */
    private Map<String,Object> space = new HashMap<String,Object>();

    private Map<String,Object> wifiAutoSyncSetting = new HashMap<String,Object>();
    
    /**
     * Loads the current preference values into the fields, then builds the first rows: account,
     * spacer, Wi-Fi auto-sync, contact photo toggle and a closing spacer. It also adds the spacer
     * to groupList, which is what makes those rows disabled separators in the adapter.
     */
    private List<Map<String, Object>> getData() {
        autoMsgBackup = SettingTools.readBoolean(this, "AUTO_MSG_BACKUP", false);
        autoMsgBackupPeriod = SettingTools.readInt(this, "AUTO_MSG_BACKUP_PERIOD", -1);
        autoPhotoUpload = SettingTools.readBoolean(this, "AUTO_PHOTO_UPLOAD", false);
        photoQuality = SettingTools.readInt(this, "AUTO_PHOTO_QUALITY", 6);
        autoContactBackup = SettingTools.readInt(this, "CONTACT_AUTO_BACKUP_CYCLE_NEW", -1);
        autoContactPhoto = SettingTools.readBoolean(this, "AUTO_CONTACT_PHOTO", true);
        autoPhotoBackup = SettingTools.readInt(this, "AUTO_PHOTO_QUALITY", 6);

        // A fresh list is created on each call, while the row maps inside it are the reused
        // fields.
        dataList = new ArrayList<Map<String,Object>>();
        
        // account setting
        settingAccount.put(GroupListAdapter.TEXT, R.string.sync_setting_account);
        settingAccount.put(VALUE, autoContactBackup);
        settingAccount.put(TAG, SETTINGACCOUNT);
        settingAccount.put(GroupListAdapter.TYPE, TYPE_DIALOG);
        settingAccount.put(GroupListAdapter.ICON2, R.drawable.icon18);
        dataList.add(settingAccount);
        
     // space setting
        space.put(GroupListAdapter.TEXT, 0);
        space.put(VALUE, null);
        space.put(TAG, SPACE);
        space.put(GroupListAdapter.TYPE, TYPE_SPACE);
        space.put(GroupListAdapter.ICON2, 0);
        dataList.add(space);

        
        wifiAutoSyncSetting.put(GroupListAdapter.TEXT,R.string.wifi_auto_sync_setting);
        wifiAutoSyncSetting.put(TAG,WIFI_AUTO_SYNC);
        wifiAutoSyncSetting.put(GroupListAdapter.ICON2, R.drawable.icon18);
        wifiAutoSyncSetting.put(GroupListAdapter.TYPE,TYPE_TEXT);
        dataList.add(wifiAutoSyncSetting);

        // contact photo setting
        contactPhoto.put(GroupListAdapter.TEXT, R.string.sync_setting_autocontactphoto);
        contactPhoto.put(VALUE, autoContactPhoto);
        contactPhoto.put(TAG, CONTACTPHOTO);
        contactPhoto.put(GroupListAdapter.TYPE, TYPE_ON_OFF);
        contactPhoto.put(GroupListAdapter.ICON2, R.drawable.icon02);
        dataList.add(contactPhoto);

        if(Config.isCalllogEnabled()){
        }

        // space setting
        space.put(GroupListAdapter.TEXT, 0);
        space.put(VALUE, null);
        space.put(TAG, SPACE);
        space.put(GroupListAdapter.TYPE, TYPE_SPACE);
        space.put(GroupListAdapter.ICON2, 0);
        dataList.add(space);
        // Adding the spacer to groupList makes isEnabled return false for it and routes it to the
        // separator layout in getView.
        groupList.add(space);
        
        return dataList;
    }
    
    /**
     * These three read the same keys and defaults as getData; onPrepareDialog uses them to preload
     * each dialog with the stored value before it is shown.
     */
    private int getAutoSms() {
        return SettingTools.readInt(this, "AUTO_MSG_BACKUP_PERIOD", -1);
    }

    private int getAutoContact() {
        return SettingTools.readInt(this, "CONTACT_AUTO_BACKUP_CYCLE_NEW", -1);
    }

    private int getAutoPhoto() {
        return SettingTools.readInt(this, "AUTO_PHOTO_QUALITY", 6);
    }
    
    /**
     * Order matters: setContentView must run before initMainTopBar and initSettingPageRun, because
     * both look up views in that layout.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.setActivityName("setMain");
        // The auto photo upload preference is forced to false each time the screen is created,
        // whatever value was stored before.
        SettingTools.saveBoolean(this, "AUTO_PHOTO_UPLOAD", false);
        loginAuthenticator = new LoginAuthenticator(this);
        this.setContentView(R.layout.sync_setting_list);
        initMainTopBar();
        initSettingPageRun();
    }

    /**
     * Binds the top bar's title and makes its left button close this screen.
     */
    protected void initMainTopBar(){
        _mainTopBar = (MainTopBar) findViewById(R.id.mainTopBar);
        _mainTopBar.initInflater();
        _mainTopBar.setTitle(R.string.netsetting);
        _mainTopBar.setOnClickLeftListener(true, new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                SyncSettingActivity.this.finish();
            }
        },R.string.lesync_common_top_bar_left_button);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Called by the framework the first time showDialog runs for an id; later shows go only
     * through onPrepareDialog. Each case creates its dialog if needed and attaches a confirm
     * listener that stores the choice. An unmatched id returns null, and any exception is printed
     * and whatever dialog was set so far is returned.
     */
    protected Dialog onCreateDialog(int id, Bundle bundle) {
        Dialogs.LenovoDialog dialog = null;
        try {
        	// Refreshes the contact photo row's stored value from preferences before any dialog is
        	// built.
        	contactPhoto.put(VALUE, SettingTools.readBoolean(getApplicationContext(), "AUTO_CONTACT_PHOTO", true));
            switch (id) {
            case AUTO_MSG_BACKUP_PERIOD_DIALOG:
                if(backupSmsDialog == null){
                    backupSmsDialog = new BackupSmsPeriodDialog(this);
                }
                // Confirm handler for the message backup period. A period of -1 turns message
                // backup off, so AUTO_MSG_BACKUP is saved as period != -1. The list is then
                // redrawn so getStatus shows the new interval, and the last-backup time is reset
                // to now. For example, choosing 24 saves true and 24, and logs reaperRecord(ctx,
                // 1, "2", "24"); choosing -1 logs result 0 with value "-1".
                backupSmsDialog.getButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int period = backupSmsDialog.getBackupPeriod();
                        SettingTools.saveBoolean(SyncSettingActivity.this, "AUTO_MSG_BACKUP", (period != -1));
                        SettingTools.saveInt(SyncSettingActivity.this, "AUTO_MSG_BACKUP_PERIOD", period);
                        groupListAdapter.notifyDataSetChanged();
                        backupSmsDialog.dismiss();
                        SettingTools.saveLong(SyncSettingActivity.this, "AUTO_BACKUP_MSG_LAST_TIMER", System.currentTimeMillis());
                        if(period != -1){
                            reaperRecord(getApplicationContext(), 1, "2",""+period);
                        }else{
                            reaperRecord(getApplicationContext(), 0, "2",""+period);
                        }
                    }
                });
                dialog = backupSmsDialog;
                break;
            case AUTO_CONTACT_BACKUP_DIALOG:
                if(backupContactDialog == null){
                    backupContactDialog = new BackupContactPeriodDialog(this);
                }
                // Same flow for the contact backup cycle, logged with switch type "3". It stores
                // only the period; there is no separate on/off flag as for messages.
                backupContactDialog.getButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int period = backupContactDialog.getBackupPeriod();
                        SettingTools.saveInt(SyncSettingActivity.this, "CONTACT_AUTO_BACKUP_CYCLE_NEW", period);
                        groupListAdapter.notifyDataSetChanged();
                        backupContactDialog.dismiss();
                        SettingTools.saveLong(SyncSettingActivity.this, "AUTO_BACKUP_CONTACT_LAST_TIMER", System.currentTimeMillis());
                        if(period != -1){
                            reaperRecord(getApplicationContext(), 1, "3",""+period);
                        }else{
                            reaperRecord(getApplicationContext(), 0, "3",""+period);
                        }
                    }
                });
                dialog = backupContactDialog;
                break;
            case AUTO_PHOTO_BACKUP_DIALOG:
                if (photoBackDialog == null) {
                    photoBackDialog = new PhotoBackupDialog(this);
                }
                // Stores the selected photo value under AUTO_PHOTO_QUALITY and logs it with switch
                // type "1". Result 1 is logged for any value other than -1.
                photoBackDialog.getButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int period = photoBackDialog.getBackupPeriod();
                        SettingTools.saveInt(SyncSettingActivity.this, "AUTO_PHOTO_QUALITY", period);
                        groupListAdapter.notifyDataSetChanged();
                        photoBackDialog.dismiss();
                        if(period != -1){
                            reaperRecord(getApplicationContext(), 1, "1",""+period);
                        }else{
                            reaperRecord(getApplicationContext(), 0, "1",""+period);
                        }
                    }
                });
                dialog = photoBackDialog;
                break;
            case DOWNLOAD_LOCATION:
                if (downLocalDialog == null) {
                    downLocalDialog = new DownLocalDialog(this);
                }
                // The confirm button only redraws the list and closes the dialog; nothing is
                // written to preferences in this handler.
                downLocalDialog.getButton().setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    	groupListAdapter.notifyDataSetChanged();
                    	downLocalDialog.dismiss();
                    }
                });
                dialog = downLocalDialog;
                break;
            default:break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dialog;
    }

    /**
     * The adapter must be fully built before it is attached, because it reads the row list when
     * the ListView first asks for views.
     */
    private void initSettingPageRun() {
        settingListView = (ListView) findViewById(R.id.settingListview);
        groupListAdapter = buildSettingListAdapter();
        settingListView.setAdapter(groupListAdapter);

    }

    /**
     * Runs before every show of a managed dialog, including the first one. It loads the stored
     * setting into the dialog so reopening it reflects the last saved choice. The
     * download-location dialog has no case here; processDownloadLocationButtonClick resets it
     * before showing it instead.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case AUTO_MSG_BACKUP_PERIOD_DIALOG:
            if (backupSmsDialog == null) {
                backupSmsDialog = new BackupSmsPeriodDialog(this);
            }
            backupSmsDialog.initBackupup(getAutoSms());
            break;
        case AUTO_CONTACT_BACKUP_DIALOG:
            if (backupContactDialog == null) {
                backupContactDialog = new BackupContactPeriodDialog(SyncSettingActivity.this);
            }
            backupContactDialog.initBackupup(getAutoContact());
            break;
        case AUTO_PHOTO_BACKUP_DIALOG:
            if (photoBackDialog == null) {
                photoBackDialog = new PhotoBackupDialog(this);
            }
            photoBackDialog.initBackupup(getAutoPhoto());
            break;
        default:break;
        }
    }

    /**
     * Combines the getData rows with the fixed text rows (log, share, privacy statement, common
     * problems, feedback, download location, about) and a final spacer. The share row is added
     * only when ShareDialog reports at least one share entry. The adapter gets groupList as its
     * separator set and this combined list as its rows.
     */
    private GroupListAdapter buildSettingListAdapter() {
        List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();
        dataList.addAll(getData());
          //日志
        Map<String, Object> dataMap6 = new HashMap<String, Object>();
        dataMap6.put(GroupListAdapter.TYPE, TYPE_TEXT);
        dataMap6.put(GroupListAdapter.TEXT, R.string.setting_log);
        dataMap6.put(TAG, CHECKOPERATE);
        dataMap6.put(GroupListAdapter.ICON2, R.drawable.icon18);
        dataList.add(dataMap6);
  
      //分享给朋友
        Map<String, Object> dataMap12 = new HashMap<String, Object>();
        dataMap12.put(GroupListAdapter.TYPE, TYPE_TEXT);
        dataMap12.put(GroupListAdapter.TEXT, R.string.share_to_others);
        dataMap12.put(TAG, SHARE);
        dataMap12.put(GroupListAdapter.ICON2, R.drawable.icon18);
      //只有 有分享列表时，才显示
        if(ShareDialog.getShareInfoList(this.getApplicationContext()).size()>0){
        	dataList.add(dataMap12);
        }
        
        //隐私声明
      Map<String, Object> dataMap17 = new HashMap<String, Object>();
      dataMap17.put(GroupListAdapter.TYPE, TYPE_TEXT);
      dataMap17.put(GroupListAdapter.TEXT, R.string.setting_privacy_statement);
      dataMap17.put(TAG, PRIVACY_STATEMENT);
      dataMap17.put(GroupListAdapter.ICON2, R.drawable.icon18);
      dataList.add(dataMap17);
      
      //常见问题
      Map<String, Object> dataMap18 = new HashMap<String, Object>();
      dataMap18.put(GroupListAdapter.TYPE, TYPE_TEXT);
      dataMap18.put(GroupListAdapter.TEXT, R.string.setting_common_problem);
      dataMap18.put(TAG, COMMON_PROBLEM);
      dataMap18.put(GroupListAdapter.ICON2, R.drawable.icon18);
      dataList.add(dataMap18);
        
      //意见反馈
        Map<String, Object> dataMap9 = new HashMap<String, Object>();
        dataMap9.put(GroupListAdapter.TYPE, TYPE_TEXT);
        dataMap9.put(GroupListAdapter.TEXT, R.string.setting_advice);
        dataMap9.put(TAG, USERFEEDBACK);
        dataMap9.put(GroupListAdapter.ICON2, R.drawable.icon18);
        dataList.add(dataMap9);

        //下载位置
        Map<String, Object> dataMap901 = new HashMap<String, Object>();
        dataMap901.put(GroupListAdapter.TYPE, TYPE_TEXT);
        dataMap901.put(GroupListAdapter.TEXT, R.string.setting_default_download_location);
        dataMap901.put(TAG, DOWNLOAD_LOCATION);
        dataMap901.put(GroupListAdapter.ICON2, R.drawable.icon18);
        dataList.add(dataMap901);
       //关于
        Map<String, Object> dataMap11 = new HashMap<String, Object>();
        dataMap11.put(GroupListAdapter.TYPE, TYPE_TEXT);
        dataMap11.put(GroupListAdapter.TEXT, R.string.setting_about);
        dataMap11.put(TAG, ABOUT);
        dataMap11.put(GroupListAdapter.ICON2, R.drawable.icon18);
        dataList.add(dataMap11);

        // space setting
        space.put(GroupListAdapter.TEXT, 0);
        space.put(VALUE, null);
        space.put(TAG, SPACE);
        space.put(GroupListAdapter.TYPE, TYPE_SPACE);
        space.put(GroupListAdapter.ICON2, 0);
        dataList.add(space);
        // The spacer is now in groupList twice; contains only needs one match, so the duplicate
        // changes nothing in isEnabled or getView.
        groupList.add(space);

        return new GroupListAdapter(this, groupList, dataList);
    }
    
    /**
     * Counts share taps under NEW_SHARE_SHOW, one per tap, before showing a new ShareDialog.
     * getView also reads this counter and compares it with MAX.
     */
    private void clickShareBtnAction() {
    	
        ReaperUtil.trackUserAction("setShareBtn", "setMain");
        int clicks = SettingTools.readInt(this, NEW_SHARE_SHOW, 0);
        clicks += 1;
        SettingTools.saveInt(this, NEW_SHARE_SHOW, clicks);
        ShareDialog dlg = new ShareDialog(this);
        dlg.show();
    }

    /**
     * Toggles one of three auto-sync flags chosen by tag: AUTO_CONTACT and AUTO_SMS have their own
     * keys, and any other tag falls to the call log key. The flag defaults to true when unset. The
     * icon is set for the new value, icon02 for on and icon01 for off, and the inverted value is
     * saved. For example, an unset SMS flag reads true, the icon becomes icon01 and false is
     * stored.
     */
    private void autoButtonOnclickListenerChange(ImageView imageView, int tag, Context context) {
        boolean flag = false;
        String key = "";
        String op = "";
        if(tag == AUTO_CONTACT){
            key = "CONTACT_IS_AUTO_SYNC";
            op = "setContactSyncBtn";
        }else if(tag == AUTO_SMS){
            key = "SMS_IS_AUTO_SYNC";
            op = "setSMSBackupBtn";
        }else{
            key = "CALLLOG_IS_AUTO_SYNC";
            op = "setCalllogBackupBtn";
        }
        flag = SettingTools.readBoolean(context, key, true);
        if (!flag) {
            imageView.setImageResource(R.drawable.icon02);
        } else {
            imageView.setImageResource(R.drawable.icon01);
        }
        SettingTools.saveBoolean(context, key, !flag);
        ReaperUtil.trackUserAction(op, "setMain");
    }

    /**
     * flag is the contact photo setting before the tap. The icon and the stored value both switch
     * to its opposite, so a current true shows icon01 and saves false. The two contact backup and
     * restore flags are cleared on every tap, whichever way the toggle goes.
     */
    private void buttonOnclickListenerChange(ImageView imageView, boolean flag, Context context) {
        if (flag == false) {
            imageView.setImageResource(R.drawable.icon02);
        } else {
            imageView.setImageResource(R.drawable.icon01);
        }

        SettingTools.saveBoolean(context, "contact_backup_flag", false);
        SettingTools.saveBoolean(context, "contact_restore_flag", false);
        processToggleButtonClick(context, "AUTO_CONTACT_PHOTO", flag == false);
        ReaperUtil.trackUserAction("setContactPhotoBtn", "setMain");
    }


    /**
     * Saves the toggle, then logs result 1 for on and 0 for off. AUTO_CONTACT_PHOTO is logged with
     * switch type "5", and any other key with "4".
     */
    private void processToggleButtonClick(Context context, String key, boolean prefValue) {

        SettingTools.saveBoolean(context, key, prefValue);

        if (prefValue) {
            if(key.equals("AUTO_CONTACT_PHOTO")){
                reaperRecord(context, 1, "5", "");
            }else{
                reaperRecord(context, 1, "4", "");
            }
        } else {
            if(key.equals("AUTO_CONTACT_PHOTO")){
                reaperRecord(context, 0, "5", "");
            }else{
                reaperRecord(context, 0, "4", "");
            }
        }
    }

    /**
     * The cast needs context to be this activity; the adapter is always built with this activity
     * as its context. The row position is put in the bundle that showDialog hands to the dialog
     * callbacks.
     */
    private void processMsgBackupPeriodButtonClick(Context context, String key,  int settingItem,
            TextView valueView) {
        Bundle bundle = new Bundle();
        bundle.putInt("settingItem", settingItem);
        ((SyncSettingActivity) context).showDialog(SyncSettingActivity.AUTO_MSG_BACKUP_PERIOD_DIALOG, bundle);
        ReaperUtil.trackUserAction("setSMSBackupBtn", "setMain");
    }

    private void processContactBackupButtonClick(Context context, String key,  int settingItem,
            TextView valueView) {
        Bundle bundle = new Bundle();
        bundle.putInt("settingItem", settingItem);
        ((SyncSettingActivity) context).showDialog(SyncSettingActivity.AUTO_CONTACT_BACKUP_DIALOG, bundle);
        ReaperUtil.trackUserAction("setContactSyncBtn", "setMain");
    }

    private void processPhotoBackupButtonClick(Context context, String key, int settingItem,
            TextView valueView) {
        Bundle bundle = new Bundle();
        bundle.putInt("settingItem", settingItem);
        ((SyncSettingActivity) context).showDialog(SyncSettingActivity.AUTO_PHOTO_BACKUP_DIALOG, bundle);
        ReaperUtil.trackUserAction("setPhotoQualityBtn", "setMain");
    }
    
    /**
     * Unlike the other dialogs, this one is reset here before each show, because onPrepareDialog
     * has no case for it. On the first tap the dialog is still null, and onCreateDialog builds it
     * fresh.
     */
    private void processDownloadLocationButtonClick(Context context, String key, int settingItem,
            TextView valueView) {
        Bundle bundle = new Bundle();
        bundle.putInt("settingItem", settingItem);
        if(downLocalDialog != null){
        	downLocalDialog.reSetAdapter();
        }
        ((SyncSettingActivity) context).showDialog(DOWNLOAD_LOCATION, bundle);
        ReaperUtil.trackUserAction("setDocBtn", "setMain");
    }


   /**
    * Builds the status text for a row from the stored settings. Both period keys map 3 to three
    * hours, 24 to one day and 168 to one week; any other value, including the -1 default, shows
    * the closed text. Tags not matched here return an empty string.
    */
   private String getStatus(int tag){
       String state = "";
       int autoContactBackupPeriod = SettingTools.readInt(getApplicationContext(), "CONTACT_AUTO_BACKUP_CYCLE_NEW", -1);
       int msgBackupPeriod = SettingTools.readInt(getApplicationContext(), "AUTO_MSG_BACKUP_PERIOD", -1);
       if(tag == SYSN_CONTACT){
           if(Integer.valueOf("3").intValue() == autoContactBackupPeriod){
               state = getApplicationContext().getString(R.string.three_hours_interval);
           }else if(Integer.valueOf("24").intValue() == autoContactBackupPeriod){
               state = getApplicationContext().getString(R.string.one_day_interval);
           }else if(Integer.valueOf("168").intValue() == autoContactBackupPeriod){
               state = getApplicationContext().getString(R.string.one_week_interval);
           }else {
               state = getApplicationContext().getString(R.string.close_hours_interval);
           }
       }else if(tag == MSGBACKUPPERIOD){
           if(msgBackupPeriod == 3){
               state = getApplicationContext().getString(R.string.three_hours_interval);
           }else if(msgBackupPeriod == 24){
               state = getApplicationContext().getString(R.string.one_day_interval);
           }else if(msgBackupPeriod == 168){
               state = getApplicationContext().getString(R.string.one_week_interval);
           }else {
               state = getApplicationContext().getString(R.string.close_hours_interval);
           }
       }else if(tag == PHOTOTBACKUP){
           // The photo row shows sync_setting_text1 only for the value 6, which is also the
           // default; every other value shows sync_setting_text2.
           int value = SettingTools.readInt(getApplicationContext(), "AUTO_PHOTO_QUALITY", 6);
           if( value == 6){
               state = getApplicationContext().getString(R.string.sync_setting_text1);
           }else{
               state = getApplicationContext().getString(R.string.sync_setting_text2);
           }
       }else if(tag == SETTINGACCOUNT){
       	// For the account row this starts a username load and returns an empty status. The visible
       	// name is filled in afterwards by freshAccountLabel from statisticsData.
       	dataSource.loadUsername();
       	}
       return state;
   }

    /**
     * Sends a settings-change event off the calling thread through WeakRunUtil. The switch type
     * and value go into parameter slots 1 and 2, and result carries on (1) or off (0), together
     * with the current user name.
     */
    public void reaperRecord(final Context context , final int result, final String operateType, final String operateValue){
        WeakRunUtil.execute(new Runnable(){
            @Override
            public void run() {
                ReaperUtil.setParam(1, "switcherType", operateType);
                ReaperUtil.setParam(2, "switcherValue", operateValue);
                ReaperUtil.trackEvent("PCMGen", "SET", Utility.getUserName(context), result);
            }
        });
    }



    /**
     * 获取分割块的高度
     */
    public int getDimenValue(int box ,int defaultValue){
        // Turns the dimension resource text into an integer by removing a ".0px", ".0dip" or
        // ".0dp" suffix. For example "12.0dip" becomes "12" and returns 12, while "12.5dp" keeps
        // non-digit characters, so defaultValue is returned instead.
        String s = getApplicationContext().getString(R.dimen.setting_list_blank).replace(".0px", "").replace(".0dip", "").replace(".0dp", "");
        return TextUtils.isDigitsOnly(s) ? Integer.parseInt(s) : defaultValue;
    }
    
    private void openActivity(Class cla){
    	Intent temp = new Intent(SyncSettingActivity.this, cla);
    	startActivity(temp);
    }
    
    /**
     * Opens the log screen only when OperateLogTools reports at least one entry; otherwise a short
     * toast says the log is empty.
     */
    private void queryLogActivity() {
        if (OperateLogTools.getLogCount(SyncSettingActivity.this) > 0) {
            Intent intent = new Intent(SyncSettingActivity.this, QueryLogActivity.class);
            SyncSettingActivity.super.startActivity(intent);
        } else {
            Toast.makeText(SyncSettingActivity.this, R.string.log_message_alert, Toast.LENGTH_SHORT).show();//日志中没有记录
        }
    }

    /**
     * Binds row maps to views. dataList gives the rows in display order, and groupList marks which
     * of them are separators. Row values are read from the maps on each getView call, so
     * notifyDataSetChanged is enough to show changed preferences.
     */
    class GroupListAdapter extends BaseAdapter {

        private Context context;
        
        public static final String TITLE = "TITLE";
        public static final String TEXT = "TEXT";
        public static final String VALUE = "value";
        public static final String TYPE = "TYPE";
        public static final String TAG = "tag";
        
        public static final String ICON1 = "ICON1";
        public static final String ICON2 = "ICON2";
        
        public static final int TITLE_TYPE = 0;
        public static final int ITEM_TYPE = 1;

        private LayoutInflater inflater;

        private List<Map<String, Object>> groupList;

        private List<Map<String, Object>> dataList;

        public GroupListAdapter(Context context, List<Map<String, Object>> groups,
                List<Map<String, Object>> list) {
            this.context = context;
            this.dataList = list;
            this.groupList = groups;
            inflater = LayoutInflater.from(this.context);
        }

        public int getCount() {
            return dataList.size();
        }

        public Object getItem(int position) {
            return dataList.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Separator rows, found with map equality through contains, cannot be selected; all other
         * rows keep the BaseAdapter default.
         */
        public boolean isEnabled(int position) {
            if (groupList.contains(dataList.get(position))) {
                return false;
            } else {
                return super.isEnabled(position);
            }
        }


        /**
         * Inflates a new view on every call without reusing convertView. The account row gets
         * setting_feature_item3, separators get setting_feature_item2 and every other row gets
         * setting_feature_item. Only non-separator rows are filled with icon, text and status, so
         * the 0 resource values stored in the spacer map are never resolved.
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            long start = System.currentTimeMillis();
            // Every row map must hold an Integer under TAG; the cast would fail on a null or
            // missing value.
            final int tag = (Integer) dataList.get(position).get(TAG);
            if(tag == SETTINGACCOUNT){
                convertView = inflater.inflate(R.layout.setting_feature_item3, null);
            }else if (!groupList.contains(dataList.get(position))) {	
                convertView = inflater.inflate(R.layout.setting_feature_item, null);
                
            } else if (groupList.contains(dataList.get(position))) {
                convertView = inflater.inflate(R.layout.setting_feature_item2, null);
            }
            
            // Separators skip this block entirely, so their views keep the layout's defaults.
            if (groupList.contains(dataList.get(position)) == false) {
            	
            	ImageView icon2 = (ImageView) convertView.findViewById(R.id.setting_feature_icon2);
            	ImageView icon3 = (ImageView) convertView.findViewById(R.id.setting_feature_icon3);
            	if(convertView.getVisibility() != View.GONE)
            	{
            		icon3.setVisibility(View.INVISIBLE);
            		
            		if(tag == AUTOMERGERCONTACT){
            			// 通讯录合并
            			int showMax = SettingTools.readInt(context, SyncSettingActivity.NEW_SHARE_SHOW, 0);
            			if(showMax > SyncSettingActivity.MAX){
            				icon3.setVisibility(View.INVISIBLE);
            			}
            		}
            		TextView text = (TextView) convertView.findViewById(R.id.setting_feature_text);
            		icon2.setImageResource((Integer) dataList.get(position).get(ICON2));
            		text.setText(context.getString((Integer) dataList.get(position).get(TEXT)));
            		TextView statusTextView = (TextView) convertView.findViewById(R.id.sync_setting_status);
            		// The status comes from getStatus on each bind, which is why the dialog
            		// handlers only need notifyDataSetChanged after saving.
            		statusTextView.setText(getStatus(tag));
            		// Keeps a reference to the account row's status view, so later statistics
            		// updates can rewrite the user name without redrawing the list.
            		if(tag == SETTINGACCOUNT){
            			accountTextView = statusTextView;
            			freshAccountLabel();
            		}
            	}
            	// The icon is read again from preferences here and overrides the ICON2 set above:
            	// icon02 when the contact photo setting is on, icon01 when it is off.
            	if (tag == CONTACTPHOTO) {
            		boolean flag = SettingTools.readBoolean(context, "AUTO_CONTACT_PHOTO", true);
            		if (flag) {
            			icon2.setImageResource(R.drawable.icon02);
            		} else {
            			icon2.setImageResource(R.drawable.icon01);
            		}
            	}
            	
            	//自动同步设置 star
                if(tag == AUTO_CONTACT){
                    // The three auto-sync rows follow the same rule, each with its own key
                    // defaulting to true: icon02 for on, icon01 for off.
                    boolean flag = SettingTools.readBoolean(context, "CONTACT_IS_AUTO_SYNC", true);
                    if (flag) {
                        icon2.setImageResource(R.drawable.icon02);
                    } else {
                        icon2.setImageResource(R.drawable.icon01);
                    }
                }
                if(tag == AUTO_SMS){
                    boolean flag = SettingTools.readBoolean(context, "SMS_IS_AUTO_SYNC", true);
                    if (flag) {
                        icon2.setImageResource(R.drawable.icon02);
                    } else {
                        icon2.setImageResource(R.drawable.icon01);
                    }
                }
                if(tag == AUTO_CALLLOG){
                    boolean flag = SettingTools.readBoolean(context, "CALLLOG_IS_AUTO_SYNC", true);
                    if (flag) {
                        icon2.setImageResource(R.drawable.icon02);
                    } else {
                        icon2.setImageResource(R.drawable.icon01);
                    }
                }
                //自动同步设置 end
            }
            
          //处理点击事件
            RelativeLayout rl = (RelativeLayout) convertView.findViewById(R.id.items);
            // Rows whose layout has no view with id items get no click handler.
            if (rl != null) {
                rl.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // The tag and position are captured when the row is bound, so each click
                        // dispatches on the row it was created for.
                        switch (tag) {
                        case SYSN_CONTACT:
                            processContactBackupButtonClick(context, "CONTACT_AUTO_BACKUP_CYCLE_NEW", position,
                                    (TextView) v.findViewById(R.id.sync_setting_value2));
                            break;
                        case MSGBACKUPPERIOD:
                            processMsgBackupPeriodButtonClick(context, "AUTO_MSG_BACKUP_PERIOD", position,
                                    (TextView) v.findViewById(R.id.sync_setting_value));
                            break;
                        case PHOTOTBACKUP:
                            processPhotoBackupButtonClick(context, "AUTO_PHOTO_QUALITY", position,
                                    (TextView) v.findViewById(R.id.sync_setting_value2));
                            break;
                        case SETTINGACCOUNT:
							// The account row opens the account page through the account SDK
							// rather than a local screen.
							PsAuthenServiceL.showAccountPage(SyncSettingActivity.this, "contact.cloud.lps.lenovo.com");
							break;
							
						case COMMON_PROBLEM:
							openActivity(CommonProblemActivity.class);
                            break;
						case AUTOMERGERCONTACT:
							startActivity(new Intent(SyncSettingActivity.this,CombineSelectActivity2.class));
							break;
						case PRIVACY_STATEMENT:
							openActivity(PrivacyStatementActivity.class);
							break;
                        case WIFI_AUTO_SYNC:
                            openActivity(WifiAutoSyncActivity.class);
                            break;
                        case CHECKCLOUD:
                            // Requires a login first; on success the returned token is passed to
                            // requestCloud. Login failures go to processAuthFail, and an
                            // unreachable server does nothing here.
                            loginAuthenticator.hasLogin("", new LoginAuthenticator.Callback() {
                                @Override
                                public void onSuccess(final String lpsust, String pssid){
                                	AppManagerUtil.requestCloud(SyncSettingActivity.this, lpsust);
                                }
                                
                                @Override
                                public void onFail(int errorCode, String errorMessage) {
                                    processAuthFail(errorCode, errorMessage);
                                }
                                
                                @Override
                                public void onServerUnReachable() {
                                }
                            });
                            ReaperUtil.trackUserAction("setCloudDataBtn", "setMain");
                            break;
                        case SDCARDBACKUP:
                        	ReaperUtil.trackUserAction("sdcardBtn", "setMain");
                        	Utility.newImageViewShow(v.findViewById(R.id.setting_feature_icon3), context, SyncSettingActivity.MAX, SyncSettingActivity.NEW_SDCARD_SHOW);
                        	openActivity(NewOneKeyActivity.class);
                            break;
                        case CHECKOPERATE:
                            // The log screen is also behind a login check; on success
                            // queryLogActivity still requires at least one log entry before
                            // opening it.
                            loginAuthenticator.hasLogin("", new LoginAuthenticator.Callback() {
                                @Override
                                public void onSuccess(String lpsust, String pssid){
                                	queryLogActivity();
                                }
                                
                                @Override
                                public void onFail(int errorCode, String errorMessage) {
                                    processAuthFail(errorCode, errorMessage);
                                }
                                
                                @Override
                                public void onServerUnReachable() {
                                }
                            });
                        	break;
                        case SHARE:
                        	clickShareBtnAction();
                            break;
                        case USERFEEDBACK:
                            openActivity(UserAdviceActivity.class);
                            break;
                        case ABOUT:
                        	openActivity(AboutActivity.class);                       	
                            break;
                        case CONTACTPHOTO:
                        	// The current setting is read here and handed to
                        	// buttonOnclickListenerChange, which inverts it, saves it and updates
                        	// this row's icon.
                        	ImageView fullSyncContactPhoto = (ImageView) v.findViewById(R.id.setting_feature_icon2);
                            String flag = "AUTO_CONTACT_PHOTO";
                            boolean autoContactPhotoOn = SettingTools.readBoolean(context, flag, true);
                            buttonOnclickListenerChange(fullSyncContactPhoto,  autoContactPhotoOn, context);
                            break;
                        case AUTO_CONTACT:
                        case AUTO_SMS:
                        case AUTO_CALLLOG:
                            ImageView contactAutoImageview = (ImageView) v.findViewById(R.id.setting_feature_icon2);
                            autoButtonOnclickListenerChange(contactAutoImageview, tag, context);
                            break;
                        case DOWNLOAD_LOCATION:
                        	processDownloadLocationButtonClick(context, null, position,(TextView) v.findViewById(R.id.sync_setting_value2));
                        	break;
                        case TYPE_BLACKLIST:
                        	// OperationEnableTimer gates this action: operations are disabled
                        	// before the login request starts, and the request runs only when the
                        	// timer reported them enabled.
                        	if(OperationEnableTimer.isEnable()){
                        		OperationEnableTimer.disableOperation();
                        		loginAuthenticator.hasLogin("contact.cloud.lps.lenovo.com", new LoginAuthenticator.Callback() {
                        			@Override
                        			public void onSuccess(String lpsust, String pssid){
                        				startActivity(new Intent(context,BlackListActivity.class));
                        			}
                        			@Override
                        			public void onFail(int errorCode, String errorMessage) {
                        				Log.e(TAG1,"errorCode:"+errorCode);
                        				Log.e(TAG1,"errorMessage:"+errorMessage);
                        				processAuthFail(errorCode, errorMessage);
                        			}
                        			@Override
                        			public void onServerUnReachable() {
                        				Toast.makeText(getApplicationContext(),R.string.photo_network_failure, Toast.LENGTH_LONG).show();
                        			}
                        		});
                        	}
                        	break;
                            default: break;
                        }
                    }
                });

            }

            // Logs how long it took to build this row's view, using the adapter's "tag" string as
            // the log tag.
            long stop = System.currentTimeMillis();
            Log.d(TAG, "getView item:(" +position+") time:"+(stop-start));
            return convertView;
        }
    }

	/**
	 * Posts to the UI thread so the toast or dialog is shown from there, whichever thread calls
	 * it.
	 */
	protected void processAuthFail(final int errorCode, final String errorMessage) {
		final SyncSettingActivity activity = this;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Code 2 shows only its own message. Other codes fall through to the checks below,
				// which show a non-empty errorMessage unless the code is 1.
				if (errorCode == 2) {
					// This local errorMessage shadows the parameter, so code 2 shows the fixed
					// resource text and ignores the message that was passed in.
					String errorMessage = ((Activity) activity).getString(R.string.lenovouser_psauthen_error9);
					Toast.makeText(SyncSettingActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
				} else if (errorCode == 1) { // 认证服务器连接异常
					// Code 1 opens the network dialog from Utility and shows no text message.
					Utility.getNetDialog(activity).show();
				}else if (!TextUtils.isEmpty(errorMessage)) {
					Toast.makeText(SyncSettingActivity.this, errorMessage, Toast.LENGTH_SHORT).show();
				} 
			}
		});
	}

    /**
     * registerStatisticsListener runs first because it assigns dataSource, which the runnable
     * below and getStatus both use. The refresh is skipped until an adapter exists.
     */
    @Override
    protected void onResume() {
        super.onResume();
        registerStatisticsListener();
       if (groupListAdapter != null) {
           runOnUiThread(new Runnable() {
               @Override
               public void run() {
                   // Asks for a fresh username, shows whatever statisticsData holds now, and
                   // redraws the rows so status texts match current preferences.
                   dataSource.doLoadUsername();
                   freshAccountLabel();
                   groupListAdapter.notifyDataSetChanged();
               }
           });
       }
    }

    /**
     * Removing the listener here pairs with the registration in onResume, so updates only arrive
     * while the screen is in the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        unRegisterStatisticsListener();
    }

    private void registerStatisticsListener() {
        dataSource = StatisticsInfoDataSource.getInstance(this);
        // The listener is keyed by the class name, and unRegisterStatisticsListener removes it
        // with that same key.
        dataSource.addDataChangeListener(getClass().getName(), new StatisticsInfoDataSource.DataChangeListener() {
            @Override
            public void onDataChange(int type, Map<String, String> statisticsData) {
                // The map is replaced on the callback's thread, and only the label update is
                // posted to the UI thread.
                SyncSettingActivity.this.statisticsData = statisticsData;
                SyncSettingActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        SyncSettingActivity.this.freshAccountLabel();
                    }
                });
            }
        });
    }

    private void unRegisterStatisticsListener() {
        dataSource.removeDataChangeListener(getClass().getName());
    }
    
    /**
     * Does nothing until getView has bound the account row and statisticsData exists. A missing
     * USERNAME entry clears the label instead of showing "null".
     */
    private void freshAccountLabel() {
        if (accountTextView != null && statisticsData != null) {
        	String userName = statisticsData.get("USERNAME");
			accountTextView.setText(userName == null ? "" : userName);
        }
    }

}
