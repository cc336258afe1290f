package com.lenovo.leos.cloud.sync.contact.model

/**
 * Posts the contact read permission, querying it again when reset or not yet granted.
 */
suspend fun ContactViewModel.canReadContactUpdate(reset: Boolean, payload: Any? = null) {
    // Only a granted permission is cached; a denial is queried again every call.
    if (reset || !canReadContact) {
        canReadContact = repository.canReadContact()
        permissionCheck.postValue(ContactViewModel.PermissionResult(canReadContact, payload))
    } else {
        permissionCheck.postValue(ContactViewModel.PermissionResult(canReadContact, payload))
    }
}
