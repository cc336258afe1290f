/*
 * Carries a file task's fields plus an optional extra string across a Parcel, adding one trailing
 * field to Tasks. The parcel constructor reads the base fields in the order Tasks.writeToParcel
 * writes them and then the extra. writeToParcel writes the base fields first and the extra last,
 * so both sides must keep the same order.
 */
package com.lenovo.leos.cloud.sync.common

import android.os.Parcel
import android.os.Parcelable

class FileTasks(
    puid: String
    , uuid: String
    , trackEvent: String?
    , auto: Boolean
    , group: String?
    , holdType: Int
    , progress: Int
    , taskId: Int
    , status: Int
    , taskType: Int
    , result: Int
    , desc: String? = "0B/0B"
    , private var extra: String?
) : Tasks(puid,uuid,trackEvent,auto,group,holdType,progress,taskId,status,taskType,result,desc) {
    /**
     * Reads must mirror the write order exactly; a null puid or uuid is read as an empty string.
     */
    constructor(parcel: Parcel) : this(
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
        parcel.readString(),
        parcel.readString()
    ) {
    }

    override fun getExtra(): String? {
        return extra
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        super.writeToParcel(parcel, flags)
        parcel.writeString(extra)
    }

    companion object CREATOR : Parcelable.Creator<FileTasks> {
        override fun createFromParcel(parcel: Parcel): FileTasks {
            return FileTasks(parcel)
        }

        override fun newArray(size: Int): Array<FileTasks?> {
            return arrayOfNulls(size)
        }
    }
}
