/*
 * Shows an explanation dialog before requesting runtime permissions, and checks whether contact,
 * SMS, call log and storage access can actually be used. Each showPermission overload maps a type
 * code to a cancel label and a permission array. It stores that array in the shared static
 * permissionStrings and shows the dialog through DialogUtil. On confirm it requests those
 * permissions and reports the outcome through PermissionDialogInterface. The confirm handlers read
 * permissionStrings when the button is clicked, not while the synchronized method holds the lock.
 * The is... checks require both a PermissionM grant and a permissionCheck from the matching
 * module.
 */
package com.lenovo.leos.cloud.sync.UIv5.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;

import com.lenovo.base.lib.LogHelper;
import com.lenovo.base.lib.permission.PermissionM;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.BizFactory;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.manage.SmsBackupManageImpl;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.calllog.util.CalllogUtil;
import com.lenovo.leos.cloud.sync.common.ExternalStorageHelper;
import com.lenovo.leos.cloud.sync.common.util.DialogUtil;
import com.lenovo.leos.cloud.sync.common.view.CustomDialog;

public class PermissionHelper {

    /**
     * This field is shared by both showPermission overloads and is read again when confirm is
     * clicked. It holds the array from the latest call, or null if its type matched none.
     */
    private static String[] permissionStrings;

    /**
     * Type codes for showPermission. The first overload handles 1 to 6. The second handles 1 to 5
     * and treats 6 as unknown, so for 6 it shows no dialog.
     */
    public static final int PERMISSIONTYPECONTACT = 1;
    public static final int PERMISSSIONTYPESMS = 2;
    public static final int PERMISSSIONTYPEPHOTO = 3;
    public static final int PERMISSSIONTYPECALLLOG = 4;
    public static final int PERMISSIONTYPEAPP = 5;
    public static final int PERMISSIONTYPEFILE = 6;

    private static final String TAG = "PermissionDialogHelper";

    /**
     * After a dialog from this class, onCancleAppDialog follows the negative button. After the
     * positive button, onGetPermission or onCancleSystemDialog reports the result of the system
     * request.
     */
    public interface PermissionDialogInterface {

        /**
         * userCancelDialog
         */
        void onCancleAppDialog();

        /**
         * user give us permission
         */
        void onGetPermission();

        /**
         * user refuse to give us permission
         */
        void onCancleSystemDialog();
    }


    /**
     * The caller supplies the title and message; the type only picks the cancel label and the
     * permissions. In this overload the photo type asks for read storage only, and the file type
     * uses the generic cancel label.
     */
    public static synchronized void showPermission(Context context, String title, String content, int type,
                                                   final PermissionDialogInterface permissionDialogInterface) {
        CustomDialog dialog = new CustomDialog(context);

        // Stays empty only on the unknown-type branch, and that branch returns before the label is
        // used.
        String cancel = "";
        // Label of the positive button, whose click starts the system permission request.
        String cancelApp = context.getResources().getString(R.string.v52_contact_permission_dialog_confirm);

        dialog.setTitle(title);
        dialog.setMessage(content);

        if(type == PERMISSIONTYPECONTACT){
            cancel = context.getResources().getString(R.string.v52_contact_permission_dialog_cancle_backup);
            permissionStrings = new String[]{
                    Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS
            };
        }else if(type == PERMISSSIONTYPESMS){
            cancel = context.getResources().getString(R.string.v52_contact_permission_dialog_cancle_sync);
            permissionStrings = new String[]{
                    Manifest.permission.READ_SMS
            };
        }else if(type == PERMISSSIONTYPEPHOTO){
            cancel = context.getResources().getString(R.string.v52_contact_permission_dialog_cancle_sync);
            permissionStrings = new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE
            };
        }else if(type == PERMISSSIONTYPECALLLOG){
            cancel = context.getResources().getString(R.string.v52_contact_permission_dialog_cancle_sync);
            permissionStrings = new String[]{
                    Manifest.permission.WRITE_CALL_LOG, Manifest.permission.READ_CALL_LOG
            };
        }else if(type == PERMISSIONTYPEAPP){
            cancel = context.getResources().getString(R.string.v52_contact_permission_dialog_cancle_sync);
            permissionStrings = new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
        }else if(type == PERMISSIONTYPEFILE){
            cancel = context.getResources().getString(R.string.cancel);
            permissionStrings = new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
        }else{
            LogHelper.d(TAG,"unknow type");
            permissionStrings = null;
        }

