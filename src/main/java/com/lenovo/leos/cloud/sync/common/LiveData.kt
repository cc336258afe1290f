/*
 * LiveData helpers that detach an owner's observers and reset the private version field by
 * reflection.
 */
package com.lenovo.leos.cloud.sync.common

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData
import com.lenovo.leos.cloud.lcp.common.util.LogUtil

fun LiveData<*>.resetVersion() {
    var c: Class<*>? = javaClass
    try {
        // getDeclaredField sees only fields declared on that exact class, so walk up to LiveData;
        // c ends null if it is never reached.
        while (c != LiveData::class.java && c != null) {
            c = c.superclass
        }

        if (c != null) {
            val mVersionField = c!!.getDeclaredField("mVersion")
            mVersionField.isAccessible = true
            // An observer is notified only when its last seen version is below mVersion, and new
            // observers start at -1, so the held value is not replayed to them.
            mVersionField.set(this, -1)
        }
    } catch (e: Exception) {
        e.printStackTrace()
        LogUtil.d("BaseEntryViewModel", "reset $e")
    }

}

fun LiveData<*>.clear(owner: LifecycleOwner) {
    removeObservers(owner)
    resetVersion()
}
