/*
 * Runs a runtime permission request on behalf of a caller. The permissions, a callback flag and a
 * code arrive as Intent extras, and the request is made at creation. The outcome is posted as a
 * local broadcast before the activity finishes. When some permissions stay denied, it builds a
 * message grouping them by kind and opens the app's system settings page; on return, onResume
 * re-reads the grant state. It also keeps a delegate across configuration changes and passes
 * account results to it.
 */
package com.lenovo.base.lib.permission;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lenovo.base.lib.LogHelper;
import com.lenovo.base.lib.R;
import com.lenovo.base.lib.util.StandardDialogBuilder;

import java.util.HashMap;
import java.util.Map;

public class PermissionMRequestActivity  extends AppCompatActivity implements PermissionM.IPermissionActivity {

    private static final String TAG = "PermissionMRequestActivity";

    /**
     * Set only when some permissions remain denied after the request. Its presence is what makes
     * onPause and onResume treat the return from settings as a point to re-check grants.
     */
    Dialog dialog = null;

    /**
     * Static cache of the app label, shared by all instances and filled on the first successful
     * lookup.
     */
    private static String appName;
    private static final String APP_DETAILS_PACKAGE_NAME = "com.android.settings";
    private static final String APP_DETAILS_CLASS_NAME = "com.android.settings.InstalledAppDetails";
    private static final String APP_PKG_NAME_21 = "com.android.settings.ApplicationPkgName";
    private static final String APP_PKG_NAME_22 = "pkg";
    private static final String SCHEME = "package";

    String[] permissions;
    boolean callBack;
    boolean clickSetting;
    int code;
    /**
     * Request code for a hint screen started from outside this class. A RESULT_OK for it makes the
     * next onResume report the current grant state.
     */
    static final int LenovoHintCode = 1234;

    PermissionM.PermissionActivityDelegate delegate;

    boolean isLenovoHint = false;

