/*
 * Suspends while the repository queries the cloud count, and returns that count unchanged.
 */
package com.lenovo.leos.cloud.sync.contact.model

suspend fun ContactViewModel.checkBaseLineCloudCount() = repository.queryCloudCount()
