/*
 * Runs the same repository cloud count query as the baseline check, here for data loading.
 */
package com.lenovo.leos.cloud.sync.contact.model

suspend fun ContactViewModel.loadDataCloudCount() = repository.queryCloudCount()
