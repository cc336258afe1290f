/*
 * Shows the apps backed up in the cloud, sorted into groups by how each one compares with what is
 * installed on the device, and lets the user pick some to restore. loadListData starts an async
 * recoveryCheck request and builds a cache of local apps keyed by package name. On success,
 * fillData checks each cloud entry against that cache and binds four groups to the expandable
 * list. executeOperation checks free space for the selected apps and hands them to the restore
 * screen. The cache is shared state: it is set to null when a package is added or an install
 * returns, so the next load rebuilds it.
 */
package com.lenovo.leos.cloud.sync.common.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.app.AppBackupService;
import com.lenovo.leos.cloud.sync.app.AsyncTaskExecuter;
import com.lenovo.leos.cloud.sync.app.IconDownloadManager;
import com.lenovo.leos.cloud.sync.app.Intents;
import com.lenovo.leos.cloud.sync.app.PackageChangeReceiver;
import com.lenovo.leos.cloud.sync.app.content.AppInfo;
import com.lenovo.leos.cloud.sync.app.content.CloudAppInfo;
import com.lenovo.leos.cloud.sync.app.content.LocalAppInfo;
import com.lenovo.leos.cloud.sync.app.content.SelectableAppInfo;
import com.lenovo.leos.cloud.sync.app.content.Status;
import com.lenovo.leos.cloud.sync.app.content.Version;
import com.lenovo.leos.cloud.sync.app.http.HttpAuthorizationException;
import com.lenovo.leos.cloud.sync.app.http.result.HttpResult;
import com.lenovo.leos.cloud.sync.app.http.result.RecoveryCheckResult;
import com.lenovo.leos.cloud.sync.app.utils.Devices;
import com.lenovo.leos.cloud.sync.app.utils.Installer;
import com.lenovo.leos.cloud.sync.app.utils.Lists;
import com.lenovo.leos.cloud.sync.common.view.ExpandableAppListAdapter;

