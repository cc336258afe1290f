/*
 * Suspends on the repository's contact modification query and returns its result as it is.
 */
package com.lenovo.leos.cloud.sync.contact.model

suspend fun ContactViewModel.loadDataDiff() = repository.queryContactModify()
