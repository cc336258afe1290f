/*
 * Drives the screen for a photo backup or restore task, with mIsBackup selecting which kind
 * throughout. Intent extras supply the album and the pending choosers. startTask hands these to
 * TaskHoldersManager under task mode 4. Progress callbacks then feed a tips header and a per-image
 * list adapter, and the finish callback turns the result bundle into a FinishMessage saved through
 * SettingTools. updateView switches buttons and panels among states 1, 2 and 3. Resuming a task
 * first runs CheckSpaceTask off the UI thread, which may stop on low cloud space or ask the user
 * before calling startTask again.
 */
package com.lenovo.leos.cloud.sync.common.activity.v3;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.NetWorkUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.TrackResolverUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.UploadRuleUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.UserSpaceUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.dao.impl.DBImageChooserDao;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.Album;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageChooser;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.AlbumUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.ChoiceImageProvider;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.ChooserUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.PhotoUtils;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.EventProperty;
import com.lenovo.leos.cloud.sync.common.activity.StatisticsInfoDataSource;
import com.lenovo.leos.cloud.sync.common.activity.taskrel.TaskHoldersManager;
import com.lenovo.leos.cloud.sync.common.task.persist.dao.TaskInfoDao;
import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil;
import com.lenovo.leos.cloud.sync.common.util.DialogUtil;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.sync.common.view.v3.MainSyncStateTipsView;
import com.lenovo.leos.cloud.sync.photo.activity.CloudGridActivity;
import com.lenovo.leos.cloud.sync.photo.holder.PhotoProgress;
import com.lenovo.leos.cloud.sync.photo.holder.SerializableMap;
import com.lenovo.leos.cloud.sync.photo.task.ImageLoadTask;
import com.lenovo.leos.cloud.sync.photo.task.StatisticsChooseSizeTask;
import com.lenovo.leos.cloud.sync.photo.task.TaskFactory;
import com.lenovo.leos.cloud.sync.photo.view.PhotoSyncStateAdapter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class PhotoSyncStateActivity extends MainSyncStateActivity implements ChoiceImageProvider.LoadingListener{
	public static final String EXTRA_KEY_ALBUM = "extra_key_album";
	private PhotoSyncStateAdapter mAdapter;
	private ListView mPhotoStateLV;
	private MainSyncStateTipsView mSyncStateTipsView;
	/**
	 * Set only when the intent carried a non-empty chooser list; startTask reads it once, deletes
	 * the stored task info for mode 4, then clears it.
	 */
	private boolean newTask;
	private TextView mSuccessTipText;
	private boolean mIsCanScroll;//为true时拦截ListView的触摸事件
	private ImageLoadTask mLoadTask;
	/**
	 * Filled from the intent; CheckSpaceTask refills it from persisted choosers when empty, and
	 * startTask passes it to ChooserUtils.setChoosers.
	 */
	private List<ImageChooser> mChooserList;
	private Album mAlbum;
	protected ChoiceImageProvider mChoiceProvider;
	
	/**
	 * The album and chooser list are read only when extras exist; with no bundle, mAlbum stays
	 * null and startTask falls back to the normal album.
	 */
	@Override
	protected void getDataFromIntent() {
		super.getDataFromIntent();
    	Bundle bundle = getIntent().getExtras();
    	if (bundle != null) {
    		mAlbum = (Album)bundle.getSerializable(EXTRA_KEY_ALBUM);
    		mChooserList = ChooserUtils.getPassChoosers();
    		if (mChooserList != null && mChooserList.size() > 0) {
    			newTask = true;
    		}
    	}
	}
	
	/**
	 * Records the state in mState, which onBottomBtnClick reads later. State 1 shows pause and
	 * background-run buttons with the list visible. State 3 hides the sync view and offers
	 * continue. State 2 hides the list; a backup gets two buttons (check cloud, ok), a restore
	 * only ok. Any other value leaves the views untouched.
	 */
	@Override
	protected void updateView(int taskState) {
		mState = taskState;
		switch(taskState){
		case 1 :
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
		
		case 3 :
			setViewVisible(mSyncViewLayout, View.GONE);
			setViewVisible(mSyncProgressLayout, View.VISIBLE);
			setViewVisible(mBottomBtnMiddleLine, View.VISIBLE);
			setViewVisible(mBottomBtnLeft, View.VISIBLE);
			setViewVisible(mBottomBtnRight, View.VISIBLE);
			mBottomBtnLeft.setText(mIsBackup ? R.string.cloud_pictrue_continuee_backup : R.string.cloud_pictrue_continue_restore);
			mBottomBtnRight.setText(R.string.top_bar_left_button);
			break;
			
		case 2 :
			setViewVisible(mPhotoStateLV, View.GONE);
			setViewVisible(mSyncViewLayout, View.VISIBLE);
			setViewVisible(mSyncProgressLayout, View.VISIBLE);
			if(this.mIsBackup){
				setViewVisible(mBottomBtnLeft, View.VISIBLE);
				setViewVisible(mBottomBtnRight, View.VISIBLE);
				setViewVisible(mBottomBtnMiddleLine, View.VISIBLE);
				mBottomBtnRight.setText(R.string.text_ok);
				mBottomBtnLeft.setText(R.string.photo_check_cloud);
			}
			else{
				setViewVisible(mBottomBtnLeft, View.GONE);
				setViewVisible(mBottomBtnRight, View.VISIBLE);
				setViewVisible(mBottomBtnMiddleLine, View.GONE);
				mBottomBtnRight.setText(R.string.text_ok);
			}
			
			break;
		}
	}
	
	

	/**
	 * mLoadTask is chosen before super.initView() because initProgressContent passes it to the
	 * adapter, so it must already be assigned when that method builds the list.
	 */
	@Override
	protected void initView() {
		if (mIsBackup) {
			mLoadTask = TaskFactory.getLocalImageLoadTask(this);
		} else {
			mLoadTask = TaskFactory.getCloudImageLoadTask(this);
		}
		mIsCanScroll = false;
		super.initView();
		initSyncViewLayout();
	}


	/**
	 * The adapter is null until initProgressContent has run, hence the guard before refreshing
	 * counts.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if(mAdapter != null){
			mAdapter.refreshTotalCount();
		}
	}
    /**
     * Returning true consumes the touch, so the list ignores finger scrolling while mIsCanScroll
     * is true.
     */
    private View.OnTouchListener listTouchListener = new View.OnTouchListener() {
		public boolean onTouch(View v, MotionEvent event) {
			return mIsCanScroll;
		}
    };
    
    /**
     * Adapter animations are enabled only while the list is idle and are turned off as soon as
     * scrolling starts.
     */
    private AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
		
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			mAdapter.setCanAnim(scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		}
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			
		}
	};

    
    public View findViewByLVId(int resId) {
    	if (mPhotoStateLV != null) {
    		return mPhotoStateLV.findViewById(resId);
    	}
    	return null;
    }
    
    /**
     * Inverts the argument: setCanScroll(true) stores false, so the touch listener lets events
     * through and the list can scroll.
     */
    public void setCanScroll(boolean val) {
    	this.mIsCanScroll = !val;
    }
	protected void initSyncIcon() {
	}

	
	/**
	 * Builds the progress panel, wires the touch and scroll listeners to the list, and creates the
	 * adapter from mLoadTask and mIsBackup.
	 */
	@Override
	protected View initProgressContent(){
		View contentView = LayoutInflater.from(this).inflate(R.layout.v4_sync_state_progress_photo, null);
		mSyncProgressLayout = (LinearLayout) contentView.findViewById(R.id.sync_progress_photo_layout);
		mPhotoStateLV = (ListView) contentView.findViewById(R.id.photo_sync_state_list);
		mPhotoStateLV.setOnTouchListener(listTouchListener);
		mPhotoStateLV.setOnScrollListener(onScrollListener);
		mSuccessTipText = (TextView)contentView.findViewById(R.id.success_tip_text);
		mAdapter = new PhotoSyncStateAdapter(this, mLoadTask, mIsBackup);
		mPhotoStateLV.setAdapter(mAdapter);
		return contentView;
	}
	
	/**
	 * Provider index 0 serves backup and 1 serves restore; this activity registers itself as the
	 * listener so onLoadingPart receives partial loads.
	 */
	private void initChoiceProvider(boolean needChangeProvider) {
		if (mIsBackup) {
			mChoiceProvider = ChoiceImageProvider.getInstance(0, needChangeProvider);
		}else {
			mChoiceProvider = ChoiceImageProvider.getInstance(1, needChangeProvider);
		}
		mChoiceProvider.setLoadingListener(this);
	}
    /**
     * The loaded images are not used here; only the total count is refreshed, posted to the UI
     * thread because adapter and view updates must run there.
     */
    @Override
    public void onLoadingPart(List<ImageInfo> imageInfos) {
    	ThreadUtil.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				mAdapter.refreshTotalCount();
			}
		});
    }
	/**
	 * 初始化同步中的界面
	 */
	private void initSyncViewLayout(){
		mSyncStateTipsView = new MainSyncStateTipsView(this, null);
		// Clearing first keeps repeated calls from stacking several tips views in the layout.
		mSyncViewLayout.removeAllViews();
		mSyncViewLayout.addView(mSyncStateTipsView);
	}

	@Override
	protected void onTaskStart(Bundle bundle) {
		mAdapter.setCancle(false);
	}
	/**
	 * Updates the running counts and list progress from the bundle; a missing or zero countOfTotal
	 * returns early, so nothing is saved or redrawn.
	 */
	@Override
	protected void onSubProgress(long position, long total,
			Bundle bundle) {
		int countOfTotal = bundle.getInt("countOfTotal",0);
		if(countOfTotal == 0 ){
			return ;
		}
		int countOfAdd = bundle.getInt("countOfAdd",0);
		SettingTools.saveInt("alreadyNumber", countOfAdd);
		// With countOfTotal 10 and countOfAdd 4, alreadyNumber is saved as 4 and needNumber as 6,
		// and both are shown in the tips view.
		int needNumber = countOfTotal - countOfAdd;
		SettingTools.saveInt("needNumber", needNumber);
		mSyncStateTipsView.setOnGoing(this.mIsBackup ? this.getString(R.string.already_backup) : this.getString(R.string.already_resotre) , 
			 this.mIsBackup ? this.getString(R.string.photo_backup_tip1) : this.getString(R.string.photo_restore_tip1), this.getString(R.string.pic_count), countOfAdd, needNumber);
		updateProgressInfo(bundle);
	}
	
	/**
	 * Per-image progress arrives as a SerializableMap keyed by Long; when the bundle lacks it, the
	 * list is left as it was.
	 */
	private void updateProgressInfo(Bundle bundle) {
		SerializableMap map = (SerializableMap) bundle.getSerializable("imageProgressMap");
		if (map != null) {
			Map<Long, PhotoProgress> imageProgressMap = map.getMap();
			mAdapter.updateProgress(imageProgressMap, mPhotoStateLV);
		}
	}

	/**
	 * With the flag true, the bundle becomes a FinishMessage, the stored backup stats are
	 * refreshed and the tips view shows the result; otherwise the adapter is only marked
	 * cancelled.
	 */
	@Override
	protected void onFinish(Bundle bundle, boolean onlyError) {
		if (onlyError) {
			FinishMessage finishMessage = buildMessage(bundle);
			// buildMessage returns null only for result 1 with no successes; then nothing is saved
			// and the tips view is not changed.
			if (finishMessage == null) {
				return;
			}
			SettingTools.saveBoolean("backupFinished", true);
			SettingTools.saveInt("photo_recent_shot_count", 0);
			SettingTools.saveLong("photo_last_backup_size", PhotoUtils.getImageSizeCount(this));
			StatisticsInfoDataSource.getInstance(this).reloadPhotoData();  // 立即更新照片备份统计数据
			saveFinishedInfo(finishMessage);
			mSyncStateTipsView.setResult(this.mIsBackup ? this.getString(R.string.already_backup) : this.getString(R.string.already_resotre), 
					this.getString(R.string.pic_count), finishMessage.number, finishMessage.size, false );
		} else {
			mAdapter.setCancle(true);
		}
		
	}
	@Override
	protected void showSuccessTip(Bundle bundle) {
		mPhotoStateLV.setVisibility(View.GONE);
		mSuccessTipText.setVisibility(View.VISIBLE);
		mSuccessTipText.setText(mIsBackup ? getString(R.string.backup_success) : getString(R.string.restore_success));
	}

	/**
	 * Maps the result code in the bundle to a FinishMessage. Result 0, and result 1 with every
	 * item done, carry no error text; other codes add a message plus the error code. Backup and
	 * restore pick different texts for codes 699, 8, 11/11009 and 7. Unlisted codes get the
	 * generic system-failure text.
	 */
	private FinishMessage buildMessage(Bundle bundle) {
		int result = bundle.getInt("result");
		int total = bundle.getInt("countOfTotal");
		int success = bundle.getInt("countOfAdd");
		int failed = bundle.getInt("countOfFailed");
		int fast = bundle.getInt("countOfFast");
		long size = bundle.getLong("real_flow");
		long time = bundle.getLong("costTime");
		
		if(result == 0){
			return new FinishMessage(success, size, time, failed, fast, total);
		}else if(result == 1){
			// Example: result 1 with countOfAdd 0 returns null; with total 10 and success 4 it
			// returns the cancel title for the current direction.
			if(success <= 0){
				return null;
			}
			if(total > success){
				if(mIsBackup){
					return new FinishMessage(success, size, time, failed, fast, total,getString(R.string.photo_backup_cancel_title));
				}else{
					return new FinishMessage(success, size, time, failed, fast, total,getString(R.string.photo_restore_cancel_title));
				}
			}
			
			return new FinishMessage(success, size, time, failed, fast, total);
		}else if(result == 4){
			//无权限
			return new FinishMessage(success, size, time, failed, fast, total,getString(R.string.photo_finish_dialog_auth_fail) + "," + getString(R.string.error_code) +result );
		}else if(result == 699){
			//处理异常
			if(mIsBackup){
				return new FinishMessage(success, size, time, failed, fast, total,getString(R.string.photo_backup_error_title) + "," + getString(R.string.error_code) +result );
			}else{
				return new FinishMessage(success, size, time, failed, fast, total,getString(R.string.photo_restore_error_title) + "," + getString(R.string.error_code) +result );
			}
		}else if(result == 12){
			//超出限制
			return new FinishMessage(success, size, time, failed, fast, total,getString(R.string.photo_finish_dialog_out_limit) + "," + getString(R.string.error_code) +result);
		}else if(result == 5){
			//系统错误
			return new FinishMessage(success, size, time, failed, fast, total,getString(R.string.photo_finish_dialog_sys_fail) + "," + getString(R.string.error_code) +result );
		}else if(result == 2){
			return new FinishMessage(success, size, time, failed, fast, total,getString(R.string.photo_finish_dialog_sys_fail) + "," + getString(R.string.error_code) +result );
		}else if(result == 13){
			//格式问题
			return new FinishMessage(success, size, time, failed, fast, total,getString(R.string.photo_finish_dialog_format_fail)+ "," + getString(R.string.error_code) +result );
		}else if(result == 8){
		
			//文件不存在
			if(mIsBackup){
				return new FinishMessage(success, size, time, failed, fast, total,getString(R.string.photo_finish_dialog_not_exist)+ "," + getString(R.string.error_code) +result );
			}else{
				return new FinishMessage(success, size, time, failed, fast, total,getString(R.string.photo_restore_error_sdcard)+ "," + getString(R.string.error_code) +result );
			}
		}else if(result == 11 || result == 11009){
			//空间不足
			if(mIsBackup){
				return new FinishMessage(success, size, time, failed, fast, total,getString(R.string.photo_backup_no_space)+ "," + getString(R.string.error_code) +result );
			}else{
				return new FinishMessage(success, size, time, failed, fast, total,getString(R.string.app_space_low_10m)+ "," + getString(R.string.error_code) +result );
			}
		}else if(result == 405){
			//相册操作失败
			return new FinishMessage(success, size, time, failed, fast, total,getString(R.string.photo_backup_no_album)+ "," + getString(R.string.error_code) +result );
		}else if(result == 7){
			if(mIsBackup){
				return new FinishMessage(success, size, time, failed, fast, total,getString(R.string.photo_backup_no_space)+ "," + getString(R.string.error_code) +result );
			}else{
				return new FinishMessage(success, size, time, failed, fast, total,getString(R.string.app_space_low_10m)+ "," + getString(R.string.error_code) +result );
			}
		}
			// Fallback for any code not matched above, including negative or unknown values.
			return new FinishMessage(success, size, time, failed, fast, total,getString(R.string.photo_finish_dialog_sys_fail)+ "," + getString(R.string.error_code) +result );
	}
	/**
	 * Serializable summary of one finished run; the shorter constructors chain down, defaulting
	 * failNumber, fastNumber and totalNumber to 0 and errorMessage to null.
	 */
	public static class FinishMessage implements java.io.Serializable{
		private static final long serialVersionUID = 5642876219719389693L;
		public int day;
		public int month;
		public int year;
		public int number;
		public int failNumber;
		public int fastNumber;
		public int totalNumber;
		public long date;
		public long size;
		public long time;
		public String errorMessage;
		public FinishMessage(int number, long size, long time){
			this(number,size,time,0);
		}
		
		public FinishMessage(int number, long size, long time ,int failNumber){
			this(number,size,time,failNumber,0,0);
		}
		
		public FinishMessage(int number, long size, long time, int failNumber, int fastNumber, int totalNumber){
			this(number,size,time,failNumber,fastNumber,totalNumber,null);
		}
		
		public FinishMessage(int number, long size, long time, int failNumber, int fastNumber, int totalNumber,String errorMessage){
			Calendar c=Calendar.getInstance();
			year = c.get(Calendar.YEAR);
			// Calendar.MONTH counts from 0, so 1 is added to store January as 1.
			month = c.get(Calendar.MONTH) + 1;
			day = c.get(Calendar.DAY_OF_MONTH);
			this.number = number ;
			this.size = size ;
			this.time = time;
			this.totalNumber = totalNumber;
			this.failNumber = failNumber;
			this.fastNumber = fastNumber;
			this.errorMessage = errorMessage;
		}
	}
	
	/**
	 * Persists the summary under fixed SettingTools keys; a null message writes nothing.
	 */
	private void saveFinishedInfo(FinishMessage result) {
		if(result != null){
			 SettingTools.saveInt("successNumber", result.number);
			 SettingTools.saveInt("failNumber", result.failNumber);
			 SettingTools.saveLong("totalSize", result.size);
			 SettingTools.saveLong("time", result.time);
			 SettingTools.saveInt("totalNumber", result.totalNumber);
			 SettingTools.saveString("errorMessage", result.errorMessage);
		}
	}
    /**
     * Refuses to start while mode 4 is already running. Otherwise it clears the previous task,
     * installs the choosers and album, starts the image provider, then launches backup or restore
     * through TaskHoldersManager with progressListener.
     */
    @Override
    protected void startTask() {
    	if (TaskHoldersManager.isTaskRunning(getTaskMode())) {
    		ToastUtil.showMessage(PhotoSyncStateActivity.this, R.string.onekey_running_msg, Toast.LENGTH_LONG);
    		trackClickEvent(trackClickEvent, 15);
    		return;
    	}
    	TaskHoldersManager.clearTask(4, true);
    	ChooserUtils.setChoosers(mChooserList);
    	// Without an album from the intent, the stored normal album is used, and that choice is
    	// saved back.
    	if (mAlbum == null) {
    		mAlbum = AlbumUtils.getNormalAlbum();
    	}
    	AlbumUtils.saveNormalAlbum(mAlbum);
    	initChoiceProvider(true);
    	mChoiceProvider.startLoad();
		trackClickEvent(trackClickEvent, 0);
		
		// The flag is reset before the delete so a later restart from CheckSpaceTask does not
		// delete the stored task info again.
		if(newTask){
			newTask = false;
			new TaskInfoDao(ApplicationUtil.getAppContext()).delete(4);
		}
		if (mIsBackup) {
			// The event property value is 4 when the original click event is the album-click name
			// and 3 otherwise.
			EventProperty property = new EventProperty("PhotoAlbum", 
					"V1_PHOTO_BACKUP_MAINPAGE_ALBUM_CLICK".equals(trackClickEventOri) ? 
							4 : 3);
			TaskHoldersManager.startBackup(4, progressListener, mAlbum.albumId, 
					TrackResolverUtil.buildResolver(trackTaskFinishEvent), property);
		} else {
			EventProperty property = new EventProperty("PhotoAlbum");
			TaskHoldersManager.startRestore(4, progressListener, TrackResolverUtil.buildResolver(trackTaskFinishEvent), property);
		}
    }
    
    /**
     * In state 2, a backup's left button opens CloudGridActivity and closes this screen; every
     * other button there returns home. The task is then cleared either way. In state 3 only the
     * left button resumes, starting with a network check.
     */
    @Override
	protected void onBottomBtnClick(boolean isLeft) {
    	super.onBottomBtnClick(isLeft);
		if (mState == 2) {
			// 备份完成后可查看云端照片
			if (this.mIsBackup) {
				if (isLeft) {
					Intent intent = new Intent(this, CloudGridActivity.class);
					startActivity(intent);
					finish();
				} else {
					backToHome();
				}
			} else {
				backToHome();
			}
			// Runs after the navigation calls, so the finished mode-4 task is cleared whichever
			// button was pressed.
			TaskHoldersManager.clearTask(getTaskMode(), true);
			return;
		} else if (mState == 3 && isLeft) {
            initTaskTrackEvent();
        	new CheckNetworkTask().execute();
        }
	}
    
    @Override
    protected String getErrorTipMiddleText() {
    	return mIsBackup ? getString(R.string.photo_backup_cancel_tip_middle_text) : getString(R.string.photo_restore_cancel_tip_middle_text);
    }
    
    @Override
    protected String getErrorTipEndText() {
    	return getString(R.string.photo_cancel_tip_end_text);
    }
    
    @Override
    protected int getTitleResId() {
    	return mIsBackup ? R.string.photo_backup_title : R.string.photo_restore_title;
    }
    
    /**
     * Mode 4 is the same value passed to clearTask, startBackup, startRestore and
     * TaskInfoDao.delete in startTask.
     */
    @Override
    protected int getTaskMode() {
    	return 4;
    }

	@Override
	protected String getStatusDiscription(int status) {
		return null;
	}

	/**
	 * The flag lives in a static field of DialogUtil, so it is shared beyond this activity
	 * instance.
	 */
	@Override
	protected void setShowWaitDialog(boolean isShow) {
		DialogUtil.BOOLEAN_FLAG_PHOTO = isShow;
	}

	@Override
	protected boolean isShowWaitDialog() {
		return DialogUtil.BOOLEAN_FLAG_PHOTO;
	}

	/**
	 * Any exception from the reachability check is swallowed and reported as unreachable (false).
	 */
	@Override
	protected boolean doCheckNetworkTask() {
		boolean isReachable = false;
		try {
			isReachable = NetWorkUtil.isServerReachable();
		} catch(Exception e) {
			
		}
		return isReachable;
	}
	
	@Override
	protected void setUploadRule() {
		UploadRuleUtil.setJustWifi(UploadRuleUtil.PHOTO, false);
	}

	/**
	 * The Boolean passed here becomes params[0] in doInBackground and decides whether cloud space
	 * is checked.
	 */
	@Override
	protected void doRestartTask() {
		new CheckSpaceTask().execute(this.mIsBackup);
	}
	
	/**
	 * Reloads choosers if needed and, for backup, queries cloud space and the chosen size in the
	 * background. The UI-thread step either stops, asks the user, or restarts the task. Restore
	 * skips every space check.
	 */
	public class CheckSpaceTask extends AsyncTask<Boolean, Void, long[]> {
        private long availableCloudSpace = 0;
        private long totalCloudSpace = 0;
        boolean isBackup = false;
        long possibleSize = 0;
        /**
         * 10 * 1024 * 1024 = 10485760 bytes, i.e. 10 MB of remaining cloud space.
         */
        private static final int SPACE_TIP_THRESHOLD = 10 * 1024 * 1024;
        
        @Override
        protected long[] doInBackground(Boolean... params) {
            long[] retLongs = new long[2];
            isBackup = params[0];
            // mChooserList is written here on the background thread; if the DAO throws, it becomes
            // an empty list rather than staying null.
            if (mChooserList == null || mChooserList.size() ==0 ) {
        		DBImageChooserDao dao = null;
				try {
					dao = new DBImageChooserDao();
					mChooserList = dao.getPersistedImageChooser(isBackup);
				} catch (Exception e) {
					mChooserList = new ArrayList<ImageChooser>();
					LogUtil.w(e);
				}
        	}
            if(isBackup){
            	try {
            		long[] vals =UserSpaceUtil.queryCloudUserSpaceAndRemain();
            		retLongs = vals;
            		possibleSize = new StatisticsChooseSizeTask(getApplicationContext(), mChooserList).getAllChoosesSize();
            	} catch (Exception e) {
            		e.printStackTrace();
                    retLongs[0] = -1;
                    retLongs[1] = -1;
            	}
            }
            return retLongs;
        }

		@Override
        protected void onPostExecute(final long[] mRemainSpace) {
			super.onPostExecute(mRemainSpace);
			if (isBackup) {
				// Negative totals or remainders are clamped to 0. Example: 5 MB available is below
				// the 10 MB threshold, so a toast is shown, the dialog dismissed, and nothing
				// restarts.
				if(mRemainSpace[0] != -1){
	                totalCloudSpace = mRemainSpace[0] > 0 ? mRemainSpace[0] : 0;
	                availableCloudSpace = mRemainSpace[1] > 0 ? mRemainSpace[1] : 0;
	                if (availableCloudSpace < SPACE_TIP_THRESHOLD) {//云空间剩余小于10M
	                    ToastUtil.showMessage(PhotoSyncStateActivity.this.getApplicationContext(), R.string.photo_backup_tip_space_not_enough);
	                    DialogUtil.dismissDialog();
	                    return;//弹出 云空间不足 提示，不再继续
	                }	
	            }
	            
	            SettingTools.readInt("AUTO_PHOTO_QUALITY", 6);
	            // Example: total 2 GB, available 20 MB, chosen size 30 MB: 30 >= 20, so the user
	            // must confirm before restarting. Cancel only records a click event.
	            if ((totalCloudSpace != 0 && possibleSize >= availableCloudSpace)) {
	            	DialogUtil.showTipDialog(PhotoSyncStateActivity.this, 
	            			getString(R.string.cloud_space_not_enough),
	            			getString(R.string.cloud_space_not_enough_tip)
	                                , getString(R.string.exit_dialog_continue),
	                                getString(R.string.cancel),
	                                false,
	                                new DialogInterface.OnClickListener() {
	                                    public void onClick(DialogInterface dialog, int which) {
	                                        if (which == DialogInterface.BUTTON_POSITIVE) {
	                                        	DialogUtil.showProgressDialog(PhotoSyncStateActivity.this, "",
	                        						getString(R.string.loading_dialog_text), null, null, true);
	                                        	dialog.dismiss();
	                                        	restartTask();
	                                        } else {
	                                        	dialog.dismiss();
	                                        	LcpConfigHub.init().getTrackService().trackClickEvent(trackClickEvent, 1);
	                                        }
	                                    }
	                                });
	            } else {
	            	restartTask();
	            }
			} else {
				restartTask();
			}
        }
		
		/**
		 * Dismisses any dialog, refreshes counts, starts the task, and then switches the view to
		 * state 1.
		 */
		private void restartTask() {
			DialogUtil.dismissDialog();
            mNeedClearTask = false;
            mAdapter.refreshTotalCount();
            startTask();
            updateView(1);
		}
	}

	/**
	 * Sets the continue-click and continue-finish event names that startTask passes on, so this
	 * must run before the task restarts from state 3.
	 */
	@Override
	protected void initTaskTrackEvent() {
		trackClickEvent = this.mIsBackup ? "V1_PHOTO_BACKUP_CONTINUE_CLICK" : "V1_PHOTO_RESTORE_CONTINUE_CLICK";
		trackTaskFinishEvent = this.mIsBackup ? "V1_PHOTO_BACKUP_CONTINUE_FINISH" : "V1_PHOTO_RESTORE_CONTINUE_FINISH";
	}

	@Override
	protected String getClickTrackEventLabel() {
		return this.mIsBackup ? "V2_PHOTO_BACKUP" : "V2_PHOTO_RESTORE";
	}
}
