/*
 * Listens for user-status broadcasts and works out which one of three status actions it should
 * accept from the set bean and whether the user APK is installed. When the action matches and the
 * status extra parses to 1, it asks the singleton manager to notify its logout listener.
 */
package com.lenovo.lsf.lenovoid.userauth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lenovo.lsf.lenovoid.utility.LenovoSetBean;
import com.lenovo.lsf.lenovoid.utility.ApkUtil;
import com.lenovo.lsf.lenovoid.utility.SetBeanUtil;
import com.lenovo.lsf.lenovoid.utility.LogUtil;

/**
 * BroadcastReceiver的子类，通过监听广播消息通知第三方APP用户的登录状态发生的变化
 */
public class UserAuthManager$LogoutReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent data) {
        // 获取配置好的bean
        LenovoSetBean setBean = SetBeanUtil.getSetBean(context);

        // 获取是否与平台通信的标记
        boolean isContectApk = true;
        // A null set bean leaves the flag true, so the receiver then expects one of the two
        // non-sdk actions.
        if (setBean != null) {
            isContectApk = setBean.is_contect_apk;
        }

        String InfoIds = "com.lenovo.lsf.sdk.LENOVOUSER_STATUS";

        if (isContectApk) {
            if (ApkUtil.isUserApkInstalled(context)) {
                InfoIds = "com.lenovo.lsf.user.LENOVOUSER_STATUS";
            } else {
                InfoIds = "android.intent.action.LENOVOUSER_STATUS";
            }
        }

        // Only the one expected action is handled; the other actions in the registered filter are
        // delivered but ignored.
        if (InfoIds.equals(data.getAction())) {
            int status;
            try {
                // A missing or non-numeric status extra throws NumberFormatException, and the
                // broadcast is dropped silently.
                status = Integer.parseInt(data.getStringExtra("status"));
            } catch (NumberFormatException e) {
                return;
            }
            LogUtil.info("UserAuthManager", status + "--state");
            if (status == 1) {
                UserAuthManager.getInstance().notifyLogoutFinish();
            }
        }
    }
}
