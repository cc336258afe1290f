/*
 * Shows a short list of recommended apps inside a ViewStub, and lets the user download and install
 * each one. A background preload fetches the list, and doOnDataLoaded hands it to the UI thread.
 * There the list is cut in half by backup mode, and RecommendArrayAdapter filters it before
 * showing it. The adapter keeps each row's state in RecommendAppInfo.getDownloading(), which click
 * handling, download callbacks and row rendering all read and rewrite. resume must be paired with
 * pause to register and drop the package receiver and the download progress listener. startInstall
 * and endInstall share one tracked package and start time for install timing events.
 */
package com.lenovo.leos.cloud.sync.appv2.view;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.base.lib.uss.PsDeviceInfo;
import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.manager.CloudAppManagerImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.RecommendAppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.RecommendParams;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.root.ShellUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.InstallAppDataUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.LocalAppUtils;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.UIv5.util.V5AppMeta;
import com.lenovo.leos.cloud.sync.appv2.holder.DownloadTask;
import com.lenovo.leos.cloud.sync.appv2.manager.ApkDownloadTaskManager;
import com.lenovo.leos.cloud.sync.appv2.util.icon.AsyncImageLoader;
import com.lenovo.leos.cloud.sync.common.compnent.V5.ProcessTextView;
import com.lenovo.leos.cloud.sync.common.compnent.preload.PreloadTask;
import com.lenovo.leos.cloud.sync.common.util.DialogUtil;
import com.lenovo.leos.cloud.sync.common.util.NetworksUtil;
import com.lenovo.leos.cloud.sync.common.util.PermissionUtil;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.v5track.V5TraceEx;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class RecommendAppView implements RecommendAppViewFunc {
	
	/**
	 * Chooses which half of the fetched list is shown, whether the view starts visible, and the
	 * "bapp"/"rapp" tag sent with every trace event.
	 */
	private boolean isBackup;
	
	private Context context;
	
	public void setBackup(boolean backup){
		this.isBackup = backup;
	}
	
	/**
	 * Backup mode keeps indices size/2 up to size, and the other mode keeps 0 up to size/2. With 7
	 * items, size/2 is 3, so the non-backup view gets indices 0-2 and the backup view gets 3-6.
	 * With 1 item the non-backup result is empty. Null input returns null, which addItems ignores.
	 */
	private List<RecommendAppInfo> cutArrayByCategory(List<RecommendAppInfo> copy){
		if(copy != null){
            List<RecommendAppInfo> filterApps = new ArrayList<RecommendAppInfo>();
            int start = isBackup ? copy.size() /2 : 0; 
            int end = isBackup ? copy.size(): copy.size() / 2; 
			for(int i = start; i < end; i ++){
				filterApps.add(copy.get(i));
			}
			return filterApps;
		}else{
			return null;
		}
	}
	
	/**
	 * Package-private shortcut that always builds the view in backup mode.
	 */
	RecommendAppView(Context context, ViewStub viewStub){
		this(context, viewStub,true);
	}
	
	/**
	 * Inflates the stub at once, so the stub must not have been inflated before. The loading
	 * layout stays visible until doOnDataLoaded hides it. A non-backup view starts GONE until
	 * setVisibility is called.
	 */
	public RecommendAppView(Context context, ViewStub viewStub, boolean isBackup){
		this.context = context;
		this.isBackup = isBackup;
		viewStub.setLayoutResource(R.layout.v5_recommend_app_array);
		rootView = viewStub.inflate();
		rootView.setVisibility(isBackup ? View.VISIBLE: View.GONE);
		loading = rootView.findViewById(R.id.app_loading_tab);
		errorView = rootView.findViewById(R.id.network_group_error_tab);
		errorView.setVisibility(View.GONE);
		TextView empty = (TextView)rootView.findViewById(R.id.app_network_group_error_tab_button2);
		empty.setText(R.string.recommend_application_empty);
		ListView pListView = (ListView)rootView.findViewById(R.id.v5_recommend_app_array);
		// The list shows this element when the adapter has no rows. The loading and error views
		// are switched separately by the show/hide helpers below.
		pListView.setEmptyView(rootView.findViewById(R.id.app_network_group_error_tab_button1));
		adapter = new RecommendArrayAdapter(context,this);
		pListView.setAdapter(adapter);
		showLoadingLayout();
		
		// Runs before any adapter work that calls LocalAppUtils, such as the installed and
		// downloaded-file checks in addItems.
		LocalAppUtils.checkOrInit();
	}
	
	@Override
	public void preLoad(){
		// Without READ_PHONE_STATE nothing is requested, so the loading layout set up by the
		// constructor stays on screen. The query runs inside PreloadTask under this key, and its
		// outcome comes back through loadCallback.
		if (PermissionUtil.checkPermissionGranted(context.getApplicationContext(),Manifest.permission.READ_PHONE_STATE)){
			PreloadTask.getInstance().startLoad("PRELOAD_TYPE_RECOMMEND_APP", new PreloadTask.Preloader(){
				@Override
				public Object onPreload() throws IOException, UserCancelException{
					final CloudAppManagerImpl manager = new CloudAppManagerImpl(new HttpRequestMachine());
					return manager.queryRecommendAppList(createParams(),true);
				}
			}, loadCallback);
		}
	}
	
	@Override
	public void setVisibility(int visibility) {
		if(rootView != null) {
			rootView.setVisibility(visibility);
		}
	}
	
	@Override
	public boolean getType(){
		return isBackup;
	}

	/**
	 * Written by startInstall and read by endInstall and onActivityResult. Only one install is
	 * tracked at a time, so a second startInstall overwrites the first.
	 */
	private String installingPacakge;
	
	private long timeStamp;
	
	/**
	 * Records the start time and package for endInstall, then reports a Start_install event
	 * carrying the package and the start timestamp.
	 */
	@Override
	public void startInstall(String pacakge){
        timeStamp = System.currentTimeMillis();
        installingPacakge = pacakge;
		V5TraceEx.INSTANCE.performanceEventC(
                "__GUSPRO__",
                "App",
                "Start_install",
                null,
                null,
                null,
                null,
                pacakge,
                null,
                null,
                null,
                String.valueOf(timeStamp),
                getType() ? "bapp" : "rapp"

        );
	}
	
	/**
	 * The duration is measured from the last startInstall; for example, started at 1000 ms and
	 * ended at 4500 ms gives "3500". If no startInstall has set a package, nothing is reported.
	 * The boolean result is sent as "1" or "0" together with the error text.
	 */
	@Override
	public void endInstall(boolean result,String mistake){
		long time = System.currentTimeMillis() - timeStamp;
		String sresult;
		if(result){
			sresult = "1";
		}else{
			sresult = "0";
		}
		if(TextUtils.isEmpty(installingPacakge)){
			return;
		}
		V5TraceEx.INSTANCE.performanceEventC(
                "__GUSPRO__",
                "App",
                "End_install",
                null,
                null,
                null,
                sresult,
                installingPacakge,
                mistake,
                String.valueOf(time),
                null,
                String.valueOf(timeStamp),
                getType() ? "bapp" : "rapp"
        );
	}
	
	/**
	 * Builds the client description sent with the recommendation query: version name, version code
	 * as a string, package name, channel, device model, manufacturer and OS version.
	 */
	private RecommendParams createParams() {
		String imei = PsDeviceInfo.getDeviceId(context);
		if (TextUtils.isEmpty(imei)) {
			PsDeviceInfo.getMacAddr(context);
		}
		RecommendParams params = new RecommendParams();
		params.setCvern(LocalAppUtils.getVersionName())
				.setCverc(String.valueOf(LocalAppUtils.getVersionCode()))
				.setCpkg(LocalAppUtils.getPackageName())
				.setChid(V5AppMeta.INSTANCE.channel())
				.setModel(LocalAppUtils.getDeviceModel())
				.setMfr(Build.MANUFACTURER)
				.setOsver(PsDeviceInfo.getOsVersion());
		return params;
	}
	
	/**
	 * Passes the preload result code and payload on. This may run off the UI thread, which
	 * doOnDataLoaded deals with.
	 */
	protected PreloadTask.PreloadCallback loadCallback = new PreloadTask.PreloadCallback() {

		@Override
		public void onFinish(PreloadTask.PreloadData data) {
			doOnDataLoaded(data.result, data.data);
		}
	};

	/**
	 * Order matters here. First, rows queued by earlier installs are removed if those apps are now
	 * installed. Then the receiver and progress listener are registered, and a show event is
	 * reported only while the view is visible.
	 */
	public void resume() {
		adapter.realDeleteKey();
		adapter.registerInstallReceiver();
		ApkDownloadTaskManager.getInstance().registerAllProcessListener(adapter);
		if (rootView != null) {
			if (rootView.getVisibility() == View.VISIBLE) {
				adapter.reportTrace();
			}
		}
	}
	
	/**
	 * Undoes the registrations made in resume. Receiver errors are swallowed, so calling this
	 * without a prior resume does not throw from here.
	 */
	public void pause() {
		adapter.unRegisterInstallReceiver();
		ApkDownloadTaskManager.getInstance().unRegisterAllProcessListener();
	}

	private View rootView;
	private View loading;
	private View errorView;
	
	/**
	 * Request code 10 ends the tracked install. It counts as a success only if the tracked package
	 * can now be loaded as an installed app.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 10) {
			endInstall(LocalAppUtils.tryToLoad(context, installingPacakge) != null,null);
		}
	}

	private RecommendArrayAdapter adapter;

	private void showLoadingLayout() {
		loading.setVisibility(View.VISIBLE);
	}

	private void hideLoadingLayout() {
		loading.setVisibility(View.GONE);
	}

	/**
	 * Hides the loading layout and shows the single error view. The result code does not change
	 * what is displayed.
	 */
	private void showErrorView(int resultCode) {
		hideLoadingLayout();
		errorView.setVisibility(View.VISIBLE);
	}

	/**
	 * Trims the list to this view's half, then the adapter drops duplicates and apps that are
	 * already installed.
	 */
	private void showSuccessView(List<RecommendAppInfo > data) {
		hideLoadingLayout();
		errorView.setVisibility(View.GONE);
		adapter.addItems(cutArrayByCategory(data));
	}

	/**
	 * Result 0 means data is the list of recommended apps, and any other code shows the error
	 * view. The UI work is posted to the UI thread when this is called from another thread, and
	 * runs inline otherwise.
	 */
	private void doOnDataLoaded(final int result, final Object data) {
		Runnable run = new Runnable() {
			@Override
			public void run() {
				if (result == 0) {
					showSuccessView((List<RecommendAppInfo>) data);
				} else {
					showErrorView(result);
				}

			}
		};
		if (!ThreadUtil.isUiThread()) {
			ThreadUtil.runOnUiThread(run);
		} else {
			run.run();
		}

	}
	
	/**
	 * Backs the list and also acts as the click listener for each row's action button and the
	 * progress listener for download tasks. The row states set in this class are: -1 ready to
	 * download, 0 started, 1 downloading, 2 downloaded and ready to install, 3 paused.
	 */
	private static class RecommendArrayAdapter extends BaseAdapter implements
			View.OnClickListener, ProgressListener {

		Bitmap iconHolder;
		private Context mContext;

        private RecommendAppViewFunc func;

		/**
		 * Once the user accepts the mobile-data dialog, later downloads from this adapter start on
		 * mobile without asking again, for as long as the adapter exists.
		 */
		private boolean hasWifiWarning;
		
		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}
		
		InstallAppDataUtil installAppDataUtil;
		
		/**
		 * Decodes the placeholder icon once and shares it across all rows while their real icons
		 * load.
		 */
		RecommendArrayAdapter(Context context, RecommendAppViewFunc func) {
			this.mContext = context;
            this.func = func;

			hasWifiWarning = false;
			iconHolder = BitmapFactory.decodeResource(mContext.getResources(),
                    R.drawable.v4_default_icon);
			installAppDataUtil = new InstallAppDataUtil(
					ShellUtils.getShellOutputPath());
		}
		
		/**
		 * Joins the package names of the visible rows with ";", for example three rows a, b and c
		 * give "a;b;c". At most five names are sent, because getCount is capped, and nothing is
		 * sent when the list is empty.
		 */
		void reportTrace() {
			int cnt = getCount();
			if(cnt > 0){
				StringBuilder pkgs = new StringBuilder();
				for (int i = 0; i < cnt; i++) {
					RecommendAppInfo item = (RecommendAppInfo) getItem(i);
					pkgs.append(item.getPackageName());
					if (i < cnt - 1) {
						pkgs.append(";");
					}
				}
				V5TraceEx.INSTANCE.contentShowEvent(
                        "App",
                        "Recommend",
                        func.getType() ? "bapp" : "rapp",
                        pkgs.toString()
				);
			}
		}
		
		
		/**
		 * Apps whose system install has been launched. On the next resume, realDeleteKey removes
		 * the ones that are now installed.
		 */
		private ArrayList<RecommendAppInfo> deleteArray;

		private synchronized void ensureDeleteArray(){
			if(deleteArray == null){
				deleteArray = new ArrayList<RecommendAppInfo>();
			}
		}
		
		private void clearDeleteArray(){
			deleteArray.clear();
		}
		
		/**
		 * Relies on ensureDeleteArray having run already, which realDeleteKey does on every
		 * resume.
		 */
		private void addDeleteKey(RecommendAppInfo key){
			deleteArray.add(key);
		}
		
		/**
		 * Removes only entries whose package is now installed, without refreshing after each one,
		 * then refreshes once at the end. The queue is cleared either way, so an install that was
		 * cancelled is not checked again and its row stays.
		 */
		void realDeleteKey(){
			ensureDeleteArray();
			for(RecommendAppInfo key : deleteArray){
				if(isInstallApp(key)){
					removeItemByKey(key.getPackageName(),false);
				}
			}
			clearDeleteArray();
			notifyDataSetChanged();
		}
		
		/**
		 * A package broadcast carries a data URI whose scheme-specific part is the package name.
		 * The matching row is removed and the list refreshed.
		 */
		private BroadcastReceiver receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent == null) {
					return;
				}
				String action = intent.getAction();
				if(Intent.ACTION_PACKAGE_ADDED.equals(action)
						|| Intent.ACTION_PACKAGE_CHANGED.equals(action)
						|| Intent.ACTION_PACKAGE_REPLACED.equals(action)) {
					
					if ( intent.getData () != null) {
						String pname = intent.getData().getSchemeSpecificPart();
						removeItemByKey(pname,true);
					}
				}
			}
		};
		
		/**
		 * Registration errors are printed and ignored, so resume goes on to register the progress
		 * listener.
		 */
		void registerInstallReceiver() {
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_PACKAGE_ADDED);
			filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
			filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
			try {
				mContext.registerReceiver(receiver, filter);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Android throws IllegalArgumentException when unregistering a receiver that is not
		 * registered. That exception is caught here.
		 */
		void unRegisterInstallReceiver() {
			try {
				mContext.unregisterReceiver(receiver);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * initView tags each action button with its row's RecommendAppInfo. Clicks whose tag is
		 * anything else are ignored.
		 */
		@Override
		public void onClick(View v) {
			Object tag = v.getTag();
			if (tag == null || !(tag instanceof RecommendAppInfo))
				return;
			RecommendAppInfo info = (RecommendAppInfo) tag;
			performClick(info);

		}

		/**
		 * Acts on the row's state. States -1 and 3 start or resume a download, traced as "dl" or
		 * "cd". State 2 installs the downloaded archive. States 0 and 1 do nothing, and initView
		 * also makes the button unclickable while a task is running.
		 */
		private void performClick(final RecommendAppInfo info) {
			if (info == null)
				return;
			int key = info.getDownloading();
			if (key == -1 || key == 3) {
				V5TraceEx.INSTANCE.clickEvent(
                        "__Group__",
                        "App",
                        "Recommend",
                        "Operate",
                        info.getPackageName(),
                        (key == -1)?"dl":"cd"
				);
				// Downloading needs storage permission. Without it, a tip is shown and no task is
				// created.
				if(!PermissionUtil.checkPermissionGranted(mContext.getApplicationContext(),Manifest.permission.WRITE_EXTERNAL_STORAGE)){
					PermissionUtil.showPermissionTip(mContext, mContext.getResources().getString(R.string.downdload_application));
					return;
				}
				// On Wi-Fi the task starts at once. With no network, only a toast is shown. On
				// mobile data the user must confirm first. A null task from createTask means a
				// task for this package already exists.
				if (NetworksUtil.isWIFIConnected(mContext)) {
					DownloadTask task = ApkDownloadTaskManager.getInstance()
							.createTask(mContext, info.getPackageName(), this, func.getType() ? "bapp" : "rapp");
					if (task != null) {
						task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
								info);
					} else {
						// 任务已经存在
						LogUtil.d("task "+info.getPackageName()+" is running");
					}
				} else if (!NetworksUtil.isNetworkAvailable(mContext)) {
					ToastUtil.showMessage(mContext, R.string.net_work_unconnected);
				} else {
					if(!hasWifiWarning){
						DialogUtil.showTipDialog(
								mContext,
								mContext.getResources().getString(R.string.dialog_reminder),
								mContext.getResources().getString(R.string.app_restore_dialog_wifi_model),
								mContext.getResources().getString(R.string.app_restore_dialog_wifi_model_continue),
								mContext.getResources().getString(R.string.app_restore_dialog_wifi_model_cancel),
								false,
								new DialogInterface.OnClickListener(){
                                    // The positive button remembers the consent and starts a task
                                    // that is allowed to run on mobile data. Both buttons are
                                    // traced, and the dialog is dismissed in both cases.
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (which
                                                == DialogInterface.BUTTON_POSITIVE) {
                                            hasWifiWarning = true;
                                            DownloadTask task = ApkDownloadTaskManager
                                                    .getInstance().createTask(
                                                            mContext,
                                                            info.getPackageName(),
                                                            RecommendArrayAdapter.this , func.getType() ? "bapp" : "rapp");
                                            if (task != null) {
                                                task.setCanDownloadOnMobileConnected(true);
                                                task.executeOnExecutor(
                                                        AsyncTask.THREAD_POOL_EXECUTOR,
                                                        info);
                                            } else {
                                                LogUtil.d("task "
                                                        + info.getPackageName()
                                                        + " is running");
                                            }
                                            V5TraceEx.INSTANCE.clickEvent(
                                                    "__WINDOW__",
                                                    "App",
                                                    "Continue",
                                                    "Recommend",
                                                    "Remind_flow",
                                                    null
                                            );
                                        } else {
                                            V5TraceEx.INSTANCE.clickEvent(
                                                    "__WINDOW__",
                                                    "App",
                                                    "Cancel",
                                                    "Recommend",
                                                    "Remind_flow",
                                                    null
                                            );
                                        }

                                        dialog.dismiss();
                                    }
								}
						);
						// Records that the mobile-data reminder was shown, separate from the click
						// events inside the dialog.
						V5TraceEx.INSTANCE.contentShowEvent(
                                "__WINDOW__",
                                "App",
                                "Remind_flow",
                                "Recommend",
                                null
						);
					}else{
						// The user already accepted the mobile-data reminder, so the task starts
						// directly with mobile download allowed.
						DownloadTask task = ApkDownloadTaskManager
								.getInstance().createTask(
										mContext,
										info.getPackageName(),
										RecommendArrayAdapter.this , func.getType() ? "bapp" : "rapp");
						if (task != null) {
							task.setCanDownloadOnMobileConnected(true);
							task.executeOnExecutor(
									AsyncTask.THREAD_POOL_EXECUTOR,
									info);
						} else {
							LogUtil.d("task "
									+ info.getPackageName()
									+ " is running");
						}
					}
				}
			
		} else if (key == 2) {
				V5TraceEx.INSTANCE.clickEvent(
                        "__Group__",
                        "App",
                        "Recommend",
                        "Operate",
                        info.getPackageName(),
                        "si"
				);
				// An empty stored path leaves file null, which sends the click into the "deleted"
				// branch below.
				String path = info.getZipFile();
				final File file = TextUtils.isEmpty(path) ? null
						: new File(path);
				LogUtil.d("intall apk " + path);
				// A status of 4 is treated as an invalid archive. The file is deleted, and only if
				// the delete succeeds is the row reset to -1 and a failed install reported. Any
				// other status queues the row for removal on resume. startInstall runs before the
				// status is checked, so its timing starts in either case.
				if (!isInstallApp(info) && file != null && file.exists()) { // 未安装
					int status = installAppDataUtil.systemInstallApk(file);
					func.startInstall(info.getPackageName());
					if (4 == status) {
						boolean delete = (new File(path)).delete();
						if (delete) {
							info.setDownloading(-1);
							ToastUtil.showMessage(mContext, R.string.apk_zip_invalide);
							notifyDataSetChanged();
							func.endInstall(false, mContext.getResources().getString(R.string.apk_zip_invalide));
						}
					} else {
						addDeleteKey(info);
					}
				} else {
					// Here the app is already installed or the archive is missing. An installed
					// app whose archive exists loses its row. A missing archive sends the row back
					// to the download state.
					if (file != null && file.exists()) {
						if(isInstallApp(info)){
							ToastUtil.showMessage(mContext, R.string.apk_zip_installed);
							removeItemByKey(info.getPackageName(),true);
						}
					} else {
						ToastUtil.showMessage(mContext, R.string.apk_zip_deleted);
						info.setDownloading(-1); // just mark for download
						notifyDataSetChanged();
					}
				}
			}
		}

		/**
		 * An app counts as installed when LocalAppUtils can load its package.
		 */
		boolean isInstallApp(AppInfo info) {
			return LocalAppUtils.tryToLoad(mContext, info.getPackageName()) != null;
		}

		protected List<RecommendAppInfo> apps;
		
		/**
		 * Appends to the existing rows. An app is skipped if it equals one already listed or is
		 * already installed. A previous download matching the package name and size makes the row
		 * start in state 2, ready to install.
		 */
		void addItems(List<RecommendAppInfo> appInfos) {
			if(appInfos == null) {
				return;
			}
			if (apps == null) {
				apps = new ArrayList<RecommendAppInfo>();
			}
			for (RecommendAppInfo it : appInfos) {
				if(apps.contains(it) || isInstallApp(it)) {
					continue;
				}

				if (LocalAppUtils.findDownloadFileApp(it.getPackageName(),it.getSize()) != null) {
					it.setDownloading(2);
				}
				apps.add(it);
			}
			notifyDataSetChanged();
		}

		/**
		 * Shows at most five rows; for example, 8 apps give 5. The extra apps stay in apps and
		 * move into view as earlier rows are removed.
		 */
		@Override
		public int getCount() {
			int length = apps == null ? 0 : apps.size();
			if ( length > 5) {
				return 5;
			}
			return apps == null ? 0 : apps.size();
		}

		@Override
		public Object getItem(int position) {
			return apps.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Searches only the visible rows, so callbacks for apps past the fifth find nothing. An
		 * empty or null key matches no row.
		 */
		private RecommendAppInfo getItemByKey(String key) {
			for (int i = 0; i < getCount(); i++) {
				if (!TextUtils.isEmpty(key )
                        && (key .equals(apps.get(i).getPackageName()))) {
					return apps.get(i);
				}
			}
			return null;
		}
		
		/**
		 * Removes the first visible row with this package. Passing false for refresh lets
		 * realDeleteKey refresh once after a batch of removals.
		 */
		private void removeItemByKey(String key,boolean refresh) {
			for (int i = 0; i < getCount(); i++) {
				if (!TextUtils.isEmpty(key )
                        && (key .equals(apps.get(i).getPackageName()))) {
					apps.remove(i);
					if(refresh){
						notifyDataSetChanged();
					}
					return;
				}
			}
		}

		/**
		 * A recycled row reuses the ViewHolder stored in its tag instead of looking up its
		 * subviews again.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder viewHolder;
			if (convertView == null) {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.v5_recommend_app_array_item, parent, false);
				viewHolder = ViewHolder.createHolder(convertView);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (ViewHolder) convertView.getTag();
			}
			RecommendAppInfo vo = apps.get(position);
			initView(viewHolder, vo);
			return convertView;
		}

		/**
		 * Resets the button to clickable, white text and no progress, then styles it by state.
		 * Drawing a row can change its state: state 0 with no running task drops back to -1, and
		 * state 1 with no running task becomes 3 (paused).
		 */
		protected void initView(ViewHolder viewHolder, RecommendAppInfo vo) {
			viewHolder.name.setText(vo.getName());
			
			String desc = vo.getDldcountdesc() + "    ";
			desc += humanReadSize(vo.getSize());
			
			viewHolder.subName.setText(desc);
			viewHolder.desc.setText(vo.getAbstractdesc());
			viewHolder.func.setOnClickListener(this);
			viewHolder.func.setTag(vo);
			viewHolder.func.setClickable(true);
			viewHolder.func.setFocusable(true);
			viewHolder.func.setEnableProcess(false);
			viewHolder.func.setTextColor(Color.WHITE);
			if (vo.getDownloading() == 0) {
				if (ApkDownloadTaskManager.getInstance().isTaskRunning(
						vo.getPackageName())) {
					viewHolder.func.setText(R.string.waiting_download);
					viewHolder.func.setClickable(false);
					viewHolder.func.setFocusable(false);
					viewHolder.func.setProcess(vo.getCurrentProgress());
					viewHolder.func
							.setBackgroundResource(R.drawable.downloading_process_background_gay);
					viewHolder.func.setTextColor(Color.BLACK);
				} else {
					vo.setDownloading(-1);
					vo.setCurrentProgress(0);
					viewHolder.func.setText(R.string.downdload_now);
					viewHolder.func
							.setBackgroundResource(R.drawable.downloading_process_background_blue);
				}
			} else if (vo.getDownloading() == 1) {
				viewHolder.func.setProcess(vo.getCurrentProgress());
				viewHolder.func
						.setBackgroundResource(R.drawable.downloading_process_background_gay);
				if (ApkDownloadTaskManager.getInstance().isTaskRunning(
						vo.getPackageName())) {
					viewHolder.func.setText(R.string.downdloading);
					viewHolder.func.setClickable(false);
					viewHolder.func.setFocusable(false);
					viewHolder.func.setTextColor(Color.BLACK);
				} else {
					vo.setDownloading(3);
					viewHolder.func.setTextColor(Color.BLACK);
					viewHolder.func.setText(R.string.app_restore_dialog_wifi_model_continue);
				}
			} else if (vo.getDownloading() == 2) {
				viewHolder.func.setText(R.string.app_install);
				viewHolder.func
						.setBackgroundResource(R.drawable.downloading_process_background_green);
			} else if (vo.getDownloading() == 3) { // paused
				viewHolder.func.setProcess(vo.getCurrentProgress());
				viewHolder.func
						.setBackgroundResource(R.drawable.downloading_process_background_gay);
				viewHolder.func.setTextColor(Color.BLACK);
				viewHolder.func.setText(R.string.app_restore_dialog_wifi_model_continue);
			} else {
				viewHolder.func.setText(R.string.downdload_now);
				viewHolder.func
						.setBackgroundResource(R.drawable.downloading_process_background_blue);
			}
			AsyncImageLoader.getInstance(mContext).loadImage(vo,
					viewHolder.icon, iconHolder);
		}

		/**
		 * Uses decimal units with one truncated decimal. For 532,100 bytes: value is 532, so
		 * 532*10 + 100/100 = 5321, which gives "532.1KB". For 1,234,567 bytes: value is 1234, so
		 * 1234/1000 and 234/100 give "1.2MB".
		 */
		private String humanReadSize(long rawSize) {
			long value = rawSize / 1000;
			if (value < 1000) {
				value = value * 10 + (rawSize % 1000 / 100);

				return value / 10 + "." + value % 10 + "KB";
			}
			return value / 1000 + "." + value % 1000 / 100 + "MB";
		}

		/**
		 * The bundle's "key" holds the package name. Its row moves to state 0 and is redrawn.
		 */
		@Override
		public void onStart(Bundle data) {
			if(data == null){
				return;
			}
			RecommendAppInfo item = getItemByKey(data.getString("key"));
			if (item != null) {
				item.setDownloading(0);
				notifyDataSetChanged();
			}
		}

		/**
		 * Marks the matching row as downloading (state 1) and redraws it. The progress shown comes
		 * from the value stored here.
		 */
		@Override
		public void onProgress(long totalSize, long currentProcess, Bundle data) {
			if(data == null){
				return;
			}
			RecommendAppInfo item = getItemByKey(data.getString("key"));
			if (item != null) {
				item.setDownloading(1);
				item.setCurrentProgress((int) totalSize);
				notifyDataSetChanged();
			}
		}

		/**
		 * On success (result 0), the archive path is stored, the row moves to state 2, and the
		 * system installer is launched at once. Any status other than 4 queues the row for removal
		 * once installed. On failure, a row that was downloading becomes paused; if the bundle's
		 * netChange flag is set, performClick runs again, which resumes through the same network
		 * checks. Any other failed row goes back to state -1.
		 */
		@Override
		public void onFinish(Bundle data) {
			if(data == null){
				return;
			}
			String pacakgeName = data.getString("key");
			int resultCode = data.getInt("result");
			RecommendAppInfo recommendAppInfo = getItemByKey(pacakgeName);
			if (recommendAppInfo != null) {
				if (resultCode == 0) {
					String path = data.getString("apkZip");
					recommendAppInfo.setZipFile(path);
					recommendAppInfo.setDownloading(2);
					if(installAppDataUtil != null && path != null){ //just call system install
						func.startInstall(recommendAppInfo.getPackageName());
						File file = new File(path);
						int status = installAppDataUtil.systemInstallApk(file);
						if(4 != status){
							addDeleteKey(recommendAppInfo);
						}
					}
				} else {
					if (recommendAppInfo.getDownloading() == 1) {
						recommendAppInfo.setDownloading(3);
						resultCode = data.getBoolean("netChange", false) ? 0
								: resultCode;
						if (resultCode == 0) {
							this.performClick(recommendAppInfo);
						}
					} else {
						recommendAppInfo.setDownloading(-1);
					}
				}
				notifyDataSetChanged();
			}
		}

		/**
		 * Sub-progress updates are not used by this list.
		 */
		@Override
		public void onSubProgress(long totalSize, long currentProcess,
								  Bundle data) {

		}
	};

	/**
	 * Caches each row's subviews once per inflated row, so recycled rows skip the lookups.
	 */
	private static class ViewHolder {
		ImageView icon;
		TextView name;
		TextView subName;
		TextView desc;
		ProcessTextView func;

		static ViewHolder createHolder(View convertView) {
			ViewHolder holder = new ViewHolder();
			holder.icon = (ImageView) convertView
					.findViewById(R.id.v5_recommend_app_array_item_icon);
			holder.name = (TextView) convertView
					.findViewById(R.id.v5_recommend_app_array_item_name);
			holder.subName = (TextView) convertView
					.findViewById(R.id.v5_recommend_app_array_item_sub);
			holder.desc = (TextView) convertView
					.findViewById(R.id.v5_recommend_app_item_desc);
			holder.func = (ProcessTextView) convertView
					.findViewById(R.id.v5_recommend_app_array_item_func);
			return holder;
		}
	}
}
