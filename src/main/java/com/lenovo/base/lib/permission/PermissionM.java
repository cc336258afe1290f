package com.lenovo.base.lib.permission;

import android.Manifest;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorDescription;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lenovo.base.lib.LogHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runtime permission checks and requests. A request from an activity that implements
 * IPermissionActivity goes through that activity and its delegate; from any other context it goes
 * through PermissionMRequestActivity, whose answer comes back as a local broadcast.
 */
public final class PermissionM {
    private static final String TAG = "PermissionM";

    /** Sent by PermissionMRequestActivity with the extras "sucess" and "code". */
    public static final String SECURITY_RESULT_ACTION = "security_result_action";
    /** The account type of the system account whose presence means accounts are handled by it. */
    public static final String SYSTEM_ACCOUNT_TYPE = "com.lenovo.lsf.account";

    public static final String[] STORAGE_PERMISSIONS = {
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    public static final String[] CONTACTS_PERMISSIONS = {
            Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS, Manifest.permission.GET_ACCOUNTS};
    public static final String[] CALLLOG_PERMISSIONS = {
            Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG};
    public static final String[] SMS_PERMISSIONS = {
            Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS, Manifest.permission.SEND_SMS};

    private static final int ACTIVITY_REQUEST_CODE = 0x5e;
    private static final AtomicInteger sRequestCodes = new AtomicInteger(1);

    private PermissionM() {
    }

    public interface PermissionCallBack {
        void onGranted();

        void onDenied();
    }

    /** An activity that forwards its permission results to the delegate it holds. */
    public interface IPermissionActivity {
        PermissionActivityDelegate getPermissionDelegate();

        void setDelegate(PermissionActivityDelegate delegate);
    }

    /**
     * Waits for the answer to one request made through an IPermissionActivity and tells the
     * callback, then detaches itself from the activity.
     */
    public static class PermissionActivityDelegate {
        private final IPermissionActivity host;
        private final PermissionCallBack callBack;
        private final int requestCode;

        public PermissionActivityDelegate(IPermissionActivity host, PermissionCallBack callBack, int requestCode) {
            this.host = host;
            this.callBack = callBack;
            this.requestCode = requestCode;
        }

        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            if (requestCode != this.requestCode) {
                return;
            }
            detach();
            if (grantResults != null && grantResults.length > 0 && isAllGranted(grantResults)) {
                callBack.onGranted();
            } else {
                callBack.onDenied();
            }
        }

        /** The answer of the system account chooser: an account picked counts as granted. */
        public void onRequestAccountPermissionsResult(int requestCode, int resultCode) {
            detach();
            if (resultCode == Activity.RESULT_OK) {
                callBack.onGranted();
            } else {
                callBack.onDenied();
            }
        }

        private void detach() {
            if (host != null && host.getPermissionDelegate() == this) {
                host.setDelegate(null);
            }
        }
    }

