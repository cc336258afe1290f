/*
 * On each suspending call, reads viewModel.repository and returns its queryLocalCount result.
 */
package com.lenovo.leos.cloud.sync.contact.model

class QueryCountLocalCount(private val viewModel: ContactViewModel) {
    suspend operator fun invoke() = viewModel.repository.queryLocalCount()
}
