/*
 * Shows a user settings screen in one of two layouts, picked in onResume from a stored login flag.
 * Logged out, it wires login and register buttons; logged in, it shows the stored user name and
 * login time and wires logout and change-password buttons. One click handler routes each button to
 * another activity or to a managed dialog built in onCreateDialog. Logout runs the server call on
 * a worker thread and posts the UI update through the Handler made in onCreate; the volatile flag
 * set in onDestroy stops that update once the activity is gone.
 */
package com.lenovo.leos.uss.pushsetting;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.uss.push.PsDeviceInfo;
import com.lenovo.leos.uss.push.PsPushUserData;
import com.lenovo.leos.uss.push.PsUserServerToolkitL;
import com.lenovo.lps.reaper.sdk.ReaperActivity;

import java.io.InputStreamReader;
import java.util.Calendar;

public class PsUserSettingActivity extends ReaperActivity implements View.OnClickListener {
    /**
     * Dialog ids for showDialog; onCreateDialog has cases only for DIALOG_LOGOUT and
     * DIALOG_REGISTERLEGAL, so the other ids go to the superclass.
     */
    private static final int DIALOG_LOGOUT = 1;
    private static final int DIALOG_UNBIND = 2;
    private static final int DIALOG_UNBINDFAILURE = 3;

    private static final int DIALOG_REGISTERLEGAL = 5;
    private static final int DIALOG_BINDLEGAL = 6;

