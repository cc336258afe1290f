/*
 * Drives the app's main screen: a pager of five feature pages (photo, app, contact, SMS, box) that
 * the bottom radio buttons and a sliding tab cursor keep in step. Sync buttons post messages to
 * syncExecuteHandler, which records a task type and module in inherited fields and calls
 * startTask, except the contact buttons, which go through their own login path. A contact sync
 * runs as login check, then a server reachability test on a worker thread, then the sync drawer
 * opens, then TaskHoldersManager.init and start. When the task raises a sync-rule problem, its
 * worker thread blocks on the volatile isChecked flag until a UI-thread dialog saves the user's
 * choice. SyncProgressListener sends progress and finish callbacks through a Handler that switches
 * the drawer between its progress, finished and error views. onCreate must build the pages before
 * the cursor, labels and drawer, and it reads the static default_action only after initDefaultItem
 * has filled it from the intent.
 */
package com.lenovo.leos.cloud.sync.common.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.leos.cloud.lcp.common.ProblemResolver;
import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.app.data.util.RootUtils;
import com.lenovo.leos.cloud.sync.app.utils.Networks;
import com.lenovo.leos.cloud.sync.calllog.task.taskholder.CalllogTaskHolder;
import com.lenovo.leos.cloud.sync.common.activity.taskrel.TaskHoldersManager;
import com.lenovo.leos.cloud.sync.common.authenticator.LoginAuthenticator;
import com.lenovo.leos.cloud.sync.common.auto.AppInitWork;
import com.lenovo.leos.cloud.sync.common.compnent.MainTopBar;
import com.lenovo.leos.cloud.sync.common.compnent.MultiDirectionSlidingDrawer;
import com.lenovo.leos.cloud.sync.common.compnent.SyncButton;
import com.lenovo.leos.cloud.sync.common.task.ParentTaskHolderAbs;
import com.lenovo.leos.cloud.sync.common.task.ProgressableTask;
import com.lenovo.leos.cloud.sync.common.task.TaskHolder;
import com.lenovo.leos.cloud.lcp.task.TaskStatusManager.TaskStatus;
import com.lenovo.leos.cloud.sync.common.util.AppManagerUtil;
import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil;
import com.lenovo.leos.cloud.sync.common.util.DeviceUtil;
import com.lenovo.leos.cloud.sync.common.util.OperationEnableTimer;
import com.lenovo.leos.cloud.sync.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.common.util.ServerAppConfig;
import com.lenovo.leos.cloud.sync.common.util.SettingTools;
import com.lenovo.leos.cloud.sync.common.util.SimCardUtil;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.common.util.VersionUpdateUtil;
import com.lenovo.leos.cloud.sync.common.util.WakeLockUtil;
import com.lenovo.leos.cloud.sync.common.view.CustomViewPager;
import com.lenovo.leos.cloud.sync.common.view.Dialogs;
import com.lenovo.leos.cloud.sync.common.view.OperationSelectDialog;
import com.lenovo.leos.cloud.sync.common.view.SyncErrorView;
import com.lenovo.leos.cloud.sync.common.view.SyncProgressFinishView;
import com.lenovo.leos.cloud.sync.common.view.SyncProgressView;
import com.lenovo.leos.cloud.sync.common.view.SyncSettingDialog;
import com.lenovo.leos.cloud.sync.common.view.SyncSlidingDrawer;
import com.lenovo.leos.cloud.sync.common.view.WifiDialog;
import com.lenovo.leos.cloud.sync.contact.activity.ContactPreviewActivity;
import com.lenovo.leos.cloud.sync.contact.activity.ContactRevertActivity;
import com.lenovo.leos.cloud.sync.contact.task.builder.ContactSyncMessageBuilder;
import com.lenovo.leos.cloud.sync.contact.task.taskholder.ContactSyncTaskHolder;
import com.lenovo.leos.cloud.sync.contact.util.ContactUtil;
import com.lenovo.leos.cloud.sync.onekey.holder.OnekeyTaskStatus;
import com.lenovo.leos.cloud.sync.photo.activity.CloudGridActivity;
import com.viewpagerindicator.TitlePageIndicator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Several fields used below (taskTypeValue, taskModuleValue, loginAuthenticator, _mainTopBar,
 * statisticsData, progressDialog, the contact and SMS number labels) are not declared in this
 * class, so they are inherited from SingleTaskActivity or one of its ancestors, as are startTask,
 * execute, fillSyncButton and checkExistsAutoTask.
 */
public class MainActivity2 extends SingleTaskActivity {
    private static final String TAG = "MainActivity2";
    /**
     * Intent extra key that getDefaultItemId copies into the static default_action, which is -1
     * when absent. onCreate auto-starts a contact sync when the value is 1 or 2 and shows the main
     * notify flow otherwise.
     */
    public static final String DEFAULT_ACTION = "default_action";
    /**
     * Used both as an intent extra key and as a SettingTools key. The intent value wins, and
     * initDefaultItem deletes the stored value once it has been applied.
     */
    public static final String DEFAULT_ITEM = "DEFAULT_ITEM";
    /**
     * Read into bShowFinishDlg with a default of true. When false, onBackPressed skips the exit
     * dialog and falls back to the normal back behaviour.
     */
    public static final String IS_SHOW_FINISH_DLG = "isShowFinishDlg";
    /**
     * Pager indices. They must match the order in which initListViews adds pages to listViews:
     * photo 0, app 1, contact 2, SMS 3, box 4. DEFAULT_PAGER shares the value 0 with PHOTO_PAGER.
     */
    public static final int PHOTO_PAGER = 0;
    public static final int APP_PAGER = 1;
    public static final int DEFAULT_PAGER = 0;
    public static final int CONTACT_PAGER = 2;
    public static final int SMS_PAGER = 3;
    public static final int BOX_PAGER = 4;
    /**
     * Request code for ContactPreviewActivity. A RESULT_OK reply to it starts a contact sync in
     * onActivityResult, unless an automatic contact task already exists.
     */
    public static final int CONTACT_PREVIEW_REQUSET_CODE = 99;
    /**
     * Managed-dialog id. onCreateDialog builds a WifiDialog for it, and onPrepareDialog
     * deliberately skips the super call for it.
     */
    public static final int WIFI_DIALOG = 33;
    /**
     * Managed-dialog id for the operation-select dialog. It is rebuilt on every show by
     * initPreselectDialog from the current taskModuleValue.
     */
    public static final int DIALOG_PRESELECT = 8; // 备份联系人/短信 选择项目

    /**
     * Static reference to the latest created instance, assigned first thing in onCreate.
     * Listeners, login callbacks and the task resolver use it for toasts, dialogs, intents and
     * settings.
     */
    private static MainActivity2 context = null;
    /**
     * Handshake flag between threads. The task's worker thread polls it in waitUserChecked, and
     * the UI-thread list listeners set it to true after saving the chosen rule.
     * SyncProgressListener.onFinish resets it to false for the next run, and onDestroy forces it
     * true so a blocked worker can leave its loop.
     */
    private volatile boolean isChecked = false;
    private boolean isSyncDialogShow = false;
    /**
     * Static so the value set by getDefaultItemId survives until onCreate's branch reads it. It
     * stays -1 when the intent carries no DEFAULT_ACTION extra.
     */
    private static int default_action = -1;
    /**
     * Also static and written only by getDefaultItemId. It decides whether a back press at the top
     * level opens the exit dialog.
     */
    private static boolean bShowFinishDlg = true;
    private RadioGroup navigationGroup;

    protected TextView appLocalNumberLabel;
    protected TextView appCloudNumberLabel;
    protected TextView docLocalNumberLabel;
    protected TextView docCloudNumberLabel;
    protected TextView mmsLocalNumberLabel;
    protected TextView mmsCloudNumberLabel;
    protected TextView photoLocalNumberLabel;
    protected TextView photoCloudNumberLabel;
    private LinearLayout contactLocalNumberChangeLabelBar;
    private LinearLayout contactCloudNumberChangeLabelBar;
    private SyncSlidingDrawer syncSlidingDrawer;
    private SyncProgressView syncProgressView;
    private SyncProgressFinishView syncProgressFinishView;
    private SyncErrorView syncErrorView;
    private ViewGroup menuBottomBar;

    /**
     * cancelTask cancels this task when it is non-null and otherwise does nothing.
     */
    private ProgressableTask syncTask;

    private TextView onekeyContactLocalText;
    private TextView onekeyContactCloudText;
    private TextView onekeySMSCloudText;
    private TextView onekeySMSLocalText;
    private TextView onekeyCallLogCloudText;
    private TextView onekeyCallLogLocalText;
    private TextView onekeyPicCloudText;
    private TextView onekeyPicLocalText;
    private TextView onekeyAppCloudText;
    private TextView onekeyAppLocalText;

    /**
     * Paging is switched off (setCanScroll(false)) while the sync drawer or its error view is
     * shown, and closeSyncDrawer switches it back on.
     */
    private CustomViewPager viewPager;
    private CustomViewPager morePager;
    /**
     * Holds the pager's pages. A page's index in this list is the pager position used by the
     * *_PAGER constants, the tab cursor and pagerMap.
     */
    private List<View> listViews;
    /**
     * Assigned in initSyncButton from the app page and shown or hidden by RootTask once its root
     * check finishes.
     */
    private RelativeLayout rootTipLayout;

    private View contactRootView;
    private View smsRootView;
    private View appRootView;
    private View photoRootView;
    private View boxRootView;
    private View onKeyRootView;
    private View moreRootView;
    private SyncButton backupSmsBtn;
    private SyncButton restoreSmsBtn;
    private SyncButton operateSmsBtn;
    private SyncButton syncContactBtn;
    private SyncButton backupPhotoBtn;
    private SyncButton restorePhotoBtn;
    private SyncButton checkPhotoBtn;
    private SyncButton backupAppBtn;
    private SyncButton restoreAppBtn;
    private SyncButton operateAppBtn;
    private SyncButton onKeyBackupBtn;
    private SyncButton onKeyRestoreBtn;
    private SyncButton revertContactBtn;
    private ImageView cursor;

    private LinearLayout updateLayout;
    private LinearLayout exitLayout;

    private ImageView exitAdvImageView;

    /**
     * Built once in initExitDialog and reused by showExitDiolg. onClickEvent compares clicked
     * views against the layouts taken from it.
     */
    private Dialog exitdDialog;
    private TabCursor tabCursor;
    /**
     * Set true by getStatusDiscription when progress state 8 arrives, after which states 10 to 12
     * read as syncing. contactSyncStart clears it so every run starts with the checking text.
     */
    private boolean isMock;

    /**
     * Created lazily by checkAndSettingAutoSyncParam and reused, so the auto-sync setting dialog
     * is never shown twice at once.
     */
    private SyncSettingDialog dlg;

    protected OperationSelectDialog firstSelectDialog;
    /**
     * Created on the UI thread inside the resolver. Whichever list listener fires dismisses it
     * after saving the chosen rule.
     */
    private Dialogs.SyncListItemDialog syncListItemDialog;

