/*
 * A base fragment that shows one dialog at a time in its child fragment manager under the tag
 * "dialog_tag". It sends permission requests to one of three places: the runtime permission
 * prompt, the system account chooser, or the all-files-access settings screen. Both result
 * launchers are registered in onCreate, so requestPermissions must not run before onCreate.
 * requestCode records which intent result is awaited (2 for the account chooser, 820 for storage
 * management, -1 for none) and is kept across recreation through the saved state. Every outcome
 * ends in onPermissionResult, which here only logs, so subclasses override it to act.
 */
package com.lenovo.leos.cloud.sync.common.fragment

import android.Manifest
import android.accounts.AccountManager
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.text.TextUtils
import android.view.Gravity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import com.lenovo.base.lib.permission.PermissionM
import com.lenovo.leos.cloud.lcp.common.util.LogUtil
import com.lenovo.leos.cloud.sync.R
import com.lenovo.leos.cloud.sync.UIv5.util.DialogEvent
import com.lenovo.leos.cloud.sync.UIv5.util.LoadingDialogFragment
import com.lenovo.leos.cloud.sync.UIv5.util.PermissionDialogFragment
import com.lenovo.leos.cloud.sync.UIv5.util.TipDialogFragment
import com.lenovo.leos.cloud.sync.common.DialogHelper
import com.lenovo.leos.cloud.sync.common.ExternalStorageHelper

open class BaseFragment : Fragment(), DialogHelper, PermissionDialogFragment.PermissionCallbacks {

    /**
     * This removal allows state loss, so it does not throw after state has been saved, unlike the
     * commitNow used in the show methods.
     */
    override fun dismissDialog() {
        val fragmentManager = childFragmentManager
        val delFragment = fragmentManager.findFragmentByTag("dialog_tag")
        if (delFragment != null) {
            fragmentManager.beginTransaction().remove(delFragment).commitNowAllowingStateLoss()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Kept so that a result arriving after the fragment is recreated still maps to the right
        // branch.
        outState.putInt("CURRENT_REQUEST_CODE", requestCode)
    }


    override fun onPermissionResult(array: Array<String>, granted: Array<Boolean>) {
        LogUtil.w("BaseFragment", "onPermissionResult " + TextUtils.join(",", array) + "  " +
                TextUtils.join(",", granted));
    }

    /**
     * Example: with requestCode 820 on Android R or later and the target-SDK check passing, both
     * storage permissions are reported with the current isExternalStorageManager value. With
     * requestCode 2, GET_ACCOUNTS is reported as granted only when the returned extras hold both a
     * non-empty account name and a non-empty account type. Any other code reports nothing. Each
     * handled branch resets requestCode to -1.
     */
    private fun onExternalStoragePermissionResult(data: Intent?) {
        LogUtil.d("PermissionActivity", "onExternalStoragePermissionResult");
        var onSuccess: Boolean = false
        if (requestCode == 820
            && ExternalStorageHelper.checkTargetSDK(activity)
            && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
        ) {
            onSuccess = Environment.isExternalStorageManager()
            if (onSuccess) {
                onPermissionResult(
                    arrayOf(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                    ), arrayOf(onSuccess, onSuccess)
                )
            } else {
                onPermissionResult(
                    arrayOf(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                    ), arrayOf(onSuccess, onSuccess)
                )
            }
            requestCode = -1
        } else if (requestCode == 2) {
            val extras: Bundle? = data?.getExtras()
            val authAccount: String? = extras?.getString(AccountManager.KEY_ACCOUNT_NAME)
            val accountType: String? = extras?.getString(AccountManager.KEY_ACCOUNT_TYPE)
            onSuccess = if (!TextUtils.isEmpty(authAccount) && !TextUtils.isEmpty(accountType)) {
                true
            } else {
                // On failure, the error message from the account result extras is logged.
                LogUtil.d("PermissionActivity", extras?.getString(AccountManager.KEY_ERROR_MESSAGE));
                false
            }
            onPermissionResult(
                arrayOf(Manifest.permission.GET_ACCOUNTS),
                arrayOf(onSuccess)
            )
            requestCode = -1
        }

    }

    /**
     * 不同意外部存储管理权限吗，exit
     */
    @DialogEvent(anchor = "ManagerExternalStorage")
    fun onManagerExternalStorageDialogClick(dialog: DialogFragment, which: Int) {
        // The positive button re-enters requestPermissions with the stored PERMISSIONS array and
        // noticeManagerStorage false, so the explanation is not shown again. The negative button
        // finishes the host activity.
        when (which) {
            DialogInterface.BUTTON_POSITIVE -> {
                val args = dialog.getArguments()
                val permission: Array<String>? =
                    args?.getStringArray("PERMISSIONS")
                if (permission != null) {
                    requestPermissions(permission, false)
                } else {
                    LogUtil.w(
                        "PermissionActivity",
                        "ManagerExternalStorage must have arguments with key PERMISSIONS"
                    );
                }

            }

            DialogInterface.BUTTON_NEGATIVE -> {
                activity?.finish()
            }
        }
        dialog?.dismiss()
    }

    private var requestCode: Int = -1
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestCode = savedInstanceState?.getInt("CURRENT_REQUEST_CODE", -1) ?: -1
        // The granted map's keys and values are passed as parallel arrays in the map's own order.
        permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { map ->
            onPermissionResult(map.keys.toTypedArray(), map.values.toTypedArray())
        }

        // A single intent launcher serves both the account chooser and the settings screen, and
        // requestCode tells their results apart.
        MANAGER_EXTERNAL_STORAGE = registerForActivityResult(ActivityResultContracts.StartActivityForResult()
        ) { onExternalStoragePermissionResult(it.data) }

    }

