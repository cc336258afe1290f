/*
 * Carries a list of LcgFile items, a password flag, an expiry value and an optional message
 * between Android components inside a Parcel. The secondary constructor reads the fields back in
 * the same order that writeToParcel writes them, and CREATOR hands each parcel to that
 * constructor.
 */
package com.lenovo.leos.cloud.sync.clouddisk

import android.os.Parcel
import android.os.Parcelable

import com.syteza.filemanager.sync.LcgFile

data class ShareEntry(
        var files: List<LcgFile>,
        var pwdEnable: Boolean,
        var expire: Long,
        var message: String? = null
) : Parcelable {
    constructor(parcel: Parcel) : this(
        parcel.readParcelableArray(LcgFile::class.java.classLoader)
            ?.filterIsInstance<LcgFile>()
            ?: emptyList(),
        parcel.readByte() != 0.toByte(),
        parcel.readLong(),
        parcel.readString()
    ) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeParcelableArray(files.toTypedArray(), 0)
        parcel.writeByte(if (pwdEnable) 1 else 0)
        parcel.writeLong(expire)
        parcel.writeString(message)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ShareEntry> {
        override fun createFromParcel(parcel: Parcel): ShareEntry {
            return ShareEntry(parcel)
        }

        override fun newArray(size: Int): Array<ShareEntry?> {
            return arrayOfNulls(size)
        }
    }
}
