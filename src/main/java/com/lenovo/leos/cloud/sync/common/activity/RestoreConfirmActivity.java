/*
 * Confirms and runs a restore from an SD-card backup described by the FileReadFinishMessage in the
 * intent. initFileNames copies its six file names in a fixed order, and initBottom hides the start
 * bar when all six are empty. The app list uses an expandable adapter built from that message with
 * empty phone lists, and a group click may show a one-time tip about deleting SD apps. A single
 * APK is installed on a worker thread after a signature check, and the isInstalling flag is set
 * until the result is reported on the UI thread.
 */
package com.lenovo.leos.cloud.sync.common.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.lenovo.leos.cloud.lcp.sync.modules.appv2.installer.AppInstallerProxy;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.LocalAppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.root.RootUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.AppUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.FileReadFinishMessage;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.activity.sdcardHolder.SdcardTaskHolderManager;
import com.lenovo.leos.cloud.sync.common.task.vo.TaskInfo;
import com.lenovo.leos.cloud.sync.common.util.DialogUtil;
import com.lenovo.leos.cloud.sync.common.util.SignatureUtil;
import com.lenovo.leos.cloud.sync.common.view.SDcardAppRestoreExpandableAdatper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class RestoreConfirmActivity extends OnekeyTaskActivity{

    private AppInstallerProxy installer;
    private boolean isInstalling = false;
    /**
     * Static, so the flag is shared by every instance in the process. It is cleared once the tip
     * has been shown, so the tip appears again only after something sets it back to true.
     */
    public static boolean DEL_SD_APP_NOTIFY = false; //删除SD卡上应用时，如果是要删除所有数据类型下的应用，用户提示，告知其需要自己管理
    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Root setup runs only when the same memory check that getAppList uses passes.
        if(AppUtil.checkMemorySize()){
            RootUtils.getInstance().initRoot();
        }
    }
    @Override
    protected void onCreateBody(Bundle savedInstanceState) {
        super.onCreateBody(savedInstanceState);
        mContext = this;
        installer = new AppInstallerProxy();
        setTitle(R.string.regain_sdcard);
        setSDLocationVisible(false);
    }

    @Override
    protected void getAppList(){
        if(!AppUtil.checkMemorySize()){
            showNoneEnoughSpaceLayout();
        }else{
            // The adapter gets empty phone-side lists, so its groups are driven by itemMessage
            // alone.
            List<LocalAppInfo> phoneAppList = Collections.emptyList();
            List<LocalAppInfo> phoneAppDataList = Collections.emptyList();
            appAdatper = new SDcardAppRestoreExpandableAdatper(this, phoneAppList, phoneAppDataList, itemMessage);
            appList.setAdapter(appAdatper);
            appList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                @Override
                public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                    appAdatper.onGroupClick(v);
                    // Example: for group code 5 with app state 1, a backup count of 4 and an
                    // adapter count of 3 are compared as 4 > 2, which shows the tip. An adapter
                    // count of 0 is compared as 0. A non-numeric count string makes parseInt
                    // throw.
                    if (DEL_SD_APP_NOTIFY && itemMessage != null) {
                        boolean needNotify = false;
                        int groupCode = appAdatper.getGroupCode(groupPosition);
                        if (groupCode == 5 && appAdatper.getAppState() == 1) {
                            int appCount = Integer.parseInt(itemMessage.getAppCount());
                            int realAppCount = appAdatper.getAppCount();
                            // 如果应用备份里面为0，则realAppCount==1，从显示上为1，但实际应用为0，需要-1
                            if (appCount > (realAppCount == 0 ? 0 : realAppCount - 1)) {
                                needNotify = true;
                            }
                        } else if (groupCode == 6 && appAdatper.getAppDataState() == 1) {
                            int appDataCount = Integer.parseInt(itemMessage.getAppDataCount());
                            int realAppDataCount = appAdatper.getAppDataCount();
                            // 如果应用备份里面为0，则realAppCount==1，从显示上为1，但实际应用为0，需要-1
                            if (appDataCount > (realAppDataCount == 0 ? 0 : realAppDataCount - 1)) {
                                needNotify = true;
                            }
                        }
                        if (needNotify) {
                            DEL_SD_APP_NOTIFY = false;
                            DialogUtil.showTipDialog(mContext, getString(R.string.dialog_coutesy_reminder),
                                    getString(R.string.sd_app_del_notify),
                                    getString(R.string.dialog_notice_i_know), null, true, null);
                        }
                    }
                    // Returning false lets ExpandableListView carry out its normal expand and
                    // collapse after this handler.
                    return false;
                }

            });
            showListView();
        }
    }

    @Override
    protected void doFinishView(Bundle savedInstanceState){
        super.doFinishView(savedInstanceState);
        restoreDefaultSMS();
    }

    @Override
    protected void updateOperationMsg(TaskInfo taskInfo,TextView taskView) {
        // Example: 3 added and 2 updated for a task type other than 12 gives the added text for 3,
        // then a comma with the split word, then the changed text for 2. Task type 12 shows
        // otherCountOfAdd when it is positive and a fixed title otherwise.
        if(taskInfo.countOfAdd==0 && taskInfo.countOfUpdate ==0){
            taskView.setText(getString(R.string.no_change_in_phone));
        }else{
            String param1="",param2="",param3="";
            if(taskInfo.countOfAdd!=0){
                if(taskInfo.taskType == 12){
                    if(taskInfo.otherCountOfAdd > 0){
                        param1 = getString(R.string.new_in_phone1,taskInfo.otherCountOfAdd);
                    }else{
                        param1 = getString(R.string.regain_dialog_fail_title);
                    }
                }else{
                    param1 = getString(R.string.new_in_phone1,taskInfo.countOfAdd);
                }
            }
            if(taskInfo.countOfUpdate!=0){
                param3 = getString(R.string.changed_in_phone1,taskInfo.countOfUpdate);
            }
            if(!TextUtils.isEmpty(param1) && !TextUtils.isEmpty(param3)){
                param2 = ","+getString(R.string.word_split);
            }
            taskView.setText(param1+param2+param3);
        }
    }
    
    public boolean isInstalling() {
        return isInstalling;
    }

    /**
     * isInstalling is set before any check, and every path clears it: a missing file, a signature
     * mismatch, an exception, or installFinish after the worker thread ends.
     */
    public void startInstall(LocalAppInfo appInfo){
        isInstalling = true;
        try{
            final File apk = appInfo.asFile();
            if (apk.exists()) {
                // The APK's key is read only when the installed package has a local key. Otherwise
                // APKKey stays empty and checkSignature gets that pair.
                String localKey = SignatureUtil.getAPKPublicKey(this, appInfo.getPackageName());
                String APKKey =  "";
                if(!TextUtils.isEmpty(localKey)){
                    APKKey = SignatureUtil.getAPKPublicKey(this, apk);
                }
                if(SignatureUtil.checkSignature(localKey, APKKey)){
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // The install call blocks, so it runs on its own thread and its result
                            // code goes to installFinish.
                            int resultCode = installer.normalInstallApk(RestoreConfirmActivity.this, apk);
                            installFinish(resultCode);
                        }
                    }).start();
                }else{
                    isInstalling = false;
                    showToast(getString(R.string.app_recommend_duplicated));
                    appAdatper.notifyDataSetChanged();
                }
            } else {
                isInstalling = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            isInstalling = false;
            showToast(getString(R.string.app_installed_apk_invalid_fail));
            appAdatper.notifyDataSetChanged();
        }
    }

    protected void installFinish(final int resultCode) {
        // installFinish is called from the worker thread, so the flag change, toast and list
        // redraw are moved to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                isInstalling = false;
                // Four result codes each show a matching toast, any other code shows nothing, and
                // the list is redrawn in every case.
                switch (resultCode) {
                case 1:
                    showToast(getString(R.string.app_installed_success));
                    break;

                case -2:
                    showToast(getString(R.string.app_installed_apk_invalid_fail));
                    break;
                case -4:
                    showToast(getString(R.string.app_installed_insufficient_storage_fail));
                    break;
                case -13:
                    showToast(getString(R.string.app_recommend_duplicated));
                    break;
                default:
                    break;
                }
                appAdatper.notifyDataSetChanged();
            }
        });
    }
    
    @Override
    protected void showListView() {
        super.showListView();
        initBottom();
    }
    @Override
    protected Date getTime(){
        return new Date();
    }
    @Override
    protected void setTimeBarText(){
        // getTime returns the current moment, so the bar shows the time the text was set, not a
        // backup time.
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        timeBar.setText(getString(R.string.restore_time) + sdf.format(getTime()));
    }

    @Override
    protected void initFileNames() {
        itemMessage = (FileReadFinishMessage) getIntent().getSerializableExtra("itemMessage");
        if (itemMessage != null) {
            // The array order is contacts, SMS, call log, MMS, calendar, apps. If itemMessage is
            // null the array is not set here.
            fileNames = new String[6];
            fileNames[0] = itemMessage.getContactFileName();
            fileNames[1] = itemMessage.getSMSFileName();
            fileNames[2] = itemMessage.getCalllogFileName();
            fileNames[3] = itemMessage.getMmsFileName();
            fileNames[4] = itemMessage.getCalendarFileName();
            fileNames[5] = itemMessage.getAppFileName();
        }
    }

    @Override
    protected void initBottom() {
        // The bottom bar is hidden only when all six file names are empty. Otherwise it keeps
        // whatever state the base class gave it.
        if(TextUtils.isEmpty(fileNames[0])&&TextUtils.isEmpty(fileNames[1])
                && TextUtils.isEmpty(fileNames[2]) && TextUtils.isEmpty(fileNames[3])
                && TextUtils.isEmpty(fileNames[4]) && TextUtils.isEmpty(fileNames[5])){
            showBottomLayout(false);
        }
    }
    @Override
    protected int getOperationType() {
        return 2;
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 10) {
            appAdatper.notifyDataSetChanged();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
    
    @Override
    protected boolean isSelfTask() {
        // Counts the running SD-card task as this screen's own only when its operation type equals
        // the 2 returned by getOperationType.
        return SdcardTaskHolderManager.getSdcardTaskHolder().getOpType() == 2;
    }
    
    @Override
    protected void onResume(){
        super.onResume();
        if(appAdatper!=null){
            appAdatper.notifyDataSetChanged();
        }
    }

    @Override
    protected void initFinishedTitle() {
    }
    @Override
    protected void initTopBar() {
        setTitle(R.string.sdcard_restore);
    }
    @Override
    protected CharSequence getBottomText() {
        return getString(R.string.restore_start);
    }
    @Override
    protected void reaperRecordClickEvent(boolean[] hasCheckeds,int result) {
        if(hasCheckeds!=null){
            if(hasCheckeds[0])
                trackClickEvent("V1_CONTACT_SDCARD_RESTORE_ONEKEY_CLICK",result);
            if(hasCheckeds[1])
                trackClickEvent("V1_SMS_SDCARD_RESTORE_ONEKEY_CLICK",result);
            if(hasCheckeds[2])
                trackClickEvent("V1_CALLLOG_SDCARD_RESTORE_ONEKEY_CLICK",result);
            if(hasCheckeds[3])
                trackClickEvent("V1_MMS_SDCARD_RESTORE_ONEKEY_CLICK",result);
            if(hasCheckeds[4])
                trackClickEvent("V1_CALENDAR_SDCARD_RESTORE_ONEKEY_CLICK",result);
            if(hasCheckeds[5])
                trackClickEvent("V1_APP_SDCARD_RESTORE_ONEKEY_CLICK",result);
            
            if(hasCheckeds[6]){//appData
                trackClickEvent("V1_APP_DATA_SDCARD_RESTORE_ONEKEY_CLICK",result);
            }
        }
    }
}
