/*
 * Lists apps that were recorded as failed SD-card installs and are still not installed, and lets
 * the user install one app or all of them. display runs the scan on a background thread, then
 * switches between four layouts (loading, list, blank, error) and builds an AppAdapter for the
 * list. Row buttons and the bottom button both go through installApp, which reads the package name
 * and version code from the APK file itself before passing it to LeSyncNormalAppInstaller. A
 * password gate runs alongside: onResume opens PasswordProtectActivity whenever the pass flag is
 * cleared, and onPause and installApp both clear the flag, while a successful password result sets
 * it.
 */
package com.lenovo.leos.cloud.sync.sdcard.activity;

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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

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
    private View errorLayout;
    private View loadingLayout;
    private View blankLayout;

    /**
     * Stays null until a scan finds at least one app to show, which is why the bottom button
     * checks it before use.
     */
    private AppAdapter adapter;

    @Override
    protected void onCreateBody(Bundle savedInstanceState) {
        setContentView(R.layout.v4_onekey_install_app_layout);
        initTopBar();

        appList = (ListView) findViewById(R.id.list);
        blankLayout = findViewById(R.id.blank);
        errorLayout = findViewById(R.id.error);
        loadingLayout = findViewById(R.id.loading);

        // Installs every listed app in order, and does nothing before the first non-empty scan has
        // finished.
        initBottomBtn(getString(R.string.onekey_app_install_btn), new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adapter != null) {
                    adapter.installAllApp();
                }
            }
        });
        
        ((TextView) findViewById(R.id.blank_message)).setText(R.string.app_not_have_installed_message);
        
        ((TextView) findViewById(R.id.network_set)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                NetworksUtil.opentNetworkSettingActivity(OnekeyInstallAppActivity.this);
            }
        });
        ((TextView) findViewById(R.id.network_refresh)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Refresh runs the whole scan again and replaces the adapter instead of updating
                // the old one.
                display();
            }
        });
        
        display();
    }
    
	private void display() {
    	// Each call makes a new task with its own empty list, so results from an earlier scan
    	// never mix into a later one. onPreExecute shows the loading view on the UI thread before
    	// the scan starts, and onPostExecute picks the final layout.
    	new AsyncTask<Void, Void, Void>() {
    		// Starts at 0, which selects the list or blank path; any nonzero value selects the
    		// error layout.
    		private int resultCode;
    		private List<SDCardFailedAppListUtil.FailedAppInfo> appInfo = new ArrayList<>();
    		
    		protected void onPreExecute() {
    			super.onPreExecute();
    			showLoadingLayout();
    		};
    		
    		@Override
    		protected void onPostExecute(Void result) {
    			super.onPostExecute(result);
                if(resultCode == 0) {
                	// For example, if three failed entries are recorded and two of them are now
                	// installed, one row is shown; if all are installed, the blank layout appears.
                	if(appInfo != null && appInfo.size() > 0) {
                		showNormalLayout();
                		adapter = new AppAdapter(OnekeyInstallAppActivity.this, appInfo);
                        appList.setAdapter(adapter);
                	} else {
                		showBlankLayout();
                	}
                } else {
                	showErrorLayout();
                }
    		};
    		
    		@Override
    		protected Void doInBackground(Void... params) {
    			List<SDCardFailedAppListUtil.FailedAppInfo> failedAppList = SDCardFailedAppListUtil.getFailedAppInfo();
    			for (SDCardFailedAppListUtil.FailedAppInfo failedAppInfo : failedAppList) {
    				AppInfo app = failedAppInfo.getAppInfo();
    				// An entry is kept only when LocalAppUtils reports that this package name and
    				// recorded version code are not installed.
    				boolean isInstalled = LocalAppUtils.isAppInstalled(OnekeyInstallAppActivity.this, app.getPackageName(), String.valueOf(app.getVersionCode()));
    				if(!isInstalled) {
    					appInfo.add(failedAppInfo);
    				}
    			}
    			return null;
    		}
    	}.execute();
    }
    
    private void initTopBar() {
        setTitle(R.string.onekey_app_not_install);
    }
    
    /**
     * Each of the four show methods makes exactly one of the list, error, loading and blank views
     * visible, and shows the bottom button bar only together with the list.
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
    private class AppAdapter extends BaseAdapter {
        private Context context;
        /**
         * Holds the same list that the scan task built; the adapter does not copy it.
         */
        private List<FailedAppInfo> appInfo;
        private Bitmap iconHolder;

        public AppAdapter(Context context, List<FailedAppInfo> appInfo) {
            this.appInfo = appInfo;
            this.context = context;
            // The default icon is decoded once per adapter and shared by all rows as the
            // placeholder while AsyncImageLoader fetches the real icon.
            this.iconHolder = BitmapFactory.decodeResource(getResources(), R.drawable.v4_default_icon);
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
            // Reuses a recycled row when one is given, so every row's fields and listener must be
            // set again below.
            convertView = (convertView == null) ? LayoutInflater.from(OnekeyInstallAppActivity.this).inflate(R.layout.v4_onekey_app_install_item, null)
                    : convertView;
            FailedAppInfo info = getItem(position);
            updateView(convertView, info);
            updateIcon(convertView, info);
            return convertView;
        }

        private void updateView(View convertView, final FailedAppInfo info) {
            TextView name = (TextView) convertView.findViewById(R.id.app_name);
            TextView meta = (TextView) convertView.findViewById(R.id.app_version);
            TextView install = (TextView) convertView.findViewById(R.id.install_btn);
            
            AppInfo appInfo = info.getAppInfo();
            name.setText(appInfo.getName());
            // The formatted version-and-size text is cached on the AppInfo, so it is built on the
            // first bind and reused on later binds.
            if (appInfo.getVersionAndSize() == null) {
                String size = Devices.toLargeUnit(appInfo.getSize());
                appInfo.setVersionAndSize(getResources().getString(R.string.app_meta_info, appInfo.getAppVersion(), size));
            }
            meta.setText(appInfo.getVersionAndSize());
            // The listener is replaced on every bind so that a recycled row installs the item it
            // now shows.
            install.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    installApp(info);
                }
            });
        }
        
        private void installApp(final FailedAppInfo info) {
        	// The package data comes from the APK at the stored path, not from the recorded
        	// AppInfo, so the installer gets the archive's real package name and version code. A
        	// null result means the file could not be read as an APK, so the app shows a toast and
        	// skips the install.
        	PackageInfo pi = context.getPackageManager().getPackageArchiveInfo(info.getPath(), PackageManager.GET_ACTIVITIES);
        	if (pi == null) {
        		Toast.makeText(OnekeyInstallAppActivity.this, R.string.app_installed_apk_invalid_fail, Toast.LENGTH_SHORT).show();
        		return;
        	}
        	
        	String pkgName = pi.packageName;
        	String versionCode = String.valueOf(pi.versionCode);
        	LeSyncNormalAppInstaller installer = new LeSyncNormalAppInstaller(context);
        	installer.installApp(info.getPath(), pkgName, versionCode);
        	// Clears the password pass so that returning from the installer makes onResume ask for
        	// the password again.
        	ApplicationUtil.setPasswordPassed(false);
        }

        private void updateIcon(View convertView, FailedAppInfo info) {
            ImageView icon = (ImageView) convertView.findViewById(R.id.app_icon);
            AsyncImageLoader.getInstance(context).loadImage(info.getAppInfo(), icon, iconHolder);
        }
        
        public void installAllApp() {
        	if (appInfo != null) {
        		// Calls installApp for each item in turn; an invalid archive only shows its toast,
        		// and the loop goes on with the next item.
        		for (final FailedAppInfo info : appInfo) {
        			installApp(info);
                }
        	}
        }
        
        private Handler mHandler = new Handler() {
            public void handleMessage(Message msg) {
                notifyDataSetChanged();
            };
        };
    }
    
	@Override
	protected void onPause(){
		// The check is posted so it runs after the pause has finished; the pass is revoked only if
		// another app has come to the foreground by then.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				if(!Utility.isTopApp(OnekeyInstallAppActivity.this)){
					ApplicationUtil.setPasswordPassed(false);
				}
			}
		});
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Asks for the password only when no pass is held and protection is turned on; the answer
		// comes back with request code 3.
		if(!ApplicationUtil.isPasswordPassed()){
			if(PasswordProtectActivity.isPasswordProtected(this)) {
				Intent intent = new Intent(this, PasswordProtectActivity.class);
				intent.putExtra("start_type", 3);
				startActivityForResult(intent, 3);
			}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 10 reloads the list, and request code 3 with RESULT_OK grants the pass so
		// onResume stops prompting. Any other result goes to the base class.
		if(requestCode == 10) {
			display();
		} else if(requestCode == 3 && resultCode == Activity.RESULT_OK) {
			ApplicationUtil.setPasswordPassed(true);
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
