/*
 * A PreferenceCategory whose enabled state is fixed, so taps on the category row are still
 * delivered.
 */
package com.lenovo.leos.cloud.sync.common.view

import android.content.Context
import android.util.AttributeSet
import androidx.preference.PreferenceCategory

/**
 * Support clickable PreferenceCategory: always reports itself as enabled.
 */
class ClickablePreferenceCategory @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : PreferenceCategory(context, attrs, defStyleAttr, defStyleRes) {

    /**
     * Returning true without calling super ignores setEnabled and dependency state, so the
     * category can never appear disabled.
     */
    override fun isEnabled(): Boolean {
        return true
    }
}
