/*
 * Restores documents from the cloud to the device: it lists the cloud documents, lets the user
 * pick some, and hands them to DOC_TASK_HOLDER to restore. It can also delete a cloud document and
 * shows how much local storage space is free. The base activity calls the overridden hooks, and
 * each network or disk job runs in an AsyncTask whose onPostExecute updates the views. The
 * listener callbacks post their view changes through ThreadUtil.runOnUiThread. selectedCount is
 * set by the count listener and later read by startRestore, and the measured free space is passed
 * on to the list adapter.
 */
package com.lenovo.leos.cloud.sync.file.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.StatFs;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.app.utils.Networks;
import com.lenovo.leos.cloud.sync.common.activity.StatisticsInfoDataSource;
import com.lenovo.leos.cloud.sync.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.common.util.BaseNetWorker;
import com.lenovo.leos.cloud.sync.common.util.ExternalStorage;
import com.lenovo.leos.cloud.sync.common.util.HttpURIMaker;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.file.entity.DocumentEntity;
import com.lenovo.leos.cloud.sync.file.fragment.DocumentFinishedView;
import com.lenovo.leos.cloud.sync.file.protocol.DocQueryAllResponse;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public   class DocumentsRestoreActivity extends DocumentBaseActivity {

	@Override
	protected void getSpaceInfo() {
		// This measures local storage, although the fields it fills are named for cloud space.
		new RefreshLocalSpaceTask().execute();
	}

	@Override
	protected void deleteItem(DocumentEntity document) {
		// The request runs off the UI thread while a loading dialog covers the screen.
		new DeleteCloudDocumentTask().execute(document);
	}

	@Override
	protected void startTask() {
		mainTopBar.setTitle(R.string.restore_document);
		startRestore();
	}

	@Override
	protected void initListeners() {
		progressListener = new ProgressListener() {

			@Override
			public void onTransferProgress(int status, int[] progressFactor,
					Bundle data) {
				Log.d("######", "####progress:" + progressFactor[0]);
				progressView.setDocumentProgressing(progressFactor[0]);
			}

			@Override
			public void onProgress(int state, final int[] sizes,
					final Bundle data) {

				ThreadUtil.runOnUiThread(new Runnable() {

					@Override
					public void run() {

						if (!progressDrawer.isShow()) {
							showProgressDrawer(true);
						}

						// Both values default to -1 if their key is missing. For example, s=3 and
						// n=10 calls initNumber(3, 7), meaning 3 done and 7 still to go, while n=0
						// leaves the view unchanged.
						int s = data.getInt("countOfAdd", -1);
						int n = data.getInt("countOfTotal", -1);

						if (n == 0) {
							return;
						} else {
							Log.d("DocumentBaseActivity", "s:" + s + "n:" + n);
							progressView.initNumber(s, n - s);
						}

					}
				});

			}

			@Override
			public void onFinish(final Bundle data) {
				if (data != null) {
					ThreadUtil.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// The raw "data" entry is stored on the finished view before the
							// structured message is built from the same bundle.
							finishedView.finishMessage = (String) data
									.get("data");
							DocumentFinishedView.FinishMessage message = buildMessage(data);
							fillMessage(message);

							// With no message, the top bar goes back to showing only its left
							// button and the held task is cleared.
							if (message == null) {
								mainTopBar.hiddenButtons();
								mainTopBar.visibilityLeftButton();
								DOC_TASK_HOLDER.clearTask();

							} else {
								if (progressDrawer != null && message != null) {
									showProgressDrawer(false);
								}
								progressDrawer.finished();
								tryToDismissDialog();
								if (message == null) {
									finishedAndNoChange();
								} else {
									finishedAndShowResult();
								}
								mainTopBar
										.setTitle(R.string.restore_document);
								// The space figures are read again so the free space shown
								// reflects what the restore wrote.
								getSpaceInfo();
							}

						}
					});

				}
			}
		};
		onDocumentSelectedCountChangedListener = new DocumentBaseActivity.OnDocumentSelectedCountChangedListener() {

			@Override
			public void onCountChanged(int count) {
				// selectedCount later sets the starting "remaining" number in startRestore. For
				// example, a count of 3 makes the button read the action_recovery text followed by
				// "(3)", and 0 switches the buttons to cancel and select-all.
				selectedCount = count;
				if (count != 0) {
					backupButton.setText(getResources().getString(
							R.string.action_recovery)
							+ "(" + count + ")");
					cancelButton.setText(R.string.select_none);
				} else {
					backupButton.setText(R.string.cancel);
					cancelButton.setText(R.string.app_selectall_button_text);
				}

			}
		};
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The adapter is shared with the base class, so this flag and the label changes below turn
		// the common layout into its restore form.
		listAdapter.setBackup(false);

		((TextView) findViewById(R.id.cloud_total))
				.setText(R.string.local_space_total);
		((TextView) progressView
				.findViewById(R.id.photo_progress_title_id))
				.setText(R.string.photo_restore_progress_title);
		progressView.getmProgressAlreadyOperate().setText(
				R.string.photo_finish_already_restore);
		progressView.getmProgressNeedOperate().setText(
				R.string.photo_progress_need_restore_number);
		finishedView.mFinishTitle
				.setText(R.string.photo_finish_already_restore);
		((TextView) finishedView.findViewById(R.id.show_title)).setText(R.string.restroe_report);
	}

	private void startRestore() {

		showProgressDrawer(true);
		// Progress starts at 0 done and selectedCount remaining, and the selection is cleared only
		// after the selected list has been handed to the task.
		progressView.initNumber(0, selectedCount);

		DOC_TASK_HOLDER.startRestoreTask(mContext,
				listAdapter.getSelectedDocuments(), progressListener);
		listAdapter.selectAll(false);
	}

	private void tryToDismissDialog() {
		try {
			// An IllegalArgumentException from hiding the dialog is ignored so the finish handling
			// goes on.
			hideLoadingDialog();
		} catch (IllegalArgumentException e) {
		}
	}

	/**
	 * The result is {total, available} in bytes of the chosen storage volume.
	 */
	private class RefreshLocalSpaceTask extends
			AsyncTask<Boolean, Void, long[]> {

		@Override
		protected long[] doInBackground(Boolean... params) {

			long totalCloud = 0;
			long remainCloud = 0;
			long[] allCloud = new long[2];

			try {
				String path = null;
				path = ExternalStorage.getAvailableStorage();
				// If no available storage path is returned, or it is empty, the primary external
				// storage directory is used instead.
				if (path == null || "".equals(path)) {
					path = Environment.getExternalStorageDirectory()
							.getAbsolutePath();
				}
				StatFs cloud = new StatFs(path);
				// Block counts are cast to long before multiplying, so large volumes do not
				// overflow an int; for example, 2,000,000 blocks of 4096 bytes is 8,192,000,000
				// bytes.
				totalCloud = (long) (cloud.getBlockCount())
						* cloud.getBlockSize();
				remainCloud = (long) cloud.getAvailableBlocks()
						* cloud.getBlockSize();
				allCloud[0] = totalCloud;
				allCloud[1] = remainCloud;

			} catch (Exception e) {
				e.printStackTrace();
				allCloud[0] = -999; // marks the space as unknown
				allCloud[1] = -999;
			}
			return allCloud;
		}

		/**
		 * Converts bytes to KB, MB or GB with two decimals. For example, 5,242,880 bytes is 5120
		 * KB, which is not below 1024, so it shows as "5.00MB". Anything below 1 KB shows as a
		 * fraction, such as "0.50KB" for 512 bytes.
		 */
		private String getDisplayStringBySpace(long s) {
			String displayRemain = "";

			double item = ((double) s) / 1024;
			if (item < 1024) {
				displayRemain = String.format("%.2f" + "KB", item);
			} else {
				item = item / 1024;
				if (item < 1024) {
					displayRemain = String.format("%.2f" + "MB", item);
				} else {
					item = item / 1024;
					displayRemain = String.format("%.2f" + "GB", item);
				}
			}

			return displayRemain;
		}

		@Override
		protected void onPostExecute(long[] integers) {
			super.onPostExecute(integers);
			// Only the total is checked against the -999 marker, since both values are set to it
			// together.
			if (integers[0] != -999) {
				long totalCloudSpace = integers[0];
				availableCloudSpace = integers[1];
				listAdapter.setAvailableCloudSpace(availableCloudSpace);

				cloudSpaceTotalTextView
						.setText(getDisplayStringBySpace(totalCloudSpace));
				String displayAvailableCloudSpace = getDisplayStringBySpace(availableCloudSpace);
				cloudSpaceRemainTextView.setText(displayAvailableCloudSpace);
			}
		}
	}



	@Override
	protected void refreshListData() {
		new PageTask().execute();
	}

	private class PageTask extends
			AsyncTask<Void, Void, Boolean> {
		/**
		 * This list is filled in doInBackground and read in onPostExecute, and AsyncTask runs
		 * those two steps in that order.
		 */
		List<DocumentEntity> infos = new ArrayList<DocumentEntity>();


		@Override
		protected void onPreExecute() {
			// While loading, only the progress layout is visible.
			progressLayout.setVisibility(View.VISIBLE);
			blankLayout.setVisibility(View.GONE);
			networkErrorView.setVisibility(View.GONE);
			cloudSpaceView.setVisibility(View.GONE);
			operationLayout.setVisibility(View.GONE);
			super.onPreExecute();
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			boolean retValue = false;

			String response;
			// Any exception, whether from the network or from parsing the JSON, leaves retValue
			// false, and onPostExecute then shows the network error view.
			HttpURIMaker uriMaker = Utility.getDocURIMaker(mContext,
					"v1/query?gzip=false&dir=/.system_lenovo_default/");
			try {

				response = BaseNetWorker.doGet(mContext, uriMaker);
				JSONObject responseJson = new JSONObject(response);
				DocQueryAllResponse queryAllResponse = new DocQueryAllResponse(
						responseJson);
				infos = queryAllResponse.buildAllDocumentEntity();
				// The number of cloud documents is stored as a string under "DOC_REMOTE".
				StatisticsInfoDataSource.getInstance(mContext).getStatisticsData().put("DOC_REMOTE", ""+infos.size());
				retValue = true;
			} catch (Exception e) {
				e.printStackTrace();
			}

			return retValue;
		}

		@Override
		protected void onPostExecute(Boolean aBoolean) {
			super.onPostExecute(aBoolean);
			progressLayout.setVisibility(View.GONE);
			if (aBoolean) {
				if (infos.size() <= 0) {
					blankLayout.setVisibility(View.VISIBLE);
					mListView.setVisibility(View.GONE);
				} else {
					listAdapter.setDocumentInfos(infos);
					mListView.setAdapter(listAdapter);
					mListView.setVisibility(View.VISIBLE);
					cloudSpaceView.setVisibility(View.VISIBLE);
					// The operation bar stays hidden while the progress drawer is open, so a
					// running restore keeps its drawer in front.
					if (!progressDrawer.isShow()) {
						operationLayout.setVisibility(View.VISIBLE);
					}
				}

			} else {

				networkErrorView.setVisibility(View.VISIBLE);
				blankLayout.setVisibility(View.INVISIBLE);
				TextView refresh = (TextView) findViewById(R.id.app_list_refresh);// 更新
				// Retry reloads both the space figures and the list, because both may have failed
				// together.
				refresh.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						getSpaceInfo();
						refreshListData();
					}
				});
				TextView set = (TextView) findViewById(R.id.app_list_set);// 设置
				set.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Networks.opentNetworkSettingActivity(mContext);
					}
				});
			}
		}
	}

	@Override
	protected void initBlank() {
		super.initBlank();
		TextView textView = (TextView) blankLayout
				.findViewById(R.id.blank_info);
		textView.setText(R.string.no_document_backed_up);
	}



	/**
	 * Deletes one cloud document by id; on success it removes waitForDeleteDocument from the
	 * adapter and clears that field.
	 */
	private class DeleteCloudDocumentTask extends
			AsyncTask<DocumentEntity, Void, String> {

		@Override
		protected void onPostExecute(String s) {
			// Success is a reply whose "result" is 0. A request that threw returns "", which ends
			// in the failure toast.
			if (s.equals("0")) {

				listAdapter.removeDocument(waitForDeleteDocument);
				waitForDeleteDocument = null;
			} else {
				Toast.makeText(mContext, R.string.delete_document_failed,
						Toast.LENGTH_SHORT).show();
			}
			hideLoadingDialog();
			super.onPostExecute(s);
		}

		@Override
		protected String doInBackground(DocumentEntity... params) {

			DocumentEntity document = params[0];

			String s = "";
			HttpURIMaker uriMaker = Utility.getDocURIMaker(mContext,
					"v1/delete?id=" + document.getId());
			try {
				// optInt returns 0 when "result" is missing or not a number, so such a reply also
				// counts as success.
				s = "" + new JSONObject(BaseNetWorker.doGet(mContext, uriMaker)).optInt("result");
			} catch (Exception e) {
				e.printStackTrace();
			}
			return s;
		}

		@Override
		protected void onPreExecute() {
			// The dialog is shown before the request starts and is hidden in onPostExecute
			// whatever the outcome.
			showLoadingDialog(R.string.deleting_cloud_data);
			super.onPreExecute();
		}

	}

	@Override
	protected void initMaintopBar() {
		super.initMaintopBar();
		// The restore title is set after the base setup, which may set a different title.
		mainTopBar.setTitle(R.string.document_restore_title);
	}

	@Override
	protected void changeMainTopbarTitle() {
		super.changeMainTopbarTitle();
		// The restore title is set again after the base class changes it.
		mainTopBar.setTitle(R.string.document_restore_title);
	}
}
