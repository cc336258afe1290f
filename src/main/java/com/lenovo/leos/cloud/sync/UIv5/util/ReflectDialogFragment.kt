/*
 * Builds a CustomDialog from the fragment's arguments Bundle and sends button clicks to the
 * hosting parent fragment or activity by reflection. Subclasses create the dialog in
 * onCreateDialog and call setupContent. setupContent reads title, message, gravity, cancelability,
 * line spacing and three button labels, and binds all three buttons to onDialogClick.
 * onDialogClick searches the host's class hierarchy for members annotated with DialogEvent whose
 * anchor equals the anchor stored in the arguments, then dismisses if AutoDismiss is set. onStart
 * then applies an optional tablet window size and a button colour style from the same Bundle.
 */
package com.lenovo.leos.cloud.sync.UIv5.util

import android.content.DialogInterface
import android.graphics.Color
import android.view.Gravity
import androidx.fragment.app.DialogFragment
import com.lenovo.leos.cloud.lcp.common.util.LogUtil
import com.lenovo.leos.cloud.sync.R
import com.lenovo.leos.cloud.sync.common.view.CustomDialog

open class ReflectDialogFragment: DialogFragment() {
    protected fun setupContent(dialog: CustomDialog) {
        // requireArguments throws IllegalStateException when the fragment has no arguments, so
        // every subclass that calls this must be given a Bundle.
        requireArguments().apply {
            dialog.setGravity(getInt("gravity", Gravity.CENTER))
            dialog.setContentGravity(getInt("content_gravity", Gravity.CENTER))
            // The title may be stored as a string resource id or as a plain String. getInt returns
            // 0 when the key is absent or holds a String, so only a positive value is treated as a
            // resource id and anything else falls back to getString.
            val title = getInt("title")
            // Cancelability defaults to false and is read from the capitalised key "Cancelable".
            isCancelable = getBoolean("Cancelable", false)
            if (title > 0) {
                dialog.setTitle(title)
            } else {
                dialog.setTitle(getString("title"))
            }
            dialog.setMessage(getCharSequence("message"))
            // -1 is a sentinel for no extra line spacing, so only zero or positive values reach
            // the dialog.
            val line_Add = getFloat("Line_Add", -1f)
            if (line_Add >= 0f) {
                dialog.setContentLineAdd(line_Add)
            }

            // One listener serves all three buttons, and the which argument tells the host which
            // button was pressed.
            val onCallback = DialogInterface.OnClickListener { _, which ->
                onDialogClick(this@ReflectDialogFragment, which)
            }
            // Bundle.getString returns null when the stored value is a CharSequence that is not a
            // String, such as a Spanned, so getCharSequence is tried next. An empty label is
            // passed when neither is set.
            val negative: CharSequence = getString("negativeBtn") ?: getCharSequence("negativeBtn") ?: ""
            dialog.setNegativeButton(negative, onCallback)

            val positive: CharSequence = getString("positiveBtn") ?: getCharSequence("positiveBtn") ?: ""
            dialog.setPositiveButton(positive, onCallback)

            val neutral: CharSequence = getString("neutralBtn") ?: getCharSequence("neutralBtn") ?: ""
            dialog.setNeutralButton(neutral, onCallback)
        }
    }

