/*
 * Drives a one-key backup or restore screen; subclasses supply the operation type, top bar, button
 * text and list data. display() checks server reachability off the main thread and then fills the
 * list or shows the error view. The start button goes through doStartTask (login check), an
 * optional app-version dialog, startTask (network and Wi-Fi prompt), and RefreshCloudSpaceTask
 * (cloud space check) before reaching realStartTask. realStartTask hands the selections over
 * through static chooser holders and starts pre-tasks, recording each pre-task's uuid in mUuidSet.
 * onTaskEvent removes finished uuids and, once the set is empty, opens TaskCenterActivity and
 * finishes this screen.
 */
package com.lenovo.leos.cloud.sync.onekey.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.base.lib.ex.AsyncTaskEx;
import com.lenovo.base.lib.util.JavaTypeUtils;
import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.ResultCode;
import com.lenovo.leos.cloud.lcp.TaskCenterManager;
import com.lenovo.leos.cloud.lcp.common.ProcessListener;
import com.lenovo.leos.cloud.lcp.common.TaskParams;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.dao.vo.TaskInfo;
import com.lenovo.leos.cloud.lcp.msgcenter.inter.MessageCenter;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.cloud.util.AppChooserUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppStatus;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.CloudAppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.autosync.util.Networks;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.NetWorkUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.UploadRuleUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.UserSpaceUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageChooser;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.AlbumUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.ChoiceImageProvider;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.ChooserUtils;
import com.lenovo.leos.cloud.lcp.task.PhotoTask.PhotoBackupPreTask;
import com.lenovo.leos.cloud.lcp.task.PhotoTask.PhotoRestorePreTask;
import com.lenovo.leos.cloud.lcp.task.apptask.AppBackupPreTask;
import com.lenovo.leos.cloud.lcp.taskcenter.inter.TaskHolder;
import com.lenovo.leos.cloud.lcp.track.vo.TrackEvent;
import com.lenovo.leos.cloud.lcp.wrap.LsfWrapper;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.UIv5.inter.AmsAgent;
import com.lenovo.leos.cloud.sync.UIv5.inter.AmsInteraction;
import com.lenovo.leos.cloud.sync.UIv5.inter.InterBackUpData;
import com.lenovo.leos.cloud.sync.UIv5.util.CustomProgressDialog;
import com.lenovo.leos.cloud.sync.common.Config;
import com.lenovo.leos.cloud.sync.common.activity.StatisticsInfoDataSource;
import com.lenovo.leos.cloud.sync.common.activity.taskrel.TaskHoldersManager;
import com.lenovo.leos.cloud.sync.common.activity.v4.BaseActivity;
import com.lenovo.leos.cloud.sync.common.activity.v6.TaskCenterActivity;
import com.lenovo.leos.cloud.sync.common.authenticator.LoginAuthenticator;
import com.lenovo.leos.cloud.sync.common.exception.BadHttpCodeException;
import com.lenovo.leos.cloud.sync.common.exception.ResourceNotFoundException;
import com.lenovo.leos.cloud.sync.common.exception.ServiceException;
import com.lenovo.leos.cloud.sync.common.exception.UserCancelException;
import com.lenovo.leos.cloud.sync.common.util.DialogUtil;
import com.lenovo.leos.cloud.sync.common.util.IntentUtil;
import com.lenovo.leos.cloud.sync.common.util.NetworksUtil;
import com.lenovo.leos.cloud.sync.common.util.OperationEnableTimer;
import com.lenovo.leos.cloud.sync.common.util.StringUtils;
import com.lenovo.leos.cloud.sync.common.util.TaskCenterManagerDecorator;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.sync.common.view.CustomDialog;
import com.lenovo.leos.cloud.sync.common.view.v54.BottomWebViewDialogFragment;
import com.lenovo.leos.cloud.sync.contact.activity.v5.ContactMainActivityV2;
import com.lenovo.leos.cloud.sync.contact.activity.v5.V52BaseLineActivity;
import com.lenovo.leos.cloud.sync.onekey.adapter.OnekeyExpandableListAdapter;
import com.lenovo.leos.cloud.sync.photo.task.ImageLoadTask;
import com.lenovo.leos.cloud.sync.photo.task.ImageQueryTask;
import com.lenovo.leos.cloud.sync.photo.task.StatisticsChooseSizeTask;
import com.lenovo.leos.cloud.v5track.V5TraceEx;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONException;

public abstract class CloudOnekeyTaskActivity extends BaseActivity implements OnekeyExpandableListAdapter.OnekeyDataLoader, View.OnClickListener, ProcessListener {
	/**
	 * Set once in onCreateBody from the subclass; 1 selects the backup branches everywhere in this
	 * class, and any other value selects restore.
	 */
	private int operationType;
	public static final String IS_START_BY_ACTION = "isStartByAction";
	protected StatisticsInfoDataSource dataSource;
	protected boolean isStartByAction = false;
	protected OnekeyExpandableListAdapter onekeyAdapter;
	protected RelativeLayout progressLoadingLayout;
	protected View errorLayout;
	protected ExpandableListView onekeyList;
	private TextView startBtn;
	protected String source = null;
	protected ImageQueryTask imageQueryTask;
	protected ImageLoadTask imageLoadTask;
	private android.os.AsyncTask asyncTask;
	/**
	 * Cloud-side and local delete counts from the statistics source; -1 means no count has arrived
	 * since the last onResume.
	 */
	protected int cloudDel = -1;
	protected int localDel = -1;
	/**
	 * Becomes true only after a type 3 statistics update; _needBuildBaseLine refuses to decide
	 * while it is false.
	 */
	protected boolean deleteCheckEnd = false;
	private CustomDialog dialog;
	/**
	 * Holds the uuid of each pre-task started by the current realStartTask call. A copy-on-write
	 * set is used because uuids are added here while removals run from onTaskEvent's posted
	 * runnable.
	 */
	private Set<String> mUuidSet = new CopyOnWriteArraySet<String>();

