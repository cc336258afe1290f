/*
 * Lists local documents in two tabs and backs up the user's selection to cloud storage, showing
 * progress and the remaining cloud space. PageTask first fills the left list (default-category
 * documents) and the right list (all others) from the cached file paths, then starts a full search
 * whose FileSearchListener appends each new hit to the matching list. startTask hands the selected
 * tab's documents to docTaskHolder with progressListener, which drives the progress view and
 * drawer and, on finish, shows the result and refreshes space through RefreshCloudSpaceTask. The
 * infos and otherInfos lists, the selection counts and isRightView are shared by all of these
 * steps.
 */
package com.lenovo.leos.cloud.sync.file.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.activity.StatisticsInfoDataSource;
import com.lenovo.leos.cloud.sync.common.authenticator.LoginAuthenticator;
import com.lenovo.leos.cloud.sync.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.common.util.BaseNetWorker;
import com.lenovo.leos.cloud.sync.common.util.HttpURIMaker;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.file.entity.DocumentEntity;
import com.lenovo.leos.cloud.sync.file.entity.DocumentTypeEnum;
import com.lenovo.leos.cloud.sync.file.fragment.DocumentFinishedView;
import com.lenovo.leos.cloud.sync.file.fragment.DocumentSlidingDrawer;
import com.lenovo.leos.cloud.sync.file.manager.DocCacheManager;
import com.lenovo.leos.cloud.sync.file.service.OnSearchFileListener;
import com.lenovo.leos.cloud.sync.file.util.FileSearcher;
import com.lenovo.leos.cloud.sync.file.util.FileUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class DocumentsBackupActivityV2 extends DocumentBaseActivityV2 {

	/**
	 * Default-category documents shown in the left list; filled by PageTask in the background and
	 * then by the search listener on the UI thread.
	 */
	private List<DocumentEntity> infos = new ArrayList<DocumentEntity>();
	/**
	 * Documents outside the default categories, shown in the right list; filled the same way as
	 * infos.
	 */
	private List<DocumentEntity> otherInfos = new ArrayList<DocumentEntity>();

	@Override
	protected void initSyncButton() {

	}

	@Override
	protected void refreshCloudData() {

	}

	/**
	 * Shows a loading dialog while the task stops; onFinish later removes it through
	 * tryToDismissDialog.
	 */
	private View.OnClickListener onCancelListener = new View.OnClickListener() {
		public void onClick(View v) {
			showLoadingDialog(R.string.cancel_dialog_text);
			docTaskHolder.cancelTask();
		}
	};

	@Override
	protected void initStatisticsData() {

	}

	@Override
	protected void showAccountName(String accountName) {

	}

	@Override
	protected void setCustomContentView() {
		// unUse
	}

	@Override
	protected void setToggleButtonText() {
		String recentDocBtnText = getString(R.string.common_doc);
		String allDocBtnText = getString(R.string.other_doc);
		mToggleButton.updateButtonText(recentDocBtnText, allDocBtnText);
	}

	@Override
	protected void getSpaceInfo() {
		// Space is queried only after a successful login check; on failure or an unreachable
		// server nothing runs, so the space views keep their current text.
		LoginAuthenticator loginAnth = new LoginAuthenticator(mContext);
		loginAnth.hasLogin(
				"photo.cloud.example",
				new LoginAuthenticator.Callback() {
					@Override
					public void onSuccess(String lpsust, String realmId) {
						new RefreshCloudSpaceTask().execute();
					}

					@Override
					public void onFail(int result, String reason) {

					}

					@Override
					public void onServerUnReachable() {

					}
				});

	}

	@Override
	protected void initListeners() {
		progressDrawer = new DocumentSlidingDrawer(DocumentsBackupActivityV2.this, R.id.documentBackupDrawer, R.id.drawer, true);

		// 操作任务的监听器
		progressListener = new ProgressListener() {
			@Override
			public void onTransferProgress(int fileSize, int[] progressFactor,
					Bundle extra) {
				// progressFactor[0] is the progress value passed straight to the progress view for
				// the file being sent.
				Log.d("######", "####progress:" + progressFactor[0]);
				progressView.setDocumentProgressing(progressFactor[0]);
			}

			@Override
			public void onProgress(int count, int[] progressFactor,
					final Bundle extra) {
				ThreadUtil.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (!progressDrawer.isShow()) {
							showProgressDrawer(true);
						}
						// Keys missing from extra default to -1. With countOfAdd 3 and
						// countOfTotal 10, the view gets 3 done and 7 remaining.
						int s = extra.getInt("countOfAdd", -1);
						int n = extra.getInt("countOfTotal", -1);
						if (n != 0) {
							Log.d("DocumentBaseActivity", "s:" + s + "n:" + n);
							progressView.initNumber(s, n - s);
						}
					}
				});
			}

			@Override
			public void onFinish(final Bundle extra) {
				// A null extra returns before any UI is restored, so the back button and the
				// dialog stay as they are.
				if (extra == null) {
					return;
				}
				ThreadUtil.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// 还原返回键
						isCanceled = false;
						enableBackPress();
						// A null message takes the first branch: the top bar buttons are hidden
						// and the task is cleared without showing a result screen.
						DocumentFinishedView.FinishMessage msg = buildMessage(extra);
						fillMessage(msg);
						tryToDismissDialog();
						if (msg == null) {
							mainTopBar.hiddenButtons();
							mainTopBar.visibilityLeftButton();
							docTaskHolder.clearTask();
						} else {
							if (progressDrawer != null) {
								showProgressDrawer(false);
								progressDrawer.finished();
							}
							finishedAndShowResult();
							// Space is fetched again because the backup has used cloud storage;
							// selections and button texts are then reset for both tabs.
							new RefreshCloudSpaceTask().execute(false);

							listAdapterLeft.selectAll(false);
							listAdapterRight.selectAll(false);
							initLeftOperationButtonText();
							initRightOperationButtonText();
						}
					}
				});
			}

		};
		onDocumentSelectedCountChangedListener = new OnDocumentSelectedCountChangedListener() {

			@Override
			public void onCountChanged(int selectedCount) {

				// The count goes to the tab that is currently shown. A non-zero count such as 3
				// labels the backup button with the action_backup text followed by "(3)" and turns
				// the other button into "select none". Zero turns the buttons back into cancel and
				// select all.
				if (isRightView) {
					rightSelectCount = selectedCount;
					if (rightSelectCount != 0) {
						backupButtonRight.setText(getResources().getString(R.string.action_backup)
								+ "(" + selectedCount + ")");
						cancelButtonRight.setText(R.string.select_none);
					} else {
						backupButtonRight.setText(R.string.cancel);
						cancelButtonRight.setText(R.string.app_selectall_button_text);
					}
				} else {
					leftSelectedCount = selectedCount;
					if (leftSelectedCount != 0) {
						backupButtonLeft.setText(getResources().getString(R.string.action_backup)
								+ "(" + selectedCount + ")");
						cancelButtonLeft.setText(R.string.select_none);
					} else {
						backupButtonLeft.setText(R.string.cancel);
						cancelButtonLeft.setText(R.string.app_selectall_button_text);
					}
				}
			}
		};

	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Both adapters are put into backup mode, and the progress and finish views get backup
		// wording before the left tab (screen 0) is shown.
		listAdapterLeft.setBackup(true);
		listAdapterRight.setBackup(true);
		((TextView) progressView.findViewById(R.id.photo_progress_title_id)).setText(R.string.photo_progress_title);
		progressView.getmProgressAlreadyOperate().setText(R.string.photo_finish_already_backup);
		progressView.getmProgressNeedOperate().setText(R.string.photo_progress_need_number);
		finishedView.mFinishTitle.setText(R.string.photo_finish_already_backup);
		finishedView.setButtonText(getString(R.string.exit_dialog_confirm));
		((TextView) finishedView.findViewById(R.id.show_title)).setText(R.string.photo_finish_title);
		mScrollLayout.setToScreen(0);
	}
	
	@Override
	protected void refreshListData() {
		new PageTask().execute();
	}

	/**
	 * Re-enables the scroll layout disabled in PageTask.onPreExecute, hides both spinners and
	 * picks the list or the blank view for each tab.
	 */
	private void showActivity() {
		mScrollLayout.setEnabled(true);
		progressLayoutLeft.setVisibility(View.GONE);
		progressLayoutRight.setVisibility(View.GONE);
		showInfo();
		showOther();
	}

	private void showOther() {
		// An empty list shows the blank layout and hides the operation bar. Otherwise the
		// operation bar appears only while the progress drawer is hidden, so it never covers a
		// running task.
		if (otherInfos.size() <= 0) {
			blankLayoutRight.setVisibility(View.VISIBLE);
			mListViewRight.setVisibility(View.GONE);
			cloudSpaceView.setVisibility(View.VISIBLE);
			operationLayoutRight.setVisibility(View.GONE);
		} else {
			blankLayoutRight.setVisibility(View.GONE);
			mListViewRight.setVisibility(View.VISIBLE);
			cloudSpaceView.setVisibility(View.VISIBLE);
			if (!progressDrawer.isShow()) {
				operationLayoutRight.setVisibility(View.VISIBLE);
			}
		}
	}

	private void showInfo() {
		if (infos.size() <= 0) {
			blankLayoutLeft.setVisibility(View.VISIBLE);
			mListViewLeft.setVisibility(View.GONE);
			cloudSpaceView.setVisibility(View.VISIBLE);
			operationLayoutLeft.setVisibility(View.GONE);
		} else {
			blankLayoutLeft.setVisibility(View.GONE);
			mListViewLeft.setVisibility(View.VISIBLE);
			cloudSpaceView.setVisibility(View.VISIBLE);
			if (!progressDrawer.isShow()) {
				operationLayoutLeft.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	protected void startTask() {
		// isCanceled is cleared before a new run so a cancel from an earlier run does not carry
		// over.
		isCanceled = false;
		mainTopBar.setTitle(R.string.backup_document);
		startBackup();
	}

	@Override
	protected void deleteItem(DocumentEntity operationItem) {
		// Marks the delete as a local one before the task is built, since DeleteLocalDocumentTask
		// takes that flag.
		isLocalDoc = true;
		new DeleteLocalDocumentTask(isLocalDoc).execute(operationItem);

	}

	private void startBackup() {
		showProgressDrawer(true);
		if (isRightView) {
			// The progress view starts at 0 done, with the tab's selected count remaining, before
			// the task reports any progress.
			progressView.initNumber(0, rightSelectCount);
			// Selected documents are read before selectAll(false) clears the selection, so this
			// order must stay.
			docTaskHolder.startBackupTask(mContext, listAdapterRight.getSelectedDocuments(),
					progressListener);
			listAdapterRight.selectAll(false);
		} else {
			progressView.initNumber(0, leftSelectedCount);
			docTaskHolder.startBackupTask(mContext, listAdapterLeft.getSelectedDocuments(),
					progressListener);
			listAdapterLeft.selectAll(false);
		}
		// Both counts are zeroed whichever tab started the backup.
		leftSelectedCount = 0;
		rightSelectCount = 0;

	}

	private void tryToDismissDialog() {
		// An IllegalArgumentException from hiding the dialog is swallowed so the rest of the
		// finish handling still runs.
		try {
			hideLoadingDialog();
		} catch (IllegalArgumentException e) {
		}
	}

	/**
	 * Returns {total, available} in bytes, or -999 in both slots when the query fails.
	 */
	private class RefreshCloudSpaceTask extends AsyncTask<Boolean, Void, long[]> {

		@Override
		protected long[] doInBackground(Boolean... arg0) {

			long[] space = new long[2];
			try {
				HttpURIMaker httpMaker = Utility.getNetdiskURIMaker(mContext, "v2/queryspace");
				String resp = BaseNetWorker.doGet(mContext, httpMaker);
				if (resp != null) {
					JSONObject jsonObj = new JSONObject(resp);
					long total = jsonObj.getLong("max");
					long used = jsonObj.getLong("used");
					space[0] = total;
					// Available space is clamped at zero. With max 10 and used 12, it would be -2,
					// so it becomes 0.
					space[1] = total - used;
					space[1] = space[1] < 0 ? 0 : space[1];
				} else {
					space[0] = -999;
					space[1] = -999;
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Both slots get -999 together, so onPostExecute only has to test the first. A
				// null response is handled the same way.
				space[0] = -999;
				space[1] = -999;
			}
			return space;
		}

		/**
		 * Treats the value as bytes and scales by 1024 until it is under 1024, stopping at GB. For
		 * example, 5242880 gives 5120.0 KB, so it is divided again and printed as "5.00MB".
		 */
		private String getDisplayStringBySpace(long value) {

			String displayString = null;
			double tmp = value / 1024.0;

			if (tmp < 1024.0) {
				displayString = String.format("%.2fKB", tmp);
			} else {
				tmp = tmp / 1024.0;
				if (tmp < 1024.0) {
					displayString = String.format("%.2fMB", tmp);
				} else {
					tmp = tmp / 1024.0;
					displayString = String.format("%.2fGB", tmp);
				}
			}

			return displayString;

		}

		@Override
		protected void onPostExecute(long[] resultCode) {
			super.onPostExecute(resultCode);
			if (resultCode[0] != -999) {
				long cloudSpace = resultCode[0];
				// Available space is passed to both adapters, so they can compare selections
				// against it.
				availableCloudSpace = resultCode[1];
				listAdapterLeft.setAvailableCloudSpace(availableCloudSpace);
				listAdapterRight.setAvailableCloudSpace(availableCloudSpace);
				cloudSpaceTotalTextView.setText(getDisplayStringBySpace(cloudSpace));
				String availCloudSpace = getDisplayStringBySpace(availableCloudSpace);
				cloudSpaceRemainTextView.setText(availCloudSpace);
			}
		}

	}
	
	private class FileSearchListener implements OnSearchFileListener {
		/**
		 * Each flag becomes true after the first hit of its category, so showActivity runs once
		 * per category to swap the blank view for the list.
		 */
		boolean isFirstDefDoc = false;
		boolean isFirstOtherDoc = false;
		String actPoint = "";

		@Override
		public boolean onSearchProgress(final DocumentEntity documentEntity) {
			Log.d("DocumentBaseActivity", "in onSearchProgress");
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					String pathTip = mContext.getString(R.string.path_tip);
					TextView pathText = (TextView) mContext.findViewById(R.id.path_text);
					// Cycles the dots "", ".", "..", "..." on each hit, so the path tip looks
					// animated while the search runs.
					countActPoint();
					pathText.setText(pathTip+actPoint);
					pathText.setVisibility(View.VISIBLE);
						// Each hit goes into both the backing list and its adapter, so the two
						// stay in step.
						if (FileUtil.isDefCategory(documentEntity.getType())) {
								infos.add(documentEntity);
								listAdapterLeft.addDocumentInfos(documentEntity);
								if (!isFirstDefDoc) {
									showActivity();
								}
								isFirstDefDoc = true;
						} else {
							otherInfos.add(documentEntity);
							listAdapterRight.addDocumentInfos(documentEntity);
							if (!isFirstOtherDoc) {
								showActivity();
							}
							isFirstOtherDoc = true;
						}
					}

				private void countActPoint() {
					if (actPoint == null) {
						actPoint = "";
					}
					int pointCount = actPoint.length();
					switch (pointCount) {
					case 0:
						actPoint = ".";
						break;
					case 1:
						actPoint = "..";
						break;
					case 2:
						actPoint = "...";
						break;
					case 3:
						actPoint = "";
						break;
					default:

					}
				}
			});

			return true;
		}

		@Override
		public void onFinish() {
			Log.d("DocumentBaseActivity", "in onFinish");
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					TextView pathText = (TextView) mContext.findViewById(R.id.path_text);
					pathText.setVisibility(View.GONE);
					// Resets the visible state of both tabs once the search ends, including tabs
					// that got no hits.
					showActivity();
				}
			});
		}

	}
	

	private class PageTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected void onPreExecute() {
			// Spinners are shown and the blank and operation layouts hidden; scrolling stays
			// disabled until showActivity turns it back on.
			progressLayoutLeft.setVisibility(View.VISIBLE);
			progressLayoutRight.setVisibility(View.VISIBLE);
			blankLayoutLeft.setVisibility(View.GONE);
			blankLayoutRight.setVisibility(View.GONE);
			cloudSpaceView.setVisibility(View.VISIBLE);
			operationLayoutLeft.setVisibility(View.GONE);
			operationLayoutRight.setVisibility(View.GONE);
			super.onPreExecute();
			mScrollLayout.setEnabled(false);
		}

		/**
		 * Cached file paths, kept so onPostExecute can pass them to the full search.
		 */
		Set<String> dbCacheResult = null;

		@Override
		protected Void doInBackground(Void... params) {
			System.out.println("in doInbackground");
			dbCacheResult = DocCacheManager.getInstance().getDbAllFileV2(mContext);
			Map<DocumentTypeEnum, List<DocumentEntity>> dbChacheMap = new HashMap<DocumentTypeEnum, List<DocumentEntity>>();
			// Each cached path is sorted into a map keyed by document type, which
			// getCategoryResult then groups into the two categories.
			for (String filePath : dbCacheResult) {
				FileSearcher.addMatchType(new File(filePath), dbChacheMap, null);
			}
			Map<String, List<DocumentEntity>> category = DocCacheManager.getInstance()
					.getCategoryResult(mContext, dbChacheMap);
			int docCount = 0;
			if (category != null) {
				System.out.println("in category != null");
				List<DocumentEntity> importantInfos = category.get("IMPORTANT_DOCUMENT");
				if (importantInfos != null) {
					infos.addAll(importantInfos);
					// The count uses the sizes of the lists after adding. With 4 important and 6
					// other documents, "10" is stored as DOC_LOCAL.
					docCount += infos.size();
				}
				List<DocumentEntity> other = category.get("OTHER_DOCUMENT");
				if (other != null) {
					otherInfos.addAll(other);
					docCount += otherInfos.size();
				}
			}

			StatisticsInfoDataSource.getInstance(mContext).getStatisticsData()
					.put("DOC_LOCAL", docCount + "");
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Adapters are given the lists before they are attached, and the full search
					// starts only after the lists are on screen, so its hits append to populated
					// adapters.
					listAdapterLeft.setDocumentInfos(infos);
					listAdapterRight.setDocumentInfos(otherInfos);

					mListViewLeft.setAdapter(listAdapterLeft);
					mListViewRight.setAdapter(listAdapterRight);
					mListViewLeft.setVisibility(View.VISIBLE);
					mListViewRight.setVisibility(View.VISIBLE);
					showActivity();
					DocCacheManager.getInstance().startSearchAllFileRun(mContext,
							new FileSearchListener(), dbCacheResult);

				}
			});

		}
	}
	
	@Override
	protected void changeMainTopbarTitle() {
		super.changeMainTopbarTitle();
		mainTopBar.setTitle(R.string.document_backup_title);
	}
	
	@Override
	protected void setMode() {
		super.setMode();
		// Set after super.setMode() so this screen ends in backup mode whatever the base sets.
		isBackup=true;
	}
	
	@Override
	protected void initBlank() {
		super.initBlank();
		// Both tabs show the same empty-state text.
		TextView leftBlankText = (TextView) blankLayoutLeft.findViewById(R.id.blank_info);
		leftBlankText.setText(R.string.no_document_to_backup);
		TextView rightBlankText = (TextView) blankLayoutRight.findViewById(R.id.blank_info);
		rightBlankText.setText(R.string.no_document_to_backup);
	}
	
	@Override
	protected void initMaintopBar() {
		super.initMaintopBar();
		mainTopBar.setTitle(R.string.document_backup_title);
	}
}