        // Returns without showing a dialog when the type matched no branch.
        if (permissionStrings == null) return;
        // Dismisses through DialogUtil rather than through the dialog argument, then reports the
        // in-app cancel.
        dialog.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DialogUtil.dismissDialog();
                permissionDialogInterface.onCancleAppDialog();
            }
        });
        dialog.setPositiveButton(cancelApp, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DialogUtil.dismissDialog();


                // Passes permissionStrings as it is at click time. PermissionM's grant and denial
                // map to onGetPermission and onCancleSystemDialog. There is no storage special
                // case here, unlike the second overload.
                PermissionM.checkGranted_OrRequest(context, new PermissionM.PermissionCallBack() {
                    @Override
                    public void onGranted() {
                        permissionDialogInterface.onGetPermission();
                    }

                    @Override
                    public void onDenied() {
                        permissionDialogInterface.onCancleSystemDialog();
                    }
                }, permissionStrings);

            }
        });
        // The button colours are set after showDialog: the first is a fixed literal and the second
        // comes from resources.
        DialogUtil.showDialog(dialog);
        dialog.setBtnTextColor(Color.parseColor("#333333"),
                context.getResources().getColor(R.color.new_style_color));
    }

    /**
     * Takes title and message from resources for each type. The photo type here asks for both read
     * and write storage, and with no file branch, type 6 logs and returns without a dialog.
     */
    public static synchronized void showPermission(Context context, int type,
                                                   final PermissionDialogInterface permissionDialogInterface) {
        CustomDialog dialog = new CustomDialog(context);

        String cancel = "";
        String cancelApp = context.getResources().getString(R.string.v52_contact_permission_dialog_confirm);

        if(type == PERMISSIONTYPECONTACT){
            dialog.setTitle(R.string.v52_contact_permission_dialog_title);
            dialog.setMessage(R.string.v52_contact_permission_dialog_content);
            cancel = context.getResources().getString(R.string.v52_contact_permission_dialog_cancle_backup);
            permissionStrings = new String[]{
                    Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS
            };
        }else if(type == PERMISSSIONTYPESMS){
            dialog.setTitle(R.string.v52_sms_permission_dialog_title);
            dialog.setMessage(R.string.v52_sms_permission_dialog_content);
            cancel = context.getResources().getString(R.string.v52_contact_permission_dialog_cancle_sync);
            permissionStrings = new String[]{
                    Manifest.permission.READ_SMS
            };
        }else if(type == PERMISSSIONTYPEPHOTO){
            dialog.setTitle(R.string.v52_photo_permission_dialog_title);
            dialog.setMessage(R.string.v52_photo_permission_dialog_content);
            cancel = context.getResources().getString(R.string.v52_contact_permission_dialog_cancle_sync);
            permissionStrings = new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
        }else if(type == PERMISSSIONTYPECALLLOG){
            dialog.setTitle(R.string.v52_calllog_permission_dialog_title);
            dialog.setMessage(R.string.v52_calllog_permission_dialog_content);
            cancel = context.getResources().getString(R.string.v52_contact_permission_dialog_cancle_sync);
            permissionStrings = new String[]{
                    Manifest.permission.WRITE_CALL_LOG,
                    Manifest.permission.READ_CALL_LOG
            };
        }else if(type == PERMISSIONTYPEAPP){
            dialog.setTitle(R.string.v52_photo_permission_dialog_title);
            dialog.setMessage(R.string.v53_app_read_permission_dialog_content);
            cancel = context.getResources().getString(R.string.v52_contact_permission_dialog_cancle_sync);
            permissionStrings = new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
        }else{
            LogHelper.d(TAG,"unknow type");
            permissionStrings = null;
        }

        if (permissionStrings == null) return;
        // Same cancel handling as the first overload: dismiss first, then report the in-app
        // cancel.
        dialog.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DialogUtil.dismissDialog();
                permissionDialogInterface.onCancleAppDialog();
            }
        });
        dialog.setPositiveButton(cancelApp, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DialogUtil.dismissDialog();
                // A two-element array containing READ_EXTERNAL_STORAGE goes to
                // ExternalStorageHelper instead of PermissionM; the photo and app types produce
                // one here. Other arrays fall through. Example: type 4 gives WRITE_CALL_LOG and
                // READ_CALL_LOG, neither matches, so PermissionM handles the request.
                if (permissionStrings != null && permissionStrings.length == 2
                && (Manifest.permission.READ_EXTERNAL_STORAGE.equalsIgnoreCase(permissionStrings[0])||Manifest.permission.READ_EXTERNAL_STORAGE.equalsIgnoreCase(permissionStrings[1]))) {
                    // The storage helper needs an Activity, so any other context throws a
                    // RuntimeException from inside the click handler.
                    if (!(context instanceof Activity)) {
                        throw new RuntimeException("context must be activity");
                    }
                    ExternalStorageHelper.requestStoragePermissionsIfNeed((Activity) context, new ExternalStorageHelper.SimpleUserAction() {
                        @Override
                        public void onGrantPermission() {
                            permissionDialogInterface.onGetPermission();

                        }

                        @Override
                        public void onDenied() {
                            permissionDialogInterface.onCancleSystemDialog();
                        }
                    });
                    // Returns so that PermissionM is not asked again for the same storage
                    // permissions.
                    return;
                }
                PermissionM.checkGranted_OrRequest(context, new PermissionM.PermissionCallBack() {
                    @Override
                    public void onGranted() {
                        permissionDialogInterface.onGetPermission();
                    }

                    @Override
                    public void onDenied() {
                        permissionDialogInterface.onCancleSystemDialog();
                    }
                }, permissionStrings);
            }
        });
        DialogUtil.showDialog(dialog);
        dialog.setBtnTextColor(Color.parseColor("#333333"),
                context.getResources().getColor(R.color.new_style_color));
    }


    /**
     * Both checks must pass: the PermissionM grant for this context and the contact DAO's own
     * permissionCheck. && short-circuits, so the DAO is only created when the grant check
     * succeeds.
     */
    public static boolean isContactCanRead(Context context) {
        return PermissionM.isAllGrantedEx(context, Manifest.permission.READ_CONTACTS) &&
                BizFactory.newRawContactDao().permissionCheck(Manifest.permission.READ_CONTACTS);
    }

    public static boolean isContactCanWrite(Context context) {
        return PermissionM.isAllGrantedEx(context, Manifest.permission.WRITE_CONTACTS) &&
                BizFactory.newRawContactDao().permissionCheck(Manifest.permission.WRITE_CONTACTS);
    }

    /**
     * Passes both permissions to each check, so a single missing one makes the result false.
     */
    public static boolean isContactCanReadAndWrite(Context context) {
        return PermissionM.isAllGrantedEx(context, Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS) &&
                BizFactory.newRawContactDao().permissionCheck(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
    }

    /**
     * Creates a new SmsBackupManageImpl on each call to run its permissionCheck, and only when
     * READ_SMS is already granted.
     */
    public static boolean isSmsCanRead(Context context) {
        return PermissionM.isAllGrantedEx(context, Manifest.permission.READ_SMS) &&
                new SmsBackupManageImpl().permissionCheck(Manifest.permission.READ_SMS);
    }

    /**
     * The second check goes through CalllogUtil with the context and runs only if PermissionM
     * reports the grant.
     */
    public static boolean isCalllogCanRead(Context context) {
        return PermissionM.isAllGrantedEx(context, Manifest.permission.READ_CALL_LOG) &&
                CalllogUtil.permissionCheck(context, Manifest.permission.READ_CALL_LOG);
    }
    public static boolean isCalllogCanWrite(Context context) {
        return PermissionM.isAllGrantedEx(context, Manifest.permission.WRITE_CALL_LOG) &&
                CalllogUtil.permissionCheck(context, Manifest.permission.WRITE_CALL_LOG);
    }

    /**
     * Both call log permissions must pass both checks; one failure returns false.
     */
    public static boolean isCalllogCanReadAndWrite(Context context) {
        return PermissionM.isAllGrantedEx(context, Manifest.permission.WRITE_CALL_LOG, Manifest.permission.READ_CALL_LOG) &&
                CalllogUtil.permissionCheck(context, Manifest.permission.WRITE_CALL_LOG, Manifest.permission.READ_CALL_LOG);
    }

    /**
     * The storage checks use PermissionM alone, with no second module check, unlike the contact,
     * SMS and call log methods above.
     */
    public static boolean isExternalWrite(Context context) {
        return PermissionM.isAllGrantedEx(context, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    public static boolean isExternalRead(Context context) {
        return PermissionM.isAllGrantedEx(context, Manifest.permission.READ_EXTERNAL_STORAGE);
    }


}