    /**
     * Central dispatcher for SyncButton clicks: msg.what is the button's view id. The contact
     * buttons return early after their own login flows; the other buttons set taskTypeValue and
     * taskModuleValue and reach startTask at the end. Because it is created during construction on
     * the UI thread, it runs on the main looper.
     */
    private Handler syncExecuteHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            int id = msg.what;
            // checkExistsAutoTask(0) returning true means an automatic contact task is already
            // present, so the click does nothing further.
            if (id == R.id.syncContactBtn) {
                if (!checkExistsAutoTask(0)) {
                    onContactSyncButtonClick();

                    ReaperUtil.trackUserAction("contactSyncBtn", "contactMain");
                }
                return;

            } else if (id == R.id.revertContactBtn) {
                // The revert button needs a valid login for the contact realm before it opens
                // ContactRevertActivity. On failure, processAuthFail handles the error code, and
                // an unreachable server produces a toast.
                if (!checkExistsAutoTask(0)) {
                    loginAuthenticator.hasLogin("contact.cloud.example", new LoginAuthenticator.Callback() {

                        @Override
                        public void onSuccess(String lpsust, String realmId) {

                            startActivity(new Intent(context, ContactRevertActivity.class));
                            ReaperUtil.trackUserAction("contactRevertBtn", "contactMain");
                            MainActivity2.this.hideLoginLoadingDialog();
                        }

                        @Override
                        public void onFail(int errCode, String errMsg) {
                            Log.e("AbstractSyncActivity", "errorCode:" + errCode);
                            Log.e("AbstractSyncActivity", "errorMessage:" + errMsg);
                            processAuthFail(errCode, errMsg);
                            hideLoginLoadingDialog();
                        }

                        @Override
                        public void onServerUnReachable() {
                            MainActivity2.this.hideLoginLoadingDialog();
                            Toast.makeText(context, R.string.photo_network_failure, Toast.LENGTH_LONG).show();

                        }

                    });

                }
                return;

            } else if (id == R.id.backupAppBtn) {
                // App page buttons all use module 3, with type 1, 2, 4 or 0 depending on the
                // button. The values stay in the fields after startTask, where initPreselectDialog
                // can read them later.
                taskTypeValue = 1;
                taskModuleValue = 3;
                ReaperUtil.trackUserAction("appBackupButton", "appMain");

            } else if (id == R.id.restoreAppBtn) {
                taskTypeValue = 2;
                taskModuleValue = 3;
                ReaperUtil.trackUserAction("appRestoreButton", "appMain");

            } else if (id == R.id.operateAppBtn) {
                taskTypeValue = 4;
                taskModuleValue = 3;
                ReaperUtil.trackUserAction("appOperateBtn", "appMain");

            } else if (id == R.id.recommendAppBtn) {
                taskTypeValue = 0;
                taskModuleValue = 3;
                ReaperUtil.trackUserAction("appRecommendButton", "appMain");

            } else if (id == R.id.backupPhotoBtn) {
                // Photo page buttons use module 4 with type 1, 0 or 2, each also logging a user
                // action with ReaperUtil.
                taskTypeValue = 1;
                taskModuleValue = 4;
                ReaperUtil.trackUserAction("photoBackupBtn", "photoMain");

            } else if (id == R.id.checkPhotoBtn) {
                ReaperUtil.trackUserAction("photoCloudBtn", "photoMain");
                taskTypeValue = 0;
                taskModuleValue = 4;

            } else if (id == R.id.restorePhotoBtn) {
                ReaperUtil.trackUserAction("photoRestoreBtn", "photoMain");
                taskTypeValue = 2;
                taskModuleValue = 4;

            } else if (id == R.id.backupSmsBtn) {
                // SMS backup and restore first check for an automatic SMS task (argument 1). If
                // one exists they return before startTask, so the stored type and module stay
                // unchanged.
                if (!checkExistsAutoTask(1)) {
                    ReaperUtil.trackUserAction("smsBackupBtn", "smsMain");
                    taskTypeValue = 1;
                    taskModuleValue = 1;
                } else {
                    return;
                }

            } else if (id == R.id.restoreSmsBtn) {
                if (!checkExistsAutoTask(1)) {
                    ReaperUtil.trackUserAction("smsRestoreBtn", "smsMain");
                    taskTypeValue = 2;
                    taskModuleValue = 1;
                } else {
                    return;
                }

            } else if (id == R.id.operateSmsBtn) {
                // SMS operate sets type 4 and module 1 with no automatic-task check.
                ReaperUtil.trackUserAction("smsOperateBtn", "smsMain");
                taskTypeValue = 4;
                taskModuleValue = 1;

            } else if (id == R.id.backup_btn) {
                // The generic backup and restore buttons take their module from msg.arg1, which
                // the sender supplies, instead of a fixed value.
                ReaperUtil.trackUserAction("docBackupBtn", "docMain");
                taskTypeValue = 1;
                taskModuleValue = msg.arg1;

            } else if (id == R.id.restore_btn) {
                ReaperUtil.trackUserAction("docRestoreBtn", "docMain");
                taskTypeValue = 2;
                taskModuleValue = msg.arg1;
            }

