/*
 * SD card one-key backup screen built on OnekeyTaskActivity. onCreate asks for root when AppUtil's
 * memory check passes. getAppList then shows a warning dialog and an expandable list whose adapter
 * starts with no apps. doStartTask turns the checked groups and their local counts into a summary
 * string, sends it to V5TraceEx, and hands over to the base class. Per-task result text is built
 * in updateOperationMsg and appended to the inherited flag. The dialog's positive button leads,
 * after a login check, to the cloud one-key backup screen.
 */
package com.lenovo.leos.cloud.sync.sdcard.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.base.lib.LogHelper;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.LocalAppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.root.RootUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.AppUtil;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.authenticator.LoginAuthenticator;
import com.lenovo.leos.cloud.sync.common.task.vo.TaskInfo;
import com.lenovo.leos.cloud.sync.common.util.DialogUtil;
import com.lenovo.leos.cloud.sync.common.util.RUtil;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.sync.onekey.activity.CloudOnekeyBackupActivity;
import com.lenovo.leos.cloud.sync.sdcard.adapter.SDcardAppBackupExpandableAdatper;
import com.lenovo.leos.cloud.sync.sdcard.manager.SdcardTaskHolderManager;
import com.lenovo.leos.cloud.v5track.V5TraceEx;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class OnekeyBackupActivity extends OnekeyTaskActivity {
    /**
     * Only BUTTON_POSITIVE acts. A successful login check opens CloudOnekeyBackupActivity, sets
     * result 11 and finishes this screen. An unreachable server shows a long network toast, and a
     * failed login does nothing.
     */
    private DialogInterface.OnClickListener onDlgClickListner = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    LoginAuthenticator authenticator = new LoginAuthenticator(OnekeyBackupActivity.this);
                    authenticator.hasLogin("contact.cloud.sync.example", new LoginAuthenticator.Callback() {
                        @Override
                        public void onSuccess(String username, String newServer) {
                            final Intent intent = new Intent(OnekeyBackupActivity.this
                                    , CloudOnekeyBackupActivity.class);
                            startActivity(intent);
                            // setResult is called before finish() so that the caller receives 11.
                            setResult(11);
                            finish();
                        }

                        @Override
                        public void onFail(int reason, String message) {
                        }

                        @Override
                        public void onServerUnReachable() {
                            ToastUtil.showMessage(OnekeyBackupActivity.this, R.string.net_not_connect, Toast.LENGTH_LONG);
                        }
                    });
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 请求root
        if (AppUtil.checkMemorySize()) {
            RootUtils.getInstance().initRoot();
        }
    }

    @Override
    protected void getAppList() {
        // Without enough space, the no-space layout is shown and the method returns before the
        // dialog, the adapter or the list setup.
        if (!AppUtil.checkMemorySize()) {
            showNoneEnoughSpaceLayout();
            return;
        }
        showWarnningDialog();
        // Both app lists start empty; groups 5 and 6 fill them on click through reloadApp and
        // reloadAppData.
        List<LocalAppInfo> app1 = Collections.emptyList();
        List<LocalAppInfo> app2 = Collections.emptyList();

        appAdatper = new SDcardAppBackupExpandableAdatper(this, app1, app2);
        appList.setAdapter(appAdatper);
        appList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                boolean response = false;
                // Returning true for a disabled group consumes the click, so the list neither
                // expands it nor passes it on.
                if(!((SDcardAppBackupExpandableAdatper) appAdatper).isEnable(groupPosition))
                    return true;
                // Groups 0 to 4 toggle through the adapter. Returning false lets
                // ExpandableListView run its default expand or collapse for groups 0 to 6.
                if (groupPosition < 5) {
                    appAdatper.onGroupClick(v);
                }
                if (groupPosition == 5) {
                    ((SDcardAppBackupExpandableAdatper) appAdatper).reloadApp();
                }
                if (groupPosition == 6) {
                    ((SDcardAppBackupExpandableAdatper) appAdatper).reloadAppData();
                }
                return response;
            }
        });
        showListView();
        findBackupLocation(false);
    }

    @Override
    protected void onCreateBody(Bundle savedInstanceState) {
        super.onCreateBody(savedInstanceState);
        mContext = this;
        // Reload all thirdparty package dir
        AppUtil.updateAppDataDir(this);
    }

    protected void showWarnningDialog() {
        DialogUtil.showTipDialog(this, RUtil.getString(R.string.dialog_coutesy_reminder),
                RUtil.getString(R.string.backup_sdcard_warning),
                19,
                RUtil.getString(R.string.dialog_backup_text),
                RUtil.getString(R.string.dialog_notice_i_know),
                false,
                onDlgClickListner,
                false);
    }

    @Override
    protected boolean isSelfTask() {
        // The running SD card task belongs to this screen only when the holder's op type is 1, the
        // same value getOperationType returns.
        return SdcardTaskHolderManager.getSdcardTaskHolder().getOpType() == 1;
    }

    @Override
    protected Date getTime() {
        return new Date();
    }

    @Override
    protected void setTimeBarText() {
        // The pattern shows date and time to the minute, with no seconds.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        timeBar.setText(getString(R.string.backup_time) + sdf.format(getTime()));
    }

    @Override
    protected void initFileNames() {
        fileNames = new String[]{"0", "0", "0", "0", "0", "0"};
    }

    @Override
    protected void updateOperationMsg(TaskInfo info, TextView taskOperText) {
        // Starts from the added-count text. For contacts (type 0) with local merges, the merge
        // text is appended and the last character of the combined string is cut. For type 12,
        // otherCountOfAdd replaces the count, and the failure text is used when it is 0.
        String succesText = getString(R.string.backup_info_in_sdcard, info.countOfAdd);

        if (info.taskType == 0 && info.countOfLocalMerge > 0) {
            succesText = succesText + "," + getString(R.string.tip_auto_backup_contact_success_desc_local_merge, info.countOfLocalMerge);
            succesText = succesText.substring(0, succesText.length() - 1);
        } else if(info.taskType == 12) {
            if(info.otherCountOfAdd > 0) {
                succesText = getString(R.string.backup_info_in_sdcard, info.otherCountOfAdd);
            } else {
                succesText = getString(R.string.backup_failed_info_in_sdcard);
            }
        }
        taskOperText.setText(succesText);
        // Each call appends ";" and this task's message to flag, so results build up in call
        // order.
        flag+= ";" + taskOperText.getText();
    }

    @Override
    protected void initFinishedTitle() {
    }

    @Override
    protected void initTopBar() {
        setTitle(R.string.sdcard_backup);
    }

    @Override
    protected CharSequence getBottomText() {
        return getString(R.string.backup_start);
    }

    @Override
    public void doStartTask() {
        // Summary keys follow the order contact, sms, calllog, app, calendar, using check slots 0,
        // 1, 2, 5 and 4. If contacts and apps are checked with 120 contacts and 3 selected apps,
        // the result is "Addressbook:120;app:3;".
        StringBuilder sb = new StringBuilder("");
        String contactNumber = ((SDcardAppBackupExpandableAdatper)appAdatper).getContactLocalNumber();
        String smsNumber = ((SDcardAppBackupExpandableAdatper)appAdatper).getSmsLocalNumber();
        String caollogNumber = ((SDcardAppBackupExpandableAdatper)appAdatper).getCalllogLocalNumber();
        // The app count is the size of the adapter's selected apps-and-data list, not an
        // installed-app count.
        String appNumber = (appAdatper.getSelectedAppAndData().size()) + "";
        String calendarNumber = ((SDcardAppBackupExpandableAdatper)appAdatper).getCalendarLocalNumber()+ "";
        boolean[] hasCheckeds = getAdapterChecked();
        LogHelper.d("hasCheckeds.length=" + hasCheckeds.length);
        if (hasCheckeds[0]) {
            sb.append("Addressbook:").append(contactNumber).append(";");
        }
        if (hasCheckeds[1]) {
            sb.append("Message:").append(smsNumber).append(";");
        }
        if(hasCheckeds[2]) {
            sb.append("CallLogs:").append(caollogNumber).append(";");
        }
        if(hasCheckeds[5]) {
            sb.append("app:").append(appNumber).append(";");
        }
        if (hasCheckeds[4]) {
            sb.append("calend:").append(calendarNumber).append(";");
        }
        // The summary is stored in the inherited taskInfo field before super.doStartTask() runs.
        taskInfo = sb.toString();
        V5TraceEx.INSTANCE.clickEventPage("SDcard", "Up", null, sb.toString(), null);
        super.doStartTask();
    }

    @Override
    protected void reaperRecordClickEvent(boolean[] num, int operationResult) {
        // A null array records nothing. Otherwise each true slot from 0 to 4 fires its own event,
        // and slots 5 and 6 share one event, with the app-data name chosen when slot 6 is set. The
        // array must have at least 7 entries.
        if (num == null)
            return;
        if (num[0])
            trackClickEvent("V1_CONTACT_SDCARD_BACKUP_ONEKEY_CLICK", operationResult);
        if (num[1])
            trackClickEvent("V1_SMS_SDCARD_BACKUP_ONEKEY_CLICK", operationResult);
        if (num[2])
            trackClickEvent("V1_CALLLOG_SDCARD_BACKUP_ONEKEY_CLICK", operationResult);
        if (num[3])
            trackClickEvent("V1_MMS_SDCARD_BACKUP_ONEKEY_CLICK", operationResult);
        if (num[4])
            trackClickEvent("V1_CALENDAR_SDCARD_BACKUP_ONEKEY_CLICK", operationResult);
        if (num[5] || num[6])
            trackClickEvent(num[6] ? "V1_APP_DATA_SDCARD_BACKUP_ONEKEY_CLICK" : "V1_APP_SDCARD_BACKUP_ONEKEY_CLICK", operationResult);
    }

    @Override
    protected int getOperationType() {
        // 1 is the op type that isSelfTask compares against.
        return 1;
    }
}
