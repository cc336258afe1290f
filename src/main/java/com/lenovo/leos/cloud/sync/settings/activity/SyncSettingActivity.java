/*
 * Main settings page listing the operation log, share, feedback, download location, about and a
 * backup-tip switch, with every click handled by this activity's onClick. On creation it registers
 * a listener with the shared StatisticsInfoDataSource under its class name and asks it to reload
 * user space data; onDestroy removes the listener under the same name. Opening the log first goes
 * through LoginAuthenticator, and opens QueryLogActivity only when entries exist. LuckDrawTask
 * runs a once-a-day draw, remembering the last draw date and award in SettingTools so a second
 * draw the same day makes no server call. Login failures go through processAuthFail, which turns
 * an error code into a toast or dialog on the UI thread.
 */
package com.lenovo.leos.cloud.sync.settings.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.wrap.LsfWrapper;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.UIv5.util.BuildInfo;
import com.lenovo.leos.cloud.sync.appv2.holder.RemoteTask;
import com.lenovo.leos.cloud.sync.appv2.http.result.RemoteResult;
import com.lenovo.leos.cloud.sync.common.activity.StatisticsInfoDataSource;
import com.lenovo.leos.cloud.sync.common.activity.taskrel.BackupLocationHelper;
import com.lenovo.leos.cloud.sync.common.activity.v4.BaseActivity;
import com.lenovo.leos.cloud.sync.common.authenticator.LoginAuthenticator;
import com.lenovo.leos.cloud.sync.common.exception.BadHttpCodeException;
import com.lenovo.leos.cloud.sync.common.exception.ResourceNotFoundException;
import com.lenovo.leos.cloud.sync.common.exception.STAuthorizationException;
import com.lenovo.leos.cloud.sync.common.exception.ServiceException;
import com.lenovo.leos.cloud.sync.common.exception.UserCancelException;
import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil;
import com.lenovo.leos.cloud.sync.common.util.DialogUtil;
import com.lenovo.leos.cloud.sync.common.util.OperateLogTools;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.sync.common.util.UserSpace;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.common.view.v4.SettingItemBase;
import com.lenovo.leos.cloud.sync.settings.lottery.util.LotteryUtil;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

public class SyncSettingActivity extends BaseActivity implements View.OnClickListener {
    public static final String TAG = "SyncSettingActivity";

    public static final String NEW_SHARE_SHOW = "NEW_SHARE_SHOW";
    public static final int DFT_AUTO_PHOTO_QUALITY = 6;
    private SettingItemBase mBackUpTipItem;
    private boolean mIsNeedShowMore = false;
    private LoginAuthenticator loginAuthenticator; 
    private StatisticsInfoDataSource dataSource;
    
    @Override
    protected void onCreateBody(Bundle savedInstanceState) {
        setTitle(R.string.setting_title);
        setContentView(R.layout.v4_setting_main);
        //删除上次手动拍照备份关闭的选项
        SettingTools.saveBoolean("AUTO_PHOTO_UPLOAD",false);
        loginAuthenticator=new LoginAuthenticator(this);
        dataSource=StatisticsInfoDataSource.getInstance(ApplicationUtil.getAppContext());
        // The listener is registered before the reload is requested, so a change reported by that
        // reload is not missed; the class name is the key that onDestroy removes it by.
        dataSource.addDataChangeListener(this.getClass().getName(), dataChangeListener);
        dataSource.reloadUserSpaceData();
        initView();
    }
    
    @Override
    public void onDestroy(){
    	dataSource.removeDataChangeListener(this.getClass().getName());
        super.onDestroy();
    }

    /**
     * Every item built here gets this activity as its click handler; the about item also gets its
     * text (the ZUI variant when BuildInfo.isZuiPreload()), the others keep their layout's text.
     */
    private SettingItemBase initSettingItemBase(int id) {
        SettingItemBase item;
        item = (SettingItemBase) findViewById(id);
        if(id == R.id.setting_about && BuildInfo.isZuiPreload()) {
            item.setContentText(getString(R.string.setting_about_zui));
        }else if(id == R.id.setting_about){
            item.setContentText(getString(R.string.setting_about));
        }
        item.setOnClickListener(this);
        return item;
    }

    private void initView() {
        //日志按钮
        initSettingItemBase(R.id.setting_oper_log);
        
        //分享按钮
        initSettingItemBase(R.id.setting_share);

        //用户反馈按钮
        initSettingItemBase(R.id.setting_feedback);
        
        initSettingItemBase(R.id.setting_download);
        
        initSettingItemBase(R.id.setting_about);
        
        mBackUpTipItem = (SettingItemBase) findViewById(R.id.setting_backup_tip);
        // The switch defaults to on when nothing has been saved yet; each click toggles it and
        // saves the new state under the same key.
        mBackUpTipItem.setChecked(SettingTools.readBoolean("IS_SHOW_BACKUP_TIP", true));
        mBackUpTipItem.setOnClickListener(this);
    }
    /**
     * Today's date as yyyy-MM-dd in the default locale; LuckDrawTask compares it by string
     * equality with the saved "lucky_draw_date".
     */
    private String getTodayValue(){
        return new SimpleDateFormat("yyyy-MM-dd",Locale.getDefault()).format(new Date());
    }
    
