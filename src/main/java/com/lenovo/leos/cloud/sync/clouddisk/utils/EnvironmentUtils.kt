/*
 * Reads the external storage state and directory through Environment. Any exception becomes a
 * false or null result, so callers only have to handle null.
 */
package com.lenovo.leos.cloud.sync.clouddisk.utils

import android.os.Environment
import java.io.File

object EnvironmentUtils {
    @JvmStatic
    val isExternalStorageMounted: Boolean
        get() = try {
            Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }

    @JvmStatic
    val externalStorageDirectory: File?
        get() {
            // Gives null when storage is not mounted or the directory lookup throws.
            if (isExternalStorageMounted) {
                try {
                    return Environment.getExternalStorageDirectory()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            return null
        }

    @JvmStatic
    val externalStoragePath: String?
        get() = externalStorageDirectory?.path

    /**
     * Appends child with no separator, so a root of /x and a child of /y give /x/y; child must
     * start with its own slash.
     */
    @JvmStatic
    fun getExternalChildPath(child: String): String? = externalStoragePath?.plus(child)
}
