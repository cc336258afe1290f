/*
 * Shows the user's cloud documents in two lists, an important category on the left and all others
 * on the right, and deletes a chosen selection from the cloud. refreshListData starts PageTask,
 * which queries a fixed cloud directory and groups the results by a type derived from each file
 * name. DocCacheManager then splits them into the two categories, which are appended to infos and
 * otherInfos before the adapters are bound. executeTask opens a confirmation dialog, and its
 * positive button collects the selection from the visible side and runs DelDocTask. That task
 * sends the ids, shows the outcome as a toast, then clears both lists, resets the buttons and
 * reloads both the space figures and the list. getSpaceInfo runs RefreshCloudSpaceTask only after
 * a successful login check, and the progress listener runs it again when a transfer finishes with
 * a message.
 */
package com.lenovo.leos.cloud.sync.file.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.app.utils.Networks;
import com.lenovo.leos.cloud.sync.common.activity.StatisticsInfoDataSource;
import com.lenovo.leos.cloud.sync.common.authenticator.LoginAuthenticator;
import com.lenovo.leos.cloud.sync.common.exception.BadHttpCodeException;
import com.lenovo.leos.cloud.sync.common.exception.ResourceNotFoundException;
import com.lenovo.leos.cloud.sync.common.exception.STAuthorizationException;
import com.lenovo.leos.cloud.sync.common.exception.ServiceException;
import com.lenovo.leos.cloud.sync.common.exception.UserCancelException;
import com.lenovo.leos.cloud.sync.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.common.util.BaseNetWorker;
import com.lenovo.leos.cloud.sync.common.util.HttpURIMaker;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.common.view.Dialogs;
import com.lenovo.leos.cloud.sync.file.entity.DocumentEntity;
import com.lenovo.leos.cloud.sync.file.entity.DocumentTypeEnum;
import com.lenovo.leos.cloud.sync.file.fragment.DocumentFinishedView;
import com.lenovo.leos.cloud.sync.file.fragment.DocumentSlidingDrawer;
import com.lenovo.leos.cloud.sync.file.manager.DocCacheManager;
import com.lenovo.leos.cloud.sync.file.protocol.DocQueryAllResponse;
import com.lenovo.leos.cloud.sync.file.service.OnSearchFileListener;
import com.lenovo.leos.cloud.sync.file.util.FileSearcher;
import com.lenovo.leos.cloud.sync.file.util.FileUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Document backup
 */
public class DocumentsOperateActivityV2 extends DocumentBaseActivityV2 {

	/**
	 * Documents in the important category, bound to the left list. PageTask and FileSearchListener
	 * add to this list; they do not replace it.
	 */
	private List<DocumentEntity> infos = new ArrayList<DocumentEntity>();
	/**
	 * Documents outside the important category, bound to the right list. They are filled the same
	 * way as infos.
	 */
	private List<DocumentEntity> otherInfos = new ArrayList<DocumentEntity>();
	/**
	 * Set by batchDelete and dismissed by dialogsListener, so batchDelete must have run before any
	 * dialog button click arrives.
	 */
	private Dialog confirmDialog;
	/**
	 * When true, the next onCountChanged call updates the buttons on both sides instead of only
	 * the visible one, and then clears itself. refreshOperationButton is the only method here that
	 * sets it.
	 */
	private boolean isRefresh = false;

