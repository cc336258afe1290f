/*
 * Shows a single notify dialog over a title-less activity and ties the activity's life to it. The
 * positive button flags the UI as running in LeSyncAppInitWork and starts Config.sSPLASH_ACTIVITY.
 * The negative button, any key press and onStop all end in a dismiss, and the dismiss listener
 * finishes the activity. onDestroy then calls ApplicationUtil.killBackgroudProcess with this
 * activity.
 */
package com.lenovo.leos.cloud.sync.settings.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.Config;
import com.lenovo.leos.cloud.sync.common.auto.LeSyncAppInitWork;
import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil;

import java.lang.reflect.Constructor;

@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
public class NotifyAcitvityV2 extends Activity {

    public static final String HASNEWVERSION = "hasNewVersion";
    public static final String VERSION_PARAM = "Version_param";
    /**
     * Held so that onStop can dismiss it; null until showDialog creates it.
     */
    private AlertDialog dialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.v4_notifyabout);
        showDialog();
    }

    private void showDialog() {
        AlertDialog.Builder builder = null;
        // On API 14 and later the Builder is made through reflection with the device-default light
        // dialog theme; any failure is printed and leaves builder null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            try {
                Constructor<AlertDialog.Builder> cons = AlertDialog.Builder.class.getConstructor(Context.class, int.class);
                builder = cons.newInstance(this, android.R.style.Theme_DeviceDefault_Light_Dialog);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Fallback to the plain one-argument builder when reflection failed or the API level is
        // lower.
        if (builder == null) {
            builder = new AlertDialog.Builder(this);
        }
        builder.setTitle(R.string.notify_title)
                .setIcon(R.drawable.v4_notify_icon_title)
                .setMessage(R.string.notify_dialog_msg)
                .setNegativeButton(R.string.notify_dialog_negative,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                finish();
                            }
                        })
                .setPositiveButton(R.string.notify_dialog_positive,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Flags the UI as running before launching the splash activity.
                                LeSyncAppInitWork.getInstance(getApplicationContext()).setUiRuning(true);
                                Intent intentToMainActivity = new Intent(NotifyAcitvityV2.this, Config.sSPLASH_ACTIVITY);
                                startActivity(intentToMainActivity);
                                // dismiss also fires the dismiss listener, which calls finish as
                                // well.
                                dialog.dismiss();
                                finish();
                            }
                        });

        // Every key event, down or up and any key code, dismisses the dialog; returning false
        // leaves the key for normal handling too.
        builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                dialog.dismiss();
                return false;
            }
        });

        dialog = builder.create();
        // Outside touches do not cancel the dialog, so only the buttons, keys or onStop close it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                // Every dismissal, whether from a button, a key or onStop, finishes the activity.
                finish();
            }
        });
        dialog.show();
    }

    @Override
    protected void onStop() {
        try {
            // Dismissing here finishes the activity through the dismiss listener, so leaving the
            // screen closes it.
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            // If dismiss throws, finish is called directly instead.
            e.printStackTrace();
            finish();
        }
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Runs before super.onDestroy.
        ApplicationUtil.killBackgroudProcess(this);
        super.onDestroy();
    }

}
