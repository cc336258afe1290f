/*
 * Callback contract: done delivers a possibly null result, and onCancel reports cancellation.
 */
package com.lenovo.leos.cloud.sync.UIv5.util

interface ActionDone<T> {
    fun done(data: T?)

    fun onCancel()
}
