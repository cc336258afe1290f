/*
 * On each suspending call, reads viewModel.repository and returns its queryCloudModify result.
 */
package com.lenovo.leos.cloud.sync.contact.model

class StartTaskPreCheckCloud(private val viewModel: ContactViewModel) {
    suspend operator fun invoke() = viewModel.repository.queryCloudModify()
}