import java.io.IOException;
import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class RegainAppActivity extends BaseAppListActivity implements Installer.InstallChangable, Observer {
    private TextView localSpace;
    private TextView sdSpace;
    private LinearLayout sdSpaceLinear;

    /**
     * Set through InstallChangable and told the outcome of an install whose result comes back with
     * request code 267.
     */
    private Installer.InstallListenner mInstallListenner;

    @Override
    public void setInstallListenner(Installer.InstallListenner listenner) {
        this.mInstallListenner = listenner;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // For request 267 the listener is told first, then the cache is dropped so reLoadListData
        // rebuilds the local app map and each entry's status reflects the new install.
        if (requestCode == 267) {
            if (mInstallListenner != null) {
                mInstallListenner.onInstalled(resultCode, data);
            }
            cache = null;
            reLoadListData();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void updateButtonText(Button button, int selectedNumber) {
        button.setText(getString(R.string.regain_app_button_text, selectedNumber));
    }

    @Override
    protected int getChildViewId() {
        return R.layout.regain_app_list;
    }

    @Override
    protected void executeOperation() {
        try {
            // Sums the sizes of all selected apps (3 MB and 5 MB need 8 MB) and checks the device
            // has room before going on. Each selected item is cast to CloudAppInfo, so the adapter
            // must hold only cloud entries. The finally re-enables the operation button on every
            // path, including the early return on an empty selection.
            List<SelectableAppInfo> datas = adapter.getSelectedData();
            if(datas == null || datas.size() <= 0) {
                return;
            }
            long requireSpace = 0;
            List<CloudAppInfo> list = Lists.newList();
            for (SelectableAppInfo data : datas) {
                requireSpace += data.getSize();
                list.add((CloudAppInfo) data);
            }
            if (!Devices.hasEnoughSpace(requireSpace)) {
                showReminderDialog(R.string.app_none_space, null);
            } else if(Installer.prepare(this)) {
                Intents.showRegainActivity(this, list);
            }
        } finally {
            setOperationEnabled(true);
        }
    }

    @Override
    protected void loadListData() {
        IconDownloadManager.clean();

        // The cloud check runs asynchronously: exetuce makes the network call and onUpdateUI
        // handles its result. The cache build below is synchronous and finishes on the calling
        // thread.
        AsyncTaskExecuter.execute(this, new AsyncTaskExecuter.AppExecute<RecoveryCheckResult>() {
            @Override
            protected RecoveryCheckResult newResult() {
                return new RecoveryCheckResult();
            }
            
            @Override
            protected void onUnauthorized(HttpResult result) {
                // Shows the login dialog before the base handling of an unauthorized reply.
                showAuthenticationDialog();
                super.onUnauthorized(result);
            }

            @Override
            protected void onUpdateUI(Context c, RecoveryCheckResult result) {
                // A successful result is bound and shown with view mode 0; any other result
                // switches to view mode 2.
                if (HttpResult.isSuccessful(result)) {
                    fillData(result);
                    setViewMode(0);
                } else {
                    setViewMode(2);
                }
            }

            @Override
            protected RecoveryCheckResult exetuce(AppBackupService service) throws IOException {
                return service.recoveryCheck();
            }
        });
        // Builds the package-name map only when it is absent, so a kept cache is reused across
        // reloads.
        if (cache == null) {
            List<SelectableAppInfo> locals = Devices.localAppList(getApplicationContext(), true);
            cache = new HashMap<String, LocalAppInfo>();
            for (SelectableAppInfo info : locals) {
                cache.put(info.getPackageName(), (LocalAppInfo) info);
            }
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        initSpaceView();
    }
    /**
     * Called from onResume so the free-space figures are refreshed each time the screen returns;
     * when external availability is null the SD row is hidden instead.
     */
    private void initSpaceView() {
        localSpace = (TextView) findViewById(R.id.app_local_space);
        sdSpace = (TextView) findViewById(R.id.app_sd_space);
        sdSpaceLinear = (LinearLayout) findViewById(R.id.sd_available_linear);
        Long rootAcailable = Devices.getDataAvailable();
        Long externalAcailable = Devices.getExternalAvailable();
        localSpace.setText(Devices.toLargeUnit(rootAcailable));
        if(externalAcailable == null) {
            sdSpaceLinear.setVisibility(View.GONE);
        } else {
            sdSpace.setText(Devices.toLargeUnit(externalAcailable));
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the cache and icon downloads and stops observing the package changes registered
        // in fillData.
        if(cache != null) {
            cache.clear();
        }
        IconDownloadManager.clean();
        PackageChangeReceiver.deleteObserver(this);
        super.onDestroy();
    }

    /**
     * Maps package name to installed app info; null means it must be rebuilt from the device app
     * list.
     */
    private Map<String, LocalAppInfo> cache;

    @Override
    protected void fillData(HttpResult result) {
        // Starts observing package changes once data has arrived.
        setOperationEnabled(true);
        PackageChangeReceiver.addObserver(this);
        List<AppInfo> baklist = ((RecoveryCheckResult) result).getBaklist();
        List<SelectableAppInfo> noinstall = Lists.newList();
        List<SelectableAppInfo> installed = Lists.newList();
        List<SelectableAppInfo> updatable = Lists.newList();
        List<SelectableAppInfo> uncompatibilities = Lists.newList();
        // Rebuilds the cache if it is null, which happens when a package change arrives between
        // the request and its reply.
        if (cache == null) {
            cache = new HashMap<String, LocalAppInfo>();
            for (SelectableAppInfo info : Devices.localAppList(getApplicationContext(), true)) {
                cache.put(info.getPackageName(), (LocalAppInfo) info);
            }
        }

        if (baklist != null && baklist.size() > 0) {
            for (AppInfo info : baklist) {
                CloudAppInfo app = (CloudAppInfo) info;
                String packageName = app.getPackageName();
                LocalAppInfo temp = cache.get(packageName);
                
                boolean isInstall = false;
                if (temp != null) {
                    isInstall = true;
                }

                // Prefers the latest cloud version and falls back to the entry's own version when
                // there is none.
                Version v = app.getLastVersion();
                if(v == null) {
                	v = app.getVersion();
                }
                Version matchV = null;
                // For an installed app, the cloud version is offered only if the local install
                // compares older. Otherwise the entry is given a version describing the local
                // install, with match 0 and its icon, and matchV stays null.
                if (isInstall) {
                	if (isNewerThanLastVersion(temp, v)) {
                		matchV = v;
                    } else {
                    	Version version = new Version();
                    	version.setMd5(temp.getChecksum());
                    	version.setSize(temp.getSize());
                    	version.setVersionCode(temp.getVersionCode());
                    	version.setVersionName(temp.getVersionName());
                    	version.setMatch(0);
                    	app.setIcon(temp.getIcon());
                    	app.setVersion(version);
                    }
                } else {
                	matchV = v;
                }
                
                boolean isHaveNew = false;
                boolean isDownload = false;
                // Devices.isDownload decides whether the offered version is already downloaded or
                // still has to be fetched.
                if(matchV != null) {
                	isDownload = Devices.isDownload(app, matchV);
                	app.setVersion(matchV);
                	isHaveNew = true;
                }
                // Entries start unselected and unselectable; only the NEW_VERSION branches below
                // make them selectable.
                app.setSelected(false);
                app.setSelectable(false);
                
                try {
                    // A newer, already downloaded version becomes NOT_INSTALL. A newer version not
                    // yet downloaded becomes NEW_VERSION. An installed app with nothing newer
                    // becomes INSTALLED. The last branch reads the match code of the entry's
                    // version: 2 or 0 give NEW_VERSION, and any other non-zero value gives
                    // NOT_COMPATIBLE.
                    if (isHaveNew) {
                        if (isDownload) {
                            app.setStatus(Status.NOT_INSTALL);
                            noinstall.add(app);
                        } else {
                            app.setSelectable(true);
                            app.setStatus(Status.NEW_VERSION);
                            updatable.add(app);
                        }
                    } else if (isInstall) {
                        app.setStatus(Status.INSTALLED);
                        installed.add(app);
                    } else {
                        Version avilable = app.getVersion();
                        if (avilable.getMatch() != 0) {
                            if (avilable.getMatch() == 2) {
                                app.setSelectable(true);
                                app.setStatus(Status.NEW_VERSION);
                                updatable.add(app);
                            } else {
                                app.setStatus(Status.NOT_COMPATIBLE);
                                uncompatibilities.add(app);
                            }
                        } else {
                            Log.d(packageName, "What?");
                            app.setSelectable(true);
                            app.setStatus(Status.NEW_VERSION);
                            updatable.add(app);
                        }
                    }
                } finally {
                    // In finally so every entry gets the select listener even if a status branch
                    // throws.
                    app.setAppSelectListener(this);
                }
            }
        }

        // The adapter is reused across reloads. init resets it before the four groups are added in
        // display order: updatable, not installed, installed, not compatible.
        if (adapter == null) {
            adapter = new ExpandableAppListAdapter(this);
        }
        adapter.init();

        // Every updatable entry starts selected, and selectAllApp receives their count so the
        // selection matches the list.
        for (SelectableAppInfo info : updatable) {
            info.setSelected(true);
            info.setSelectable(true);
        }
        adapter.addBindDataToList(updatable, R.string.app_is_update);
        adapter.addBindDataToList(noinstall, R.string.app_not_installed);
        adapter.addBindDataToList(installed, R.string.app_is_installed);
        adapter.addBindDataToList(uncompatibilities, R.string.app_not_compatible);

        lv_applist.setAdapter(adapter);
        selectAllApp(updatable.size());
        // Expands every group after binding so all entries are visible.
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            lv_applist.expandGroup(i);
        }      
    }

    /**
     * True only when compareTo returns exactly -1, meaning the local install orders before the
     * cloud version.
     */
    private boolean isNewerThanLastVersion(LocalAppInfo temp, Version v) {
    	return temp.compareTo(v) == -1;
    }

    /**
     * Called by PackageChangeReceiver with an array of action and package name; any other shape is
     * ignored. Each valid notice drops the cache. For an added or replaced package, the downloaded
     * apk for that package is deleted and the freed size is logged. Any exception from the file
     * handling is caught and ignored, so a notice never throws.
     */
    @Override
    public void update(Observable observable, Object data) {
        String[] params = (String[]) data;
        if (params != null && params.length == 2) {
            String action = params[0];
            cache = null;
			if (TextUtils.equals(Intent.ACTION_PACKAGE_ADDED, action)
					|| TextUtils.equals(Intent.ACTION_PACKAGE_REPLACED, action)) {
				// 删除数据
				try {
					File apk = Devices.getDownloadFile(params[1]);
					if (apk.exists() && apk.isFile()) {
						long length = apk.length();
						String absolutePath = apk.getPath().toLowerCase();
						absolutePath.startsWith(Environment.getDataDirectory()
								.getPath());
						boolean isInPhone = true;
						if (isInPhone) {
							boolean delete = apk.delete();
							if (delete) {
								Log.d("AUTO",
										"Recycled size: "
												+ Devices.toLargeUnit(length));
							}
						}
					}
				} catch (Exception e) {

				}
			}
        }
    }

    /**
     * A NOT_INSTALL entry already has its apk downloaded, so a click installs that file directly,
     * or shows a reminder if the file is gone. Other statuses use the base click handling.
     */
    @Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
    	boolean isHandled = true;
    	SelectableAppInfo selectedApp = adapter.getChild(groupPosition, childPosition);
    	if(selectedApp.getStatus() == Status.NOT_INSTALL) {
    		File apk = Devices.getDownloadFile(selectedApp.getPackageName());
    		if(apk.exists()) {
    			Installer.install(this, apk, true);
    		} else {
    			showReminderDialog(R.string.app_apk_not_found, null);
    		}
    	} else {
    		isHandled = super.onChildClick(parent, v, groupPosition, childPosition, id);
    	}
		return isHandled;
	}
    
	/**
	 * A long press on a row tagged with an AppInfo offers a delete choice that runs the cloud
	 * deletion in the background. A row without a tag returns false, so the press is not consumed.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
    	boolean result =true;
    	Object o = view.getTag();
    	if(o != null) {
    		final AppInfo refer = (AppInfo) o;
    		AlertDialog.Builder builder = new AlertDialog.Builder(this);
    		builder.setTitle(refer.getName())
    		.setItems(new String[] { getString(R.string.app_delete),  }, new DialogInterface.OnClickListener() {
    			@Override
    			public void onClick(DialogInterface dialog, int which) {
    				AsyncTaskExecuter.execute(RegainAppActivity.this, new CloudAppDeleteExecute(refer));
    				dialog.dismiss();
    			}
    		})
			.create().show();
    	} else {
    		result = false;
    	}
		return result;
	}
    /**
     * Deletes one backed-up app from the cloud. On success it shows a toast and reloads the list
     * so the entry disappears; on failure it only shows a toast. An unauthorized reply opens the
     * login dialog and skips the base handling.
     */
    public class CloudAppDeleteExecute extends AsyncTaskExecuter.AppDeleteExecute {

		public CloudAppDeleteExecute(AppInfo appInfo) {
			super(appInfo);
		}

		@Override
		protected void onUpdateUI(Context c, HttpResult result) {
			if(HttpResult.isSuccessful(result)) {
				toast(R.string.app_delete_ok, Toast.LENGTH_SHORT);
				reLoadListData();
			} else {
				toast(R.string.app_delete_error, Toast.LENGTH_SHORT);
			}
		}

		@Override
		protected void onUnauthorized(HttpResult result) {
			showAuthenticationDialog();
		}
    }
}
