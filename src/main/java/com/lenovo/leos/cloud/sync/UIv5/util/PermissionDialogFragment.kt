/*
 * Shows a permission rationale dialog chosen by the Type argument and reports the user's choice to
 * the host. Cancel works out the permission set for the type and passes it to the activity or
 * parent fragment through PermissionCallbacks. Confirm works out the same set and, by reflection,
 * calls a host method annotated with DialogEvent anchor RequestPermissions. Both paths dismiss the
 * dialog afterwards. Types 1, 2, 4 and 5 use fixed texts, while 3 and 6 take their title and
 * message from the arguments.
 */
package com.lenovo.leos.cloud.sync.UIv5.util

import android.Manifest
import android.app.Dialog
import android.graphics.Color
import android.os.Bundle

import com.lenovo.leos.cloud.lcp.common.util.LogUtil
import com.lenovo.leos.cloud.sync.R
import com.lenovo.leos.cloud.sync.common.view.CustomDialog

class PermissionDialogFragment : ReflectDialogFragment() {
    /**
     * Implemented by the host activity or parent fragment. Of its two methods, only
     * onPermissionCancel is called from this class.
     */
    interface PermissionCallbacks {
        fun onPermissionResult(permissions: Array<String>, grantResults: Array<Boolean>)
        fun onPermissionCancel(permissions: Array<String>)
    }

