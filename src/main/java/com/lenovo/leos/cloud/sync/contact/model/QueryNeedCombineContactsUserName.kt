/*
 * Suspending callable that returns LSFUtil's user name, which may be null.
 */
package com.lenovo.leos.cloud.sync.contact.model

import com.lenovo.leos.cloud.lcp.common.util.LSFUtil

class QueryNeedCombineContactsUserName {
    suspend operator fun invoke(): String? {
        return LSFUtil.getUserName()
    }
}
