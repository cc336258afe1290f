/*
 * Turns task data into strings for persistence and back. AppInfo objects are written to a Parcel
 * after a one-byte type tag and then Base64-encoded. Install info becomes a JSON object holding
 * packageName and path.
 */
package com.lenovo.leos.cloud.lcp.task.apptask

import android.os.Parcel
import android.util.Base64
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.CloudAppInfo
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.LocalAppInfo
import org.json.JSONObject

object AppTaskUtils {
    /**序列化和反序列化，实现持久化*/
    fun serializeAppInfo(appInfo: AppInfo?) : String?{
        if (appInfo == null) return null
        val parcel  = Parcel.obtain()
        return try{
            // The tag is 0x1 for CloudAppInfo and 0x2 for any other AppInfo, which is always read
            // back as LocalAppInfo.
            if (appInfo is CloudAppInfo){
                parcel.writeByte(0x1)
            }else{
                parcel.writeByte(0x2)
            }
            appInfo.writeToParcel(parcel, 0)
            Base64.encodeToString(parcel.marshall(), Base64.DEFAULT)
        }finally {
            parcel.recycle()
        }
    }

    fun deserializeAppInfo(info: String?) : AppInfo?{
        if (info == null) return null
        val inputs = Base64.decode(info, Base64.DEFAULT)
        val parcel = Parcel.obtain()
        return try {
            parcel.unmarshall(inputs, 0, inputs.size)
            // unmarshall leaves the read position at the end, so it must be rewound before the tag
            // is read.
            parcel.setDataPosition(0)
            when (parcel.readByte()) {
                0x1.toByte() -> {
                    CloudAppInfo.CREATOR.createFromParcel(parcel)
                }
                0x2.toByte() -> {
                    LocalAppInfo.CREATOR.createFromParcel(parcel)
                }
                else -> {
                    // An unknown tag gives null rather than an exception.
                    null
                }
            }
        } finally {
            parcel.recycle()
        }
    }

    fun serializeInstallInfo(path: String?, pkg: String?) : String{
        val json = JSONObject()
        // JSONObject.put with a null value removes the key, so a null pkg or path is left out and
        // later reads back as an empty string.
        json.put("packageName", pkg)
        json.put("path", path)
        return json.toString()
    }

    /**
     * The result is ordered [path, packageName], the reverse of serializeInstallInfo's parameters.
     * optString makes missing keys empty strings, and any parse exception yields null.
     */
    fun deserializeInstallInfo(path: String?) : Array<String?>?{
        return try {
            val jsonObject = JSONObject(path)
            val packageInfo = jsonObject.optString("packageName")
            val path = jsonObject.optString("path")
            arrayOf(
                path,
                packageInfo
            )
        } catch (e : Exception){
            e.printStackTrace()
            null
        }
    }
}
