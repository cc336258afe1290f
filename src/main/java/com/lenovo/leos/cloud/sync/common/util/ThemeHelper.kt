package com.lenovo.leos.cloud.sync.common.util

import android.content.Context
import android.content.res.Configuration

/**
 * Tells whether the system shows the dark theme now.
 */
class ThemeHelper {
    companion object {
        @JvmStatic
        fun getDarkModeStatus(context: Context): Boolean {
            val mode = context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
            return mode == Configuration.UI_MODE_NIGHT_YES
        }
    }
}
