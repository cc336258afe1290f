package com.lenovo.leos.cloud.sync.UIv5

import com.lenovo.leos.cloud.sync.UIv5.viewmodel.MainViewModel
import org.koin.core.parameter.DefinitionParameters
import org.koin.core.scope.Scope

/**
 * Builds MainViewModel from scope-resolved dependencies; params is ignored.
 */
internal object MainViewModelFactory : (Scope, DefinitionParameters) -> MainViewModel {
    override fun invoke(scope: Scope, params: DefinitionParameters) =
        MainViewModel(scope.get(), scope.get(), scope.get())
}
