/*
 * Builds an AdViewModel for Koin, filling both constructor arguments with scope.get(), so each is
 * resolved by its parameter type; params go unused.
 */
package com.lenovo.leos.cloud.sync.UIv5

import com.lenovo.leos.cloud.sync.common.ad.AdViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

internal object AdViewModelFactory : (Scope, DefinitionParameters) -> AdViewModel {
    override fun invoke(scope: Scope, params: DefinitionParameters): AdViewModel = AdViewModel(scope.get(), scope.get())
}
