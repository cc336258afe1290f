/*
 * Uses the same one-answer-with-timeout scheme as AsyncFun, but the operation and the caller use
 * plain lambdas instead of IAsyncResult.
 */
package com.lenovo.leos.cloud.sync.UIv5.util

import java.util.Timer
import java.util.TimerTask

class AsyncLFun<T>(val asyncFun: ((T) -> Unit) -> Unit) {
    private val timer = Timer()
    private var timeout = 10000L//10seconds
    private var resultAlready = false

    /**
     * return AsyncFun
     *    self
     */
    fun timeOut(avalue: Long): AsyncLFun<T> {
        timeout = avalue
        return this
    }

    /**
     * With timeOut(2000) and an operation that answers after five seconds, the caller gets defval
     * at two seconds and the late result is ignored. Use one instance per call.
     */
    fun go4Result(defval: T, asyncResult: (T) -> Unit) {
        timer.schedule(object : TimerTask() {
            override fun run() {
                timer.cancel()
                if (wantSendResult()) {
                    asyncResult.invoke(defval)
                }
            }
        }, timeout)
        asyncFun.invoke {result->
                timer.cancel()
                if (wantSendResult()) {
                    asyncResult.invoke(result)
                }
            }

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
