/*
 * Base parcelable record of a sync task: identity, flags, progress, status, result and a size
 * description. writeToParcel and the parcel constructor must list the fields in the same order,
 * and subclasses append their extra after these fields. The CREATOR here builds plain Tasks, so
 * each subclass supplies its own.
 */
package com.lenovo.leos.cloud.sync.common

import android.os.Parcel
import android.os.Parcelable

open class Tasks(
    var puid: String
    , var uuid: String
    , var trackEvent: String?
    , var auto: Boolean
    , var group: String?
    , var holdType: Int
    , var progress: Int
    , var taskId: Int
    , var status: Int
    , var taskType: Int
    , var result: Int
    , var desc: String? = "0B/0B"
) : Parcelable {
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
        parcel.readString()
    ) {
    }

    /**
     * Subclasses override this to expose their extra as text; plain tasks have none.
     */
    open fun getExtra(): String? {
        return null
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(puid)
        parcel.writeString(uuid)
        parcel.writeString(trackEvent)
        // The Boolean travels as 1 or 0 and is read back as true only for 1.
        parcel.writeInt(if (auto) 1 else 0)
        parcel.writeString(group)
        parcel.writeInt(holdType)
        parcel.writeInt(progress)
        parcel.writeInt(taskId)
        parcel.writeInt(status)
        parcel.writeInt(taskType)
        parcel.writeInt(result)
        parcel.writeString(desc)
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Two tasks are equal when they are the same object or when both puid and taskId match,
     * whatever their progress or status.
     */
    override fun equals(other: Any?): Boolean {
        return if (super.equals(other)) {
            true
        } else {
            other is Tasks && other.puid == puid && other.taskId == taskId
        }

    }

    companion object CREATOR : Parcelable.Creator<Tasks> {
        override fun createFromParcel(parcel: Parcel): Tasks {
            return Tasks(parcel)
        }

        override fun newArray(size: Int): Array<Tasks?> {
            return arrayOfNulls(size)
        }
    }
}
