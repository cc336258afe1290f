/*
 * On each suspending call, reads viewModel.repository and returns its queryContactModify result.
 */
package com.lenovo.leos.cloud.sync.contact.model

class QueryContactBubbleDiff(private val viewModel: ContactViewModel) {
    suspend operator fun invoke() = viewModel.repository.queryContactModify()
}