    // Dispatches the click to @DialogEvent methods and fields of the host whose anchor matches this dialog
    protected open fun onDialogClick(dialogFragment: DialogFragment, which: Int) {
        // The anchor is stored under the simple name of the annotation class. A missing anchor
        // becomes the empty string and is compared like any other value.
        val anchor = arguments?.getString(DialogEvent::class.simpleName, "") ?: ""
        // A parent fragment takes priority over the activity. requireActivity throws when the
        // fragment is detached, and the outer catch logs that.
        val target: Any = parentFragment ?: requireActivity()
        try {
            var cls: Class<*> = target.javaClass
            // The walk runs from the concrete class up to, but not including, Any. This is needed
            // because declaredMethods and declaredFields only return members declared on that
            // exact class, so annotated members of superclasses would otherwise be missed.
            while (cls != Any::class.java) {
                cls.declaredMethods.forEach { method ->
                    if (method.isAnnotationPresent(DialogEvent::class.java)) {
                        val anno = method.getAnnotation(DialogEvent::class.java)
                        if (anno?.anchor == anchor) {
                            val pc = method.parameterTypes
                            // A method is invoked only if it takes exactly two parameters: a
                            // supertype of ReflectDialogFragment and an int. Int::class.java is
                            // the primitive int, which matches a Kotlin Int parameter. Methods
                            // with the same anchor but a different signature are skipped without
                            // logging.
                            if (pc.size == 2 && pc[0].isAssignableFrom(ReflectDialogFragment::class.java) && pc[1].isAssignableFrom(Int::class.java)) {
                                // Making the method accessible lets private host methods be
                                // called.
                                method.isAccessible = true
                                method.invoke(target, dialogFragment, which);
                            }
                        }
                    }
                }
                // Fields are a second route: the annotated field holds a callback object, and the
                // annotation's func names a method on that object.
                cls.declaredFields.forEach { field ->
                    if (field.isAnnotationPresent(DialogEvent::class.java)) {
                        val anno = field.getAnnotation(DialogEvent::class.java)
                        if (anno != null && anno.anchor == anchor) {
                            var callName = anno.func
                            if (callName.isNotEmpty()) {
                                try {
                                    field.isAccessible = true
                                    val callback = field.get(target)
                                    // getDeclaredMethod searches only the callback's own runtime
                                    // class and needs the exact parameter types (DialogFragment,
                                    // int). An inherited method throws NoSuchMethodException, and
                                    // so does one declared with a narrower first parameter.
                                    val callMethod = callback?.javaClass?.getDeclaredMethod(
                                        callName,
                                        DialogFragment::class.java,
                                        Int::class.java
                                    )
                                    callMethod?.isAccessible = true
                                    callMethod?.invoke(callback, dialogFragment, which)
                                } catch (e: Exception) {
                                    // This catch is per field, so one failing field does not stop
                                    // the remaining matches.
                                    LogUtil.e("onDialogClick filed $e")
                                }
                            }
                        }
                    }
                }
                // superclass cannot be null here because the loop stops at Any, which is the only
                // class in this walk without one.
                cls = cls.superclass!!
            }
        } catch (e: Exception) {
            // An exception thrown by an invoked method ends the whole scan, and it is logged
            // instead of rethrown.
            LogUtil.e("onDialogClick $e")
        } finally {
            // Dismissal sits in finally so it also happens after a failing callback, but only when
            // AutoDismiss is true.
            if (arguments?.getBoolean("AutoDismiss") == true) {
                dismiss()
            }
        }
    }

    override fun onStart() {
        super.onStart()
        arguments?.apply {
            // Sizing applies only on tablets, as given by the is_pad resource, and only while
            // customSize returns true.
            if (customSize() && resources.getBoolean(R.bool.is_pad)) {
                val width = getInt(
                    "dialog_width",
                    resources.getDimensionPixelOffset(R.dimen.custom_dialog_width_400)
                )
                // A negative size leaves that dimension unchanged. Width defaults to a dimension
                // resource, so on tablets the width is set unless a negative width is passed
                // explicitly.
                val height = getInt("dialog_height", -1)
                LogUtil.d(
                    TAG,
                    "pad custom width $width height $height"
                )
                if (width >= 0 || height >= 0) {
                    val params = dialog?.window?.attributes
                    if (params != null) {
                        if (width >= 0) {
                            params.width = width
                        }
                        if (height >= 0) {
                            params.height = height
                        }
                        // The attributes are assigned back so the window applies the changed size.
                        dialog?.window?.attributes = params
                    }
                }
            }


            // Style 0, or any value not listed, keeps CustomDialog's default colours. The safe
            // cast skips styling when the dialog is not a CustomDialog.
            val style = getInt("BtnStyle",0)
            when(style){
                1 -> {
                    (dialog as? CustomDialog)?.setBtnTextColor(Color.parseColor("#333333"),resources.getColor(
                        R.color.new_style_color
                    ))
                }
                2 -> {
                    (dialog as? CustomDialog)?.setBtnTextColor(resources.getColor(
                        R.color.new_style_color
                    ),resources.getColor(R.color.new_style_color))
                }
                3 -> {
                    (dialog as? CustomDialog)?.setBtnTextColor(resources.getColor(R.color.v4_text_blue),resources.getColor(R.color.v4_text_blue))
                }
                // Style 4 uses the same colours as style 2 and also hides the horizontal dividers
                // between buttons.
                4 -> {
                    (dialog as? CustomDialog)?.setBtnTextColor(resources.getColor(
                        R.color.new_style_color
                    ),resources.getColor(R.color.new_style_color))
                    (dialog as? CustomDialog)?.hideHorizontalBtnDividers()
                }
            }
        }
    }

    /**
     * Subclasses return false to keep the default window size on tablets.
     */
    protected open fun customSize() = true

    companion object {
        private const val TAG = "ReflectDialogFragment"
    }
}
