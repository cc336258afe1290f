/*
 * Progress screen for app and app-data backup and restore, built on MainSyncStateActivity and
 * keyed by task mode 3. The progress area is a list backed by AppSyncStateAdapter, and a
 * MainSyncStateTipsView shows counts from progress and finish bundles. updateView switches the
 * layout by state: 1 shows pause and background buttons, 2 an OK button, and 3 continue and back.
 * The flags mIsBackup and mIsAppData choose strings, tracking names, the install screen and which
 * flow figure is shown. mIsAppData is read from the DATA_IS_APP_DATA extra.
 */
package com.lenovo.leos.cloud.sync.common.activity.v3;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.leos.cloud.biz.trans.ISupportPageReport;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.cloud.util.AppChooserUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.persist.AppSelectIemDBUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.TrackResolverUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.UploadRuleUtil;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.appv2.activity.AppDataInstallActivity;
import com.lenovo.leos.cloud.sync.appv2.activity.AppInstallActivity;
import com.lenovo.leos.cloud.sync.appv2.view.AppSyncStateAdapter;
import com.lenovo.leos.cloud.sync.common.EventProperty;
import com.lenovo.leos.cloud.sync.common.activity.taskrel.AppProgressListener;
import com.lenovo.leos.cloud.sync.common.activity.taskrel.TaskHoldersManager;
import com.lenovo.leos.cloud.sync.common.task.persist.dao.TaskInfoDao;
import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil;
import com.lenovo.leos.cloud.sync.common.util.DialogUtil;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.sync.common.view.v3.MainSyncStateTipsView;
import com.lenovo.leos.cloud.v5track.V5TraceEx;

import java.util.List;

public class AppSyncStateActivity extends MainSyncStateActivity implements ISupportPageReport{
  public static final String DATA_IS_APP_DATA = "data_is_app_data";
  /**
   * Stored inverted by setCanScroll and returned by the touch listener. Example:
   * setCanScroll(false) stores true, so onTouch consumes every touch and the list cannot be
   * scrolled.
   */
  private boolean mIsCanScroll;
  private ListView mPhotoStateLV;
  private AppSyncStateAdapter mAdapter;
  private TextView mSuccessTipText;
  private MainSyncStateTipsView mSyncStateTipsView;
  /**
   * Taken from the operation_storage extra and handed unchanged to startBackup or startRestore.
   */
  private String operationStorage;
  /**
   * Number of apps not yet installed after the last successful restore; it is sent with the
   * Install click event.
   */
  private int appCount = 0;
  
  private View.OnTouchListener listTouchListener = new View.OnTouchListener() {
    
    @Override
    public boolean onTouch(View v, MotionEvent event) {
      return mIsCanScroll;
    }
  };

