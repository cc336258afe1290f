/*
 * Lets the user browse local files, pick some, and upload them to the cloud disk. The files shown
 * are either all local files or only music, video or documents, depending on the type passed in
 * the intent. A single ExploreStack is shared with the list adapter, so the adapter's enter and
 * back calls change what the path bar and the Back handling see. The bottom button checks the
 * selection and the network state, and warns before uploading on a non-Wi-Fi network. It then runs
 * a two-step Job: a quota check off the UI thread, followed by a UI step that either starts the
 * backup task and closes the screen or explains that cloud space is short.
 */
package com.lenovo.leos.cloud.sync.disk.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.activity.v4.BaseActivity;
import com.lenovo.leos.cloud.sync.common.pipeline.IoJobStep;
import com.lenovo.leos.cloud.sync.common.pipeline.Job;
import com.lenovo.leos.cloud.sync.common.pipeline.UiJobStep;
import com.lenovo.leos.cloud.sync.common.util.DialogUtil;
import com.lenovo.leos.cloud.sync.common.util.NetworksUtil;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.sync.common.view.v4.SettingItemBase;
import com.lenovo.leos.cloud.sync.disk.manager.impl.CloudDiskMgrImpl;
import com.lenovo.leos.cloud.sync.disk.manager.impl.DocumentDiskMgrImpl;
import com.lenovo.leos.cloud.sync.disk.manager.impl.LocalDiskMgrImpl;
import com.lenovo.leos.cloud.sync.disk.manager.impl.MusicDiskMgrImpl;
import com.lenovo.leos.cloud.sync.disk.manager.impl.VideoDiskMgrImpl;
import com.lenovo.leos.cloud.sync.disk.mode.FileItem;
import com.lenovo.leos.cloud.sync.disk.mode.YPUserInfo;
import com.lenovo.leos.cloud.sync.disk.session.DirectoryState;
import com.lenovo.leos.cloud.sync.disk.session.ExploreStack;
import com.lenovo.leos.cloud.sync.disk.task.DiskTaskHolder;
import com.lenovo.leos.cloud.sync.disk.util.DiskReaperUtil;
import com.lenovo.leos.cloud.sync.disk.util.DiskStorageUtil;
import com.lenovo.leos.cloud.sync.disk.view.AutoManageFileListViewAdapter;
import com.lenovo.leos.cloud.sync.disk.view.FileListItemContext;
import com.lenovo.leos.cloud.sync.disk.view.FileListView;
import com.lenovo.leos.cloud.sync.disk.view.FileListViewAdapter;

import java.util.ArrayList;
import java.util.List;

public class DiskSelectLocalUploadActivity extends BaseActivity {

	/**
	 * Intent extra key holding a serialized ExploreStack string. init turns it into the upload
	 * path, and the select-path click forwards it to DiskSelectCloudDirActivity under a different
	 * key.
	 */
	public static final String EXPLORE_SESSION_CONTENT_NAME = "explore_session_content_name";
	/**
	 * Int extra holding one of the R.id.disk_upload_type_* ids. A missing or unrecognised value
	 * falls to the "all" branch in both switches below.
	 */
	public static final String EXTRA_UPLOAD_TYPE = "EXTRA_UPLOAD_TYPE";

	/**
	 * Directory stack handed to the adapter in initFileListView. The root state must be pushed on
	 * it before that happens (see restoreExploreContext).
	 */
	private ExploreStack mExploreStack = new ExploreStack();

	/** fileListView数据传递该类 */
	private AutoManageFileListViewAdapter mFileListViewAdapter;
	/** fileListView用户显示路径或者本地信息 */
	private TextView mPathView;
	private FileListView mListView;
	private SettingItemBase mSelectPath;

	@Override
	protected void onCreateBody(Bundle savedInstanceState) {
		// Order matters here. restoreExploreContext pushes the root before the adapter receives
		// the stack, and initView sets mListView and mPathView, which initFileListView uses.
		// updateSelectState runs last because refreshSelectionCount does nothing while the adapter
		// is null.
		setContentView(R.layout.v4_disk_select_local_upload);
		init();
		restoreExploreContext();
		initView();
		initFileListView();
		updateSelectState();
	}

