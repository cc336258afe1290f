/*
 * Shows a four-digit PIN lock screen whose flow depends on the start type read from the launching
 * intent: set a new PIN, change it, or verify it when the app returns to the front. Keypad taps
 * build a digit buffer, and at four digits checkPassword runs 200 ms later on the UI thread. The
 * shared fields needConfirm and userCurrentPassword carry state between one entry and the next.
 * Each PIN is kept as the value ChecksumUtil.adler32 returns for its digits, stored locally under
 * the LOCAL_SOME_CODE setting and mirrored to the pwdconfig service. SavePasswordTask and
 * ClearPasswordTask do that network work off the UI thread. Static helpers sync the stored value
 * with the service, test whether a lock is set, and open or re-arm the verify screen as activities
 * enter and leave.
 */
package com.lenovo.leos.cloud.sync.settings.activity;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.lenovo.base.lib.TheApp;
import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.LenovoId;
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.util.DeviceUtil;
import com.lenovo.leos.cloud.lcp.common.util.LDSUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.wrap.LsfWrapper;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.Config;
import com.lenovo.leos.cloud.sync.common.activity.v4.BaseActivity;
import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil;
import com.lenovo.leos.cloud.sync.common.util.BizHttpUtil;
import com.lenovo.leos.cloud.sync.common.util.DialogUtil;
import com.lenovo.leos.cloud.sync.common.util.NetworksUtil;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.common.view.v3.SyncTaskWindow;
import com.lenovo.leos.cloud.sync.contact.util.ChecksumUtil;
import com.lenovo.leos.cloud.sync.smsv2.util.DefaultSMSUtil;
import com.lenovo.leos.cloud.sync.zuiguide.util.XUIUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance serves one PIN session; the start type is fixed in onCreateBody, while needConfirm,
 * userCurrentPassword and inputString change as entries are checked.
 */
@Deprecated
public class PasswordProtectActivityV5 extends BaseActivity implements OnClickListener {

    private static final String TAG = "PasswordProtectActivity";
    /**
     * Intent extra holding one of the TYPE_ values; when it is absent afterViewInitialized falls
     * back to TYPE_VERIFY.
     */
    public static final String START_TYPE = "start_type";
    /** 启动模式， 开始设定锁屏密码*/
    public static final int TYPE_START = 0;
    /**启动模式，关闭锁屏密码*/
    public static final int TYPE_STOP = TYPE_START + 1;
    /**启动模式，从主页进行点击修改安全锁密码*/
    public static final int TYPE_CHANGE = TYPE_STOP + 1;
    /**启动模式，app从后台切前台，需要验证安全锁密码*/
    public static final int TYPE_VERIFY = TYPE_CHANGE + 1;
    /**
     * Boolean extra set to true on the splash intent after the lock has been cleared and the user
     * logged out.
     */
    public static final String FROM_CLEAR_SAFE_LOOK = "FROM_CLEAR_SAFE_LOOK";

    /**
     * True once a candidate new PIN has been taken and the next four digits must repeat it; reset
     * to false on a mismatch so the next entry starts a fresh candidate.
     */
    private boolean needConfirm = false;
    private TextView messageTextView;
    private List<ImageView> passwordHints;
    private int currentStartType;

    /**
     * Digits typed so far, never longer than four after onClick runs; inputAgain empties it.
     */
    private StringBuilder inputString = new StringBuilder();
    private Activity mContext = this;
    /**
     * Starts as the stored checksum, or null when no lock is set. In the set and change flows it
     * is replaced by the candidate new PIN's checksum, and in the change flow null means the old
     * PIN has already been accepted.
     */
    private String userCurrentPassword;

    @Override
    protected void onCreateBody(Bundle savedInstanceState) {
        // Hides the sync task window while the lock is on screen; onPause makes it visible again.
        SyncTaskWindow.setSyncTaskWindowVisible(this, false);
        setContentView(R.layout.v5_password_protect_layout);

        setWhiteHeader();
        setTitle(R.string.safe_lock);
        // initView must run before afterViewInitialized, which writes to messageTextView, and
        // initTopView must run after it because it reads currentStartType.
        initView();
        setListeners();
        afterViewInitialized();
        this.setIgnorePasswordVerify(true);

        initTopView();
    }