    /**
     * Records that the activity paused while a dialog existed, which happens when the settings
     * page opens; onResume reads it.
     */
    boolean pausedWithDialog = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.permission_empty_layout);
        permissions = getIntent().getStringArrayExtra("permissions");
        callBack = getIntent().getBooleanExtra("callBack", false);
        code = getIntent().getIntExtra("code", 0);
        String realmId = getIntent().getStringExtra("reamlId");
        if (null != permissions && !TextUtils.isEmpty(realmId) && Manifest.permission.GET_ACCOUNTS.equals(permissions[0])) {
        }
        // Both branches use request code 1, which is the only code onRequestPermissionsResult
        // handles.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(permissions, 1);
        } else {
            ActivityCompat.requestPermissions(this, permissions, 1);
        }
        // Restores the delegate returned by onRetainCustomNonConfigurationInstance, so a rotation
        // does not lose it.
        Object object = getLastCustomNonConfigurationInstance();
        if (object instanceof PermissionM.PermissionActivityDelegate) {
            delegate = (PermissionM.PermissionActivityDelegate) object;
            com.lenovo.base.lib.LogHelper.d(TAG, "getLastNonConfigurationInstance " + delegate);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reports a result in two cases. The first is the return from settings: a dialog was
        // created, is not showing, and the activity paused with it. The second is when the hint
        // screen returned RESULT_OK. In both cases the result comes from re-reading the grants,
        // not from the earlier callback.
        if ((null != dialog && !dialog.isShowing() && pausedWithDialog) || isLenovoHint) {
            onPermissionResult(PermissionM.isAllGranted(this, permissions));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (null != dialog) {
            pausedWithDialog = true;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * If every result is granted, it reports success. Otherwise it collects the permissions still
     * denied; when the dialog can be built, it opens the settings page. If no denied permissions
     * are found, it reports failure.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResult) {
        if (1 == requestCode) {
            boolean isGranted = PermissionM.isAllGranted(grantResult);
            if (isGranted) {
                onPermissionResult(isGranted);
                return;
            }
            String[] no = PermissionM.getNoGranted(this, permissions);
            if (null != no && no.length > 0) {
                dialog = createPermissionDialog(no);
                if (null != dialog) {
                    // Opening settings pauses this activity while the dialog field is set, which
                    // prepares the re-check in onResume.
                    openSystemAppManage(this, getPackageName());
                }
            } else {
                onPermissionResult(false);
            }
        }
    }

    /**
     * Sends the result under the key "sucess" together with the caller's code, so receivers must
     * read these exact keys. The broadcast goes out only when the starter asked for a callback;
     * the activity finishes in either case.
     */
    private void onPermissionResult(boolean isGranted) {
        if (callBack) {
            Intent intent = new Intent("security_result_action");
            intent.putExtra("sucess", isGranted);
            intent.putExtra("code", code);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(intent);
        }
        finish();
    }

    /**
     * Returns null when no denied permission belongs to a known group, after reporting failure;
     * the caller then does not open settings.
     */
    private Dialog createPermissionDialog(final String[] realDeniedPermissions) {
        AlertDialog.Builder builder = StandardDialogBuilder.getBuilder(this);
        String dialogMessage = getPermissionDialogMessage(realDeniedPermissions);
        if (TextUtils.isEmpty(dialogMessage)) {
            finish();
            onPermissionResult(false);
            return null;
        }
        builder.setTitle(getString(R.string.permission_dialog_title, getAppName(this)))
                .setMessage(dialogMessage)
                .setPositiveButton(R.string.permission_dialog_go_setting, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Set before leaving, so the dismiss listener does not report failure when
                        // the dialog closes on the way to settings.
                        PermissionMRequestActivity.this.clickSetting = true;
                        openSystemAppManage(PermissionMRequestActivity.this, getPackageName());
                    }
                });

        AlertDialog dialog = builder.create();
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                // Closing the dialog without choosing settings counts as a denial and ends the
                // activity.
                if (!PermissionMRequestActivity.this.clickSetting) {
                    PermissionMRequestActivity.this.onPermissionResult(false);
                    PermissionMRequestActivity.this.finish();
                }
            }
        });
        return dialog;
    }

    /**
     * Reads the label from the app's labelRes. On any failure it logs and returns the cached
     * value, which may still be null.
     */
    private static String getAppName(Context context) {
        if (TextUtils.isEmpty(appName)) {
            ApplicationInfo applicationInfo;
            try {
                PackageManager packageManager = context.getPackageManager();
                PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
                applicationInfo = packageInfo.applicationInfo;
                int stringId = applicationInfo.labelRes;
                appName = context.getResources().getString(stringId);
            } catch (Exception e) {
                LogHelper.e(TAG, "", e);
            }
        }
        return appName;
    }

    public static void openSystemAppManage(Context context, String packageName) {
        Intent intent = new Intent();
        // API 9 and above use the standard app-details settings action with a "package" URI. Older
        // versions address the settings activity directly, using an extra key that depends on the
        // version.
        if (Build.VERSION.SDK_INT >= 9) {
            intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts(SCHEME, packageName, null);
            intent.setData(uri);
        } else {
            // 2.2 or sometimes 2.1
            String pkgName = Build.VERSION.SDK_INT == 8 ? APP_PKG_NAME_22 : APP_PKG_NAME_21;
            intent.setAction(Intent.ACTION_VIEW);

            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setClassName(APP_DETAILS_PACKAGE_NAME, APP_DETAILS_CLASS_NAME);
            intent.putExtra(pkgName, packageName);
        }
        context.startActivity(intent);
    }

    /**
     * Handles two request codes. For the hint code, RESULT_OK sets the flag read by onResume and
     * any other result finishes without a broadcast. For code 2, the result goes to the delegate.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (LenovoHintCode == requestCode) {
            if (Activity.RESULT_OK == resultCode) {
                isLenovoHint = true;
            } else {
                finish();
            }
        } else if (requestCode == 2) {
            if (data != null && data.getExtras() != null) {
                String name = data.getExtras().getString("authAccount");
                String type = data.getExtras().getString("accountType");
                // An account result missing either the name or the type is turned into
                // RESULT_CANCELED before the delegate sees it. A null intent or null extras pass
                // resultCode through unchanged.
                if (TextUtils.isEmpty(name) || TextUtils.isEmpty(type)) {
                    resultCode = Activity.RESULT_CANCELED;
                }
            }
            if (null != delegate) {
                delegate.onRequestAccountPermissionsResult(requestCode, resultCode);
            }
        }
    }

    /**
     * Groups denied permissions by title, so two storage permissions produce one entry, and
     * permissions with no known group are left out. Each entry is "title:\ndescription" followed
     * by a blank line. Entry order follows HashMap iteration, and an empty string means no known
     * group matched.
     */
    private String getPermissionDialogMessage(String[] realDeniedPermissions) {
        StringBuilder messageBuilder = new StringBuilder();
        Map<String, String> messageMap = new HashMap<String, String>();
        for (int cycleLen = 0; cycleLen <= realDeniedPermissions.length - 1; cycleLen++) {
            if (!TextUtils.isEmpty(getPermissionTitle(realDeniedPermissions[cycleLen]))) {
                messageMap
                        .put(getPermissionTitle(realDeniedPermissions[cycleLen]),
                                getPermissionDescription(realDeniedPermissions[cycleLen]));
            }
        }
        for (Map.Entry<String, String> entry : messageMap.entrySet()) {
            messageBuilder.append(entry.getKey()).append(":\n").append(entry.getValue());
            messageBuilder.append("\n\n");
        }
        return messageBuilder.toString();
    }

    /**
     * Checks the groups in a fixed order (storage, contacts, call log, SMS); the first match wins,
     * and anything else gives "". getPermissionDescription uses the same order, so each title
     * stays paired with its description.
     */
    private String getPermissionTitle(String permission) {
        String title = "";
        if (PermissionM.containsPermission(PermissionM.STORAGE_PERMISSIONS, permission)) {
            title = getString(R.string.permission_dialog_storage_title);
        } else if (PermissionM.containsPermission(PermissionM.CONTACTS_PERMISSIONS, permission)) {
            title = getString(R.string.permission_dialog_accounts_title);
        } else if (PermissionM.containsPermission(PermissionM.CALLLOG_PERMISSIONS, permission)) {
            title = getString(R.string.permission_dialog_calllog_title);
        } else if (PermissionM.containsPermission(PermissionM.SMS_PERMISSIONS, permission)) {
            title = getString(R.string.permission_dialog_sms_title);
        }
        return title;
    }

    private String getPermissionDescription(String permission) {
        String description = "";
        if (PermissionM.containsPermission(PermissionM.STORAGE_PERMISSIONS, permission)) {
            description = getString(R.string.permission_dialog_storage_description);
        } else if (PermissionM.containsPermission(PermissionM.CONTACTS_PERMISSIONS, permission)) {
            description = getString(R.string.permission_dialog_accounts_description);
        } else if (PermissionM.containsPermission(PermissionM.CALLLOG_PERMISSIONS, permission)) {
            description = getString(R.string.permission_dialog_calllog_description);
        } else if (PermissionM.containsPermission(PermissionM.SMS_PERMISSIONS, permission)) {
            description = getString(R.string.permission_dialog_sms_description);
        }
        return description;
    }

    /**
     * Passes the delegate to the next instance after a configuration change; onCreate reads it
     * back.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        com.lenovo.base.lib.LogHelper.d(TAG, "onRetainCustomNonConfigurationInstance " + delegate);
        return delegate;
    }

    @Override
    public PermissionM.PermissionActivityDelegate getPermissionDelegate() {
        return delegate;
    }

    /**
     * Replaces the delegate that onActivityResult notifies for request code 2.
     */
    @Override
    public void setDelegate(PermissionM.PermissionActivityDelegate delegate) {
        this.delegate = delegate;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }
}
