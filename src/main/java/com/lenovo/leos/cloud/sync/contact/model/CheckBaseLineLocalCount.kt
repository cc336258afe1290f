/*
 * Suspends while the repository queries the local count, and returns that count unchanged.
 */
package com.lenovo.leos.cloud.sync.contact.model

suspend fun ContactViewModel.checkBaseLineLocalCount() = repository.queryLocalCount()
