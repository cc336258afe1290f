/*
 * Passes the given recyclable contacts to the repository's batch delete and returns its result.
 */
package com.lenovo.leos.cloud.sync.contact.model

import com.lenovo.leos.cloud.sync.contact.task.vo.V5RecyclableContact

suspend fun ContactViewModel.batchDeleteContactsResult(deleteContacts: List<V5RecyclableContact>) = repository.batchDeleteContacts(deleteContacts)