	private void init() {
		// With the extra present, the upload path is the real path of the serialized stack.
		// Without it, DiskStorageUtil picks its own starting path.
		String exploreContextContentName = getIntent().getStringExtra(EXPLORE_SESSION_CONTENT_NAME);
		if (exploreContextContentName != null) {
			ExploreStack context = ExploreStack.readFromString(exploreContextContentName);
			String uploadPath = context.toRealPathString(true);
			DiskStorageUtil.setUploadPath(uploadPath);
		} else {
			DiskStorageUtil.initUploadPath();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only Back is consumed; it steps up one directory instead of closing the screen.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			onBackKeyDown();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void onBackKeyDown() {
		// Below the root, Back steps up one level and refreshes the count and the path label. At
		// the root, it closes the activity.
		if (!mExploreStack.isRootDir()) { // 如果不是根目录，退回上一层目录
			mFileListViewAdapter.back();
			updateSelectState();
		} else {// 直接退出云盘界面
        	finish();
        }
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so a path chosen in DiskSelectCloudDirActivity appears when the
		// user returns here.
		updateUploadPath();
	}

	private void updateUploadPath(){
		mSelectPath.setContentText(getString(R.string.disk_select_upload_path,
				DiskStorageUtil.getUploadPathText()));
	}
	
	/**
	 * 初始化界面元素句柄
	 */
	private void initView() {
		/* 初始底部的操作按钮 */
		// 初始化按钮
		initBottomBtn(getString(R.string.disk_local_upload_btn, 0), mBottomActionClickListener);
		// 左上角点击back事件
		setOnClickTopLeftlistener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The top-left arrow behaves exactly like the hardware Back key.
				onBackKeyDown();
			}
		});
		// 总选择按钮事件设置
		showTopRightImageBtn(true);
		setOnClickTopRightImagelistener(selectAllListener);
		// 设置标题栏
		setTitle(R.string.disk_local_upload_title);
		// 设置listView
		mListView = (FileListView) findViewById(R.id.listview);
		// The tip wrapper is set up here before it is fetched below to set the unmounted-SD-card
		// error text.
		mListView.initTipWrapper();
		// 初始化pathView
		mPathView = (TextView) findViewById(R.id.bar);
		mSelectPath = (SettingItemBase) findViewById(R.id.select_path);
		mSelectPath.setOnClickListener(mSelectPathListener);
		// 设置ErrorCode:当SdCard卸载时调用
		mListView.getFileListViewTipWrapper().setErrorText(R.string.disk_error_code_sdcard_unmounted);

	}

	private OnClickListener mSelectPathListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent(DiskSelectLocalUploadActivity.this,
					DiskSelectCloudDirActivity.class);
			// Passes on the original serialized stack unchanged. The chosen path is read back from
			// DiskStorageUtil by updateUploadPath in onResume.
			intent.putExtra("explore_session_content_name_select",
					getIntent().getStringExtra(EXPLORE_SESSION_CONTENT_NAME));
			startActivity(intent);
		}
	};

	private boolean isAllSelected() {
		return mFileListViewAdapter.isAllSelected();
	}

	private void refreshSelectionCount() {
		// Returns early while the adapter has not been created yet.
		if (mFileListViewAdapter == null) {
			return;
		}
		setBottomLeftBtnText(getString(R.string.disk_local_upload_btn,
				mFileListViewAdapter.getSelectionCount()));
		// On an empty list the select-all check state is left as it was rather than set from
		// isAllSelected.
		if (mFileListViewAdapter.getFileCount() != 0) {
			setChecked(isAllSelected());
		}
	}

	private void updateSelectState() {
		refreshSelectionCount();
		updatePath();
	}

	// ----------------------------------------------------------
	// fileListListener
	// ----------------------------------------------------------
	

	/**
	 * 初始化fileListView的显示与点击事件
	 */
	private void initFileListView() {

		// Music, video and document uploads hide the path bar and use their own type-specific
		// manager. The "all" case and any unknown value use LocalDiskMgrImpl and keep the path bar
		// visible.
		switch (getIntent().getIntExtra(EXTRA_UPLOAD_TYPE, R.id.disk_upload_type_all)) {
		case R.id.disk_upload_type_music: {
			mPathView.setVisibility(View.GONE);
			mFileListViewAdapter = new AutoManageFileListViewAdapter(mListView,
					MusicDiskMgrImpl.getInstance(), mExploreStack);
			break;
		}

		case R.id.disk_upload_type_video: {
			mPathView.setVisibility(View.GONE);
			mFileListViewAdapter = new AutoManageFileListViewAdapter(mListView,
					VideoDiskMgrImpl.getInstance(), mExploreStack);
			break;
		}

		case R.id.disk_upload_type_doc: {
			mPathView.setVisibility(View.GONE);
			mFileListViewAdapter = new AutoManageFileListViewAdapter(mListView,
					DocumentDiskMgrImpl.getInstance(), mExploreStack);
			break;
		}

		case R.id.disk_upload_type_all:
		default: {
			mFileListViewAdapter = new AutoManageFileListViewAdapter(mListView,
					LocalDiskMgrImpl.getInstance(), mExploreStack);
			
			break;
		}
		}

		// 设置进入编辑模式
		mFileListViewAdapter.setEditMode(true);
		mFileListViewAdapter
				.setOnFileListLoadingListener(new AutoManageFileListViewAdapter.OnFileListLoadingListener() {
					@Override
					public void onLoading() {
						// The upload button stays disabled while a page loads. It is re-enabled in
						// onFinished, where the count is refreshed as well.
						setBottomLeftEnable(false);
					}

					@Override
					public void onFinished() {
						setBottomLeftEnable(true);
						refreshSelectionCount();
						// 针对没有文件夹 的界面要 隐藏 checkbox button
						if (mFileListViewAdapter.getNoDirCount() == 0) {
							mainTopBar.showRightImageBtn(false);
						} else {
							mainTopBar.showRightImageBtn(true);
						}
					}
				});
		// 设置fileItem点击事件
		mFileListViewAdapter
				.setOnFileItemClickListener(new FileListViewAdapter.OnFileItemClickListener() {
					public void onClick(FileListItemContext fileListItemContext) {
						String name = fileListItemContext.getFileItem().getName();
						// Clicking an item enters it by name through the adapter, which moves the
						// shared stack. The path label and the count are then refreshed.
						mFileListViewAdapter.enter(name);
						updateSelectState();
					}
				});
		// 设置选择个数改变事件
		mFileListViewAdapter
				.setOnFileItemSelectStateChangeListener(new FileListViewAdapter.OnFileItemSelectionCountChangeListener() {
					@Override
					public void onSelectionCountChange() {
						refreshSelectionCount();
					}
				});

		// 点击文件选择事件
		mFileListViewAdapter
				.setOnFileItemSelectListener(new FileListViewAdapter.OnFileItemSelectListener() {
					@Override
					public boolean onSelect(FileListItemContext fileListItemContext) {
						boolean shouldExtent = false;
						// 获取文件item 对象
						FileItem item = fileListItemContext.getFileItem();
						// 获取大小
						long length = item.getSize();
						// The limit is 1024 * 1024 * 1024 = 1,073,741,824 bytes. A file of exactly
						// that size passes, while one byte more shows the toast and returns true.
						if (length > 1024L * 1024L * 1024L) {
							Toast.makeText(
									getApplicationContext(),
									com.lenovo.leos.cloud.sync.R.string.disk_tip_upload_too_large,
									Toast.LENGTH_SHORT).show();
							// 文件过大时返回true
							shouldExtent = true;
						}
						return shouldExtent;
					}
				});

		// First load of the list. The listeners registered above are already attached when it
		// runs.
		mFileListViewAdapter.reloadPage();
	}

	private void updatePath() {
		mPathView.setText(mExploreStack.toRealPathString(true));
	}

	/**
	 * 选择事件监听
	 */
	private OnClickListener selectAllListener = new OnClickListener() {
		public void onClick(View v) {
			// 没文件时不响应该事件
			if (mFileListViewAdapter != null) {
				// Ignored when the list has no files. Otherwise it toggles between selecting all
				// and clearing all, then updates the count.
				if (mFileListViewAdapter.getFileCount() == 0) {
					return;
				}
			}
			if (isAllSelected()) {
				mFileListViewAdapter.deSelectAllFileListItem();
			} else {
				mFileListViewAdapter.selectAllFileListItem();
			}
			refreshSelectionCount();
		}
	};

	private OnClickListener mBottomActionClickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The DiskReaperUtil call for the upload type runs on every press, before the checks
			// below, so it happens even when the upload is then refused.
			int uploadType = getIntent().getIntExtra(EXTRA_UPLOAD_TYPE, R.id.disk_upload_type_all);
			switch (uploadType) {
			case R.id.disk_upload_type_music:
				DiskReaperUtil.reaperUploadFileFromMusic();
				break;
			case R.id.disk_upload_type_video:
				DiskReaperUtil.reaperUploadFileFromVideo();
				break;
			case R.id.disk_upload_type_doc:
				DiskReaperUtil.reaperUploadFileFromDocument();
				break;
			case R.id.disk_upload_type_all:
			default:
				DiskReaperUtil.reaperUploadFileFromAll();
				break;
			}
			// 未选择文件时不允许操作
			if (mFileListViewAdapter != null) {
				// With nothing selected, a toast is shown and nothing else happens. After that a
				// network connection is required, and on a non-Wi-Fi network only the dialog's
				// positive button starts the upload.
				if (mFileListViewAdapter.getSelectionCount() == 0) {
					ToastUtil.showMessage(DiskSelectLocalUploadActivity.this,
							R.string.disk_download_none_toast);
					return;
				}
			}
			// 判断网络状态
			if (!NetworksUtil.isNetworkAvailable(DiskSelectLocalUploadActivity.this)) {
				ToastUtil.showMessage(DiskSelectLocalUploadActivity.this, R.string.disk_no_network);
				return;
			}
			// 如果链接的是非wifi 网络则提示用户
			if (!NetworksUtil.isWIFIConnected(DiskSelectLocalUploadActivity.this)) {
				DialogUtil.showTipDialog(DiskSelectLocalUploadActivity.this,
						getString(R.string.dialog_coutesy_reminder),
						getString(R.string.disk_mobile_network_upload),
						getString(R.string.exit_dialog_continue), getString(R.string.cancel),
						false, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (which == DialogInterface.BUTTON_POSITIVE) {
									// 上传
									srtartUpload();
								}
							}
						});
			} else {
				// 上传
				srtartUpload();
			}
		}

	};

	private void srtartUpload() {
		// This progress dialog stays up during the quota check and is dismissed in the UI step.
		DialogUtil.showAutoRunProgressBarDialog(this,
				getString(R.string.disk_file_progress_title),
				getString(R.string.disk_file_progress_check_space), null, null, null, null, false, 0);

		// The IO step returns whether the selection fits in the free cloud space. That Boolean
		// becomes the parameter of the UI step.
		new Job().addFirstSetp(new IoJobStep<Object, Boolean>() {
			@Override
			public Boolean execute(Object param) {
				YPUserInfo userInfo = CloudDiskMgrImpl.getInstance().getAccountInfo();
				// No account info, or a negative quota, is treated as having no limit, so the
				// upload proceeds.
				if (userInfo == null) {
					return true;
				}

				long marketSize = userInfo.getQuota();
				if (marketSize < 0) {
					return true;
				}

				long totleSize = 0;
				List<FileListItemContext> files = mFileListViewAdapter.getSelection();
				for (FileListItemContext file : files) {
					totleSize += file.getFileItem().getSize();
				}
				// Free space is quota minus used. For example, quota 10,000, used 9,000 and a
				// selection of 1,500 gives free space of 1,000, which is less than 1,500, so the
				// result is false. A selection equal to the free space passes.
				long freeSize = userInfo.getQuota() - userInfo.getUsed();

				if (freeSize < totleSize) {
					return false;
				} else {
					return true;
				}
			}
		}, null).addNextStep(new UiJobStep<Boolean, Void>() {
			@Override
			public Void execute(Boolean param) {
				DialogUtil.dismissDialog();
				// On false, only the no-space dialog appears. The activity stays open with its
				// selection kept.
				if (param) {
					startUploadReal();
				} else {
					DialogUtil.showTipDialog(DiskSelectLocalUploadActivity.this,
							getString(R.string.disk_file_delte_confirm_title),
							getString(R.string.disk_sync_error_no_cloud_space),
							getString(R.string.text_ok), null, false,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									DialogUtil.dismissDialog();
								}
							});
				}
				return null;
			}
		}).beginJob();
	}

	private void startUploadReal() {
		ArrayList<FileItem> localFiles = new ArrayList<FileItem>();
		for (FileListItemContext file : mFileListViewAdapter.getSelection()) {
			FileItem fileItem = file.getFileItem();
			// Each selected item is stamped with the upload directory current at this moment. The
			// list is then handed to the backup task and the screen closes.
			fileItem.setUploadDir(DiskStorageUtil.getUploadPath());
			localFiles.add(fileItem);
		}
		DiskTaskHolder.getInstance().startBackupTask(this, localFiles);
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	/**
	 * 恢复explore context
	 */
	private void restoreExploreContext() {
		// The root entry has an empty file name. It is the entry that isRootDir is checked against
		// when Back is pressed.
		DirectoryState directoryState = new DirectoryState();
		directoryState.fileName = "";
		mExploreStack.push(directoryState);
	}
}
