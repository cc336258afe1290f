/*
 * Koin definition for AppViewModel: both constructor arguments come from scope.get() by inferred
 * type, and resolution fails if either type has no definition.
 */
package com.lenovo.leos.cloud.sync.UIv5

import com.lenovo.leos.cloud.sync.appv2.model.AppViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object AppViewModelFactory : (Scope, DefinitionParameters) -> AppViewModel {
    override fun invoke(scope: Scope, params: DefinitionParameters) =
        AppViewModel(scope.get(), scope.get())
}