    /**
     * @param noticeManagerStorage 需要跳转系统授予外部存储管理权限，是否说明原因，如果说明原因后点击不同意，则关闭页面。
     */
    @DialogEvent(anchor = "RequestPermissions")
    protected fun requestPermissions(array: Array<String>, noticeManagerStorage: Boolean) {
        var useAndroidTGetAccountPermission: String? = null
        var isAndroidTRW: String? = null
        // return@forEach only skips to the next element. Only whether some storage entry exists
        // matters here.
        array.forEach {
            if (it == Manifest.permission.WRITE_EXTERNAL_STORAGE || it == Manifest.permission.READ_EXTERNAL_STORAGE) {
                isAndroidTRW = it
                return@forEach
            }
        }

        // With no storage entry, an account permission may go to the chooser instead of the
        // prompt.
        if (isAndroidTRW == null) {
            array.forEach {
                if (it == Manifest.permission.GET_ACCOUNTS
                    || it == Manifest.permission.GET_ACCOUNTS_PRIVILEGED
                ) {
                    useAndroidTGetAccountPermission = it
                    return@forEach
                }
            }
            // On Android O or later, when PermissionM.isAccountSupport passes, the system account
            // chooser opens, limited to the two listed account types. In that case the other
            // entries of the array are not requested.
            if (useAndroidTGetAccountPermission != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (PermissionM.isAccountSupport(activity)) {
                    val intent = AccountManager.newChooseAccountIntent(
                        null, null,
                        arrayOf("com.lenovo.lsf.account", "com.lenovo.lsf.user.account"),
                        null, "contact.cloud.lps.lenovo.com",
                        null, null
                    )
                    // Set before launching so that onExternalStoragePermissionResult takes the
                    // account branch.
                    requestCode = 2
                    MANAGER_EXTERNAL_STORAGE!!.launch(intent)
                    return
                }
            }

            // Otherwise the whole array goes to the runtime prompt.
            permissionLauncher!!.launch(array)
            return
        }

        // When storage is already granted, any other entry not yet granted is asked for; otherwise
        // every entry in the array is reported as granted without a prompt.
        if (ExternalStorageHelper.hasStoragePermissions(activity)) {
            // Example: for [WRITE_EXTERNAL_STORAGE, CAMERA] with storage already granted, only
            // CAMERA is launched if it is missing. Otherwise both entries are reported as true.
            val missing = PermissionM.getNoGranted(requireContext(), array).filter {
                !PermissionM.containsPermission(PermissionM.STORAGE_PERMISSIONS, it)
            }
            if (missing.isNotEmpty()) {
                permissionLauncher!!.launch(missing.toTypedArray())
                return
            }
            val result = Array(array.size) { true }
            onPermissionResult(array, result)
        } else if (ExternalStorageHelper
                .checkTargetSDK(activity)
            && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
        ) {
            // Storage is missing, and all-files access is needed on Android R or later. Either an
            // explanation dialog anchored to "ManagerExternalStorage" is shown first, or the
            // settings screen opens directly.
            if (noticeManagerStorage) {
                val args = DialogHelper.ArgsBuilder()
                    .title(resources.getString(R.string.external_storage_permission_warning_title))
                    .message(resources.getString(R.string.external_storage_permission_warning))
                    .negativeBtn(resources.getString(android.R.string.cancel))
                    .positiveBtn(resources.getString(android.R.string.ok))
                    .anchor("ManagerExternalStorage")
                    .build()
                // The array is stored so onManagerExternalStorageDialogClick can request it again
                // after the positive button.
                args.putStringArray("PERMISSIONS", array)
                showTipDialog(args)
            } else {
                // Set before launching so that the result, or the fallback call in the catch
                // block, takes the storage branch.
                requestCode = 820
                try {
                    MANAGER_EXTERNAL_STORAGE!!.launch(Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION))
                } catch (e: Exception) {
                    LogUtil.e("PermissionDialogFragment", e.toString());
                    // call onExternalStoragePermissionResult(null) to refresh permission result, for we need
                    // call onPermissionResult().
                    onExternalStoragePermissionResult(null)
                }
            }

        } else {
            // Below Android R, or when the target-SDK check fails, the runtime prompt handles
            // storage as well.
            permissionLauncher!!.launch(array)
        }
    }

    private var permissionLauncher: ActivityResultLauncher<Array<String>>? = null

    private var MANAGER_EXTERNAL_STORAGE: ActivityResultLauncher<Intent>? = null

    override fun showLoadingDialog(loadingText: String?) {
        showDialog(LoadingDialogFragment(),
            DialogHelper.ArgsBuilder().message(loadingText)
                .build())
    }

    override fun showDialog(dialogFragment: DialogFragment) {
        showDialog(dialogFragment, null)
    }

    override fun showDialog(
        dialogFragment: DialogFragment,
        title: String?,
        msg: String?,
        negativeBtnText: String?,
        positiveBtnText: String?,
        anchor: String?
    ) {
        val args = DialogHelper.ArgsBuilder().message(msg).negativeBtn(negativeBtnText)
            .positiveBtn(positiveBtnText)
            .anchor(anchor).title(title).build()
        showDialog(dialogFragment, args)
    }

    /**
     * Any dialog already under the tag is removed first. commitNow finishes the removal before the
     * new dialog is shown under the same tag. The given args are merged into the dialog's existing
     * arguments, and keys in args overwrite matching ones.
     */
    override fun showDialog(dialogFragment: DialogFragment, args: Bundle?) {
        val fragmentManager = childFragmentManager
        val delFragment = fragmentManager.findFragmentByTag("dialog_tag")
        delFragment?.let {
            fragmentManager.beginTransaction().remove(it).commitNow()
        }
        args?.let {
            var arg = dialogFragment.getArguments()
            if (arg != null) {
                arg.putAll(it)
                dialogFragment.setArguments(arg)
            } else {
                dialogFragment.setArguments(it)
            }
        }
        dialogFragment?.show(fragmentManager, "dialog_tag")
    }

    /**
     * 一个只有按钮事件的dialog
     */

    override fun showTipDialog(
        title: String?,
        msg: CharSequence?,
        negativeBtnText: String?,
        positiveBtnText: String?,
        anchor: String?
    ) {
        // Centred text is the default gravity for this overload.
        showTipDialog(
            title,
            msg,
            negativeBtnText,
            positiveBtnText,
            anchor,
            Gravity.CENTER
        )
    }

    /**
     * Like showDialog, this replaces the current dialog, and it always builds a new
     * TipDialogFragment.
     */
    override fun showTipDialog(
        title: String?,
        msg: CharSequence?,
        negativeBtnText: String?,
        positiveBtnText: String?,
        anchor: String?,
        gravity: Int
    ) {
        val fragmentManager = getChildFragmentManager()
        val delFragment = fragmentManager.findFragmentByTag("dialog_tag")
        delFragment?.let {
            fragmentManager.beginTransaction().remove(it).commitNow()
        }
        val args = DialogHelper.ArgsBuilder().message(msg).negativeBtn(negativeBtnText)
            .positiveBtn(positiveBtnText).gravity(gravity)
            .anchor(anchor).title(title).build()
        val dialog = TipDialogFragment()
        dialog.setArguments(args)
        dialog.show(fragmentManager, "dialog_tag")
    }

    /**
     * Returns null when no fragment holds the tag or that fragment is not a DialogFragment.
     */
    override fun findDialog(): DialogFragment? {
        val fragmentManager = getChildFragmentManager()
        return fragmentManager.findFragmentByTag("dialog_tag") as? DialogFragment
    }

    /**
     * Unlike showDialog, the given bundle becomes the dialog's whole argument set, and it may be
     * null.
     */
    override fun showTipDialog(arg: Bundle?) {
        val fragmentManager = getChildFragmentManager()
        val delFragment = fragmentManager.findFragmentByTag("dialog_tag")
        delFragment?.let {
            getChildFragmentManager().beginTransaction().remove(it).commitNow()
        }
        val tipDialogFragment = TipDialogFragment()
        tipDialogFragment.setArguments(arg)
        tipDialogFragment.show(fragmentManager, "dialog_tag")
    }

    /**
     * Left empty, so cancellations are ignored unless a subclass overrides this.
     */
    override fun onPermissionCancel(array: Array<String>) {

    }
}
