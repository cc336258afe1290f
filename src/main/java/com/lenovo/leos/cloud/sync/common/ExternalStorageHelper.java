/*
 * Obtains storage access along one of two paths, chosen when both the app's target SDK and the
 * device are at API 30 (R) or above: there it opens the all-files-access settings screen and reads
 * Environment.isExternalStorageManager; otherwise it requests the READ and WRITE external storage
 * runtime permissions. The host activity has to forward its onActivityResult and
 * onRequestPermissionsResult calls here, where the request code is matched, the result is passed
 * to Permissions.onRequestPermissionsResult and a local SECURITY_RESULT_ACTION broadcast is sent.
 * A one-shot InnerBroadcastReceiver turns that broadcast into onGrantPermission or onDenied on the
 * caller's IUserAction.
 */
package com.lenovo.leos.cloud.sync.common;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lenovo.leos.cloud.lcp.common.Permissions;
import com.lenovo.leos.cloud.lcp.common.R;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;

import java.lang.ref.WeakReference;

import zui.app.MessageDialog;

public class ExternalStorageHelper {

    /**
     * The broadcast carries a boolean extra "success" set to true only on a grant; a missing extra
     * is read as a denial.
     */
    public static final String SECURITY_RESULT_ACTION = "security_result_action_R";
    /**
     * Request codes that route results: this one for the runtime permission dialog,
     * REQUEST_MANAGER_EXTERNAL_STORAGE for the settings screen; they must stay distinct.
     */
    public static final int REQUEST_EXTERNAL_STORAGE = 273;

    public static final int REQUEST_MANAGER_EXTERNAL_STORAGE = 820;

    public static boolean checkTargetSDK(Context context) {
        return context.getApplicationInfo().targetSdkVersion >=
                Build.VERSION_CODES.R;
    }

    public interface IGrantPermission {
        void onGrantPermission();
    }

    public static void onRequestPermissionsResult(final Activity context, int requestCode, final IGrantPermission iGrantPermission) {
        onRequestPermissionsResult(context, requestCode, true, iGrantPermission);
    }

    /**
     * Ignores every other request code. The outcome is re-read with hasStoragePermissions instead
     * of taken from grant results, forwarded to Permissions, then reported to the callback or, on
     * denial, the activity is finished when finish is true, all before the broadcast goes out.
     */
    public static void onRequestPermissionsResult(final Activity context, int requestCode, boolean finish, final IGrantPermission iGrantPermission) {
        if (requestCode == REQUEST_EXTERNAL_STORAGE) {
            onRequestPermissionsResult(context, requestCode, context);
            LocalBroadcastManager instance = LocalBroadcastManager.getInstance(context);
            Intent intent = new Intent(SECURITY_RESULT_ACTION);
            if (hasStoragePermissions(context)) {
                intent.putExtra("success", true);
                if (iGrantPermission != null) {
                    iGrantPermission.onGrantPermission();
                }
            } else {
                LogUtil.e("ExternalStorageHelper", "disable ExternalStorageHelper onRequestPermissionsResult");
                if (finish) {
                    context.finish();
                }
            }
            // Sent on both outcomes, so a waiting InnerBroadcastReceiver always fires and
            // unregisters.
            instance.sendBroadcast(intent);
        }
    }

