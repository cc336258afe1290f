/*
 * Shows a notification message in a title-less dialog and finishes the activity whenever that
 * dialog goes away. onCreate reads the intent extras, parses an optional JSON string of update
 * details, then builds the dialog. The hasNewVersion extra chooses the positive button: with it,
 * the button reads download fields from the JSON and starts an APK download; without it, the
 * button stores a default item and opens the splash activity. The cancel paths and onDestroy clear
 * the notify-running flag kept by AppInitWork.
 */
package com.lenovo.leos.cloud.sync.common.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.Config;
import com.lenovo.leos.cloud.sync.common.auto.AppInitWork;
import com.lenovo.leos.cloud.sync.common.constants.AppConstants;
import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil;
import com.lenovo.leos.cloud.sync.common.util.SettingTools;
import com.lenovo.leos.cloud.sync.common.util.VersionUpdateUtil;

import java.net.URLDecoder;

import org.json.JSONObject;

public class NotifyAcitvity extends Activity {
    /**
     * Boolean extra; when true the positive button starts an update download instead of opening
     * the splash screen.
     */
    public static final String HASNEWVERSION = "hasNewVersion";
    /**
     * Extra holding a JSON string with the DownloadURL, Size, FileName, PackageId and ChannelKey
     * fields read by the download button.
     */
    public static final String VERSION_PARAM = "Version_param";
    
    private AlertDialog dialog;
    private Intent notify_Text_Intent = null;
    
    /**
     * Stays an empty object when the extra is missing or fails to parse, so the download button's
     * first getString then throws into its catch.
     */
    JSONObject updateVersionInfo = new JSONObject();
    
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.notifyabout);
        notify_Text_Intent = getIntent();
        if (notify_Text_Intent.getStringExtra(VERSION_PARAM) != null){
            String param = notify_Text_Intent.getStringExtra(VERSION_PARAM);
            try {
                updateVersionInfo = new JSONObject(param);
            } catch (Exception e) {
               e.printStackTrace();
            }
        }
        showDialog();
    }
    
    private void showDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
        .setTitle(R.string.notify_title)
        .setIcon(R.drawable.notify_icon_title)
        .setMessage(notify_Text_Intent.getStringExtra("notify_Text"))
        .setNegativeButton(R.string.cancel,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Dismissing fires the dismiss listener below, which finishes the
                        // activity; the flag reset and process kill match the cancel listener's
                        // cleanup.
                        dialog.dismiss();
                        AppInitWork.getInstance(NotifyAcitvity.this).setNotifyRuning(false);
                        ApplicationUtil.killBackgroudProcess(NotifyAcitvity.this);
                    }
                });
        
        if(notify_Text_Intent.getBooleanExtra(HASNEWVERSION, false)){
            builder.setPositiveButton(getString(R.string.update_download),  new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // JSONObject.getString throws when a key is absent, and Long.valueOf throws on
                    // a Size it cannot parse, including the empty default; either case lands in
                    // the catch, so no download starts and the update notification stays.
                    try{
                    String url = "";
                    String tmp = updateVersionInfo.getString("DownloadURL");
                    if (tmp != null && tmp.length() > 0) {
                        // Each non-empty value is URL-decoded with the platform default charset,
                        // for example a%2Fb.apk becomes a/b.apk; an empty value keeps the empty
                        // default.
                        url = URLDecoder.decode(tmp);
                    }
                    
                    String size = "";
                    tmp = updateVersionInfo.getString("Size");
                    if (tmp != null && tmp.length() > 0) {
                        size = URLDecoder.decode(tmp);
                    }

                    String apkName = "";
                    tmp = updateVersionInfo.getString("FileName");
                    if (tmp != null && tmp.length() > 0) {
                        apkName = URLDecoder.decode(tmp);
                    }

                    String packageId = "";
                    tmp = updateVersionInfo.getString("PackageId");
                    if (tmp != null && tmp.length() > 0) {
                        packageId = URLDecoder.decode(tmp);
                    }

                    String channelKey = "";
                    tmp = updateVersionInfo.getString("ChannelKey");
                    if (tmp != null && tmp.length() > 0) {
                        channelKey = URLDecoder.decode(tmp);
                    }

                    // Size must be a decimal count, e.g. "2048" gives 2048L; this app's own
                    // package name is passed as the package being updated.
                    VersionUpdateUtil.downloadUpdateApk(getApplicationContext(), url,
                            apkName, Long.valueOf(size), getApplicationContext().getPackageName(),
                            channelKey, packageId);
                    
                    NotificationManager nm = (NotificationManager) getSystemService
                    (Context.NOTIFICATION_SERVICE);
                    // Reached only if the download call returned without throwing; the AlertDialog
                    // closes itself after the click, and that dismiss finishes the activity.
                    nm.cancel(AppConstants.UPDATE_NOTIFICATION_ID);
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
            });
        }else {
            builder.setPositiveButton(getString(R.string.notify_activity_message1),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            String default_item = notify_Text_Intent
                                    .getStringExtra("DEFAULT_ITEM");
                            // The default item is written to settings before the splash activity
                            // is started.
                            SettingTools.saveString(getApplicationContext(),
                                    "DEFAULT_ITEM", default_item);
                            SettingTools.saveBoolean(NotifyAcitvity.this,
                                    "show_firstNotify", false);
                            Intent intentToMainActivity = new Intent(NotifyAcitvity.this,
                                    Config.sSPLASH_ACTIVITY);
                            startActivity(intentToMainActivity);
                            // The explicit dismiss finishes this activity through the dismiss
                            // listener, leaving the splash activity in front.
                            dialog.dismiss();
                        }
                    });
        }
        
        // Every key event other than back, whether down or up, dismisses the dialog and so
        // finishes the activity. Back is left to the dialog, which cancels it.
        // Returning false still lets the dialog handle the key itself.
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode != KeyEvent.KEYCODE_BACK) {
                    dialog.dismiss();
                }
                return false;
            }
        });
        dialog = builder.create();
        // Outside touches don't cancel the dialog, so it closes through a button, a key or back.
        dialog.setCanceledOnTouchOutside(false);
        // Button clicks, the key listener and onStop all end here, so the activity finishes
        // whenever its dialog goes away.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            
            @Override
            public void onDismiss(DialogInterface dialog) {
               NotifyAcitvity.this.finish();
            }
        });
        // Back cancels the dialog; unlike a plain dismiss, cancelling also clears the notify flag
        // and kills background processes, matching the cancel button.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            
            @Override
            public void onCancel(DialogInterface dialog) {
                NotifyAcitvity.this.finish();
                AppInitWork.getInstance(NotifyAcitvity.this).setNotifyRuning(false);
                ApplicationUtil.killBackgroudProcess(NotifyAcitvity.this);
            }
        });
        dialog.show();
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Any touch delivered to the activity window finishes it and is consumed by returning
        // true.
        try{
            finish();
        }catch(Exception e){
            e.printStackTrace();
        }
        return true;
    }
    @Override
    protected void onStop() {
        super.onStop();
        try{
            // Dismissing while stopping triggers the dismiss listener, so leaving the screen
            // finishes the activity; if dismissal throws, the catch finishes it directly.
            if(dialog != null && dialog.isShowing()){
                dialog.dismiss();
            }
        }catch(Exception e){
            e.printStackTrace();
            finish();
        }
    }
    @Override
	public void onDestroy() {
    	// Clears the flag on every destruction, covering exits such as the positive buttons that
    	// don't clear it themselves.
    	AppInitWork.getInstance(this).setNotifyRuning(false);
		super.onDestroy();
	}
}
