/*
 * Runs a callback-style operation and gives the caller exactly one answer: either the operation's
 * result or defval once the timeout passes. Both paths go through wantSendResult, so the first to
 * arrive wins and the other is dropped.
 */
package com.lenovo.leos.cloud.sync.UIv5.util

import java.util.Timer
import java.util.TimerTask

class AsyncFun<T>(val asyncFun: (IAsyncResult<T>) -> Unit) {
    private val timer = Timer()
    private var timeout = 10000L//10seconds
    private var resultAlready = false

    /**
     * return AsyncFun
     *    self
     */
    fun timeOut(avalue: Long): AsyncFun<T> {
        timeout = avalue
        return this
    }

    /**
     * Single use: the timer is cancelled after the first answer, so it cannot schedule again, and
     * resultAlready is never reset. defval arrives on the Timer's thread.
     */
    fun go4Result(defval: T, asyncResult: IAsyncResult<T>) {
        timer.schedule(object : TimerTask() {
            override fun run() {
                timer.cancel()
                if (wantSendResult()) {
                    asyncResult.onResult(defval)
                }
            }
        }, timeout)
        asyncFun.invoke(object : IAsyncResult<T> {
            override fun onResult(result: T) {
                timer.cancel()
                if (wantSendResult()) {
                    asyncResult.onResult(result)
                }
            }
        })
    }

    private fun wantSendResult(): Boolean {
        synchronized(this) {
            return if (resultAlready) {
                false
            } else {
                resultAlready = true
                true
            }
        }
    }
}
