/*
 * Lists apps that InstallAppLoader reports as not installed and lets the user install one row or
 * every row from their downloaded APK files. display() runs an AsyncTask that shows the loading
 * layout, loads the list off the UI thread, then binds a new AppAdapter or shows the blank layout
 * when nothing came back. The adapter builds each row, caches the version-and-size text on the
 * AppInfo, and installs by reading the package data straight from the downloaded archive. onPause,
 * onResume and onActivityResult share the ApplicationUtil password-passed flag, so leaving the
 * app, or opening the installer, makes the password screen appear again on return when protection
 * is on.
 */
package com.lenovo.leos.cloud.sync.onekey.activity;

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

import com.lenovo.leos.cloud.lcp.sync.modules.appv2.installer.LeSyncNormalAppInstaller;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.InstallAppLoader;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.appv2.util.icon.AsyncImageLoader;
import com.lenovo.leos.cloud.sync.common.activity.v4.BaseActivity;
import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil;
import com.lenovo.leos.cloud.sync.common.util.Devices;
import com.lenovo.leos.cloud.sync.common.util.NetworksUtil;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.settings.activity.PasswordProtectActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 安装检测到的未安装 App
 * 
 *
 */
public class CloudOnekeyInstallAppActivity extends BaseActivity {

	private View blankLayout;
	private View errorLayout;
	private ListView appList;
	private View loadingLayout;
	private AppAdapter adapter;
	
