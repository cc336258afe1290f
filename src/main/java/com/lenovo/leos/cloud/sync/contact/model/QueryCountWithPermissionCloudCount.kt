/*
 * Makes the same queryCloudCount repository call as QueryCountCloudCount and checks no permission
 * itself.
 */
package com.lenovo.leos.cloud.sync.contact.model

class QueryCountWithPermissionCloudCount(private val viewModel: ContactViewModel) {
    suspend operator fun invoke() = viewModel.repository.queryCloudCount()
}
