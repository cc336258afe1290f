/*
 * Wraps a Tasks record with an optional AppInfo and makes it Parcelable. AppInfo travels as a
 * string from AppTaskUtils.serializeAppInfo and is rebuilt with deserializeAppInfo. The Parcel
 * constructor reads the base fields first and the AppInfo string last, the same order
 * writeToParcel writes them.
 */
package com.lenovo.leos.cloud.sync.common

import android.os.Parcel
import android.os.Parcelable
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo
import com.lenovo.leos.cloud.lcp.task.apptask.AppTaskUtils

class AppTasks : Tasks {
    private var extra: AppInfo? = null
    constructor(
        puid: String, uuid: String, trackEvent: String?,
        auto: Boolean, group: String?, holdType: Int, progress: Int, taskId: Int, status: Int,
        taskType: Int, result: Int, desc: String? = "0B/0B", extra: AppInfo?
    ) : super(
        puid, uuid, trackEvent,
        auto, group, holdType, progress, taskId, status, taskType, result, desc) {
        this.extra = extra
    }

    val appInfo: AppInfo?
        get() = extra

    fun setExtra(extra: AppInfo?) {
        this.extra = extra
    }

    /**
     * Naming the companion CREATOR exposes it as the static CREATOR field that Parcel
     * unmarshalling looks up.
     */
    companion object CREATOR : Parcelable.Creator<AppTasks> {
        override fun createFromParcel(parcel: Parcel): AppTasks {
            return AppTasks(parcel)
        }

        override fun newArray(size: Int): Array<AppTasks?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * The reads must match, field for field, the order in which Tasks.writeToParcel writes them. A
     * null puid or uuid becomes "", and the flag is true only when the int is 1.
     */
    constructor(parcel: Parcel) : super(
        parcel.readString() ?: "",
        parcel.readString() ?: "",
        parcel.readString(),
        parcel.readInt() == 1,
        parcel.readString(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readString()
    ) {
        extra = AppTaskUtils.deserializeAppInfo(parcel.readString())
    }

    /**
     * Returns the same serialized string that writeToParcel appends, so the base class sees the
     * AppInfo in its string form.
     */
    override fun getExtra(): String? {
        return AppTaskUtils.serializeAppInfo(extra)
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        super.writeToParcel(parcel, flags)
        parcel.writeString(AppTaskUtils.serializeAppInfo(extra))
    }
}
