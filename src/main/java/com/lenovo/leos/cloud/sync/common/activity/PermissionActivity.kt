/*
 * Routes permission requests for subclasses and delivers every outcome to the onPermissionResult
 * and onPermissionCancel hooks. A request containing a storage permission may take one of three
 * paths. It can be answered at once if storage is already held. It can go through an explanation
 * dialog and the all-files-access settings screen on Android R and later. Otherwise it goes to the
 * normal runtime prompt. An account permission on Android O and later with account support opens
 * the system account chooser instead. The chooser and the settings screen share one launcher, so
 * requestCode records which screen is open and tells onExternalStoragePermissionResult how to read
 * the reply.
 */
package com.lenovo.leos.cloud.sync.common.activity

import android.Manifest
import android.accounts.AccountManager
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.text.TextUtils
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.DialogFragment
import com.lenovo.base.lib.permission.PermissionM
import com.lenovo.leos.cloud.lcp.common.util.LogUtil
import com.lenovo.leos.cloud.sync.R
import com.lenovo.leos.cloud.sync.UIv5.util.DialogEvent
import com.lenovo.leos.cloud.sync.UIv5.util.PermissionDialogFragment
import com.lenovo.leos.cloud.sync.common.DialogHelper
import com.lenovo.leos.cloud.sync.common.ExternalStorageHelper
import com.lenovo.leos.cloud.sync.common.auto.LeSyncAppInitWork