	/**
	 * The views must be looked up before display() runs, because its callbacks switch their
	 * visibility and set the adapter on the list.
	 */
	protected void onCreateBody(Bundle savedInstanceState) {
		setContentView(R.layout.v4_onekey_install_app_layout);
		this.initTopBar();
		
		appList = (ListView)findViewById(R.id.list);
		blankLayout = findViewById(R.id.blank);
		errorLayout = findViewById(R.id.error);
		loadingLayout = findViewById(R.id.loading);
		this.initBottomBtn(this.getString(R.string.onekey_app_install_btn), new View.OnClickListener() {
			public void onClick(View arg0) {
				// adapter stays null until the first load finds apps, so the button does nothing
				// before then; after a reload it acts on the newest list.
				if (adapter != null) {
					adapter.installAllApp();
				}
			}
		});
		
		((TextView) findViewById(R.id.tips)).setText(R.string.app_not_have_installed_message);
		((TextView) findViewById(R.id.network_set)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NetworksUtil.opentNetworkSettingActivity(CloudOnekeyInstallAppActivity.this);
            }
        });
		((TextView) findViewById(R.id.network_refresh)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reloads the whole list and replaces the adapter, for example after the user has
                // changed network settings.
                display();
            }
        });
		display();
	}
	
	private void display() {
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>(){

			private int resultCode;
			// Starts as an empty list, but doInBackground overwrites it with whatever the loader
			// returns, which is why onPostExecute also checks for null.
			private List<AppInfo> appInfo = new ArrayList<AppInfo>();
			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				showLoadingLayout();
			}
			
			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				if(resultCode==0){
					// A null or empty result shows the blank layout and hides the bottom install
					// button.
					if(appInfo!=null && appInfo.size()>0){
						showNormalLayout();
						adapter = new AppAdapter(CloudOnekeyInstallAppActivity.this,appInfo);
						appList.setAdapter(adapter);
					}else {
						showBlankLayout();
					}
				} else {
					showErrorLayout();
				}
			}
			
			protected Void doInBackground(Void... arg0) {
				// Runs on the background thread; only the assignment happens here, and every view
				// change waits for onPostExecute on the UI thread.
				appInfo = InstallAppLoader.getInstallAppList(CloudOnekeyInstallAppActivity.this,false);
				return null;
			}
			
		};
		task.execute();
	}
	
	private class AppAdapter extends BaseAdapter {
	    private Context context;
		private List<AppInfo> appInfo;
		private Handler mHandler;
		private Bitmap iconHolder;
		
		public AppAdapter(Context context,List<AppInfo> appInfo) {
			this.mHandler = new Handler(){
    			@Override
    			public void handleMessage(Message msg) {
    				AppAdapter.this.notifyDataSetChanged();
    			}
    		};
			this.appInfo = appInfo;
	        this.context = context;
			iconHolder = BitmapFactory.decodeResource(
	                CloudOnekeyInstallAppActivity.this.getResources(),
	                R.drawable.v4_default_icon);
		}
		
		@Override
		public int getCount() {
			return appInfo.size();
		}

		@Override
		public AppInfo getItem(int position) {
			return appInfo.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Rows are recycled; an inflated view is reused and only rebound below.
			if(convertView == null) {
				convertView = LayoutInflater.from(CloudOnekeyInstallAppActivity.this).inflate(R.layout.v4_onekey_app_item, null);
			}
			AppInfo app = this.getItem(position);
			updateView(convertView, app);
			updateIcon(convertView, app);
			return convertView;
		}
		
		private void updateView(View view, final AppInfo app) {
		    TextView appName = (TextView) view.findViewById(R.id.app_name);
		    TextView appVersion = (TextView) view.findViewById(R.id.app_version);
		    TextView btn = (TextView) view.findViewById(R.id.install_btn);

		    appName.setText(app.getName());
		    String msg = "";
		    // The version-and-size text is built once per AppInfo and stored on it, so later binds
		    // of the same app skip the size conversion and string formatting.
		    if(app.getVersionAndSize() == null){
                String sizeTxt = Devices.toLargeUnit(app.getSize());
                app.setVersionAndSize(CloudOnekeyInstallAppActivity.this.getResources().getString(R.string.app_meta_info,
                        app.getAppVersion(), sizeTxt));
            }
		    msg = app.getVersionAndSize();
		    appVersion.setText(msg);
		    
		    // The listener is set again on every bind, so a recycled row always installs the app
		    // now shown in it, not the one it showed before.
		    btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    installApp(app);
                }
            });
        }
            
        private void installApp(AppInfo app) {
            // The APK is expected at the download location that Devices derives from the package
            // name.
            String downloadPath = Devices.getDownloadFile(app.getPackageName()).getPath();
            PackageManager pManager = context.getPackageManager();
            // getPackageArchiveInfo returns null when the file is missing or can't be parsed; the
            // user then gets a toast and no install is started.
            PackageInfo pInfo = pManager.getPackageArchiveInfo(downloadPath,PackageManager.GET_ACTIVITIES);
            if (pInfo == null) {
                Toast.makeText(CloudOnekeyInstallAppActivity.this, 
                        R.string.app_installed_apk_invalid_fail, Toast.LENGTH_SHORT).show();
                return;
            }
            // The package name and version code come from the archive itself, not from the
            // AppInfo, so the installer gets the values of the file it will actually install.
            String targetPkgName = pInfo.packageName;
            String targetPkgVersion = String.valueOf(pInfo.versionCode);
            new LeSyncNormalAppInstaller(context).installApp(downloadPath, targetPkgName, targetPkgVersion);
            // Clears the flag because the system installer takes the foreground; on return,
            // onResume asks for the password again if protection is on.
            ApplicationUtil.setPasswordPassed(false);
        }

		private void updateIcon(View view, AppInfo app) {
			ImageView appIcon = (ImageView) view.findViewById(R.id.app_icon);
			AsyncImageLoader.getInstance(context)
			.loadImage(app,appIcon,iconHolder);
		}	
		
		/**
		 * Installs in list order; each app whose archive is invalid shows its own toast and the
		 * loop goes on with the next.
		 */
		public void installAllApp() {
			if (appInfo != null) {
				for (AppInfo app : appInfo) {
					installApp(app);
				}
			}
		}
	}

    private void initTopBar() {
        this.setTitle(R.string.onekey_app_not_install);
    }
	
	/**
	 * Each of the four show methods makes exactly one of list, blank, error and loading visible;
	 * only the list state shows the bottom button.
	 */
	protected void showNormalLayout() {
		this.showBottomLayout(true);
		appList.setVisibility(View.VISIBLE);
		errorLayout.setVisibility(View.GONE);
		loadingLayout.setVisibility(View.GONE);
		blankLayout.setVisibility(View.GONE);
	}
	
	protected void showBlankLayout() {
		this.showBottomLayout(false);
		appList.setVisibility(View.GONE);
		errorLayout.setVisibility(View.GONE);
		loadingLayout.setVisibility(View.GONE);
		blankLayout.setVisibility(View.VISIBLE);
	}
	
	protected void showErrorLayout() {
		this.showBottomLayout(false);
		appList.setVisibility(View.GONE);
		errorLayout.setVisibility(View.VISIBLE);
		loadingLayout.setVisibility(View.GONE);
		blankLayout.setVisibility(View.GONE);
	}
	
	protected void showLoadingLayout() {
		this.showBottomLayout(false);
		appList.setVisibility(View.GONE);
		errorLayout.setVisibility(View.GONE);
		loadingLayout.setVisibility(View.VISIBLE);
		blankLayout.setVisibility(View.GONE);
	}

    @Override
    protected void onPause() {
        // The check is posted so that it runs after the pause has finished; if another app is then
        // on top, the password must be entered again.
        Handler handler=new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (!Utility.isTopApp(CloudOnekeyInstallAppActivity.this)) {
                    ApplicationUtil.setPasswordPassed(false);
                }
            }
        });
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // 检查密码保护
        if (!ApplicationUtil.isPasswordPassed()) {
            // 是否需要密码保护
            if (PasswordProtectActivity.isPasswordProtected(this)) {
                // Request code 3 is matched in onActivityResult, where only RESULT_OK marks the
                // password as passed.
                Intent intent = new Intent(this, PasswordProtectActivity.class);
                intent.putExtra("start_type", 3);
                this.startActivityForResult(intent, 3);
            }
        }
    }
    
    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent data) {
        // Request code 10 reloads the list whatever the result code is.
        if(requestCode == 10){
            display();
        }else if (requestCode == 3 && resultCode == RESULT_OK) {
            ApplicationUtil.setPasswordPassed(true);
        }else{
            // A cancelled password screen ends up here and leaves the flag false, so the next
            // onResume asks again.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
