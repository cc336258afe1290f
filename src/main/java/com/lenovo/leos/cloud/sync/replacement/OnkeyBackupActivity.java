/*
 * Activity with two buttons that start an SD-card backup and restore through SDCardServiceImpl. It
 * acts as the backup's progress listener, which only logs each event. On API 23 and above, a
 * background LeRunnable collects the app's requested permissions that are not yet granted, at most
 * once per process. If any are missing, it stores them and posts a delayed message whose handler
 * asks the user for them; the results are only logged.
 */
package com.lenovo.leos.cloud.sync.replacement;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;

import com.lenovo.base.lib.ex.LeRunnable;
import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.replacement.provider.ResourceProvider;
import com.lenovo.leos.cloud.sync.replacement.provider.ResourceReceiver;
import com.lenovo.leos.cloud.sync.replacement.service.SDCardService;
import com.lenovo.leos.cloud.sync.replacement.service.impl.SDCardServiceImpl;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

public class OnkeyBackupActivity extends Activity implements ProgressListener, Handler.Callback {

    public static final String TAG = "OnkeyBackupActivity";

	/**
	 * Static, so the permission check runs once per process across all instances of this activity.
	 */
	public static boolean isCheckDangerousPermission=false;
	/**
	 * The message code and the request code share one value; one is compared with Message.what and
	 * the other with requestCode, so they never meet.
	 */
	private final int CHECK_DANGEROUS_PERMISSIONS=0xff;
	private final int REQUEST_DANGEROUS_PERMISSIONS=0xff;

    SDCardService sdCardService = new SDCardServiceImpl(this);
	/**
	 * Built during construction on the main thread, so handleMessage, and with it
	 * requestPermissions, runs on the main thread.
	 */
	Handler  handler = new Handler(this);
	/**
	 * Written by the background check and read in handleMessage, which is only posted after it is
	 * set.
	 */
	List<String> dangerousPermissions=null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onkey_backup);
		checkDangerousPermissions();
        Button button = (Button) findViewById(R.id.button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LogUtil.d(TAG, "startBackup");
                // The task types are passed as they stand; the provider returns the same two
                // package names for any key.
                int[] types = new int[] {0, 3};
                sdCardService.startBackupTask(types, OnkeyBackupActivity.this, new ResourceProvider<String[]>() {
                    @Override
                    public String[] get(String key) {
                        return new String[] {"com.lenovo.lsf", "com.lenovo.ue"};
                    }
                });
            }
        });

        Button restoreButton = (Button) findViewById(R.id.restore);
        restoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The receiver only logs each resource it gets; a FileNotFoundException from
                    // starting the restore is printed and nothing else happens.
                    sdCardService.startRestoreTask(OnkeyBackupActivity.this, new ResourceReceiver<String>(){
                        @Override
                        public void recive(String resource) {
                            LogUtil.d(TAG, "resource:" + resource);
                        }
                    });
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onStart(Bundle args) {
        LogUtil.d(TAG, "onStart");
    }

    @Override
    public void onProgress(long current, long total, Bundle args) {
        LogUtil.d(TAG, "onProgress------>current:" + current + "----->total:" + total);
    }

    @Override
    public void onSubProgress(long current, long total, Bundle args) {
        LogUtil.d(TAG, "onSubProgress");
    }

    @Override
    public void onFinish(Bundle args) {
        LogUtil.d(TAG, "onFinish");
    }
	
	private void checkDangerousPermissions(){
		// checkSelfPermission and requestPermissions exist only from API 23, so below that no
		// check is made.
		if(Build.VERSION.SDK_INT>=23) {
			if(isCheckDangerousPermission){
				LogUtil.d(TAG,"checkDangerousPermissions return");
				return;
			}
			LogUtil.d(TAG,"start checkDangerousPermissions");
			// Set before the thread starts, so a second onCreate in the same process returns early
			// even while the first check is still running.
			isCheckDangerousPermission=true;

			LeRunnable lr = new LeRunnable(() -> {
				try {
					PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS);
					if (packageInfo != null && packageInfo.requestedPermissions != null) {
						List<String> notGranted = new ArrayList<String>();
						for (String permission : packageInfo.requestedPermissions) {
							// Every requested permission is checked, but permissions granted at
							// install pass, so only the ones still denied are collected.
							if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
								notGranted.add(permission);
							}
						}
						if (notGranted.size() > 0) {
							dangerousPermissions = notGranted;
							LogUtil.d(TAG,"dangerousPermissions:"+notGranted.toString());

							// Any pending request message is removed first, so repeated checks
							// post only one request, sent after 1000 ms.
							handler.removeMessages(CHECK_DANGEROUS_PERMISSIONS);
							handler.sendEmptyMessageDelayed(CHECK_DANGEROUS_PERMISSIONS, 1000);
						}
					}else{
						LogUtil.d("butnet","checkDangerousPermissions packageinfo is null or permissions is null");
					}
				} catch (Exception e) {
					LogUtil.d("butnet","checkDangerousPermissions exception",e);
				}
			}, "CheckDangerousPermissions");
			lr.start(1);
		}
	}
	@Override
	public boolean handleMessage(Message msg){
		if(msg.what==CHECK_DANGEROUS_PERMISSIONS){
			String[] tmp = new String[dangerousPermissions.size()];
			requestPermissions(dangerousPermissions.toArray(tmp), REQUEST_DANGEROUS_PERMISSIONS);
		}
		// Returning false lets the Handler run its own handleMessage as well, which does nothing
		// by default.
		return false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if(requestCode==REQUEST_DANGEROUS_PERMISSIONS && permissions!=null) {
			int i=0;
			for(String permission:permissions){
				// grantResults is read in step with permissions, one index per permission name.
				LogUtil.d("butnet","onRequestPermissionsResult "+permission+" : "+grantResults[i++]);
			}
		}
	}

}