  private AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
      // Row animations are enabled only while the list is idle and paused during any fling or
      // touch scroll.
      mAdapter.setCanAnim(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
        int totalItemCount) {

    }
    
  };

  @Override
  protected void updateView(final int state) {
    // The state is kept so onBottomBtnClick can tell which buttons the user is seeing.
    mState = state;
    switch (state) {
      case 1:
        setViewVisible(mSyncMsgTipsLayout, View.GONE);
        setViewVisible(mSyncViewLayout, View.VISIBLE);
        setViewVisible(mSyncProgressLayout, View.VISIBLE);
        setViewVisible(mBottomBtnLeft, View.VISIBLE);
        setViewVisible(mBottomBtnRight, View.VISIBLE);
        setViewVisible(mBottomBtnMiddleLine, View.VISIBLE);
        setViewVisible(mPhotoStateLV, View.VISIBLE);
        mBottomBtnRight.setText(R.string.background_run);
        mBottomBtnLeft.setText(R.string.pause);
        break;
      // Backup shows only a right OK button. Restore shows a left OK button and hides the right
      // one, which onFinish can reveal again as Install.
      case 2:
        setViewVisible(mPhotoStateLV, View.GONE);
        setViewVisible(mSyncViewLayout, View.VISIBLE);
        setViewVisible(mSyncProgressLayout, View.VISIBLE);
        if (mIsBackup) {
          setViewVisible(mBottomBtnLeft, View.GONE);
          setViewVisible(mBottomBtnRight, View.VISIBLE);
          setViewVisible(mBottomBtnMiddleLine, View.GONE);
          mBottomBtnRight.setText(R.string.text_ok);
        } else {
          setViewVisible(mBottomBtnLeft, View.VISIBLE);
          setViewVisible(mBottomBtnRight, View.GONE);
          setViewVisible(mBottomBtnMiddleLine, View.GONE);
          mBottomBtnLeft.setText(R.string.text_ok);
        }
        break;
      case 3:
        setViewVisible(mSyncViewLayout, View.GONE);
        setViewVisible(mSyncProgressLayout, View.VISIBLE);
        setViewVisible(mBottomBtnLeft, View.VISIBLE);
        setViewVisible(mBottomBtnRight, View.VISIBLE);
        setViewVisible(mBottomBtnMiddleLine, View.VISIBLE);
        // Backup, app-data restore and plain app restore each get their own continue label.
        mBottomBtnLeft.setText(mIsBackup ? R.string.cloud_pictrue_continuee_backup
            : (mIsAppData ? R.string.cloud_pictrue_continue_restore : R.string.cloud_app_continue_restore));
        mBottomBtnRight.setText(R.string.top_bar_left_button);
        break;
      default:
        break;
    }
  }

  protected void initSyncIcon() {
  }

  @Override
  protected void initView() {
    super.initView();
    initSyncViewLayout();
  }
  
  @Override
  protected void onResume() {
    super.onResume();
    // The null check covers a resume that happens before initProgressContent has built the
    // adapter.
    if(mAdapter != null){
      mAdapter.refreshTotalCount();
    }
    // The restore-finish dialog from AppProgressListener is switched off while this screen is in
    // front and switched back on in onPause.
    AppProgressListener.getInstance().setShowRestoreFinishDialog(false);
  }
  
  @Override
  protected void onPause() {
    super.onPause();
    AppProgressListener.getInstance().setShowRestoreFinishDialog(true);
  }

  /**
   * Searches only inside the list's view tree; returns null if the list has not been inflated yet.
   */
  public View findViewByLVId(int viewId) {
    if (null != mPhotoStateLV) {
      return mPhotoStateLV.findViewById(viewId);
    }
    return null;
  }

  public void setCanScroll(boolean canScroll) {
    mIsCanScroll = !canScroll;
  }

  @Override
  protected View initProgressContent() {
    View progressLayout =
        LayoutInflater.from(this).inflate(R.layout.v4_sync_state_progress_photo, null);
    mSyncProgressLayout = (LinearLayout) progressLayout.findViewById(R.id.sync_progress_photo_layout);
    mPhotoStateLV = (ListView) progressLayout.findViewById(R.id.photo_sync_state_list);
    mPhotoStateLV.setOnTouchListener(listTouchListener);
    mPhotoStateLV.setOnScrollListener(onScrollListener);
    mSuccessTipText = (TextView) progressLayout.findViewById(R.id.success_tip_text);
    // The adapter captures mIsBackup and mIsAppData here, so both must already hold their intent
    // values when the progress content is built.
    mAdapter = new AppSyncStateAdapter(this, mIsBackup, mIsAppData);
    mPhotoStateLV.setAdapter(mAdapter);
    return progressLayout;
  }

  private void initSyncViewLayout() {
  	mSyncStateTipsView = new MainSyncStateTipsView(this, null);
    // Any previous content of the sync view layout is replaced by the tips view.
    mSyncViewLayout.removeAllViews();
    mSyncViewLayout.addView(mSyncStateTipsView);
  }
  
  @Override
  protected void onTaskStart(Bundle bundle) {
    // Clears the cancelled mark that a failed finish leaves on the adapter.
    mAdapter.setCancle(false);
  }

  @Override
  protected void onSubProgress(long progressTotal, long progress, Bundle bundle) {
    int totalCount = bundle.getInt("countOfTotal", 0);
    // Bundles without a total are ignored. Example: countOfAdd 3 and countOfTotal 10 show 3 done
    // and 7 remaining.
    if(totalCount == 0) {
      return;
    }
    int successCount = bundle.getInt("countOfAdd", 0);
    mSyncStateTipsView.setOnGoing(mIsBackup ? getString(R.string.already_backup) : (mIsAppData ? getString(R.string.already_resotre):getString(R.string.already_resotre_download)),
    		mIsBackup ? getString(R.string.photo_backup_tip1) : (mIsAppData ? getString(R.string.photo_restore_tip1) : getString(R.string.photo_restore_download_tip1)),
    				getString(R.string.app_count),successCount, totalCount - successCount);
    mAdapter.updateProgress(bundle, mPhotoStateLV);
  }

  @Override
  protected void showSuccessTip(Bundle bundle) {
    // On success the per-app list is replaced by a single success message.
    mPhotoStateLV.setVisibility(View.GONE);
    mSuccessTipText.setVisibility(View.VISIBLE);
    mSuccessTipText.setText(mIsBackup ? getString(R.string.backup_success) : (mIsAppData? getString(R.string.restore_success):getString(R.string.restore_download_success)));
  }

  @Override
  protected void onFinish(Bundle bundle, boolean isSuccess) {
    if (isSuccess) {
      int countOfSuccess = bundle.getInt("countOfAdd");
      long gzipFlow;
      // Only plain app backup reports fake_total_flow, and the last argument tells the tips view
      // it is in that case; every other combination shows real_flow.
      if (mIsBackup && !mIsAppData) {
          gzipFlow = bundle.getLong("fake_total_flow");
      }
      else {
          gzipFlow = bundle.getLong("real_flow");
      }
      mSyncStateTipsView.setResult(mIsBackup ? getString(R.string.already_backup) : (mIsAppData ? getString(R.string.already_resotre):getString(R.string.already_resotre_download)),
    		  getString(R.string.app_count), countOfSuccess, gzipFlow, mIsBackup && !mIsAppData);
      // After a restore the right button becomes Install, but it is only shown when
      // countOfNotInstall is above zero.
      if (!mIsBackup) {
        int countOfUnInstall = bundle.getInt("countOfNotInstall");
        appCount = countOfUnInstall;
        mBottomBtnRight.setText(getString(R.string.app_top_bar_install));
        if (countOfUnInstall > 0) {
          setViewVisible(mBottomBtnRight, View.VISIBLE);
          setViewVisible(mBottomBtnMiddleLine, View.VISIBLE);
        }
      }
    } else {
      // A failed finish marks the adapter as cancelled until the next onTaskStart.
      mAdapter.setCancle(true);
    }
  }

  @Override
  protected void getDataFromIntent() {
    super.getDataFromIntent();
    Bundle bundle = getIntent().getExtras();
    // Without extras, mIsAppData and operationStorage keep their current values.
    if (bundle != null) {
      mIsAppData = bundle.getBoolean(DATA_IS_APP_DATA);
      operationStorage = bundle.getString("operation_storage");
    }
  }
  
  @Override
  protected void startTask() {
    // A task already running in mode 3 is not started again; the user gets a toast and click event
    // code 15 is tracked.
    if (TaskHoldersManager.isTaskRunning(getTaskMode())) {
      ToastUtil.showMessage(this, R.string.onekey_running_msg, Toast.LENGTH_LONG);
      trackClickEvent(trackClickEvent,15);
      return;
    }
    Intent intent = getIntent();
    if (null != intent) {
      List<AppInfo> mSelectedUserApps =
          AppChooserUtils.getAppList();
      intent.getStringExtra("operation_storage");
      if(mSelectedUserApps != null){
        trackClickEvent(trackClickEvent,0);
      }
    }
    TaskInfoDao taskInfoDao = new TaskInfoDao(ApplicationUtil.getAppContext());
    // Clears the stored task record for 3, the same number as getTaskMode, before a new task
    // starts.
    taskInfoDao.delete(3);
    // Both branches pass the same listener, storage, app-data flag, a resolver built from
    // trackTaskFinishEvent, and an App event property.
    if (mIsBackup) {
      TaskHoldersManager.startBackup(getTaskMode(), progressListener, operationStorage, mIsAppData,
              TrackResolverUtil.buildResolver(trackTaskFinishEvent),new EventProperty("App"));
    } else {
      TaskHoldersManager.startRestore(getTaskMode(), progressListener, operationStorage, mIsAppData,
              TrackResolverUtil.buildResolver(trackTaskFinishEvent),new EventProperty("App"));
    }
  }

  
  @Override
  protected void onBottomBtnClick(boolean isLeft) {
    super.onBottomBtnClick(isLeft);
    // In state 1 this class only tracks the click as Pause or Minimize.
    if (mState == 1) {
      if(isLeft){
        V5TraceEx.INSTANCE.clickEvent("__Page__",mIsBackup ? "" : "AppRecovery","Pause",null,null,null);
      }else{
        V5TraceEx.INSTANCE.clickEvent("__Page__",mIsBackup ? "" : "AppRecovery","Minimize",null,null,null);
      }
    }
    // In state 2 backup returns home from the right button. Restore returns home from the left
    // button, and the right button opens the install screen and closes this one.
    if (mState == 2) {
      if (mIsBackup) {
        if (!isLeft) {
          backToHome();
        }
      } else {
        if (isLeft) {
          backToHome();
        } else {
          V5TraceEx.INSTANCE.clickEvent("__Page__",mIsBackup ? "" : "AppRecovery","Install",null,String.valueOf(appCount),null);
          doOnSyncLeftClick();
          finish();
        }
      }
    } else if (mState == 3) {
      if (isLeft) {
        if(!mIsAppData){
          V5TraceEx.INSTANCE.clickEvent("__Page__",mIsBackup ? "" : "AppRecovery","Continue_dl",null,null,null);
        }
        // Track names are set before the network check so the continued task reports the continue
        // events.
        initTaskTrackEvent();
        new CheckNetworkTask().execute();
      }
    }
  }

  @Override
  protected void initTaskTrackEvent() {
    if(mIsAppData){
      // Four names are picked from the app-data and backup flags for the continue click and
      // continue finish events.
      trackClickEvent = mIsBackup?"V1_APP_DATA_BACKUP_CONTINUE_CLICK":"V1_APP_DATA_RESTORE_CONTINUE_CLICK";
      trackTaskFinishEvent = mIsBackup?"V1_APP_DATA_BACKUP_CONTINUE_FINISH":"V1_APP_DATA_RESTORE_CONTINUE_FINISH";
    }else{
      trackClickEvent = mIsBackup?"V1_APP_BACKUP_CONTINUE_CLICK":"V1_APP_RESTORE_CONTINUE_CLICK";
      trackTaskFinishEvent = mIsBackup?"V1_APP_BACKUP_CONTINUE_FINISH":"V1_APP_RESTORE_CONTINUE_FINISH";
    }
  }
  
  private void doOnSyncLeftClick() {
    Intent intent = new Intent();
    // App data opens AppDataInstallActivity; plain apps open AppInstallActivity.
    intent.setClass(AppSyncStateActivity.this,
        mIsAppData ? AppDataInstallActivity.class : AppInstallActivity.class);
    startActivity(intent);
  }

  @Override
  protected String getStatusDiscription(int statusCode) {
    return null;
  }

  @Override
  protected String getErrorTipMiddleText() {
    if(mIsBackup){
      return getString(R.string.app_backup_cancel_tip_middle_text);
    } else {
      return mIsAppData ? getString(R.string.app_restore_cancel_tip_middle_text) :
              getString(R.string.app_restore_app_cancel_tip_middle_text);
    }
  }

  @Override
  protected String getErrorTipEndText() {
    return getString(R.string.app_cancel_tip_end_text);
  }

  @Override
  protected String getClickTrackEventLabel() {
    if(mIsAppData){
      return mIsBackup?"V2_APP_DATA_BACKUP":"V2_APP_DATA_RESTORE";
    }else{
      return mIsBackup?"V2_APP_BACKUP":"V2_APP_RESTORE";
    }

  }

  @Override
  protected int getTaskMode() {
    // Mode 3 is the same module number that TaskInfoManager treats as the app task.
    return 3;
  }

  @Override
  public String pageNameReport() {
    return "AppRecovery";
  }

  @Override
  protected int getTitleResId() {
    if (mIsAppData) {
      return mIsBackup ? R.string.appdata_backup_title : R.string.appdata_restore_title;
    } else {
      return mIsBackup ? R.string.app_backup_title : R.string.app_restore_title;
    }
  }
  
  @Override
  protected void showError405Msg(int errorCode) {
    showErrorMsg(R.string.unknown_error, errorCode);
  }

  @Override
  protected void setShowWaitDialog(boolean isShowDialog) {
    // The wait-dialog flag lives in the static DialogUtil.BOOLEAN_FLAG_APP, so every instance of
    // this screen shares it.
    DialogUtil.BOOLEAN_FLAG_APP = isShowDialog;
  }
  
  @Override
  protected boolean isShowWaitDialog() {
    return DialogUtil.BOOLEAN_FLAG_APP;
  }
  
  @Override
  protected boolean doCheckNetworkTask() {
    // An empty selection is reloaded from AppSelectIemDBUtil before the parent's network check,
    // using type 1 for backup and 2 for restore. TaskInfoManager uses the same type values.
    if (AppChooserUtils.getAppCount() == 0){
      AppSelectIemDBUtil appSelectIemDBUtil = AppSelectIemDBUtil.getInstance();
      AppChooserUtils.setAppList(appSelectIemDBUtil.getAll(mIsBackup ? 1 : 2));
    }
    return super.doCheckNetworkTask();
  }
  
  @Override
  protected void setUploadRule() {
    // App transfers are not limited to Wi-Fi.
    UploadRuleUtil.setJustWifi(UploadRuleUtil.APP, false);
  }
  
  protected void doRestartTask() {
    DialogUtil.dismissDialog();
    mAdapter.refreshTotalCount();
    mNeedClearTask = false;
    startTask();
    // The running layout is shown even when startTask returned early because a task was already
    // running.
    updateView(1);
  }
}