    private static void onRequestPermissionsResult(Activity context, int requestCode, Object... finishAttachedObject) {
        // Both entries mirror the combined check, so the two permissions are reported as granted
        // or denied together, never one each.
        int[] result = hasStoragePermissions(context) ? new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED}
                : new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
        Permissions.onRequestPermissionsResult(
                requestCode,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                result,
                finishAttachedObject);
    }

    public interface IUserAction extends IGrantPermission {
        void onDenied();

        void onCancel();
    }

    public static class SimpleUserAction implements IUserAction {

        @Override
        public void onGrantPermission() {

        }

        @Override
        public void onDenied() {

        }

        @Override
        public void onCancel() {

        }
    }

    public static void onActivityResult(final Activity context, int requestCode, final IGrantPermission iGrantPermission) {
        onActivityResult(context, requestCode, true, iGrantPermission);
    }

    public static void onActivityResult(final Activity context, int requestCode, boolean finish, final IGrantPermission iGrantPermission) {
        if (requestCode == REQUEST_MANAGER_EXTERNAL_STORAGE) {
            // For a matching code on an older target or device it returns without any callback or
            // broadcast. The result is forwarded to Permissions under REQUEST_EXTERNAL_STORAGE,
            // not the settings request code.
            if (checkTargetSDK(context) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                onRequestPermissionsResult(context, REQUEST_EXTERNAL_STORAGE, context);
                LocalBroadcastManager instance = LocalBroadcastManager.getInstance(context);
                Intent intent = new Intent(SECURITY_RESULT_ACTION);
                if (Environment.isExternalStorageManager()) {
                    intent.putExtra("success", true);
                    if (iGrantPermission != null) {
                        iGrantPermission.onGrantPermission();
                    }
                } else {
                    LogUtil.e("ExternalStorageHelper", "disable ExternalStorageHelper onActivityResult");
                    if (finish) {
                        context.finish();
                    }
                }
                instance.sendBroadcast(intent);
            }
        }
    }

    /**
     * Returns false, doing nothing, when access is already held; otherwise starts a request or
     * shows a warning and returns true. On the all-files path the OK button starts the request and
     * Cancel finishes the activity if finish is true; no receiver is registered here.
     */
    public static boolean storagePermissionWarningIfNeed(final Activity context, boolean finish) {
        if (hasStoragePermissions(context)) {
            return false;
        }

        if (checkTargetSDK(context) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            MessageDialog.Builder build = new MessageDialog.Builder(context);
            build.setTitle(R.string.external_storage_permission_warning_title);
            build.setMessage(R.string.external_storage_permission_warning);
            build.setMessageDialogType(0);
            build.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    requestStoragePermissions(context);
                }
            });
            build.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (finish) {
                        context.finish();
                    }
                }
            });
            build.create();
            build.show();
        } else {
            requestStoragePermissions(context);
        }
        return true;
    }

    public static boolean storagePermissionWarningIfNeed(final Activity context) {
        return storagePermissionWarningIfNeed(context, true);
    }

    /**
     * Example: on API 29, READ granted but WRITE denied gives false; on API 30 with a target of
     * 30, only the all-files-access state counts.
     */
    public static boolean hasStoragePermissions(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        if (checkTargetSDK(context) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return Environment.isExternalStorageManager();
        }

        return !(context.checkSelfPermission(
                Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED ||
                context.checkSelfPermission(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED);
    }


    /**
     * When access is already held, no broadcast is sent: only Permissions hears of the grant.
     * Otherwise the request is made with no IUserAction, so no receiver is registered.
     */
    public static void requestStoragePermissionsIfNeed(Activity context) {
        if (hasStoragePermissions(context)) {
            onRequestPermissionsResult(context, REQUEST_EXTERNAL_STORAGE, context);
        } else {
            requestStoragePermissions(context, null);
        }
    }

    /**
     * Here the already-held case calls onGrantPermission synchronously before returning, without
     * any broadcast.
     */
    public static void requestStoragePermissionsIfNeed(Activity context, IUserAction iUserAction) {
        if (hasStoragePermissions(context)) {
            if (iUserAction != null) {
                iUserAction.onGrantPermission();
            }
        } else {
            requestStoragePermissions(context, iUserAction);
        }
    }

    /**
     * The pre-M branch fires the callback and returns without registering a receiver or
     * requesting.
     */
    public static void requestStoragePermissions(Activity context, IUserAction iUserAction) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (iUserAction != null) {
                iUserAction.onGrantPermission();
            }
            return;
        }
        // Registered before the request starts so the result broadcast cannot be missed; each call
        // adds a new receiver, which removes itself after the first SECURITY_RESULT_ACTION
        // broadcast it gets, from any sender.
        if (iUserAction != null) {
            LocalBroadcastManager.getInstance(context).registerReceiver(
                    new InnerBroadcastReceiver(iUserAction),
                    new IntentFilter(SECURITY_RESULT_ACTION)
            );
        }
        requestStoragePermissions(context);
    }

    private static void requestStoragePermissions(Activity context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        if (checkTargetSDK(context) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                // The outcome comes back through onActivityResult with
                // REQUEST_MANAGER_EXTERNAL_STORAGE. If the settings screen cannot be started, the
                // exception is logged and a denial is broadcast.
                context.startActivityForResult(new Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION), REQUEST_MANAGER_EXTERNAL_STORAGE);
            } catch (Exception e) {
                LogUtil.e(e);
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent(SECURITY_RESULT_ACTION));
            }
        } else {
            // Check if we have read and write permission
            int readPermission = context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
            int writePermission = context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (readPermission == PackageManager.PERMISSION_GRANTED && writePermission == PackageManager.PERMISSION_GRANTED) {

            } else {// 请求存储权限
                // The answer arrives in the activity's onRequestPermissionsResult with
                // REQUEST_EXTERNAL_STORAGE, which has to be forwarded to the public method above
                // for the broadcast to be sent.
                context.requestPermissions(
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        REQUEST_EXTERNAL_STORAGE
                );
            }
        }
    }

    /**
     * Holds the callback through a WeakReference, so the receiver does not keep it alive; if it
     * has been collected the broadcast is dropped, but the receiver still unregisters.
     */
    private static class InnerBroadcastReceiver extends BroadcastReceiver {

        private WeakReference<IUserAction> iUserActionWeakReference;

        public InnerBroadcastReceiver(IUserAction iUserAction) {
            iUserActionWeakReference = new WeakReference<>(iUserAction);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (iUserActionWeakReference == null) {
                return;
            }
            IUserAction iUserAction = iUserActionWeakReference.get();
            if (iUserAction != null) {
                // A broadcast without the extra, as sent when the settings screen fails to start,
                // leads to onDenied.
                boolean success = intent.getBooleanExtra("success", false);
                if (success) {
                    iUserAction.onGrantPermission();
                } else {
                    iUserAction.onDenied();
                }
            }
            LocalBroadcastManager.getInstance(context).unregisterReceiver(this);
        }
    }
}