    public static boolean containsPermission(String[] group, String permission) {
        if (group == null || permission == null) {
            return false;
        }
        for (String p : group) {
            if (permission.equals(p)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isGranted(Context context, String permission) {
        if (context == null || permission == null) {
            return false;
        }
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isAllGranted(Context context, String... permissions) {
        if (permissions == null) {
            return true;
        }
        for (String permission : permissions) {
            if (!isGranted(context, permission)) {
                return false;
            }
        }
        return true;
    }

    public static boolean isAllGranted(int[] grantResults) {
        if (grantResults == null) {
            return false;
        }
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Like isAllGranted, and also asks the app-ops service, which can refuse an operation whose
     * permission is granted.
     */
    public static boolean isAllGrantedEx(Context context, String... permissions) {
        if (!isAllGranted(context, permissions)) {
            return false;
        }
        if (permissions == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        if (appOps == null) {
            return true;
        }
        for (String permission : permissions) {
            String op = AppOpsManager.permissionToOp(permission);
            if (op == null) {
                continue;
            }
            int mode = appOps.checkOpNoThrow(op, Process.myUid(), context.getPackageName());
            if (mode == AppOpsManager.MODE_IGNORED || mode == AppOpsManager.MODE_ERRORED) {
                return false;
            }
        }
        return true;
    }

    /** The permissions of the list that are not granted (never null). */
    public static String[] getNoGranted(Context context, String[] permissions) {
        List<String> no = new ArrayList<String>();
        if (permissions != null) {
            for (String permission : permissions) {
                if (!isGranted(context, permission)) {
                    no.add(permission);
                }
            }
        }
        return no.toArray(new String[0]);
    }

    /**
     * True when the system account is on this device, so that accounts are asked for through
     * the system account chooser and synced through the account's sync adapter.
     */
    public static boolean isAccountSupport(Context context) {
        if (context == null) {
            return false;
        }
        AccountManager manager = AccountManager.get(context);
        AuthenticatorDescription[] types = manager.getAuthenticatorTypes();
        if (types != null) {
            for (AuthenticatorDescription type : types) {
                if (SYSTEM_ACCOUNT_TYPE.equals(type.type)) {
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean hasSecureSettingsPermission(Context context) {
        return isGranted(context, Manifest.permission.WRITE_SECURE_SETTINGS);
    }

    /** Either location permission is granted. */
    public static boolean locationPermissionGroupEnabled(Context context) {
        return isGranted(context, Manifest.permission.ACCESS_FINE_LOCATION)
                || isGranted(context, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * Calls onGranted at once when everything is granted; otherwise asks the user and calls
     * onGranted or onDenied with the answer.
     */
    public static void checkGranted_OrRequest(Context context, PermissionCallBack callBack, String... permissions) {
        if (callBack == null) {
            return;
        }
        if (isAllGrantedEx(context, permissions)) {
            callBack.onGranted();
            return;
        }
        if (context instanceof Activity && context instanceof IPermissionActivity) {
            requestThroughActivity((Activity) context, callBack, permissions);
        } else {
            requestThroughRequestActivity(context, callBack, permissions);
        }
    }

    /**
     * The same check, always asking through the given activity, which must implement
     * IPermissionActivity to hear the answer.
     */
    public static void act_checkGranted_OrRequest(Activity activity, PermissionCallBack callBack, String... permissions) {
        if (callBack == null) {
            return;
        }
        if (isAllGrantedEx(activity, permissions)) {
            callBack.onGranted();
            return;
        }
        if (activity instanceof IPermissionActivity) {
            requestThroughActivity(activity, callBack, permissions);
        } else {
            LogHelper.w(TAG, activity + " can not hear permission results");
            callBack.onDenied();
        }
    }

    private static void requestThroughActivity(Activity activity, PermissionCallBack callBack, String[] permissions) {
        IPermissionActivity host = (IPermissionActivity) activity;
        host.setDelegate(new PermissionActivityDelegate(host, callBack, ACTIVITY_REQUEST_CODE));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            activity.requestPermissions(permissions, ACTIVITY_REQUEST_CODE);
        } else {
            androidx.core.app.ActivityCompat.requestPermissions(activity, permissions, ACTIVITY_REQUEST_CODE);
        }
    }

    private static void requestThroughRequestActivity(Context context, final PermissionCallBack callBack, String[] permissions) {
        final Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        final int code = sRequestCodes.getAndIncrement();
        final LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);
        broadcasts.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                if (intent.getIntExtra("code", -1) != code) {
                    return;
                }
                broadcasts.unregisterReceiver(this);
                if (intent.getBooleanExtra("sucess", false)) {
                    callBack.onGranted();
                } else {
                    callBack.onDenied();
                }
            }
        }, new IntentFilter(SECURITY_RESULT_ACTION));
        Intent intent = new Intent(context, PermissionMRequestActivity.class);
        intent.putExtra("permissions", permissions);
        intent.putExtra("callBack", true);
        intent.putExtra("code", code);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
