/*
 * Checks runtime permissions and routes grant results to callbacks. requestPermissions first
 * checks every requested permission; if all are already held it skips the system dialog and builds
 * an all-granted result, otherwise it asks the platform. onRequestPermissionsResult is the one
 * place that turns result arrays into calls on receivers, splitting them into granted and denied
 * lists and calling each receiver that implements PermissionCallbacks.
 */
package com.lenovo.leos.cloud.lcp.common;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class Permissions {

    @TargetApi(23)
    public static boolean isGrantedPermission(Context context, String... perms) {
        // Before API 23 permissions are granted at install time, so this returns true without
        // looking at the context, even a null one.
        if (Build.VERSION.SDK_INT < 23) {
            return true;
        }

        if (context == null) {
            throw new IllegalArgumentException("Can't check permissions for null context");
        }

        // Returns false at the first permission not granted; an empty list returns true.
        for (String perm : perms) {
            if (ContextCompat.checkSelfPermission(context, perm)
                    != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }

        return true;
    }

    public static void requestPermissions(Activity activity, int requestCode, String... perms) {
        // When all are already granted the callbacks run here, before this method returns, and
        // only if the activity implements PermissionCallbacks.
        if (isGrantedPermission(activity, perms)) {
            notifyAfterPermissionGranted(activity, requestCode, perms);
        } else {
            ActivityCompat.requestPermissions(activity, perms, requestCode);
        }
    }

    public static void requestPermissions(Fragment fragment, int requestCode, String... perms) {
        // A fragment not attached to a context yields null here, which throws on API 23 and later.
        if (isGrantedPermission(fragment.getContext(), perms)) {
            notifyAfterPermissionGranted(fragment, requestCode, perms);
        } else {
            fragment.requestPermissions(perms, requestCode);
        }
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions,
                                                  int[] grantResults, Object... receivers) {

        // The arrays are paired by index, so their lengths must match.
        if (permissions.length != grantResults.length) {
            throw new IllegalArgumentException("onRequestPermissionsResult  " +
                    "permission must have same size with  grantResults");
        }

        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        // Example: permissions [A, B] with results [granted, denied] give granted [A] and denied
        // [B], keeping input order.
        for (int i = 0; i < permissions.length; i++) {
            String perm = permissions[i];
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                granted.add(perm);
            } else{
                denied.add(perm);
            }
        }

        // Receivers that do not implement PermissionCallbacks are skipped; each one that does gets
        // granted before denied, each only when that list is non-empty, and all receive the same
        // list objects.
        for (Object object : receivers) {
            if (object instanceof PermissionCallbacks) {
                PermissionCallbacks callbacks = (PermissionCallbacks) object;
                if (!granted.isEmpty()) {
                    callbacks.onPermissionsGranted(requestCode, granted);
                }
                if (!denied.isEmpty()) {
                    callbacks.onPermissionsDenied(requestCode, denied);
                }
            }
        }
    }

    private static void notifyAfterPermissionGranted(Object object, int requestCode, String... perms) {
        // Marks every permission granted so the real-result path can be reused.
        int[] grantResults = new int[perms.length];
        for (int i = 0; i < perms.length; i++) {
            grantResults[i] = PackageManager.PERMISSION_GRANTED;
        }
        onRequestPermissionsResult(requestCode, perms, grantResults, object);
    }

    public interface PermissionCallbacks {
        void onPermissionsGranted(int requestCode, List<String> perms);
        void onPermissionsDenied(int requestCode, List<String> perms);
    }
}
