/*
 * Lists the APKs recorded by SDCardFailedAppListUtil whose package name and version code are not
 * installed on the device, and lets the user install them one at a time or all at once. Each call
 * to display() starts an AsyncTask that filters the list off the UI thread and then picks one of
 * four views: list, empty, error or loading. AppAdapter draws the rows, loads icons
 * asynchronously, and hands each APK to LeSyncNormalAppInstaller. A shared password-passed flag is
 * cleared when the screen leaves the foreground or an install starts, and onResume then asks for
 * the password again when protection is on.
 */
package com.lenovo.leos.cloud.sync.common.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.leos.cloud.lcp.sync.modules.appv2.installer.AppInstaller;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.installer.LeSyncNormalAppInstaller;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.sdcard.util.SDCardFailedAppListUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.sdcard.util.SDCardFailedAppListUtil.FailedAppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.LocalAppUtils;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.appv2.util.icon.AsyncImageLoader;
import com.lenovo.leos.cloud.sync.common.activity.v4.BaseActivity;
import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil;
import com.lenovo.leos.cloud.sync.common.util.Devices;
import com.lenovo.leos.cloud.sync.common.util.NetworksUtil;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.settings.activity.PasswordProtectActivity;

import java.util.ArrayList;
import java.util.List;

public class OnekeyInstallAppActivity extends BaseActivity {
	
	private ListView appList;
	/**
	 * Stays null until the first load finds at least one installable entry, so a tap on the bottom
	 * button before then does nothing. A successful reload replaces it with a new adapter.
	 */
	private AppAdapter adapter;
	
	/**
	 * The show*Layout methods set all three panels and the list together, so exactly one of the
	 * four is visible after each call.
	 */
	private View blankLayout;
	private View errorLayout;
	private View loadingLayout;
	
