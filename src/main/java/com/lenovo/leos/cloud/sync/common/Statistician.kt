/*
 * Base for statisticians that compute a count and a set of modification figures into their own
 * StatisticInfo fields. Subclasses implement the blocking fetch methods. The overloads here run
 * them off the caller's thread, either through helpers or with a 3-second timeout.
 */
package com.lenovo.leos.cloud.sync.common

import com.lenovo.base.lib.ex.AsyncTaskEx
import com.lenovo.leos.cloud.sync.UIv5.util.AsyncLFun
import com.lenovo.leos.cloud.sync.UIv5.util.IAsyncResult
import com.lenovo.leos.cloud.sync.UIv5.util.V5Misc

abstract class Statistician(name:String):StatisticInfo(name) {

    abstract fun fetchCount():Int

    fun fetchCount(asyncResult: (Int) -> Unit) {
        V5Misc.callIAsyncFun(this::fetchCount, asyncResult)
    }
    fun fetchCount(asyncResult: IAsyncResult<Int>) {
        AsyncTaskEx.execute {
            try {
                fetchCount()
            }catch (e:Exception){

            }finally {
                // Reports the stored count rather than the return value, so after a failed fetch
                // the last stored count is delivered.
                asyncResult.onResult(getCount())
            }
        }
    }

    fun aquire(asyncResult: (Int) -> Unit) {
        AsyncLFun<Int>(this::fetchCount)
            .timeOut(3000L)
            .go4Result(-1) {
                asyncResult(it)
            }
    }
    abstract fun fetchModi():StatisticInfo
    fun fetchModi(asyncResult: (StatisticInfo) -> Unit) {
        V5Misc.callIAsyncFun(this::fetchModi, asyncResult)
    }
    fun fetchModi(asyncResult: IAsyncResult<StatisticInfo>) {
        AsyncTaskEx.execute {
            try {
               fetchModi()
            }catch (e:Exception){

            }finally {
               // fetchModi fills this object, so this is reported even if the fetch threw.
               asyncResult.onResult(this)
            }
        }
    }

    fun getModi(asyncResult: (StatisticInfo) -> Unit) {
        AsyncLFun<StatisticInfo>(this::fetchModi)
            .timeOut(3000)
            .go4Result(this) {
                asyncResult(it)
            }
    }
}
