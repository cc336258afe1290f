/*
 * Checks runtime permissions and shows two kinds of reminder dialogs when one is missing. One
 * showPermissionTip overload only points the user to the system application settings list. The
 * other shows a CustomDialog whose confirm button asks PermissionM to check or request the given
 * permissions and passes the outcome to a RequestPermission callback. Both dialogs fill the same
 * permission_needed_tip template with the caller's short permission description, and both are
 * shown and closed through DialogUtil.
 */
package com.lenovo.leos.cloud.sync.common.util;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.lenovo.base.lib.permission.PermissionM;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.view.CustomDialog;

/**
 * 权限相关的帮助类
 */
public class PermissionUtil {

    private PermissionUtil(){};

    private static final String TAG = "PermissionUtil";

    /**
     * 判断是否已被授权
     */
    public static boolean checkPermissionGranted(Context context, String permission) {
        // ContextCompat returns either PERMISSION_GRANTED or PERMISSION_DENIED, so any result
        // other than granted yields false.
        return (ContextCompat.checkSelfPermission(context,permission) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * 显示提示框，引导用户到设置中开启权限
     * @param context 上下文信息
     * @param permissionMsg 权限简述
     */
    public static void showPermissionTip(final Context context,
            String permissionMsg) {
        DialogUtil.showTipDialog(context,
                context.getText(R.string.dialog_reminder),
                context.getString(R.string.permission_needed_tip, permissionMsg),
                context.getText(R.string.netsetting),
                context.getText(R.string.text_cancel),
                false, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only the positive (settings) button does anything here; the cancel button just
                // lets the dialog close.
                if (DialogInterface.BUTTON_POSITIVE == which) {
                    try {
                        // Opens the system list of installed applications, not this app's own
                        // detail page, so the user still has to find the app in that list.
                        Intent settingIntent = new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                        context.startActivity(settingIntent);
                    } catch (Exception e) {
                        // startActivity throws ActivityNotFoundException when no activity handles
                        // the settings action; the failure is only logged.
                        LogUtil.w(TAG, e);
                    }
                }
            }
        });
    }

    /**
     * 显示提示框,请用户授权相关权限
     */
    public static void showPermissionTip(final Context context, String permissionMsg, final RequestPermission requestPermission, String... permissions) {
        String dialogTitle = context.getResources().getString(R.string.dialog_reminder);
        String dialogContent = context.getResources().getString(R.string.permission_needed_tip, permissionMsg);
        String okBtnText = context.getResources().getString(R.string.v52_contact_permission_dialog_confirm);
        String cancelText = context.getResources().getString(R.string.text_cancel);
        final CustomDialog dialog = new CustomDialog(context);
        dialog.setTitle(dialogTitle);
        dialog.setMessage(dialogContent);
        dialog.setNegativeButton(cancelText,new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancelling closes the dialog without calling requestPermission, so callers get
                // no result on this path.
                DialogUtil.dismissDialog();
            }
        });
        dialog.setPositiveButton(okBtnText,new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Closes the reminder before PermissionM checks or requests the permissions passed
                // in the varargs.
                DialogUtil.dismissDialog();
                PermissionM.checkGranted_OrRequest(context, new PermissionM.PermissionCallBack() {
                        @Override
                        public void onGranted() {
                            requestPermission.grant(true);
                        }

                        @Override
                        public void onDenied() {
                            requestPermission.grant(false);
                        }
                    },
                    permissions);
            }
        });
        DialogUtil.showDialog(dialog);
        // Button text colors are set only after DialogUtil.showDialog has displayed the dialog.
        dialog.setBtnTextColor(Color.parseColor("#333333"),context.getResources().getColor(R.color.new_style_color));
    }

    /**
     * 权限申请结果回调接口
     */
    public interface RequestPermission {
        /**
         * Receives true from PermissionM's onGranted and false from onDenied; it is called only
         * after the confirm button is pressed.
         */
        void grant(boolean isGranted);
    }
}