abstract class PermissionActivity : OrientationFixActivity(), PermissionDialogFragment.PermissionCallbacks, DialogHelper {
    // 820: all-files access settings screen, 2: account chooser
    private var requestCode = -1
    /**
     * This launcher is for the runtime permission prompt; its map result is split into parallel
     * arrays for onPermissionResult.
     */
    private var permissionLauncher: ActivityResultLauncher<Array<String>>? = null
    /**
     * This one launcher serves both the all-files-access settings screen and the account chooser.
     */
    private var MANAGER_EXTERNAL_STORAGE: ActivityResultLauncher<Intent>? = null

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Saving requestCode lets a result that arrives after the activity is recreated still be
        // routed correctly.
        outState.putInt("CURRENT_REQUEST_CODE", requestCode)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestCode = savedInstanceState?.getInt("CURRENT_REQUEST_CODE", -1) ?: -1
        // Activity result launchers must be registered before the activity is started, which is
        // why this happens in onCreate.
        permissionLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            // A contacts grant at the prompt starts the contacts observer that the start skipped.
            LeSyncAppInitWork.I().registerContactObserver()
            // keys and values come from the same map, so index i of both arrays describes one
            // permission.
            val permissions = it.keys.toTypedArray()
            val results = it.values.toTypedArray()
            onPermissionResult(permissions, results)
        }

        MANAGER_EXTERNAL_STORAGE = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            onExternalStoragePermissionResult(it.data)
        }
    }

    /**
     * The settings screen sends no grant data, so for code 820 the outcome is read from
     * Environment.isExternalStorageManager and reported as both storage permissions. For code 2 a
     * chosen account counts as a GET_ACCOUNTS grant.
     */
    private fun onExternalStoragePermissionResult(data: Intent?) {
        LogUtil.d(TAG, "onExternalStoragePermissionResult")
        if (requestCode == 820 && ExternalStorageHelper.checkTargetSDK(this) &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (Environment.isExternalStorageManager()) {
                onPermissionResult(
                    arrayOf(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                    ), arrayOf(true, true)
                )
            } else {
                onPermissionResult(
                    arrayOf(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                    ), arrayOf(false, false)
                )
            }
        } else if (requestCode == 2) {
            val extras = data?.extras
            val authAccount = extras?.getString(AccountManager.KEY_ACCOUNT_NAME)
            val accountType = extras?.getString(AccountManager.KEY_ACCOUNT_TYPE)
            // Both the account name and the account type must be non-empty; otherwise the result
            // is reported as a denial.
            if (!TextUtils.isEmpty(authAccount) && !TextUtils.isEmpty(accountType)) {
                onPermissionResult(arrayOf(Manifest.permission.GET_ACCOUNTS), arrayOf(true))
            } else {
                LogUtil.d(TAG, extras?.getString("errorMessage"))
                onPermissionResult(arrayOf(Manifest.permission.GET_ACCOUNTS), arrayOf(false))
            }
            requestCode = -1
        }
    }

    @DialogEvent(anchor = "RequestPermissions")
    protected fun requestPermissions(array:Array<String>, noticeManagerStorage:Boolean) {
        // If any storage entry is present, the request takes the storage path below.
        val storagePermission = array.firstOrNull {
            it == Manifest.permission.WRITE_EXTERNAL_STORAGE ||
                    it == Manifest.permission.READ_EXTERNAL_STORAGE
        }
        if (storagePermission == null) {
            var account:String? = null
            // account ends up holding the last GET_ACCOUNTS or GET_ACCOUNTS_PRIVILEGED entry,
            // because return@forEach only moves on to the next element.
            array.forEach {
                if (it == Manifest.permission.GET_ACCOUNTS ||
                        it == Manifest.permission.GET_ACCOUNTS_PRIVILEGED) {
                    account = it
                    return@forEach
                }
            }
            // On Android O and later, with account support, choosing a Lenovo account in the
            // system chooser takes the place of the runtime prompt.
            if (account != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                PermissionM.isAccountSupport(this)) {
                val intent = AccountManager.newChooseAccountIntent(null, null,
                        arrayOf("com.lenovo.lsf.account", "com.lenovo.lsf.user.account"), null,
                        "contact.cloud.lps.lenovo.com", null, null)
                // The code 2 makes the shared launcher's result be read as an account choice.
                requestCode = 2
                MANAGER_EXTERNAL_STORAGE!!.launch(intent)
                return
            }
        } else {
            if (ExternalStorageHelper.hasStoragePermissions(this)) {
                // Storage is already held: any other entry not yet granted is asked for;
                // otherwise every requested entry is reported as granted without a prompt.
                val missing = PermissionM.getNoGranted(this, array).filter {
                    // Storage entries are dropped because storage is already held here.
                    !PermissionM.containsPermission(PermissionM.STORAGE_PERMISSIONS, it)
                }
                if (missing.isNotEmpty()) {
                    permissionLauncher!!.launch(missing.toTypedArray())
                    return
                }
                // For example, three requested entries with none missing are reported as three
                // true values.
                val grantResults = Array(array.size) { true }
                onPermissionResult(array, grantResults)
                return
            } else if (ExternalStorageHelper.checkTargetSDK(this) &&
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // The requested array is stored in the dialog arguments under "PERMISSIONS" so
                // that the click handler can request it again or report a cancel.
                if (noticeManagerStorage) {
                    showTipDialog(DialogHelper.ArgsBuilder().apply {
                        title(resources.getString(R.string.external_storage_permission_warning_title))
                        message(resources.getString(R.string.external_storage_permission_warning))
                        negativeBtn(resources.getString(android.R.string.cancel))
                        positiveBtn(resources.getString(android.R.string.ok))
                        anchor("ManagerExternalStorage")
                    }.build().apply {putStringArray("PERMISSIONS", array)})
                    return
                } else  {
                   // The code 820 makes the shared launcher's result be read as the
                   // all-files-access outcome.
                   requestCode = 820
                   try {
                       MANAGER_EXTERNAL_STORAGE!!.launch(Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION))
                   } catch (e:Exception) {
                       LogUtil.e("PermissionDialogFragment", e.toString())
                       // If the settings screen cannot be launched, the outcome is computed
                       // straight away from the current all-files-access state.
                       onExternalStoragePermissionResult(null)
                   }
                    return
                }
            }
        }
        // This is the fallback runtime prompt, used for example for storage below Android R or for
        // an account request without chooser support.
        permissionLauncher!!.launch(array)
    }

    /**
     * These are no-op hooks for subclasses to override.
     */
    override fun onPermissionResult(array: Array<String>, granted: Array<Boolean>) {}

    override fun onPermissionCancel(array: Array<String>) {}


    /**
     * OK asks again with noticeManagerStorage false, which opens the settings screen. Cancel
     * reports onPermissionCancel, or finishes if the arguments are missing.
     */
    @DialogEvent(anchor = "ManagerExternalStorage")
    fun onManagerExternalStorageDialogClick(dialog:DialogFragment, which:Int) {
        when(which) {
            DialogInterface.BUTTON_POSITIVE -> {
                val permissions = dialog.arguments?.getStringArray("PERMISSIONS")
                if (permissions != null) {
                    requestPermissions(permissions, false)
                } else {
                    LogUtil.w(TAG, "ManagerExternalStorage must have arguments with key PERMISSIONS")
                }
            }

            DialogInterface.BUTTON_NEGATIVE -> {
                val permissions = dialog.arguments?.getStringArray("PERMISSIONS")
                if (permissions != null) {
                    onPermissionCancel(permissions)
                } else {
                    finish()
                }
            }
        }
        // The dialog is dismissed for any button, including ones not handled above.
        dialog.dismiss()
    }

    companion object {
        const val TAG = "PermissionActivity"
    }
}