	@Override
	protected void onCreateBody(Bundle savedInstanceState) {
		setContentView(R.layout.v4_onekey_install_app_layout);
		initTopBar();
		
		appList = (ListView) findViewById(R.id.list);
		
		blankLayout = findViewById(R.id.blank);
		errorLayout = findViewById(R.id.error);
		loadingLayout = findViewById(R.id.loading);
		
		// The bottom button installs every listed entry in turn through the current adapter.
		initBottomBtn(getString(R.string.onekey_app_install_btn), new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				if(adapter != null){
					adapter.installAllApp();
				}
			}
			
		});
		TextView blankText = (TextView)findViewById(R.id.blank_info);
		blankText.setText(R.string.app_not_have_installed_message);
		
		TextView setBtn = (TextView)findViewById(R.id.network_set);
		setBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                NetworksUtil.opentNetworkSettingActivity(OnekeyInstallAppActivity.this);
            }
        });
        TextView refreshBtn = (TextView) findViewById(R.id.network_refresh);
        refreshBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View arg0) {
                // Refresh re-runs the whole load, replacing the list or switching to the empty or
                // error view.
                display();
            }
        });
		display();
	}
	/**
	 * Each call creates a new task with its own result list, so repeated refreshes never share or
	 * append to an earlier list.
	 */
	private void display() {
		new AsyncTask<Void , Void , Void>(){
			private int resultCode;
			private List<FailedAppInfo>appInfo = new ArrayList<FailedAppInfo>();
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				showLoadingLayout();
			}
			@Override
			protected void onPostExecute(Void aVoid) {
				super.onPostExecute(aVoid);
				// The list is shown only when resultCode is 0 and at least one entry survived the
				// filter. For example, three failed entries where two are already installed at the
				// same version leave one row and the normal layout.
				if(resultCode == 0){
				    if(appInfo!=null && appInfo.size()>0){
				        showNormalLayout();
				        adapter = new AppAdapter(OnekeyInstallAppActivity.this, appInfo);
				        appList.setAdapter(adapter);
				    }else{
				        //查询本地APP，没有可安装APK则提示用户
				        showBlankLayout();
				    }
				}else{
					showErrorLayout();
				}
			}
			@Override
			protected Void doInBackground(Void... aVoid) {
			    // Each failed entry is kept only if LocalAppUtils reports its package name and
			    // version code (passed as a string) as not installed. The list is written here and
			    // read in onPostExecute only after this method returns.
			    List<FailedAppInfo> failedList = SDCardFailedAppListUtil.getFailedAppInfo();
			    for(FailedAppInfo failedInfo:failedList){
			        AppInfo info = failedInfo.getAppInfo();
			        if(!LocalAppUtils.isAppInstalled(OnekeyInstallAppActivity.this, info.getPackageName(), String.valueOf(info.getVersionCode()))){
			            appInfo.add(failedInfo);
			        }
			    }
				return null;
			}
			
		}.execute(new Void[0]);
	}
	private void initTopBar() {
		setTitle(R.string.onekey_app_not_install);
	}
	
	/**
	 * Only the normal layout shows the bottom install bar; the other three states hide it.
	 */
	protected void showNormalLayout() {
		showBottomLayout(true);
		appList.setVisibility(View.VISIBLE);
		errorLayout.setVisibility(View.GONE);
		loadingLayout.setVisibility(View.GONE);
		blankLayout.setVisibility(View.GONE);
	}
	
	protected void showBlankLayout() {
        showBottomLayout(false);
        appList.setVisibility(View.GONE);
        errorLayout.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.GONE);
        blankLayout.setVisibility(View.VISIBLE);
    }
	
	protected void showErrorLayout() {
		showBottomLayout(false);
        appList.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);
        loadingLayout.setVisibility(View.GONE);
        blankLayout.setVisibility(View.GONE);
	}

	protected void showLoadingLayout() {
		showBottomLayout(false);
        appList.setVisibility(View.GONE);
        errorLayout.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.VISIBLE);
        blankLayout.setVisibility(View.GONE);
	}
	
	@Override
	protected void onPause() {
	    // The check is posted rather than run directly so it runs after this pause has been
	    // handled. It clears the password flag only when another app is now on top, so that
	    // onResume prompts again on return.
	    Handler handler = new Handler();
	    handler.post(new Runnable() {
            @Override
            public void run() {
                if (!Utility.isTopApp(OnekeyInstallAppActivity.this)) {
                    ApplicationUtil.setPasswordPassed(false);
                }
            }
	    });
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The password screen opens only when the flag is unset and password protection is
		// enabled. Its result comes back under request code 3.
		if(!ApplicationUtil.isPasswordPassed() && PasswordProtectActivity.isPasswordProtected(this)){
			Intent intent = new Intent(this, PasswordProtectActivity.class);
			intent.putExtra("start_type", 3);
			startActivityForResult(intent, 3);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 10 reloads the list. Request code 3 with RESULT_OK marks the password as
		// passed, and any other result goes to the base class.
		if (requestCode == 10) {
			display();
		} else if (requestCode == 3 && resultCode == Activity.RESULT_OK) {
            ApplicationUtil.setPasswordPassed(true);
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
	
	private class AppAdapter extends BaseAdapter{
		
		/**
		 * Redraws the list whenever this handler receives a message.
		 */
		private Handler mHandler = new Handler() {
            public void handleMessage(Message msg) {
                AppAdapter.this.notifyDataSetChanged();
            }
        };
        
		private List<FailedAppInfo> appInfo;
		private Context context;
		/**
		 * The default icon is decoded once per adapter and used as the placeholder for every row
		 * until its real icon loads.
		 */
		private Bitmap iconHolder;
		public AppAdapter(Context context, List<FailedAppInfo> appInfo){
			this.appInfo = appInfo;
			this.context = context;
			iconHolder = BitmapFactory.decodeResource(OnekeyInstallAppActivity.this.getResources(), R.drawable.v4_default_icon);
		}
		
		@Override
		public int getCount() {
			return appInfo.size();
		}

		@Override
		public FailedAppInfo getItem(int position) {
			return appInfo.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View returnView = convertView;
			// Recycled rows are reused as they are, and a new row is inflated only when the
			// ListView has none to recycle.
			if(returnView == null){
				returnView = LayoutInflater.from(OnekeyInstallAppActivity.this).inflate(R.layout.v4_onekey_app_install_item, null);
			}
			FailedAppInfo item = getItem(position);
			updateView(returnView, item);
			updateIcon(returnView, item);
			return returnView;
		}
		private void updateView(View convertView, final FailedAppInfo app) {
			TextView appName = (TextView)convertView.findViewById(R.id.app_name);
			TextView appVersion = (TextView)convertView.findViewById(R.id.app_version);
			TextView onekeyButton = (TextView)convertView.findViewById(R.id.install_btn);
			
			AppInfo item = app.getAppInfo();
			appName.setText(item.getName());
			String displayString;
			// The formatted version and size text is cached on the AppInfo the first time, so
			// later binds of the same row skip the size conversion and string formatting.
			if (item.getVersionAndSize() == null) {
				String s = Devices.toLargeUnit(item.getSize());
				item.setVersionAndSize(getResources().getString(R.string.app_meta_info, item.getAppVersion(), s));
				displayString = item.getVersionAndSize();
			} else {
				displayString = item.getVersionAndSize();
			}
			appVersion.setText(displayString);
			// The listener is reattached on every bind so that a recycled row installs the entry
			// it now shows, not the one it showed before.
			onekeyButton.setOnClickListener(new View.OnClickListener(){
               
                @Override
                public void onClick(View arg0) {
                    installApp(app);
                }
            });
		}
		
		
		private void installApp(FailedAppInfo app) {
		    // The package name and version code are read from the APK file itself, not from the
		    // stored AppInfo. A null result means the file could not be parsed and only a toast is
		    // shown.
		    PackageInfo packageInfo = context.getPackageManager().getPackageArchiveInfo(app.getPath(), PackageManager.GET_ACTIVITIES);
		    if (packageInfo == null) {
		        Toast.makeText(OnekeyInstallAppActivity.this,R.string.app_installed_apk_invalid_fail, Toast.LENGTH_SHORT).show();
		    }else{
		        String packageName = packageInfo.packageName;
	            String versionCode = String.valueOf(packageInfo.versionCode);
	            AppInstaller installer = new LeSyncNormalAppInstaller(context);
	            installer.installApp(app.getPath() , packageName , versionCode);
	            // Clearing the flag means that returning from the installer counts as a resume
	            // without the password, so onResume prompts again if protection is on.
	            ApplicationUtil.setPasswordPassed(false);
		    }
		}

        private void updateIcon(View convertView, FailedAppInfo item) {
			ImageView appIcon = (ImageView)convertView.findViewById(R.id.app_icon);
			AsyncImageLoader asyncImageLoader = AsyncImageLoader.getInstance(context);
			asyncImageLoader.loadImage(item.getAppInfo(), appIcon, iconHolder);

		}
        
        /**
         * Installs run one after another in list order, and each unparsable APK shows its own
         * toast without stopping the loop.
         */
        public void installAllApp(){
            if(appInfo!=null){
                for(FailedAppInfo app :appInfo){
                    installApp(app);
                }
            }
        }
	}
}
