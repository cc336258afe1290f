/*
 * On each suspending call, reads viewModel.repository and returns its queryCloudCount result.
 */
package com.lenovo.leos.cloud.sync.contact.model

class QueryCountCloudCount(private val viewModel: ContactViewModel) {
    suspend operator fun invoke() = viewModel.repository.queryCloudCount()
}
