/*
 * Builds a SettingsViewModel whenever Koin calls it, taking its two constructor dependencies from
 * the scope by declared type; params are never read.
 */
package com.lenovo.leos.cloud.sync.UIv5

import com.lenovo.leos.cloud.sync.settings.model.SettingsViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object SettingsViewModelFactory : (Scope, DefinitionParameters) -> SettingsViewModel {
    override fun invoke(scope: Scope, params: DefinitionParameters) =
        SettingsViewModel(scope.get(), scope.get())
}