	@Override
	protected void onCreateBody(Bundle savedInstanceState) {
		setContentView(R.layout.v4_onekey_layout);
		// Both fields must be set before display() and the click handlers run, because doStartTask
		// and the dialogs use them.
		loginAuthenticator = new LoginAuthenticator(this);
		mContext = this;
		initImageTask();
		// Read before initTopBar and initView so subclass hooks can already rely on the operation
		// type.
		operationType = getOperationType();
		initTopBar();
		initView();
		// Assigned before the first onResume, which registers the statistics listener on this
		// instance.
		dataSource = StatisticsInfoDataSource.getInstance(this);
		display();
	}

	@Override
	protected void onResume() {
		super.onResume();
		registerStatisticsListener();
		// The counts are reset on every resume so a stale value cannot decide the baseline prompt;
		// they stay at -1 until doLoadContactBubbleNumber's data reaches onRefreshNumber.
		localDel = -1;
		cloudDel = -1;
		deleteCheckEnd = false;
		dataSource.doLoadContactBubbleNumber();
	}

	@Override
	protected void onPause() {
		super.onPause();
		unregisterStatisticsListener();
	}

	private void registerStatisticsListener() {
		// The listener is registered and later removed under the runtime class name, so each
		// subclass uses its own key. Updates are posted to the UI thread, so onRefreshNumber
		// always runs there.
		dataSource.addDataChangeListener(getClass().getName(), new StatisticsInfoDataSource.DataChangeListener() {

			@Override
			public void onDataChange(final int type, final Map<String, String> statisticsData) {
				CloudOnekeyTaskActivity.this.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						onRefreshNumber(type, statisticsData);
					}
				});

			}
		});
	}

	private void unregisterStatisticsListener() {
		dataSource.removeDataChangeListener(getClass().getName());
	}

	protected void onRefreshNumber(int type, Map<String, String> statisticsData) {
		// Only type 3 updates carry the delete counts. A missing or unparsable entry falls back to
		// -1, which never reaches the threshold of 30 used in _needBuildBaseLine.
		if (type == 3 && statisticsData != null) {
			cloudDel = JavaTypeUtils.convertInteger(statisticsData
					.get("MODIFY_S_DEL"), -1);
			localDel = JavaTypeUtils.convertInteger(statisticsData
					.get("MODIFY_C_DEL"), -1);
			deleteCheckEnd = true;
		}
	}

	protected abstract int getOperationType();

	protected abstract void initTopBar();

	protected abstract CharSequence getBottomButtonText();

	protected abstract void initImageTask();

	protected void initView() {
		progressLoadingLayout = (RelativeLayout) findViewById(R.id.app_loading_tab);
		errorLayout = findViewById(R.id.network_group_error_tab);

		onekeyList = (ExpandableListView) findViewById(R.id.app_list);
		startBtn = (TextView) findViewById(R.id.start_backup);
		startBtn.setText(getBottomButtonText());

		TextView networkSetButton = (TextView) findViewById(R.id.network_set);
		networkSetButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				NetworksUtil.opentNetworkSettingActivity(CloudOnekeyTaskActivity.this);
			}
		});

		TextView networkRefresh = (TextView) findViewById(R.id.network_refresh);
		networkRefresh.setOnClickListener(new View.OnClickListener() {
			public void onClick(View paramView) {
				display();
			}
		});

		startBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View paramView) {
				doStartTask();
			}
		});
	}

	/**
	 * The reachability probe does network work, so it runs on a new thread. Any exception is
	 * treated as unreachable, which shows the error view with its settings and retry buttons;
	 * retry calls display() again.
	 */
	protected void display() {
		showLoadingView();
		ThreadUtil.runOnNewThread(new Runnable() {
			
			@Override
			public void run() {
				boolean isReachable = false;
	            try {
	                isReachable = NetWorkUtil.isServerReachable();
	            } catch (Exception e) {
	                e.printStackTrace();
	            }
	            final boolean finalIsReachable = isReachable;
	            ThreadUtil.runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						if (finalIsReachable) {
		                    fillListData();
		                } else {
		                	showErrorView();
		                }
						
					}
				});
				
			}
		});
	}

	protected abstract void fillListData();

	/**
	 * Shows a dialog offering the newer or the older app versions before a restore. The positive
	 * button calls startTask with newVersion true, the negative button with false, and any other
	 * dismissal starts nothing.
	 */
	private void showRestoreVersionTips(final Integer[] taskMods) {
		String newTxt = getResources().getString(R.string.app_restore_dialog_version_new);
		Spanned coloredNewTxt = new SpannableStringBuilder(newTxt);
		((SpannableStringBuilder) coloredNewTxt).setSpan(new ForegroundColorSpan(getResources().getColor(R.color.v5_btn_color)), 0,
				newTxt.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
		DialogUtil.showTipDialog(mContext, mContext.getString(R.string.dialog_version_reminder), mContext.getString(R.string.app_restore_dialog_version_model), coloredNewTxt,
				mContext.getString(R.string.app_restore_dialog_version_old), false, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (DialogInterface.BUTTON_POSITIVE == which) {
							V5TraceEx.INSTANCE.clickEventWindow("FullRecovery", "Go_New", null, "Remind_Oldversion");
							DialogUtil.dismissDialog();
							startTask(taskMods, true);
						} else if (DialogInterface.BUTTON_NEGATIVE == which) {
							V5TraceEx.INSTANCE.clickEventWindow("FullRecovery", "Go_Old", null, "Remind_Oldversion");
							DialogUtil.dismissDialog();
							startTask(taskMods, false);
						}
					}
				}, true);
		V5TraceEx.INSTANCE.contentShowEvent("__WINDOW__", "FullRecovery", "Remind_Oldversion", null, null);
	}
	
	/**
	 * Runs the cloud space check off the UI thread before any task is started, then calls
	 * realStartTask or shows the purchase dialog. The Boolean passed to execute says whether this
	 * is a backup.
	 */
	public class RefreshCloudSpaceTask extends AsyncTaskEx<Boolean, Void, long[]> {
		boolean isBackup = false;
		Integer[] taskMods;
		/**
		 * Estimated upload size in bytes, summed in doInBackground; it is only computed for
		 * backups and stays 0 for restores.
		 */
		long possibleSize = 0;
		boolean newVersion;

		RefreshCloudSpaceTask(Integer[] taskMods, boolean newVersion) {
			this.taskMods = taskMods;
			this.newVersion = newVersion;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected long[] doInBackground(Boolean... params) {
			boolean isBackup = params[0];
			this.isBackup = isBackup;
			long[] lenovoVaultSize = new long[2];
			try {
				// Only a backup needs the estimate. Mod 3 adds the selected apps and mod 4 adds
				// the selected photo choosers; other mods contribute nothing.
				if (isBackup) {
					int taskSize = taskMods.length;
					possibleSize = 0;
					for (int i = 0; i < taskSize; i++) {
						if (3 == taskMods[i].intValue()) {
							possibleSize += tipBySelectLargeSize(onekeyAdapter.getSelectedApp());
						} else if (4 == taskMods[i].intValue()) {
							possibleSize += calculatePhotosSize(onekeyAdapter.getChoosers());
						}
					}
				}
				// onPostExecute reads index 0 as total and index 1 as available cloud space. On
				// any exception both become -1, which onPostExecute clamps to 0 and then routes to
				// the space dialog.
				lenovoVaultSize = UserSpaceUtil.getCloudSize();
			} catch (Exception e) {
				e.printStackTrace();
				lenovoVaultSize[0] = -1;
				lenovoVaultSize[1] = -1;
			}
			return lenovoVaultSize;
		}

		private void showSpaceFullTip(long lenovoVaultSize) {
			V5TraceEx.INSTANCE.contentShowEvent("__WINDOW__", "App", "Space_lack", null, null);

			Spanned mSpanned = Html.fromHtml(String.format(getResources().getString(R.string.space_full_content),
					StringUtils.formatFileSize(possibleSize), StringUtils.formatFileSize(lenovoVaultSize)));
			String btnText = getResources().getString(R.string.v5_up_space);
			Spanned coloredBtnText = new SpannableStringBuilder(btnText);
			((SpannableStringBuilder) coloredBtnText).setSpan(new ForegroundColorSpan(getResources().getColor(R.color.v5_btn_color)), 0,
					btnText.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
			DialogUtil.showTipDialog(mContext, getResources().getString(R.string.space_full), mSpanned,
					coloredBtnText, getResources().getString(R.string.cloud_pictrue_continue_backup), false,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which == DialogInterface.BUTTON_POSITIVE) {
								V5TraceEx.INSTANCE.clickEventWindow("App", "Up_space", null, "Space_lack");
								IntentUtil.onClickGoTarget(mContext, Config.getSpaceBuyUrl() + "?from=5");
								LcpConfigHub.init().getTrackService().trackClickEvent("V1_PHOTO_BACKUP_MAINPAGE_ALBUM_CLICK" ,1);
								
							} else {
								V5TraceEx.INSTANCE.clickEventWindow("App", "No_backups", null, "Space_lack");
							}
							dialog.dismiss();
						}
					}, false);
		}
		
		/**
		 * Bottom purchase sheet with event type 1 for backups and 3 for restores. When payment
		 * reports resultCode 0, a new space check runs with the same mods and version choice. That
		 * new task is not stored in asyncTask, so onStop does not cancel it.
		 */
		private void showSpaceFullTipDialog(long lenovoVaultSize) {
			new BottomWebViewDialogFragment()
					.setSpaceInfo(possibleSize, lenovoVaultSize)
					.setEventType(operationType == 1 ? 1 : 3)
					.setPageFrom(operationType == 1 ? "FullBackup" : "FullRecovery")
					.setPayFinishCallBack((resultCode, buyBeans, prodDesc) -> {
						if (resultCode == 0) {
							new RefreshCloudSpaceTask(taskMods, newVersion).execute(
									new Boolean[] { operationType == 1 });
						}
					})
					.show(CloudOnekeyTaskActivity.this.getSupportFragmentManager(),
							BottomWebViewDialogFragment.class.getSimpleName());
		}

		@Override
		protected void onPostExecute(long[] lenovoVaultSize) {
			super.onPostExecute(lenovoVaultSize);
			long total_size = 0 ;
			// Non-positive values, including the -1 failure marker, are clamped to 0 so the checks
			// below treat them as no space.
			if(lenovoVaultSize[0] > 0) {
				total_size = lenovoVaultSize[0] ;
			}
			long available_size = 0 ;
			if(lenovoVaultSize[1] > 0) {
				available_size = lenovoVaultSize[1] ;
			}
			
			try {
				LogUtil.i("FULLBACKUP--totalCloudSpace=" + total_size + ",availableCloudSpace=" + available_size + ",possibleSize=" + possibleSize);
				if (isBackup) {
					// Example: possibleSize 500 MB with 400 MB available shows the dialog, and
					// with 600 MB available the tasks start. An equal estimate and free space also
					// counts as full.
					if (total_size <= 0 || available_size <= 0 || possibleSize >= available_size) {
						showSpaceFullTipDialog(available_size);
					} else {
						realStartTask(taskMods,  newVersion);
					}
				} else {
					// A restore needs no upload estimate; it only requires positive total and
					// available space.
					if(total_size <= 0 || available_size <= 0) {
						showSpaceFullTipDialog(available_size);
					} else {
						realStartTask(taskMods,  newVersion);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Without a network connection, the method only shows a toast. On Wi-Fi the space check runs
	 * at once. Otherwise the user must confirm mobile data first.
	 */
	protected void startTask(final Integer[] taskMods, final boolean newVersion) {
		if (!NetworksUtil.isNetworkAvailable(mContext)) {
			ToastUtil.showMessage(mContext, R.string.net_work_unconnected);
		} else {
			if (Networks.isWIFI(mContext)) {
				asyncTask = new RefreshCloudSpaceTask(taskMods, newVersion).execute(new Boolean[] { operationType == 1 });
			} else {
				DialogUtil.showTipDialog(
						mContext,
						mContext.getString(R.string.dialog_reminder),
						mContext.getString(R.string.app_backup_dialog_wifi_model),
						mContext.getString(operationType == 1 ? R.string.app_backup_dialog_wifi_model_continue
								: R.string.cloud_pictrue_continue_restore),
						mContext.getString(operationType == 1 ? R.string.app_backup_dialog_wifi_model_cancel
								: R.string.full_restore_dialog_wifi_model_cancel),
						false, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (DialogInterface.BUTTON_POSITIVE == which) {
									V5TraceEx.INSTANCE.clickEvent("__WINDOW__", source, "Continue",
											operationType == 1 ? "Backup" : "Restore",
											"Remind_flow", null);
									DialogUtil.dismissDialog();
									// Confirming mobile data turns off the Wi-Fi-only rule for
									// apps and photos. This changes the networkEnv given to later
									// app and photo tasks.
									UploadRuleUtil.setJustWifi(UploadRuleUtil.APP, false);
									UploadRuleUtil.setJustWifi(UploadRuleUtil.PHOTO, false);
									asyncTask = new RefreshCloudSpaceTask(taskMods, newVersion).execute(new Boolean[] { operationType == 1 });
								} else if (DialogInterface.BUTTON_NEGATIVE == which) {
									DialogUtil.dismissDialog();
									V5TraceEx.INSTANCE.clickEvent("__WINDOW__", source, "Cancel",
											operationType == 1 ? "Backup" : "Restore",
											"Remind_flow", null);
								}
							}
						}, true);
				V5TraceEx.INSTANCE.contentShowEvent("__WINDOW__", source, "Remind_flow",
						operationType == 1 ? "Backup" : "Restore", null);
				return;
			}
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Cancels only the space check last started from startTask, so no result arrives after the
		// screen has stopped.
		if(asyncTask != null) {
			asyncTask.cancel(true);
		}
	}

	protected void realStartTask(Integer[] taskMods , boolean newVersion) {
		LogUtil.i("cloudOnekeyTaskAct", "startTask-newVersion=" + newVersion);
		// Mods 11, 1 and 2 abort the whole start when a task of that kind is still running, and
		// record behavior 15. Every other mod has its earlier task record cleared before it is
		// prepared.
		for (Integer taskMod : taskMods) {
			if ((taskMod == 11 || taskMod == 1 || taskMod == 2)
					&& TaskHoldersManager.isTaskRunning(taskMod)) {
				ToastUtil.showMessage(this,getString(R.string.onekey_running_msg));
				reaperRecordClickEvent(taskMods, 15);
				return;
			}
			else {
				TaskHoldersManager.clearTask(taskMod);
			}
            // The photo selection is passed on through ChooserUtils, which
            // startPhotoAlbumBackupTask or startPhotoAlbumRestoreTask later reads and clears. The
            // image provider index is 0 for backup and 1 for restore.
            if(4 == taskMod) {
                AlbumUtils.saveNormalAlbum(AlbumUtils.getAutoAlbum());
                ChooserUtils.setChoosers(onekeyAdapter.getChoosers());
                if(operationType == 1) {
                    ChoiceImageProvider.getInstance(0,true).startLoad();
                } else {
                    ChoiceImageProvider.getInstance(1,true).startLoad();
                }
            }
            if(3 == taskMod) {
                // Restore mode is detected by comparing the button text with the restore string.
                // An empty app selection returns early, after earlier mods in the array have
                // already had their task records cleared.
                if(getBottomButtonText().equals(getString(R.string.restore_start))){
                    List<AppInfo> apps = onekeyAdapter.getSelectedApp();
                    if (apps.size() <= 0) {
                        ToastUtil.showMessage(mContext, R.string.muti_choose_tip);
                        return;
                    }
                    if(newVersion) {
                        List<AppInfo> result = new ArrayList<AppInfo>();
                        for (AppInfo app : apps) {
	                        CloudAppInfo caf = (CloudAppInfo) app;
	                        String urlUp = caf.getVersion().getUrlUp();
	                        int vcUp = caf.getVersion().getVersionCodeUp();
	                        long sizeUp = caf.getVersion().getSizeUp();
	                        LogUtil.i("cloudOnekeyTaskAct", "startTask-urlUp=" + urlUp + ",vcUp=" + vcUp + ",sizeUp=" + sizeUp);
	                        // An app switches to the newer version only when all three values are
	                        // usable. Example: urlUp set, vcUp 120 and sizeUp 5000000 overwrite
	                        // url, version code and size and mark it as a store app; with vcUp 0
	                        // the app keeps its old version. Every app stays in the result list
	                        // either way.
	                        if (!TextUtils.isEmpty(urlUp) && vcUp > 0 && sizeUp > 0) {
	                            caf.getVersion().setUrl(urlUp);
	                            caf.getVersion().setVersionCode(vcUp);
	                            caf.getVersion().setSize(sizeUp);
	                            caf.setIsstoreapp(true);
	                        }
	                        result.add(caf);
                        }
                        apps = result;
                    }
                    // The app selection reaches startAppBackupTask or startAppRestoreTask through
                    // this static holder.
                    AppChooserUtils.setAppList(apps);
                }else{
	                AppChooserUtils.setAppList(onekeyAdapter.getSelectedApp());
                }
            }
        }
        reaperRecordClickEvent(taskMods , 0);
		// Clears uuids left from an earlier start so that only pre-tasks started below decide when
		// to leave the screen.
		mUuidSet.clear();
		boolean started = false;
		// every selected pre-task is started, even when an earlier one already started
		if (operationType == 1) {
			LogUtil.i("cloudOnekeyTaskAct", "TaskHoldersManager.startOnekeyBackup(taskMods)");
			// The full mod array goes to TaskHoldersManager, including mods 11, 1 and 2, which
			// have no pre-task in the loop below.
			TaskHoldersManager.startOnekeyBackup(taskMods);
			for (Integer taskMod : taskMods) {
				if (taskMod == 4) {
					started = startPhotoAlbumBackupTask() || started;
				} else if (taskMod == 3) {
					started = startAppBackupTask() || started;
				}
			}
		} else {
			TaskHoldersManager.startOnekeyRestore(taskMods);
			for (Integer taskMod : taskMods) {
				if (taskMod == 4) {
					started = startPhotoAlbumRestoreTask() || started;
				} else if (taskMod == 3) {
					started = startAppRestoreTask() || started;
				}
			}
		}

		// When no pre-task was registered, no onTaskEvent will fire for this start, so the task
		// center is opened directly.
		if (!started) {
			dismissLoadingDialog();
			startActivityBytask();
		}
	}

	@Override
	public void onTaskEvent(final TaskInfo taskinfo) {
		if (taskinfo.holderType == MessageCenter.HolderType.DEFAULT) {
			final ResultCode resultCode = (ResultCode) taskinfo.params.get("key_task_result");
			if (taskinfo.status == 4 || taskinfo.status == 6) {
				runOnUiThread(() -> {
					if (mUuidSet.remove(taskinfo.uuid)) {
						if (resultCode != null && taskinfo.status == 4 && resultCode.isSuccess()) {
							LogUtil.d("CloudOnekeyTaskActivity", "pretask success " + taskinfo.taskId);
						} else if (resultCode != null && taskinfo.status == 4 && resultCode.notEnoughSpace()) {
							LogUtil.d("CloudOnekeyTaskActivity", "pretask notEnoughSpace " + taskinfo.taskId);
						}
					}
					if (mUuidSet.isEmpty()) {
						//所有预任务完成后, 启动TaskCenterActivity,且结束CloudOnekeyTaskActivity
						LogUtil.d("CloudOnekeyTaskActivity", "both prtask finish");
						dismissLoadingDialog();
						startActivityBytask();
					}
				});
			}
		}
	}

	@Override
	public void onStart(Bundle info) {
	}

	@Override
	public void onProcess(int processTotal, Bundle info) {

	}

	@Override
	public void onSubProcess(int subProcessType, int processTotal,
			Bundle info) {

	}

	@Override
	public void onFinish(Bundle info) {

	}

	/**
	 * Attaches or detaches this activity as a ProcessListener for the given task params. onDestroy
	 * detaches with fresh default params.
	 */
	private void controlListener(TaskParams taskParams, boolean isAttach) {
		if (isAttach) {
			TaskCenterManager.registerListener(taskParams, this);
		} else {
			TaskCenterManager.unRegisterListener(taskParams, this);
		}
	}

	/**
	 * Skips creating a second dialog while one is already showing, so several pre-tasks starting
	 * in a row share one loading dialog.
	 */
	private void showLoadingDialog() {
		if (dialog == null || !dialog.isShowing()) {
			dialog = new CustomProgressDialog(this, getString(R.string.guide_login_loading));
			dialog.show();
		}
	}

	/**
	 * The reference is cleared after dismissing so the next showLoadingDialog builds a new dialog.
	 */
	private void dismissLoadingDialog(){
		if(dialog != null){
			dialog.dismiss();
			dialog = null;
		}
	}

	/**
	 * Returns true only when a pre-task was started, which tells realStartTask to wait for
	 * onTaskEvent. networkEnv is 1 when app transfers are Wi-Fi only, else 0.
	 */
	private boolean startAppBackupTask() {
		List<AppInfo> apps = AppChooserUtils.getAppList();
		if (apps != null && apps.size() != 0) {
			TaskParams taskParams = new TaskParams.Default(this, new TrackEvent().setParamSourcePN(source));
			taskParams.setNetworkEnv(UploadRuleUtil.justWifi(UploadRuleUtil.APP) ? 1 : 0);
			taskParams.setTaskType(TaskHolder.TaskType.BACK);
			AppBackupPreTask appBackupPreTask = new AppBackupPreTask(getApplicationContext(), apps , true);
			controlListener(taskParams, true);
			String uuid = UUID.randomUUID().toString();
			// The uuid is recorded before startSync so that the completion event finds it in the
			// set. The static app list is cleared afterwards so it cannot be submitted again.
			mUuidSet.add(uuid);
			appBackupPreTask.setUUID(uuid);
			TaskCenterManager.startSync(taskParams,
					appBackupPreTask);
			AppChooserUtils.setAppList(null);
			showLoadingDialog();
			return true;
		} else {
			LogUtil.e("CloudOnekeyTaskActivity", "backup choose app is empty");
			return false;
		}
	}

	/**
	 * Backs up the chosen photos into the auto album through a PhotoBackupPreTask that carries its
	 * own uuid. Returns false when no choosers were handed over.
	 */
	private boolean startPhotoAlbumBackupTask() {
		List<ImageChooser> choosers = ChooserUtils.getChoosers();
		if (choosers != null && choosers.size() != 0) {
			TrackEvent trackEvent = new TrackEvent();
			TaskParams taskParams = new TaskParams.Default(this, trackEvent);
			taskParams.setTaskType(TaskHolder.TaskType.BACK);
			taskParams.setNetworkEnv(UploadRuleUtil.justWifi(UploadRuleUtil.PHOTO) ? 1 : 0);
			LogUtil.d("CloudOnekeyTaskActivity", " startPhotoAlbumBackupTask networkEnv:" + taskParams.getNetworkEnv());
			controlListener(taskParams, true);
			String uuid = UUID.randomUUID().toString();
			mUuidSet.add(uuid);
			PhotoBackupPreTask photoPreTask = new PhotoBackupPreTask(this, AlbumUtils.getAutoAlbum().albumId, choosers, null,  uuid, 2);
			ChooserUtils.setChoosers(null);
			TaskCenterManager.startSync(taskParams, photoPreTask);
			showLoadingDialog();
			return true;
		} else {
			LogUtil.e("CloudOnekeyTaskActivity", "backup choose photo is empty");
			return false;
		}
	}

	/**
	 * Submits the selected apps directly instead of through a pre-task, so no uuid is registered.
	 * It returns false on both paths, so the started flag in realStartTask depends only on the
	 * photo restore.
	 */
	private boolean startAppRestoreTask() {
		List<AppInfo> apps = AppChooserUtils.getAppList();
		if (apps != null && apps.size() != 0) {
			TaskParams taskParams = new TaskParams.App(this, new TrackEvent().setParamSourcePN(source));
			taskParams.setNetworkEnv(UploadRuleUtil.justWifi(UploadRuleUtil.APP) ? 1 : 0);
			taskParams.setTaskType(TaskHolder.TaskType.RESTORE);
			TaskCenterManager.startSync(taskParams, apps.toArray());
			AppChooserUtils.setAppList(null);
			showLoadingDialog();
		} else {
			LogUtil.e("CloudOnekeyTaskActivity", "restore choose app is empty");
		}
		return false;
	}

	/**
	 * Restores the chosen photos in album batch mode through the decorator. The uuid is registered
	 * before submitting, as with the backup tasks.
	 */
	private boolean startPhotoAlbumRestoreTask() {
		List<ImageChooser> choosers = ChooserUtils.getChoosers();
		if (choosers != null && choosers.size() != 0) {
			TrackEvent trackEvent = new TrackEvent().setParamSourcePN(source);
			TaskParams taskParams = new TaskParams.Default(this, trackEvent);
			taskParams.setTaskType(TaskHolder.TaskType.RESTORE);
			taskParams.setNetworkEnv(UploadRuleUtil.justWifi(UploadRuleUtil.PHOTO) ? 1 : 0);
			controlListener(taskParams, true);
			String uuid = UUID.randomUUID().toString();
			mUuidSet.add(uuid);
			PhotoRestorePreTask photoPreTask = new PhotoRestorePreTask(this, "", null,
					choosers, null, null, uuid, PhotoRestorePreTask.RESTORE_ALBUM_BATCH);
			TaskCenterManagerDecorator.INSTANCE.startSync(taskParams, photoPreTask);
			
			ChooserUtils.setChoosers(null);
			showLoadingDialog();
			return true;
		} else {
			LogUtil.e("CloudOnekeyTaskActivity", "restore choose photo is empty");
			return false;
		}
	}

	/**
	 * Apps already in the BACKUPED state count 1000 bytes instead of their package size, plus
	 * their data size. Example: a backed-up app with 2000 bytes of data adds 3000, and an unbacked
	 * app of 10000 bytes with 2000 of data adds 12000.
	 */
	protected long tipBySelectLargeSize(List<AppInfo> infos) {
		long selectSize = 0;
		Iterator<AppInfo> iterator = infos.iterator();
		while (iterator.hasNext()) {
			AppInfo currentAppInfo = iterator.next();
			long sizeInByte = currentAppInfo.getAppStatus() == AppStatus.BACKUPED ? 1000
					: currentAppInfo.getSize();
			sizeInByte += currentAppInfo.getAppDataSize();
			selectSize += sizeInByte;
		}
		return selectSize;
	}

	/**
	 * Returns 0 for a null or empty list and for any of the listed exceptions, so a failed size
	 * query adds nothing to the backup estimate. It is called from doInBackground, off the UI
	 * thread.
	 */
	protected long calculatePhotosSize(List<ImageChooser> imgChooses) {
		try {
			if (imgChooses != null && imgChooses.size() > 0) {
				StatisticsChooseSizeTask cst = new StatisticsChooseSizeTask(
						getApplicationContext(), imgChooses);
				return cst.getAllChoosesSize();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ServiceException e) {
			e.printStackTrace();
		} catch (ResourceNotFoundException e) {
			e.printStackTrace();
		} catch (BadHttpCodeException e) {
			e.printStackTrace();
		} catch (UserCancelException e) {
			e.printStackTrace();
		} catch (BusinessException e) {
			e.printStackTrace();
		}
		return 0;
	}

	private Integer[] delete(final int startItem, final Integer[] options) {
		Integer[] newOptions;
		int objectPos = 0;
		if (options.length > 1) {
			newOptions = new Integer[options.length - 1];
			while (objectPos < options.length) {
				if (startItem == options[objectPos]) {
					if (objectPos != options.length - 1) {
						newOptions[objectPos] = options[objectPos + 1];
					}
				} else {
					newOptions[objectPos] = options[objectPos];
				}
				objectPos++;
			}
		} else {
			newOptions = new Integer[] {};
		}
		return newOptions;
	}
	

	private void doPostAppBackup(final Context context) {
		final long startTime = System.currentTimeMillis();
		V5TraceEx.INSTANCE.performanceEvent("FullBackup", "Start_Back", null, "App", "1", null, null,
				null, null, null, String.valueOf(startTime));

		AmsInteraction.AmsRequest amsReq = new InterBackUpData.Request(context);
		String param = amsReq.toData();
		final long packageSize = param == null ? 0 : param.getBytes().length;

		AmsAgent.dealWith(amsReq, new AmsAgent.ResponseEvent() {
			@Override
			public void closeDeal(AmsInteraction.AmsResponse ev) {
				String success_flag;
				if (ev != null) {
					if (ev.envelop.succ) {
						LogUtil.d("CloudOnekeyTaskActivity", "app auto back up success");
						SettingTools.saveLong("LAST_APP_AUTO_BACKUP_TIME", System.currentTimeMillis());
						success_flag = "1";
					} else {
						LogUtil.d("CloudOnekeyTaskActivity", "app auto back up failed");
						success_flag = "0";
					}
				} else {
					LogUtil.e("CloudOnekeyTaskActivity", "app auto back up no response");
					success_flag = "0";
				}
				V5TraceEx.INSTANCE.performanceEvent("FullBackup", "End_Back", null, "App", "1", success_flag, null, null,
						String.valueOf(System.currentTimeMillis() - startTime), String.valueOf(packageSize), String.valueOf(startTime));
			}
		});
	}

	/**
	 * Finishing after the launch removes this screen from the back stack, so back from the task
	 * center does not return here.
	 */
	protected void startActivityBytask() {
		Intent intent = new Intent(this, TaskCenterActivity.class);
		startActivity(intent);
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		controlListener(new TaskParams.Default(this), false);
	}

	private boolean[] getAdapterChecked() {
		boolean[] selectArray = onekeyAdapter.getHasChecked();
		return selectArray;
	}

	/**
	 * Maps adapter check positions 0 to 4 to mods 11, 1, 2, 4 and 3, in that order. Example:
	 * [true, false, false, true, true] gives [11, 4, 3]. The array must have at least five
	 * entries.
	 */
	private Integer[] getAdapterSelectItems(boolean[] selectArray) {
		List<Integer> mList = new ArrayList<Integer>();
		if (selectArray[0]) {
			mList.add(11);
		}
		if (selectArray[1]) {
			mList.add(1);
		}
		if (selectArray[2]) {
			mList.add(2);
		}
		if (selectArray[3]) {
			mList.add(4);
		}
		if (selectArray[4]) {
			mList.add(3);
		}
		return mList.toArray(new Integer[0]);
	}

	/**
	 * Builds a semicolon-separated summary such as "Addressbook:120;PhotoAlbum:35". Counts fall
	 * back to 0 when the adapter or its data is null. The action is "Down" when source equals
	 * "FullRecovery", otherwise "Up".
	 */
	private void reportClickEvent(Integer[] taskMods) {
		if (taskMods == null){
			return;
		}
		StringBuilder builder = new StringBuilder();
		String pre = "";
		for (Integer taskMod : taskMods) {
			switch (taskMod) {
				case 11:
					if (builder.length() > 0) {
						pre = ";";
						builder.append(pre);
					}
					builder.append("Addressbook").append(":")
							.append(onekeyAdapter == null ? 0 : onekeyAdapter.getContactNum());
					break;
				case 1:
					if (builder.length() > 0) {
						pre = ";";
						builder.append(pre);
					}
					builder.append("Message").append(":")
							.append(onekeyAdapter == null ? 0 : onekeyAdapter.getSmsNum());
					break;
				case 2:
					if (builder.length() > 0) {
						pre = ";";
						builder.append(pre);
					}
					builder.append("calllogs").append(":")
							.append(onekeyAdapter == null ? 0 : onekeyAdapter.getCallLogsNum());
					break;
				case 4:
					// The photo count is the sum of choice counts across all choosers, not the
					// number of albums.
					int photoNum = 0;
					if (onekeyAdapter != null && onekeyAdapter.getChoosers() != null) {
						int photoAlbumSize = onekeyAdapter.getChoosers().size();
						for (int i = 0; i < photoAlbumSize; i++) {
							photoNum += onekeyAdapter.getChoosers().get(i).getChoiceCount();
						}
					}
					if (builder.length() > 0) {
						pre = ";";
						builder.append(pre);
					}
					builder.append("PhotoAlbum").append(":").append(photoNum);
					break;
				case 3:
					if (builder.length() > 0) {
						pre = ";";
						builder.append(pre);
					}
					builder.append("App").append(":").append(onekeyAdapter == null ||
							onekeyAdapter.getSelectedApp() == null ? 0 : onekeyAdapter.getSelectedApp().size());
					break;
			}
		}
		V5TraceEx.INSTANCE.clickEventPage(source, "FullRecovery".equals(source) ? "Down" : "Up", null, builder.toString(), null);
	}

	protected abstract void reaperRecordClickEvent(Integer[] taskMods, int Behavior);

	LoginAuthenticator loginAuthenticator;
	private Context mContext;
	/**
	 * The selection is computed once before the login check, so the report and all three callbacks
	 * use the same mod array.
	 */
	protected void doStartTask() {
		final Integer[] selectItem = getAdapterSelectItems(getAdapterChecked());
        reportClickEvent(selectItem);

		loginAuthenticator.hasLogin("", new LoginAuthenticator.Callback() {

			@Override
			public void onSuccess(String userName, String token) {
                // With nothing selected, only a toast is shown. Otherwise operations are disabled,
                // and a restore that includes apps goes through the version dialog first; every
                // other start uses the current versions.
                if (onekeyAdapter.isItemSelected()) {
                	OperationEnableTimer.disableOperation();
					if(getBottomButtonText().equals(getString(R.string.restore_start))
							&& onekeyAdapter.getSelectedApp().size() > 0){
						showRestoreVersionTips(selectItem);
					}else {
						startTask(selectItem, false);
					}
                } else {
                    ToastUtil.showMessage(CloudOnekeyTaskActivity.this,
                            getString(R.string.muti_choose_tip), Toast.LENGTH_LONG);
                }
			}

			@Override
			public void onServerUnReachable() {
				// Behavior codes 5 and 4 are the values passed for an unreachable server and a
				// failed login; a failed login also closes the screen.
				reaperRecordClickEvent(selectItem, 5);
			}

			@Override
			public void onFail(int errorCode, String subErrCode) {
				reaperRecordClickEvent(selectItem, 4);
				doLoginFail();
			}
		});
	}

	protected void doLoginFail() {
		finish();
	}

	@Override
	public void onClick(View v) {
		doStartTask();
	}

	protected void showListView() {
		onekeyList.setVisibility(View.VISIBLE);
		startBtn.setVisibility(View.VISIBLE);
		progressLoadingLayout.setVisibility(View.GONE);
		errorLayout.setVisibility(View.GONE);
	}

	protected void showLoadingView() {
		onekeyList.setVisibility(View.GONE);
		startBtn.setVisibility(View.GONE);
		errorLayout.setVisibility(View.GONE);
		progressLoadingLayout.setVisibility(View.VISIBLE);
	}

	protected void showErrorView() {
		onekeyList.setVisibility(View.GONE);
		startBtn.setVisibility(View.GONE);
		errorLayout.setVisibility(View.VISIBLE);
		progressLoadingLayout.setVisibility(View.GONE);
	}

	/**
	 * Returns true whenever the caller must not proceed. When no user is logged in, it starts
	 * login and returns true at once; the later check after login success has its result ignored.
	 */
	protected boolean needBuildBaseLine() {
		final boolean userLogined = LsfWrapper.isUserLogin(this);
		if (userLogined) {
			return _needBuildBaseLine();
		} else {
			loginAuthenticator.hasLogin("contact.cloud.example", new LoginAuthenticator.Callback() {
				@Override
				public void onServerUnReachable() {
				}

				@Override
				public void onSuccess(String userName, String token) {
					_needBuildBaseLine();
				}

				@Override
				public void onFail(int errorCode, String subErrCode) {
				}
			});
			return true;
		}
	}

	private boolean _needBuildBaseLine() {
		// While the statistics update has not arrived, the user is told the check is running and
		// the answer is true.
		if(!deleteCheckEnd){
			ToastUtil.showMessage(this, R.string.v52_contact_update_checking);
			return true;
		}
		if (!V52BaseLineActivity.isBuildBaseLine(this)) {
			Intent intent = new Intent(this, V52BaseLineActivity.class);
			intent.putExtra("needLeftBtn", true);
			intent.putExtra("syncNow", true);
			startActivity(intent);
			return true;
		}
		// Local deletes are checked first. Example: localDel 35 and cloudDel 40 open the baseline
		// screen with the local-delete tips and LocalDelLot status. The -1 defaults never reach
		// 30.
		if (localDel >= 30 || cloudDel >= 30) {
			Intent intent = new Intent(this, V52BaseLineActivity.class);
			intent.putExtra("needLeftBtn", true);
			intent.putExtra("syncNow", true);
			intent.putExtra("topContent", getResources().getString(
					localDel >= 30 ? R.string.v52_contact_localdel_baseline_tips
							: R.string.v52_contact_clouddel_baseline_tips));
			intent.putExtra("status", localDel >= 30 ?
					String.valueOf(ContactMainActivityV2.BaseLineSource.LocalDelLot.getStatus()) : String.valueOf(ContactMainActivityV2.BaseLineSource.CloudDelLot.getStatus()));
			startActivity(intent);
			return true;
		}
		return false;
	}

	protected void trackClickEvent(String dimension, int lableValue) {
		// A null or empty dimension is skipped, so callers may pass one without checking.
		if(TextUtils.isEmpty(dimension)){
			return;
		} else {
			LcpConfigHub.init().getTrackService().trackClickEvent(dimension, lableValue);
		}
	}
	
}