    private int mStatus = 1; //1:logoff, 2:logon
    private int mBindStatus = 0;
    private Handler handler;
    /**
     * Written on the main thread in onDestroy and read from the logout worker thread and its
     * posted runnable; volatile makes the write visible across those threads.
     */
    private volatile boolean mDeadFlag = false;
    private String mErrorCode;
    private Button mBindedButton;
    private TextView mBindedState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.lenovouser_userinfo_text0);
        // Made on the main thread so runnables posted by the logout worker run there. No layout is
        // set here; onResume sets it each time.
        handler = new Handler();
    }

    private void createLogoffView() {
        Button loginButton = (Button)findViewById(R.id.loginButton4);
        loginButton.setOnClickListener(this);

        Button registerButton = (Button)findViewById(R.id.registerButton4);
        registerButton.setOnClickListener(this);

    }


    /**
     * Must run after onResume has set the logged-in layout, since every findViewById here looks up
     * views in that layout.
     */
    public void createLogonView() {
        TextView userNameText = (TextView)findViewById(R.id.userName5);
        String name = PsPushUserData.getValue(this, "LenovoUser", "UserName");
        userNameText.setText(name);

        TextView loginTimeText = (TextView)findViewById(R.id.userRegisterTime5);
        String time = PsPushUserData.getValue(this, "LenovoUser", "LoginTime");
        Calendar calendar = Calendar.getInstance();
        // The stored login time is parsed as epoch milliseconds; a missing or non-numeric value
        // makes Long.valueOf throw NumberFormatException.
        calendar.setTimeInMillis (Long.valueOf(time));

        String stime = DateFormat.getTimeFormat(this).format(calendar.getTime());
        String sdate = DateFormat.getDateFormat(this).format(calendar.getTime());
        loginTimeText.setText(sdate + " " + stime);



        Button logout = (Button)findViewById(R.id.logoutButton5);
        logout.setOnClickListener(this);

        Button change = (Button)findViewById(R.id.changepswButton5);
        change.setOnClickListener(this);

        String devicename = Settings.System.getString(getContentResolver(), "device_name");


    }

    /**
     * Matches v by identity against buttons of the current layout; the other layout's buttons are
     * absent, so findViewById returns null for them and they never match.
     */
    public void onClick(View v) {
        if (v == findViewById(R.id.registerButton4)) {
            showDialog(DIALOG_REGISTERLEGAL);
        }  else if (v == findViewById(R.id.loginButton4)) {
            Intent intent = new Intent(this, PsLoginActivity.class);
            startActivity(intent);
        } else if (v == findViewById(R.id.changepswButton5)) {
            Intent intent = new Intent(this, PsChangePasswdActivity.class);
            startActivity(intent);
        } else if (v == findViewById(R.id.logoutButton5)) {
            showDialog(DIALOG_LOGOUT);
        }

    }

    /**
     * Managed dialogs are created once per id and then reused by the framework, so the license
     * asset is read only the first time that dialog is shown.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dlg;
        switch (id) {
        case DIALOG_LOGOUT: {
            dlg = new AlertDialog.Builder(this).setTitle(R.string.lenovouser_userinfo_text16).setCancelable(true).setMessage(R.string.lenovouser_userinfo_text17).setPositiveButton(R.string.lenovouser_btn_ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialoginterface, int i) {
                    String msg = getResources().getString(R.string.lenovouser_userinfo_logouting);
                    final ProgressDialog progress = new ProgressDialog(PsUserSettingActivity.this);
                    progress.setMessage(msg);
                    progress.setTitle("");
                    progress.setIndeterminate(true);
                    progress.setCancelable(false);
                    progress.show();

                    final Toast toast = Toast.makeText(PsUserSettingActivity.this, "", Toast.LENGTH_LONG);
                    new Thread() {
                            @Override
                            public void run() {
                                PsUserServerToolkitL.logout(PsUserSettingActivity.this);
                                // The flag is checked again inside the runnable because the
                                // activity can be destroyed between posting and running.
                                if (!mDeadFlag) {
                                    handler.post(new Runnable(){
                                                public void run() {
                                                    if (mDeadFlag) {
                                                        return;
                                                    }
                                                    progress.dismiss();
                                                    // Finishing and starting a new instance of this
                                                    // activity makes the new instance's onResume re-read
                                                    // the stored login flag and pick its layout again.
                                                    finish();

                                                    Intent intent = new Intent(PsUserSettingActivity.this, PsUserSettingActivity.class);
                                                    startActivity(intent);

                                                    toast.setText(R.string.lenovouser_userinfo_logouts);
                                                    toast.show();

                                                }
                                            });
                                }
                            }
                        }.start();

                }

            }).setNegativeButton(R.string.lenovouser_btn_cancel, null).create();
            break;
        }

        case DIALOG_REGISTERLEGAL: {

            // The catch swallows any failure, so the dialog shows whatever text was read before
            // it, which is empty if the asset could not be opened.
            StringBuilder buf=null;
            try {
                buf = new StringBuilder(2048);
                char[] eula = new char[2048];
                int count;
                // The asset name ends with the device language: for a language code xx it opens
                // license1_xx.txt.
                InputStreamReader is = new InputStreamReader(getResources().getAssets().open("license1_" + PsDeviceInfo.getLanguage(getApplicationContext())+".txt"));
                while((count = is.read(eula)) >= 0) {
                    buf.append(eula, 0, count);
                }
                if(is != null) {
                    is.close();
                }
            } catch (Exception e) {

            }
            dlg = new AlertDialog.Builder(this).setTitle(R.string.lenovouser_userinfo_registerlegalt).setCancelable(true).setMessage(buf.toString()).setPositiveButton(R.string.lenovouser_btn_agree, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialoginterface, int i) {
                    Intent intent = new Intent(PsUserSettingActivity.this, PsRegisterActivity.class);
                    startActivity(intent);
                }
            }).setNegativeButton(R.string.lenovouser_btn_disagree, null).create();
            break;


        }

        default:
            dlg=super.onCreateDialog(id);
            break;
        }
        return dlg;
    }

    /**
     * Runs on every resume, so returning from the login or register screens rebuilds the view: a
     * null or "0" flag gives the logged-out layout, "1" the logged-in one, and a non-numeric value
     * throws.
     */
    protected void onResume() {

        String isLogin = PsPushUserData.getValue(this, "LenovoUser", "IsLogon");
        if ((isLogin != null) && (Integer.valueOf(isLogin) != 0)) {
            mStatus = 2;
            setContentView(R.layout.usr_psusersettinghaslogin);
            createLogonView();
        } else {
            mStatus = 1;
            setContentView(R.layout.usr_psusersettinglogin);
            createLogoffView();
        }

        super.onResume();
    }

    protected void onDestroy(){
        // Set before the superclass call so the logout worker and its runnable skip UI work from
        // now on.
        mDeadFlag = true;
        super.onDestroy();
    }
}
