/*
 * Runs the same repository local count query as the baseline check, here for data loading.
 */
package com.lenovo.leos.cloud.sync.contact.model

suspend fun ContactViewModel.loadDataLocalCount() = repository.queryLocalCount()
