/*
 * Backs a ListView of upload or download sync items, chosen once by the constructor's isUpload
 * flag, by reading three lists from DiskSyncDataChooser in the order running, failed, success. A
 * section bar is drawn above the first row of each non-empty group. The bar's button opens a
 * confirm dialog that pauses or continues running items, retries failed items or clears finished
 * ones. In those handlers the database work runs in an IoJobStep and the list refresh in a
 * following UiJobStep of the same Job. A select mode, entered by long press, tracks items in a map
 * keyed by select key, read either as the picks or, after selectAll, as the exclusions. Every
 * notifyDataSetChanged also asks the weakly held fragment to recheck whether the list should be
 * shown.
 */
package com.lenovo.leos.cloud.sync.disk.view;

import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.pipeline.IoJobStep;
import com.lenovo.leos.cloud.sync.common.pipeline.Job;
import com.lenovo.leos.cloud.sync.common.pipeline.UiJobStep;
import com.lenovo.leos.cloud.sync.common.util.DialogUtil;
import com.lenovo.leos.cloud.sync.common.util.StringUtils;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.sync.disk.fragment.DiskSyncListFragment;
import com.lenovo.leos.cloud.sync.disk.manager.impl.CloudDiskMgrImpl;
import com.lenovo.leos.cloud.sync.disk.mode.SyncItem;
import com.lenovo.leos.cloud.sync.disk.mode.YPUserInfo;
import com.lenovo.leos.cloud.sync.disk.persist.DiskDownloadItemDBUtil;
import com.lenovo.leos.cloud.sync.disk.persist.DiskUploadItemDBUtil;
import com.lenovo.leos.cloud.sync.disk.task.DiskSyncDataChooser;
import com.lenovo.leos.cloud.sync.disk.task.DiskTaskHolder;
import com.lenovo.leos.cloud.sync.disk.util.DiskExtensionUtil;
import com.lenovo.leos.cloud.sync.disk.util.ResultCodeUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class DiskSyncListAdapter extends BaseAdapter {
	/**
	 * These suffixes are appended to the item name and state to form view tags. updateProgress
	 * looks views up by name + "-101" + suffix, so it only reaches rows whose item had state -101
	 * when getView last bound them.
	 */
	private final String TAG_PROGRESS = "tag_progress";
	private final String TAG_FLOW = "tag_flow";
	private final String TAG_STATE = "tag_state";

	private LayoutInflater mInflater;
	private Context mContext;
	/**
	 * Starts out holding null, so the click handlers and notifyDataSetChanged skip all fragment
	 * work until setActivity is called. The weak reference does not keep the fragment alive.
	 */
	private WeakReference<DiskSyncListFragment> mActivity = new WeakReference<DiskSyncListFragment>(
			null);
	private boolean mIsUpload;
	/**
	 * When either mCancel or mPause is true, updateProgress does nothing.
	 */
	private boolean mCancel;
	private boolean mPause;
	/**
	 * Guards the resume dialog. It is set on the first tap and cleared only on a non-positive
	 * dialog button or in the retry job's UI step, so repeated taps while a dialog or retry is
	 * pending are ignored.
	 */
	private boolean isWaitingResume = false;
	public interface OnSyncItemSelectionCountChangeListener {
		void onSelectionCountChange();
	}

	/**
	 * Click handler for the failed bar's continue button. It re-queues every failed item, for
	 * upload only after a cloud quota check.
	 */
	private View.OnClickListener onResumeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final DiskSyncListFragment fragment = mActivity.get();
			if (fragment == null) {
				return;
			}
			if(isWaitingResume) {
				return;
			}
			isWaitingResume = true;
			DialogUtil.showTipDialog(fragment.getActivity(),
					fragment.getString(R.string.dialog_reminder),
					fragment.getString(R.string.disk_continue_task_tips),
					fragment.getString(R.string.text_ok),
					fragment.getString(R.string.text_cancel), false,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (DialogInterface.BUTTON_POSITIVE == which) {
								showOperationProgressDialog();
								if (mIsUpload) {
									// Upload retry: the IO step sums the sizes of the failed items
									// and compares the total with quota minus used. For example,
									// with quota 1000, used 900 and failed items totalling 150,
									// the free space is 100 < 150, so nothing is reset or
									// reinserted and false is returned. A negative quota or a null
									// account info skips the check and counts as enough.
									new Job().addFirstSetp(new IoJobStep<Long, Boolean>() {
										@Override
										public Boolean execute(Long input) {
											YPUserInfo info =CloudDiskMgrImpl.getInstance().getAccountInfo();  
											// Works on a new ArrayList copy, so the UI step can
											// still read and then clear the shared failed list.
											List<SyncItem> itemList =  new ArrayList<SyncItem>(DiskSyncDataChooser.getFailedList(mIsUpload));
											boolean quotaEnough = true;
											if(null != info){
												long quota = info.getQuota();
												if(quota >= 0){
													long dataSize =0;
													for(SyncItem item : itemList){
														dataSize+=item.size;
													}
													if((info.getQuota() - info.getUsed()) < dataSize){
														quotaEnough = false;
													}
												} 
											}
											// Dialog progress runs 5, then 5 + i*90/length per
											// item, then 99. With 4 items that gives 5, 5, 27, 50,
											// 72, 99. An empty list skips the loop, so the
											// division is never reached with length 0.
											setProgressBarProgress(5);
											int length = itemList.size();
											if(quotaEnough){
												for (int i = 0 ; i <itemList.size(); i++) {
													SyncItem item = itemList.get(i);
													// Each item is reset to state -98 with isFinish
													// false and its finished record is deleted before
													// the whole list is inserted again as upload
													// entries.
													item.state = -98;
													item.isFinish = false;
													DiskUploadItemDBUtil.getInstance().delFinishItem(item);
													setProgressBarProgress(5 + i * 90 / length);
												}
												DiskUploadItemDBUtil.getInstance().insertUploadList(itemList);
											}
											setProgressBarProgress(99);
											
											return quotaEnough;
										}
									}, null).addNextStep(new UiJobStep<Boolean, Void>() {
										@Override
										public Void execute(Boolean input) {
											isWaitingResume = false;
											hideProgressDialog();
											if(input){
												List<SyncItem> itemList = new ArrayList<SyncItem>(
														DiskSyncDataChooser.getFailedList(mIsUpload));
												DiskSyncDataChooser.addBackupFileList(itemList);
												DiskSyncDataChooser.getFailedList(mIsUpload).clear();
												DiskTaskHolder.getInstance().startBackupTaskIfNotRuning(itemList);
											}else{
												DialogUtil.showTipDialog(fragment.getActivity(), 
														fragment.getString(R.string.disk_file_delte_confirm_title), 
														fragment.getString(R.string.disk_sync_error_no_cloud_space), 
														fragment.getString(R.string.text_ok),
														null, false, new DialogInterface.OnClickListener() {
															@Override
															public void onClick(DialogInterface dialog,
																	int which) {
																DialogUtil.dismissDialog();
															}
														});
											}
											notifyDataSetChanged();
											return null;
										}
									}).beginJob();
								}else{
									// Download retry: there is no quota check, and the same reset,
									// delete and reinsert steps go to the download table. The step
									// returns null, which the next step receives as its unused
									// input.
									new Job().addFirstSetp(new IoJobStep<Long, Boolean>() {
										@Override
										public Boolean execute(Long input) {
											List<SyncItem> itemList = new ArrayList<SyncItem>(
													DiskSyncDataChooser.getFailedList(mIsUpload));
											int length = itemList.size();
											for (int i = 0 ; i <itemList.size(); i++) {
												SyncItem item = itemList.get(i);
												item.state = -98;
												item.isFinish = false;
												DiskDownloadItemDBUtil.getInstance().delFinishItem(item);
												// Progress here is i*95/length, then 99. With 4
												// items that gives 0, 23, 47, 71, 99.
												setProgressBarProgress(i * 95 / length);
											}
											DiskDownloadItemDBUtil.getInstance().insertDownloadList(itemList);
											setProgressBarProgress(99);	
											return null;
										}
									}, null).addNextStep(new UiJobStep<List<SyncItem>, List<SyncItem>>() {
										@Override
										public List<SyncItem> execute(List<SyncItem> input) {
											isWaitingResume = false;
											hideProgressDialog();
											List<SyncItem> itemList = new ArrayList<SyncItem>(
													DiskSyncDataChooser.getFailedList(mIsUpload));
											DiskSyncDataChooser.addDownloadFileList(itemList);
											DiskSyncDataChooser.getFailedList(mIsUpload).clear();
											DiskTaskHolder.getInstance().startRestoreTaskIfNotRuning(itemList);
											notifyDataSetChanged();
											return input;
										}
									}).beginJob();
								}
							}else{
								// Any button other than positive clears the guard, so the continue
								// button works again.
								isWaitingResume =false;
							}
						}
					});
		}
	};
	/**
	 * Clear handler for the success bar. On confirm it empties the in-memory success list, if
	 * present, and deletes the success rows of the matching table, then refreshes.
	 */
	private View.OnClickListener onClearClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			final DiskSyncListFragment fragment = mActivity.get();
			if (fragment == null) {
				return;
			}
			DialogUtil.showTipDialog(fragment.getActivity(),
					fragment.getString(R.string.dialog_reminder),
					fragment.getString(R.string.disk_clear_task_tips),
					fragment.getString(R.string.text_ok),
					fragment.getString(R.string.text_cancel), false,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {											
							if (DialogInterface.BUTTON_POSITIVE == which) {
								List<SyncItem> list = DiskSyncDataChooser.getSuccessList(mIsUpload);
								if(null != list){
									list.clear();
								}
								if(mIsUpload){
									DiskUploadItemDBUtil.getInstance().deleteSuccess();
								}
								else{
									DiskDownloadItemDBUtil.getInstance().deleteSuccess();
								}
								notifyDataSetChanged();
							}
						}
					});
		}
	};
	
	/**
	 * True from the confirm of a pause or continue until that job's UI step runs. While true,
	 * further taps only show a toast, and checkShowBar hides the running bar's button.
	 */
	private boolean mPauseRunning = false;
	/**
	 * The dialog is chosen with the same hasRunningTask test that checkShowBar uses to label the
	 * button. With running tasks it pauses; without them it continues every running-list item.
	 */
	private View.OnClickListener onPauseClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(mPauseRunning){
				ToastUtil.showMessage(mContext, R.string.disk_puase_task_running);
				return;
			}
			final DiskSyncListFragment fragment = mActivity.get();
			if (fragment == null) {
				return;
			}
			if(DiskSyncDataChooser.hasRunningTask(mIsUpload)){
				DialogUtil.showTipDialog(fragment.getActivity(),
						fragment.getString(R.string.disk_file_delte_confirm_title),
						fragment.getString(R.string.disk_puase_task_tips),
						fragment.getString(R.string.text_ok),
						fragment.getString(R.string.text_cancel), false,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {											
								if (DialogInterface.BUTTON_POSITIVE == which) {
									mPauseRunning = true;
									List<SyncItem> list = DiskSyncDataChooser.getRunningList(mIsUpload);
									// stop items that are waiting for network, running or queued
									for(SyncItem item : list){
										// Only items in states -104, -101 and -98 are marked -103
										// and have their task stopped at once; items in any other
										// state are left alone here.
										if(-104 != item.state && -101 != item.state && -98 != item.state){
											continue;
										}
										item.state = -103;
										DiskTaskHolder.getInstance().stopTask(mIsUpload,item);
									}
									notifyDataSetChanged();
									// The job receives the whole running list, not just the items
									// stopped above. Its IO step sets every item in that list to
									// -102 and saves each one to the upload or download table.
									new Job().addFirstSetp(new IoJobStep<List<SyncItem>, Object>() {
										@Override
										public Object execute(List<SyncItem> input) {
											for(SyncItem item :input){
												item.state = -102;
												if(mIsUpload){
													DiskUploadItemDBUtil.getInstance().updateUploaddItemSate(item);
												}
												else{
													DiskDownloadItemDBUtil.getInstance().updateDownloadItemSate(item);
												}	
											}
											return null;
										}
									}, list).addNextStep(new UiJobStep<Object, Object>() {
										@Override
										public Object execute(Object input) {
											mPauseRunning = false;
											notifyDataSetChanged();
											return null;
										}
									}).beginJob();
								}
							}
						});
			}else{
				DialogUtil.showTipDialog(fragment.getActivity(),
						fragment.getString(R.string.disk_file_delte_confirm_title),
						fragment.getString(R.string.disk_continue_task_tips),
						fragment.getString(R.string.text_ok),
						fragment.getString(R.string.text_cancel), false,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {											
								if (DialogInterface.BUTTON_POSITIVE == which) {
									mPauseRunning = true;
									List<SyncItem> list = DiskSyncDataChooser.getRunningList(mIsUpload);
									// Continue path: items already at -103 are skipped, and the
									// rest are marked -103 and collected. Only that collected list
									// is handed to the job.
									List<SyncItem> changedList = new ArrayList<SyncItem>();
									for(SyncItem item : list){
										if(-103 == item.state){
											continue;
										}
										item.state = -103;
										changedList.add(item);
									}
									new Job().addFirstSetp(new IoJobStep<List<SyncItem>, Object>() {
										@Override
										public Object execute(List<SyncItem> input) {
											// Each collected item is set to -98, saved, and passed
											// on its own to startBackupTaskIfNotRuning or
											// startRestoreTaskIfNotRuning.
											for(SyncItem item :input){
												item.state = -98;
												if(mIsUpload){
													DiskUploadItemDBUtil.getInstance().updateUploaddItemSate(item);
													DiskTaskHolder.getInstance().startBackupTaskIfNotRuning(Arrays.asList(item));
												}
												else{
													DiskDownloadItemDBUtil.getInstance().updateDownloadItemSate(item);
													DiskTaskHolder.getInstance().startRestoreTaskIfNotRuning(Arrays.asList(item));
												}
												
											}
											return null;
										}
									}, changedList).addNextStep(new UiJobStep<Object, Object>() {
										@Override
										public Object execute(Object input) {
											mPauseRunning = false;
											notifyDataSetChanged();
											return null;
										}
									}).beginJob();
									// This refresh is separate from the one in the UI step, which
									// follows the IO step that saves the -98 states.
									notifyDataSetChanged();
								}
							}
						});
			}
		}
	};
	
	/**
	 * Replaces the weak reference. Until this is called, the dialogs and the fragment callback in
	 * notifyDataSetChanged are skipped.
	 */
	public void setActivity(DiskSyncListFragment diskSyncListFragment) {
		mActivity = new WeakReference<DiskSyncListFragment>(diskSyncListFragment);
	}

	public DiskSyncListAdapter(Context context, boolean isUpload) {
		mContext = context;
		mInflater = LayoutInflater.from(context);
		mIsUpload = isUpload;
		mCancel = false;
		mPause = false;
	}

	/**
	 * Row count is the sum of the three group sizes. There are no extra rows for bars, because
	 * bars are drawn inside item rows.
	 */
	@Override
	public int getCount() {
		return DiskSyncDataChooser.getRunningCount(mIsUpload) + DiskSyncDataChooser.getSuccessCount(mIsUpload)
	           +DiskSyncDataChooser.getFailedCount(mIsUpload);
	}

	/**
	 * Maps a flat position onto the running, failed and success lists in that order. With 2
	 * running, 1 failed and 3 success items, positions 0-1 are running, position 2 is failed index
	 * 0, and positions 3-5 are success indexes 0-2. Position 6 or a negative position returns
	 * null.
	 */
	@Override
	public SyncItem getItem(int position) {
		int failedCount = DiskSyncDataChooser.getFailedCount(mIsUpload);
		int runningCount = DiskSyncDataChooser.getRunningCount(mIsUpload);
		if(position >= 0) {
			if(position < runningCount) {
				return DiskSyncDataChooser.getRunningList(mIsUpload).get(position);
			} else if(position < runningCount + failedCount) {
				return DiskSyncDataChooser.getFailedList(mIsUpload).get(position - runningCount);
			} else if(position < runningCount + failedCount + DiskSyncDataChooser.getSuccessCount(mIsUpload)) {
				return DiskSyncDataChooser.getSuccessList(mIsUpload).get(position - runningCount - failedCount);
			}
		}
		return null;
	}

	/**
	 * Ids are positions, so an item's id changes whenever an earlier group grows or shrinks.
	 */
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * setCancel refreshes the list, but setPause only stores the flag.
	 */
	public void setCancel(boolean cancel) {
		mCancel = cancel;
		notifyDataSetChanged();
	}
	
	public void setPause(boolean pause) {
		mPause = pause;
	}
	
	public boolean isPause() {
		return mPause;
	}
	
	/**
	 * Patches the visible row views in place rather than rebinding them. The bar uses
	 * item.progressPercent, and the progress argument is used only to trigger a full refresh at
	 * 100. Rows not currently bound with state -101 are not found, so they are skipped.
	 */
	public void updateProgress(int progress, SyncItem item,long speed,ListView listView) {
		View v = null;
		if(!mCancel && !mPause){
			//progressbar of the running item
			v = listView.findViewWithTag(item.name + "-101" + TAG_PROGRESS);
			if(v != null){
				ProgressBar pb = (ProgressBar) v;
				pb.setVisibility(View.VISIBLE);
				pb.setProgress(item.progressPercent);
			}

			//flow text of the running item
			v = listView.findViewWithTag(item.name + "-101" + TAG_FLOW);
			if(v != null){
				TextView tv =  (TextView) v;
				tv.setTextColor(mContext.getResources().getColor(R.color.disk_sync_flow));
				String flow = StringUtils.formatFileSize(item.progress)+"/"+StringUtils.formatFileSize(item.size);
				tv.setText(flow);
			}
			if(progress == 100){
				notifyDataSetChanged();
			}
		}
	}


	/**
	 * Wraps a dialog progress update in a one-step Job with a UiJobStep, which lets the IO steps
	 * above report progress. The step's input is null and unused.
	 */
	private void setProgressBarProgress(final int progress){
		new Job().addFirstSetp(new UiJobStep<SyncItem, Object>() {
			@Override
			public Object execute(SyncItem input) {
				DialogUtil.setProgressBarProgress(progress);
				return null;
			}
		}, null).beginJob();
	}
	
	/**
	 * Shows a section bar only on the first row of each non-empty group, and the first matching
	 * branch wins. For example, with 2 running, 0 failed and 3 success items, row 0 gets the
	 * running bar and row 2 (equal to runningCount) falls through to the success bar. When
	 * runningCount is 0, position 0 is handled by the first branch before the runningCount test.
	 */
	private void checkShowBar(ViewHolder holder, int position){
		int failedCount  = DiskSyncDataChooser.getFailedCount(mIsUpload);
		int runningCount = DiskSyncDataChooser.getRunningCount(mIsUpload);
		int successCount = DiskSyncDataChooser.getSuccessCount(mIsUpload);
		View barContainer = holder.barContainer;
		TextView barOperation = holder.opView;
		TextView barTv = holder.bar;
		int barRes;
		if(position == 0) {
			if(runningCount != 0) {
				// show running bar
				barContainer.setVisibility(View.VISIBLE);
				barRes = mIsUpload ? R.string.disk_sync_bar_upload : R.string.disk_sync_bar_download;
				barTv.setText(mContext.getString(barRes, runningCount));
				barOperation.setVisibility(View.VISIBLE);
				// The label follows the same hasRunningTask test that onPauseClickListener uses to
				// pick between its pause and continue dialogs.
				if(DiskSyncDataChooser.hasRunningTask(mIsUpload)){
					barOperation.setText(R.string.disk_task_op_pause);
				}else{
					barOperation.setText(R.string.disk_task_op_continue);
				}
				barOperation.setOnClickListener(onPauseClickListener);
				if(mPauseRunning){
					barOperation.setVisibility(View.GONE);
				}else{
					barOperation.setVisibility(View.VISIBLE);
				}
			} else if(failedCount != 0) {
				// show failed bar
				barContainer.setVisibility(View.VISIBLE);
				barRes = mIsUpload ? R.string.disk_sync_bar_upload_failed : R.string.disk_sync_bar_download_failed;
				barTv.setText(mContext.getString(barRes, failedCount));
				barOperation.setVisibility(View.VISIBLE);
				barOperation.setOnClickListener(onResumeClickListener);
				barOperation.setText(R.string.disk_task_op_continue);
			} else if(successCount != 0) {
				// show success bar
				barContainer.setVisibility(View.VISIBLE);
				barRes = mIsUpload ? R.string.disk_sync_bar_upload_finish : R.string.disk_sync_bar_download_finish;
				barTv.setText(mContext.getString(barRes, DiskSyncDataChooser.getSuccessCount(mIsUpload)));
				barOperation.setVisibility(View.VISIBLE);
				barOperation.setOnClickListener(onClearClickListener);
				barOperation.setText(R.string.disk_task_op_clear);
			} else {
				barContainer.setVisibility(View.GONE);
			}
		} else if(position == runningCount) {
			if(failedCount != 0) {
				// show failed bar
				barContainer.setVisibility(View.VISIBLE);
				barRes = mIsUpload ? R.string.disk_sync_bar_upload_failed : R.string.disk_sync_bar_download_failed;
				barTv.setText(mContext.getString(barRes, failedCount));
				barOperation.setOnClickListener(onResumeClickListener);
				barOperation.setVisibility(View.VISIBLE);
				barOperation.setOnClickListener(onResumeClickListener);
				barOperation.setText(R.string.disk_task_op_continue);
			} else if(successCount != 0) {
				// show success bar
				barContainer.setVisibility(View.VISIBLE);
				barRes = mIsUpload ? R.string.disk_sync_bar_upload_finish : R.string.disk_sync_bar_download_finish;
				barTv.setText(mContext.getString(barRes, DiskSyncDataChooser.getSuccessCount(mIsUpload)));
				barOperation.setVisibility(View.VISIBLE);
				barOperation.setOnClickListener(onClearClickListener);
				barOperation.setText(R.string.disk_task_op_clear);
			} else {
				barContainer.setVisibility(View.GONE);
			}
		} else if(position == runningCount + failedCount) {
			if(successCount != 0) {
				// show success bar
				barContainer.setVisibility(View.VISIBLE);
				barRes = mIsUpload ? R.string.disk_sync_bar_upload_finish : R.string.disk_sync_bar_download_finish;
				barTv.setText(mContext.getString(barRes, DiskSyncDataChooser.getSuccessCount(mIsUpload)));
				barOperation.setVisibility(View.VISIBLE);
				barOperation.setOnClickListener(onClearClickListener);
				barOperation.setText(R.string.disk_task_op_clear);
			} else {
				barContainer.setVisibility(View.GONE);
			}
		} else {
			barContainer.setVisibility(View.GONE);
		}
		// In select mode, the bar button is hidden, so bar actions cannot start while items are
		// being picked.
		if(isSelectState()){
			barOperation.setVisibility(View.GONE);
		}
		
	}

	/**
	 * Every refresh, including those from the selection methods and job steps, also asks the
	 * fragment, if it is still alive, to recheck whether the list should be shown.
	 */
	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		DiskSyncListFragment fragment = mActivity.get();
		if(null != fragment){
			fragment.checkShouldShowList();
		}
	}

	/**
	 * Rows are recycled through a ViewHolder stored as the view tag. barContainer is the bar
	 * text's parent, so checkShowBar hides or shows the bar's whole container rather than only the
	 * text.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if(convertView == null) {
			convertView = mInflater.inflate(R.layout.v4_disk_sync_list_item, parent, false);
			holder = new ViewHolder();
			holder.bar = (TextView) convertView.findViewById(R.id.bar);
			holder.flow = (TextView) convertView.findViewById(R.id.flow);
			holder.name = (TextView) convertView.findViewById(R.id.name);
			holder.icon = (ImageView) convertView.findViewById(R.id.icon);
			holder.progress = (ProgressBar) convertView.findViewById(R.id.progress);
			holder.operation = (ImageView) convertView.findViewById(R.id.image_op);
			holder.opView = (TextView) convertView.findViewById(R.id.op);
			holder.barContainer = (View) holder.bar.getParent();
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		SyncItem item = getItem(position);
		if(item != null) {
			checkShowBar(holder, position);
			holder.syncItem = item;
			holder.icon.setImageResource(DiskExtensionUtil.getFileIconRes(StringUtils.getFileExtension(item.name)));
			holder.name.setText(item.name);
			
			//set tag
			holder.progress.setTag(item.name + item.state + TAG_PROGRESS);
			holder.flow.setTag(item.name + item.state + TAG_FLOW);
			
			// State rendering: -104 and -98 show a waiting text with the pause icon, -101 shows
			// progress and bytes with the pause icon, and -103 shows the waiting text with no
			// button. -102 shows progress with the continue icon, and -100 shows the plain size
			// with no button. Any other state is shown in red through ResultCodeUtil with the
			// continue icon.
			if(-104 == item.state) {
				holder.progress.setVisibility(View.INVISIBLE);
				holder.flow.setText(R.string.disk_sync_flag_wait_network);
				holder.flow.setTextColor(mContext.getResources().getColor(R.color.disk_sync_flow));
				holder.operation.setImageResource(R.drawable.v4_icon_disk_sync_pause);
				holder.operation.setVisibility(View.VISIBLE);
			} else if(-101 == item.state) {
				holder.progress.setVisibility(View.VISIBLE);
				holder.progress.setProgress(item.progressPercent);
				holder.flow.setTextColor(mContext.getResources().getColor(R.color.disk_sync_flow));
				String flow = StringUtils.formatFileSize(item.progress)+"/"+StringUtils.formatFileSize(item.size);
				holder.flow.setText(flow);
				holder.operation.setVisibility(View.VISIBLE);
				holder.operation.setImageResource(R.drawable.v4_icon_disk_sync_pause);
			} else if(-98 == item.state) {
				holder.progress.setVisibility(View.INVISIBLE);
				holder.flow.setText(R.string.disk_sync_flag_wait);
				holder.flow.setTextColor(mContext.getResources().getColor(R.color.disk_sync_flow));
				holder.operation.setVisibility(View.VISIBLE);
				holder.operation.setImageResource(R.drawable.v4_icon_disk_sync_pause);
			} else if(-103 == item.state){
				holder.progress.setVisibility(View.INVISIBLE);
				holder.flow.setText(R.string.disk_sync_flag_wait);
				holder.flow.setTextColor(mContext.getResources().getColor(R.color.disk_sync_flow));
				holder.operation.setVisibility(View.INVISIBLE);	
			} else if(-102 == item.state){
				holder.progress.setVisibility(View.VISIBLE);
				holder.progress.setProgress(item.progressPercent);
				holder.flow.setTextColor(mContext.getResources().getColor(R.color.disk_sync_flow));
				String flow = StringUtils.formatFileSize(item.progress)+"/"+StringUtils.formatFileSize(item.size);
				holder.flow.setText(flow);
				holder.operation.setVisibility(View.VISIBLE);
				holder.operation.setImageResource(R.drawable.v4_icon_disk_sync_continue);
			} else {
				holder.progress.setVisibility(View.GONE);
				if(item.state == -100) {
					holder.flow.setTextColor(mContext.getResources().getColor(R.color.disk_sync_flow));
					holder.flow.setText(StringUtils.formatFileSize(item.size));
					holder.operation.setVisibility(View.GONE);
				} else {
					holder.flow.setTextColor(mContext.getResources().getColor(R.color.red));
					holder.flow.setText(ResultCodeUtil.getResultRes(mContext, item.state,mIsUpload));
					holder.operation.setVisibility(View.VISIBLE);
					holder.operation.setImageResource(R.drawable.v4_icon_disk_sync_continue);
				}
			}
			
			// In select mode, the operation image is replaced by a checkbox, whatever the state
			// branch set above.
			if(isSelectState()){
				holder.operation.setVisibility(View.VISIBLE);
				if(isItemSelected(item)){
					holder.operation.setImageResource(R.drawable.v4_checkbox_square_true);
				}else{
					holder.operation.setImageResource(R.drawable.v4_checkbox_square_false);
				}
			}		

		}
		return convertView;
	}
	
	/**
	 * syncItem lets the long-click listener find the item from the row view without recomputing
	 * the position.
	 */
	public static class ViewHolder {
		TextView bar;
		ImageView icon;
		TextView name;
		ProgressBar progress;
		TextView flow;
		ImageView operation;
		TextView opView;
		View barContainer;
		public SyncItem syncItem;
	}

	
	private OnSyncItemSelectionCountChangeListener mOnSyncItemSelectStateChangeListener;
	private OnEnterSelectStateListener mOnEnterSelectStateListener;

	/**
	 * A long press outside select mode enters it, notifies the listener and selects the pressed
	 * item, consuming the event. Inside select mode it returns false, so the press is not
	 * consumed. Rows without a holder or item are consumed and ignored.
	 */
	public void initSelectManagement(ListView listView) {
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
					long id) {
				ViewHolder icvh = (ViewHolder) view.getTag();
				if (null == icvh) {
					return true;
				}

				SyncItem item = icvh.syncItem;
				if (item == null) {
					return true;
				}
				if (!isSelectState()) {
					enterSelectState();
					if(null!=mOnEnterSelectStateListener) {
						mOnEnterSelectStateListener.onEnter();
					}
					selectItem(item);
					return true;
				} else {
					return false;
				}

			}
		});
	}
	
	public void setOnEnterSelectStateListener(OnEnterSelectStateListener listener) {
		mOnEnterSelectStateListener = listener;
	}

	public interface OnEnterSelectStateListener {
		void onEnter();
	}

	/**
	 * When mIsSelectAll is false, the map holds the picked items; when it is true, the map holds
	 * the excluded ones. For example, with 10 rows, selectAll followed by deselecting 2 items
	 * leaves 2 entries in the map, and getSelectionCount returns 8.
	 */
	private boolean mIsSelectState = false;
	private boolean mIsSelectAll = false;
	private Map<Object, SyncItem> mSelectionMap = new HashMap<Object, SyncItem>();

	public boolean isSelectState() {
		return mIsSelectState;
	}

	public void enterSelectState() {
		if (!mIsSelectState) {
			mIsSelectState = true;
			notifyDataSetChanged();
		}
	}

	public void exitSelectState() {
		if (mIsSelectState) {
			mIsSelectState = false;
			mIsSelectAll = false;
			mSelectionMap.clear();
			notifyDataSetChanged();
		}
	}

	/**
	 * In select-all mode the count is derived from the current getCount, so it follows any change
	 * in the lists.
	 */
	public int getSelectionCount() {
		if (mIsSelectAll) {
			return getCount() - mSelectionMap.size();
		} else {
			return mSelectionMap.size();
		}
	}

	public List<SyncItem> getSelection() {
		// Items are keyed by their select key, so two items count as one only when their keys
		// are equal, and the first one is kept.
		Map<Object, SyncItem> allList = new LinkedHashMap<Object, SyncItem>();
		// In select-all mode, every item is gathered in running, failed, success order, and the
		// excluded keys are then dropped.
		if (mIsSelectAll) {
			addByKey(allList, DiskSyncDataChooser.getRunningList(mIsUpload));
			addByKey(allList, DiskSyncDataChooser.getFailedList(mIsUpload));
			addByKey(allList, DiskSyncDataChooser.getSuccessList(mIsUpload));
			allList.keySet().removeAll(mSelectionMap.keySet());
		} else {
			allList.putAll(mSelectionMap);
		}
		List<SyncItem> selectList = new ArrayList<SyncItem>(allList.values());
		return selectList;
	}

	private static void addByKey(Map<Object, SyncItem> map, List<SyncItem> items) {
		for (SyncItem item : items) {
			if (!map.containsKey(item.getSelectKey())) {
				map.put(item.getSelectKey(), item);
			}
		}
	}

	/**
	 * True either in select-all mode with no exclusions, or when the explicit picks number as many
	 * as the rows.
	 */
	public boolean isAllSelected() {
		if (mIsSelectAll) {
			return mSelectionMap.isEmpty();
		} else {
			return mSelectionMap.size() == getCount();
		}
	}

	/**
	 * Ignored outside select mode, unlike deselectAll, which always resets.
	 */
	public void selectAll() {
		if (!mIsSelectState) {
			return;
		}
		mIsSelectAll = true;
		mSelectionMap.clear();
		notifyDataSetChanged();
		notifySelectionCountChange();
	}

	public void deselectAll() {
		mIsSelectAll = false;
		mSelectionMap.clear();
		notifyDataSetChanged();
		notifySelectionCountChange();
	}

	public boolean isItemSelected(SyncItem item) {
		if (mIsSelectAll) {
			return !mSelectionMap.containsKey(item.getSelectKey());
		} else {
			return mSelectionMap.containsKey(item.getSelectKey());
		}
	}

	/**
	 * In select-all mode, selecting removes an exclusion; otherwise it adds a pick. deselectItem
	 * mirrors this.
	 */
	public void selectItem(SyncItem item) {
		if (mIsSelectAll) {
			mSelectionMap.remove(item.getSelectKey());
		} else {
			mSelectionMap.put(item.getSelectKey(), item);
		}
		notifyDataSetChanged();
		notifySelectionCountChange();
	}

	public void deselectItem(SyncItem item) {
		if (mIsSelectAll) {
			mSelectionMap.put(item.getSelectKey(), item);
		} else {
			mSelectionMap.remove(item.getSelectKey());
		}
		notifyDataSetChanged();
		notifySelectionCountChange();
	}

	public void setOnFileItemSelectStateChangeListener(
			OnSyncItemSelectionCountChangeListener listener) {
		mOnSyncItemSelectStateChangeListener = listener;
	}

	/**
	 * Called after each selection change, once the refresh has run.
	 */
	private void notifySelectionCountChange() {
		if (mOnSyncItemSelectStateChangeListener != null) {
			mOnSyncItemSelectStateChangeListener.onSelectionCountChange();
		}
	}
	

	/**
	 * Shows a progress dialog at 0, which setProgressBarProgress then advances. It is skipped if
	 * the fragment has gone.
	 */
	private void showOperationProgressDialog() {
		DiskSyncListFragment fragment = mActivity.get();
		if (fragment == null) {
			return;
		}
		DialogUtil.showProgressBarDialog(fragment.getActivity(), 
				fragment.getString(R.string.disk_file_progress_title), 
				fragment.getString(R.string.disk_tip_wait_a_minute), 
				null,
				null, null, null, false, 0);
	}
	
	/**
	 * Dismisses the dialog through DialogUtil; the same call also closes the no-space tip dialog.
	 */
	private void hideProgressDialog() {
		DialogUtil.dismissDialog();
	}
}
