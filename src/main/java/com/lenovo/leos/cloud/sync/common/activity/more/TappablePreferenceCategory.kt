package com.lenovo.leos.cloud.sync.common.activity.more

import android.content.Context
import android.util.AttributeSet

import androidx.preference.PreferenceCategory

/**
 * The More screen's "Backup settings" entry: a category holding the whitelisted apps' switches
 * that also takes a tap (its click listener opens the device list), which a plain category refuses.
 */
class TappablePreferenceCategory(context: Context, attrs: AttributeSet?) : PreferenceCategory(context, attrs) {
    override fun isEnabled(): Boolean = true
}
