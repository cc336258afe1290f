/*
 * Posts one ProxyExec status code per call. The checks run in a fixed order, and the first one
 * that fails decides the code.
 */
package com.lenovo.leos.cloud.sync.contact.model

import com.lenovo.leos.cloud.lcp.common.util.LogUtil

import java.util.concurrent.CancellationException

/**
 * Runs the lpust, server and space checks not masked out and posts the outcome to execProxy.
 */
suspend fun ContactViewModel.executeProxyCheck(mask: Int, action: String, payload: Any? = null) {
    try {
        when {
            // When bit 1 of the mask is set, this check is skipped.
            mask and 1 != 1 && !repository.isLpustAvailable() -> {
                LogUtil.d("ContactViewModel", "check lpust")
                execProxy.postValue(ContactViewModel.ProxyExec(action, 1, payload))
            }
            mask and 2 != 2 && !repository.isServerReachable() -> {
                LogUtil.d("ExecuteProxy", "check service")
                execProxy.postValue(ContactViewModel.ProxyExec(action, 2, payload))
            }
            // When bit 4 is set, the space query is skipped and 0 is posted.
            mask and 4 == 4 -> {
                execProxy.postValue(ContactViewModel.ProxyExec(action, 0, payload))
            }
            else -> {
                val ls = repository.queryUserSpace()
                // For a space result of [100, 0] this posts 4, while [0, 0] or [100, 5] post 0.
                if (ls[0] > 0L && ls[1] <= 0L) execProxy.postValue(ContactViewModel.ProxyExec(action, 4, payload))
                else execProxy.postValue(ContactViewModel.ProxyExec(action, 0, payload))
            }
        }
    } catch (e: CancellationException) {
        // If a check is cancelled while it suspends, code 8 is posted and the exception is not
        // rethrown.
        execProxy.postValue(ContactViewModel.ProxyExec(action, 8, payload))
    }
}
