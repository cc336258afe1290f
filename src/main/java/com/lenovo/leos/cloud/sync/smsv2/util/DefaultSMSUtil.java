/*
 * Checks whether this app is the default SMS app and whether it may write SMS, and sends the user
 * to a settings screen. Below API 19 writing is treated as always allowed. From API 19 on, being
 * the default SMS app counts as allowed, and otherwise SmsUtil.checkWriteSmsPermission decides.
 * openSettingToSetDefaultSMS raises a static flag that isSendDefaultSmsIntent reports once and
 * then clears, so the code handling the return can tell the settings screen was opened from here.
 */
package com.lenovo.leos.cloud.sync.smsv2.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.provider.Telephony;
import android.widget.Toast;

import com.lenovo.leos.cloud.lcp.common.util.ConcurrentExecutor;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsUtil;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;

public class DefaultSMSUtil {
    
    public static final int DEFAULT_SMS_TEMP_CODE = 5;
    public static final int DEFAULT_SMS_RESTORE_CODE = 6;
    
    /**
     * Shared by the whole process; set when the settings screen is opened and cleared by
     * isSendDefaultSmsIntent.
     */
    private static boolean sendDefaultSmsIntent = false;
    
    public static boolean isDefautSms(){
        boolean result = false;
        // Telephony.Sms.getDefaultSmsPackage exists only from API 19, so older devices always
        // report false here.
        if(Build.VERSION.SDK_INT >= 19){
            Context context = ContextUtil.getContext();
            String defaultSms = Telephony.Sms.getDefaultSmsPackage(context);
            if(defaultSms != null && defaultSms.equals(context.getPackageName())){
                result = true;
            }
        }
        return result; 
    }
    
    public static void restoreDefaultSMS(Activity context){
        // Acts only while this app is the default SMS app; it then shows the prompt and opens
        // settings with the restore request code.
        if(isDefautSms()){
            ToastUtil.showMessage(context, R.string.sms_permission_prompt2, Toast.LENGTH_LONG);
            openSettingToSetDefaultSMS(context, DEFAULT_SMS_RESTORE_CODE);
        }
    }
    
    @Deprecated
    public static boolean hasWriteSMSPermission(){
        return Build.VERSION.SDK_INT < 19 
                || isDefautSms() 
                ||SmsUtil.checkWriteSmsPermission();
    }
    
    /**
     * The callback runs on the calling thread in the first two branches but on an executor thread
     * in the third, so callers must not assume which thread it runs on.
     */
    public static void hasWriteSMSPermission(final Callback callback){
        if(Build.VERSION.SDK_INT < 19 ){
            callback.onCallback(true);
        }else{
            if(isDefautSms()){
                callback.onCallback(true);
            }else{
                // The permission check runs off the calling thread.
                ConcurrentExecutor.execute(new Runnable() {
                    public void run() {
                        boolean result = SmsUtil.checkWriteSmsPermission();
                        callback.onCallback(result);
                    }
                });
            }
        }
    }
    
    public interface Callback{
        void onCallback(boolean result);
    }
    
    public static void openSettingToSetDefaultSMS(Activity context, int requestCode){
        Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
        // The result comes back to the activity's onActivityResult with the given request code.
        context.startActivityForResult(intent, requestCode);
        sendDefaultSmsIntent = true;
    }
    
    public static void showDefaultSmsPrompt(Context context){
        ToastUtil.showMessage(context, R.string.sms_permission_prompt,Toast.LENGTH_LONG);
    }
    
    public static boolean isSendDefaultSmsIntent(){
        // Reports true only once per opening of the settings screen; a second call returns false
        // until openSettingToSetDefaultSMS runs again.
        if(sendDefaultSmsIntent){
            sendDefaultSmsIntent = false;
            return true;
        }
        return false;
    }
    
}