	/**
	 * 点击取消任务按钮
	 */
	private View.OnClickListener onCancelListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The loading dialog is shown before the cancel request, so the user gets feedback
			// while the task winds down.
			showLoadingDialog(R.string.cancel_dialog_text);
			docTaskHolder.cancelTask();
		}
	};

	/**
	 * The positive button starts deleting the current selection, and every other button only
	 * closes the dialog. confirmDialog is dismissed in both cases.
	 */
	DialogInterface.OnClickListener dialogsListener = new android.content.DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {

			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				startBackup();
				break;

			default:
				break;
			}
			confirmDialog.dismiss();
		}
	};

	/**
	 * 不使用初始化默认的备份和同步按钮
	 */
	protected void initSyncButton() {
	}

	/**
	 * 不显示文档容量相关信息
	 */
	protected void initStatisticsData() {


	}

	/**
	 * 不刷新数据
	 */
	protected void refreshCloudData() {

	}

	/**
	 * 不显示用户名
	 */
	protected void showAccountName(String userName) {

	}

	/**
	 * 自定义ContentView
	 */
	protected void setCustomContentView() {

	}

	protected void setToggleButtonText() {

		// Left label matches the important-document list and right label matches the
		// other-document list, the same split PageTask produces.
		String left = getString(R.string.common_doc);
		String right = getString(R.string.other_doc);

		mToggleButton.updateButtonText(left, right);
	}

	/**
	 * 获取个人网盘信息
	 */
	@Override
	protected void getSpaceInfo() {
		// Space figures refresh only when the login check succeeds. An unreachable server or a
		// failed check does nothing, so the labels keep whatever they showed before.
		LoginAuthenticator leAuth = new LoginAuthenticator(mContext);
		leAuth.hasLogin("photo.cloud.lps.lenovo.com",
				new LoginAuthenticator.Callback() {

					@Override
					public void onSuccess(String lpsust, String realmId) {
						RefreshCloudSpaceTask task = new RefreshCloudSpaceTask();
						task.execute();
					}

					@Override
					public void onServerUnReachable() {

					}

					@Override
					public void onFail(int code, String desc) {

					}
				});
	}

	@Override
	protected void initListeners() {

		// Creates the drawer and both listeners that the rest of the activity calls into:
		// progressListener for transfer updates and the count listener for selection changes.
		progressDrawer = new DocumentSlidingDrawer(this,
				R.id.documentBackupDrawer, R.id.drawer, true);
		progressListener = new ProgressListener() {

			@Override
			public void onTransferProgress(int resultType, int[] progress,
					Bundle bundle) {
				// Only progress[0] is read, so the array must hold at least one element.
				Log.d("######", "####progress:" + progress[0]);
				progressView.setDocumentProgressing(progress[0]);
			}

			@Override
			public void onProgress(int resultType, int[] process,
					final Bundle bundle) {
				// Posted to the UI thread because it touches views. The drawer opens on the first
				// progress report if it is not already shown.
				ThreadUtil.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (!progressDrawer.isShow()) {
							showProgressDrawer(true);
						}
						// A missing key reads as -1, and a total of 0 skips the update. Example:
						// countOfAdd 3 and countOfTotal 10 give initNumber(3, 7), which is 3 done
						// and 7 left.
						int success = bundle.getInt("countOfAdd", -1);
						int count = bundle.getInt("countOfTotal", -1);
						if(count != 0) {
							Log.d("DocumentBaseActivity", "s:" + success + "n:" + count);
							progressView.initNumber(success, count - success);
						}
					}
				});
			}

			@Override
			public void onFinish(final Bundle result) {
				// A null result is ignored completely: the back press, the dialog and the drawer
				// stay as they are.
				if (result != null) {
					ThreadUtil.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							isCanceled = false;

							enableBackPress();
							// A null message means there is no result to show, so the top bar is
							// reduced to its left button and the task is cleared. Otherwise the
							// drawer closes, the finished view appears, the space is re-queried
							// and both lists lose their selection.
							DocumentFinishedView.FinishMessage fm = buildMessage(result);

							fillMessage(fm);
							tryToDismissDialog();
							if (fm == null) {
								mainTopBar.hiddenButtons();
								mainTopBar.visibilityLeftButton();
								docTaskHolder.clearTask();
							} else {
								if (progressDrawer != null) {
									showProgressDrawer(false);
									progressDrawer.finished();
								}

								finishedAndShowResult();

								// 备份完成后，重新获取空间
								RefreshCloudSpaceTask task = new RefreshCloudSpaceTask();
								task.execute(false);

								listAdapterLeft.selectAll(false);
								listAdapterRight.selectAll(false);

								// 重置全选/全不选
								initLeftOperationButtonText();
								initRightOperationButtonText();
							}
						}
					});
				}
			}
		};

		onDocumentSelectedCountChangedListener = new OnDocumentSelectedCountChangedListener() {
			@Override
			public void onCountChanged(int selectCount) {
				// Normally only the side in view is updated. With n items selected, the operate
				// button reads action_operate followed by "(n)" and the other button reads
				// select_none. At 0 they show the cancel and select-all texts. Example: 3 selected
				// on the left gives the action_operate text plus "(3)".
				if(!isRefresh) {
					if (isRightView) {
						rightSelectCount = selectCount;

						if (rightSelectCount != 0) {
							backupButtonRight.setText(getResources().getString(
									R.string.action_operate) + "(" + selectCount + ")");
							cancelButtonRight.setText(R.string.select_none);
						} else {
							backupButtonRight.setText(R.string.cancel);
							cancelButtonRight
									.setText(R.string.app_selectall_button_text);
						}
					} else {
						leftSelectedCount = selectCount;
						if (leftSelectedCount != 0) {
							backupButtonLeft.setText(getResources().getString(
									R.string.action_operate) + "(" + selectCount + ")");
							cancelButtonLeft.setText(R.string.select_none);
						} else {
							backupButtonLeft.setText(R.string.cancel);
							cancelButtonLeft
									.setText(R.string.app_selectall_button_text);
						}
					}
				} else {
					// Refresh mode applies the same count to both sides, so one call from
					// refreshOperationButton resets the left and right buttons together.
					rightSelectCount = selectCount;

					if (rightSelectCount != 0) {
						backupButtonRight.setText(getResources().getString(
								R.string.action_operate) + "(" + selectCount + ")");
						cancelButtonRight.setText(R.string.select_none);
					} else {
						backupButtonRight.setText(R.string.cancel);
						cancelButtonRight
								.setText(R.string.app_selectall_button_text);
					}

					leftSelectedCount = selectCount;
					if (leftSelectedCount != 0) {
						backupButtonLeft.setText(getResources().getString(
								R.string.action_operate) + "(" + selectCount + ")");
						cancelButtonLeft.setText(R.string.select_none);
					} else {
						backupButtonLeft.setText(R.string.cancel);
						cancelButtonLeft
								.setText(R.string.app_selectall_button_text);
					}
					isRefresh = false;
				}
			}

		};
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both adapters run in backup mode. The progress and finished views reuse the photo
		// strings for their labels.
		listAdapterLeft.setBackup(true);
		listAdapterRight.setBackup(true);
		((TextView) progressView.findViewById(R.id.photo_progress_title_id))
				.setText(R.string.photo_progress_title);
		progressView.getmProgressAlreadyOperate().setText(
				R.string.photo_finish_already_backup);
		progressView.getmProgressNeedOperate().setText(
				R.string.photo_progress_need_number);
		finishedView.mFinishTitle
				.setText(R.string.photo_finish_already_backup);
		finishedView.setButtonText(getString(R.string.exit_dialog_confirm));
		((TextView) finishedView.findViewById(R.id.show_title))
				.setText(R.string.photo_finish_title);
		// Opens on the first screen, the left list.
		mScrollLayout.setToScreen(0);

	}

	@Override
	protected void refreshListData() {
		// Removes the delete-item listeners from both adapters before the list is reloaded.
		listAdapterLeft.setDeleteItemListener(null);
		listAdapterRight.setDeleteItemListener(null);
		new PageTask().execute();
	}

	private void refreshOperationButton() {
		// Sets isRefresh so that the forced zero count below resets both sides' buttons, not only
		// the visible one.
		isRefresh = true;
		onDocumentSelectedCountChangedListener.onCountChanged(0);
	}

	private void showActivity() {
		// Re-enables the scrolling that PageTask.onPreExecute turned off, hides both loading
		// spinners and then sets each list's empty or filled layout.
		mScrollLayout.setEnabled(true);
		progressLayoutLeft.setVisibility(View.GONE);
		progressLayoutRight.setVisibility(View.GONE);
		showInfo();
		showOther();
	}

	private void showOther() {
		// An empty list shows the blank layout and hides the list and its operation bar. A filled
		// list shows the operation bar only while the progress drawer is closed, so a running task
		// keeps the bar hidden. The space view is visible in both cases.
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
		// Same rules as showOther, applied to the left list and infos.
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

	/**
	 * onPreExecute puts both sides into a loading state and locks scrolling. doInBackground
	 * fetches and sorts the documents off the UI thread, and onPostExecute binds them or shows the
	 * network error views.
	 */
	private class PageTask extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected void onPreExecute() {
			networkErrorViewRight.setVisibility(View.GONE);
			networkErrorViewLeft.setVisibility(View.GONE);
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


		@Override
		protected Boolean doInBackground(Void... params) {
			System.out.println("in doInbackground");
			// Queries one fixed directory with gzip off. Any failure, including a JSON error or a
			// null response hitting toString, lands in the catch and returns false.
			HttpURIMaker maker = Utility.getDocURIMaker(mContext, "v1/query?gzip=false&dir=/.system_lenovo_default/");
			boolean success;
			try {
				String response = BaseNetWorker.doGet(mContext, maker);
				DocQueryAllResponse allDocResp = new DocQueryAllResponse(new JSONObject(response.toString()));
				List<DocumentEntity> cloudDocs = allDocResp.buildAllDocumentEntity();
				// Appends to infos and otherInfos from the background thread, before onPostExecute
				// hands them to the adapters. The statistics reload runs only after the parse
				// succeeded.
				findDocByType(cloudDocs);
				success = true;
				StatisticsInfoDataSource.getInstance(getApplicationContext()).reloadDocData();
			} catch (Exception e) {
				e.printStackTrace();
				success = false;
			}

			return success;
		}

		private void findDocByType(List<DocumentEntity> cloudDocs) {
			Map<DocumentTypeEnum, List<DocumentEntity>> dbChacheMap = buildTypeListMap(cloudDocs);
			buildDocByType(dbChacheMap);
		}

		/**
		 * DocCacheManager returns a map keyed by category name. A null map or a missing key adds
		 * nothing, and found lists are appended to the existing contents.
		 */
		private void buildDocByType(
				Map<DocumentTypeEnum, List<DocumentEntity>> dbChacheMap) {

			Map<String, List<DocumentEntity>> category = DocCacheManager
					.getInstance().getCategoryResult(mContext, dbChacheMap);
			if(category != null){
				System.out.println("in category != null");
				List<DocumentEntity> importantInfos = category
						.get("IMPORTANT_DOCUMENT");
				if (importantInfos != null) {
					infos.addAll(importantInfos);
				}
				List<DocumentEntity> other = category.get("OTHER_DOCUMENT");
				if (other != null) {
					otherInfos.addAll(other);
				}
			}

		}

		/**
		 * Each document's type comes from its name through FileSearcher.findType and
		 * DocumentTypeEnum.getName, and documents with no matching type are dropped. Example: two
		 * files of one type and one unmatched file give a single key holding two entries, in input
		 * order.
		 */
		private Map<DocumentTypeEnum, List<DocumentEntity>> buildTypeListMap(
				List<DocumentEntity> cloudDocs) {
			Map<DocumentTypeEnum, List<DocumentEntity>> dbChacheMap = new HashMap<DocumentTypeEnum, List<DocumentEntity>>();
			for (DocumentEntity docEntity : cloudDocs) {
				String tempName = docEntity.getName();
				DocumentTypeEnum matchType = DocumentTypeEnum.getName(FileSearcher.findType(tempName));
				if (matchType != null) {
					List<DocumentEntity> listDocEntity = dbChacheMap
							.get(matchType);
					if (listDocEntity == null) {
						listDocEntity = new ArrayList<DocumentEntity>();
					}
					listDocEntity.add(docEntity);
					// The put is needed when the list was just created. Putting back an existing
					// list changes nothing.
					dbChacheMap.put(matchType, listDocEntity);
				}
			}
			return dbChacheMap;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// On success the filled lists go to the adapters and showActivity restores scrolling.
			// On failure scrolling stays disabled until a retry succeeds, and both sides show a
			// network error view.
			if (result) {
				listAdapterLeft.setDocumentInfos(infos);
				listAdapterRight.setDocumentInfos(otherInfos);

				mListViewLeft.setAdapter(listAdapterLeft);
				mListViewRight.setAdapter(listAdapterRight);

				mListViewLeft.setVisibility(View.VISIBLE);
				mListViewRight.setVisibility(View.VISIBLE);

				showActivity();
			} else {
				progressLayoutLeft.setVisibility(View.GONE);
				progressLayoutRight.setVisibility(View.GONE);
				networkErrorViewLeft.setVisibility(View.VISIBLE);
				// INVISIBLE, unlike GONE, keeps the blank layout's space in the page while the
				// error view shows.
				blankLayoutLeft.setVisibility(View.INVISIBLE);
				operationLayoutLeft.setVisibility(View.GONE);
				View tv = networkErrorViewLeft
						.findViewById(R.id.app_list_refresh);
				tv.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// A retry re-runs both the login-checked space query and the list query.
						getSpaceInfo();
						refreshListData();
					}
				});
				View set = networkErrorViewLeft
						.findViewById(R.id.app_list_set);
				set.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Networks.opentNetworkSettingActivity(mContext);
					}
				});

				networkErrorViewRight.setVisibility(View.VISIBLE);
				blankLayoutRight.setVisibility(View.INVISIBLE);
				operationLayoutRight.setVisibility(View.GONE);
				View tvRight = networkErrorViewRight
						.findViewById(R.id.app_list_refresh);
				tvRight.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						getSpaceInfo();
						refreshListData();
					}
				});
				View setRight = networkErrorViewRight
						.findViewById(R.id.app_list_set);
				setRight.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Networks.opentNetworkSettingActivity(mContext);
					}
				});
			}
		}

	}

	protected void deleteItem(final DocumentEntity info) {
		// Only clears isLocalDoc; no delete request is sent from here.
		isLocalDoc = false;
	}

	@Override
	protected void startTask() {
	}

	@Override
	protected void executeTask() {
		// Deleting goes through the confirmation dialog first; DelDocTask runs only from its
		// positive button.
		batchDelete();
	}

	protected void batchDelete() {
		// The dialog is kept in confirmDialog so dialogsListener can dismiss it after any button.
		confirmDialog = Dialogs.createDeleteConfirmDialog(mContext,
				dialogsListener, R.string.action_operate,
				R.string.operate_batch_delete_message);
		confirmDialog.show();
	}

	private void startBackup() {
		isCanceled = false;
		List<DocumentEntity> selectDocs;
		// The selection is read before selectAll(false) clears it, and the progress view is seeded
		// with 0 done out of the side's selected count.
		if (isRightView) {
			selectDocs = listAdapterRight.getSelectedDocuments();
			progressView.initNumber(0, rightSelectCount);
			listAdapterRight.selectAll(false);
		} else {
			selectDocs = listAdapterLeft.getSelectedDocuments();
			progressView.initNumber(0, leftSelectedCount);
			listAdapterLeft.selectAll(false);
		}

		new DelDocTask(selectDocs).execute();
	}

	/**
	 * Holds the documents chosen when it was created. The loading dialog stays up from
	 * onPreExecute until onPostExecute.
	 */
	private class DelDocTask extends AsyncTask<Object, Object, String> {
		private List<DocumentEntity> selectDocs;

		public DelDocTask(List<DocumentEntity> selectDocs) {
			super();
			this.selectDocs = selectDocs;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showLoadingDialog(R.string.deleting_cloud_data);
		}

		@Override
		protected String doInBackground(Object... params) {

			Resources r = mContext.getResources();
			// Starts from the success text, for example document_delete_success formatted with 3
			// for three documents, followed by the count and module strings. Any failure below
			// replaces it.
			String resultText = r.getString(
					R.string.document_delete_success,
					selectDocs.size());
			resultText = resultText + r.getString(R.string.app_count) + r.getString(R.string.onekey_module_doc);
			String ids = getSelectIds();
			// The ids are joined with commas by getSelectIds and sent as a single query parameter.
			HttpURIMaker uriMaker = Utility.getDocURIMaker(mContext, "v1/delete?id=" + ids);
			try {
				String response = BaseNetWorker.doGet(mContext, uriMaker);
				// optInt gives 0 when "result" is absent, so a response without that key counts as
				// success and triggers the cloud document count reload.
				int result = new JSONObject(response).optInt("result");
				if (result != 0) {
					resultText = r.getString(R.string.photo_album_operate_delete_msg_failed);
				} else {
					StatisticsInfoDataSource.getInstance(mContext).doLoadCloudDocNumber();
				}
			} catch (STAuthorizationException ex) {
				resultText = r
						.getString(R.string.dialog_authorization_error_message);
				Log.w("DocumentBaseActivity", "删除文档错误，", ex);
			} catch (UserCancelException ex) {
				resultText = r
						.getString(R.string.lenovouser_psauthen_error9);
				Log.w("DocumentBaseActivity", "删除文档错误，", ex);
			} catch (ServiceException ex) {
				resultText = r.getString(R.string.unknown_exception);
				Log.w("DocumentBaseActivity", "删除文档错误，", ex);
			} catch (ResourceNotFoundException ex) {
				resultText = r.getString(R.string.unknown_exception);
				Log.w("DocumentBaseActivity", "删除文档错误，", ex);
			} catch (BadHttpCodeException ex) {
				resultText = r.getString(R.string.unknown_exception);
				Log.w("DocumentBaseActivity", "删除文档错误，", ex);
			} catch (IOException ex) {
				resultText = r.getString(R.string.net_not_connect);
				Log.w("DocumentBaseActivity", "删除文档错误，", ex);
			} catch (JSONException ex) {
				resultText = r.getString(R.string.unknown_exception);
				Log.w("DocumentBaseActivity", "删除文档错误，", ex);
			}
			return resultText;
		}

		/**
		 * Puts a comma before every id except the first. Ids a, b and c give "a,b,c", and an empty
		 * selection gives "".
		 */
		private String getSelectIds() {
			StringBuilder ids = new StringBuilder();
			int count = 0;
			for (DocumentEntity docEntity : selectDocs) {
				if (count++ != 0)
					ids.append(",");
				ids.append(docEntity.getId());
			}
			return ids.toString();
		}

		@Override
		protected void onPostExecute(String result) {
			// Shows the result text, hides the dialog, empties both adapters and resets the
			// buttons, then reloads the space figures and the list.
			Toast.makeText(mContext, result, Toast.LENGTH_LONG).show();
			super.onPostExecute(result);
			hideLoadingDialog();

			listAdapterLeft.clearAllData();
			listAdapterRight.clearAllData();
			refreshOperationButton();
			getSpaceInfo();
			refreshListData();
		}
	}

	private void tryToDismissDialog() {
		try {
			// Any exception other than IllegalArgumentException still propagates.
			hideLoadingDialog();
		} catch (IllegalArgumentException e) {
			// the loading dialog may no longer be attached to a window
		}
	}

	@Override
	protected void setMode() {
		super.setMode();
		// Set after super.setMode, so any value the base class assigns is replaced on this screen.
		isBackup = true;
	}

	/**
	 * 设置空白页文案
	 */
	@Override
	protected void initBlank() {
		// Both sides use the same empty-list text.
		super.initBlank();
		TextView contentTextLeft = (TextView) blankLayoutLeft.findViewById(R.id.blank_info);
		contentTextLeft.setText(R.string.no_document_to_operate);
		TextView contentTextRight = (TextView) blankLayoutRight.findViewById(R.id.blank_info);
		contentTextRight.setText(R.string.no_document_to_operate);
	}

	@Override
	protected void initMaintopBar() {
		super.initMaintopBar();
		// Set after the base setup, so this title replaces the base title. changeMainTopbarTitle
		// applies the same title again.
		mainTopBar.setTitle(R.string.document_backup_title);
	}

	@Override
	protected void changeMainTopbarTitle() {
		super.changeMainTopbarTitle();
		mainTopBar.setTitle(R.string.document_backup_title);
	}

	/**
	 * Reads the account's total and used space off the UI thread and writes the formatted figures
	 * to the two labels.
	 */
	private class RefreshCloudSpaceTask extends
			AsyncTask<Boolean, Void, long[]> {

		@Override
		protected long[] doInBackground(Boolean... params) {
			// result[0] is the total space and result[1] the free space, which never goes below
			// zero. For example, max 100 and used 120 gives 100 and 0. A null response or any
			// exception sets both to -999.
			long[] result = new long[2];
			try {
				HttpURIMaker uriMaker = Utility.getNetdiskURIMaker(mContext, "v2/queryspace");
				String info = BaseNetWorker.doGet(mContext, uriMaker);
				if (info != null) {
					JSONObject jo = new JSONObject(info);
					long space = jo.getLong("max");
					long used = jo.getLong("used");
					result[0] = space;
					result[1] = space - used;
					result[1] = (result[1] < 0) ? 0 : result[1];
				} else {
					result[0] = -999;
					result[1] = -999;
				}
			} catch (Exception e) {
				e.printStackTrace();
				result[0] = -999;
				result[1] = -999;
			}
			return result;
		}

		/**
		 * Converts bytes with a 1024 step and two decimals: 1536 gives 1.50KB, 5242880 gives
		 * 5.00MB and 0 gives 0.00KB. String.format uses the default locale, so the decimal
		 * separator may differ.
		 */
		private String getDisplayStringBySpace(long space) {
			double kbSpace = space / 1024.0;
			String str = "";

			if (kbSpace < 1024) {
				str = String.format("%.2f" + "KB", kbSpace);
			} else {
				double mbSpace = kbSpace / 1024.0;
				if (mbSpace < 1024) {
					str = String.format("%.2f" + "MB", mbSpace);
				} else {
					double gbSpace = mbSpace / 1024.0;
					str = String.format("%.2f" + "GB", gbSpace);
				}
			}

			return str;
		}

		@Override
		protected void onPostExecute(long[] result) {
			super.onPostExecute(result);
			// A -999 result leaves both labels unchanged. Otherwise the free space is stored in
			// availableCloudSpace and both adapters receive -999 instead of that value.
			if (result[0] != -999) {
				long totalCloudSpace = result[0];
				availableCloudSpace = result[1];

				listAdapterLeft.setAvailableCloudSpace(-999);
				listAdapterRight.setAvailableCloudSpace(-999);

				cloudSpaceTotalTextView.setText(getDisplayStringBySpace(totalCloudSpace));

				String displayAvailableCloudSpace = getDisplayStringBySpace(availableCloudSpace);
				cloudSpaceRemainTextView.setText(displayAvailableCloudSpace);
			}
		}
	}

	/**
	 * Takes documents reported one at a time by a search. Each one goes into the important list if
	 * FileUtil.isDefCategory accepts its type, and into the other list if not.
	 */
	private class FileSearchListener implements OnSearchFileListener {
		/**
		 * Dots appended to the path tip, cycling on each reported document.
		 */
		String actPoint = "";

		/**
		 * Set after the first document on each side, so showActivity runs once per side during the
		 * search rather than on every hit.
		 */
		boolean isFirstDefDoc = false;
		boolean isFirstOtherDoc = false;

		public FileSearchListener() {
		}

		@Override
		public boolean onSearchProgress(final DocumentEntity documentEntity) {
			Log.d("DocumentBaseActivity", "in onSearchProgress");
			// Posted to the UI thread because it changes lists and views. Returning true does not
			// wait for the post to run.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					String pathTip = mContext.getString(R.string.path_tip);
					TextView pathText = (TextView) mContext
							.findViewById(R.id.path_text);
					countActPoint();
					pathText.setText(pathTip + actPoint);
					pathText.setVisibility(View.VISIBLE);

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

				// Cycles "", ".", "..", "..." and back to "". A null value restarts at "", and any
				// length above 3 is left unchanged.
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
							break;
					}
				}
			});
			return true;
		}

		@Override
		public void onFinish() {
			Log.d("DocumentBaseActivity", "in onFinish");
			// When the search ends the path hint is hidden and the layouts are recomputed, so a
			// side that got no documents shows its blank layout.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					TextView pathText = (TextView) mContext
							.findViewById(R.id.path_text);
					pathText.setVisibility(View.GONE);
					showActivity();
				}
			});

		}
	}

}