    private void initTopView(){
        // The clear-password button appears only in verify mode; confirming its dialog runs
        // ClearPasswordTask, which wipes the cloud PIN and logs the user out.
        if(TYPE_VERIFY == currentStartType){
            View view = findViewById(R.id.clear_pwd);
            view.setVisibility(View.VISIBLE);
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    DialogUtil.showTipDialog(PasswordProtectActivityV5.this,
                            getString(R.string.cloud_space_not_enough),
                            getString(R.string.safe_lock_clear_tip),
                            getString(R.string.exit_dialog_continue),
                            getString(R.string.cancel), false,
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (DialogInterface.BUTTON_POSITIVE == which) {
                                        new ClearPasswordTask().execute();
                                    } else {
                                        DialogUtil.dismissDialog();
                                    }
                                }
                            });
                }
            });
        }
    }

    protected void onResume() {
        XUIUtil.setNavbarColor(this);
        SyncTaskWindow.setSyncTaskWindowVisible(this, false);
        super.onResume();
    }

    /* init views */
    private void afterViewInitialized() {
        // A missing extra defaults to verify mode, the most restrictive flow.
        currentStartType = this.getIntent().getIntExtra(START_TYPE, TYPE_VERIFY);
        // Null here when no lock is set; verifyPassword then never matches, because equals(null)
        // is false.
        userCurrentPassword = SettingTools.readString("LOCAL_SOME_CODE", null);

        switch (currentStartType) {
            case TYPE_CHANGE:
                messageTextView.setText(R.string.safe_lock_input_old);
                setTitle(R.string.safe_lock_change);
                break;
            case TYPE_START:
                messageTextView.setText(R.string.safe_lock_input_new);
                setTitle(R.string.safe_lock_start);
                break;
            case TYPE_VERIFY:
                // Verify mode hides the back arrow, and the top-left listener ignores taps in this
                // mode, so the screen can only be left by a correct PIN, the clear button or the
                // home jump in onBackPressed.
                hideLeftArrows();
                break;
            default:
                break;
        }
    }

    private void setListeners() {
        this.setOnClickTopLeftlistener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (currentStartType!=TYPE_VERIFY) {
                    finish();
                }
            }
        });
    }

    /**
     * Checks by hashing the input the same way as encodePassword and comparing it with whatever
     * userCurrentPassword holds at that moment, which may be the stored PIN or a candidate new
     * one.
     */
    private boolean verifyPassword(String inputString) {
        return ChecksumUtil.adler32(inputString.getBytes()).equals(userCurrentPassword);
    }

    /**
     * Resets the buffer and all four hint dots before showing the new prompt, so the next four
     * taps form a fresh entry.
     */
    private void inputAgain(int resouceId) {
        inputString.setLength(0);
        changePasswordHints(0);
        messageTextView.setText(resouceId);
    }

    private String encodePassword(String inputString) {
        return ChecksumUtil.adler32(inputString.getBytes());
    }

    /**
     * Change flow trace: with stored checksum X, entering the old PIN 1234 that matches X sets
     * userCurrentPassword to null and asks for a new PIN. Entering 5678 stores its checksum and
     * sets needConfirm. Entering 5678 again matches and starts SavePasswordTask, while entering
     * 5679 instead resets to the new-PIN step.
     */
    private void checkPassword(String inputString) {
        switch (currentStartType) {
            case TYPE_CHANGE:
                if (userCurrentPassword == null || needConfirm) {
                    if (!needConfirm) {
                        needConfirm = true;
                        userCurrentPassword = encodePassword(inputString);// 此处应该避免出错，不应该保存用户真实密码
                        inputAgain(R.string.safe_lock_input_again);
                    } else if (!verifyPassword(inputString)) {
                        // Going back to null keeps the flow on the new-PIN step, not the old-PIN
                        // check, because the old PIN was already accepted.
                        userCurrentPassword = null;
                        needConfirm = false;
                        inputAgain(R.string.safe_lock_input_error);
                    } else {
                        new SavePasswordTask().execute(userCurrentPassword);
                    }
                } else if (verifyPassword(inputString)) {
                    userCurrentPassword = null;
                    inputAgain(R.string.safe_lock_input_new);
                } else {
                    inputAgain(R.string.safe_lock_input_error);
                }
                break;
            case TYPE_START:
                if (needConfirm){
                    if (verifyPassword(inputString)) {
                        new SavePasswordTask().execute(userCurrentPassword);
                    } else {
                        // userCurrentPassword keeps the rejected candidate, but with needConfirm
                        // false the next entry overwrites it as a fresh candidate.
                        needConfirm = false;
                        inputAgain(R.string.safe_lock_input_error);
                    }
                }else{
                    userCurrentPassword = encodePassword(inputString);
                    needConfirm = true;
                    inputAgain(R.string.safe_lock_input_again);
                }
                break;
            case TYPE_VERIFY:
                checkPasswordAndReturn(inputString);
                break;
            case TYPE_STOP:
                if (verifyPassword(inputString)) {

                } else {
                    inputAgain(R.string.safe_lock_input_error);
                }
                break;
            default:
                break;
        }
    }

    /**
     * On success sets the app-wide passed flag, so v5SecurityLockEnter will not reopen this screen
     * until v5SecurityLockLeave clears the flag.
     */
    private void checkPasswordAndReturn(String inputString) {
        if (verifyPassword(inputString)) {
            ApplicationUtil.setPasswordPassed(true);
            finish();
        } else {
            needConfirm = false;
            inputAgain(R.string.safe_lock_input_error);
        }
    }

    /**
     * Fills the first length dots and empties the rest; for example, length 2 fills dots 1 and 2
     * and empties dots 3 and 4.
     */
    private synchronized void changePasswordHints(int length) {
        for (int i = 0; i < passwordHints.size(); i++) {
            ImageView imageView = passwordHints.get(i);
            if (i < length) {
                imageView.setImageResource(R.drawable.v5_password_hint_input);
            } else {
                imageView.setImageResource(R.drawable.v5_password_hint_no_input);
            }
        }
    }

    /* cache views */
    private void initView() {
        messageTextView = (TextView) findViewById(R.id.message_text_view);

        // The order of this list is the order in which changePasswordHints fills the dots.
        passwordHints = new ArrayList<ImageView>();
        passwordHints.add((ImageView) findViewById(R.id.password_hint_1));
        passwordHints.add((ImageView) findViewById(R.id.password_hint_2));
        passwordHints.add((ImageView) findViewById(R.id.password_hint_3));
        passwordHints.add((ImageView) findViewById(R.id.password_hint_4));

        // All ten digits plus the delete and cancel keys go to this activity's onClick.
        findViewById(R.id.number_0).setOnClickListener(this);
        findViewById(R.id.number_1).setOnClickListener(this);
        findViewById(R.id.number_2).setOnClickListener(this);
        findViewById(R.id.number_3).setOnClickListener(this);
        findViewById(R.id.number_4).setOnClickListener(this);
        findViewById(R.id.number_5).setOnClickListener(this);
        findViewById(R.id.number_6).setOnClickListener(this);
        findViewById(R.id.number_7).setOnClickListener(this);
        findViewById(R.id.number_8).setOnClickListener(this);
        findViewById(R.id.number_9).setOnClickListener(this);
        findViewById(R.id.img_delete).setOnClickListener(this);
        findViewById(R.id.number_cancle).setOnClickListener(this);
    }

    /**
     * In verify mode Back opens the home screen instead of closing the lock, so the app cannot be
     * reached without the PIN; any exception from starting the launcher is only logged.
     */
    @Override
    public void onBackPressed() {
        try{
            if(currentStartType == TYPE_VERIFY){
                //直接跳到桌面
                Intent i= new Intent(Intent.ACTION_MAIN);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK );
                i.addCategory(Intent.CATEGORY_HOME);
                startActivity(i);
            }else {
                super.onBackPressed();
            }
        }catch (Exception e){
            LogUtil.e(e);
        }
    }

    /**
     * True only when a user is logged in and a non-empty PIN checksum is stored locally.
     */
    public static boolean isPasswordProtected(Context context) {
        boolean ret;
        if (LsfWrapper.isUserLogin(context)) {
            String password = SettingTools.readString("LOCAL_SOME_CODE", null);
            ret =!TextUtils.isEmpty(password);
        } else {
            ret = false;
        }
        return ret;
    }

    @Override
    protected void onPause() {
        SyncTaskWindow.setSyncTaskWindowVisible(this,true);
        hideSoftInputKeys();
        super.onPause();
    }

    private void hideSoftInputKeys(){
        Window window = getWindow();
        if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
    }

    /**
     * Builds the request target for the given path from the app config server and the account id
     * held by LcpConfigHub.
     */
    public static BizURIRoller getURIRoller(String path) {
        LcpConfigHub configHub = LcpConfigHub.init();
        LenovoId lenovoId = configHub.getLenovoId();
        return new BizURIRoller(LDSUtil.getAppConfigServer(), path, lenovoId, "sync-service.example");
    }

    /**
     * When nobody is logged in, this only drops the local copy. Otherwise it uploads the key and
     * updates local storage only after the service returns result 0, so a failed upload throws and
     * leaves the local value unchanged. An empty key removes the local value.
     */
    public static void saveSafeLockPassword(Context context, String key) throws JSONException, IOException {
        if(!LsfWrapper.isUserLogin(context)){
            SettingTools.remove("LOCAL_SOME_CODE");
            return;
        }

        BizURIRoller uriRoller = PasswordProtectActivityV5.getURIRoller("v1/pwdconfig");
        JSONObject params = new JSONObject();
        params.put("deviceid", DeviceUtil.getDeviceId());
        params.put("op", "put");
        params.put("key", key);

        // A response that is not JSON, or that has no result field, throws JSONException to the
        // caller.
        String response = BizHttpUtil.postForText(false, uriRoller, params.toString());
        if (new JSONObject(response).getInt("result") != 0) {
            throw new IOException("save password result not ok");
        }

        if(!TextUtils.isEmpty(key)){
            LogUtil.i(TAG, LsfWrapper.getUserName() + ", save Password");
            SettingTools.saveString("LOCAL_SOME_CODE", key);
        }else{
            LogUtil.i(TAG, LsfWrapper.getUserName() + ", remove Password");
            SettingTools.remove("LOCAL_SOME_CODE");
        }
    }

    /**
     * Copies the service's PIN checksum into local storage, removing the local value when the
     * service has none. Any exception is logged and leaves the local value as it was.
     */
    public static void querySafeLockPassword(Context context) {
        try {
            if (!LsfWrapper.isUserLogin(context)) {
                SettingTools.remove("LOCAL_SOME_CODE");
                return;
            }

            BizURIRoller uriRoller = getURIRoller("v1/pwdconfig");
            JSONObject json = new JSONObject();
            json.put("op", "get");

            String response = BizHttpUtil.postForText(false, uriRoller, json.toString());
            json = new JSONObject(response);
            // Falls back to null when the key field is absent, so the empty check below treats
            // missing and empty alike.
            String password = json.optString("key", null);
            if(!TextUtils.isEmpty(password)) {
                LogUtil.i(TAG, LsfWrapper.getUserName() + ", querySafeLockPassword");
                SettingTools.saveString("LOCAL_SOME_CODE", password);
            }else{
                SettingTools.remove("LOCAL_SOME_CODE");
            }
        }catch (Exception e){
            LogUtil.e(e);
        }
    }

    @Override
    public void onClick(View v) {
        // Digits append to the buffer, delete drops the last digit, and cancel clears the buffer;
        // each does nothing extra on an empty buffer.
        switch (v.getId()) {
            case R.id.number_0:
                inputString.append("0");
                break;
            case R.id.number_1:
                inputString.append("1");
                break;
            case R.id.number_2:
                inputString.append("2");
                break;
            case R.id.number_3:
                inputString.append("3");
                break;
            case R.id.number_4:
                inputString.append("4");
                break;
            case R.id.number_5:
                inputString.append("5");
                break;
            case R.id.number_6:
                inputString.append("6");
                break;
            case R.id.number_7:
                inputString.append("7");
                break;
            case R.id.number_8:
                inputString.append("8");
                break;
            case R.id.number_9:
                inputString.append("9");
                break;
            case R.id.img_delete:
                if (inputString.length() != 0) {
                    inputString.delete(inputString.length() - 1,
                            inputString.length());
                }
                break;
            case R.id.number_cancle:
                if (inputString.length() != 0) {
                    inputString.delete(0, inputString.length());
                }
                break;
            default:
                break;
        }
        // A fifth digit, for example one tapped during the 200 ms wait, is dropped at once, so the
        // buffer never exceeds four digits.
        if (inputString.length() > 4) {
            inputString.delete(inputString.length() - 1, inputString.length());
        } else {
            changePasswordHints(inputString.length());
            if (inputString.length() == 4) {
                // The delay lets the fourth dot show before the check runs. The runnable reads
                // inputString when it runs, not when it is scheduled.
                ThreadUtil.runOnUiThread(200L, new Runnable() {

                    @Override
                    public void run() {
                        checkPassword(inputString.toString());
                    }
                });
            }
        }
    }

    /**
     * Takes the already-hashed PIN as its only argument and uploads it through
     * saveSafeLockPassword; saveToCloudSuccess carries the outcome from the background thread to
     * onPostExecute.
     */
    private class SavePasswordTask extends AsyncTask<String, Void, Void> {

        private String encodedPassword;
        private boolean saveToCloudSuccess = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            int resId = currentStartType==TYPE_STOP? R.string.safe_lock_closing:R.string.safe_lock_saving_to_cloud;
            DialogUtil.showProgressDialog(mContext, null, getString(resId), null, null, true);
            saveToCloudSuccess = false;
        }

        @Override
        protected void onPostExecute(Void params) {
            super.onPostExecute(params);
            // On success the user counts as verified and the screen closes. On failure a network
            // dialog opens: its positive button opens network settings and leaves this screen
            // open, and the other button closes it without saving.
            if(saveToCloudSuccess){
                DialogUtil.dismissDialog();
                ApplicationUtil.setPasswordPassed(true);
                PasswordProtectActivityV5.this.finish();
            }else{
                DialogUtil.showTipDialog(mContext, mContext.getString(R.string.net_title), mContext.getString(R.string.net_not_connect), mContext.getString(R.string.photo_dialog_setting_net), mContext.getString(R.string.cancel), false, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dlg, int which) {
                        if(which == DialogInterface.BUTTON_POSITIVE) {
                            NetworksUtil.opentNetworkSettingActivity(mContext);
                        }else{
                            finish();
                        }
                    }
                });
            }
        }

        @Override
        protected Void doInBackground(String... params) {
            encodedPassword = params[0];
            try{
                LogUtil.i(TAG, "#####User create password");
                // save password to cloud
                saveSafeLockPassword(mContext, encodedPassword);
                // Reached only when saveSafeLockPassword throws nothing, meaning the service
                // returned result 0.
                saveToCloudSuccess = true;
            }catch(Exception e){
                LogUtil.e(e);
            }
            return null;
        }
    }

    /**
     * Sends a put with an empty key to the pwdconfig service and returns true only for result 0;
     * any exception is logged and gives false.
     */
    private boolean clearPassword(Context context) {
        try {
            BizURIRoller uriRoller = getURIRoller("v1/pwdconfig");
            JSONObject params = new JSONObject();
            params.put("deviceid", DeviceUtil.getDeviceId());
            params.put("op", "put");
            params.put("key", "");

            String response = BizHttpUtil.postForText(false, uriRoller, params.toString());
            return (new JSONObject(response).getInt("result") == 0);
        } catch (Exception e) {
            LogUtil.w(e);
        }
        return false;
    }

    private class ClearPasswordTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Closes the confirm dialog before the progress dialog replaces it.
            DialogUtil.dismissDialog();
            DialogUtil.showProgressDialog(mContext, null, getString(R.string.safe_lock_out), null, null, true);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Context context = getApplicationContext();
            boolean hasClear =  clearPassword(context);
            // Logout runs only after the cloud clear succeeds, so the result is false if either
            // step fails.
            if (hasClear == true) {
                hasClear = LsfWrapper.logout();
            }
            return hasClear;
        }

        @Override
        protected void onPostExecute(Boolean result){
            super.onPostExecute(result);
            DialogUtil.dismissDialog();
            // On success the local PIN is dropped and the splash screen opens with the clear flag.
            // On failure a retry dialog opens whose positive button starts a new
            // ClearPasswordTask.
            if (result) {
                SettingTools.remove("LOCAL_SOME_CODE");
                Intent intent = new Intent(PasswordProtectActivityV5.this, Config.sSPLASH_ACTIVITY);
                intent.putExtra(FROM_CLEAR_SAFE_LOOK, true);
                startActivity(intent);
                finish();
            } else {
                DialogUtil.showTipDialog(
                        PasswordProtectActivityV5.this,
                        getString(R.string.cloud_space_not_enough),
                        getString(R.string.net_not_connect),
                        getString(R.string.safe_lock_clear),
                        getString(R.string.cancel),
                        false,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (DialogInterface.BUTTON_POSITIVE == which) {
                                    new ClearPasswordTask().execute();
                                } else {
                                    DialogUtil.dismissDialog();
                                }
                            }
                        });
            }
        }
    }

    /**
     * Opens the verify screen when a lock is set and the user has not yet passed it since the flag
     * was last cleared.
     */
    public static void v5SecurityLockEnter(Activity activity) {
        if(activity!=null) {
            if (!ApplicationUtil.isPasswordPassed()&&isPasswordProtected(activity)) {
                Intent intent = new Intent(activity, PasswordProtectActivityV5.class);
                intent.putExtra(START_TYPE, PasswordProtectActivityV5.TYPE_VERIFY);
                activity.startActivity(intent);
            }
        }
    }

    public static void v5SecurityLockLeave(final Activity activity) {
        if(activity != null) {
            // delay to set passwordPassed false, that the activity can get the false value from left activity
            TheApp.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    // The flag is cleared only when the app is no longer on top and no default SMS
                    // intent is being sent, so the next v5SecurityLockEnter asks for the PIN
                    // again.
                    if (!Utility.isTopApp(activity) && !DefaultSMSUtil.isSendDefaultSmsIntent()) {
                        ApplicationUtil.setPasswordPassed(false);
                    }
                }
            });
        }
    }
}
