/*
 * Returns the repository's queryLocalModifyJust result, declared as ContactViewModel.SpecEntry, on
 * each suspending call.
 */
package com.lenovo.leos.cloud.sync.contact.model

class StartTaskPreCheckLocal(private val viewModel: ContactViewModel) {
    suspend operator fun invoke(): ContactViewModel.SpecEntry {
        return viewModel.repository.queryLocalModifyJust()
    }
}
