/*
 * Lists apps returned by InstallAppLoader.getInstallAppList and lets the user install one app, or
 * all of them, from its downloaded APK file. display() loads the list on a worker thread and shows
 * exactly one of four views: loading, list, blank or error. Installing reads the package name and
 * version code from the file at Devices.getDownloadFile(packageName), hands them to
 * LeSyncNormalAppInstaller, then clears ApplicationUtil's password-passed flag. onPause, onResume
 * and onActivityResult share that flag. Leaving the app clears it, and resuming without it opens
 * PasswordProtectActivity with request code 3. A RESULT_OK answer sets the flag again.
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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.leos.cloud.lcp.sync.modules.appv2.installer.AppInstaller;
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

public class CloudOnekeyInstallAppActivity extends BaseActivity {
    private ListView appList;
    private View loadingLayout;
    private View blankLayout;
    private View errorLayout;

    /**
     * Stays null until a load returns a non-empty list, so the bottom button and the row buttons
     * act only on a list that is on screen.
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

        // The bottom button installs every listed app through the adapter; before the first
        // successful load the null check turns a click into a no-op.
        initBottomBtn(getString(R.string.onekey_app_install_btn), new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adapter != null) {
                    adapter.installAllApp();
                }
            }
        });

        TextView blankInfo = (TextView) findViewById(R.id.blank_info);
        blankInfo.setText(R.string.app_not_have_installed_message);

        TextView networkSet = (TextView) findViewById(R.id.network_set);
        networkSet.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                NetworksUtil.opentNetworkSettingActivity(CloudOnekeyInstallAppActivity.this);
            }
        });

        // Refresh reruns the whole load, which shows the loading view again and replaces the
        // adapter with one built from the new list.
        TextView networkRefresh = (TextView) findViewById(R.id.network_refresh);
        networkRefresh.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View view) {
                display();
            }
        });

        display();
    }

    private void display() {
        // doInBackground runs on a worker thread and only fills appInfo; onPostExecute runs on the
        // UI thread and is the only place that touches views and the adapter.
        new AsyncTask<Void, Void, Void>() {
            private List<AppInfo> appInfo = new ArrayList<AppInfo>();
            private int resultCode;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                CloudOnekeyInstallAppActivity.this.showLoadingLayout();
            }

            protected void onPostExecute(Void t) {
                super.onPostExecute(t);
                // A zero resultCode with, for example, three apps shows the list with a new
                // adapter; a zero resultCode with a null or empty list shows the blank view; any
                // other resultCode shows the error view.
                if (resultCode == 0) {
                    if (appInfo != null && appInfo.size() > 0) {
                        CloudOnekeyInstallAppActivity.this.showNormalLayout();
                        adapter = new AppAdapter(CloudOnekeyInstallAppActivity.this, appInfo);
                        appList.setAdapter(adapter);
                    } else {
                        CloudOnekeyInstallAppActivity.this.showBlankLayout();
                    }
                } else {
                    CloudOnekeyInstallAppActivity.this.showErrorLayout();
                }
            }

            @Override
            protected Void doInBackground(Void... params) {
                // The loader may hand back null, which onPostExecute treats like an empty list.
                appInfo = InstallAppLoader.getInstallAppList(CloudOnekeyInstallAppActivity.this, false);
                return null;
            }
        }.execute();
    }

    private void initTopBar() {
        setTitle(R.string.onekey_app_not_install);
    }

    private class AppAdapter extends BaseAdapter {
        private List<AppInfo> appInfo;
        private Context context;
        private Bitmap iconHolder;
        /**
         * Any message, whatever its content, refreshes the whole list; the Handler binds to the
         * thread that builds the adapter, which is the UI thread in onPostExecute.
         */
        private Handler mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                AppAdapter.this.notifyDataSetChanged();
            }
        };

        public AppAdapter(Context context, List<AppInfo> appInfo) {
            this.appInfo = appInfo;
            this.context = context;
            // Decoded once per adapter and reused as the placeholder for every row's icon while it
            // loads.
            iconHolder = BitmapFactory.decodeResource(getResources(), R.drawable.v4_default_icon);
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
            // Rows are recycled, so updateView and updateIcon must reset every field and listener
            // on each call, or a reused row would keep another app's data.
            if (convertView == null) {
                convertView = LayoutInflater.from(CloudOnekeyInstallAppActivity.this).inflate(R.layout.v4_onekey_app_item, null);
            }
            final AppInfo item = getItem(position);
            updateView(convertView, item);
            updateIcon(convertView, item);
            return convertView;
        }

        private void updateView(View convertView, final AppInfo app) {
            TextView appName = (TextView) convertView.findViewById(R.id.app_name);
            TextView appVersion = (TextView) convertView.findViewById(R.id.app_version);
            TextView appStatus = (TextView) convertView.findViewById(R.id.install_btn);
            appName.setText(app.getName());
            // Formats R.string.app_meta_info with the version and the size from
            // Devices.toLargeUnit once, then caches the text on the AppInfo so later scrolls reuse
            // it.
            if (app.getVersionAndSize() == null) {
                String size = Devices.toLargeUnit(app.getSize());
                app.setVersionAndSize(CloudOnekeyInstallAppActivity.this.getResources().getString(R.string.app_meta_info,
                        app.getAppVersion(), size));
                appVersion.setText(app.getVersionAndSize());
            } else {
                appVersion.setText(app.getVersionAndSize());
            }
            // The listener is bound again on every call because a recycled row may now show a
            // different app.
            appStatus.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    installApp(app);
                }
            });
        }

        private void installApp(AppInfo app) {
            File downloadFile = Devices.getDownloadFile(app.getPackageName());
            PackageManager packageManager = context.getPackageManager();
            // getPackageArchiveInfo returns null when the file is missing or cannot be parsed as
            // an APK; that case only shows a toast and installs nothing.
            PackageInfo packageInfo = packageManager.getPackageArchiveInfo(downloadFile.getPath(), PackageManager.GET_ACTIVITIES);
            if (packageInfo == null) {
                Toast.makeText(CloudOnekeyInstallAppActivity.this, R.string.app_installed_apk_invalid_fail, Toast.LENGTH_SHORT).show();
            } else {
                String appPackageName = packageInfo.packageName;
                // The version code goes to the installer as a decimal string, so 42 becomes "42".
                String version = String.valueOf(packageInfo.versionCode);
                AppInstaller normalAppInstaller = new LeSyncNormalAppInstaller(context);
                normalAppInstaller.installApp(downloadFile.getPath(), appPackageName, version);
                // Clearing the flag means the next onResume asks for the password again if
                // protection is on.
                ApplicationUtil.setPasswordPassed(false);
            }
        }

        private void updateIcon(View convertView, AppInfo item) {
            ImageView iconImage = (ImageView) convertView.findViewById(R.id.app_icon);
            AsyncImageLoader.getInstance(context).loadImage(item, iconImage, iconHolder);
        }

        /**
         * Installs run one after another through installApp, so each missing or invalid APK gives
         * its own toast and does not stop the rest.
         */
        public void installAllApp() {
            if (appInfo != null) {
                for(AppInfo app : appInfo) {
                    installApp(app);
                }
            }
        }
    }

    /**
     * Each show method makes exactly one of the four views visible; only the list state passes
     * true to showBottomLayout.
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
        // The posted check runs after onPause returns, when Utility.isTopApp reflects whether the
        // app is still in front; if it is not, the password must be entered again on return.
        Handler handler = new Handler();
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
    	// The password screen opens only when the flag is not set and protection is enabled;
    	// start_type 3 and request code 3 match the check in onActivityResult.
    	if(!ApplicationUtil.isPasswordPassed()){
    		if(PasswordProtectActivity.isPasswordProtected(this)){
    			Intent localIntent = new Intent(this, PasswordProtectActivity.class);
    			localIntent.putExtra("start_type", 3);
    			startActivityForResult(localIntent, 3);
    	    }
    	}
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// A result for request code 10 reloads the list whatever its result code.
    	if(requestCode == 10){
    		display();
    	}else if(requestCode == 3 && resultCode == Activity.RESULT_OK){
    		ApplicationUtil.setPasswordPassed(true);
    	}else{
        	super.onActivityResult(requestCode, resultCode, data);
    	}
    }
}
