package com.lenovo.leos.cloud.sync.common

import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskResult
import com.lenovo.leos.cloud.sync.UIv5.util.IAsyncResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class StatisticianTest {

    class Counter(private val next: () -> Int, private val changes: () -> TaskResult) : Statistician("contacts") {
        override fun fetchCount(): Int {
            val n = next()
            setCount(n)
            return n
        }

        override fun fetchModi(): StatisticInfo {
            changes().copyTo(this)
            return this
        }
    }

    private fun <T> await(call: (IAsyncResult<T>) -> Unit): T {
        val latch = CountDownLatch(1)
        var value: T? = null
        call(object : IAsyncResult<T> {
            override fun onResult(result: T) {
                value = result
                latch.countDown()
            }
        })
        assertTrue(latch.await(3, TimeUnit.SECONDS))
        @Suppress("UNCHECKED_CAST")
        return value as T
    }

    @Test
    fun countReachesTheScreenAndAFailedFetchKeepsTheLastCount() {
        var fail = false
        val counter = Counter({ if (fail) throw IllegalStateException("offline") else 42 }, { TaskResult() })
        assertEquals(-1, counter.count)
        assertEquals(42, await<Int> { counter.fetchCount(it) })
        fail = true
        assertEquals(42, await<Int> { counter.fetchCount(it) })
    }

    @Test
    fun engineChangesBecomeThePendingChangesShown() {
        val result = TaskResult().apply { opAdd = 3; opUpdate = 2; opDelete = 31 }
        val counter = Counter({ 0 }, { result })
        val info = await<StatisticInfo> { counter.fetchModi(it) }
        assertSame(counter, info)
        assertEquals(3, info.opAdd)
        assertEquals(2, info.opUpdate)
        assertEquals(31, info.opDelete)
    }
}
