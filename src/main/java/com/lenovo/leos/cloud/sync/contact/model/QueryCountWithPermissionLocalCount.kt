/*
 * Makes the same queryLocalCount repository call as QueryCountLocalCount and checks no permission
 * itself.
 */
package com.lenovo.leos.cloud.sync.contact.model

class QueryCountWithPermissionLocalCount(private val viewModel: ContactViewModel) {
    suspend operator fun invoke() = viewModel.repository.queryLocalCount()
}