      // Starts the task with the field values just set. These are fields rather than locals, so
      // they are also what the preselect dialog title and later code see.
      startTask(taskTypeValue, taskModuleValue);
        }

    };

    /**
     * Starts the two-way contact sync with type 1 and module 11, installing a resolver that
     * answers the task's questions on the UI thread. It is called once the sync drawer has opened,
     * or from the error view's refresh button.
     */
    private void contactSyncStart() {
        isMock = false;// 清空上次状态
        taskTypeValue = 1;
        taskModuleValue = 11;
        // init has to run before start, since start launches the holder that init prepared for
        // this type and module.
        TaskHoldersManager.init(taskTypeValue, taskModuleValue);

        // resolve blocks the calling thread in waitUserChecked until the user answers, so the task
        // must call it off the UI thread. On the UI thread, runOnUiThread would run the dialog
        // code at once and the loop would then keep clicks from ever setting isChecked.
        ProblemResolver contactProblem = new ProblemResolver() {

            @Override
            public Object resolve(String problemName, Map<String, Object> problmenContext) {
                // A general sync-rule question produces a three-choice dialog whose answer
                // SyncListItemClickListener saves.
                if (problemName.equals("problemSyncRule")) {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            syncListItemDialog = Dialogs.createSyncListItemDialog(context);
                            syncListItemDialog.setTitle(R.string.sync_contact_title);
                            syncListItemDialog.setOnItemClickListener(new SyncListItemClickListener());
                            syncListItemDialog.setCancelable(false);
                            syncListItemDialog.show();
                            isSyncDialogShow = true;
                        }
                    });

                    // The choice reaches the task only through the saved CONTACT_SYNC_RULE
                    // setting: after the wait, resolve falls through and returns null.
                    waitUserChecked();

                } else if (problemName.equals("problemSyncEuleLocalEmpty")) {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            syncListItemDialog = Dialogs.createLocalBlankSyncListItemDialog(context);
                            syncListItemDialog.setTitle(R.string.sync_contact_title);
                            syncListItemDialog.setOnItemClickListener(new SyncListItemLocalClickListener());
                            syncListItemDialog.setCancelable(false);
                            syncListItemDialog.show();
                            isSyncDialogShow = true;
                        }
                    });

                    waitUserChecked();
                } else if (problemName.equals("problemSyncEuleCloudEmpty")) {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            syncListItemDialog = Dialogs.createCloudBlankSyncListItemDialog(context);
                            syncListItemDialog.setTitle(R.string.sync_contact_title);
                            syncListItemDialog.setOnItemClickListener(new SyncListItemCloudClickListener());
                            syncListItemDialog.setCancelable(false);
                            syncListItemDialog.show();
                            isSyncDialogShow = true;
                        }
                    });
                    waitUserChecked();
                } else if (problemName.equals("problemSyncContactPhoto")) {
                    // 提供联系人头像默认同步的设置值
                    return SettingTools.readBoolean(context, "AUTO_CONTACT_PHOTO", true);
                }

                // Reached after every dialog case and for any unknown problem name. The
                // problemSyncContactPhoto case returns earlier with the stored AUTO_CONTACT_PHOTO
                // flag (default true) and shows no dialog.
                return null;
            }

            // 轮询等待用户在对话框中做出选择
            private void waitUserChecked() {
                // Checks the flag every 2 seconds, so the task goes on up to 2 s after the choice.
                // An interrupt is logged and the loop keeps waiting, since only isChecked ends it.
                while (!isChecked) {
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        };

        // Passes the application context rather than the activity, with a new listener whose
        // handler updates the drawer views of this activity.
        TaskHoldersManager.start(getApplicationContext(), new SyncProgressListener(), contactProblem);
    }

    /**
     * Saves a rule from the cloud-empty dialog: position 0 gives 1, position 1 gives 2, and any
     * other position leaves 0.
     */
    private class SyncListItemCloudClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
            int syncRule = 0;
            switch (position) {
            case 0:
                syncRule = 1;
                break;
            case 1:
                syncRule = 2;
                break;
            default:
                break;
            }

            // The rule is written before isChecked is set, so when the polling worker wakes the
            // setting already holds the new value.
            SettingTools.saveInt(MainActivity2.this, "CONTACT_SYNC_RULE", syncRule);

            isChecked = true;
            syncListItemDialog.dismiss();

        }
    }

    /**
     * Same mapping as the cloud-empty listener (0 gives 1, 1 gives 2, anything else 0), used for
     * the local-empty dialog.
     */
    private class SyncListItemLocalClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
            int syncRule = 0;
            switch (position) {
            case 0:
                syncRule = 1;
                break;
            case 1:
                syncRule = 2;
                break;
            default:
                break;
            }

            SettingTools.saveInt(MainActivity2.this, "CONTACT_SYNC_RULE", syncRule);

            isChecked = true;
            syncListItemDialog.dismiss();

        }
    }

    private class SyncListItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
            // Three-choice mapping that is not positional: first item gives 1, middle item gives
            // 0, third item gives 2. For example, tapping the second row stores CONTACT_SYNC_RULE
            // = 0.
            int syncRule = 0;
            switch (position) {
            case 0:
                syncRule = 1;
                break;
            case 1:
                syncRule = 0;
                break;
            case 2:
                syncRule = 2;
                break;
            default:
                break;
            }

            SettingTools.saveInt(MainActivity2.this, "CONTACT_SYNC_RULE", syncRule);

            isChecked = true;
            syncListItemDialog.dismiss();
        }
    }

    /**
     * Entry point for a user-started contact sync: loading dialog, login check, background
     * reachability test, then the drawer opens and contactSyncStart runs. Each failure path hides
     * the loading dialog so it cannot stay on screen.
     */
    private void onContactSyncButtonClick() {
        showLoginLoadingDialog(R.string.loading_dialog_text);
        ReaperUtil.trackUserAction("contactSyncStart", "contactMain");
        loginAuthenticator.hasLogin("contact.cloud.example", new LoginAuthenticator.Callback() {

            @Override
            public void onSuccess(String lpsust, String realmId) {
                // checkNetWorkConnected hides the loading dialog itself and shows its own toast
                // when the server is unreachable, so this callback runs only on success.
                checkNetWorkConnected(new NetWorkConnectedCallBack() {

                    @Override
                    public void callBack() {
                        MainActivity2.this.hideLoginLoadingDialog();
                        // contactSyncStart is passed as the drawer's open listener, so the task
                        // begins only after the drawer reports it has opened.
                        showSyncDrawer(true, new MultiDirectionSlidingDrawer.OnDrawerOpenListener() {
                            @Override
                            public void onDrawerOpened() {
                                contactSyncStart();
                            }
                        });
                    }
                });

            }

            @Override
            public void onFail(int errCode, String errMsg) {
                Log.e("AbstractSyncActivity", "errorCode:" + errCode);
                Log.e("AbstractSyncActivity", "errorMessage:" + errMsg);
                processAuthFail(errCode, errMsg);
                MainActivity2.this.hideLoginLoadingDialog();
            }

            @Override
            public void onServerUnReachable() {
                MainActivity2.this.hideLoginLoadingDialog();
                Toast.makeText(context, R.string.photo_network_failure, Toast.LENGTH_LONG).show();
            }
        });

    }

    /**
     * The page objects handed to the pager are the views themselves, which is why isViewFromObject
     * is an identity comparison.
     */
    public class ViewPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return listViews.size();
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            return arg0 == arg1;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Pages are only detached here. listViews keeps the same view instances, so a page
            // shows its previous state when it is instantiated again.
            container.removeView(listViews.get(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Each time a page is attached, its two repeating background images are fixed again
            // before the view is returned as the page key.
            container.addView(listViews.get(position));
            getWaveShape(position);
            return listViews.get(position);
        }

        // 增加设置可重复背景图的代码
        private void getWaveShape(int postion) {

            // Not every page contains these ids; when a lookup returns null the image is skipped.
            ImageView bgSmooth = (ImageView) listViews.get(postion).findViewById(R.id.mainTopBarSawtooth);
            ImageView bgLine = (ImageView) listViews.get(postion).findViewById(R.id.headerSub2);
            if (bgSmooth != null) {
                fixBackgroundRepeat(bgSmooth);
            }

            if (bgLine != null) {
                fixBackgroundRepeat(bgLine);

            }

        }
    }

    protected void cancelTask() {
        if (syncTask != null)
            syncTask.cancel();
    }

    /**
     * Contact sync started without a button press. It needs a network, switches to the contact
     * page, records type 1 and module 0, and refuses with a toast while a task with those values
     * is running.
     */
    protected void autoStartContactSync() {
        if (!Utility.isNetworkConnected(this)) {
            Utility.getNetDialog(this).show();
            return;
        }
        setCurrentItem(CONTACT_PAGER, false);
        taskTypeValue = 1;
        taskModuleValue = 0;

        if (!canRunning(taskTypeValue, taskModuleValue)) {
            Toast.makeText(this, getString(R.string.task_state_runing_message), Toast.LENGTH_SHORT).show();
        } else {
            // Disables operations through OperationEnableTimer, which also makes
            // ContactPreviewClickListener ignore clicks until the timer allows them again.
            OperationEnableTimer.disableOperation();
            // With a ready SIM but no ready account, it first registers or logs in automatically;
            // otherwise it goes straight to the normal login-checked path.
            if (SimCardUtil.isSimReady(getApplicationContext())
                    && !loginAuthenticator.isAccountReady()) {
                autoLoginAndExecute();
            } else {
                onContactSyncButtonClick();
            }
        }

    }

    @Override
    protected void autoLoginAndExecute() {
        // Holds a wake lock while the automatic registration and login run and releases it in each
        // of the three callbacks. Each outcome is tracked with a code (0 success, 2 failure, 3
        // unreachable) and the elapsed milliseconds.
        WakeLockUtil.acquireWakeLock(getApplicationContext());
        showLoginLoadingDialog(R.string.loading_dialog_text_login);
        final long start = System.currentTimeMillis();
        loginAuthenticator.autoRegisterAndLogin("contact.cloud.example", new LoginAuthenticator.Callback() {

            @Override
            public void onSuccess(String lpsust, String realmId) {
                MainActivity2.this.hideLoginLoadingDialog();
                WakeLockUtil.releaseWakeLock();

                onContactSyncButtonClick();

                ReaperUtil.setParam(1, "userName", Utility.getUserName(getApplicationContext()));
                // Elapsed time is a long narrowed to int. For example, a login starting at 10 000
                // ms and ending at 11 234 ms reports 1234.
                ReaperUtil.trackEvent("PCMGen", "LOGIN",
                        String.valueOf(0),
                        Long.valueOf(System.currentTimeMillis() - start).intValue());
            }

            @Override
            public void onFail(int errCode, String errMsg) {
                MainActivity2.this.hideLoginLoadingDialog();
                WakeLockUtil.releaseWakeLock();
                Log.e("AbstractSyncActivity", "errorCode:" + errCode);
                Log.e("AbstractSyncActivity", "errorMessage:" + errMsg);
                context.processAuthFail(errCode, errMsg);
                ReaperUtil.trackEvent("PCMGen", "LOGIN",
                        String.valueOf(2),
                        Long.valueOf(System.currentTimeMillis() - start).intValue());
            }

            @Override
            public void onServerUnReachable() {
                MainActivity2.this.hideLoginLoadingDialog();
                WakeLockUtil.releaseWakeLock();
                ReaperUtil.trackEvent("PCMGen", "LOGIN",
                        String.valueOf(3),
                        Long.valueOf(System.currentTimeMillis() - start).intValue());
            }
        });
    }

    /**
     * Turns the top bar's right button into a view-cloud-data button. A tap checks login, then the
     * network, then calls AppManagerUtil.requestCloud with the login token. onActivityResult calls
     * it for request code 999.
     */
    private void changeRightButtonFunction() {
        _mainTopBar.setRightButtonBackground(R.drawable.advice_commit_bg_selector);// 设置右边显示为查看云端数据
        _mainTopBar.setRightButtonText(R.string.setting_cloud_data);
        _mainTopBar.setOnClickRightListener(true, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginAuthenticator.hasLogin("", new LoginAuthenticator.Callback() {

                    @Override
                    public void onSuccess(final String lpsust, String realmId) {
                        Networks.checkNetwork(context, new Networks.NetworkCallback() {
                            @Override
                            public void onGoing() {
                                AppManagerUtil.requestCloud(context, lpsust);
                            }
                        });
                    }

                    @Override
                    public void onFail(int errCode, String errMsg) {
                        context.processAuthFail(errCode, errMsg);
                    }

                    @Override
                    public void onServerUnReachable() {
                    }
                });
            }
        });
    }

    /**
     * Posting what = 1 to updateVersionHandler lets background threads, such as the one in
     * showMainNotifyDialog, have the version check run on the UI thread.
     */
    private void runAutoVersionUpdate() {
        Message updateMsg = new Message();
        updateMsg.what = 1;
        updateVersionHandler.sendMessage(updateMsg);
    }

    @Override
    protected void setCustomContentView() {
        setContentView(R.layout.main_pager);
    }

    @Override
    protected void initMainTopBarTitle() {
        // The title text stays hidden on the main pages. changeSyncPageState shows it while the
        // drawer is open, and revertSyncPageState hides it again.
        _mainTopBar.unvisibilityText();
    }

    @Override
    protected void initRightForMainTopBar() {
        // Right button with an empty label and its own background; tapping it opens
        // SyncSettingActivity.
        _mainTopBar.setRightButtonBackground(R.drawable.main_top_bar_right_button_bg);
        _mainTopBar.setRightButtonText("");

        // 监听右上角按钮，设置监听对象。
        _mainTopBar.setOnClickRightListener(true, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity2.this, SyncSettingActivity.class));
            }
        });
    }

    @Override
    protected void initLeftForMainTopBar() {
        // 隐藏左边按钮背景图
        _mainTopBar.setLeftButtonBackground(0);

        // Left button shows the account label and icon and opens account settings through
        // SettingAccountClickListener. setAccountName later replaces the label with the user name.
        _mainTopBar.setOnClickLeftListener(true, new SettingAccountClickListener(), R.string.setting_account,
                R.drawable.account_icon_selector);

    }

    /**
     * Reopens an activity whose class name was stored under last_activity. The key is removed only
     * after startActivity succeeds, so on ClassNotFoundException it stays and the attempt repeats
     * on every onResume.
     */
    private void restoreLastActivity() {
        String clzName = SettingTools.readString(getApplicationContext(), "last_activity", null);
        if (clzName != null) {

            try {
                Intent i = new Intent(context, Class.forName(clzName));
                i.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
                startActivity(i);
                SettingTools.remove(context, "last_activity");
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: context comes first for the listeners, initViewPager inflates every page
        // before the indicator, cursor and labels look inside them, and initDefaultItem fills
        // default_action before the branch below reads it.
        super.onCreate(savedInstanceState);
        context = this;
        tryRoot();
        initMainTopBar();
        showTopBarRightButton();
        initViewPager();
        initMorePager();
        initIndicator();// 初始化页面指示器

        initTabCursor();
        initNavigationButton();
        initSyncButton();
        initStatisticsData();
        initData();
        initDefaultItem();
        // No callback, so this only toasts when the server is unreachable.
        checkNetWorkConnected(null);
        DeviceUtil.logDensity(this);
        DeviceUtil.logScreen(this);
        DeviceUtil.logScreenDip(this);
        DeviceUtil.logPx2dip(this, 10);

        AppInitWork.getInstance(getApplicationContext()).init();
        
        this.setAutoReaper(false);
        initExitDialog();
        // Runs after initSyncButton has assigned rootTipLayout, which onPostExecute shows or
        // hides.
        new RootTask().execute();

        // Only default actions 1 and 2 skip the notify dialog and start a contact sync at once; -1
        // and any other value take the notify path.
        if (default_action != 1
                && default_action != 2) {
            showMainNotifyDialog();
        } else {
            autoStartContactSync();
        }
        
        // The sync drawer is created last, which is why onPageSelected checks syncSlidingDrawer
        // for null: page changes made during initDefaultItem happen before it exists.
        initSyncDrawer();
    }

    private void tryRoot(){
        RootUtils.setGaldevioContext(this);
    }
    
    /**
     * Binds the title indicator inside moreRootView to morePager.
     */
    private void initIndicator() {
        TitlePageIndicator mIndicator = (TitlePageIndicator) moreRootView.findViewById(R.id.indicator);
        mIndicator.setViewPager(morePager);

    }

    private void initMorePager() {

    }

    @Override
    protected void initMainTopBar() {
        // Inflates the top bar layout before the title, left and right hooks run, since each of
        // them configures the inflated buttons.
        _mainTopBar = (MainTopBar) findViewById(R.id.mainTopBar);
        _mainTopBar.initInflater(R.layout.main_top_bar_nosawtooth);
        initMainTopBarTitle();
        initLeftForMainTopBar();
        initRightForMainTopBar();
    }

    /**
     * Tests server reachability on a new thread because it does network I/O. Any exception counts
     * as not connected. Both outcomes go back to the UI thread and hide the loading dialog; the
     * callback runs only on success and only when it is non-null.
     */
    private void checkNetWorkConnected(final NetWorkConnectedCallBack callBack) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean isNetWorkConnected = false;
                try {
                    isNetWorkConnected = Utility.isServerReachable(MainActivity2.this);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (!isNetWorkConnected) {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            hideLoginLoadingDialog();
                            Toast.makeText(MainActivity2.this, getResources().getString(R.string.net_not_connect),
                                    Toast.LENGTH_SHORT).show();
                        }
                    });

                } else if (callBack != null) {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            hideLoginLoadingDialog();
                            callBack.callBack();
                        }
                    });

                }
            }
        }).start();

    }

    /**
     * Selects the starting page and moves the cursor there directly, since onPageSelected cannot
     * move it before the drawer exists. Removing the stored DEFAULT_ITEM makes a later launch fall
     * back to the contact page unless the key is stored again.
     */
    private void initDefaultItem() {
        setCurrentItem(getDefaultItemId(), false);
        tabCursor.translateTo(getDefaultItemId());
        SettingTools.remove(getApplicationContext(), DEFAULT_ITEM);

    }

    /**
     * Resolves the starting page in this order: intent extra, then the stored setting (default
     * contactMain), then CONTACT_PAGER. For example, the extra SMSMAIN matches case-insensitively
     * and gives 3. It also refreshes the static bShowFinishDlg and default_action from the intent.
     */
    public int getDefaultItemId() {
        int itemId = -1;
        Intent intent = getIntent();
        if (intent != null) {
            final String itemKey = intent.getStringExtra(DEFAULT_ITEM);
            itemId = convertItemKey2Id(itemKey);

            bShowFinishDlg = intent.getBooleanExtra(IS_SHOW_FINISH_DLG, true);

            default_action = intent.getIntExtra(DEFAULT_ACTION, -1);
        }

        if (itemId == -1) {
            final String itemKey = SettingTools.readString(getApplicationContext(),
                    DEFAULT_ITEM, "contactMain");
            itemId = convertItemKey2Id(itemKey);
        }

        // Reached when the stored key is not one of the five known names, so the contact page is
        // the final fallback.
        if (itemId == -1) {
            itemId = CONTACT_PAGER;
        }

        return itemId;
    }

    /**
     * Case-insensitive match of the five page names. A null or unknown key gives -1, because
     * equalsIgnoreCase returns false for null.
     */
    private int convertItemKey2Id(String itemKey) {
        int itemId = -1;
        if ("contactMain".equalsIgnoreCase(itemKey)) {
            itemId = CONTACT_PAGER;
        } else if ("boxMain".equalsIgnoreCase(itemKey)) {
            itemId = BOX_PAGER;
        } else if ("smsMain".equalsIgnoreCase(itemKey)) {
            itemId = SMS_PAGER;
        } else if ("photoMain".equalsIgnoreCase(itemKey)) {
            itemId = PHOTO_PAGER;
        } else if ("appMain".equalsIgnoreCase(itemKey)) {
            itemId = APP_PAGER;
        }
        return itemId;
    }

    private void setCurrentItem(int defaultPage, boolean smoothScroll) {
        viewPager.setCurrentItem(defaultPage, smoothScroll);
    }

    private void initTabCursor() {
        cursor = (ImageView) findViewById(R.id.navigation_cursor);
        // The cursor is sized to listViews (five pages) and starts at position 0; initDefaultItem
        // then moves it to the real starting page.
        tabCursor = new TabCursor(this, cursor, listViews.size(), 0);
    }

    // 页面序号与统计页面名的对应关系
    Map<Integer, String> pagerMap = new HashMap<Integer, String>();
    /**
     * what = 1 runs the automatic version check and passes this handler, so the update utility can
     * post back to it. what = 2 shows the no-network dialog. Other values are ignored.
     */
    private Handler updateVersionHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case 1:
                VersionUpdateUtil.autoUpdateVersion(MainActivity2.this, updateVersionHandler);
                break;
            case 2:
                Utility.getNetDialog(MainActivity2.this).show();
                break;
            default:
                break;
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // The thread only posts work back to the UI thread, so the body runs after onResume
        // returns and after restoreLastActivity.
        new Thread(new Runnable() {

            @Override
            public void run() {

                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        int curIndex = viewPager.getCurrentItem();
                        // Pages without a pagerMap entry are tracked as onekeyMain.
                        String s = pagerMap.get(curIndex) == null ? "onekeyMain" : pagerMap.get(curIndex);
                        Intent intent = getIntent();
                        boolean combineBackupContact = SettingTools.readBoolean(context,
                                "backupContact", false);
                        // The combined contact backup runs only when both the intent extra and the
                        // stored backupContact flag are true. After a successful login check it
                        // goes through autoStartContactSync.
                        if (intent != null
                                && intent.getBooleanExtra("backupContact", false)
                                && combineBackupContact) {
                            viewPager.setCurrentItem(CONTACT_PAGER);
                            new LoginAuthenticator(MainActivity2.this).hasLogin("contact.cloud.example", new LoginAuthenticator.Callback() {
                                @Override
                                public void onSuccess(String lpsust, String realmId) {
                                    autoStartContactSync();
                                }
                                @Override
                                public void onFail(int error, String errorMsg) {
                                }
                                @Override
                                public void onServerUnReachable() {
                                }
                            });
                            // Both the intent extra and the stored flag are cleared, and the
                            // intent is dropped, so the same request cannot start a second sync on
                            // the next resume.
                            intent.putExtra("backupContact", false);
                            intent.removeExtra("backupContact");
                            setIntent(null);
                            SettingTools.saveBoolean(context, "backupContact", false);
                        }
                        // Reattaches listeners to a task that may still be running from before the
                        // activity was paused or recreated.
                        resumeTaskState();
                        ReaperUtil.trackPage(s);
                    }
                });
            }
        }).start();
        restoreLastActivity();
    }

    /**
     * Chooses how to resume by the type of the current holder. Holders of other types, or no
     * holder, leave the UI unchanged.
     */
    private void resumeTaskState() {
        TaskHolder holder = TaskHoldersManager.getCurrentHolder();
        if (holder != null) {
            if (holder instanceof ContactSyncTaskHolder) {
                resumeContactSyncTaskStatus();
            } else if (holder instanceof CalllogTaskHolder) {
                resumeOtherTaskStatus();
            }
        }
    }

    private void resumeContactSyncTaskStatus() {
        ContactSyncTaskHolder contactSyncTaskHolder = (ContactSyncTaskHolder) TaskHoldersManager.getCurrentHolder();
        TaskStatus status = contactSyncTaskHolder.getCurrentStatus();
        // Status 2 only reattaches a listener. Status 1 also reopens the drawer in progress mode
        // at the saved progress from progressFactor[0]. Any other status does nothing.
        if (status.taskStatus == 2) {
            contactSyncTaskHolder.registerListener(new SyncProgressListener());
        } else if (status.taskStatus == 1) {
            showSyncDrawer(true);
            syncProgressView.setProgress(status.progressFactor[0]);
            contactSyncTaskHolder.registerListener(new SyncProgressListener());
        }
    }

    /**
     * Reattaches to a non-contact task unless its status is the one-key kind. Module 0 gets
     * contactProgressListener and other modules get progressListeners; status 1 also shows the
     * progress dialog.
     */
    private void resumeOtherTaskStatus() {
        TaskHoldersManager.CurrentTask taskHolder = TaskHoldersManager.getCurrent();
        if (taskHolder != null) {
            TaskStatus status = taskHolder.getCurrentStatus();
            if (!(status instanceof OnekeyTaskStatus)) {
                if (status.taskStatus == 2) {
                    taskHolder.registerListener(status.moduleId == 0 ? contactProgressListener
                            : progressListeners);
                } else if (status.taskStatus == 1) {
                    showProgressDialog();
                    taskHolder.registerListener(status.moduleId == 0 ? contactProgressListener
                            : progressListeners);
                }
                
                resetTabPosition(taskHolder);
            }
        }
    }
    
    /**
     * Only a ParentTaskHolderAbs with module 0 moves the pager, to the contact page; every other
     * module keeps the current page.
     */
    public void resetTabPosition(TaskHolder taskHolder){
    	if(taskHolder instanceof ParentTaskHolderAbs){
    		int moduleId = ((ParentTaskHolderAbs)taskHolder).getTaskModuleId();
    		switch(moduleId){
    		case 0:
    			viewPager.setCurrentItem(CONTACT_PAGER);
    			break;
		default:
			break;
    		}
    	}
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Passing null to trackPage marks that no page is in view while paused.
        ReaperUtil.trackPage(null);
    }

    private void initData() {
        // Starts the server config read and a statistics reload, and marks the UI as running;
        // finished() clears that mark when the user exits.
        ServerAppConfig.readConfigFromNetwork(this, null);
        StatisticsInfoDataSource.getInstance(this).reloadData();
        AppInitWork.getInstance(this).setUiRuning(true);
        // pagerMap
        pagerMap.put(CONTACT_PAGER, "contactMain");
        pagerMap.put(APP_PAGER, "appMain");
        pagerMap.put(SMS_PAGER, "smsMain");
        pagerMap.put(PHOTO_PAGER, "photoMain");
        pagerMap.put(BOX_PAGER, "boxMain");
    }

    @Override
    protected void initStatisticsData() {
        // Looks up the count labels inside each page. The one-key labels share ids with the page
        // labels but are found inside onKeyRootView, so they are separate views.
        contactLocalNumberLabel = (TextView) contactRootView.findViewById(R.id.contactLocalNumber);
        contactCloudNumberLabel = (TextView) contactRootView.findViewById(R.id.contactCloudNumber);
        smsLocalNumberLabel = (TextView) smsRootView.findViewById(R.id.smsLocalNumber);
        smsCloudNumberLabel = (TextView) smsRootView.findViewById(R.id.smsCloudNumber);
        appLocalNumberLabel = (TextView) appRootView.findViewById(R.id.appLocalNumber);
        appCloudNumberLabel = (TextView) appRootView.findViewById(R.id.appCloudNumber);
        photoLocalNumberLabel = (TextView) photoRootView.findViewById(R.id.photoLocalNumber);
        photoCloudNumberLabel = (TextView) photoRootView.findViewById(R.id.photoCloudNumber);

        onekeyContactLocalText = (TextView) onKeyRootView.findViewById(R.id.contactLocalNumber);
        onekeyContactCloudText = (TextView) onKeyRootView.findViewById(R.id.contactCloudNumber);
        onekeySMSCloudText = (TextView) onKeyRootView.findViewById(R.id.smsCloudNumber);
        onekeySMSLocalText = (TextView) onKeyRootView.findViewById(R.id.smsLocalNumber);
        onekeyCallLogCloudText = (TextView) onKeyRootView.findViewById(R.id.calllogCloudNumber);
        onekeyCallLogLocalText = (TextView) onKeyRootView.findViewById(R.id.calllogLocalNumber);
        onekeyPicCloudText = (TextView) onKeyRootView.findViewById(R.id.photoCloudNumber);
        onekeyPicLocalText = (TextView) onKeyRootView.findViewById(R.id.photoLocalNumber);
        onekeyAppCloudText = (TextView) onKeyRootView.findViewById(R.id.appCloudNumber);
        onekeyAppLocalText = (TextView) onKeyRootView.findViewById(R.id.appLocalNumber);

        // The two change-count bars open ContactPreviewActivity when tapped. They start invisible
        // and appear only when refreshCloudData gets a non-zero pending count.
        contactLocalNumberChangeLabelBar = (LinearLayout) contactRootView
                .findViewById(R.id.contactLocalNumberChangeBar);
        contactCloudNumberChangeLabelBar = (LinearLayout) contactRootView
                .findViewById(R.id.contactCloudNumberChangeBar);
        contactLocalNumberChangeLabel = (TextView) contactRootView.findViewById(R.id.contactLocalNumberChange);
        contactCloudNumberChangeLabel = (TextView) contactRootView.findViewById(R.id.contactCloudNumberChange);

        // 变更数目栏的点击事件
        contactLocalNumberChangeLabelBar.setOnClickListener(new ContactPreviewClickListener());
        contactCloudNumberChangeLabelBar.setOnClickListener(new ContactPreviewClickListener());
        contactLocalNumberChangeLabelBar.setVisibility(View.INVISIBLE);
        contactCloudNumberChangeLabelBar.setVisibility(View.INVISIBLE);
    }
    /**
     * Opens the cloud photo grid after three gates: a connected network, a valid login, then
     * Networks.checkNetwork. Without a network it shows the network dialog instead.
     */
    protected class CloudPhotosClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            ReaperUtil.trackUserAction("photoCloudBtn", "photoMain");
            if (!Utility.isNetworkConnected(MainActivity2.this)) {
                Utility.getNetDialog(MainActivity2.this).show();
            } else {
              loginAuthenticator.hasLogin("", new LoginAuthenticator.Callback() {
            
                @Override
                public void onSuccess(String lpsust, String realmId) {
                Networks.checkNetwork(MainActivity2.this, new Networks.NetworkCallback() {
                    
                    @Override
                    public void onGoing() {
                    Intent intent = new Intent(MainActivity2.this, CloudGridActivity.class);
                    startActivity(intent);
                    }
                });
                }
            
                @Override
                public void onFail(int errCode, String errMsg) {
                processAuthFail(errCode, errMsg);
                }
            
                @Override
                public void onServerUnReachable() {
                }
              });
            }
        }
    }

    @Override
    protected void refreshCloudData() {
        // Copies the cached statistics map into every count label. A missing key shows as an empty
        // label rather than the text null. Contact, photo, SMS and app counts go to their own
        // pages and to the one-key page; call-log counts go only to the one-key page.
        setAccountName();

        String contactPrepareOperateBackupNumber = statisticsData
                .get("PREPARE_OPERATE_BACKUP");
        String contactPrepareOperateRestoreNumber = statisticsData
                .get("PREPARE_OPERATE_RESTORE");
        String contactLocalNumber = statisticsData.get("CONTACTS_LOCAL");
        String contactRemoteNumber = statisticsData.get("CONTACTS_REMOTE");
        String photoLocalNumber = statisticsData.get("PHOTO_LOCAL");
        String photoRemoteNumber = statisticsData.get("PHOTO_REMOTE");
        String calllogLocalNumber = statisticsData.get("CALLLOG_LOCAL");
        String calllogRemoteNumber = statisticsData.get("CALLLOG_REMOTE");
        String smsLocalNumber = statisticsData.get("SMS_LOCAL");
        String smsRemoteNumber = statisticsData.get("SMS_REMOTE");
        String appLocalNumber = statisticsData.get("APP_LOCAL");
        String appRemoteNumber = statisticsData.get("APP_REMOTE");

        changeBackupContactLabel(contactPrepareOperateBackupNumber);
        changeRestoreContactLabel(contactPrepareOperateRestoreNumber);

        contactLocalNumberLabel.setText(contactLocalNumber == null ? "" : contactLocalNumber);
        contactCloudNumberLabel.setText(contactRemoteNumber == null ? "" : contactRemoteNumber);

        photoLocalNumberLabel.setText(photoLocalNumber == null ? "" : photoLocalNumber);
        photoCloudNumberLabel.setText(photoRemoteNumber == null ? "" : photoRemoteNumber);

        smsLocalNumberLabel.setText(smsLocalNumber == null ? "" : smsLocalNumber);
        smsCloudNumberLabel.setText(smsRemoteNumber == null ? "" : smsRemoteNumber);

        appLocalNumberLabel.setText(appLocalNumber == null ? "" : appLocalNumber);
        appCloudNumberLabel.setText(appRemoteNumber == null ? "" : appRemoteNumber);

        onekeyContactLocalText.setText(contactLocalNumber == null ? "" : contactLocalNumber);
        onekeyContactCloudText.setText(contactRemoteNumber == null ? "" : contactRemoteNumber);
        onekeyPicLocalText.setText(photoLocalNumber == null ? "" : photoLocalNumber);
        onekeyPicCloudText.setText(photoRemoteNumber == null ? "" : photoRemoteNumber);
        onekeyCallLogCloudText.setText(calllogRemoteNumber == null ? "" : calllogRemoteNumber);
        onekeyCallLogLocalText.setText(calllogLocalNumber == null ? "" : calllogLocalNumber);
        onekeySMSCloudText.setText(smsRemoteNumber == null ? "" : smsRemoteNumber);
        onekeySMSLocalText.setText(smsLocalNumber == null ? "" : smsLocalNumber);
        onekeyAppLocalText.setText(appLocalNumber == null ? "" : appLocalNumber);
        onekeyAppCloudText.setText(appRemoteNumber == null ? "" : appRemoteNumber);
    }

    private void changeRestoreContactLabel(String contactPrepareOperateRestoreNumber) {
        // The flag is true when the pending restore count is null, empty or "0", and in that case
        // the bar is hidden. For example, "5" shows the bar with the text 5.
        boolean isRestoreVisible = (contactPrepareOperateRestoreNumber == null
                || "".equals(contactPrepareOperateRestoreNumber)
                || "0".equals(contactPrepareOperateRestoreNumber));
        if (isRestoreVisible) {
            contactCloudNumberChangeLabelBar.setVisibility(View.INVISIBLE);
        } else {
            contactCloudNumberChangeLabel.setText(contactPrepareOperateRestoreNumber);
            contactCloudNumberChangeLabelBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same rule for the pending backup count on the local side: null, empty or "0" hides the bar,
     * and any other text is shown.
     */
    private void changeBackupContactLabel(String contactPrepareOperateBackupNumber) {
        boolean isBackupVisible = (contactPrepareOperateBackupNumber == null
                || "".equals(contactPrepareOperateBackupNumber) || "0"
                    .equals(contactPrepareOperateBackupNumber));
        if (isBackupVisible) {
            contactLocalNumberChangeLabelBar.setVisibility(View.INVISIBLE);
        } else {
            contactLocalNumberChangeLabel.setText(contactPrepareOperateBackupNumber);
            contactLocalNumberChangeLabelBar.setVisibility(View.VISIBLE);
        }
    }

    private class ContactPreviewClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // 判断是否可以点击
            if (!OperationEnableTimer.isEnable()) {
                // Debounce: a tap is ignored while OperationEnableTimer is disabled, and each
                // accepted tap disables it for 500 ms.
                return;
            }
            // 设置成不可以点击
            OperationEnableTimer.disableOperation(500L);
            Intent intent = new Intent(context, ContactPreviewActivity.class);
            // 判断是本地变更还是云端变更
            if (v == contactLocalNumberChangeLabelBar) {
                // The flag extra is chosen by which bar was tapped: the local bar sends local, and
                // anything else sends cloud.
                intent.putExtra("flag", "local");
                ReaperUtil.trackUserAction("contactLocalChangeBtn", "contactMain");
            } else {
                intent.putExtra("flag", "cloud");
                ReaperUtil.trackUserAction("contactCloudChangeBtn", "contactMain");
            }
            // 需要返回结果
            startActivityForResult(intent, MainActivity2.CONTACT_PREVIEW_REQUSET_CODE);
        }
    }

    /**
     * Wires the account and cloud-data links on each page. The app page's cloud-data link is
     * disabled rather than given a listener.
     */
    protected void initLinkDisplay() {
        // 注册联系人 云账户界面
        contactRootView.findViewById(R.id.settingAccount).setOnClickListener(new SettingAccountClickListener());
        contactRootView.findViewById(R.id.checkCloudData).setOnClickListener(new CloudInfoClickListener());

        // 区分设置联系人和短信页面的云账户点击事件

        smsRootView.findViewById(R.id.settingAccount).setOnClickListener(new SettingAccountClickListener());
        smsRootView.findViewById(R.id.checkCloudData).setOnClickListener(new CloudInfoClickListener());

        appRootView.findViewById(R.id.settingAccount).setOnClickListener(new SettingAccountClickListener());
        appRootView.findViewById(R.id.checkCloudData).setEnabled(false);

        onKeyRootView.findViewById(R.id.settingAccount).setOnClickListener(new SettingAccountClickListener());
        onKeyRootView.findViewById(R.id.checkCloudData).setOnClickListener(new CloudInfoClickListener());

    }

    private void setAccountName() {
        String userName = statisticsData.get("USERNAME");
        // Falls back to the setting_account string when the statistics map has no user name or an
        // empty one.
        _mainTopBar.setLeftButtonText(userName == null || "".equals(userName) ? getString(R.string.setting_account)
                : userName);
    }

    @Override
    protected void showAccountName(String userName) {
        // Updates the account text on the contact, app, one-key and SMS pages.
        showAccountName(userName, R.id.settingAccountText, contactRootView, appRootView, onKeyRootView, smsRootView);

    }

    private void initNavigationButton() {
        navigationGroup = (RadioGroup) findViewById(R.id.navigationGroup);
        final RadioButtonListener radioBtnListener = new RadioButtonListener();
        // Click listeners are used instead of a checked-change listener, so the check() calls in
        // onPageSelected do not trigger page changes back into the pager.
        navigationGroup.findViewById(R.id.navigationContact).setOnClickListener(radioBtnListener);
        navigationGroup.findViewById(R.id.navigationBox).setOnClickListener(radioBtnListener);
        navigationGroup.findViewById(R.id.navigationPhoto).setOnClickListener(radioBtnListener);
        navigationGroup.findViewById(R.id.navigationApp).setOnClickListener(radioBtnListener);
        navigationGroup.findViewById(R.id.navigationSms).setOnClickListener(radioBtnListener);
    }

    private void initViewPager() {
        viewPager = (CustomViewPager) findViewById(R.id.viewPager);
        // listViews must be filled before the adapter is set, because getCount reads its size.
        initListViews();
        viewPager.setAdapter(new ViewPagerAdapter());// 设置填充ViewPager页面的适配器
        viewPager.setOnPageChangeListener(new ViewPagerOnPageChangeListener());
    }

    private void initListViews() {
        LayoutInflater inflater = getLayoutInflater();
        listViews = new ArrayList<View>();
        // 初始化界面
        photoRootView = inflater.inflate(R.layout.main_pager_photo, null);
        appRootView=inflater.inflate(R.layout.main_pager_appv3, null);
        contactRootView = inflater.inflate(R.layout.main_pager_contact, null);
        smsRootView = inflater.inflate(R.layout.main_pager_sms, null);
        boxRootView = inflater.inflate(R.layout.main_pager_box, null);
        onKeyRootView = inflater.inflate(R.layout.main_pager_onkey, null);
        moreRootView = inflater.inflate(R.layout.main_pager_more, null);

        // The order of these adds sets the page indices and must match the *_PAGER constants. The
        // one-key and more views are inflated above but are not pager pages.
        listViews.add(photoRootView);
        listViews.add(appRootView);
        listViews.add(contactRootView);
        listViews.add(smsRootView);
        listViews.add(boxRootView);
    }

    public class ViewPagerOnPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrollStateChanged(int arg0) {

            Log.i(TAG, "onPageScrollStateChanged--arg0:" + arg0);
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageSelected(int position) {

            // Keeps the radio group, the cached cloud data and page tracking in step with the
            // visible page. Every selection also reloads the user name.
            StatisticsInfoDataSource dataSource = StatisticsInfoDataSource.getInstance(MainActivity2.this);
            switch (position) {
            case PHOTO_PAGER:
                navigationGroup.check(R.id.navigationPhoto);
                // 获取照片的空间大小，使用缓存的数据
                dataSource.reloadEmptyCloudPhotoData();
                ReaperUtil.trackPage("photoMain");
                break;
            case APP_PAGER:
                navigationGroup.check(R.id.navigationApp);
                // 获取App的空间大小，使用缓存的数据
                dataSource.reloadEmptyCloudAppData();
                ReaperUtil.trackPage("appMain");
                break;
            case CONTACT_PAGER:
                navigationGroup.check(R.id.navigationContact);
                // 获取联系人的空间大小，使用缓存的数据
                dataSource.reloadEmptyCloudContactData();
                ReaperUtil.trackPage("contactMain");
                break;
            // The SMS page only tracks the page and reloads no cloud data.
            case SMS_PAGER:
                navigationGroup.check(R.id.navigationSms);
                /** 记录打开了短信界面 **/
                ReaperUtil.trackPage("smsMain");
                break;
            case BOX_PAGER:
                navigationGroup.check(R.id.navigationBox);
                dataSource.reloadEmptyCloudInfomationData();
                ReaperUtil.trackPage("boxMain");
                break;
            default:
                break;
            }

            // 获取用户名字
            dataSource.reloadEmptyUsername();

            // The cursor moves only when the drawer exists and is hidden, so a sync in progress
            // keeps the cursor where it was.
            if (syncSlidingDrawer != null && !syncSlidingDrawer.isShow())
                translateCursor(position);

        }

        private void translateCursor(int position) {
            if (position >= 0)
                tabCursor.translateTo(position);
        }
    }

    // 按钮监听器设置
    private class RadioButtonListener implements View.OnClickListener {
        /**
         * Maps each navigation button to its page without a smooth scroll. The pager's
         * onPageSelected then updates the radio state and the cursor.
         */
        @Override
        public void onClick(View v) {

            if (v.getId() == R.id.navigationContact) {
                setCurrentItem(CONTACT_PAGER, false);
            } else if (v.getId() == R.id.navigationBox) {
                setCurrentItem(BOX_PAGER, false);
            } else if (v.getId() == R.id.navigationPhoto) {
                setCurrentItem(PHOTO_PAGER, false);
            } else if (v.getId() == R.id.navigationApp) {
                setCurrentItem(APP_PAGER, false);
            } else if (v.getId() == R.id.navigationSms) {
                setCurrentItem(SMS_PAGER, false);
            }

        }
    }

    // 后台检测是否已获取root权限，决定是否显示root提示
    private class RootTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Root detection runs off the UI thread. A rooted device hides the app page's root tip,
         * and a non-rooted one shows it.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            return RootUtils.isRooted();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                rootTipLayout.setVisibility(View.GONE);
            } else {
                rootTipLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void initSyncButton() {

        // Each button is filled from its page with an icon, a title and a hint, then given
        // syncExecuteHandler, which receives the button's id as msg.what.
        syncContactBtn = fillSyncButton(contactRootView, R.id.syncContactBtn,
                new SyncButton.Field(R.drawable.item_sync_contact, R.string.sync_contact,
                        R.string.tip_contact_sync_button));

        syncContactBtn.setSyncButtonHandler(syncExecuteHandler);

        revertContactBtn = fillSyncButton(contactRootView, R.id.revertContactBtn,
                new SyncButton.Field(R.drawable.item_recycle_contact, R.string.revert_contact,
                        R.string.tip_contact_recycle_button));

        revertContactBtn.setSyncButtonHandler(syncExecuteHandler);

        backupSmsBtn = fillSyncButton(smsRootView, R.id.backupSmsBtn,
                new SyncButton.Field(R.drawable.item_backup_sms, R.string.backup_sms, R.string.backup_sms_desc));
        // The SMS buttons register with an extra argument of 1, while the other pages use the
        // one-argument form.
        backupSmsBtn.setSyncButtonHandler(syncExecuteHandler, 1);

        restoreSmsBtn = fillSyncButton(smsRootView, R.id.restoreSmsBtn,
                new SyncButton.Field(R.drawable.item_regain_sms, R.string.regain_sms, R.string.regain_sms_desc));

        restoreSmsBtn.setSyncButtonHandler(syncExecuteHandler, 1);

        operateSmsBtn = fillSyncButton(smsRootView, R.id.operateSmsBtn,
                new SyncButton.Field(R.drawable.item_operate_sms, R.string.operate_sms, R.string.operate_sms_desc));
        operateSmsBtn.setSyncButtonHandler(syncExecuteHandler, 1);

        backupAppBtn = fillSyncButton(appRootView, R.id.backupAppBtn,
                new SyncButton.Field(R.drawable.item_backup_app, R.string.backup_app_and_data,
                        R.string.backup_app_and_data_desc));

        backupAppBtn.setSyncButtonHandler(syncExecuteHandler);
        restoreAppBtn = fillSyncButton(appRootView, R.id.restoreAppBtn,
                new SyncButton.Field(R.drawable.item_regain_app, R.string.regain_app, R.string.regain_app_desc));
        rootTipLayout=(RelativeLayout)appRootView.findViewById(R.id.root_tip_layout);
        // The root tip's link opens HowToRootActivity.
        appRootView.findViewById(R.id.root_navi).setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
              startActivity(new Intent(MainActivity2.this,HowToRootActivity.class));
              
            }
            
        });
        
        restoreAppBtn.setSyncButtonHandler(syncExecuteHandler);
        
        operateAppBtn = fillSyncButton(appRootView, R.id.operateAppBtn,
                new SyncButton.Field(R.drawable.item_operate_app, R.string.operate_app, R.string.operate_app_desc));

        operateAppBtn.setSyncButtonHandler(syncExecuteHandler);

        backupPhotoBtn = fillSyncButton(photoRootView, R.id.backupPhotoBtn,
                new SyncButton.Field(R.drawable.item_backup_photo, R.string.backup_photo, R.string.backup_photo_desc));

        backupPhotoBtn.setSyncButtonHandler(syncExecuteHandler);

        restorePhotoBtn = fillSyncButton(photoRootView, R.id.restorePhotoBtn,
                new SyncButton.Field(R.drawable.item_restore_photo, R.string.regain_photo_sycbutton,
                        R.string.regain_photo_sycbutton_desc));
        restorePhotoBtn.setSyncButtonHandler(syncExecuteHandler);

        checkPhotoBtn = fillSyncButton(photoRootView, R.id.checkPhotoBtn,
                new SyncButton.Field(R.drawable.item_check_photo, R.string.check_photo, R.string.check_photo_desc));
        checkPhotoBtn.setSyncButtonHandler(syncExecuteHandler);

        // 一键云
        // 备份
        onKeyBackupBtn = fillSyncButton(onKeyRootView, R.id.backupOnekeyBtn,
                new SyncButton.Field(R.drawable.item_onekey_cloud_backup, R.string.main_backup_onekey,
                        R.string.main_backup_onekey_desc));

        // 恢复
        onKeyRestoreBtn = fillSyncButton(onKeyRootView, R.id.restoreOnekeyBtn,
                new SyncButton.Field(R.drawable.item_onekey_cloud_regain, R.string.main_regain_onekey,
                        R.string.main_regain_onekey_desc));

        // 设定监听器，通知主线程更新界面
        onKeyBackupBtn.setSyncButtonHandler(syncExecuteHandler);
        // The one-key buttons come from onKeyRootView and post to the same handler.
        onKeyRestoreBtn.setSyncButtonHandler(syncExecuteHandler);

    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle bundle) {
        Dialog dialog;
        if (id == DIALOG_PRESELECT) {
            // The preselect dialog is also kept in firstSelectDialog so other code can reach it
            // after the system creates it.
            OperationSelectDialog selectDialog = new OperationSelectDialog(this);
            dialog = selectDialog;
            firstSelectDialog = selectDialog;
        } else if (id == WIFI_DIALOG) {
            WifiDialog wifiDialog = new WifiDialog(this);
            wifiDialog.setTitle(R.string.dialog_coutesy_reminder);
            wifiDialog.setMessage(R.string.photo_app_dialog_wifi_model);
            // Continuing from the Wi-Fi reminder runs onBackupListener, which starts the one-key
            // task.
            wifiDialog.setOnGoingListener(onBackupListener);
            dialog = wifiDialog;
        } else {
            dialog = super.onCreateDialog(id, bundle);
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        if (id == DIALOG_PRESELECT) {
            OperationSelectDialog os = (OperationSelectDialog) dialog;
            // The preselect dialog is set up again before each show, so its title follows the
            // current taskModuleValue.
            initPreselectDialog(os);
        } else if (id != WIFI_DIALOG) {
            super.onPrepareDialog(id, dialog, args);
        }
    }

    private void initPreselectDialog(OperationSelectDialog osd) {

        // Titles for modules 2, 1, 6 and 7. Any other module keeps whatever title the dialog had
        // before.
        if (taskModuleValue == 2) {
            osd.setTitle(getString(R.string.calllog_text));
        } else if (taskModuleValue == 1) {
            osd.setTitle(getString(R.string.sms_text));
        } else if (taskModuleValue == 6) {
            osd.setTitle(getString(R.string.mms_text));
        } else if (taskModuleValue == 7) {
            osd.setTitle(getString(R.string.head_doc));
        }
        osd.setAllButtonText(getString(R.string.dialog_backup_text));
        osd.setChangeButtonText(getString(R.string.dialog_regain_text));

        // Both dialog buttons post through SyncExecuteOnClickListener to syncExecuteHandler, the
        // same path the page buttons use.
        osd.getAllButton().setOnClickListener(new SyncExecuteOnClickListener(syncExecuteHandler));

        osd.getChangeButton().setOnClickListener(new SyncExecuteOnClickListener(syncExecuteHandler));
    }

    private void finished() {
        // Finishes the activity, then clears the UI-running mark from initData and kills
        // background processes for this app.
        super.finish();
        AppInitWork.getInstance(this).setUiRuning(false);

        ApplicationUtil.killBackgroudProcess(context);
    }

    private void setCurrentTabByIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            String type = intent.getStringExtra("TYPE");
            // Only the checked radio button changes here, chosen by the TYPE extra: BACKUP,
            // REGAIN, APP or PHOTO. A missing or unknown value leaves it as is.
            if (type != null && type.equals("BACKUP")) {
                navigationGroup.check(R.id.navigationContact);
            } else if (type != null && type.equals("REGAIN")) {
                navigationGroup.check(R.id.navigationBox);
            } else if (type != null && type.equals("APP")) {
                navigationGroup.check(R.id.navigationApp);
            } else if (type != null && type.equals("PHOTO")) {
                navigationGroup.check(R.id.navigationPhoto);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, so an intent set by onNewIntent is applied on the next start.
        setCurrentTabByIntent();
    }

    private void initExitDialog() {
        exitdDialog = new Dialog(this, R.style.exit_dialog);
        View rootView = LayoutInflater.from(this).inflate(R.layout.dialog_exit_layout, null);
        exitdDialog.setContentView(rootView);
        exitdDialog.setTitle(null);
        exitLayout = (LinearLayout) rootView.findViewById(R.id.ll_exit);

        updateLayout = (LinearLayout) rootView.findViewById(R.id.ll_exit_checkupdate);

        exitAdvImageView = (ImageView) rootView.findViewById(R.id.iv_exit_adv);
        // The ad image is fully transparent but still receives clicks, and onClickEvent dismisses
        // the dialog when it is tapped.
        exitAdvImageView.setAlpha(0);
    }

    @Override
    public void onBackPressed() {

        // The current task is cleared on every back press, before the checks below decide what
        // else happens.
        if (TaskHoldersManager.getCurrent() != null) {
            TaskHoldersManager.getCurrent().clearTask();
        }

        // 同步进行中时屏蔽返回键
        if (!syncSlidingDrawer.isShow() || !syncSlidingDrawer.isProgress()) {
            // Reached unless the drawer is showing a sync in progress, so back is ignored during a
            // sync. A finished drawer just closes, and an error drawer hides its return button and
            // closes.
            if (syncSlidingDrawer.isShow() && syncSlidingDrawer.isFinished()) {
                closeSyncDrawer();
            } else if (syncSlidingDrawer.isShow() && syncSlidingDrawer.isShowErrorView()) {
                unVisibleLeftHideButton();
                closeSyncDrawer();
            } else {
                // At the top level, back opens the exit dialog unless the launching intent turned
                // it off.
                if (bShowFinishDlg) {
                    showExitDiolg();
                } else {
                    super.onBackPressed();
                }

            }
        }

    }

    private void showExitDiolg() {

        exitdDialog.show();
        // The gravity is applied after show, pinning the dialog to the bottom across the full
        // width.
        exitdDialog.getWindow().setGravity(Gravity.FILL_HORIZONTAL | Gravity.BOTTOM);
    }

    public void onClickEvent(View v) {
        if (v == exitLayout) {
            // The exit layout broadcasts the local action finish before finishing, so any other
            // screens listening for it can close too.
            Intent exitBroadCastIntent = new Intent();
            exitBroadCastIntent.setAction("finish");
            LocalBroadcastManager.getInstance(this).sendBroadcast(exitBroadCastIntent);
            finished();

        } else if (v == updateLayout) {

            try {
                // Errors from the manual update check are only logged, so a failing check leaves
                // the dialog and activity as they are.
                VersionUpdateUtil.autoVersionByMenu(this, updateVersionHandler);
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (v == exitAdvImageView) {

            if (exitdDialog.isShowing()) {
                exitdDialog.dismiss();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Setting the flag lets a resolver still waiting in waitUserChecked return. The current
        // task is then cancelled and cleared.
        isChecked = true;
        if (TaskHoldersManager.getCurrent() != null) {
            TaskHoldersManager.getCurrent().cancelTask();
            TaskHoldersManager.getCurrent().clearTask();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so getIntent in onStart and onResume sees the newest extras.
        setIntent(intent);
    }

    public void onUpdateProgress(Integer currentProgress) {
        onUpdateProgress(currentProgress, null);
    }

    public void onUpdateProgress(Integer currentProgress, String message) {
        if (progressDialog != null) {
            progressDialog.changeProgress(currentProgress);
            // Progress is updated whenever the dialog exists. The message changes only when it is
            // non-empty and differs from the current one.
            if (!TextUtils.isEmpty(message) && !progressDialog.getMessage().equals(message)) {
                progressDialog.setMessage(message);
            }
        }
    }

    public int getDimenValue(int dimenResourceId, int defaultValue) {
        // Strips a trailing unit and parses the rest. For example, "12.0dip" becomes "12" and
        // returns 12; "12.5dp" or "-3.0px" are not digits only, so defaultValue is returned.
        final String dimenValue = getString(dimenResourceId).replace(".0px", "").replace(".0dip", "")
                .replace(".0dp", "");

        return TextUtils.isDigitsOnly(dimenValue) ? Integer.parseInt(dimenValue) : defaultValue;
    }

    private static interface NetWorkConnectedCallBack {
        void callBack();
    }

    /**
     * Only BitmapDrawable backgrounds are set to tile in both directions; other drawable types and
     * null are left alone.
     */
    public static void fixBackgroundRepeat(View view) {
        if (view != null) {
            Drawable bg = view.getBackground();
            if (bg != null) {
                if (bg instanceof BitmapDrawable) {
                    BitmapDrawable bmp = (BitmapDrawable) bg;
                    // mutate gives this view its own drawable state, so the tile mode does not
                    // spread to other views sharing the same bitmap resource.
                    bmp.mutate();
                    bmp.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                }
            }
        }
    }

    /**
     * Connects the Wi-Fi reminder's continue button to the one-key task started through execute.
     */
    private WifiDialog.OnGoingListener onBackupListener = new WifiDialog.OnGoingListener() {
        @Override
        public void onGoing() {
            onStartOnekeyTask();
        }
    };

    private void onStartOnekeyTask() {
        execute();
    }

    @Override
    protected void startTask(String realm, String lpsust) {
        // Just passes the realm and token to the inherited startTask.
        super.startTask(realm, lpsust);
    }

    /**
     * 重新加载数据
     * 
     * @param identifier 数据类型标识
     */
    public void reloadUIData(String identifier) {
        // Each known identifier reloads one statistics group. Unknown identifiers do nothing, and
        // a null identifier throws NullPointerException at the first equals call.
        if (identifier.equals("contact")) {
            StatisticsInfoDataSource.getInstance(context).reloadContactData();
        }
        if (identifier.equals("sms")) {
            StatisticsInfoDataSource.getInstance(context).reloadSmsData();
        }
        if (identifier.equals("mms")) {
            StatisticsInfoDataSource.getInstance(context).reloadMmsData();
        }
        if (identifier.equals("app")) {
            StatisticsInfoDataSource.getInstance(context).reloadAppData();
        }
        if (identifier.equals("photo")) {
            StatisticsInfoDataSource.getInstance(context).reloadPhotoData();
        }
        if (identifier.equals("calllog")) {
            StatisticsInfoDataSource.getInstance(context).reloadCalllogData();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK replies are handled. A preview result starts a contact sync unless an
        // automatic contact task exists, and request code 999 swaps in the cloud-data right
        // button.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
            case CONTACT_PREVIEW_REQUSET_CODE:
                if (!checkExistsAutoTask(0)) {
                    onContactSyncButtonClick();
                }
                break;
            case 999:
                changeRightButtonFunction();
                break;
            default:
                break;
            }
        }
    }

    private void showMainNotifyDialog() {
        // Runs off the UI thread because it queries the contact database and validates the login.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // 检测通讯录是否大于10条，不大于十条时只执行版本升级检测
                String count = ContactUtil.doQueryLocalContactNumber(context);
                // The local contact count decides the path. For example, "10" only runs the
                // version check, while "11" goes on to login validation.
                int num = Integer.parseInt(count);
                if (num <= 10) {
                    // 执行版本升级检测
                    runAutoVersionUpdate();
                    return;
                }

                // Callbacks act only while the activity is not finishing and is the top of its
                // stack. Success shows the auto-sync setting dialog or, if that is already set,
                // runs the version check. Failure shows the backup invitation dialog.
                new LoginAuthenticator(MainActivity2.this).validateLogin("contact.cloud.example", new LoginAuthenticator.Callback() {
                    @Override
                    public void onSuccess(String lpsust, String realmId) {
                        // 检测设置自动备份参数
                        if (!isFinishing() && isStackTop()){
                            if (!checkAndSettingAutoSyncParam()) {
                                // 执行版本升级检测
                                runAutoVersionUpdate();

                            }
                        }
                    }
                    
                    @Override
                    public void onFail(int error, String errorMsg) {
                	if(!isFinishing() && isStackTop()){
                	    showBackupDialog();
                	}
                    }
                    
                    @Override
                    public void onServerUnReachable(){
                	
                    }
                    
                    // The invitation dialog's OK button starts the automatic contact sync; cancel
                    // and back only track the action and close the dialog.
                    private void showBackupDialog(){
                	ReaperUtil.trackUserAction("autoLoginBackupPage", "onekeyMain");
                	final View diaView = View.inflate(MainActivity2.this, R.layout.install_dialog, null);
                	final Dialog installDiaolg = new Dialog(MainActivity2.this, R.style.install_dialog);
                	installDiaolg.setContentView(diaView);

                	diaView.findViewById(R.id.install_dialog_cancel).setOnClickListener(new View.OnClickListener() {

                	    @Override
                	    public void onClick(View v) {
                		ReaperUtil.trackUserAction("autoLoginBackupCancel", "onekeyMain");
                		installDiaolg.dismiss();
                	    }
                	});

                	diaView.findViewById(R.id.install_dialog_ok).setOnClickListener(new View.OnClickListener() {

                	    @Override
                	    public void onClick(View v) {
                		ReaperUtil.trackUserAction("autoLoginBackupOk", "onekeyMain");
                		autoStartContactSync();
                		installDiaolg.dismiss();
                	    }
                	});
                	installDiaolg.setOnKeyListener(new DialogInterface.OnKeyListener() {

                	    @Override
                	    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                		// Tracking only when the repeat count is 0 logs a held back key once.
                		// Returning false leaves normal key handling in place.
                		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                		    ReaperUtil.trackUserAction("autoLoginBackupCancel", "onekeyMain");
                		    dialog.dismiss();
                		}
                		return false;
                	    }
                	});
                	installDiaolg.show();
                    }
                });
               
                
            }
        }).start();

    }

    /**
     * 检测并设置自动备份参数
     * 
     * @return 是否弹出了设置对话框
     */
    private boolean checkAndSettingAutoSyncParam() {
        // Returns true when the auto-sync setting is still unset and the dialog is being shown,
        // and false when it is already set. For example, a stored true returns false, and the
        // caller then runs the version check. This method does not save the setting.
        boolean setting = SettingTools.readBoolean(getApplicationContext(),
                "EASY_SYNC_SETTING_AUTO_SYNC", false);
        if (!setting) {
            if (dlg == null) {
                dlg = new SyncSettingDialog(this, R.style.install_dialog);
            }
            if (!dlg.isShowing()) {
                dlg.show();
            }
            setting = true;
        } else {
            setting = false;
        }
        return setting;
    }
    
    private void initSyncDrawer(){
	// The drawer lives inside the contact page's layout. Its progress, finished and error views
	// are taken from it once and reused for every sync.
	syncSlidingDrawer = new SyncSlidingDrawer(contactRootView, R.id.syncDrawer, R.id.drawer);
	syncProgressView = (SyncProgressView) syncSlidingDrawer.getContentProgressView();
	syncProgressFinishView = (SyncProgressFinishView) syncSlidingDrawer.getContentAfterView();
	syncErrorView = (SyncErrorView) syncSlidingDrawer.getErrorView();
	// The bottom navigation bar is hidden while the drawer is shown and restored when it closes.
	menuBottomBar = (ViewGroup) findViewById(R.id.navigation_bottom);
	initSyncProgressFinishView();
	initSyncNetworkErrorView();
    }
    
    private void initSyncProgressFinishView() {
	// The finished view's button closes the drawer, which also clears the current task.
	syncProgressFinishView.setFinishButtonListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View arg0) {
		closeSyncDrawer();
	    }
	});
    }
    
    private void initSyncNetworkErrorView(){
	syncErrorView.setNetworkErrorBtnRefreshClickListener(new View.OnClickListener(){
	    @Override
	    public void onClick(View v) {
		// Retrying from the error view reopens the drawer in progress mode and calls
		// contactSyncStart directly, without the login and reachability checks.
		showSyncDrawer(true);
		contactSyncStart();
	    }
	});
	syncErrorView.setNetworkErrorBtnSettingClickListener(new View.OnClickListener(){
	    @Override
	    public void onClick(View v) {
		Networks.opentNetworkSettingActivity(context);
	    }
	});
    }
    
    private void showSyncDrawer(boolean progress, MultiDirectionSlidingDrawer.OnDrawerOpenListener onDrawerOpenListener) {
	// The listener is set before the drawer is shown so it applies to this opening. The finish
	// handler passes null here so the listener that started the sync is not used again.
	syncSlidingDrawer.setOnDrawerOpenListener(onDrawerOpenListener);
	showSyncDrawer(progress);
    }
    
    private void showSyncDrawer(boolean progress) {
	// Paging is locked first so the user cannot swipe away from the contact page while the drawer
	// is up.
	viewPager.setCanScroll(false);
	// The mode is chosen before show: true for the progress view, false for the finished view.
	if (progress) {
	    syncSlidingDrawer.progress();
	} else {
	    syncSlidingDrawer.finished();
	}
	syncSlidingDrawer.show();
	// Switches the top bar to the sync title and hides the bottom navigation.
	changeSyncPageState();
    }
    
    /**
     * Unlike showSyncDrawer, this does not change the top bar or the bottom navigation.
     */
    private void showSyncErrorView() {
	viewPager.setCanScroll(false);
	syncSlidingDrawer.show();
	syncSlidingDrawer.showErrorView();
    }
    
    /**
     * Hides the top bar buttons and the left return button, shows the sync-contact title and hides
     * the bottom navigation; revertSyncPageState undoes this.
     */
    private void changeSyncPageState(){
	_mainTopBar.hiddenButtons();
	_mainTopBar.visibilityText();
	_mainTopBar.setTitle(R.string.sync_contact);
	unVisibleLeftHideButton();
	menuBottomBar.setVisibility(View.GONE);
    }
    
    private void revertSyncPageState(){
	_mainTopBar.showButtons();
	_mainTopBar.unvisibilityText();
	menuBottomBar.setVisibility(View.VISIBLE);
    }
    
    private void closeSyncDrawer(){
	viewPager.setCanScroll(true);
	// Re-enables paging and clears the current task before the drawer closes, then restores the
	// top bar and navigation.
	if (TaskHoldersManager.getCurrent() != null) {
	    TaskHoldersManager.getCurrent().clearTask();
	}
	syncSlidingDrawer.close();
	revertSyncPageState();
    }
    
    private void clearProgress(){
	// Resets the progress view and sets it to 0, ready for the next sync.
	syncProgressView.initProgress();
	syncProgressView.setProgress(0);
    }
    
    private void setSyncFinishNumber(Bundle bundle){
	// Counts arrive as strings in the result bundle. Empty or missing ones are skipped; for
	// example, cloud_number "42" sets the cloud count to 42.
	final String cloudNumber = bundle.getString("cloud_number");
	final String localNumber = bundle.getString("local_number");
	ThreadUtil.runOnUiThread(new Runnable() {
	    @Override
	    public void run() {
		if(!TextUtils.isEmpty(cloudNumber))
		    syncProgressFinishView.setCloudNumber(Integer.parseInt(cloudNumber));
		if(!TextUtils.isEmpty(localNumber))
		    syncProgressFinishView.setLocalNumber(Integer.parseInt(localNumber));
	    }
	});
    }
    
    private void setSyncFinishDescription(String des){
	syncProgressFinishView.setFinishDescription(des);
    }
    
    private void setSyncErrorViewDescription(String des){
	syncErrorView.setErrorViewTip(des);
    }
    
    /**
     * The network layout (retry and settings buttons) and the login layout are shown one at a
     * time.
     */
    private void showSyncNetworkErrorViewLayout(){
	syncErrorView.setNetworkErrorViewVisibility(true);
	syncErrorView.setLoginLayoutVisibility(false);
    }
    
    /**
     * Used for the running-task error, where neither the network buttons nor the login layout
     * apply.
     */
    private void invisibleSyncNetworkAndLoginViewLayout(){
	syncErrorView.setNetworErrorViewInVisible();
    }
    
    private void showSyncLoginLayout(){
	syncErrorView.setNetworkErrorViewVisibility(false);
	syncErrorView.setLoginLayoutVisibility(true);
    }
    
    private void setSyncErrorImageResource(int drawableId){
	syncErrorView.setErrorImageResource(drawableId);
    }
    
    private void initSyncLoginButton(){
	// In the authorization error view, the login button opens account settings.
	syncErrorView.setLoginButtonOnClickListener(new SettingAccountClickListener());
    }
    
    private void showMainTopbarHideReturnButton(){
	// Swaps the normal left button for a hide-return button that closes the drawer and then hides
	// itself.
	_mainTopBar.setLeftHideButtonVisibility(true);
	_mainTopBar.unvisibilityLeftButton();
	_mainTopBar.setLeftHideButtonClickListener(new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
		closeSyncDrawer();
		_mainTopBar.setLeftHideButtonVisibility(false);
	    }
	});
    }
    
    private void unVisibleLeftHideButton(){
	_mainTopBar.setLeftHideButtonVisibility(false);
    }
    
    /**
     * Maps progress states to text, with a side effect. States 1 to 7 read as checking; 8 sets
     * isMock and reads as encrypting; 9 as compressing; 10 to 12 as syncing only after state 8 has
     * been seen. For example, 3, 8, 11 shows checking, encrypting, syncing, while 3, 11 shows
     * checking twice. Any other state gives an empty string.
     */
    public String getStatusDiscription(int state) {
	String tip = "";
	Resources res = getResources();
	switch (state) {
	case 1:
	case 2:
	case 3:
	case 4:
	case 5:
	case 6:
	case 7:
	    tip = res.getString(R.string.sync_checking);
	    break;
	case 8:
	    isMock = true;
	    tip = res.getString(R.string.sync_encrpyt);
	    break;
	case 9:
	    tip = res.getString(R.string.sync_gzip);
	    break;
	case 10:
	case 11:
	case 12:
	    tip = isMock ? res.getString(R.string.sync_syncing) : res.getString(R.string.sync_checking);
	}
	return tip;
    }
    
    /**
     * Adapts task callbacks to UI updates. Every instance shown is created on the UI thread, so
     * its Handler is bound to the main looper and handleMessage may change views even though the
     * callbacks come from the task thread.
     */
    public class SyncProgressListener implements ProgressListener {
	private static final int MESSAGE_PROGRESSING = 0;
	private static final int MESSAGE_FINISH = 1;
	
	private Message msg;
	private Handler handler = new Handler() {
	    @Override
	    public void handleMessage(Message msg) {
		switch (msg.what) {
		// Progress messages carry the progress value in arg1 and the state used for the
		// description text under progressstate.
		case MESSAGE_PROGRESSING:
		    Bundle progressBundle = msg.getData();
		    int progressstate = progressBundle.getInt("progressstate");
		    String des = getStatusDiscription(progressstate);
		    syncProgressView.setProgress(msg.arg1);
		    syncProgressView.setProgressDes(des);
		    break;
		// The result code in arg1 picks the view: -3, -2, 3, 6 and 500 show the network error
		// layout; 4 shows the login layout; 10 shows the running-task message; 1 closes the
		// drawer; 0 shows the finished view. Any other code shows the network error layout without
		// the return button.
		case MESSAGE_FINISH:
		    final ContactSyncMessageBuilder messageBuilder = new ContactSyncMessageBuilder(context);
		    Log.d(TAG, "--------server result code-------" + msg.arg1);
		    String description = messageBuilder.getResultMessage(msg.arg1);
		    switch(msg.arg1){
		    case -3:
		    case -2:
		    case 3:
		    case 6:
		    case 500:
			clearProgress();
			showSyncErrorView();
			showSyncNetworkErrorViewLayout();
			setSyncErrorImageResource(R.drawable.sync_network_error);
			setSyncErrorViewDescription(description);
			showMainTopbarHideReturnButton();
			break;
		    case 4:
			// For code 4 the text comes from the authorization-failure string instead of the
			// message builder, and the login button is wired to account settings.
			description = getString(R.string.photo_authorization_failure);
			clearProgress();
			showSyncErrorView();
			showSyncLoginLayout();
			setSyncErrorImageResource(R.drawable.authorization);
			initSyncLoginButton();
			setSyncErrorViewDescription(description);
			showMainTopbarHideReturnButton();
			break;
		    case 10:
			description = getString(R.string.running_task_not_back);
			clearProgress();
			showSyncErrorView();
			invisibleSyncNetworkAndLoginViewLayout();
			setSyncErrorImageResource(R.drawable.sync_network_error);
			setSyncErrorViewDescription(description);
			showMainTopbarHideReturnButton();
			break;
		    case 1:
            // Code 1 closes the drawer and resets progress without showing any result.
            closeSyncDrawer();
            clearProgress();
            break;
		    case 0:
			// Code 0 switches the drawer to its finished view, fills in the counts from the result
			// bundle and shows the builder's description.
			showSyncDrawer(false, null);
			ReaperUtil.trackUserAction("contactSyncFinish", "contactMain");
			Bundle resultBundle = msg.getData();
			setSyncFinishNumber(resultBundle);
			setSyncFinishDescription(description);
			clearProgress();
			break;
			default:
			    clearProgress();
			    showSyncErrorView();
			    showSyncNetworkErrorViewLayout();
			    setSyncErrorImageResource(R.drawable.sync_network_error);
			    setSyncErrorViewDescription(description);
			    break;
			    }
		    break;
		default:
		    break;
		}
		
	    }
	};
	
	@Override
	public void onStart(Bundle data) {
	    
	}
	
	@Override
	public void onProgress(long completed, long size, Bundle data) {
	    msg = handler.obtainMessage();
	    msg.what = MESSAGE_PROGRESSING;
	    // Only completed is used, narrowed to int; size is ignored. For example, completed 57
	    // moves the progress bar to 57.
	    msg.arg1 = (int) completed;
	    msg.setData(data);
	    handler.sendMessage(msg);
	}
	
	@Override
	public void onSubProgress(long completed, long size, Bundle data) {
	    
	}
	
	@Override
	public void onFinish(Bundle resultBundle) {
	    // A null bundle is ignored, so the finish message is never sent.
	    if (resultBundle != null) {
		msg = handler.obtainMessage();
		msg.what = MESSAGE_FINISH;
		msg.arg1 = resultBundle.getInt("result");
		msg.setData(resultBundle);
		handler.sendMessage(msg);
		// Reset after the finish message is queued, so the next run's resolver waits again instead
		// of passing straight through.
		isChecked = false;
		
		StatisticsInfoDataSource dataSource = StatisticsInfoDataSource.getInstance(MainActivity2.this);
		dataSource.reloadContactData();
		// Copies the last sync server version into contact_restore_server_version, storing -1 when
		// no version was saved.
		long contactLastSyncVersion = SettingTools.readLong(context,
		        "CONTACT_LAST_SYNC_SERVER_VERSION2", -1L);
		SettingTools.saveLong(context, "contact_restore_server_version",
		        contactLastSyncVersion);
		
		// Clears the pending backup and restore counts after the reload, so the contact page's
		// change bars no longer show the counts from before the sync.
		dataSource.reloadContactDataClearPrepareOperate();
		
	    }
	    
	}

	
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
	// Only delegates to the superclass; no extra state is saved.
	super.onSaveInstanceState(outState);
    }

}