    private fun onPermissionCancel() {
        val type = requireArguments().getInt("Type", -1)
        // Types 3 and 6, and any other value, fall to the else branch and get the storage pair,
        // the same set as type 5.
        val permissions = when (type) {
            1 ->
                arrayOf(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS)
            5 ->
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE)
            2 ->
                arrayOf(Manifest.permission.READ_SMS)
            4 ->
                arrayOf(Manifest.permission.WRITE_CALL_LOG, Manifest.permission.READ_CALL_LOG)
            else ->
                arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE)
        }
        // The finally block dismisses the dialog even after an early return. It also runs when
        // requireActivity throws because the fragment is detached.
        try {
            val activity = requireActivity()
            // The activity is checked before the parent fragment, so when both implement the
            // callbacks only the activity is told.
            if (activity is PermissionCallbacks) {
                activity.onPermissionCancel(permissions) // call in onCreateDialog res.listener
                return
            }
            val fragment = parentFragment
            if (fragment is PermissionCallbacks) {
                fragment.onPermissionCancel(permissions) // call in onCreateDialog res.listener
                return
            }
        } finally {
            dismiss()
        }
        // Reached only when neither host implements PermissionCallbacks. By then the dialog is
        // already dismissed, and the cancel is only logged.
        LogUtil.w("PermissionDialogFragment", "$activity or $parentFragment must impl PermissionDialogFragment.PermissionCallbacks for result")
    }

    private fun requestPermissions(permissions: Array<String>) {
        // Unlike the cancel path, this prefers the parent fragment and falls back to the activity
        // only when there is no parent fragment.
        var context: Any? = parentFragment
        if (context == null) {
            context = requireActivity()
        }
        try {
            // invoke the host's @DialogEvent(anchor = "RequestPermissions") handler, searching up the class hierarchy
            var clz: Class<*>? = context!!.javaClass
            while (clz != Any::class.java) {
                clz?.declaredMethods?.forEach { method ->
                    if (method.isAnnotationPresent(DialogEvent::class.java)) {
                        val de = method.getAnnotation(DialogEvent::class.java)
                        if (de?.anchor == "RequestPermissions") {
                            val types = method.parameterTypes
                            // A handler qualifies only with exactly two parameters: one that
                            // accepts a String array, then a primitive boolean. Other signatures
                            // under the same anchor are skipped without notice.
                            if (types.size == 2 && types[0].isAssignableFrom(Array<String>::class.java) && types[1] == Boolean::class.javaPrimitiveType) {
                                method.isAccessible = true
                                // Every qualifying method at every class level is invoked, each
                                // with the permission list and false.
                                method.invoke(context, permissions, false)
                            }
                        }
                    }
                }
                clz = clz?.superclass
            }
        } catch (e: Exception) {
            LogUtil.e("PermissionDialogFragment", e.toString())
        }
    }

    private fun requestPermission() {
        try {
            when (requireArguments().getInt("Type", -1)) {
                1 ->
                    requestPermissions(arrayOf(Manifest.permission.READ_CONTACTS,
                        Manifest.permission.WRITE_CONTACTS))
                5 ->
                    requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE))
                2 ->
                    requestPermissions(arrayOf(Manifest.permission.READ_SMS))
                4->
                    requestPermissions(arrayOf(Manifest.permission.WRITE_CALL_LOG, Manifest.permission.READ_CALL_LOG))
                else ->
                    requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE))
            }
        } finally {
            dismiss()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        var title = ""
        var message: CharSequence = ""
        val dialog = CustomDialog(requireContext())
        // A missing Type reads as -1 and is rejected at once. Values other than 1 to 6 are
        // rejected by the when below.
        val type = requireArguments().getInt("Type", -1)
        if (type == -1) {
            throw IllegalArgumentException("arg must contain type")
        }
        val positiveText = dialog.context.resources
            .getString(R.string.v52_contact_permission_dialog_confirm)
        // The negative label defaults to the cancel-sync text. Type 1 replaces it with the backup
        // text and type 6 with the plain cancel string.
        var negativeText = dialog.context.resources
            .getString(R.string.v52_contact_permission_dialog_cancle_sync)
        when (type) {
            1 -> {
                dialog.setTitle(R.string.v52_contact_permission_dialog_title)
                dialog.setMessage(R.string.v52_contact_permission_dialog_content)
                negativeText = dialog.context.resources
                    .getString(R.string.v52_contact_permission_dialog_cancle_backup)
            }
            5 -> {
                dialog.setTitle(R.string.v52_photo_permission_dialog_title)
                dialog.setMessage(R.string.v53_app_read_permission_dialog_content)
            }
            2 -> {
                dialog.setTitle(R.string.v52_sms_permission_dialog_title)
                dialog.setMessage(R.string.v52_sms_permission_dialog_content)
            }
            4 -> {
                dialog.setTitle(R.string.v52_calllog_permission_dialog_title)
                dialog.setMessage(R.string.v52_calllog_permission_dialog_content)
            }
            3 -> {
                // The result is -1 only when arguments are null. A string title makes getInt
                // return 0, so the title is then read again as a string.
                val resId = arguments?.getInt("title") ?: -1
                if (resId > 0) {
                    title = resources.getString(resId)
                } else {
                    title = arguments?.getString("title") ?: ""
                }
                message = arguments?.getCharSequence("message") ?: ""
                // Type 3 falls back to the photo permission title or content when the supplied
                // value is empty.
                if (title.isEmpty()) {
                    dialog.setTitle(R.string.v52_photo_permission_dialog_title)
                } else {
                    dialog.setTitle(title)
                }
                if (message.isEmpty()) {
                    dialog.setMessage(R.string.v52_photo_permission_dialog_content)
                } else {
                    dialog.setMessage(message)
                }
            }
            6 -> {
                val resId = arguments?.getInt("title") ?: -1
                if (resId > 0) {
                    title = resources.getString(resId)
                } else {
                    title = arguments?.getString("title") ?: ""
                }
                message = arguments?.getCharSequence("message") ?: ""
                dialog.setTitle(title)
                dialog.setMessage(message)
                negativeText = dialog.context.resources
                    .getString(R.string.cancel)
            }
            else -> throw IllegalArgumentException("not support type " +
                    type.toString())
        }
        dialog.setNegativeButton(negativeText) { _, _ -> onPermissionCancel() }
        dialog.setPositiveButton(positiveText) { _, _ -> requestPermission() }
        return dialog
    }

    /**
     * The cast relies on onCreateDialog always returning a CustomDialog. The button text colours
     * are a fixed grey and the app's new_style_color.
     */
    override fun onStart() {
        super.onStart()
        (dialog as CustomDialog)
            .setBtnTextColor(Color.parseColor("#666666"), resources.getColor(R.color.new_style_color))
    }

}
