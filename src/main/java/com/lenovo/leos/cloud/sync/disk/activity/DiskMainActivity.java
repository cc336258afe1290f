/*
 * Shows one folder of the user's cloud disk as a list and runs file operations on the current
 * selection: delete, download, move, share, create a folder and upload. The current path lives in
 * an ExploreStack. It is read back from settings in onCreate, handed to the list adapter,
 * serialized into the intents of every child screen and written back to settings in onDestroy.
 * Long server calls run as three-step Jobs: show a progress dialog, make the DiskManager call in
 * an IoJobStep, then update the UI in a UiJobStep. Tapping a file row switches the screen between
 * a browse bar and a select bar.
 */
package com.lenovo.leos.cloud.sync.disk.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.Config;
import com.lenovo.leos.cloud.sync.common.activity.reaper.SyncReaperActivity;
import com.lenovo.leos.cloud.sync.common.auto.LeSyncAppInitWork;
import com.lenovo.leos.cloud.sync.common.openapi.ShareData;
import com.lenovo.leos.cloud.sync.common.openapi.ShareHelper;
import com.lenovo.leos.cloud.sync.common.pipeline.IoJobStep;
import com.lenovo.leos.cloud.sync.common.pipeline.Job;
import com.lenovo.leos.cloud.sync.common.pipeline.NextStep;
import com.lenovo.leos.cloud.sync.common.pipeline.UiJobStep;
import com.lenovo.leos.cloud.sync.common.util.DialogUtil;
import com.lenovo.leos.cloud.sync.common.util.NetworksUtil;
import com.lenovo.leos.cloud.sync.common.util.StringUtils;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.sync.common.view.CustomDialog;
import com.lenovo.leos.cloud.sync.disk.manager.DiskManager;
import com.lenovo.leos.cloud.sync.disk.manager.impl.CloudDiskMgrImpl;
import com.lenovo.leos.cloud.sync.disk.mode.FileItem;
import com.lenovo.leos.cloud.sync.disk.mode.ShareInfo;
import com.lenovo.leos.cloud.sync.disk.session.DirectoryState;
import com.lenovo.leos.cloud.sync.disk.session.ExploreStack;
import com.lenovo.leos.cloud.sync.disk.session.ScrollState;
import com.lenovo.leos.cloud.sync.disk.task.DiskSyncDataChooser;
import com.lenovo.leos.cloud.sync.disk.task.DiskTaskHolder;
import com.lenovo.leos.cloud.sync.disk.util.DiskReaperUtil;
import com.lenovo.leos.cloud.sync.disk.view.AutoManageAndSelectableFileListViewAdapter;
import com.lenovo.leos.cloud.sync.disk.view.FileListItemContext;
import com.lenovo.leos.cloud.sync.disk.view.FileListView;
import com.lenovo.leos.cloud.sync.disk.view.FileListViewAdapter;
import com.lenovo.leos.cloud.sync.disk.view.TitleWithTriangleTextView;
import com.lenovo.leos.cloud.sync.photo.activity.PhotosBackupActivity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class DiskMainActivity extends SyncReaperActivity {

	/**
	 * Settings key under which the serialized ExploreStack is saved in onDestroy and read in
	 * onCreate, so the last folder, page and scroll position come back.
	 */
	private static final String EXPLORE_SESSION_CONTENT_NAME = "DISK_EXPLORE_SESSION_CONTENT";

	private FileListView mFileListView;

	private AutoManageAndSelectableFileListViewAdapter mFileListViewAdapter;

	/**
	 * Replaced in restoreExploreContext before the adapter is built. The adapter and the activity
	 * then share this one instance, so the adapter's enter/back calls change what peek() and
	 * toPathString() return here.
	 */
	private ExploreStack mExploreStack = new ExploreStack();

	private DiskManager mDiskManager = CloudDiskMgrImpl.getInstance();

	private View mTitleBar;

	private View mFileOperationBar;

	private View mFileDownloadView;

    private View mFileSyncView;

	private View mFileDeleteView;

	private View mFileMoveView;

	private View mFileShareView;

	private View mSelectBar;

	private ImageView mBackImageView;

	private TitleWithTriangleTextView mTitleTextView;

	private TextView mSelectTitleTextView;

	/**
	 * Title text as inflated from the layout, captured in initView and shown again whenever
	 * navigation returns to the root folder.
	 */
	private CharSequence mTitle;

	private ImageView mAddImageView;

	private ImageView mUploadImageView;

    private View mDivideView;

	private ImageView mExitSelectImageView;

	private ImageView mSelectAllImageView;

	private View mSearchView;

    private View mBadgeView;

    private CustomDialog editDialog;

	private ShareHelper mShareHelper = new ShareHelper();


	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters here. restoreExploreContext replaces mExploreStack before initFileListView
        // hands it to the adapter, and initView must find the views before initListener attaches
        // click handlers to them.
        setContentView(R.layout.v4_disk_activity_main);

		restoreExploreContext();

		initView();

		initListener();

		initFileListView();

		LeSyncAppInitWork.getInstance(getApplicationContext()).setUiRuning(true);
		// Set back to false in onDestroy, so the flag is true only while this screen exists.
		LeSyncAppInitWork.getInstance(getApplicationContext()).setStartDiskMainActivity(true);
		// The share helper receives the saved state here and also gets onNewIntent and
		// onActivityResult, so share flows that return to this screen can finish.
		mShareHelper.handleActivityCreate(this, savedInstanceState);
    }

    @Override
	protected void onStart() {
		super.onStart();
        // Re-evaluated on every start so the task badge reflects transfers that finished or failed
        // while another screen was in front.
        refreshTaskState();
	}

    private void refreshTaskState(){
        if(shouldShowTaskBadge()){
            mBadgeView.setVisibility(View.VISIBLE);
        }else{
            mBadgeView.setVisibility(View.GONE);
        }
    }

	@Override
	protected void onDestroy() {
		// saveExploreContext reads scroll data from the adapter, so it is skipped when the list
		// was never set up. In that case the previously saved session is kept.
		if (isListViewInitialized()) {
			saveExploreContext();
			mFileListViewAdapter.clean();
		}
		LeSyncAppInitWork.getInstance(getApplicationContext()).setStartDiskMainActivity(false);
		super.onDestroy();
	}

	/**
	 * Records where the user is in the current folder before the stack is serialized. Example:
	 * pageBegin 2, first visible row at index 45, page count 20 gives currentPage 2 + 45/20 = 4,
	 * using integer division.
	 */
	private void saveExploreContext() {
		DirectoryState peekedDir = mExploreStack.peek();
		peekedDir.scrollFileName = mFileListViewAdapter
				.getFirstVisibleFileName();
		ScrollState scrollState = mFileListViewAdapter
				.getFileScrollOffset(peekedDir.scrollFileName);
		peekedDir.scrollOffset = scrollState.scrollOffset;
		peekedDir.currentPage = peekedDir.pageBegin
				+ (scrollState.index / mDiskManager.getPageCount());
		SettingTools.saveString(EXPLORE_SESSION_CONTENT_NAME,
				mExploreStack.writeToString());
	}

    	/**
    	 * Id of the sort menu entry last chosen. It is disabled when the popup opens, so the
    	 * active sort cannot be picked again. The field initializer makes sort-by-name the default
    	 * for any stored sort type other than 0, 1 or 2.
    	 */
    	private int mLastClickItemId=R.id.sort_by_name;
	private void restoreExploreContext() {
		// With nothing saved, the default is a freshly serialized root stack, so a first launch
		// opens the root folder.
		String exploreSessionContentString = SettingTools.readString(
				EXPLORE_SESSION_CONTENT_NAME, ExploreStack.createRootDir().writeToString());
		mExploreStack = ExploreStack.readFromString(exploreSessionContentString);
		// The sort type stored with the top directory selects which menu item starts out disabled.
		int mcurrentSortType =mExploreStack.peek().currentSortType;
		// 0: by name, 1: by upload time ascending, 2: by upload time descending
    	switch( mcurrentSortType ) {
    	case 0:
    		mLastClickItemId=R.id.sort_by_name;
    		break;
    	case 1:
    		mLastClickItemId=R.id.sort_by_time_asc; break;
    	case 2:
    		mLastClickItemId=R.id.sort_by_time_desc;break;
    	}
	}

    /**
     * Adds the failed and running task counts for both values of the boolean argument. The badge
     * shows if any of the four is above zero.
     */
    private boolean shouldShowTaskBadge(){
        int count = DiskSyncDataChooser.getFailedCount(true) +
                DiskSyncDataChooser.getFailedCount(false) +
                DiskSyncDataChooser.getRunningCount(true) +
                DiskSyncDataChooser.getRunningCount(false);
        return count > 0;
    }


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes to onBackKeyDown and is consumed, so Back never finishes the activity
		// directly. Other keys keep the default handling.
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			onBackKeyDown();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Branch order: at the root with no selection the screen finishes. An uninitialized list
	 * ignores Back. Select mode is left before any navigation happens. Otherwise the adapter pops
	 * one folder and the title follows the new top of the stack.
	 */
	private void onBackKeyDown() {
		if (mExploreStack.isRootDir()
				&& !mFileListViewAdapter.isSelectState()) {
			finishThis();
		} else if(!isListViewInitialized()){
			return;
		} else if (mFileListViewAdapter.isSelectState()) {
			exitSlelectstate();
		} else {
			mFileListViewAdapter.back();

			if (mExploreStack.isRootDir()) {
				mTitleTextView.setText(mTitle);
			} else {
				mTitleTextView.setText(mExploreStack.peek().fileName);
			}
		}
	}

	private void finishThis() {
		// Go back to the main screen explicitly before finishing
		Intent intent = new Intent(DiskMainActivity.this, Config.sMAIN_ACTIVITY);
		startActivity(intent);
		// Paired with the startActivity above, so the main screen slides in from the left while
		// this one slides out.
		overridePendingTransition(R.anim.common_slide_left_in,
				R.anim.common_slide_right_out);
		finish();
	}

	private boolean isListViewInitialized() {
		return mFileListViewAdapter != null && mFileListViewAdapter.isListViewInitialized();
	}

	/**
	 * Starting layout: browse title bar shown, and the operation bar, select bar and divider
	 * hidden until the adapter reports select mode. The select-all button starts hidden.
	 */
	private void initView() {
		mTitleBar = findViewById(R.id.top_bar_layout);
		mFileListView = (FileListView) findViewById(R.id.disk_file_list);
		// Called right after lookup, before the adapter is attached in initFileListView.
		mFileListView.initTipWrapper();

		mBackImageView = (ImageView) findViewById(R.id.back_image_btn);
		mTitleTextView = (TitleWithTriangleTextView) findViewById(R.id.title);
		mTitle = mTitleTextView.getText();

		mUploadImageView = (ImageView) findViewById(R.id.upload_image_btn);
		mAddImageView = (ImageView) findViewById(R.id.add_image_btn);

		mFileOperationBar = findViewById(R.id.file_operation_bar);
		mFileDeleteView = findViewById(R.id.file_operation_delete);
		mFileDownloadView = findViewById(R.id.file_operation_download);
		mFileMoveView = findViewById(R.id.file_operation_move);
		mFileShareView = findViewById(R.id.file_operation_share);
        mFileSyncView = findViewById(R.id.task_list_image_btn);

		mSelectBar = findViewById(R.id.select_bar_layout);
		mExitSelectImageView = (ImageView) findViewById(R.id.exit_select_image_btn);
		mSelectAllImageView = (ImageView) findViewById(R.id.select_all_image_btn);
		mSelectTitleTextView = (TextView) findViewById(R.id.select_title);


        mSelectAllImageView.setVisibility(View.GONE);

		mTitleBar.setVisibility(View.VISIBLE);
		mFileOperationBar.setVisibility(View.GONE);
		mSelectBar.setVisibility(View.GONE);
        mDivideView = findViewById(R.id.divider);
        mDivideView.setVisibility(View.GONE);

		mSearchView=findViewById(R.id.search_bar_layout);

        mBadgeView = findViewById(R.id.task_badge_view);
	}

	private void initListener() {
		// Every operation handler first returns if the adapter is null and toasts when nothing is
		// selected, so the Jobs below always run with at least one file.
		mFileDeleteView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if(null==mFileListViewAdapter){
					return;
				}
				if (0 == mFileListViewAdapter.getSelectionCount()) {
					ToastUtil.showMessage(DiskMainActivity.this, R.string.disk_download_none_toast);
					return;
				}

				DialogUtil.showTipDialog(DiskMainActivity.this,
						getString(R.string.disk_file_delte_confirm_title),
                        String.format(getString(R.string.disk_file_delte_confirm_content),mFileListViewAdapter.getSelectionCount()),
						getString(R.string.text_ok),
						getString(R.string.text_cancel), false,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// Only the positive button starts the delete. Cancel just closes
								// the dialog.
								if (DialogInterface.BUTTON_POSITIVE == which) {
									new Job()
											.addFirstSetp(
													new NextStep<Object, Object>() {
														@Override
														public Object execute(
																Object input) {
															showProgressDialog(getString(R.string.disk_file_progress_content_delete_file));
															return null;
														}
													}, null)
											.addNextStep(
													new IoJobStep<Object, DiskManager.Result<Object>>() {
														@Override
														public DiskManager.Result<Object> execute(
																Object input) {
															// Each entry has the form path/name:neid. Example:
															// in /docs, file a.txt with neid 12 becomes
															// /docs/a.txt:12. The selection is read inside the
															// job, so it reflects the state when the step runs.
															String peekPath = mExploreStack.toPathString();
																List<String> fileNameIdPairs = new ArrayList<String>();
																for (FileListItemContext fileToDelete : mFileListViewAdapter
																		.getSelection()) {
																	fileNameIdPairs
																			.add(peekPath
																					+ "/"
																					+ fileToDelete
																							.getFileItem()
                                                                                            .getName()
																					+ ":"
																					+ fileToDelete
                                                                                            .getFileItem()
                                                                                            .getNeid());
                                                                }

                                                                return mDiskManager.delete(fileNameIdPairs.toArray(fileNameIdPairs.toArray(new String[fileNameIdPairs.size()])));
                                                        }
                                                    }
                                            )
                                            .addNextStep(
                                                    new UiJobStep<DiskManager.Result<Object>, Object>() {
                                                        @Override
                                                        public Object execute(
                                                                DiskManager.Result<Object> deleteResult) {
                                                            // The dialog is hidden and select mode left before
                                                            // the result is checked, so both happen on success
                                                            // and on failure. The page is then reloaded in
                                                            // either case, so partly completed deletes also show
                                                            // up.
                                                            hideProgressDialog();
                                                            exitSlelectstate();
                                                            if (0 == deleteResult.resultCode) {
                                                                toastSuccess();
														} else {
															toastFail(deleteResult.message);
														}
														mFileListViewAdapter.reloadPage();
														return null;
													}
												}).beginJob();
								}
							}
						});
			}
		});

		mFileDownloadView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
                // Runs before any check, so every tap on download is recorded, including taps that
                // are rejected below.
                DiskReaperUtil.reaperDownloadFromMain();
				if(null==mFileListViewAdapter){
					return;
				}
				if (0 == mFileListViewAdapter.getSelectionCount()) {
					ToastUtil.showMessage(DiskMainActivity.this, R.string.disk_download_none_toast);
					return;
				}

				// Folders cannot be downloaded. One folder in the selection blocks the whole
				// request, files included.
				if (mFileListViewAdapter.isSelectionContainsDir()) {
					ToastUtil.showMessage(DiskMainActivity.this, R.string.disk_download_dir_toast);
					return;
				}

				if (!NetworksUtil.isNetworkAvailable(DiskMainActivity.this)) {
					ToastUtil.showMessage(DiskMainActivity.this, R.string.disk_no_network);
					return;
				}

				// On Wi-Fi the download starts at once. On any other connection the user must
				// confirm on a reminder dialog first.
				if (NetworksUtil.isWIFIConnected(DiskMainActivity.this)) {
					startDownload();
				} else {
					DialogUtil.showTipDialog(DiskMainActivity.this,
							getString(R.string.dialog_coutesy_reminder),
                            getString(R.string.disk_mobile_network_download),
							getString(R.string.exit_dialog_continue),
							getString(R.string.cancel), false,
							new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									if (DialogInterface.BUTTON_POSITIVE == which) {
										startDownload();
									}
								}
							});
				}



			}
		});

        // Opens the transfer list. The badge on this button is driven by shouldShowTaskBadge.
        mFileSyncView.setOnClickListener(new View.OnClickListener(){
            public void onClick(View view){
                Intent intent = new Intent(DiskMainActivity.this, DiskSyncDetailActivity.class);
                startActivity(intent);
            }
        });

		mFileMoveView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if(null==mFileListViewAdapter){
					return;
				}
				if (0 == mFileListViewAdapter.getSelectionCount()) {
					ToastUtil.showMessage(DiskMainActivity.this, R.string.disk_download_none_toast);
					return;
				}
                    Intent intent =new Intent();
				 	// The picker gets the current path as a serialized stack. Its answer comes
				 	// back through onActivityResult, which is keyed on EXTRA_MOVE_DESTINATION, not
				 	// on the request code.
				 	intent.putExtra("expolreSession",mExploreStack.writeToString());
                    intent.setClass(getApplicationContext(),MovePathSelectionActivity.class);
                    startActivityForResult(intent, REQUEST_CODE_SELECT_PATH);
			}
		});

        mFileShareView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                if(null==mFileListViewAdapter){
                    return;
                }
                if ( 0 == mFileListViewAdapter.getSelectionCount()) {
                    ToastUtil.showMessage(DiskMainActivity.this, R.string.disk_download_none_toast);
                    return;
                }

                // Each target button in the share dialog calls shareToSNS with its own target
                // code. The dialog is kept only through a WeakReference so the listeners can
                // dismiss it after the choice.
                Dialog dialog = new Dialog(DiskMainActivity.this, R.style.v4_Dialog);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.v4_dialog_share_menu);
                dialog.show();

                dialog.findViewById(R.id.lenovo_sync_share_weixin).setOnClickListener(
                        mOnShareToWeixinListener);

                dialog.findViewById(R.id.lenovo_sync_share_qq).setOnClickListener(
                        mOnShareToQQListener);

                dialog.findViewById(R.id.lenovo_sync_share_weibo).setOnClickListener(
                        mOnShareToWeiboListener);

                dialog.findViewById(R.id.lenovo_sync_share_sms).setOnClickListener(
                        mOnShareToSMSListener);

                dialog.findViewById(R.id.lenovo_sync_share_link).setOnClickListener(
                        mOnShareToLinkListener);

                mShareDialog = new WeakReference<Dialog>(dialog);
            }
        });

		mTitleTextView.setOnClickListener(mTitleTextViewClickListener);
		mBackImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackKeyDown();
			}
		});

		mAddImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {


				// The new folder is created under mExploreStack.toPathString(), read when the job
				// runs.
				int mPathStringLength = mExploreStack.toPathString().length();


				editDialog = DialogUtil.showInputDialog(
                        DiskMainActivity.this, R.string.disk_new_directory_title,
						getString(R.string.disk_new_directory_hint),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// The input dialog is dismissed before the result is handled, so a
								// name with irregular characters means starting over from the add
								// button.
								DialogUtil.dismissDialog();
								if (DialogInterface.BUTTON_POSITIVE == which) {

									// The typed name is read from editDialog, the dialog returned
									// by showInputDialog. Spaces are not trimmed here;
									// newDirectory rejects a name that is empty or blank after
									// trimming.
									String newDirectoryName = ((EditText)editDialog
											.findViewById(R.id.lenovo_dialog_edit_text)).getText()
											.toString();

									if(StringUtils.isFileNameContainsIrregularChar(newDirectoryName)){
										DialogUtil.showTipDialog(
												DiskMainActivity.this,
												getString(R.string.disk_file_delte_confirm_title),
												getString(R.string.disk_tip_content_irregular_file_name),
												getString(R.string.text_ok),
												null, false,
												new DialogInterface.OnClickListener() {

													@Override
													public void onClick(
															DialogInterface dialog,
															int which) {
														DialogUtil.dismissDialog();
													}
												});
									}else{
										newDirectory(newDirectoryName);
									}
								}
							}
						}, true);

			}
		});

		mUploadImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

                // All five upload types share one listener, which tells them apart by view id.
                Dialog dialog = new Dialog(DiskMainActivity.this, R.style.v4_Dialog);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.v4_dialog_upload_menu);
                dialog.show();

                dialog.findViewById(R.id.disk_upload_type_all).setOnClickListener(
                        mOnUploadClickListener);

                dialog.findViewById(R.id.disk_upload_type_image).setOnClickListener(
                        mOnUploadClickListener);

                dialog.findViewById(R.id.disk_upload_type_music).setOnClickListener(
                        mOnUploadClickListener);

                dialog.findViewById(R.id.disk_upload_type_doc).setOnClickListener(
                        mOnUploadClickListener);

                dialog.findViewById(R.id.disk_upload_type_video).setOnClickListener(
                        mOnUploadClickListener);

                mUploadDialog = new WeakReference<Dialog>(dialog);
                DiskReaperUtil.reaperUploadSelection();
			}
		});

		mExitSelectImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				exitSlelectstate();
			}
		});

		mSelectAllImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Works as a toggle: with everything selected a tap clears the selection,
				// otherwise it selects all. The count and icon are then refreshed because this
				// path does not go through the selection-change callback.
				if (isAllSelected()) {
					mFileListViewAdapter.deSelectAllFileListItem();
				} else {
					mFileListViewAdapter.selectAllFileListItem();
				}
				refreshSelectionCount();
			}
		});

		mSearchView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
                Intent intent=new Intent();

                // The search screen gets the current path as a serialized stack and starts with
                // request code 0. A result that reports changed content reloads this page in
                // onActivityResult.
                intent.putExtra("EXTRA_SEARCH_PATH", mExploreStack.writeToString());
				intent.setClass(DiskMainActivity.this,SearchActivity.class);
				startActivityForResult(intent,0);
			}
		});
	}

	private View.OnClickListener mTitleTextViewClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			Context wrapper = DiskMainActivity.this;
			// On API 14 and above the popup is themed with Holo Light, otherwise it uses the
			// activity's own theme.
			if (Build.VERSION.SDK_INT >= 14) {
				 wrapper = new ContextThemeWrapper(
				 DiskMainActivity.this,
				 android.R.style.Theme_Holo_Light_DarkActionBar);
			}
			PopupMenu popupMenu = new PopupMenu(
			wrapper, v);
			 popupMenu.getMenuInflater().inflate(
			R.menu.disk_file_sort,
			 popupMenu.getMenu());

			 popupMenu.getMenu().findItem(mLastClickItemId).setEnabled(false);
			
			 popupMenu.setOnMenuItemClickListener(new
			 PopupMenu.OnMenuItemClickListener() {
			
			 @Override
			 public boolean onMenuItemClick(MenuItem item) {
			
					// The top directory holds the active sort type, 0 name, 1 time ascending, 2
					// time descending. The adapter is asked to re-sort only when the choice
					// differs from it.
					DirectoryState peekedDir = mExploreStack.peek();
			
					// Stored before the switch, so the next popup disables this entry even when no
					// re-sort was needed.
					mLastClickItemId = item.getItemId();
					switch (mLastClickItemId) {
					case R.id.sort_by_name:
						if (0 != peekedDir.currentSortType) {
							mFileListViewAdapter.sortFileListItemByName();
						}
					break;
					case R.id.sort_by_time_asc:
						if (1 != peekedDir.currentSortType) {
							mFileListViewAdapter.sortFileListItemByTimeAsc();
						}
					break;
					case R.id.sort_by_time_desc:
						if (2 != peekedDir.currentSortType) {
							mFileListViewAdapter.sortFileListItemByTimeDesc();
						}
					break;
					default:
                        break;
                    }

					return true;
				}
			});
			popupMenu.show();
		}
	};
    /**
     * Starts as an empty reference, so get() returns null until the upload dialog has been shown
     * once.
     */
    private WeakReference<Dialog> mUploadDialog = new WeakReference<Dialog>(null);
	private View.OnClickListener mOnUploadClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
            // Image upload opens the photo backup screen. Every other type opens the local file
            // picker and passes the clicked view id as EXTRA_UPLOAD_TYPE. Both receive the
            // serialized stack so the upload goes to the current folder.
            if(v.getId() == R.id.disk_upload_type_image){
                Intent intent = new Intent(DiskMainActivity.this,PhotosBackupActivity.class);
                intent.putExtra("explore_session_content_name",mExploreStack.writeToString());
                intent.putExtra("RELOAD_ALBUM_ID", true);
                startActivity(intent);
            }else{
                Intent intent = new Intent(DiskMainActivity.this,DiskSelectLocalUploadActivity.class);
                intent.putExtra("explore_session_content_name",mExploreStack.writeToString());
                intent.putExtra("EXTRA_UPLOAD_TYPE", v.getId());
                startActivity(intent);
            }
            // The dialog is dismissed after the next screen is started and only while the weak
            // reference still holds it.
            if(mUploadDialog.get() != null){
                mUploadDialog.get().dismiss();
            }
		}
	};


	/**
	 * Set each time the share dialog opens. Until then get() returns null.
	 */
	private WeakReference<Dialog> mShareDialog = new WeakReference<Dialog>(null);
	private View.OnClickListener mOnShareToWeixinListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Starts the share job first. The dialog is closed right away, while the job shows its
			// own progress dialog.
			shareToSNS(1);

			if(mShareDialog.get() != null){
				mShareDialog.get().dismiss();
			}
		}
	};

	private View.OnClickListener mOnShareToQQListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			shareToSNS(4);

			if(mShareDialog.get() != null){
				mShareDialog.get().dismiss();
			}
		}
	};

	private View.OnClickListener mOnShareToWeiboListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
                shareToSNS(0);

			if(mShareDialog != null){
				mShareDialog.get().dismiss();
			}
		}
	};


	
	private View.OnClickListener mOnShareToSMSListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
                shareToSNS(2);

			if(mShareDialog != null){
				mShareDialog.get().dismiss();
			}
		}
	};

	private View.OnClickListener mOnShareToLinkListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
                shareToSNS(3);

			if(mShareDialog != null){
				mShareDialog.get().dismiss();
			}
		}
	};
	/**
	 * Request code for the move destination picker. onActivityResult does not compare it and
	 * instead decides by the extras it finds.
	 */
	private static final int REQUEST_CODE_SELECT_PATH = 1024;

    protected void onNewIntent(Intent intent){
        super.onNewIntent(intent);
        // Lets the share helper handle intents delivered to this running instance.
        mShareHelper.handleNewIntent(intent);
    }


    private void startDownload() {
        ArrayList<FileItem> fileItems = new ArrayList<FileItem>();
        // Folders never reach this point because the download handler rejects selections that
        // contain them. The task badge is refreshed right after the task starts.
        for(FileListItemContext item:mFileListViewAdapter.getSelection()){
            fileItems.add(item.getFileItem());
        }
        DiskTaskHolder.getInstance().startRestoreTask(this, fileItems);
        exitSlelectstate();
        refreshTaskState();
    }

    @Override
	protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        // Forwarded before the null check, so share results reach the helper even when no data
        // intent came back.
        mShareHelper.handleActivityResult(requestCode,resultCode,data);
		if(data==null){
			return;
		}
		// Only the move picker is expected to put a destination here. Search or preview results
		// without it take the else branch.
		final String movePath=data.getStringExtra("EXTRA_MOVE_DESTINATION");
		if (movePath != null) {
			new Job()
					.addFirstSetp(
							new NextStep<Object, Object>() {

								@Override
								public Object execute(Object input) {
									showProgressDialog(getString(R.string.disk_file_progress_content_move_file));
									return null;
								}
							}, null)
					.addNextStep(
							new IoJobStep<Object, DiskManager.Result<Object>>() {

								@Override
								public DiskManager.Result<Object> execute(
										Object input) {

									String mCurrentPath = mExploreStack.toPathString();

									List<String> fileNameToMove = new ArrayList<String>();
									// A single-file extra takes priority over the list selection.
									// In that case the selection is not used to build the move.
									if (data.hasExtra("EXTRA_FILE_TO_MOVE")) {
										fileNameToMove.add(data.getStringExtra("EXTRA_FILE_TO_MOVE"));
									} else {
										for (FileListItemContext item : mFileListViewAdapter
												.getSelection()) {
											fileNameToMove.add(mCurrentPath + "/"
                                              + item.getFileItem().getName());

										}
									}
									DiskManager.Result<Object> moveResult = mDiskManager.moveFile(fileNameToMove
											.toArray(new String[0]),
											movePath);

									return moveResult;

								}
							})
					.addNextStep(
							new UiJobStep<DiskManager.Result<Object>, Object>() {

								@Override
								public Object execute(
                                        DiskManager.Result<Object> moveResult) {

									// Select mode is left only if still active, since the result
									// may come from a screen opened outside select mode.
									hideProgressDialog();
									if (mFileListViewAdapter.isSelectState()) {
										exitSlelectstate();
									}

									if (0 == moveResult.resultCode) {
										toastSuccess();
										// If the current folder lies at or below the destination,
										// the cache is cleared before reloading. Example: viewing
										// /a/b after moving into /a matches, because /a/b starts
										// with /a.
										if (mExploreStack.toPathString().startsWith(movePath)) {
											mFileListViewAdapter.clearCache();
										}
										mFileListViewAdapter.reloadPage();
									} else {
										toastFail(moveResult.message);
										// On failure the page is reloaded only when the returning
										// screen says the disk content changed.
										if (data
												.getBooleanExtra(
														"EXTRA_DISK_CONTENT_CHANGE", false)) {
											mFileListViewAdapter.reloadPage();
										}
									}
									return null;
								}
							}).beginJob();
        } else {
            if(data
                    .getBooleanExtra(
                            "EXTRA_DISK_CONTENT_CHANGE", false)){
                mFileListViewAdapter.reloadPage();
            }
        }

	}

	/**
	 * Called by the adapter's enter-select listener. It hides the title bar and shows the
	 * operation bar, select bar and divider, and exitSlelectstate below reverses this.
	 */
	private void enterSelectState() {

		mTitleBar.setVisibility(View.GONE);
		mFileOperationBar.setVisibility(View.VISIBLE);
		mSelectBar.setVisibility(View.VISIBLE);
        mDivideView.setVisibility(View.VISIBLE);

	}

	private void exitSlelectstate() {

		// The adapter leaves select mode first so its selection is dropped along with the bars.
		mFileListViewAdapter.exitSelectState();
		mTitleBar.setVisibility(View.VISIBLE);
		mFileOperationBar.setVisibility(View.GONE);
		mSelectBar.setVisibility(View.GONE);
        mDivideView.setVisibility(View.GONE);
	}

	private void newDirectory(final String name) {
		// Blank or null names never reach the server. Example: three spaces trim to length 0 and
		// only raise the toast in the else branch.
		if (name != null && name.trim().length() > 0) {
			new Job().addFirstSetp(new NextStep<Object, Object>() {
				@Override
				public Object execute(Object input) {
					showProgressDialog(getString(R.string.disk_file_progress_content_new_dir));
					return null;
				}
			}, null).addNextStep(
					new IoJobStep<Object, DiskManager.Result<Object>>() {
						@Override
						public DiskManager.Result<Object> execute(Object input) {
							return mDiskManager.createDirectory(mExploreStack.toPathString(), name);
						}
					}).addNextStep(
					new UiJobStep<DiskManager.Result<Object>, Object>() {

						@Override
						public Object execute(DiskManager.Result<Object> newDirResult) {
							hideProgressDialog();
							if (0 == newDirResult.resultCode) {
                                Toast.makeText(DiskMainActivity.this, R.string.disk_tip_create_dir_success, Toast.LENGTH_SHORT).show();
								mFileListViewAdapter.reloadPage();
							} else {
								toastFail(newDirResult.message);
							}
							return null;
						}
					}).beginJob();
		} else {
            Toast.makeText(this, R.string.disk_tip_create_dir_include_space, Toast.LENGTH_SHORT).show();
		}
	}

	private void showProgressDialog(String content) {
		// Shows a progress dialog that the user cannot cancel. hideProgressDialog closes it
		// through DialogUtil.dismissDialog.
		DialogUtil.showAutoRunProgressBarDialog(this,
				getString(R.string.disk_file_progress_title),
				content, null, null, null, null,
				false, 0);
	}

	private void hideProgressDialog() {
		DialogUtil.dismissDialog();
	}

	private void toastSuccess() {
        Toast.makeText(DiskMainActivity.this, R.string.disk_file_tip_operation_success, Toast.LENGTH_SHORT).show();
	}

	private void toastFail() {
        Toast.makeText(DiskMainActivity.this, R.string.disk_file_tip_operation_fail, Toast.LENGTH_SHORT).show();
	}



	/**
	 * A null server message falls back to the generic failure toast. Otherwise the message is
	 * appended after a comma, as in failure text,message.
	 */
	private void toastFail(String message){
		if(message==null){
			toastFail();
		}else{
			Toast.makeText(DiskMainActivity.this, String.format("%s,%s", getString(R.string.disk_file_tip_operation_fail),message), Toast.LENGTH_SHORT).show();
		}
	}

	private void initFileListView() {
		// The adapter gets the list view, the disk manager and the shared stack, so folder
		// navigation done by the adapter shows up in mExploreStack.
		mFileListViewAdapter = new AutoManageAndSelectableFileListViewAdapter(
				mFileListView, mDiskManager, mExploreStack);
		mFileListViewAdapter
				.setOnFileItemClickListener(new FileListViewAdapter.OnFileItemClickListener() {

					@Override
					public void onClick(FileListItemContext item) {

						// A folder tap enters it inside this screen. A file tap opens the preview
						// screen with the item and the current stack, and its result returns
						// through onActivityResult with request code 0.
						if (item.getFileItem().isDirectory()) {

                            String fileName = item.getFileItem().getName();
							mFileListViewAdapter.enter(fileName);

							// Read after enter, which is expected to have pushed the new folder
							// onto the shared stack.
							mTitleTextView
                                    .setText(mExploreStack.peek().fileName);
						} else {
							Intent intent = new Intent();
							intent.setClass(DiskMainActivity.this,
									DiskPreviewActivity.class);
							intent.putExtra("extra_file_item", item.getFileItem());
							intent.putExtra("preview_explor_stack",
									mExploreStack.writeToString());
							startActivityForResult(intent, 0);
						}

					}
				});

		mFileListViewAdapter
				.setOnFileItemSelectStateChangeListener(new FileListViewAdapter.OnFileItemSelectionCountChangeListener() {
					@Override
					public void onSelectionCountChange() {
						refreshSelectionCount();
					}

				});

		mFileListViewAdapter
				.setOnEnterSelectStateListener(new AutoManageAndSelectableFileListViewAdapter.OnEnterSelectStateListener() {
					@Override
					public void onEnter() {

						enterSelectState();
						refreshSelectionCount();
					}

				});

		// First load of the page for the folder restored from settings.
		mFileListViewAdapter.reloadPage();
	}

	private void refreshSelectionCount() {


		// The select bar title is formatted with the current selection count.
		mSelectTitleTextView.setText(String.format(getString(R.string.disk_file_select_count_title),
				mFileListViewAdapter.getSelectionCount()));


		// With everything selected the icon switches to the drawable that signals the next tap
		// will clear the selection.
		if (isAllSelected()) {
			mSelectAllImageView.setImageResource(R.drawable.v4_check_all_false);
		} else {
			mSelectAllImageView.setImageResource(R.drawable.v4_check_all_ture);
		}
	}
	
	private boolean isAllSelected() {
			return mFileListViewAdapter.isAllSelected();
	}

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

	private void shareToSNS(final int shareTarget) {
		// Guards the case where the selection emptied between opening the dialog and choosing a
		// target.
		if (mFileListViewAdapter.getSelectionCount()<1) {
			Toast.makeText(this, R.string.disk_download_none_toast, Toast.LENGTH_SHORT).show();
			return;
		}
		new Job()
				.addFirstSetp(new UiJobStep<List<FileListItemContext>, List<FileListItemContext>>() {

					@Override
					public List<FileListItemContext> execute(List<FileListItemContext> input) {
						showProgressDialog(getString(R.string.disk_file_share_progress_gen_url));
						return input;
					}
				}, mFileListViewAdapter.getSelection())
				.addNextStep(new IoJobStep<List<FileListItemContext>, DiskManager.Result<ShareInfo>>() {

					@Override
					public DiskManager.Result<ShareInfo> execute(List<FileListItemContext> input) {
						// Only the neid of each selected file is sent. The server returns a
						// ShareInfo for them as a group.
						int[] ids = new int[input.size()];
                        for(int i=0;i<input.size();i++){
                            ids[i] = input.get(i).getFileItem().getNeid();
                        }
						return CloudDiskMgrImpl.getInstance().shareFiles(ids);
					}
                })
                .addNextStep(new UiJobStep<DiskManager.Result<ShareInfo>, Object>() {

					@Override
					public Object execute(DiskManager.Result<ShareInfo> shareInfoResult) {
						// On success select mode is left and the share data built from the result
						// goes to the helper with the chosen target. On failure a long toast shows
						// the server message.
						if (0 == shareInfoResult.resultCode) {
							exitSlelectstate();
							ShareData data = ShareDataHelper.genShareData(shareInfoResult.result);
							mShareHelper.share(data, shareTarget);
						} else {
							Toast.makeText(DiskMainActivity.this, getString(R.string.disk_file_share_tip_gen_url_failed,shareInfoResult.message),
									Toast.LENGTH_LONG).show();
						}
						return null;
					}
                }).addNextStep(new UiJobStep<Object, Object>() {

					// The progress dialog is hidden in a separate last step, after the result step
					// has run on both success and failure.
					@Override
					public Object execute(Object input) {
						hideProgressDialog();
						return null;
					}
                }).beginJob();
    }

}