    /**
     * Data changes are handled on the UI thread through runOnUiThread. Only type flags 1 and 2 are
     * handled; any other flag does nothing because the switch has no default branch.
     */
    StatisticsInfoDataSource.DataChangeListener dataChangeListener=new StatisticsInfoDataSource.DataChangeListener() {

        @Override
        public void onDataChange(int typeFlags, final Map<String, String> newData) {
            runOnUiThread(new Runnable(){

                @Override
                public void run() {
                    switch(typeFlags){
                        case 1:
                        case 2:
                            LogUtil.devDebug(TAG, "callback onDataChange");
                            String username=newData.get("USERNAME");
                            if(!TextUtils.isEmpty(username)){
                                String userSpaceSerialStr=newData.get("USER_SPACE");
                                UserSpace userSpace = new UserSpace(userSpaceSerialStr);
                                // A total of -999 from UserSpace marks data that could not be
                                // read, so no free-space text is built from it.
                                if(userSpace.getAllSpaceSize() != -999){
                                    LogUtil.devDebug(TAG, "success update user space");
                                    setTipText(getString(R.string.setting_freespace_tip_msg,
                                            userSpace.getRemainSpace(),userSpace.getAllSpace()));
                                } else {
                                    LogUtil.i(TAG, "update user space failed,invalid data!");
                                    setTipText(null);
                                }
                            }else {
                                LogUtil.i(TAG, "update user space failed,username is null!");
                                setTipText(null);
                            }
                    }
                    
                }
                
                private void setTipText(String tip){
                }
            });
        }
        
    };
    
    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.setting_oper_log:
                // Viewing the log requires a logged-in user: success goes to queryLogActivity, and
                // a failure code and message go to processAuthFail.
                loginAuthenticator.hasLogin("",new LoginAuthenticator.Callback() {
                    @Override
                    public void onSuccess(String s,String username) {
                        queryLogActivity();
                    }

                    @Override
                    public void onFail(int errCode, String errMsg) {
                        processAuthFail(errCode, errMsg);
                    }

                    @Override
                    public void onServerUnReachable() {

                    }
                });
                break;
            case R.id.setting_backup_tip:
                mBackUpTipItem.toggle();
                SettingTools.saveBoolean("IS_SHOW_BACKUP_TIP", mBackUpTipItem.isChecked());
                break;
            case R.id.setting_download:
                processDownloadLocationButtonClick(this);
                break;
            case R.id.setting_feedback:
            	openActivity(UserAdviceActivity.class);
                break;
            case R.id.setting_share:
                clickShareBtnAction();
                break;
            case R.id.setting_about:
                openActivity(AboutActivity.class);
                break;
            default:
                break;
        }
    }
    
    /**
     * A RemoteTask whose execute returns a JSON string and whose runOnUi acts on the RemoteResult
     * built from it, keyed by the same names (result, spaceadd, lastspaceadd).
     */
    private class LuckDrawTask extends RemoteTask{

		public LuckDrawTask(Context context) {
			super(context);
		}

		@Override
		protected String execute(Context context,String userName) throws STAuthorizationException,
				UserCancelException, ServiceException,
				ResourceNotFoundException, BadHttpCodeException, IOException {
			LogUtil.devDebug(TAG, "start luck draw!");
			// If a draw has already been saved for today, no server call is made. Instead a reply
			// with result 0, spaceadd 0 and lastspaceadd set to the saved award is built. For
			// example, with 50 saved, runOnUi takes the spaceadd == 0 path and shows 50 again.
			String lotteryTime = SettingTools.readString("lucky_draw_date", "");
			String result=null;
			if(!TextUtils.isEmpty(lotteryTime)&&lotteryTime.equals(getTodayValue())){
				int spaceAdd=SettingTools.readInt("lucky_draw_space", 0);
				result="{\"result\":0,\"spaceadd\":0,\"lastspaceadd\":"+spaceAdd+
						",\"error\":\""+"用户今天已经添加过空间"+"\"}";
			} else{
				long start = System.currentTimeMillis();
				result=LotteryUtil.luckDrawDaily(context,userName);
				long end = System.currentTimeMillis();
				LogUtil.i(TAG, "query server for Lottery:"+result+" cost:"+(end-start)+" at:"+getTodayValue());
			}
			return result;
		}

		@Override
		protected void runOnUi(RemoteResult remoteResult) {
			LogUtil.devDebug(TAG, "luck draw return resultCode:"+remoteResult.getResult());
			// Result 0 is success, 3 shows the authorisation error, and any other code shows the
			// generic free-space error.
			if(remoteResult.getResult()==0L){
				Integer spaceadd= (Integer) remoteResult.getResult("spaceadd");
				LogUtil.devDebug(TAG, "luck draw success.award:"+spaceadd);
				//标识今天抽过奖了
				SettingTools.saveString("lucky_draw_date", getTodayValue());
				// Today's date is saved on every successful result, so later draws today take the
				// cached path. A positive award is stored, the cached "user_space" is cleared and
				// user space is reloaded so the new quota appears.
				if(spaceadd>0){
                    SettingTools.saveInt("lucky_draw_space", spaceadd);
                    ToastUtil.showMessage(getApplicationContext(), getString(R.string.setting_freespace_tip_noprized, spaceadd));
                    SettingTools.saveString("user_space", null);
                    dataSource.reloadUserSpaceData();
                } else if (spaceadd == 0) {
                    // No new award: shows the last positive award if the reply has one, otherwise
                    // 0, then asks the data source for its empty user-space reload.
                    Integer lastSpaceAdd=(Integer) remoteResult.getResult("lastspaceadd");
                    if(lastSpaceAdd != null && lastSpaceAdd.intValue() > 0){
                        SettingTools.saveInt("lucky_draw_space", lastSpaceAdd.intValue());
                        ToastUtil.showMessage(getApplicationContext(),
                                getString(R.string.setting_freespace_tip_prized, lastSpaceAdd.intValue()));
                    }else{
                        // 没中奖
                        ToastUtil.showMessage(getApplicationContext(),
                                getString(R.string.setting_freespace_tip_prized, 0));
                    }
                    dataSource.reloadEmptyUserSpaceData();
                }
			} else if(remoteResult.getResult()==3L){
				ToastUtil.showMessage(getApplicationContext(), R.string.prize_free_space_error_auth);
			} else{
				//免费空间查询失败
				ToastUtil.showMessage(getApplicationContext(), R.string.prize_free_space_error);
			}
		}
    	
    }
    
    
    
    private void luckDraw() {
        // A logged-in user gets the task at once; otherwise login runs first and the task starts
        // only from onSuccess. Both paths give the task the application context.
        if(LsfWrapper.isUserLogin(getApplicationContext())){
            new LuckDrawTask(getApplicationContext()).execute();
        }else{
            loginAuthenticator.hasLogin("", new LoginAuthenticator.Callback() {
                
                @Override
                public void onSuccess(String oldUserId, String newUserId) {
                    new LuckDrawTask(getApplicationContext()).execute();
                }
                
                @Override
                public void onServerUnReachable() {
                    
                }
                
                @Override
                public void onFail(int errCode, String errMsg) {
                	processAuthFail(errCode, errMsg);
                }
            });
        }
    }

    /*
     * 处理下载位置按钮单击事件
     * @param context 上下文信息
     */
    private void processDownloadLocationButtonClick(Context context) {
        // The dialog text comes from BackupLocationHelper and is shown as grey HTML; its only
        // button dismisses it through DialogUtil.
        String downloadLocationTips = BackupLocationHelper.getWrappedStorage(context);
        DialogUtil.showTipDialog(this, getString(R.string.setting_download),
				Html.fromHtml("<font color=\"#767c7e\">" + downloadLocationTips + "</font>"),
				getString(R.string.text_ok), null, true, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						DialogUtil.dismissDialog();
					}
				});
    }
    
    private void clickShareBtnAction(){
    	// Counts share clicks under the same key as NEW_SHARE_SHOW: readInt += 1 saves the read
    	// value plus one, so 0 is stored as 1.
    	int readInt = SettingTools.readInt("NEW_SHARE_SHOW", 0);
    	SettingTools.saveInt("NEW_SHARE_SHOW", readInt+=1);
    	DialogUtil.showShareDialog(this,getString(R.string.setting_share));
    }

    private void openActivity(Class<?> cls) {
        Intent it = new Intent(this, cls);
        startActivity(it);
    }

    private void queryLogActivity() {
        // The count is checked on each click, so an empty log shows a toast instead of opening an
        // empty list page.
        int count = OperateLogTools.getLogCount(this);
        if (count > 0) {
            openActivity(QueryLogActivity.class);
        } else {
            ToastUtil.showMessage(this, R.string.log_message_alert);
        }
    }
    
    protected void processAuthFail( int errCode,  String errMsg) {
    	Activity activity=this;
		// Posted with runOnUiThread so the toasts and dialog are shown on the UI thread.
		runOnUiThread( new Runnable(){
			public void run() {

				// errCode 2 shows only the password error and errCode 1 only the network dialog.
				if (errCode == 2) {
					String msg = activity.getString(R.string.lenovouser_psauthen_error9);
					ToastUtil.showMessage(SyncSettingActivity.this, msg);
				} else if (errCode == 1) {
					Utility.showNetDialog(activity);
				} else {
					// For codes other than 1 and 2, the server's message is shown only when it is
					// non-empty; otherwise the failure is silent.
					if (!TextUtils.isEmpty(errMsg)) {
						ToastUtil.showMessage(SyncSettingActivity.this, errMsg);
					}

				}

			}
		});
	
	}

}
