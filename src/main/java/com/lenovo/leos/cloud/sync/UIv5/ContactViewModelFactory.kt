/*
 * Builds a new ContactViewModel on each invoke call, resolving both constructor arguments from the
 * scope by type and never reading params.
 */
package com.lenovo.leos.cloud.sync.UIv5

import com.lenovo.leos.cloud.sync.contact.model.ContactViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object ContactViewModelFactory : (Scope, DefinitionParameters) -> ContactViewModel {
    override fun invoke(scope: Scope, params: DefinitionParameters) =
        ContactViewModel(scope.get(), scope.get())
}
