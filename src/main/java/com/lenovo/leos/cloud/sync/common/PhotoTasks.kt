/*
 * Carries a photo task's fields across a Parcel, with its extra held as a PhotoTaskInfo object but
 * stored as that object's JSON string. The base fields come first in Tasks order, then the JSON.
 * The parcel constructor rebuilds the object from that string through
 * PhotoTaskInfo.getPhotoTaskInfo.
 */
package com.lenovo.leos.cloud.sync.common

import android.os.Parcel
import android.os.Parcelable
import com.lenovo.leos.cloud.lcp.task.PhotoTask.PhotoTaskInfo

class PhotoTasks (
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
    , var extra: PhotoTaskInfo?
) :Tasks(puid,uuid,trackEvent,auto,group,holdType,progress,taskId,status,taskType,result,desc){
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
        PhotoTaskInfo.getPhotoTaskInfo(parcel.readString())
    ) {
    }

    /**
     * Exposes the extra as JSON text, so callers of the Tasks API get a string here as they do for
     * other task kinds; null when no info is set.
     */
    override fun getExtra(): String? {
        return extra?.getJsonInfo()
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        super.writeToParcel(parcel, flags)
        parcel.writeString(extra?.getJsonInfo())
    }

    companion object CREATOR : Parcelable.Creator<PhotoTasks> {
        override fun createFromParcel(parcel: Parcel): PhotoTasks {
            return PhotoTasks(parcel)
        }

        override fun newArray(size: Int): Array<PhotoTasks?> {
            return arrayOfNulls(size)
        }
    }
}
